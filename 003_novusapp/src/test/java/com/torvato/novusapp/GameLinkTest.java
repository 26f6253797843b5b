/*
 * Checks the link entry enabled by the gamelink JAD: the menu's item table holds 142 at index 5,
 * and five down presses reach an item whose prompt, once confirmed, sends a URL to platformRequest
 * and ends the MIDlet.
 */
package com.torvato.novusapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameLinkTest {
    @Test
    public void theLinkItemOpensItsPromptAndConfirmRequestsTheUrl() throws Exception {
        // Headless hands platformRequest(url) on to Message.info, which tells its listeners.
        List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        // The list is synchronized because the listener adds to it on the MIDlet's thread while
        // the test polls it from its own.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        MidletHost.startToMenu("/gamelink.jad", false);
        int[][] items = (int[][]) MidletHost.field(NovusCanvas.menuScreen, "menuItems");
        assertEquals(142, items[0][5]);
        for (int i = 0; i < 5; i++) {
            MidletHost.press('8');
        }
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("link prompt", () -> LevelData.showOverlay, 5000);
        assertTrue(SplashScreen.splashActive);
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("platformRequest", () -> messages.toString().contains("http://localhost/novusapp/games"), 5000);
        MidletHost.waitFor("end", () -> NovusMidlet.midlet == null, 5000);
    }
}
