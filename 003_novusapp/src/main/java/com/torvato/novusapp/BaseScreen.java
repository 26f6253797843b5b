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

  abstract void start(boolean paramBoolean);

  abstract void update();

  abstract void render(Graphics paramGraphics);

  /**
   * Screens can be skipped unless they override this.
   */
  public boolean isReady()
  {
    return true;
  }
}
