import java.util.Hashtable;
import java.util.Vector;

/**
 * Key/value text: one "key=value" per line. A key given on several lines has several values,
 * numbered from 0 in the order they appear.
 */
public class KeyValueFile {
   private Hashtable values = new Hashtable();

   public void load(byte[] data) {
      // The bytes are decoded with the platform's default charset.
      String text = new String(data);
      int start = 0;

      while (start < text.length()) {
         int end = text.indexOf('\n', start);
         // The last line may have no trailing newline.
         if (end < 0) {
            end = text.length();
         }

         // trim also drops a trailing '\r', so CRLF text loads the same way.
         String line = text.substring(start, end).trim();
         int split = line.indexOf('=');
         // split > 0 skips lines with no '=' and lines with an empty key.
         if (split > 0) {
            String key = line.substring(0, split).trim();
            Vector list = (Vector) this.values.get(key);
            if (list == null) {
               list = new Vector();
               this.values.put(key, list);
            }

            // The value is everything after the first '=', so a value may itself contain '='.
            list.addElement(line.substring(split + 1).trim());
         }

         start = end + 1;
      }
   }

   /** Value number index of key, or null if there is none. */
   public String getString(String key, int index) {
      Vector list = (Vector) this.values.get(key);
      return list != null && index < list.size() ? (String) list.elementAt(index) : null;
   }

   public int getInt(String key, int index, int def) {
      String value = this.getString(key, index);
      // An empty or missing value gives def. Text that is not a number throws
      // NumberFormatException.
      return value != null && value.length() > 0 ? Integer.parseInt(value) : def;
   }

   public byte[] getRaw(String key, int index) {
      String value = this.getString(key, index);
      return value != null ? value.getBytes() : null;
   }
}
