/** A texture of a back end; RenderBackend.createTexture makes the right kind. */
public abstract class Texture {
}
