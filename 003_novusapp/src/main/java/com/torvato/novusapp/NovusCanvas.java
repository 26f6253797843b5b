/*
 * Runs the game's single canvas: a thread started by start() requests a repaint about every 50 ms,
 * and paint() advances and draws whichever screen the static state field selects. Startup goes
 * from state 5 (build the four stage screens) to 6 (language select) to 4 (one asset per frame
 * through loadNextAsset, under a splash and progress bar), then to 1, the menu. States 2 and 3
 * hand each frame to the game scene or the chosen stage, and 7 shows an error. Key events only set
 * static flags, which other classes read and clear directly or through the consume methods, and
 * one looping MIDI player is shared by the music helpers.
 */
package com.torvato.novusapp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Nearly all state is static, so other classes reach input flags, sprite ids and shared screens
 * through the class name; only the load counters belong to the instance.
 */
public final class NovusCanvas extends GameCanvas implements Runnable 
{
    /**
     * Decides which soft-key flag consumeConfirm and consumeCancel read; with the default true,
     * rightSoftPressed confirms and leftSoftPressed cancels.
     */
    public static boolean softKeysSwapped = true;
    /**
     * Milliseconds slept when a frame's repaint request took 50 ms or longer.
     */
    public static int frameDelay = 25;
    /**
     * Reference point for the demo cutoff in paint(), which applies once more than 240000 ms have
     * passed since it.
     */
    public static long startTime;
    public static boolean demoEnabled;
    public static boolean demoActive;
    public static boolean resumePending;
    public static String appName;
    public static Thread gameThread;
    /**
     * Clearing it ends the run() loop, which then stops the music and quits the midlet; state 7
     * clears it on a left soft press.
     */
    public static boolean running;
    public static ParticleSystem particleSystem = new ParticleSystem();
    public static GameScreen gameScene = new GameScreen();
    public static BlockDecoder blockDecoder = new BlockDecoder();
    public static UnitManager unitManager = new UnitManager();
    public static LevelController levelController = new LevelController();
    /**
     * Read by paint() each frame; the start value 5 makes the first paint build the stages and
     * move on to language selection.
     */
    public static int state = 5;
    public static SpriteRenderer assetLoader = new SpriteRenderer();
    public static LevelData menuScreen = new LevelData();
    public static InputState inputState = new InputState();
    public static BattleUnit battleUnit = new BattleUnit();
    public static SpriteList spriteList = new SpriteList();
    /**
     * Filled in state 5 and indexed by stageIndex while state is 3.
     */
    public static BaseScreen[] stages = new BaseScreen[4];
    public static SplashScreen splashScreen = new SplashScreen();
    public static int stageIndex;
    public static Image splashImage;
    /**
     * Set to false at the start of every state-2 frame, before the game scene updates.
     */
    public static boolean clearedThisFrame = false;
    /**
     * Any value above 0 makes paint() switch to the error screen of state 7; the default -1 leaves
     * the normal flow alone.
     */
    public static int errorCode = -1;
    public static Exception errorException;
    /**
     * Re-entrancy guard: paint() returns at once while it is set, and every path that sets it
     * clears it again.
     */
    static boolean painting = false;
    public static boolean hidden = false;
    /**
     * Index of the next loadNextAsset step and also the progress bar width in pixels; loading ends
     * when it reaches loadSteps.
     */
    int loadStep = 0;
    int loadSteps = 100;
    public static TextRenderer textRenderer;
    static String[] menuLabels;
    static String[] messageLines;
    static String[] hintLines;
    public static Player music;
    static Random random;
    /**
     * Held flags for the number keys; the arrow and fire game actions set the same flags as keys
     * 4, 6, 2, 8 and 5.
     */
    static boolean key4Held = false;
    static boolean key6Held = false;
    static boolean key2Held = false;
    static boolean key8Held = false;
    static boolean key5Held = false;
    static boolean key1Held = false;
    static boolean key7Held = false;
    static boolean key9Held = false;
    /**
     * One-shot soft-key flags: pressing one soft key clears the other, and the consume methods
     * clear a flag when they read it.
     */
    static boolean rightSoftPressed = false;
    static boolean leftSoftPressed = false;
    static int gameAction;
    static int lastKeyCode;
    public static InputStream themeStream;
    static int arrowImageId;
    static int crosshairImageId;
    /**
     * Sprite ids per animation; each array has 8 slots, but loadNextAsset fills only slots 0 to 3,
     * all with the same id.
     */
    static int[] moveFrames;
    static int[] bigHitFrames;
    static int[] jumpFrames;
    static int[] deathFrames;
    static int[] rocketAimFrames;
    static int[] winFrames;
    static int[] timeFragFrames;
    static int[] unusedFramesH;
    static int[] clusterFragFrames;
    static int[] unusedFramesJ;
    static int[] sheepFrames;
    static int[] teleportFrames;
    static int[] backflipFrames;
    static int[] unusedFramesN;
    static int[] laserFrames;
    static int[] jetpackFrames;
    static int[] punchFrames;
    static int[] excavatorFrames;
    static int sfRipImageId;
    static int explosionImageId;
    static int impactFragImageId;
    static int rocketFlameImageId;
    static int timeFragFramesImageId;
    static int unusedImageN;
    static int proxMineOffImageId;
    static int proxMineOnImageId;
    static int clusterFragFramesImageId;
    static int bananaSmallImageId;
    static int unusedImageS;
    static int sheepFramesImageId;
    static int atompackFramesImageId;
    static int saucerImageId;
    static int wiiiIconImageId;
    static int thoughtBalloonImageId;
    static int thoughtIconsImageId;
    static int crateImageId;
    static int humanImageId;
    static int oilDrumImageId;
    static int dropCrateFramesImageId;
    static int healthImageId;
    static int indexTwo;
    static int indexOne;
    static int indexFour;
    static int indexThree;
    static int indexZero;
    static int annelCrystalImageId;
    static int saucerPlatformImageId;
    static int fortressImageId;
    static int shieldGenImageId;
    static int airstrikeMissileImageId;
    static int numberStripImageId;
    static int numberStripRedImageId;
    static int numberStripYellowImageId;
    static int numberStripGreenImageId;
    static int numberStripCopyImageId;
    static int surrenderFlagImageId;
    static int stickySprite;
    static int dropperSprite;
    static int grenadeSprite;

