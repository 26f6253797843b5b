/*
 * Walks the running app by key presses from the main menu to the mini-game list, then plays the
 * defence game and the lander game in turn. Each game goes from its briefing through a pause and
 * resume to its game over and back to the list. Every step waits on the shared NovusCanvas state
 * and menu screen number, so the presses must come in this order: each acts on the screen the wait
 * before it confirmed.
 */
package com.torvato.novusapp;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static com.torvato.novusapp.MidletHost.LEFT_SOFT;
import static com.torvato.novusapp.MidletHost.RIGHT_SOFT;
import static com.torvato.novusapp.MidletHost.menuScreen;
import static com.torvato.novusapp.MidletHost.press;
import static com.torvato.novusapp.MidletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MiniGameTest {
    @Test
    public void defenceAndLanderStartFromTheirBriefingPauseEndAndReturnToTheList() throws Exception {
        MidletHost.startToMenu(null, false);
        // From the menu that startToMenu leaves up, this key sequence must reach screen 7, which
        // the wait labels the mini-game list.
        press('5');
        press('8');
        press('8');
        press('5');
        waitFor("mini-game list", () -> menuScreen() == 7, 5000);

        press('5');
        waitFor("defence briefing", () -> menuScreen() == 22, 5000);
        press(LEFT_SOFT);
        waitFor("defence game", () -> NovusCanvas.state == 3 && NovusCanvas.stageIndex == 1, 5000);
        BattleScreen defence = (BattleScreen) NovusCanvas.stages[1];
        // The assertions expect '4' to move the cursor into the left half, x below 64, and these
        // two presses to leave 98 ammo.
        press('4');
        press('5');
        assertTrue(BattleScreen.cursorX < 64);
        assertEquals(98, defence.ammo);
        press(RIGHT_SOFT);
        waitFor("pause menu", () -> NovusCanvas.state == 1 && menuScreen() == 8, 5000);
        press(LEFT_SOFT);
        waitFor("resumed", () -> NovusCanvas.state == 3, 5000);
        // No keys are pressed here, so the game has to reach gameOver by itself within the 40
        // seconds given.
        waitFor("defence over", () -> defence.gameOver, 40000);
        press(LEFT_SOFT);
        waitFor("back at the list", () -> NovusCanvas.state == 1 && menuScreen() == 7, 5000);

        press('8');
        press('5');
        waitFor("lander briefing", () -> menuScreen() == 22, 5000);
        press(LEFT_SOFT);
        waitFor("landscape loading", () -> menuScreen() == 25, 5000);
        waitFor("lander", () -> NovusCanvas.state == 3 && NovusCanvas.stageIndex == 2, 20000);
        LandscapeScreen lander = (LandscapeScreen) NovusCanvas.stages[2];
        MidletHost.hold('2', 300);
        assertTrue(lander.powerLevel < 1024);
        // Pausing and restarting the MIDlet through the emulator bridge brings up screen 24; from
        // there the left soft key opens the pause menu, not the game, so a second press is needed
        // to resume.
        MIDletBridge.getMIDletAccess().pauseApp();
        waitFor("resume prompt", () -> NovusCanvas.state == 1 && menuScreen() == 24, 5000);
        MIDletBridge.getMIDletAccess().startApp();
        press(LEFT_SOFT);
        waitFor("pause menu", () -> menuScreen() == 8, 5000);
        press(LEFT_SOFT);
        waitFor("resumed", () -> NovusCanvas.state == 3, 5000);
        waitFor("lander over", () -> lander.gameOver, 40000);
        press(LEFT_SOFT);
        waitFor("back at the list", () -> NovusCanvas.state == 1 && menuScreen() == 7, 5000);
    }
}
