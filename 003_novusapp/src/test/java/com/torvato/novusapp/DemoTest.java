package com.torvato.novusapp;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DemoTest {
    @Test
    public void linkButtonsThenFourMinutesOfPlayThenOnlyTheDemoOverScreen() throws Exception {
        // The demo JAD turns the demo limit on, but the clock runs only once play is chosen.
        MidletHost.startToMenu("/demo.jad", true);
        assertTrue(NovusCanvas.demoEnabled);
        assertFalse(NovusCanvas.demoActive);
        MidletHost.press('8'); // the menu does not move while the link buttons show
        assertEquals(0, ((Integer) MidletHost.field(NovusCanvas.menuScreen, "cursor")).intValue());

        MidletHost.press(MidletHost.RIGHT_SOFT); // left press: play
        MidletHost.waitFor("demo clock", () -> NovusCanvas.demoActive, 2000);
        // startTime is taken when play starts, so it lies within the last five seconds.
        assertTrue(System.currentTimeMillis() - NovusCanvas.startTime < 5000);
        MidletHost.press('8');
        MidletHost.waitFor("menu cursor", () -> ((Integer) MidletHost.field(NovusCanvas.menuScreen, "cursor")).intValue() == 1, 2000);

        NovusCanvas.startTime -= 240000L; // the test's own setup: four minutes have passed
        // Gives the game thread a frame to see the four minutes before the next key arrives.
        MidletHost.sleep(200);
        MidletHost.press('8'); // the demo-over screen takes over: the menu no longer moves
        assertEquals(1, ((Integer) MidletHost.field(NovusCanvas.menuScreen, "cursor")).intValue());
        MidletHost.press(MidletHost.RIGHT_SOFT); // left exits
        // Leaving the demo-over screen ends the MIDlet: midlet is cleared and the game loop stops.
        MidletHost.waitFor("end", () -> NovusMidlet.midlet == null, 5000);
        assertFalse(NovusCanvas.running);
    }
}