    /**
     * Runs once when the class loads: seeds the shared Random from the clock and allocates the
     * frame arrays and empty text arrays before any screen uses them.
     */
    static
    {
        Font.getFont(0, 1, 8);
        random = new Random(System.currentTimeMillis() | 0xface0ffL);
        Font.getFont(64, 0, 8);
        moveFrames = new int[8];
        bigHitFrames = new int[8];
        jumpFrames = new int[8];
        deathFrames = new int[8];
        rocketAimFrames = new int[8];
        winFrames = new int[8];
        timeFragFrames = new int[8];
        unusedFramesH = new int[8];
        clusterFragFrames = new int[8];
        unusedFramesJ = new int[8];
        sheepFrames = new int[8];
        teleportFrames = new int[8];
        backflipFrames = new int[8];
        unusedFramesN = new int[8];
        laserFrames = new int[8];
        jetpackFrames = new int[8];
        punchFrames = new int[8];
        excavatorFrames = new int[8];
        textRenderer = new TextRenderer();
        menuLabels = new String[0];
        messageLines = new String[0];
        hintLines = new String[0];
    }

    public NovusCanvas()
    {
        // Passing false to GameCanvas keeps normal key events, so keyPressed and keyReleased are
        // called for every key.
        super(false);
    }

    public final void start()
    {
        // Set before the thread starts so the loop in run() does not exit on its first check.
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run()
    {
        menuScreen.readGameLink();
        while(running) 
        {
            // Any exception, including an interrupted sleep, is swallowed so the loop keeps
            // running.
            try
            {
				long frameStart = System.currentTimeMillis();

				// repaint() in MIDP only queues a paint request, so frameTime measures the
				// request, not the drawing done in paint().
				repaint();

				long frameTime = System.currentTimeMillis() - frameStart;

				// Example: a request that took 12 ms sleeps 38 ms, so each pass lasts about 50 ms;
				// a slower pass sleeps frameDelay instead.
				if (frameTime < 50L) {
					Thread.sleep(50L - frameTime);
					continue;
				}
                
                Thread.sleep(frameDelay);
            }
            catch(Exception exception) { }
        }
        // Reached only after running is cleared; the music is stopped before the midlet quits.
        stopMusic();
        NovusMidlet.midlet.quit();
        return;
    }

    /**
     * Draws and advances one frame for the current state.
     */
    public final void paint(Graphics graphics)
    {
        // The demo cutoff is checked before the painting guard, so once time is up every frame
        // only draws the link buttons and no state logic runs.
        if (demoEnabled && demoActive) {
            if (System.currentTimeMillis() - startTime > 240000L) { // 4 minutes
                menuScreen.handleGameLink(false);
                menuScreen.paintLinkButtons(graphics, false);
                return;
            }
        }
		try
		{
			if (painting)
				return;
			painting = true;
			graphics.setFont(TextRenderer.font);
			assetLoader.setGraphics(graphics);
			// A positive error code overrides whatever state was set.
			if(errorCode > 0)
				state = 7;
			switch(state)
			{
				case 1: // '\001'
					menuScreen.tick();
					menuScreen.render(graphics);
					break;

				case 2: // '\002'
					// Leaving the game returns to the menu with orientation 0, as other menu
					// entries do; painting is cleared here because this return skips the reset
					// after the switch.
					if(menuScreen.returnToMenu)
					{
						state = 1;
						gameScene.setOrientation(0);
            			menuScreen.returnToMenu = false;
						painting = false;
						return;
					}
					clearedThisFrame = false;
					gameScene.update();
					gameScene.draw(graphics);
					break;

				case 3: // '\003'
					if(menuScreen.returnToMenu)
					{
						state = 1;
						gameScene.setOrientation(0);
            			menuScreen.returnToMenu = false;
						painting = false;
						return;
					}
					// stageIndex must be 0 to 3, since only four stages are built in state 5.
					stages[stageIndex].update();
					stages[stageIndex].render(graphics);
					break;

				case 4: // '\004'
					// Two text screens of 35 frames each, then the splash image with a progress
					// bar; one asset loads per frame, so the loader's step count also times these
					// screens.
					if(loadStep < 35)
					{
						graphics.setColor(0xffffff);
						graphics.fillRect(0, 0, getWidth(), getHeight());
						graphics.setColor(0);
						graphics.drawString("NORTHWIND \256", 64, 80, 0x21);
					} else
					if(loadStep < 70)
					{
						graphics.setColor(0, 0, 0);
						graphics.fillRect(0, 0, getWidth(), getHeight());
						graphics.setColor(255, 255, 255);
						graphics.drawString("BLUE HARBOR", 64, 80, 0x21);
					} else
					{
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, getWidth(), getHeight());
						graphics.setColor(0x000000);
						graphics.fillRect(0, 0, getWidth(), getHeight());
						graphics.setColor(0xffffff);
						graphics.drawImage(splashImage, 64, 0, 17);
						graphics.setColor(0x000000);
						// Black frame 102 px wide from x 13; the yellow fill starts at x 14 with
						// width loadStep, so at step 50 it covers x 14 to 63, and at most it is 99
						// px, inside the frame.
						graphics.fillRect(13, 144, 102, 8);
						graphics.setColor(0xffff00);
						graphics.fillRect(14, 145, loadStep, 6);
					}
					// Runs one load step per frame and returns true only once loadStep reaches
					// loadSteps.
					if(loadNextAsset())
					{
						System.gc();
                        try {
                            // getAppProperty returns null when the attribute is missing, so the
                            // catch also treats an absent Demo-Enabled entry as off.
                            demoEnabled = NovusMidlet.midlet.getAppProperty("Demo-Enabled").equals("true");
                        } catch (Exception e) {
                            demoEnabled = false;
                        }
                        if (demoEnabled) {
                            // demoActive starts false, so the 240000 ms cutoff in paint() does not
                            // apply yet.
                            demoActive = false;
                        }
						state = 1;
						gameScene.setOrientation(0);
						// playMusic honours LevelData.musicOn, so the music may stay stopped here.
						playMusic();
					}
					break;

				case 5: // '\005'
					// The state moves on first, so these setup steps run only once even if one of
					// them throws.
					state = 6;
					SplashScreen.init();
					stages[0] =new FormationScreen();
					stages[1] =new BattleScreen();
					stages[2] =new LandscapeScreen();
					stages[3] =new ScrollerScreen();
					battleUnit.loadSprites();
					break;

				case 6: // '\006'
					// Shows the language choice each frame until menuScreen.update() returns true,
					// then starts loading; loader steps 2 and 79 use the language chosen here.
					if(menuScreen.update())
					{
						state = 4;
					} else
					{
						menuScreen.paintLanguageSelect(graphics);
					}
					break;

				case 7: // '\007'
					// Error screen on a fixed 128 by 160 red fill; a left soft press ends the run
					// loop.
					graphics.setColor(255, 0, 0);
					graphics.fillRect(0, 0, 128, 160);
					graphics.setColor(0, 0, 0);
					graphics.drawString("MPSOA:", 2, 2, 20);
					graphics.drawString((new StringBuffer()).append("Error code: ").append(errorCode).toString(), 16, 16, 20);
					graphics.drawString((new StringBuffer()).append("Exception: ").append(errorException.getMessage()).toString(), 16, 32, 20);
					if(consumeLeftPress())
						running = false;
					break;
			}
			painting = false;
		}
		catch(Exception exception)
		{
			painting = false;
			exception.printStackTrace();
		}
	}

