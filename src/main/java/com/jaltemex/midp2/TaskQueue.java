package com.jaltemex.midp2;

import java.util.Vector;

/**
 * Rows waiting for a thumbnail of their file. The first enqueue starts a PollTask thread, which
 * loads one thumbnail per processNext call until stop clears ready.
 */
final class TaskQueue
{
  public static volatile boolean ready = false;
  private static Vector pending = new Vector();
  private static int nextSlot = 0;

  private TaskQueue()
  {
  }

  public static synchronized int enqueue(MenuItem item)
  {
    if (!pending.contains(item))
      pending.addElement(item);
    if (!ready)
    {
      ready = true;
      new Thread(new PollTask()).start();
    }
    return nextSlot++ & 0x7fffffff;
  }

  public static synchronized void remove(MenuItem item)
  {
    pending.removeElement(item);
  }

  public static synchronized void stop()
  {
    ready = false;
    pending.removeAllElements();
  }

  private static synchronized MenuItem takeNext()
  {
    if (pending.isEmpty())
      return null;
    MenuItem item = (MenuItem) pending.elementAt(0);
    pending.removeElementAt(0);
    return item;
  }

  /**
   * Returns false when nothing was waiting.
   */
  public static boolean processNext()
  {
    MenuItem item = takeNext();
    if (item == null)
      return false;
    if (item.image == null && item.link instanceof FileItem)
      ((FileItem) item.link).loadOrCreateThumbnail(item, AppSettings.iconSize, AppSettings.iconSize);
    return true;
  }
}
