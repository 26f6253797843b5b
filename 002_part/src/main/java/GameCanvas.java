/*
 * Draws a full-screen start menu and turns key presses into menu moves, settings changes and calls
 * into Bimmer and Settings. The flags inSettings (with its two sub screens), digitEntry and inInfo
 * pick which screen paint draws, in that priority; keyPressed changes flags and indexes and then
 * repaints. A ten-character entry lives in currentScreen.entryChars: at construction it is loaded
 * from the newest record of the "zzxbname" record store, and when confirmed it is appended as a
 * new record. Texts come from a MenuScreen chosen by Settings value 9, and changing the mode in
 * settings swaps in a new screen object.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas
{

    /**
     * Opened in loadResources and again for each save; null when the first open failed.
     */
    RecordStore recordStore;
    /**
     * Has two uses: the highlighted main-menu row 0..3, and during digit entry the value 0..25 of
     * the character at digitIndex, which paint writes into entryChars.
     */
    int selection;
    /**
     * Ten bytes, one per entry character, written as one record.
     */
    byte[] saveBuffer;
    /**
     * Receives the newest record; it stays all zeros when nothing could be read.
     */
    byte[] loadBuffer;
    /**
     * Position 0..9 of the character being edited in digit entry.
     */
    int digitIndex;
    /**
     * Added to the entry's left edge to place the digit cursor image.
     */
    int cursorOffset;
    /**
     * Mode 0..3, kept equal to Settings value 9; it selects which MenuScreen subclass supplies the
     * texts.
     */
    int modeIndex;
    /**
     * Row 0..4 in the settings list: the two toggles, sub screens A and B, then the mode.
     */
    int menuItem;
    /**
     * 0 or 1 in the info list; 1 continues and 0 starts a fresh entry.
     */
    int subItem;
    /**
     * paint checks inSettings first, then digitEntry, then inInfo, and otherwise draws the main
     * menu; inSubScreenA and inSubScreenB only matter inside settings.
     */
    boolean digitEntry;
    boolean inSettings;
    /**
     * Local copies of Bimmer's toggles, pushed to currentScreen for display and back to Bimmer
     * whenever they change.
     */
    boolean toggleOne;
    boolean toggleTwo;
    boolean inSubScreenA;
    boolean inSubScreenB;
    boolean inInfo;
    /**
     * Decoded in loadResources; they stay null if loading throws before reaching them.
     */
    Image menuUpImage;
    Image menuDownImage;
    Image arrowsImage;
    Image leftArrowImage;
    Image rightArrowImage;
    Image digitCursorImage;
    Image menuPicImage;
    /**
     * Set from Bimmer.activeScreen at load and after each mode change; holds the texts and the
     * live entry.
     */
    MenuScreen currentScreen;
    /**
     * A DefaultScreen kept whatever the mode; paint takes some sub-screen lines from it.
     */
    MenuScreen secondaryScreen;
    /**
     * Reused for each resource file in turn.
     */
    InputStream resourceStream;
    byte resourceBytes[];

    /**
     * Sets up the buffers and full-screen mode, loads the entry and images, then copies Bimmer's
     * toggles into the canvas and currentScreen and reads the saved mode.
     */
    public GameCanvas()
    {
        recordStore = null;
        saveBuffer = new byte[10];
        loadBuffer = new byte[10];
        setFullScreenMode(true);
        try
        {
            // Failures are only printed, so the canvas is still built when resources are missing.
            loadResources();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        System.currentTimeMillis();
        // Has to come after loadResources, because that is where currentScreen is assigned.
        toggleTwo = Bimmer.getInstance().toggleTwo;
        toggleOne = Bimmer.getInstance().toggleOne;
        currentScreen.setToggleOne(toggleOne);
        currentScreen.setToggleTwo(toggleTwo);
        // modeIndex starts from the saved mode, so the first mode key press steps on from it.
        modeIndex = Settings.getInstance().values[9];
    }

    /**
     * Loads the stored entry into currentScreen.entryChars, then decodes the menu images and cuts
     * the arrows.
     */
    private void loadResources() throws Exception
    {
        // currentScreen must be set first, because the record handling below reads its
        // defaultEntry and writes its entryChars.
        currentScreen = Bimmer.activeScreen;
        try
        {
            // If opening fails, recordStore stays null and the read below is skipped.
            recordStore = RecordStore.openRecordStore("zzxbname", true);
        }
        catch(RecordStoreNotFoundException e) { }
        catch(RecordStoreException e) { }
        if(recordStore != null)
        try
        {
            // getNumRecords is used as the record ID, which is the newest record while IDs run
            // 1..n. An empty store gives ID 0, which throws InvalidRecordIDException and leads to
            // the default below. A record that does not fit the ten-byte buffer throws
            // ArrayIndexOutOfBoundsException, which is ignored.
            recordStore.getRecord(recordStore.getNumRecords(), loadBuffer, 0);
        }
        catch(ArrayIndexOutOfBoundsException e) { }
        catch(InvalidRecordIDException e)
        {
            // No saved entry yet: store the default one first
            for(int i = 0; i < 10; i++)
                saveBuffer[i] = (byte)currentScreen.defaultEntry[i];

            // On an empty store the count becomes 1 after this add, so the read below fetches
            // record 1, the default just written.
            recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            recordStore.getRecord(recordStore.getNumRecords(), loadBuffer, 0);
        }
        catch(RecordStoreNotOpenException e) { }
        catch(RecordStoreException e) { }
        // If no read succeeded, the ten zeros of the fresh loadBuffer become the entry.
        for(int index = 0; index < 10; index++)
            currentScreen.entryChars[index] = loadBuffer[index];

        // Image data in the resource files starts after a 100-byte prefix
        try
        {
            resourceStream = getClass().getResourceAsStream("/res/menu_up.png");
            // The buffer is sized by available() and filled by a single read. For an 1100-byte
            // file, the image is built from bytes 100..1099, which is 1000 bytes.
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            menuUpImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
            resourceStream = getClass().getResourceAsStream("/res/menu_down.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            menuDownImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
            resourceStream = getClass().getResourceAsStream("/res/arrows.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            arrowsImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
            // Both arrows are 12x40 cuts of the arrow sheet at x 2 and x 51; transform 0,
            // Sprite.TRANS_NONE, leaves them unturned.
            leftArrowImage = Image.createImage(arrowsImage, 2, 0, 12, 40, 0);
            rightArrowImage = Image.createImage(arrowsImage, 51, 0, 12, 40, 0);
            Image.createImage(arrowsImage, 51, 0, 12, 40, 5);
            // The cursor is the x 2 cut with transform 5, Sprite.TRANS_ROT90, so it is turned a
            // quarter and becomes 40 wide by 12 high.
            digitCursorImage = Image.createImage(arrowsImage, 2, 0, 12, 40, 5);
            resourceStream = getClass().getResourceAsStream("/res/menu_pic.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            menuPicImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
            // Built here whatever the mode, so the sub screens can mix its lines with
            // currentScreen's.
            secondaryScreen = new DefaultScreen();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Counts the entries equal to zero. paint widens its centring term by 3 pixels per zero
     * character; for example {0, 5, 0} gives 2, which adds 6.
     */
    private static int countZeros(int anArray[])
    {
        int zeros = 0;
        for(int i = 0; i < anArray.length; i++)
            if(anArray[i] == 0)
                zeros++;

        return zeros;
    }

    /**
     * Draws the background, the frame images and both soft key labels, then one screen chosen by
     * the flags. drawText takes the row before the column, as the centred calls show, so
     * (getWidth() - textWidth) / 2 is the column that centres a string.
     */
    protected final void paint(Graphics graphics)
    {
        // Clears the whole canvas in the Graphics' current colour before anything else is drawn.
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each image is placed by its top-left
        // corner.
        graphics.drawImage(menuPicImage, 0, 10, 20);
        graphics.drawImage(menuUpImage, 0, 0, 20);
        graphics.drawImage(menuDownImage, 0, 196, 20);
        // Both soft key labels are on row 202, one at column 5 and one at column 72.
        currentScreen.drawText(graphics, currentScreen.softKeyLeftText, 202, 5);
        currentScreen.drawText(graphics, currentScreen.softKeyRightText, 202, 72);
        // The else after the inner if-else belongs to this if, so settings take priority over
        // digit entry, info and the main menu.
        if(inSettings)
            if(inSubScreenA || inSubScreenB)
            {
                // Sub screen B is drawn when both sub-screen flags are set.
                if(!inSubScreenB)
                {
                    currentScreen.drawText(graphics, currentScreen.subScreenATitle, 5, 15);
                    // Centred: with a 176-pixel width and a 100-pixel header, the column is (176 -
                    // 100) / 2 = 38.
                    currentScreen.drawText(graphics, currentScreen.subScreenAHeader, 30, (getWidth() - currentScreen.textWidth(currentScreen.subScreenAHeader)) / 2);
                    // The notes come from the DefaultScreen at column 30, rows 125 to 175 in steps
                    // of 10, in the order 3, 2, 1, 4, 5, 6.
                    secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenANote3, 125, 30);
                    secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenANote2, 135, 30);
                    secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenANote1, 145, 30);
                    secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenANote4, 155, 30);
                    secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenANote5, 165, 30);
                    secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenANote6, 175, 30);
                    // In mode 1 the seven body lines come from the mode's own screen; in every
                    // other mode they come from the DefaultScreen.
                    if(Settings.getInstance().values[9] == 1)
                    {
                        currentScreen.drawSmallText(graphics, currentScreen.subScreenALine1, 50, 2);
                        currentScreen.drawSmallText(graphics, currentScreen.subScreenALine2, 60, 2);
                        currentScreen.drawSmallText(graphics, currentScreen.subScreenALine3, 70, 2);
                        currentScreen.drawSmallText(graphics, currentScreen.subScreenALine4, 80, 2);
                        currentScreen.drawSmallText(graphics, currentScreen.subScreenALine5, 90, 2);
                        currentScreen.drawSmallText(graphics, currentScreen.subScreenALine6, 100, 2);
                        currentScreen.drawSmallText(graphics, currentScreen.subScreenALine7, 110, 2);
                    } else
                    {
                        secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenALine1, 50, 2);
                        secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenALine2, 60, 2);
                        secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenALine3, 70, 2);
                        secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenALine4, 80, 2);
                        secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenALine5, 90, 2);
                        secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenALine6, 100, 2);
                        secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenALine7, 110, 2);
                    }
                } else
                if(Settings.getInstance().values[9] != 1)
                {
                    currentScreen.drawText(graphics, currentScreen.subScreenBTitle, 5, 15);
                    currentScreen.drawText(graphics, currentScreen.subScreenBHeader, 28, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine1, 40, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine2, 60, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine3, 70, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine4, 80, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine5, 100, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine6, 110, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine7, 120, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine8, 130, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine9, 140, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine10, 150, 2);
                } else
                {
                    currentScreen.drawText(graphics, currentScreen.subScreenBTitle, 5, 15);
                    currentScreen.drawText(graphics, currentScreen.subScreenBHeader, 28, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine3, 70, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine8, 104, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine9, 114, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine5, 124, 2);
                    currentScreen.drawSmallText(graphics, currentScreen.subScreenBLine10, 134, 2);
                    secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenBLine1, 40, 2);
                    secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenBLine2, 60, 2);
                    secondaryScreen.drawSmallText(graphics, secondaryScreen.subScreenBLine4, 84, 2);
                }
            } else
            {
                // The arrows step 20 pixels per row from 65, so the 40-pixel images span the
                // item's text: menuItem 2 covers rows 105 to 145, around the text at 120. One
                // arrow is at column 157 and the other at column 5.
                graphics.drawImage(leftArrowImage, 157, 65 + 20 * menuItem, 20);
                graphics.drawImage(rightArrowImage, 5, 65 + 20 * menuItem, 20);
                currentScreen.drawText(graphics, currentScreen.mainItemSettingsText, 5, 15);
                // Five centred items at rows 80 to 160 match menuItem 0 to 4.
                currentScreen.drawText(graphics, currentScreen.toggleOneText, 80, (getWidth() - currentScreen.textWidth(currentScreen.toggleOneText)) / 2);
                currentScreen.drawText(graphics, currentScreen.toggleTwoText, 100, (getWidth() - currentScreen.textWidth(currentScreen.toggleTwoText)) / 2);
                currentScreen.drawText(graphics, currentScreen.subScreenATitle, 120, (getWidth() - currentScreen.textWidth(currentScreen.subScreenATitle)) / 2);
                currentScreen.drawText(graphics, currentScreen.subScreenBTitle, 140, (getWidth() - currentScreen.textWidth(currentScreen.subScreenBTitle)) / 2);
                currentScreen.drawText(graphics, currentScreen.modeText, 160, (getWidth() - currentScreen.textWidth(currentScreen.modeText)) / 2);
            }
        else
        if(digitEntry)
        {
            currentScreen.drawText(graphics, currentScreen.entryTitleText, 3, 20);
            currentScreen.drawText(graphics, currentScreen.entryPromptText, 55, (getWidth() - currentScreen.textWidth(currentScreen.entryPromptText)) / 2);
            // Writes the current selection into the entry on every paint, so the edited character
            // shows the value chosen with up and down before it is confirmed.
            currentScreen.entryChars[digitIndex] = selection;
            // The column is (width - text width + 3 per zero character) / 2; for example width
            // 176, text width 80 and 2 zeros give (176 - 80 + 6) / 2 = 51.
            currentScreen.drawText(graphics, currentScreen.entryChars, 100, (getWidth() - currentScreen.textWidth(currentScreen.entryChars) + countZeros(currentScreen.entryChars) * 3) / 2);
            // The arrows flank the entry at row 85: one 20 pixels left of the start column, the
            // other at the width minus that column plus 7, which is 176 - 51 + 7 = 132 in the
            // example above.
            graphics.drawImage(leftArrowImage, (getWidth() - currentScreen.textWidth(currentScreen.entryChars) + countZeros(currentScreen.entryChars) * 3) / 2 - 20, 85, 20);
            graphics.drawImage(rightArrowImage, getWidth() - (getWidth() - currentScreen.textWidth(currentScreen.entryChars) + countZeros(currentScreen.entryChars) * 3) / 2 + 7, 85, 20);
            currentScreen.highlight = true;
            // The cursor sits at row 115, below the text, shifted by cursorOffset and pulled back
            // 13 pixels from the entry's start column.
            graphics.drawImage(digitCursorImage, (getWidth() - currentScreen.textWidth(currentScreen.entryChars) + countZeros(currentScreen.entryChars) * 3) / 2 + cursorOffset - 13, 115, 20);
            currentScreen.highlight = false;
        } else
        if(inInfo)
        {
            currentScreen.drawText(graphics, currentScreen.mainItemNewText, 5, 20);
            // subItem 0 or 1 puts the arrows at row 65 or 85, around the two options at rows 80
            // and 100.
            graphics.drawImage(leftArrowImage, 152, 65 + 20 * subItem, 20);
            graphics.drawImage(rightArrowImage, 10, 65 + 20 * subItem, 20);
            currentScreen.drawText(graphics, currentScreen.newGameOptionText, 80, (getWidth() - currentScreen.textWidth(currentScreen.newGameOptionText)) / 2);
            currentScreen.drawText(graphics, currentScreen.continueOptionText, 100, (getWidth() - currentScreen.textWidth(currentScreen.continueOptionText)) / 2);
        } else
        {
            // selection 0 to 3 matches the four items at rows 80 to 140.
            graphics.drawImage(leftArrowImage, 152, 65 + 20 * selection, 20);
            graphics.drawImage(rightArrowImage, 10, 65 + 20 * selection, 20);
            currentScreen.drawText(graphics, currentScreen.mainMenuTitle, 5, 20);
            currentScreen.drawText(graphics, currentScreen.mainItemStartText, 80, (getWidth() - currentScreen.textWidth(currentScreen.mainItemStartText)) / 2);
            currentScreen.drawText(graphics, currentScreen.mainItemNewText, 100, (getWidth() - currentScreen.textWidth(currentScreen.mainItemNewText)) / 2);
            currentScreen.drawText(graphics, currentScreen.mainItemSettingsText, 120, (getWidth() - currentScreen.textWidth(currentScreen.mainItemSettingsText)) / 2);
            currentScreen.drawText(graphics, currentScreen.mainItemExitText, 140, (getWidth() - currentScreen.textWidth(currentScreen.mainItemExitText)) / 2);
        }
        graphics.setColor(255, 0, 0);
        graphics.setColor(0, 0, 0);
        System.currentTimeMillis();
    }

    /**
     * Releases are ignored; all key handling happens on press.
     */
    public final void keyReleased(int keyCode)
    {
    }

    /**
     * The key groups are separate ifs with distinct codes, so one press runs at most one group,
     * and every press ends with a repaint. The groups are next, down, up, previous, select, code
     * -7 (which mirrors select) and code -6 (which goes back).
     */
    public final void keyPressed(int key)
    {
        // Canvas.KEY_NUM6 (54) plus two device codes. In digit entry it moves to the next
        // character; in the settings list it flips or steps the highlighted item.
        if(key == -62 || key == 54 || key == -4)
        {
            // digitIndex stops at 9, so editing stays within the ten slots; the new character
            // starts at value 1.
            if(digitIndex < 9 && digitEntry)
            {
                // The value is stored before advancing because paint only writes selection at the
                // current index.
                currentScreen.entryChars[digitIndex] = selection;
                digitIndex++;
                selection = 1;
            }
            // Only the top settings list reacts; an open sub screen ignores this key.
            if(inSettings && !inSubScreenA && !inSubScreenB)
            {
                if(menuItem == 0)
                {
                    // Next and previous both flip toggleOne; the new value goes to currentScreen
                    // for display and to Bimmer.
                    if(!toggleOne)
                    {
                        toggleOne = true;
                        currentScreen.setToggleOne(toggleOne);
                        Bimmer.getInstance().toggleOne = toggleOne;
                    } else
                    {
                        toggleOne = false;
                        currentScreen.setToggleOne(toggleOne);
                        Bimmer.getInstance().toggleOne = toggleOne;
                    }
                } else
                if(menuItem == 1)
                {
                    if(!toggleTwo)
                    {
                        toggleTwo = true;
                        currentScreen.setToggleTwo(toggleTwo);
                        Bimmer.getInstance().toggleTwo = toggleTwo;
                        // toggleTwoState is cleared before enableToggleTwo or disableToggleTwo
                        // runs, in both directions.
                        Bimmer.getInstance().toggleTwoState = false;
                        Bimmer.getInstance().enableToggleTwo();
                    } else
                    {
                        toggleTwo = false;
                        currentScreen.setToggleTwo(toggleTwo);
                        Bimmer.getInstance().toggleTwo = toggleTwo;
                        Bimmer.getInstance().toggleTwoState = false;
                        Bimmer.getInstance().disableToggleTwo();
                    }
                } else
                if(menuItem == 4)
                {
                    // Steps 0, 1, 2, 3 and wraps to 0; the previous key runs the same cycle
                    // backwards.
                    if(modeIndex < 3)
                        modeIndex++;
                    else
                        modeIndex = 0;
                    // The mode is saved at once, then the matching screen object replaces
                    // Bimmer.activeScreen; values 0 to 3 map to DefaultScreen, ModeScreen,
                    // ExtraScreen and AltScreen.
                    Settings.getInstance().values[9] = (byte)modeIndex;
                    Settings.getInstance().save();
                    if(Settings.getInstance().values[9] == 0)
                        Bimmer.activeScreen = new DefaultScreen();
                    if(Settings.getInstance().values[9] == 1)
                        Bimmer.activeScreen = new ModeScreen();
                    if(Settings.getInstance().values[9] == 2)
                        Bimmer.activeScreen = new ExtraScreen();
                    if(Settings.getInstance().values[9] == 3)
                        Bimmer.activeScreen = new AltScreen();
                    // The fresh screen object is given the current toggles, and its entry is reset
                    // to its own default, dropping the loaded entry.
                    currentScreen = Bimmer.activeScreen;
                    toggleTwo = Bimmer.getInstance().toggleTwo;
                    toggleOne = Bimmer.getInstance().toggleOne;
                    currentScreen.setToggleOne(toggleOne);
                    currentScreen.setToggleTwo(toggleTwo);
                    for(int j = 0; j < 10; j++)
                        currentScreen.entryChars[j] = currentScreen.defaultEntry[j];

                }
            }
        }
        // Canvas.KEY_NUM8 (56) plus two device codes move down.
        if(key == -60 || key == 56 || key == -2)
        {
            // With two info options, down and up both just swap subItem between 0 and 1.
            if(inInfo)
                if(subItem == 1)
                    subItem = 0;
                else
                    subItem = 1;
            // In digit entry the character value runs 0 to 25 and wraps from 25 back to 0.
            if(digitEntry)
                if(selection < 25)
                    selection++;
                else
                    selection = 0;
            else
            {
                if(inSettings && !inSubScreenA && !inSubScreenB)
                    if(menuItem < 4)
                        menuItem++;
                    else
                        menuItem = 0;
                // selection also moves while the settings or info list is shown; the exits from
                // settings set it back to 0.
                if(selection < 3)
                    selection++;
                else
                    selection = 0;
            }
        }
        // Canvas.KEY_NUM2 (50) plus two device codes move up, mirroring the down group: the wraps
        // go from 0 to 25, 0 to 4 and 0 to 3.
        if(key == -59 || key == 50 || key == -1)
        {
            if(inInfo)
                if(subItem == 1)
                    subItem = 0;
                else
                    subItem = 1;
            if(digitEntry)
                if(selection > 0)
                    selection--;
                else
                    selection = 25;
            else
            {
                if(inSettings && !inSubScreenA && !inSubScreenB)
                    if(menuItem > 0)
                        menuItem--;
                    else
                        menuItem = 4;
                if(selection > 0)
                    selection--;
                else
                    selection = 3;
            }
        }
        // Canvas.KEY_NUM4 (52) plus two device codes. In digit entry it steps back one character;
        // in the settings list it acts like next, except that the mode steps backwards.
        if(key == -61 || key == 52 || key == -3)
        {
            if(digitIndex > 0 && digitEntry)
            {
                // The slot being left is cleared to 0, and the previous character's value becomes
                // the live selection, so paint keeps showing it.
                currentScreen.entryChars[digitIndex] = 0;
                digitIndex--;
                selection = currentScreen.entryChars[digitIndex];
            }
            if(inSettings && !inSubScreenA && !inSubScreenB)
            {
                if(menuItem == 0)
                {
                    if(!toggleOne)
                    {
                        toggleOne = true;
                        currentScreen.setToggleOne(toggleOne);
                        Bimmer.getInstance().toggleOne = toggleOne;
                    } else
                    {
                        toggleOne = false;
                        currentScreen.setToggleOne(toggleOne);
                        Bimmer.getInstance().toggleOne = toggleOne;
                    }
                } else
                if(menuItem == 1)
                {
                    if(!toggleTwo)
                    {
                        toggleTwo = true;
                        currentScreen.setToggleTwo(toggleTwo);
                        Bimmer.getInstance().toggleTwo = toggleTwo;
                        Bimmer.getInstance().toggleTwoState = false;
                        Bimmer.getInstance().enableToggleTwo();
                    } else
                    {
                        toggleTwo = false;
                        currentScreen.setToggleTwo(toggleTwo);
                        Bimmer.getInstance().toggleTwo = toggleTwo;
                        Bimmer.getInstance().toggleTwoState = false;
                        Bimmer.getInstance().disableToggleTwo();
                    }
                } else
                if(menuItem == 4)
                {
                    // Wraps from 0 to 3, so from DefaultScreen's mode one press lands on
                    // AltScreen's.
                    if(modeIndex > 0)
                        modeIndex--;
                    else
                        modeIndex = 3;
                    Settings.getInstance().values[9] = (byte)modeIndex;
                    Settings.getInstance().save();
                    if(Settings.getInstance().values[9] == 0)
                        Bimmer.activeScreen = new DefaultScreen();
                    if(Settings.getInstance().values[9] == 1)
                        Bimmer.activeScreen = new ModeScreen();
                    if(Settings.getInstance().values[9] == 2)
                        Bimmer.activeScreen = new ExtraScreen();
                    if(Settings.getInstance().values[9] == 3)
                        Bimmer.activeScreen = new AltScreen();
                    currentScreen = Bimmer.activeScreen;
                    toggleTwo = Bimmer.getInstance().toggleTwo;
                    toggleOne = Bimmer.getInstance().toggleOne;
                    currentScreen.setToggleOne(toggleOne);
                    currentScreen.setToggleTwo(toggleTwo);
                    for(int j = 0; j < 10; j++)
                        currentScreen.entryChars[j] = currentScreen.defaultEntry[j];

                }
            }
        }
        // Canvas.KEY_NUM5 (53) plus two device codes select.
        if(key == -26 || key == 53 || key == -5)
            if(inInfo)
            {
                // Leaving info: option 1 continues, and option 0 resets progress and opens digit
                // entry.
                inInfo = false;
                if(subItem == 1)
                    Bimmer.getInstance().continueGame();
                else
                {
                    // Settings values 0 to 7 are reset (value 1 to 35, the rest to 0) and saved
                    // before the entry screen opens; value 9, the mode, is kept.
                    Settings.getInstance().values[0] = 0;
                    Settings.getInstance().values[1] = 35;
                    Settings.getInstance().values[2] = 0;
                    Settings.getInstance().values[3] = 0;
                    Settings.getInstance().values[4] = 0;
                    Settings.getInstance().values[5] = 0;
                    Settings.getInstance().values[6] = 0;
                    Settings.getInstance().values[7] = 0;
                    Settings.getInstance().save();
                    for(int j = 0; j < 10; j++)
                        currentScreen.entryChars[j] = currentScreen.defaultEntry[j];

                    digitEntry = true;
                    digitIndex = 0;
                    selection = 0;
                    // selection takes the first default character, so entry starts at index 0
                    // showing that value.
                    selection = currentScreen.entryChars[0];
                    subItem = 0;
                }
            } else
            if(!inSettings)
            {
                // Confirming appends the entry as a new record rather than overwriting, so
                // loadResources reads it as the newest one next time.
                if(digitEntry)
                {
                    for(int j = 0; j < 10; j++)
                        saveBuffer[j] = (byte)currentScreen.entryChars[j];

                    try
                    {
                        // Each save opens the store and closes it below, so a save still works when the
                        // open at start failed or an earlier close took the store's last opening.
                        recordStore = RecordStore.openRecordStore("zzxbname", true);
                        recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                    }
                    catch(RecordStoreFullException e) { }
                    catch(RecordStoreNotOpenException e) { }
                    catch(RecordStoreException e) { }
                    if(recordStore != null)
                    try
                    {
                        recordStore.closeRecordStore();
                    }
                    catch(RecordStoreNotOpenException e) { }
                    catch(RecordStoreException e) { }
                    // A failed open or add is swallowed above, and the game continues either way.
                    Bimmer.getInstance().continueGame();
                } else
                {
                    // Main menu: 0 starts the game, 1 opens info, 2 opens settings and 3 quits.
                    // The checks are separate ifs, and the reset to 0 when opening settings
                    // matches none of the later checks.
                    if(selection == 0)
                    {
                        Bimmer.getInstance().startFromMenu = true;
                        Bimmer.getInstance().gameStarting = true;
                        Bimmer.getInstance().startGame();
                    }
                    if(selection == 1)
                    {
                        inInfo = true;
                        Bimmer.getInstance().startFromMenu = false;
                    }
                    if(selection == 2)
                    {
                        inSettings = true;
                        selection = 0;
                    }
                    if(selection == 3)
                        Bimmer.quitApp();
                }
            } else
            if(!inSubScreenA && !inSubScreenB)
            {
                // At the top of settings, select on a toggle or the mode row leaves settings and
                // hands toggleOne to Bimmer; rows 2 and 3 open sub screens A and B. Inside a sub
                // screen, select closes it and returns to the list.
                if(menuItem == 0 || menuItem == 1 || menuItem == 4)
                {
                    inSettings = false;
                    selection = 0;
                    Bimmer.getInstance().toggleOne = toggleOne;
                } else
                if(menuItem == 2)
                    inSubScreenA = true;
                else
                if(menuItem == 3)
                    inSubScreenB = true;
            } else
            if(!inSubScreenB)
                inSubScreenA = false;
            else
                inSubScreenB = false;
        // Runs the same steps as select, except that starting from the main menu leaves
        // startFromMenu untouched and opening info does not clear it.
        if(key == -7)
            if(inInfo)
            {
                inInfo = false;
                if(subItem == 1)
                    Bimmer.getInstance().continueGame();
                else
                {
                    Settings.getInstance().values[0] = 0;
                    Settings.getInstance().values[1] = 35;
                    Settings.getInstance().values[2] = 0;
                    Settings.getInstance().values[3] = 0;
                    Settings.getInstance().values[4] = 0;
                    Settings.getInstance().values[5] = 0;
                    Settings.getInstance().values[6] = 0;
                    Settings.getInstance().values[7] = 0;
                    Settings.getInstance().save();
                    for(int j = 0; j < 10; j++)
                        currentScreen.entryChars[j] = currentScreen.defaultEntry[j];

                    digitEntry = true;
                    digitIndex = 0;
                    selection = 0;
                    selection = currentScreen.entryChars[0];
                    subItem = 0;
                }
            } else
            if(!inSettings)
            {
                if(digitEntry)
                {
                    for(int j = 0; j < 10; j++)
                        saveBuffer[j] = (byte)currentScreen.entryChars[j];

                    try
                    {
                        recordStore = RecordStore.openRecordStore("zzxbname", true);
                        recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                    }
                    catch(RecordStoreFullException e) { }
                    catch(RecordStoreNotOpenException e) { }
                    catch(RecordStoreException e) { }
                    if(recordStore != null)
                    try
                    {
                        recordStore.closeRecordStore();
                    }
                    catch(RecordStoreNotOpenException e) { }
                    catch(RecordStoreException e) { }
                    Bimmer.getInstance().continueGame();
                } else
                {
                    if(selection == 0)
                    {
                        Bimmer.getInstance().gameStarting = true;
                        Bimmer.getInstance().startGame();
                    }
                    if(selection == 1)
                        inInfo = true;
                    if(selection == 2)
                    {
                        inSettings = true;
                        selection = 0;
                    }
                    if(selection == 3)
                        Bimmer.quitApp();
                }
            } else
            if(!inSubScreenA && !inSubScreenB)
            {
                if(menuItem == 0 || menuItem == 1 || menuItem == 4)
                {
                    inSettings = false;
                    selection = 0;
                    Bimmer.getInstance().toggleOne = toggleOne;
                } else
                if(menuItem == 2)
                    inSubScreenA = true;
                else
                if(menuItem == 3)
                    inSubScreenB = true;
            } else
            if(!inSubScreenB)
                inSubScreenA = false;
            else
                inSubScreenB = false;
        // Goes back one level: digit entry and info return to the main menu, the settings list
        // closes and passes toggleOne to Bimmer, and an open sub screen closes.
        if(key == -6)
            if(!inSettings)
            {
                if(digitEntry)
                {
                    // Leaving digit entry this way keeps entryChars as edited but writes no
                    // record.
                    digitEntry = false;
                    selection = 0;
                } else
                {
                    inInfo = false;
                    selection = 0;
                }
            } else
            if(!inSubScreenA && !inSubScreenB)
            {
                inSettings = false;
                selection = 0;
                Bimmer.getInstance().toggleOne = toggleOne;
            } else
            if(!inSubScreenB)
                inSubScreenA = false;
            else
                inSubScreenB = false;
        // Every key press, handled or not, leads to a repaint.
        repaint();
    }
}
