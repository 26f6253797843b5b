/*
 * Keeps the battle state for up to four teams of units in the units array and advances it one tick
 * at a time. setupField fixes teamCount and slotCount, and spawnTeam or addTeamUnits place units
 * on open ground. updateUnits then runs each unit's gravity, landing, input and state handler,
 * after first running the queued-damage pause in updateEffectPhase whenever delayTicks is above 0.
 * Damage is written to a pending field and applied later, one unit at a time, before advanceTurn
 * picks the next team and unit or reports the result through gameScene.showResult. Computer teams
 * set the same key flags a player would, through playerAction and updateAimAngle, and drawUnits
 * draws sprites and overlays from the same records. Many int fields are scratch values shared
 * between methods, so a reader of boxTop or moveX depends on the call that last wrote it.
 */
package com.torvato.novusapp;

public final class InputState {

    // Per unit record: 0 x, 1 y, 2 facing, 3 frame, 4 health, 5 x velocity, 6 y velocity,
    // 7 sprite, 8 frame count, 9 state, 10 animation counter, 11 weapon, 12 damage display timer,
    // 13 pending damage, 14 status timer, 15 status value, 16 hint index, 17/18 return position
    int[][][] units = new int[4][16][20];
    /**
     * Number of units placed per team by addUnit, at most 8. drawUnits walks slots up to this
     * count, while the update and count loops walk up to slotCount.
     */
    int[] unitCounts = new int[4];
    /**
     * True for a computer-driven team, and spawnTeam stores the inverse of its human flag.
     * updateUnits clears the key flags of such a team's active unit and lets playerAction set them
     * instead.
     */
    boolean[] teamControlled = new boolean[4];
    /**
     * Set by firing weapon 16 and cleared when a team is spawned, reset or given new units. A
     * defeated team is left out of prepareTurn's counts and countTeamsAlive, and drawUnits adds a
     * flag above each of its units.
     */
    boolean[] teamDefeated = new boolean[4];

    /**
     * Step of the computer's turn, shared by every instance because it is static: 0 picks a plan,
     * 4 hops, 5 sweeps for a shot, 1 turns the aim, 2 holds fire until the power is reached, and 3
     * releases the keys.
     */
    static int playerAction = 0;
    /**
     * Index into per-team frame tables such as NovusCanvas.moveFrames. spawnTeam and resetTeam set
     * it to the team number, and setTeamPalette can replace it.
     */
    static int[] teamPalette = new int[4];
    /**
     * Added to the y velocity once per tick in updateUnits and once per step in traceTrajectory,
     * so both use the same fall curve.
     */
    static int unitGravity = 2;
    /**
     * Cleared while updateEffectPhase runs, and set again by advanceTurn or when an abandoned aim
     * is reset. Every key branch for the active unit checks it.
     */
    static boolean inputEnabled = true;
    int offsetX;
    int targetX;
    int targetY;
    /**
     * Per-tick step of the state 13 move in 16.16 fixed point, added to posX and posY.
     */
    int moveDx;
    int moveDy;
    /**
     * Fixed-point position of the state 13 move, taken from the unit when fire is first pressed.
     */
    int posX;
    int posY;
    /**
     * True once fire has started the state 13 move; cleared when findPath reports a collision.
     */
    boolean moving = false;
    int spawnIndex;
    int diffX;
    int diffY;
    int slotIndex;
    int randomX;
    int randomY;
    int groundY;
    int otherTeam;
    int otherSlot;
    int dx;
    int dy;
    int distSquared;
    /**
     * Smallest squared distance found so far by findNearestOtherUnit; spawnAtRandomGround also
     * writes it.
     */
    int bestDistSq;
    boolean foundSpawn = false;
    /**
     * Summed by knockBackNearby and blastAt from the damage they deal, scaled by a constant;
     * spawnTeam and resetTeam zero a team's entry.
     */
    public static int[] teamScore = new int[8];
    /**
     * Return value of addUnit, with the slot in the low 4 bits and the team above them.
     */
    int packedSlot;
    int liveCount;
    boolean hasHealthy;
    /**
     * Per-step velocity of the state 16 move in 16.16 fixed point, set by fireProjectile.
     */
    int shotVelX;
    int shotVelY;
    /**
     * Fixed-point position of the state 16 move: the unit's x and y shifted left by 16.
     */
    int fixedX;
    int fixedY;
    /**
     * Number of steps the state 16 move has taken; a value over 96 ends the move.
     */
    int travelCount = 0;
    /**
     * Ticks since beginChargeAt. The state 15 handler knocks back at 8 and finishes after 12.
     */
    int chargeTicks = 0;
    /**
     * Position at the start of the current state 14 tick, restored when that tick's move is
     * refused or time runs out.
     */
    int savedX;
    int savedY;
    /**
     * Wall-clock end of state 14, set 8000 ms after beginTimedMoveAt; drawUnits shows the seconds
     * left.
     */
    long deadlineMillis;
    int teamIdx = 0;
    int slotIdx = 0;
    int absDx;
    int absDy;
    int pushTotal = 0;
    int pushAmount = 0;
    int radiusSq;
    int distSq;
    int distSqAlt;
    int outerRadiusSq;
    boolean playerHit;
    /**
     * Length of the pause before queued damage is shown. Above 0 it blocks input and makes
     * updateUnits call updateEffectPhase; 0 means no pause.
     */
    public int delayTicks;
    /**
     * Stage of updateEffectPhase, from 1 to 3. Every countdown step of delayTicks resets it to 1.
     */
    int effectState;
    int scanTeam;
    int scanSlot;
    boolean anyFlashing = false;
    /**
     * Position, team and slot of the unit whose damage the effect phase is showing.
     */
    int effectX;
    int effectY;
    int effectTeam;
    int effectSlot;
    /**
     * Ticks left in stage 3 of the effect phase, which starts them at 20.
     */
    int effectTicks = 0;
    /**
     * Per-step velocity and positions for the simulated jump in traceTrajectory.
     */
    int stepDx;
    int stepVy;
    int pathX;
    int pathY;
    int prevX;
    int prevY;
    int nextX;
    int nextY;
    int stepCount = 0;
    boolean landed = false;
    /**
     * Crosshair offset from the active unit, taken from the cosine and sine tables for aimAngle
     * and added to the unit position by drawUnits.
     */
    int aimOffsetX;
    int aimOffsetY;
    /**
     * Aim in units where a full turn is 4096, since every update masks it with 4095. The left key
     * sets 2048 with facing 1, the right key sets 0 with facing 0, and 3072 is the reset value
     * after a shot.
     */
    int aimAngle;
    /**
     * True while the active unit shows an aim sprite in state 3. drawUnits then draws the
     * crosshair, and updateUnits drops the aim once the unit leaves state 3.
     */
    boolean aiming = false;
    /**
     * Team and slot of the unit that takes input this turn, chosen by advanceTurn.
     */
    int activeTeam = 0;
    int activeSlot = 0;
    int curX;
    int curY;
    /**
     * Position after velocity is applied, written each tick by updateUnits. The landing code and
     * traceTrajectory read moveX after findUnitAt as the x to stand at.
     */
    int moveX;
    int moveY;
    /**
     * Set by a jump or backflip. Once horizontal velocity is 0 and fire is up, the move sprite is
     * restored and the flag is cleared.
     */
    boolean needsRealign = false;
    /**
     * True from the fire press in state 3 until the shot is launched.
     */
    boolean charging = false;
    /**
     * Launch power, read from gameScene.getPower while charging. launch receives the whole value
     * and followProjectile receives half.
     */
    int chargeTime;
    /**
     * Ticks before another jump or backflip may start, set to 32. It is one shared value, and each
     * unit in state 0 lowers it by one per tick.
     */
    int cooldown = 0;
    int leftGap;
    int rightGap;
    /**
     * Deepest row the state 5 handler probes below each side of a unit.
     */
    int scanLimit = 8;
    int scanStep;
    int loopTeam;
    int loopSlot;
    /**
     * Marks how far the current unit's update has got, from 0 to 10.
     */
    int actionStage;
    /**
     * Search settings for the computer's shot sweep, set in step 0. The angle offset widens by
     * sweepStep each time power passes 200, power rises by powerIncrement, and targetRange is the
     * squared radius passed to outnumbersNearby.
     */
    int baseAngle;
    int sweepPower;
    int sweepOffset = 0;
    int sweepStep = 32;
    int powerIncrement = 10;
    int targetRange = 256;
    /**
     * Angle and power of the simulated shot the computer accepted; updateAimAngle steers toward
     * them.
     */
    int shotPower;
    int targetAngle;
    /**
     * The value of aimAngle at the previous updateAimAngle call, used to spot an aim that has
     * stopped turning.
     */
    int lastAngle = 0;
    /**
     * Turn timer values in milliseconds. updateTimer moves endMillis forward after a pause.
     */
    long nowMillis = 0L;
    long endMillis = 0L;
    long remainingMillis = 0L;
    long lastMillis = 0L;
    /**
     * A gap between updateTimer calls longer than this is treated as a pause.
     */
    long pauseThresholdMillis = 1000L;
    /**
     * Numbers of teams and slots in use, set by setupField. The update, count and search loops
     * stop at these.
     */
    int teamCount;
    int slotCount;
    /**
     * Per-team values stored by setupField.
     */
    int[] teamRespawn = new int[4];
    /**
     * Last slot chosen for each team; advanceTurn moves it on from here.
     */
    int[] teamCursor = new int[4];
    /**
     * Scratch for findUnitAt. boxTop keeps the top of the last box tested, which is the hit unit's
     * box when one was found, and callers read it right after the call.
     */
    int hitTeam;
    int hitSlot;
    int boxLeft;
    int boxTop;
    int boxRight;
    int boxBottom;
    /**
     * Frames left for the bobbing arrow over the active unit; drawUnits lowers it each time the
     * arrow is drawn.
     */
    int flashFrames = 64;
    int countTeam;
    int countSlot;
    /**
     * Per-team count of units with health 0 or more, rebuilt by prepareTurn.
     */
    int[] teamLiveCount = new int[4];
    /**
     * Last team in index order found with a counted unit, and how many teams have one.
     */
    int lastLiveTeam;
    int liveTeamCount;
    /**
     * Round results from prepareTurn. teamsExhausted ends the round, and allDead marks an end with
     * no winner.
     */
    boolean allDead = false;
    boolean teamsExhausted = false;
    /**
     * Team and unit passed to showResult; -1 means none was chosen.
     */
    int selectedTeam = -1;
    int selectedSlot = -1;
    /**
     * Guards on advanceTurn's search for a living unit: the first counts failed slot checks, the
     * second counts groups of 100 of them.
     */
    int idleTicks = 0;
    int idleRounds = 0;
    /**
     * Turns left until the next supply drop; it is refilled to 4 plus randomInt(6) after each
     * drop.
     */
    int turnsLeft = 2;
    int labelOffset;
    int drawTeam;
    int drawSlot;
    int labelColor;
    /**
     * x of the unit findNearestOtherUnit picked; only its x is kept.
     */
    int nearestX;
    boolean foundTarget;
    /**
     * Counts made by outnumbersNearby of units near the tested point on other teams and on the
     * given team.
     */
    int nearbyOtherCount;
    int nearbySelfCount;
    int moveCounter;
    int actionCounter;

    /**
     * Knocks back and damages units around (x, y) other than the active unit. The punch state
     * calls it with the unit's facing as side and radius 24. Side 0 reaches only units at higher x
     * and side 1 only units at lower x, so a unit at exactly x is left alone. Example with radius
     * 24: radiusSq is 576, so a unit 20 to the right and 10 up (400 + 100 = 500) is hit when side
     * is 0.
     */
    public final void knockBackNearby(int x, int y, int side, int radius) {
        radiusSq = radius * radius;
        outerRadiusSq = (radius + (radius >> 1)) * (radius + (radius >> 1));
        teamIdx = 0;
        // pushTotal is set to 0 once, before the team loop, so each team's teamScore addition at
        // the end of its pass includes the tallies of teams already scanned.
        for (pushTotal = 0; teamIdx < teamCount; ++teamIdx) {
            for (slotIdx = 0; slotIdx < slotCount; ++slotIdx) {
                if (slotIdx == activeSlot && teamIdx == activeTeam) continue;
                distSq = (units[teamIdx][slotIdx][0] - x) * (units[teamIdx][slotIdx][0] - x) + (units[teamIdx][slotIdx][1] - y) * (units[teamIdx][slotIdx][1] - y);
                if (distSq > radiusSq) continue;
                offsetX = units[teamIdx][slotIdx][0] - x;
                if (!(side == 0 && offsetX > 0 || side == 1 && offsetX < 0)) continue;
                // Horizontal speed points away from x: units left of it get -2 minus randomInt(4),
                // and others get 2 plus randomInt(4). The upward speed is 12 plus randomInt(4),
                // and state 4 plays the flung animation until the unit stops.
                units[teamIdx][slotIdx][5] = units[teamIdx][slotIdx][0] < x ? -2 - NovusCanvas.randomInt(4) : 2 + NovusCanvas.randomInt(4);
                units[teamIdx][slotIdx][6] = -12 - NovusCanvas.randomInt(4);
                units[teamIdx][slotIdx][9] = 4;
                // Empty or removed slots, with negative health, are flung but take no damage.
                if (units[teamIdx][slotIdx][4] >= 0) {
                    // Damage is half the radius plus randomInt(5), so radius 24 gives 12 plus the
                    // random part. It is stored in field 13 as a negative pending amount, which
                    // updateEffectPhase later adds to health.
                    pushAmount = (radius >> 1) + NovusCanvas.randomInt(5);
                    units[teamIdx][slotIdx][13] = units[teamIdx][slotIdx][13] - pushAmount;
                    // Health is capped at 100, so -100 already empties it, and deeper pending
                    // values are cut back to -100 plus randomInt(5).
                    if (units[teamIdx][slotIdx][13] < -100) {
                        units[teamIdx][slotIdx][13] = -100 + NovusCanvas.randomInt(5);
                    }
                    // Hits on other teams raise the tally and hits on the active team lower it.
                    // Each team's teamScore then receives the tally scaled by a constant.
                    if (teamIdx != activeTeam) {
                        pushTotal += pushAmount;
                    } else {
                        pushTotal -= pushAmount;
                    }
                }
                // A unit hit here starts a status effect when randomInt(100) is above 50.
                // startStatusEffect ignores units already showing one.
                if (NovusCanvas.randomInt(100) > 50) {
                    startStatusEffect(teamIdx, slotIdx, NovusCanvas.randomInt(1));
                }
            }
            teamScore[teamIdx] += pushTotal * 94761;
        }
    }

