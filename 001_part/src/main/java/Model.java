/** A model of a back end; RenderBackend.createModel makes the right kind. */
public abstract class Model {
}
