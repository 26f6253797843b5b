/*
 * Checks the win and loss rules of map missions by loading a level, changing the shared game state
 * directly (unit health, positions, the weapon kind) and calling LevelController.update to see
 * whether the mission is still active and whether it was won. Every test works on the static
 * NovusCanvas objects set up once by startToMenu, so each one reloads its level through play
 * before changing anything; blastAll is the shared way to damage objects of one type.
 */
package com.torvato.novusapp;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The win and loss rules of the map missions, on levels loaded as screen 15 loads them. */
public class MissionRulesTest {
    @BeforeClass
    public static void startToTheMenu() throws Exception {
        MidletHost.startToMenu(null, false);
    }

    /**
     * startLevel(level, true) is called until it returns true, so a level that loads in steps
     * finishes loading; only then is it started with false, reset and updated once, and it must
     * already be active.
     */
    static LevelController play(int level) {
        LevelController rules = NovusCanvas.levelController;
        NovusCanvas.gameScene.beginLoad();
        while (!rules.startLevel(level, true)) {
        }
        rules.startLevel(level, false);
        rules.reset();
        rules.update();
        assertTrue(rules.isActive());
        return rules;
    }

    /**
     * Positions are 16.16 fixed point, so >> 16 gives whole pixels; each object with field 2
     * nonzero and field 7 equal to type takes one damageAround of radius 16 at its own spot.
     */
    static void blastAll(int type) {
        UnitManager objects = NovusCanvas.unitManager;
        for (int[] object : objects.units) {
            if (object[2] != 0 && object[7] == type) {
                objects.damageAround(object[0] >> 16, object[1] >> 16, 16);
            }
        }
    }

    @Test
    public void levelOneIsWonWhenTheWholeEnemyTeamIsDownAndKeepsTheScore() {
        LevelController rules = play(1);
        // Field 4 set to 0 takes a unit down; after slots 0 to 2 the level must still be active,
        // so it is the fourth slot that completes the team.
        int[][] enemies = NovusCanvas.inputState.units[1];
        for (int slot = 0; slot < 3; slot++) {
            enemies[slot][4] = 0;
        }
        rules.update();
        assertTrue(rules.isActive());
        enemies[3][4] = 0;
        // The team score set just before the winning update is what the test expects to be stored
        // in levelStars for level 1.
        InputState.teamScore[0] = 7;
        rules.update();
        assertFalse(rules.isActive());
        assertTrue(rules.won);
        assertEquals(7, LevelController.levelStars[1]);
    }

    @Test
    public void levelOneIsLostWhenItsObjectiveIsBlownUp() {
        LevelController rules = play(1);
        UnitManager objects = NovusCanvas.unitManager;
        // state[11] holds the objective's unit index; type-5 objects are blasted at most 20 times,
        // stopping once its health reaches 0.
        for (int i = 0; i < 20 && objects.getHealth(rules.state[11]) > 0; i++) {
            blastAll(5);
        }
        rules.update();
        assertFalse(rules.isActive());
        assertFalse(rules.won);
    }

    @Test
    public void aMissionIsLostWhenThePlayersTeamIsDown() {
        LevelController rules = play(3);
        for (int[] unit : NovusCanvas.inputState.units[0]) {
            unit[4] = 0;
        }
        rules.update();
        assertFalse(rules.isActive());
        assertFalse(rules.won);
    }

    @Test
    public void levelTwoObjectiveHealsOnlyWithUnitsBesideItAndIsWonAtFullHealth() {
        LevelController rules = play(2);
        int[] objective = NovusCanvas.unitManager.units[rules.state[11]];
        InputState teams = NovusCanvas.inputState;
        // Every unit of every team is put 100 pixels above the objective, which the test expects
        // to be too far to heal it: one score update leaves its health at 50.
        for (int team = 0; team < teams.teamCount; team++) {
            for (int slot = 0; slot < teams.slotCount; slot++) {
                teams.units[team][slot][0] = objective[0] >> 16;
                teams.units[team][slot][1] = (objective[1] >> 16) - 100;
            }
        }
        rules.updateScore();
        rules.update();
        assertEquals(50, objective[8]);
        // Two player units at the objective's height add 20 per score update, 50 to 70; two more
        // updates would give 90 and then 110, so the asserted 100 expects health to stop at full.
        teams.units[0][0][1] = objective[1] >> 16;
        teams.units[0][1][1] = objective[1] >> 16;
        rules.updateScore();
        assertEquals(70, objective[8]);
        rules.update();
        assertTrue(rules.isActive());
        rules.updateScore();
        rules.updateScore();
        assertEquals(100, objective[8]);
        rules.update();
        assertFalse(rules.isActive());
        assertTrue(rules.won);
    }