    /**
     * Starts the state 13 move for the active unit. (x1, y1) is the point drawUnits draws the line
     * to, and dirX, dirY are the 16.16 per-tick step. The move waits for fire, so moving is
     * cleared here.
     */
    public final void beginPull(int x1, int y1, int dirX, int dirY) {
        units[activeTeam][activeSlot][9] = 13;
        targetX  = x1;
        targetY  = y1;
        moveDx   = dirX;
        moveDy   = dirY;
        moving = false;
        SpriteRenderer.atan2Fixed(x1, y1);
    }

    /**
     * Switches a unit's sprite and caches its frame count in field 8, which the frame advancers
     * use as their limit. A current frame above the new count restarts at 0, but a frame equal to
     * the count is left as it is.
     */
    public final void setUnitSprite(int team, int slot, int sprite) {
        units[team][slot][7] = sprite;
        units[team][slot][8] = NovusCanvas.assetLoader.sprites[sprite].getRawFrameCount();
        if (units[team][slot][3] > units[team][slot][8]) {
            units[team][slot][3] = 0;
        }
    }

    /**
     * Steps the frame and wraps to 0 at the frame count; with 6 frames, 5 goes to 0. No step is
     * taken while NovusCanvas.clearedThisFrame is set.
     */
    public final void advanceFrame(int team, int slot) {
        if (!NovusCanvas.clearedThisFrame) {
            units[team][slot][3] = units[team][slot][3] + 1;
            if (units[team][slot][3] >= units[team][slot][8]) {
                units[team][slot][3] = 0;
            }
        }
    }

    /**
     * Steps the frame like advanceFrame, but stops at the frame count instead of wrapping, so a
     * one-shot animation such as the backflip holds at its end.
     */
    public final void advanceFrameOnce(int team, int slot) {
        if (!NovusCanvas.clearedThisFrame) {
            units[team][slot][3] = units[team][slot][3] + 1;
            if (units[team][slot][3] >= units[team][slot][8]) {
                units[team][slot][3] = units[team][slot][8];
            }
        }
    }

