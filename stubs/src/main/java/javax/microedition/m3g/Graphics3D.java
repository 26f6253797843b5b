// Stand-in for JSR-184 (no registry serves it): only what SceneRenderer calls. It keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
   private static Graphics3D instance = new Graphics3D();
   public Object target;
   public boolean depthBufferEnable;
   public int hints;
   public Camera camera;
   public Transform cameraTransform;

   public static Graphics3D getInstance() {
      return instance;
   }

   /**
    * Binding again is allowed here; M3G throws IllegalStateException when a target is already
    * bound.
    */
   public void bindTarget(Object target, boolean depthBuffer, int hints) {
      this.target = target;
      this.depthBufferEnable = depthBuffer;
      this.hints = hints;
   }

   public void releaseTarget() {
      this.target = null;
   }

   public void clear(Background background) {
   }

   public void setCamera(Camera camera, Transform transform) {
      this.camera = camera;
      this.cameraTransform = transform;
   }

   public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope) {
   }

   public void render(Node node, Transform transform) {
   }
}
