/*
 * Draws game graphics for a 128x160 view: loadSprite fills a sprite table, updateCamera sets a
 * camera offset with optional random shake, and the drawing methods subtract that offset to turn
 * world coordinates into screen coordinates before painting sprites, digit-strip numbers, lines,
 * circles and a pulsing frame. setGraphics must be called before any method that paints through
 * the static graphics field. drawIcon, both drawSprite overloads and drawNumber paint only when
 * GameScreen.orientation is 0. A fixed-point atan2 keeps its intermediate values in static fields
 * shared by all instances.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {
	
	public SpriteRenderer() {
		new TrigTables();
		
		targetX = 0;
		targetY = 0;
		cameraX = 0;
		cameraY = 0;
		spriteCount = 0;
		shakeTicks = 0;
		shakeX = 0;
		shakeY = 0;
		
		// Ten slots hold the most drawNumber can store: nine digits plus a minus sign.
		digitBuffer = new int[10];
		digitIndex = 0;
		baselineY = 10;
		isZero = false;
	}
	
	public final int loadSprite(String s, int i, int j) {
		// spriteCount is incremented before the store, so slot 0 is never filled and ids run from
		// 1 to 160, matching the 161-entry arrays.
		if (spriteCount < 160) {
			try {
				spriteCount++;
				// The leading slash resolves the name from the root of the application resources.
				images[spriteCount] = Image.createImage("/" + s);
				sprites[spriteCount] = new Sprite(images[spriteCount], i, j);
			} catch (Exception exception) {
				exception.printStackTrace();
				// The count has already been raised here, so a failed load still uses up that id.
				return -1;
			}
			
			return spriteCount;
		} else {
			return -1;
		}
	}
	
	public final void drawIcon(int i, int j, int k, int l) {
		localX = j - cameraX;
		localY = k - cameraY;
		
		switch (GameScreen.orientation) {
			case 0:
				drawIconOfType(i, localX, localY, l);
			break;
		}
	}
	
	/**
	 * Takes screen coordinates as given, with no camera offset, and lifts the number 12 pixels.
	 */
	public final void drawIconRaised(int i, int j, int k, int l) {
		
		switch (GameScreen.orientation) {
			case 0:
				drawIconOfType(i, j, k - 12, l);
			break;
		}
	}
	
	public final int toLocalX(int i) {
		return i - cameraX;
	}
	
	public final int toLocalY(int i) {
		return i - cameraY;
	}
	
	public final void drawSprite(int i, int j, int k, int l, int i1) {
		
		switch (GameScreen.orientation) {
			case 0:
				try {
					// setFrame throws for a frame index out of range; the catch falls back to
					// frame 0 instead of skipping the draw.
					sprites[i].setFrame(l);
				} catch (Exception exception) {
					sprites[i].setFrame(0);
				}
				localX = j - cameraX;
				localY = k - cameraY;
				((Layer) (sprites[i])).setPosition(localX - (((Layer) (sprites[i])).getWidth() >> 1),
												   localY - ((Layer) (sprites[i])).getHeight() + 3);
				graphics.setClip(0, 0, 128, 160);
				
				if (i1 > 0) {
					// A positive i1 mirrors the sprite (transform 2) about its bottom-centre
					// reference pixel, so the flipped image keeps the same footing.
					sprites[i].defineReferencePixel(((Layer) (sprites[i])).getWidth() >> 1,
													((Layer) (sprites[i])).getHeight());
					sprites[i].setTransform(2);
				} else {
					sprites[i].setTransform(0);
				}
				sprites[i].paint(graphics);
			break;
		}
	}
	
	public final void drawCircle(int i, int j, int k, int l) {
		localX = i - cameraX;
		localY = j - cameraY;
		graphics.setColor(l);
		// k is the diameter: for k = 10 the bounding box starts 5 pixels left of and above the
		// centre.
		graphics.fillArc(localX - (k >> 1), localY - (k >> 1), k, k, 0, 360);
	}
	
	public final void drawLine(int i, int j, int k, int l, int i1) {
		localX = i - cameraX;
		localY = j - cameraY;
		endX = k - cameraX;
		endY = l - cameraY;
		graphics.setColor(i1);
		graphics.drawLine(localX, localY, endX, endY);
	}
	
	public final void drawSprite(Graphics g, int i, int j, int k, int l, int i1) {
		drawSpriteOn(g, i, j, k, l, i1, 0);
	}
	
	public final void drawSpriteOn(Graphics g, int i, int j, int k, int l, int i1, int j1) {
		
		switch (GameScreen.orientation) {
			case 0:
				try {
					try {
						sprites[i].setFrame(l);
					} catch (Exception exception) {
						sprites[i].setFrame(0);
					}
					// Screen coordinates are used directly here; unlike the other drawSprite, no
					// camera offset is subtracted.
					localX = j;
					localY = k;
					((Layer) (sprites[i])).setPosition(localX - (((Layer) (sprites[i])).getWidth() >> 1),
													   localY - ((Layer) (sprites[i])).getHeight() + 3);
					
					if (i1 > 0) {
						sprites[i].defineReferencePixel(((Layer) (sprites[i])).getWidth() >> 1,
														((Layer) (sprites[i])).getHeight());
						sprites[i].setTransform(2);
					} else {
						sprites[i].setTransform(0);
					}
					sprites[i].paint(g);
				} catch (Exception exception1) {
					exception1.printStackTrace();
				}
			break;
		}
	}
	
	public final void setGraphics(Graphics g) {
		graphics = g;
	}
	
	public final void updateCamera(int i, int j) {
		// Clamps the followed point to x in [-128, 1152] and y in [-128, 640] before any shake is
		// added.
		if (i < -128) {
			i = -128;
		}
		
		if (i > 1152) {
			i = 1152;
		}
		
		if (j < -128) {
			j = -128;
		}
		
		if (j > 640) {
			j = 640;
		}
		
		if (shakeTicks > 0) {
			// Each offset is shakeTicks minus a random value bounded by 2 * shakeTicks, so the
			// jitter range shrinks as shakeTicks counts down to 0.
			shakeX = shakeTicks - NovusCanvas.randomInt(shakeTicks << 1);
			shakeY = shakeTicks - NovusCanvas.randomInt(shakeTicks << 1);
			shakeTicks--;
		} else {
			shakeX = 0;
			shakeY = 0;
		}
		targetX = i + shakeX;
		targetY = j + shakeY;
		// The camera is the top-left corner: with i = 500 and a 128-pixel-wide screen, cameraX =
		// 436 plus any shake.
		cameraX = (i - (GameScreen.screenWidth >> 1)) + shakeX;
		cameraY = (j - (GameScreen.screenHeight >> 1)) + shakeY;
	}
	
	/**
	 * Edges count as inside: a point exactly on cameraX + screenWidth still returns true.
	 */
	public final boolean containsPoint(int i, int j) {
		if (i < cameraX) {
			return false;
		}
		
		if (j < cameraY) {
			return false;
		}
		
		if (i > cameraX + GameScreen.screenWidth) {
			return false;
		}
		
		if (j > cameraY + GameScreen.screenHeight) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Same test as containsPoint with the rectangle widened by k on every side.
	 */
	public final boolean isNearView(int i, int j, int k) {
		if (i < cameraX - k) {
			return false;
		}
		
		if (j < cameraY - k) {
			return false;
		}
		
		if (i > cameraX + GameScreen.screenWidth + k) {
			return false;
		}
		
		if (j > cameraY + GameScreen.screenHeight + k) {
			return false;
		} else {
			return true;
		}
	}
	
	public final void drawPulse(int i, int j, int k) {
		pulsePhase += pulseStep;
		
		// The phase starts at 0 with step 1, so it climbs to 5, reverses, falls to 0 and reverses
		// again, giving a bounce between 0 and 5.
		if (pulsePhase < 1 || pulsePhase > 4) {
			pulseStep = -pulseStep;
		}
		// A 5-pixel black pass under a 3-pixel pass in colour k gives the frame a dark outline.
		drawBorder(i + pulsePhase, j + pulsePhase, 0, 5);
		drawBorder(i + pulsePhase, j + pulsePhase, k, 3);
	}
	
	public final void drawBorder(int i, int j, int k, int l) {
		graphics.setColor(k);
		// Draws four corner brackets around the screen centre (64, 80): i is the distance from the
		// centre to each corner, j the arm length and l the bar thickness.
		graphics.fillRect(64 - i, 80 - i, j + l, l);
		graphics.fillRect(64 - i, 80 - i, l, j + l);
		graphics.fillRect(64 + (i - j), 80 + i, j + l, l);
		graphics.fillRect(64 + i, 80 + (i - j), l, j + l);
		graphics.fillRect(64 - i, 80 + i, j + l, l);
		graphics.fillRect(64 - i, 80 + (i - j), l, j);
		graphics.fillRect(64 + (i - j), 80 - i, j, l);
		graphics.fillRect(64 + i, 80 - i, l, j + l);
	}
	
	public final void setShakeTicks(int i) {
		shakeTicks = i;
	}
	
	public final int getTargetX() {
		return targetX;
	}
	
	public final int getTargetY() {
		return targetY;
	}
	
	public final int getCameraX() {
		return cameraX;
	}
	
	public final int getCameraY() {
		return cameraY;
	}
	
	// Angle in units of 4096 per full turn, computed with a fixed-point arctangent series
	public static final int atan2Fixed(int i, int j) {
		// Axis cases return directly so the later division by j never sees 0; when both arguments
		// are 0 the result is 2048.
		if (j == 0) {
			if (i > 0) {
				return 0;
			} else {
				return 2048;
			}
		}
		
		if (i == 0) {
			if (j > 0) {
				return 1024;
			} else {
				return 3072;
			}
		}
		atanDx = i;
		atanDy = j;
		// Shifting by 16 gives i/j in 16.16 fixed point, so 65536 means a ratio of 1.
		atanRatio = (atanDx << 16) / atanDy;
		
		if (j > 0) {
			// The result is a quarter turn minus the arctangent of i/j, with the base moved to
			// 3072 when j is negative.
			return 1024 - arctan(atanRatio);
		} else {
			return 3072 - arctan(atanRatio);
		}
	}
	
	public static final long arctanTerm(long l, long l1) {
		
		// Odd term indices are negative, giving the alternating signs of the arctangent series.
		if ((l1 & 1L) == 1L) {
			termSign = -1L;
		} else {
			termSign = 1L;
		}
		// Term n is x^(2n+1)/(2n+1), with the power kept in 16.16 fixed point.
		powerTerm = powFixed(l, 2L * l1 + 1L);
		powerTerm *= termSign;
		
		seriesTerm = powerTerm / (2L * l1 + 1L);
		
		return seriesTerm;
	}
	
	public static final int arctan(long l) {
		
		// Inside roughly [-1, 1] ten series terms are summed directly; outside, the series is
		// summed for the reciprocal instead.
		if (l >= -65535L && l <= 65536L) {
			seriesSum = 0L;
			
			for (seriesIndex = 0L; seriesIndex < 10L; seriesIndex++) {
				seriesSum += arctanTerm(l, seriesIndex);
			}
		} else {
			// Dividing 2^32 by a 16.16 value yields its reciprocal in 16.16.
			reciprocal = 0x100000000L / l;
			
			seriesSum = 0L;
			for (
				seriesIndex = 0L;
				seriesIndex < 10L;
				seriesIndex++
			) {
				seriesSum += arctanTerm(reciprocal, seriesIndex);
			}
			
			if (seriesSum < 0L) {
				// The reciprocal sum is subtracted from a fixed constant that takes the sign of
				// the sum.
				seriesSum = -102944L - seriesSum;
			} else {
				seriesSum = 102944L - seriesSum;
			}
		}
		// Dividing by 101 rescales the series result into the units atan2Fixed returns.
		seriesSum /= 101L;
		
		return (int) seriesSum;
	}
	
	/**
	 * Raises a 16.16 value to an integer power, shifting after each multiply to keep the scale;
	 * 32768 cubed gives 16384, then 8192.
	 */
	private static long powFixed(long l, long l1) {
		powerAccum = l;
		
		if (l1 > 1L) {
			
			for (powerIndex = 1; powerIndex < l1; powerIndex++) {
				powerAccum = powerAccum * l >> 16;
			}
		}
		
		return powerAccum;
	}
	
	public final void drawSpriteFrame(int i, int j, int k, int l, int i1, int j1) {
		
		try {
			sprites[l].setFrame(i);
			sprites[l].setTransform(j1);
			((Layer) (sprites[l])).setPosition(j, k);
			sprites[l].paint(graphics);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public final void drawIconOfType(int i, int j, int k, int l) {
		
		// Types 3 and 4 share the yellow strip; any other type draws nothing.
		switch (l) {
			default:
			break;
			
			case 0:
				drawNumberWithShadow(i, j, k,
									 NovusCanvas.numberStripImageId, 12);
			break;
			
			case 1:
				drawNumberWithShadow(i, j, k,
									 NovusCanvas.numberStripRedImageId, 12);
			break;
			
			case 2:
				drawNumberWithShadow(i, j, k,
									 NovusCanvas.numberStripGreenImageId, 12);
			break;
			
			case 3:
				drawNumberWithShadow(i, j, k,
									 NovusCanvas.numberStripYellowImageId, 12);
			break;
			
			case 4:
				drawNumberWithShadow(i, j, k,
									 NovusCanvas.numberStripYellowImageId, 12);
			break;
		}
	}
	
	public final void drawNumberWithShadow(int i, int j, int k, int l, int i1) {
		// The shadow is drawn first, 2 pixels down and right, in the base strip, then the coloured
		// number is drawn over it; the width passed is always 12.
		drawNumber(i, j + 2, k + 2, NovusCanvas.numberStripImageId, 12);
		drawNumber(i, j, k, l, 12);
	}
	
	public final void drawNumber(int i, int j, int k, int l, int i1) {
		
		try {
			digitOffset = 0;
			digitScale = Math.abs(i);
			
			// Extracts digits, least significant first
			for (digitIndex = 0; digitScale > 0 && digitIndex < 9; digitIndex++) {
				digit = digitScale % 10;
				digitBuffer[digitIndex] = digit;
				digitScale /= 10;
			}
			
			// Zero produces no digits in the loop, so one 0 is stored at index 0.
			if (i == 0) {
				isZero = true;
			} else {
				isZero = false;
			}
			
			if (isZero) {
				digitBuffer[digitIndex] = 0;
			} else {
				// After a nonzero value the loop leaves digitIndex one past the last digit; this
				// steps back onto it.
				digitIndex--;
			}
			
			// Frame 10 of the number strip is the minus sign
			if (i < 0) {
				digitIndex++;
				digitBuffer[digitIndex] = 10;
			}
			// For -47 the buffer holds 7, 4 and the minus sign, digitIndex is 2 and the width 12
			// is halved to give 12, so the number starts 12 pixels left of j.
			digitsWidth = ((digitIndex * i1) >> 1);
			
			for (; digitIndex >= 0; digitIndex--) {
				
				switch (GameScreen.orientation) {
					case 0:
						drawSpriteFrame(digitBuffer[digitIndex],
										(j + digitOffset) - digitsWidth, k - baselineY, l, i1, 0);
					break;
				}
				// Each glyph advances three quarters of the width, 9 pixels for width 12.
				digitOffset += (i1 >> 1) + (i1 >> 2);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Resets the clip to the full 128x160 screen after the digit sprites are painted.
		graphics.setClip(0, 0, 128, 160);
	}
	
	/**
	 * Index 0 is never filled by loadSprite.
	 */
	Sprite sprites[] = new Sprite[161];
	Image images[] = new Image[161];
	int targetX;
	int targetY;
	int cameraX;
	int cameraY;
	int endX;
	int endY;
	int localX;
	int localY;
	int spriteCount;
	/**
	 * Static, so every instance paints through whichever Graphics was set last.
	 */
	public static Graphics graphics;
	static int pulsePhase;
	static int pulseStep = 1;
	int shakeTicks;
	int shakeX;
	int shakeY;
	static long atanDx;
	static long atanDy;
	static long atanRatio;
	static long seriesTerm;
	static long reciprocal;
	static long seriesIndex;
	static long termSign;
	static long seriesSum;
	static long powerTerm;
	static int powerIndex = 0;
	static long powerAccum = 0L;
	int digit;
	int digitScale;
	int digitOffset;
	int digitBuffer[];
	int digitIndex;
	int digitsWidth;
	/**
	 * Numbers are drawn this many pixels above the y they are given.
	 */
	int baselineY;
	boolean isZero;
	
	// Model data built here but never stored or used
	static {
		// A final row of 32767 values ends each table.
		short modelVerts[][] = {
			{
				48, -1026, 507
			}, {
				-480, 485, 315
			}, {
				72, -1434, -236
			}, {
				-312, 1181, -524
			}, {
				336, -666, -1172
			}, {
				672, -162, 939
			}, {
				72, 1301, 723
			}, {
				32767, 32767, 32767
			}
		};
		// Each row holds three vertex indices followed by two zeros.
		short modelIndices[][] = {
			{
				0, 1, 2, 0, 0
			}, {
				2, 1, 3, 0, 0
			}, {
				2, 3, 4, 0, 0
			}, {
				2, 5, 0, 0, 0
			}, {
				5, 6, 0, 0, 0
			}, {
				1, 0, 6, 0, 0
			}, {
				5, 2, 4, 0, 0
			}, {
				4, 3, 5, 0, 0
			}, {
				3, 1, 6, 0, 0
			}, {
				5, 5, 6, 0, 0
			}, {
				6, 5, 3, 0, 0
			}, {
				32767, 32767, 32767
			}
		};
		int modelColors[] = {
			0xff0000, 12615680, 12582912, 8404992, 0xff0000, 12615680, 12582912, 8404992, 0xff0000, 12615680, 12582912, 8404992,
			0xff0000, 12615680, 12582912, 8404992, 0xff0000, 12615680, 12582912, 8404992, 0xff0000, 12615680, 12582912, 8404992,
			0xff0000, 12615680, 0xff0000
		};
	}
	
}
