/*
 * Polls TaskQueue every 150 ms, or 650 ms after an idle pass, until ready clears or file access is
 * lost.
 */
package com.jaltemex.midp2;

final class PollTask
  implements Runnable
{
  public final void run()
  {
    try {
      do {
        if (!TaskQueue.ready)
          break;
        if (!TaskQueue.processNext())
          Thread.sleep(500L);
        Thread.sleep(150L);
      }
      while (!MainCanvas.noFileAccess);
    } catch (Exception e) {
      TaskQueue.ready = false;
    }
  }
}
