/*
 * Runs a missile-defence round on a fixed 128x160 view. Enemy missiles fall from the top toward
 * five ground positions, and the player steers a cursor and fires shots from three launch sites;
 * each detonation grows and then shrinks as a disc that destroys missiles inside it. update reads
 * keys, moves missiles and shots, ages explosions, tests targets, steps particles, spawns enemies
 * and advances waves; render then draws the scene and HUD and also advances the hint, effect and
 * pause-marker timers. start must run before a round to empty the fixed pools. Loop counters such
 * as slot, explosionSlot, dx and dy are fields shared by several methods, so a call made inside
 * one of these loops must not reuse that loop's counter.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends BaseScreen {

    /**
     * Missile rows here and shot rows in the next array hold 16.16 x, 16.16 y, horizontal step,
     * vertical step, target x, target y and an index (target for missiles, pending launch for
     * shots); a zero vertical step marks a row free, which is why start and the arrival code only
     * need to clear that column.
     */
    static int[][] incomingMissiles;
	static int[][] outgoingShots;
	/**
	 * Explosion rows hold x, y and an age counter; a negative age marks the row free.
	 */
	static int[][] explosions;
	/**
	 * Each pending launch holds the aimed x, y and the launcher index, or -1 there when free; it
	 * stays set while its shot flies so its marker is drawn.
	 */
	static int[][] pendingLaunches;
	static int state;
	static int cursorX;
	static int cursorY;
	static int slot;
	/**
	 * Launch sites indexed by weapon; they equal the first three entries of targetPositions, so
	 * the launchers are also targets.
	 */
	static final int[][] cityPositions;
	static final int[][] targetPositions;
	/**
	 * Set by checkHits when an explosion covers a target; only start clears it.
	 */
	static boolean[] targetHit;
	boolean limitedRounds;
	boolean gameOver;
	int gameOverTimer;
	int ammo;
	int weapon;
	int hintTimer;
	boolean firePending;
	int score;
	int explosionSlot;
	int explosionLife;
	int explosionPeak;
	int dx;
	int dy;
	int spawnedCount;
	int wave;
	int startX;
	int targetIndex;
	/**
	 * Frames left before game over once a missile lands; -1 means no countdown is running.
	 */
	static int endDelay;
	/**
	 * Recounted by moveShots every frame and read by update to cap spawning.
	 */
	static int activeMissiles;
	static int activeShots;
	static int distanceSq;
	int spinFrame;
	int launchSlot;
	int targetSlot;
	int theme;
	int angle;
	int effectSlot;
	int blinkTimer;
	int[][] effects;
	/**
	 * Starts at 0, so the first drawBlink call always sees a gap above one second and shows the
	 * pause marker.
	 */
	long lastTickMillis;

    static {
		incomingMissiles = new int[256][7];
		outgoingShots = new int[256][7];
		explosions = new int[256][4];
		pendingLaunches = new int[256][4];
		state = 1;
		cityPositions = new int[][] { { 16, 128 }, { 64, 136 }, { 112, 112 } };
		targetPositions = new int[][] { { 16, 128 }, { 64, 136 }, { 112, 112 }, { 32, 148 }, { 96, 148 } };
		targetHit = new boolean[BattleScreen.targetPositions.length];
		endDelay = -1;
	}

    public BattleScreen() {
		gameOver = false;
		weapon = 0;
		hintTimer = 24;
		firePending = false;
		score = 0;
		// explosionLife is twice explosionPeak; the shrinking-phase draw offsets only stay centred
		// while that holds.
		explosionLife = 128;
		explosionPeak = 64;
		spawnedCount = 0;
		wave = 0;
		theme = 0;
		blinkTimer = -1;
		effects = new int[16][4];
		lastTickMillis = 0L;
	}

    /**
     * Resets score, waves, ammo and every pool; missiles and shots are freed by zeroing their
     * vertical step, pending launches and explosions by a -1 marker column.
     */
    public final void start(boolean limited) {
		this.limitedRounds = limited;
		score = 0;
		spawnedCount = 0;
		wave = 0;
		ammo = 99;
		weapon = 0;
		gameOver = false;
		clearEffects();
		endDelay = -1;
		slot = 0;
		while (slot < incomingMissiles.length) {
			incomingMissiles[slot][0] = 0;
			incomingMissiles[slot][1] = 0;
			incomingMissiles[slot][2] = 0;
			incomingMissiles[slot][3] = 0;
			outgoingShots[slot][0] = 0;
			outgoingShots[slot][1] = 0;
			outgoingShots[slot][2] = 0;
			outgoingShots[slot][3] = 0;
			slot++;
		}
		launchSlot = 0;
		while (launchSlot < pendingLaunches.length) {
			pendingLaunches[launchSlot][0] = -1;
			pendingLaunches[launchSlot][1] = 0;
			pendingLaunches[launchSlot][2] = -1;
			launchSlot++;
		}
		explosionSlot = 0;
		while (explosionSlot < explosions.length) {
			explosions[explosionSlot][0] = 0;
			explosions[explosionSlot][1] = 0;
			explosions[explosionSlot][2] = -1;
			explosionSlot++;
		}
		targetSlot = 0;
		while (targetSlot < BattleScreen.targetPositions.length) {
			BattleScreen.targetHit[targetSlot] = false;
			targetSlot++;
		}
		cursorX = 64;
		cursorY = 80;
		NovusCanvas.particleSystem.clearAlive();
	}

    public final void update() {
		// The left soft key or the app being hidden opens the menu, but not once the round has
		// ended.
		if ((NovusCanvas.consumeLeftPress() || NovusCanvas.hidden) && !gameOver) {
			NovusCanvas.menuScreen.openMenu(false);
		}
		// After game over only confirm is read; the timer keeps counting so render can run the
		// closing curtain.
		if (gameOver) {
			if (NovusCanvas.consumeConfirm()) {
				NovusCanvas.menuScreen.openPauseMenu(limitedRounds);
			}
			gameOverTimer++;
			return;
		}
		switch (state) {
		case 1: {
			if (NovusCanvas.key4Held) {
				cursorX -= 4;
				if (cursorX < 0) {
					cursorX = 0;
				}
			}
			if (NovusCanvas.key6Held) {
				cursorX += 4;
				if (cursorX >= 128) {
					cursorX = 128;
				}
			}
			if (NovusCanvas.key2Held) {
				cursorY -= 4;
				if (cursorY < 0) {
					cursorY = 0;
				}
			}
			if (NovusCanvas.key8Held) {
				cursorY += 4;
				if (cursorY >= 160) {
					cursorY = 160;
				}
			}
			// Each frame the key is held advances the launcher by one, cycling 0, 1, 2, so the
			// shot leaves from whichever launcher is selected when the key is released.
			if (NovusCanvas.key5Held) {
				++weapon;
				if (weapon > 2) {
					weapon = 0;
				}
				if (ammo > 0) {
					firePending = true;
				}
			}
			// fire on key release
			if (!NovusCanvas.key5Held && firePending) {
				firePending = false;
				--ammo;
				queueLaunch(weapon, cursorX, cursorY);
			}
			break;
		}
		}
		// Movement runs before the spawn check so activeMissiles holds this frame's count; fewer
		// than six live missiles lets one more spawn per frame.
		moveShots();
		updateExplosions();
		checkHits();
		NovusCanvas.particleSystem.updateParticles(512);
		if (BattleScreen.activeMissiles < 6) {
			spawnIncoming();
		}
		// Waves 0 to 2 end after the 21st spawn and grant 20 ammo plus the wave banner; later
		// waves need 51 spawns and grant 10 ammo.
		if (wave < 3) {
			if (spawnedCount > 20) {
				++wave;
				hintTimer = 24;
				ammo += 20;
				spawnedCount = 0;
			}
		}
		else {
			if (spawnedCount > 50) {
				++wave;
				ammo += 10;
				spawnedCount = 0;
			}
		}
		// In limited mode the round ends as soon as wave reaches 4.
		if (limitedRounds && wave > 3) {
			gameOver = true;
			gameOverTimer = 0;
		}
		// A landing missile sets endDelay to 32 and every later landing restarts it, so the game
		// ends 32 updates after the most recent landing, counting the landing frame.
		if (BattleScreen.endDelay > 0) {
			--BattleScreen.endDelay;
		}
		if (BattleScreen.endDelay == 0) {
			gameOverTimer = 0;
			gameOver = true;
		}
	}

    public final void render(Graphics graphics) {
		// Forces the 128x160 layout that every coordinate below assumes.
		GameScreen.orientation = 0;
		GameScreen.screenWidth = 128;
		GameScreen.screenHeight = 160;
		graphics.setClip(0, 0, 128, 160);
		NovusCanvas.assetLoader.updateCamera(64, 80);
		NovusCanvas.gameScene.drawSkyGradient(graphics, -20);
		drawBases(graphics);
		NovusCanvas.particleSystem.drawParticles(graphics, NovusCanvas.assetLoader, 512, 0);
		drawShots(graphics);
		drawLaunchMarkers(graphics);
		drawExplosions(graphics);
		drawEffects(graphics);
		drawCursor(graphics, cursorX, cursorY);
		NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 54, 2, 16, 20, NovusCanvas.indexTwo);
		NovusCanvas.assetLoader.drawIconRaised(score, 24, 40, NovusCanvas.indexTwo);
		if (hintTimer > 0) {
			// The wave banner shows while bit 1 of the countdown is set, blinking two frames on
			// and two off across 24 frames.
			if ((hintTimer & 0x2) > 0) {
				NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 53, 64, 46, 17, NovusCanvas.indexTwo);
				NovusCanvas.assetLoader.drawIconRaised(wave, 64, 70, NovusCanvas.indexTwo);
			}
			--hintTimer;
		}
		NovusCanvas.battleUnit.drawCellIcon(graphics, 98, 0, 2, 0, 1);
		NovusCanvas.assetLoader.drawIconRaised(ammo, 112, 40, NovusCanvas.indexTwo);
		if (gameOver) {
			// The black curtain grows 10 px per frame for 16 frames, then the final score screen
			// replaces the view.
			if (gameOverTimer < 16) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, gameOverTimer * 10);
			}
			else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 160);
				NovusCanvas.textRenderer.drawAligned(SpriteRenderer.graphics, 54, 64, 80, 17, NovusCanvas.indexTwo);
				NovusCanvas.assetLoader.drawIconRaised(score, 64, 104, NovusCanvas.indexTwo);
				NovusCanvas.menuScreen.drawSoftKeys(graphics, -1, 0);
			}
		}
		drawBlink(graphics);
	}

    /**
     * Takes the first row with a negative age and starts it at age 0; with every row busy the
     * explosion is dropped.
     */
    public final void addExplosion(int x, int y) {
		try {
			explosionSlot = 0;
			while (explosionSlot < explosions.length) {
				if (explosions[explosionSlot][2] < 0) {
					explosions[explosionSlot][0] = x;
					explosions[explosionSlot][1] = y;
					explosions[explosionSlot][2] = 0;
					return;
				}
				++explosionSlot;
			}
			return;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
        
	}

    /**
     * Age runs from 0 to explosionLife; past that it becomes -3, which frees the row for
     * addExplosion.
     */
    public final void updateExplosions() {
		explosionSlot = 0;
		while (explosionSlot < explosions.length) {
			if (explosions[explosionSlot][2] >= 0) {
				++explosions[explosionSlot][2];
				if (explosions[explosionSlot][2] > explosionLife) {
					explosions[explosionSlot][2] = -3;
				}
			}
			++explosionSlot;
		}
	}

    /**
     * Discs grow with a diameter equal to the age until explosionPeak, then shrink with diameter
     * explosionLife minus age; age 40 gives a 40 px yellow disc at x-20, age 100 a 28 px disc at
     * x-14, each with a red rim 6 px wider.
     */
    public final void drawExplosions(Graphics graphics) {
		explosionSlot = 0;
		while (explosionSlot < explosions.length) {
			if (explosions[explosionSlot][2] >= 0) {
				if (explosions[explosionSlot][2] < explosionPeak) {
					graphics.setColor(255, 0, 0);
					graphics.fillArc(explosions[explosionSlot][0] - (explosions[explosionSlot][2] >> 1) - 3, explosions[explosionSlot][1] - (explosions[explosionSlot][2] >> 1) - 3, explosions[explosionSlot][2] + 6, explosions[explosionSlot][2] + 6, 0, 360);
				}
				else {
					graphics.setColor(255, 0, 0);
					graphics.fillArc(explosions[explosionSlot][0] - (explosionPeak - (explosions[explosionSlot][2] >> 1)) - 3, explosions[explosionSlot][1] - (explosionPeak - (explosions[explosionSlot][2] >> 1)) - 3, explosionLife - explosions[explosionSlot][2] + 6, explosionLife - explosions[explosionSlot][2] + 6, 0, 360);
				}
			}
			++explosionSlot;
		}
		// A second pass paints the yellow cores so no red rim from another explosion covers them.
		explosionSlot = 0;
		while (explosionSlot < explosions.length) {
			if (explosions[explosionSlot][2] >= 0) {
				if (explosions[explosionSlot][2] < explosionPeak) {
					graphics.setColor(255, 255, 0);
					graphics.fillArc(explosions[explosionSlot][0] - (explosions[explosionSlot][2] >> 1), explosions[explosionSlot][1] - (explosions[explosionSlot][2] >> 1), explosions[explosionSlot][2], explosions[explosionSlot][2], 0, 360);
				}
				else {
					graphics.setColor(255, 255, 0);
					graphics.fillArc(explosions[explosionSlot][0] - (explosionPeak - (explosions[explosionSlot][2] >> 1)), explosions[explosionSlot][1] - (explosionPeak - (explosions[explosionSlot][2] >> 1)), explosionLife - explosions[explosionSlot][2], explosionLife - explosions[explosionSlot][2], 0, 360);
				}
			}
			++explosionSlot;
		}
	}

    /**
     * Only the first free row is tried; if launchShot refuses, the row is cleared again so no
     * marker remains.
     */
    public final void queueLaunch(int launcher, int x, int y) {
		launchSlot = 0;
		while (launchSlot < pendingLaunches.length) {
			if (pendingLaunches[launchSlot][2] < 0) {
				pendingLaunches[launchSlot][0] = x;
				pendingLaunches[launchSlot][1] = y;
				pendingLaunches[launchSlot][2] = launcher;
				if (!launchShot(launchSlot)) {
					pendingLaunches[launchSlot][0] = 0;
					pendingLaunches[launchSlot][1] = 0;
					pendingLaunches[launchSlot][2] = -1;
				}
				break;
			}
			++launchSlot;
		}
	}

    /**
     * The shot rises 2 px per frame and steps 2*dx/dy px sideways, so it reaches the aimed x when
     * it reaches the aimed y; launcher 0 at (16,128) aiming at (64,80) gives dx 48, dy 48, step
     * 131072 (2 px) and arrival after 24 frames. Returns false with no free row or an aim not
     * above the launcher.
     */
    public final boolean launchShot(int index) {
		try {
			slot = 0;
			while (slot < outgoingShots.length) {
				if (outgoingShots[slot][3] == 0) {
					dx = pendingLaunches[index][0] - cityPositions[pendingLaunches[index][2]][0];
					dy = -(pendingLaunches[index][1] - cityPositions[pendingLaunches[index][2]][1]);
					// targets below the launcher cannot be reached
					if (dy <= 0) {
						return false;
					}
					// -131072 is -2 px per frame in 16.16; being nonzero it also marks the row
					// live.
					outgoingShots[slot][3] = -131072;
					outgoingShots[slot][2] = (dx << 17) / dy;
					outgoingShots[slot][0] = cityPositions[pendingLaunches[index][2]][0] << 16;
					outgoingShots[slot][1] = cityPositions[pendingLaunches[index][2]][1] << 16;
					outgoingShots[slot][4] = pendingLaunches[index][0];
					outgoingShots[slot][5] = pendingLaunches[index][1];
					// Keeping the pending row lets arrival clear its marker.
					outgoingShots[slot][6] = index;
					return true;
				}
				++slot;
			}
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
     * Fills only the first free row per call: the missile starts at y 0 and a random x, falls 1 px
     * per frame and steps (dx<<16)/dy sideways to land on the chosen target; starting at x 80
     * toward (64,136) gives step -7710 over 136 frames. Every target y is positive, so dy is never
     * zero.
     */
    public final void spawnIncoming() {
		slot = 0;
		while (slot < incomingMissiles.length) {
			if (incomingMissiles[slot][3] == 0) {
				startX = NovusCanvas.randomInt(128);
				targetIndex = NovusCanvas.randomInt(5);
				dx = targetPositions[targetIndex][0] - startX;
				dy = targetPositions[targetIndex][1];
				// 65536 is 1 px per frame in 16.16 and marks the row live.
				incomingMissiles[slot][3] = 65536;
				incomingMissiles[slot][2] = (dx << 16) / dy;
				incomingMissiles[slot][0] = startX << 16;
				incomingMissiles[slot][1] = 0;
				incomingMissiles[slot][4] = targetPositions[targetIndex][0];
				incomingMissiles[slot][5] = targetPositions[targetIndex][1];
				incomingMissiles[slot][6] = targetIndex;
				++spawnedCount;
				break;
			}
			++slot;
		}
	}

    /**
     * Both pools share one index because both have 256 rows. Missiles within 4 px of their target
     * land, detonate and start the end countdown; shots within 6 px of their aim detonate and free
     * their pending marker.
     */
    public final void moveShots() {
		try {
			BattleScreen.activeMissiles = 0;
			BattleScreen.activeShots = 0;
			slot = 0;
			while (slot < incomingMissiles.length) {
				if (incomingMissiles[slot][3] != 0) {
					++BattleScreen.activeMissiles;
					incomingMissiles[slot][0] += incomingMissiles[slot][2];
					incomingMissiles[slot][1] += incomingMissiles[slot][3];
					dx = Math.abs(incomingMissiles[slot][4] - (incomingMissiles[slot][0] >> 16));
					dy = Math.abs(incomingMissiles[slot][5] - (incomingMissiles[slot][1] >> 16));
					if (dx < 4 && dy < 4) {
						incomingMissiles[slot][3] = 0;
						addExplosion(incomingMissiles[slot][4], incomingMissiles[slot][5]);
						addEffect(incomingMissiles[slot][4], incomingMissiles[slot][5]);
						BattleScreen.endDelay = 32;
					}
					else if (NovusCanvas.randomInt(10) > 6) {
						GameScreen.emitSmoke(incomingMissiles[slot][0] >> 16, incomingMissiles[slot][1] >> 16);
					}
					// Each live explosion tests this missile against half its current diameter;
					// both axis offsets are reduced by 8 before squaring, so a missile at the
					// centre gives distanceSq 128 and is caught only once the half diameter
					// reaches 12, at age 24. Each catch adds 73 to the score.
					explosionSlot = 0;
					while (explosionSlot < explosions.length) {
						if (explosions[explosionSlot][2] >= 0) {
							dx = Math.abs(explosions[explosionSlot][0] - (incomingMissiles[slot][0] >> 16)) - 8;
							dy = Math.abs(explosions[explosionSlot][1] - (incomingMissiles[slot][1] >> 16)) - 8;
							BattleScreen.distanceSq = dx * dx + dy * dy;
							if (explosions[explosionSlot][2] < explosionPeak) {
								if (BattleScreen.distanceSq < (explosions[explosionSlot][2] >> 1) * (explosions[explosionSlot][2] >> 1)) {
									incomingMissiles[slot][3] = 0;
									score += 73;
									addEffect(incomingMissiles[slot][0] >> 16, incomingMissiles[slot][1] >> 16);
								}
							}
							else if (BattleScreen.distanceSq < (explosionLife - explosions[explosionSlot][2] >> 1) * (explosionLife - explosions[explosionSlot][2] >> 1)) {
								incomingMissiles[slot][3] = 0;
								score += 73;
								addEffect(incomingMissiles[slot][0] >> 16, incomingMissiles[slot][1] >> 16);
							}
						}
						++explosionSlot;
					}
					if (incomingMissiles[slot][0] >> 16 < 0 && incomingMissiles[slot][0] >> 16 > 128) {
						incomingMissiles[slot][3] = 0;
					}
					else if (incomingMissiles[slot][0] >> 16 < 0 && incomingMissiles[slot][0] >> 16 > 128) {
						incomingMissiles[slot][3] = 0;
					}
				}
				if (outgoingShots[slot][3] != 0) {
					++BattleScreen.activeShots;
					outgoingShots[slot][0] += outgoingShots[slot][2];
					outgoingShots[slot][1] += outgoingShots[slot][3];
					dx = Math.abs(outgoingShots[slot][4] - (outgoingShots[slot][0] >> 16));
					dy = Math.abs(outgoingShots[slot][5] - (outgoingShots[slot][1] >> 16));
					if (dx < 6 && dy < 6) {
						// Clearing the launcher index removes the square drawn by
						// drawLaunchMarkers.
						pendingLaunches[outgoingShots[slot][6]][2] = -1;
						outgoingShots[slot][3] = 0;
						addExplosion(outgoingShots[slot][4], outgoingShots[slot][5]);
						addEffect(outgoingShots[slot][4], outgoingShots[slot][5]);
					}
					else if (NovusCanvas.randomInt(10) > 6) {
						GameScreen.emitSmoke(outgoingShots[slot][0] >> 16, outgoingShots[slot][1] >> 16);
					}
					if (outgoingShots[slot][0] >> 16 < 0 && outgoingShots[slot][0] >> 16 > 128) {
						outgoingShots[slot][3] = 0;
					}
					else if (outgoingShots[slot][0] >> 16 < 0 && outgoingShots[slot][0] >> 16 > 128) {
						outgoingShots[slot][3] = 0;
					}
				}
				++slot;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    public final void drawShots(Graphics graphics) {
		slot = 0;
		while (slot < incomingMissiles.length) {
			if (incomingMissiles[slot][3] != 0) {
				// The velocity angle plus 1152, masked to 12 bits and shifted right by 8, picks
				// one of 16 sprite frames; sprites sit 6 px below the tracked point.
				spinFrame = (1152 + SpriteRenderer.atan2Fixed(incomingMissiles[slot][2], incomingMissiles[slot][3]) & 0xFFF) >> 8;
				NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.impactFragImageId, incomingMissiles[slot][0] >> 16, (incomingMissiles[slot][1] >> 16) + 6, spinFrame, 0);
			}
			if (outgoingShots[slot][3] != 0) {
				spinFrame = (1152 + SpriteRenderer.atan2Fixed(outgoingShots[slot][2], outgoingShots[slot][3]) & 0xFFF) >> 8;
				NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.impactFragImageId, outgoingShots[slot][0] >> 16, (outgoingShots[slot][1] >> 16) + 6, spinFrame, 0);
			}
			++slot;
		}
	}

    public final void drawCursor(Graphics graphics, int x, int y) {
		NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.crosshairImageId, x, y + 10, 0, 0);
	}

    /**
     * A red 8x8 square marks each aim point whose shot is still flying.
     */
    public final void drawLaunchMarkers(Graphics graphics) {
		launchSlot = 0;
		while (launchSlot < pendingLaunches.length) {
			if (pendingLaunches[launchSlot][2] >= 0) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(pendingLaunches[launchSlot][0] - 4, pendingLaunches[launchSlot][1] - 4, 8, 8);
			}
			++launchSlot;
		}
	}

    /**
     * Marks a target hit when its distance lies inside the full diameter value (the age while
     * growing, explosionLife minus age while shrinking), a wider test than the half-diameter one
     * used for missiles.
     */
    public final void checkHits() {
		targetSlot = 0;
		while (targetSlot < targetPositions.length) {
			explosionSlot = 0;
			while (explosionSlot < explosions.length) {
				if (explosions[explosionSlot][2] >= 0) {
					dx = Math.abs(explosions[explosionSlot][0] - targetPositions[targetSlot][0]);
					dy = Math.abs(explosions[explosionSlot][1] - targetPositions[targetSlot][1]);
					BattleScreen.distanceSq = dx * dx + dy * dy;
					if (explosions[explosionSlot][2] < explosionPeak) {
						if (BattleScreen.distanceSq < explosions[explosionSlot][2] * explosions[explosionSlot][2]) {
							BattleScreen.targetHit[targetSlot] = true;
						}
					}
					else if (BattleScreen.distanceSq < (explosionLife - explosions[explosionSlot][2]) * (explosionLife - explosions[explosionSlot][2])) {
						BattleScreen.targetHit[targetSlot] = true;
					}
				}
				++explosionSlot;
			}
			++targetSlot;
		}
	}

    /**
     * The three launch sites turn toward the cursor: 1152 minus the angle, masked to 12 bits and
     * divided by 228, gives frames 0 to 17; the last two targets are fixed sprites.
     */
    public final void drawBases(Graphics graphics) {
		angle = (1152 - SpriteRenderer.atan2Fixed(cursorX - BattleScreen.targetPositions[0][0], cursorY - BattleScreen.targetPositions[0][1]) & 0xFFF) / 228;
		NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.rocketAimFrames[theme], BattleScreen.targetPositions[0][0], BattleScreen.targetPositions[0][1], angle, 0);
		angle = (1152 - SpriteRenderer.atan2Fixed(cursorX - BattleScreen.targetPositions[1][0], cursorY - BattleScreen.targetPositions[1][1]) & 0xFFF) / 228;
		NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.rocketAimFrames[theme], BattleScreen.targetPositions[1][0], BattleScreen.targetPositions[1][1], angle, 0);
		angle = (1152 - SpriteRenderer.atan2Fixed(cursorX - BattleScreen.targetPositions[2][0], cursorY - BattleScreen.targetPositions[2][1]) & 0xFFF) / 228;
		NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.rocketAimFrames[theme], BattleScreen.targetPositions[2][0], BattleScreen.targetPositions[2][1], angle, 0);
		NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.moveFrames[theme], BattleScreen.targetPositions[3][0] - 4, BattleScreen.targetPositions[3][1] - 11, 0, 0);
		NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.saucerImageId, BattleScreen.targetPositions[3][0], BattleScreen.targetPositions[3][1], 1, 0);
		NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.moveFrames[theme], BattleScreen.targetPositions[4][0] + 2, BattleScreen.targetPositions[4][1] - 11, 0, 1);
		NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.saucerImageId, BattleScreen.targetPositions[4][0], BattleScreen.targetPositions[4][1], 0, 0);
	}

    /**
     * An effect row is free when its frame is negative; this loop reuses explosionSlot as its
     * counter.
     */
    public final void clearEffects() {
		explosionSlot = 0;
		while (explosionSlot < effects.length) {
			effects[explosionSlot][2] = -1;
			++explosionSlot;
		}
	}

    /**
     * Takes the first of the 16 effect rows that is free; with every row busy the effect is
     * dropped.
     */
    public final void addEffect(int x, int y) {
		try {
			effectSlot = 0;
			while (effectSlot < effects.length) {
				if (effects[effectSlot][2] < 0) {
					effects[effectSlot][0] = x;
					effects[effectSlot][1] = y;
					effects[effectSlot][2] = 0;
					return;
				}
				++effectSlot;
			}
			return;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
        
	}

    /**
     * Advanced once per render, an effect's frame runs 0 to 5: frame 1 triggers
     * GameScreen.explode, the sprite plays frames 0, 1, 2 then 2, 1, 0, and after 5 the row is
     * freed. Sprites sit 32 px below the stored point.
     */
    public final void drawEffects(Graphics graphics) {
		try {
			explosionSlot = 0;
			while (explosionSlot < effects.length) {
				if (effects[explosionSlot][2] >= 0) {
					if (effects[explosionSlot][2] == 1) {
						GameScreen.explode(effects[explosionSlot][0], effects[explosionSlot][1], 32);
					}
					if (effects[explosionSlot][2] < 3) {
						NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.explosionImageId, effects[explosionSlot][0], effects[explosionSlot][1] + 32, effects[explosionSlot][2], 0);
					}
					else {
						NovusCanvas.assetLoader.drawSprite(graphics, NovusCanvas.explosionImageId, effects[explosionSlot][0], effects[explosionSlot][1] + 32, 5 - effects[explosionSlot][2], 0);
					}
					++effects[explosionSlot][2];
					if (effects[explosionSlot][2] > 5) {
						effects[explosionSlot][2] = -1;
					}
				}
				++explosionSlot;
			}
			return;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
        
	}

    // Shows a blinking pause marker after a frame gap longer than a second
    public final void drawBlink(Graphics graphics) {
		if (gameOver) {
			return;
		}
		if (System.currentTimeMillis() - lastTickMillis > 1000L) {
			blinkTimer = 128;
		}
		lastTickMillis = System.currentTimeMillis();
		if (blinkTimer < 0) {
			return;
		}
		--blinkTimer;
		// The marker stays solid while the timer is above 32, then blinks on bit 1 until the timer
		// drops below zero.
		if (blinkTimer > 32 || (blinkTimer & 0x2) != 0x0) {
			NovusCanvas.battleUnit.drawCellIcon(graphics, 92, 124, 0, 0, 1);
			graphics.setColor(0);
			graphics.fillRect(94, 126, 16, 16);
			graphics.setColor(255, 0, 0);
			graphics.fillRect(97, 129, 3, 10);
			graphics.fillRect(104, 129, 3, 10);
		}
	}

}