    /**
     * Plays the frames forward and then backward, with field 10 as the direction: 0 or more counts
     * up, and a negative value counts down. With 4 frames the sequence is 0, 1, 2, 3, 3, 2, 1, 0,
     * 0, 1. At each end the frame is held once and the direction flips to -100 or 100. Any
     * exception is printed and the tick goes on.
     */
    public final void pingPongFrame(int team, int slot) {
        try {
            if (!NovusCanvas.clearedThisFrame) {
                if (units[team][slot][10] >= 0) {
                    units[team][slot][3] = units[team][slot][3] + 1;
                    if (units[team][slot][3] >= units[team][slot][8]) {
                        units[team][slot][3] = units[team][slot][8] - 1;
                        units[team][slot][10] = -100;
                    }
                } else {
                    units[team][slot][3] = units[team][slot][3] - 1;
                    if (units[team][slot][3] < 0) {
                        units[team][slot][3] = 0;
                        units[team][slot][10] = 100;
                    }
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears a team and fills it with count units of the given health on random ground.
     * teamLiveCount is set to count before placement, and addUnit starts again at slot 0. A count
     * above 8 still runs the spawn loop, but addUnit returns -1 for the extra units.
     */
    public final void spawnTeam(int team, int count, boolean human, int health) {
        resetTeam(team);
        teamLiveCount[team] = count;
        unitCounts[team] = 0;
        teamScore[team] = 0;
        teamControlled[team] = !human;
        teamDefeated[team] = false;
        teamPalette[team] = team;
        spawnIndex = 0;
        while (spawnIndex < count) {
            spawnAtRandomGround(team, health);
            ++spawnIndex;
        }
    }

    /**
     * Marks slots 0 to 7 as empty with health -100000, clears their damage fields, and resets the
     * team's flags, score and palette. Other fields keep their old values until addUnit fills the
     * slot again.
     */
    public final void resetTeam(int team) {
        unitCounts[team] = 0;
        teamControlled[team] = false;
        teamDefeated[team] = false;
        teamScore[team] = 0;
        teamPalette[team] = team;
        spawnIndex = 0;
        while (spawnIndex < 8) {
            units[team][spawnIndex][4] = -100000;
            units[team][spawnIndex][12] = 0;
            units[team][spawnIndex][13] = 0;
            ++spawnIndex;
        }
    }

    public final void setTeamPalette(int team, int palette) {
        teamPalette[team] = palette;
    }

    /**
     * range is a squared distance. With range 100, a point 6 across and 8 down (36 + 64 = 100) is
     * within, and one 9 across and 5 down (106) is not.
     */
    public final boolean isWithinRange(int x, int y, int range) {
        diffX = x - units[activeTeam][activeSlot][0];
        diffY = y - units[activeTeam][activeSlot][1];
        return range >= diffX * diffX + diffY * diffY;
    }

    /**
     * Adds slotCount units with health 100 without clearing the team first, so existing units are
     * kept and addUnit's limit of 8 applies to the total.
     */
    public final void addTeamUnits(int team, boolean controlled) {
        this.teamControlled[team] = controlled;
        teamDefeated[team] = false;
        slotIndex = 0;
        while (slotIndex < slotCount) {
            spawnRandomUnit(team);
            ++slotIndex;
        }
    }

    /**
     * Places one unit with health 100 and returns addUnit's packed slot, or -1 when the team is
     * full.
     */
    public final int spawnRandomUnit(int team) {
        return spawnAtRandomGround(team, 100);
    }

    /**
     * Draws random columns, skipping those whose surfaceHeight entry is 0 or below. The loop has no
     * attempt limit and returns only once a column passes both tests.
     */
    public final int spawnAtRandomGround(int team, int health) {
        foundSpawn = false;
        teamDefeated[team] = false;
        while (!foundSpawn) {
            randomX = NovusCanvas.randomInt(510) + 1;
            if (GameScreen.surfaceHeight[randomX] <= 0) continue;
            // scan down from the top until solid ground is met around the column
            groundY = 0;
            // Advances while the cell at groundY and its two horizontal neighbours are all
            // open. It stops at the first row where any of the three is terrain, or at
            // 400. The step back then lands on the last row where all three were open.
            while (!isTerrain(randomX + 1, groundY) && groundY < 400
                    && !isTerrain(randomX - 1, groundY) && groundY < 400
                    && !isTerrain(randomX,     groundY) && groundY < 400) {
                groundY = groundY + 1;
            }
            // Example: if the first row with terrain in any of the three columns is 120, the loop
            // stops there and groundY becomes 119, the last fully open row. A column with no
            // terrain runs to 400 and becomes 399, and terrain in the top row gives -1.
            groundY = groundY - 1;

            bestDistSq = 511 * 511 + 255 * 255;

            // Only ground rows from 1 to 189 are accepted. A result of 399 from an open column, or
            // of 0 and below, makes the loop draw another column.
            if (groundY > 0 && groundY < 190 && bestDistSq >= 256) {
                randomY = groundY;
                foundSpawn = true;
            }
        }
        // The unit stands in the last open row above the ground, and addUnit returns -1 if the
        // team already has 8 units.
        return addUnit(randomX, randomY, team, health);
    }

    /**
     * Fills the team's next free slot and returns it packed as slot | team << 4, so team 2 slot 3
     * gives 3 | 32 = 35. With 8 units already placed it changes nothing and returns -1. findUnitAt
     * packs team and slot differently, as team << 8 plus slot.
     */
    public final int addUnit(int x, int y, int team, int health) {
        if (unitCounts[team] < 8) {
            packedSlot = unitCounts[team] | team << 4;
            units[team][unitCounts[team]][0] = x;
            units[team][unitCounts[team]][1] = y;
            units[team][unitCounts[team]][2] = NovusCanvas.randomInt(1);
            units[team][unitCounts[team]][3] = 0;
            units[team][unitCounts[team]][9] = 0;
            units[team][unitCounts[team]][4] = health;
            units[team][unitCounts[team]][13] = 0;
            units[team][unitCounts[team]][12] = 0;
            // Every new unit starts with weapon 2, the same default advanceTurn gives the unit it
            // activates.
            units[team][unitCounts[team]][11] = 2;
            // A status timer of -1 means no effect is running; startStatusEffect starts one only
            // from a negative timer.
            units[team][unitCounts[team]][14] = -1;
            units[team][unitCounts[team]][15] = 0;
            units[team][unitCounts[team]][16] = NovusCanvas.randomInt(NovusCanvas.hintLines.length);
            // The move sprite also sets field 8, the frame count used by the animation helpers.
            setUnitSprite(team, unitCounts[team], NovusCanvas.moveFrames[teamPalette[team]]);
            unitCounts[team] = unitCounts[team] + 1;
            return packedSlot;
        }
            else {
            return -1;
        }
    }

    /**
     * Counts units above 0 health on teams not marked as computer-controlled. A defeated team 0
     * makes the result 0 whatever the other teams hold.
     */
    public final int countHumanUnits() {
        if (teamDefeated[0]) {
            return 0;
        }
        liveCount = 0;
        teamIdx = 0;
        while (teamIdx < teamCount) {
            slotIdx = 0;
            if (!teamControlled[teamIdx]) {
                while (slotIdx < slotCount) {
                    if (units[teamIdx][slotIdx][4] > 0) {
                        ++liveCount;
                    }
                    ++slotIdx;
                }
            }
            ++teamIdx;
        }
        return liveCount;
    }

    /**
     * Counts teams that are not defeated and have a unit above 0 health. Only slots 0 to 3 of each
     * team are checked, whatever slotCount is.
     */
    public final int countTeamsAlive() {
        liveCount = 0;
        teamIdx = 0;
        while (teamIdx < teamCount) {
            hasHealthy = false;
            if (!teamDefeated[teamIdx]) {
                slotIdx = 0;
                while (slotIdx < 4) {
                    if (units[teamIdx][slotIdx][4] > 0) {
                        hasHealthy = true;
                    }
                    ++slotIdx;
                }
            }
            if (hasHealthy) {
                ++liveCount;
            }
            ++teamIdx;
        }
        return liveCount;
    }

    /**
     * Starts the state 16 move for the active unit; the two arguments become its per-step
     * velocity.
     */
    public final void fireActiveUnit(int x, int y) {
        fireProjectile(activeSlot, activeTeam, x, y);
    }

    /**
     * Puts the unit in state 16, with its position in 16.16 fixed point and the given per-step
     * velocity, and starts travelCount again at 0.
     */
    public final void fireProjectile(int slot, int team, int velX, int velY) {
        units[team][slot][9] = 16;
        fixedX = units[team][slot][0] << 16;
        fixedY = units[team][slot][1] << 16;
        this.shotVelX = velX;
        this.shotVelY = velY;
        travelCount = 0;
    }

    public final void beginCharge() {
        beginChargeAt(activeSlot, activeTeam);
    }

    /**
     * Puts the unit in state 15. The handler knocks back nearby units when chargeTicks reaches 8
     * and returns to state 0 after 12.
     */
    public final void beginChargeAt(int slot, int team) {
        units[team][slot][9] = 15;
        chargeTicks = 0;
    }

    public final void beginTimedMove() {
        beginTimedMoveAt(activeSlot, activeTeam);
    }

    /**
     * Starts state 14 for 8 seconds. The unit is first lifted 32 pixels, or only to the point
     * findPath reports when it meets something, and that position is saved for later restores.
     */
    public final void beginTimedMoveAt(int slot, int team) {
        units[team][slot][9] = 14;
        if (NovusCanvas.battleUnit.findPath(units[team][slot][0], units[team][slot][1], units[team][slot][0], units[team][slot][1] - 32)) {
            units[team][slot][0] = NovusCanvas.battleUnit.hitX;
            units[team][slot][1] = NovusCanvas.battleUnit.hitY;
        } else {
            units[team][slot][1] = units[team][slot][1] - 32;
        }
        savedX = units[team][slot][0];
        savedY = units[team][slot][1];
        System.currentTimeMillis();
        deadlineMillis = System.currentTimeMillis() + 8000L;
    }

    /**
     * Counts units above 0 health on teams marked as computer-controlled.
     */
    public final int countComputerUnits() {
        liveCount = 0;
        teamIdx = 0;
        while (teamIdx < teamCount) {
            slotIdx = 0;
            if (teamControlled[teamIdx]) {
                while (slotIdx < slotCount) {
                    if (units[teamIdx][slotIdx][4] > 0) {
                        ++liveCount;
                    }
                    ++slotIdx;
                }
            }
            ++teamIdx;
        }
        return liveCount;
    }

    /**
     * Applies an explosion at (x, y). Units within the radius are flung hard and units within 1.5
     * times the radius weakly, and each one's damage is queued in field 13. Unlike knockBackNearby
     * it also hits the active unit, and a hit there pans the camera and starts the 16 tick pause
     * that leads into updateEffectPhase. Example with radius 16: radiusSq is 256 and outerRadiusSq
     * is 576, inner damage is 32 plus randomInt(5), and outer damage is 8 plus randomInt(5).
     */
    public final void blastAt(int x, int y, int radius) {
        radiusSq = radius * radius;
        outerRadiusSq = (radius + (radius >> 1)) * (radius + (radius >> 1));
        teamIdx = 0;
        for (pushTotal = 0, playerHit = false; teamIdx < teamCount; ++teamIdx) {
            for (slotIdx = 0; slotIdx < slotCount; ++slotIdx) {
                // A cheap test before squaring: a unit 4 radii or more away on either axis is
                // skipped, which is 64 pixels for radius 16.
                absDx = Math.abs(units[teamIdx][slotIdx][0] - x);
                absDy = Math.abs(units[teamIdx][slotIdx][1] - y);
                if (absDx >= radius << 2 || absDy >= radius << 2) continue;
                distSq = (units[teamIdx][slotIdx][0] - x) * (units[teamIdx][slotIdx][0] - x) + (units[teamIdx][slotIdx][1] - y) * (units[teamIdx][slotIdx][1] - y);
                // The second distance uses a point 12 above the unit, so a blast near its upper
                // body counts as well as one at its feet.
                distSqAlt = (units[teamIdx][slotIdx][0] - x) * (units[teamIdx][slotIdx][0] - x) + (units[teamIdx][slotIdx][1] - 12 - y) * (units[teamIdx][slotIdx][1] - 12 - y);
                // A unit is in the inner ring if either point is within the radius. The outer ring
                // is checked only when both points are outside.
                if (distSq > radiusSq && distSqAlt > radiusSq) {
                    // outer ring: weaker push
                    if (distSq <= outerRadiusSq || distSqAlt <= outerRadiusSq) {
                        // The outer-ring push is 2 plus randomInt(1) sideways, away from x, and 8
                        // plus randomInt(4) upward, weaker than the inner ring's push.
                        units[teamIdx][slotIdx][5] = units[teamIdx][slotIdx][0] < x ? -2 - NovusCanvas.randomInt(1) : 2 + NovusCanvas.randomInt(1);
                        units[teamIdx][slotIdx][6] = -8 - NovusCanvas.randomInt(4);
                        units[teamIdx][slotIdx][9] = 4;
                        if (teamIdx == activeTeam && slotIdx == activeSlot) {
                            playerHit = true;
                        }
                        if (units[teamIdx][slotIdx][4] >= 0) {
                            // Outer damage is half the radius plus randomInt(5); inner damage
                            // below is twice the radius plus randomInt(5).
                            pushAmount = NovusCanvas.randomInt(5) + (radius >> 1);
                            units[teamIdx][slotIdx][13] = units[teamIdx][slotIdx][13] - pushAmount;
                            if (units[teamIdx][slotIdx][13] < -100) {
                                units[teamIdx][slotIdx][13] = -100 + NovusCanvas.randomInt(5);
                            }
                            if (teamIdx != activeTeam) {
                                pushTotal += pushAmount;
                            } else {
                                pushTotal -= pushAmount;
                            }
                        }
                    }
                    continue;
                }
                units[teamIdx][slotIdx][5] = units[teamIdx][slotIdx][0] < x ? -2 - NovusCanvas.randomInt(4) : 2 + NovusCanvas.randomInt(4);
                units[teamIdx][slotIdx][6] = -12 - NovusCanvas.randomInt(4);
                units[teamIdx][slotIdx][9] = 4;
                if (teamIdx == activeTeam && slotIdx == activeSlot) {
                    playerHit = true;
                }
                if (units[teamIdx][slotIdx][4] >= 0) {
                    pushAmount = (radius << 1) + NovusCanvas.randomInt(5);
                    units[teamIdx][slotIdx][13] = units[teamIdx][slotIdx][13] - pushAmount;
                    if (units[teamIdx][slotIdx][13] < -100) {
                        units[teamIdx][slotIdx][13] = -100 + NovusCanvas.randomInt(5);
                    }
                    if (teamIdx != activeTeam) {
                        pushTotal += pushAmount;
                    } else {
                        pushTotal -= pushAmount;
                    }
                }
                // Only inner-ring hits can start a status effect, when randomInt(100) is above 50.
                if (NovusCanvas.randomInt(100) <= 50) continue;
                startStatusEffect(teamIdx, slotIdx, NovusCanvas.randomInt(1));
            }
            teamScore[teamIdx] += pushTotal * 94761;
        }
        // unitManager.damageAround receives the same centre and radius after all units have been
        // processed.
        NovusCanvas.unitManager.damageAround(x, y, radius);
        // The pause starts only when the active unit was hit, so a blast that misses it leaves the
        // turn running.
        if (playerHit) {
            NovusCanvas.gameScene.cameraMode = 1;
            delayTicks = 16;
            NovusCanvas.gameScene.panToDelayed(units[activeTeam & 0xF][activeSlot & 0xF][0], units[activeTeam & 0xF][activeSlot & 0xF][1], 16);
        }
    }

    /**
     * Applies queued damage one unit at a time after a pause. delayTicks counts down to 1 and then
     * stays at 1 while the stages run. Stage 1 finds the next unit with pending damage. Stage 2
     * counts down its display and applies the damage. Stage 3 lets a unit killed by it finish
     * dying. Only stage 1 finding nothing sets delayTicks to 0 and hands the turn on through
     * inputState.advanceTurn.
     */
    public final void updateEffectPhase() {
        if (delayTicks == 0) {
            return;
        }
        // Cleared here so the input branches, which test inputEnabled, stay idle during the pause.
        inputEnabled = false;
        // Counting down: each call lowers delayTicks until it reaches 1, and sets the stage to 1
        // so the next stage run starts with a scan.
        if (delayTicks > 1) {
            --delayTicks;
            effectState = 1;
            return;
        }
        switch (effectState) {
            case 1: {
                anyFlashing = false;
                scanTeam = 0;
                while (scanTeam < teamCount) {
                    scanSlot = 0;
                    while (scanSlot < slotCount) {
                        // Units are checked in team and then slot order, and the first with
                        // pending damage is handled. Field 12 is set to 16 ticks for the number
                        // drawn above it.
                        if (units[scanTeam][scanSlot][13] != 0) {
                            anyFlashing = true;
                            units[scanTeam][scanSlot][12] = 16;
                            effectX = units[scanTeam][scanSlot][0];
                            effectY = units[scanTeam][scanSlot][1];
                            effectTeam = scanTeam;
                            effectSlot = scanSlot;
                            NovusCanvas.gameScene.panTo(effectX, effectY, 20);
                            NovusCanvas.randomInt(NovusCanvas.messageLines.length);
                            NovusCanvas.randomInt(NovusCanvas.menuLabels.length);
                            effectState = 2;
                            if (NovusCanvas.randomInt(100) > 50) {
                                startStatusEffect(scanTeam, scanSlot, NovusCanvas.randomInt(5));
                            }
                            // Returning here handles one unit per call. The next stage 1 scan
                            // finds the following unit once this one's pending amount is cleared.
                            return;
                        }
                        ++scanSlot;
                    }
                    ++scanTeam;
                }
                // When no unit has pending damage the pause ends: the turn passes on, the camera
                // pans to the new active unit, and delayTicks returns to 0.
                if (anyFlashing) break;
                NovusCanvas.inputState.advanceTurn();
                NovusCanvas.gameScene.panToDelayed(getActiveX(), getActiveY(), 24);
                delayTicks = 0;
                return;
            }
            case 2: {
                // Any camera mode other than 3 sets stage 3 for the next call, while this call
                // still carries on below.
                if (NovusCanvas.gameScene.cameraMode != 3) {
                    effectState = 3;
                }
                // Waits until the camera target x is within 4 of the unit before counting down its
                // display.
                if (Math.abs(NovusCanvas.assetLoader.getTargetX() - effectX) >= 4 || Math.abs(NovusCanvas.assetLoader.getTargetX() - effectX) >= 4) break;

                // Pending damage is applied when the 16 tick display reaches 0.
                units[scanTeam][scanSlot][12] = units[scanTeam][scanSlot][12] - 1;
                if (units[scanTeam][scanSlot][12] != 0) break;

                // Health is clamped to 0..100. Example: health 60 with pending -75 gives -15,
                // clamped to 0, so the unit dies. With pending -30 it keeps 30, and stage 1 looks
                // for the next unit.
                units[scanTeam][scanSlot][4] = units[scanTeam][scanSlot][4] + units[scanTeam][scanSlot][13];
                units[scanTeam][scanSlot][13] = 0;
                if (units[scanTeam][scanSlot][4] > 100) {
                    units[scanTeam][scanSlot][4] = 100;
                }
                if (units[scanTeam][scanSlot][4] < 0) {
                    units[scanTeam][scanSlot][4] = 0;
                }
                if (units[scanTeam][scanSlot][4] != 0) {
                    effectState = 1;
                }
                    else {
                    effectState = 3;
                    // The dying unit gets status effect 3 and state 7, with field 10 restarted so
                    // updateUnits plays the death frames, and stage 3 is given 20 ticks.
                    startStatusEffect(scanTeam, scanSlot, 3);
                    units[effectTeam][effectSlot][10] = 0;
                    units[effectTeam][effectSlot][9] = 7;
                    NovusCanvas.gameScene.panTo(effectX, effectY, 20);
                    effectTicks = 20;
                    return;
                }
                return;
            }
            case 3: {
                // After 20 calls the unit's health becomes -100000, so later scans treat the slot
                // as removed, and stage 1 resumes the scan.
                --effectTicks;
                if (effectTicks < 1) {
                    effectState = 1;
                    units[effectTeam][effectSlot][4] = -100000;
                }
                return;
            }
        }
        return;
    }

    public final int getTeamCount() {
        return teamCount;
    }

    public final int getTeamLiveCount(int team) {
        return teamLiveCount[team];
    }

    /**
     * Starts a status effect only on a unit above 0 health with none running, that is, with field
     * 14 negative. Field 14 becomes a timer from 0. Field 15 packs the value in its low 16 bits
     * and a duration of 32 plus randomInt(64) ticks in its high 16 bits, so value 3 with duration
     * 40 stores 3 + 40 * 65536. Any exception is ignored.
     */
    public final void startStatusEffect(int team, int slot, int value) {
        try {
            if (units[team][slot][14] < 0 && units[team][slot][4] > 0) {
                units[team][slot][14] = 0;
                units[team][slot][15] = value + (NovusCanvas.randomInt(64) + 32 << 16);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Adds damage, or healing when the amount is positive, to the pending amount and restarts the
     * 16 tick display. The call is skipped when damage plus current health would pass 100; amounts
     * already pending are not counted in that test.
     */
    public final void queueDamage(int team, int slot, int damage) {
        if (damage + units[team][slot][4] > 100) {
            return;
        }
        units[team][slot][12] = 16;
        units[team][slot][13] += damage;
    }

    /**
     * Applies pending damage outside the effect pause; updateUnits runs it for units not in state
     * 8. The display timer counts down and the amount is added when the timer reaches 1. If health
     * would pass 100 it is set to 100 and the pending amount stays, and because the timer then
     * moves to 0 it is not applied here again.
     */
    public final void applyPendingDamage(int team, int slot) {
        if (delayTicks != 0) {
            return;
        }
        if (units[team][slot][12] > 0) {
            units[team][slot][12] = units[team][slot][12] - 1;
            if (units[team][slot][12] == 1) {
                if (units[team][slot][13] + units[team][slot][4] > 100) {
                    units[team][slot][4] = 100;
                    return;
                }
                units[team][slot][4] += units[team][slot][13];
                units[team][slot][13] = 0;
            }
        }
    }

    /**
     * Advances a running status timer and ends it with -1 once it passes the duration held in the
     * high half of field 15. A duration of 40 keeps timer values 0 to 40; the next tick reaches 41
     * and sets -1.
     */
    public final void tickStatusTimer(int team, int slot) {
        if (units[team][slot][14] >= 0) {
            ++units[team][slot][14];
            if (units[team][slot][14] > units[team][slot][15] >> 16) {
                units[team][slot][14] = -1;
            }
        }
    }

    /**
     * Starts state 11 for the active unit. The frame starts at 0 and direction 1 makes
     * pingPongFrame count up first. The target position goes in fields 17 and 18, and the weapon
     * goes back to 2.
     */
    public final void beginTeleport(int x, int y) {
        units[activeTeam][activeSlot][9] = 11;
        units[activeTeam][activeSlot][10] = 1;
        units[activeTeam][activeSlot][3] = 0;
        units[activeTeam][activeSlot][17] = x;
        units[activeTeam][activeSlot][18] = y;
        units[activeTeam][activeSlot][11] = 2;
    }

    /**
     * Simulates a jump starting from the unit at loopTeam, loopSlot and reports whether it lands.
     * dir above 0 steps 4 pixels left per tick, otherwise 4 right, matching the jump actionPressed
     * starts. With gravity 2 and an upward speed of 16, the path rises 56 pixels over 7 ticks. The
     * simulation fails after 500 steps or when the path drops below GameScreen.waterLevel.
     */
    public final boolean traceTrajectory(int team, int slot, int dir) {
        // The start is read from loopTeam and loopSlot, which updateUnits sets; team and slot only
        // pick the unit findUnitAt leaves out.
        pathX = units[loopTeam][loopSlot][0];
        // The path begins 10 pixels above the unit's position.
        pathY = units[loopTeam][loopSlot][1] - 10;
        stepDx = dir > 0 ? -4 : 4;
        stepVy = -16;
        landed = false;
        stepCount = 0;
        while (!landed) {
            ++stepCount;
            if (stepCount > 500) {
                return false;
            }
            prevX = pathX;
            prevY = pathY;
            // Gravity is added before each step, in the same order updateUnits uses.
            stepVy += unitGravity;
            nextX = prevX + stepDx;
            nextY = prevY + stepVy;
            if (nextY > GameScreen.waterLevel) {
                return false;
            }
            // A collision lands the path at battleUnit.hitX, hitY. If the next point lies inside
            // another unit's box, the landing moves on top of that unit, 16 above its y.
            if (NovusCanvas.battleUnit.findPath(prevX, prevY, nextX, nextY)) {
                stepDx = 0;
                stepVy = 0;
                landed = true;
                pathX = NovusCanvas.battleUnit.hitX;
                pathY = NovusCanvas.battleUnit.hitY;
                if (findUnitAt(team, slot, nextX, nextY) >= 0) {
                    pathX = moveX;
                    pathY = boxTop + 4;
                }
                continue;
            }
            // While falling, entering another unit's box also counts as landing on it.
            if (stepVy > 0) {
                if (findUnitAt(team, slot, nextX, nextY) >= 0) {
                    pathX = moveX;
                    pathY = boxTop + 4;
                    stepDx = 0;
                    stepVy = 0;
                    landed = true;
                    continue;
                }
                pathX = nextX;
                pathY = nextY;
                continue;
            }
            // While rising, the path passes through other units.
            pathX = nextX;
            pathY = nextY;
        }
        return true;
    }

    /**
     * One game tick for every unit. The effect pause runs first. Then each team and slot gets its
     * status tick, gravity and landing, its state handler, and a final check that turns negative
     * health into state 8. Exceptions inside one unit are printed and that unit is skipped for the
     * tick.
     */
    public final void updateUnits() {
        try {
            // An exception in the effect phase is printed and the units still update.
            if (delayTicks > 0) {
                updateEffectPhase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loopTeam = 0;
        while (loopTeam < teamCount) {
            loopSlot = 0;
            while (loopSlot < slotCount) {
                // The aim ends when the active unit has left state 3 while aiming, for example
                // after a blast flings it into state 4. Keys are cleared, input is enabled, and
                // the computer's plan restarts at step 0. The test runs on every slot pass, not
                // just the active unit's.
                if (aiming && units[activeTeam][activeSlot][9] != 3) {
                    units[activeTeam][activeSlot][9] = 0;
                    playerAction = 0;
                    aiming = false;
                    inputEnabled = true;
                    NovusCanvas.gameScene.upPressed = false;
                    NovusCanvas.gameScene.downPressed = false;
                    NovusCanvas.gameScene.leftPressed = false;
                    NovusCanvas.gameScene.rightPressed = false;
                    NovusCanvas.gameScene.firePressed = false;
                    NovusCanvas.gameScene.actionPressed = false;
                    NovusCanvas.gameScene.altPressed = false;
                }
                try {
                    actionStage = 0;
                    tickStatusTimer(loopTeam, loopSlot);
                    // States 14 and 16 move the unit themselves, so gravity and landing are
                    // skipped for them.
                    if (units[loopTeam][loopSlot][9] != 14 && units[loopTeam][loopSlot][9] != 16) {
                        curX = units[loopTeam][loopSlot][0];
                        curY = units[loopTeam][loopSlot][1];
                        // A unit standing in a terrain cell is nudged up to 2 pixels toward an
                        // open neighbour: downward while rising, upward otherwise.
                        if (isTerrain(curX, curY)) {
                            if (units[loopTeam][loopSlot][6] < 0) {
                                if (!isTerrain(curX, curY + 1)) {
                                    ++curY;
                                } else if (!isTerrain(curX, curY + 2)) {
                                    curY = curY + 2;
                                }
                            } else if (!isTerrain(curX, curY - 1)) {
                                --curY;
                            } else if (!isTerrain(curX, curY - 2)) {
                                curY = curY - 2;
                            }
                        }
                        // Gravity is added, and then a y velocity of exactly 1 is raised to 2.
                        // Example: an upward speed of -13 from a blast goes -11, -9, -7, -5, -3,
                        // -1, and then 2 instead of 1.
                        units[loopTeam][loopSlot][6] = units[loopTeam][loopSlot][6] + unitGravity;
                        if (units[loopTeam][loopSlot][6] == 1) {
                            units[loopTeam][loopSlot][6] = 2;
                        }
                        // moveX and moveY are where velocity would take the unit this tick; the
                        // code below and the findUnitAt callers read them.
                        moveX = curX + units[loopTeam][loopSlot][5];
                        moveY = curY + units[loopTeam][loopSlot][6];
                        actionStage = 1;
                        // A unit in state 8 is removed, so its pending damage is not applied.
                        if (units[loopTeam][loopSlot][9] != 8) {
                            applyPendingDamage(loopTeam, loopSlot);
                        }
                        // Falling below GameScreen.waterLevel removes the unit at once, with no
                        // effect phase, and drops its pending damage and status effect. If it is
                        // the active unit, the turn handler gets a 16 tick delay.
                        if (moveY > GameScreen.waterLevel && units[loopTeam][loopSlot][9] != 8) {
                            units[loopTeam][loopSlot][9] = 8;
                            units[loopTeam][loopSlot][3] = 0;
                            units[loopTeam][loopSlot][4] = -100000;
                            units[loopTeam][loopSlot][13] = 0;
                            units[loopTeam][loopSlot][12] = 0;
                            units[loopTeam][loopSlot][14] = -1;
                            units[loopTeam][loopSlot][15] = 0;
                            if (loopTeam == activeTeam && loopSlot == activeSlot) {
                                NovusCanvas.inputState.delayTicks = 16;
                                NovusCanvas.gameScene.panToDelayed(getActiveX(), getActiveY(), 16);
                            }
                        }
                        actionStage = 2;
                        // When findPath reports a collision, the unit lands at battleUnit.hitX,
                        // hitY and its velocity is zeroed.
                        if (NovusCanvas.battleUnit.findPath(curX, curY, moveX, moveY)) {
                            // Fall damage: landing with a downward speed above 24 queues that
                            // speed as negative pending damage, so a speed of 28 queues -28. Only
                            // units above 0 health take it, and the active unit also starts the 16
                            // tick pause.
                            if (units[loopTeam][loopSlot][6] > 24 && units[loopTeam][loopSlot][4] > 0) {
                                units[loopTeam][loopSlot][13] = units[loopTeam][loopSlot][13] - units[loopTeam][loopSlot][6];
                                if (loopTeam == activeTeam && loopSlot == activeSlot) {
                                    NovusCanvas.gameScene.cameraMode = 1;
                                    delayTicks = 16;
                                    NovusCanvas.gameScene.panToDelayed(getActiveX(), getActiveY(), 16);
                                }
                            }
                            units[loopTeam][loopSlot][5] = 0;
                            units[loopTeam][loopSlot][6] = 0;
                            isTerrain(NovusCanvas.battleUnit.hitX, NovusCanvas.battleUnit.hitY);
                            units[loopTeam][loopSlot][0] = NovusCanvas.battleUnit.hitX;
                            units[loopTeam][loopSlot][1] = NovusCanvas.battleUnit.hitY;
                            units[loopTeam][loopSlot][19] = 0;
                            // Landing inside another unit's box puts this unit on top of it, with
                            // x from moveX and y at that unit's box top plus 4, which is 16 above
                            // its y.
                            if (findUnitAt(loopTeam, loopSlot, moveX, moveY) >= 0) {
                                units[loopTeam][loopSlot][0] = moveX;
                                units[loopTeam][loopSlot][1] = boxTop + 4;
                            }
                        } else if (units[loopTeam][loopSlot][6] > 0) {
                            if (findUnitAt(loopTeam, loopSlot, moveX, moveY) >= 0) {
                                units[loopTeam][loopSlot][0] = moveX;
                                units[loopTeam][loopSlot][1] = boxTop + 4;
                                units[loopTeam][loopSlot][5] = 0;
                                units[loopTeam][loopSlot][6] = 0;
                            } else {
                                units[loopTeam][loopSlot][0] = moveX;
                                units[loopTeam][loopSlot][1] = moveY;
                            }
                        } else {
                            units[loopTeam][loopSlot][0] = moveX;
                            units[loopTeam][loopSlot][1] = moveY;
                        }
                    }
                    actionStage = 3;
                    // States, named by the frames they show: 0 moveFrames with input, 1
                    // jumpFrames, 3 aiming, 4 bigHitFrames while flung, 5 settling, 7
                    // deathFrames, 8 removed, 10 winFrames, 11 teleportFrames, 12
                    // backflipFrames, 13 unusedFramesN, 14 excavatorFrames, 15 punchFrames, 16
                    // jetpackFrames.
                    switch (units[loopTeam][loopSlot][9]) {
                        case 0:
                            // cooldown is one shared value; each unit in state 0 lowers it by one
                            // per tick.
                            if (cooldown > 0) {
                                --cooldown;
                            }
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.moveFrames[teamPalette[loopTeam]]);
                            // Only the active unit reads keys or the computer's plan; other
                            // standing units just keep the move sprite.
                            if (loopTeam == activeTeam && loopSlot == activeSlot) {
                                if (inputEnabled) {
                                    // Keys are cleared first, so a computer turn acts only on
                                    // flags its own plan sets this tick.
                                    if (teamControlled[loopTeam]) {
                                        NovusCanvas.gameScene.upPressed = false;
                                        NovusCanvas.gameScene.downPressed = false;
                                        NovusCanvas.gameScene.leftPressed = false;
                                        NovusCanvas.gameScene.rightPressed = false;
                                        NovusCanvas.gameScene.firePressed = false;
                                        NovusCanvas.gameScene.actionPressed = false;
                                        NovusCanvas.gameScene.altPressed = false;
                                        // computer controlled turn
                                        switch (playerAction) {
                                            case 0: {
                                                // When randomInt(100) is above 10, the computer
                                                // plans a shot and sweeps for it from the next tick;
                                                // otherwise it hops.
                                                if (NovusCanvas.randomInt(100) > 10) {
                                                    playerAction = 5;
                                                    // The sweep starts at angle 3072 with power 25 and
                                                    // steps of 20. A target counts when its squared
                                                    // distance from the landing point is below 128.
                                                    baseAngle = 3072;
                                                    sweepOffset = 0;
                                                    sweepStep = 32;
                                                    sweepPower = 25;
                                                    powerIncrement = 20;
                                                    targetRange = 128;
                                                    startStatusEffect(loopTeam, loopSlot, NovusCanvas.randomInt(5));
                                                    NovusCanvas.gameScene.upPressed = false;
                                                    NovusCanvas.gameScene.downPressed = false;
                                                    NovusCanvas.gameScene.leftPressed = false;
                                                    NovusCanvas.gameScene.rightPressed = false;
                                                    NovusCanvas.gameScene.firePressed = false;
                                                    NovusCanvas.gameScene.actionPressed = false;
                                                    NovusCanvas.gameScene.altPressed = false;
                                                    // The weapon is drawn from randomInt(10) + 1. A
                                                    // weapon this team has no ammo for, with a
                                                    // BattleUnit.ammo entry of 0, or any of 17, 7, 3, 9,
                                                    // 20, 6, 10, 4, 22 and 5, is replaced by 2.
                                                    units[loopTeam][loopSlot][11] = NovusCanvas.randomInt(10) + 1;
                                                    if (units[loopTeam][loopSlot][11] == 17) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (BattleUnit.ammo[loopTeam][units[loopTeam][loopSlot][11]][0] == 0) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (units[loopTeam][loopSlot][11] == 7) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (units[loopTeam][loopSlot][11] == 3) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (units[loopTeam][loopSlot][11] == 9) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (units[loopTeam][loopSlot][11] == 20) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (units[loopTeam][loopSlot][11] == 6) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (units[loopTeam][loopSlot][11] == 10) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (units[loopTeam][loopSlot][11] == 4) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (units[loopTeam][loopSlot][11] == 22) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    if (units[loopTeam][loopSlot][11] == 5) {
                                                        units[loopTeam][loopSlot][11] = 2;
                                                    }
                                                    break;
                                                }
                                                playerAction = 4;
                                                break;
                                            }
                                            case 4: {
                                                // Hops toward the nearest unit of another team,
                                                // ignoring any within squared distance 10. The
                                                // direction toward it is tried first, and the other
                                                // direction if that jump would not land. actionPressed
                                                // then makes the jump below.
                                                if (findNearestOtherUnit(units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1], loopTeam, 10)) {
                                                    if (units[loopTeam][loopSlot][0] - nearestX < 0) {
                                                        if (traceTrajectory(loopTeam, loopSlot, 0)) {
                                                            units[loopTeam][loopSlot][2] = 0;
                                                            NovusCanvas.gameScene.actionPressed = true;
                                                        } else if (traceTrajectory(loopTeam, loopSlot, 1)) {
                                                            units[loopTeam][loopSlot][2] = 1;
                                                            NovusCanvas.gameScene.actionPressed = true;
                                                        }
                                                    } else if (traceTrajectory(loopTeam, loopSlot, 1)) {
                                                        units[loopTeam][loopSlot][2] = 1;
                                                        NovusCanvas.gameScene.actionPressed = true;
                                                    } else if (traceTrajectory(loopTeam, loopSlot, 0)) {
                                                        units[loopTeam][loopSlot][2] = 0;
                                                        NovusCanvas.gameScene.actionPressed = true;
                                                    }
                                                } else if (traceTrajectory(loopTeam, loopSlot, 1)) {
                                                    units[loopTeam][loopSlot][2] = 1;
                                                    NovusCanvas.gameScene.actionPressed = true;
                                                } else if (traceTrajectory(loopTeam, loopSlot, 0)) {
                                                    units[loopTeam][loopSlot][2] = 0;
                                                    NovusCanvas.gameScene.actionPressed = true;
                                                }
                                                // Back to step 0 so the next tick decides again,
                                                // whether or not a jump was found.
                                                playerAction = 0;
                                                break;
                                            }
                                            case 5: {
                                                // sweep angle and power until a simulated shot lands near more enemies than friends
                                                startStatusEffect(loopTeam, loopSlot, NovusCanvas.randomInt(5));
                                                // Power rises by 20 each tick. Once it reaches 200
                                                // it drops back to 25 and the angle offset widens by
                                                // 32, so after the first offset each angle pair is
                                                // tried at powers 25, 45, and so on up to 185.
                                                sweepPower = sweepPower + powerIncrement;
                                                if (sweepPower >= 200) {
                                                    sweepOffset = sweepOffset + sweepStep;
                                                    sweepPower = 25;
                                                }
                                                // Once the offset passes 2000, after 63 widenings,
                                                // no shot was found and the computer hops instead.
                                                if (sweepOffset > 2000) {
                                                    playerAction = 4;
                                                    break;
                                                }
                                                // Each tick tries up to four angles: base plus and
                                                // minus the offset, then plus and minus a further
                                                // half step, all wrapped to 0..4095. A shot is
                                                // accepted when simulateShot from 16 above the unit
                                                // reports a landing point and outnumbersNearby finds
                                                // more enemies than friends near it.
                                                if (NovusCanvas.battleUnit.simulateShot(units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1] - 16, baseAngle + sweepOffset & 4095, sweepPower, units[activeTeam][activeSlot & 0xF][11]) && outnumbersNearby(NovusCanvas.battleUnit.simResultX, NovusCanvas.battleUnit.simResultY, loopTeam, targetRange)) {
                                                    targetAngle = baseAngle + sweepOffset & 4095;
                                                    shotPower = sweepPower;
                                                    // Angles below 3072 start the aim at 2048 and face
                                                    // 1; others start at 4095 and face 0. updateAimAngle
                                                    // then turns the aim toward targetAngle. upPressed
                                                    // puts the unit into state 3 further down this tick.
                                                    if (targetAngle < 3072) {
                                                        aimAngle = 2048;
                                                        units[loopTeam][loopSlot][2] = 1;
                                                    } else {
                                                        aimAngle = 4095;
                                                        units[loopTeam][loopSlot][2] = 0;
                                                    }
                                                    playerAction = 1;
                                                    NovusCanvas.gameScene.upPressed = true;
                                                    break;
                                                }
                                                if (NovusCanvas.battleUnit.simulateShot(units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1] - 16, baseAngle - sweepOffset & 4095, sweepPower, units[activeTeam][activeSlot & 0xF][11]) && outnumbersNearby(NovusCanvas.battleUnit.simResultX, NovusCanvas.battleUnit.simResultY, loopTeam, targetRange)) {
                                                    targetAngle = baseAngle - sweepOffset & 4095;
                                                    shotPower = sweepPower;
                                                    if (targetAngle < 3072) {
                                                        aimAngle = 2048;
                                                        units[loopTeam][loopSlot][2] = 1;
                                                    } else {
                                                        aimAngle = 4095;
                                                        units[loopTeam][loopSlot][2] = 0;
                                                    }
                                                    playerAction = 1;
                                                    NovusCanvas.gameScene.upPressed = true;
                                                    break;
                                                }
                                                // Weapons 1 and 21 try only the two main angles each
                                                // tick.
                                                if (units[loopTeam][loopSlot][11] == 1 || units[loopTeam][loopSlot][11] == 21) break;
                                                if (NovusCanvas.battleUnit.simulateShot(units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1] - 16, baseAngle - sweepOffset - (sweepStep >> 1) & 4095, sweepPower, units[activeTeam][activeSlot & 0xF][11]) && outnumbersNearby(NovusCanvas.battleUnit.simResultX, NovusCanvas.battleUnit.simResultY, loopTeam, targetRange)) {
                                                    targetAngle = baseAngle - sweepOffset - (sweepStep >> 1) & 4095;
                                                    shotPower = sweepPower;
                                                    if (targetAngle < 3072) {
                                                        aimAngle = 2048;
                                                        units[loopTeam][loopSlot][2] = 1;
                                                    } else {
                                                        aimAngle = 4095;
                                                        units[loopTeam][loopSlot][2] = 0;
                                                    }
                                                    playerAction = 1;
                                                    NovusCanvas.gameScene.upPressed = true;
                                                    break;
                                                }
                                                if (!NovusCanvas.battleUnit.simulateShot(units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1] - 16, baseAngle + sweepOffset + (sweepStep >> 1) & 4095, sweepPower, units[activeTeam][activeSlot & 0xF][11]) || !outnumbersNearby(NovusCanvas.battleUnit.simResultX, NovusCanvas.battleUnit.simResultY, loopTeam, targetRange)) break;
                                                targetAngle = baseAngle + sweepOffset + (sweepStep >> 1) & 4095;
                                                shotPower = sweepPower;
                                                if (targetAngle < 3072) {
                                                    aimAngle = 2048;
                                                    units[loopTeam][loopSlot][2] = 1;
                                                } else {
                                                    aimAngle = 4095;
                                                    units[loopTeam][loopSlot][2] = 0;
                                                }
                                                playerAction = 1;
                                                NovusCanvas.gameScene.upPressed = true;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    // On a human turn, a right press opens weapon popup 1 unless
                                    // the camera is in mode 2.
                                    if (loopTeam == activeTeam && loopSlot == activeSlot && inputEnabled && !teamControlled[loopTeam] && NovusCanvas.consumeRightPress() && NovusCanvas.gameScene.cameraMode != 2) {
                                        NovusCanvas.gameScene.cameraMode = 1;
                                        NovusCanvas.battleUnit.openPopup(1);
                                    }

                                    // While the popup is open the rest of the key handling is
                                    // skipped, and a ready choice becomes the unit's weapon.
                                    if (NovusCanvas.battleUnit.isPopupOpen()) {
                                        if (NovusCanvas.battleUnit.isPopupReady()) {
                                            units[loopTeam][loopSlot][11] = NovusCanvas.battleUnit.takePopupChoice();
                                        }
                                        break;
                                    }

                                    // Up or down switches the unit to state 3, where the aim keys
                                    // are read from the next tick.
                                    if (NovusCanvas.gameScene.upPressed || NovusCanvas.gameScene.downPressed) {
                                        units[loopTeam][loopSlot][9] = 3;
                                    }
                                    // leftPressed steps one pixel toward lower x and sets facing 1.
                                    // The unit moves only if one of the cells from its row up to 4
                                    // above is open, and the lowest such cell is taken. So
                                    // steps of up to 4 pixels are climbed and anything else stops
                                    // it.
                                    if (NovusCanvas.gameScene.leftPressed) {
                                        aimAngle = 2048;
                                        advanceFrame(loopTeam, loopSlot);
                                        units[loopTeam][loopSlot][2] = 1;
                                        moveX = moveX - 1;
                                        if (!isTerrain(moveX, moveY)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY;
                                        } else if (!isTerrain(moveX, moveY - 1)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY - 1;
                                        } else if (!isTerrain(moveX, moveY - 2)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY - 2;
                                        } else if (!isTerrain(moveX, moveY - 3)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY - 3;
                                        } else if (!isTerrain(moveX, moveY - 4)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY - 4;
                                        }
                                    }

                                    // Same as the leftPressed branch, toward higher x with facing 0.
                                    if (NovusCanvas.gameScene.rightPressed) {
                                        aimAngle = 0;
                                        advanceFrame(loopTeam, loopSlot);
                                        moveX = moveX + 1;
                                        units[loopTeam][loopSlot][2] = 0;
                                        if (!isTerrain(moveX, moveY)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY;
                                        } else if (!isTerrain(moveX, moveY - 1)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY - 1;
                                        } else if (!isTerrain(moveX, moveY - 2)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY - 2;
                                        } else if (!isTerrain(moveX, moveY - 3)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY - 3;
                                        } else if (!isTerrain(moveX, moveY - 4)) {
                                            units[loopTeam][loopSlot][0] = moveX;
                                            units[loopTeam][loopSlot][1] = moveY - 4;
                                        }
                                    }

                                    // Weapons handled here fire without aiming. 12, 20 and 6
                                    // launch at angle 3072 with zero power. 4 starts the punch. 16
                                    // marks the active team of inputState as defeated.
                                    if (NovusCanvas.gameScene.firePressed) {
                                        if (units[loopTeam][loopSlot][11] == 12) {
                                            NovusCanvas.gameScene.followProjectile(0, units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1], aimAngle, chargeTime >> 1);
                                            NovusCanvas.battleUnit.launch(units[activeTeam][activeSlot & 0xF][11], units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1] - 16, 3072, 0);
                                        }
                                        if (units[loopTeam][loopSlot][11] == 4) {
                                            beginCharge();
                                        }
                                        // Weapon 15 queues -500 on the unit itself and starts a 3
                                        // tick pause, so the effect phase clamps its health to 0
                                        // and plays its death.
                                        if (units[loopTeam][loopSlot][11] == 15) {
                                            units[loopTeam][loopSlot][13] = -500;
                                            NovusCanvas.gameScene.cameraMode = 1;
                                            delayTicks = 3;
                                        }
                                        if (units[loopTeam][loopSlot][11] == 16) {
                                            NovusCanvas.inputState.teamDefeated[NovusCanvas.inputState.activeTeam] = true;
                                            NovusCanvas.gameScene.cameraMode = 1;
                                            NovusCanvas.inputState.delayTicks = 8;
                                            NovusCanvas.gameScene.panToDelayed(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 16);
                                        }
                                        if (units[loopTeam][loopSlot][11] == 20) {
                                            NovusCanvas.gameScene.followProjectile(0, units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1], aimAngle, chargeTime >> 1);
                                            NovusCanvas.battleUnit.launch(units[activeTeam][activeSlot & 0xF][11], units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1] - 16, 3072, 0);
                                            units[loopTeam][loopSlot][9] = 0;
                                        }
                                        if (units[loopTeam][loopSlot][11] == 6) {
                                            NovusCanvas.gameScene.followProjectile(0, units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1], aimAngle, chargeTime >> 1);
                                            NovusCanvas.battleUnit.launch(units[activeTeam][activeSlot & 0xF][11], units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1] - 16, 3072, 0);
                                            units[loopTeam][loopSlot][9] = 0;
                                        }
                                    }

                                    // A jump moves 4 pixels per tick toward the side the unit
                                    // faces. It lifts the unit 16 pixels at once, or only to
                                    // findPath's collision point, and sets a 32 tick cooldown.
                                    // State 1 then runs until the unit lands.
                                    if (NovusCanvas.gameScene.actionPressed && cooldown == 0) {
                                        if (units[loopTeam][loopSlot][2] > 0) {
                                            units[loopTeam][loopSlot][5] = -4;
                                        } else {
                                            units[loopTeam][loopSlot][5] = 4;
                                        }
                                        units[loopTeam][loopSlot][6] = -16;
                                        needsRealign = true;
                                        units[loopTeam][loopSlot][9] = 1;
                                        cooldown = 32;
                                        if (NovusCanvas.battleUnit.findPath(units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1], units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1] + units[loopTeam][loopSlot][6])) {
                                            units[loopTeam][loopSlot][0] = NovusCanvas.battleUnit.hitX;
                                            units[loopTeam][loopSlot][1] = NovusCanvas.battleUnit.hitY;
                                        } else {
                                            units[loopTeam][loopSlot][1] = units[loopTeam][loopSlot][1] + units[loopTeam][loopSlot][6];
                                        }
                                    }

                                    // The backflip starts the same way but moves toward the side
                                    // the unit faces away from, and uses state 12.
                                    if (NovusCanvas.gameScene.altPressed && cooldown == 0) {
                                        units[loopTeam][loopSlot][5] = units[loopTeam][loopSlot][2] > 0 ? 4 : -4;
                                        units[loopTeam][loopSlot][6] = -16;
                                        needsRealign = true;
                                        units[loopTeam][loopSlot][9] = 12;
                                        cooldown = 32;
                                        if (NovusCanvas.battleUnit.findPath(units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1], units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1] + units[loopTeam][loopSlot][6])) {
                                            units[loopTeam][loopSlot][0] = NovusCanvas.battleUnit.hitX;
                                            units[loopTeam][loopSlot][1] = NovusCanvas.battleUnit.hitY;
                                            // After a collision, the break leaves the state 0
                                            // handler at once.
                                            break;
                                        }
                                        units[loopTeam][loopSlot][1] = units[loopTeam][loopSlot][1] + units[loopTeam][loopSlot][6];
                                    }
                                }
                                break;
                            }
                            // Units that are not active start a random status effect when
                            // randomInt(10000) is above 9995.
                            if (NovusCanvas.randomInt(10000) > 9995) {
                                startStatusEffect(loopTeam, loopSlot, NovusCanvas.randomInt(4));
                            }
                            break;
                        case 1:
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.jumpFrames[teamPalette[loopTeam]]);
                            // Landing zeroes both velocities, which ends the jump.
                            if (units[loopTeam][loopSlot][5] != 0 || units[loopTeam][loopSlot][6] != 0) break;
                            units[loopTeam][loopSlot][9] = 0;
                            units[loopTeam][loopSlot][10] = 0;
                            break;
                        case 3:
                            // Only the active unit is handled in state 3.
                            if (loopTeam != activeTeam || loopSlot != activeSlot) break;
                            // Facing follows the aim: angles strictly between 1024 and 3072 face
                            // 1.
                            if (aimAngle > 1024 && aimAngle < 3072) {
                                units[loopTeam][loopSlot][2] = 1;
                            } else {
                                units[loopTeam][loopSlot][2] = 0;
                            }