    /** The player's first unit walks onto crystals until five are collected. */
    static void collectFiveCrystals(LevelController rules) {
        UnitManager objects = NovusCanvas.unitManager;
        int[] collector = NovusCanvas.inputState.units[0][0];
        for (int[] object : objects.units) {
            // Field 2 equal to 1 marks a crystal still on the map; units are updated before the
            // rules so the pickup is counted when update checks, and the level must stay active
            // until the fifth.
            if (object[2] == 1 && object[7] == 7 && objects.getUsedCount(7) < 5) {
                assertTrue(rules.isActive());
                collector[0] = object[0] >> 16;
                collector[1] = object[1] >> 16;
                objects.updateUnits();
                rules.update();
            }
        }
        assertTrue(objects.getUsedCount(7) >= 5);
    }

    @Test
    public void levelFourIsWonWhenFiveCrystalsAreCollected() {
        LevelController rules = play(4);
        collectFiveCrystals(rules);
        assertFalse(rules.isActive());
        assertTrue(rules.won);
    }

    @Test
    public void levelNineNeedsFiveCrystalsAndBothEnemyTeamsDown() {
        LevelController rules = play(9);
        collectFiveCrystals(rules);
        InputState teams = NovusCanvas.inputState;
        // Enemy teams 1 and 2 go down one at a time and the mission must be active before each, so
        // five crystals with one team down are not enough.
        for (int team = 1; team < 3; team++) {
            assertTrue(rules.isActive());
            for (int[] unit : teams.units[team]) {
                unit[4] = 0;
            }
            rules.update();
        }
        assertFalse(rules.isActive());
        assertTrue(rules.won);
    }

    @Test(timeout = 20000)
    public void crystalsStillFindGroundWhenTheMapIsCrowded() {
        play(4);
        // Twenty more crystals must give 30 alive, so level 4 starts with 10; the timeout fails
        // the test if placement keeps searching for ground.
        NovusCanvas.unitManager.spawnMany(7, 20);
        assertEquals(30, NovusCanvas.unitManager.getAliveCount(7));
    }

    @Test(timeout = 20000)
    public void objectsAreNeverPlacedOverAColumnWithNoGround() {
        play(4);
        // The search stops at the first column from x = 200 where getPixel gives nonzero at y = 20
        // and not 1 at y = 200, the column the spawns are expected to use.
        int ground = 200;
        while (GameScreen.getPixel(ground, 20) == 0 || GameScreen.getPixel(ground, 200) == 1) ground++;
        int empty = 100;
        // Carving every pixel from y 0 to 255 leaves column 100 with no ground at all.
        for (int y = 0; y < 256; y++) GameScreen.carvePixel(empty, y);
        // Only these two columns are drawn.
        java.util.Arrays.fill(GameScreen.surfaceHeight, 0);
        GameScreen.surfaceHeight[empty] = 1;
        GameScreen.surfaceHeight[ground] = 1;
        UnitManager objects = NovusCanvas.unitManager;
        for (int i = 0; i < 8; i++) {
            // Eight spawns in a row must all land on the ground column, never on the carved one.
            assertEquals(ground, objects.units[objects.spawnUnit(0)][0] >> 16);
        }
    }

    @Test
    public void levelNineIsLostWhenTooFewCrystalsAreLeftToCollect() {
        LevelController rules = play(9);
        // One blast of every crystal must leave too few to reach five, and that loses the level.
        blastAll(7);
        rules.update();
        assertFalse(rules.isActive());
        assertFalse(rules.won);
    }

    @Test
    public void levelTenTargetsFallOnlyToTheStickyBomb() {
        LevelController rules = play(10);
        // battleUnit.kind decides how blastAll's damage acts on the targets: with kind 2 all four
        // survive, with kind 6 none do and the level is won.
        NovusCanvas.battleUnit.kind = 2;
        blastAll(9);
        rules.update();
        assertEquals(4, NovusCanvas.unitManager.getAliveCount(9));
        assertTrue(rules.isActive());
        NovusCanvas.battleUnit.kind = 6;
        blastAll(9);
        rules.update();
        assertEquals(0, NovusCanvas.unitManager.getAliveCount(9));
        assertFalse(rules.isActive());
        assertTrue(rules.won);
    }
}
