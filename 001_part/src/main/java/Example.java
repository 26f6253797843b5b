import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.VertexBuffer;

/** Uses the library as a game would: a career buys things, then one frame of a scene is drawn. */
public class Example {
   public static void main(String[] args) {
      CareerState career = CareerState.getInstance();
      // The team value 256 has model 1 in bits 8-15.
      career.load("name=Alex\nregion=UK\nmoney=60000\nreputation=350\nteam=0,256,1,2,Privateers\ncar=256\n".getBytes());
      // 2 << 8 is 512, which is model 2 in bits 8-15 of the packed car value.
      career.buyCar(2 << 8);
      career.setTeamName("Red Arrows");
      career.setLevelEvent(2);
      career.setDriver(1);
      // applyEvents returns the total it committed, and the caller takes that total off money.
      career.money -= career.applyEvents();
      System.out.println("money " + career.money + ", level " + career.currentTeam.level + ", team " + career.currentTeam.name);

      // Images need the host's device, which its headless start sets up.
      org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory"});
      SceneRenderer renderer = new SceneRenderer();
      Scene scene = new Scene();
      scene.objects = new SceneObject[]{object(renderer, -50), object(renderer, -3000)};
      // lastVisible is inclusive, so 1 draws both objects.
      scene.lastVisible = 1;
      renderer.render(Image.createImage(176, 208).getGraphics(), scene);
      System.out.println("drawn " + Scene.drawnObjects + " objects, " + Scene.drawnTriangles + " triangles");
      System.exit(0);
   }

   /** An object z whole units ahead of the camera: 200 triangles near, 20 beyond 2000 units. */
   static SceneObject object(RenderBackend renderer, long z) {
      SceneObject object = new SceneObject();
      // z << 20 turns whole units into fixed point with 20 fraction bits.
      object.position = new Vector3(0L, 0L, z << 20);
      // Slot 0 is the near model. Slot 1, the low detail one, is used beyond 2000 units.
      object.models = new Model[]{model(renderer, 200), model(renderer, 20)};
      return object;
   }

   static Model model(RenderBackend renderer, int triangles) {
      // The cast only holds while this renderer's createModel makes an M3gModel.
      M3gModel model = (M3gModel) renderer.createModel();
      model.vertexBuffer = new VertexBuffer();
      model.indexBuffer = new IndexBuffer();
      model.appearance = new Appearance();
      model.triangleCount = triangles;
      model.radius = 5;
      return model;
   }
}
