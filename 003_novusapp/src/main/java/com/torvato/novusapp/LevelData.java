/*
 * Runs the game's front end: a first-run language and sound prompt, a set of numbered menu
 * screens, a planet map on which a ship flies between levels, and saving of progress to a record
 * store. update and paintLanguageSelect run until the prompt is answered; after that tick advances
 * the current screen once per frame and render draws it, both switching on the screen id, and
 * setScreen is the usual way to change that id. Menu rows come from menuItems and slide using
 * offsets in 1/256 pixel, while planetTable coordinates and the ship position are in 1/16 pixel.
 * Progress sits in static fields that saveGame packs into a 512-byte buffer, which writeRecord
 * stores as one record and loadGame reads back.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Menu and map state lives in instance fields. Save data, option levels and a few flags are
 * static, so other classes and the static save methods can reach them without an instance.
 */
public final class LevelData {

	/**
	 * When true, tick and render hand over to SplashScreen on every screen except 24. Main-menu
	 * row 5 sets it when gameLinkEnabled is true.
	 */
	public static boolean showOverlay = false;
    /**
     * Read once in initMenu from the GameLinkEnabled application property. It decides whether the
     * main menu gets the extra row with text 142.
     */
    public static boolean gameLinkEnabled;

    /**
     * Row index is the screen id and the values are text ids passed to textRenderer. A row of
     * {-1} marks a screen with no selectable list. Row 0 stays null until initMenu fills it in.
     */
    private int[][] menuItems = new int[][]{
        null,
        {26},
        {26},
        {28, 29, 33},
        {38, 39},
        {-1}, {107},
        {126, 127},
        {35, 24, 22, 36},
        {35, 37, 24, 22, 36},
        {104, 105},
        {-1}, {-1}, {-1}, { 6}, {-1}, {-1}, {-1}, 
        {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, { 104}, {-1}, {-1}, {-1},
    };

	/**
	 * topMargin shifts the centred list down. menuTop is recomputed on every screen change as
	 * (topMargin + canvasHeight - rows * 14) >> 1; + and - bind tighter than >>, so the halving
	 * applies to the whole sum. With a 160-pixel canvas and six rows: (24 + 160 - 84) >> 1 = 50.
	 */
	private int topMargin = 24;
    private int menuTop = 10;
    
    private int menuXShift;
    /**
     * Per-row vertical offset and velocity for the slide animation, in 1/256 pixel (drawn as value
     * >> 8). The ten slots cover the longest list in menuItems, which has seven rows.
     */
    private int[] itemOffsets = new int[10];
    private int[] itemVelocities = new int[10];
    /**
     * Set to 56 in initMenu. Row i gains slideAccel * (10 - i) of velocity per tick, so the top
     * row speeds up fastest and lower rows trail behind.
     */
    private int slideAccel;
    private boolean sliding;
    /**
     * Target screen and step of a slide: in phase 0 the rows fall off the bottom of the screen,
     * and in phase 1 the rows of nextScreen drop back into place.
     */
    private int nextScreen;
    private int slidePhase;
    /**
     * Loop counters kept as fields. Each loop sets them at its start, so nothing carries over
     * between calls.
     */
    private int drawIndex;
    private int loopIndex;
    
    /**
     * 18x18 frames serve both as the soft-key icons and, through frames 0 and 1, as the sound
     * on/off marks on screens 1 and 2.
     */
    private Sprite softKeyIcons;
    private Sprite planetSprite;
    private Sprite moonSprite;
    private Sprite boomSprite;
    private Sprite nukeSprite;
    private Sprite ringSprite;
    private Sprite ufoSprite;
    /**
     * Static and shared. Every use in this class sets the reference pixel and transform again
     * before painting, so the last caller's settings never leak into a draw here.
     */
    public static Sprite arrowSprite;
    private Sprite speakerSprite;
    
    /**
     * Index into languageNames, kept in 0..4 by the wrapping in update. render checks for value 1
     * to draw text 137 through the SpriteList banner instead of drawing it directly.
     */
    public static int languageIndex = 0;

    /**
     * Step of the first-run prompt: 0 chooses the language, 1 asks whether sound is on.
     */
    private int phase = 0;

    /**
     * update calls initMenu on its first call only.
     */
    boolean needsInit = true;

    /**
     * Row pitch of the language list, one seventh of the canvas height, so the five names fill
     * rows 1 to 5.
     */
    int lineHeight;

    /**
     * Order matches languageIndex values 0 to 4.
     */
    private final String[] languageNames = new String[]{"English", "Français", "Italiano", "Deutsch", "Español"};
    /**
     * Set when screen 23 is confirmed and cleared at the start of the next tick, so other code
     * sees it for at most one tick.
     */
    public boolean returnToMenu = false;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Assigned only by setScreen, and only when the target is 1, 2, 20 or 23. Cancel on those
     * screens returns here.
     */
    private int previousScreen;
    private int screen;
    private int cursor;
    /**
     * NovusCanvas.state as it was when openMenu or openPauseMenu ran. Resume and cancel on screens
     * 8 and 9 restore it.
     */
    private int savedScreenMode;
    /**
     * Orientation given back to gameScene whenever control returns to state 2. Row 1 of screens 1
     * and 2 toggles it between 0 and 1.
     */
    private int viewMode;
    
    /**
     * True from setScreen(14) or setScreen(15) until the polled loader reports done.
     */
    boolean loading;
    /**
     * True after a level is entered from the planet map; false for a level started from screen 13.
     * openMenu uses it to choose screen 9 or 8, and openMainMenu uses it to decide whether to
     * return to the map.
     */
    private boolean levelActive;

    /**
     * Ticks spent on a loading screen. The progress bar widens by 4 pixels per tick.
     */
    int waitTimer;

    /**
     * Screen to restore when screen 24 is confirmed.
     */
    int returnScreen;
    /**
     * Counts consecutive ticks in which the music's media time reads 0; the music is restarted
     * once the count passes 50.
     */
    int mediaWaitTimer;
    
    //<editor-fold defaultstate="collapsed" desc="Game-Link stuff">
    int linkX;
    /**
     * Set in readGameLink. linkX to linkHeight are the SpriteList box in pixels; linkSpacing is
     * the vertical gap between the two centred lines in paintLinkButtons.
     */
    int linkY;
    int linkWidth;
    int linkHeight;
    int linkSpacing;
	//</editor-fold>

    private static int renderIndex;
    
    //<editor-fold defaultstate="collapsed" desc="Options Stuff">
    public static int[] optionLevels = new int[]{1, 1, 1, 1};
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Worms stuff">
    // Each planet: {frame, decoration flags (1 = moon, 2 = ring), level id, x, y},
    // followed by the planets reachable from it (-1: none).
    private int[][][] planetTable = {
        {
            {	0,
                2,
                1,
                0,
                0
            },
            {
                1,
                2,
            },
        },
        {
            {	3,
                0,
                2,
                1024,
                -332
            },
            {
                3,
                4,
            },
        },
        {
            {	1,
                0,
                3,
                1024,
                332
            },
            {
                4,
                5,
            },
        },
        {
            {	1,
                2,
                4,
                2048,
                -664
            },
            {
                6,
            },
        },
        {
            {	0,
                0,
                5,
                2048,
                0
            },
            {
                6,
                7,
            },
        },
        {
            {	2,
                0,
                6,
                2048,
                664
            },
            {
                7,
            },
        },
        {
            {	3,
                2,
                7,
                3072,
                -332
            },
            {
                8,
                9,
            },
        },
        {
            {	2,
                0,
                8,
                3072,
                332
            },
            {
                9,
                10,
            },
        },
        {
            {	0,
                2,
                9,
                4096,
                -664
            },
            {
                11,
            },
        },
        {
            {	3,
                0,
                10,
                4096,
                0
            },
            {
                11,
            },
        },
        {
            {	1,
                0,
                11,
                4096,
                664
            },
            {
                11,
            },
        },
        {
            {	4,
                0,
                12,
                5120,
                0
            },
            {
                -1,
            },
        },};
    /**
     * Screen position of the map origin. mapX = canvasWidth / 4 - scrollX, clamped to -380..80;
     * mapY is the vertical centre. Planet and ship coordinates, divided by 16, are added to these.
     */
    int mapX;
    int mapY;
    /**
     * Pan speed driven by keys 4 and 6, within +-maxSpeed. It is subtracted from scrollX on each
     * hover tick, and drawLevel zeroes it when the map hits a clamp.
     */
    int scrollVelocity;
    int maxSpeed;
    /**
     * Loop counters for drawLevel.
     */
    int planetIndex;
    int outerIndex;
    int innerIndex;
    /**
     * 0 waits for the next effect, 1 plays the boom, 2 plays the nuke. effectTime holds the
     * millisecond time of the last step; it starts at 0, so the first effect spawns on the first
     * map tick.
     */
    int effectState = 0;
    long effectTime;
    /**
     * Pixel offset of the effect from the centre of the planet. Nukes are pushed at least 8 pixels
     * out on each axis.
     */
    int effectDx;
    int effectDy;

    /**
     * Planet on which effects are drawn: the chosen destination while a path can be picked,
     * otherwise the ship's planet.
     */
    int selectedPlanetIndex;
    /**
     * battleActive is set when a flight passes its midpoint. stageChosen becomes true after the
     * first confirm picks a stage, and the second confirm starts it.
     */
    boolean battleActive = false;
    boolean stageChosen = false;
    /**
     * Row of planetTable where the ship is. This is separate from LevelController.currentLevel,
     * which receives a planet's frame when its level is entered.
     */
    public static int currentLevel = 0;
    /**
     * Level passed to startLevel: column 2 of the entered planet, or 13 when started from screen
     * 13.
     */
    private static int levelId;
    private static int savedLevelValue;
    private static boolean pathMode; // True while a path can be chosen
    private static int pathIndex; // Index of the selected path
    /**
     * While true, updateLevel only waits for a confirm to clear it, and drawLevel shows the
     * SpriteList banner.
     */
    boolean launchPending = false;
    boolean flying = false; // True while the ship flies along the chosen path
    boolean midpointReached = false; // Set once the ship passes the middle of its path
    // Path Starting position
    int startX;
    int startY;
    // Current position of ship
    int posX;
    int posY;
    // Destination coordinates
    int targetX;
    int targetY;
    /**
     * Nominal flight length. The step is truncated by integer division, so the real flight can
     * take a few more ticks (see updateLevel).
     */
    int flightSteps; // How many updates it takes to fly to planet
    int stepX; // movement per update during the flight
    int stepY;
    /**
     * Hover velocity in 1/16 pixel per tick. Arrival sets velX to maxVel so the ship keeps moving
     * right into the hover.
     */
    int velX; // velocity of the hovering ship
    int velY;
    /**
     * Both are set on every hover tick, to 0x30 and 0xc0.
     */
    int accel;
    int maxVel;
    // Variables for Travel Screen:
    int scrollX; // Horizontal scrolling.
    int scrollVelX; // Horizontal scrolling's velocity
    /**
     * Hover turns it off once the ship is more than 128 units (8 px) right of its target, and back
     * on more than 128 units left of it; flight always sets it.
     */
    boolean facingRight = true; // If true the UFO is drawn above the planets.
    /**
     * Seven vertical offsets for each path line. The first three are drawn in the path colour and
     * the rest in black, giving a 3-pixel coloured line edged in black.
     */
    int[] waveOffsets = new int[]{0, -1, 1, -2, 2, -3, 3};
    int waveIndex;
    //</editor-fold>
    
    private int cooldown;

    //<editor-fold defaultstate="collapsed" desc="Save Data">
    public static boolean musicOn;
    public static boolean sfxOn;

    /**
     * Holds the whole save record. Layout: byte 0 is the valid flag 1; bytes 1-4 currentLevel; 5-8
     * levelId; 9-12 savedLevelValue; 13 pathMode; 14-17 pathIndex; 18 musicOn; 19 sfxOn; then 4
     * bytes per entry of LevelController.levelStars from byte 20.
     */
    private static byte[] saveBuffer = new byte[512];
    private static int saveOffset;
    private static RecordStore saveStore;

    /**
     * Scratch values for writeInt and readInt.
     */
    private static byte tempByte;
    private static int byte0;
    private static int byte1;
    private static int byte2;
    private static int byte3;
    //</editor-fold>

    public LevelData() {
        // Each strip image is cut into cells of the given size. If any image load throws, the
        // sprites after it in this block stay null.
        try {
            // Load misc graphics:
            softKeyIcons = new Sprite(Image.createImage("/menu_softkeyicons.png"), 18, 18);
            speakerSprite = new Sprite(Image.createImage("/speaker.png"));
            
            // Load Worms graphics:
            planetSprite = new Sprite(Image.createImage("/menu_planets.png"), 38, 38);
            // The reference pixel sits at the frame centre, so setRefPixelPosition places planets
            // by their centres.
            planetSprite.defineReferencePixel(planetSprite.getWidth() >> 1, planetSprite.getHeight() >> 1);
            moonSprite = new Sprite(Image.createImage("/menu_moon.png"), 12, 12);
            boomSprite = new Sprite(Image.createImage("/menu_boom.png"), 8, 8);
            nukeSprite = new Sprite(Image.createImage("/menu_nuke.png"), 21, 21);
            ringSprite = new Sprite(Image.createImage("/menu_ring.png"), 31, 15);
            ufoSprite = new Sprite(Image.createImage("/menu_ufo.png"), 20, 16);
            arrowSprite = new Sprite(Image.createImage("/menu_arrow.png"), 12, 16);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Runs on the first update call. It builds the main-menu rows once, caches the canvas size,
     * starts at screen 0, then restores saved progress or resets it.
     */
    private void initMenu() {
        if (menuItems[0] == null) {
			try {
				// getAppProperty returns null when the property is absent; the equals call then
				// throws and the catch sets the flag to false.
				gameLinkEnabled = NovusMidlet.midlet.getAppProperty("GameLinkEnabled").equals("true");
			} catch (Exception e) {
				gameLinkEnabled = false;
			}
			// With the link there are seven rows, where cursor 5 opens the overlay and cursor 6
			// goes to screen 19. Without it there are six rows, and cursor 5 goes to screen 19.
			if (gameLinkEnabled) menuItems[0] = new int[]{20, 21, 22, 23, 24, 142, 25};
			else menuItems[0] = new int[]{20, 21, 22, 23, 24, 25};
        }
        canvasWidth = NovusMidlet.gameCanvas.getWidth();
        canvasHeight = NovusMidlet.gameCanvas.getHeight();

        screen = 0;
        cursor = 0;
        viewMode = GameScreen.orientation;

        slideAccel = 56;
        // Same centring as every other screen change; see topMargin.
        menuTop = topMargin + canvasHeight - menuItems[screen].length * 14 >> 1;
        
        // Use the saved game if there is one, else start fresh
        if(LevelData.loadGame()) return;
        
        resetGame();
    }

    /**
     * Drives the first-run prompt and returns true once the sound question is answered; the caller
     * keeps calling it while it returns false.
     */
    public final boolean update() {
        if (needsInit) {
            initMenu();
            needsInit = false;
        }

        switch (phase) {
            case 0:
                if (NovusCanvas.key2Held) {
                    NovusCanvas.key2Held = false;
                    // Keys 2 and 8 move through the five languages and wrap: going up from 0 gives
                    // 4, going down from 4 gives 0.
                    if (--languageIndex < 0) {
                        languageIndex = 4;
                    }
                } else if (NovusCanvas.key8Held) {
                    NovusCanvas.key8Held = false;
                    if (++languageIndex > 4) {
                        languageIndex = 0;
                    }
                }
                // Key 5 is tested first; when it is not held, consumeConfirm is checked instead.
                if (NovusCanvas.key5Held || NovusCanvas.consumeConfirm()) {
                    NovusCanvas.key5Held = false;
                    phase = 1;
                }
                break;
            case 1:
                // Confirm turns music and effects on together and cancel turns both off; there is
                // no separate effects choice.
                if (NovusCanvas.consumeConfirm()) {
                    musicOn = true;
                    sfxOn = true;
                    return true;
                } else if (NovusCanvas.consumeCancel()) {
                    musicOn = false;
                    sfxOn = false;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Clears to black, then draws either the language list or the centred speaker for the sound
     * question.
     */
    public final void paintLanguageSelect(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            lineHeight = canvasHeight / 7;
            switch (phase) {
                case 0:
                    // Name i sits at lineHeight * (i + 1). On a 140-pixel canvas lineHeight is 20,
                    // so the names fall at y 20, 40, 60, 80 and 100, with the selected one in the
                    // bright colour.
                    for (int i = 0; i < 5; i++) {
                        if (i == languageIndex) {
                            g.setColor(0xBBBBFF);
                        } else {
                            g.setColor(0x444466);
                        }
                        if (i == languageIndex) {
                            g.setColor(0xBBBBFF);
                        } else {
                            g.setColor(0x444466);
                        }
                        g.drawString(languageNames[i], canvasWidth >> 1, lineHeight + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
                    }
                    // Only the right icon is drawn, because confirm is the only way forward here.
                    drawSoftKeys(g, -1, 0);
                    break;
                case 1:
                    // Centres the speaker by subtracting half its size from the canvas centre.
                    speakerSprite.setPosition((canvasWidth >> 1) - (speakerSprite.getWidth() >> 1),
                            (canvasHeight >> 1) - (speakerSprite.getHeight() >> 1));
                    speakerSprite.paint(g);
                    drawSoftKeys(g, 1, 0);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens an in-game menu on top of the current state, saving that state so Resume can restore
     * it.
     */
    public final void openMenu(boolean isGameMenu) {
        savedScreenMode = NovusCanvas.state;
        
        NovusCanvas.state = 1;
        NovusCanvas.gameScene.setOrientation(0);
        
        // Screen 9 only when the caller asks for the game menu and the level came from the planet
        // map; otherwise screen 8.
        if(isGameMenu && levelActive) screen = 9;
        else screen = 8;
        cursor = 0;
        
        // Zeroes the slide offsets so the rows draw in place at once.
        for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
            itemVelocities[loopIndex] = 0;
            itemOffsets[loopIndex] = 0;
        }
        menuTop = topMargin + canvasHeight - menuItems[screen].length * 14 >> 1;
        sliding = false;
        
        // If the canvas was hidden, screen 24 is shown first with the target kept in returnScreen;
        // music starts only when screen 24 is confirmed.
        if (NovusCanvas.hidden) {
            returnScreen = screen;
            setScreen(24);
            NovusCanvas.hidden = false;
            return;
        }
        NovusCanvas.playMusic();
    }
    
    /**
     * Returns to the menus without saving NovusCanvas.state, so it leaves the in-game state rather
     * than pausing it.
     */
    public final void openMainMenu(boolean isGameMenu) {
        NovusCanvas.state = 1;
        NovusCanvas.gameScene.setOrientation(0);
        
        if(isGameMenu && levelActive) {
            screen = 11;
            // checkSaveState applies the level result to pathMode and pathIndex before writeRecord
            // saves them, so a win is stored with the path choice open.
            checkSaveState();
            writeRecord();
        } else {
            screen = 0;
        }
        cursor = 0;
        
        for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
            itemVelocities[loopIndex] = 0;
            itemOffsets[loopIndex] = 0;
        }
        menuTop = topMargin + canvasHeight - menuItems[screen].length * 14 >> 1;
        sliding = false;
        NovusCanvas.playMusic();
    }
    
    /**
     * Like openMenu, but a game caller goes straight to the planet map (screen 11) and saves
     * first; other callers get screen 7.
     */
    public final void openPauseMenu(boolean isGameMenu) {
        savedScreenMode = NovusCanvas.state;
        
        NovusCanvas.state = 1;
        NovusCanvas.gameScene.setOrientation(0);
        
        if(isGameMenu) {
            screen = 11;
            writeRecord();
        }
        else screen = 7;
        cursor = 0;
        
        for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
            itemVelocities[loopIndex] = 0;
            itemOffsets[loopIndex] = 0;
        }
        menuTop = topMargin + canvasHeight - menuItems[screen].length * 14 >> 1;
        sliding = false;
        NovusCanvas.playMusic();
    }
    
    /**
     * Fixes the link box in pixels and reads the Game-Link property into appName. getAppProperty
     * gives null when the property is absent, which hides the link button.
     */
    public final void readGameLink() {
        linkX = 2;
        linkY = 12;
        linkWidth = 124;
        linkHeight = 136;
        linkSpacing = 16;
        try {
            NovusCanvas.appName = NovusMidlet.midlet.getAppProperty("Game-Link");
        } catch (Exception e) {
            NovusCanvas.appName = null;
        }
    }
    
    /**
     * Handles input for the link screen. With a confirmation pending, confirm opens appName and
     * stops the app, while cancel dismisses it. Otherwise, on the intro the left key starts the
     * demo, and elsewhere the left key quits. In both cases the right key asks for confirmation
     * when appName is set.
     */
    public final void handleGameLink(boolean isIntro) {
        if(NovusCanvas.resumePending) { 
            if (NovusCanvas.consumeConfirm()) {
                if (NovusCanvas.appName != null) { 
                    try {
                        // platformRequest hands the address to the platform; running is cleared
                        // afterwards even if the request throws.
                        NovusMidlet.midlet.platformRequest(NovusCanvas.appName);
                    } catch (Exception e) {
                    }
                    NovusCanvas.running = false;
                }
            } else if (NovusCanvas.consumeCancel()) {
                NovusCanvas.resumePending = false;
            }   
        } else if(isIntro) {
            if (NovusCanvas.consumeLeftPress()) {
                // Recording the start time and setting demoActive ends the intro, since tick and
                // render show these buttons only while demoActive is false.
                NovusCanvas.startTime = System.currentTimeMillis();
                NovusCanvas.demoActive = true;
            } else if (NovusCanvas.consumeRightPress() && NovusCanvas.appName != null) {
                // Builds a one-entry SpriteList in the link box. paintLinkButtons draws it while
                // resumePending is set.
                SpriteList.setLayout(linkX, linkY, linkWidth, linkHeight);
                SpriteList.addEntry(143, 0);
                NovusCanvas.resumePending = true;
            }
        } else {
            if (NovusCanvas.consumeLeftPress()) NovusCanvas.running = false;
            else if (NovusCanvas.consumeRightPress() && NovusCanvas.appName != null) {
                SpriteList.setLayout(linkX, linkY, linkWidth, linkHeight);
                SpriteList.addEntry(143, 0);
                NovusCanvas.resumePending = true;
            }
        }
    }
    
    /**
     * Draws the link screen. Outside the intro it resets the orientation and clears first, because
     * the caller has not drawn a background.
     */
    public final void paintLinkButtons(Graphics g, boolean isIntro) { 
        if(!isIntro) {
            NovusCanvas.gameScene.setOrientation(0);
            clearScreen(g);
        }
        if(NovusCanvas.resumePending) {
            SpriteList.drawAll(g);
            drawSoftKeys(g, 2, 0);
        }
        else {
            // The positions are fixed pixel values (centre x 64, bottom y 158) and do not depend
            // on the canvas size.
            NovusCanvas.textRenderer.drawAligned(g, 152, 64, 80, Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexTwo);
            if(NovusCanvas.appName != null)
                NovusCanvas.textRenderer.drawAligned(g, 153, 2, 158, Graphics.LEFT | Graphics.BOTTOM, NovusCanvas.indexFour);
            if(isIntro) {
                NovusCanvas.textRenderer.drawAligned(g, 154, 64, 80 + linkSpacing, Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexTwo);
                NovusCanvas.textRenderer.drawAligned(g, 156, 126, 158, Graphics.RIGHT | Graphics.BOTTOM, NovusCanvas.indexFour);
            } else {
                NovusCanvas.textRenderer.drawAligned(g, 155, 64, 80 + linkSpacing, Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexTwo);
                NovusCanvas.textRenderer.drawAligned(g, 157, 126, 158, Graphics.RIGHT | Graphics.BOTTOM, NovusCanvas.indexFour);
            }
        }
	}

    /**
     * One menu frame, in order: clear returnToMenu, divert to screen 24 if hidden, keep the music
     * going, let the overlay or intro take over, run any slide, poll loading screens, then hand
     * the map to updateLevel or input to handleInput.
     */
    public final void tick() {
        if(returnToMenu) returnToMenu = false;
        
        // Skipped while sliding, so a half-finished slide is not interrupted.
        if(NovusCanvas.hidden && screen != 24 && !sliding) {
            returnScreen = screen;
            setScreen(24);
            NovusCanvas.hidden = false;
        }
        if(musicOn && screen != 24) {
            // A media time stuck at 0 for more than 50 ticks restarts the music; any other reading
            // resets the count.
            if(NovusCanvas.music.getMediaTime() == 0) {
                ++mediaWaitTimer;
                if(mediaWaitTimer > 50)
                    NovusCanvas.playMusic();
            } else mediaWaitTimer = 0;
        }
        
        if(showOverlay && screen != 24) {
			SplashScreen.launchLink();
			return;
        } else if(NovusCanvas.demoEnabled && !NovusCanvas.demoActive && screen != 24) {
            handleGameLink(true);
            return;
        }
        
        // Phase 0 returns early, so no input is read while the rows fall away. Phase 1 falls
        // through, and input works while the new rows settle.
        if (sliding) {
            switch (slidePhase) {
                case 0:
                    boolean itemsOut = false;
                    for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
                        // With velocities starting at 0, row 0 gains 560 per tick, so after t
                        // ticks its offset is 560 * t(t + 1) / 2 in 1/256 pixel. On a 160-pixel
                        // canvas it passes the bottom at t = 12 (about 170 px).
                        itemVelocities[loopIndex] += slideAccel * (10 - loopIndex);
                        itemOffsets[loopIndex] += itemVelocities[loopIndex];
                        if (loopIndex == 0 && itemOffsets[loopIndex] >> 8 > canvasHeight) {
                            itemsOut = true;
                        }
                    }
                    if (itemsOut) {
                        for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
                            // Mirrors each offset above the top and adds i * 5 + randomInt(40)
                            // more pixels, so the new rows fall in from staggered heights.
                            itemOffsets[loopIndex] = -(itemOffsets[loopIndex] + ((loopIndex * 5) + NovusCanvas.randomInt(40) << 8));
                        }
                        // The screen changes here directly, not through setScreen, so
                        // previousScreen and the loading flags are not touched.
                        screen = nextScreen;
                        cursor = 0;
                        menuTop = topMargin + canvasHeight - menuItems[screen].length * 14 >> 1;
                        slidePhase = 1;
                    }
                    return;
                case 1:
                    for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
                        itemVelocities[loopIndex] += slideAccel * (10 - loopIndex);
                        itemOffsets[loopIndex] += itemVelocities[loopIndex];
                        if (itemOffsets[loopIndex] > 0) {
                            itemOffsets[loopIndex] = 0;
                            // Hitting the resting place reverses the velocity and keeps a quarter
                            // of it, for example 2000 becomes -500, so each row bounces lower each
                            // time.
                            itemVelocities[loopIndex] = -(itemVelocities[loopIndex] >> 2);
                        }
                    }
                    boolean doneSliding = true;
                    for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
                        // The slide ends once every row moves at most 128 units (half a pixel) per
                        // tick; offsets are then snapped to 0.
                        if (Math.abs(itemVelocities[loopIndex]) > 128) {
                            doneSliding = false;
                        }
                    }
                    if (doneSliding) {
                        for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
                            itemVelocities[loopIndex] = 0;
                            itemOffsets[loopIndex] = 0;
                        }
                        sliding = false;
                    }
            }
        } else {
            switch (screen) {
                case 14: // Stays until gameScene.loadQuickGame() returns true,
                    // ... then continues to the main menu.
                    returnToMenu = false;
                    // Loading is polled once per tick until loadQuickGame reports done. waitTimer
                    // counts ticks for the progress bar.
                    if(loading) {
                        if(NovusCanvas.gameScene.loadQuickGame()) {
                            loading = false;
                        }
                        waitTimer++;
                    } else {
                        // Load finished: switch to game state 2 with the saved orientation, and
                        // reset the menu to screen 0 so it opens at the top next time.
                        NovusCanvas.state = 2;
                        NovusCanvas.gameScene.setOrientation(viewMode);
                        screen = 0;
                        cursor = 0;
                        loopIndex = 0;
                        while (loopIndex < menuItems[screen].length) {
                            itemVelocities[loopIndex] = 0;
                            itemOffsets[loopIndex] = 0;
                            loopIndex++;
                        }
                        NovusCanvas.stopMusic();
                    }
                    break;
                case 15:
                    returnToMenu = false;
                    if(loading) {
                        // startLevel(levelId, true) is polled once per tick until it reports done.
                        // Then one call with false follows, and screen 17 is shown.
                        if(NovusCanvas.levelController.startLevel(levelId, true)) {
                            loading = false;
                        }
                        waitTimer++;
                    } else {
                        NovusCanvas.levelController.startLevel(levelId, false);
                        gotoScreen(17);
                    }
                    break;
                case 25:
                    // Waits for the chosen stage to report ready before switching to state 3;
                    // until then the progress bar keeps growing.
                    if (NovusCanvas.stages[NovusCanvas.stageIndex].isReady()) {
                        NovusCanvas.state = 3;
                        NovusCanvas.gameScene.setOrientation(0);
                    } else {
                        waitTimer++;
                    }
                    break;
            }
        }
        
        // The planet map takes its input in updateLevel, so handleInput never runs for screen 11
        // from here.
        if(screen == 11) {
            updateLevel();
            return;
        }
        handleInput();
    }

    /**
     * Reads keys for the current screen: first navigation within the screen, then a confirm or
     * cancel that acts on the cursor row. Each key flag it acts on is cleared, so one press acts
     * once.
     */
    public final void handleInput() {
        // Counts down the sound-toggle lockout by one per tick.
        if (cooldown > 0) cooldown--;
        
        switch (screen) {
            case 5 :
                SpriteList.update();
                break;
            case 12 :
                if (NovusCanvas.key2Held) {
                    NovusCanvas.key2Held = false;
                    // The cursor wraps over the four option rows, while each value is clamped to
                    // 0..2 rather than wrapped.
                    if (--cursor < 0) cursor = optionLevels.length - 1;
                } else if (NovusCanvas.key8Held) {
                    NovusCanvas.key8Held = false;
                    if (++cursor >= optionLevels.length) cursor = 0;
                }
                if (NovusCanvas.key4Held) {
                    NovusCanvas.key4Held = false;
                    if (optionLevels[cursor] != 0) optionLevels[cursor]--;
                } else if (NovusCanvas.key6Held) {
                    NovusCanvas.key6Held = false;
                    if (optionLevels[cursor] != 2) optionLevels[cursor]++;
                }
                break;
            case 13 :
                // Planet selector
                if (NovusCanvas.key4Held) {
                    NovusCanvas.key4Held = false;
                    // Wraps through 0..4, matching the five planet frames drawn on screen 13.
                    if (--LevelController.currentLevel < 0) LevelController.currentLevel = 4;
                } else if (NovusCanvas.key6Held) {
                    NovusCanvas.key6Held = false;
                    if (++LevelController.currentLevel > 4) LevelController.currentLevel = 0;
                }
                break;
            case 18 :
                SpriteList.update();
                break;
            case 19 :
            case 23 :
                SpriteList.update();
                break;
            case 20 :
                // While sliding, the banner is rebuilt every tick so that it follows the moving
                // offset of row 0.
                if(sliding) {
                    showBanner();
                    SpriteList.addEntry(124, 0);
                    NovusCanvas.levelController.drawnIndex = -1;
                }
                SpriteList.update();
                break;
            case 21 :
                break;
            case 22 :
                SpriteList.update();
                break;
            case 26 :
                SpriteList.update();
                break;
            case 27 :
                SpriteList.update();
                break;
            default :
                // Screens whose row is {-1} have no list; the others wrap the cursor over their
                // rows.
                if (menuItems[screen][0] != -1) { // If not a 'static' screen, then navigate menu
                    if (NovusCanvas.key2Held) {
                        NovusCanvas.key2Held = false;
                        if (--cursor < 0) cursor = menuItems[screen].length - 1;
                    } else if (NovusCanvas.key8Held) {
                        NovusCanvas.key8Held = false;
                        if (++cursor >= menuItems[screen].length) cursor = 0;
                    }
                }
        }

        // Input Handling
        if (NovusCanvas.consumeConfirm() || NovusCanvas.key5Held) {
            // key5Held is cleared whichever of the two triggered, so one press cannot confirm
            // twice.
            NovusCanvas.key5Held = false;
            switch (screen) {
                case 0 : // Main menu
                    // Row 0 goes to screen 3 and row 1 to screen 4; row 2 opens the settings list
                    // (screen 1), and rows 3 and 4 show banners on screens 5 and 20.
                    switch (cursor) {
                        case 0 :
                            gotoScreen(3);
                            break;
                        case 1 :
                            gotoScreen(4);
                            break;
                        case 2 :
                            gotoScreen(1);
                            break;
                        case 3 :
                            // The banner layout must be set before addEntry; drawnIndex is reset
                            // to -1 before the new entry is shown.
                            showBanner();
                            SpriteList.addEntry(131, 0);
                            NovusCanvas.levelController.drawnIndex = -1;
                            setScreen(5);
                            break;
                        case 4 :
                            showBanner();
                            SpriteList.addEntry(124, 0);
                            setScreen(20);
                            NovusCanvas.levelController.drawnIndex = -1;
                            break;
                        case 5 :
                            if(gameLinkEnabled) showOverlay = true;
                            else gotoScreen(19);
                            break;
                        case 6 :
                            gotoScreen(19);
                            break;
                    }
                    break;
                case 1 :
                case 2 :
                    switch (cursor) {
                        case 0 : // Sound
                            // Toggles at most once every 25 ticks, so a held confirm flips the
                            // sound once instead of every tick.
                            if(cooldown == 0) {
								musicOn = !musicOn;
								if (musicOn) NovusCanvas.playMusic();
								else NovusCanvas.stopMusic();
                                cooldown = 25;
                            }
							break; 
                        case 1 : // Level viewing mode
                            // Switching to view mode 1 shows an explanation on screen 27, whose
                            // confirm returns to screen 1; switching back to 0 happens silently.
                            if(viewMode == 0) {
                                viewMode = 1;
                                showBanner();
                                SpriteList.addEntry(138, 0);
                                setScreen(27);
                            }
                            else viewMode = 0;
                            break;
                    }
                    break;
                case 3 :
                    switch (cursor) {
                        case 0 :
                            // Row 0 loads a quick game with mission level 2; screen 4 rows 0 to 3
                            // pick mission levels 1, 7, 6 and 5 before loading the same way.
                            gotoScreen(14);
                            GameScreen.missionLevel = 2;
                            break;
                        case 1 : // Planet map
                            // Prepares the map around the current planet. For currentLevel 3 (x
                            // 2048, y -664): scrollX = 128, posX = 2304 (16 px right of the
                            // planet), and posY = -632 minus randomInt(0x40).
                            scrollX = planetTable[currentLevel][0][3] >> 4;
                            scrollVelX = 0;
                            posX = planetTable[currentLevel][0][3] + 0x100;
                            posY = planetTable[currentLevel][0][4] + 0x20 - NovusCanvas.randomInt(0x40);
                            // Past the first planet, screen 10 first offers to continue (row 0) or
                            // to restart the run through screen 18.
                            if (currentLevel > 0) { // if not the first planet
                                gotoScreen(10);
                            } else {
                                gotoScreen(11);
                                NovusCanvas.levelController.drawnIndex = -1;
                            }
                            break;
                        case 2 :
                            gotoScreen(7);
                            break;
                        case 3 :
                            gotoScreen(12);
                            break;
                    }
                    break;
                case 4 :
                    switch (cursor) {
                        case 0 :
                            GameScreen.missionLevel = 1;
                            break;
                        case 1 :
                            GameScreen.missionLevel = 7;
                            break;
                        case 2 :
                            GameScreen.missionLevel = 6;
                            break;
                        case 3 :
                            GameScreen.missionLevel = 5;
                            break;
                    }
                    gotoScreen(14);
                    break;
                case 6 :
                    switch (cursor) {
                        case 0 :
                            showBanner();
                            SpriteList.addEntry(124, 0);
                            gotoScreen(20);
                            break;
                        case 1 :
                            gotoScreen(21);
                            break;
                    }
                    break;
                case 7 :

                    // The banner is laid out once for both rows; each row then picks the stage and
                    // adds its own text entry.
                    showBanner();
                    switch (cursor) {
                        case 0 :
                            NovusCanvas.stageIndex = 1;
                            SpriteList.addEntry(121, 0);
                            break;
                        case 1 :
                            NovusCanvas.stageIndex = 2;
                            SpriteList.addEntry(120, 0);
                            break;
                    }
                    returnToMenu = false;
                    gotoScreen(22);
                    break;
                case 8 :
                    switch (cursor) {
                        case 0 : // Resume
                            NovusCanvas.hidden = false;
                            // Resume restores the state saved by openMenu and the game
                            // orientation, and stops the menu music.
                            NovusCanvas.state = savedScreenMode;
                            NovusCanvas.gameScene.setOrientation(viewMode);
                            NovusCanvas.stopMusic();
                            break;
                        case 1 :
                            showBanner();
                            SpriteList.addEntry(124, 0);
                            setScreen(20);
                            break;
                        case 2 :
                            // Coming from state 3, the settings open as screen 2 instead of 1;
                            // both share the same handling.
                            if(savedScreenMode == 3) gotoScreen(2);
                            else gotoScreen(1);
                            break;
                        case 3 :
                            gotoScreen(23);
                            break;
                    }
                    break;
                case 9 :
                    switch (cursor) {
                        case 0 : // Resume
                            NovusCanvas.hidden = false;
                            NovusCanvas.state = savedScreenMode;
                            NovusCanvas.gameScene.setOrientation(viewMode);
                            NovusCanvas.stopMusic();
                            break;
                        case 1 :
                            gotoScreen(16);
                            break;
                        case 2 :
                            showBanner();
                            SpriteList.addEntry(124, 0);
                            NovusCanvas.levelController.drawnIndex = -1;
                            setScreen(20);
                            break;
                        case 3 :
                            gotoScreen(1);
                            break;
                        case 4 :
                            gotoScreen(23);
                            break;
                    }
                    break;
                case 10 :
                    switch (cursor) {
                        case 0 :
                            gotoScreen(11);
                            NovusCanvas.levelController.drawnIndex = -1;
                            break;
                        case 1 :
                            showBanner();
                            SpriteList.addEntry(115, 0);
                            gotoScreen(18);
                            break;
                    }
                    break;
                case 12 :
                    // Needs at least two options away from the middle value 1. For example {1, 1,
                    // 1, 1} counts 0 and stays, while {0, 2, 1, 1} counts 2 and moves on.
                    int changes = countChangedOptions();
                    if (changes >= 2) gotoScreen(13);
                    break;
                case 13 :
                    // A level started here uses id 13 and is not a map level, so cancel on screen
                    // 17 returns to screen 13.
                    levelId = 13;
                    levelActive = false;
                    gotoScreen(15);
                    break;
                case 17 :
                    // Enters the game: reset the level controller, save progress, then put the
                    // menu back at screen 0 for its next opening.
                    NovusCanvas.state = 2;
                    NovusCanvas.gameScene.setOrientation(viewMode);
                    NovusCanvas.levelController.reset();
                    writeRecord();
                    screen = 0;
                    cursor = 0;
                    loopIndex = 0;
                    while (loopIndex < menuItems[screen].length) {
                        itemVelocities[loopIndex] = 0;
                        itemOffsets[loopIndex] = 0;
                        loopIndex++;
                    }
                    NovusCanvas.stopMusic();
                    break;
                case 18 :
                    // Restarting the run clears the map progress before the map is shown.
                    resetGame();
                    gotoScreen(11);
                    NovusCanvas.levelController.drawnIndex = -1;
                    break;
                case 19 :
                    // Saves before clearing running, so progress is stored before the app stops.
                    writeRecord();
                    NovusCanvas.running = false;
                    break;
                case 22 :
                    // Stages started from this menu pass false; battles started from the map pass
                    // true.
                    NovusCanvas.stages[NovusCanvas.stageIndex].start(false);
                    if (NovusCanvas.stageIndex == 2) {
                        setScreen(25);
                    } else {
                        NovusCanvas.state = 3;
                        NovusCanvas.gameScene.setOrientation(0);
                    }
                    NovusCanvas.stopMusic();
                    break;
                case 23 :
                    // returnToMenu is set after openMainMenu has run, so it is still true when
                    // this tick ends and is cleared at the start of the next one.
                    returnToMenu = true;
                    NovusCanvas.state = 1;
                    NovusCanvas.levelController.clearWon();
                    openMainMenu(false);
                    break;
                case 24 : // Hidden (Resume)
                    // Restores the screen saved when hiding; it is set directly, so previousScreen
                    // keeps its value.
                    screen = returnScreen;
                    
                    cursor = 0;
                    menuTop = topMargin + canvasHeight - menuItems[screen].length * 14 >> 1;

                    for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
                        itemVelocities[loopIndex] = 0;
                        itemOffsets[loopIndex] = 0;
                    }
                    NovusCanvas.playMusic();
                    break;
                case 26 :
                    setScreen(0);
                    break;
                case 27 :
                    setScreen(1);
                    break;
            }
        }
        else if (NovusCanvas.consumeCancel()) {
            // Cancel usually goes one level up. Screens 0, 11, 14 and 15 ignore it, and screens 8
            // and 9 treat it like Resume.
            switch (screen) {
                case 0 :
                    break;
                case 1 :
                case 2 :
                    writeRecord();
                    // Settings save before returning, so a sound change is stored.
                    gotoScreen(previousScreen);
                    break;
                case 3 :
                    gotoScreen(0);
                    break;
                case 4 :
                    gotoScreen(0);
                    break;
                case 5 :
                    setScreen(0);
                    break;
                case 6 :
                    gotoScreen(0);
                    break;
                case 7 :
                    gotoScreen(3);
                    break;
                case 8 :
                    NovusCanvas.hidden = false;
                    NovusCanvas.state = savedScreenMode;
                    NovusCanvas.gameScene.setOrientation(viewMode);
                    NovusCanvas.stopMusic();
                    break;
                case 9 :
                    NovusCanvas.hidden = false;
                    NovusCanvas.state = savedScreenMode;
                    NovusCanvas.gameScene.setOrientation(viewMode);
                    NovusCanvas.stopMusic();
                    break;
                case 10 :
                    gotoScreen(0);
                    break;
                case 11 :
                    break;
                case 12 :
                    gotoScreen(3);
                    break;
                case 13 :
                    gotoScreen(12);
                    break;
                case 14 :
                    break;
                case 15 :
                    break;
                case 16 :
                    setScreen(9);
                    break;
                case 17 :
                    // A level entered from the map returns to the map; one started from screen 13
                    // returns to screen 13.
                    if(levelActive) gotoScreen(11);
                    else gotoScreen(13);
                    break;
                case 18 :
                    setScreen(10);
                    NovusCanvas.levelController.drawnIndex = -1;
                    break;
                case 19 :
                    setScreen(0);
                    break;
                case 20 :
                    setScreen(previousScreen);
                    break;
                case 21 :
                    setScreen(6);
                    break;
                case 22 :
                    NovusCanvas.playMusic();
                    setScreen(7);
                    break;
                case 23 :
                    setScreen(previousScreen);
                    break;
            }
        }
    }

