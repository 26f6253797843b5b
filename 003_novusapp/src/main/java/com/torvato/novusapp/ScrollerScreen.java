/*
 * Runs the shooter round frame by frame: update reads keys, moves the player (locked to the
 * camera), rockets, walking drops and ships, and resolves hits; render then draws world, radar,
 * score, lives and the game-over fade. Ships in bricks[0] pair with drops by slot index: ship j
 * homes on drop j, lifts it off the ground, then turns to chase the player. Field [5] of every
 * ship and drop is a state code in which 3 means inactive. The loop counters i, j, shotIndex and
 * effectIndex are shared fields, so a helper that resets one of them must not be called from
 * inside a loop over that same counter.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/**
 * Side-scrolling shooter screen with a radar display.
 * Positions of ships, drops and the player are 16.16 fixed point.
 */
public final class ScrollerScreen extends BaseScreen {
    /**
     * 16 << 11 is 32768, half a pixel per frame squared in 16.16, added to a falling drop's
     * vertical speed each update.
     */
    static int gravity = 16 << 11;
    /**
     * Per slot: [0] horizontal speed in pixels per frame (0 means free), [1] and [2] pixel
     * position; update moves these slots and render draws them.
     */
    int[][] shotStates = new int[10][4];
    /**
     * Same layout as shotStates; fireShot fills a free slot with the facing direction as speed, so
     * [0] is +12 or -12 once a direction key has been pressed.
     */
    int[][] playerShots = new int[10][4];
    /**
     * Indexed [type][slot][field]: [0],[1] 16.16 position, [2],[3] 16.16 velocity, [4] animation
     * frame 0 to 2, [5] state (0 seeking its drop, 1 carrying it, 2 chasing the player, 3
     * inactive), [6] the last drawSprite argument.
     */
    int[][][] bricks = new int[5][8][10];
    /**
     * Per drop: [0],[1] 16.16 position, [2],[3] 16.16 velocity, [4] walk frame, [5] state (0
     * walking, 1 carried, 2 falling, 3 gone), [6] set to 1 when walking left.
     */
    int[][] drops = new int[8][10];
    /**
     * Terrain heights for the radar, one sample per 128 world pixels, so the 8 entries span the
     * 1024-pixel world.
     */
    int[] arcPositions = new int[8];
    int scrollY = 0;
    int i;
    /**
     * RGB dot colours per ship type on the radar: red, green, blue, yellow, cyan.
     */
    int[] radarColors = {16711680, 65280, 255, 16776960, 65535};
    /**
     * 8192 is 1/8 in 16.16, so the 1024-pixel world fits the 128-pixel radar width.
     */
    int radarScaleX = 8192;
    /**
     * 5120 is 5/64 in 16.16; a y of 152 maps to 152 * 5120 >> 16 = 11 radar pixels.
     */
    int radarScaleY = 5120;
    int j;
    int playerX;
    int playerY;
    /**
     * Cycles 0 to 3; sprites use handFrame >> 1, so each of the two frames is held for two
     * updates.
     */
    int handFrame;
    int rounds = 0;
    int dropInterval = 34;
    int score = 0;
    int shotIndex;
    boolean limitedRounds;
    int wave = 0;
    boolean waveComplete = false;
    /**
     * Signed player rocket speed that also gives the facing used by render; the left and right
     * keys set it to -12 or 12.
     */
    int playerDir = 8;
    int mutantShip = 2;
    int ship = 0;
    /**
     * -1 means ready. A shot sets 16 and the same update drops it to 15, so the next shot can come
     * 17 updates later.
     */
    int fireCooldown = -1;
    boolean dead = false;
    int lives = 3;
    /**
     * deathVelX, deathVelY, deathX and deathY are plain pixels, not 16.16.
     */
    int deathVelX;
    int deathVelY;
    int deathX;
    int deathY;
    int deathFrame = 0;
    boolean falling = true;
    /**
     * Camera and player x in plain pixels; update wraps it between -64 and 1087.
     */
    int worldX;
    int cameraY = 80;
    boolean gameOver = false;
    /**
     * Updates since the game ended; render covers 10 more pixel rows of the screen per count until
     * it reaches 16.
     */
    int fadeTimer;
    int dy;
    int dx;
    /**
     * 16 explosion slots: [0],[1] pixel position, [2] frame, with -1 marking a free slot.
     */
    int[][] effects = new int[16][4];
    int effectIndex;
    int pauseIconTimer = -1;
    long lastMs = 0L;

