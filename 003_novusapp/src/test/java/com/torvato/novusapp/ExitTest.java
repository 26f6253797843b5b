/*
 * Drives the exit prompt from the main menu twice. The right soft key answers no and returns to
 * the menu, and the left soft key answers yes. Yes must end the MIDlet, clear the static midlet
 * reference, stop the canvas loop and leave record 1 with a first byte of 1.
 */
package com.torvato.novusapp;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesSavesAndEndsTheMidlet() throws Exception {
        MidletHost.startToMenu(null, true);
        NovusMidlet midlet = NovusMidlet.midlet;
        MidletHost.press('2'); // the cursor wraps to the last item, exit
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("exit prompt", () -> MidletHost.menuScreen() == 19, 5000);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.waitFor("main menu", () -> MidletHost.menuScreen() == 0, 5000);

        MidletHost.press('2');
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("exit prompt", () -> MidletHost.menuScreen() == 19, 5000);
        MidletHost.press(MidletHost.LEFT_SOFT);
        // The MIDlet base class keeps its destroyed flag private, so it is read by reflection, on
        // the instance taken before exit because the static reference is cleared on the way out.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        MidletHost.waitFor("notifyDestroyed", () -> {
            try {
                return destroyed.getBoolean(midlet);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5000);
        assertFalse(NovusCanvas.running);
        assertNull(NovusMidlet.midlet);
        RecordStore store = RecordStore.openRecordStore("WORMS2008RMS", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
