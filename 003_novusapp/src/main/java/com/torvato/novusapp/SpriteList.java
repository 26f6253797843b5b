/*
 * Draws up to eight wrapped text entries inside one box and scrolls them with keys 2 and 8, using
 * static state shared with its callers. setLayout must come before addEntry, because it empties
 * the list and resets scroll. update reads and clears NovusCanvas's held key flags, and drawAll
 * draws every entry at the same scroll, then adds arrows above when scrolled and below when the
 * last draw returned false.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

public final class SpriteList 
{
    /**
     * Parallel arrays: entry i keeps its text id and alignment at the same index.
     */
    static int[] entryTextIds = new int[8];
    static int[] entryAlign = new int[8];
    static int entryCount = 0;
    static int originX;
    static int originY;
    static int width;
    static int height;
    /**
     * Vertical offset passed to drawWrapped, kept at 0 or below: key 2 moves it back toward 0 and
     * key 8 makes it more negative.
     */
    static int scroll = 0;
    static int index;
    /**
     * Result of drawWrapped for the last entry drawn; false allows scrolling on key 8 and shows
     * the bottom markers.
     */
    static boolean hasVisibleEntry = false;

    public static final void addEntry(int textId, int alignFlags)
    {
        // Entries past the eighth are dropped without notice.
        if(entryCount < entryTextIds.length)
        {
            entryTextIds[entryCount] = textId;
            entryAlign[entryCount] = alignFlags;
            entryCount++;
        }
    }

    public static final void setLayout(int originXPos, int originYPos, int layoutWidth, int layoutHeight)
    {
        entryCount = 0;
        originX = originXPos;
        originY = originYPos;
        width = layoutWidth;
        height = layoutHeight;
        scroll = 0;
    }
    
    public static final void update()
    {
        if(NovusCanvas.key2Held)
        {
            NovusCanvas.key2Held = false;
            // Scrolls by the box height less 8 and clamps at 0; with height 100 each step is 92,
            // so -92 returns to 0 and 0 stays 0.
            scroll += height - 8;
            if(scroll > 0)
                scroll = 0;
        }
        if(NovusCanvas.key8Held && !hasVisibleEntry)
        {
            // Clearing the flag makes one press scroll one step even if the key stays down.
            NovusCanvas.key8Held = false;
            scroll -= height - 8;
        }
    }

    public static final void drawAll(Graphics g)
    {
        // Each pass overwrites hasVisibleEntry, so only the last entry's result is left for update
        // and the markers.
        for(index = 0; index < entryCount; index++)
            hasVisibleEntry = NovusCanvas.textRenderer.drawWrapped(g, entryTextIds[index], originX, originY, width, height, 16, NovusCanvas.indexFour, entryAlign[index], scroll);

        if(scroll < 0)
            SpriteList.drawTopMarkers();
        if(!hasVisibleEntry)
            SpriteList.drawBottomMarkers();
    }

    public static final void drawEntries(Graphics g)
    {
        for(index = 0; index < entryCount; index++)
            hasVisibleEntry = NovusCanvas.textRenderer.drawWrapped(g, entryTextIds[index], originX, originY, width, height, 16, NovusCanvas.indexFour, entryAlign[index], scroll);
    }

    public static final void drawTopMarkers()
    {
        LevelData.arrowSprite.defineReferencePixel(6, 8);
        // Transform 6 is Sprite.TRANS_ROT270; the arrow is painted twice, at x 32 and 96, 7 px
        // above the box.
        LevelData.arrowSprite.setTransform(6);
        LevelData.arrowSprite.setRefPixelPosition(32, originY - 7);
        LevelData.arrowSprite.paint(SpriteRenderer.graphics);
        LevelData.arrowSprite.setRefPixelPosition(96, originY - 7);
        LevelData.arrowSprite.paint(SpriteRenderer.graphics);
    }

    public static final void drawBottomMarkers()
    {
        LevelData.arrowSprite.defineReferencePixel(6, 8);
        // Transform 5 is Sprite.TRANS_ROT90, with the arrows 7 px below the box's bottom edge.
        LevelData.arrowSprite.setTransform(5);
        LevelData.arrowSprite.setRefPixelPosition(32, originY + height + 7);
        LevelData.arrowSprite.paint(SpriteRenderer.graphics);
        LevelData.arrowSprite.setRefPixelPosition(96, originY + height + 7);
        LevelData.arrowSprite.paint(SpriteRenderer.graphics);
    }
}
