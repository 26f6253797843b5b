import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. On start it takes the menu texts of the saved mode, builds the main screen in the
 * background and shows the menu; start and continue then show the main screen.
 */
public final class Bimmer extends MIDlet
{

    static Bimmer instance;
    static MenuScreen activeScreen;
    static MainScreen mainScreen;
    boolean loaded;
    boolean toggleOne;
    boolean toggleTwo;
    boolean toggleTwoState;
    boolean startFromMenu;
    boolean gameStarting;
    GameCanvas gameCanvas;

    public Bimmer()
    {
        instance = this;
    }

    static Bimmer getInstance()
    {
        return instance;
    }

    protected void startApp()
    {
        // startApp runs again after a pause; the screens and the loader are only set up on the
        // first run.
        if(gameCanvas != null)
            return;
        // Slot 9 holds the mode, mapped to its screen as GameCanvas.keyPressed does.
        switch(Settings.getInstance().values[9])
        {
        case 1:
            activeScreen = new ModeScreen();
            break;
        case 2:
            activeScreen = new ExtraScreen();
            break;
        case 3:
            activeScreen = new AltScreen();
            break;
        default:
            activeScreen = new DefaultScreen();
        }
        // Started before the canvas is shown, so the menu may appear while loading is still going
        // on.
        new LoaderThread(0L).start();
        gameCanvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    void startGame()
    {
        // Start and continue behave the same here.
        continueGame();
    }

    void continueGame()
    {
        // Before loading has finished, this does nothing.
        if(loaded)
            Display.getDisplay(this).setCurrent(mainScreen);
    }

    /**
     * Toggle two has no effect in this part: the game that would use it is not here.
     */
    void enableToggleTwo()
    {
    }

    void disableToggleTwo()
    {
    }

    static void quitApp()
    {
        // notifyDestroyed ends the MIDlet without the system calling destroyApp.
        instance.notifyDestroyed();
    }
}
