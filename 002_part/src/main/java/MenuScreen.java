/*
 * Holds one mode's menu texts, which subclasses vary only by the mode digit, and draws text in
 * white anchored at the top left, with a large bold or a small plain system font. A name being
 * entered is kept as an array of letter codes. toText turns that array into a string before it is
 * drawn or measured.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu texts of one mode and their drawing. An entry code 0 is a blank and 1..25 are the
 * letters A..Y.
 */
abstract class MenuScreen
{

    String mainMenuTitle = "MAIN MENU";
    String mainItemStartText = "START";
    String mainItemNewText = "NEW";
    String mainItemSettingsText = "SETTINGS";
    String mainItemExitText = "EXIT";
    String softKeyLeftText = "BACK";
    String softKeyRightText = "OK";
    String newGameOptionText = "NEW GAME";
    String continueOptionText = "CONTINUE";
    String entryTitleText = "ENTRY";
    String entryPromptText = "ENTER NAME";
    String toggleOneText = "TOGGLE ONE";
    String toggleTwoText = "TOGGLE TWO";
    String modeText = "MODE";
    String subScreenATitle = "SCREEN A";
    String subScreenAHeader = "A HEADER";
    String subScreenALine1 = "A LINE 1";
    String subScreenALine2 = "A LINE 2";
    String subScreenALine3 = "A LINE 3";
    String subScreenALine4 = "A LINE 4";
    String subScreenALine5 = "A LINE 5";
    String subScreenALine6 = "A LINE 6";
    String subScreenALine7 = "A LINE 7";
    String subScreenANote1 = "A NOTE 1";
    String subScreenANote2 = "A NOTE 2";
    String subScreenANote3 = "A NOTE 3";
    String subScreenANote4 = "A NOTE 4";
    String subScreenANote5 = "A NOTE 5";
    String subScreenANote6 = "A NOTE 6";
    String subScreenBTitle = "SCREEN B";
    String subScreenBHeader = "B HEADER";
    String subScreenBLine1 = "B LINE 1";
    String subScreenBLine2 = "B LINE 2";
    String subScreenBLine3 = "B LINE 3";
    String subScreenBLine4 = "B LINE 4";
    String subScreenBLine5 = "B LINE 5";
    String subScreenBLine6 = "B LINE 6";
    String subScreenBLine7 = "B LINE 7";
    String subScreenBLine8 = "B LINE 8";
    String subScreenBLine9 = "B LINE 9";
    String subScreenBLine10 = "B LINE 10";
    /**
     * The name being edited: ten codes coded like defaultEntry.
     */
    int entryChars[] = new int[10];
    // PLAYER
    int defaultEntry[] = {16, 12, 1, 25, 5, 18, 0, 0, 0, 0};
    boolean highlight;
    Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    MenuScreen(String mode)
    {
        // For example, AltScreen passes "3" and gets "MODE 3".
        modeText = modeText + " " + mode;
    }

    void setToggleOne(boolean on)
    {
        // The plain label is shown until the first call replaces it with its on or off form.
        toggleOneText = on ? "TOGGLE ONE ON" : "TOGGLE ONE OFF";
    }

    void setToggleTwo(boolean on)
    {
        toggleTwoText = on ? "TOGGLE TWO ON" : "TOGGLE TWO OFF";
    }

    /**
     * Note the argument order: y comes before x, the reverse of drawString.
     */
    void drawText(Graphics graphics, String text, int y, int x)
    {
        graphics.setFont(largeFont);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawText(Graphics graphics, int codes[], int y, int x)
    {
        // For example, defaultEntry draws as "PLAYER" followed by four spaces, since each 0
        // becomes a blank.
        drawText(graphics, toText(codes), y, x);
    }

    void drawSmallText(Graphics graphics, String text, int y, int x)
    {
        graphics.setFont(smallFont);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    int textWidth(String text)
    {
        // Measures with the large font only, so it matches drawText and not drawSmallText.
        return largeFont.stringWidth(text);
    }

    int textWidth(int codes[])
    {
        return textWidth(toText(codes));
    }

    private static String toText(int codes[])
    {
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < codes.length; i++)
            text.append(codes[i] == 0 ? ' ' : (char)('A' + codes[i] - 1));

        return text.toString();
    }
}
