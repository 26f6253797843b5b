/*
 * Draws a Scene onto an MIDP Graphics through the M3G Graphics3D singleton, mixing 2D and 3D
 * passes. render fills the clip with the background colour and image and draws scrolling layers in
 * 2D. It then binds Graphics3D, clears only depth, sets the camera from the scene's view and draws
 * the sky, then objects on solid layers, then overlay-layer objects, then the active Overlay
 * hooks, which can call renderSprite before the target is released. Positions, axes and angles are
 * 20-bit fixed point, converted to floats by multiplying with 1/2^20. createModel and
 * createTexture supply the M3G objects that renderObject and renderSprite later cast back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

public class SceneRenderer implements RenderBackend {
   private Background background = new Background();
   private Camera camera = new Camera();
   private Transform cameraTransform = new Transform();
   private Transform modelTransform = new Transform();
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   /**
    * 62914560 is 60 × 2^20, so setPerspective receives a 60 degree field of view.
    */
   private long projectionScale = 62914560L;
   /**
    * Projection scale times the clip's width-to-height ratio, updated by each render.
    */
   private long horizontalScale = this.projectionScale;
   /**
    * Row-major 4×4 matrix; only the first 12 entries are written, so the bottom row stays 0, 0, 0,
    * 1.
    */
   private float[] matrixBuffer = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
   private Transform tempTransform = new Transform();
   private Sprite3D sprite;
   private Graphics3D graphics3D;
   private static Vector3 scratchVector = new Vector3();
   private static float[] scratchFloats = new float[4];
   private Camera backCamera = new Camera();
   public Transform overlayTransform = new Transform();
   public Transform spriteTransform = new Transform();

   public SceneRenderer() {
      this.graphics3D = Graphics3D.getInstance();
   }

   public void render(Graphics graphics, Scene scene) {
      this.clipX = graphics.getClipX();
      this.clipY = graphics.getClipY();
      this.clipWidth = graphics.getClipWidth();
      this.clipHeight = graphics.getClipHeight();
      // 9.536743E-7F is 1 / 2^20, converting fixed-point values to floats
      this.camera.setPerspective(9.536743E-7F * (float)this.projectionScale, (float)this.clipWidth / (float)this.clipHeight, 32.0F, 8191.0F);
      // Guards the division; a scale of 60 × 2^20 with a 240×320 clip gives 45 × 2^20.
      if (this.clipHeight != 0) {
         this.horizontalScale = this.projectionScale * (long)this.clipWidth / (long)this.clipHeight;
      }

      graphics.setColor(scene.backgroundColor);
      graphics.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      if (scene.backgroundImage != null) {
         // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at the
         // scene offset.
         graphics.drawImage(scene.backgroundImage, scene.backgroundX, scene.backgroundY, 20);
      }

      if (scene.layers != null) {
         this.renderBackground(graphics, scene);
      }

      this.graphics3D.bindTarget(graphics, true, 0);
      this.background.setColor(scene.backgroundColor);
      // Colour clearing is off so the 2D background already drawn shows through; only depth is
      // cleared.
      this.background.setColorClearEnable(false);
      this.background.setDepthClearEnable(true);
      this.graphics3D.clear(this.background);
      // applyMatrix fills cameraTransform, which setCamera reads on the next line, so the order
      // matters.
      this.applyMatrix(scene.view);
      this.graphics3D.setCamera(this.camera, this.cameraTransform);
      if (scene.sky != null) {
         // The sky is moved to the viewer each frame, so it never gets nearer or farther.
         scene.sky.position.set(scene.view.position);
         this.renderObject(scene.sky, this.graphics3D, scene);
      }

      // Counters restart every frame; an object that passes these checks is counted even if
      // renderObject culls it later.
      Scene.drawnObjects = 0;
      Scene.drawnTriangles = 0;
      Profiler.begin(5, "rm ");

      for (int index = scene.firstVisible; index <= scene.lastVisible; index++) {
         SceneObject m3gObject = scene.objects[index];
         if (m3gObject != null && m3gObject.visible && m3gObject.layer <= Scene.solidLayer) {
            Scene.drawnObjects++;
            this.renderObject(m3gObject, this.graphics3D, scene);
         }
      }

      // Overlay-layer objects get their own pass so they are drawn after every solid-layer object.
      for (int index = scene.firstVisible; index <= scene.lastVisible; index++) {
         SceneObject m3gObject = scene.objects[index];
         if (m3gObject != null && m3gObject.visible && m3gObject.layer == Scene.overlayLayer) {
            Scene.drawnObjects++;
            this.renderObject(m3gObject, this.graphics3D, scene);
         }
      }

      Profiler.end(5);
      int hookCount = 0;
      Overlay[] hooks = Overlay.active;

      for (int i = 0; i < Overlay.active.length; i++) {
         if (hooks[i] != null) {
            hookCount++;
            // Hooks run while the 3D target is still bound, which renderSprite needs.
            hooks[i].draw(this);
         }
      }

      this.graphics3D.releaseTarget();
   }

   private void renderBackground(Graphics graphics, Scene scene) {
      int bgCopies = scene.layerRepeat;
      int clipLeft = this.clipX;
      // Each layer repeats layerRepeat screen-wide copies, so one full scroll cycle spans
      // tileWidth pixels.
      int tileWidth = this.clipWidth * bgCopies;
      long cycleLength = 6588396L;
      int[] layerY = scene.layerY;
      int[] layerFrame = scene.layerFrame;
      int[] layerSpeed = scene.layerSpeed;

      for (int row = 0; row < scene.layerY.length; row++) {
         // Horizontal scroll of this layer, derived from the view heading
         int layerOffset = (int)((-scene.view.heading * (layerSpeed[row] / 100) % cycleLength + cycleLength) % cycleLength * tileWidth / cycleLength);
         int left = clipLeft + layerOffset;

         // Copies are laid left to right from the offset and drawn by their centre x; copies
         // wholly outside the clip are skipped.
         for (int copy = 0; copy < bgCopies; copy++) {
            int right = left + this.clipWidth;
            if (left < this.clipWidth && right > 0) {
               scene.layers[row].draw(graphics, left + this.clipWidth / 2, layerY[row], layerFrame[row] + copy);
            }

            left = right;
         }

         // A second run starting one tileWidth further left fills the gap the first run leaves
         // once the offset grows.
         int scrollLeft = clipLeft + layerOffset - tileWidth;

         for (int copy = 0; copy < bgCopies; copy++) {
            int scrollRight = scrollLeft + this.clipWidth;
            if (scrollLeft < this.clipWidth && scrollRight > 0) {
               scene.layers[row].draw(graphics, scrollLeft + this.clipWidth / 2, layerY[row], layerFrame[row] + copy);
            }

            scrollLeft = scrollRight;
         }
      }

      // Puts back the clip read at the start of render before the 3D pass.
      graphics.setClip(clipLeft, this.clipY, this.clipWidth, this.clipHeight);
   }

   public boolean isFartherThan(Vector3 point, Scene scene, long distance) {
      // Comparing squares avoids a square root; a result strictly greater than distance squared
      // counts as farther.
      long distanceSquared = scene.view.position.distanceSquared(point) >> 20;
      if (distanceSquared > distance * distance) {
         return true;
      } else {
         return false;
      }
   }

   public void renderObject(SceneObject m3gObject, Graphics3D graphics3D, Scene scene) {
      M3gModel level3DModel = null;
      m3gObject.setFrame(m3gObject.frame);
      // Distant objects use the lowest level of detail
      if (this.isFartherThan(m3gObject.position, scene, 2000L)) {
         level3DModel = (M3gModel)m3gObject.getModel(1);
      } else {
         level3DModel = (M3gModel)m3gObject.getModel(m3gObject.detailLevel);
      }

      // The radius is scaled to fixed point to match positions; the visibility test takes only the
      // x and z offsets from the viewer, so height plays no part.
      long radius = level3DModel.getRadius() * 1048576L;
      if (!scene.isVisible(radius, m3gObject.position.x - scene.view.position.x, m3gObject.position.z - scene.view.position.z)) {
         return;
      }

      this.modelTransform.setIdentity();
      this.modelTransform.postTranslate(m3gObject.position.x * 9.536743E-7F, m3gObject.position.y * 9.536743E-7F, m3gObject.position.z * 9.536743E-7F);
      // An explicit rotation matrix takes precedence; otherwise a billboard turns with the view
      // heading and any other object uses its own yaw and pitch.
      if (m3gObject.rotation != null) {
         this.matrixBuffer[0] = m3gObject.rotation.m00 * 9.536743E-7F;
         this.matrixBuffer[1] = m3gObject.rotation.m01 * 9.536743E-7F;
         this.matrixBuffer[2] = m3gObject.rotation.m02 * 9.536743E-7F;
         this.matrixBuffer[3] = 0.0F;
         this.matrixBuffer[4] = m3gObject.rotation.m10 * 9.536743E-7F;
         this.matrixBuffer[5] = m3gObject.rotation.m11 * 9.536743E-7F;
         this.matrixBuffer[6] = m3gObject.rotation.m12 * 9.536743E-7F;
         this.matrixBuffer[7] = 0.0F;
         this.matrixBuffer[8] = m3gObject.rotation.m20 * 9.536743E-7F;
         this.matrixBuffer[9] = m3gObject.rotation.m21 * 9.536743E-7F;
         this.matrixBuffer[10] = m3gObject.rotation.m22 * 9.536743E-7F;
         this.matrixBuffer[11] = 0.0F;
         this.tempTransform.set(this.matrixBuffer);
         this.modelTransform.postMultiply(this.tempTransform);
      } else if (m3gObject.billboard) {
         // Angles are fixed-point radians turned into degrees: a value of π × 2^20 gives 180. The
         // heading is not negated here, unlike yaw and pitch.
         this.modelTransform.postRotate(scene.view.heading * 360L / 6.2831855F * 9.536743E-7F, 0.0F, 1.0F, 0.0F);
         this.modelTransform.postRotate(-m3gObject.pitch * 360L / 6.2831855F * 9.536743E-7F, 1.0F, 0.0F, 0.0F);
      } else {
         this.modelTransform.postRotate(-m3gObject.yaw * 360L / 6.2831855F * 9.536743E-7F, 0.0F, 1.0F, 0.0F);
         this.modelTransform.postRotate(-m3gObject.pitch * 360L / 6.2831855F * 9.536743E-7F, 1.0F, 0.0F, 0.0F);
      }

      if (level3DModel.mesh != null) {
         int submeshCount = level3DModel.mesh.getSubmeshCount();

         // Every submesh shares the mesh's vertex buffer; only the raw-buffer path below adds to
         // drawnTriangles.
         for (int i = 0; i < submeshCount; i++) {
            graphics3D.render(level3DModel.mesh.getVertexBuffer(), level3DModel.mesh.getIndexBuffer(i), level3DModel.mesh.getAppearance(i), this.modelTransform, 1);
         }
      } else if (level3DModel.vertexBuffer != null) {
         graphics3D.render(level3DModel.vertexBuffer, level3DModel.indexBuffer, level3DModel.appearance, this.modelTransform, 1);
         Scene.drawnTriangles = Scene.drawnTriangles + level3DModel.triangleCount;
      }
   }

   public void renderSprite(Billboard billboard, int texX, int texY, int texW, int texH, Vector3 position, long scale, boolean centered) {
      Image2D image = ((M3gTexture)billboard.texture).texture.getImage();
      // One Sprite3D is made on first use with additive alpha blending and reused afterwards, with
      // only its image swapped.
      if (this.sprite == null) {
         Appearance appearance = new Appearance();
         CompositingMode mode = new CompositingMode();
         // 65 is CompositingMode.ALPHA_ADD blending.
         mode.setBlending(65);
         appearance.setCompositingMode(mode);
         this.sprite = new Sprite3D(true, image, appearance);
      } else {
         this.sprite.setImage(image);
      }

      this.sprite.setCrop(texX, texY, texW, texH);
      this.spriteTransform.setIdentity();
      // When not centered, the sprite is raised by half its scale so its base rests on position; a
      // scale of 2^21 lifts it by 1 unit.
      if (centered) {
         this.spriteTransform.postTranslate(9.536743E-7F * position.x, 9.536743E-7F * position.y, 9.536743E-7F * position.z);
      } else {
         this.spriteTransform.postTranslate(9.536743E-7F * position.x, 9.536743E-7F * position.y + 9.536743E-7F * scale / 2.0F, 9.536743E-7F * position.z);
      }

      this.spriteTransform.postScale(9.536743E-7F * scale, 9.536743E-7F * scale, 9.536743E-7F * scale);
      // Uses the bound target, so this works only while render has Graphics3D bound, as it does
      // during the overlay hooks.
      this.graphics3D.render(this.sprite, this.spriteTransform);
   }

   public void setProjectionScale(long scale) {
      // Takes effect at the next render, when the perspective and horizontal scale are rebuilt.
      this.projectionScale = scale;
   }

   public long getHorizontalScale() {
      return this.horizontalScale;
   }

   // Builds the camera matrix from the right and forward axes; the up axis is their cross product
   private void applyMatrix(ViewFrame viewTransform) {
      this.matrixBuffer[0] = viewTransform.right.x * 9.536743E-7F;
      // Each up component is a fixed-point product shifted back by 20 bits. Forward is negated
      // because an M3G camera looks down its negative Z axis.
      this.matrixBuffer[1] = (viewTransform.right.y * viewTransform.forward.z - viewTransform.right.z * viewTransform.forward.y >> 20) * 9.536743E-7F;
      this.matrixBuffer[2] = -viewTransform.forward.x * 9.536743E-7F;
      this.matrixBuffer[3] = viewTransform.position.x * 9.536743E-7F;
      this.matrixBuffer[4] = viewTransform.right.y * 9.536743E-7F;
      this.matrixBuffer[5] = (viewTransform.right.z * viewTransform.forward.x - viewTransform.right.x * viewTransform.forward.z >> 20) * 9.536743E-7F;
      this.matrixBuffer[6] = -viewTransform.forward.y * 9.536743E-7F;
      this.matrixBuffer[7] = viewTransform.position.y * 9.536743E-7F;
      this.matrixBuffer[8] = viewTransform.right.z * 9.536743E-7F;
      this.matrixBuffer[9] = (viewTransform.right.x * viewTransform.forward.y - viewTransform.right.y * viewTransform.forward.x >> 20) * 9.536743E-7F;
      this.matrixBuffer[10] = -viewTransform.forward.z * 9.536743E-7F;
      this.matrixBuffer[11] = viewTransform.position.z * 9.536743E-7F;

      // Any exception from set is ignored, so the camera keeps its previous transform.
      try {
         this.cameraTransform.set(this.matrixBuffer);
      } catch (Exception e) {
      }
   }

   public Model createModel() {
      return new M3gModel();
   }

   public Texture createTexture() {
      return new M3gTexture();
   }
}
