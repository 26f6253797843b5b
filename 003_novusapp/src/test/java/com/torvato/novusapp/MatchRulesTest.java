/*
 * Runs the match code directly on a paused match and checks its rules. These cover shell flight
 * under gravity and wind, crater carving, ammo spending, blast damage by distance, death in water
 * or from lost health, the team that starts a new match, and turn order with the win.
 * startPausedMatch runs once per class and gives drawing an off-screen target. resetUnits restores
 * every unit before each test, and frames steps update and draw by hand, so results depend on no
 * thread timing.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules a match rests on. A three-team match is started with keys and paused, so the game thread leaves it alone;
 * the tests then place units and run the match's own code.
 */
public class MatchRulesTest {
    private static final InputState TEAMS = NovusCanvas.inputState;
    private static final GameScreen SCENE = NovusCanvas.gameScene;
    private static Graphics screen;
    private static int column;
    private static int ground;

    @BeforeClass
    public static void startPausedMatch() throws Exception {
        MidletHost.startToMenu(null, false);
        MidletHost.waitFor("main menu", () -> MidletHost.menuScreen() == 0, 5000);
        MidletHost.press('8');
        MidletHost.press('5');
        MidletHost.sleep(500);
        MidletHost.press('8');
        MidletHost.press('5');
        MidletHost.waitFor("team 0 in control", () -> NovusCanvas.state == 2 && SCENE.cameraMode == 1, 20000);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.waitFor("pause menu", () -> NovusCanvas.state == 1, 2000);
        // A 128 by 160 off-screen image gives draw calls a surface, and the asset loader is
        // pointed at it so frames can draw without the display.
        screen = Image.createImage(128, 160).getGraphics();
        NovusCanvas.assetLoader.setGraphics(screen);
    }

    /** Finds a column with open sky to 'ground' (below 75), 40 pixels of open sky to its right, and terrain to 10 below. */
    private static void findColumn() {
        // Each column from 60 to 449 is scanned from the top: ground ends as the first row that is
        // not sky, pixel 1 being sky and 0 terrain. column and ground stay set for the caller.
        for (column = 60; column < 450; column++) {
            for (ground = 0; ground < 200 && GameScreen.getPixel(column, ground) == 1; ground++) ;
            // Ground must lie between rows 76 and 199 with terrain 10 rows further down, so a
            // shell dropped here lands on solid ground.
            boolean open = ground > 75 && ground < 200 && GameScreen.getPixel(column, ground + 10) == 0;
            // Rows 0 to 69 over the next 40 columns must all be sky, so a shell drifting right
            // meets nothing on its way down.
            for (int x = column; open && x < column + 40; x++) for (int y = 0; open && y < 70; y++) open = GameScreen.getPixel(x, y) == 1;
            if (open) return;
        }
        // With no fitting column the test fails at once, rather than running where ground is
        // unknown.
        throw new AssertionError("no open column over ground");
    }

    /** Every unit healthy and far to the left, no crates or mines, team 0 slot 0 active, no shot or result pending. */
    @Before
    public void resetUnits() {
        NovusCanvas.unitManager.reset();
        for (int t = 0; t < 3; t++) for (int s = 0; s < 3; s++) {
            int[] u = TEAMS.units[t][s];
            // Slots sit at x 8, 16 and 24 on every team. Health is set to 100, the state that
            // MatchTest treats as ready is 0, and field 13, the pending change that blastAt
            // writes, is set to 0.
            u[0] = 8 + 8 * s;
            u[1] = 0;
            u[4] = 100;
            u[9] = 0;
            u[13] = 0;
        }
        TEAMS.teamDefeated[0] = TEAMS.teamDefeated[1] = TEAMS.teamDefeated[2] = false;
        TEAMS.activeTeam = 0;
        TEAMS.activeSlot = 0;
        // No turn delay is left running, so a test's first frame does not hand the turn on.
        TEAMS.delayTicks = 0;
        TEAMS.turnsLeft = 9;
        SCENE.gameOver = false;
        SCENE.cameraMode = 1;
    }

