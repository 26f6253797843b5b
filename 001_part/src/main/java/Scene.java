import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** What a renderer draws in a frame. Positions and sizes are fixed point with 20 fraction bits. */
public class Scene {
   /** Objects on layers up to this one are drawn first. */
   public static final int solidLayer = 0;
   /** Objects on this layer are drawn after the solid ones. */
   public static final int overlayLayer = 1;
   /**
    * Static, so every scene and renderer shares these two counters.
    */
   public static int drawnObjects;
   public static int drawnTriangles;
   public int backgroundColor;
   public Image backgroundImage;
   public int backgroundX;
   public int backgroundY;
   /** Background rows, scrolled with the heading: layerY, layerFrame and layerSpeed (percent) per row. */
   public Layer[] layers;
   public int layerRepeat = 1;
   public int[] layerY;
   public int[] layerFrame;
   public int[] layerSpeed;
   public ViewFrame view = new ViewFrame();
   public SceneObject sky;
   public SceneObject[] objects;
   /**
    * objects[firstVisible..lastVisible] are drawn with both ends included; both default to 0.
    */
   public int firstVisible;
   public int lastVisible;

   /**
    * Whether a circle of the given radius, at offset (dx, dz) from the camera, can be seen in a
    * 90 degree horizontal view: it must reach in front of the camera and between the two sides.
    */
   public boolean isVisible(long radius, long dx, long dz) {
      // Products of two fixed-point values carry 40 fraction bits, and >> 20 brings them back to
      // 20. depth + radius >= 0 still counts a circle that straddles the camera plane. 1482910 is
      // sqrt 2 in fixed point: 1.41421 * 1048576.
      long depth = dx * this.view.forward.x + dz * this.view.forward.z >> 20;
      long side = dx * this.view.right.x + dz * this.view.right.z >> 20;
      // A side plane at 45 degrees is crossed when |side| - depth exceeds radius * sqrt 2.
      return depth + radius >= 0 && Math.abs(side) - depth <= radius * 1482910L >> 20;
   }

   /** A background row. */
   public interface Layer {
      void draw(Graphics graphics, int centreX, int y, int frame);
   }
}
