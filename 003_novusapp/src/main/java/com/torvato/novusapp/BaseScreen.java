package com.torvato.novusapp;

import javax.microedition.lcdui.Graphics;

/**
 * The common contract for a screen: start with a mode flag, then update and render every frame.
 */
abstract class BaseScreen
{
  public BaseScreen()
  {
  }

  abstract void start(boolean limited);

  abstract void update();

  abstract void render(Graphics graphics);

  /**
   * Screens are ready to start at once unless they override this.
   */
  public boolean isReady()
  {
    return true;
  }
}
