/*
 * Keeps a pool of 512 particles and a table of 256 emitter rows that give each particle its
 * movement flags, shape, and linear size and colour ramps. Callers register a ramp with
 * addEmitter, spawn particles that name its id, step them with updateParticles each frame and draw
 * one layer at a time with drawParticles. Positions and velocities are 16.16 fixed point, and size
 * and colour are recomputed on every draw from the particle's age rather than stored.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {

    int capacity;
	int[][] particles;
	boolean[] alive;
	int index;
	int[][] emitters;
	int emitterCount;
	int size;
	int color;
	int offsetX;
	int offsetY;

	static {
		int[][][] shapes = { { {5, 5}, {-8, -5}, {5, -7}, {0, 4} }, { {5, 0}, {-5, -1}, {-1, -8}, {3, 4} }, { {10, 10}, {-15, -10}, {10, -15}, {0, 8} } };
	}

    public ParticleSystem() {
		capacity = 512;
		particles = new int[capacity][22];
		alive = new boolean[capacity];
		emitters = new int[256][16];
		// Incremented before use, so addEmitter hands out ids 128 to 255.
		emitterCount = 127;
	}

    public final void clearAlive() {
		index = 0;
		while (index < capacity) {
			alive[index] = false;
			index++;
		}
	}

    // Start values and per-frame steps are stored as 16.16 fixed point
    public final int addEmitter(int flags, int shape, int startSize, int endSize, int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue, int frames) {
		// Returns -1 once id 255 is taken. Steps divide the change by frames+1; size 2 to 10 over
		// 7 frames gives (8<<16)/8 = 65536, one pixel per frame of age.
		if (emitterCount < 255) {
			emitterCount++;
			emitters[emitterCount][0] = flags;
			emitters[emitterCount][14] = (endSize - startSize << 16) / (frames + 1);
			emitters[emitterCount][15] = shape;
			emitters[emitterCount][5] = startSize << 16;
			emitters[emitterCount][8] = (endRed - startRed << 16) / (frames + 1);
			emitters[emitterCount][9] = (endGreen - startGreen << 16) / (frames + 1);
			emitters[emitterCount][10] = (endBlue - startBlue << 16) / (frames + 1);
			emitters[emitterCount][11] = startRed << 16;
			emitters[emitterCount][12] = startGreen << 16;
			emitters[emitterCount][13] = startBlue << 16;
			return emitterCount;
		}
		return -1;
	}

    public final void spawnParticle(int emitterId, int x, int y, int velX, int velY, int ttl, int layer) {
		spawnParticleEx(emitterId, x, y, velX, velY, ttl, 0, layer);
	}

    public final void spawnParticleEx(int emitterId, int x, int y, int velX, int velY, int ttl, int extra, int layer) {
		spawnParticleFull(emitterId, x, y, velX, velY, ttl, extra, layer, 0, 0);
	}

    /**
     * Takes the first dead slot; the previous position starts at the spawn point so line shapes
     * begin with zero length. When every slot is alive the scan runs past the array and the catch
     * drops the particle.
     */
    private void spawnParticleFull(int emitterId, int x, int y, int velX, int velY, int ttl, int extra, int layer, int spare1, int spare2) {
		try {
		index = 0;
		while (alive[index] && index < capacity) {
			index++;
		}
		if (index < capacity) {
			alive[index] = true;
			particles[index][0] = x << 16;
			particles[index][1] = y << 16;
			particles[index][16] = x << 16;
			particles[index][17] = y << 16;
			particles[index][2] = emitterId;
			particles[index][3] = ttl;
			particles[index][4] = 0;
			particles[index][6] = velX;
			particles[index][7] = velY;
			particles[index][18] = extra;
			particles[index][19] = layer;
			particles[index][20] = spare1;
			particles[index][21] = spare2;
		}
		return;
		} catch (Exception e) {
			return;
		}
	}

    /**
     * The parameter is the number of slots scanned and hides the field of the same name. A
     * particle whose age passes its ttl is killed but still moves in that frame.
     */
    public final void updateParticles(int capacity) {
		index = 0;
		while (index < capacity) {
			if (alive[index]) {
				// The old position is saved first; shapes 2 and 3 draw a line from it to the new
				// one.
				particles[index][16] = particles[index][0];
				particles[index][17] = particles[index][1];
				particles[index][4]++;
				if (particles[index][4] > particles[index][3]) {
					alive[index] = false;
				}
				if ((emitters[particles[index][2]][0] & 1) > 0) {
					particles[index][0] += particles[index][6];
				}
				if ((emitters[particles[index][2]][0] & 2) > 0) {
					particles[index][1] += particles[index][7];
				}
				// gravity
				if ((emitters[particles[index][2]][0] & 4) > 0) {
					// 32768 is 0.5 in 16.16, added to the vertical velocity after the move, so it
					// takes effect from the next frame.
					particles[index][7] += 32768;
				}
			}
			index++;
		}
	}

    /**
     * Draws only live particles on activeLayer whose emitter id is 128 or more, shifted by the
     * camera, and only while GameScreen.orientation is 0.
     */
    public final void drawParticles(Graphics graphics, SpriteRenderer renderer, int capacity, int activeLayer) {
		offsetX = NovusCanvas.assetLoader.cameraX;
		offsetY = NovusCanvas.assetLoader.cameraY;
		graphics.setClip(0, 0, 128, 160);
		index = 0;
		while (index < capacity) {
			if (alive[index] && particles[index][19] == activeLayer && particles[index][2] >= 128) {
				size = emitters[particles[index][2]][5] + emitters[particles[index][2]][14] * particles[index][4] >> 16;
				// Each channel is start plus step times age, shifted down to an integer and packed
				// as 0xRRGGBB; red 255 to 0 over 15 frames steps -1044480 and gives 127 at age 8.
				color = (emitters[particles[index][2]][11] + emitters[particles[index][2]][8] * particles[index][4] >> 16 << 16) + (emitters[particles[index][2]][12] + emitters[particles[index][2]][9] * particles[index][4] >> 16 << 8) + (emitters[particles[index][2]][13] + emitters[particles[index][2]][10] * particles[index][4] >> 16);
				switch (GameScreen.orientation) {
				case 0: {
					switch (emitters[particles[index][2]][15]) {
					case 0: {
						graphics.setColor(color);
						graphics.fillArc((particles[index][0] >> 16) - offsetX - (size >> 1), (particles[index][1] >> 16) - offsetY - (size >> 1), size, size, 0, 360);
						break;
					}
					case 1: {
						graphics.setColor(color);
						graphics.fillRect((particles[index][0] >> 16) - offsetX - (size >> 1), (particles[index][1] >> 16) - offsetY - (size >> 1), size, size);
						break;
					}
					case 2: {
						graphics.setColor(color);
						graphics.drawLine((particles[index][0] >> 16) - offsetX, (particles[index][1] >> 16) - offsetY, (particles[index][16] >> 16) - offsetX, (particles[index][17] >> 16) - offsetY);
						break;
					}
					case 3: {
						graphics.setColor(color);
						graphics.drawLine((particles[index][0] >> 16) - offsetX, (particles[index][1] >> 16) - offsetY, (particles[index][16] >> 16) - offsetX, (particles[index][17] >> 16) - offsetY);
						break;
					}
					// Shape 4 draws a plus on even pixel x and a diagonal cross on odd x.
					case 4: {
						graphics.setColor(color);
						if ((particles[index][0] >> 16 & 0x1) == 0) {
							graphics.drawLine((particles[index][0] >> 16) - offsetX - (size >> 1), (particles[index][1] >> 16) - offsetY, (particles[index][0] >> 16) - offsetX + (size >> 1), (particles[index][1] >> 16) - offsetY);
							graphics.drawLine((particles[index][0] >> 16) - offsetX, (particles[index][1] >> 16) - offsetY - (size >> 1), (particles[index][0] >> 16) - offsetX, (particles[index][1] >> 16) - offsetY + (size >> 1));
						}
						else {
							graphics.drawLine((particles[index][0] >> 16) - offsetX - (size >> 1), (particles[index][1] >> 16) - offsetY - (size >> 1), (particles[index][0] >> 16) - offsetX + (size >> 1), (particles[index][1] >> 16) - offsetY + (size >> 1));
							graphics.drawLine((particles[index][0] >> 16) - offsetX + (size >> 1), (particles[index][1] >> 16) - offsetY - (size >> 1), (particles[index][0] >> 16) - offsetX - (size >> 1), (particles[index][1] >> 16) - offsetY + (size >> 1));
						}
						break;
					}
					}
					break;
				}
				}
			}
			index++;
		}
	}

}
