/*
 * Runs one projectile shot at a time, and the weapon-picking popup. launch sets the weapon kind,
 * the 16.16 position and the velocity, or acts on the spot for a few weapon ids. step then moves
 * the shot each frame under gravity, and wind for some kinds, and sweeps its path with findPath,
 * which reads the terrain bitmap through isTerrain and leaves its answer in hitX/hitY. A shot ends
 * in explode, puff, blastAt, delayedBlast or pullUnitTo, which pass damage, camera and effects on
 * to the NovusCanvas subsystems. With simulating set, explode, blastAt and delayedBlast only
 * record simResultX/simResultY and simHit, so simulateShot can predict a landing point through the
 * same code. The popup runs through openPopup, updatePopup each frame and drawPopup, and it shares
 * the static ammo table with launch.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit {

    // Projectile state; fixedX/fixedY and the velocities are 16.16 fixed-point.
    int posX;
    /**
     * Pixel position, taken from fixedX/fixedY by a 16-bit right shift after each integration;
     * draw, the blast calls and getPosX/getPosY all use it.
     */
    int posY;
    int velX;
    int velY;
    /**
     * step subtracts this from velY, so each frame adds 65536 to velY, one more pixel per frame of
     * downward speed, since y grows toward the floor at row 255.
     */
    static int gravity = -65536; // Gravity acceleration in fixed-point (-1.0).
    int fixedX;
    int fixedY;
    /**
     * Pixel position from before this frame's move; findPath sweeps from here to posX/posY, and
     * the bouncing kinds snap back to it when the sweep touches terrain.
     */
    int prevX;
    int prevY;

    // Projectile type and animation.
    int kind;
    /**
     * Sprite frame of the weapon in kind: most kinds wrap it at 16, kind 7 at 6, and kinds 2 and
     * 19 derive it from the heading each frame.
     */
    int frame;
    /**
     * Sprite facing; step resets it to 0 every frame, and only kind 7 sets it to 1, while velX is
     * positive.
     */
    int dir;

    // Timing and lifecycle.
    int timer;

    // Splitting projectile fragments.
    boolean split = false;
    /**
     * Four fragments for kind 8, eight ints each: 16.16 x and y in [0] and [1], 16.16 velocity in
     * [2] and [3], a life marker in [4] (60 live, -1 gone), a frame in [5], and the previous x and
     * y in [6] and [7] for the sweep.
     */
    int[][] fragments = new int[4][8];
    int fragIndex;
    /**
     * Cleared on every split frame and set by any fragment whose marker is positive; if it stays
     * false, the split shot is over.
     */
    boolean anyFragAlive;
    /**
     * Point where kind 8 burst; the main body is pinned here while its fragments fly, and it
     * becomes the result in simulation.
     */
    int lastX;
    int lastY;

    // Spawn point and stuck position.
    int originX;
    /**
     * Spawn point of the shot; kind 18 draws its line from here to the current position.
     */
    int originY;
    /**
     * Set when kind 6, 20 or 22 lands; from then on step keeps posX/posY at stuckX/stuckY and only
     * polls delayedBlast.
     */
    boolean stuck = false;
    int stuckX;
    int stuckY;

    // Falling drops (kind 5).
    int[][] drops = new int[5][5];
    /**
     * Each drops row holds x and y in pixels in [0] and [1], the fall speed in pixels per frame in
     * [3], and in [4] a frame from 0 to 2, or -1 once the drop has landed.
     */
    int dropIndex;
    /**
     * Set at the start of each kind 5 step and cleared by any drop still falling, so it is true
     * only on a step where no drop was live.
     */
    boolean allDropsDone;

    // Bounce handling.
    boolean hitHoriz;
    /**
     * Results of the single-axis probes, which pick the velocity components to reverse after a
     * bounce.
     */
    boolean hitVert;
    /**
     * The attempted pixel move of this frame; it lets the x part and the y part be probed on their
     * own from prevX/prevY.
     */
    int deltaX;
    int deltaY;

    // Launch power.
    int scale;

    // Tile column and row touched by kind 13.
    int tileX;
    /**
     * Tile corner for weapon 13: tileX is the left edge of a 32-pixel tile, and tileY is the tile
     * top plus 12.
     */
    int tileY;

    // Blast radius of the current kind.
    int radius;

    // Line-walking scratch variables.
    int lineX;
    /**
     * Scratch for the diagonal walk in findPath: the 16.16 interpolated coordinate, its value at
     * the last whole-pixel change, the stepped coordinate, the direction steps, the 16.16 slope
     * and two loop counters.
     */
    int lineXPrev;
    int lineY;
    int lineYPrev;
    int lineCur;
    int lineCurX;
    int dirStepX;
    int dirStep;
    int slope;
    int iter;
    int steps;

    // Path-collision scratch.
    int lastFreeX;
    /**
     * Last open point met on the current sweep while the start is open; an open-to-terrain hit
     * returns it, so the reported point lies just before the terrain.
     */
    int lastFreeY;

    // Recovery search range.
    int scanXIdx;
    int scanYIdx;
    /**
     * The recovery scans test offsets 0 to 47 in each direction; a distance still equal to 48
     * means no open cell was found that way.
     */
    int searchRange = 48;
    int distUp;
    int distDown;
    int distLeft;
    int distRight;

    // Flags recording which branch of findPath ran.
    int blockFlags = 0;
    /**
     * Point found by the last findPath that returned true. step, explode and the stuck logic read
     * it, so it must be used before the next findPath call overwrites it.
     */
    public int hitX;
    public int hitY;

    // Aim-block detection.
    boolean aimBlocked;
    /**
     * Path deltas of the current findPath call; their signs, and which one is larger, choose the
     * walk branch.
     */
    int dxAim;
    int dyAim;
    /**
     * Holds isTerrain() of the start point, so it is true when the start is in terrain.
     */
    boolean startBlocked;

    // Trajectory simulation.
    public boolean simulating = false;
    /**
     * While simulating is true, explode, blastAt and delayedBlast only record
     * simResultX/simResultY and set simHit. hitsObstacle and puff do nothing, smoke is skipped,
     * and findPath skips its recovery scans. simDone is set when the shot leaves the bounds.
     */
    public boolean simDone = false;
    public boolean simHit = false;
    public int simResultX;
    public int simResultY;
    /**
     * Step counter of simulateShot; more than 500 steps end the run with no hit.
     */
    int simSteps = 0;

    // ===== Weapon selection popup =====
    static int popupState = 0; // 0=closed, 1=opening, 2=open, 3=closing.
    /**
     * Reset to 2 by openPopup and changed only by a confirmed pick, so it tells the closing code
     * whether a real choice was made.
     */
    int popupChoice = 0; // Last selected weapon.
    static boolean popupReady = false; // One-shot: true when the player selects a weapon.
    /**
     * While opening, this starts at 32 and shrinks by 1 per frame to a minimum of 4; while
     * closing, it starts at 16 or 8 and grows by 1 per frame.
     */
    int animStep; // Slide speed in pixels per frame.
    int popupX; // Current animated X (top-left of grid).
    int popupY; // Current animated Y (top-left of grid).
    /**
     * Edge detection for the popup keys, shared statically: holding a key only records the press,
     * and the cursor moves on the frame the key is let go, so a held key moves it once.
     */
    static boolean upPressSeen = false;
    static boolean downPressSeen = false;
    static boolean leftPressSeen = false;
    static boolean rightPressSeen = false;
    static boolean firePressSeen = false;
    static boolean upReleased = false;
    static boolean downReleased = false;
    static boolean leftReleased = false;
    static boolean rightReleased = false;
    static boolean fireReleased = false;

    // ===== Weapon icon grid (gameplay data) =====
    int grey = 128;
    /**
     * Cell side in pixels; the grid pitch is cellSize + 2, so each cell takes 22 pixels.
     */
    int cellSize = 20;
    /**
     * Cursor cell in the popup; both values wrap within 0 to 3.
     */
    int selCol;
    int selRow;
    /**
     * Drawing state of the current cell: 0 grey, 1 normal, 2 selected.
     */
    int cellState;
    /**
     * Read as WEAPON_GRID[col][row], so each inner array is one column: WEAPON_GRID[0][2] = 14
     * sits in column 0, row 2. No entry is 0, so drawGrid starts every cell as a normal cell.
     */
    static int[][] WEAPON_GRID = {{2, 1, 14, 13}, {5, 3, 7, 4}, {6, 12, 8, 16}, {15, 9, 11, 17}};
    /**
     * Ammo per team and weapon id, read as ammo[team][id][0]; 0 means none. A negative count never
     * reaches 0 through the decrements, so such a weapon stays selectable, and its count is not
     * drawn.
     */
    static int[][][] ammo = new int[4][25][1];
    /**
     * Set when the popup closes on weapon 5, 9, 11 or 13, together with selectedWeapon and camera
     * mode 0.
     */
    public static boolean menuRequested = false;
    /**
     * Target point; weapon 9 teleports the active unit here.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Set to 2 when the popup opens, and to the closing choice for weapons 5, 9, 11 and 13.
     */
    public static int selectedWeapon; // Weapon chosen from the popup.
    /**
     * Help text id for each weapon, read at index weaponId - 1, so the 17 entries cover ids 1 to
     * 17.
     */
    public static int[] weaponHelpTextIds = {77, 75, 78, 95, 88, 91, 81, 92, 84, 96, 87, 83, 93, 94, 118, 98, 85};
    // ===== Projectile slots =====
    int[][] slots = new int[16][4];
    int slotIndex;

    /**
     * Loop counters and cell corner of drawGrid, kept as fields.
     */
    int col;
    int row;
    int cellX;
    int cellY;

    static {
        int[] presetWeapons = {2, 8, 1, 11, 22, 2, 7};
    }

    /**
     * Sets column 2 of all 16 slots to -1, then creates six particle emitters and keeps five of
     * their handles in GameScreen statics. The particlesCreated flag makes the emitter step run
     * once per game scene, so a later call does not add duplicate emitters.
     */
    public final void loadSprites() {
        // Clear all projectile slots.
        slotIndex = 0;
        while (slotIndex < slots.length) {
            slots[slotIndex][2] = -1;
            slotIndex++;
        }

        // The flag is set only after all six emitters exist, and step and launch spawn smoke
        // through GameScreen.smokeParticle, so this must run before the first shot.
        if (!NovusCanvas.gameScene.particlesCreated) {
            NovusCanvas.particleSystem.addEmitter(7, 0, 8, 3, 142, 115, 93, 106, 87, 70, 20);
            GameScreen.blueSpark = NovusCanvas.particleSystem.addEmitter(7, 0, 8, 3, 100, 100, 255, 50, 50, 175, 20);
            GameScreen.yellowSpark = NovusCanvas.particleSystem.addEmitter(7, 0, 8, 3, 255, 255, 0, 150, 150, 0, 20);
            GameScreen.redSpark = NovusCanvas.particleSystem.addEmitter(7, 0, 8, 3, 255, 60, 60, 100, 30, 30, 20);
            GameScreen.smokeParticle = NovusCanvas.particleSystem.addEmitter(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 20);
            GameScreen.dustParticle = NovusCanvas.particleSystem.addEmitter(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 80);
            NovusCanvas.gameScene.particlesCreated = true;
        }
    }

    /**
     * Starts a shot of weaponId from (spawnX, spawnY). angle indexes GameScreen.cosTable/sinTable, and
     * power scales the launch speed. In simulation the frozen check, the instant weapons and the
     * ammo decrement are all skipped, and only the physics state is set.
     */
    public final void launch(int weaponId, int spawnX, int spawnY, int angle, int power) {
        originX = spawnX;
        originY = spawnY;
        NovusCanvas.key5Held = false;
        aimBlocked = false;

        // The instant weapons below return before the physics reset, so after one of them kind,
        // position and velocity still hold the last projectile's values.
        if (!simulating) {
            // While GameScreen.reservedFlag is set, a real launch does nothing, and no ammo is
            // used.
            if (GameScreen.reservedFlag) {
                return;
            }
            // Kinds 12, 14, 13, 9 and 17 act at once instead of launching a projectile.
            if (weaponId == 12) {
                // Weapon 12 starts a timed move of the active unit and uses one ammo; no
                // projectile is created.
                NovusCanvas.gameScene.cameraMode = 1;
                NovusCanvas.inputState.beginTimedMove();
                // Only a nonzero count is lowered, so 0 stays 0 and a negative count keeps falling
                // without reaching 0.
                if (ammo[NovusCanvas.inputState.activeTeam][weaponId][0] != 0) {
                    ammo[NovusCanvas.inputState.activeTeam][weaponId][0]--;
                }
                return;
            }
            // Weapon 14 passes the plain table direction, with no power factor, to fireActiveUnit.
            if (weaponId == 14) {
                NovusCanvas.gameScene.cameraMode = 1;
                velX = GameScreen.cosTable[angle];
                velY = GameScreen.sinTable[angle];
                NovusCanvas.inputState.fireActiveUnit(velX, velY);
                if (ammo[NovusCanvas.inputState.activeTeam][weaponId][0] != 0) {
                    ammo[NovusCanvas.inputState.activeTeam][weaponId][0]--;
                }
                return;
            }
            // Weapon 13 works on the 32-pixel tile under the target: x >> 5 and y >> 5 pick the
            // tile, and it acts only when bits 8 to 11 of that tile in layer 1 are 0. Ammo is used
            // only when it acts.
            if (weaponId == 13) {
                try {
                    if ((GameScreen.tileMap[1][NovusCanvas.assetLoader.getTargetX() >> 5][NovusCanvas.assetLoader.getTargetY() >> 5] >> 8 & 15) == 0) {
                        // Marks the tile in layer 3 and fills a band eight rows deep across it.
                        // Example: target (70, 100) gives tile (2, 3), tileX 64 and tileY 96 + 12
                        // = 108, so rows 108 to 115 from x 64 to 96 go to fillSpan.
                        GameScreen.tileMap[3][NovusCanvas.assetLoader.getTargetX() >> 5][NovusCanvas.assetLoader.getTargetY() >> 5] = 1;
                        // ANDing with -32 clears the low five bits, which gives the tile's left or
                        // top edge.
                        tileX = NovusCanvas.assetLoader.getTargetX() & -32;
                        tileY = (NovusCanvas.assetLoader.getTargetY() & -32) + 12;
                        GameScreen.fillSpan(tileX, tileX + 32, tileY);
                        GameScreen.fillSpan(tileX, tileX + 32, tileY + 1);
                        GameScreen.fillSpan(tileX, tileX + 32, tileY + 2);
                        GameScreen.fillSpan(tileX, tileX + 32, tileY + 3);
                        GameScreen.fillSpan(tileX, tileX + 32, tileY + 4);
                        GameScreen.fillSpan(tileX, tileX + 32, tileY + 5);
                        GameScreen.fillSpan(tileX, tileX + 32, tileY + 6);
                        GameScreen.fillSpan(tileX, tileX + 32, tileY + 7);
                        // Field 11 of the active unit becomes 2, and both delayTicks and the
                        // camera pan use 16.
                        NovusCanvas.inputState.units[NovusCanvas.inputState.activeTeam][NovusCanvas.inputState.activeSlot][11] = 2;
                        NovusCanvas.gameScene.cameraMode = 1;
                        NovusCanvas.inputState.delayTicks = 16;
                        NovusCanvas.gameScene.panToDelayed(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 16);
                        if (ammo[NovusCanvas.inputState.activeTeam][weaponId][0] != 0) {
                            ammo[NovusCanvas.inputState.activeTeam][weaponId][0]--;
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            // Weapon 9 teleports the active unit to cursorX/cursorY.
            if (weaponId == 9) {
                NovusCanvas.gameScene.cameraMode = 1;
                NovusCanvas.inputState.beginTeleport(cursorX, cursorY);
                if (ammo[NovusCanvas.inputState.activeTeam][weaponId][0] != 0) {
                    ammo[NovusCanvas.inputState.activeTeam][weaponId][0]--;
                }
                return;
            }
            // Weapon 17 only calls blastAt at the spawn point, which sets the camera and a flash
            // but deals no damage; no ammo is taken here.
            if (weaponId == 17) {
                blastAt(spawnX, spawnY);
                return;
            }

            // Every projectile weapon uses one ammo before its flight starts.
            if (ammo[NovusCanvas.inputState.activeTeam][weaponId][0] != 0) {
                ammo[NovusCanvas.inputState.activeTeam][weaponId][0]--;
            }

            // kind is set only after the instant weapons, so it keeps naming a flying weapon for
            // step, draw and blastRadius.
            kind = weaponId;
        } else {
            // Simulation skips the reserved check, the instant weapons and the ammo, so ids 9, 12,
            // 13, 14 and 17 fall to the default case below as plain kinds.
            kind = weaponId;
        }

        // frame and split are reset for every shot, so a new kind 8 starts unsplit.
        frame = 0;

        // Reset state before initialising per-weapon physics.
        split = false;

        // Convert pixel position to 16.16 fixed-point.
        fixedX = spawnX << 16;
        // 16.16 fixed point: spawnX 100 becomes 100 << 16 = 6553600, and fixedX >> 16 gives 100
        // back.
        fixedY = spawnY << 16;
        scale = power;
        posX = spawnX;
        posY = spawnY;

        // Default lifetime; some kinds override it.
        timer = 80;

        // timer starts at 80 for every kind, and kind 7 raises it to 160; only the kinds whose
        // step counts it down use it.
        switch (kind) {
            case 1:
            case 2:
            case 6:
            case 8:
            case 10:
            case 19:
            case 20:
            case 21:
            case 22:
                // Velocity is power times the table value divided by 8. If a table entry were
                // 65536, power 8 would give 8 * 65536 >> 3 = 65536, one pixel per frame.
                velX = scale * GameScreen.cosTable[angle] >> 3;
                velY = scale * GameScreen.sinTable[angle] >> 3;
                stuck = false;
                return;

            // Kind 3 uses a fixed 500 instead of the power and gets no gravity in step, so it
            // flies straight; four smoke puffs mark its start.
            case 3:
                NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, spawnX + (NovusCanvas.randomInt(8) - 4), spawnY + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
                NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, spawnX + (NovusCanvas.randomInt(8) - 4), spawnY + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
                NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, spawnX + (NovusCanvas.randomInt(8) - 4), spawnY + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
                NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, spawnX + (NovusCanvas.randomInt(8) - 4), spawnY + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
                velX = 500 * GameScreen.cosTable[angle] >> 3;
                velY = 500 * GameScreen.sinTable[angle] >> 3;
                stuck = false;
                break;

            // Kind 5 does not move the projectile itself. Its drops start at spawnX - 32, -16, 0,
            // +16 and +32 (index << 4, minus 32), each up to randomInt(64) pixels above spawnY, at
            // rest and with a random frame.
            case 5:
                // Five drops spread across the target.
                velX = 0;
                velY = 0;
                dropIndex = 0;
                while (dropIndex < drops.length) {
                    drops[dropIndex][0] = spawnX + (dropIndex << 4) - 32;
                    drops[dropIndex][1] = spawnY - NovusCanvas.randomInt(64);
                    drops[dropIndex][2] = 0;
                    drops[dropIndex][3] = 0;
                    drops[dropIndex][4] = NovusCanvas.randomInt(3);
                    allDropsDone = false;
                    dropIndex++;
                }
                stuck = false;
                return;

            // Kind 7 ignores power; x uses >> 5 and y uses >> 3, so its horizontal speed is a
            // quarter of what the same table value gives vertically.
            case 7:
                timer = 160;
                frame = 0;
                if (angle > 1024 && angle < 3072) {
                    velX = 150 * GameScreen.cosTable[angle] >> 5;
                    velY = 150 * GameScreen.sinTable[angle] >> 3;
                    return;
                }
                velX = 150 * GameScreen.cosTable[angle] >> 5;
                velY = 150 * GameScreen.sinTable[angle] >> 3;
                return;

            // Kind 11 starts at rest and falls under gravity.
            case 11:
                velX = 0;
                velY = 0;
                stuck = false;
                return;

            // Kind 18 uses a fixed power of 100 and gets no gravity in step, so its line runs
            // straight.
            case 18:
                velX = 100 * GameScreen.cosTable[angle] >> 3;
                velY = 100 * GameScreen.sinTable[angle] >> 3;
                stuck = false;
                return;

            // Any other kind keeps whatever velocity and stuck state the fields already hold.
            default:
                break;
        }
    }

    /**
     * True only for kinds 1, 6, 7, 8, 20, 21 and 22; every other kind, including the listed 2, 5,
     * 11 and 19, gives false.
     */
    public final boolean startsCountdown() {
        switch (kind) {
            case 1:
            case 6:
            case 7:
            case 8:
            case 20:
            case 21:
            case 22:
                return true;
            case 2:
            case 5:
            case 11:
            case 19:
                return false;
            default:
                return false;
        }
    }

    /**
     * The value goes as the radius to addExplosion and inputState.blastAt. Kind 6 is the largest
     * at 32, and any unlisted kind, 18 for one, gets 16.
     */
    public final int blastRadius(int weaponType) {
        // Blast radius per projectile kind.
        switch (weaponType) {
            case 1:
                return 24;
            case 2:
                return 24;
            case 3:
                return 16;
            case 5:
            case 11:
            case 19:
                return 12;
            case 6:
                return 32;
            case 7:
                return 16;
            case 8:
                return 12;
            case 20:
            case 22:
                return 24;
            case 21:
                return 24;
            default:
                return 16;
        }
    }

    /**
     * Called when kind 18 hooks terrain, instead of exploding: the active unit starts state 13
     * and is pulled toward the hit point by the current velocity, and the camera pans to it.
     */
    public final void pullUnitTo(int targetX, int targetY) {
        // Put the active unit into the pull state toward the given position.
        NovusCanvas.inputState.beginPull(targetX, targetY, velX, velY);
        // The pull takes velX/velY as they were at the moment of the hook, and delayTicks is left
        // as it was.
        NovusCanvas.gameScene.panToDelayed(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 16);
        NovusCanvas.gameScene.cameraMode = 1;
    }

    /**
     * Moves the shot one frame. Stuck kinds only poll their blast; the others save the old pixel
     * position, add gravity, integrate, check the bounds and then run their own kind's collision
     * and effects. simulateShot calls it in a loop until a result is recorded or the shot leaves
     * the bounds.
     */
    public final void step() {
        // Stuck projectiles wait at their stuck position for the delayed blast.
        if (kind == 22 || kind == 20 || kind == 6) {
            // Once stuck, kinds 6, 20 and 22 skip all physics and poll delayedBlast every frame at
            // the stored point.
            if (stuck) {
                delayedBlast(stuckX, stuckY);
                posX = stuckX;
                posY = stuckY;
                return;
            }
        }

        // Save the previous position *before* the physics update
        // so that collision detection can sweep the travel path.
        prevX = fixedX >> 16;
        // Taken before integration, so findPath can sweep the whole move of this frame.
        prevY = fixedY >> 16;

        // Kinds 18 and 3 ignore gravity.
        if (kind != 18 && kind != 3) {
            // Example: velY 0 becomes 65536, so the next move goes one pixel further down.
            velY -= gravity;
        }

        // Integrate velocity into position.
        fixedX += velX;
        // Position keeps its 16-bit fraction between frames; only the collision code works in
        // whole pixels.
        fixedY += velY;

        // Truncate from fixed-point for pixel-precision collision detection.
        posX = fixedX >> 16;
        posY = fixedY >> 16;

        // Out-of-bounds detection (projectile flew off-world).
        if (posX < -255 || posY < -255 || posX >= 768 || posY >= 248) {
            // Leaving x -255 to 767 or y -255 to 247 does not stop this frame, and the kind switch
            // below still runs. In simulation simDone ends the loop; in play, delayTicks becomes
            // 16 and the camera pans to the active unit.
            if (simulating) {
                simDone = true; // Trajectory simulation: abort once out of bounds.
            } else {
                NovusCanvas.gameScene.cameraMode = 1;
                NovusCanvas.inputState.delayTicks = 16;
                NovusCanvas.gameScene.panToDelayed(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 16);
            }
        }
        // ===== Per-weapon behaviour =====
        dir = 0;

        switch (kind) {
            case 1:
            case 21:
                // Bounce physics with wall reflection.
                if (findPath(prevX, prevY, posX, posY)) {
                    // The full move was swept first; only on a hit are the x part and the y part
                    // probed on their own, to choose which component to reverse.
                    deltaX = posX - prevX;
                    deltaY = posY - prevY;
                    hitHoriz = false;
                    hitVert = false;

                    // Test horizontal reflection.
                    if (findPath(prevX, prevY, prevX + deltaX, prevY)) {
                        // The reversed x speed is halved and given a jitter of (16 -
                        // randomInt(32)) << 10. Example: velX 131072 (2 px per frame) with a
                        // jitter of 0 becomes -65536.
                        velX = -(velX >> 1) + (16 - NovusCanvas.randomInt(32) << 10);
                        hitHoriz = true;
                    }

                    // Test vertical reflection.
                    if (findPath(prevX, prevY, prevX, prevY + deltaY)) {
                        velY = -(velY >> 1);
                        hitHoriz = true;
                    }

                    // Diagonal reflection (if no axis hit).
                    if (!hitHoriz && !hitVert) {
                        // A corner hit, where neither single-axis move touches terrain, reverses
                        // and halves both components.
                        velX = -(velX >> 1) + (16 - NovusCanvas.randomInt(32) << 10);
                        velY = -(velY >> 1);
                    }

                    // The shot returns to its last whole pixel before the contact and drops the
                    // fraction, so the next frame starts from the point it held before the
                    // contact.
                    posX = prevX;
                    posY = prevY;
                    fixedX = prevX << 16;
                    fixedY = prevY << 16;
                }

                // Spin the sprite when moving fast.
                if (Math.abs(velY) > 65536) {
                    // Above one pixel per frame of vertical speed, the frame steps through 0 to
                    // 15.
                    frame = frame + 1 & 15;
                }

                // Tick timer; explode when expired.
                if (!NovusCanvas.clearedThisFrame) {
                    // timer is not lowered on frames where NovusCanvas.clearedThisFrame is set, so
                    // those frames do not count toward the fuse.
                    timer--;
                }
                // From 80, the shot explodes on the 81st counted frame, when timer reaches -1.
                if (timer < 0) {
                    explode(posX, posY);
                    return;
                }
                break;

            case 2:
                // Drift sideways; the frame follows the heading.
                velX += NovusCanvas.gameScene.getWind() << 9;
                // Wind, getWind() << 9 in 16.16 units, is added to velX every frame. The heading
                // from atan2Fixed, plus 1152 and wrapped to 0 to 4095, is shifted right by 8 to
                // give a frame from 0 to 15; a heading of 0 gives (1152 & 4095) >> 8 = 4.
                frame = (1152 + SpriteRenderer.atan2Fixed(posX - prevX, posY - prevY) & 4095) >> 8;

                // A unit at the new position comes first: hitsObstacle has already exploded there
                // and returned true, so the terrain sweep is skipped. Otherwise a terrain hit
                // explodes at the last open point.
                if (!hitsObstacle(posX, posY) && findPath(prevX, prevY, posX, posY)) {
                    // Direct hit — explode at collision point.
                    explode(hitX, hitY);
                    return;
                }

                // Set by draw() for this position.
                if (aimBlocked) {
                    // There is no return after this blast, so the smoke below still spawns on that
                    // frame.
                    explode(posX, posY);
                }

                // Exhaust smoke trail (skip during simulation).
                if (!simulating) {
                    // The smoke starts around the previous point, so the trail lags one frame
                    // behind the shot.
                    NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, prevX + (NovusCanvas.randomInt(8) - 4), prevY + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
                    NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, prevX + (NovusCanvas.randomInt(8) - 4), prevY + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
                    NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, prevX + (NovusCanvas.randomInt(8) - 4), prevY + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
                    NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, prevX + (NovusCanvas.randomInt(8) - 4), prevY + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
                    return;
                }
                break;

            case 3:
                // Five parallel sweeps, then a blast at the previous position.
                if (findPath(prevX, prevY, posX, posY - 48)) {
                    // All five sweeps start at the previous point and end at the new point and at
                    // 48 and 16 pixels above and below it; each touch gives a 24-radius puff where
                    // that line met terrain.
                    puff(hitX, hitY);
                }
                if (findPath(prevX, prevY, posX, posY + 48)) {
                    puff(hitX, hitY);
                }
                if (findPath(prevX, prevY, posX, posY - 16)) {
                    puff(hitX, hitY);
                }
                if (findPath(prevX, prevY, posX, posY + 16)) {
                    puff(hitX, hitY);
                }
                if (findPath(prevX, prevY, posX, posY)) {
                    puff(hitX, hitY);
                }
                // blastAt runs on every step of this kind, so a simulation of kind 3 ends after
                // its first step.
                blastAt(prevX, prevY);
                return;

            case 5:
                // Each drop falls independently in its column.
                allDropsDone = true;

                // Each live drop advances its frame, leaves smoke, speeds up and falls by its
                // speed.
                dropIndex = 0;
                while (dropIndex < drops.length) {
                    // Live drops have a frame from 0 to 2; -1 marks a landed drop, which is
                    // skipped here and in draw.
                    if (drops[dropIndex][4] >= 0) {
                        allDropsDone = false;
                        drops[dropIndex][4] = drops[dropIndex][4] + 1;
                        if (drops[dropIndex][4] > 2) {
                            drops[dropIndex][4] = 0;
                        }
                        // Spawn a smoke trail during the descent.
                        NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, drops[dropIndex][0], drops[dropIndex][1], 0, 0, 20, 0);
                        // Fall speed grows by one pixel per frame; once it passes 12 +
                        // randomInt(2), it is set back to 12 + randomInt(4).
                        drops[dropIndex][3]++;
                        if (drops[dropIndex][3] > 12 + NovusCanvas.randomInt(2)) {
                            drops[dropIndex][3] = 12 + NovusCanvas.randomInt(4);
                        }
                        // posY and fixedY are pinned to each live drop's height before it moves,
                        // so the final blast height follows the last drop handled.
                        posY = drops[dropIndex][1];
                        fixedY = posY << 16;
                        drops[dropIndex][1] += drops[dropIndex][3];
                        // The sweep covers only this frame's fall, from the old height to the new
                        // one, in the drop's own column.
                        if (findPath(drops[dropIndex][0], drops[dropIndex][1] - drops[dropIndex][3], drops[dropIndex][0], drops[dropIndex][1])) {
                            // Drop hits ground — signal removal.
                            drops[dropIndex][4] = -1;
                            // A landed drop gives a 24-radius puff at its contact point; the
                            // others keep falling.
                            puff(hitX, hitY);
                        }
                    }
                    dropIndex++;
                }

                // All drops have landed.
                if (allDropsDone) {
                    // This runs only on a step where no drop was live at the start, so the blast
                    // comes one step after the last drop lands; posX is still the spawn column
                    // because velX stays 0.
                    blastAt(posX, posY);
                    return;
                }
                break;

            case 6:
                // Sticks where it lands and starts an effect.
                if (stuck) {
                    delayedBlast(hitX, hitY);
                    return;
                }
                // The frame spins through 0 to 15 while in flight.
                frame = frame + 1 & 15;
                // In play, a hit places a type 10 unit at the hit point and pins the shot there;
                // in simulation, the hit point becomes the result.
                if (findPath(prevX, prevY, posX, posY)) {
                    if (simulating) {
                        simResultX = hitX;
                        simResultY = hitY;
                        simHit = true;
                        return;
                    }
                    NovusCanvas.unitManager.placeNewUnit(10, hitX, hitY);
                    stuck = true;
                    stuckX = hitX;
                    stuckY = hitY;
                    return;
                }
                break;

            case 7:
                // Kind 7 is set to explode this frame while NovusCanvas.key5Held is true.
                if (NovusCanvas.key5Held) {
                    // launch clears NovusCanvas.key5Held, so the press that fired does not set
                    // this off at once; a later press sets the fuse to -1, and the timer check
                    // below explodes this frame.
                    timer = -1;
                }
                if (findPath(prevX, prevY, posX, posY)) {
                    deltaX = posX - prevX;
                    deltaY = posY - prevY;
                    hitHoriz = false;
                    hitVert = false;
                    if (findPath(prevX, prevY, prevX + deltaX, prevY)) {
                        // Unlike kinds 1 and 8, kind 7 keeps its full speed on a bounce.
                        velX = -velX;
                        hitHoriz = true;
                    }
                    if (findPath(prevX, prevY, prevX, prevY + deltaY)) {
                        velY = -velY;
                        hitVert = true;
                    }
                    if (!hitHoriz && !hitVert) {
                        velX = -velX;
                        velY = -velY;
                    }
                    posX = prevX;
                    posY = prevY;
                    fixedX = prevX << 16;
                    fixedY = prevY << 16;
                }
                // Touching a unit explodes at once, before the fuse runs out.
                if (hitsObstacle(posX, posY)) {
                    explode(posX, posY);
                    return;
                }
                // The walking frames cycle from 0 to 5.
                frame++;
                if (frame >= 6) {
                    frame = 0;
                }
                // Facing follows the sign of velX, so it flips on each horizontal bounce.
                if (velX > 0) {
                    dir = 1;
                } else {
                    dir = 0;
                }
                if (!NovusCanvas.clearedThisFrame) {
                    timer--;
                }
                if (timer < 0) {
                    explode(posX, posY);
                    return;
                }
                break;

            case 8:
                if (!split) {
                    if (findPath(prevX, prevY, posX, posY)) {
                        deltaX = posX - prevX;
                        deltaY = posY - prevY;
                        hitHoriz = false;
                        hitVert = false;

                        // Test horizontal reflection.
                        if (findPath(prevX, prevY, prevX + deltaX, prevY)) {
                            // The jitter is as for kind 1, but the speed is not halved here; the
                            // 75 percent damping below applies instead.
                            velX = -velX + (16 - NovusCanvas.randomInt(32) << 10);
                            hitHoriz = true;
                        }

                        // Test vertical reflection.
                        if (findPath(prevX, prevY, prevX, prevY + deltaY)) {
                            velY = -velY;
                            hitHoriz = true;
                        }

                        // Diagonal reflection (if neither axis hit).
                        if (!hitHoriz && !hitVert) {
                            velX = -velX + (16 - NovusCanvas.randomInt(32) << 10);
                            velY = -velY;
                        }

                        // Keep 75% of the velocity after a bounce.
                        velX = (velX >> 1) + (velX >> 2);
                        // Both components keep 75 percent, as a half plus a quarter: velY -262144
                        // gives -131072 + -65536 = -196608.
                        velY = (velY >> 1) + (velY >> 2);

                        posX = prevX;
                        posY = prevY;
                        fixedX = prevX << 16;
                        fixedY = prevY << 16;
                    }

                    // Spin when moving fast.
                    if (Math.abs(velY) > 65536) {
                        frame = frame + 1 & 15;
                    }

                    if (!NovusCanvas.clearedThisFrame) {
                        timer--;
                    }
                    // Timer expired: burst into fragments.
                    if (timer < 0 && !split) {
                        // On the frame the timer runs out, the body puffs, bursts into four
                        // fragments and records its point; the split branch below then runs on the
                        // same frame.
                        puff(posX, posY);
                        split = true;
                        spawnFragments(posX, posY);
                        lastX = posX;
                        lastY = posY;
                    }
                }
                // Each live fragment moves by its own 16.16 velocity, gains gravity and is swept
                // from its previous point. It is removed on touching terrain or on leaving x -256
                // to 767 or y -256 to 511; the marker is never counted down, so only these two
                // cases end a fragment.
                if (split) {
                    anyFragAlive = false;
                    fragIndex = 0;
                    while (fragIndex < fragments.length) {
                        if (fragments[fragIndex][4] > 0) {
                            anyFragAlive = true;
                            fragments[fragIndex][5] = fragments[fragIndex][5] + 1 & 15;
                            fragments[fragIndex][6] = fragments[fragIndex][0];
                            fragments[fragIndex][7] = fragments[fragIndex][1];
                            fragments[fragIndex][0] += fragments[fragIndex][2];
                            fragments[fragIndex][1] += fragments[fragIndex][3];
                            fragments[fragIndex][3] -= gravity;
                            if (findPath(fragments[fragIndex][6] >> 16, fragments[fragIndex][7] >> 16, fragments[fragIndex][0] >> 16,
                                    fragments[fragIndex][1] >> 16)) {
                                fragments[fragIndex][4] = -1;
                                // The puff is at the fragment's own new position, not at
                                // hitX/hitY.
                                puff(fragments[fragIndex][0] >> 16, fragments[fragIndex][1] >> 16);
                            }
                            if (fragments[fragIndex][0] >> 16 < -256 || fragments[fragIndex][1] >> 16 < -256
                                    || fragments[fragIndex][0] >> 16 >= 768 || fragments[fragIndex][1] >> 16 >= 512) {
                                fragments[fragIndex][4] = -1;
                            }
                        }
                        fragIndex++;
                    }
                    // When the last fragment is gone, simulation records the burst point; in play,
                    // delayTicks and the pan both use 32.
                    if (!anyFragAlive) {
                        if (simulating) {
                            simResultX = lastX;
                            simResultY = lastY;
                            simHit = true;
                        } else {
                            NovusCanvas.gameScene.cameraMode = 1;
                            NovusCanvas.inputState.delayTicks = 32;
                            NovusCanvas.gameScene.panToDelayed(posX, posY, 32);
                        }
                    }
                    // The body stays at the burst point with zero velocity on every split frame;
                    // the gravity added at the top of step is discarded here.
                    posX = lastX;
                    posY = lastY;
                    fixedX = lastX << 16;
                    fixedY = lastY << 16;
                    velX = 0;
                    velY = 0;
                    return;
                }
                break;

            case 11:
                // Holding any of keys 2, 8, 4 or 6 explodes at the current point; there is no
                // return, so the ground and floor checks still run.
                if (NovusCanvas.key2Held || NovusCanvas.key8Held || NovusCanvas.key4Held || NovusCanvas.key6Held) {
                    explode(posX, posY);
                }
                if (findPath(prevX, prevY, posX, posY)) {
                    puff(hitX, hitY);
                    // -786432 is -12 << 16, twelve pixels per frame upward.
                    velY = -786432; // Bounce back up after touching ground.
                }
                // When posY reaches 255, the sweep above has just taken its floor branch, so the
                // blast goes to hitX with hitY at 255.
                if (posY >= 255) {
                    blastAt(hitX, hitY);
                    return;
                }
                break;

            case 18:
                // A hook hit pulls the unit toward the hit point instead of exploding, and it
                // deals no damage.
                if (findPath(prevX, prevY, posX, posY)) {
                    pullUnitTo(hitX, hitY);
                    return;
                }
                break;

            case 19:
                velX += NovusCanvas.gameScene.getWind() << 9;
                frame = (1152 + SpriteRenderer.atan2Fixed(posX - prevX, posY - prevY) & 4095) >> 8;
                // The return value is not used; when a unit is at the point, hitsObstacle has
                // already exploded there, and the terrain sweep below still runs.
                hitsObstacle(posX, posY);
                if (findPath(prevX, prevY, posX, posY)) {
                    explode(hitX, hitY);
                    return;
                }
                break;

            case 20:
                if (stuck) {
                    delayedBlast(hitX, hitY);
                    return;
                }
                frame = frame + 1 & 15;
                if (findPath(prevX, prevY, posX, posY)) {
                    if (simulating) {
                        simResultX = hitX;
                        simResultY = hitY;
                        simHit = true;
                        return;
                    }
                    // Same flow as kind 6, but a type 6 unit is placed.
                    NovusCanvas.unitManager.placeNewUnit(6, hitX, hitY);
                    stuck = true;
                    stuckX = hitX;
                    stuckY = hitY;
                    return;
                }
                break;

            case 22:
                if (stuck) {
                    delayedBlast(hitX, hitY);
                    return;
                }
                // Free flight: advance animation frame.
                frame = frame + 1 & 15;
                if (findPath(prevX, prevY, posX, posY)) {
                    if (simulating) {
                        simResultX = hitX;
                        simResultY = hitY;
                        simHit = true;
                        return;
                    }
                    // A type 0 unit is placed, and the case then falls through to break.
                    NovusCanvas.unitManager.placeNewUnit(0, hitX, hitY);
                    stuck = true;
                    stuckX = hitX;
                    stuckY = hitY;
                }
                break;

            default:
                break;
        }

        return;
    }

    /**
     * Gives all four fragments a start point above the burst, an upward velocity with sideways
     * spread, a live marker and a random frame.
     */
    public final void spawnFragments(int centerX, int centerY) {
        // Eject 4 fragment sub-projectiles from the detonation point.
        fragIndex = 0;
        while (fragIndex < fragments.length) {
            // Fragment position (spread around impact point).
            fragments[fragIndex][0] = (NovusCanvas.randomInt(4) - 2 << 15) + (centerX << 16);
            // x is offset by (randomInt(4) - 2) << 15, in half pixels: 0 gives -65536, one pixel
            // left. The shift binds after the minus, so y is (centerY - 32 - randomInt(16)) << 16,
            // which puts the fragment 32 or more pixels above the burst.
            fragments[fragIndex][1] = centerY - (32 + NovusCanvas.randomInt(16)) << 16;

            // Fragment velocity (mostly upward with random spread).
            fragments[fragIndex][2] = 131072 - (NovusCanvas.randomInt(4) << 16);
            // 131072 is 2 << 16, so x speed is 2 minus randomInt(4) pixels per frame. y speed is
            // (randomInt(4) - 4) pixels minus 10 << 16; a randomInt of 0 gives -14 pixels per
            // frame, upward.
            fragments[fragIndex][3] = (NovusCanvas.randomInt(4) - 4 << 16) - 655360;

            // Alive marker and current frame.
            fragments[fragIndex][4] = 60;
            // 60 marks the fragment as live; step only tests that the marker is positive.
            fragments[fragIndex][5] = NovusCanvas.randomInt(16);

            // Previous position (used for collision sweep).
            fragments[fragIndex][6] = fragments[fragIndex][0];
            fragments[fragIndex][7] = fragments[fragIndex][1];
            fragIndex++;
        }
    }

    /**
     * In play, findUnitAt(-1, -1, px, py) looks for a unit at the point; a result of 0 or more
     * explodes there at once and returns true, so a caller must not explode again on true. In
     * simulation it always returns false, so simulated shots pass through units.
     */
    public final boolean hitsObstacle(int px, int py) {
        if (simulating) {
            return false;
        }
        if (NovusCanvas.inputState.findUnitAt(-1, -1, px, py) >= 0) {
            explode(px, py);
            return true;
        }
        return false;
    }

    /**
     * Returns true each frame after GameScreen.countdownEnd has passed. It can fire again until the
     * caller stops stepping.
     */
    public final boolean delayedBlast(int effectX, int effectY) {
        // Trigger a delayed blast once the delay timer expires.
        if (simulating) {
            // In simulation the point becomes the result and simHit ends the run, although the
            // method returns false.
            simResultX = effectX;
            simResultY = effectY;
            simHit = true;
            return false;
        }
        // Wait until the delay timer expires.
        if (GameScreen.countdownEnd < System.currentTimeMillis()) {
            // The check uses System.currentTimeMillis, so the wait is in wall-clock time, not
            // frames; step discards the return value.
            NovusCanvas.gameScene.cameraMode = 1;
            NovusCanvas.inputState.delayTicks = 32;
            NovusCanvas.gameScene.panToDelayed(effectX, effectY, 32);
            return true;
        }
        return false;
    }

    /**
     * Ends a shot without damage: it only sets the camera mode, delayTicks of 32, a pan to the
     * point and 128 flash frames. In simulation it records the point as the result instead.
     */
    public final void blastAt(int blastX, int blastY) {
        // Play a boom effect (without physical explosion).
        if (simulating) {
            simResultX = blastX;
            simResultY = blastY;
            simHit = true;
            return;
        }
        NovusCanvas.gameScene.cameraMode = 1;
        NovusCanvas.inputState.delayTicks = 32;
        NovusCanvas.gameScene.panToDelayed(blastX, blastY, 32);
        NovusCanvas.inputState.flashFrames = 128;
    }

    /**
     * Damage radius is blastRadius(kind), so this must run while kind still holds the exploding
     * weapon.
     */
    public final void explode(int blastX, int blastY) {
        if (simulating) {
            simResultX = blastX;
            simResultY = blastY;
            simHit = true;
            return;
        }
        // The same radius goes to addExplosion and to inputState.blastAt; kind 6, for example,
        // gives 32 for both.
        radius = blastRadius(kind);
        NovusCanvas.gameScene.addExplosion(blastX, blastY, radius);
        // The shake lasts 16 ticks for every kind, while delayTicks and the pan below use 32.
        NovusCanvas.assetLoader.setShakeTicks(16);
        NovusCanvas.inputState.blastAt(blastX, blastY, radius);
        NovusCanvas.gameScene.cameraMode = 1;
        NovusCanvas.inputState.delayTicks = 32;
        NovusCanvas.gameScene.panToDelayed(blastX, blastY, 32);
    }

    /**
     * Uses a fixed radius of 24 for every kind, with shake but no camera change. In simulation it
     * does nothing and records no result, so a puff never ends a simulation.
     */
    public final void puff(int blastX, int blastY) {
        // Small localized explosion.
        if (simulating) {
            return;
        }
        NovusCanvas.gameScene.addExplosion(blastX, blastY, 24);
        NovusCanvas.assetLoader.setShakeTicks(16);
        NovusCanvas.inputState.blastAt(blastX, blastY, 24);
    }

    /**
     * Walks from start toward end and returns true at the first cell whose free state differs from
     * the start cell's. The result goes in hitX/hitY. When the start is open, the result is the
     * last open cell before terrain. When the start is in terrain, it is the first cell of open
     * space. Any exception counts as a hit at the start point.
     */
    public final boolean findPath(int startX, int startY, int endX, int endY) {
        // Walk the straight line from (startX, startY) to (endX, endY) and
        // report the first point where the free/blocked state changes.
        // Uses 16.16 fixed-point for the interpolated axis.
        try {
            // blockFlags is rebuilt from 0 on each call.
            blockFlags = 0;
            // The start's state fixes what counts as a change for the whole walk: terrain for an
            // open start, open space for a start in terrain.
            startBlocked = isTerrain(startX, startY);
            if (!startBlocked) {
                lastFreeX = startX;
                lastFreeY = startY;
                blockFlags |= 1;
            }

            // Anything at or below row 255 counts as hitting the floor.
            if (startY >= 255) {
                // The floor test comes before the bounds guard, so any path that reaches row 255
                // hits, whatever its x. Example: start (100, 250) to end (102, 258) returns true
                // with the point (102, 255).
                hitX = startX;
                hitY = 255;
                return true;
            }
            if (endY >= 255) {
                hitX = endX;
                hitY = 255;
                return true;
            }

            // Out-of-bounds guard.
            if (startX < 0 || startX >= 511 || endX < 0 || endX >= 511 || startY < 0 || endY < 0) {
                // Both ends need x in 0 to 510 and y of at least 0, or the call reports no hit;
                // paths above the top or past the sides never collide here.
                return false;
            }

            // From here on both ends lie inside the map rows 0 to 254.
            dxAim = endX - startX;
            dyAim = endY - startY;

            // ---- Zero-length path (start == end) ----
            if (dxAim == 0 && dyAim == 0) {
                // With an open start, only the recheck in the else branch applies; with a start in
                // terrain, the neighbours and then the recovery scans are searched.
                blockFlags |= 2;
                // If the start cell is terrain, the 8 neighbours are tried in a fixed order: right,
                // left, down, up, then the diagonals. The first open one is the hit.
                if (startBlocked) {
                    if (!isTerrain(startX + 1, startY)) {
                        hitX = startX + 1;
                        hitY = startY;
                        return true;
                    }
                    if (!isTerrain(startX - 1, startY)) {
                        hitX = startX - 1;
                        hitY = startY;
                        return true;
                    }
                    if (!isTerrain(startX, startY + 1)) {
                        hitX = startX;
                        hitY = startY + 1;
                        return true;
                    }
                    if (!isTerrain(startX, startY - 1)) {
                        hitX = startX;
                        hitY = startY - 1;
                        return true;
                    }
                    if (!isTerrain(startX + 1, startY + 1)) {
                        hitX = startX + 1;
                        hitY = startY + 1;
                        return true;
                    }
                    if (!isTerrain(startX + 1, startY - 1)) {
                        hitX = startX + 1;
                        hitY = startY - 1;
                        return true;
                    }
                    if (!isTerrain(startX - 1, startY + 1)) {
                        hitX = startX - 1;
                        hitY = startY + 1;
                        return true;
                    }
                    if (!isTerrain(startX - 1, startY - 1)) {
                        hitX = startX - 1;
                        hitY = startY - 1;
                        return true;
                    }

                    // Recovery direction scan for zero-length path.
                    if (!simulating) {
                        // The four recovery scans look straight up, down, left and right for the
                        // nearest open cell within 48. Offset 0 is the start, which is terrain
                        // here, so any distance found is at least 1. Recovery does not run in
                        // simulation.
                        distUp = searchRange;
                        distDown = searchRange;
                        distLeft = searchRange;
                        distRight = searchRange;

                        // Scan up.
                        scanYIdx = 0;
                        while (scanYIdx < searchRange) {
                            if (!isTerrain(startX, startY - scanYIdx)) {
                                distUp = scanYIdx;
                                break;
                            }
                            scanYIdx++;
                        }
                        // Scan down.
                        scanYIdx = 0;
                        while (scanYIdx < searchRange) {
                            if (!isTerrain(startX, startY + scanYIdx)) {
                                distDown = scanYIdx;
                                break;
                            }
                            scanYIdx++;
                        }
                        // Scan left.
                        scanXIdx = 0;
                        while (scanXIdx < searchRange) {
                            if (!isTerrain(startX - scanXIdx, startY)) {
                                distLeft = scanXIdx;
                                break;
                            }
                            scanXIdx++;
                        }
                        // Scan right.
                        scanXIdx = 0;
                        while (scanXIdx < searchRange) {
                            if (!isTerrain(startX + scanXIdx, startY)) {
                                distRight = scanXIdx;
                                break;
                            }
                            scanXIdx++;
                        }

                        // If none of the four scans found open space, a longer scan goes up to 254
                        // rows; isTerrain calls any y below 0 open, so for most start rows this
                        // reaches open space above the map.
                        if (distUp == searchRange && distDown == searchRange && distLeft == searchRange && distRight == searchRange) {
                            scanYIdx = 0;
                            while (scanYIdx < 255) {
                                if (!isTerrain(startX, startY - scanYIdx)) {
                                    hitX = startX;
                                    hitY = startY - scanYIdx;
                                    return true;
                                }
                                scanYIdx++;
                            }
                            return false;
                        }

                        // Ties go to up first, then down, left and right. Example: up 5, down 5,
                        // left 3 and right 48 pick left, with hitX = startX - 3.
                        if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                            hitX = startX;
                            hitY = startY - distUp;
                            return true;
                        }
                        if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                            hitX = startX;
                            hitY = startY + distDown;
                            return true;
                        }
                        if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                            hitX = startX - distLeft;
                            hitY = startY;
                            return true;
                        }
                        if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                            hitX = startX + distRight;
                            hitY = startY;
                            return true;
                        }
                        return false;
                    }
                    return false;
                } else {
                    // This branch runs when the start cell is open. The result is true only if
                    // isTerrain now reports it terrain.
                    if (isTerrain(startX, startY)) {
                        hitX = startX;
                        hitY = startY;
                        return true;
                    }
                    return false;
                }
            } // end zero-length path

            // ---- Vertical path (dx == 0) ----
            if (dxAim == 0) {
                // Walks cells from startY toward endY, at most 200, and never tests endY itself;
                // that cell starts the next frame's sweep, where startBlocked covers it. Example:
                // start (50, 100) open, end (50, 110) and terrain at y 104; cells 100 to 103 are
                // open, so the hit is (50, 103).
                blockFlags |= 4;
                dirStep = dyAim > 0 ? 1 : -1;
                lineCur = startY;
                steps = 0;

                // The start cell is tested first, so with an open start lastFreeX/lastFreeY
                // already holds a valid point before any terrain is met.
                while (lineCur != endY && steps < 200) {
                    if (isTerrain(startX, lineCur) != (startBlocked ? true : false)) {
                        if (!startBlocked) {
                            // open → terrain: last open cell.
                            hitY = lastFreeY;
                            hitX = lastFreeX;
                            blockFlags |= 256;
                            return true;
                        } else {
                            // terrain → open: first open cell.
                            hitX = startX;
                            hitY = lineCur;
                            blockFlags |= 512;
                            return true;
                        }
                    }
                    if (!startBlocked) {
                        lastFreeX = startX;
                        lastFreeY = lineCur;
                    }
                    lineCur += dirStep;
                    steps++;
                }

                // Vertical recovery.
                if (!simulating && startBlocked) {
                    // A start in terrain with no open cell on the path falls back to the same
                    // four-way recovery as the zero-length case; an open start that meets no
                    // terrain returns false.
                    distUp = searchRange;
                    distDown = searchRange;
                    distLeft = searchRange;
                    distRight = searchRange;

                    scanYIdx = 0;
                    while (scanYIdx < searchRange) {
                        if (!isTerrain(startX, startY - scanYIdx)) {
                            distUp = scanYIdx;
                            break;
                        }
                        scanYIdx++;
                    }
                    scanYIdx = 0;
                    while (scanYIdx < searchRange) {
                        if (!isTerrain(startX, startY + scanYIdx)) {
                            distDown = scanYIdx;
                            break;
                        }
                        scanYIdx++;
                    }
                    scanXIdx = 0;
                    while (scanXIdx < searchRange) {
                        if (!isTerrain(startX - scanXIdx, startY)) {
                            distLeft = scanXIdx;
                            break;
                        }
                        scanXIdx++;
                    }
                    scanXIdx = 0;
                    while (scanXIdx < searchRange) {
                        if (!isTerrain(startX + scanXIdx, startY)) {
                            distRight = scanXIdx;
                            break;
                        }
                        scanXIdx++;
                    }

                    if (distUp == searchRange && distDown == searchRange && distLeft == searchRange && distRight == searchRange) {
                        scanYIdx = 0;
                        while (scanYIdx < 255) {
                            if (!isTerrain(startX, startY - scanYIdx)) {
                                hitX = startX;
                                hitY = startY - scanYIdx;
                                return true;
                            }
                            scanYIdx++;
                        }
                        return false;
                    }

                    if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                        hitX = startX;
                        hitY = startY - distUp;
                        return true;
                    }
                    if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                        hitX = startX;
                        hitY = startY + distDown;
                        return true;
                    }
                    if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                        hitX = startX - distLeft;
                        hitY = startY;
                        return true;
                    }
                    if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                        hitX = startX + distRight;
                        hitY = startY;
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }

            // ---- Horizontal path (dy == 0) ----
            if (dyAim == 0) {
                // The same walk along x: endX itself is never tested, at most 200 cells are
                // checked, and the recovery follows the vertical case.
                blockFlags |= 8;
                dirStepX = dxAim > 0 ? 1 : -1;
                lineCurX = startX;
                steps = 0;

                while (lineCurX != endX && steps < 200) {
                    if (isTerrain(lineCurX, startY) != (startBlocked ? true : false)) {
                        if (!startBlocked) {
                            // open → terrain: last open cell.
                            hitY = lastFreeY;
                            hitX = lastFreeX;
                            blockFlags |= 65536;
                            return true;
                        } else {
                            // terrain → open: first open cell.
                            hitX = lineCurX;
                            hitY = startY;
                            blockFlags |= 131072;
                            return true;
                        }
                    }
                    if (!startBlocked) {
                        lastFreeX = lineCurX;
                        lastFreeY = startY;
                    }
                    lineCurX += dirStepX;
                    steps++;
                }

                // Horizontal recovery.
                if (!simulating && startBlocked) {
                    distUp = searchRange;
                    distDown = searchRange;
                    distLeft = searchRange;
                    distRight = searchRange;

                    scanYIdx = 0;
                    while (scanYIdx < searchRange) {
                        if (!isTerrain(startX, startY - scanYIdx)) {
                            distUp = scanYIdx;
                            break;
                        }
                        scanYIdx++;
                    }
                    scanYIdx = 0;
                    while (scanYIdx < searchRange) {
                        if (!isTerrain(startX, startY + scanYIdx)) {
                            distDown = scanYIdx;
                            break;
                        }
                        scanYIdx++;
                    }
                    scanXIdx = 0;
                    while (scanXIdx < searchRange) {
                        if (!isTerrain(startX - scanXIdx, startY)) {
                            distLeft = scanXIdx;
                            break;
                        }
                        scanXIdx++;
                    }
                    scanXIdx = 0;
                    while (scanXIdx < searchRange) {
                        if (!isTerrain(startX + scanXIdx, startY)) {
                            distRight = scanXIdx;
                            break;
                        }
                        scanXIdx++;
                    }

                    if (distUp == searchRange && distDown == searchRange && distLeft == searchRange && distRight == searchRange) {
                        scanYIdx = 0;
                        while (scanYIdx < 255) {
                            if (!isTerrain(startX, startY - scanYIdx)) {
                                hitX = startX;
                                hitY = startY - scanYIdx;
                                return true;
                            }
                            scanYIdx++;
                        }
                        return false;
                    }

                    if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                        hitX = startX;
                        hitY = startY - distUp;
                        return true;
                    }
                    if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                        hitX = startX;
                        hitY = startY + distDown;
                        return true;
                    }
                    if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                        hitX = startX - distLeft;
                        hitY = startY;
                        return true;
                    }
                    if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                        hitX = startX + distRight;
                        hitY = startY;
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            }

            // ---- Diagonal path (dx != 0 && dy != 0) ----
            {
                // The longer axis is stepped one pixel at a time and the other is interpolated in
                // 16.16, so no row or column along the main axis is skipped.
                if (Math.abs(dyAim) > Math.abs(dxAim)) {
                    // Steep slope: step along Y, interpolate X.
                    blockFlags |= 16;
                    // Example: dx 3 and dy 10 give slope 196608 / 10 = 19660, about 0.3 pixel per
                    // row. For dy < 0 the division gives a negative value, which is negated, so
                    // slope keeps the sign of dx while y steps by -1.
                    slope = (dxAim << 16) / dyAim;
                    if (dyAim > 0) {
                        dirStep = 1;
                    } else {
                        dirStep = -1;
                        slope = -slope;
                    }

                    lineX = startX << 16;
                    lineXPrev = startX << 16;
                    lineCur = startY;

                    iter = 0;
                    steps = 0;
                    while (lineCur != endY && iter < 200) {
                        steps = 0;
                        // The inner loop walks rows while the whole-pixel x stays the same; when x
                        // crosses a pixel, the outer loop updates lineXPrev and resumes at the
                        // same row, so the walk covers every row up to endY. Each loop is capped
                        // at 200 passes.
                        while ((lineX >> 16) == (lineXPrev >> 16) && steps < 200 && lineCur != endY) {
                            if (isTerrain(lineX >> 16, lineCur) != (startBlocked ? true : false)) {
                                if (!startBlocked) {
                                    // open → terrain: last open cell.
                                    hitY = lastFreeY;
                                    hitX = lastFreeX;
                                    return true;
                                } else {
                                    // terrain → open: first open cell.
                                    hitX = lineX >> 16;
                                    hitY = lineCur;
                                    return true;
                                }
                            }
                            if (!startBlocked) {
                                lastFreeX = lineX >> 16;
                                lastFreeY = lineCur;
                            }
                            steps++;
                            lineX += slope;
                            lineCur += dirStep;
                            if (startX > endX) {
                                if ((lineX >> 16) < endX && dyAim < 0 && dxAim < 0) {
                                }
                                continue;
                            }
                            if ((lineX >> 16) > endX && dyAim < 0 && dxAim < 0) {
                            }
                        }
                        lineXPrev = lineX;
                        iter++;
                    }
                    if (iter > 190) {
                    }
                } else {
                    // Shallow slope: step along X, interpolate Y.
                    blockFlags |= 32;
                    // The shallow case mirrors it, with y interpolated. Example: dx -8 and dy 2
                    // give (2 << 16) / -8 = -16384, negated to 16384, so y gains 0.25 pixel per
                    // column while x steps by -1.
                    slope = (dyAim << 16) / dxAim;
                    if (dxAim > 0) {
                        dirStepX = 1;
                    } else {
                        dirStepX = -1;
                        slope = -slope;
                    }

                    lineY = startY << 16;
                    lineYPrev = startY << 16;
                    lineCurX = startX;

                    iter = 0;
                    steps = 0;
                    while (lineCurX != endX && iter < 200) {
                        steps = 0;
                        while ((lineY >> 16) == (lineYPrev >> 16) && steps < 200 && lineCurX != endX) {
                            if (isTerrain(lineCurX, lineY >> 16) != (startBlocked ? true : false)) {
                                if (!startBlocked) {
                                    // open → terrain: last open cell.
                                    hitY = lastFreeY;
                                    hitX = lastFreeX;
                                    return true;
                                } else {
                                    // terrain → open: first open cell.
                                    hitY = lineY >> 16;
                                    hitX = lineCurX;
                                    return true;
                                }
                            }
                            if (!startBlocked) {
                                lastFreeY = lineY >> 16;
                                lastFreeX = lineCurX;
                            }
                            steps++;
                            lineY += slope;
                            lineCurX += dirStepX;
                        }
                        lineYPrev = lineY;
                        iter++;
                    }
                }

                // Diagonal recovery.
                if (!simulating && startBlocked) {
                    // Reached when either diagonal walk finds no change; only a start in terrain
                    // goes on to recovery, and an open start returns false.
                    distUp = searchRange;
                    distDown = searchRange;
                    distLeft = searchRange;
                    distRight = searchRange;

                    scanYIdx = 0;
                    while (scanYIdx < searchRange) {
                        if (!isTerrain(startX, startY - scanYIdx)) {
                            distUp = scanYIdx;
                            break;
                        }
                        scanYIdx++;
                    }
                    scanYIdx = 0;
                    while (scanYIdx < searchRange) {
                        if (!isTerrain(startX, startY + scanYIdx)) {
                            distDown = scanYIdx;
                            break;
                        }
                        scanYIdx++;
                    }
                    scanXIdx = 0;
                    while (scanXIdx < searchRange) {
                        if (!isTerrain(startX - scanXIdx, startY)) {
                            distLeft = scanXIdx;
                            break;
                        }
                        scanXIdx++;
                    }
                    scanXIdx = 0;
                    while (scanXIdx < searchRange) {
                        if (!isTerrain(startX + scanXIdx, startY)) {
                            distRight = scanXIdx;
                            break;
                        }
                        scanXIdx++;
                    }

                    if (distUp == searchRange && distDown == searchRange && distLeft == searchRange && distRight == searchRange) {
                        scanYIdx = 0;
                        while (scanYIdx < 255) {
                            if (!isTerrain(startX, startY - scanYIdx)) {
                                hitX = startX;
                                hitY = startY - scanYIdx;
                                return true;
                            }
                            scanYIdx++;
                        }
                        return false;
                    }

                    if (distUp <= distDown && distUp <= distLeft && distUp <= distRight) {
                        hitX = startX;
                        hitY = startY - distUp;
                        return true;
                    }
                    if (distDown <= distUp && distDown <= distLeft && distDown <= distRight) {
                        hitX = startX;
                        hitY = startY + distDown;
                        return true;
                    }
                    if (distLeft <= distDown && distLeft <= distUp && distLeft <= distRight) {
                        hitX = startX - distLeft;
                        hitY = startY;
                        return true;
                    }
                    if (distRight <= distDown && distRight <= distLeft && distRight <= distUp) {
                        hitX = startX + distRight;
                        hitY = startY;
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            } // end diagonal path
        } catch (Exception ex) {
            ex.printStackTrace();
            hitX = startX;
            hitY = startY;
            return true;
        }
    }

    /**
     * Draws the shot for its kind at posX/posY after aiming the scene there. Kinds 6, 20 and 22
     * draw nothing once stuck, and kind 8 draws only its live fragments after it splits.
     */
    public final void draw() {
        NovusCanvas.gameScene.aimAt(posX, posY, 16711680);

        // aimBlocked is rebuilt on every draw and read by kind 2 on the next step, so that check
        // depends on draw running between steps.
        aimBlocked = false;

        switch (kind) {
            case 1:
                NovusCanvas.assetLoader.drawSprite(NovusCanvas.timeFragFramesImageId, posX, posY, frame, dir);
                // The fuse icon shows timer / 10 + 1: 80 shows 9, and 0 to 9 show 1.
                NovusCanvas.assetLoader.drawIcon(timer / 10 + 1, posX, posY - 10, NovusCanvas.indexZero);
                return;
            case 2:
                // A kind 2 shot drawn inside terrain makes the next step explode it in place.
                if (isTerrain(posX, posY)) {
                    aimBlocked = true;
                }
                NovusCanvas.assetLoader.drawSprite(NovusCanvas.impactFragImageId, posX, posY, frame, dir);
                return;
            case 5:
                // Draw every drop that has not landed yet.
                dropIndex = 0;
                while (dropIndex < drops.length) {
                    if (drops[dropIndex][4] >= 0) {
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.airstrikeMissileImageId, drops[dropIndex][0], drops[dropIndex][1], drops[dropIndex][4], 0);
                    }
                    dropIndex++;
                }
                break;

            case 6:
                if (!stuck) {
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.stickySprite, posX, posY, frame, dir);
                    return;
                }
                break;

            case 7:
                NovusCanvas.assetLoader.drawSprite(NovusCanvas.sheepFramesImageId, posX, posY, frame, dir);
                return;

            case 8:
                if (split) {
                    // Draw all active fragments.
                    fragIndex = 0;
                    while (fragIndex < fragments.length) {
                        if (fragments[fragIndex][4] > 0) {
                            // Each fragment uses its own frame from [5] at its whole-pixel
                            // position.
                            NovusCanvas.assetLoader.drawSprite(NovusCanvas.bananaSmallImageId, fragments[fragIndex][0] >> 16, fragments[fragIndex][1] >> 16, fragments[fragIndex][5], dir);
                        }
                        fragIndex++;
                    }
                    break;
                }
                NovusCanvas.assetLoader.drawSprite(NovusCanvas.clusterFragFramesImageId, posX, posY, frame, dir);
                // Kind 8's icon shows timer / 20 + 1, so 80 shows 5.
                NovusCanvas.assetLoader.drawIcon(timer / 20 + 1, posX, posY - 10, NovusCanvas.indexZero);
                return;

            case 11:
                NovusCanvas.assetLoader.drawSprite(NovusCanvas.dropperSprite, posX, posY, 0, dir);
                return;

            case 18:
                // Thick line from the spawn point to the current position.
                NovusCanvas.assetLoader.drawLine(originX + 1, originY, posX + 1, posY, 8404992);
                // Six copies of the line, offset by one pixel right, left, down, up and diagonally
                // by (-1, +1) and (+1, -1), draw a thick cord; the centre line itself is not
                // drawn.
                NovusCanvas.assetLoader.drawLine(originX - 1, originY, posX - 1, posY, 8404992);
                NovusCanvas.assetLoader.drawLine(originX, originY + 1, posX, posY + 1, 8404992);
                NovusCanvas.assetLoader.drawLine(originX, originY - 1, posX, posY - 1, 8404992);
                NovusCanvas.assetLoader.drawLine(originX - 1, originY + 1, posX - 1, posY + 1, 8404992);
                NovusCanvas.assetLoader.drawLine(originX + 1, originY - 1, posX + 1, posY - 1, 8404992);
                return;

            case 19:
                NovusCanvas.assetLoader.drawSprite(NovusCanvas.impactFragImageId, posX, posY, frame, dir);
                return;

            case 20:
            case 22:
                if (!stuck) {
                    // Free flight: draw the missile sprite.
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.proxMineOffImageId, posX, posY, frame, dir);
                }
                break;

            case 21:
                // Kind 21 shows timer / 10 without the +1, so it shows 0 during its last ten
                // frames.
                NovusCanvas.assetLoader.drawIcon(timer / 10, posX, posY - 10, NovusCanvas.indexZero);
                NovusCanvas.assetLoader.drawSprite(NovusCanvas.grenadeSprite, posX, posY, frame, dir);
                return;

            default:
                break;
        }
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    /**
     * Runs a whole shot with simulating set: launch without ammo or instant weapons, then up to
     * 501 steps until a result or until the shot leaves the bounds. Returns simHit, with the point
     * in simResultX/simResultY. It works on this object's own fields, so it overwrites the live
     * shot's position, velocity, kind and timers; simulating is cleared on both exits.
     */
    public final boolean simulateShot(int startX, int startY, int angle, int power, int weaponId) {
        // Simulate a full shot without rendering.
        simulating = true;
        simDone = false;
        simHit = false;
        simResultX = 0;
        simResultY = 0;

        launch(weaponId, startX, startY, angle, power);

        // Step the projectile until it hits something, goes out of bounds, or times out.
        simSteps = 0;
        while (!simDone && !simHit) {
            step();
            simSteps++;
            // A shot still flying after 500 steps counts as no hit.
            if (simSteps > 500) {
                simulating = false;
                return false;
            }
        }

        simulating = false;
        return simHit;
    }

    /**
     * Bounds are inclusive: x 0..511 and y 0..255. Any point outside them counts as not terrain.
     */
    public final boolean isTerrain(int checkX, int checkY) {
        // True when the point is inside the map and its cell value is 0.
        if (checkX <= 511 && checkX >= 0) {
            if (checkY <= 255 && checkY >= 0) {
                if (GameScreen.getPixel(checkX, checkY) != 0) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    // ========================================
    // Weapon selection popup
    // ========================================
    public final boolean isPopupOpen() {
        // True while opening, open or closing; only state 0 counts as closed.
        if (popupState == 0) {
            return false;
        }
        return true;
    }

    // openPopup: start sliding the popup in, or start closing it when it is open.
    public final void openPopup(int mode) {
        // From closed, the popup opens in state 1 with weapon 2 preselected, the cursor at the
        // top-left cell and the grid placed below the screen. A call while opening or closing does
        // nothing.
        if (popupState == 0) {
            popupState = 1;
            selectedWeapon = 2;
            popupChoice = 2;
            animStep = 32;

            // Slide from off-screen bottom to centred position.
            popupX = 128 - cellSize * 4 >> 1;
            // x = (128 - 80) >> 1 = 24 centres the 80-pixel-wide grid in 128 pixels, and y = 160 +
            // 80 = 240 starts it below.
            popupY = 160 + cellSize * 4;

            // Reset cursor to top-left.
            selCol = 0;
            selRow = 0;
            popupReady = false;
            return;
        }
        if (popupState == 2) {
            // Closing from open keeps popupChoice and leaves popupReady false, so no weapon is
            // chosen.
            popupState = 3;
            animStep = 16;
        }
    }

    // updatePopup: advance animation and handle input.
    //   State 1: OPENING -- slide up to final Y.
    //   State 2: OPEN    -- accept 2/8/4/6/5 key input.
    //   State 3: CLOSING -- slide down off-screen, then set to IDLE.
    public final void updatePopup() {
        // Called once per frame; while closed it does nothing.
        switch (popupState) {
            case 0:
                return;

            case 1:
                // Slide opening — step popupY toward final position (160 - cellSize*4).
                popupY -= animStep;
                // Example: from y 240 with steps 32, 31, 30, 29, 28 and 27, the y goes 208, 177,
                // 147, 118, 90, 63; 63 is below 80, so the popup opens and snaps to 160 - 88 = 72.
                animStep--;
                if (animStep < 4) {
                    animStep = 4;
                }
                if (popupY < 160 - cellSize * 4) {
                    popupState = 2;
                    popupY = 160 - (cellSize * 4 + 8);
                }
                // Aiming is turned off and popupReady cleared on every opening frame; there is no
                // break, so the input handling below also runs while the popup slides in.
                NovusCanvas.inputState.aiming = false;
                popupReady = false;

            case 2:
                // Detect key press (edge detection).
                if (NovusCanvas.key2Held) {
                    upPressSeen = true;
                }
                if (NovusCanvas.key8Held) {
                    downPressSeen = true;
                }
                if (NovusCanvas.key4Held) {
                    leftPressSeen = true;
                }
                if (NovusCanvas.key6Held) {
                    rightPressSeen = true;
                }
                if (NovusCanvas.key5Held) {
                    firePressSeen = true;
                }

                // Detect key release (edge detection).
                if (!NovusCanvas.key2Held && upPressSeen) {
                    upReleased = true;
                }
                if (!NovusCanvas.key8Held && downPressSeen) {
                    downReleased = true;
                }
                if (!NovusCanvas.key4Held && leftPressSeen) {
                    leftReleased = true;
                }
                if (!NovusCanvas.key6Held && rightPressSeen) {
                    rightReleased = true;
                }
                if (!NovusCanvas.key5Held && firePressSeen) {
                    fireReleased = true;
                }

                // Navigate the grid.
                if (upReleased) {
                    // Rows and columns wrap, so up from row 0 goes to row 3 and right from column
                    // 3 goes to column 0.
                    upPressSeen = false;
                    upReleased = false;
                    selRow--;
                    if (selRow < 0) {
                        selRow = 3;
                    }
                }
                if (downReleased) {
                    downReleased = false;
                    downPressSeen = false;
                    selRow++;
                    if (selRow > 3) {
                        selRow = 0;
                    }
                }
                if (leftReleased) {
                    leftReleased = false;
                    leftPressSeen = false;
                    selCol--;
                    if (selCol < 0) {
                        selCol = 3;
                    }
                }
                if (rightReleased) {
                    rightReleased = false;
                    rightPressSeen = false;
                    selCol++;
                    if (selCol > 3) {
                        selCol = 0;
                    }
                }

                // Confirm selection (key 5).
                if (fireReleased) {
                    fireReleased = false;
                    firePressSeen = false;
                    // A pick needs a nonzero grid id and a nonzero count; with a zero count the
                    // popup stays open. A valid pick sets popupReady and starts closing with step
                    // 8.
                    if (WEAPON_GRID[selCol][selRow] > 0 && ammo[NovusCanvas.inputState.activeTeam][WEAPON_GRID[selCol][selRow]][0] != 0) {
                        popupReady = true;
                        popupChoice = WEAPON_GRID[selCol][selRow];
                        popupState = 3;
                        animStep = 8;
                    }
                }
                break;

            case 3:
                // Slide closing — move popupY toward off-screen bottom.
                popupY += animStep;
                // Example: from 72 with a step of 8, the y goes 80, 89, 99 and on to 197 and then
                // 215; 215 is past 160 + 40 = 200, so the popup closes on the 11th frame.
                animStep++;
                if (popupY > 160 + cellSize * 2) {
                    popupState = 0;
                    // Since openPopup sets popupChoice to 2, a close without a pick runs none of
                    // these. Choice 17 calls blastAt at the active unit, and 9, 5, 11 and 13
                    // request the menu with selectedWeapon set and camera mode 0.
                    if (popupChoice == 17) {
                        blastAt(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY());
                    }
                    if (popupChoice == 9) {
                        NovusCanvas.gameScene.cameraMode = 0;
                        menuRequested = true;
                        selectedWeapon = 9;
                    }
                    if (popupChoice == 5) {
                        NovusCanvas.gameScene.cameraMode = 0;
                        menuRequested = true;
                        selectedWeapon = 5;
                    }
                    if (popupChoice == 11) {
                        NovusCanvas.gameScene.cameraMode = 0;
                        menuRequested = true;
                        selectedWeapon = 11;
                    }
                    if (popupChoice == 13) {
                        NovusCanvas.gameScene.cameraMode = 0;
                        menuRequested = true;
                        selectedWeapon = 13;
                    }
                }
                break;

            default:
                break;
        }
    }

    public final boolean isPopupReady() {
        return popupReady;
    }

    /**
     * Returns the last pick and clears popupReady, so each pick is taken once.
     */
    public final int takePopupChoice() {
        popupReady = false;
        return popupChoice;
    }

    // drawPopup: draw the weapon grid at the animated popupX/popupY.
    public final void drawPopup(Graphics g) {
        // Every state except closed draws the grid at its current animated position.
        switch (popupState) {
            case 0:
                return;

            case 1:
                // Slide opening.
            case 2:
                // Fully open.
            case 3:
                // Slide closing.
                drawGrid(g, popupX, popupY);
                break;

            default:
                break;
        }
    }

    /**
     * Only orientation 0 draws anything; the world point is turned into local coordinates by
     * toLocalX/toLocalY and drawn on SpriteRenderer.graphics.
     */
    public final void drawTile(int x, int y, int weaponId, int column, int state) {
        switch (GameScreen.orientation) {
            case 0:
                drawCellIcon(SpriteRenderer.graphics, NovusCanvas.assetLoader.toLocalX(x), NovusCanvas.assetLoader.toLocalY(y), weaponId, column, state);
                break;
            default:
                break;
        }
    }

    public final void drawCellIcon(Graphics g, int x, int y, int weaponId, int column, int state) {

        // ammo check
        try {
            // A normal cell whose weapon has no ammo is shown grey; an exception from the lookup
            // is ignored, and the state is kept.
            if (state == 1 && ammo[NovusCanvas.inputState.activeTeam][weaponId][0] == 0) {
                state = 0;
            }
        } catch (Exception e) {
        }

        // The fill uses a darker shade and the border a lighter one of the same hue: grey for
        // empty, blue-green for normal, red for selected.
        switch (state) {
            case 0:
                g.setColor(grey, grey, grey);
                break;
            case 1:
                g.setColor(0, grey, grey);
                break;
            case 2:
                g.setColor(192, 0, 0);
                break;
            default:
                break;
        }

        g.fillRect(x, y, cellSize, cellSize);

        switch (state) {
            case 0:
                g.setColor(192, 192, 192);
                break;
            case 1:
                g.setColor(0, 192, 192);
                break;
            case 2:
                g.setColor(255, 0, 0);
                break;
            default:
                break;
        }

        // The border lies inside the cell; with cellSize 20 its edges run along x, y, x + 18 and y
        // + 18.
        g.drawLine(x, y, x + cellSize - 2, y);
        g.drawLine(x, y, x, y + cellSize - 2);
        g.drawLine(x + cellSize - 2, y + 2, x + cellSize - 2, y + cellSize - 3);
        g.drawLine(x + cellSize - 2, y + cellSize - 2, x + 2, y + cellSize - 2);
        // The icon frame is weaponId, drawn at x + 10, y + 15; drawGrid passes 0 for a weapon with
        // no ammo.
        NovusCanvas.assetLoader.drawSprite(g, NovusCanvas.wiiiIconImageId, x + (cellSize >> 1), y + cellSize - 5, weaponId, 0);

        // The count is shown only on the selected cell and only when positive; anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        if (state == 2 && ammo[NovusCanvas.inputState.activeTeam][weaponId][0] > 0) {

            g.setColor(255, 255, 0);
            g.drawString(ammo[NovusCanvas.inputState.activeTeam][weaponId][0] + "", x + 4, y + 2, 20);
        }

    }

    /**
     * Draws the 4 by 4 grid with its top-left at x, y, at 22 pixels per cell. For the selected
     * cell with ammo it also draws a black help panel at the screen's top-left.
     */
    public final void drawGrid(Graphics g, int x, int y) {

        for (row = 0; row < 4; ++row) {
            for (col = 0; col < 4; ++col) {
                // Example: x 24, y 72, column 1 and row 2 give cellX 22 + 24 - 2 = 44 and cellY 44
                // + 72 = 116.
                cellX = col * (cellSize + 2) + x - 2;
                cellY = row * (cellSize + 2) + y;

                try {
                    if (WEAPON_GRID[col][row] == 0) {
                        cellState = 0;
                    } else {
                        cellState = 1;
                    }

                    // Selected cell: highlight it and show its help text.
                    if (selCol == col && selRow == row) {
                        cellState = 2;
                        if (WEAPON_GRID[col][row] > 0 && ammo[NovusCanvas.inputState.activeTeam][WEAPON_GRID[col][row]][0] != 0) {
                            if (ammo[NovusCanvas.inputState.activeTeam][WEAPON_GRID[col][row]][0] > 0) {
                                g.setColor(0);
                                // The panel is 102 by 38 at the top-left corner and is drawn
                                // inside the grid loop, with the text weaponHelpTextIds[id - 1].
                                g.fillRect(0, 0, 102, 38);
                                SpriteList.setLayout(2, 2, 100, 38);
                                SpriteList.addEntry(weaponHelpTextIds[WEAPON_GRID[col][row] - 1], 0);
                                SpriteList.drawEntries(g);
                            } else {
                                g.setColor(0);
                                g.fillRect(0, 0, 102, 38);
                                SpriteList.setLayout(2, 2, 100, 38);
                                SpriteList.addEntry(weaponHelpTextIds[WEAPON_GRID[col][row] - 1], 0);
                                SpriteList.drawEntries(g);
                            }
                        }
                    }

                    // A weapon with no ammo draws icon frame 0 instead of its own.
                    if (ammo[NovusCanvas.inputState.activeTeam][WEAPON_GRID[col][row]][0] == 0) {
                        drawCellIcon(g, cellX, cellY, 0, col, cellState);
                    } else {
                        drawCellIcon(g, cellX, cellY, WEAPON_GRID[col][row], col, cellState);
                    }
                } catch (Exception e) {
                    // A failure in one cell is printed, and the loop moves on to the next cell.
                    e.printStackTrace();
                }
            }
        }

    }

    // setAmmo: set the ammunition count for a specific weapon slot.
    public final void setAmmo(int player, int weaponId, int count) {
        // Sets the count outright; the weapon id must be below 25 and the player below 4.
        ammo[player][weaponId][0] = count;

        // After each write, ids 17, 2, 15 and 16 are forced back to -1 for that player, so setting
        // them has no lasting effect; -1 never reaches 0 through the decrements, so they stay
        // selectable. Example: setAmmo(0, 2, 5) leaves ammo[0][2][0] at -1.
        ammo[player][17][0] = -1;
        ammo[player][2][0] = -1;
        ammo[player][15][0] = -1;
        ammo[player][16][0] = -1;
    }

    // addAmmo: increment the ammunition count for a specific weapon slot.
    public final void addAmmo(int player, int weaponId, int count) {
        ammo[player][weaponId][0] += count;

        // The same four ids are reset to -1 after the add, so adding to them has no effect.
        ammo[player][17][0] = -1;
        ammo[player][2][0] = -1;
        ammo[player][15][0] = -1;
        ammo[player][16][0] = -1;
    }
}
