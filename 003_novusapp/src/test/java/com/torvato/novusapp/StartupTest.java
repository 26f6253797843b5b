/*
 * Starts the app, picks a language with 5 and passes the next prompt with the left soft key,
 * allowing 30 seconds for loading, then checks the main menu, music on and language 0.
 */
package com.torvato.novusapp;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartupTest {
    @Test
    public void languageAndSoundPromptsLeadThroughLoadingToTheMainMenu() throws Exception {
        MidletHost.start(null);
        MidletHost.waitFor("language list", () -> NovusCanvas.state == 6, 10000);
        // 5 picks the language and is still held while the menu comes up.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // keyPressed without a release keeps 5 held; it is released a second after the menu state
        // is reached.
        display.keyPressed('5');
        MidletHost.sleep(150);
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("main menu", () -> NovusCanvas.state == 1, 30000);
        MidletHost.sleep(1000);
        display.keyReleased('5');
        MidletHost.waitFor("main menu items", () -> MidletHost.menuScreen() == 0, 5000);
        // menuItems is read by reflection; its first row must hold at least six entries.
        int[][] items = (int[][]) MidletHost.field(NovusCanvas.menuScreen, "menuItems");
        assertTrue(items[0].length >= 6);
        assertTrue(LevelData.musicOn);
        assertEquals(0, LevelData.languageIndex);
    }
}
