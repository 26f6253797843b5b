import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game screen, which is not part of this code: an empty canvas.
 */
final class MainScreen extends Canvas
{

    /**
     * Draws nothing, so the canvas keeps whatever it showed.
     */
    protected void paint(Graphics graphics)
    {
    }
}
