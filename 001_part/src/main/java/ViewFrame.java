/** The camera: position and unit axes in fixed point with 20 fraction bits. */
public class ViewFrame {
   public Vector3 position = new Vector3();
   /**
    * right and forward must stay unit length and perpendicular, because Scene.isVisible projects
    * onto them as they are.
    */
   public Vector3 right = new Vector3(1048576L, 0L, 0L);
   /** The direction the camera looks in; the default looks down -z. */
   public Vector3 forward = new Vector3(0L, 0L, -1048576L);
   /** Yaw in fixed-point radians (2 pi is 6588396). */
   public long heading;
}
