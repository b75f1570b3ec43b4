/*
 * Loads a sheet image once from a resource and draws single cells of it, picking the cell's
 * position in the sheet from the frame number.
 */
package com.jaltemex.midp2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image sheet cut into equal frames, numbered left to right, then top to bottom.
 */
public final class FrameSprite
{
  public int frameSize;
  private final int frameHeight;
  private final Image sheet;

  public FrameSprite(String resource, int frameWidth, int frameHeight) throws java.io.IOException
  {
    // Image.createImage reads resources by absolute path, so a leading slash is added when it is
    // missing.
    if (!resource.startsWith("/"))
      resource = "/" + resource;
    this.sheet = Image.createImage(resource);
    this.frameSize = frameWidth;
    this.frameHeight = frameHeight;
  }

  public final void drawFrame(Graphics g, int frame, int x, int y)
  {
    // For example, a 64-pixel-wide sheet with frameSize 16 has 4 columns, so frame 5 starts at sx
    // 16 and sy frameHeight.
    int columns = this.sheet.getWidth() / this.frameSize;
    int sx = (frame % columns) * this.frameSize;
    int sy = (frame / columns) * this.frameHeight;
    // A frame number past the sheet's last row draws nothing.
    if (sy + this.frameHeight > this.sheet.getHeight())
      return;
    g.drawRegion(this.sheet, sx, sy, this.frameSize, this.frameHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