    /**
     * Each frame runs one update followed by one draw into the off-screen graphics.
     */
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            SCENE.update();
            SCENE.draw(screen);
        }
    }

    @Test
    public void aShotFallsWithGravityDriftsWithTheWindAndCarvesACrater() {
        findColumn();
        BattleUnit weapons = NovusCanvas.battleUnit;
        SCENE.setWind(100);
        weapons.launch(2, column, 10, 1024, 0);
        for (int i = 0; i < 10; i++) weapons.step();
        // Gravity adds 1 pixel per tick to the speed before each move, the wind (100 << 9) / 65536 after it.
        assertEquals(10 + 55, weapons.getPosY());
        assertEquals(column + 100 * 512 * 45 / 65536, weapons.getPosX());

        SCENE.setWind(0);
        SCENE.followProjectile(0, column, 10, 1024, 0);
        weapons.launch(2, column, 10, 1024, 0);
        for (int i = 0; i < 10; i++) weapons.step();
        assertEquals(column, weapons.getPosX());
        for (int i = 0; i < 60 && SCENE.cameraMode == 2; i++) weapons.step();
        assertTrue("exploded", SCENE.cameraMode != 2);
        // Right after impact the terrain 10 rows under the ground is still there; the crater only
        // appears over the following updateExplosions calls.
        assertEquals(0, GameScreen.getPixel(column, ground + 10));
        // The pixel 40 rows down is sampled before carving, whether sky or terrain, so the check
        // after it shows the crater stopped short of it.
        int deeper = GameScreen.getPixel(column, ground + 40);
        SCENE.updateExplosions();
        SCENE.updateExplosions();
        SCENE.updateExplosions();
        assertEquals("carved", 1, GameScreen.getPixel(column, ground + 10));
        assertEquals("beyond the radius", deeper, GameScreen.getPixel(column, ground + 40));
    }

    @Test
    public void aRealShotAfterASimulationThatRanOutOfStepsSpendsAmmo() {
        findColumn();
        BattleUnit weapons = NovusCanvas.battleUnit;
        // The dropper hops on the ground until the player steers it, so its simulation runs out of steps.
        assertFalse(weapons.simulateShot(column, 10, 0, 0, 11));
        // The shell count is set just before launch, so the drop from 5 to 4 can only come from
        // this real shot.
        BattleUnit.ammo[0][2][0] = 5;
        weapons.launch(2, 100, 10, 1024, 0);
        assertEquals(4, BattleUnit.ammo[0][2][0]);
    }

    @Test
    public void aBlastLowersHealthByTheDistanceFromItsCentre() {
        findColumn();
        int[][] team = TEAMS.units[1];
        for (int s = 0; s < 3; s++) {
            team[s][0] = column + 30 * s;
            team[s][1] = ground;
        }
        // With radius 24, the units stand 0, 30 and 60 pixels from the centre. At 0 the unit is
        // inside, so 48 plus 0..4 is lost; at 30 it is in the 24 to 36 ring, so 12 plus 0..4 is
        // lost; 60 lies past 36, so nothing is lost.
        TEAMS.blastAt(column, ground, 24);
        // Inside the radius twice the radius, in the ring to 1.5 radius half of it, each plus 0..4.
        assertTrue(String.valueOf(team[0][13]), team[0][13] <= -48 && team[0][13] >= -52);
        assertTrue(String.valueOf(team[1][13]), team[1][13] <= -12 && team[1][13] >= -16);
        assertEquals(0, team[2][13]);
    }

    @Test
    public void aUnitDiesInTheWaterOrWhenItsHealthRunsOut() {
        int[][] team = TEAMS.units[2];
        team[0][0] = 200;
        // A unit one row below the water level dies in a single frame; -100000 is the health value
        // the match code gives a dead unit, and the turn order test below uses it too.
        team[0][1] = GameScreen.waterLevel + 1;
        frames(1);
        assertEquals(8, team[0][9]);
        assertEquals(-100000, team[0][4]);

        findColumn();
        team[1][0] = column;
        team[1][1] = ground;
        // A pending change of -30 against health 20 leaves the unit below zero once the change is
        // applied.
        team[1][4] = 20;
        team[1][13] = -30;
        TEAMS.delayTicks = 2;
        // Each frame logs state/health/y, so a failure shows the path; the unit must pass through
        // state 7 before its health becomes -100000.
        String states = "";
        for (int i = 0; i < 400 && team[1][4] != -100000; i++) {
            frames(1);
            states += " " + team[1][9] + "/" + team[1][4] + "/" + team[1][1];
        }
        assertTrue(states, states.contains(" 7/"));
        assertEquals(-100000, team[1][4]);
    }

    /**
     * The mode is chosen by missionLevel, and loadQuickGame is called again until it reports done,
     * because loading runs in steps.
     */
    private static void load(int mode) {
        GameScreen.missionLevel = mode;
        SCENE.beginLoad();
        while (!SCENE.loadQuickGame()) ;
    }

    @Test
    public void aNewMatchStartsWithTeamZeroWhereverTheLastOneEnded() {
        TEAMS.activeTeam = 2;
        TEAMS.activeSlot = 2;
        load(2);
        assertEquals(0, TEAMS.activeTeam);
        assertEquals(100, TEAMS.units[0][TEAMS.activeSlot][4]);
        // Loading mode 7 afterwards brings back the three-team match that the other tests in this
        // class use.
        load(7);
    }

    @Test
    public void turnOrderSkipsADeadTeamAndTheLastTeamLeftWins() {
        // All of team 1 and slot 1 of team 2 are dead, so the next turn skips team 1 and must land
        // on a living slot of team 2.
        for (int s = 0; s < 3; s++) TEAMS.units[1][s][4] = -100000;
        TEAMS.units[2][1][4] = -100000;
        TEAMS.advanceTurn();
        assertEquals(2, TEAMS.activeTeam);
        assertTrue(TEAMS.activeSlot != 1);
        // From team 2 the order wraps to team 0, and with two teams alive the match goes on.
        TEAMS.advanceTurn();
        assertEquals(0, TEAMS.activeTeam);
        assertTrue(!SCENE.gameOver);

        // Killing team 2's last two units leaves team 0 alone, so the next turn change ends the
        // match.
        TEAMS.units[2][0][4] = -100000;
        TEAMS.units[2][2][4] = -100000;
        TEAMS.advanceTurn();
        assertTrue(SCENE.gameOver);
        assertEquals(4, SCENE.cameraMode);
        assertEquals(0, SCENE.winnerTeam);
    }
}
