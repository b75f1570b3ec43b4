package com.jaltemex.midp2;

import java.util.Vector;

/**
 * Walks the phone's file roots in the background and sorts the files it finds by their type code
 * (1 music, 2 images, 3 videos). lastPath is the folder read last.
 */
public final class FileScanner implements Runnable
{
  public static String lastPath = null;
  private static FileScanner current = null;
  private static Vector[] found = new Vector[] { new Vector(), new Vector(), new Vector() };

  private final FileManager files;
  private Vector[] scan = new Vector[] { new Vector(), new Vector(), new Vector() };
  private int count = 0;
  private boolean running = true;
  private boolean failed = false;

  private FileScanner(FileManager files)
  {
    this.files = files;
  }

  /**
   * Starts a scan unless one runs already.
   */
  public static synchronized void start(FileManager files)
  {
    if (files == null || (current != null && current.running))
      return;
    current = new FileScanner(files);
    new Thread(current).start();
  }

  /**
   * Files of the type found by the last finished scan, or by the running one when none finished.
   */
  public static synchronized FileItem[] results(int type)
  {
    if (type < 1 || type > 3)
      return null;
    Vector list = found[type - 1];
    if (list.isEmpty() && current != null)
      list = current.scan[type - 1];
    FileItem[] out = new FileItem[list.size()];
    list.copyInto(out);
    return out;
  }

  /**
   * Null when no scan runs; otherwise the files seen so far, or -1 when the scan failed.
   */
  public static synchronized int[] status()
  {
    if (current == null)
      return null;
    if (current.failed)
      return new int[] { -1 };
    if (!current.running)
      return null;
    return new int[] { current.count };
  }

  public final void run()
  {
    try
    {
      String[] roots = this.files.getRoots();
      for (int i = 0; roots != null && i < roots.length; i++)
        walk(roots[i].endsWith("/") ? roots[i] : roots[i] + "/", 0);
      synchronized (FileScanner.class)
      {
        found = this.scan;
      }
    }
    catch (Exception e)
    {
      this.failed = true;
    }
    this.running = false;
  }

  private void walk(String path, int depth)
  {
    lastPath = path;
    FileItem[] list = this.files.listFiles(path, false, true);
    for (int i = 0; list != null && i < list.length; i++)
    {
      FileItem item = list[i];
      if (item.isDir)
      {
        if (depth < 8)
          walk(item.localPath.endsWith("/") ? item.localPath : item.localPath + "/", depth + 1);
        continue;
      }
      this.count++;
      if (item.fileType >= 1 && item.fileType <= 3)
        this.scan[item.fileType - 1].addElement(item);
    }
  }
}
