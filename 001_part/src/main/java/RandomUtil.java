import java.util.Random;

public class RandomUtil {
   private static Random random = new Random();

   /** Returns 0..n, both ends included. */
   public static int nextInt(int n) {
      // Random.nextInt excludes its bound, hence n + 1. n must be at least 0.
      return random.nextInt(n + 1);
   }
}
