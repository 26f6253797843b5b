package com.torvato.novusapp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts NovusMidlet in MicroEmulator's headless host (one per JVM) and drives it with keys. */
final class MidletHost {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /** "memory", or "file" for a store that a later start, in a new JVM, reads back (under user.home). */
    static String rms = System.getProperty("novus.rms", "memory");

    private MidletHost() {
    }

    /** Starts the MIDlet, with the JAD properties of the given test resource when it is not null. */
    static void start(String jadResource) throws Exception {
        // The system class loader makes the static fields the tests read and set the same ones the
        // game uses.
        List<String> args = new ArrayList<String>();
        args.add("--appclassloader");
        args.add("system");
        args.add("--rms");
        args.add(rms);
        if (jadResource != null) {
            args.add("--propertiesjad");
            args.add(new java.io.File(MidletHost.class.getResource(jadResource).toURI()).getPath());
        }
        args.add(NovusMidlet.class.getName());
        // Headless.main returns after starting the MIDlet; callers then poll its state.
        Headless.main(args.toArray(new String[0]));
    }

    /** Starts the MIDlet, picks the first language, answers the sound prompt and waits for the menu. */
    static void startToMenu(String jadResource, boolean sound) throws Exception {
        start(jadResource);
        // State 6 is the language list. '5' picks the first language, and the soft key answers the
        // sound prompt, left for on.
        waitFor("language list", () -> NovusCanvas.state == 6, 10000);
        press('5');
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("main menu", () -> NovusCanvas.state == 1, 30000);
    }

    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // The key stays down for 150 ms and the pause after release lasts 100 ms, so the game
        // thread sees both edges of each press.
        sleep(150);
        display.keyReleased(key);
        sleep(100);
    }

    /** Holds a key down for the given time, as a player keeps walking or charging. */
    static void hold(int key, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(millis);
        display.keyReleased(key);
        sleep(100);
    }

    /**
     * Polls every 20 ms and checks once more after the deadline, so a condition met at the last
     * moment still passes.
     */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Reads a field of the game that the code keeps private. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField finds only fields declared in the owner's own class, not in its
            // superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int menuScreen() {
        return ((Integer) field(NovusCanvas.menuScreen, "screen")).intValue();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
