import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexBuffer;

/** An M3G model: a mesh, or else raw buffers with their triangle count. */
public class M3gModel extends Model {
   public Mesh mesh;
   /**
    * The buffers and appearance stand for the mesh when mesh is null.
    */
   public VertexBuffer vertexBuffer;
   public IndexBuffer indexBuffer;
   public Appearance appearance;
   public int triangleCount;
   /** Bounding radius in whole units. */
   public int radius;

   /**
    * Whole units, not fixed point like positions.
    */
   public int getRadius() {
      return this.radius;
   }
}
