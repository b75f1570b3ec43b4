/*
 * Maps lowercase file extensions to TypeInfo records kept in a static Hashtable. loadRegistry
 * fills the table from a binary blob, and lookupEntry queries it by the text after a name's last
 * dot. Lookups return null until a load has run.
 */
package com.jaltemex.midp2;

public final class FileTypeRegistry
{
  private static java.util.Hashtable registry = null;

 public FileTypeRegistry()
{
}

  public static TypeInfo lookupEntry(String filename)
  {
    TypeInfo out = null;
    if (filename == null)
      return null;
    if (registry == null)
      return null;
    try
    {
      int l = filename.lastIndexOf('.');
      if (l < 0)
        return null;
      String ext = filename.substring(l + 1).trim();

      // The lookup key is always lowercase, so a stored key containing capitals can never match;
      // e.g. "Song.MP3" looks up "mp3".
      out = (TypeInfo) registry.get(ext.toLowerCase());
    }
    catch (Exception ex)
    {
    }
    return out;
  }

  public static void loadRegistry(byte[] data)
  {
    if (data == null)
      return;
    try
    {
      BinaryBuffer buf = new BinaryBuffer(data);
      if (registry == null)
        registry = new java.util.Hashtable();
      String key = null;
      // The blob holds an int count, then a key string, a short code and a description for each
      // entry; a repeated key overwrites the earlier entry.
      int l = buf.readInt();
      for (int i = 0; i < l; i++)
      {
        TypeInfo entry = new TypeInfo();
        key = buf.readString();
        entry.code = buf.readShort();
        entry.description = buf.readString();

        registry.put(key, entry);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
