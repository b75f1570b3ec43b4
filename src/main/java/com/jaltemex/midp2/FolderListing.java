package com.jaltemex.midp2;

import java.util.Vector;

/**
 * A friend's folder listing as it arrived: the folder name and its FileItem entries.
 */
public final class FolderListing
{
  public String folderName;
  public Vector items;

  public FolderListing(String folderName, Vector items)
  {
    this.folderName = folderName;
    this.items = items;
  }
}
