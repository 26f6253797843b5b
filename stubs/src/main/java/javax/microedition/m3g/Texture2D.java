// Stand-in for JSR-184 (no registry serves it): only what SceneRenderer calls, and a constructor to give it that state. It keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Texture2D {
   private Image2D image;

   /**
    * Takes any image, even null; M3G throws for null or for sides that are not powers of two.
    */
   public Texture2D(Image2D image) {
      this.image = image;
   }

   public Image2D getImage() {
      return this.image;
   }
}
