package com.torvato.novusapp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HelpTest {
    @Test
    public void helpShowsItsTextAndScrolls() throws Exception {
        MidletHost.startToMenu(null, false);
        // The placeholder help text fits on one page: give line 124 two hundred words.
        TextRenderer text = NovusCanvas.textRenderer;
        // The copy adds 600 codes for the words and one more for the closing -1 set below.
        byte[] codes = java.util.Arrays.copyOf(text.charCodes, text.charCodes.length + 601);
        for (int i = 0; i < 600; i += 3) {
            codes[text.charCodes.length + i] = 36; // a
            codes[text.charCodes.length + i + 1] = 37; // b
            codes[text.charCodes.length + i + 2] = 109; // space
        }
        codes[codes.length - 1] = -1;
        text.charCodes = codes;
        text.lineOffsets[124] = (short) (codes.length - 601);

        for (int i = 0; i < 4; i++) {
            MidletHost.press('8');
        }
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("help", () -> MidletHost.menuScreen() == 20, 5000);
        assertEquals(124, SpriteList.entryTextIds[0]);
        MidletHost.sleep(200);
        MidletHost.press('8');
        // Scroll is a negative offset; one down press must take it all the way to -(height - 8).
        MidletHost.waitFor("scrolled down", () -> SpriteList.scroll == -(SpriteList.height - 8), 2000);
        MidletHost.press('2');
        MidletHost.waitFor("scrolled up", () -> SpriteList.scroll == 0, 2000);
        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.waitFor("main menu", () -> MidletHost.menuScreen() == 0, 5000);

        // A text of as many lines as the page holds, each ended by the line break code, does not scroll.
        int lines = (SpriteList.height - 16) / 16;
        int start = text.lineOffsets[124];
        // The page holds (height - 16) / 16 lines, so a height of 160 gives (160 - 16) / 16 = 9
        // three-code lines.
        for (int i = 0; i < lines; i++) {
            codes[start + 3 * i] = 36;
            codes[start + 3 * i + 1] = 37;
            codes[start + 3 * i + 2] = 126;
        }
        // The last line's break code is replaced by -1, so the text ends right after the final
        // word.
        codes[start + 3 * lines - 1] = -1;
        for (int i = 0; i < 4; i++) {
            MidletHost.press('8');
        }
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("help", () -> MidletHost.menuScreen() == 20, 5000);
        MidletHost.sleep(200);
        MidletHost.press('8');
        MidletHost.sleep(200);
        assertEquals(0, SpriteList.scroll);
    }
}
