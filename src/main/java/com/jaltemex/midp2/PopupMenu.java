/*
 * Draws a titled list of strings as a filled box above a point and moves a highlighted selection
 * through it. The constructor sizes and places the box from the font and the strings, paint draws
 * it, and move steps the selection or returns it.
 */
package com.jaltemex.midp2;

public final class PopupMenu
{
  private String[] items = null;

  private String title = null;

  private int selected = -1;

  private javax.microedition.lcdui.Font font;

  private int maxWidth = -1;

  private int height;

  private int width;

  private int left;

  private int top;

  protected int anchorX;

  protected int anchorY;

  private int lineHeight;

  /**
   * The box is the widest string plus 8 px, centred on xpos, with each row lineHeight + 2 tall and
   * its bottom edge at ypos. E.g. three items and a title in a 12 px font make a 56 px box with
   * its top at ypos - 56. Null items or a null font leave it unsized.
   */
  public PopupMenu(String reserved, String titl, String[] opts, int selectedIndex, javax.microedition.lcdui.Font f, int xpos, int ypos, int anchorx, int anchory)
  {
    this.items = opts;
    this.selected = selectedIndex;
    this.font = f;
    this.title = titl;
    this.anchorX = anchorx;
    this.anchorY = anchory;
    if (this.items == null || f == null)
      return;
    for (int i = 0; i < this.items.length; i++)
    {
      int len = this.font.stringWidth(this.items[i]);
      if (len > this.maxWidth)
        this.maxWidth = len;

    }
    if (this.title != null)
    {
      int len = this.font.stringWidth(this.title);
      if (len > this.maxWidth)
        this.maxWidth = len;

    }
    int size = this.items.length;
    if (this.title != null)
      size++;
    this.lineHeight = f.getHeight();
    this.left = xpos - this.maxWidth / 2 - 4;
    this.height = size * (this.lineHeight + 2);
    this.top = ypos - this.height;
    this.width = this.maxWidth + 8;
  }

  public final void paint(javax.microedition.lcdui.Graphics g)
  {
    if (this.items == null)
      return;
    g.setClip(this.left, this.top, this.width, this.height);
    g.setColor(ListMenu.accentColor);
    g.setFont(this.font);
    g.fillRect(this.left, this.top, this.width, this.height);
    int ypos = this.top;
    if (this.title != null)
    {
      g.setColor(0xffffff);
      g.drawString(this.title, this.left, ypos, 0);
      ypos += this.lineHeight + 2;
    }
    for (int i = 0; i < this.items.length; i++)
    {
      int y = ypos + i * (this.lineHeight + 2);
      if (this.selected == i)
      {
        g.setColor(0xff00);
        g.fillRect(this.left, y, this.width, this.lineHeight);
      }
      g.setColor(0x2020ff);
      g.drawString(this.items[i], this.left, y, 0);
    }
  }

  /**
   * Directions 1 and 2 step up and down, clamped to the first and last item, and return -1;
   * direction 3 returns the current index. From the initial -1, either step lands on 0.
   */
  public final int move(int dir)
  {
    if (this.items == null)
      return -1;
    if (dir == 1)
    {
      this.selected -= 1;
      if (this.selected < 0)
        this.selected = 0;
    }
    else if (dir == 2)
    {
      this.selected += 1;
      if (this.selected >= this.items.length)
        this.selected = this.items.length - 1;
    }
    else if (dir == 3)
    {
      return this.selected;
    }
    return -1;
  }
}
