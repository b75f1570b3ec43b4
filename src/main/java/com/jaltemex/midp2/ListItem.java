package com.jaltemex.midp2;

import javax.microedition.lcdui.Image;

/**
 * A social network as the server lists it; selected marks one the user has linked.
 */
public final class ListItem
{
  public String title;
  public String description;
  public String url;
  public Image icon;
  public boolean selected;
}
