/*
 * Plays whole matches on the running MIDlet through key presses. The cases are a quick match
 * against the computer ended by surrender, a shot that hands the turn to the computer, both
 * two-player modes with a jump and free look, and pausing by key or by hiding the canvas.
 * startMatch takes a menu path and waits for team 0, waitForControl decides when keys will act,
 * and quitMatch goes back through the pause menu. Unit fields and match state are read straight
 * from the live NovusCanvas objects the game thread updates.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Matches started from the main menu and played with keys; each test starts and ends on the main menu. */
public class MatchTest {
    private static final InputState TEAMS = NovusCanvas.inputState;
    private static final GameScreen SCENE = NovusCanvas.gameScene;

    @BeforeClass
    public static void startToMenu() throws Exception {
        MidletHost.startToMenu(null, false);
    }

    /** Opens main-menu item 'item', then its entry 'entry', and waits for team 0 to have control. */
    private static void startMatch(int item, int entry) {
        MidletHost.waitFor("main menu", () -> NovusCanvas.state == 1 && MidletHost.menuScreen() == 0, 5000);
        for (int i = 0; i < item; i++) MidletHost.press('8');
        MidletHost.press('5');
        // The pause lets the submenu open before its entries are stepped through.
        MidletHost.sleep(500);
        for (int i = 0; i < entry; i++) MidletHost.press('8');
        MidletHost.press('5');
        MidletHost.waitFor("match", () -> NovusCanvas.state == 2, 20000);
        waitForControl(0, 20000);
    }

    /** Waits until a unit of the team (any team if negative) stands ready for keys, or the match is over. */
    private static void waitForControl(int team, long millis) {
        // Control counts as ready only when the camera follows a unit, input is enabled, no turn
        // delay runs, and the active unit's fields 9 and 6 are both 0. gameOver also ends the
        // wait, so a match that has already ended does not time out.
        MidletHost.waitFor("team in control", () -> SCENE.gameOver || (team < 0 || TEAMS.activeTeam == team) && SCENE.cameraMode == 1
                && InputState.inputEnabled && TEAMS.delayTicks == 0 && active()[9] == 0 && active()[6] == 0, millis);
    }

    /** Walks a few pixels, first to the side where the ground goes on and no wall stands, else to the other. */
    private static void walk() {
        int x = active()[0], y = active()[1];
        // Walking right needs terrain 3 rows below and 4 pixels right of the unit, with sky 6 rows
        // above it, pixel 0 being terrain and 1 sky.
        boolean right = GameScreen.getPixel(x + 4, y + 3) == 0 && GameScreen.getPixel(x + 4, y - 6) == 1;
        MidletHost.hold(right ? '6' : '4', 150);
        // If x has not changed the unit is stuck on that side, so the other direction is tried.
        if (active()[0] == x) MidletHost.hold(right ? '4' : '6', 150);
    }

    private static int[] active() {
        // Looked up on every call, so it follows the turn as activeTeam and activeSlot change.
        return TEAMS.units[TEAMS.activeTeam][TEAMS.activeSlot];
    }

    /** Pause key, down to the last item, confirm it and confirm the question. */
    private static void quitMatch() {
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.waitFor("pause menu", () -> NovusCanvas.state == 1 && MidletHost.menuScreen() == 8, 2000);
        MidletHost.press('8');
        MidletHost.press('8');
        MidletHost.press('8');
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("quit question", () -> MidletHost.menuScreen() == 23, 2000);
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("main menu", () -> NovusCanvas.state == 1 && MidletHost.menuScreen() == 0, 2000);
    }

    @Test
    public void quickMatchAgainstTheComputerIsPlayedToItsResult() {
        startMatch(0, 0);
        assertEquals(2, GameScreen.missionLevel);
        assertEquals(2, TEAMS.getTeamCount());
        assertFalse(TEAMS.teamControlled[0]);
        assertTrue(TEAMS.teamControlled[1]);
        int terrain = 0;
        // Every 4th pixel of the 512 by 256 map is sampled, 128 * 64 = 8192 points; a count
        // strictly between 0 and 8192 means both terrain and sky exist.
        for (int x = 0; x < 512; x += 4) for (int y = 0; y < 256; y += 4) if (GameScreen.getPixel(x, y) == 0) terrain++;
        assertTrue("landscape generated: " + terrain, terrain > 0 && terrain < 8192);
        for (int t = 0; t < 2; t++) for (int s = 0; s < 3; s++) assertEquals(100, TEAMS.units[t][s][4]);

        int x = active()[0];
        walk();
        assertNotEquals("walks", x, active()[0]);
        // Walking can leave the unit busy for a while, so the test waits for control again before
        // aiming.
        waitForControl(0, 30000);
        MidletHost.hold('2', 300);
        assertEquals("aims", 3, active()[9]);
        int angle = TEAMS.aimAngle;
        MidletHost.hold('8', 300);
        assertNotEquals(angle, TEAMS.aimAngle);

        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("weapon popup", () -> BattleUnit.popupState == 2, 2000);
        // Right, right, up is the popup cursor's path to the surrender item; if the popup's layout
        // changes, the wait on field 11 reading 16 fails.
        MidletHost.press('6');
        MidletHost.press('6');
        MidletHost.press('2');
        MidletHost.press('5');
        MidletHost.waitFor("surrender chosen", () -> active()[11] == 16 && BattleUnit.popupState == 0, 2000);
        // A second 5 uses the chosen item, so team 0 gives up and team 1 wins.
        MidletHost.press('5');
        MidletHost.waitFor("result", () -> SCENE.gameOver, 10000);
        assertEquals(1, SCENE.winnerTeam);
        // gameOver is set first; the sleep gives the scene time to switch to the result view.
        MidletHost.sleep(500);
        assertEquals("result shown", 4, SCENE.cameraMode);
        assertEquals(2, NovusCanvas.state);
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("main menu", () -> NovusCanvas.state == 1 && MidletHost.menuScreen() == 0, 2000);
    }

