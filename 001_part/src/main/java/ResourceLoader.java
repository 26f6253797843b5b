import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {
   /**
    * Reads a resource of the jar completely. A missing resource gives null, or an exception if it
    * is required.
    */
   public static byte[] load(String path, boolean required) {
      InputStream in = ResourceLoader.class.getResourceAsStream(path);
      if (in == null) {
         if (required) {
            throw new IllegalStateException("missing resource " + path);
         }

         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];

         // Stops on -1 at end of stream. A blocking read into a non-empty buffer never returns 0.
         for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         // A read failure throws even when required is false; only a missing resource gives null.
         throw new IllegalStateException("cannot read " + path);
      }
   }
}
