package com.jaltemex.midp2;

import java.util.Vector;

/**
 * A friend's folder listing as it arrived: the folder name and its FileItem entries.
 */
public final class FeedPoll
{
  public String shareKey;
  public Vector items;

  public FeedPoll(String shareKey, Vector items)
  {
    this.shareKey = shareKey;
    this.items = items;
  }
}