    /**
     * Called by the platform when the canvas leaves the screen; sets hidden and pauses the shared
     * player, ignoring media errors.
     */
    public final void hideNotify()
    {
        hidden = true;
        try
        {
            if(music != null)
                music.stop();
        }
        catch(MediaException e) { }
    }

    /**
     * Clears all eight held number-key flags so a key released while hidden does not stay held;
     * the soft-key flags are left as they are.
     */
    public final void showNotify()
    {
        key1Held = false;
        key7Held = false;
        key9Held = false;
        key2Held = false;
        key8Held = false;
        key4Held = false;
        key6Held = false;
        key5Held = false;
    }

    /**
     * Returns a value in 0 to bound-1 for positive bound; a negative remainder is shifted up, so -3 % 5
     * gives 2. Zero returns 0 to avoid dividing by zero.
     */
    public static final int randomInt(int bound)
    {
        if(bound == 0)
            return 0;
        int value;
        // nextInt() can be negative. With a negative bound the shift goes the other way, so a
        // remainder of -3 with bound -5 becomes -8.
        if((value = random.nextInt() % bound) < 0)
            value += bound;
        return value;
    }

    /**
     * Turns a key code into static flags: soft keys first, then number keys, then the game action
     * of any other key.
     */
    protected final void keyPressed(int keyCode)
    {
        // Key code -10 is dropped before lastKeyCode is recorded.
        if(keyCode == -10)
            return;
        lastKeyCode = keyCode;
        switch(lastKeyCode)
        {
        // Code -7 sets leftSoftPressed and -6 sets rightSoftPressed; the other flag is cleared, so
        // only the latest soft key counts.
        case -7:
            leftSoftPressed = true;
            rightSoftPressed = false;
            return;

        case -6:
            leftSoftPressed = false;
            rightSoftPressed = true;
            return;
        }
        // gameAction is stored for every non-soft key, even when a number key below returns early.
        gameAction = getGameAction(lastKeyCode);
        switch(lastKeyCode)
        {
        case 55: // '7'
            key7Held = true;
            return;

        case 57: // '9'
            key9Held = true;
            return;

        case 49: // '1'
            key1Held = true;
            return;

        // Keys 3, #, * and 0 are recorded in lastKeyCode but set no flag.
        case 51: // '3'
            return;

        case 35: // '#'
            return;

        case 42: // '*'
            return;

        case 48: // '0'
            return;

        case 56: // '8'
            key8Held = true;
            return;

        case 52: // '4'
            key4Held = true;
            return;

        case 54: // '6'
            key6Held = true;
            return;

        case 50: // '2'
            key2Held = true;
            return;

        case 53: // '5'
            key5Held = true;
            return;

        case -7:
            rightSoftPressed = false;
            leftSoftPressed = true;
            return;

        case -6:
            rightSoftPressed = true;
            leftSoftPressed = false;
            return;
        }
        // MIDP game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 map onto the flags of keys 2,
        // 4, 6, 8 and 5, so the arrow keys and the keypad act alike.
        switch(gameAction)
        {
        default:
            break;

        case 2: // '\002'
            key4Held = true;
            break;

        case 5: // '\005'
            key6Held = true;
            break;

        case 1: // '\001'
            key2Held = true;
            break;

        case 6: // '\006'
            key8Held = true;
            break;

        case 8: // '\b'
            key5Held = true;
            break;
        }
    }

