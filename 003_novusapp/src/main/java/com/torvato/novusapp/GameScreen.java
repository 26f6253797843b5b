/*
 * Runs the battle screen of a turn-based artillery game on a 512x256-pixel destructible map. The
 * map is held as 16x8 tiles of 32x32 pixels, each with a per-pixel mask, and the screen draws sky,
 * terrain, water, dust, explosions and the wind/power HUD on a 128x160 or 160x128 display. Level
 * generation runs one phase per call from loadQuickGame or loadMission, so the caller can redraw
 * between phases. buildTrigTables must have filled the sine tables and setupParticles must have
 * created the emitters before use. Each tick, update() advances one of six camera modes and then
 * the shared simulation, and draw() paints back to front. Most state lives in fields, many static
 * and reused as loop variables, so the methods share tileMap, terrainMask and the tile cache and
 * must not run inside one another's loops.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen {
    /**
     * Shared by all instances and reassigned only by setOrientation: 128x160 for orientation 0 and
     * 160x128 otherwise. drawHud, the pan code, the water and dust spawning read them, while
     * drawTerrain, drawSky and the dust drawing clip to a fixed 128x160.
     */
    static int screenWidth = 128;
    static int screenHeight = 160;
    /**
     * Orientation 0 is the only value for which draw() paints water and the HUD and drawTerrain
     * paints tiles. setOrientation turns a requested 1 into 2, and update() maps the keypad
     * separately for 0, 1 and 2.
     */
    static int orientation = 0;
    /**
     * Scratch for drawHealthBar: the pixel length of the bar being drawn.
     */
    int barLength;
    /**
     * While charging is true, every drawHud call adds 6 to power unless powerLocked is set. The
     * power bar therefore grows once per drawn frame and freezes after lockPower.
     */
    boolean charging = false;
    boolean powerLocked = false;
    /**
     * Power in 0..200. drawHud caps it, and on a 128-wide screen 200 maps to 200*26214>>16 = 79 of
     * the bar's 80 pixels.
     */
    int power;
    /**
     * Kept in -100..100 by setWind. drawHud maps it onto half the bar, and updateDust reads it
     * every frame through NovusCanvas.gameScene to set the dust drift.
     */
    int wind = -60;
    /**
     * The turn timer and countdown are drawn timerOffsetX pixels left of the right screen edge, at
     * row timerY.
     */
    int timerOffsetX = 20;
    int timerY = 14;
    /**
     * Recomputed from screenWidth in every drawHud call. barCenterX and barCenterY are written
     * only near the end of drawHud, so the icons and team bars drawn at its start use the previous
     * call's centre (0 on the very first call).
     */
    int barWidth;
    int barCenterX;
    int barCenterY;
    int barHeight = 8;
    int shadowColor = 6316128;
    int frameColor = 13684944;
    int markerColor = 160;
    int markerTipColor = 41120;
    /**
     * arrowOffset walks the wind arrows along the bar. arrowPhase cycles 0..barHeight/2-1 (0..3
     * with barHeight 8), so the arrows creep one pixel per drawn frame.
     */
    int arrowOffset;
    int arrowPhase = 0;
    int arrowColor = 8388608;
    /**
     * A 16.16 factor equal to barWidth/200. wind*barScale>>16 maps wind 100 to half the bar, and
     * power*barScale>>16 maps power 200 to the whole bar.
     */
    int barScale;
    int powerColor = 15790080;
    /**
     * buildIsland's offset from the island centre to the current satellite shape: the radius times
     * the cos or sin table entry, shifted back from 16.16.
     */
    int offsetX;
    int offsetY;
    /**
     * angle steps through the 4096-entry tables in buildIsland; angleStep 512 gives eight
     * satellite shapes per island.
     */
    int angle;
    int angleStep;
    /**
     * Corner scratch written by every bar routine just before it calls fillTriangle or fillCircle,
     * so these routines must not be interleaved.
     */
    int x0;
    int y0;
    int x1;
    int y1;
    int x2;
    int y2;
    int x3;
    int y3;
    /**
     * Corner templates in units of scale: horizontalBar spans ±3 by ±1, and verticalBar spans ±1
     * by ±3. The bar routines split each into triangles 0-1-2 and 0-3-2.
     */
    int[][] horizontalBar;
    int[][] verticalBar;
    /**
     * The 16.16 x change per row along edges A-B, A-C and B-C of the triangle being filled. A
     * horizontal edge, whose division by zero throws, gets slope 0.
     */
    int slopeAB;
    int slopeAC;
    int slopeBC;
    int rowY;
    /**
     * Running x offsets along each edge, measured from that edge's start vertex and advanced one
     * slope per row.
     */
    int edgeAB;
    int edgeAC;
    int edgeBC;
    /**
     * The triangle's vertices after fillTriangle sorts them so that triY0 <= triY1 <= triY2. swapX
     * and swapY are its temporaries.
     */
    int triX0;
    int triY0;
    int triX1;
    int triY1;
    int triX2;
    int triY2;
    int swapX;
    int swapY;
    /**
     * Indexed by the 4-bit image field of a tileMap entry. loadTileImage cuts each image into
     * 32x32 sprite frames, and drawTerrain reads both raw pixels and frames from them.
     */
    Sprite[] tileSprites;
    Image[] tileImages;
    /**
     * Remembers that key 9 was down, so its release flips the camera between free look (0) and
     * following the active unit (1).
     */
    boolean viewKeyHeld;
    /**
     * Selects the branch update() runs and the overlays draw() adds. Once gameOver is true,
     * update() forces 4 every frame, and panTo, panToDelayed and startPan refuse to change it.
     */
    int cameraMode;
    /**
     * Half the free-look move per step: 4 moves the view 8 pixels per frame, and 16 (weapon 13)
     * moves it 32 pixels, one tile. scrollReady allows one move per frame, and with weapon 13 only
     * one per key press.
     */
    int scrollStep;
    boolean scrollReady;
    // Per layer and tile: low 4 bits frame, bits 4-7 image, bits 8-11 state (0 empty, 1 mixed, 2 solid), bits 16-23 cache slot
    public static int[][][] tileMap = new int[4][16][8];
    // One int per pixel row of a 32x32 tile; a set bit is an empty (sky) pixel
    public static int[][][] terrainMask = new int[16][8][33];
    /**
     * Per-column y of the first terrain row found in load phase 14. carveSpan zeroes a column's
     * entry when it carves a row 0 to 19 rows below that value.
     */
    public static int[] surfaceHeight = new int[511];
    /**
     * Static loop counters for the generation phases, clearCacheIndices and the static
     * refreshTiles. clearCacheIndices and refreshTiles share tileX and tileY, so neither may run
     * inside the other's loop.
     */
    static int clearX;
    static int clearY;
    static int fillX;
    static int fillY;
    static int columnX;
    static int columnY;
    static int tileX;
    static int tileY;
    /**
     * Loop counter shared by load phase 0 and resetTileCache.
     */
    int index;
    /**
     * The value written into the image field of every layer-1 tile in phase 2. The loaders store
     * 1, 4, 7, 10 or 13, and phase 2 sets 13 to match the image slot it loads.
     */
    int landscape;
    /**
     * The next generation phase to run, 0..19; generateLevelStep returns true once it reaches 20.
     * quickLoadStep and missionLoadStep are the outer steps of the two loaders, and previewMode
     * makes phases 8 to 13 do nothing.
     */
    int loadPhase;
    int quickLoadStep;
    int missionLoadStep;
    boolean previewMode;
    /**
     * Neighbour samples from getPixel in phases 12 and 13.
     */
    int leftPixel;
    int rightPixel;
    static boolean reservedFlag = false;
    /**
     * The sky colour for one pixel row while a mixed tile's cache image is rebuilt.
     */
    static int pixelColor;
    int slot;
    /**
     * Reused in phases 12 and 14, both as getPixel results and as surface heights.
     */
    static int centerPixel;
    static int previousPixel;
    /**
     * Height difference to the column on the left, passed to setSurfaceHeight in phase 14.
     */
    static int heightDelta;
    /**
     * maskRow, tileState, bitRow and the two has...Row flags are scratch for carveBlock, getPixel
     * and updateTileState.
     */
    static int maskRow;
    static int tileState;
    static int bitRow;
    static boolean hasTerrainRow = false;
    static boolean hasSkyRow = false;
    /**
     * Scratch for carveSpan: surfaceValue is a column's surfaceHeight entry, and surfaceLow is its
     * low 8 bits.
     */
    static int surfaceLow;
    static int surfaceValue;
    /**
     * carveColumn's y range, ordered so that spanStart <= spanEnd.
     */
    static int spanStart;
    static int spanEnd;
    /**
     * fillSpan's split of a long span. headLength pixels are filled one by one up to a 32-pixel
     * boundary, middleLength pixels by whole words, and tailLength single pixels at the end.
     */
    static int headLength;
    static int tailLength;
    static int middleLength;
    /**
     * Ten parallel explosion slots. A timer below 1 marks a free slot, addExplosion sets the timer
     * to 6, and updateExplosions carves the crater when it drops to 3.
     */
    int[] explosionTimer;
    int[] explosionX;
    int[] explosionY;
    int[] explosionRadius;
    int explosionIndex;
    /**
     * Midpoint-circle state shared by fillCircle and explode. circleError is the decision value,
     * circleDx and circleDy are its running increments, and circleX/circleY is the current octant
     * point.
     */
    static int circleError;
    static int circleDx;
    static int circleDy;
    static int circleX;
    static int circleY;
    /**
     * Static span cursors shared by fillSpan, carveSpan and carveColumn.
     */
    static int lineX;
    static int lineStart;
    static int lineEnd;
    /**
     * Scratch of 32x32 ARGB ints for rebuilding one cached tile, indexed row*32 + column.
     */
    public static int[] pixelBuffer = new int[1024];
    /**
     * Cached 32x32 images of mixed tiles. A tileMap cache field of 0 means no cache, so
     * drawTerrain never assigns slot 0.
     */
    public static Image[] tileCache = new Image[32];
    /**
     * For each cache slot, the {layer, column, row} of the tile using it, or layer -1 when free.
     * drawTerrain uses it to clear the previous tile's cache field when a slot is reused.
     */
    public static int[][] cacheOwner = new int[32][3];
    public static int cacheSlot = 0;
    /**
     * drawColumn and drawRow count visible tiles, and drawX and drawY are their screen positions.
     * The following fields hold the parts unpacked from the current tileMap entry.
     */
    int drawColumn;
    int drawRow;
    int drawX;
    int drawY;
    int tileValue;
    int tileImage;
    int upperTileValue;
    int upperTileType;
    int firstColumn;
    int firstRow;
    int offsetInTileX;
    int offsetInTileY;
    /**
     * Tile edge in pixels. drawTerrain copies it into tileWidth and tileHeight, and loadTileImage
     * cuts sprite frames of that size.
     */
    int tileSize;
    int layer;
    int tileType;
    /**
     * columnIndex and rowIndex name the tile being processed. pixelRow, pixelColumn and maskBits
     * walk its 32x32 mask.
     */
    static int columnIndex;
    static int rowIndex;
    static int pixelRow;
    static int pixelColumn;
    static int maskBits;
    int tileWidth;
    int tileHeight;
    /**
     * Visible tile counts, recomputed by drawTerrain as screen size / 32 + 2 so that partial tiles
     * at both edges are covered.
     */
    static int columnsOnScreen = 32;
    static int rowsOnScreen = 16;
    int cacheIndex;
    /**
     * World coordinates of the screen's top-left corner, read from assetLoader at the start of
     * drawTerrain.
     */
    int cameraLeft;
    int cameraTop;
    Graphics cacheGraphics;
    /**
     * The result passed to showResult. gameOver stays true until resetView or loadQuickGame clears
     * it, and it makes update() hold cameraMode at 4.
     */
    boolean hasWinner;
    boolean gameOver;
    int winnerTeam;
    int winnerUnit;
    Image backgroundImage;
    /**
     * Tiled every 64 pixels along the water surface, 16 pixels above it.
     */
    Image waterImage;
    Image overlayImage;
    /**
     * Emitter ids returned by particleSystem.addEmitter in setupParticles. Until it has run, they
     * hold 0.
     */
    public static int smokeParticle;
    public static int dustParticle;
    public static int blueSpark;
    public static int yellowSpark;
    public static int redSpark;
    /**
     * Makes setupParticles create its emitters only once per GameScreen.
     */
    boolean particlesCreated;
    /**
     * True after loadMission and false after loadQuickGame. It changes the game-over camera and
     * texts and is passed to the menu calls.
     */
    boolean missionMode;
    /**
     * When true, both loaders skip setupParticles entirely, including its team resets.
     */
    public static boolean skipParticleSetup = false;
    /**
     * The level stored by loadMission. loadQuickGame's step 2 reads it to set up teams, so a quick
     * game keeps the value of the last mission loaded (0 if none).
     */
    public static int missionLevel = 0;
    /**
     * landscapeIndex keeps the raw 0..4 landscape choice. layoutIndex picks which island set
     * phases 5 and 6 build.
     */
    public static int landscapeIndex = 0;
    public static int layoutIndex = 0;
    /**
     * panning runs an immediate pan that holds at the target for panDelay frames. delayedPan waits
     * panDelay frames before moving and switches mode on arrival. If both are set, update() runs
     * only the panning branch.
     */
    boolean panning;
    boolean delayedPan;
    int panDelay;
    /**
     * Squared pixel distance to the target, compared with panSnapDistance.
     */
    int panDistance;
    /**
     * panTargetX/Y is the view's top-left at the end of the pan. panX/panY is the current
     * whole-pixel view, and panFixedX/Y holds the same position in 16.16 so that fractional speeds
     * add up.
     */
    int panTargetX;
    int panTargetY;
    int panX;
    int panY;
    int panFixedX;
    int panFixedY;
    /**
     * Set once the squared distance first falls within panSnapDistance. From then on, the view
     * moves in fixed 3- or 1-pixel steps instead of accelerating.
     */
    boolean panArrived;
    /**
     * 16.16 speed caps of 1/32 of the starting distance per frame on each axis. panSpeedX/Y are
     * the current speeds.
     */
    int panMaxSpeedX;
    int panMaxSpeedY;
    /**
     * Squared distance in pixels at which acceleration stops; it is at least 64, which is 8
     * pixels.
     */
    int panSnapDistance;
    int panSpeedX;
    int panSpeedY;
    /**
     * Shared with drawHud. countdownActive starts in camera mode 2 when input arrives and the
     * battle unit allows it. countdownEnd is the time in milliseconds when input is cut off, and
     * mode 1 re-arms it to now + 5000 every frame.
     */
    public static boolean countdownActive = false;
    public static long countdownEnd = 0L;
    /**
     * Direction and button flags for this tick, copied from the keypad with the orientation
     * applied at the top of update().
     */
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    boolean firePressed;
    boolean actionPressed;
    boolean altPressed;
    int scrollPhaseX;
    int scrollPhaseY;
    /**
     * World coordinates of the view's top-left corner. The camera modes and pans write it, and
     * draw() passes its centre to assetLoader.updateCamera.
     */
    int viewX;
    int viewY;
    /**
     * World y of the water surface. draw() fills below it once the view's bottom comes within 16
     * pixels above it.
     */
    public static int waterLevel = 243;
    public static int waveIndex;
    /**
     * The y that draw() probes upward from the target for weapons 5 and 11.
     */
    int probeY;
    /**
     * Result of SpriteRenderer.atan2Fixed in aimAt.
     */
    int targetAngle;
    /**
     * True while the camera belongs to a dropped supply. A finished pan then switches to mode 5
     * instead of 1, and panToDelayed ignores requests.
     */
    boolean followingSupply;
    /**
     * Fixed end colours of drawSkyGradient; the range fields below hold bottom minus top for each
     * channel.
     */
    int topRed;
    int topGreen;
    int topBlue;
    int bottomRed;
    int bottomGreen;
    int bottomBlue;
    int redRange;
    int blueRange;
    int greenRange;
    int band;
    int skyBand;
    /**
     * Screen y of world row 0, computed in drawSky.
     */
    int horizonY;
    /**
     * Sky and ground colours chosen in load phase 2. drawSky sets the deltas (ground minus sky),
     * which drawTerrain needs when it rebuilds a cached tile, so drawSky must run before
     * drawTerrain in a frame.
     */
    static int skyRed;
    static int skyBlue;
    static int skyGreen;
    static int groundRed;
    static int groundBlue;
    static int groundGreen;
    static int redDelta;
    static int blueDelta;
    static int greenDelta;
    /**
     * Dust colour, chosen with the landscape in phase 2.
     */
    int dustColor;
    /**
     * Generation loop variables. genLimit bounds the rows carved in phase 4: 255, so rows 0..224
     * in steps of 32.
     */
    int genX;
    int genRow;
    long genLimit;
    int genY;
    /**
     * 4096 entries per turn in 16.16, filled by buildTrigTables. Every rotation and island offset
     * reads them, so they must be built before any level is generated.
     */
    public static int[] cosTable = new int[4096];
    public static int[] sinTable = new int[4096];
    static int tableIndex;
    /**
     * angleIncrement is one table step in 8.24 fixed point; 1024 steps bring tableAngle to
     * 26352640, about 1.5708, a quarter turn. tableAngle is static and never reset, so only the
     * first buildTrigTables call starts at angle 0.
     */
    static int angleIncrement = 25735;
    static int tableAngle = 0;
    /**
     * The number of series terms after the first one: 5 runs sine up to the 11th power and cosine
     * up to the 10th.
     */
    static int seriesTerms = 5;
    /**
     * The series loop state. loopCounter, factorialBase and product are shared by factorial and
     * pow, so neither may call the other.
     */
    static int termIndex;
    static long termSign;
    static long termPower;
    static long seriesSum;
    static int loopCounter = 0;
    static long factorialBase = 0L;
    static long product = 0L;
    /**
     * 16 dust particles of 8 ints each: [0]/[1] position and [2]/[3] velocity in 16.16, [6] frames
     * until the next off-screen check, and [7] a 0..15 phase advanced when drawn.
     */
    int[][] dust;
    /**
     * Indexed per group of four dust slots (slot >> 2): a speed factor in 16.16 and a circle size.
     * Slots 0..7 are the two smaller groups, which are drawn behind terrain.
     */
    static final int[] DUST_SPEEDS = {21845, 43691, 87381, 109227};
    static final int[] DUST_SIZES = {2, 4, 6, 8};
    int dustIndex;

    /**
     * Stores the orientation, with 1 stored as 2, and sets the screen size: 0 gives 128x160, 2
     * gives 160x128, and any other value keeps the last size. It then frees all cache slots,
     * clears every tile's cache field so each mixed tile rebuilds its image on its next draw, and
     * drops live particles.
     */
    public final void setOrientation(int value) {
        orientation = value;
        if (orientation == 1) {
            orientation = 2;
        }
        switch (orientation) {
            case 0:
                screenWidth = 128;
                screenHeight = 160;
                break;
            case 1:
            case 2:
                screenWidth = 160;
                screenHeight = 128;
                break;
            default:
                break;
        }
        // Both steps are needed. resetTileCache frees the slot owner records, and
        // clearCacheIndices stops tiles from naming a slot that another tile may now take.
        resetTileCache();
        clearCacheIndices();
        NovusCanvas.particleSystem.clearAlive();
    }

    /**
     * Clamps to -100..100: setWind(150) stores 100 and setWind(-250) stores -100.
     */
    public final void setWind(int wind) {
        this.wind = wind;
        if (this.wind > 100) {
            this.wind = 100;
        }
        if (this.wind < -100) {
            this.wind = -100;
        }
    }

    public final int getWind() {
        return wind;
    }

    public final int getPower() {
        return power;
    }

    /**
     * Starts a new charge from 0. drawHud then raises power by 6 per drawn frame until lockPower
     * or resetPower.
     */
    public final void startCharging() {
        charging = true;
        power = 0;
    }

    /**
     * Stops and unlocks charging and clears power, so no power bar appears from the next drawHud
     * on.
     */
    public final void resetPower() {
        charging = false;
        powerLocked = false;
        power = 0;
    }

    public final void lockPower() {
        powerLocked = true;
    }

    /**
     * Draws width/4 pixels per unit of health, plus a shadow line one row lower. For example,
     * width 40 and health 3 give a 30-pixel line. Health below 1 draws nothing.
     */
    public final void drawHealthBar(Graphics graphics, int health, int width, int x, int y, int color) {
        if (health < 1) {
            return;
        }
        barLength = (width >> 2) * health;
        // Halves each channel for the shadow. Masking with 0xfefefe first drops each channel's
        // lowest bit, so the shift cannot carry a bit into the next channel.
        graphics.setColor((color & 0xfefefe) >> 1);
        graphics.drawLine(x, y + 1, x + barLength, y + 1);
        graphics.setColor(color);
        graphics.drawLine(x, y, x + barLength, y);
    }

    /**
     * Draws nothing once the game is over (camera mode 4). While BattleUnit.popupState is not 0,
     * only the turn timer or the 5-second countdown is shown.
     */
    public final void drawHud(Graphics graphics) {
        if (cameraMode == 4) {
            return;
        }
        // The countdown shows whole seconds left, so 4300 ms shows 4. Once countdownEnd has
        // passed, this branch draws nothing.
        if (BattleUnit.popupState != 0) {
            if (countdownActive) {
                if (countdownEnd - System.currentTimeMillis() > 0L) {
                    NovusCanvas.assetLoader.drawNumber((int) ((countdownEnd - System.currentTimeMillis()) / 1000L), screenWidth - timerOffsetX, timerY, NovusCanvas.numberStripCopyImageId, 18);
                    return;
                }
            } else {
                NovusCanvas.assetLoader.drawNumber(NovusCanvas.inputState.getRemainingSeconds(), screenWidth - timerOffsetX, timerY, NovusCanvas.numberStripCopyImageId, 18);
            }
            return;
        }
        // Computed as w/2 + w/4 - w/8: 80 pixels on a 128-wide screen and 100 on a 160-wide one.
        barWidth = (screenWidth >> 1) + (screenWidth >> 2) - (screenWidth >> 3);
        // Draws the active weapon's icon to the left of the bar and icon 0 to the right, placed
        // from the centre left by the previous call.
        NovusCanvas.battleUnit.drawCellIcon(graphics, barCenterX - (barWidth >> 1) - 22, barCenterY - (barHeight >> 1) - 8, NovusCanvas.inputState.getActiveWeapon(), 0, 1);
        NovusCanvas.battleUnit.drawCellIcon(graphics, barCenterX + (barWidth >> 1) + 3, barCenterY - (barHeight >> 1) - 8, 0, 0, 1);
        // pause symbol next to the wind bar
        graphics.setColor(0);
        graphics.fillRect(barCenterX + (barWidth >> 1) + 5, barCenterY - (barHeight >> 1) - 6, 16, 16);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(barCenterX + (barWidth >> 1) + 8, barCenterY - (barHeight >> 1) - 3, 3, 10);
        graphics.fillRect(barCenterX + (barWidth >> 1) + 15, barCenterY - (barHeight >> 1) - 3, 3, 10);
        graphics.setColor(0);
        // A black strip above the bar, on which the team bars are drawn.
        graphics.fillRect(barCenterX - (barWidth >> 1), barCenterY - (barHeight >> 1) - 4, barWidth, 4);
        // Two teams share the strip in halves, and three or four share it in quarters from the
        // left. With an 80-pixel bar and two teams, each live unit adds 40>>2 = 10 pixels. Any
        // other team count draws no team bars.
        switch (NovusCanvas.inputState.getTeamCount()) {
            case 2:
                drawHealthBar(graphics, NovusCanvas.inputState.getTeamLiveCount(0), barWidth >> 1, barCenterX - (barWidth >> 1) + 1, barCenterY - (barHeight >> 1) - 3, 16711680);
                drawHealthBar(graphics, NovusCanvas.inputState.getTeamLiveCount(1), barWidth >> 1, barCenterX + 1, barCenterY - (barHeight >> 1) - 3, 65280);
                break;
            case 3:
                drawHealthBar(graphics, NovusCanvas.inputState.getTeamLiveCount(0), barWidth >> 2, barCenterX + 1 - (barWidth >> 1), barCenterY - (barHeight >> 1) - 3, 16711680);
                drawHealthBar(graphics, NovusCanvas.inputState.getTeamLiveCount(1), barWidth >> 2, barCenterX + 1 - (barWidth >> 2), barCenterY - (barHeight >> 1) - 3, 65280);
                drawHealthBar(graphics, NovusCanvas.inputState.getTeamLiveCount(2), barWidth >> 2, barCenterX + 1, barCenterY - (barHeight >> 1) - 3, 16776960);
                break;
            case 4:
                drawHealthBar(graphics, NovusCanvas.inputState.getTeamLiveCount(0), barWidth >> 2, barCenterX + 1 - (barWidth >> 1), barCenterY - (barHeight >> 1) - 3, 16711680);
                drawHealthBar(graphics, NovusCanvas.inputState.getTeamLiveCount(1), barWidth >> 2, barCenterX + 1 - (barWidth >> 2), barCenterY - (barHeight >> 1) - 3, 65280);
                drawHealthBar(graphics, NovusCanvas.inputState.getTeamLiveCount(2), barWidth >> 2, barCenterX + 1, barCenterY - (barHeight >> 1) - 3, 16776960);
                drawHealthBar(graphics, NovusCanvas.inputState.getTeamLiveCount(3), barWidth >> 2, barCenterX + 1 + (barWidth >> 2), barCenterY - (barHeight >> 1) - 3, 65535);
                break;
            default:
                break;
        }
        // barWidth 80 gives 2621440/100 = 26214, so wind -60 spans -60*26214>>16 = -24 pixels; the
        // arithmetic shift rounds towards minus infinity.
        barScale = (barWidth << 15) / 100;
        // Set here and used both below and by the next call's icons and team bars.
        barCenterX = screenWidth >> 1;
        barCenterY = screenHeight - (barHeight + 2);
        // The timer shows only while the turn has seconds left, and a running countdown replaces
        // it.
        if (NovusCanvas.inputState.getRemainingSeconds() > 0) {
            if (countdownActive) {
                if (countdownEnd - System.currentTimeMillis() > 0L) {
                    NovusCanvas.assetLoader.drawNumber((int) ((countdownEnd - System.currentTimeMillis()) / 1000L), screenWidth - timerOffsetX, timerY, NovusCanvas.numberStripCopyImageId, 18);
                }
            } else {
                NovusCanvas.assetLoader.drawNumber(NovusCanvas.inputState.getRemainingSeconds(), screenWidth - timerOffsetX, timerY, NovusCanvas.numberStripCopyImageId, 18);
            }
        }
        // Advancing the phase every call moves the arrows one pixel per frame. It wraps after
        // barHeight/2 pixels, the same as the arrow spacing, so the pattern repeats without a
        // jump.
        arrowPhase++;
        if (arrowPhase >= barHeight >> 1) {
            arrowPhase = 0;
        }
        // scrolling arrows show the wind direction and strength
        if (wind < 0) {
            // Clips to the wind's length left of the centre. Wind -60 clips from barCenterX-24
            // with width 24, so only that part of the arrow row shows.
            graphics.setClip(barCenterX + (wind * barScale >> 16), barCenterY - (barHeight >> 1), -(wind * barScale >> 16), barHeight);
            arrowOffset = -(barHeight >> 1);
            // Arrows are spaced barHeight/2 apart, from half a spacing behind the centre to the
            // end of the bar, and each triangle points away from the centre.
            while (arrowOffset <= (barWidth >> 1) - (barHeight >> 1)) {
                graphics.setColor(arrowColor);
                graphics.fillTriangle(barCenterX - arrowOffset - arrowPhase, barCenterY - (barHeight >> 1), barCenterX - arrowOffset - arrowPhase, barCenterY + (barHeight >> 1), barCenterX - arrowOffset - arrowPhase - (barHeight >> 1), barCenterY);
                arrowOffset += barHeight >> 1;
            }
        } else {
            // The clip for positive wind starts at the centre. Wind 0 gives width 0, so no arrows
            // show.
            graphics.setClip(barCenterX, barCenterY - (barHeight >> 1), wind * barScale >> 16, barHeight);
            arrowOffset = -(barHeight >> 1);
            while (arrowOffset <= (barWidth >> 1) - (barHeight >> 1)) {
                graphics.setColor(arrowColor);
                graphics.fillTriangle(barCenterX + arrowOffset + arrowPhase, barCenterY - (barHeight >> 1), barCenterX + arrowOffset + arrowPhase, barCenterY + (barHeight >> 1), barCenterX + arrowOffset + arrowPhase + (barHeight >> 1), barCenterY);
                arrowOffset += barHeight >> 1;
            }
        }
        // The clip must be restored before the power bar and frame are drawn, because they lie
        // outside the wind clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (charging) {
            if (!powerLocked) {
                // Starting from 0, power reaches the 200 cap on the 34th drawn frame (34*6 = 204).
                power += 6;
            }
            if (power > 200) {
                power = 200;
            }
            graphics.setColor(powerColor);
            // The power bar grows from the bar's left edge: power 100 covers half the bar.
            graphics.fillRect(barCenterX - (barWidth >> 1), barCenterY - (barHeight >> 1), power * barScale >> 16, barHeight);
        }
        // A 2-pixel marker at the centre, with a second colour over the quarter just above the
        // centre line.
        graphics.setColor(markerColor);
        graphics.fillRect(barCenterX - 1, barCenterY - (barHeight >> 1), 2, barHeight);
        graphics.setColor(markerTipColor);
        graphics.fillRect(barCenterX - 1, barCenterY - (barHeight >> 2), 2, barHeight >> 2);
        // Draws the frame's shadow offset one pixel down-right, then the frame itself on top.
        graphics.setColor(shadowColor);
        graphics.drawRect(barCenterX - (barWidth >> 1) + 1, barCenterY - (barHeight >> 1) + 1, barWidth, barHeight);
        graphics.setColor(frameColor);
        graphics.drawRect(barCenterX - (barWidth >> 1), barCenterY - (barHeight >> 1), barWidth, barHeight);
    }

    /**
     * Sets the per-instance defaults: 32-pixel tiles, ten explosion slots, 16 dust particles and
     * 16 tile image slots. Static state such as tileMap, terrainMask and the trig tables is shared
     * and is not reset here.
     */
    public GameScreen() {
        int[][] diamond = {{-2, 0}, {0, -1}, {2, 0}, {0, 1}};
        horizontalBar = new int[][]{{-3, -1}, {3, -1}, {3, 1}, {-3, 1}};
        verticalBar = new int[][]{{-1, -3}, {1, -3}, {1, 3}, {-1, 3}};
        tileSprites = new Sprite[16];
        tileImages = new Image[16];
        viewKeyHeld = false;
        scrollStep = 4;
        scrollReady = true;
        landscape = 1;
        loadPhase = 0;
        quickLoadStep = 0;
        missionLoadStep = 0;
        previewMode = false;
        explosionTimer = new int[10];
        explosionX = new int[10];
        explosionY = new int[10];
        explosionRadius = new int[10];
        tileSize = 32;
        tileWidth = 32;
        tileHeight = 32;
        hasWinner = false;
        gameOver = false;
        particlesCreated = false;
        missionMode = false;
        panning = false;
        delayedPan = false;
        scrollPhaseX = 0;
        scrollPhaseY = 0;
        viewX = 0;
        viewY = 0;
        followingSupply = false;
        genLimit = 0L;
        dust = new int[16][8];
    }

    /**
     * Loads the resource "/" + name into slot and cuts it into 32x32 sprite frames. An existing
     * image is dropped first, then a 250 ms pause and System.gc() run before the new one is
     * created. On failure, the stack trace is printed and the slot can be left null, which
     * drawTerrain's own catch absorbs.
     */
    public final void loadTileImage(int slot, String name) {
        try {
            if (tileImages[slot] != null) {
                tileImages[slot] = null;
                try {
                    Thread.sleep(250L);
                } catch (Exception e) {}
                System.gc();
            }
            tileImages[slot] = Image.createImage("/" + name);
            tileSprites[slot] = new Sprite(tileImages[slot], tileWidth, tileHeight);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds an island centred on (x/2, y/2), so layout coordinates up to 900 by 500 land inside
     * the 512x256 map. It fills a central circle of radius size/2, then eight shapes on that
     * circle, one every 512 table steps. For buildIsland(400, 500, 128, 2), the centre is (200,
     * 250), the radius is 64, and each satellite circle has radius 32 + randomInt(32) - 16.
     */
    public final void buildIsland(int x, int y, int size, int style) {
        offsetX = 0;
        offsetY = 0;
        int centerX = x >> 1;
        int centerY = y >> 1;
        int radius = size >> 1;
        angleStep = 512;
        fillCircle(centerX, centerY, radius);
        angle = 0;
        // If buildTrigTables has not run, the tables hold zeros, so every offset is 0 and each
        // satellite lands on the centre.
        while (angle < 4096) {
            offsetX = radius * cosTable[angle] >> 16;
            offsetY = radius * sinTable[angle] >> 16;
            switch (style) {
                case 0:
                case 1:
                case 2:
                    // Styles 0, 1 and 2 all add circles. Style 3 adds crosses at a random table
                    // rotation, style 4 adds rounded crosses with a rotation index from
                    // randomInt(512) and scale radius/4, and any other style adds nothing.
                    fillCircle(centerX + offsetX, centerY + offsetY, (radius >> 1) + NovusCanvas.randomInt(radius >> 1) - (radius >> 2));
                    break;
                case 3:
                    fillCross(centerX + offsetX, centerY + offsetY, NovusCanvas.randomInt(4095), (radius >> 2) + NovusCanvas.randomInt(radius >> 2) - (radius >> 3));
                    break;
                case 4:
                    fillRoundedCross(centerX + offsetX, centerY + offsetY, NovusCanvas.randomInt(512), radius >> 2);
                    break;
                default:
                    break;
            }
            angle += angleStep;
        }
    }

    /**
     * Two bars with the same centre, rotation and scale overlap into a cross.
     */
    public final void fillCross(int x, int y, int rotation, int scale) {
        fillHorizontalBar(x, y, rotation, scale);
        fillVerticalBar(x, y, rotation, scale);
    }

    public final void fillRoundedCross(int x, int y, int rotation, int scale) {
        fillRoundedHorizontalBar(x, y, rotation, scale);
        fillRoundedVerticalBar(x, y, rotation, scale);
    }

    /**
     * Fills the bar, then puts circles of radius scale on its two ends, which lie at ±3*scale
     * along its axis before the table entries are applied.
     */
    public final void fillRoundedHorizontalBar(int x, int y, int rotation, int scale) {
        fillHorizontalBar(x, y, rotation, scale);
        x0 = horizontalBar[0][0] * scale;
        y0 = 0;
        x1 = horizontalBar[1][0] * scale;
        y1 = 0;
        // Applies the cosTable and sinTable entries at index rotation to each end point in 16.16,
        // then shifts back to pixels.
        x0 = x0 * cosTable[rotation] - y0 * sinTable[rotation] >> 16;
        y0 = x0 * sinTable[rotation] + y0 * cosTable[rotation] >> 16;
        x1 = x1 * cosTable[rotation] - y1 * sinTable[rotation] >> 16;
        y1 = x1 * sinTable[rotation] + y1 * cosTable[rotation] >> 16;
        fillCircle(x0 + x, y0 + y, scale);
        fillCircle(x1 + x, y1 + y, scale);
    }

    /**
     * Same as the horizontal version, with the end circles at ±3*scale on the bar's vertical axis.
     */
    public final void fillRoundedVerticalBar(int x, int y, int rotation, int scale) {
        fillVerticalBar(x, y, rotation, scale);
        x0 = 0;
        y0 = verticalBar[1][1] * scale;
        x1 = 0;
        y1 = verticalBar[2][1] * scale;
        x0 = x0 * cosTable[rotation] - y0 * sinTable[rotation] >> 16;
        y0 = x0 * sinTable[rotation] + y0 * cosTable[rotation] >> 16;
        x1 = x1 * cosTable[rotation] - y1 * sinTable[rotation] >> 16;
        y1 = x1 * sinTable[rotation] + y1 * cosTable[rotation] >> 16;
        fillCircle(x0 + x, y0 + y, scale);
        fillCircle(x1 + x, y1 + y, scale);
    }

    /**
     * Scales the four template corners, applies the table entries at index rotation, and fills the
     * rectangle as two triangles offset to (x, y). Rotation 0 multiplies by cosTable[0] = 65535,
     * so scale 2 gives corners from (-6, -2) to (5, 1).
     */
    public final void fillHorizontalBar(int x, int y, int rotation, int scale) {
        x0 = horizontalBar[0][0] * scale;
        y0 = horizontalBar[0][1] * scale;
        x1 = horizontalBar[1][0] * scale;
        y1 = horizontalBar[1][1] * scale;
        x2 = horizontalBar[2][0] * scale;
        y2 = horizontalBar[2][1] * scale;
        x3 = horizontalBar[3][0] * scale;
        y3 = horizontalBar[3][1] * scale;
        x0 = x0 * cosTable[rotation] - y0 * sinTable[rotation] >> 16;
        y0 = x0 * sinTable[rotation] + y0 * cosTable[rotation] >> 16;
        x1 = x1 * cosTable[rotation] - y1 * sinTable[rotation] >> 16;
        y1 = x1 * sinTable[rotation] + y1 * cosTable[rotation] >> 16;
        x2 = x2 * cosTable[rotation] - y2 * sinTable[rotation] >> 16;
        y2 = x2 * sinTable[rotation] + y2 * cosTable[rotation] >> 16;
        x3 = x3 * cosTable[rotation] - y3 * sinTable[rotation] >> 16;
        y3 = x3 * sinTable[rotation] + y3 * cosTable[rotation] >> 16;
        fillTriangle(x0 + x, y0 + y, x1 + x, y1 + y, x2 + x, y2 + y);
        fillTriangle(x0 + x, y0 + y, x3 + x, y3 + y, x2 + x, y2 + y);
    }

    /**
     * Vertical counterpart of fillHorizontalBar, using the upright template.
     */
    public final void fillVerticalBar(int x, int y, int rotation, int scale) {
        x0 = verticalBar[0][0] * scale;
        y0 = verticalBar[0][1] * scale;
        x1 = verticalBar[1][0] * scale;
        y1 = verticalBar[1][1] * scale;
        x2 = verticalBar[2][0] * scale;
        y2 = verticalBar[2][1] * scale;
        x3 = verticalBar[3][0] * scale;
        y3 = verticalBar[3][1] * scale;
        x0 = x0 * cosTable[rotation] - y0 * sinTable[rotation] >> 16;
        y0 = x0 * sinTable[rotation] + y0 * cosTable[rotation] >> 16;
        x1 = x1 * cosTable[rotation] - y1 * sinTable[rotation] >> 16;
        y1 = x1 * sinTable[rotation] + y1 * cosTable[rotation] >> 16;
        x2 = x2 * cosTable[rotation] - y2 * sinTable[rotation] >> 16;
        y2 = x2 * sinTable[rotation] + y2 * cosTable[rotation] >> 16;
        x3 = x3 * cosTable[rotation] - y3 * sinTable[rotation] >> 16;
        y3 = x3 * sinTable[rotation] + y3 * cosTable[rotation] >> 16;
        fillTriangle(x0 + x, y0 + y, x1 + x, y1 + y, x2 + x, y2 + y);
        fillTriangle(x0 + x, y0 + y, x3 + x, y3 + y, x2 + x, y2 + y);
    }

    // Midpoint circle filled with terrain
    public static final void fillCircle(int x, int y, int radius) {
        // Skips circles lying wholly above, left of, right of or below the 512x256 map. Otherwise
        // it fills row spans with the midpoint algorithm.
        if (y < -radius) {
            return;
        }
        if (x < -radius) {
            return;
        }
        if (x > 511 + radius) {
            return;
        }
        if (y > 255 + radius) {
            return;
        }
        // Traced for radius 2: the centre row spans x-2..x+2. The first step moves to (1, 2) and
        // fills rows y±2 with half-width 1 and rows y±1 with half-width 2. The second step
        // decrements circleY and fills rows y±1 and y±2 again. The loop then stops, because
        // circleX 2 exceeds circleY 1.
        circleError = 1 - radius;
        circleDx = 0;
        circleDy = -2 * radius;
        circleX = 0;
        circleY = radius;
        // fillSpan is half-open: it fills from x-radius up to, but not including, x+radius.
        fillSpan(x - radius, x + radius, y);
        // Each step fills four rows, mirroring the octant point across both axes and the diagonal.
        // Rows repeat while circleY stays the same, which only refills pixels that are already
        // terrain.
        while (circleX < circleY) {
            if (circleError >= 0) {
                circleY--;
                circleDy += 2;
                circleError += circleDy;
            }
            circleX++;
            circleDx += 2;
            circleError += circleDx + 1;
            fillSpan(x - circleX, x + circleX, y + circleY);
            fillSpan(x - circleX, x + circleX, y - circleY);
            fillSpan(x - circleY, x + circleY, y + circleX);
            fillSpan(x - circleY, x + circleY, y - circleX);
        }
    }

    /**
     * Fills a triangle with terrain by sorting the vertices by y and walking two edges row by row.
     * For A(0,0), B(4,4), C(0,8), the slopes are 1.0, 0 and -1.0 in 16.16. Rows 0..3 fill from x 0
     * up to 1..4 exclusive, rows 4..7 fill from 0 up to 3..0, and the last row fills nothing.
     */
    public final void fillTriangle(int ax, int ay, int bx, int by, int cx, int cy) {
        triX0 = ax;
        triY0 = ay;
        triX1 = bx;
        triY1 = by;
        triX2 = cx;
        triY2 = cy;
        // Six compare-and-swap steps, two passes over the three pairs, sort the vertices by y.
        if (triY0 > triY1) {
            swapX = triX1;
            swapY = triY1;
            triX1 = triX0;
            triY1 = triY0;
            triX0 = swapX;
            triY0 = swapY;
        }
        if (triY1 > triY2) {
            swapX = triX2;
            swapY = triY2;
            triX2 = triX1;
            triY2 = triY1;
            triX1 = swapX;
            triY1 = swapY;
        }
        if (triY0 > triY2) {
            swapX = triX2;
            swapY = triY2;
            triX2 = triX0;
            triY2 = triY0;
            triX0 = swapX;
            triY0 = swapY;
        }
        if (triY0 > triY1) {
            swapX = triX1;
            swapY = triY1;
            triX1 = triX0;
            triY1 = triY0;
            triX0 = swapX;
            triY0 = swapY;
        }
        if (triY1 > triY2) {
            swapX = triX2;
            swapY = triY2;
            triX2 = triX1;
            triY2 = triY1;
            triX1 = swapX;
            triY1 = swapY;
        }
        if (triY0 > triY2) {
            swapX = triX2;
            swapY = triY2;
            triX2 = triX0;
            triY2 = triY0;
            triX0 = swapX;
            triY0 = swapY;
        }
        // Equal y on an edge divides by zero. The ArithmeticException is caught, and that edge's
        // slope becomes 0.
        try {
            slopeAB = (triX1 - triX0 << 16) / (triY1 - triY0);
        } catch (Exception e) {
            slopeAB = 0;
        }
        try {
            slopeAC = (triX2 - triX0 << 16) / (triY2 - triY0);
        } catch (Exception e) {
            slopeAC = 0;
        }
        try {
            slopeBC = (triX2 - triX1 << 16) / (triY2 - triY1);
        } catch (Exception e) {
            slopeBC = 0;
        }
        // The accumulators start one step in, so the first row already uses one slope's worth of
        // offset.
        edgeAB = slopeAB;
        edgeAC = slopeAC;
        edgeBC = slopeBC;
        rowY = triY0;
        while (rowY < triY1) {
            fillSpan(triX0 + (edgeAB >> 16), triX0 + (edgeAC >> 16), rowY);
            edgeAB += slopeAB;
            edgeAC += slopeAC;
            rowY++;
        }
        // The lower half continues edge A-C from where the upper half left it and starts edge B-C
        // at vertex B.
        rowY = triY1;
        while (rowY < triY2) {
            fillSpan(triX1 + (edgeBC >> 16), triX0 + (edgeAC >> 16), rowY);
            edgeBC += slopeBC;
            edgeAC += slopeAC;
            rowY++;
        }
    }

    /**
     * Preview loading runs the same phases but skips the block decoding and pixel passes of phases
     * 8 to 13.
     */
    public final void beginPreviewLoad() {
        loadPhase = 0;
        quickLoadStep = 0;
        missionLoadStep = 0;
        previewMode = true;
    }

    /**
     * Resets all load counters for a full load. Callers then call loadQuickGame or loadMission
     * until it returns true.
     */
    public final void beginLoad() {
        loadPhase = 0;
        quickLoadStep = 0;
        missionLoadStep = 0;
        previewMode = false;
    }

    // Runs one step of level generation; returns true after the last step
    public final boolean generateLevelStep() {
        // Any exception inside a phase is swallowed, so loadPhase still advances and loading
        // cannot stall on one phase.
        try {
            // The tile cache is emptied at the start of every step, so no cached image survives
            // the terrain changes made while loading.
            resetTileCache();
            switch (loadPhase) {
                case 0:
                    // Phase 0 zeroes the surface heights and the first 511 entries of the pixel
                    // scratch buffer.
                    index = 0;
                    while (index < 511) {
                        surfaceHeight[index] = 0;
                        pixelBuffer[index] = 0;
                        index++;
                    }
                    break;
                case 1:
                    try {
                        // Phase 1 clears layers 0 and 1 for all 16x8 tiles, leaving each entry 0,
                        // which means empty with no cache.
                        clearY = 0;
                        while (clearY < 8) {
                            clearX = 0;
                            while (clearX < 16) {
                                tileMap[0][clearX][clearY] = 0;
                                tileMap[1][clearX][clearY] = 0;
                                clearX++;
                            }
                            clearY++;
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 2:
                    // The quotient randomInt(100)/20 picks one of five tile images, palettes and
                    // dust colours. All of them go to image slot 13, which is why landscape is set
                    // to 13 here.
                    landscape = 13;
                    switch (NovusCanvas.randomInt(100) / 20) {
                        case 0:
                            loadTileImage(13, "landscape1_tile.png");
                            skyRed = 0;
                            skyGreen = 0;
                            skyBlue = 0;
                            groundRed = 224;
                            groundGreen = 64;
                            groundBlue = 0;
                            dustColor = 16744448;
                            break;
                        case 1:
                            loadTileImage(13, "landscape2_tile.png");
                            skyRed = 0;
                            skyGreen = 0;
                            skyBlue = 0;
                            groundRed = 0;
                            groundGreen = 32;
                            groundBlue = 168;
                            dustColor = 8421504;
                            break;
                        case 2:
                            loadTileImage(13, "landscape3_tile.png");
                            skyRed = 240;
                            skyGreen = 128;
                            skyBlue = 32;
                            groundRed = 32;
                            groundGreen = 16;
                            groundBlue = 0;
                            dustColor = 11567136;
                            break;
                        case 3:
                            loadTileImage(13, "landscape4_tile.png");
                            skyRed = 0;
                            skyGreen = 128;
                            skyBlue = 240;
                            groundRed = 64;
                            groundGreen = 64;
                            groundBlue = 128;
                            dustColor = 14737663;
                            break;
                        case 4:
                            loadTileImage(13, "landscape5_tile.png");
                            skyRed = 0;
                            skyGreen = 0;
                            skyBlue = 168;
                            groundRed = 192;
                            groundGreen = 192;
                            groundBlue = 0;
                            dustColor = 11567136;
                            break;
                        default:
                            break;
                    }
                    fillY = 0;
                    while (fillY < 8) {
                        fillX = 0;
                        while (fillX < 16) {
                            // Each tile gets frame (x&3) + (y&3)*4 of a 4x4 sheet, image 13 and
                            // state 2, which is solid. Tile (5, 2) gets 1 + 8 + 208 + 512 = 729.
                            tileMap[1][fillX][fillY] = (fillX & 3) + ((fillY & 3) << 2) + (landscape << 4) + 512;
                            fillX++;
                        }
                        fillY++;
                    }
                    break;
                case 4:
                    try {
                        // Phase 4 carves every tile completely. x = genX + genY visits 0..480 in
                        // steps of 32 and genRow visits 0..224, covering all 16x8 tiles, so every
                        // mask becomes all sky with state 1 before the islands are filled in.
                        genX = 0;
                        while (genX < 511) {
                            genY = 0;
                            while (genY < 128) {
                                genLimit = 255L;
                                genRow = 0;
                                while (genRow < genLimit) {
                                    carveBlock(genX + genY, genRow);
                                    genRow += 32;
                                }
                                genY += 32;
                            }
                            genX += 128;
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 5:
                    try {
                        // Phases 5 and 6 each build part of the layout chosen by layoutIndex, and
                        // buildIsland halves the coordinates. A layoutIndex outside 0..7 builds no
                        // islands in either phase.
                        switch (layoutIndex) {
                            case 0:
                                buildIsland(400, 500, 128, 2);
                                buildIsland(256, 300, 128, 2);
                                break;
                            case 1:
                                buildIsland(100, 300, 50, 2);
                                buildIsland(300, 300, 50, 2);
                                buildIsland(500, 200, 50, 2);
                                buildIsland(700, 300, 50, 2);
                                buildIsland(900, 300, 50, 2);
                                break;
                            case 2:
                                buildIsland(300, 350, 128, 2);
                                buildIsland(800, 250, 128, 2);
                                break;
                            case 3:
                                buildIsland(300, 300, 128, 4);
                                buildIsland(600, 500, 128, 2);
                                break;
                            case 4:
                                buildIsland(100, 300, 30, 2);
                                buildIsland(300, 300, 30, 2);
                                buildIsland(500, 200, 30, 2);
                                buildIsland(700, 300, 30, 2);
                                buildIsland(900, 300, 30, 2);
                                break;
                            case 5:
                                buildIsland(220, 350, 50, 2);
                                buildIsland(300, 300, 50, 2);
                                buildIsland(500, 200, 50, 2);
                                buildIsland(700, 300, 50, 2);
                                buildIsland(830, 350, 50, 2);
                                break;
                            case 6:
                                buildIsland(200, 300, 100, 2);
                                buildIsland(700, 300, 25, 2);
                                buildIsland(500, 450, 50, 2);
                                break;
                            case 7:
                                buildIsland(100, 300, 25, 2);
                                buildIsland(300, 350, 25, 2);
                                buildIsland(500, 200, 25, 2);
                                buildIsland(700, 300, 25, 2);
                                buildIsland(900, 300, 25, 2);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each island phase ends with a 250 ms pause.
                    try {
                        Thread.sleep(250L);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 6:
                    try {
                        switch (layoutIndex) {
                            case 0:
                                buildIsland(600, 500, 128, 2);
                                buildIsland(768, 300, 128, 2);
                                break;
                            case 1:
                                buildIsland(200, 400, 100, 2);
                                buildIsland(400, 250, 50, 2);
                                buildIsland(600, 250, 50, 2);
                                buildIsland(800, 400, 100, 2);
                                break;
                            case 2:
                                buildIsland(700, 350, 128, 2);
                                break;
                            case 3:
                                buildIsland(300, 500, 128, 2);
                                buildIsland(750, 300, 128, 4);
                                break;
                            case 4:
                                buildIsland(200, 450, 50, 2);
                                buildIsland(400, 250, 30, 2);
                                buildIsland(600, 250, 30, 2);
                                buildIsland(800, 450, 50, 2);
                                buildIsland(500, 450, 50, 2);
                                break;
                            case 5:
                                buildIsland(200, 450, 50, 2);
                                buildIsland(400, 250, 50, 2);
                                buildIsland(600, 250, 50, 2);
                                buildIsland(800, 450, 50, 2);
                                buildIsland(500, 450, 50, 2);
                                break;
                            case 6:
                                buildIsland(600, 250, 25, 2);
                                buildIsland(800, 200, 100, 2);
                                break;
                            case 7:
                                buildIsland(200, 300, 25, 2);
                                buildIsland(400, 150, 25, 2);
                                buildIsland(600, 250, 25, 2);
                                buildIsland(800, 100, 25, 2);
                                buildIsland(500, 450, 50, 2);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(250L);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 7:
                    try {
                        resetTileCache();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 8:
                    // Phases 8 to 11 hand sections 0 to 3 to blockDecoder, one section per call.
                    if (!previewMode) {
                        NovusCanvas.blockDecoder.decodeSection(0);
                    }
                    break;
                case 9:
                    if (!previewMode) {
                        NovusCanvas.blockDecoder.decodeSection(1);
                    }
                    break;
                case 10:
                    if (!previewMode) {
                        NovusCanvas.blockDecoder.decodeSection(2);
                    }
                    break;
                case 11:
                    if (!previewMode) {
                        NovusCanvas.blockDecoder.decodeSection(3);
                        try {
                            Thread.sleep(250L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 12:
                    // smooth single pixel bumps in the left half
                    if (!previewMode) {
                        // Examines columns 1..255 and rows 1..254. Where the left and right
                        // neighbours read the same and the centre differs, it runs carvePixel if
                        // the neighbours read 0, and fillPixel otherwise.
                        genX = 1;
                        while (genX < 256) {
                            genY = 1;
                            while (genY < 255) {
                                leftPixel = getPixel(genX - 1, genY);
                                rightPixel = getPixel(genX + 1, genY);
                                centerPixel = getPixel(genX, genY);
                                if (leftPixel == rightPixel && centerPixel != leftPixel) {
                                    if (leftPixel == 0) {
                                        carvePixel(genX, genY);
                                    } else {
                                        fillPixel(genX, genY);
                                    }
                                }
                                genY++;
                            }
                            genX++;
                        }
                        try {
                            Thread.sleep(250L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 13:
                    // smooth single pixel bumps in the right half
                    if (!previewMode) {
                        // Covers columns 255..510, so column 255 is examined in both passes.
                        genX = 255;
                        while (genX < 511) {
                            genY = 1;
                            while (genY < 255) {
                                leftPixel = getPixel(genX - 1, genY);
                                rightPixel = getPixel(genX + 1, genY);
                                centerPixel = getPixel(genX, genY);
                                if (leftPixel == rightPixel && centerPixel != leftPixel) {
                                    if (leftPixel == 0) {
                                        carvePixel(genX, genY);
                                    } else {
                                        fillPixel(genX, genY);
                                    }
                                }
                                genY++;
                            }
                            genX++;
                        }
                        try {
                            Thread.sleep(250L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 14:
                    // record the first terrain row of every column
                    try {
                        // For each column, scans down from row 1 and stores the first row where
                        // getPixel turns to 0 after a different value above it. A column without
                        // such a change keeps its earlier value.
                        columnX = 0;
                        while (columnX < 512) {
                            previousPixel = getPixel(columnX, 0);
                            columnY = 1;
                            while (columnY < 256) {
                                centerPixel = getPixel(columnX, columnY);
                                if (centerPixel != previousPixel && centerPixel == 0) {
                                    surfaceHeight[columnX] = (short) columnY;
                                    break;
                                }
                                previousPixel = centerPixel;
                                columnY++;
                            }
                            columnX++;
                        }
                        // A second pass writes each height back through setSurfaceHeight, together
                        // with its difference from the column on its left.
                        previousPixel = surfaceHeight[0];
                        columnIndex = 1;
                        while (columnIndex < 511) {
                            centerPixel = surfaceHeight[columnIndex];
                            heightDelta = centerPixel - previousPixel;
                            setSurfaceHeight(columnIndex, centerPixel, heightDelta);
                            previousPixel = centerPixel;
                            columnIndex++;
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                case 15:
                    try {
                        resetTileCache();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 16:
                    try {
                        Thread.sleep(250L);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                // Phase 19, the last one with work, recomputes every tile's state from its mask:
                // all-sky tiles become empty and all-terrain tiles become solid. Phases 3, 17 and
                // 18 do nothing.
                case 19:
                    refreshTiles(0, 0, 16, 8);
                    try {
                        Thread.sleep(250L);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {}
        // Twenty calls in all; the call that runs phase 19 returns true.
        loadPhase++;
        if (loadPhase == 20) {
            return true;
        }
        return false;
    }

    /**
     * Marks all 32 cache slots free (owner layer -1) and makes sure each tileCache entry holds a
     * 32x32 image. It creates an image only where the entry is null, so existing images are reused
     * as they are.
     */
    public final void resetTileCache() {
        slot = 0;
        while (slot < 32) {
            cacheOwner[slot][0] = -1;
            cacheOwner[slot][1] = 0;
            cacheOwner[slot][2] = 0;
            index = 0;
            while (index < 32) {
                if (tileCache[index] == null) {
                    tileCache[index] = Image.createImage(32, 32);
                }
                index++;
            }
            slot++;
        }
    }

    /**
     * Clears the cache field, bits 16-23, of every layer-1 tile, so drawTerrain treats each mixed
     * tile as uncached. The cache images themselves stay allocated.
     */
    public final void clearCacheIndices() {
        try {
            tileY = 0;
            while (tileY < 8) {
                tileX = 0;
                while (tileX < 16) {
                    tileMap[1][tileX][tileY] = tileMap[1][tileX][tileY] & ~0xff0000;
                    tileX++;
                }
                tileY++;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Recomputes the state of tiles from (startX, startY) up to, but not including, (endX, endY).
     * Only the start is clamped. An end past 16x8 makes updateTileState throw for those indices;
     * the exception is printed and the loop goes on.
     */
    public static final void refreshTiles(int startX, int startY, int endX, int endY) {
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        tileY = startY;
        while (tileY < endY) {
            tileX = startX;
            while (tileX < endX) {
                try {
                    updateTileState(tileX, tileY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tileX++;
            }
            tileY++;
        }
    }

    public final void setSurfaceHeight(int column, int height, int delta) {
        surfaceHeight[column] = height;
    }

    /**
     * Makes one pixel sky. A tile whose bits above 8 are all zero (empty, with no cache) is
     * skipped, because getPixel already reads its every pixel as sky.
     */
    public static final void carvePixel(int x, int y) {
        if (y > 255) {
            return;
        }
        if (y < 0) {
            return;
        }
        if (x < 0) {
            return;
        }
        if (x > 511) {
            return;
        }
        try {
            if (tileMap[1][x >> 5][y >> 5] >> 8 == 0) {
                return;
            }
            // Sets the pixel's bit: x=70, y=40 sets bit 6 of row 8 in tile (2, 1).
            terrainMask[x >> 5][y >> 5][y & 0x1f] = terrainMask[x >> 5][y >> 5][y & 0x1f] | 1 << (x & 0x1f);
            // Keeps the frame and image, sets state 1 and clears the cache field, so the tile is
            // redrawn from its changed mask. refreshTiles later decides whether it has become all
            // sky.
            tileMap[1][x >> 5][y >> 5] = tileMap[1][x >> 5][y >> 5] & 0xff | 0x100;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Makes the whole 32x32 tile containing (x, y) sky and marks it mixed, using the same guard as
     * carvePixel. refreshTiles can then mark it empty.
     */
    public static final void carveBlock(int x, int y) {
        if (y > 255) {
            return;
        }
        if (y < 0) {
            return;
        }
        if (x < 0) {
            return;
        }
        if (x > 511) {
            return;
        }
        try {
            if (tileMap[1][x >> 5][y >> 5] >> 8 == 0) {
                return;
            }
            maskRow = 0;
            while (maskRow < 32) {
                terrainMask[x >> 5][y >> 5][maskRow] = -1;
                maskRow++;
            }
            tileMap[1][x >> 5][y >> 5] = tileMap[1][x >> 5][y >> 5] & 0xff | 0x100;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Returns 1 for an empty pixel, 0 for terrain or outside the map
    public static final int getPixel(int x, int y) {
        // Points outside the map return 0, exactly as terrain does.
        if (y > 255) {
            return 0;
        }
        if (y < 0) {
            return 0;
        }
        if (x < 0) {
            return 0;
        }
        if (x > 511) {
            return 0;
        }
        try {
            // Reads the 4-bit state and ignores the cache field. Empty and solid tiles answer
            // without reading their mask, and mixed tiles answer from bit x&31 of row y&31. (70,
            // 40) in a mixed tile reads bit 6 of row 8 of tile (2, 1).
            tileState = tileMap[1][x >> 5][y >> 5] >> 8 & 0xf;
            if (tileState == 0) {
                return 1;
            }
            if (tileState == 2) {
                return 0;
            }
            return terrainMask[x >> 5][y >> 5][y & 0x1f] >> (x & 0x1f) & 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Makes one pixel terrain by clearing its bit, then marks the tile mixed. Unlike carvePixel,
     * it has no empty-tile guard, so it also turns an empty tile mixed.
     */
    public static final void fillPixel(int x, int y) {
        try {
            if (y > 255) {
                return;
            }
            if (y < 0) {
                return;
            }
            if (x < 0) {
                return;
            }
            if (x > 511) {
                return;
            }
            // -1 - (1 << n) equals ~(1 << n), so only the pixel's own bit is cleared.
            terrainMask[x >> 5][y >> 5][y & 0x1f] = terrainMask[x >> 5][y >> 5][y & 0x1f] & -1 - (1 << (x & 0x1f));
            tileMap[1][x >> 5][y >> 5] = tileMap[1][x >> 5][y >> 5] & 0xff | 0x100;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears all 32 pixels of the tile row containing (x, y), whatever x & 31 is. fillSpan calls
     * it only at x values that are multiples of 32.
     */
    public static final void fillWord(int x, int y) {
        try {
            if (y > 255) {
                return;
            }
            if (y < 0) {
                return;
            }
            if (x < 0) {
                return;
            }
            if (x > 511) {
                return;
            }
            terrainMask[x >> 5][y >> 5][y & 0x1f] = 0;
            tileMap[1][x >> 5][y >> 5] = tileMap[1][x >> 5][y >> 5] & 0xff | 0x100;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Re-evaluates a mixed tile after its mask has changed. If all 32 rows equal -1, the tile
     * becomes empty; if all rows are 0, it becomes solid. Both cases clear the cache field but
     * keep the frame and image, and any other mask leaves the entry as it is. Tiles whose bits
     * above 8 are all zero are skipped.
     */
    public static final void updateTileState(int column, int row) {
        if (tileMap[1][column][row] >> 8 == 0) {
            return;
        }
        hasTerrainRow = false;
        hasSkyRow = false;
        bitRow = 0;
        while (bitRow < 32) {
            if (terrainMask[column][row][bitRow] != -1) {
                hasTerrainRow = true;
            }
            if (terrainMask[column][row][bitRow] != 0) {
                hasSkyRow = true;
            }
            bitRow++;
        }
        if (!hasTerrainRow) {
            tileMap[1][column][row] = tileMap[1][column][row] & 0xff;
            return;
        }
        if (!hasSkyRow) {
            tileMap[1][column][row] = tileMap[1][column][row] & 0xff | 0x200;
        }
    }

    /**
     * Carves row y from the smaller to the larger x, end exclusive, with x clamped to 0..512.
     * Equal ends or a y outside 0..256 do nothing.
     */
    public static final void carveSpan(int fromX, int toX, int y) {
        try {
            if (fromX == toX) {
                return;
            }
            if (y < 0) {
                return;
            }
            if (y > 256) {
                return;
            }
            if (fromX < 0) {
                fromX = 0;
            }
            if (toX < 0) {
                toX = 0;
            }
            if (fromX > 512) {
                fromX = 512;
            }
            if (toX > 512) {
                toX = 512;
            }
            if (fromX > toX) {
                lineStart = toX;
                lineEnd = fromX;
            } else {
                lineStart = fromX;
                lineEnd = toX;
            }
            lineX = lineStart;
            while (lineX < lineEnd) {
                carvePixel(lineX, y);
                try {
                    // A column whose recorded surface (low 8 bits) lies 0 to 19 rows above the
                    // carved row has its entry zeroed; a surface of 100 is cleared by carving any
                    // row from 100 to 119. An index outside surfaceHeight is caught here, so the
                    // carve continues.
                    surfaceValue = surfaceHeight[lineX];
                    surfaceLow = surfaceValue & 0xff;
                    if (y - surfaceLow >= 0 && y - surfaceLow <= 19) {
                        try {
                            surfaceHeight[lineX] = 0;
                        } catch (Exception e) {}
                    }
                } catch (Exception e) {}
                lineX++;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Vertical counterpart of carveSpan: carves column x from the smaller to the larger y, end
     * exclusive, with y clamped to 0..256. It leaves surfaceHeight untouched.
     */
    public static final void carveColumn(int x, int fromY, int toY) {
        if (fromY == toY) {
            return;
        }
        if (x < 0) {
            return;
        }
        if (x > 512) {
            return;
        }
        if (fromY < 0) {
            fromY = 0;
        }
        if (toY < 0) {
            toY = 0;
        }
        if (fromY > 256) {
            fromY = 256;
        }
        if (toY > 256) {
            toY = 256;
        }
        if (fromY > toY) {
            spanStart = toY;
            spanEnd = fromY;
        } else {
            spanStart = fromY;
            spanEnd = toY;
        }
        lineX = spanStart;
        while (lineX < spanEnd) {
            carvePixel(x, lineX);
            lineX++;
        }
    }

    /**
     * Fills row y from the smaller to the larger x, end exclusive, with x clamped to 0..512. Spans
     * shorter than 32 pixels are filled one pixel at a time.
     */
    public static final void fillSpan(int fromX, int toX, int y) {
        if (fromX == toX) {
            return;
        }
        if (y < 0) {
            return;
        }
        if (y >= 256) {
            return;
        }
        if (fromX < 0) {
            fromX = 0;
        }
        if (toX < 0) {
            toX = 0;
        }
        if (fromX > 512) {
            fromX = 512;
        }
        if (toX > 512) {
            toX = 512;
        }
        if (fromX > toX) {
            lineStart = toX;
            lineEnd = fromX;
        } else {
            lineStart = fromX;
            lineEnd = toX;
        }
        if (lineEnd - lineStart < 32) {
            lineX = lineStart;
            while (lineX < lineEnd) {
                fillPixel(lineX, y);
                lineX++;
            }
        } else {
            // single pixels up to the word boundary, whole words, then the remaining pixels
            headLength = 31 - (lineStart & 0x1f);
            tailLength = lineEnd & 0x1f;
            middleLength = lineEnd - tailLength - (lineStart + headLength) & 0xffffe1;
            lineX = lineStart;
            while (lineX <= lineStart + headLength) {
                fillPixel(lineX, y);
                lineX++;
            }
            lineX = lineStart + headLength + 1;
            while (lineX < lineStart + headLength + middleLength) {
                fillWord(lineX, y);
                lineX += 32;
            }
            lineX = lineEnd - tailLength;
            while (lineX < lineEnd) {
                fillPixel(lineX, y);
                lineX++;
            }
        }
    }

    /**
     * Frees all ten slots, so no pending crater is carved afterwards.
     */
    public final void clearExplosions() {
        explosionIndex = 0;
        while (explosionIndex < explosionTimer.length) {
            explosionTimer[explosionIndex] = 0;
            explosionX[explosionIndex] = 0;
            explosionY[explosionIndex] = 0;
            explosionRadius[explosionIndex] = 0;
            explosionIndex++;
        }
    }

    /**
     * Takes the first free slot and gives it a timer of 6. When all ten slots are busy, the
     * explosion is dropped. The crater is carved later by updateExplosions, not here.
     */
    public final void addExplosion(int x, int y, int radius) {
        explosionIndex = 0;
        while (explosionIndex < explosionTimer.length) {
            if (explosionTimer[explosionIndex] < 1) {
                explosionTimer[explosionIndex] = 6;
                explosionX[explosionIndex] = x;
                explosionY[explosionIndex] = y;
                explosionRadius[explosionIndex] = radius;
                return;
            }
            explosionIndex++;
        }
    }

    /**
     * For timers 5, 4, 3, 2 and 1, the frames drawn are 0, 1, 2, 2 and 1: 5 - timer while the
     * timer is above 2, and the timer itself below that. Each sprite is drawn radius pixels below
     * the centre.
     */
    public final void drawExplosions() {
        explosionIndex = 0;
        while (explosionIndex < explosionTimer.length) {
            if (explosionTimer[explosionIndex] > 0) {
                if (explosionTimer[explosionIndex] > 2) {
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.explosionImageId, explosionX[explosionIndex], explosionY[explosionIndex] + explosionRadius[explosionIndex], 5 - explosionTimer[explosionIndex], 0);
                } else {
                    NovusCanvas.assetLoader.drawSprite(NovusCanvas.explosionImageId, explosionX[explosionIndex], explosionY[explosionIndex] + explosionRadius[explosionIndex], explosionTimer[explosionIndex], 0);
                }
            }
            explosionIndex++;
        }
    }

    /**
     * Counts each busy slot down once per call. The crater is carved when a timer reaches 3, which
     * is the third call after addExplosion.
     */
    public final void updateExplosions() {
        explosionIndex = 0;
        while (explosionIndex < explosionTimer.length) {
            if (explosionTimer[explosionIndex] > 0) {
                explosionTimer[explosionIndex]--;
                if (explosionTimer[explosionIndex] == 3) {
                    explode(explosionX[explosionIndex], explosionY[explosionIndex], explosionRadius[explosionIndex]);
                }
            }
            explosionIndex++;
        }
    }

    /**
     * Spawns eight sparks at the centre, with horizontal speed randomInt(8) - 4 and a mostly
     * upward vertical speed, both in 16.16. It adds eight smoke groups at random offsets within
     * radius of the centre, and each emitSmoke adds four puffs, making 40 particles per explosion.
     * The emitter ids come from setupParticles.
     */
    public static final void emitExplosionParticles(int x, int y, int radius) {
        NovusCanvas.particleSystem.spawnParticle(redSpark, x, y, NovusCanvas.randomInt(8) - 4 << 16, -(2 + NovusCanvas.randomInt(6)) << 16, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(yellowSpark, x, y, NovusCanvas.randomInt(8) - 4 << 16, -NovusCanvas.randomInt(6) << 16, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(blueSpark, x, y, NovusCanvas.randomInt(8) - 4 << 16, -(2 + NovusCanvas.randomInt(6)) << 16, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(redSpark, x, y, NovusCanvas.randomInt(8) - 4 << 16, -(2 + NovusCanvas.randomInt(6)) << 16, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(yellowSpark, x, y, NovusCanvas.randomInt(8) - 4 << 16, -(2 + NovusCanvas.randomInt(6)) << 16, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(blueSpark, x, y, NovusCanvas.randomInt(8) - 4 << 16, -(2 + NovusCanvas.randomInt(6)) << 16, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(redSpark, x, y, NovusCanvas.randomInt(8) - 4 << 16, -(2 + NovusCanvas.randomInt(6)) << 16, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(redSpark, x, y, NovusCanvas.randomInt(8) - 4 << 16, -(2 + NovusCanvas.randomInt(6)) << 16, 20, 0);
        emitSmoke(x + (NovusCanvas.randomInt(radius << 1) - radius), y + (NovusCanvas.randomInt(radius << 1) - radius));
        emitSmoke(x + (NovusCanvas.randomInt(radius << 1) - radius), y + (NovusCanvas.randomInt(radius << 1) - radius));
        emitSmoke(x + (NovusCanvas.randomInt(radius << 1) - radius), y + (NovusCanvas.randomInt(radius << 1) - radius));
        emitSmoke(x + (NovusCanvas.randomInt(radius << 1) - radius), y + (NovusCanvas.randomInt(radius << 1) - radius));
        emitSmoke(x + (NovusCanvas.randomInt(radius << 1) - radius), y + (NovusCanvas.randomInt(radius << 1) - radius));
        emitSmoke(x + (NovusCanvas.randomInt(radius << 1) - radius), y + (NovusCanvas.randomInt(radius << 1) - radius));
        emitSmoke(x + (NovusCanvas.randomInt(radius << 1) - radius), y + (NovusCanvas.randomInt(radius << 1) - radius));
        emitSmoke(x + (NovusCanvas.randomInt(radius << 1) - radius), y + (NovusCanvas.randomInt(radius << 1) - radius));
    }

    /**
     * Four puffs scattered by randomInt(8) - 4 pixels on each axis, rising at -131072, which is
     * -2.0 in 16.16, with lifetime argument 20.
     */
    public static final void emitSmoke(int x, int y) {
        NovusCanvas.particleSystem.spawnParticle(smokeParticle, x + (NovusCanvas.randomInt(8) - 4), y + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(smokeParticle, x + (NovusCanvas.randomInt(8) - 4), y + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(smokeParticle, x + (NovusCanvas.randomInt(8) - 4), y + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
        NovusCanvas.particleSystem.spawnParticle(smokeParticle, x + (NovusCanvas.randomInt(8) - 4), y + (NovusCanvas.randomInt(8) - 4), 0, -131072, 20, 0);
    }

    /**
     * One dust puff with no velocity and lifetime argument 80.
     */
    public static final void emitDust(int x, int y) {
        NovusCanvas.particleSystem.spawnParticle(dustParticle, x + (NovusCanvas.randomInt(8) - 4), y + (NovusCanvas.randomInt(8) - 4), 0, 0, 80, 0);
    }

    // Carves a circular crater and refreshes all tile states
    public static final void explode(int x, int y, int radius) {
        // Returns without particles or carving when the circle cannot reach the map. Otherwise it
        // emits particles, carves with the midpoint circle as in fillCircle, and refreshes all
        // tile states.
        if (y < -radius) {
            return;
        }
        if (x < -radius) {
            return;
        }
        if (x > 511 + radius) {
            return;
        }
        if (y > 255 + radius) {
            return;
        }
        emitExplosionParticles(x, y, radius);
        circleError = 1 - radius;
        circleDx = 0;
        circleDy = -2 * radius;
        circleX = 0;
        circleY = radius;
        carveSpan(x - radius, x + radius, y);
        while (circleX < circleY) {
            if (circleError >= 0) {
                circleY--;
                circleDy += 2;
                circleError += circleDy;
            }
            circleX++;
            circleDx += 2;
            circleError += circleDx + 1;
            carveSpan(x - circleX, x + circleX, y + circleY);
            carveSpan(x - circleX, x + circleX, y - circleY);
            carveSpan(x - circleY, x + circleY, y + circleX);
            carveSpan(x - circleY, x + circleY, y - circleX);
        }
        // The refresh covers the whole 16x8 map, not just the crater's tiles, so all 32 rows of
        // every non-empty tile are rescanned after each explosion.
        refreshTiles(0, 0, 16, 8);
    }

    /**
     * Switches the camera to mode 2, in which update() centres the view on the battle unit and
     * steps it every tick.
     */
    public final void followProjectile(int x, int y, int velocityX, int velocityY, int type) {
        cameraMode = 2;
    }

    /**
     * Draws the visible part of layer 1. Mixed tiles come from cached images, with an image
     * rebuilt when the tile has none, and solid tiles come straight from their sprite frame. Tiles
     * left with type 0, or with image 15, draw nothing. drawSky must have set the colour deltas
     * earlier in the frame.
     */
    public final void drawTerrain(Graphics graphics) {
        cameraLeft = NovusCanvas.assetLoader.getCameraX();
        cameraTop = NovusCanvas.assetLoader.getCameraY();
        tileWidth = tileSize;
        tileHeight = tileSize;
        // On 128x160 this gives 7 rows and 6 columns, enough to cover partial tiles at both edges.
        rowsOnScreen = screenHeight / tileHeight + 2;
        columnsOnScreen = screenWidth / tileWidth + 2;
        // A camera x of 70 gives column 2 and offset 6, so that column is drawn from screen x -6.
        firstColumn = cameraLeft / tileWidth;
        firstRow = cameraTop / tileHeight;
        offsetInTileX = cameraLeft - cameraLeft / tileWidth * tileWidth;
        offsetInTileY = cameraTop - cameraTop / tileHeight * tileHeight;
        graphics.setClip(0, 0, 128, 160);
        layer = 1;
        while (layer < 2) {
            drawY = -offsetInTileY;
            drawRow = 0;
            while (drawRow < rowsOnScreen) {
                drawX = -offsetInTileX;
                drawColumn = 0;
                while (drawColumn < columnsOnScreen) {
                    try {
                        // An index outside tileMap sets tileValue to 0, and that tile then takes
                        // its type from upperTileType.
                        tileValue = tileMap[layer][drawColumn + firstColumn][drawRow + firstRow];
                        upperTileValue = tileMap[layer + 1][drawColumn + firstColumn][drawRow + firstRow];
                    } catch (Exception e) {
                        tileValue = 0;
                    }
                    // Unpacks the image (bits 4-7), state (bits 8-11), cache slot (bits 16-23) and
                    // frame (bits 0-3).
                    tileImage = tileValue >> 4 & 0xf;
                    tileType = tileValue >> 8 & 0xf;
                    cacheIndex = tileValue >> 16 & 0xff;
                    tileValue &= 0xf;
                    upperTileValue &= 0xf;
                    upperTileType = upperTileValue >> 8 & 0xf;
                    if (tileType == 0) {
                        tileType = upperTileType;
                    }
                    if (tileImage != 15) {
                        try {
                            switch (tileType) {
                                case 1:
                                    // mixed tile: drawn from a cached image, rebuilt when it has none
                                    if (cacheIndex > 0) {
                                        switch (orientation) {
                                            case 0:
                                                // A cached image already has its sky pixels baked
                                                // in, so it is drawn as is.
                                                graphics.drawImage(tileCache[cacheIndex], drawX, drawY, 20);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Adding 1 keeps slot 0, which a cache field of 0 cannot name,
                                    // out of use. The slot is chosen at random, so a visible
                                    // tile's cache can be taken by another tile; that tile is then
                                    // rebuilt the next time it is drawn.
                                    cacheSlot = NovusCanvas.randomInt(30) + 1;
                                    cacheIndex = cacheSlot;
                                    // On eviction, the previous owner's cache field is cleared
                                    // (its low 16 bits are kept) before the slot changes hands.
                                    if (cacheOwner[cacheSlot][0] >= 0) {
                                        tileMap[cacheOwner[cacheSlot][0]][cacheOwner[cacheSlot][1]][cacheOwner[cacheSlot][2]] = tileMap[cacheOwner[cacheSlot][0]][cacheOwner[cacheSlot][1]][cacheOwner[cacheSlot][2]]
                                                & 0xffff;
                                        cacheOwner[cacheSlot][0] = -1;
                                    }
                                    tileMap[layer][drawColumn + firstColumn][drawRow + firstRow] = tileMap[layer][drawColumn + firstColumn][drawRow + firstRow] & 0xffff | cacheIndex << 16;
                                    cacheOwner[cacheSlot][0] = layer;
                                    cacheOwner[cacheSlot][1] = drawColumn + firstColumn;
                                    cacheOwner[cacheSlot][2] = drawRow + firstRow;
                                    columnIndex = drawColumn + firstColumn;
                                    rowIndex = drawRow + firstRow;
                                    switch (orientation) {
                                        case 0:
                                            try {
                                                // Copies the tile's frame from a 4x4 sheet; frame 9
                                                // starts at (32, 64). If this fails, the method
                                                // returns, leaving the rest of this frame's tiles
                                                // undrawn.
                                                tileImages[tileImage].getRGB(pixelBuffer, 0, 32, (tileValue & 3) << 5, tileValue >> 2 << 5, 32, 32);
                                            } catch (Exception e) {
                                                return;
                                            }
                                            pixelRow = 0;
                                            while (pixelRow < 32) {
                                                // The sky colour for world row (row<<5)+pixelRow
                                                // uses the same 16-row bands as drawSky. World row
                                                // 100 is band 6, which gives sky + delta*6/16 per
                                                // channel. Rows outside 0..255 get the plain sky
                                                // colour.
                                                if ((drawRow + firstRow << 5) + pixelRow >= 0 && (drawRow + firstRow << 5) + pixelRow <= 255) {
                                                    pixelColor = (skyRed + (redDelta * ((drawRow + firstRow << 5) + pixelRow >> 4) >> 4) << 16)
                                                            + (skyGreen + (greenDelta * ((drawRow + firstRow << 5) + pixelRow >> 4) >> 4) << 8)
                                                            + (skyBlue + (blueDelta * ((drawRow + firstRow << 5) + pixelRow >> 4) >> 4));
                                                } else {
                                                    pixelColor = (skyRed << 16) + (skyGreen << 8) + skyBlue;
                                                }
                                                // Bit k of a mask row is pixel column k, so shifting
                                                // right walks from left to right. Set bits (sky) are
                                                // overwritten with the sky colour, and clear bits
                                                // keep the tile image's pixel.
                                                maskBits = terrainMask[columnIndex][rowIndex][pixelRow];
                                                pixelColumn = 0;
                                                while (pixelColumn < 32) {
                                                    if ((maskBits & 1) != 0) {
                                                        pixelBuffer[(pixelRow << 5) + pixelColumn] = pixelColor;
                                                    }
                                                    maskBits >>= 1;
                                                    pixelColumn++;
                                                }
                                                pixelRow++;
                                            }
                                            cacheGraphics = tileCache[cacheIndex].getGraphics();
                                            // Draws the composed pixels into the cache image with
                                            // processAlpha false, then draws the cache image to
                                            // the screen with anchor 20, which is TOP|LEFT.
                                            cacheGraphics.drawRGB(pixelBuffer, 0, 32, 0, 0, 32, 32, false);
                                            graphics.drawImage(tileCache[cacheIndex], drawX, drawY, 20);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (orientation) {
                                        case 0:
                                            // Solid tiles need no cache: the sprite is set to the
                                            // tile's frame and painted at the tile's screen
                                            // position.
                                            tileSprites[tileImage].setFrame(tileValue);
                                            tileSprites[tileImage].setTransform(0);
                                            tileSprites[tileImage].setPosition(drawX, drawY);
                                            tileSprites[tileImage].paint(graphics);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    drawX += tileWidth;
                    drawColumn++;
                }
                drawY += tileHeight;
                drawRow++;
            }
            graphics.setClip(0, 0, 128, 160);
            layer++;
        }
    }

    /**
     * Records the result and enters camera mode 4. gameOver then keeps update() in that mode.
     */
    public final void showResult(boolean hasWinner, int winnerTeam, int winnerUnit) {
        this.hasWinner = hasWinner;
        this.winnerTeam = winnerTeam;
        this.winnerUnit = winnerUnit;
        cameraMode = 4;
        gameOver = true;
    }

    /**
     * Creates the particle emitters once per GameScreen and stores the ids that the emit methods
     * use; the id of the first emitter is not stored. Teams 0 to 3 are reset on every call.
     */
    public final void setupParticles() {
        if (!particlesCreated) {
            NovusCanvas.particleSystem.addEmitter(7, 0, 8, 3, 142, 115, 93, 106, 87, 70, 20);
            blueSpark = NovusCanvas.particleSystem.addEmitter(7, 0, 8, 3, 100, 100, 255, 50, 50, 175, 20);
            yellowSpark = NovusCanvas.particleSystem.addEmitter(7, 0, 8, 3, 255, 255, 0, 150, 150, 0, 20);
            redSpark = NovusCanvas.particleSystem.addEmitter(7, 0, 8, 3, 255, 60, 60, 100, 30, 30, 20);
            smokeParticle = NovusCanvas.particleSystem.addEmitter(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 20);
            dustParticle = NovusCanvas.particleSystem.addEmitter(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 80);
            particlesCreated = true;
        }
        NovusCanvas.inputState.resetTeam(0);
        NovusCanvas.inputState.resetTeam(1);
        NovusCanvas.inputState.resetTeam(2);
        NovusCanvas.inputState.resetTeam(3);
    }

    /**
     * A two-step mission load. The first call configures the mission, each later call runs one
     * generateLevelStep, and the method returns true once generation has finished. beginLoad or
     * beginPreviewLoad must reset missionLoadStep before a new load.
     */
    public final boolean loadMission(int landscape, int level, int reserved, int gravityMode, int reserved2) {
        switch (missionLoadStep) {
            case 0:
                if (!skipParticleSetup) {
                    setupParticles();
                }
                missionLevel = level;
                this.landscape = landscape;
                layoutIndex = level;
                // gravityMode 3 sets a quarter of the normal gravity; any other value sets the
                // normal one.
                if (gravityMode == 3) {
                    BattleUnit.gravity = -16384;
                    InputState.unitGravity = 1;
                } else {
                    BattleUnit.gravity = -65536;
                    InputState.unitGravity = 2;
                }
                clearExplosions();
                NovusCanvas.unitManager.reset();
                missionMode = true;
                landscapeIndex = this.landscape;
                // Maps landscape 0..4 to 1, 4, 7, 10 and 13; other values keep the number passed
                // in. landscapeIndex keeps the raw value.
                switch (this.landscape) {
                    case 0:
                        this.landscape = 1;
                        break;
                    case 1:
                        this.landscape = 4;
                        break;
                    case 2:
                        this.landscape = 7;
                        break;
                    case 3:
                        this.landscape = 10;
                        break;
                    case 4:
                        this.landscape = 13;
                        break;
                    default:
                        break;
                }
                missionLoadStep++;
                break;
            case 1:
                if (generateLevelStep()) {
                    missionLoadStep++;
                }
                break;
            default:
                break;
        }
        if (missionLoadStep == 2) {
            return true;
        }
        return false;
    }

    /**
     * Puts the battle back to the start of a turn. It clears popups and counters, places the view
     * 100 pixels above the active unit, pans to it, respawns the dust and sets ammo entry 2 of
     * every team to -1. It ends by re-applying the orientation, which empties the tile cache and
     * clears particles.
     */
    public final void resetView() {
        charging = false;
        BattleUnit.popupState = 0;
        NovusCanvas.inputState.moveCounter = 0;
        NovusCanvas.inputState.actionCounter = 0;
        followingSupply = false;
        viewX = NovusCanvas.inputState.getActiveX();
        viewY = NovusCanvas.inputState.getActiveY() - 100;
        hasWinner = false;
        gameOver = false;
        winnerTeam = -1;
        cameraMode = 1;
        // panTo starts from the current view, so the view must be set on the lines above before
        // this call.
        NovusCanvas.gameScene.panTo(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 1);
        NovusCanvas.assetLoader.updateCamera(viewX + (screenWidth >> 1), viewY + (screenHeight >> 1));
        resetDust();
        NovusCanvas.battleUnit.setAmmo(0, 2, -1);
        NovusCanvas.battleUnit.setAmmo(1, 2, -1);
        NovusCanvas.battleUnit.setAmmo(2, 2, -1);
        NovusCanvas.battleUnit.setAmmo(3, 2, -1);
        hasWinner = false;
        gameOver = false;
        winnerTeam = -1;
        NovusCanvas.inputState.onTurnStart();
        setOrientation(orientation);
    }

    /**
     * A three-step quick-game load: setup, then generation one phase per call, then teams, units
     * and ammo. It returns true when all three are done, and beginLoad or beginPreviewLoad must
     * reset quickLoadStep first.
     */
    public final boolean loadQuickGame() {
        charging = false;
        BattleUnit.popupState = 0;
        switch (quickLoadStep) {
            case 0:
                if (!skipParticleSetup) {
                    setupParticles();
                }
                // Picks a random layout and landscape; the landscape is mapped 0..4 to 1, 4, 7, 10
                // and 13 as in loadMission.
                layoutIndex = NovusCanvas.randomInt(8);
                followingSupply = false;
                NovusCanvas.unitManager.reset();
                BattleUnit.gravity = -65536;
                InputState.unitGravity = 2;
                followingSupply = false;
                landscape = NovusCanvas.randomInt(5);
                clearExplosions();
                NovusCanvas.unitManager.reset();
                InputState.playerAction = 0;
                NovusCanvas.inputState.delayTicks = 0;
                missionMode = false;
                gameOver = false;
                landscapeIndex = landscape;
                switch (landscape) {
                    case 0:
                        landscape = 1;
                        break;
                    case 1:
                        landscape = 4;
                        break;
                    case 2:
                        landscape = 7;
                        break;
                    case 3:
                        landscape = 10;
                        break;
                    case 4:
                        landscape = 13;
                        break;
                    default:
                        break;
                }
                quickLoadStep++;
                break;
            case 1:
                if (generateLevelStep()) {
                    quickLoadStep++;
                }
                break;
            case 2:
                {
                    NovusCanvas.inputState.resetTeam(0);
                    NovusCanvas.inputState.resetTeam(1);
                    NovusCanvas.inputState.resetTeam(2);
                    NovusCanvas.inputState.resetTeam(3);
                    // Team setup follows missionLevel, which only loadMission sets. A value
                    // outside 0..7 adds no teams.
                    switch (missionLevel) {
                        case 0:
                        case 1:
                            NovusCanvas.inputState.setupField(2, 3, 0, 1, -1, -1);
                            NovusCanvas.inputState.addTeamUnits(0, false);
                            NovusCanvas.inputState.addTeamUnits(1, false);
                            break;
                        case 2:
                            NovusCanvas.inputState.setupField(2, 3, 0, 1, -1, -1);
                            NovusCanvas.inputState.addTeamUnits(0, false);
                            NovusCanvas.inputState.addTeamUnits(1, true);
                            break;
                        case 3:
                            NovusCanvas.inputState.setupField(3, 3, 0, 1, -1, -1);
                            NovusCanvas.inputState.addTeamUnits(0, false);
                            NovusCanvas.inputState.addTeamUnits(1, true);
                            NovusCanvas.inputState.addTeamUnits(2, true);
                            break;
                        case 4:
                            NovusCanvas.inputState.setupField(3, 3, 0, 1, -1, -1);
                            NovusCanvas.inputState.addTeamUnits(0, false);
                            NovusCanvas.inputState.addTeamUnits(1, true);
                            NovusCanvas.inputState.addTeamUnits(2, true);
                            NovusCanvas.inputState.addTeamUnits(3, true);
                            break;
                        case 5:
                            NovusCanvas.inputState.setupField(3, 3, 0, 1, -1, -1);
                            NovusCanvas.inputState.addTeamUnits(0, true);
                            NovusCanvas.inputState.addTeamUnits(1, true);
                            NovusCanvas.inputState.addTeamUnits(2, true);
                            NovusCanvas.inputState.addTeamUnits(3, true);
                            break;
                        case 6:
                            NovusCanvas.inputState.setupField(3, 3, 0, 1, -1, -1);
                            NovusCanvas.inputState.addTeamUnits(0, false);
                            NovusCanvas.inputState.addTeamUnits(1, false);
                            NovusCanvas.inputState.addTeamUnits(2, false);
                            NovusCanvas.inputState.addTeamUnits(3, false);
                            break;
                        case 7:
                            NovusCanvas.inputState.setupField(3, 3, 0, 1, -1, -1);
                            NovusCanvas.inputState.addTeamUnits(0, false);
                            NovusCanvas.inputState.addTeamUnits(1, false);
                            NovusCanvas.inputState.addTeamUnits(2, false);
                            break;
                        default:
                            break;
                    }
                    NovusCanvas.inputState.moveCounter = 0;
                    NovusCanvas.inputState.actionCounter = 0;
                    // The last match may have ended on a team or slot this one does not have.
                    NovusCanvas.inputState.activeTeam = 0;
                    NovusCanvas.inputState.activeSlot = 0;
                    NovusCanvas.inputState.onTurnStart();
                    viewX = NovusCanvas.inputState.getActiveX();
                    viewY = NovusCanvas.inputState.getActiveY() - 100;
                    // Spawns two units each of types 4, 0, 1 and 2.
                    NovusCanvas.unitManager.spawnUnit(4);
                    NovusCanvas.unitManager.spawnUnit(4);
                    NovusCanvas.unitManager.spawnUnit(0);
                    NovusCanvas.unitManager.spawnUnit(0);
                    NovusCanvas.unitManager.spawnUnit(1);
                    NovusCanvas.unitManager.spawnUnit(1);
                    NovusCanvas.unitManager.spawnUnit(2);
                    NovusCanvas.unitManager.spawnUnit(2);
                    hasWinner = false;
                    gameOver = false;
                    winnerTeam = -1;
                    cameraMode = 1;
                    NovusCanvas.gameScene.panTo(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 1);
                    NovusCanvas.assetLoader.updateCamera(viewX + (screenWidth >> 1), viewY + (screenHeight >> 1));
                    resetDust();
                    // All four teams get the same eighteen weapon and count pairs.
                    NovusCanvas.battleUnit.setAmmo(0, 2, -1);
                    NovusCanvas.battleUnit.setAmmo(0, 8, 1);
                    NovusCanvas.battleUnit.setAmmo(0, 1, 1);
                    NovusCanvas.battleUnit.setAmmo(0, 3, 2);
                    NovusCanvas.battleUnit.setAmmo(0, 19, 1);
                    NovusCanvas.battleUnit.setAmmo(0, 20, 1);
                    NovusCanvas.battleUnit.setAmmo(0, 21, 4);
                    NovusCanvas.battleUnit.setAmmo(0, 7, 2);
                    NovusCanvas.battleUnit.setAmmo(0, 9, 2);
                    NovusCanvas.battleUnit.setAmmo(0, 22, 1);
                    NovusCanvas.battleUnit.setAmmo(0, 18, -1);
                    NovusCanvas.battleUnit.setAmmo(0, 6, 4);
                    NovusCanvas.battleUnit.setAmmo(0, 5, 1);
                    NovusCanvas.battleUnit.setAmmo(0, 12, 2);
                    NovusCanvas.battleUnit.setAmmo(0, 11, 1);
                    NovusCanvas.battleUnit.setAmmo(0, 13, 2);
                    NovusCanvas.battleUnit.setAmmo(0, 4, 2);
                    NovusCanvas.battleUnit.setAmmo(0, 14, 3);
                    NovusCanvas.battleUnit.setAmmo(1, 2, -1);
                    NovusCanvas.battleUnit.setAmmo(1, 8, 1);
                    NovusCanvas.battleUnit.setAmmo(1, 1, 1);
                    NovusCanvas.battleUnit.setAmmo(1, 3, 2);
                    NovusCanvas.battleUnit.setAmmo(1, 19, 1);
                    NovusCanvas.battleUnit.setAmmo(1, 20, 1);
                    NovusCanvas.battleUnit.setAmmo(1, 21, 4);
                    NovusCanvas.battleUnit.setAmmo(1, 7, 2);
                    NovusCanvas.battleUnit.setAmmo(1, 9, 2);
                    NovusCanvas.battleUnit.setAmmo(1, 22, 1);
                    NovusCanvas.battleUnit.setAmmo(1, 18, -1);
                    NovusCanvas.battleUnit.setAmmo(1, 6, 4);
                    NovusCanvas.battleUnit.setAmmo(1, 5, 1);
                    NovusCanvas.battleUnit.setAmmo(1, 12, 2);
                    NovusCanvas.battleUnit.setAmmo(1, 11, 1);
                    NovusCanvas.battleUnit.setAmmo(1, 13, 2);
                    NovusCanvas.battleUnit.setAmmo(1, 4, 2);
                    NovusCanvas.battleUnit.setAmmo(1, 14, 3);
                    NovusCanvas.battleUnit.setAmmo(2, 2, -1);
                    NovusCanvas.battleUnit.setAmmo(2, 8, 1);
                    NovusCanvas.battleUnit.setAmmo(2, 1, 1);
                    NovusCanvas.battleUnit.setAmmo(2, 3, 2);
                    NovusCanvas.battleUnit.setAmmo(2, 19, 1);
                    NovusCanvas.battleUnit.setAmmo(2, 20, 1);
                    NovusCanvas.battleUnit.setAmmo(2, 21, 4);
                    NovusCanvas.battleUnit.setAmmo(2, 7, 2);
                    NovusCanvas.battleUnit.setAmmo(2, 9, 2);
                    NovusCanvas.battleUnit.setAmmo(2, 22, 1);
                    NovusCanvas.battleUnit.setAmmo(2, 18, -1);
                    NovusCanvas.battleUnit.setAmmo(2, 6, 4);
                    NovusCanvas.battleUnit.setAmmo(2, 5, 1);
                    NovusCanvas.battleUnit.setAmmo(2, 12, 2);
                    NovusCanvas.battleUnit.setAmmo(2, 11, 1);
                    NovusCanvas.battleUnit.setAmmo(2, 13, 2);
                    NovusCanvas.battleUnit.setAmmo(2, 4, 2);
                    NovusCanvas.battleUnit.setAmmo(2, 14, 3);
                    NovusCanvas.battleUnit.setAmmo(3, 2, -1);
                    NovusCanvas.battleUnit.setAmmo(3, 8, 1);
                    NovusCanvas.battleUnit.setAmmo(3, 1, 1);
                    NovusCanvas.battleUnit.setAmmo(3, 3, 2);
                    NovusCanvas.battleUnit.setAmmo(3, 19, 1);
                    NovusCanvas.battleUnit.setAmmo(3, 20, 1);
                    NovusCanvas.battleUnit.setAmmo(3, 21, 4);
                    NovusCanvas.battleUnit.setAmmo(3, 7, 2);
                    NovusCanvas.battleUnit.setAmmo(3, 9, 2);
                    NovusCanvas.battleUnit.setAmmo(3, 22, 1);
                    NovusCanvas.battleUnit.setAmmo(3, 18, -1);
                    NovusCanvas.battleUnit.setAmmo(3, 6, 4);
                    NovusCanvas.battleUnit.setAmmo(3, 5, 1);
                    NovusCanvas.battleUnit.setAmmo(3, 12, 2);
                    NovusCanvas.battleUnit.setAmmo(3, 11, 1);
                    NovusCanvas.battleUnit.setAmmo(3, 13, 2);
                    NovusCanvas.battleUnit.setAmmo(3, 4, 2);
                    NovusCanvas.battleUnit.setAmmo(3, 14, 3);
                    // Re-applying the orientation clears the tile cache and particles before the
                    // first frame.
                    setOrientation(orientation);
                    quickLoadStep++;
                    break;
                }
            default:
                break;
        }
        if (quickLoadStep == 3) {
            return true;
        }
        return false;
    }

    /**
     * Starts an immediate pan that centres (x, y) and then holds there for delay frames. It is
     * refused in game over and for the point (0, 0).
     */
    public final void panTo(int x, int y, int delay) {
        if (cameraMode == 4) {
            return;
        }
        if (x == 0 && y == 0) {
            return;
        }
        panning = true;
        cameraMode = 3;
        this.panDelay = delay;
        startPan(x, y);
    }

    /**
     * Starts a pan that waits delay frames before moving. It is ignored in game over and while a
     * supply is being followed.
     */
    public final void panToDelayed(int x, int y, int delay) {
        if (cameraMode == 4) {
            return;
        }
        if (followingSupply) {
            return;
        }
        delayedPan = true;
        cameraMode = 3;
        this.panDelay = delay;
        startPan(x, y);
    }

    /**
     * Converts the target centre to a view top-left and starts from the current view. The speed
     * caps are 1/32 of the distance per frame: 320 pixels away gives 655360, or 10 pixels per
     * frame. The snap distance is then 10*655360>>14 = 400, which is 20 pixels.
     */
    private void startPan(int x, int y) {
        if (cameraMode == 4) {
            return;
        }
        cameraMode = 3;
        panTargetX = x - (screenWidth >> 1);
        panTargetY = y - (screenHeight >> 1);
        panX = viewX;
        panY = viewY;
        panFixedX = panX << 16;
        panFixedY = panY << 16;
        panArrived = false;
        panMaxSpeedX = Math.abs(panX - panTargetX) << 11;
        panMaxSpeedY = Math.abs(panY - panTargetY) << 11;
        if (panMaxSpeedX > panMaxSpeedY) {
            panSnapDistance = (panMaxSpeedX >> 16) * panMaxSpeedX;
        } else {
            panSnapDistance = (panMaxSpeedY >> 16) * panMaxSpeedY;
        }
        panSnapDistance >>= 14;
        if (panSnapDistance < 64) {
            panSnapDistance = 64;
        }
        panSpeedX = 0;
        panSpeedY = 0;
    }

    /**
     * Runs one game tick. It maps keys for the orientation, opens the menu on request and advances
     * the current camera mode. It then always updates particles, units, explosions, the popup, the
     * dust and the level controller.
     */
    public final void update() {
        // map the keys to screen directions for the current orientation
        switch (orientation) {
            case 0:
                upPressed = NovusCanvas.key2Held;
                downPressed = NovusCanvas.key8Held;
                leftPressed = NovusCanvas.key4Held;
                rightPressed = NovusCanvas.key6Held;
                firePressed = NovusCanvas.key5Held;
                actionPressed = NovusCanvas.key1Held;
                altPressed = NovusCanvas.key7Held;
                break;
            case 1:
                upPressed = NovusCanvas.key4Held;
                downPressed = NovusCanvas.key6Held;
                leftPressed = NovusCanvas.key8Held;
                rightPressed = NovusCanvas.key2Held;
                firePressed = NovusCanvas.key5Held;
                actionPressed = NovusCanvas.key1Held;
                altPressed = NovusCanvas.key7Held;
                break;
            case 2:
                downPressed = NovusCanvas.key4Held;
                upPressed = NovusCanvas.key6Held;
                leftPressed = NovusCanvas.key2Held;
                rightPressed = NovusCanvas.key8Held;
                firePressed = NovusCanvas.key5Held;
                actionPressed = NovusCanvas.key1Held;
                altPressed = NovusCanvas.key7Held;
                break;
            default:
                break;
        }
        // The left soft key, or the app being hidden, opens the menu, except after the game has
        // ended.
        if (cameraMode != 4 && (NovusCanvas.consumeLeftPress() || NovusCanvas.hidden)) {
            NovusCanvas.menuScreen.openMenu(missionMode);
        }
        // Forces mode 4 before the switch, whatever a pan or the unit code has set.
        if (gameOver) {
            cameraMode = 4;
        }
        switch (cameraMode) {
            case 0:
                // free look
                NovusCanvas.key1Held = false;
                NovusCanvas.key7Held = false;
                actionPressed = false;
                altPressed = false;
                // While key 9 is held, the camera stays in free look; releasing it switches to
                // following the unit.
                if (NovusCanvas.key9Held) {
                    viewKeyHeld = true;
                    BattleUnit.selectedWeapon = 2;
                } else if (viewKeyHeld) {
                    cameraMode = 1;
                    BattleUnit.selectedWeapon = 2;
                    viewKeyHeld = false;
                }
                if (BattleUnit.popupState == 0) {
                    // Weapon 13 snaps the view to the tile grid plus 22 in x and moves a whole
                    // tile per press. viewX 100 snaps to 118; a left press then moves it to 86,
                    // which snaps to itself.
                    if (BattleUnit.selectedWeapon == 13) {
                        scrollStep = 16;
                        viewX = (viewX & ~0x1f) + 22;
                        viewY &= ~0x1f;
                        if (!leftPressed && !rightPressed && !upPressed && !downPressed) {
                            // Movement is re-armed only when no direction is held, so holding a
                            // key moves the view once.
                            scrollReady = true;
                        }
                    } else {
                        scrollStep = 4;
                        scrollReady = true;
                    }
                    // Left, right, down and up are tried in that order, and the first one that
                    // moves clears scrollReady, so at most one move happens per frame.
                    if (leftPressed && scrollReady) {
                        scrollPhaseX += scrollStep;
                        scrollPhaseX &= 0x7f;
                        viewX -= scrollStep << 1;
                        // The view is limited to x from -256 to 1280 minus the screen width, and y
                        // from -256 to 768 minus the screen height.
                        if (viewX < -256) {
                            viewX = -256;
                        }
                        scrollReady = false;
                    }
                    if (rightPressed && scrollReady) {
                        scrollPhaseX -= scrollStep;
                        scrollPhaseX &= 0x7f;
                        viewX += scrollStep << 1;
                        if (viewX > 1280 - screenWidth) {
                            viewX = 1280 - screenWidth;
                        }
                        scrollReady = false;
                    }
                    if (downPressed && scrollReady) {
                        scrollPhaseY -= scrollStep;
                        scrollPhaseX &= 0x7f;
                        viewY += scrollStep << 1;
                        if (viewY > 768 - screenHeight) {
                            viewY = 768 - screenHeight;
                        }
                        scrollReady = false;
                    }
                    if (upPressed && scrollReady) {
                        scrollPhaseY += scrollStep;
                        scrollPhaseX &= 0x7f;
                        viewY -= scrollStep << 1;
                        if (viewY < -256) {
                            viewY = -256;
                        }
                        scrollReady = false;
                    }
                    // A fire press aims at the cursor only after a target has been requested and
                    // while the cursor is not in terrain.
                    if (BattleUnit.menuRequested && !NovusCanvas.inputState.isTerrain(NovusCanvas.assetLoader.getTargetX(), NovusCanvas.assetLoader.getTargetY()) && firePressed) {
                        BattleUnit.cursorX = NovusCanvas.assetLoader.getTargetX();
                        BattleUnit.cursorY = NovusCanvas.assetLoader.getTargetY();
                        BattleUnit.menuRequested = false;
                        // Weapons 5, 11 and 13 are fired from y = -200 above the target, and the
                        // camera follows the projectile. Weapon 13 also needs the target within 96
                        // pixels of the unit (isWithinRange with 9216), or the camera just returns to
                        // the unit.
                        if (BattleUnit.selectedWeapon != 5 && BattleUnit.selectedWeapon != 11 && BattleUnit.selectedWeapon != 13) {
                            NovusCanvas.battleUnit.launch(BattleUnit.selectedWeapon, BattleUnit.cursorX, BattleUnit.cursorY, 0, 0);
                        } else if (BattleUnit.selectedWeapon == 13) {
                            if (NovusCanvas.inputState.isWithinRange(NovusCanvas.assetLoader.getTargetX(), NovusCanvas.assetLoader.getTargetY(), 9216)) {
                                cameraMode = 2;
                                NovusCanvas.battleUnit.launch(BattleUnit.selectedWeapon, BattleUnit.cursorX, -200, 1024, 0);
                            } else {
                                cameraMode = 1;
                            }
                        } else {
                            cameraMode = 2;
                            NovusCanvas.battleUnit.launch(BattleUnit.selectedWeapon, BattleUnit.cursorX, -200, 1024, 0);
                        }
                    }
                    upPressed = false;
                    downPressed = false;
                    leftPressed = false;
                    rightPressed = false;
                    firePressed = false;
                    NovusCanvas.inputState.updateUnits();
                }
                // The turn timer runs even while a popup is shown. Once it is negative, blastAt(0,
                // 0) is called on every tick.
                NovusCanvas.inputState.updateTimer();
                if (NovusCanvas.inputState.getRemainingSeconds() < 0) {
                    NovusCanvas.battleUnit.blastAt(0, 0);
                }
                break;
            case 1:
                // follow the active unit
                BattleUnit.selectedWeapon = 2;
                if (NovusCanvas.key9Held) {
                    if (BattleUnit.popupState == 0) {
                        viewKeyHeld = true;
                        BattleUnit.selectedWeapon = 2;
                    }
                } else if (viewKeyHeld && BattleUnit.popupState == 0) {
                    cameraMode = 0;
                    BattleUnit.selectedWeapon = 2;
                    viewKeyHeld = false;
                }
                // The countdown is re-armed every tick here, so its five seconds start when the
                // camera leaves this mode.
                countdownActive = false;
                countdownEnd = System.currentTimeMillis() + 5000L;
                InputState.inputEnabled = true;
                viewX = NovusCanvas.inputState.getActiveX() - (screenWidth >> 1);
                viewY = NovusCanvas.inputState.getActiveY() - (screenHeight >> 1);
                NovusCanvas.inputState.updateUnits();
                NovusCanvas.inputState.updateTimer();
                if (NovusCanvas.inputState.getRemainingSeconds() < 0) {
                    NovusCanvas.battleUnit.blastAt(0, 0);
                }
                break;
            case 2:
                // follow the projectile
                if ((leftPressed || rightPressed || downPressed || upPressed || firePressed || actionPressed || altPressed) && !countdownActive && NovusCanvas.battleUnit.startsCountdown()) {
                    countdownActive = true;
                }
                if (countdownActive) {
                    InputState.inputEnabled = true;
                    if (countdownEnd < System.currentTimeMillis()) {
                        // Zeroing countdownEnd keeps it in the past on later ticks, so drawHud
                        // shows no countdown.
                        countdownEnd = 0L;
                        leftPressed = false;
                        rightPressed = false;
                        downPressed = false;
                        upPressed = false;
                        firePressed = false;
                        InputState.inputEnabled = false;
                    }
                } else {
                    leftPressed = false;
                    rightPressed = false;
                    downPressed = false;
                    upPressed = false;
                    firePressed = false;
                    InputState.inputEnabled = false;
                }
                // The view centres on the battle unit, which then takes its step.
                viewX = NovusCanvas.battleUnit.getPosX() - (screenWidth >> 1);
                viewY = NovusCanvas.battleUnit.getPosY() - (screenHeight >> 1);
                NovusCanvas.battleUnit.step();
                NovusCanvas.inputState.updateUnits();
                break;
            case 3:
                // pan towards the target: accelerate, then move at a fixed speed near it
                InputState.inputEnabled = false;
                // The immediate pan accelerates by 1/8 of the cap per tick, so it reaches full
                // speed in 8 ticks.
                if (panning) {
                    if (!panArrived) {
                        if (panX < panTargetX) {
                            panSpeedX += panMaxSpeedX >> 3;
                            if (panSpeedX > panMaxSpeedX) {
                                panSpeedX = panMaxSpeedX;
                            }
                        }
                        if (panX > panTargetX) {
                            panSpeedX -= panMaxSpeedX >> 3;
                            if (panSpeedX < -panMaxSpeedX) {
                                panSpeedX = -panMaxSpeedX;
                            }
                        }
                        if (panY < panTargetY) {
                            panSpeedY += panMaxSpeedY >> 3;
                            if (panSpeedY > panMaxSpeedY) {
                                panSpeedY = panMaxSpeedY;
                            }
                        }
                        if (panY > panTargetY) {
                            panSpeedY -= panMaxSpeedY >> 3;
                            if (panSpeedY < -panMaxSpeedY) {
                                panSpeedY = -panMaxSpeedY;
                            }
                        }
                        panFixedX += panSpeedX;
                        panFixedY += panSpeedY;
                    } else if (Math.abs(panX - panTargetX) > 8 && Math.abs(panY - panTargetY) > 8) {
                        if (panX < panTargetX) {
                            panFixedX += 196608;
                        }
                        if (panX > panTargetX) {
                            panFixedX -= 196608;
                        }
                        if (panY < panTargetY) {
                            panFixedY += 196608;
                        }
                        if (panY > panTargetY) {
                            panFixedY -= 196608;
                        }
                    } else {
                        if (panX < panTargetX) {
                            panFixedX += 65536;
                        }
                        if (panX > panTargetX) {
                            panFixedX -= 65536;
                        }
                        if (panY < panTargetY) {
                            panFixedY += 65536;
                        }
                        if (panY > panTargetY) {
                            panFixedY -= 65536;
                        }
                    }
                    panX = panFixedX >> 16;
                    panY = panFixedY >> 16;
                    viewX = panX;
                    viewY = panY;
                    panDistance = (panX - panTargetX) * (panX - panTargetX) + (panY - panTargetY) * (panY - panTargetY);
                    if (panDistance <= panSnapDistance) {
                        if (!panArrived) {
                            panArrived = true;
                        } else if (panTargetX == panX && panTargetY == panY) {
                            panDelay--;
                            viewX = panTargetX;
                            viewY = panTargetY;
                            if (panDelay <= 0) {
                                if (followingSupply) {
                                    cameraMode = 5;
                                } else {
                                    cameraMode = 1;
                                }
                                NovusCanvas.inputState.flashFrames = 64;
                                NovusCanvas.inputState.startTimer(60);
                                panning = false;
                            }
                        }
                    }
                } else if (delayedPan) {
                    // The delayed pan first counts panDelay down, then moves with the same rules
                    // as the immediate pan.
                    if (panDelay > 0) {
                        panDelay--;
                    } else {
                        if (!panArrived) {
                            if (panX < panTargetX) {
                                panSpeedX += panMaxSpeedX >> 3;
                                if (panSpeedX > panMaxSpeedX) {
                                    panSpeedX = panMaxSpeedX;
                                }
                            }
                            if (panX > panTargetX) {
                                panSpeedX -= panMaxSpeedX >> 3;
                                if (panSpeedX < -panMaxSpeedX) {
                                    panSpeedX = -panMaxSpeedX;
                                }
                            }
                            if (panY < panTargetY) {
                                panSpeedY += panMaxSpeedY >> 3;
                                if (panSpeedY > panMaxSpeedY) {
                                    panSpeedY = panMaxSpeedY;
                                }
                            }
                            if (panY > panTargetY) {
                                panSpeedY -= panMaxSpeedY >> 3;
                                if (panSpeedY < -panMaxSpeedY) {
                                    panSpeedY = -panMaxSpeedY;
                                }
                            }
                            panFixedX += panSpeedX;
                            panFixedY += panSpeedY;
                        } else if (Math.abs(panX - panTargetX) > 8 && Math.abs(panY - panTargetY) > 8) {
                            if (panX < panTargetX) {
                                panFixedX += 196608;
                            }
                            if (panX > panTargetX) {
                                panFixedX -= 196608;
                            }
                            if (panY < panTargetY) {
                                panFixedY += 196608;
                            }
                            if (panY > panTargetY) {
                                panFixedY -= 196608;
                            }
                        } else {
                            if (panX < panTargetX) {
                                panFixedX += 65536;
                            }
                            if (panX > panTargetX) {
                                panFixedX -= 65536;
                            }
                            if (panY < panTargetY) {
                                panFixedY += 65536;
                            }
                            if (panY > panTargetY) {
                                panFixedY -= 65536;
                            }
                        }
                        panX = panFixedX >> 16;
                        panY = panFixedY >> 16;
                        viewX = panX;
                        viewY = panY;
                        panDistance = (panX - panTargetX) * (panX - panTargetX) + (panY - panTargetY) * (panY - panTargetY);
                        if (panDistance <= panSnapDistance) {
                            if (!panArrived) {
                                panArrived = true;
                            } else if (panTargetX == panX && panTargetY == panY) {
                                if (followingSupply) {
                                    cameraMode = 5;
                                } else {
                                    cameraMode = 1;
                                }
                                delayedPan = false;
                                NovusCanvas.inputState.flashFrames = 64;
                                NovusCanvas.inputState.startTimer(60);
                                panning = false;
                                delayedPan = false;
                            }
                        }
                    }
                }
                NovusCanvas.inputState.updateUnits();
                break;
            case 4:
                // game over: show the winning unit
                InputState.inputEnabled = false;
                // The view centres on unit (winnerTeam, winnerUnit) unless a non-mission game has
                // a winner. Index errors leave the view where it was.
                if (!hasWinner) {
                    try {
                        viewX = NovusCanvas.inputState.getUnitX(winnerTeam, winnerUnit) - (screenWidth >> 1);
                        viewY = NovusCanvas.inputState.getUnitY(winnerTeam, winnerUnit) - (screenHeight >> 1);
                    } catch (Exception e) {}
                } else if (missionMode) {
                    try {
                        viewX = NovusCanvas.inputState.getUnitX(winnerTeam, winnerUnit) - (screenWidth >> 1);
                        viewY = NovusCanvas.inputState.getUnitY(winnerTeam, winnerUnit) - (screenHeight >> 1);
                    } catch (Exception e) {}
                }
                NovusCanvas.inputState.updateUnits();
                // Confirm leaves the finished game for the main menu.
                if (NovusCanvas.consumeConfirm()) {
                    NovusCanvas.menuScreen.openMainMenu(missionMode);
                }
                break;
            case 5:
                // follow a dropped supply
                InputState.inputEnabled = false;
                // Follows the last spawned unit, the dropped supply, until returnToUnit.
                viewX = NovusCanvas.unitManager.getLastSpawnX() - (screenWidth >> 1);
                viewY = NovusCanvas.unitManager.getLastSpawnY() - (screenHeight >> 1);
                NovusCanvas.inputState.updateUnits();
                break;
            default:
                break;
        }
        // These run in every camera mode, including game over.
        NovusCanvas.particleSystem.updateParticles(128);
        NovusCanvas.unitManager.updateUnits();
        updateExplosions();
        NovusCanvas.battleUnit.updatePopup();
        updateDust();
        NovusCanvas.levelController.update();
    }

    /**
     * Paints one frame back to front: sky, terrain, units, mode overlays, explosions, particles
     * and dust, then water and the HUD in orientation 0, the game-over texts and the popup. Any
     * exception ends the frame silently.
     */
    public final void draw(Graphics graphics) {
        try {
            // The camera is set from the view centre before anything is drawn, so every
            // world-to-screen conversion uses this frame's view.
            NovusCanvas.assetLoader.updateCamera(viewX + (screenWidth >> 1), viewY + (screenHeight >> 1));
            // drawSky must come before drawTerrain, because it computes the colour deltas used
            // when cached tiles are rebuilt.
            drawSky(graphics);
            drawTerrain(graphics);
            try {
                NovusCanvas.unitManager.drawUnits();
            } catch (Exception e) {}
            // the cases deliberately fall through into the unit drawing
            switch (cameraMode) {
                case 2:
                    NovusCanvas.battleUnit.draw();
                case 0:
                    if (cameraMode == 0) {
                        if (BattleUnit.selectedWeapon == 13) {
                            try {
                                // Green cursor only if the target tile is fully empty and isWithinRange
                                // allows a placement there. Red if the tile has any terrain, or if
                                // the index is out of range.
                                if ((tileMap[1][NovusCanvas.assetLoader.getTargetX() >> 5][NovusCanvas.assetLoader.getTargetY() >> 5] >> 8 & 0xf) == 0) {
                                    if (NovusCanvas.inputState.isWithinRange(NovusCanvas.assetLoader.getTargetX(), NovusCanvas.assetLoader.getTargetY(), 9216)) {
                                        NovusCanvas.assetLoader.drawPulse(16, 8, 65280);
                                    } else {
                                        NovusCanvas.assetLoader.drawPulse(16, 8, 16711680);
                                    }
                                } else {
                                    NovusCanvas.assetLoader.drawPulse(16, 8, 16711680);
                                }
                            } catch (Exception e) {
                                NovusCanvas.assetLoader.drawPulse(16, 8, 16711680);
                            }
                        } else if (!NovusCanvas.inputState.isTerrain(NovusCanvas.assetLoader.getTargetX(), NovusCanvas.assetLoader.getTargetY())) {
                            if (BattleUnit.selectedWeapon != 5 && BattleUnit.selectedWeapon != 11) {
                                NovusCanvas.assetLoader.drawPulse(16, 8, 65280);
                            } else {
                                // these weapons fall from above and need a clear path up
                                probeY = NovusCanvas.assetLoader.getTargetY();
                                // Climbs until it hits terrain or passes row 0. A probeY below 1
                                // means there is no terrain between the target and the top of the
                                // map.
                                while (!NovusCanvas.inputState.isTerrain(NovusCanvas.assetLoader.getTargetX(), probeY) && probeY >= 0) {
                                    probeY--;
                                }
                                if (probeY < 1) {
                                    NovusCanvas.assetLoader.drawPulse(16, 8, 65280);
                                } else {
                                    NovusCanvas.assetLoader.drawPulse(16, 8, 16711680);
                                }
                            }
                        } else {
                            NovusCanvas.assetLoader.drawPulse(16, 8, 16711680);
                        }
                    }
                case 1:
                case 3:
                case 5:
                    NovusCanvas.inputState.drawUnits();
                    break;
                case 4:
                    NovusCanvas.inputState.drawUnits();
                    break;
                default:
                    break;
            }
            drawExplosions();
            NovusCanvas.particleSystem.drawParticles(graphics, NovusCanvas.assetLoader, 128, 0);
            drawDust(graphics);
            switch (orientation) {
                case 0:
                    // Water shows once the view's bottom is within 16 pixels above waterLevel.
                    // With viewY 100 on a 160-high screen, the view ends at 260, so a 17-pixel
                    // band is filled from screen row 143 and the waves are drawn 16 pixels above
                    // it.
                    if (viewY + screenHeight > waterLevel - 16) {
                        graphics.setColor(50, 137, 251);
                        graphics.fillRect(0, screenHeight - (viewY + screenHeight - waterLevel), screenWidth, viewY + screenHeight - waterLevel);
                        waveIndex = 0;
                        // (screenWidth >> 6) + 2 strips of 64 pixels, offset by viewX mod 64,
                        // cover the whole width at any scroll position.
                        while (waveIndex < (screenWidth >> 6) + 2) {
                            graphics.drawImage(waterImage, -(viewX & 0x3f) + 64 * waveIndex, screenHeight - (viewY + screenHeight - waterLevel) - 16, 20);
                            waveIndex++;
                        }
                    }
                    drawHud(graphics);
                    break;
                default:
                    break;
            }
            if (cameraMode == 4) {
                try {
                    // Chooses one text id for a lost mission and another otherwise, and draws a
                    // further one when a quick game has a winner.
                    if (missionMode && !NovusCanvas.levelController.won) {
                        NovusCanvas.textRenderer.drawAligned(graphics, 50, screenWidth >> 1, screenHeight >> 2, 17, NovusCanvas.indexTwo);
                    } else {
                        NovusCanvas.textRenderer.drawAligned(graphics, 42, screenWidth >> 1, screenHeight >> 2, 17, NovusCanvas.indexTwo);
                    }
                    if (hasWinner && !missionMode) {
                        NovusCanvas.textRenderer.drawAligned(graphics, 48, screenWidth >> 1, screenHeight >> 1, 17, NovusCanvas.indexTwo);
                    }
                } catch (Exception e) {}
                switch (orientation) {
                    case 0:
                        // The soft-key label goes to the corner chosen by softKeysSwapped and the
                        // orientation.
                        if (NovusCanvas.softKeysSwapped) {
                            NovusCanvas.textRenderer.drawAligned(graphics, 104, 2, screenHeight, 36, NovusCanvas.indexFour);
                            break;
                        }
                        NovusCanvas.textRenderer.drawAligned(graphics, 104, screenWidth - 2, screenHeight, 40, NovusCanvas.indexFour);
                        break;
                    case 1:
                    case 2:
                        if (NovusCanvas.softKeysSwapped) {
                            NovusCanvas.textRenderer.drawAligned(graphics, 104, screenWidth - 2, screenHeight - 2, 40, NovusCanvas.indexFour);
                            break;
                        }
                        NovusCanvas.textRenderer.drawAligned(graphics, 104, screenWidth - 2, 32, 40, NovusCanvas.indexFour);
                        break;
                    default:
                        break;
                }
            }
            NovusCanvas.battleUnit.drawPopup(graphics);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The same water drawing as in draw(), callable on its own.
     */
    public final void drawWater(Graphics graphics) {
        if (viewY + screenHeight > waterLevel - 16) {
            graphics.setColor(50, 137, 251);
            graphics.fillRect(0, screenHeight - (viewY + screenHeight - waterLevel), screenWidth, viewY + screenHeight - waterLevel);
            waveIndex = 0;
            while (waveIndex < (screenWidth >> 6) + 2) {
                graphics.drawImage(waterImage, -(viewX & 0x3f) + 64 * waveIndex, screenHeight - (viewY + screenHeight - waterLevel) - 16, 20);
                waveIndex++;
            }
        }
    }

    /**
     * When (x, y) is not inside the asset loader's area, stores atan2Fixed of its offset from the
     * target point. The camera returns to the unit once y is beyond 640.
     */
    public final void aimAt(int x, int y, int unused) {
        if (!NovusCanvas.assetLoader.containsPoint(x, y)) {
            targetAngle = SpriteRenderer.atan2Fixed(x - NovusCanvas.assetLoader.getTargetX(), y - NovusCanvas.assetLoader.getTargetY());
            if (y > 640) {
                cameraMode = 1;
            }
        }
    }

    /**
     * If no supply is being followed, tries to spawn a flying unit of type 1. On success, the
     * camera follows it by panning to 128 pixels below its spawn point; otherwise it pans back to
     * the active unit after 16 ticks.
     */
    public final void dropSupply() {
        if (!followingSupply) {
            if (NovusCanvas.unitManager.spawnFlyingUnit(1)) {
                followingSupply = true;
                NovusCanvas.gameScene.panTo(NovusCanvas.unitManager.getLastSpawnX(), NovusCanvas.unitManager.getLastSpawnY() + 128, 1);
                return;
            }
            NovusCanvas.gameScene.panToDelayed(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 16);
        }
    }

    /**
     * followingSupply must be cleared before panToDelayed, which ignores requests while it is set.
     * The pan then returns to the active unit after 16 ticks.
     */
    public final void returnToUnit() {
        if (followingSupply) {
            followingSupply = false;
            cameraMode = 1;
            NovusCanvas.inputState.delayTicks = 16;
            NovusCanvas.gameScene.panToDelayed(NovusCanvas.inputState.getActiveX(), NovusCanvas.inputState.getActiveY(), 16);
        }
    }

    /**
     * Draws eight 20-pixel bands from the top colour to the bottom colour over 128x160. Band k
     * adds range*k/8, so band 4 has red 21 + 196*4/8 = 119. A ninth band at y 160 uses the full
     * bottom colour.
     */
    public final void drawSkyGradient(Graphics graphics, int unused) {
        topRed = 21;
        topGreen = 83;
        topBlue = 217;
        bottomRed = 217;
        bottomGreen = 217;
        bottomBlue = 21;
        redRange = bottomRed - topRed;
        greenRange = bottomGreen - topGreen;
        blueRange = bottomBlue - topBlue;
        graphics.setClip(0, 0, 128, 160);
        band = 0;
        while (band < 8) {
            graphics.setColor(topRed + (redRange * band >> 3), topGreen + (greenRange * band >> 3), topBlue + (blueRange * band >> 3));
            graphics.fillRect(0, 20 * band, 128, 20);
            band++;
        }
        graphics.setColor(topRed + (redRange * band >> 3), topGreen + (greenRange * band >> 3), topBlue + (blueRange * band >> 3));
        graphics.fillRect(0, 20 * band, 128, 20);
    }

    /**
     * Fills the screen above world row 0 with the sky colour, then draws 16 bands of 16 pixels
     * down to world row 256. Band k blends sky towards ground by k/16.
     */
    public final void drawSky(Graphics graphics) {
        try {
            redDelta = groundRed - skyRed;
            greenDelta = groundGreen - skyGreen;
            blueDelta = groundBlue - skyBlue;
            graphics.setClip(0, 0, 128, 160);
            horizonY = NovusCanvas.assetLoader.toLocalY(0);
            graphics.setColor(skyRed, skyGreen, skyBlue);
            graphics.fillRect(0, 0, screenWidth, horizonY);
            skyBand = 0;
            while (skyBand < 16) {
                graphics.setColor(skyRed + (redDelta * skyBand >> 4), skyGreen + (greenDelta * skyBand >> 4), skyBlue + (blueDelta * skyBand >> 4));
                graphics.fillRect(0, horizonY + skyBand * 16, 512, 16);
                skyBand++;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Fills the fixed-point sine and cosine tables for 4096 steps per turn
    public static final void buildTrigTables() {
        // Computes the first quarter turn by series and mirrors it into the other three quarters.
        // Index 2047-i holds about the half turn minus the angle, 2048+i the half turn plus the
        // angle, and 4095-i the full turn minus the angle. cosTable[0] is 16777215>>8 = 65535, and
        // sinTable[0] is 0.
        tableIndex = 0;
        while (tableIndex < 1024) {
            cosTable[tableIndex] = cosine((long) tableAngle);
            sinTable[tableIndex] = sine((long) tableAngle);
            cosTable[2047 - tableIndex] = -cosTable[tableIndex];
            sinTable[2047 - tableIndex] = sinTable[tableIndex];
            cosTable[2048 + tableIndex] = -cosTable[tableIndex];
            sinTable[2048 + tableIndex] = -sinTable[tableIndex];
            cosTable[4095 - tableIndex] = cosTable[tableIndex];
            sinTable[4095 - tableIndex] = -sinTable[tableIndex];
            tableAngle += angleIncrement;
            tableIndex++;
        }
    }

    // Taylor series in 8.24 fixed point, result in 16.16
    private static int sine(long angle) {
        // Sums x - x^3/3! + x^5/5! - ... with powers 3 to 11 and alternating signs. pow keeps the
        // 8.24 scale, factorial is an exact integer, and the final >>8 turns 8.24 into 16.16.
        termPower = 3L;
        termSign = -1L;
        seriesSum = angle;
        termIndex = 0;
        while (termIndex < seriesTerms) {
            seriesSum += termSign * (pow(angle, termPower) / factorial(termPower));
            termPower += 2L;
            termSign *= -1L;
            termIndex++;
        }
        return (int) (seriesSum >> 8);
    }

    /**
     * Starts at 16777215, one unit below 1.0 in 8.24, then subtracts x^2/2!, adds x^4/4!, and so
     * on up to x^10/10!.
     */
    private static int cosine(long angle) {
        termPower = 2L;
        termSign = -1L;
        seriesSum = 16777215L;
        termIndex = 0;
        while (termIndex < seriesTerms) {
            seriesSum += termSign * (pow(angle, termPower) / factorial(termPower));
            termPower += 2L;
            termSign *= -1L;
            termIndex++;
        }
        return (int) (seriesSum >> 8);
    }

    /**
     * Multiplies value, value-1, and so on, value times: factorial(5) = 120, and factorial(11) =
     * 39916800 fits easily in a long.
     */
    private static long factorial(long value) {
        factorialBase = value;
        product = 1L;
        loopCounter = 0;
        while (loopCounter < value) {
            product *= factorialBase;
            factorialBase -= 1L;
            loopCounter++;
        }
        return product;
    }

    /**
     * Raises an 8.24 number to a whole power, rescaling after each multiply: pow(0.5, 2) =
     * 8388608*8388608>>24 = 4194304, which is 0.25. An exponent of 1 or less returns base.
     */
    private static long pow(long base, long exponent) {
        product = base;
        if (exponent > 1L) {
            loopCounter = 1;
            while (loopCounter < exponent) {
                product = product * base >> 24;
                loopCounter++;
            }
        }
        return product;
    }

    // Places a dust particle just outside the visible area
    public final void spawnDust(int slot) {
        // About half the time, the particle goes just above or below the view (above when the
        // second draw exceeds 75). Otherwise it goes 16 pixels beyond the left or right of the
        // target point at a random height. Positions are stored in 16.16.
        if (NovusCanvas.randomInt(100) > 50) {
            if (NovusCanvas.randomInt(100) > 75) {
                dust[slot][1] = NovusCanvas.assetLoader.getCameraY() - 16 << 16;
                dust[slot][0] = NovusCanvas.assetLoader.getCameraX() + (NovusCanvas.randomInt(screenWidth + 32) - 16) << 16;
            } else {
                dust[slot][1] = NovusCanvas.assetLoader.getCameraY() + screenHeight + 16 << 16;
                dust[slot][0] = NovusCanvas.assetLoader.getCameraX() + (NovusCanvas.randomInt(screenWidth + 32) - 16) << 16;
            }
        } else {
            if (NovusCanvas.randomInt(100) > 50) {
                dust[slot][0] = NovusCanvas.assetLoader.getTargetX() + (screenWidth >> 1) + 16 << 16;
            } else {
                dust[slot][0] = NovusCanvas.assetLoader.getTargetX() - (screenWidth >> 1) - 16 << 16;
            }
            dust[slot][1] = NovusCanvas.assetLoader.getCameraY() + NovusCanvas.randomInt(screenHeight) << 16;
        }
        // The first off-screen check comes after 2 ticks, and [7] starts at a random phase.
        dust[slot][6] = 2;
        dust[slot][7] = NovusCanvas.randomInt(16);
        // The drift follows the wind, scaled by the slot's group: wind -60 in group 0 gives
        // -60*21845>>4 = -81919, about -1.25 pixels per tick. The fall speed (3..5)*speed/2 is
        // 32767, about 0.5 pixels, for 3 in group 0.
        dust[slot][2] = NovusCanvas.gameScene.getWind() * DUST_SPEEDS[slot >> 2] >> 4;
        dust[slot][3] = (3 + NovusCanvas.randomInt(3)) * DUST_SPEEDS[slot >> 2] >> 1;
    }

    /**
     * Respawns all 16 particles around the current view.
     */
    public final void resetDust() {
        dustIndex = 0;
        while (dustIndex < dust.length) {
            spawnDust(dustIndex);
            dustIndex++;
        }
    }

    /**
     * Moves each particle by its velocity, recomputing the drift from the current wind every tick.
     * Every 8 to 15 ticks, a particle no longer within 16 pixels of the view is respawned.
     */
    public final void updateDust() {
        dustIndex = 0;
        while (dustIndex < dust.length) {
            dust[dustIndex][6]--;
            dust[dustIndex][2] = NovusCanvas.gameScene.getWind() * DUST_SPEEDS[dustIndex >> 2] >> 4;
            if (dust[dustIndex][6] < 0) {
                if (!NovusCanvas.assetLoader.isNearView(dust[dustIndex][0] >> 16, dust[dustIndex][1] >> 16, 16)) {
                    spawnDust(dustIndex);
                }
                dust[dustIndex][6] = 8 + NovusCanvas.randomInt(8);
            }
            dust[dustIndex][0] += dust[dustIndex][2];
            dust[dustIndex][1] += dust[dustIndex][3];
            dustIndex++;
        }
    }

    // Far half of the dust, hidden behind terrain
    public final void drawBackDust(Graphics graphics) {
        // Slots 0..7 are skipped wherever isTerrain reports terrain at their position, so terrain
        // shows in front of them.
        try {
            graphics.setClip(0, 0, 128, 160);
            dustIndex = 0;
            while (dustIndex < dust.length >> 1) {
                if (!NovusCanvas.inputState.isTerrain(dust[dustIndex][0] >> 16, dust[dustIndex][1] >> 16)) {
                    NovusCanvas.assetLoader.drawCircle(dust[dustIndex][0] >> 16, dust[dustIndex][1] >> 16, DUST_SIZES[dustIndex >> 2], dustColor);
                }
                dust[dustIndex][7] = dust[dustIndex][7] + 1 & 0xf;
                dustIndex++;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the back half first, then slots 8..15 unconditionally, so the larger particles always
     * show in front.
     */
    public final void drawDust(Graphics graphics) {
        try {
            graphics.setClip(0, 0, 128, 160);
            drawBackDust(graphics);
            dustIndex = dust.length >> 1;
            while (dustIndex < dust.length) {
                NovusCanvas.assetLoader.drawCircle(dust[dustIndex][0] >> 16, dust[dustIndex][1] >> 16, DUST_SIZES[dustIndex >> 2], dustColor);
                dust[dustIndex][7] = dust[dustIndex][7] + 1 & 0xf;
                dustIndex++;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