    @Test
    public void aShotHandsTheTurnToTheComputerThatPlaysByItselfAndQuitEndsTheMatch() {
        startMatch(0, 0);
        MidletHost.hold('2', 300);
        // Keys are pressed and released directly here, because the release must wait for the power
        // to pass 30 rather than for a fixed time.
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed('5');
        MidletHost.waitFor("power charges", () -> SCENE.getPower() > 30, 2000);
        keys.keyReleased('5');
        MidletHost.waitFor("the turn passes to the computer", () -> TEAMS.activeTeam == 1 || SCENE.gameOver, 20000);
        // Any of these shows the computer acting: its unit aiming (3) or jumping (1), camera mode
        // 2 for a shell in flight, or the turn or match ending.
        MidletHost.waitFor("the computer aims, hops, fires or hands the turn back", () -> SCENE.gameOver || TEAMS.activeTeam != 1
                || active()[9] == 3 || active()[9] == 1 || SCENE.cameraMode == 2, 45000);
        quitMatch();
        // The remaining seconds, read after quitting, must stay the same over 1.5 s, so the match
        // timer does not run while the menu shows.
        int timer = TEAMS.getRemainingSeconds();
        MidletHost.sleep(1500);
        assertEquals(1, NovusCanvas.state);
        assertEquals(timer, TEAMS.getRemainingSeconds());
    }

    @Test
    public void bothMatchModesStartWithTeamsOfPlayers() {
        startMatch(1, 0);
        assertEquals(1, GameScreen.missionLevel);
        assertEquals(2, TEAMS.getTeamCount());
        // In this mode no team is played by the computer.
        assertFalse(TEAMS.teamControlled[0] || TEAMS.teamControlled[1]);
        int y = active()[1];
        MidletHost.press('1');
        // The jump shows either as state 1 or as a smaller y, since the unit may already be in the
        // air when it is checked.
        assertTrue("jumps", active()[9] == 1 || active()[1] < y);
        waitForControl(-1, 30000);
        int view = SCENE.viewX;
        // Key 9 switches to free look, camera mode 0, where holding 4 scrolls viewX left, and
        // pressing 9 again makes the view follow the unit.
        MidletHost.press('9');
        MidletHost.waitFor("free look", () -> SCENE.cameraMode == 0, 2000);
        MidletHost.hold('4', 300);
        assertTrue("the view scrolls", SCENE.viewX < view);
        MidletHost.press('9');
        MidletHost.waitFor("the view follows the unit again", () -> SCENE.cameraMode == 1, 2000);
        quitMatch();

        startMatch(1, 1);
        assertEquals(7, GameScreen.missionLevel);
        assertEquals(3, TEAMS.getTeamCount());
        assertFalse(TEAMS.teamControlled[0] || TEAMS.teamControlled[1] || TEAMS.teamControlled[2]);
        for (int t = 0; t < 3; t++) for (int s = 0; s < 3; s++) assertEquals(100, TEAMS.units[t][s][4]);
        quitMatch();
    }

    @Test
    public void pauseKeyAndHidingOpenThePauseMenuAndResumeGoesOn() {
        startMatch(0, 0);
        // unit keeps the array itself, so its x can still be read after the turn moves on.
        int[] unit = active();
        int x = unit[0];
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.waitFor("pause menu", () -> NovusCanvas.state == 1 && MidletHost.menuScreen() == 8, 2000);
        MidletHost.hold('6', 400);
        assertEquals("paused", x, unit[0]);
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("resumed", () -> NovusCanvas.state == 2, 2000);
        walk();
        assertNotEquals("the match goes on", x, unit[0]);

        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas the way an incoming call would, and hidden
        // must be set before the canvas is shown again.
        display.setCurrent(new Form("call"));
        MidletHost.waitFor("hidden", () -> NovusCanvas.hidden, 2000);
        display.setCurrent(canvas);
        // Returning from hiding opens screen 24 instead of the pause menu, and its left soft key
        // leads on to the pause menu, screen 8.
        MidletHost.waitFor("pause menu on return", () -> NovusCanvas.state == 1 && MidletHost.menuScreen() == 24, 2000);
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("pause menu", () -> MidletHost.menuScreen() == 8, 2000);
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("resumed", () -> NovusCanvas.state == 2, 2000);
        quitMatch();
    }
}
