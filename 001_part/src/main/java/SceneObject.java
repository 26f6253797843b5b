/** An object of a scene with one model per level of detail; 1 is the lowest detail. */
public class SceneObject {
   /**
    * false makes the renderer skip the object.
    */
   public boolean visible = true;
   public int layer;
   public int frame;
   public Vector3 position = new Vector3();
   public Model[] models;
   public int detailLevel;
   /** If set, it replaces yaw and pitch. */
   public Rotation rotation;
   /** Turns with the camera heading instead of its own yaw. */
   public boolean billboard;
   public long pitch;
   public long yaw;

   public void setFrame(int frame) {
      this.frame = frame;
   }

   public Model getModel(int level) {
      // level must be an index into models; anything else throws.
      return this.models[level];
   }

   /** A 3x3 rotation matrix in fixed point with 20 fraction bits. */
   public static class Rotation {
      /**
       * Starts as the identity matrix; 1048576 is 1.0.
       */
      public long m00 = 1048576L;
      public long m01;
      public long m02;
      public long m10;
      public long m11 = 1048576L;
      public long m12;
      public long m20;
      public long m21;
      public long m22 = 1048576L;
   }
}
