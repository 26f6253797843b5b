package com.torvato.novusapp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartupTest {
    @Test
    public void languageAndSoundPromptsLeadThroughLoadingToTheMainMenu() throws Exception {
        MidletHost.startToMenu(null, true);
        MidletHost.waitFor("main menu items", () -> MidletHost.menuScreen() == 0, 5000);
        int[][] items = (int[][]) MidletHost.field(NovusCanvas.menuScreen, "menuItems");
        assertTrue(items[0].length >= 6);
        assertTrue(LevelData.musicOn);
        assertEquals(0, LevelData.languageIndex);
    }
}
