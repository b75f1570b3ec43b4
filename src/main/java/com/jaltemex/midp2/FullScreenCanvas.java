/*
 * Full-screen canvas that paints nothing; any key press sets the playing flag of the MediaPlayback
 * passed to it.
 */
package com.jaltemex.midp2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class FullScreenCanvas extends Canvas
{
  private final MediaPlayback owner;

  public FullScreenCanvas(MediaPlayback owner)
  {
    this.owner = owner;
    setFullScreenMode(true);
  }

  public final void paint(Graphics g)
  {
  }

  protected final void keyPressed(int keyCode)
  {
    this.owner.playing = true;
  }
}
