/*
 * Holds a link, its text and its target; toString joins all three into one line.
 */
package com.jaltemex.midp2;

public final class LinkInfo
{
  public String link = null;
  public String text = null;
  public String target = null;

  public final String toString() {
    return "Target:" + this.target + ", Link:" + this.link + ", Text:" + this.text;
  }
}