                            // The weapon picks the aiming sprite. Weapons not listed keep the
                            // current sprite and leave aiming unchanged.
                            switch (units[loopTeam][loopSlot][11]) {
                                case 1:
                                    setUnitSprite(loopTeam, loopSlot, NovusCanvas.timeFragFrames[teamPalette[loopTeam]]);
                                    aiming = true;
                                    break;
                                case 2:
                                case 18:
                                case 19:
                                    setUnitSprite(loopTeam, loopSlot, NovusCanvas.rocketAimFrames[teamPalette[loopTeam]]);
                                    aiming = true;
                                    break;
                                case 3:
                                    setUnitSprite(loopTeam, loopSlot, NovusCanvas.laserFrames[teamPalette[loopTeam]]);
                                    aiming = true;
                                    break;
                                case 7:
                                    setUnitSprite(loopTeam, loopSlot, NovusCanvas.sheepFrames[teamPalette[loopTeam]]);
                                    aiming = true;
                                    break;
                                case 8:
                                    setUnitSprite(loopTeam, loopSlot, NovusCanvas.clusterFragFrames[teamPalette[loopTeam]]);
                                    aiming = true;
                                    break;
                                case 14:
                                    setUnitSprite(loopTeam, loopSlot, NovusCanvas.moveFrames[teamPalette[loopTeam]]);
                                    aiming = true;
                                    break;
                                case 21:
                                    setUnitSprite(loopTeam, loopSlot, NovusCanvas.unusedFramesJ[teamPalette[loopTeam]]);
                                    aiming = true;
                                    break;
                                case 22:
                                    setUnitSprite(loopTeam, loopSlot, NovusCanvas.unusedFramesH[teamPalette[loopTeam]]);
                                    aiming = true;
                                    break;
                                default:
                                    break;
                            }

