/** Something drawn over the scene, through the renderer, after the scene's objects. */
public abstract class Overlay {
   /** The overlays drawn each frame; empty slots are null. */
   public static Overlay[] active = new Overlay[4];

   /**
    * Gets the renderer rather than a Graphics, so it draws through the back end's calls.
    */
   public abstract void draw(RenderBackend renderer);
}
