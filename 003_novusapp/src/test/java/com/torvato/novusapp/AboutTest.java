/*
 * Opens the about screen from the main menu with keys and checks its single text entry and the
 * version string read from the JAD, then returns to the main menu with the right soft key.
 */
package com.torvato.novusapp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AboutTest {
    @Test
    public void aboutShowsItsTextAndTheVersionFromTheJad() throws Exception {
        MidletHost.startToMenu("/about.jad", false);
        for (int i = 0; i < 3; i++) {
            MidletHost.press('8');
        }
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("about", () -> MidletHost.menuScreen() == 5, 5000);
        assertEquals(1, SpriteList.entryCount);
        assertEquals(131, SpriteList.entryTextIds[0]);
        assertEquals("V2.3.4", NovusMidlet.version);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.waitFor("main menu", () -> MidletHost.menuScreen() == 0, 5000);
    }
}
