/*
 * Runs a link splash screen: init queues a SpriteList entry and reads the link target from the
 * application property GMG_Property_4 into url. launchLink sets a second layout, adds the entry
 * again, marks the splash active and polls the canvas for cancel or confirm. paint clears the
 * 128x160 screen, draws the queued entries while the splash is active, then draws the soft keys.
 * Confirm hands url to the platform and clears NovusCanvas.running, so init has to run before
 * launchLink for url to be set.
 */
package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    static int frame;
    static boolean splashActive = false;
    public static String url;
    static int phase=1;

    public static final void init()
    {
        try {
            Image logo = Image.createImage("/thq-logo_gmgw.png");
        } catch (Exception e) {
        }
        phase=1;
        playIntro();

        // Each property is read on its own so a failure does not skip the rest
        try
        {
            NovusMidlet.midlet.getAppProperty("GMG_Property_1");
        }
        catch (Exception e)
        {
        }
        try
        {
            NovusMidlet.midlet.getAppProperty("GMG_Property_2");
        }
        catch (Exception e)
        {
        }
        try
        {
            NovusMidlet.midlet.getAppProperty("GMG_Property_3");
        }
        catch (Exception e)
        {
        }
        try
        {
            // A failure here returns early, and url keeps whatever it held before.
            url = NovusMidlet.midlet.getAppProperty("GMG_Property_4");
        }
        catch (Exception e)
        {
            return;
        }
    }
    private static void playIntro()
    {
        SpriteList.setLayout(2, 156, 124, 44);
        SpriteList.addEntry(143, 0);
    }
    public static final void launchLink()
    {
        splashActive = true;
        SpriteList.setLayout(2, 4, 124, 156);
        SpriteList.addEntry(143, 0);
            if (splashActive) {
                // Cancel only clears LevelData.showOverlay; splashActive stays true, so paint
                // keeps drawing the entries.
                if (NovusCanvas.consumeCancel()) {
                    LevelData.showOverlay = false;
                }

                // Confirm opens the link from the application properties
                if (NovusCanvas.consumeConfirm()) {
                    try {
                        // If platformRequest throws, running stays true and the stack trace is
                        // printed.
                        NovusMidlet.midlet.platformRequest(url);
                        NovusCanvas.running = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

            }
    }
    

    
    public static final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        frame++;
        // Masking with 511 keeps the counter in 0..511, so 511 wraps to 0 on the next frame.
        frame &= 511;


        if(splashActive&&phase==4)
        {
            SpriteList.drawEntries(g);
        }

        try
        {
            if(phase != 4 && splashActive)
            {
                SpriteList.drawEntries(g);
            }

        }
        catch(Exception e)
        {

        }
        

        NovusCanvas.menuScreen.drawSoftKeys(g, 2, 0);
    }
    


}