    /**
     * Same as setScreen.
     */
    private void gotoScreen(int id) { setScreen(id); }

	/**
	 * Changes the screen: records where screens 1, 2, 20 and 23 should return to, resets the
	 * cursor, centring and slide offsets, and starts loading for screens 14 and 15.
	 */
	private void setScreen(int id) {
        switch (id) {
            case 1:
            case 2:
            case 20:
            case 23:
                // Leaving screen 27 keeps the older previousScreen, so cancel from screen 1 skips
                // the view-mode note and goes back to where the settings were opened from.
                if(screen == 27) break;
                previousScreen = screen;
                break;
        }
        sliding = false;
        screen = id;
        cursor = 0;
        menuTop = topMargin + canvasHeight - menuItems[screen].length * 14 >> 1;
        for (loopIndex = 0; loopIndex < menuItems[screen].length; ++loopIndex) {
            itemVelocities[loopIndex] = 0;
            itemOffsets[loopIndex] = 0;
        }
        // Loading screens start the loader and reset the progress bar, and tick polls them. Screen
        // 25 only resets the bar.
        if(id == 15 || id == 14) {
            NovusCanvas.gameScene.beginLoad();
            loading =  true;
            waitTimer = 0;
        } else if(id == 25) {
            waitTimer = 0;
        }
    }