                            // While charging, power is read from gameScene each tick; otherwise it
                            // is reset to 0, so a new charge starts from nothing.
                            if (charging) {
                                chargeTime = NovusCanvas.gameScene.getPower();
                            } else {
                                charging = false;
                                NovusCanvas.gameScene.resetPower();
                                chargeTime = 0;
                                if (loopTeam == activeTeam && loopSlot == activeSlot && inputEnabled) {
                                    // The computer clears the keys and lets updateAimAngle set
                                    // them for this tick.
                                    if (teamControlled[loopTeam]) {
                                        NovusCanvas.gameScene.upPressed = false;
                                        NovusCanvas.gameScene.downPressed = false;
                                        NovusCanvas.gameScene.leftPressed = false;
                                        NovusCanvas.gameScene.rightPressed = false;
                                        NovusCanvas.gameScene.firePressed = false;
                                        NovusCanvas.gameScene.actionPressed = false;
                                        NovusCanvas.gameScene.altPressed = false;
                                        updateAimAngle();
                                    } else if (NovusCanvas.consumeRightPress() && NovusCanvas.gameScene.cameraMode != 2) {
                                        units[loopTeam][loopSlot][9] = 0;
                                        NovusCanvas.gameScene.cameraMode = 1;
                                        NovusCanvas.battleUnit.openPopup(2);
                                    }
                                    if (NovusCanvas.battleUnit.isPopupOpen()) {
                                        if (NovusCanvas.battleUnit.isPopupReady()) {
                                            units[loopTeam][loopSlot][11] = NovusCanvas.battleUnit.takePopupChoice();
                                        }
                                    } else {
                                        // upPressed raises the aim on the unit's side and downPressed
                                        // lowers it, 32 per tick. Facing 1 keeps the angle between
                                        // 1025 and 3071. Facing 0 keeps it outside 1024..3072. So
                                        // the aim never crosses to the other side.
                                        if (NovusCanvas.gameScene.upPressed) {
                                            if (units[loopTeam][loopSlot][2] == 1) {
                                                aimAngle = aimAngle + 32;
                                                aimAngle = aimAngle & 4095;
                                                if (aimAngle >= 3072) {
                                                    aimAngle = 3071;
                                                }
                                            } else {
                                                aimAngle = aimAngle - 32;
                                                aimAngle = aimAngle & 4095;
                                                if (aimAngle <= 3072 && aimAngle >= 1024) {
                                                    aimAngle = 3073;
                                                }
                                            }
                                            aimAngle = aimAngle & 4095;
                                            // The frame follows the aim: 17 minus ((angle - 1024)
                                            // & 4095) / 228. Example: 2048 gives 1024 / 228 = 4,
                                            // so frame 13; 3071 gives 2047 / 228 = 8, so frame 9.
                                            units[loopTeam][loopSlot][3] = 17 - (aimAngle - 1024 & 4095) / 228;
                                        }
                                        if (NovusCanvas.gameScene.downPressed) {
                                            if (units[loopTeam][loopSlot][2] == 0) {
                                                aimAngle = aimAngle + 32;
                                                aimAngle = aimAngle & 4095;
                                                if (aimAngle <= 3072 && aimAngle >= 1024) {
                                                    aimAngle = 1023;
                                                }
                                            } else {
                                                aimAngle = aimAngle - 32;
                                                aimAngle = aimAngle & 4095;
                                                if (aimAngle <= 1024) {
                                                    aimAngle = 1025;
                                                }
                                            }
                                            aimAngle = aimAngle & 4095;
                                            units[loopTeam][loopSlot][3] = 17 - (aimAngle - 1024 & 4095) / 228;
                                        }
                                        // leftPressed or rightPressed drops the aim and returns the unit to
                                        // standing, with the aim reset to 3072.
                                        if (NovusCanvas.gameScene.leftPressed || NovusCanvas.gameScene.rightPressed) {
                                            units[loopTeam][loopSlot][9] = 0;
                                            aiming = false;
                                            aimAngle = 3072;
                                        }
                                    }
                                }
                                // drawUnits places the crosshair at the unit position plus these
                                // offsets.
                                aimOffsetX = GameScreen.cosTable[aimAngle] >> 11;
                                aimOffsetY = GameScreen.sinTable[aimAngle] >> 11;
                            }

