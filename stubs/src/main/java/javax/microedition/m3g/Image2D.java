// Stand-in for JSR-184 (no registry serves it): only what SceneRenderer calls. It keeps the state it is given and draws nothing.
package javax.microedition.m3g;

/**
 * Constructible with no arguments here; M3G's Image2D needs a format and an image or size.
 */
public class Image2D {
}