    /**
     * Draws the current screen: overlay or intro take over first; nothing is drawn in game state
     * 2; otherwise it clears to black, draws any menu rows, then adds the screen's own content and
     * soft keys.
     */
    public final void render(Graphics g) {
        if(showOverlay && screen != 24) {
			SplashScreen.paint(g);
			return;
        }
        else if(NovusCanvas.state == 2)
            return;
        
        clearScreen(g);
        if(NovusCanvas.demoEnabled && !NovusCanvas.demoActive && screen != 24) {
            paintLinkButtons(g, true);
            return;
        }
        
        // Returns at once for screens whose row is {-1}.
        drawMenuItems(g);

        switch (screen) {
            case 0 :
                drawSoftKeys(g, -1, 0);
                break;
            case 1 :
            case 2 :
                drawSoftKeys(g, 2, 3);
                break;
            case 3 :
                drawSoftKeys(g, 2, 0);
                break;
            case 4 :
                drawSoftKeys(g, 2, 0);
                break;
            case 5 :
                g.setColor(0x00FFFF00);
                // Draws the version string in yellow at the bottom centre, under the banner.
                g.drawString(NovusMidlet.version, canvasWidth >> 1, canvasHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                SpriteList.drawAll(g);
                drawSoftKeys(g, 2, -1);
                break;
            case 6 :
                drawSoftKeys(g, 2, 0);
                break;
            case 7 :
                drawSoftKeys(g, 2, 0);
                break;
			case 8 :
				drawSoftKeys(g, 2, 0);
                break;
			case 9 :
				drawSoftKeys(g, 2, 0);
                break;
            case 10 :
                drawSoftKeys(g, 2, 0);
                break;
            case 11 : // Planet map
                drawLevel(g);
                // During a battle, before the stage is chosen, texts 134 and 135 take the place of
                // the soft-key icons.
                if (battleActive) {
                    if (stageChosen) {
                        drawSoftKeys(g, 2, 0);
                    } else {
                        // The two labels swap sides when NovusCanvas.softKeysSwapped is set, as drawSoftKeys
                        // does. Anchor 40 is BOTTOM|RIGHT (32 + 8) and 36 is BOTTOM|LEFT (32 + 4).
                        if (NovusCanvas.softKeysSwapped) {
                            NovusCanvas.textRenderer.drawAligned(g, 135, canvasWidth - 2, canvasHeight, 40, NovusCanvas.indexTwo);
                            NovusCanvas.textRenderer.drawAligned(g, 134, 2, canvasHeight, 36, NovusCanvas.indexTwo);
                        } else {
                            NovusCanvas.textRenderer.drawAligned(g, 134, canvasWidth - 2, canvasHeight, 40, NovusCanvas.indexTwo);
                            NovusCanvas.textRenderer.drawAligned(g, 135, 2, canvasHeight, 36, NovusCanvas.indexTwo);
                        }
                    }
                } else if (launchPending) {
                    drawSoftKeys(g, -1, 0);
                } else {
                    if (!pathMode) {
                        // For language 1 the text goes through the banner SpriteList, which is
                        // rebuilt on every frame; the other languages draw it directly near the
                        // top.
                        if(languageIndex == 1) {
                            showBanner();
                            SpriteList.addEntry(137, 0);
                            SpriteList.drawAll(g);
                        } else NovusCanvas.textRenderer.drawAligned(g, 137, canvasWidth >> 1, 16, Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexTwo);
                    }
                    drawSoftKeys(g, 2, 0);
                }
                break;
            case 12 :
                // All parts of this screen use the offset of row 0, so they slide as one block.
                NovusCanvas.textRenderer.drawAligned(g, 109, canvasWidth >> 1, 24 + (itemOffsets[0] >> 8),
                        Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexFour);
                NovusCanvas.textRenderer.drawAligned(g, 68, canvasWidth >> 2, 40 + (itemOffsets[0] >> 8),
                        Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexFour);
                NovusCanvas.textRenderer.drawAligned(g, 69, canvasWidth - (canvasWidth >> 2), 40 + (itemOffsets[0] >> 8),
                        Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexFour);
                
                int ox = 0;
                int oy = 0;
                for (renderIndex = 0; renderIndex < optionLevels.length; ++renderIndex) {
                    // Values 0, 1 and 2 put the marker at the left quarter, the centre or the
                    // right quarter of the canvas, under the column labels 68 and 69.
                    switch (optionLevels[renderIndex]) {
                        case 0:
                            ox = canvasWidth >> 2;
                            break;
                        case 1:
                            ox = canvasWidth >> 1;
                            break;
                        case 2:
                            ox = canvasWidth - (canvasWidth >> 2);
                            break;
                    }
                    // Rows are 32 pixels apart below a quarter of the height; on a 160-pixel
                    // canvas row 0 sits at y 60 and row 3 at y 156.
                    oy = 20 + (canvasHeight >> 2) + (renderIndex * 32) + (itemOffsets[0] >> 8);
                    // On the cursor row, arrows appear only on the sides the value can still move
                    // to: the mirrored left arrow for values 1 and 2, the right arrow for values 0
                    // and 1.
                    if (renderIndex == cursor) {
                        if (optionLevels[renderIndex] == 1 || optionLevels[renderIndex] == 2) {
                            arrowSprite.defineReferencePixel(6, 8);
                            arrowSprite.setTransform(Sprite.TRANS_MIRROR);
                            arrowSprite.setRefPixelPosition(ox - 16, oy - 5);
                            arrowSprite.paint(g);
                        }
                        if (optionLevels[renderIndex] == 1 || optionLevels[renderIndex] == 0) {
                            arrowSprite.defineReferencePixel(6, 8);
                            arrowSprite.setTransform(Sprite.TRANS_NONE);
                            arrowSprite.setRefPixelPosition(ox + 16, oy - 5);
                            arrowSprite.paint(g);
                        }
                    }
                    NovusCanvas.assetLoader.drawSprite(g,NovusCanvas.moveFrames[renderIndex],ox, oy, 0, 0);
                }
                // The right soft key shows only when confirm would be accepted (two or more
                // changed options).
                if (countChangedOptions() >= 2) {
                    drawSoftKeys(g, 2, 0);
                } else {
                    drawSoftKeys(g, 2, -1);
                }
                break;
            case 13 : // Planet selection
                int offset = 0;
                // Draws the four neighbours 40 and 80 pixels to each side, wrapping frames into
                // 0..4. With currentLevel 0, i = -2 draws frame 3 at -80 and i = -1 draws frame 4
                // at -40.
                for (int i = LevelController.currentLevel - 2; i < LevelController.currentLevel + 3; ++i) {
                    int planetFrame = i;
                    if (i != LevelController.currentLevel) {
                        if (planetFrame < 0) {
                            planetFrame += 5;
                        }
                        if (planetFrame > 4) {
                            planetFrame -= 5;
                        }
                        if (i < LevelController.currentLevel) {
                            offset = -(40 * Math.abs(i - LevelController.currentLevel));
                        } else if (i > LevelController.currentLevel) {
                            offset = 40 * Math.abs(i - LevelController.currentLevel);
                        }
                        planetSprite.setRefPixelPosition((canvasWidth >> 1) + offset, (canvasHeight >> 1) + (itemOffsets[0] >> 8));
                        planetSprite.setFrame(planetFrame);
                        planetSprite.paint(g);
                    }
                }
                
                NovusCanvas.textRenderer.drawAligned(g, 110, canvasWidth >> 1, 24 + (itemOffsets[0] >> 8),
                        Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexFour);
                g.setColor(0);
                // A black disc with a yellow disc on top marks the selection; the centre planet is
                // drawn after it so it sits on top.
                g.fillArc((canvasWidth >> 1) - 24, (canvasHeight >> 1) + (itemOffsets[0] >> 8) - 24, 47, 47, 0, 360);
                g.setColor(0xEEEE00);
                g.fillArc((canvasWidth >> 1) - 22, (canvasHeight >> 1) + (itemOffsets[0] >> 8) - 22, 43, 43, 0, 360);

                planetSprite.setFrame(LevelController.currentLevel);
                planetSprite.setRefPixelPosition(canvasWidth >> 1, (canvasHeight >> 1) + (itemOffsets[0] >> 8)); 
                planetSprite.paint(g);
                
                arrowSprite.defineReferencePixel(6, 8);
                arrowSprite.setTransform(Sprite.TRANS_MIRROR);
                arrowSprite.setRefPixelPosition((canvasWidth >> 1) - 32, (canvasHeight >> 1) + (itemOffsets[0] >> 8));
                arrowSprite.paint(g);
                arrowSprite.setTransform(Sprite.TRANS_NONE);
                arrowSprite.setRefPixelPosition((canvasWidth >> 1) + 32, (canvasHeight >> 1) + (itemOffsets[0] >> 8));
                arrowSprite.paint(g);
                drawSoftKeys(g, 2, 0);
                
                break;
            case 15 : // Level loading
                g.setColor(0x00000000); 
                g.fillRect((canvasWidth >> 1) - 51, canvasHeight - 16, 102, 8);
                g.setColor(0x00FFFF00); 
                // The bar is 16 + waitTimer * 4 pixels wide and reaches the 100-pixel inner width
                // after 21 ticks.
                g.fillRect((canvasWidth >> 1) - 50, (canvasHeight - 15), 16 + (waitTimer << 2), 6);
                // A map level shows its own screen from the level controller; otherwise text 6 is
                // centred.
                if(levelActive)NovusCanvas.levelController.paintScreen(g, levelId, 0);
                else NovusCanvas.textRenderer.drawAligned(g, 6, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM, NovusCanvas.indexFour);
                drawSoftKeys(g, -1, -1);
                break;
            case 16 :
                NovusCanvas.levelController.paintScreen(g, levelId, 0);
                drawSoftKeys(g, 2, -1);
                break;
            case 14 : // Shown until gameScene.loadQuickGame() returns true
                g.setColor(0x00000000); 
                g.fillRect((canvasWidth >> 1) - 51, canvasHeight - 16, 102, 8);
                g.setColor(0x00FFFF00); 
                // Starts 4 pixels narrower than on screen 15, so it reaches 100 pixels after 22
                // ticks.
                g.fillRect((canvasWidth >> 1) - 50, (canvasHeight - 15), 12 + (waitTimer << 2), 6);
                drawSoftKeys(g, -1, -1);
                break;
            case 21 :
                drawSoftKeys(g, 2, -1);
                break;
            case 17 :
                if(levelActive) {
                    NovusCanvas.levelController.paintScreen(g, levelId, 0);
                }
                else {
                    // Same text 137 handling as the map screen, but centred vertically.
                    if(!pathMode) {
                    if(languageIndex == 1) {
                        showBanner();
                        SpriteList.addEntry(137, 0);
                        SpriteList.drawAll(g);
                    } else NovusCanvas.textRenderer.drawAligned(g, 137, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexTwo);
                    }
                }
                drawSoftKeys(g, 2, 0);
                break;
            case 18 :
                SpriteList.drawAll(g);
                
                drawSoftKeys(g, 1, 0);
                break;
            case 19 :
            case 23 :
                NovusCanvas.textRenderer.drawAligned(g, 116, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexTwo);
                drawSoftKeys(g, 1, 0);
                break;
            case 20 :
                SpriteList.drawAll(g);
                
                drawSoftKeys(g, 2, -1);
                break;
            case 26 :
                SpriteList.drawAll(g);
                
                drawSoftKeys(g, -1, 0);
                break;
            case 22 :
                SpriteList.drawAll(g);
                
                drawSoftKeys(g, 2, 0);
                break;
            case 25 :
                NovusCanvas.textRenderer.drawAligned(g, 6, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM, NovusCanvas.indexFour);
                g.setColor(0);
                g.fillRect((canvasWidth >> 1) - 51, canvasHeight - 16, 102, 8);
                g.setColor(0x00FFFF00); 
                g.fillRect((canvasWidth >> 1) - 50, (canvasHeight - 15), 12 + (waitTimer << 2), 6);
                drawSoftKeys(g, -1, -1);
                break;
            case 27 :
                SpriteList.drawAll(g);
                
                drawSoftKeys(g, -1, 0);
                break;
            case 24 : // Hidden 
                drawSoftKeys(g, -1, 0);
                break;
        }
    }

    /**
     * Counts options not at the middle value 1. It uses the static renderIndex as its counter,
     * which render's option loop has finished with before calling this.
     */
    public static final int countChangedOptions() {
        int count = 0;
        for (renderIndex = 0; renderIndex < optionLevels.length; ++renderIndex) {
            if (optionLevels[renderIndex] != 1) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Draws the list of the current screen at centre x 64. Each row sits at menuTop + row * 14
     * plus its slide offset; the cursor row uses drawAndStep with indexOne, row text 142 uses
     * indexTwo, and the rest use indexFour.
     */
    private void drawMenuItems(Graphics g) {
        if (menuItems[screen][0] == -1) return;

        g.setColor(0x00FFFFFF);
        // Anchor 17 is HCENTER | TOP (1 + 16); the title is drawn at a fixed x of 64.
        g.drawString("W O R M S", 64, 1, 17);
        
        for (drawIndex = 0; drawIndex < menuItems[screen].length; ++drawIndex) {
            if (screen == 1 || screen == 2) {
                switch (drawIndex) {
                    // On the settings screens, the sound icon (frame 0 on, 1 off) is drawn at both
                    // edges, 14 pixels above row 0.
                    case 0 : // Sound on/off icons beside the first item
                        if(musicOn) softKeyIcons.setFrame(0);
                        else softKeyIcons.setFrame(1);
                        softKeyIcons.setPosition(canvasWidth - 20,
                                menuTop + (drawIndex * 14) + (itemOffsets[drawIndex] >> 8) - 14);
                        softKeyIcons.paint(g);
                        softKeyIcons.setPosition(2, menuTop + (drawIndex * 14) + (itemOffsets[drawIndex] >> 8) - 14);
                        softKeyIcons.paint(g);
                        break;
                }
            }
            if (drawIndex == cursor) { // If this index is currently highlighted by the cursor
                NovusCanvas.textRenderer.drawAndStep(g, menuItems[screen][cursor], 64 + menuXShift,
						menuTop + (drawIndex * 14) + (itemOffsets[drawIndex] >> 8), Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexOne);
            } else if(menuItems[screen][drawIndex] == 142) { // Item 142 uses its own font
				NovusCanvas.textRenderer.drawAligned(g, menuItems[screen][drawIndex], 64 + menuXShift,
						menuTop + (drawIndex * 14) + (itemOffsets[drawIndex] >> 8), Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexTwo);
            } else {
				NovusCanvas.textRenderer.drawAligned(g, menuItems[screen][drawIndex], 64 + menuXShift,
						menuTop + (drawIndex * 14) + (itemOffsets[drawIndex] >> 8), Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexFour);
            }
        }
    }

    /**
     * Draws up to two soft-key icons, 2 pixels in from the bottom corners.
     */
    public final void drawSoftKeys(Graphics g, int leftKeyIcon, int rightKeyIcon) {
        // Resets the clip to the full canvas so that clipping from earlier drawing cannot hide the
        // icons.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        if (leftKeyIcon != -1) { // If left Key is enabled
            softKeyIcons.setFrame(leftKeyIcon);
            // With NovusCanvas.softKeysSwapped set, the left-key icon is drawn at the bottom right and the
            // right-key icon at the bottom left. -1 for either key draws nothing.
            if(NovusCanvas.softKeysSwapped) {
				softKeyIcons.setPosition(canvasWidth - 2 - softKeyIcons.getWidth(), canvasHeight - 2 - softKeyIcons.getHeight());
				softKeyIcons.paint(g);
            }
            else {
				softKeyIcons.setPosition(2, canvasHeight - 2 - softKeyIcons.getHeight());
				softKeyIcons.paint(g);
            }
        }
        if (rightKeyIcon != -1) { // If right Key is enabled
            softKeyIcons.setFrame(rightKeyIcon);
            if(NovusCanvas.softKeysSwapped) {
				softKeyIcons.setPosition(2, canvasHeight - 2 - softKeyIcons.getHeight());
				softKeyIcons.paint(g);
            }
            else {
				softKeyIcons.setPosition(canvasWidth - 2 - softKeyIcons.getWidth(), canvasHeight - 2 - softKeyIcons.getHeight());
				softKeyIcons.paint(g);
            }
        }
    }

    /**
     * Fills the whole canvas with black.
     */
    public final void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }
    
    //<editor-fold defaultstate="collapsed" desc="Worms Methods">
    public final void checkSaveState() {
        // Runs when returning from a level. LevelController.won means the level was won, which
        // opens path choice or, on planet 11, ends the run.
        if (NovusCanvas.levelController.won) {
            // Winning on planet 11 ends the run: the banner with text 136 is shown on screen 26,
            // whose confirm returns to the main menu, and progress is reset.
            if(currentLevel == 11) {
                showBanner();
                SpriteList.addEntry(136, 0);
                resetGame();
                screen = 26;
                return;
            }
            // Any other win lets the player pick the next planet, starting from the first entry of
            // the current planet's list.
            pathMode = true;
            pathIndex = 0;
            launchPending = LevelController.starsChanged;
            launchPending = false;
            if (launchPending) {
                showBanner();
                SpriteList.addEntry(117, 0);
            }
        }
        else pathMode = false;
        return;
    }
    
    /**
     * One map tick. Exactly one of these runs: battle input, waiting to clear launchPending,
     * moving the flight, or hovering with scroll, path choice and level entry. Then the explosion
     * effect steps. A battle takes priority over flying, so the flight pauses until the battle is
     * closed.
     */
    public final void updateLevel() {        
        if (battleActive) {
            SpriteList.update();
            
            if (NovusCanvas.consumeCancel()) {
                battleActive = false;
            } else if (NovusCanvas.consumeConfirm()) {
                // The first confirm picks stage 1 or 2 at random and shows its name; the second
                // starts it, with stage 2 waiting on screen 25 until it is ready.
                if (stageChosen) {
                    NovusCanvas.stopMusic();
                    NovusCanvas.stages[NovusCanvas.stageIndex].start(true);
                    if (NovusCanvas.stageIndex == 2) {
                        setScreen(25);
                    } else {
                        NovusCanvas.state = 3;
                        NovusCanvas.gameScene.setOrientation(0);
                    }
                    battleActive = false;
                } else {
                    stageChosen = true;
                    int rnd = NovusCanvas.randomInt(1000);
                    showBanner();
                    if (rnd < 500) {
                        NovusCanvas.stageIndex = 1;
                        SpriteList.addEntry(121, 0);
                    } else {
                        NovusCanvas.stageIndex = 2;
                        SpriteList.addEntry(120, 0);
                    }
                }
                NovusCanvas.stopMusic();
            }
        }
        else if (launchPending) {
            if (NovusCanvas.consumeConfirm()) {
                launchPending = false;
            }
        }
        // If ship is moving.
        else if (flying) {
            // Example from planet 0 (0, 0) to planet 1 (1024, -332): steps are 20 and -6 (integer
            // division). The midpoint at 512 is passed after 26 ticks (posX 520), and arrival
            // comes after 52 ticks with posX 1040 and posY -312.
            posX += stepX;
            posY += stepY;
            
            facingRight = true;
            
            // Check if the ship is at the middle of its path.
            if (!midpointReached && posX >= startX + (targetX - startX >> 1)) {
                midpointReached = true;
                battleActive = true;
                stageChosen = false;
                showBanner();
                SpriteList.addEntry(103, 0);
            }
            // Check if it reached the destination.
            else if (posX >= targetX) {
                // On arrival the path choice closes and the ship becomes the current planet's
                // occupant; the hover then pulls it back onto the planet.
                velX = maxVel;
                flying = false;
                pathMode = false;
                scrollVelX = 0;
                currentLevel = planetTable[currentLevel][1][pathIndex];
            }
        }
        else {// ship is hovering
            // The ship heads for a point near the current planet, randomized each update
            targetX = planetTable[currentLevel][0][3] + NovusCanvas.randomInt(0x20);
            // The target jitters by randomInt(0x20) (under 2 pixels) each tick, so the ship drifts
            // instead of sitting still.
            targetY = planetTable[currentLevel][0][4] + NovusCanvas.randomInt(0x20);
            
            // The ship's acceleration
            accel = 0x30;
            // Maximum velocity
            maxVel = 0xc0;
            
            // The 128-unit dead zone keeps the UFO from flipping between drawing above and below
            // the planets on every small overshoot.
            if (posX > targetX + 128) {
                facingRight = false;
            }
            if (posX < targetX - 128) {
                facingRight = true;
            }
            // Steering adds or removes accel toward the target, up to maxVel. Starting 256 units
            // right of the target, velX drops by 48 per tick to -192, overshoots, and swings back,
            // so the ship circles near the planet.
            if (posX > targetX) {
                velX -= accel;
                if (velX < -maxVel) {
                    velX = -maxVel;
                }
            } else {
                velX += accel;
                if (velX > maxVel) {
                    velX = maxVel;
                }
            }
            if (posY > targetY) {
                velY -= accel;
                if (velY < -maxVel) {
                    velY = -maxVel;
                }
            } else {
                velY += accel;
                if (velY > maxVel) {
                    velY = maxVel;
                }
            }
            posX += velX;
            posY += velY;
            
            // The player controls the scroll velocity
            maxSpeed = 8;
            // Keys 4 and 6 are not cleared here, so holding one keeps building speed up to 8
            // pixels per tick.
            if (NovusCanvas.key4Held) {
                if (scrollVelocity < maxSpeed) {
                    ++scrollVelocity;
                }
            } else if (NovusCanvas.key6Held) {
                
                if (scrollVelocity > -maxSpeed) {
                    --scrollVelocity;
                }
            } else {
                // Slow the scroll velocity down towards 0.
                if (scrollVelocity > 0) {
                    --scrollVelocity;
                } else if (scrollVelocity < 0) {
                    ++scrollVelocity;
                }
                // Make scrollX snap back to the current planet
                if (scrollX < planetTable[currentLevel][0][3] >> 4) {
                    // Without pan keys, scrollX eases back to the planet's pixel x, accelerating
                    // by 1 per tick up to maxSpeed and never overshooting.
                    ++scrollVelX;
                    if (scrollVelX > maxSpeed) {
                        scrollVelX = maxSpeed;
                    }
                    scrollX += scrollVelX;
                    if (scrollX > planetTable[currentLevel][0][3] >> 4) {
                        scrollX = planetTable[currentLevel][0][3] >> 4;
                    }
                } else if (scrollX > planetTable[currentLevel][0][3] >> 4) {
                    --scrollVelX;
                    if (scrollVelX < -maxSpeed) {
                        scrollVelX = -maxSpeed;
                    }
                    scrollX += scrollVelX;
                    if (scrollX < planetTable[currentLevel][0][3] >> 4) {
                        scrollX = planetTable[currentLevel][0][3] >> 4;
                    }
                }
            }
            if (pathMode) { // If a path can be chosen
                // Planets whose list is {-1} have no way onward, so path keys do nothing there.
                if (planetTable[currentLevel][1][0] != -1) {
                    if (NovusCanvas.key2Held) {
                        NovusCanvas.key2Held = false;
                        // Key 2 steps forward and key 8 backward through the list, each wrapping.
                        if (++pathIndex >= planetTable[currentLevel][1].length) {
                            pathIndex = 0;
                        }
                    } else if (NovusCanvas.key8Held) {
                        NovusCanvas.key8Held = false;
                        if (--pathIndex < 0) {
                            pathIndex = planetTable[currentLevel][1].length - 1;
                        }
                    } else if (NovusCanvas.key5Held || NovusCanvas.consumeConfirm()) {
                        // Start the flight to the selected planet
                        NovusCanvas.key5Held = false;
                        // Starts a flight from the current planet's coordinates to the chosen
                        // neighbour; key5Held is cleared first so the same press does not also
                        // enter the level below.
                        flying = true;
                        midpointReached = false;
                        
                        startX = planetTable[currentLevel][0][3];
                        startY = planetTable[currentLevel][0][4];
                        
                        posX = startX; // The ship's position is the start
                        posY = startY;
                        
                        targetX = planetTable[planetTable[currentLevel][1][pathIndex]][0][3];
                        targetY = planetTable[planetTable[currentLevel][1][pathIndex]][0][4];
                        
                        flightSteps = 50;
                        // Integer division drops the remainder, so 50 steps can fall short; the
                        // flight ends by the posX >= targetX test rather than by counting steps.
                        stepX = (targetX - startX) / flightSteps;
                        stepY = (targetY - startY) / flightSteps;
                    }
                }
            }
            // Applied every hover tick, then drawLevel clamps the map and zeroes scrollVelocity at
            // either edge.
            scrollX -= scrollVelocity;
            // Enter the current planet's level
            if (NovusCanvas.consumeConfirm() || NovusCanvas.key5Held) {
                // Entering a planet gives LevelController its frame (column 0) and takes the level
                // id from column 2, then loads through screen 15.
                LevelController.currentLevel = planetTable[currentLevel][0][0];
                levelId = planetTable[currentLevel][0][2];
                NovusCanvas.key5Held = false;
                levelActive = true;
                gotoScreen(15);
            } else if (NovusCanvas.consumeCancel()) {
                gotoScreen(3);
            }
        }
        // Explosion effects
        switch (effectState) {
            case 0 :// If no effect..
                // delay before creating effect...
                if (System.currentTimeMillis() - effectTime > 100L) {
                    // A new effect starts once more than 100 ms have passed since the last one
                    // ended.
                    effectTime = System.currentTimeMillis();
                    effectDx = -12 + NovusCanvas.randomInt(24);
                    effectDy = -12 + NovusCanvas.randomInt(24);
                    
                     // randomInt(1000) values above 700 give the boom; the rest give the nuke.
                     if (NovusCanvas.randomInt(1000) > 700) {// boom
                        effectState = 1;
                        
                    } else {// nuke
                        effectState = 2;
                        // Pushes nuke offsets at least 8 pixels from centre on each axis: 3
                        // becomes 11, -5 becomes -13, and 0 becomes 8.
                        if (Math.abs(effectDx) < 8) {
                            if (effectDx < 0) {
                                effectDx -= 8;
                            } else {
                                effectDx += 8;
                            }
                        }
                        if (Math.abs(effectDy) < 8) {
                            if (effectDy < 0) {
                                effectDy -= 8;
                            } else {
                                effectDy += 8;
                            }
                        }
                        
                        // set the transform of the nuke
                        if (effectDx < 0 && effectDy < 0) {
                            // The rotation follows the quadrant of the offset; because the
                            // reference pixel is at the centre, the sprite turns in place.
                            nukeSprite.setTransform(Sprite.TRANS_ROT270);
                        } else if (effectDx < 0 && effectDy > 0) {
                            nukeSprite.setTransform(Sprite.TRANS_ROT180);
                        } else if (effectDx > 0 && effectDy > 0) {
                            nukeSprite.setTransform(Sprite.TRANS_ROT90);
                        } else {
                            nukeSprite.setTransform(Sprite.TRANS_NONE);
                        }
                    }
                }
                break;
            case 1 : // boom playing
                // Each frame lasts 50 ms; when nextFrame wraps to frame 0, the effect ends and the
                // wait for the next one begins.
                if (System.currentTimeMillis() - effectTime > 50L) {
                    effectTime = System.currentTimeMillis();
                    boomSprite.nextFrame();
                    if (boomSprite.getFrame() == 0) {// Wrapped back to the first frame: effect finished
                        effectState = 0;
                    }
                }
                break;
            case 2 : // nuke playing
                if (System.currentTimeMillis() - effectTime > 50L) {
                    effectTime = System.currentTimeMillis();
                    nukeSprite.nextFrame();
                    if (nukeSprite.getFrame() == 0) {
                        effectState = 0;
                    }
                }
                break;
        }
    }
    /**
     * Draws the map: path lines first, then planets with highlights, rings and moons, then the
     * effect, the UFO and any prompt or banner. Shifting everything by the offset of row 0 lets
     * the map slide like the other screens.
     */
    private void drawLevel(Graphics g) {
        // Centring the reference pixels lets setRefPixelPosition place the effects by their
        // centres.
        boomSprite.defineReferencePixel(boomSprite.getWidth() >> 1, boomSprite.getHeight() >> 1);
        nukeSprite.defineReferencePixel(nukeSprite.getWidth() >> 1, nukeSprite.getHeight() >> 1);
        
        // Example: on a 128-pixel canvas with scrollX 128, mapX = 32 - 128 = -96, inside the
        // -380..80 clamp.
        mapX = (canvasWidth >> 2) - scrollX;
        
        // The clamp also stops the pan speed, so holding a key at the edge does not build speed
        // that would carry on later.
        if (mapX > 80) {
            scrollVelocity = 0;
            mapX = 80;
        } else if (mapX < -380) {
            scrollVelocity = 0;
            mapX = -380;
        }
        mapY = canvasHeight >> 1;

        // Draw Path lines...
        for (outerIndex = 0; outerIndex < planetTable.length; ++outerIndex) {
            // One line from each planet to each planet in its list; lists of {-1} draw none.
            for (innerIndex = 0; innerIndex < planetTable[outerIndex][1].length; ++innerIndex) {
                // Green is used only for the line from the current planet to the chosen
                // destination while a path can be picked.
                if (pathMode && outerIndex == currentLevel && planetTable[outerIndex][1][innerIndex] == planetTable[currentLevel][1][pathIndex]) {
                    g.setColor(0x0000FF00); // Green for the selected path
                } else {
                    g.setColor(0x00EEEE00); // Default Yellow
                }
                if (planetTable[outerIndex][1][0] != -1) {
                    // Offsets run 0, -1, 1, then ±2 and ±3. Once the first outer offset sets
                    // black, black stays for the remaining passes.
                    for (waveIndex = 0; waveIndex < waveOffsets.length; ++waveIndex) {
                        if (Math.abs(waveOffsets[waveIndex]) >= 2) {
                            g.setColor(0);
                        }
                        g.drawLine(mapX + (planetTable[outerIndex][0][3] >> 4), mapY + (planetTable[outerIndex][0][4] >> 4) + (itemOffsets[0] >> 8) + waveOffsets[waveIndex], 
                                mapX + (planetTable[planetTable[outerIndex][1][innerIndex]][0][3] >> 4), mapY + (planetTable[planetTable[outerIndex][1][innerIndex]][0][4] >> 4) + (itemOffsets[0] >> 8) + waveOffsets[waveIndex]);
                    }
                }
            }
        }
        
        // Draw all planets...
        for (planetIndex = 0; planetIndex < planetTable.length; ++planetIndex) {
            // Destination of the selected path
            if (pathMode && planetTable[currentLevel][1][pathIndex] == planetIndex) {
                // A black ring around a coloured disc marks the chosen destination in green or the
                // current planet in red, drawn before the planet so it shows as a halo.
                g.setColor(0);
                g.fillArc(mapX + (planetTable[planetIndex][0][3] >> 4) - 24, mapY + (planetTable[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) - 24, 47, 47, 0, 360);
                g.setColor(0x0000FF00);
                g.fillArc(mapX + (planetTable[planetIndex][0][3] >> 4) - 22, mapY + (planetTable[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) - 22, 43, 43, 0, 360);
            }// The current planet
            else if (planetIndex == currentLevel) {
                g.setColor(0); // Black around
                g.fillArc(mapX + (planetTable[planetIndex][0][3] >> 4) - 24, mapY + (planetTable[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) - 24, 47, 47, 0, 360);
                g.setColor(0x00FF0000);
                g.fillArc(mapX + (planetTable[planetIndex][0][3] >> 4) - 22, mapY + (planetTable[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) - 22, 43, 43, 0, 360);
            }
            // UFO drawn below the current planet
            if (planetIndex == currentLevel && !facingRight) {
                // When the UFO faces left it is drawn just before the current planet, so that
                // planet and any later ones cover it.
                ufoSprite.defineReferencePixel(10, 8);
                ufoSprite.setRefPixelPosition(mapX + (posX >> 4), mapY + (posY >> 4) + (itemOffsets[0] >> 8));
                ufoSprite.paint(g);
            }
            
            // then draw the planet itself
            planetSprite.setFrame(planetTable[planetIndex][0][0]);
            planetSprite.setRefPixelPosition(mapX + (planetTable[planetIndex][0][3] >> 4), mapY + (planetTable[planetIndex][0][4] >> 4) + (itemOffsets[0] >> 8));
            planetSprite.paint(g);
            // Draw planet's ring
            if ((planetTable[planetIndex][0][1] & 2) > 0) {
                ringSprite.setTransform(Sprite.TRANS_NONE);
                // A normal and a mirrored copy form the two sides of the ring, 6 pixels above the
                // planet centre.
                ringSprite.setRefPixelPosition(mapX + (planetTable[planetIndex][0][3] >> 4) - ringSprite.getWidth(), mapY + (planetTable[planetIndex][0][4] >> 4) - 6 + (itemOffsets[0] >> 8));
                ringSprite.paint(g);
                ringSprite.setTransform(Sprite.TRANS_MIRROR);
                ringSprite.setRefPixelPosition(mapX + (planetTable[planetIndex][0][3] >> 4) + ringSprite.getWidth() - 1, mapY + (planetTable[planetIndex][0][4] >> 4) - 6 + (itemOffsets[0] >> 8));
                ringSprite.paint(g);
            }
            // Draw Planet's moon
            if ((planetTable[planetIndex][0][1] & 1) > 0) {
                moonSprite.setTransform(Sprite.TRANS_NONE);
                // The moon's top-left corner sits 8 pixels right of and below the planet centre.
                moonSprite.setRefPixelPosition(mapX + (planetTable[planetIndex][0][3] >> 4) + 8, mapY + (planetTable[planetIndex][0][4] >> 4) + 8 + (itemOffsets[0] >> 8));
                moonSprite.paint(g);
            }
        }
        // Effects follow the chosen destination only while a path exists; otherwise they stay on
        // the ship's planet.
        if (pathMode && planetTable[currentLevel][1][0] != -1) {
            // Effects play on the selected destination
            selectedPlanetIndex = planetTable[currentLevel][1][pathIndex];
        }
        else {
            selectedPlanetIndex = currentLevel;
        }
        // Draw explosion effects.
        switch (effectState) {
            case 1 : // Boom
                boomSprite.setRefPixelPosition(mapX + (planetTable[selectedPlanetIndex][0][3] >> 4) + effectDx,
                        mapY + (planetTable[selectedPlanetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) + effectDy);
                boomSprite.paint(g);
                break;
            case 2 : // Nuke
                nukeSprite.setRefPixelPosition(mapX + (planetTable[selectedPlanetIndex][0][3] >> 4) + effectDx,
                        mapY + (planetTable[selectedPlanetIndex][0][4] >> 4) + (itemOffsets[0] >> 8) + effectDy);
                nukeSprite.paint(g);
                break;
        }
        // Facing right, the UFO is drawn after all planets and effects, so it shows on top.
        if (facingRight) {// UFO
            ufoSprite.defineReferencePixel(10, 8);
            ufoSprite.setRefPixelPosition(mapX + (posX >> 4), mapY + (posY >> 4) + (itemOffsets[0] >> 8));
            ufoSprite.paint(g);
        }
        // Text 110 prompts for a path only while nothing else is on screen.
        if (pathMode && !battleActive && !flying && !launchPending) {
            NovusCanvas.textRenderer.drawAligned(g, 110, canvasWidth >> 1, 24 + (itemOffsets[0] >> 8),
                    Graphics.HCENTER | Graphics.TOP, NovusCanvas.indexFour);
        }
        if (battleActive | launchPending) {
            SpriteList.drawAll(g);
        }
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Save/Load methods">
    private static void resetGame() {
        // Start of a run: first planet, level id 1, no path choice open.
        currentLevel = 0;
        levelId = 1;
        savedLevelValue = 0;
        pathMode = false;
        pathIndex = 0;
    }
    
    /**
     * Fills saveBuffer in the layout described at saveBuffer, writing ints little-endian with
     * writeInt. If the star data would run past 512 bytes, writeInt throws and the catch stops
     * writing at that point.
     */
    private static void saveGame() {
        try {
            saveOffset = 0;
            // first byte is a valid save indicator
            saveBuffer[saveOffset++] = 1; 
            writeInt(currentLevel, saveOffset);
            saveOffset += 4;
            writeInt(levelId, saveOffset);
            saveOffset += 4;
            writeInt(savedLevelValue, saveOffset);
            saveOffset += 4;
            if (pathMode) {
                saveBuffer[saveOffset++] = 1;
            } else {
                saveBuffer[saveOffset++] = 0;
            }
            writeInt(pathIndex, saveOffset);
            saveOffset += 4;
            if (musicOn) {
                saveBuffer[saveOffset++] = 1;
            } else {
                saveBuffer[saveOffset++] = 0;
            }
            if (sfxOn) {
                saveBuffer[saveOffset++] = 1;
            } else {
                saveBuffer[saveOffset++] = 0;
            }
            // Stars start at byte 20, so the buffer has room for 123 entries.
            for (int i = 0; i < LevelController.levelStars.length; ++i) {
                writeInt(LevelController.levelStars[i], saveOffset);
                saveOffset += 4;
            }
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Packs the progress and stores the whole 512-byte buffer as record 1. Nothing is saved in
     * demo mode.
     */
    public static final void writeRecord() {
		if (NovusCanvas.demoEnabled) return;
        saveGame();
        try {
            // true creates the store if it does not exist.
            saveStore = RecordStore.openRecordStore("WORMS2008RMS", true);
            if (saveStore.getNumRecords() == 0) {
                saveStore.addRecord(LevelData.saveBuffer, 0, LevelData.saveBuffer.length);
            } else {
                // After the first save the store already holds record 1, so later saves overwrite
                // it in place.
                saveStore.setRecord(1, LevelData.saveBuffer, 0, LevelData.saveBuffer.length);
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Reads record 1 back into saveBuffer and unpacks it in the order saveGame wrote it. It
     * returns false without changing any field when the store or record is missing or the flag
     * byte is not 1.
     */
    public static final boolean loadGame() {
        try {
            // false makes openRecordStore throw when no store exists yet; the catch turns that
            // into a false result.
            saveStore = RecordStore.openRecordStore("WORMS2008RMS", false);
            if (saveStore.getNumRecords() == 0) {
                saveStore.closeRecordStore();
                return false;
            }
            // The record is copied into saveBuffer from offset 0; a record longer than the buffer
            // throws and gives false.
            saveStore.getRecord(1, LevelData.saveBuffer, 0);
            saveStore.closeRecordStore();
            
            saveOffset = 0; // Reset buffer
            // first byte must be the valid save indicator
            if (LevelData.saveBuffer[saveOffset++] != 1) {
                // The store is already closed at this point, so returning early leaves nothing
                // open.
                return false;
            }
            currentLevel = readInt(saveOffset);
            saveOffset += 4;
            levelId = readInt(saveOffset);
            saveOffset += 4;
            savedLevelValue = readInt(saveOffset);
            saveOffset += 4;
            pathMode = saveBuffer[saveOffset++] == 1;
            pathIndex = readInt(saveOffset);
            saveOffset += 4;
            musicOn = saveBuffer[saveOffset++] == 1;
            sfxOn = saveBuffer[saveOffset++] == 1;
            for (int i = 0; i < LevelController.levelStars.length; ++i) {
                LevelController.levelStars[i] = readInt(saveOffset);
                saveOffset += 4;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Writes v little-endian at i..i+3. For example, 300 (0x12C) becomes 0x2C, 0x01, 0x00, 0x00.
     */
    private static void writeInt(int v, int i) {
        tempByte = (byte) (v & 0xFF);
        LevelData.saveBuffer[i] = LevelData.tempByte;
        tempByte = (byte) (v >> 8 & 0xFF);
        LevelData.saveBuffer[i + 1] = LevelData.tempByte;
        tempByte = (byte) (v >> 16 & 0xFF);
        LevelData.saveBuffer[i + 2] = LevelData.tempByte;
        tempByte = (byte) (v >> 24 & 0xFF);
        LevelData.saveBuffer[i + 3] = LevelData.tempByte;
    }
    
    /**
     * Reverses writeInt. Java bytes are signed, so each byte is first lifted into 0..255.
     */
    private static int readInt(int i) {
        try {
            byte0 = LevelData.saveBuffer[i];
            byte1 = LevelData.saveBuffer[i + 1];
            byte2 = LevelData.saveBuffer[i + 2];
            byte3 = LevelData.saveBuffer[i + 3];
            // For example, byte 0xFF reads as -1 and becomes 255; without this step the sum would
            // carry wrong values.
            if (LevelData.byte0 < 0) {
                byte0 += 256;
            }
            if (LevelData.byte1 < 0) {
                byte1 += 256;
            }
            if (LevelData.byte2 < 0) {
                byte2 += 256;
            }
            if (LevelData.byte3 < 0) {
                byte3 += 256;
            }
            // 0x2C, 0x01, 0, 0 gives (1 << 8) + 44 = 300. The top byte shifted by 24 restores the
            // sign of negative values such as -664.
            return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
        } catch (Exception e) {
            return 0;
        }
    }
    //</editor-fold>

    public final void showBanner() {
        // Sets the SpriteList box 4 pixels in from the sides, 16 pixels down plus the slide offset
        // of row 0, and 48 pixels shorter than the canvas. Callers add their text entry after
        // this.
        SpriteList.setLayout(4, 16 + (itemOffsets[0] >> 8), canvasWidth - 8, canvasHeight - 48);
    }
}
