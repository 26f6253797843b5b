/*
 * Renders scenes into an offscreen 176x208 image in MicroEmulator's headless host and checks the
 * object and triangle counters that the renderer leaves in Scene. Every object comes from
 * Example.object, so the triangle count shows the detail level used: 200 near, 20 beyond 2000
 * units.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SceneRendererTest {
   private static Graphics graphics;
   private SceneRenderer renderer = new SceneRenderer();
   private Scene scene = new Scene();

   @BeforeClass
   public static void startHost() {
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory"});
      graphics = Image.createImage(176, 208).getGraphics();
   }

   private void render(SceneObject... objects) {
      this.scene.objects = objects;
      // The visible range is inclusive, so every object passed in is considered.
      this.scene.lastVisible = objects.length - 1;
      this.renderer.render(graphics, this.scene);
   }

   private SceneObject at(long x, long z) {
      SceneObject object = Example.object(this.renderer, z);
      object.position.x = x << 20;
      return object;
   }

   @Test
   public void sceneIsRendered() {
      this.render(this.at(0, -50), this.at(10, -100));
      assertEquals(2, Scene.drawnObjects);
      assertEquals(400, Scene.drawnTriangles);
   }

   @Test
   public void distantObjectsUseTheLowDetailModel() {
      this.render(this.at(0, -1990), this.at(0, -2010), this.at(1500, -1500));
      // The object at (1500, -1500) is about 2121 units away, past 2000, so it gets low detail
      // like the one at -2010.
      assertEquals(200 + 20 + 20, Scene.drawnTriangles);
   }

   @Test
   public void hiddenObjectsAreSkipped() {
      SceneObject off = this.at(0, -60);
      off.visible = false;
      // Behind the camera, outside the left side, and switched off.
      this.render(this.at(0, 100), this.at(-200, -100), off, this.at(0, -10));
      // Only the object at z -10 is drawn. The one at (-200, -100) has side 200 minus depth 100,
      // which is above radius 5 times sqrt 2, so it is culled.
      assertEquals(200, Scene.drawnTriangles);
      // Turned to face -x, the object on the left is in view and the one ahead is not.
      this.scene.view.forward = new Vector3(-1048576L, 0L, 0L);
      this.scene.view.right = new Vector3(0L, 0L, -1048576L);
      this.render(this.at(-200, -100), this.at(0, -10));
      assertEquals(200, Scene.drawnTriangles);
   }
}
