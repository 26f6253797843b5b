import java.util.Vector;

public class TextUtil {
   /** Splits s at every sep and keeps empty fields, so "1,,2" gives "1", "" and "2". */
   public static String[] split(String s, char sep) {
      Vector parts = new Vector();
      int start = 0;

      for (int end; (end = s.indexOf(sep, start)) >= 0; start = end + 1) {
         parts.addElement(s.substring(start, end));
      }

      // The tail after the last sep is always added, so n separators give n + 1 fields and ""
      // gives one empty field.
      parts.addElement(s.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
