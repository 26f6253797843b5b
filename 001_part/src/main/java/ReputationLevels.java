/**
 * Level is the number of thresholds reached: a reputation of 600 reaches four, giving level 4.
 */
public class ReputationLevels {
   /** Reputation needed for each level, ascending. The first is 0, so every career has level 1. */
   public static int[] thresholds = new int[]{0, 100, 300, 600, 1000};
}