    /**
     * Mirrors keyPressed: releasing either soft key clears both soft flags, and releasing a key,
     * or a key with that game action, clears its held flag.
     */
    protected final void keyReleased(int keyCode)
    {
        lastKeyCode = keyCode;
        switch(lastKeyCode)
        {
        case -7:
            leftSoftPressed = false;
            rightSoftPressed = false;
            return;

        case -6:
            leftSoftPressed = false;
            rightSoftPressed = false;
            return;
        }
        gameAction = getGameAction(lastKeyCode);
        switch(lastKeyCode)
        {
        case 55: // '7'
            key7Held = false;
            return;

        case 57: // '9'
            key9Held = false;
            return;

        case 49: // '1'
            key1Held = false;
            return;

        case 51: // '3'
            return;

        case 35: // '#'
            return;

        case 42: // '*'
            return;

        case 48: // '0'
            return;

        case 56: // '8'
            key8Held = false;
            return;

        case 52: // '4'
            key4Held = false;
            return;

        case 54: // '6'
            key6Held = false;
            return;

        case 50: // '2'
            key2Held = false;
            return;

        case 53: // '5'
            key5Held = false;
            return;

        case -7:
            rightSoftPressed = false;
            leftSoftPressed = false;
            return;

        case -6:
            rightSoftPressed = false;
            leftSoftPressed = false;
            return;
        }
        switch(gameAction)
        {
        default:
            break;

        case 2: // '\002'
            key4Held = false;
            break;

        case 5: // '\005'
            key6Held = false;
            break;

        case 1: // '\001'
            key2Held = false;
            break;

        case 6: // '\006'
            key8Held = false;
            break;

        case 8: // '\b'
            key5Held = false;
            break;
        }
    }

