/*
 * Runs a lander round. Each update tick moves a saucer, in 16.16 fixed-point pixels, under
 * gravity, wind and the thruster keys, then decides between a crash, a pad landing or more flight.
 * Each render draws the world with the camera centred on the saucer. The static phase picks the
 * behaviour in both methods: 1 is flight, 2 a crash countdown and 3 a landing countdown, and the
 * last two end in a respawn at (256, 0) with full power. update and render also share the static
 * cameraX and cameraY: render writes them from the position, and the next update tests the landing
 * pad against them, so the pad test sees the last drawn position.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Lander mode: the player steers the falling saucer with thrusters and has to touch
// down gently on the landing pad before the fuel runs out. Positions and speeds are
// 16.16 fixed point.
public final class LandscapeScreen
        extends BaseScreen {
    /**
     * Frames left for the pause icon in drawHudBlink; a negative value keeps it hidden.
     */
    int hudTimer = -1;
    /**
     * tailWidth is the short tick length in drawAimGauge and tailLength the long one; they also
     * give the half-width and depth of the speed marker triangles.
     */
    int tailWidth = 3;
    int tailLength = 6;
    boolean gameOver;
    /**
     * 1 flying, 2 crash countdown, 3 landing countdown; read by both update and render.
     */
    static int phase = 1;
    /**
     * Frames the round banner keeps blinking; 24 shows it on 12 of them, in pairs.
     */
    int flashTimer = 24;
    int endTimer;
    int prevY;
    int prevX;
    /**
     * Fuel from 0 to 1024: each held tick of a side thruster burns 4, the main thruster 8, and
     * what is left at touchdown is added to the score.
     */
    int powerLevel = 1024;
    /**
     * Velocities are 16.16 pixels per tick and are capped at ±8 px per tick on each axis;
     * positions are 16.16 world pixels.
     */
    int velY;
    int velX;
    int posY;
    int posX;
    /**
     * start stores 65536 here, but every flying tick overwrites it with 8192 (0.125 px per tick
     * squared) before it is used.
     */
    int gravity = 65536;
    long lastTickMillis;
    /**
     * Ranges from -100 to 100; each flying tick adds wind << 9 to velX, so wind 100 adds 51200,
     * about 0.78 px per tick, every tick.
     */
    int wind;
    /**
     * Half-width of the random wind draw; it stays 0 until the landing that starts round 3.
     */
    int windRange;
    int score;
    int crashTimer;
    int landTimer;
    /**
     * Written by render from the saucer's pixel position and read by the pad test in update.
     */
    static int cameraY;
    static int cameraX;
    /**
     * Crash debris positions and speeds are in whole screen pixels and are advanced by render, not
     * update.
     */
    int saucerX;
    int saucerY;
    int wormY;
    int wormX;
    int stepSize;
    /**
     * Each row is {left, top, width, height} in world pixels; row 0 is the landing pad that inZone
     * tests and render draws with drawRow.
     */
    int[][] zones = {{225, 150, 63, 16}};
    int wormIndex;
    int animTick;
    int wormVy;
    int wormVx;
    int saucerVy;
    int saucerVx;
    int stepOffset;
    int spinFrame;
    boolean fireHeld;
    static int roundNumber;
    /**
     * When true, the game ends after the fourth landing.
     */
    boolean limitedRounds;
    boolean assetsLoaded;
    static int livesLeft;
    int tileIndex;
    /**
     * Marker offsets from the gauge centre, computed from the velocities in drawAimGauge.
     */
    int aimOffsetX;
    int aimOffsetY;

    /**
     * Resets score, lives to 3, round to 1, wind, power and the saucer to (256, 0) at rest, then
     * reloads the backdrop.
     */
    public final void start(boolean limited) {
        NovusCanvas.particleSystem.clearAlive();
        this.limitedRounds = limited;
        this.score = 0;
        NovusCanvas.gameScene.clearExplosions();
        GameScreen.layoutIndex = 0;
        LandscapeScreen.roundNumber = 1;
        LandscapeScreen.livesLeft = 3;
        LandscapeScreen.phase = 1;
        this.assetsLoaded = false;
        this.windRange = 0;
        this.wind = 0; // start with no wind
        this.powerLevel = 1024; // Gauge full
        this.gravity = 65536; // Gravity = 1
        this.posX = 16777216; // 256 * 65536
        this.posY = 0;
        this.velX = 0;
        this.velY = 0;
        this.prevX = 0;
        this.prevY = 0;
        this.gameOver = false;
        GameScreen.landscapeIndex = 1;
        NovusCanvas.gameScene.landscape = 4;
        // Load errors are only printed, so start still finishes; if the backdrop fails,
        // overlayImage stays null because it was cleared first.
        try {
            NovusCanvas.gameScene.overlayImage = null;
            Thread.sleep(250L);
            NovusCanvas.gameScene.overlayImage = Image.createImage("/landscape2_backdrop.png");
            new Sprite(NovusCanvas.gameScene.overlayImage, NovusCanvas.gameScene.overlayImage.getWidth(), NovusCanvas.gameScene.overlayImage.getHeight());
            Image.createImage("/worms_landscape2cap.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        NovusCanvas.gameScene.setOrientation(0);
    }

    /**
     * beginPreviewLoad runs only on the first call after start, since start clears assetsLoaded;
     * every call returns generateLevelStep's result.
     */
    public final boolean isReady() {
        if (!this.assetsLoaded) {
            NovusCanvas.gameScene.beginPreviewLoad();
            this.assetsLoaded = true;
        }
        return NovusCanvas.gameScene.generateLevelStep();
    }

    /**
     * The bar grows up from a fixed bottom at y 152: its height is 144 * power / 1024 and the top
     * moves down by the rest, so power 512 gives a 72 px bar from y 80. The colour goes from green
     * above 512 to yellowish above 256, dark red above 128 and bright red below that.
     */
    public final void drawPowerBar(Graphics graphics) {
        graphics.setColor(16711680);
        if (this.powerLevel > 128) {
            graphics.setColor(10485760);
        }
        if (this.powerLevel > 256) {
            graphics.setColor(10526720);
        }
        if (this.powerLevel > 512) {
            graphics.setColor(40960);
        }
        graphics.fillRect(4, 8 + (144 * (1024 - this.powerLevel) >> 10), 4, 144 * this.powerLevel >> 10);
        graphics.drawRect(4, 8, 4, 143);
    }

    /**
     * After game over, update only counts endTimer, which drives the closing curtain in render,
     * and waits for confirm. Otherwise Left or hiding the canvas opens the menu, the phase step
     * runs, and particles, dust and explosions advance.
     */
    public final void update() {
        if ((NovusCanvas.consumeLeftPress() || NovusCanvas.hidden) && !this.gameOver) {
            NovusCanvas.menuScreen.openMenu(false);
        }
        if (this.gameOver) {
            if (NovusCanvas.consumeConfirm()) {
                NovusCanvas.menuScreen.openPauseMenu(this.limitedRounds);
            }
            ++this.endTimer;
            return;
        }
		switch (LandscapeScreen.phase) {
            case 1: {
                // Gravity while flying
                this.gravity = 8192;
                // Keeping the old position lets the terrain test below check the whole segment
                // moved this tick, from prev to pos.
                this.prevX = this.posX;
                this.prevY = this.posY;
                this.posX += this.velX;
                this.posY += this.velY;
                // Clamp to the map (X)
                if (posX >> 16 > 1023) {
                    posX = 1023 << 16;
                }
                if (posX < 0) {
                    posX = 0;
                }
                // Hit bottom (Y)
                if (posY >> 16 > 511) {
                    posY = 511 << 16;
                    NovusCanvas.gameScene.addExplosion(posX >> 16, posY >> 16, 32);
                    // The floor crash waits 100 ticks, but the pad or terrain branches later in
                    // the same tick can overwrite this with 64.
                    crashTimer = 100;
                    phase = 2;
                    // Both debris pieces start at screen (64, 80), the saucer's fixed screen spot,
                    // with a random sideways speed and upward speeds of -10 and -6 px per frame,
                    // which render then bends down by 1 each frame.
                    this.saucerX = 64;
                    this.saucerY = 80;
                    this.wormX = 64;
                    this.wormY = 80;
                    this.wormVx = NovusCanvas.randomInt(8) - 4;
                    this.saucerVx = NovusCanvas.randomInt(8) - 4;
                    this.wormVy = -10;
                    this.saucerVy = -6;
                }
                if (posY < 0) {
                    posY = 0;
                }
                // Apply gravity
                this.velY += gravity;
                // At 8192 per tick, a saucer falling from rest reaches this 8 px per tick cap
                // after 64 ticks.
                if (velY >> 16 > 8) {
                    velY = 8 << 16;
                }
                // Apply wind
                this.velX += wind << 9;
                if (velX >> 16 < -8) {
                    velX = -8 << 16;
                }
                if (velX >> 16 > 8) {
                    velX = 8 << 16;
                }
                // Landed on the pad? Only a slow touchdown counts, anything faster crashes
                if (inZone(0, cameraX, cameraY)) {
                    // The vertical test passes for velY from -32768 to 65535, that is, rising
                    // slower than half a pixel or sinking slower than one pixel per tick. velY
                    // 49152 (0.75 px) gives 49152 >> 15 = 1 and lands; 65536 gives 2 and crashes.
                    // The horizontal test works in units of 4 px per tick.
                    if (Math.abs(velY >> 15) <= 1 && Math.abs(velX >> 18) <= 1) {
                        landTimer = 64;
                        phase = 3;
                    } else {
                        NovusCanvas.gameScene.addExplosion(posX >> 16, posY >> 16, 32);
                        crashTimer = 64;
                        phase = 2;
                        this.saucerX = 64;
                        this.saucerY = 80;
                        this.wormX = 64;
                        this.wormY = 80;
                        this.wormVx = NovusCanvas.randomInt(8) - 4;
                        this.saucerVx = NovusCanvas.randomInt(8) - 4;
                        this.wormVy = -10;
                        this.saucerVy = -6;
                    }
                }
                // Hit the terrain along the path?
                if (NovusCanvas.battleUnit.findPath(prevX >> 16, prevY >> 16, posX >> 16, posY >> 16)) {
                    posX = NovusCanvas.battleUnit.hitX << 16;
                    posY = NovusCanvas.battleUnit.hitY << 16;
                    prevX = NovusCanvas.battleUnit.hitX << 16;
                    prevY = NovusCanvas.battleUnit.hitY << 16;
                    this.velX >>= 1;
                    this.velY >>= 1;
                    NovusCanvas.gameScene.addExplosion(NovusCanvas.battleUnit.hitX, NovusCanvas.battleUnit.hitY, 32);
                    crashTimer = 64;
                    phase = 2;
                    this.saucerX = 64;
                    this.saucerY = 80;
                    this.wormX = 64;
                    this.wormY = 80;
                    this.wormVx = NovusCanvas.randomInt(8) - 4;
                    this.saucerVx = NovusCanvas.randomInt(8) - 4;
                    this.wormVy = -10;
                    this.saucerVy = -6;
                }
                // Left thruster: each held tick costs 4 power and adds 0.25 px per tick leftwards,
                // while the smoke leaves on the right side moving right at 4 px per tick.
                if (NovusCanvas.key4Held) {
                    if (this.powerLevel > 0) {
                        this.powerLevel -= 4;
                        this.velX -= 16384;
                        if (velX >> 16 < -8) {
                            velX = -8 << 16;
                        }
                        NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, (posX >> 16) + NovusCanvas.randomInt(8), (posY >> 16) + (NovusCanvas.randomInt(8) - 4), 262144/* 4 */, NovusCanvas.randomInt(4) - 2 << 15, 20, 0);
                        NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, (posX >> 16) + NovusCanvas.randomInt(8), (posY >> 16) + (NovusCanvas.randomInt(8) - 4), 262144/* 4 */, NovusCanvas.randomInt(4) - 2 << 15, 20, 0);
                    }
                }
                // Mirrors the left thruster: it pushes right and the smoke goes left.
                if (NovusCanvas.key6Held) {
                    if (this.powerLevel > 0) {
                        this.powerLevel -= 4;
                        this.velX += 16384;
                        if (velX >> 16 > 8) {
                            velX = 8 << 16;
                        }
                        NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, (posX >> 16) - NovusCanvas.randomInt(8), (posY >> 16) + (NovusCanvas.randomInt(8) - 4), -262144/* 4 */, NovusCanvas.randomInt(4) - 2 << 15, 20, 0);
                        NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, (posX >> 16) - NovusCanvas.randomInt(8), (posY >> 16) + (NovusCanvas.randomInt(8) - 4), -262144/* 4 */, NovusCanvas.randomInt(4) - 2 << 15, 20, 0);
                    }
                }
                // Main thruster: it costs 8 power per tick, gives 0.25 px per tick of lift, and
                // sends four smoke puffs downward at 4 px per tick.
                if (NovusCanvas.key2Held) {
                    if (this.powerLevel > 0) {
                        this.powerLevel -= 8;
                        this.velY -= 16384;
                        if (velY >> 16 < -8) {
                            velY = -8 << 16;
                        }
                        NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, (posX >> 16) + (NovusCanvas.randomInt(8) - 4), (posY >> 16) + NovusCanvas.randomInt(8), NovusCanvas.randomInt(4) - 2 << 15, 262144/* 4 */, 20, 0);
                        NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, (posX >> 16) + (NovusCanvas.randomInt(8) - 4), (posY >> 16) + NovusCanvas.randomInt(8), NovusCanvas.randomInt(4) - 2 << 15, 262144/* 4 */, 20, 0);
                        NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, (posX >> 16) + (NovusCanvas.randomInt(8) - 4), (posY >> 16) + NovusCanvas.randomInt(8), NovusCanvas.randomInt(4) - 2 << 15, 262144/* 4 */, 20, 0);
                        NovusCanvas.particleSystem.spawnParticle(GameScreen.smokeParticle, (posX >> 16) + (NovusCanvas.randomInt(8) - 4), (posY >> 16) + NovusCanvas.randomInt(8), NovusCanvas.randomInt(4) - 2 << 15, 262144/* 4 */, 20, 0);
                    }
                }
                if (NovusCanvas.key5Held) {
                    this.fireHeld = true;
                }
                if (!NovusCanvas.key5Held && this.fireHeld) {
                    this.fireHeld = false;
                }
                break;
            }
            // Effects advance here and again after the switch, so they run twice per tick. When
            // crashTimer hits 0 the saucer respawns full and a life is lost; at 0 lives the game
            // is over.
            case 2: {
                NovusCanvas.particleSystem.updateParticles(512);
                NovusCanvas.gameScene.updateDust();
                NovusCanvas.gameScene.updateExplosions();
                --this.crashTimer;
                if (this.crashTimer > 0) {
                    break;
                }
                phase = 1;
                this.posX = 16777216;
                this.posY = 0;
                this.velX = 0;
                this.velY = 0;
                this.prevX = 0;
                this.prevY = 0;
                this.powerLevel = 1024;
                LandscapeScreen.livesLeft--;
                if (LandscapeScreen.livesLeft == 0) {
                    this.endTimer = 0;
                    this.gameOver = true;
                    break;
                }
                break;
            }
            // After a 64-tick landing countdown, the remaining power is banked as score, the round
            // number rises and its banner starts flashing again.
            case 3: {
                NovusCanvas.particleSystem.updateParticles(512);
                NovusCanvas.gameScene.updateDust();
                NovusCanvas.gameScene.updateExplosions();
                --this.landTimer;
                if (this.landTimer > 0) {
                    break;
                }
                this.score += this.powerLevel;
                phase = 1;
                this.posX = 16777216;
                this.posY = 0;
                this.velX = 0;
                this.velY = 0;
                this.prevX = 0;
                this.prevY = 0;
                this.powerLevel = 1024;
                LandscapeScreen.roundNumber++;
                this.flashTimer = 24;
                // The round 2 landing takes roundNumber to 3 and windRange to 3; each later
                // landing adds 3, so round 5 starts with a range of 9.
                if (LandscapeScreen.roundNumber > 2) {
                    this.windRange += 3;
                }
                if (this.limitedRounds) {
                    // With limited rounds the game ends once four landings are done.
                    if (LandscapeScreen.roundNumber > 4) {
                        this.gameOver = true;
                        this.endTimer = 0;
                    }
                }
                // The draw spans twice the range and is shifted down by the range so it is centred
                // on 0, then clamped to ±100 and passed to gameScene.setWind.
                this.wind = NovusCanvas.randomInt(this.windRange << 1) - this.windRange;
                if (this.wind > 100) {
                    this.wind = 100;
                }
                if (this.wind < -100) {
                    this.wind = -100;
                }
                NovusCanvas.gameScene.setWind(this.wind);
                break;
            }
        }
        NovusCanvas.particleSystem.updateParticles(512);
        NovusCanvas.gameScene.updateDust();
        NovusCanvas.gameScene.updateExplosions();
    }

    /**
     * Draws a platform 32 px below y from 32 px tiles: frame 0 is the left cap, frame 1 fills
     * tiles 1 to length-1, and frame 2 is the right cap at x + length * 32. For example, length 4
     * draws five tiles.
     */
    public final void drawRow(int x, int y, int length) {
        NovusCanvas.assetLoader.drawSprite(NovusCanvas.saucerPlatformImageId, x, y + 32, 0, 0);
        this.tileIndex = 1;
        while (this.tileIndex < length) {
            NovusCanvas.assetLoader.drawSprite(NovusCanvas.saucerPlatformImageId, x + (this.tileIndex << 5), y + 32, 1, 0);
            ++this.tileIndex;
        }
        NovusCanvas.assetLoader.drawSprite(NovusCanvas.saucerPlatformImageId, x + (this.tileIndex << 5), y + 32, 2, 0);
    }

    /**
     * All four comparisons are strict, so a point on a zone's edge counts as outside.
     */
    public final boolean inZone(int zoneIndex, int x, int y) {
        if (x > this.zones[zoneIndex][0] && x < this.zones[zoneIndex][0] + this.zones[zoneIndex][2] && y > this.zones[zoneIndex][1] && y < this.zones[zoneIndex][1] + this.zones[zoneIndex][3]) {
            return true;
        }
        return false;
    }

    /**
     * Draws an L-shaped gauge: a left axis for vertical speed and a bottom axis for horizontal
     * speed, each 2 * size long with ticks, plus one triangle marker per axis. size must be at
     * least 16, because stepSize = size >> 4 and a zero step never ends the loop.
     */
    public final void drawAimGauge(Graphics graphics, int centerX, int centerY, int size) {
        graphics.setColor(40960);
        graphics.drawLine(centerX - size, centerY + size, centerX - size, centerY - size);
        graphics.drawLine(centerX - size, centerY + size, centerX + size, centerY + size);
        this.stepSize = size >> 4;
        this.stepOffset = 0;
        // Each pass draws one long tick then three short ones; with size 64 the step is 4, and
        // eight passes cover the 128 px axis before a final long tick at the far end.
        while (this.stepOffset < size << 1) {
            graphics.drawLine(centerX - size - this.tailLength, centerY - size + this.stepOffset, centerX - size, centerY - size + this.stepOffset);
            graphics.drawLine(centerX - size + this.stepOffset, centerY + size + this.tailLength, centerX - size + this.stepOffset, centerY + size);
            this.stepOffset += this.stepSize;
            graphics.drawLine(centerX - size - this.tailWidth, centerY - size + this.stepOffset, centerX - size, centerY - size + this.stepOffset);
            graphics.drawLine(centerX - size + this.stepOffset, centerY + size + this.tailWidth, centerX - size + this.stepOffset, centerY + size);
            this.stepOffset += this.stepSize;
            graphics.drawLine(centerX - size - this.tailWidth, centerY - size + this.stepOffset, centerX - size, centerY - size + this.stepOffset);
            graphics.drawLine(centerX - size + this.stepOffset, centerY + size + this.tailWidth, centerX - size + this.stepOffset, centerY + size);
            this.stepOffset += this.stepSize;
            graphics.drawLine(centerX - size - this.tailWidth, centerY - size + this.stepOffset, centerX - size, centerY - size + this.stepOffset);
            graphics.drawLine(centerX - size + this.stepOffset, centerY + size + this.tailWidth, centerX - size + this.stepOffset, centerY + size);
            this.stepOffset += this.stepSize;
        }
        graphics.drawLine(centerX - size - this.tailLength, centerY - size + this.stepOffset, centerX - size, centerY - size + this.stepOffset);
        graphics.drawLine(centerX - size + this.stepOffset, centerY + size + this.tailLength, centerX - size + this.stepOffset, centerY + size);
        // Double-length ticks mark the axis centres, where the speed is zero.
        graphics.drawLine(centerX - size - (this.tailLength << 1), centerY, centerX - size, centerY);
        graphics.drawLine(centerX, centerY + size + (this.tailLength << 1), centerX, centerY + size);
        if (this.velX == 0) {
            this.aimOffsetX = 0;
        } else {
            // velX >> 13 gives 8 gauge pixels per px/tick, so the ±8 px per tick speed cap lands
            // exactly on the gauge ends when size is 64.
            this.aimOffsetX = this.velX >> 13;
        }
        if (this.velY == 0) {
            this.aimOffsetY = 0;
        } else {
            this.aimOffsetY = this.velY >> 13;
        }
        // Speed markers turn red when too fast for a safe landing
        if (Math.abs(this.velX >> 18) > 1) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(65280);
        }
        graphics.fillTriangle(centerX + this.aimOffsetX, centerY + size, centerX + this.aimOffsetX + this.tailWidth, centerY + size + this.tailLength, centerX + this.aimOffsetX - this.tailWidth, centerY + size + this.tailLength);
        if (Math.abs(this.velY >> 15) > 1) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(65280);
        }
        graphics.fillTriangle(centerX - size, centerY + this.aimOffsetY, centerX - size - this.tailLength, centerY + this.aimOffsetY + this.tailWidth, centerX - size - this.tailLength, centerY + this.aimOffsetY - this.tailWidth);
    }

    /**
     * Forces a 128×160 portrait view, takes the camera from the saucer's pixel position and draws
     * back to front: sky, back dust, terrain, pad, particles, the phase's sprites, explosions,
     * water, dust, HUD, the end screen and the pause icon.
     */
    public final void render(Graphics graphics) {
        GameScreen.orientation = 0;
        GameScreen.screenWidth = 128;
        GameScreen.screenHeight = 160;
        // These camera values also feed the next update's pad test.
        this.cameraX = this.posX >> 16;
        this.cameraY = this.posY >> 16;
        graphics.setClip(0, 0, 128, 160);
        NovusCanvas.assetLoader.updateCamera(this.cameraX, this.cameraY);
        NovusCanvas.gameScene.drawSky(graphics);
        NovusCanvas.gameScene.drawBackDust(graphics);
        NovusCanvas.gameScene.drawTerrain(graphics);
        this.drawRow(this.zones[0][0], this.zones[0][1], 4);
        NovusCanvas.particleSystem.drawParticles(graphics, NovusCanvas.assetLoader, 512, 0);
        switch (LandscapeScreen.phase) {
            case 1: {
                // animTick cycles 0, 1, 2, so animTick >> 1 shows frame 0 for two renders and
                // frame 1 for one.
                ++this.animTick;
                if (this.animTick > 2) {
                    this.animTick = 0;
                }
                // The saucer stays at screen (64, 80), the centre of 128×160, because the camera
                // follows it; the size-64 gauge then spans the full screen width around it.
                NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.moveFrames[this.wormIndex], 59, 70, this.animTick >> 1, 0);
                NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.saucerImageId, 64, 80, this.animTick >> 1, 0);
                this.drawAimGauge(graphics, 64, 80, 64);
                this.drawPowerBar(graphics);
                break;
            }
            case 2: {
                // Debris moves per render call. Vertical speed rises by 1 each frame to make an
                // arc, and spinFrame & 15 loops the worm through 16 frames.
                this.saucerX += this.saucerVx;
                this.wormX += this.wormVx;
                this.saucerY += this.saucerVy;
                this.wormY += this.wormVy;
                ++this.saucerVy;
                ++this.wormVy;
                ++this.spinFrame;
                this.spinFrame &= 15;
                NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.bigHitFrames[this.wormIndex], this.wormX, this.wormY, this.spinFrame, 0);
                NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.saucerImageId, this.saucerX, this.saucerY, 0, 0);
                break;
            }
            case 3: {
                ++this.animTick;
                if (this.animTick > 2) {
                    this.animTick = 0;
                }
                NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.winFrames[this.wormIndex], 64, 70, this.animTick >> 1, 0);
                NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.saucerImageId, 64, 80, 0, 0);
                break;
            }
        }
        NovusCanvas.gameScene.drawExplosions();
        // Subtracts 80, the saucer's fixed screen row, before the water and dust layers are drawn.
        NovusCanvas.gameScene.viewY = this.cameraY - 80;
        NovusCanvas.gameScene.drawWater(graphics);
        NovusCanvas.gameScene.drawDust(graphics);
        NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 54, 2, 16, 20, NovusCanvas.indexTwo);
        NovusCanvas.assetLoader.drawIconRaised(this.score, 24, 40, NovusCanvas.indexTwo);
        NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 55, 128, 16, 24, NovusCanvas.indexTwo);
        // The lives count sits at x 128 minus half the width of text 55, under the middle of that
        // label, which is anchored TOP | RIGHT (24) at the screen edge.
        NovusCanvas.assetLoader.drawIconRaised(LandscapeScreen.livesLeft, 128 - (NovusCanvas.textRenderer.getLineWidth(55) >> 1), 40, NovusCanvas.indexTwo);
        // The banner and round number show only while bit 1 of flashTimer is set, so they blink in
        // pairs of frames.
        if (this.flashTimer > 0) {
            if ((this.flashTimer & 2) > 0) {
                NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 53, 64, 46, 17, NovusCanvas.indexTwo);
                NovusCanvas.assetLoader.drawIconRaised(LandscapeScreen.roundNumber, 64, 70, NovusCanvas.indexTwo);
            }
            --this.flashTimer;
        }
        if (this.gameOver) {
            // The black curtain drops 10 px per tick of endTimer and covers the 160 px screen at
            // 16, after which the final score screen replaces it.
            if (this.endTimer < 16) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, this.endTimer * 10);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 54, 64, 80, 17, NovusCanvas.indexTwo);
                NovusCanvas.assetLoader.drawIconRaised(this.score, 64, 104, NovusCanvas.indexTwo);
                NovusCanvas.menuScreen.drawSoftKeys(graphics, -1, 0);
            }
        }
        this.drawHudBlink(graphics);
    }

    /**
     * A gap of over a second between calls, including the first call when lastTickMillis is 0,
     * resets hudTimer to 128. The icon then shows steadily for 95 frames and blinks on bit 1 until
     * the timer drops below zero.
     */
    public final void drawHudBlink(Graphics graphics) {
        if (this.gameOver) {
            return;
        }
        // A gap of more than a second between frames restarts the blinking pause icon
        if (System.currentTimeMillis() - this.lastTickMillis > 1000L) {
            this.hudTimer = 128;
        }
        this.lastTickMillis = System.currentTimeMillis();
        if (this.hudTimer < 0) {
            return;
        }
        --this.hudTimer;
        if (this.hudTimer <= 32 && (this.hudTimer & 2) == 0) {
            return;
        }
        // Draws the cell icon, then a black square with two red bars over it at the lower right.
        NovusCanvas.battleUnit.drawCellIcon(graphics, 92, 124, 0, 0, 1);
        graphics.setColor(0);
        graphics.fillRect(94, 126, 16, 16);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(97, 129, 3, 10);
        graphics.fillRect(104, 129, 3, 10);
    }
}
