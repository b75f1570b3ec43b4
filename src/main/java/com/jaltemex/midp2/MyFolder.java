package com.jaltemex.midp2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One of my shared folders: its files (FileItem with localPath) and who may open it. isPublic
 * shares with all friends, toMe with nobody else, otherwise with the friends in users (uid to
 * Registration). hidden is the "publish to social medias" choice; archived marks files changed
 * since the folder was last saved.
 */
public final class MyFolder
{
  public String name = null;
  public long id = 0;
  public boolean isPublic = true;
  public boolean toMe = false;
  public boolean hidden = false;
  public boolean archived = false;
  Vector files = new Vector();
  Hashtable users = new Hashtable();

  public MyFolder()
  {
    this.id = System.currentTimeMillis();
  }

  /**
   * Gives the file count, their total size and the count of selected friends.
   */
  public final int[] countItems()
  {
    int size = 0;
    for (Enumeration e = this.files.elements(); e.hasMoreElements();)
      size += ((FileItem) e.nextElement()).size;
    return new int[] { this.files.size(), size, this.users.size() };
  }

  public final FileItem[] getFiles()
  {
    FileItem[] out = new FileItem[this.files.size()];
    this.files.copyInto(out);
    return out;
  }

  /**
   * Takes the chosen files, keyed by local path. Returns true when the set changed.
   */
  public final boolean updateFiles(Hashtable chosen)
  {
    boolean changed = chosen.size() != this.files.size();
    for (Enumeration e = this.files.elements(); !changed && e.hasMoreElements();)
      changed = !chosen.containsKey(((FileItem) e.nextElement()).localPath);
    if (!changed)
      return false;
    this.files.removeAllElements();
    for (Enumeration e = chosen.elements(); e.hasMoreElements();)
      this.files.addElement(e.nextElement());
    return true;
  }

  public final void collectUsers(Hashtable out)
  {
    for (Enumeration e = this.users.keys(); e.hasMoreElements();)
    {
      Object key = e.nextElement();
      out.put(key, this.users.get(key));
    }
  }

  /**
   * Keeps the chosen friends, leaving out the owner.
   */
  public final void syncUsers(Hashtable chosen, long ownerId)
  {
    this.users.clear();
    for (Enumeration e = chosen.elements(); e.hasMoreElements();)
    {
      Registration reg = (Registration) e.nextElement();
      if (reg.regId != ownerId)
        this.users.put(reg.uid, reg);
    }
  }

  /**
   * The key that names this folder of the given owner in a link.
   */
  public final String getPhoneFor(long ownerId)
  {
    return Long.toString(ownerId) + "/" + Long.toString(this.id);
  }

  final boolean isOpenTo(long regId)
  {
    if (this.isPublic)
      return true;
    if (this.toMe)
      return false;
    for (Enumeration e = this.users.elements(); e.hasMoreElements();)
      if (((Registration) e.nextElement()).regId == regId)
        return true;
    return false;
  }

  final FileItem findFile(String fileName)
  {
    for (Enumeration e = this.files.elements(); e.hasMoreElements();)
    {
      FileItem file = (FileItem) e.nextElement();
      if (file.fileName != null && file.fileName.equals(fileName))
        return file;
    }
    return null;
  }
}
