package com.jaltemex.midp2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import unnamed.Utils;

public final class FileManager
{
  /**
   * Root names from FileSystemRegistry, each with a slash in front: a root "E:/" is stored as
   * "/E:/".
   */
  private Vector roots = new Vector();
  /**
   * Counts security failures: one from the constructor, plus each one that handleSecurity
   * recognises.
   */
  public int errorCount = 0;

  public FileManager()
  {
    try
    {
      // A SecurityException from listRoots becomes a plain Exception. The outer catch rethrows it
      // through sneakyThrow, so the constructor can throw a checked exception it does not declare.
      try {
        Enumeration localEnumeration = FileSystemRegistry.listRoots();
        while (localEnumeration.hasMoreElements())
          this.roots.addElement("/" + (String)localEnumeration.nextElement());
      }
      catch (SecurityException localSecurityException) {
        this.errorCount += 1;
        throw new Exception("Security error.");
      }

      AppSettings.musicDir = stripFilePrefix(System.getProperty("fileconn.dir.music"));
      AppSettings.photosDir = stripFilePrefix(System.getProperty("fileconn.dir.photos"));
      AppSettings.videosDir = stripFilePrefix(System.getProperty("fileconn.dir.videos"));
      AppSettings.memoryCardDir = stripFilePrefix(System.getProperty("fileconn.dir.memorycard"));
      System.out.println("MUSIC=" + AppSettings.musicDir + ", PHOTOS=" + AppSettings.photosDir + ", VIDEOS=" + AppSettings.videosDir);
    } catch (Throwable localThrowable) {
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * Reads only the first seventh of the file, so a thumbnail must lie in that part; a 700,000-byte
   * file gives a 100,000-byte buffer. If the scan runs past the buffer, the indexing throws, the
   * catch logs, and null is returned.
   */
  public static byte[] extractThumbnail(String path) {
    FileConnection fileConnection = null;
    InputStream localInputStream = null;
    byte[] thumb = null;
    try
    {
      fileConnection = (FileConnection)Connector.open(path, Connector.READ);
      localInputStream = fileConnection.openInputStream();
      byte[] arr = new byte[(int)(fileConnection.fileSize() / 7L)];
      localInputStream.read(arr, 0, arr.length);

      // 0xFF 0xD8 is the JPEG start-of-image marker; any other start returns null without logging.
      if (((arr[0] & 0xFF) == 255) &&
        ((arr[1] & 0xFF) == 216))
      {
        // look for an embedded JPEG (second SOI marker) and copy it up to its EOI marker
        int i = 2;
        // Bytes are signed, so -1 is 0xFF: the inner loop skips to the next marker byte, and i
        // then points at the byte after it.
        while (true)
        {
          while (arr[i] != -1) i++;
          i++;
          // Only a 0xFF 0xD8 pair starts the embedded image; any other marker sends the scan on to
          // the next 0xFF.
          if ((arr[i] & 0xFF) == 216)
          {
            int j = i + 1;
            // Walks the embedded image's markers until 0xFF 0xD9, the end-of-image marker.
            while (true)
            {
              while (arr[j] != -1) j++;
              j++;
              if ((arr[j] & 0xFF) == 160) {
                j++;
                if ((arr[j] & 0xFF) == 2) {
                  System.out.println("found 2");
                  System.out.println(arr[(j++)]);
                }
              }
              if ((arr[j] & 0xFF) == 217) {
                System.out.println("try thumb create");
                // The copy starts at i - 1, the 0xFF before the inner D8, and ends at j, the D9.
                // With i = 100 and j = 150 that is 52 bytes, offsets 99 to 150.
                thumb = new byte[j - i + 2];
                System.arraycopy(arr, i - 1, thumb, 0, thumb.length);
                try { localInputStream.close(); } catch (Exception localException1) {  }
                try { fileConnection.close(); } catch (Exception localException2) {  }
                break;
              }
            }
            break;
          }
        }
      }
    }
    catch (Throwable localThrowable)
    {
      // Requests garbage collection after an OutOfMemoryError; every failure then logs the same
      // message.
      if (localThrowable instanceof OutOfMemoryError) {
        System.gc();
        System.gc();
      }

      MainCanvas.logError("No thumb found inside JPEG file", null);
    }
    finally
    {
      try { localInputStream.close(); } catch (Exception localException3) {  }
      try { fileConnection.close(); } catch (Exception localException4) {  }
    }
    return thumb;
  }

  private static String stripFilePrefix(String url) {
    int i;
    if (url == null) {
      return url;
    }

    if ((i = url.indexOf("file://")) < 0) {
      return url;
    }
    return url.substring(i + 7);
  }

  public static String fixSeparators(String path)
  {
    String str2 = null;
    String str1;
    if (path == null) {
      return null;
    }
    int i;
    if ((i = path.indexOf("file://")) < 0)
      str1 = path;
    else {
      str1 = path.substring(i + 7);
    }

    if ("\\".equals("/"))
      str2 = Utils.replaceAll(str1, "/", "\\");
    else
      str2 = Utils.replaceAll(str1, "\\", "/");

    if(i>=0)
    {
    	str2="file://"+str2;
    }
    System.out.println("== SEPARATOR IS /, src=" + path + ", result=" + str2);

    return str2;
  }

  public final String[] getRoots()
  {
    int i;
    String[] arrayOfString;
    // Returns null rather than an empty array when there are no roots.
    if ((i = this.roots.size()) == 0) {
      return null;
    }
    arrayOfString = new String[i];
    for (int j = 0; j < i; j++)
      arrayOfString[j] = ((String)this.roots.elementAt(j));
    return arrayOfString;
  }

  /**
   * Only exceptions whose text contains "connector", in any case, count as lost file access: they
   * set MainCanvas.noFileAccess, add to errorCount and return true so the caller logs them. Other
   * exceptions return false and are not logged.
   */
  private boolean handleSecurity(SecurityException e)
  {
    String str;
    if ((str = e.toString()) == null) {
      return false;
    }
    if ((str = str.toLowerCase()).indexOf("connector") >= 0) {
      MainCanvas.noFileAccess = true;
      this.errorCount += 1;
      return true;
    }

    return false;
  }

  /**
   * A null or "/" path lists the top level: the Music, Photos and Videos shortcuts when
   * withShortcuts is set, then the roots. Otherwise path must end with a separator, since
   * child paths are path + fileName. Returns null when access is off, the folder cannot be
   * opened, or nothing was found.
   */
  public final FileItem[] listFiles(String path, boolean withShortcuts, boolean withDetails)
  {
    try
    {
      // Once a security failure has switched access off, every listing returns null without
      // touching the file system.
      if (MainCanvas.noFileAccess) return null;

      FileItem item = null;

      Vector vector = new Vector();
      boolean isTopLevel = false;

      if (path == null)
        isTopLevel = true;
      else if (path.equals("/")) {
        isTopLevel = true;
      }

      if (!isTopLevel) {
        String str = "file://" + fixSeparators(path);

        System.out.println("getting listing from URL " + str);
        FileConnection localFileConnection = null;
        try {
          localFileConnection = (FileConnection)Connector.open(str, Connector.READ);
        }
        catch (SecurityException localSecurityException1)
        {
          if (handleSecurity(localSecurityException1))
            MainCanvas.logError("FILE:" + str, localSecurityException1);
          return null;
        }
        catch (Exception localException) {
          return null;
        }

        for (Enumeration localEnumeration = localFileConnection.list(); localEnumeration.hasMoreElements(); ) {
          String fileName;
          System.out.println("  filename:" + (fileName = (String)localEnumeration.nextElement()));

          // With details, each child gets its own connection, so size, date, type and the folder
          // flag come from the device. A SecurityException aborts the whole listing, while other
          // errors drop only that child.
          if (withDetails) {
            try {
              FileConnection localFileConnection2 = (FileConnection)Connector.open("file://" + 
                fixSeparators(path + fileName));

              FileItem localFileItem2 = buildEntry(path, fileName, localFileConnection2);
              if (localFileConnection2 != null)
                localFileConnection2.close();
              if (localFileItem2 != null)
                vector.addElement(localFileItem2);
            }
            catch (SecurityException localSecurityException2)
            {
              if (handleSecurity(localSecurityException2))
                MainCanvas.logError("FILE:" + str, localSecurityException2);
              return null;
            }
            catch (Exception localException2) {
              localException2.printStackTrace();
            }
            continue;
          }
          // Without details only the name is known; FileConnection.list ends folder names with a
          // slash, which sets isDir.
          FileItem localFileItem1;
          (localFileItem1 = new FileItem()).localPath = (path + fileName);
          localFileItem1.fileName = fileName;
          if (fileName.endsWith("/")) localFileItem1.isDir = true;
          vector.addElement(localFileItem1);
        }
        localFileConnection.close();
      }
      else {
        // Shortcuts come first, in the order Music, Photos, Videos, followed by each root; all are
        // marked as folders.
        if (withShortcuts) {
          if (AppSettings.musicDir != null) {
            item = new FileItem();
            item.fileName = "Music";
            item.localPath = AppSettings.musicDir;
            item.isDir = true;
            vector.addElement(item);
          }
          if (AppSettings.photosDir != null) {
            item = new FileItem();
            item.fileName = "Photos";
            item.localPath = AppSettings.photosDir;
            item.isDir = true;
            vector.addElement(item);
          }
          if (AppSettings.videosDir != null) {
            item = new FileItem();
            item.fileName = "Videos";
            item.localPath = AppSettings.videosDir;
            item.isDir = true;
            vector.addElement(item);
          }

        }

        String[] arrayOfString = getRoots();
        int i = 0;
        if (arrayOfString != null) i = arrayOfString.length;
        for (int n = 0; n < i; n++) {
          item = new FileItem();
          item.fileName = arrayOfString[n];
          item.localPath = arrayOfString[n];
          item.isDir = true;
          vector.addElement(item);
        }
      }

      int m;
      // An empty result gives null, not an empty array.
      if ((m = vector.size()) == 0) return null;

      FileItem[] arrayOfFileItem = new FileItem[m];
      for (int k = 0; k < m; k++)
        arrayOfFileItem[k] = ((FileItem)vector.elementAt(k));

      return arrayOfFileItem;
    }
    catch (SecurityException localSecurityException3)
    {
      handleSecurity(localSecurityException3);
    } catch (Exception localException3) {
      localException3.printStackTrace();
    }
    return null;
  }

  /**
   * Returns null when the entry cannot be opened or built, or when its size is not positive, which
   * includes empty files.
   */
  public final FileItem getFile(String dir, String name)
  {
    try {
      FileConnection localFileConnection = (FileConnection)Connector.open("file://" + 
        fixSeparators(dir + name), Connector.READ);

      FileItem localFileItem1 = null;
      if ((localFileItem1 = buildEntry(dir, name, localFileConnection)) != null)
      {
        if ((localFileItem1.size <= 0) || (localFileItem1.localPath == null))
          localFileItem1 = null;
      }
      localFileConnection.close();
      return localFileItem1;
    } catch (SecurityException localSecurityException) {
      if (handleSecurity(localSecurityException))
        MainCanvas.logError("FILE:" + name, localSecurityException);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    return null;
  }

  /**
   * Fills an entry from an open connection but leaves closing it to the caller. fileSize throws
   * IOException on a directory, so folders keep the FileItem default size.
   */
  private FileItem buildEntry(String dir, String name, FileConnection conn)
  {
    if (conn == null) return null;
    try {
      FileItem localFileItem = new FileItem();
      if (conn.isDirectory()) localFileItem.isDir = true;
      localFileItem.fileName = name;
      localFileItem.localPath = (dir + name);
      try {
        localFileItem.size = ((int)conn.fileSize());
      }
      catch (IOException localIOException) {
      }
      localFileItem.modifiedTime = conn.lastModified();
      // The type is looked up by file name. A code of 0 leaves fileType unset, and code 2 sets
      // isThumb, which makes MenuItem.touch queue a thumbnail load.
      TypeInfo localTypeInfo; if (((localTypeInfo = FileTypeRegistry.lookupEntry(localFileItem.fileName)) != null) && 
        (localTypeInfo.code != 0)) {
        localFileItem.fileType = ((byte)localTypeInfo.code);
        if (localTypeInfo.code == 2)
          localFileItem.isThumb = true;
      }
      return localFileItem;
    } catch (SecurityException localSecurityException) {
      if (handleSecurity(localSecurityException))
        MainCanvas.logError("FILE:" + name, localSecurityException);
    }
    catch (Exception localException1)
    {
    } return null;
  }

  /**
   * When create is set, opens read-write (mode 3) and creates the file if it is missing.
   * Otherwise opens read-only (mode 1). The caller owns the returned connection and must close it.
   */
  public final FileConnection openConnection(String path, boolean create, int paramInt)
  {
    String str1 = "file://" + fixSeparators(path);
    FileConnection localFileConnection = null;
    try {
      int i = Connector.READ;
      if (create) i = Connector.READ_WRITE;
      System.out.println("URL is " + str1);
      try {
        localFileConnection = (FileConnection)Connector.open(str1, i);
      }
      catch (SecurityException localSecurityException1)
      {
        if (handleSecurity(localSecurityException1))
          MainCanvas.logError("FILE:" + path, localSecurityException1);
        return null;
      }
        // Creating a file needs the READ_WRITE mode chosen above; an existing file is opened as it
        // is.
        if ((create) && (!localFileConnection.exists()))
          localFileConnection.create();
      return localFileConnection;
    }
    catch (SecurityException localSecurityException2)
    {
      if (handleSecurity(localSecurityException2))
        MainCanvas.logError("FILE:" + path, localSecurityException2);
    } catch (Exception localException) {
      localException.printStackTrace();
      try {
        if (localFileConnection != null) localFileConnection.close();
      } catch (IOException localIOException) {
      }
    }
    return null;
  }

  /**
   * Creates the file if needed and writes data through openOutputStream. Any SecurityException,
   * whatever its message, switches file access off; handleSecurity, by contrast, checks the text
   * first.
   */
  public static boolean writeFile(String path, byte[] data)
  {
    String str = "file://" + fixSeparators(path);
    OutputStream outputStream = null;
    FileConnection fileConnection = null;
    try {
      fileConnection = (FileConnection)Connector.open(str, Connector.READ_WRITE);
      if (!fileConnection.exists()) fileConnection.create();
      (outputStream = fileConnection.openOutputStream()).write(data);
      outputStream.close();
      fileConnection.close();
      return true;
    }
    catch (SecurityException localSecurityException) {
      MainCanvas.noFileAccess = true;
      return false;
    }
    catch (Exception localException) {
      localException.printStackTrace();
      try {
        if (outputStream != null) outputStream.close();
        if (fileConnection != null) fileConnection.close();
      } catch (IOException localIOException) {
      }
    }return false;
  }

  /**
   * Reads the whole file into one array sized by fileSize. A short read from Utils.readFully gives
   * null, not partial data, and any exception also gives null.
   */
  public static byte[] readFile(String path)
  {
    try
    {
      FileConnection localFileConnection = (FileConnection)Connector.open("file://" + 
        fixSeparators(path), Connector.READ);

      int i = (int)localFileConnection.fileSize();
      if (localFileConnection == null) {
        return null;
      }
      InputStream localInputStream = localFileConnection.openInputStream();
      byte[] arrayOfByte = new byte[i];
      if (Utils.readFully(localInputStream, arrayOfByte) != i) {
        arrayOfByte = null;
      }
      localInputStream.close();
      localFileConnection.close();
      return arrayOfByte;
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }return null;
  }

  /**
   * Returns null on any error instead of throwing.
   */
  public static InputStream openInputStream(String path)
  {
    try
    {
      FileConnection localFileConnection = (FileConnection)Connector.open("file://" + 
        fixSeparators(path), Connector.READ);

      if (localFileConnection == null)
        return null;
      return localFileConnection.openInputStream();
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }return null;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is erased at runtime, so the cast does nothing and the original Throwable is thrown as it
    // is. The RuntimeException return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