    /**
     * Draws the scrolling ground and sky background.
     */
    public final void drawBackground() {
        NovusCanvas.gameScene.drawSkyGradient(SpriteRenderer.graphics, -20);
        // Offset of the view inside a 128-pixel tile; worldX 300 gives 300 & 127 = 44, so scrollY
        // starts at -44 and the loop runs twice (-44, then 84).
        scrollY = -(worldX & 0x7F);
        while (scrollY < 128) {
            SpriteRenderer.graphics.setColor(32, 128, 0);
            SpriteRenderer.graphics.fillRect(0, 128, 128, 32);
            scrollY += 128;
        }
    }

    /**
     * Draws the radar with the terrain line, ships and drops.
     */
    public final void drawRadar(Graphics g) {
        g.setColor(65280);
        // Bottom edge of the radar at y 28 (152 - 124).
        g.drawLine(0, 152 - 124, 128, 152 - 124);
        // Two vertical lines mark the visible window worldX ± 64 at 1/8 scale; worldX 512 puts
        // them at x 56 and 72.
        g.drawLine((worldX - 64) * radarScaleX >> 16, 0, (worldX - 64) * radarScaleX >> 16, 152 - 124);
        g.drawLine((worldX + 64) * radarScaleX >> 16, 0, (worldX + 64) * radarScaleX >> 16, 152 - 124);

        g.setColor(16776960);
        i = 0;
        // Joins terrain sample i to sample i + 1 for i 0 to 6; a height of 0 lands at radar y (152
        // * 5120) >> 16 = 11.
        while (i < 7) {
            g.drawLine((i << 7) * radarScaleX >> 16, (152 - (arcPositions[i] << 6)) * radarScaleY >> 16, ((i + 1) << 7) * radarScaleX >> 16, (152 - (arcPositions[i + 1] << 6)) * radarScaleY >> 16);
            i++;
        }

        // With i now 7 this last segment closes the ring back to sample 0 at x 1024 * 8192 >> 16 =
        // 128, matching the world wrap.
        g.drawLine((i << 7) * radarScaleX >> 16, (152 - (arcPositions[i] << 6)) * radarScaleY >> 16, ((i + 1) << 7) * radarScaleX >> 16, (152 - (arcPositions[0] << 6)) * radarScaleY >> 16);

        i = 0;
        while (i < 5) {
            g.setColor(radarColors[i]);
            j = 0;
            while (j < 8) {
                // Inactive slots (state 3) are skipped; positions are cut from 16.16 to pixels
                // before scaling, so a ship at x 512 shows at radar x 64.
                if (bricks[i][j][5] != 3) {
                    g.fillRect((bricks[i][j][0] >> 16) * radarScaleX >> 16, (bricks[i][j][1] >> 16) * radarScaleY >> 16, 2, 2);
                }
                j++;
            }
            i++;
        }

        g.setColor(15761472);
        j = 0;
        while (j < 8) {
            if (drops[j][5] != 3) {
                g.fillRect((drops[j][0] >> 16) * radarScaleX >> 16, (drops[j][1] >> 16) * radarScaleY >> 16, 2, 2);
            }
            j++;
        }
    }

    /**
     * Initializes drop positions.
     */
    public final void spawnDrops() {
        j = 0;
        while (j < 8) {
            // Random x over the 1024-pixel world; 8 << 20 equals 128 << 16, the ground line at
            // pixel y 128.
            drops[j][0] = NovusCanvas.randomInt(1024) << 16;
            drops[j][1] = 8 << 20;
            drops[j][2] = 1 << 16;
            drops[j][3] = -(2 << 16);
            drops[j][4] = 0;
            drops[j][5] = 0;
            drops[j][6] = 0;
            drops[j][7] = 0;
            drops[j][8] = 0;
            // About half the drops start walking left, with [6] set to 1 for their sprite.
            if (NovusCanvas.randomInt(100) > 50) {
                drops[j][2] = -(1 << 16);
                drops[j][6] = 1;
            }
            j++;
        }
    }