                            if (inputEnabled) {
                                if (teamControlled[loopTeam]) {
                                    updateAimAngle();
                                }
                                // A fire press starts charging. Weapon 14 launches at once with
                                // power 0 and clears aiming.
                                if (NovusCanvas.gameScene.firePressed && !charging) {
                                    charging = true;
                                    NovusCanvas.gameScene.startCharging();
                                    chargeTime = 0;
                                    if (units[loopTeam][loopSlot][11] == 14) {
                                        NovusCanvas.gameScene.followProjectile(0, units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1], aimAngle, chargeTime >> 1);
                                        NovusCanvas.battleUnit.launch(units[activeTeam][activeSlot & 0xF][11], units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1] - 16, aimAngle, chargeTime);
                                        aiming = false;
                                        aimAngle = 3072;
                                        chargeTime = 0;
                                        charging = false;
                                        NovusCanvas.gameScene.lockPower();
                                    }
                                }
                                // Releasing fire while charging, or power at exactly 200, launches
                                // the weapon from 16 above the unit with the full power, while
                                // followProjectile gets half. The unit then returns to state 0
                                // with the aim reset.
                                if (!NovusCanvas.gameScene.firePressed && charging || chargeTime == 200) {
                                    charging = false;
                                    NovusCanvas.gameScene.lockPower();
                                    NovusCanvas.gameScene.followProjectile(0, units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1], aimAngle, chargeTime >> 1);
                                    NovusCanvas.battleUnit.launch(units[activeTeam][activeSlot & 0xF][11], units[activeTeam][activeSlot & 0xF][0], units[activeTeam][activeSlot & 0xF][1] - 16, aimAngle, chargeTime);
                                    units[loopTeam][loopSlot][9] = 0;
                                    aiming = false;
                                    aimAngle = 3072;
                                    chargeTime = 0;
                                    setUnitSprite(loopTeam, loopSlot, NovusCanvas.moveFrames[teamPalette[loopTeam]]);
                                }
                            }
                            break;
                        case 4: {
                            // The flung animation loops until landing zeroes both velocities, and
                            // then the unit settles in state 5. A hit on the active unit sets
                            // playerAction to 0, which drops the computer's plan.
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.bigHitFrames[teamPalette[loopTeam]]);
                            advanceFrame(loopTeam, loopSlot);
                            if (loopTeam == activeTeam && loopSlot == activeSlot) {
                                playerAction = 0;
                            }
                            if (units[loopTeam][loopSlot][5] != 0 || units[loopTeam][loopSlot][6] != 0) break;
                            units[loopTeam][loopSlot][9] = 5;
                            if (loopTeam == activeTeam && loopSlot == activeSlot) {
                                playerAction = 0;
                            }
                            units[loopTeam][loopSlot][10] = 0;
                            break;
                        }
                        case 5: {
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.moveFrames[teamPalette[loopTeam]]);
                            // Frame 1 of the move sprite is held while settling, and field 10
                            // counts the ticks.
                            units[loopTeam][loopSlot][3] = 1;
                            if (loopTeam == activeTeam && loopSlot == activeSlot) {
                                playerAction = 0;
                            }
                            units[loopTeam][loopSlot][10] = units[loopTeam][loopSlot][10] + 1;
                            if (units[loopTeam][loopSlot][10] > 32) {
                                units[loopTeam][loopSlot][9] = 0;
                            }
                            // Counts empty cells straight below each side, up to scanLimit, and
                            // slides 2 pixels toward the side with more. The state returns to 0
                            // when both sides have some, when they are equal, or after 32 ticks.
                            // The slide still happens on that tick.
                            scanStep = 0;
                            // Example: open cells below the left side for all 8 rows and terrain
                            // beside the right side give leftGap 8 and rightGap 0, so the unit
                            // slides 2 to the left and stays in state 5.
                            while (scanStep < scanLimit && !isTerrain(units[loopTeam][loopSlot][0] - 1, units[loopTeam][loopSlot][1] + scanStep)) {
                                ++scanStep;
                            }
                            leftGap = scanStep;
                            scanStep = 0;
                            while (scanStep < scanLimit && !isTerrain(units[loopTeam][loopSlot][0] + 1, units[loopTeam][loopSlot][1] + scanStep)) {
                                ++scanStep;
                            }
                            rightGap = scanStep;
                            if (leftGap == rightGap) {
                                units[loopTeam][loopSlot][9] = 0;
                            }
                            if (leftGap > 0 && rightGap > 0) {
                                units[loopTeam][loopSlot][9] = 0;
                            }
                            if (leftGap < 0 && rightGap < 0) {
                                units[loopTeam][loopSlot][9] = 0;
                            }
                            if (leftGap > rightGap) {
                                units[loopTeam][loopSlot][0] = units[loopTeam][loopSlot][0] - 2;
                                break;
                            }
                            units[loopTeam][loopSlot][0] = units[loopTeam][loopSlot][0] + 2;
                            break;
                        }
                        case 7: {
                            // The death frame is field 10 shifted right by 2, so the unit is
                            // removed once the counter reaches 12. Removal sets health -100000,
                            // ends its status effect, adds an explosion and a blastAt of radius 16
                            // at its spot, shakes the screen, and starts a 32 tick pause so damage
                            // from that blast is shown.
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.deathFrames[teamPalette[loopTeam]]);
                            units[loopTeam][loopSlot][10] = units[loopTeam][loopSlot][10] + 1;
                            units[loopTeam][loopSlot][3] = units[loopTeam][loopSlot][10] >> 2;
                            if (units[loopTeam][loopSlot][3] > 2) {
                                units[loopTeam][loopSlot][9] = 8;
                                units[loopTeam][loopSlot][3] = 0;
                                units[loopTeam][loopSlot][4] = -100000;
                                units[loopTeam][loopSlot][14] = -1;
                                units[loopTeam][loopSlot][15] = 0;
                                NovusCanvas.gameScene.addExplosion(units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1], 32);
                                blastAt(units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1], 16);
                                NovusCanvas.assetLoader.setShakeTicks(16);
                                NovusCanvas.gameScene.cameraMode = 1;
                                delayTicks = 32;
                                NovusCanvas.gameScene.panToDelayed(units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1], 32);
                            }
                            break;
                        }
                        case 8: {
                            // Removed units show the sfRipImageId sprite.
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.sfRipImageId);
                            break;
                        }
                        case 10: {
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.winFrames[teamPalette[loopTeam]]);
                            // State 10 plays winFrames forward and back, as set by setTeamWaiting.
                            pingPongFrame(loopTeam, loopSlot);
                            break;
                        }
                        case 11: {
                            // Field 10 starts at 1, so the frames count up. At frame 10 the active
                            // unit moves to fields 17 and 18, and once the frames have run back
                            // down to 0 it returns to state 0 with a 16 tick pause.
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.teleportFrames[teamPalette[loopTeam]]);
                            pingPongFrame(loopTeam, loopSlot);
                            try {
                                if (units[activeTeam][activeSlot][3] == 10) {
                                    units[activeTeam][activeSlot][0] = units[activeTeam][activeSlot][17];
                                    units[activeTeam][activeSlot][1] = units[activeTeam][activeSlot][18];
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (units[activeTeam][activeSlot][3] != 0) break;
                            units[activeTeam][activeSlot][9] = 0;
                            NovusCanvas.gameScene.cameraMode = 1;
                            NovusCanvas.inputState.delayTicks = 16;
                            NovusCanvas.gameScene.panToDelayed(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 16);
                            break;
                        }
                        case 12: {
                            // The backflip holds its last frame and ends once landing zeroes both
                            // velocities.
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.backflipFrames[teamPalette[loopTeam]]);
                            advanceFrameOnce(loopTeam, loopSlot);
                            if (units[loopTeam][loopSlot][5] != 0 || units[loopTeam][loopSlot][6] != 0) break;
                            units[loopTeam][loopSlot][9] = 0;
                            units[loopTeam][loopSlot][10] = 0;
                            break;
                        }
                        case 13: {
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.unusedFramesN[teamPalette[loopTeam]]);
                            // The first fire press records the position in 16.16 fixed point and
                            // starts the move. Each later tick adds moveDx and moveDy until
                            // findPath reports a collision, and the unit stops at the hit point.
                            if (NovusCanvas.gameScene.firePressed && !moving) {
                                moving = true;
                                posX = units[loopTeam][loopSlot][0] << 16;
                                posY = units[loopTeam][loopSlot][1] << 16;
                            }
                            if (!moving) break;
                            if (NovusCanvas.battleUnit.findPath(posX >> 16, posY >> 16, posX + moveDx >> 16, posY + moveDy >> 16)) {
                                units[loopTeam][loopSlot][0] = NovusCanvas.battleUnit.hitX;
                                units[loopTeam][loopSlot][1] = NovusCanvas.battleUnit.hitY;
                                moving = false;
                                units[loopTeam][loopSlot][9] = 0;
                                break;
                            }
                            posX += moveDx;
                            posY += moveDy;
                            units[loopTeam][loopSlot][0] = posX >> 16;
                            units[loopTeam][loopSlot][1] = posY >> 16;
                            break;
                        }
                        case 14: {
                            // Each tick the unit sinks 1 pixel and the keys move it 4, and two
                            // smoke particles appear near the old position. If findPath reports a
                            // collision between the old and new positions, the move is undone and
                            // the state ends with a 16 tick pause. After the deadline it ends with
                            // a 32 tick pause.
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.excavatorFrames[teamPalette[loopTeam]]);
                            savedX = units[loopTeam][loopSlot][0];
                            savedY = units[loopTeam][loopSlot][1];
                            ++units[loopTeam][loopSlot][1];
                            if (NovusCanvas.gameScene.upPressed) {
                                units[loopTeam][loopSlot][1] = units[loopTeam][loopSlot][1] - 4;
                            }
                            if (NovusCanvas.gameScene.downPressed) {
                                units[loopTeam][loopSlot][1] = units[loopTeam][loopSlot][1] + 4;
                            }
                            if (NovusCanvas.gameScene.leftPressed) {
                                units[loopTeam][loopSlot][0] = units[loopTeam][loopSlot][0] - 4;
                                units[loopTeam][loopSlot][2] = 1;
                            }
                            if (NovusCanvas.gameScene.rightPressed) {
                                units[loopTeam][loopSlot][0] = units[loopTeam][loopSlot][0] + 4;
                                units[loopTeam][loopSlot][2] = 0;
                            }
                            NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, savedX + (NovusCanvas.randomInt(8) - 4), savedY + NovusCanvas.randomInt(8), NovusCanvas.randomInt(4) - 2 << 15, 262144, 20, 0);
                            NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, savedX + (NovusCanvas.randomInt(8) - 4), savedY + NovusCanvas.randomInt(8), NovusCanvas.randomInt(4) - 2 << 15, 262144, 20, 0);
                            if (NovusCanvas.battleUnit.findPath(savedX, savedY, units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1])) {
                                units[loopTeam][loopSlot][0] = savedX;
                                units[loopTeam][loopSlot][1] = savedY;
                                units[loopTeam][loopSlot][9] = 0;
                                NovusCanvas.gameScene.cameraMode = 1;
                                NovusCanvas.inputState.delayTicks = 16;
                                NovusCanvas.gameScene.panToDelayed(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 16);
                            }
                            if (System.currentTimeMillis() <= deadlineMillis) break;
                            units[loopTeam][loopSlot][0] = savedX;
                            units[loopTeam][loopSlot][1] = savedY;
                            units[loopTeam][loopSlot][9] = 0;
                            NovusCanvas.gameScene.cameraMode = 1;
                            NovusCanvas.inputState.delayTicks = 32;
                            NovusCanvas.gameScene.panToDelayed(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 32);
                            break;
                        }
                        case 15: {
                            // The frame is 0 until tick 8 and 1 after it. The knockback at tick 8
                            // uses the unit's facing as side and radius 24, and after tick 12
                            // battleUnit.blastAt runs at the unit and the state ends.
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.punchFrames[teamPalette[loopTeam]]);
                            ++chargeTicks;
                            if (chargeTicks == 8) {
                                knockBackNearby(units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1], units[loopTeam][loopSlot][2], 24);
                            }
                            if (chargeTicks > 8) {
                                units[loopTeam][loopSlot][3] = 1;
                            } else {
                                units[loopTeam][loopSlot][3] = 0;
                            }
                            if (chargeTicks > 12) {
                                units[loopTeam][loopSlot][9] = 0;
                                NovusCanvas.battleUnit.blastAt(units[loopTeam][loopSlot][0], units[loopTeam][loopSlot][1]);
                            }
                            break;
                        }
                        case 16: {
                            // Field 3 doubles as a counter here, so the fixed position advances
                            // every third tick. The move goes on only while findPath reports a
                            // collision on the segment 16 steps ahead. Each step calls
                            // GameScreen.explode with 10 at the new point and puts the unit 8
                            // below it. More than 96 steps, or any arrow key, ends the move with a
                            // 16 tick pause.
                            setUnitSprite(loopTeam, loopSlot, NovusCanvas.jetpackFrames[teamPalette[loopTeam]]);
                            ++units[loopTeam][loopSlot][3];
                            if (units[loopTeam][loopSlot][3] > 2) {
                                units[loopTeam][loopSlot][3] = 0;
                                fixedX = fixedX + shotVelX;
                                fixedY = fixedY + shotVelY;
                                if (!NovusCanvas.battleUnit.findPath(fixedX >> 16, fixedY >> 16, fixedX + (shotVelX << 4) >> 16, fixedY + (shotVelY << 4) >> 16)) {
                                    units[loopTeam][loopSlot][9] = 0;
                                } else {
                                    GameScreen.explode(fixedX >> 16, fixedY >> 16, 10);
                                    units[loopTeam][loopSlot][0] = fixedX >> 16;
                                    units[loopTeam][loopSlot][1] = (fixedY >> 16) + 8;
                                    travelCount = travelCount + 1;
                                }
                            }
                            if (travelCount > 96) {
                                units[loopTeam][loopSlot][9] = 0;
                                NovusCanvas.gameScene.cameraMode = 1;
                                delayTicks = 16;
                                NovusCanvas.gameScene.panToDelayed(units[activeTeam & 0xF][activeSlot & 0xF][0], units[activeTeam & 0xF][activeSlot & 0xF][1], 16);
                            }
                            if (!(NovusCanvas.gameScene.upPressed || NovusCanvas.gameScene.downPressed || NovusCanvas.gameScene.leftPressed || NovusCanvas.gameScene.rightPressed)) break;
                            units[loopTeam][loopSlot][9] = 0;
                            NovusCanvas.gameScene.cameraMode = 1;
                            delayTicks = 16;
                            NovusCanvas.gameScene.panToDelayed(units[activeTeam & 0xF][activeSlot & 0xF][0], units[activeTeam & 0xF][activeSlot & 0xF][1], 16);
                            break;
                        }
                        default:
                            break;
                    }
                    actionStage = 10;
                    // Negative health after the handler puts the unit in state 8 with no status
                    // effect. Health 0 is not negative, so a unit emptied by the effect phase is
                    // left to its death animation there.
                    if (units[loopTeam][loopSlot][4] < 0) {
                        units[loopTeam][loopSlot][9] = 8;
                        units[loopTeam][loopSlot][14] = -1;
                        units[loopTeam][loopSlot][15] = 0;
                        setUnitSprite(loopTeam, loopSlot, NovusCanvas.sfRipImageId);
                    }
                    // moveX and moveY are reset to the final position, so later readers see where
                    // the unit ended.
                    curX = units[loopTeam][loopSlot][0];
                    curY = units[loopTeam][loopSlot][1];
                    moveX = curX;
                    moveY = curY;
                    // After a jump or backflip, once horizontal velocity is 0 and fire is up, the
                    // move sprite is restored.
                    if (needsRealign && units[loopTeam][loopSlot][5] == 0 && !NovusCanvas.gameScene.firePressed) {
                        needsRealign = false;
                        setUnitSprite(loopTeam, loopSlot, NovusCanvas.moveFrames[teamPalette[loopTeam]]);
                    }
                    ++loopSlot;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // The unit that failed is skipped, so the loop moves on.
                    ++loopSlot;
                }
            }
            ++loopTeam;
        }
    }

    /**
     * Drives the computer's aim. Steps 0 and 1 hold upPressed, so the state 3 handler turns the aim
     * 32 per tick. Once the aim reaches or passes targetAngle, or stops changing at a clamp, it
     * snaps to the target and step 2 holds fire. Step 2 waits for power to come within 2 of
     * shotPower. Step 3 then clears every key, and releasing fire while charging launches the
     * shot.
     */
    public final void updateAimAngle() {
        switch (playerAction) {
            case 0: {
                // Step 0 only clears lastAngle and then, like step 1, carries on to the aim code
                // below.
                lastAngle = 0;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                NovusCanvas.gameScene.upPressed = false;
                NovusCanvas.gameScene.downPressed = false;
                NovusCanvas.gameScene.leftPressed = false;
                NovusCanvas.gameScene.rightPressed = false;
                NovusCanvas.gameScene.firePressed = true;
                // Power within 2 of the target counts as reached, so shotPower 85 accepts 83.
                // chargeTime is then set to exactly 85 and step 3 follows.
                if (chargeTime >= shotPower - 2) {
                    chargeTime = shotPower;
                    playerAction = 3;
                    return;
                }
                return;
            }
            case 3: {
                NovusCanvas.gameScene.upPressed = false;
                NovusCanvas.gameScene.downPressed = false;
                NovusCanvas.gameScene.leftPressed = false;
                NovusCanvas.gameScene.rightPressed = false;
                NovusCanvas.gameScene.firePressed = false;
                NovusCanvas.gameScene.actionPressed = false;
                NovusCanvas.gameScene.altPressed = false;
                playerAction = 0;
                return;
            }
            default:
                return;
        }
        // Only the up key is held, which turns the aim 32 per tick toward the unit's upper side.
        NovusCanvas.gameScene.upPressed = true;
        NovusCanvas.gameScene.downPressed = false;
        NovusCanvas.gameScene.leftPressed = false;
        NovusCanvas.gameScene.rightPressed = false;
        NovusCanvas.gameScene.firePressed = false;
        NovusCanvas.gameScene.actionPressed = false;
        NovusCanvas.gameScene.altPressed = false;
        // Facing is taken from the target: 1024 to 3072 inclusive faces 1.
        if (targetAngle >= 1024 && targetAngle <= 3072) {
            units[loopTeam][loopSlot][2] = 1;
        } else {
            units[loopTeam][loopSlot][2] = 0;
        }
        // With facing 0, holding up lowers the angle, so the target is passed once the aim is
        // below it. Facing 1 raises the angle, so it is passed once the aim is above.
        if (units[loopTeam][loopSlot][2] == 0) {
            if (aimAngle < targetAngle) {
                playerAction = 2;
                aimAngle = targetAngle;
            }
        } else if (aimAngle > targetAngle) {
            playerAction = 2;
            aimAngle = targetAngle;
        }
        // An aim that has not changed since the last call is stuck at a clamp, so it also snaps to
        // the target.
        if (lastAngle == aimAngle) {
            playerAction = 2;
            aimAngle = targetAngle;
        }
        lastAngle = aimAngle;
    }

    /**
     * Sets the end time seconds from now; seconds * 1000 is computed in int arithmetic before it
     * is added.
     */
    public final void startTimer(int seconds) {
        nowMillis = System.currentTimeMillis();
        lastMillis = nowMillis;
        endMillis = nowMillis + seconds * 1000;
        remainingMillis = endMillis - nowMillis;
    }

    public final void updateTimer() {
        nowMillis = System.currentTimeMillis();
        // a long gap since the last update counts as a pause and does not use up time
        if ((nowMillis - lastMillis) > pauseThresholdMillis) {
            endMillis += nowMillis - lastMillis;
        }
        // Example: with 10000 ms left, a 3000 ms gap pushes endMillis on by 3000, so 10000 ms
        // remain. A 500 ms gap is under the threshold and leaves 9500.
        remainingMillis = endMillis - nowMillis;
        lastMillis = nowMillis;
    }

    public final int getRemainingSeconds() {
        // Whole seconds, rounded toward 0, so 1999 ms gives 1.
        return (int)(remainingMillis / 1000L);
    }

    /**
     * The map is 512 by 256. Anything outside counts as empty, so ground scans treat the map
     * edge as open. Only a cell value of 0, which is terrain, gives true.
     */
    public final boolean isTerrain(int x, int y) {
        if (x > 511 || x < 0) {
            return false;
        }
        if (y > 255 || y < 0) {
            return false;
        }
        if (GameScreen.getPixel(x, y) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 after printing the exception when team or slot is out of range.
     */
    public final int getUnitX(int team, int slot) {
        try {
            return units[team][slot][0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public final int getUnitY(int team, int slot) {
        try {
            return units[team][slot][1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public final int getActiveX() {
        // The slot is masked with 0xF so it stays within the 16 slots.
        return units[activeTeam][activeSlot & 0xF][0];
    }

    public final int getActiveY() {
        return units[activeTeam][activeSlot & 0xF][1];
    }

    /**
     * Returns 0 when the indexes are out of range.
     */
    public final int getActiveWeapon() {
        try {
            return units[activeTeam][activeSlot][11];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets up a round: team and slot counts, every team's live count to slotCount, per-team
     * respawn values, and cursors at 0. advanceTurn moves a cursor before testing it, so a team's
     * first turn goes to slot 1, or to slot 0 when slotCount is 1.
     */
    public final void setupField(int teamCount, int slotCount, int respawn0, int respawn1, int respawn2, int respawn3) {
        charging = false;
        delayTicks = 0;
        this.teamCount = teamCount;
        this.slotCount = slotCount;
        teamLiveCount[0] = slotCount;
        teamLiveCount[1] = slotCount;
        teamLiveCount[2] = slotCount;
        teamLiveCount[3] = slotCount;
        teamRespawn[0] = respawn0;
        teamCursor[0] = 0;
        teamRespawn[1] = respawn1;
        teamCursor[1] = 0;
        teamRespawn[2] = respawn2;
        teamCursor[2] = 0;
        teamRespawn[3] = respawn3;
        teamCursor[3] = 0;
    }

    /**
     * Finds a unit other than (team, slot), with health 0 or more, whose box holds (x, y). The box
     * is strictly between 5 left and 5 right of the unit and between 20 above and 5 below, edges
     * excluded. Returns team << 8 plus slot, so team 1 slot 2 gives 258, or -1 when none is found.
     * boxTop is left at the found unit's box top for the caller.
     */
    public final int findUnitAt(int team, int slot, int x, int y) {
        hitTeam = 0;
        while (hitTeam < teamCount) {
            hitSlot = 0;
            while (hitSlot < slotCount) {
                if ((team != hitTeam || slot != hitSlot) && units[hitTeam][hitSlot][4] >= 0) {
                    boxLeft = units[hitTeam][hitSlot][0] - 5;
                    boxTop = units[hitTeam][hitSlot][1] - 20;
                    boxRight = units[hitTeam][hitSlot][0] + 5;
                    boxBottom = units[hitTeam][hitSlot][1] + 5;
                    if (x > boxLeft && x < boxRight && y > boxTop && y < boxBottom) {
                        return (hitTeam << 8) + hitSlot;
                    }
                }
                ++hitSlot;
            }
            ++hitTeam;
        }
        return -1;
    }

    /**
     * Advances only while the scene reports missionMode and the level controller is not active.
     */
    public final void onTurnStart() {
        if (NovusCanvas.gameScene.missionMode) {
            if (NovusCanvas.levelController.isActive()) {
                return;
            }
            advanceTurn();
        }
    }

    /**
     * Recounts units at 0 health or more in each team that is not defeated. With missionMode the
     * round always ends: allDead is set unless levelController.won, in which case the last team
     * with a unit is selected, along with the highest of its slots 0 to 3 above 0 health.
     * Otherwise one team left ends the round with that team selected, and none left sets allDead.
     * selectedSlot keeps its previous value when no slot 0 to 3 qualifies.
     */
    public final void prepareTurn() {
        teamLiveCount[0] = 0;
        teamLiveCount[1] = 0;
        teamLiveCount[2] = 0;
        teamLiveCount[3] = 0;
        liveTeamCount = 0;
        countSlot = 0;
        selectedTeam = -1;
        allDead = false;
        teamsExhausted = false;
        countTeam = 0;
        while (countTeam < teamCount) {
            if (!teamDefeated[countTeam]) {
                countSlot = 0;
                while (countSlot < slotCount) {
                    if (units[countTeam][countSlot][4] >= 0) {
                        teamLiveCount[countTeam] = teamLiveCount[countTeam] + 1;
                    }
                    ++countSlot;
                }
            }
            // A team counts as left when it has a unit with health 0 or more; defeated teams stay
            // at 0.
            if (teamLiveCount[countTeam] > 0) {
                ++liveTeamCount;
                lastLiveTeam = countTeam;
            }
            ++countTeam;
        }
        if (NovusCanvas.gameScene.missionMode) {
            if (NovusCanvas.levelController.isActive()) {
                // While the level controller is active, only the counts are updated.
                return;
            }
            teamsExhausted = true;
            allDead = true;
            if (NovusCanvas.levelController.won) {
                allDead = false;
                selectedTeam = lastLiveTeam;
                if (units[selectedTeam][0][4] > 0) {
                    selectedSlot = 0;
                }
                if (units[selectedTeam][1][4] > 0) {
                    selectedSlot = 1;
                }
                if (units[selectedTeam][2][4] > 0) {
                    selectedSlot = 2;
                }
                if (units[selectedTeam][3][4] > 0) {
                    selectedSlot = 3;
                    return;
                }
            }
        } else {
            if (liveTeamCount == 0) {
                allDead = true;
                teamsExhausted = true;
            }
            if (liveTeamCount == 1) {
                teamsExhausted = true;
                selectedTeam = lastLiveTeam;
                if (units[selectedTeam][0][4] > 0) { selectedSlot = 0; }
                if (units[selectedTeam][1][4] > 0) { selectedSlot = 1; }
                if (units[selectedTeam][2][4] > 0) { selectedSlot = 2; }
                if (units[selectedTeam][3][4] > 0) { selectedSlot = 3; }
            }
        }
    }

    /**
     * Puts every slot of a team in state 10 with a start frame from randomInt(4), so their win
     * animations run out of step. Exceptions are printed.
     */
    public final void setTeamWaiting(int team) {
        try {
            countTeam = team;
            countSlot = 0;
            while (countSlot < slotCount) {
                units[countTeam][countSlot][9] = 10;
                units[countTeam][countSlot][3] = NovusCanvas.randomInt(4);
                ++countSlot;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void idleTick() {
        NovusCanvas.randomInt(9);
    }

    /**
     * Ends the current turn: closes any weapon popup, resets power, puts the active unit back to
     * state 0 and enables input. It then drops a supply, hands the turn to the next living unit,
     * or shows the round result.
     */
    public final void advanceTurn() {
        if (NovusCanvas.battleUnit.isPopupOpen()) {
            NovusCanvas.battleUnit.openPopup(3);
        }
        NovusCanvas.gameScene.resetPower();
        units[activeTeam][activeSlot][9] = 0;
        inputEnabled = true;
        delayTicks = 0;
        charging = false;
        // Counting first lets a finished round skip the supply countdown.
        prepareTurn();

        if (!teamsExhausted && !NovusCanvas.gameScene.followingSupply) {
            // Example: turnsLeft starts at 2, so the third call goes below 0, refills it and drops
            // a supply. The return keeps the current team and unit.
            turnsLeft = turnsLeft - 1;
            if (turnsLeft < 0) {
                turnsLeft = 4 + NovusCanvas.randomInt(6);
                NovusCanvas.gameScene.dropSupply();
                return;
            }
        }

        // Wind is set to randomInt(200) - 100 each turn, and then the counts are taken again.
        NovusCanvas.gameScene.setWind(NovusCanvas.randomInt(200) - 100);
        prepareTurn();

        if (!teamsExhausted) {
            idleTicks = 0;
            idleRounds = 0;
            // pick the next team that is not defeated, then its next living unit
            while (activeTeam < teamCount) {
                activeTeam = activeTeam + 1;
                if (activeTeam >= teamCount) {
                    activeTeam = 0;
                }
                if (teamDefeated[activeTeam]) {
                    activeTeam = activeTeam + 1;
                    if (activeTeam >= teamCount) {
                        activeTeam = 0;
                    }
                }
                // The cursor also moves on and wraps, and the first unit above 0 health gets the
                // turn with weapon 2.
                while (teamCursor[activeTeam] < slotCount) {
                    teamCursor[activeTeam] = teamCursor[activeTeam] + 1;
                    if (teamCursor[activeTeam] >= slotCount) {
                        teamCursor[activeTeam] = 0;
                    }
                    if (units[activeTeam][teamCursor[activeTeam]][4] > 0) {
                        activeSlot = teamCursor[activeTeam];
                        units[activeTeam][activeSlot][11] = 2;
                        idleTick();
                        NovusCanvas.levelController.updateScore();
                        return;
                    }
                    // A team with no such unit keeps the cursor cycling. After every 100 failed
                    // checks the search moves to the next team, and more than 10 of those rounds
                    // end the game with allDead.
                    ++idleTicks;
                    if (idleTicks > 100) {
                        ++idleRounds;
                        idleTicks = 0;
                        if (idleRounds > 10) {
                            teamsExhausted = true;
                            allDead = true;
                            NovusCanvas.gameScene.showResult(allDead, selectedTeam, selectedSlot);
                            return;
                        }
                        break;
                    }
                }
            }
        } else {
            // Round over with a survivor. With missionMode, the waiting team is 0 when
            // levelController.won and 1 otherwise, and its lowest slot above 0 health is selected.
            // Without missionMode, the team chosen by prepareTurn waits.
            if (!allDead) {
                if (NovusCanvas.gameScene.missionMode) {
                    if (NovusCanvas.levelController.won) {
                        setTeamWaiting(0);
                        selectedTeam = 0;
                        if (units[0][0][4] > 0) {
                            selectedSlot = 0;
                        } else if (units[0][1][4] > 0) {
                            selectedSlot = 1;
                        } else if (units[0][2][4] > 0) {
                            selectedSlot = 2;
                        } else if (units[0][3][4] > 0) {
                            selectedSlot = 3;
                        }
                    } else {
                        setTeamWaiting(1);
                        selectedTeam = 1;
                        if (units[1][0][4] > 0) {
                            selectedSlot = 0;
                        } else if (units[1][1][4] > 0) {
                            selectedSlot = 1;
                        } else if (units[1][2][4] > 0) {
                            selectedSlot = 2;
                        } else if (units[1][3][4] > 0) {
                            selectedSlot = 3;
                        }
                    }
                } else {
                    setTeamWaiting(selectedTeam);
                }
            } else if (NovusCanvas.gameScene.missionMode) {
                if (NovusCanvas.levelController.won) {
                    setTeamWaiting(0);
                    selectedTeam = 0;
                    if (units[0][0][4] > 0) {
                        selectedSlot = 0;
                    } else if (units[0][1][4] > 0) {
                        selectedSlot = 1;
                    } else if (units[0][2][4] > 0) {
                        selectedSlot = 2;
                    } else if (units[0][3][4] > 0) {
                        selectedSlot = 3;
                    }
                } else {
                    setTeamWaiting(1);
                    selectedTeam = 1;
                    if (units[1][0][4] > 0) {
                        selectedSlot = 0;
                    } else if (units[1][1][4] > 0) {
                        selectedSlot = 1;
                    } else if (units[1][2][4] > 0) {
                        selectedSlot = 2;
                    } else if (units[1][3][4] > 0) {
                        selectedSlot = 3;
                    }
                }
            }
            // showResult receives the outcome and the chosen team and slot.
            NovusCanvas.gameScene.showResult(allDead, selectedTeam, selectedSlot);
        }
    }

    /**
     * Draws in two passes over each team's placed units. The first draws sprites, surrender flags
     * and the crosshair. The second draws the arrow, thought balloons, health numbers, the state
     * 14 countdown and pending damage on top.
     */
    public final void drawUnits() {
        drawTeam = 0;
        while (drawTeam < teamCount) {
            drawSlot = 0;
            while (drawSlot < unitCounts[drawTeam]) {
                if (teamDefeated[drawTeam]) {
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.surrenderFlagImageId, units[drawTeam][drawSlot][0], units[drawTeam][drawSlot][1] - 12, 0, 0);
                }
                if (aiming) {
                    // While aiming, units holding weapon 2 or 19 are drawn with 0 in place of
                    // their facing.
                    if (units[drawTeam][drawSlot][11] != 2 && units[drawTeam][drawSlot][11] != 19) {
                        NovusCanvas.assetLoader.drawSprite(units[drawTeam][drawSlot][7], units[drawTeam][drawSlot][0], units[drawTeam][drawSlot][1], units[drawTeam][drawSlot][3], units[drawTeam][drawSlot][2]);
                    } else {
                        NovusCanvas.assetLoader.drawSprite(units[drawTeam][drawSlot][7], units[drawTeam][drawSlot][0], units[drawTeam][drawSlot][1], units[drawTeam][drawSlot][3], 0);
                    }
                } else {
                    // State 13 draws six offset lines from 12 above the unit to (targetX,
                    // targetY), which together form a thick line.
                    if (units[drawTeam][drawSlot][9] == 13) {
                        NovusCanvas.assetLoader.drawLine(units[drawTeam][drawSlot][0] + 1, units[drawTeam][drawSlot][1] - 12, targetX + 1, targetY, 8404992);
                        NovusCanvas.assetLoader.drawLine(units[drawTeam][drawSlot][0] - 1, units[drawTeam][drawSlot][1] - 12, targetX - 1, targetY, 8404992);
                        NovusCanvas.assetLoader.drawLine(units[drawTeam][drawSlot][0], units[drawTeam][drawSlot][1] - 12 + 1, targetX, targetY + 1, 8404992);
                        NovusCanvas.assetLoader.drawLine(units[drawTeam][drawSlot][0], units[drawTeam][drawSlot][1] - 12 - 1, targetX, targetY - 1, 8404992);
                        NovusCanvas.assetLoader.drawLine(units[drawTeam][drawSlot][0] + 1, units[drawTeam][drawSlot][1] - 12 - 1, targetX + 1, targetY - 1, 8404992);
                        NovusCanvas.assetLoader.drawLine(units[drawTeam][drawSlot][0] - 1, units[drawTeam][drawSlot][1] - 12 + 1, targetX - 1, targetY + 1, 8404992);
                    }
                    NovusCanvas.assetLoader.drawSprite(units[drawTeam][drawSlot][7], units[drawTeam][drawSlot][0], units[drawTeam][drawSlot][1], units[drawTeam][drawSlot][3], units[drawTeam][drawSlot][2]);
                }
                ++drawSlot;
            }
            ++drawTeam;
        }
        if (aiming) {
            NovusCanvas.assetLoader.drawSprite(NovusCanvas.crosshairImageId, units[activeTeam][activeSlot & 0xF][0] + aimOffsetX, units[activeTeam][activeSlot & 0xF][1] + aimOffsetY, 0, 0);
        }
        drawTeam = 0;
        while (drawTeam < teamCount) {
            drawSlot = 0;
            while (drawSlot < unitCounts[drawTeam]) {
                if (drawTeam == activeTeam && activeSlot == drawSlot && flashFrames > 0) {
                    // The arrow bobs by (16 - flashFrames) & 7 pixels, a cycle of 8 frames, and
                    // flashFrames drops once per draw until it reaches 0.
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.arrowImageId, units[drawTeam][drawSlot][0], units[drawTeam][drawSlot][1] - 24 - (16 - flashFrames & 7), 0, 0);
                    labelColor = switch (drawTeam) {
                        case 0 -> NovusCanvas.indexOne;
                        case 1 -> NovusCanvas.indexTwo;
                        case 2 -> NovusCanvas.indexFour;
                        case 3 -> NovusCanvas.indexThree;
                        default -> labelColor;
                    };
                    --flashFrames;
                }
                if (units[drawTeam][drawSlot][14] > 0) {
                    // The balloon sits 26 to the side for facing 0 and 16 for facing 1. During its
                    // first 16 ticks it grows through frames 0 to 3, from timer >> 2. After that,
                    // frame 3 holds the icon chosen by the low 16 bits of field 15, moved 4
                    // further for orientations 1 and 2.
                    labelOffset = units[drawTeam][drawSlot][2] == 0 ? 26 : 16;
                    if (units[drawTeam][drawSlot][14] < 16) {
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.thoughtBalloonImageId, units[drawTeam][drawSlot][0] + labelOffset, units[drawTeam][drawSlot][1] - 16, units[drawTeam][drawSlot][14] >> 2, 0);
                    } else {
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.thoughtBalloonImageId, units[drawTeam][drawSlot][0] + labelOffset, units[drawTeam][drawSlot][1] - 16, 3, 0);
                        switch (GameScreen.orientation) {
                            case 0 -> {
                                NovusCanvas.assetLoader.drawSprite(NovusCanvas.thoughtIconsImageId, units[drawTeam][drawSlot][0] + labelOffset, units[drawTeam][drawSlot][1] - 25, units[drawTeam][drawSlot][15] & 0xFFFF, 0);
                            }
                            case 1, 2 -> {
                                NovusCanvas.assetLoader.drawSprite(NovusCanvas.thoughtIconsImageId, units[drawTeam][drawSlot][0] + labelOffset + 4, units[drawTeam][drawSlot][1] - 25, units[drawTeam][drawSlot][15] & 0xFFFF, 0);
                            }
                            default -> {
                            }
                        }
                    }
                }
                labelColor = switch (drawTeam) {
                    case 0  -> NovusCanvas.indexOne;
                    case 1  -> NovusCanvas.indexTwo;
                    case 2  -> NovusCanvas.indexFour;
                    case 3  -> NovusCanvas.indexThree;
                    default -> labelColor;
                };
                // Shows the seconds left before the state 14 deadline.
                if (units[drawTeam][drawSlot][9] == 14) {
                    NovusCanvas.assetLoader.drawIcon((int) ((deadlineMillis - System.currentTimeMillis()) / 1000L), units[drawTeam][drawSlot][0] + 16, units[drawTeam][drawSlot][1] - 8, NovusCanvas.indexOne);
                }
                // Health is shown only for slots with health 0 or more.
                if (units[drawTeam][drawSlot][4] >= 0) {
                    NovusCanvas.assetLoader.drawIcon(units[drawTeam][drawSlot][4], units[drawTeam][drawSlot][0], units[drawTeam][drawSlot][1] - 24, labelColor);
                }
                if (units[drawTeam][drawSlot][12] > 0) {
                    // Pending damage rises as its timer runs out: at 16 it is drawn at the unit's
                    // y, and at 1 it is drawn 45 above.
                    NovusCanvas.assetLoader.drawIcon(units[drawTeam][drawSlot][13], units[drawTeam][drawSlot][0], units[drawTeam][drawSlot][1] - (48 - units[drawTeam][drawSlot][12] * 3), NovusCanvas.indexFour);
                }
                ++drawSlot;
            }
            ++drawTeam;
        }
    }

    /**
     * Reads units from NovusCanvas.inputState, not this object's own array. Finds the closest unit
     * of another team with health 0 or more that is strictly farther than minDistSq (squared), and
     * stores only its x in nearestX. The start value 511² + 255², 326146, is the largest squared
     * distance on the 512 by 256 map.
     */
    public final boolean findNearestOtherUnit(int x, int y, int team, int minDistSq) {
        bestDistSq = 511 * 511 + 255 * 255;
        foundTarget = false;
        try {
            otherTeam = 0;
            while (otherTeam < NovusCanvas.inputState.teamCount) {
                if (otherTeam != team) {
                    otherSlot = 0;
                    while (otherSlot < NovusCanvas.inputState.slotCount) {
                        if (NovusCanvas.inputState.units[otherTeam][otherSlot][4] < 0) {
                            ++otherSlot;
                            continue;
                        }
                        dx = x - NovusCanvas.inputState.units[otherTeam][otherSlot][0];
                        dy = y - NovusCanvas.inputState.units[otherTeam][otherSlot][1];
                        distSquared = dx * dx + dy * dy;
                        // Example: with minDistSq 10, a unit 3 across and 1 down (10) is ignored,
                        // and one 3 across and 2 down (13) can be picked.
                        if (distSquared < bestDistSq && distSquared > minDistSq) {
                            bestDistSq = distSquared;
                            foundTarget = true;
                            nearestX = NovusCanvas.inputState.units[otherTeam][otherSlot][0];
                        }
                        ++otherSlot;
                    }
                }
                ++otherTeam;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return foundTarget;
    }

    /**
     * Also reads units from NovusCanvas.inputState. limitSq is a squared distance. Returns true
     * only when strictly more units of other teams than of team lie within it, counting the
     * shooter itself if it is close. One enemy against none is true; two against two is false.
     * Units with negative health are ignored.
     */
    public final boolean outnumbersNearby(int x, int y, int team, int limitSq) {
        foundTarget = false;
        nearbySelfCount = 0;
        nearbyOtherCount = 0;
        try {
            otherTeam = 0;
            while (otherTeam < NovusCanvas.inputState.teamCount) {
                if (otherTeam != team) {
                    otherSlot = 0;
                    while (otherSlot < NovusCanvas.inputState.slotCount) {
                        if (NovusCanvas.inputState.units[otherTeam][otherSlot][4] < 0) {
                            ++otherSlot;
                            continue;
                        }
                        dx = x - NovusCanvas.inputState.units[otherTeam][otherSlot][0];
                        dy = y - NovusCanvas.inputState.units[otherTeam][otherSlot][1];
                        distSquared = dx * dx + dy * dy;
                        // The limit is strict: a unit at exactly limitSq is not counted.
                        if (distSquared < limitSq) {
                            foundTarget = true;
                            ++nearbyOtherCount;
                        }
                        ++otherSlot;
                    }
                } else {
                    otherSlot = 0;
                    while (otherSlot < NovusCanvas.inputState.slotCount) {
                        if (NovusCanvas.inputState.units[otherTeam][otherSlot][4] < 0) {
                            ++otherSlot;
                            continue;
                        }
                        dx = x - NovusCanvas.inputState.units[otherTeam][otherSlot][0];
                        dy = y - NovusCanvas.inputState.units[otherTeam][otherSlot][1];
                        distSquared = dx * dx + dy * dy;
                        if (distSquared < limitSq) {
                            ++nearbySelfCount;
                        }
                        ++otherSlot;
                    }
                }
                ++otherTeam;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (nearbyOtherCount > nearbySelfCount) {
            return foundTarget;
        }
        return false;
    }
}
