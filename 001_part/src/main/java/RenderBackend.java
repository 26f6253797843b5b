import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/** A renderer back end. Positions, sizes and angles are fixed point with 20 fraction bits. */
public interface RenderBackend {
   void render(Graphics graphics, Scene scene);

   /**
    * distance is in the same fixed point as the positions.
    */
   boolean isFartherThan(Vector3 point, Scene scene, long distance);

   void renderObject(SceneObject object, Graphics3D graphics3D, Scene scene);

   /**
    * texX, texY, texW and texH select the rectangle of the billboard's texture to draw.
    */
   void renderSprite(Billboard billboard, int texX, int texY, int texW, int texH, Vector3 position, long scale, boolean centered);

   void setProjectionScale(long scale);

   long getHorizontalScale();

   /**
    * Each back end makes its own Model and Texture subclasses, which it can then cast back.
    */
   Model createModel();

   Texture createTexture();
}
