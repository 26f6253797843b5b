/** Sums the time spent in numbered sections. */
public class Profiler {
   public static String[] labels = new String[8];
   /**
    * Milliseconds summed per section id; an id indexes all three arrays, so ids run 0 to 7.
    */
   public static long[] totals = new long[8];
   private static long[] starts = new long[8];

   public static void begin(int id, String label) {
      labels[id] = label;
      starts[id] = System.currentTimeMillis();
   }

   /**
    * Call begin with the same id first.
    */
   public static void end(int id) {
      totals[id] += System.currentTimeMillis() - starts[id];
   }
}
