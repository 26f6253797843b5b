// Stand-in for JSR-184 (no registry serves it): only what SceneRenderer calls. It keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {
   public boolean scaled;
   public Image2D image;
   public Appearance appearance;
   public int cropX;
   public int cropY;
   public int cropWidth;
   public int cropHeight;

   /**
    * The crop stays 0 by 0 here; M3G sets it to the whole image in this constructor and in
    * setImage.
    */
   public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
      this.scaled = scaled;
      this.image = image;
      this.appearance = appearance;
   }

   public void setImage(Image2D image) {
      this.image = image;
   }

   public void setCrop(int cropX, int cropY, int width, int height) {
      this.cropX = cropX;
      this.cropY = cropY;
      this.cropWidth = width;
      this.cropHeight = height;
   }
}
