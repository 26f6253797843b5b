// Stand-in for JSR-184 (no registry serves it): only what SceneRenderer calls. It keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Camera {
   public float fovy;
   public float aspectRatio;
   public float near;
   public float far;

   /**
    * Stores any values; M3G throws IllegalArgumentException for arguments at or below zero or a
    * fovy of 180 or more.
    */
   public void setPerspective(float fovy, float aspectRatio, float near, float far) {
      this.fovy = fovy;
      this.aspectRatio = aspectRatio;
      this.near = near;
      this.far = far;
   }
}
