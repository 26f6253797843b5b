/*
 * Runs one level of the game. startLevel either performs a loading step through
 * gameScene.loadMission, or in play mode fills the ammo tables with battleUnit.setAmmo, sets up
 * the teams through inputState and the units through unitManager, then leaves the phase at 0.
 * reset moves the phase to 1, and from then on each update call checks that level's win and loss
 * conditions. The first condition met calls complete, which records the best star count in the
 * static levelStars and ends at phase 3. updateScore rewrites a unit value for levels 2 and 6, and
 * paintScreen draws a sprite frame chosen by level.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class LevelController {    //  Implements the running of a level

    //   Fields & Properties (these ordered by type)
    //  Integer
    int loopIndex;
    /**
     * Last value computed by updateScore for levels 2 and 6. It is passed straight to setValue for
     * the handle in state[11].
     */
    private int bonus;
    /**
     * Level whose frame is laid out now. The value -1 means none, so the next paintScreen runs
     * setFrame; reset sets it back to -1.
     */
    public int drawnIndex = -1;

    //  Boolean
    public boolean won;

    //  Arrays
    //  [0] level running flag, [1] level phase, [7] level number, [11] goal value handle
    public int[] state = new int[16];

    //  Static
    public static boolean starsChanged;
    /**
     * Best teamScore[0] per level, indexed by the level number 1 to 13 taken from state[7]. The 20
     * entries cover that range.
     */
    public static int[] levelStars = new int[20];
    public static int currentLevel;	//  Currently playing level

    /**
     * Lays out a fixed 4 by 16 area at 120,112 and adds one sprite entry. Level 13 uses entry 6,
     * and any other level uses 56+level-1, so level 1 gives 56 and level 12 gives 67.
     */
    public final void setFrame(int level) {
        SpriteList.setLayout(4, 16, 120, 112);
        if (level == 13) {
            SpriteList.addEntry(6, 0);
        } else {
            SpriteList.addEntry(56+level-1, 0);
        }
    }

    public final void paintScreen(Graphics g, int level, int tick) {
        // Resets the clip to the whole 128x160 screen, so a clip left by earlier drawing cannot
        // cut this frame.
        g.setClip(0, 0, 128, 160);
        // setFrame runs once per change of level, not every frame, which keeps the layout and
        // entry from being rebuilt each tick.
        if (drawnIndex != level) {
            setFrame(level);
            drawnIndex = level;
        }

        // Sprites are updated before they are drawn, so the drawn frame shows this tick's state.
        SpriteList.update();
        SpriteList.drawAll(g);
    }

    /**
     * Only levels 1 to 13 are accepted. Outside that range it returns false before any field or
     * state changes. In loading mode it runs one load step and returns its result, leaving the phase
     * untouched. In play mode the phase is set to 0 and reset must be called to begin checking.
     */
    public final boolean startLevel(int level, boolean loading) {

        if (level < 1 || level > 13) {
            return false;
        }
        //  Reset fields
        won = false;

        // The running flag and level number are set before the mode branch, so loading mode sets
        // them too.
        state[0] = 1;
        state[7] = level;

        if (loading) {
            // Every level from 1 to 13 has a case and each case returns, so loading mode never
            // reaches the final return true. The first argument is the static currentLevel, not
            // the level parameter.
            switch (state[7]) {
                case 1:
                    return tryPlace(currentLevel, 1, 1, 0, 0);
                case 2:
                    return tryPlace(currentLevel, 2, 3, 0, 0);
                case 3:
                    return tryPlace(currentLevel, 0, 3, 3, 0);
                case 4:
                    return tryPlace(currentLevel, 0, 3, 0, 0);
                case 5:
                    return tryPlace(currentLevel, 0, 3, 0, 0);
                case 6:
                    return tryPlace(currentLevel, 2, 3, 0, 0);
                case 7:
                    return tryPlace(currentLevel, 2, 3, 0, 0);
                case 8:
                    return tryPlace(currentLevel, 0, 3, 0, 0);
                case 9:
                    return tryPlace(currentLevel, 2, 3, 0, 0);
                case 10:
                    return tryPlace(currentLevel, 2, 3, 0, 0);
                case 11:
                    return tryPlace(currentLevel, 0, 3, 3, 0);
                case 12:
                    return tryPlace(currentLevel, 2, 1, 0, 0);
                case 13:
                    return tryPlace(currentLevel, 2, 1, 0, 0);
            }
        } else {
            //  Set up the tile values for the level
            if (state[7] < 4) {
                // Levels 1 to 3 set up slot 0 only. Item 2 gets -1, items 8 and 1 get 1, and every
                // other listed item gets 0.
                NovusCanvas.battleUnit.setAmmo(0, 2, -1);
                NovusCanvas.battleUnit.setAmmo(0, 8, 1);

                NovusCanvas.battleUnit.setAmmo(0, 1, 1);
                NovusCanvas.battleUnit.setAmmo(0, 3, 0);
                NovusCanvas.battleUnit.setAmmo(0, 7, 0);
                NovusCanvas.battleUnit.setAmmo(0, 9, 0);
                NovusCanvas.battleUnit.setAmmo(0, 6, 0);
                NovusCanvas.battleUnit.setAmmo(0, 5, 0);
                NovusCanvas.battleUnit.setAmmo(0, 12, 0);
                NovusCanvas.battleUnit.setAmmo(0, 11, 0);
                NovusCanvas.battleUnit.setAmmo(0, 13, 0);
                NovusCanvas.battleUnit.setAmmo(0, 4, 0);
                NovusCanvas.battleUnit.setAmmo(0, 14, 0);
            } else if (state[7] < 9) {
                // Levels 4 to 8 use slot 0 again. Item 3 gets 2, items 12, 11 and 13 stay 0, and
                // the rest get 1, apart from item 2, which is -1.
                NovusCanvas.battleUnit.setAmmo(0, 2, -1);
                NovusCanvas.battleUnit.setAmmo(0, 8, 1);
                NovusCanvas.battleUnit.setAmmo(0, 1, 1);
                NovusCanvas.battleUnit.setAmmo(0, 3, 2);
                NovusCanvas.battleUnit.setAmmo(0, 7, 1);
                NovusCanvas.battleUnit.setAmmo(0, 9, 1);
                NovusCanvas.battleUnit.setAmmo(0, 6, 1);
                NovusCanvas.battleUnit.setAmmo(0, 5, 1);
                NovusCanvas.battleUnit.setAmmo(0, 12, 0);
                NovusCanvas.battleUnit.setAmmo(0, 11, 0);
                NovusCanvas.battleUnit.setAmmo(0, 13, 0);
                NovusCanvas.battleUnit.setAmmo(0, 4, 1);
                NovusCanvas.battleUnit.setAmmo(0, 14, 1);
            } else {
                // Levels 9 to 12 set one slot, and level 13 goes through four. For example, on
                // level 13 with optionLevels[2] equal to 1, slots 0, 1 and 3 are filled and slot 2
                // is skipped.
                int cnt = state[7] == 13 ? 4 : 1;

                for (int i = 0; i < cnt; i++) {

                    // Slot 0 is always filled, whatever its option state.
                    if (i > 0) {
                        if (LevelData.optionLevels[i] != 0) {
                            //  Only slots whose state is 0 are set up
                            continue;
                        }
                    }
                    NovusCanvas.battleUnit.setAmmo(i, 2, -1);

                    NovusCanvas.battleUnit.setAmmo(i, 8, 2);
                    NovusCanvas.battleUnit.setAmmo(i, 1, 4);

                    NovusCanvas.battleUnit.setAmmo(i, 3, 2);
                    NovusCanvas.battleUnit.setAmmo(i, 7, 2);
                    NovusCanvas.battleUnit.setAmmo(i, 9, 2);

                    NovusCanvas.battleUnit.setAmmo(i, 6, 2);

                    NovusCanvas.battleUnit.setAmmo(i, 5, 1);

                    NovusCanvas.battleUnit.setAmmo(i, 12, 2);

                    NovusCanvas.battleUnit.setAmmo(i, 11, 1);

                    NovusCanvas.battleUnit.setAmmo(i, 13, 4);

                    NovusCanvas.battleUnit.setAmmo(i, 4, 2);

                    NovusCanvas.battleUnit.setAmmo(i, 14, 4);
                }
            }

            // The per-tier values are overridden after they are set: levels 4, 5 and 9 force item
            // 9 of slot 0 to 0. Moving this above the tier block would lose the override.
            if (state[7] == 4 || state[7] == 5 || state[7] == 9) {
                NovusCanvas.battleUnit.setAmmo(0, 9, 0);

            }

            //  Reset/reinitialise any starting values for/within the level
            switch (state[7]) {
                case 1:
                    // In each case the first setupField argument matches the number of queueItem
                    // calls: 2 here, 3 for levels 6 and 9, and 4 for level 12. Slot 0 is the only
                    // one queued with true.
                    NovusCanvas.inputState.setupField(2, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);
                    queueItem(1, 4, false, 33);
                    selectItem(1, 2);

                    // state[11] keeps the value returned by spawnRandomUnit. update reads it
                    // through getLevelValue, and updateScore through lookupValue and setValue.
                    // Only levels 1, 2, 6, 8 and 11 set it, and the levels that leave it alone
                    // never read it.
                    state[11] = getValue(5, 3, 100);
                    break;

                case 2:
                    NovusCanvas.inputState.setupField(2, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);

                    queueItem(1, 4, false, 33);
                    selectItem(1, 3);
                    state[11] = getValue(5, 3, 50);
                    break;

                case 3:
                    NovusCanvas.inputState.setupField(2, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);

                    queueItem(1, 4, false, 40);
                    selectItem(1, 2);
                    break;

                case 4:
                    NovusCanvas.inputState.setupField(2, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);

                    queueItem(1, 4, false, 50);
                    selectItem(1, 1);

                    // Spawns 10 units of type 7. Level 4 is won once getStat(7) reaches 5, and
                    // level 5 once no type 7 unit is alive.
                    addValue(7, 10);
                    break;

                case 5:
                    NovusCanvas.inputState.setupField(2, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);
                    queueItem(1, 4, false, 75);
                    selectItem(1, 3);
                    addValue(7, 10);
                    break;

                case 6:
                    NovusCanvas.inputState.setupField(3, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);
                    queueItem(1, 3, false, 100);
                    selectItem(1, 3);

                    queueItem(2, 3, false, 100);
                    selectItem(2, 2);
                    state[11] = getValue(5, 3, 50);
                    break;

                case 7:
                    NovusCanvas.inputState.setupField(2, 4, 0, 1, -1, -1);
                    queueItem(0, 1, true, 100);

                    selectItem(0, 0);
                    queueItem(1, 4, false, 100);
                    selectItem(1, 2);
                    break;

                case 8:
                    NovusCanvas.inputState.setupField(2, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);
                    queueItem(1, 3, false, 100);
                    selectItem(1, 3);
                    state[11] = getValue(8, 3, 50);
                    break;

                case 9:
                    NovusCanvas.inputState.setupField(3, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);


                    queueItem(1, 3, false, 100);
                    selectItem(1, 1);
                    queueItem(2, 3, false, 100);
                    selectItem(2, 2);
                    // Level 9 spawns 8 of type 7 and is won when at least 5 have been used and no
                    // computer units remain. It is lost as soon as alive plus used drops below 5;
                    // for example, 3 used and 1 alive gives 4, a loss.
                    addValue(7, 8);
                    break;

                case 10:
                    NovusCanvas.inputState.setupField(2, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);
                    queueItem(1, 3, false, 100);
                    selectItem(1, 3);
                    // Spawns 4 units of type 9, which level 10 must remove to win. placeTile then
                    // sets item 6 of slot 0 to 4, overwriting the 2 written by the tier block, so
                    // it must come after that block.
                    repeatAction(9, 4);
                    placeTile(0, 6, 4);
                    break;

                case 11:
                    NovusCanvas.inputState.setupField(2, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);
                    queueItem(1, 3, false, 100);
                    selectItem(1, 2);
                    // Item 13 of slot 0 becomes 8, overwriting the 4 written by the tier block
                    // earlier in this call.
                    placeTile(0, 13, 8);
                    state[11] = getValue(8, 3, 100);
                    break;

                case 12:
                    NovusCanvas.inputState.setupField(4, 4, 0, 1, -1, -1);
                    queueItem(0, 4, true, 100);

                    selectItem(0, 0);
                    queueItem(1, 3, false, 100);
                    selectItem(1, 2);
                    queueItem(2, 3, false, 100);
                    selectItem(2, 3);
                    queueItem(3, 3, false, 100);
                    selectItem(3, 1);
                    break;

                case 13:
                    // Level 13 builds its teams from LevelData.optionLevels instead of fixed
                    // slots.
                    NovusCanvas.inputState.setupField(LevelData.countChangedOptions(), 4, 0, 1, -1, -1);
                    //  Slots with state 0 are queued first, then those with any state other than 0 or 1
                    int cnt = 0;
                    // The first pass queues slots whose option is 0, so the third argument is
                    // always true here. cnt gives each queued slot the next free position.
                    for (int i = 0; i < LevelData.optionLevels.length; i++) {
                        if (LevelData.optionLevels[i] != 0) {
                            continue;
                        }
                        queueItem(cnt, 4, LevelData.optionLevels[i] == 0, 100);
                        selectItem(cnt, i);
                        cnt++;
                    }
                    // The second pass skips options 0 and 1, so the third argument is always false
                    // and slots with option 1 are never queued. If the array were {0,1,2,0}, slots
                    // 0 and 3 would take positions 0 and 1, and slot 2 position 2.
                    for (int i = 0; i < LevelData.optionLevels.length; i++) {
                        if (LevelData.optionLevels[i] == 1 || LevelData.optionLevels[i] == 0) {
                            continue;
                        }
                        queueItem(cnt, 4, LevelData.optionLevels[i] == 0, 100);
                        selectItem(cnt, i);
                        cnt++;
                    }
                    break;
            }

            // Phase 0 keeps update idle until reset is called.
            state[1] = 0;
        }
        return true;
    }

    public final void reset() {
        // Forces paintScreen to lay out the frame again on its next call.
        drawnIndex = -1;
        //  Reset fields
        state[1] = 1;
        NovusCanvas.gameScene.resetView();
    }

    /**
     * The bonus level is level 13. It is also the only level exempt from the player-units check.
     */
    public final boolean isBonusLevel() {
        if (state[7] == 13) {
            return true;
        }
        return false;
    }

    public final void update() {
        // Checks run only in phase 1. After complete the phase is 3, so later calls return here.
        if (state[1] != 1) {
            return;
        }

        if (state[0] == 1) {
            // The player-units check runs before the level cases, so on the same tick a loss there
            // wins over any win below.
            if (state[7] != 13) {
                //  Every level except the bonus level fails when this count reaches zero
                if (playerUnitsLeft() == 0) {
                    complete(false, 1);
                    return;
                }
            }
            switch (state[7]) {
                case 1:
                    // The loss test comes first, so if the value is at or below 0 and no computer
                    // units remain together, level 1 is lost.
                    if (getLevelValue(state[11]) <= 0) {
                        complete(false, 1);
                        return;
                    }
                    if (countAvailable() == 0) {
                        complete(true, 0);
                        return;
                    }
                    break;

                case 2:
                    if (getLevelValue(state[11]) <= 0) {
                        complete(false, 1);
                        return;
                    }
                    // Level 2 is won at a value of 100 or more, or when no computer units remain.
                    if (getLevelValue(state[11]) >= 100 || countAvailable() == 0) {
                        complete(true, 0);
                        return;
                    }
                    break;

                case 3:
                    if (countAvailable() == 0) {
                        complete(true, 0);
                        return;
                    }
                    break;

                case 4:
                    if (getStat(7) >= 5) {
                        complete(true, 0);
                        return;
                    }
                    break;

                case 5:
                    if (getCounter(7) <= 0) {
                        complete(true, 0);
                        return;
                    }
                    break;

                case 6:
                    if (getLevelValue(state[11]) <= 0) {
                        complete(false, 1);
                        return;
                    }
                    if (getLevelValue(state[11]) >= 100) {
                        complete(true, 0);
                        return;
                    }
                    break;

                case 7:
                    if (countAvailable() == 0) {
                        complete(true, 0);
                        return;
                    }
                    break;

                case 8:
                    // Levels 8 and 11 test the win first, so if both conditions hold on one tick
                    // the level is won.
                    if (countAvailable() == 0) {
                        complete(true, 0);
                        return;
                    }
                    if (getLevelValue(state[11]) <= 0) {
                        complete(false, 1);
                        return;
                    }
                    break;

                case 9:
                    if (getStat(7) >= 5) {
                        if (countAvailable() == 0) {
                            complete(true, 0);
                            return;
                        }
                        break;
                    }
                    // Alive plus used is the most type 7 units that could still count. Below 5,
                    // the target of 5 can no longer be reached.
                    if (getCounter(7) + getStat(7) < 5) {
                        complete(false, 1);
                        return;
                    }
                    break;

                case 10:
                    if (countOf(9) == 0) {
                        complete(true, 0);
                        return;
                    }
                    break;

                case 11:
                    if (countAvailable() == 0) {
                        complete(true, 0);
                        return;
                    }
                    if (getLevelValue(state[11]) <= 0) {
                        complete(false, 1);
                        return;
                    }
                    break;

                case 12:
                    if (countAvailable() == 0) {
                        complete(true, 0);
                        return;
                    }
                    break;

                case 13:
                    // The bonus level has no player-units check and no loss branch. It is won when one or
                    // none remains.
                    if (countLeft() <= 1) {
                        complete(true, 0);
                    }
                    break;
            }
        }

        return;
    }

    public final void updateScore() {
        // Score updates run only while the running flag set by startLevel is 1.
        if (state[0] != 1) {
            return;
        }

        switch (state[7]) {
            case 1:
                return;

            case 2:
                // Passes 10 times the count from countEnemiesInRange with 48 to setValue. For
                // example, 4 in range gives 40, and 10 or more gives at least the 100 that update
                // compares against for level 2.
                bonus = 10 * lookupValue(state[11], 48);
                setValue(state[11], bonus);
                return;

            case 3:
                return;

            case 4:
                return;

            case 5:
                return;

            case 6:
                // With no computer units left, level 6 passes 100, the threshold update tests for
                // its win. Otherwise it passes 10 times the count in range.
                if (countAvailable() == 0) {
                    bonus = 100;
                } else {
                    bonus = 10 * lookupValue(state[11], 48);
                }

                setValue(state[11], bonus);
                break;
        }

        return;
    }

    //   Publicised Methods

    public final boolean isActive() {
        // False only in phase 3. It is true in phases 0 to 2, and before any level has ended.
        if (state[1] == 3) {
            return false;
        }
        return true;
    }

    public final void clearWon() {
        won = false;
    }

    /**
     * Ends the level at most once: once the phase is 3 further calls change nothing, so the star
     * record and won flag keep the first result. The phase passes through 2 and ends at 3, which
     * makes isActive return false.
     */
    public final void complete(boolean success, int outcome) {
        if (state[1] == 3) {
            return;
        }
        // Phase 2 holds only for the rest of this call; the phase ends at 3 below.
        state[1] = 2;
        // On success won stays true until clearWon or the next startLevel. On failure it is
        // false.
        won = success;
        if (won) {
            //  Keep the best star count for this level
            if (LevelController.levelStars[state[7]] < InputState.teamScore[0]) {
                LevelController.levelStars[state[7]] = InputState.teamScore[0];
                LevelController.starsChanged = true;
            } else {
                LevelController.starsChanged=false;
            }
        } else {
            // A loss also clears the flag, so it always reflects only the latest completion.
            LevelController.starsChanged = false;
        }

        state[1] = 3;
    }

    //   Privatised Methods

    private boolean queueItem(int nA, int nB, boolean bO, int nC)
    {
        // Always returns true, and every caller in this class ignores the result.
        NovusCanvas.inputState.spawnTeam(nA, nB, bO, nC);
        return true;
    }
    private void selectItem(int nA, int nB)
    {
        NovusCanvas.inputState.setTeamPalette(nA, nB);
    }
    /**
     * Wraps countEnemiesInRange. updateScore calls it with 48 as the second argument.
     */
    private int lookupValue(int b, int c)
    {
        return NovusCanvas.unitManager.countEnemiesInRange(b, c);
    }
    private int playerUnitsLeft()
    {
        return NovusCanvas.inputState.countHumanUnits();
    }
    /**
     * Counts computer units. Most levels treat zero as a win.
     */
    private int countAvailable()
    {
        return NovusCanvas.inputState.countComputerUnits();
    }
    /**
     * Counts the teams still alive. The bonus level is won when at most one is left.
     */
    private int countLeft()
    {
        return NovusCanvas.inputState.countTeamsAlive();
    }
    /**
     * Returns the result of loadMission unchanged, which startLevel passes back in loading mode.
     */
    private boolean tryPlace(int nA, int nB, int nC, int na, int nb)
    {
        return NovusCanvas.gameScene.loadMission(nA, nB, nC, na, nb);
    }
    private int getValue(int nA, int nB, int nC)
    {
        return NovusCanvas.unitManager.spawnRandomUnit(nA, nB, nC);
    }
    private void setValue(int nA, int nB)
    {
        NovusCanvas.unitManager.restoreHealth(nA, nB);
    }
    /**
     * Count of used units of the given type, tested against 5 on levels 4 and 9.
     */
    private int getStat(int b)
    {
        return NovusCanvas.unitManager.getUsedCount(b);
    }
    private void addValue(int nA, int nB)
    {
        NovusCanvas.unitManager.spawnMany(nA, nB);
    }
    private int getLevelValue(int b)
    {
        return NovusCanvas.unitManager.getHealth(b);
    }
    private void repeatAction(int nA, int nB)
    {
        // Runs nB times; loopIndex ends equal to nB.
        for (loopIndex = 0; loopIndex < nB; loopIndex++)
        {
            // Each spawn uses 0 and 100 for the other arguments, and the returned value is
            // dropped.
            NovusCanvas.unitManager.spawnRandomUnit(nA, 0, 100);
        }
    }
    /**
     * countOf and getCounter both return getAliveCount for the type, so they give the same number.
     */
    private int countOf(int b)
    {
        return NovusCanvas.unitManager.getAliveCount(b);
    }
    private int getCounter(int b)
    {
        return NovusCanvas.unitManager.getAliveCount(b);
    }
    private void placeTile(int i, int j, int k)
    {
        // Writes one ammo item for a slot after startLevel has set its per-tier values.
        NovusCanvas.battleUnit.setAmmo(i,j,k);
    }
}