    /**
     * Initializes bricks for a given type.
     */
    public final void spawnBricks(int type, int count) {
        j = 0;
        while (j < count) {
            switch (type) {
                case 0:
                    bricks[type][j][0] = NovusCanvas.randomInt(1024) << 16;
                    // The shift applies to the whole difference, so the ship starts between 64 and
                    // 191 pixels above the top; a random value of 10 gives -74 << 16. Only type 0
                    // is handled; other types leave their slots untouched.
                    bricks[type][j][1] = -(64) - NovusCanvas.randomInt(128) << 16;
                    bricks[type][j][2] = 0;
                    bricks[type][j][3] = -(2 << 16);
                    bricks[type][j][4] = 0;
                    bricks[type][j][5] = 0;
                    bricks[type][j][6] = 0;
                    bricks[type][j][7] = 0;
                    bricks[type][j][8] = 0;
                    bricks[type][j][9] = 0;
                    break;
            }
            j++;
        }
    }

    /**
     * Resets the game state for a new game.
     */
    public final void start(boolean limited) {
        limitedRounds = limited;
        gameOver = false;
        rounds = 0;
        dropInterval = 30;
        score = 0;
        // Player and camera start at the middle of the 1024-pixel world; 5242880 is 80 << 16, the
        // same height as cameraY.
        playerX = 512 << 16;
        worldX = 512;
        playerY = 5242880;
        lives = 3;
        falling = true;
        // newRound raises rounds to 1 and lowers dropInterval from 30 to 28.
        newRound();
        NovusCanvas.particleSystem.clearAlive();
    }

    /**
     * Starts a new round and resets counters.
     */
    public final void newRound() {
        if (!GameScreen.skipParticleSetup) {
            NovusCanvas.gameScene.setupParticles();
        }

        i = 0;
        while (i < 5) {
            j = 0;
            while (j < 8) {
                // Every slot of all five ship types is marked inactive before respawning, so radar
                // and update ignore leftovers from the previous round.
                bricks[i][j][5] = 3;
                j++;
            }
            i++;
        }

        j = 0;
        while (j < 8) {
            drops[j][5] = 3;
            arcPositions[j] = 0;
            if (j > 0 && arcPositions[j - 1] > 0 && arcPositions[j] > 0) {
                arcPositions[j] = 0;
            }
            j++;
        }

        spawnDrops();
        spawnBricks(0, 8);
        rounds++;
        // In limited mode the fourth call raises rounds to 4, ending the game right after the
        // third round.
        if (limitedRounds && rounds > 3) {
            gameOver = true;
            fadeTimer = 0;
        }
        // Steps 30, 28, 26 and so on, never below 2.
        if (dropInterval > 2) {
            dropInterval -= 2;
        }
        // Each round starts with no explosions and no rockets in flight.
        clearEffects();
        clearShots();
    }

    /**
     * Clears all projectile states.
     */
    public final void clearShots() {
        shotIndex = 0;
        while (shotIndex < 10) {
            // Only fields 0 to 2 are reset; activity is decided by [0] alone.
            shotStates[shotIndex][0] = 0;
            shotStates[shotIndex][1] = 0;
            shotStates[shotIndex][2] = 0;
            playerShots[shotIndex][0] = 0;
            playerShots[shotIndex][1] = 0;
            playerShots[shotIndex][2] = 0;
            shotIndex++;
        }
    }

    /**
     * Returns true if the point lies within the box around (bx, by).
     */
    public final boolean overlaps(int ax, int ay, int bx, int by, int wx, int wy) {
        // The point (ax, ay) hits when it is less than wx away from bx on either side and strictly
        // between by - wy and by; with the call in update (by = ship y + 12, wy = 24, wx = 16) a
        // ship at (200, 50) is hit by a rocket at (210, 45).
        if (Math.abs(bx - ax) < wx && ay < by && ay > by - wy) {
            return true;
        }
        return false;
    }

