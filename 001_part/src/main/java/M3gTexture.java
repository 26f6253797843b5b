/*
 * Wraps the M3G Texture2D that the M3G back end draws with.
 */
import javax.microedition.m3g.Texture2D;

public class M3gTexture extends Texture {
   public Texture2D texture;
}
