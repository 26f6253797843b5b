package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the mini-games, run on their own screens while the menu is up. */
public class MiniGameRulesTest {
    private static Graphics screen;

    @BeforeClass
    public static void startToTheMenu() throws Exception {
        MidletHost.startToMenu(null, false);
        screen = Image.createImage(128, 160).getGraphics();
    }

    /** A formation game whose formation is not moving in or across: only the given cells are occupied. */
    private static FormationScreen formationWithCells(int[][] places) {
        // Stage 0 is the formation game. start(false) sets it up fresh each time.
        FormationScreen formation = (FormationScreen) NovusCanvas.stages[0];
        formation.start(false);
        // Stops the formation moving in. Cell field [3] is 0 for empty and 1 for occupied; a hit
        // sets it to 5.
        formation.revealing = false;
        for (int[][] column : formation.cells) for (int[] cell : column) cell[3] = 0;
        for (int[] place : places) formation.cells[place[0]][place[1]][3] = 1;
        return formation;
    }

    @Test
    public void aPlayerShotDestroysOneFormationCellAndTheScoreIsDrawnInFull() {
        FormationScreen formation = formationWithCells(new int[][] {{2, 4}, {3, 4}});
        formation.fireTimer = 100;
        int[] left = formation.cells[2][4];
        // Between the two cells, 11 pixels from each, arriving at their height.
        formation.addPlayerShot((left[0] + formation.cells[3][4][0]) / 2, left[1] + 8);
        formation.update();
        assertEquals(75, formation.score);
        // The shot lands between the two cells, yet exactly one is destroyed.
        assertEquals(1, (left[3] == 5 ? 1 : 0) + (formation.cells[3][4][3] == 5 ? 1 : 0));

        // As render draws the score.
        NovusCanvas.assetLoader.setGraphics(screen);
        NovusCanvas.assetLoader.drawIconRaised(20000, 24, 40, NovusCanvas.indexTwo);
        // The digits come lowest first: 20000 gives 0, 0, 0, 0, 2, five places in all.
        int[] digits = java.util.Arrays.copyOf(NovusCanvas.assetLoader.digitBuffer, 5);
        assertArrayEquals(new int[] {0, 0, 0, 0, 2}, digits);
    }

    @Test
    public void theSixthColumnFiresToo() {
        FormationScreen formation = formationWithCells(new int[][] {{5, 0}});
        boolean fired = false;
        for (int i = 0; i < 200 && !fired; i++) {
            // A timer of -1 gives a firing chance on every update; up to 200 updates are allowed.
            formation.fireTimer = -1;
            formation.update();
            // A non-zero [0] marks a live enemy shot.
            for (int[] shot : formation.enemyShots) fired |= shot[0] != 0;
        }
        assertTrue(fired);
    }

    @Test
    public void theSaucerCrashesIntoThinTerrainAndANewGameStartsFlying() {
        LandscapeScreen lander = (LandscapeScreen) NovusCanvas.stages[2];
        // isReady turns true once the landscape is built; the test spins until then.
        lander.start(false);
        while (!lander.isReady()) ;
        // A one-pixel ledge in open sky, away from the pad.
        int x = 400;
        int y = 1;
        // Scans down at x 400 until 20 open pixels in a row. Then y - 20 is the top of that run,
        // and the ledge goes 10 below it.
        for (int free = 0; free < 20 && y < 200; y++) free = GameScreen.getPixel(x, y) == 1 ? free + 1 : 0;
        y -= 20;
        GameScreen.fillSpan(x - 10, x + 10, y + 10);
        // Positions and speeds are 16.16 fixed point. The saucer starts 4 above the ledge and
        // falls 8 pixels in one update.
        lander.posX = x << 16;
        lander.posY = (y + 6) << 16;
        lander.velY = 8 << 16;
        lander.update();
        // Phase 2 is the crash; starting a new game during it gives phase 1, in flight.
        assertEquals(2, LandscapeScreen.phase);

        // Left during the crash: the next game starts in flight.
        lander.start(false);
        assertEquals(1, LandscapeScreen.phase);
    }
}
