// Stand-in for JSR-184 (no registry serves it): only what SceneRenderer calls. It keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Background {
   public int color;
   public boolean colorClearEnable = true;
   public boolean depthClearEnable = true;

   public void setColor(int argb) {
      this.color = argb;
   }

   public void setColorClearEnable(boolean enable) {
      this.colorClearEnable = enable;
   }

   public void setDepthClearEnable(boolean enable) {
      this.depthClearEnable = enable;
   }
}
