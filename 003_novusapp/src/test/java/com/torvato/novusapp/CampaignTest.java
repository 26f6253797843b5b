/*
 * Plays one stretch of a campaign through keys. It picks a planet on the map and wins its mission
 * by clearing the enemy team in memory and firing one shot. It then checks the saved record and
 * flies the other route through an encounter and its mini-game. Finally it exits, so the level
 * reached is written to the store. Game state is read from NovusCanvas statics and, where the game
 * keeps it private, by reflection, and each wait covers a screen change made on the game's own
 * thread.
 */
package com.torvato.novusapp;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static com.torvato.novusapp.MidletHost.LEFT_SOFT;
import static com.torvato.novusapp.MidletHost.RIGHT_SOFT;
import static com.torvato.novusapp.MidletHost.field;
import static com.torvato.novusapp.MidletHost.menuScreen;
import static com.torvato.novusapp.MidletHost.press;
import static com.torvato.novusapp.MidletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CampaignTest {
    @Test
    public void aWonMissionIsSavedAndTheShipFliesOnThroughAnEncounter() throws Exception {
        MidletHost.startToMenu(null, false);
        press('5');
        press('8');
        press('5');
        waitFor("planet map", () -> menuScreen() == 11, 5000);
        press('5');
        waitFor("briefing", () -> menuScreen() == 17, 30000);
        assertEquals(1, NovusCanvas.levelController.drawnIndex);
        press(LEFT_SOFT);
        waitFor("mission", () -> NovusCanvas.state == 2, 5000);
        assertTrue(NovusCanvas.gameScene.missionMode);

        // The enemy team falls; the player still takes the turn: aim up, charge and fire.
        InputState teams = NovusCanvas.inputState;
        waitFor("player's turn", () -> (Integer) field(teams, "activeTeam") == 0, 5000);
        // Field 4 is health, as the other tests use it; zeroing it for every enemy slot leaves
        // only team 0, so the shot that ends this turn ends the match in a win.
        for (int slot = 0; slot < teams.slotCount; slot++) {
            teams.units[1][slot][4] = 0;
        }
        int unit = (Integer) field(teams, "activeSlot");
        // Up presses repeat until the unit's state field reads 3, the aiming state MatchTest
        // checks; the 40 cap stops the loop if aiming never starts.
        for (int i = 0; i < 40 && teams.units[0][unit][9] != 3; i++) {
            press('2');
        }
        // Holding 5 charges the shot, and releasing it after 800 ms fires it.
        MidletHost.hold('5', 800);
        waitFor("result", () -> (Integer) field(NovusCanvas.gameScene, "cameraMode") == 4, 30000);
        assertTrue(NovusCanvas.levelController.won);
        press(LEFT_SOFT);
        waitFor("map after the mission", () -> NovusCanvas.state == 1 && menuScreen() == 11, 5000);
        byte[] save = saved();
        assertEquals(1, save[0]);
        assertEquals(1, save[13]); // a route may be chosen

        press('8'); // the other route, to planet 2
        press('5');
        waitFor("encounter", () -> NovusCanvas.menuScreen.battleActive, 10000);
        press(LEFT_SOFT); // draws a mini-game
        press(LEFT_SOFT); // and starts it
        waitFor("mini-game", () -> NovusCanvas.state == 3, 20000);
        // The stage is picked once the mini-game state is reached, and its private gameOver flag
        // is then polled by reflection.
        BaseScreen game = NovusCanvas.stages[NovusCanvas.stageIndex];
        waitFor("mini-game over", () -> (Boolean) field(game, "gameOver"), 40000);
        press(LEFT_SOFT);
        waitFor("map after the mini-game", () -> NovusCanvas.state == 1 && menuScreen() == 11, 5000);
        // The map screen comes back before the ship lands, so currentLevel is only read once
        // flying clears.
        waitFor("arrival", () -> !NovusCanvas.menuScreen.flying, 10000);
        assertEquals(2, LevelData.currentLevel);

        press(RIGHT_SOFT);
        waitFor("play menu", () -> menuScreen() == 3, 5000);
        press(RIGHT_SOFT);
        waitFor("main menu", () -> menuScreen() == 0, 5000);
        press('2');
        press(LEFT_SOFT);
        waitFor("exit prompt", () -> menuScreen() == 19, 5000);
        press(LEFT_SOFT);
        waitFor("exit", () -> !NovusCanvas.running, 5000);
        // After the exit prompt is confirmed, byte 1 of the record holds 2, the level the ship
        // arrived at.
        assertEquals(2, saved()[1]);
    }

    /**
     * Opens the store without creating it, so a missing store throws instead of yielding an empty
     * one; record 1 is copied out before the store is closed.
     */
    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("WORMS2008RMS", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        return save;
    }
}