    /**
     * Returns true once per press; the flag is cleared on read, so a caller polling each frame
     * acts a single time.
     */
    public static final boolean consumeRightPress()
    {
        if(rightSoftPressed)
        {
            rightSoftPressed = false;
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean consumeLeftPress()
    {
        if(leftSoftPressed)
        {
            leftSoftPressed = false;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Confirm reads the right soft flag when softKeysSwapped is true and the left one otherwise,
     * and it clears only that flag.
     */
    public static final boolean consumeConfirm()
    {
        if(softKeysSwapped)
        {
            if(rightSoftPressed)
            {
                rightSoftPressed = false;
                return true;
            }
        } else
        if(leftSoftPressed)
        {
            leftSoftPressed = false;
            return true;
        }
        return false;
    }

    /**
     * Reads the opposite flag to consumeConfirm, so confirm and cancel never react to the same
     * soft key.
     */
    public static final boolean consumeCancel()
    {
        if(softKeysSwapped)
        {
            if(leftSoftPressed)
            {
                leftSoftPressed = false;
                return true;
            }
        } else
        if(rightSoftPressed)
        {
            rightSoftPressed = false;
            return true;
        }
        return false;
    }

    /**
     * Performs one loading step per call. Step numbers without a case still advance the counter,
     * which keeps the splash timing at 100 steps. An exception is swallowed before loadStep++, so
     * the same step is tried again on the next call.
     */
    public final boolean loadNextAsset()
    {
        try
        {
            switch(loadStep)
            {
            // Step 0 prepares the music player so playMusic can start it when loading ends.
            case 0: // '\0'
                initMusic();
                break;

            default:
                break;

            case 1: // '\001'
                arrowImageId = assetLoader.loadSprite("worms_arrow.png", 16, 24);
                break;

            case 2: // '\002'
                // Needs LevelData.languageIndex set before step 2; the splash drawn from step 70 on
                // relies on this image.
                splashImage = Image.createImage((new StringBuffer()).append("/").append(LevelData.languageIndex).append(".png").toString());
                break;

            case 3: // '\003'
                crosshairImageId = assetLoader.loadSprite("worms_crosshair.png", 24, 24);
                break;

            case 4: // '\004'
                moveFrames[0] = assetLoader.loadSprite("worms2008_norm_move_X17Y19.png", 17, 19);
                bigHitFrames[0] = assetLoader.loadSprite("worms_normworm_bighit_XY25.png", 25, 25);
                break;

            case 5: // '\005'
                jumpFrames[0] = assetLoader.loadSprite("worms_normworm_jump_X10Y25.png", 10, 25);
                deathFrames[0] = assetLoader.loadSprite("worms_normworm_death_X19Y24.png", 19, 24);
                break;

            case 6: // '\006'
                rocketAimFrames[0] = assetLoader.loadSprite("worms2008_norm_rocketaim_X18Y20.png", 18, 20);
                winFrames[0] = assetLoader.loadSprite("worms_norm_win_X17Y32.png", 17, 32);
                break;

            case 7: // '\007'
                timeFragFrames[0] = assetLoader.loadSprite("worms_timefrag_norm.png", 14, 19);
                clusterFragFrames[0] = assetLoader.loadSprite("worms_clusterfrag_norm.png", 18, 21);
                break;

            case 8: // '\b'
                sheepFrames[0] = assetLoader.loadSprite("worms_robosheep_norm.png", 17, 21);
                teleportFrames[0] = assetLoader.loadSprite("worms_norm_teleport_XY21.png", 21, 21);
                break;

            case 9: // '\t'
                backflipFrames[0] = assetLoader.loadSprite("worms_norm_backflip_XY25.png", 25, 25);
                laserFrames[0] = assetLoader.loadSprite("worms_norm_laserrifle_X22Y19.png", 22, 19);
                break;

            case 10: // '\n'
                jetpackFrames[0] = assetLoader.loadSprite("worms_norm_jetpack_X16Y25.png", 16, 25);
                punchFrames[0] = assetLoader.loadSprite("worms_astropunch_norm.png", 17, 19);
                break;

            case 11: // '\013'
                excavatorFrames[0] = assetLoader.loadSprite("worms_excavator_norm.png", 23, 24);
                // Slots 1 to 3 of each frame array get the slot-0 id, so indices 0 to 3 all draw
                // the same sprite.
                moveFrames[1] = moveFrames[0];
                bigHitFrames[1] = bigHitFrames[0];
                jumpFrames[1] = jumpFrames[0];
                deathFrames[1] = deathFrames[0];
                rocketAimFrames[1] = rocketAimFrames[0];
                winFrames[1] = winFrames[0];
                timeFragFrames[1] = timeFragFrames[0];
                clusterFragFrames[1] = clusterFragFrames[0];
                sheepFrames[1] = sheepFrames[0];
                teleportFrames[1] = teleportFrames[0];
                backflipFrames[1] = backflipFrames[0];
                laserFrames[1] = laserFrames[0];
                jetpackFrames[1] = jetpackFrames[0];
                punchFrames[1] = punchFrames[0];
                excavatorFrames[1] = excavatorFrames[0];
                moveFrames[2] = moveFrames[0];
                bigHitFrames[2] = bigHitFrames[0];
                jumpFrames[2] = jumpFrames[0];
                deathFrames[2] = deathFrames[0];
                rocketAimFrames[2] = rocketAimFrames[0];
                winFrames[2] = winFrames[0];
                timeFragFrames[2] = timeFragFrames[0];
                clusterFragFrames[2] = clusterFragFrames[0];
                sheepFrames[2] = sheepFrames[0];
                teleportFrames[2] = teleportFrames[0];
                backflipFrames[2] = backflipFrames[0];
                laserFrames[2] = laserFrames[0];
                jetpackFrames[2] = jetpackFrames[0];
                punchFrames[2] = punchFrames[0];
                excavatorFrames[2] = excavatorFrames[0];
                moveFrames[3] = moveFrames[0];
                bigHitFrames[3] = bigHitFrames[0];
                jumpFrames[3] = jumpFrames[0];
                deathFrames[3] = deathFrames[0];
                rocketAimFrames[3] = rocketAimFrames[0];
                winFrames[3] = winFrames[0];
                timeFragFrames[3] = timeFragFrames[0];
                clusterFragFrames[3] = clusterFragFrames[0];
                sheepFrames[3] = sheepFrames[0];
                teleportFrames[3] = teleportFrames[0];
                backflipFrames[3] = backflipFrames[0];
                laserFrames[3] = laserFrames[0];
                jetpackFrames[3] = jetpackFrames[0];
                punchFrames[3] = punchFrames[0];
                excavatorFrames[3] = excavatorFrames[0];
                break;

            // Steps 12 to 35 have no case and only advance the counter.
            case 36: // '$'
                impactFragImageId = assetLoader.loadSprite("worms_impactfrag_frames.png", 12, 12);
                break;

            case 37: // '%'
                sfRipImageId = assetLoader.loadSprite("sf_rip.png", 14, 20);
                break;

            case 38: // '&'
                explosionImageId = assetLoader.loadSprite("worm_largeexplosion_X57Y63.png", 57, 63);
                break;

            case 39: // '\''
                rocketFlameImageId = assetLoader.loadSprite("worm_rocketflame_XY09.png", 9, 9);
                break;
            
            case 40: // '('
                saucerImageId = assetLoader.loadSprite("worms_saucer_X40Y32.png",  40, 32);
                break;

            case 41: // ')'
                wiiiIconImageId = assetLoader.loadSprite("worms_wiiiconstrip24px.png",  16, 16);
                break;

            case 42: // '*'
                timeFragFramesImageId = assetLoader.loadSprite("worms_timefrag_frames.png",  14, 14);
                break;

            case 43: // '+'
                stickySprite = assetLoader.loadSprite("sticky_frames.png",  12, 12);
                break;

            case 44: // ','
                proxMineOffImageId = assetLoader.loadSprite("worms_proxmineoff_XY11.png",  11, 11);
                break;

            case 45: // '-'
                clusterFragFramesImageId = assetLoader.loadSprite("worms_clusterfrag_frames.png",  15, 15);
                break;

            case 46: // '.'
                bananaSmallImageId = assetLoader.loadSprite("worms_bananasmall_XY13.png",  13, 13);
                break;

            case 47: // '/'
                dropperSprite = assetLoader.loadSprite("dropper_XY24.png",  24, 24);
                break;

            case 48: // '0'
                grenadeSprite = assetLoader.loadSprite("grenade_frames.png",  14, 14);
                break;

            case 49: // '1'
                // This step catches its own errors, so a missing image is logged and loading moves
                // on instead of retrying.
                try
                {
                    gameScene.waterImage = Image.createImage("/worms_waterFG02_X64Y16.png");
                    new Sprite(gameScene.waterImage, gameScene.waterImage.getWidth(), gameScene.waterImage.getHeight());
                }
                catch(Exception exception) { exception.printStackTrace(); }
                break;

            case 50: // '2'
                try
                {
                    gameScene.backgroundImage = Image.createImage("/worms_waterBG02_X64Y16.png");
                    new Sprite(gameScene.backgroundImage, gameScene.backgroundImage.getWidth(), gameScene.backgroundImage.getHeight());
                }
                catch(Exception e) { e.printStackTrace(); }
                break;

            case 51: // '3'
                GameScreen.buildTrigTables();
                break;

            case 56: // '8'
                gameScene.loadTileImage(13, "landscape5_tile.png");
                break;

            case 57: // '9'
                fortressImageId = assetLoader.loadSprite("worms_fortress00.png",  28, 40);
                break;

            case 58: // ':'
                shieldGenImageId = assetLoader.loadSprite("worms_shieldgen00.png",  24, 32);
                break;

            case 60: // '<'
                proxMineOnImageId = assetLoader.loadSprite("worms_proxmineon_XY11.png",  11, 11);
                break;

            case 61: // '='
                thoughtBalloonImageId = assetLoader.loadSprite("worms_thoughtballoon_X32Y30.png",  32, 30);
                break;

            case 62: // '>'
                thoughtIconsImageId = assetLoader.loadSprite("worms_thoughticons_X13Y16.png",  13, 16);
                break;

            case 63: // '?'
                crateImageId = assetLoader.loadSprite("worms_crate_X26Y22.png",  22, 22);
                break;

            case 66: // 'B'
                oilDrumImageId = assetLoader.loadSprite("worms_oildrum_X22Y24.png", 18, 24);
                break;

            case 67: // 'C'
                dropCrateFramesImageId = assetLoader.loadSprite("worms_dropcrate_frames.png",  32, 44);
                break;

            case 68: // 'D'
                healthImageId = assetLoader.loadSprite("worms_health_X26Y22.png", 22, 22);
                break;

            case 69: // 'E'
                thoughtBalloonImageId = assetLoader.loadSprite("worms_thoughtballoon_X32Y30.png",  32, 30);
                break;

            case 70: // 'F'
                thoughtIconsImageId = assetLoader.loadSprite("worms_thoughticons_X13Y16.png",  13, 16);
                break;

            case 76: // 'L'
                atompackFramesImageId = assetLoader.loadSprite("worms_atompack_frames.png",  11, 16);
                break;

            case 77: // 'M'
                sheepFramesImageId = assetLoader.loadSprite("worms_robosheep_frames.png",  18, 18);
                break;

            case 78: // 'N'
                // Fixed small indices for other calls; SpriteList, for one, passes indexFour to
                // drawWrapped.
                indexZero = 0;
                indexOne = 1;
                indexTwo = 2;
                indexThree = 3;
                indexFour = 4;
                break;

            case 79: // 'O'
                // Uses the language chosen in state 6, as step 2 does.
                textRenderer.setLanguage(LevelData.languageIndex);
                break;

            case 80: // 'P'
                annelCrystalImageId = assetLoader.loadSprite("worms_annelcrystal_X18Y21.png",  18, 21);
                break;

            case 81: // 'Q'
                saucerPlatformImageId = assetLoader.loadSprite("worms_saucerplatform_XY32.png",  32, 32);
                break;

            case 82: // 'R'
                airstrikeMissileImageId = assetLoader.loadSprite("worms_airstrike_missile.png",  11, 13);
                break;

            case 83: // 'S'
                Image img = Image.createImage("/worms_girderH_X32Y08.png");
                break;

            case 84: // 'T'
                numberStripImageId = assetLoader.loadSprite("worms_numberstrip.png",  12, 12);
                break;

            case 85: // 'U'
                numberStripRedImageId = assetLoader.loadSprite("worms_numberstrip_red.png",  12, 12);
                break;

            case 86: // 'V'
                numberStripYellowImageId = assetLoader.loadSprite("worms_numberstrip_yellow.png",  12, 12);
                break;

            case 87: // 'W'
                numberStripGreenImageId = assetLoader.loadSprite("worms_numberstrip_green.png",  12, 12);
                // The copy shares the yellow strip's id instead of loading another image.
                numberStripCopyImageId = numberStripYellowImageId;
                break;

            case 90: // 'Z'
                surrenderFlagImageId = assetLoader.loadSprite("worms_surrenderflag_X54Y27.png", 54, 27);
                break;
            }
            // Reached only when the step finished without an exception.
            loadStep++;
            // With loadSteps at 100, true is returned on the call that runs step 99.
            if(loadStep >= loadSteps)
                return true;
        }
        catch(Exception exception) { }
        return false;
    }

    /**
     * Builds the shared player only once, realizing and prefetching it ahead of start(); a loop
     * count of -1 repeats the MIDI without end. A media or IO failure leaves music null, which
     * playMusic and stopMusic treat as no music.
     */
    public final static void initMusic()
    {
        try
        {
            if(music == null)
            {
                themeStream = NovusMidlet.midlet.getClass().getResourceAsStream("/theme.mid");
                music = Manager.createPlayer(themeStream, "audio/midi");
                music.realize();
                music.prefetch();
                music.setLoopCount(-1);
            }
        }
        catch(MediaException e) { }
        catch(IOException e) { }
    }

    /**
     * When LevelData.musicOn is false this stops instead of starting, so the setting takes effect
     * on each call.
     */
    public final static void playMusic()
    {
        if(!LevelData.musicOn)
        {
            stopMusic();
            return;
        }
        try
        {
            if(music != null)
                music.start();
        }
        catch(MediaException e) { }
    }

    public final static void stopMusic()
    {
        try
        {
            if(music != null)
                music.stop();
        }
        catch(MediaException e) { }
    }
}