    /**
     * Updates gameplay logic.
     */
    public final void update() {
        // The left soft key or a hidden display opens the menu, except after game over; the rest
        // of this update still runs.
        if ((NovusCanvas.consumeLeftPress() || NovusCanvas.hidden) && !gameOver) {
            NovusCanvas.menuScreen.openMenu(false);
        }

        // After game over only the fade counter advances and confirm opens the pause menu, so
        // nothing else moves.
        if (gameOver) {
            if (NovusCanvas.consumeConfirm()) {
                NovusCanvas.menuScreen.openPauseMenu(limitedRounds);
            }
            fadeTimer++;
            return;
        }

        handFrame = handFrame + 1 & 3;

        if (dead) {
            // Death arc: speed starts at -16 and gains 2 each update, so from y 80 the sprite
            // climbs to 8 after 8 updates, then falls until it passes 256.
            deathX += deathVelX;
            deathY += deathVelY;
            deathVelY += 2;
            deathFrame++;
            if (deathFrame > 15) {
                deathFrame = 0;
            }
            // On landing off screen the player returns to the centre, loses a life and a new round
            // is spawned even when that life was the last.
            if (deathY > 256) {
                playerX = 512 << 16;
                worldX = 512;
                playerY = 5242880;
                lives--;
                if (lives == 0) {
                    fadeTimer = 0;
                    gameOver = true;
                }
                newRound();
                dead = false;
            }
        }

        // The wave is cleared when all 8 type-0 ships are inactive; the wave counter grows and
        // newRound respawns them.
        waveComplete = true;
        j = 0;
        while (j < 8) {
            if (bricks[0][j][5] != 3) {
                waveComplete = false;
            }
            j++;
        }

        if (waveComplete) {
            wave++;
            newRound();
        }

        // Every active rocket is tested against every active ship; a hit does not clear the
        // rocket, so one rocket can destroy several ships along its path.
        shotIndex = 0;
        while (shotIndex < 10) {
            if (playerShots[shotIndex][0] != 0) {
                j = 0;
                while (j < 8) {
                    if (bricks[0][j][5] != 3 && overlaps(playerShots[shotIndex][1], playerShots[shotIndex][2], bricks[0][j][0] >> 16, (bricks[0][j][1] >> 16) + 12, 16, 24)) {
                        // Points depend on what the ship was doing: 200 while seeking, 125 while
                        // carrying, 55 once chasing.
                        switch (bricks[0][j][5]) {
                            case 0:
                                score += 200;
                                break;
                            case 1:
                                score += 125;
                                break;
                            case 2:
                                score += 55;
                                break;
                        }

                        // Shooting a carrier (state 1) drops its cargo into the falling state 2;
                        // any state outside 0 to 2 skips the kill.
                        hit: {
                            switch (bricks[0][j][5]) {
                                case 0:
                                case 2:
                                    break;
                                case 1:
                                    drops[j][5] = 2;
                                    break;
                                default:
                                    break hit;
                            }

                            // The ship is removed and an explosion is queued at its pixel
                            // position.
                            bricks[0][j][5] = 3;
                            addEffect(bricks[0][j][0] >> 16, bricks[0][j][1] >> 16);
                        }
                    }
                    j++;
                }
            }
            shotIndex++;
        }

        NovusCanvas.particleSystem.updateParticles(512);
        if (!dead) {
            if (NovusCanvas.key4Held) {
                // 8 pixels per frame; going past -64 jumps to 1087 and past 1087 to -64, a
                // 64-pixel margin beyond each end of the world.
                worldX -= 8;
                if (worldX < -64) {
                    worldX = 1024 + 63;
                }
                playerDir = -12;
            }
            if (NovusCanvas.key6Held) {
                worldX += 8;
                if (worldX > 1024 + 63) {
                    worldX = -64;
                }
                playerDir = 12;
            }
            if (NovusCanvas.key2Held) {
                // 262144 is 4 << 16, 4 pixels per frame, clamped to y 32 to 160.
                playerY -= 262144;
                if (playerY < 32 << 16) {
                    playerY = 32 << 16;
                }
            }
            if (NovusCanvas.key8Held) {
                playerY += 262144;
                if (playerY > 160 << 16) {
                    playerY = 160 << 16;
                }
            }
            // The rocket uses playerDir as its speed, so it flies the way the ship faces.
            if (NovusCanvas.key5Held && fireCooldown < 0) {
                fireShot(playerX >> 16, playerY >> 16, playerDir);
                fireCooldown = 16;
            }
        }

        if (fireCooldown >= 0) {
            fireCooldown--;
        }

        // The player is pinned to the camera x every update, including right after a death reset.
        playerX = worldX << 16;
        shotIndex = 0;
        while (shotIndex < 10) {
            if (playerShots[shotIndex][0] != 0) {
                playerShots[shotIndex][1] += playerShots[shotIndex][0];
                // Player rockets vanish 128 pixels to either side of the player; shotStates slots
                // are only cut off on the right.
                if (playerShots[shotIndex][1] < (playerX >> 16) - 128) {
                    playerShots[shotIndex][0] = 0;
                }
                if (playerShots[shotIndex][1] > (playerX >> 16) + 128) {
                    playerShots[shotIndex][0] = 0;
                }
            }
            if (shotStates[shotIndex][0] != 0) {
                shotStates[shotIndex][1] += shotStates[shotIndex][0];
                if (shotStates[shotIndex][1] > (playerX >> 16) + 128) {
                    shotStates[shotIndex][0] = 0;
                }
            }
            shotIndex++;
        }

        // Drops move before ships, so ships steer toward this frame's drop positions.
        updateDrops();
        updateBricks();
    }

