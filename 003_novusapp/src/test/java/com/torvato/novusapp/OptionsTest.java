/*
 * Opens the options screen with sound on and toggles music three times with the left soft key,
 * checking the MMAPI player's state after the first two, then backs out and reads the saved record
 * to see that music stays off.
 */
package com.torvato.novusapp;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OptionsTest {
    @Test
    public void soundToggleStopsAndStartsTheMusicAndIsSaved() throws Exception {
        MidletHost.startToMenu(null, true);
        MidletHost.press('8');
        MidletHost.press('8');
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("options", () -> MidletHost.menuScreen() == 1, 5000);
        assertEquals(Player.STARTED, NovusCanvas.music.getState());

        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("music off", () -> !LevelData.musicOn, 2000);
        // A stopped MMAPI player falls back from STARTED to PREFETCHED, so this state shows the
        // music was stopped, not closed.
        assertEquals(Player.PREFETCHED, NovusCanvas.music.getState());
        MidletHost.sleep(1500); // the toggle's cooldown of 25 ticks
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("music on", () -> LevelData.musicOn, 2000);
        assertEquals(Player.STARTED, NovusCanvas.music.getState());
        MidletHost.sleep(1500);
        MidletHost.press(MidletHost.LEFT_SOFT);
        MidletHost.waitFor("music off again", () -> !LevelData.musicOn, 2000);

        MidletHost.press(MidletHost.RIGHT_SOFT);
        MidletHost.waitFor("main menu", () -> MidletHost.menuScreen() == 0, 5000);
        // The store is opened only after the return to the main menu; record 1 must then hold the
        // settings with the last toggle, music off.
        RecordStore store = RecordStore.openRecordStore("WORMS2008RMS", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, save[0]);
        assertEquals(0, save[18]); // musicOn
    }
}
