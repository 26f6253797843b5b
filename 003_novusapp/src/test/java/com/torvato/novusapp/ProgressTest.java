/*
 * Checks that saved campaign progress survives a restart: a child JVM runs CampaignTest on
 * file-backed record stores, then this JVM starts the app on the same files and continues. Old
 * store files are deleted first so only the child's save can be read.
 */
package com.torvato.novusapp;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static com.torvato.novusapp.MidletHost.LEFT_SOFT;
import static com.torvato.novusapp.MidletHost.RIGHT_SOFT;
import static com.torvato.novusapp.MidletHost.field;
import static com.torvato.novusapp.MidletHost.menuScreen;
import static com.torvato.novusapp.MidletHost.press;
import static com.torvato.novusapp.MidletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProgressTest {
    @Test
    public void aFreshStartContinuesTheCampaignWhereItWasLeft() throws Exception {
        // The first session runs in its own JVM: CampaignTest wins planet 0, flies to planet 2 and
        // exits, with its record store in files under user.home.
        File home = new File(System.getProperty("user.home"));
        // listFiles gives null while the folder does not exist, which counts as no suites.
        File[] suites = new File(home, ".microemulator").listFiles(File::isDirectory);
        for (File suite : suites == null ? new File[0] : suites) {
            for (File store : suite.listFiles((dir, name) -> name.startsWith("WORMS2008RMS"))) {
                assertTrue(store.delete());
            }
        }
        home.mkdirs();
        // The child gets this JVM's java binary and class path, the same user.home and
        // -Dnovus.rms=file, so its store is written where this test reads it.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(), "-Dnovus.rms=file",
                "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", CampaignTest.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(home, "first-session.log")).start();
        assertTrue(first.waitFor(120, TimeUnit.SECONDS));
        // JUnitCore exits with 0 only when every test passed, so a failing first session fails
        // here.
        assertEquals("first session, see first-session.log", 0, first.exitValue());

        MidletHost.rms = "file";
        MidletHost.startToMenu(null, false);
        press('5');
        press('8');
        press('5');
        waitFor("continue or new", () -> menuScreen() == 10, 5000);
        // The second entry asks about a new campaign; the right soft key declines, keeping the
        // save, and the left soft key then continues it.
        press('8');
        press(LEFT_SOFT);
        waitFor("new campaign prompt", () -> menuScreen() == 18, 5000);
        press(RIGHT_SOFT);
        waitFor("continue or new", () -> menuScreen() == 10, 5000);
        press(LEFT_SOFT);
        waitFor("planet map", () -> menuScreen() == 11, 5000);
        // Level 2 is the planet the first session flew to.
        assertEquals(2, LevelData.currentLevel);
        assertFalse((Boolean) field(NovusCanvas.menuScreen, "pathMode"));
        press('5');
        waitFor("briefing", () -> menuScreen() == 17, 30000);
        assertEquals(3, NovusCanvas.levelController.drawnIndex);
    }
}