    /**
     * Renders all gameplay elements.
     */
    public final void render(Graphics g) {
        // Sets the shared screen size to 128 by 160 and clips all drawing to it.
        GameScreen.orientation = 0;
        GameScreen.screenWidth = 128;
        GameScreen.screenHeight = 152 + 8;
        g.setClip(0, 0, 128, 152 + 8);

        // Draw order sets layering: background, drops, ships, explosions, particles, rockets,
        // player, radar, HUD, fade, pause icon.
        NovusCanvas.assetLoader.updateCamera(worldX, cameraY);
        drawBackground();
        drawDrops();
        drawBricks();

        drawEffects(g);
        NovusCanvas.particleSystem.drawParticles(g, NovusCanvas.assetLoader, 512, 0);

        shotIndex = 0;
        while (shotIndex < 10) {
            if (shotStates[shotIndex][0] != 0) {
                if (shotStates[shotIndex][0] > 0) {
                    // The flame is jittered vertically by randomInt(4) - 2 each frame.
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.rocketFlameImageId, shotStates[shotIndex][1], shotStates[shotIndex][2] - 8 + (NovusCanvas.randomInt(4) - 2), 0, 0);
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.impactFragImageId, shotStates[shotIndex][1], shotStates[shotIndex][2], 0, 0);
                } else {
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.rocketFlameImageId, shotStates[shotIndex][1], shotStates[shotIndex][2] - 8 + (NovusCanvas.randomInt(4) - 2), 15, 0);
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.impactFragImageId, shotStates[shotIndex][1], shotStates[shotIndex][2], 15, 0);
                }
                GameScreen.emitSmoke(shotStates[shotIndex][1], shotStates[shotIndex][2]);
            }
            if (playerShots[shotIndex][0] != 0) {
                if (playerShots[shotIndex][0] > 0) {
                    // The flame sits 8 pixels behind the rocket on the side opposite its travel,
                    // with a horizontal jitter.
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.rocketFlameImageId, playerShots[shotIndex][1] - 8 - (NovusCanvas.randomInt(4) - 2), playerShots[shotIndex][2] - 1, 4, 0);
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.impactFragImageId, playerShots[shotIndex][1], playerShots[shotIndex][2], 4, 0);
                } else {
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.rocketFlameImageId, playerShots[shotIndex][1] + 8 - (NovusCanvas.randomInt(4) - 2), playerShots[shotIndex][2] - 1, 12, 0);
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.impactFragImageId, playerShots[shotIndex][1], playerShots[shotIndex][2], 12, 0);
                }
                GameScreen.emitSmoke(playerShots[shotIndex][1], playerShots[shotIndex][2]);
            }
            shotIndex++;
        }

        if (!dead) {
            if (playerDir > 0) {
                // The carried figure is drawn on the side matching the facing, offset -5 when
                // moving right and +4 when moving left.
                NovusCanvas.assetLoader.drawSprite(NovusCanvas.moveFrames[ship], (playerX >> 16) - 5, (playerY >> 16) - 10, handFrame >> 1, 0);
            } else {
                NovusCanvas.assetLoader.drawSprite(NovusCanvas.moveFrames[ship], (playerX >> 16) + 4, (playerY >> 16) - 10, handFrame >> 1, 1);
            }
        }
        // The saucer sprite is drawn even while the death sprite plays.
        NovusCanvas.assetLoader.drawSprite(NovusCanvas.saucerImageId, playerX >> 16, playerY >> 16, handFrame >> 1, 0);

        if (dead) {
            // deathX and deathY are plain pixels, unlike the 16.16 fields.
            NovusCanvas.assetLoader.drawSprite(NovusCanvas.bigHitFrames[ship], deathX, deathY, deathFrame, 0);
        }

        drawRadar(g);

        NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 54, 2, 50, 20, NovusCanvas.indexTwo);
        NovusCanvas.assetLoader.drawIconRaised(score, 24, 74, NovusCanvas.indexTwo);

        NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 55, 128, 50, 24, NovusCanvas.indexTwo);
        // The lives value is placed half the width of text 55 left of the right edge.
        NovusCanvas.assetLoader.drawIconRaised(lives, 128 - (NovusCanvas.textRenderer.getLineWidth(55) >> 1), 74, NovusCanvas.indexTwo);

        if (gameOver) {
            // The black curtain grows by 10 rows per update, for example 80 rows at fadeTimer 8;
            // from 16 on the whole 160-row screen is black with the final score.
            if (fadeTimer < 16) {
                g.setColor(0);
                g.fillRect(0, 0, 128, fadeTimer * 10);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 54, 64, 80, 17, NovusCanvas.indexTwo);
                NovusCanvas.assetLoader.drawIconRaised(score, 64, 104, NovusCanvas.indexTwo);
                NovusCanvas.menuScreen.drawSoftKeys(g, -1, 0);
            }
        }

        drawPauseIcon(g);
    }

    /**
     * Moves drops along the ground and lets released drops fall back down.
     */
    public final void updateDrops() {
        j = 0;
        while (j < 8) {
            if (drops[j][5] != 3) {
                // Carried drops (state 1) are not moved here; updateBricks moves them with their
                // ship.
                switch (drops[j][5]) {
                    case 0:
                        drops[j][0] += drops[j][2];
                        // At the left end the drop is clamped to 0 and turns right at 64 << 10,
                        // one pixel per frame.
                        if (drops[j][0] >> 16 < 0) {
                            drops[j][0] = 0;
                            drops[j][6] = 0;
                            drops[j][2] = 64 << 10;
                        }
                        // Past 1024 pixels the drop is set to 64 << 20, which is 1024 << 16, and
                        // turns left.
                        if (drops[j][0] >> 16 > 1024) {
                            drops[j][0] = 64 << 20;
                            drops[j][6] = 1;
                            drops[j][2] = -(64 << 10);
                        }
                        break;
                    case 2:
                        // A falling drop lands on the ground line at 128 pixels and walks again,
                        // keeping its old horizontal speed in [2].
                        drops[j][3] += gravity;
                        drops[j][1] += drops[j][3];
                        if (drops[j][1] <= 8 << 20) {
                            break;
                        }
                        drops[j][1] = 8 << 20;
                        drops[j][3] = 0;
                        drops[j][5] = 0;
                        break;
                }
            }
            j++;
        }
    }

    /**
     * Steers ships toward their drop, carries it up, then chases the player.
     */
    public final void updateBricks() {
        j = 0;
        while (j < 8) {
            if (bricks[0][j][5] != 3) {
                switch (bricks[0][j][5]) {
                    case 0:
                        // State 0 steers toward drop j: speed changes by half a pixel per frame,
                        // capped at 8 pixels horizontally and 1 vertically.
                        bricks[0][j][0] += bricks[0][j][2];
                        bricks[0][j][1] += bricks[0][j][3];
                        if (bricks[0][j][0] > drops[j][0]) {
                            bricks[0][j][2] -= 32768;
                            if (bricks[0][j][2] >> 16 < -8) {
                                bricks[0][j][2] = -(8 << 16);
                            }
                        }
                        if (bricks[0][j][0] < drops[j][0]) {
                            bricks[0][j][2] += 32768;
                            if (bricks[0][j][2] >> 16 > 8) {
                                bricks[0][j][2] = 8 << 16;
                            }
                        }
                        if (bricks[0][j][1] < drops[j][1]) {
                            bricks[0][j][3] += 32768;
                            if (bricks[0][j][3] >> 16 > 1) {
                                bricks[0][j][3] = 1 << 16;
                            }
                        }
                        if (bricks[0][j][1] > drops[j][1]) {
                            bricks[0][j][3] -= 32768;
                            if (bricks[0][j][3] >> 16 < -1) {
                                bricks[0][j][3] = -(1 << 16);
                            }
                        }
                        // The shift applies after the subtraction, giving pixel distances; a
                        // squared distance under 16 (closer than 4 pixels) captures the drop.
                        dy = bricks[0][j][1] - drops[j][1] >> 16;
                        dx = bricks[0][j][0] - drops[j][0] >> 16;
                        if (dy * dy + dx * dx < 16) {
                            bricks[0][j][5] = 1;
                            drops[j][5] = 1;
                        }
                        break;
                    case 1:
                        // Ship and drop rise together half a pixel per frame; above y 32 the drop
                        // is destroyed with an explosion and the ship switches to chasing.
                        bricks[0][j][1] -= 32768;
                        drops[j][1] -= 32768;
                        if (bricks[0][j][1] >> 16 < 32) {
                            addEffect(bricks[0][j][0] >> 16, bricks[0][j][1] >> 16);
                            drops[j][5] = 3;
                            bricks[0][j][5] = 2;
                        }
                        break;
                    case 2:
                        // A chasing ship gets an extra half-pixel upward drift every frame on top
                        // of its steered velocity.
                        bricks[0][j][1] -= 32768;
                        bricks[0][j][0] += bricks[0][j][2];
                        bricks[0][j][1] += bricks[0][j][3];
                        if (bricks[0][j][0] > playerX) {
                            bricks[0][j][2] -= 32768;
                            if (bricks[0][j][2] >> 16 < -8) {
                                bricks[0][j][2] = -(8 << 16);
                            }
                        }
                        if (bricks[0][j][0] < playerX) {
                            bricks[0][j][2] += 32768;
                            if (bricks[0][j][2] >> 16 > 8) {
                                bricks[0][j][2] = 8 << 16;
                            }
                        }
                        if (bricks[0][j][1] < playerY) {
                            bricks[0][j][3] += 32768;
                            if (bricks[0][j][3] >> 16 > 1) {
                                bricks[0][j][3] = 1 << 16;
                            }
                        }
                        if (bricks[0][j][1] > playerY) {
                            bricks[0][j][3] -= 32768;
                            if (bricks[0][j][3] >> 16 < -1) {
                                bricks[0][j][3] = -(1 << 16);
                            }
                        }
                        // Contact within 4 pixels kills the player, launching the death sprite
                        // with random horizontal speed from randomInt(8) - 4 and 16 pixels upward.
                        if (!dead) {
                            dy = bricks[0][j][1] - playerY >> 16;
                            dx = bricks[0][j][0] - playerX >> 16;
                            if (dy * dy + dx * dx < 16) {
                                dead = true;
                                deathX = playerX >> 16;
                                deathY = playerY >> 16;
                                deathVelX = NovusCanvas.randomInt(8) - 4;
                                deathVelY = -16;
                                deathFrame = 0;
                                addEffect(deathX, deathY);
                            }
                        }
                        break;
                }
            }
            j++;
        }
    }

    /**
     * Draws all brick sprites.
     */
    public final void drawBricks() {
        j = 0;
        while (j < 8) {
            if (bricks[0][j][5] != 3) {
                switch (bricks[0][j][5]) {
                    case 0:
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.saucerImageId, bricks[0][j][0] >> 16, bricks[0][j][1] >> 16, bricks[0][j][4], bricks[0][j][6]);
                        // The animation frame cycles 0, 1, 2 per draw, so it advances in render,
                        // not in update.
                        bricks[0][j][4]++;
                        if (bricks[0][j][4] > 2) {
                            bricks[0][j][4] = 0;
                        }
                        break;
                    case 1:
                        // A carrier draws its captured figure under the saucer; a chaser (state 2)
                        // uses moveFrames[mutantShip] instead.
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.moveFrames[ship], (bricks[0][j][0] >> 16) - 5, (bricks[0][j][1] >> 16) - 10, 0, bricks[0][j][6]);
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.saucerImageId, bricks[0][j][0] >> 16, bricks[0][j][1] >> 16, bricks[0][j][4], bricks[0][j][6]);
                        bricks[0][j][4]++;
                        if (bricks[0][j][4] > 2) {
                            bricks[0][j][4] = 0;
                        }
                        break;
                    case 2:
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.moveFrames[mutantShip], (bricks[0][j][0] >> 16) - 5, (bricks[0][j][1] >> 16) - 10, 0, bricks[0][j][6]);
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.saucerImageId, bricks[0][j][0] >> 16, bricks[0][j][1] >> 16, bricks[0][j][4], bricks[0][j][6]);
                        bricks[0][j][4]++;
                        if (bricks[0][j][4] > 2) {
                            bricks[0][j][4] = 0;
                        }
                        break;
                }
            }
            j++;
        }
    }

    /**
     * Draws all drop sprites.
     */
    public final void drawDrops() {
        j = 0;
        while (j < 8) {
            if (drops[j][5] != 3) {
                switch (drops[j][5]) {
                    case 0:
                        // Walking drops cycle frames 0 to 2; falling ones show a single jump
                        // frame, and carried ones are drawn by drawBricks.
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.moveFrames[ship], drops[j][0] >> 16, drops[j][1] >> 16, drops[j][4], drops[j][6]);
                        drops[j][4]++;
                        if (drops[j][4] > 2) {
                            drops[j][4] = 0;
                        }
                        break;
                    case 2:
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.jumpFrames[ship], drops[j][0] >> 16, drops[j][1] >> 16, 0, drops[j][6]);
                        break;
                }
            }
            j++;
        }
    }

    /**
     * Fires a player shot.
     */
    public final void fireShot(int x, int y, int dir) {
        shotIndex = 0;
        // Takes the first free slot; with all 10 slots busy no rocket is fired.
        while (shotIndex < 10) {
            if (playerShots[shotIndex][0] != 0) {
                shotIndex++;
            } else {
                playerShots[shotIndex][0] = 0;
                playerShots[shotIndex][0] = dir;
                playerShots[shotIndex][1] = x;
                playerShots[shotIndex][2] = y;
                return;
            }
        }
    }

    /**
     * Clears special effects.
     */
    public final void clearEffects() {
        effectIndex = 0;
        while (effectIndex < effects.length) {
            // -1 marks a slot free for addEffect.
            effects[effectIndex][2] = -1;
            effectIndex++;
        }
    }

    /**
     * Adds an explosion effect in the first free slot.
     */
    public final void addEffect(int x, int y) {
        effectIndex = 0;
        while (effectIndex < effects.length) {
            // With all 16 slots busy the explosion is dropped.
            if (effects[effectIndex][2] < 0) {
                effects[effectIndex][0] = x;
                effects[effectIndex][1] = y;
                effects[effectIndex][2] = 0;
                return;
            }
            effectIndex++;
        }
    }

    /**
     * Draws and advances special effects.
     */
    public final void drawEffects(Graphics g) {
        try {
            effectIndex = 0;
            while (effectIndex < effects.length) {
                if (effects[effectIndex][2] >= 0) {
                    if (effects[effectIndex][2] == 1) {
                        // The particle burst fires once, on the second frame of each explosion.
                        GameScreen.explode(effects[effectIndex][0], effects[effectIndex][1], 32);
                    }
                    if (effects[effectIndex][2] < 3) {
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.explosionImageId, effects[effectIndex][0], effects[effectIndex][1] + 32, effects[effectIndex][2], 0);
                    } else {
                        // Frames play 0, 1, 2, 2, 1, 0 over six renders (5 - 3 = 2, 5 - 4 = 1, 5 -
                        // 5 = 0), then the slot is freed.
                        NovusCanvas.assetLoader.drawSprite(NovusCanvas.explosionImageId, effects[effectIndex][0], effects[effectIndex][1] + 32, 5 - effects[effectIndex][2], 0);
                    }
                    effects[effectIndex][2]++;
                    if (effects[effectIndex][2] > 5) {
                        effects[effectIndex][2] = -1;
                    }
                }
                effectIndex++;
            }
        } catch (Exception e) {
            // An exception skips the remaining effects for this render only.
            e.printStackTrace();
        }
    }

    /**
     * Flashes a pause icon for a while after more than a second passed between frames.
     */
    public final void drawPauseIcon(Graphics g) {
        if (gameOver) {
            return;
        }
        // A gap of more than a second between renders restarts the icon timer at 128.
        if (System.currentTimeMillis() - lastMs > 1000) {
            pauseIconTimer = 128;
        }
        lastMs = System.currentTimeMillis();
        if (pauseIconTimer < 0) {
            return;
        }
        pauseIconTimer--;
        // The icon shows steadily while the timer is above 32, then on two of every four frames
        // until the timer goes negative.
        if (pauseIconTimer > 32 || (pauseIconTimer & 2) != 0) {
            NovusCanvas.battleUnit.drawCellIcon(g, 92, 124, 0, 0, 1);
            g.setColor(0);
            g.fillRect(94, 126, 16, 16);
            g.setColor(255, 0, 0);
            g.fillRect(94 + 3, 126 + 3, 3, 10);
            g.fillRect(94 + 10, 126 + 3, 3, 10);
        }
    }
}
