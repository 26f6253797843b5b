/*
 * Starts the game once and tears it down: startApp builds a version label, publishes the MIDlet,
 * canvas and display through static fields, shows the canvas full screen and starts it; pauseApp
 * only raises NovusCanvas.hidden, and destroyApp clears those static references before notifying
 * the platform.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point.
 */
public class NovusMidlet extends MIDlet {
    public static NovusMidlet midlet;
    public static NovusCanvas gameCanvas;
    public static Display display;
    public static String version;

    public final void startApp() {
        // The null check means a repeated startApp call after a pause keeps the running canvas
        // instead of building a second one.
        if (midlet == null) {
            version = getAppProperty("MIDlet-Version");
            if (version == null) {
                version = "V?.??";
            } else {
                version = new StringBuffer().append("V").append(version).toString();
            }

            midlet = this;
            gameCanvas = new NovusCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
            gameCanvas.setFullScreenMode(true);
            gameCanvas.start();
        }
    }

    public final void pauseApp() {
        NovusCanvas.hidden = true;
    }

    public final void destroyApp(boolean unconditional) {
        try {
            display = null;
            NovusCanvas.gameThread = null;
            gameCanvas = null;
            midlet = null;
            System.gc();
        } catch (Exception e) {
        }
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(true);
    }
}
