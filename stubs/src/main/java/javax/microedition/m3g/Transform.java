// Stand-in for JSR-184 (no registry serves it): only what SceneRenderer calls. It keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Transform {
   /** Row-major 4x4 matrix. */
   public float[] matrix = new float[16];

   public Transform() {
      this.setIdentity();
   }

   public void setIdentity() {
      for (int i = 0; i < 16; i++) {
         this.matrix[i] = i % 5 == 0 ? 1.0F : 0.0F;
      }
   }

   public void set(float[] matrix) {
      System.arraycopy(matrix, 0, this.matrix, 0, 16);
   }

   public void postMultiply(Transform transform) {
      this.post(transform.matrix);
   }

   public void postTranslate(float tx, float ty, float tz) {
      this.post(new float[]{1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
   }

   public void postScale(float sx, float sy, float sz) {
      this.post(new float[]{sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
   }

   /** Rotation by angle degrees about the axis (ax, ay, az). */
   public void postRotate(float angle, float ax, float ay, float az) {
      float length = (float)Math.sqrt(ax * ax + ay * ay + az * az);
      // A zero axis with a nonzero angle returns here with the matrix unchanged, unlike JSR-184,
      // which throws IllegalArgumentException.
      if (angle == 0.0F || length == 0.0F) {
         return;
      }

      float x = ax / length;
      float y = ay / length;
      float z = az / length;
      float c = (float)Math.cos(Math.toRadians(angle));
      float s = (float)Math.sin(Math.toRadians(angle));
      float t = 1.0F - c;
      this.post(new float[]{t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0, t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0, t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0, 0, 0, 0, 1});
   }

   private void post(float[] other) {
      float[] result = new float[16];

      for (int row = 0; row < 4; row++) {
         for (int col = 0; col < 4; col++) {
            for (int k = 0; k < 4; k++) {
               result[row * 4 + col] += this.matrix[row * 4 + k] * other[k * 4 + col];
            }
         }
      }

      this.matrix = result;
   }
}
