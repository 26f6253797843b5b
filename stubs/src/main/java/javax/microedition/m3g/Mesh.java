// Stand-in for JSR-184 (no registry serves it): only what SceneRenderer calls, and a constructor to give it that state. It keeps the state it is given and draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
   private VertexBuffer vertices;
   private IndexBuffer[] submeshes;
   private Appearance[] appearances;

   /**
    * Nothing is checked here; M3G throws for a null vertex buffer or null or empty submeshes.
    */
   public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
      this.vertices = vertices;
      this.submeshes = submeshes;
      this.appearances = appearances;
   }

   public int getSubmeshCount() {
      return this.submeshes.length;
   }

   public VertexBuffer getVertexBuffer() {
      return this.vertices;
   }

   public IndexBuffer getIndexBuffer(int index) {
      return this.submeshes[index];
   }

   public Appearance getAppearance(int index) {
      return this.appearances[index];
   }
}
