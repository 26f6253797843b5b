/*
 * Renders localized text lines from packed resource data: setLanguage loads a byte array of
 * character codes and a table of start offsets, one per line index. Measuring and wrapping stop a
 * line at a code of zero or below. A code n is shown as the n-th character of charset and measured
 * with font in 16.16 fixed point. drawAligned measures a line and draws it as one shadowed row,
 * while drawWrapped repeatedly asks findBreak where the next row ends and draws that span with
 * drawTextLine. The methods share scratch fields such as charPos, lineWidthAccum and endOfText, so
 * setLanguage must run first and calls must not interleave.
 */
package com.torvato.novusapp;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    /**
     * A code n is shown as charset.charAt(n), taken via getChars into charBuf for measuring and
     * via substring for drawing.
     */
    public static String charset = "!\"(),.:;=?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00A1\u00BF\u00C0\u00C1\u00C2\u00C3\u00C4\u00C7\u00C8\u00C9\u00CA\u00CC\u00CD\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA\u00DC\u00DF\u00E0\u00E1\u00E2\u00E3\u00E4\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC /'0123456789-#*@| ";
    /**
     * Font.getFont(0,0,0) requests the system face, plain style and medium size; every advance
     * width in this class comes from its charWidth.
     */
    public static Font font = Font.getFont(0,0,0);
    /**
     * In this class only findBreak reads these entries, and only to test for zero: a code whose
     * entry is zero ends the current row there.
     */
    public static int glyphWidths[] = {8, 3, 7, 7, 3, 3, 4, 3, 6, 8, 10, 10, 10, 10, 10, 10, 10, 11, 7, 9, 10, 11, 12, 10,
                                11, 10, 10, 10, 10, 10, 10, 10, 12, 10, 10, 10, 10, 8, 8, 8, 9, 8, 10, 8, 5, 6,
                                8, 5, 13, 8, 8, 8, 8, 8, 8, 5, 8, 8, 12, 8, 8, 8, 3, 5, 10,
                                10, 10, 10, 10, 10, 10, 10, 10, 6, 6, 10, 10, 10, 10, 10, 10, 10, 10, 10,
                                8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 4, 4, 8, 8, 8, 8,
                                8, 8, 8, 8, 8, 8, 6, 8, 5, 10, 5, 10, 10, 10, 10, 10, 10, 10,
                                10, 8, 10, 10, 12, 0, 0};
    /**
     * drawAligned uses this to shift a line half a row down or one full row up.
     */
    public static int lineHeight = 12;
    int language = 0;
    String[] textFiles = {
        "english.mbg", "french.mbg", "italian.mbg", "german.mbg", "spanish.mbg"
    };
    String[] indexFiles = {
        "english.mbgt", "french.mbgt", "italian.mbgt", "german.mbgt", "spanish.mbgt"
    };
    int offsetX;
    int offsetY;
    int lineWidthAccum;
    int breakIndex;
    int lineStart;
    int lineEnd;
    int drawY;
    int charPos;
    int glyphAdvance;
    /**
     * findBreak sets this when the line's terminator was reached within the width; drawWrapped
     * loops until it is true.
     */
    boolean endOfText = false;
    int scrollOffset = 0;
    char charBuf[] = new char[2];
    byte charCodes[];
    short lineOffsets[];
    int readIndex, count;
    
    /**
     * lang indexes textFiles and indexFiles together, so it must be 0 to 4 or the lookup throws.
     */
    public final void setLanguage(int lang) {
        language = lang;
        loadCharCodes(textFiles[language]);
        loadLineOffsets(indexFiles[language]);
    }

    public final void step()
    {
        // Adding 128 and masking with 4095 cycles scrollOffset through 32 values; 3968 + 128 =
        // 4096 masks back to 0.
        scrollOffset += 128;
        scrollOffset &= 4095;
    }

    /**
     * Draws through drawAligned, then advances scrollOffset once.
     */
    public final void drawAndStep(Graphics g, int lineIndex, int centerOffsetX, int centerOffsetY, int anchorFlags,
                                  int colorIndex) {
        drawAligned(g, lineIndex, centerOffsetX, centerOffsetY, anchorFlags, colorIndex);
        step();
    }

    public final void drawAligned(Graphics g, int lineIndex, int centerOffsetX, int centerOffsetY, int anchorFlags,
                                  int colorIndex) {
        offsetY = 0;
        offsetX = 0;


        // Flag 2 moves the row half a line down and flag 0x20 one line up; flag 1 centres on x and
        // flag 8 right-aligns. Because 8 and 0x20 are tested later, they win over 1 and 2. For a
        // 40-pixel line with flags 1|2, the offsets are -20 and +6.
        if((anchorFlags & 2) != 0)
        {
            offsetY = lineHeight >> 1;
        }
        if((anchorFlags & 1) != 0)
        {
            offsetX = - (getLineWidth(lineIndex) >> 1);
        }
        if((anchorFlags & 8) != 0)
        {
            offsetX = - (getLineWidth(lineIndex));
        }
        if((anchorFlags & 0x20) != 0)
        {
            offsetY = -lineHeight;
        }
        
        // The shadow copy is drawn 2 pixels right and down in NovusCanvas.indexZero before the
        // main copy, so the main text lands on top.
        drawRow(g, lineIndex, 2 + centerOffsetX + offsetX, centerOffsetY + 2 + offsetY, NovusCanvas.indexZero);
        drawRow(g, lineIndex, centerOffsetX + offsetX, centerOffsetY + offsetY, colorIndex);

    }

    public final int getLineWidth(int lineIndex) {
        // Width is summed in 16.16 fixed point and truncated once at the end; a charCodes read
        // past the array's end is printed and the width summed so far is returned.
        charPos = lineOffsets[lineIndex];
        lineWidthAccum = 0;
        try
        {

            // Stored bytes above 127 read as negative Java bytes, so they end the line just as a
            // zero does.
            while(charCodes[charPos] > 0)
            {
                charset.getChars(charCodes[charPos], charCodes[charPos] + 1, charBuf, 0);
                glyphAdvance = font.charWidth(charBuf[0]) << 16;
                lineWidthAccum += glyphAdvance;
                charPos++;
            }



        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return lineWidthAccum >> 16;
    }

    /**
     * Returns an offset, relative to the line's start, of the last character of the row that
     * begins at startOffset; drawTextLine treats it as inclusive.
     */
    public final int findBreak(int lineIndex, int startOffset, int maxWidthPixels) {
        endOfText = false;
        // Start at the line beginning plus the start offset
        charPos = lineOffsets[lineIndex] + startOffset;

        // Accumulate width in fixed-point (16.16 format)
        lineWidthAccum = 0;
        // breakIndex defaults to startOffset and moves to each space scanned, so it ends on the
        // last space before the limit.
        breakIndex = startOffset;


        try
        {
            // Convert max width to fixed-point for comparison
            int maxWidthFixed = maxWidthPixels << 16;

            // Walk through characters until we exceed the width limit
            while(charCodes[charPos] > 0 && lineWidthAccum < maxWidthFixed)
            {
                // Check for special control characters (width array returns 0)
                if((glyphWidths[charCodes[charPos]] << 16) == 0)
                    return charPos - lineOffsets[lineIndex];

                // Get glyph width for current character
                charset.getChars(charCodes[charPos], charCodes[charPos] + 1, charBuf, 0);
                // The width test in the loop condition runs before this glyph is added, so the
                // last glyph taken may overrun the limit. With a 60-pixel limit, 6-pixel glyphs
                // and a space at offset 7 in a longer line, the loop stops after ten glyphs and
                // findBreak returns 7.
                glyphAdvance = font.charWidth(charBuf[0]) << 16;


                // Remember position of each space character
                if(charCodes[charPos] == 109) // space character code
                    breakIndex = charPos - lineOffsets[lineIndex];

                lineWidthAccum += glyphAdvance;
                charPos++;
            }


        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // Only a reached terminator with the total inside the limit ends the text; the rest of the
        // line, up to the terminator's offset, then becomes the last row.
        if(charCodes[charPos] <= 0 && (lineWidthAccum >> 16) <= maxWidthPixels)
        {
            endOfText = true;
            breakIndex = charPos - lineOffsets[lineIndex];
        }

        return breakIndex;
    }

    public final boolean drawWrapped(Graphics g, int lineIndex, int x, int y, int maxWidth, int maxHeight, int spacing, int colorIndex, int alignFlags, int verticalOffset) {
        // Reset drawing state
        endOfText = false;
        lineStart = 0;
        lineEnd = 0;
        // Rows are bottom-anchored, so the first row's baseline sits one spacing below y. drawY
        // ends one spacing past the last row: with y 20, spacing 12, no vertical offset and
        // maxHeight 40, three rows leave drawY at 68 > 60 and return false, while two rows leave
        // 56 and return true.
        drawY = y + spacing + verticalOffset;

        // Process each line until end of text
        while(endOfText == false)
        {
            // Find where this line should break
            lineEnd = findBreak(lineIndex, lineStart, maxWidth);

            // Set clipping region for this line
            g.setClip(x, y, maxWidth, maxHeight);

            // Draw shadow first (offset by 1 pixel)

            drawTextLine(g, lineIndex, lineStart, lineEnd, x + 1, drawY + 1, NovusCanvas.indexZero, alignFlags);

            // Draw main text
            drawTextLine(g, lineIndex, lineStart, lineEnd, x, drawY, colorIndex, alignFlags);

            // Move to next line
            drawY += spacing;
            // Offsets are inclusive, so the next row starts one past the break, skipping the break
            // character itself.
            lineStart = lineEnd + 1;

        }

        // Reset clipping to full screen
        g.setClip(0, 0, 128, 160);

        // Return false if we exceeded the available height below y
        if(y + maxHeight < drawY)
            return false;
        else
            return true;
    }

    public final void drawTextLine(Graphics g, int lineIndex, int startOffset, int endOffset, int x, int y, int colorIndex, int alignFlags) {
        // Get starting character position
        charPos = lineOffsets[lineIndex] + startOffset;
        // endOffset is inclusive: the loop draws through endCharPos and also stops early at a code
        // of zero or below.
        int endCharPos = endOffset + lineOffsets[lineIndex];

        // Convert starting x to fixed-point
        int fixedX = x << 16;



        try
        {

            // Draw characters until end of line
            while(charCodes[charPos] > 0 && charPos <= endCharPos)
            {


                // Get glyph width and position
                charset.getChars(charCodes[charPos], charCodes[charPos] + 1, charBuf, 0);
                // Rows more than 16 pixels above or below the 160-pixel screen are advanced but
                // not drawn. Each glyph is centred in its advance cell: since + binds tighter than
                // >>, its x is (fixedX + glyphAdvance/2) >> 16. Codes 126 and up are advanced but
                // not drawn.
                glyphAdvance = font.charWidth(charBuf[0]) << 16;

                // Only draw if not completely off-screen vertically
                if(y < -16 || y >= 160 + 16)
                {
                    // Skip drawing but still advance position

                }
                else

                {
                    // Select text colour
                    switch(colorIndex)
                    {
                        // Colour indices 0 to 4 give black, red, green, cyan and yellow; any other
                        // index keeps the Graphics' current colour.
                        case 0:
                            g.setColor(0, 0, 0);
                            break;
                        case 1:
                            g.setColor(255, 0, 0);
                            break;
                        case 2:
                            g.setColor(0, 255, 0);
                            break;
                        case 3:
                            g.setColor(0, 255, 255);
                            break;
                        case 4:
                            g.setColor(255, 255, 0);
                            break;
                    }

                    // Draw the glyph if not a special control character
                    if(!(charCodes[charPos] >= 126))
                        g.drawString(charset.substring(charCodes[charPos], charCodes[charPos] + 1), fixedX + (glyphAdvance >> 1) >> 16, y, Graphics.HCENTER | Graphics.BOTTOM);
                }

                // Advance to next character position
                fixedX += glyphAdvance;
                charPos++;
            }




        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    

    /**
     * Draws a whole line left to right, each glyph left-anchored at its truncated fixed-point x
     * and bottom-anchored at baselineY.
     */
    public final void drawRow(Graphics g, int lineIndex, int startX, int baselineY, int colorIndex) {
        // Get starting character position for this line
        charPos = lineOffsets[lineIndex];

        // Starting x position in fixed-point
        int xFixed = startX << 16;

        try
        {
            // Process each character on the line
            for( ; charCodes[charPos] >= 0; charPos++)
            {

                // This loop continues through zero codes and stops only at a negative code; a read
                // past the array's end raises an exception that the catch prints.
                charset.getChars(charCodes[charPos], charCodes[charPos] + 1, charBuf, 0);
                // Get glyph width and position
                glyphAdvance = font.charWidth(charBuf[0]) << 16;

                int xPixel = xFixed >> 16;
                // The clip is reset to the full 128x160 screen for every glyph, so any clip set by
                // a caller is cleared.
                g.setClip(0, 0, 128, 160);
                switch(colorIndex)
                {
                    // Same palette as drawTextLine.
                    case 0:
                        g.setColor(0,0,0);
                        break;
                    case 1:
                        g.setColor(255,0,0);
                        break;
                    case 2:
                        g.setColor(0,255,0);
                        break;
                    case 3:
                        g.setColor(0,255,255);
                        break;
                    case 4:
                        g.setColor(255,255,0);
                        break;

                }

                // Draw the glyph if not a special control character
                if(!(charCodes[charPos] >= 127 ))
                {

                    // Only codes of 127 and above are skipped here, so code 126 is drawn, unlike
                    // in drawTextLine.
                    g.drawString(charset.substring(charCodes[charPos], charCodes[charPos] + 1), xPixel, baselineY, Graphics.BOTTOM | Graphics.LEFT);
                }

                // Advance to next character position
                xFixed += glyphAdvance;

            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    private void loadCharCodes(String filename) {
        try
        {
            // The resource holds a big-endian signed short count followed by that many bytes. A
            // missing resource, a negative count or a short file throws, and the exception is
            // printed. A failure after allocation leaves charCodes with zero bytes where reading
            // stopped.
            InputStream filereader = getClass().getResourceAsStream("/" + filename);

            DataInputStream datareader = new DataInputStream(filereader);

            count = datareader.readShort();
            charCodes = new byte[count];
            for(readIndex = 0; readIndex < count; readIndex++)
            {
                charCodes[readIndex] = datareader.readByte();
            }
            datareader.close();
            filereader.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void loadLineOffsets(String filename) {
        try
        {
            InputStream filereader = getClass().getResourceAsStream("/" + filename);
            DataInputStream datareader = new DataInputStream(filereader);

            // Same layout, with shorts: each value is the charCodes index where that line index
            // begins.
            count = datareader.readShort();
            lineOffsets = new short[count];
            for(readIndex = 0; readIndex < count; readIndex++)
            {
                lineOffsets[readIndex] = datareader.readShort();
            }
            datareader.close();
            filereader.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }




}
