/*
 * One row of a list menu: a label, a hint, an optional image, cached layout values and an optional
 * linked object. When the link is a FileItem, touch reads the file's size and date once and queues
 * a thumbnail load through TaskQueue. release takes the item out of that queue and frees an image
 * not touched for ten seconds. Both share pendingSlot and inUse, and release acts only on items
 * that have a pending slot.
 */
package com.jaltemex.midp2;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class MenuItem
{
  public String label = null;
  public String hint = null;
  public String baseHint = null;
  public Image image = null;
  public int imageWidth = 0;
  public int imageHeight = 0;
  public int labelWidth = -1;
  public int hintWidth = -1;
  public boolean changed = true;
  public int height = -1;
  public int flags = 0;

  public int type = 0;

  public boolean visible = true;

  public boolean selected = false;

  public Object link = null;
  public int position = -1;

  public long id = 0L;

  public boolean loaded = false;
  public boolean checked = false;
  public int labelScroll = 0;
  public int hintScroll = 0;
  public int anchor = -1;

  public int labelColor = 2105599;

  public int hintColor = 1052688;
  private long accessTime = 0L;

  /**
   * The slot returned by TaskQueue.enqueue; -1 means the item is not queued.
   */
  public int pendingSlot = -1;
  public boolean inUse = false;

  public MenuItem(String label) {
    this.label = label;
  }

  public final void touch() {
    this.accessTime = System.currentTimeMillis();
    this.inUse = true;

    // Needs an exact class match, so a subclass of FileItem is not handled as a file.
    if ((this.link != null) && (this.link.getClass() == FileItem.class)) {
      FileItem file = (FileItem)this.link;
      // file.selected marks that details were fetched. It is set before the file is opened, so a
      // failed read is not retried.
      if (!file.selected) {
        if ((file != null) && 
          (!MainCanvas.noFileAccess)) {
          file.selected = true;
          if (!file.isDir)
            try {
              FileConnection conn = (FileConnection)Connector.open("file://" + 
                FileManager.fixSeparators(file.localPath));

              try {
                file.size = ((int)conn.fileSize());
                file.modifiedTime = conn.lastModified();
              } finally {
                conn.close();
              }
            }
            catch (SecurityException e)
            {
            } catch (Exception e) {
              e.printStackTrace();
            }
        }
      }
      // Queues at most once, since a pending slot or a loaded image blocks another enqueue.
      if ((file.isThumb) && (this.image == null) && (this.pendingSlot < 0))
        this.pendingSlot = TaskQueue.enqueue(this);
    }
  }

  public final void release()
  {
    // Does nothing while the item is marked in use or has no queue slot.
    if ((this.pendingSlot < 0) || (this.inUse))
      return;
    if (this.pendingSlot >= 0)
      TaskQueue.remove(this);
    this.pendingSlot = -1;
    // The image is dropped only when the last touch is more than 10,000 ms old.
    if ((this.image != null) && (System.currentTimeMillis() - this.accessTime > 10000L)) {
      this.image = null;
      System.gc();
    }
  }

  public MenuItem(String label, String hint, Image image)
  {
    this.label = label;
    this.image = image;
    this.hint = hint;
  }

  public final String toString() {
    return "MenuItem: " + this.label + ", Type:" + this.type + ", Link:" + this.link + ", Position:" + this.position;
  }
}
