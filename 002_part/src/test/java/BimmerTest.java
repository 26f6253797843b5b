/*
 * Tests start the MIDlet, send raw key codes to its menu canvas and then read fields of
 * GameCanvas, Bimmer, the active MenuScreen and Settings. press waits for the event thread and
 * repaints, so each assertion sees the state after a key and after any screen change it caused.
 * Tests that need a restart to find saved data use file stores and clear them first, so no name or
 * mode left by an earlier test leaks in.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives Bimmer with keys in MicroEmulator's headless host. Each Headless.main builds a new
 * emulator with its own record stores, so "--rms memory" starts empty every time and a restart
 * that must find saved data uses "--rms file" (user.home points into target, see pom.xml).
 */
public class BimmerTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6;

    DisplayAccess display;
    Display events;
    GameCanvas menu;

    void start(String rms) throws Exception
    {
        // A new start reads Settings again, as a new JVM would.
        Settings.instance = null;
        // The last argument names the MIDlet class to run, and startApp picks the menu texts from
        // Settings slot 9.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "Bimmer"});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // setCurrent takes effect on the event thread.
        for(int i = 0; i < 500 && (display.getCurrent() == null || !Bimmer.getInstance().loaded); i++)
            Thread.sleep(10);
        menu = (GameCanvas) display.getCurrent();
        events = Display.getDisplay(Bimmer.getInstance());
        paint();
    }

    void startWithEmptyFiles() throws Exception
    {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        // Deletes the store files in every suite folder but keeps the folders themselves.
        for(File suite : home.exists() ? home.listFiles(File::isDirectory) : new File[0])
            for(File store : suite.listFiles())
                store.delete();
        start("file");
    }

    /** Presses each key, waits until the event thread has handled it, then paints as a device does. */
    void press(int... keys) throws Exception
    {
        for(int key : keys)
        {
            // Both press and release are sent, as a real key would send them.
            display.keyPressed(key);
            display.keyReleased(key);
            // Twice: a setCurrent made by the key queues its own event behind the first wait.
            for(int round = 0; round < 2; round++)
            {
                CountDownLatch done = new CountDownLatch(1);
                // callSerially runs after the events already queued, so the countdown shows that
                // the key has been handled.
                events.callSerially(done::countDown);
                assertTrue(done.await(5, TimeUnit.SECONDS));
            }
            paint();
        }
    }

    void paint()
    {
        // Paints only while the menu canvas is showing, since MainScreen draws nothing.
        if(display.getCurrent() == menu)
            menu.paint(Image.createImage(176, 208).getGraphics());
    }

    @Test
    public void menuShows() throws Exception
    {
        start("memory");
        assertNotNull(menu);
        assertNotNull(menu.menuPicImage);
        assertNotNull(menu.secondaryScreen);
        assertTrue(Bimmer.activeScreen instanceof DefaultScreen);
    }

    @Test
    public void menuShowsWhenTheNameStoreCannotBeOpened() throws Exception
    {
        startWithEmptyFiles();
        // A folder where the store's file should be makes opening it fail.
        File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/zzxbname.rs");
        store.delete();
        store.mkdirs();
        try
        {
            start("file");
        }
        finally
        {
            store.delete();
        }
        // Opening the name store failed, yet the menu still built its image and secondary screen.
        assertNull(menu.recordStore);
        assertNotNull(menu.menuPicImage);
        assertNotNull(menu.secondaryScreen);
    }

    @Test
    public void upAndDownMove() throws Exception
    {
        start("memory");
        press(DOWN);
        assertEquals(1, menu.selection);
        press(UP, UP);
        // The menu has four items, so from item 1 two UPs pass 0 and wrap round to 3.
        assertEquals(3, menu.selection);
    }

    @Test
    public void startOpensTheGameScreen() throws Exception
    {
        start("memory");
        press(SELECT);
        assertSame(Bimmer.mainScreen, display.getCurrent());
        assertTrue(Bimmer.getInstance().gameStarting && Bimmer.getInstance().startFromMenu);
    }

    @Test
    public void continueGoesOn() throws Exception
    {
        start("memory");
        // The second item opens the info view, whose second option, CONTINUE, shows the main
        // screen.
        press(DOWN, SELECT);
        assertTrue(menu.inInfo);
        press(DOWN, SELECT);
        assertSame(Bimmer.mainScreen, display.getCurrent());
    }

    @Test
    public void newResetsSettingsAndOpensTheEntry() throws Exception
    {
        start("memory");
        java.util.Arrays.fill(Settings.getInstance().values, (byte)7);
        press(DOWN, SELECT, SELECT);
        // NEW sets slots 0 to 7, with 35 in slot 1 and 0 in the rest, and leaves the 7s in slots 8
        // and 9.
        assertArrayEquals(new byte[] {0, 35, 0, 0, 0, 0, 0, 0, 7, 7}, Settings.getInstance().values);
        assertTrue(menu.digitEntry);
        assertArrayEquals(Bimmer.activeScreen.defaultEntry, Bimmer.activeScreen.entryChars);
    }

    @Test
    public void entryTakesLettersAndIsSavedForTheNextStart() throws Exception
    {
        startWithEmptyFiles();
        // On PLAYER: P to Q, on to the next place (A), A to B, on, back, B to A.
        press(DOWN, SELECT, SELECT, DOWN, RIGHT, DOWN, RIGHT, LEFT, UP, SELECT);
        int[] name = {17, 1, 0, 25, 5, 18, 0, 0, 0, 0};
        assertSame(Bimmer.mainScreen, display.getCurrent());
        RecordStore store = RecordStore.openRecordStore("zzxbname", false);
        // The newest record starts with code 17, the Q entered in the first place.
        assertEquals(17, store.getRecord(store.getNumRecords())[0]);
        store.closeRecordStore();
        // A file-backed restart reads the saved name back into the entry.
        start("file");
        assertArrayEquals(name, Bimmer.activeScreen.entryChars);
    }

    @Test
    public void settingsTogglesFlip() throws Exception
    {
        start("memory");
        // The third item opens settings, and RIGHT on its first row turns toggle one on.
        press(DOWN, DOWN, SELECT, RIGHT);
        assertTrue(Bimmer.getInstance().toggleOne);
        assertEquals("TOGGLE ONE ON", Bimmer.activeScreen.toggleOneText);
        press(DOWN, RIGHT);
        assertTrue(Bimmer.getInstance().toggleTwo);
        press(LEFT);
        assertFalse(Bimmer.getInstance().toggleTwo);
    }

    @Test
    public void settingsSubScreensOpenAndClose() throws Exception
    {
        start("memory");
        press(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
        assertTrue(menu.inSubScreenA);
        // SELECT closes sub screen A, one row down SELECT opens B, and SELECT then closes B back
        // into settings.
        press(SELECT, DOWN, SELECT);
        assertFalse(menu.inSubScreenA);
        assertTrue(menu.inSubScreenB);
        press(SELECT);
        assertFalse(menu.inSubScreenB);
        assertTrue(menu.inSettings);
    }

    @Test
    public void modeCyclesAndIsRemembered() throws Exception
    {
        startWithEmptyFiles();
        press(DOWN, DOWN, SELECT, UP, RIGHT);
        assertTrue(Bimmer.activeScreen instanceof ModeScreen);
        // Each RIGHT steps the mode up by one: 1 steps to 2, then 3, then wraps to 0. LEFT from 0
        // wraps back to 3.
        press(RIGHT, RIGHT, RIGHT);
        assertTrue(Bimmer.activeScreen instanceof DefaultScreen);
        press(LEFT);
        assertTrue(Bimmer.activeScreen instanceof AltScreen);
        // After a restart with file stores, slot 9 still holds 3, so startApp picks AltScreen
        // again.
        start("file");
        assertEquals(3, Settings.getInstance().values[9]);
        assertTrue(Bimmer.activeScreen instanceof AltScreen);
    }

    @Test
    public void leftSoftKeyBacksOut() throws Exception
    {
        start("memory");
        // The left soft key backs out of the entry, the info view, a sub screen and then settings,
        // one level per press.
        press(DOWN, SELECT, SELECT, SOFT_LEFT);
        assertFalse(menu.digitEntry);
        press(DOWN, SELECT, SOFT_LEFT);
        assertFalse(menu.inInfo);
        press(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT, SOFT_LEFT);
        assertTrue(menu.inSettings);
        press(SOFT_LEFT);
        assertFalse(menu.inSettings);
    }

    @Test
    public void newEntryStartsAtTheFirstPlaceAfterBackingOut() throws Exception
    {
        start("memory");
        // The cursor moves two places before backing out, yet the reopened entry still holds the
        // default name.
        press(DOWN, SELECT, SELECT, RIGHT, RIGHT, SOFT_LEFT, DOWN, SELECT, SELECT);
        assertArrayEquals(Bimmer.activeScreen.defaultEntry, Bimmer.activeScreen.entryChars);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        start("memory");
        Bimmer bimmer = Bimmer.getInstance();
        // UP from START wraps round to EXIT, the fourth item.
        press(UP);
        // Once destroyed, the MIDlet has no context and its events are no longer run.
        display.keyPressed(SELECT);
        // Polls for up to 500 × 10 ms until the emulator drops the MIDlet's context.
        for(int i = 0; i < 500 && MIDletBridge.getMIDletContext(bimmer) != null; i++)
            Thread.sleep(10);
        assertNull(MIDletBridge.getMIDletContext(bimmer));
    }
}
