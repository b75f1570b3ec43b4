/*
 * Tracks one object transfer: either a download into a file or memory buffer, or an upload sent in
 * 2048-byte chunks from a byte array or a file. A download is set up by startDownload and fed by
 * onDataReceived. An upload is set up by startUpload or openSourceFile and then drained by calling
 * nextChunk until it returns null. buildPayload produces the request that starts a transfer, and
 * writeTo/readFrom persist an unfinished download so it can resume from its completed byte count.
 * Progress lives in offset, completed and totalSize, and closeStreams releases the file handles.
 */
package com.jaltemex.midp2;

public final class ObjRequest
{
  /**
   * 0 for the downloads that writeTo and getPercent handle; startUpload and openSourceFile set it
   * to 1.
   */
  public byte type = 0;

  public int reqNum = 0;

  public int option = 0;

  /**
   * Resume position sent by buildPayload; readFrom and buildPayload set it from the completed
   * count.
   */
  public int savedOffset = 0;

  public String request = null;

  public String rootPath = null;

  public String shareKey = null;

  public long target = 0;

  public long expiry = 0;

  public long sourceId = 0;

  public int slot = 0;

  public String fileName = null;

  public String finalPath = null;

  private String filePath = null;

  private boolean writeFailed = false;

  private boolean done = false;

  private boolean failed = false;

  private java.io.ByteArrayOutputStream memoryBuffer = null;

  public boolean inMemory = false;

  /**
   * -1 until a transfer sets the size; chunk sizing clamps against it and getPercent divides by
   * it.
   */
  private int totalSize = -1;

  public int remaining = 0;

  /**
   * Position of the next byte to send during an upload; after readFrom or buildPayload it also
   * holds the resume point.
   */
  private int offset = 0;

  /**
   * End position of the last received block (its offset plus its length), used as the resume point
   * and by getPercent.
   */
  private int completed = 0;

  private byte[] uploadData = null;

  private javax.microedition.io.file.FileConnection fileConnection = null;

  private java.io.InputStream inputStream = null;

  private java.io.OutputStream outputStream = null;

  public boolean pinned = false;

  public boolean thumbnail = false;

  public MenuItem listener = null;

  public boolean paused = false;

  /**
   * Extension hint for downloads: startDownload appends .mp3 for 1, .jpg for 2 and .mp4 for 3.
   */
  public int fileType = 0;

 public ObjRequest()
{
}

  public final String toString()
  {
    return new StringBuffer().append("ReqNum:").append(this.reqNum).append(", Type:").append(this.type).append(", Request:").append(this.request).append(", Target:").append(this.target).append(", Sharekey:").append(this.shareKey).append(", Filename:").append(this.fileName).append(", FinalPath=").append(this.finalPath).append(", offset=").append(this.offset).append("/").append(this.totalSize).toString();
  }

  public final String describeProgress()
  {
    return new StringBuffer().append("ReqNum:").append(this.reqNum).append(", Request:").append(this.request).append(", completion=").append(this.offset).append("/").append(this.totalSize).append(", file=").append(this.filePath).append(" / ").append(this.finalPath).toString();
  }

  /**
   * Each close sits in its own try, so one failing close does not stop the others; the references
   * are not cleared.
   */
  public final void closeStreams()
  {
    try
    {
      if (this.inputStream != null)
        this.inputStream.close();
    }
    catch (Exception ignore)
    {
    }
    try
    {
      if (this.outputStream != null)
        this.outputStream.close();
    }
    catch (Exception ignore)
    {
    }
    try
    {
      if (this.fileConnection != null)
        this.fileConnection.close();
    }
    catch (Exception ignore)
    {
    }
  }

  public final boolean writeTo(com.jaltemex.midp2.BinaryBuffer buf)
  {
    // Only resumable downloads are saved: type 0, not a thumbnail, with a nonzero target and a
    // request containing a slash. Anything else writes nothing and returns false.
    if (this.type != 0 || this.thumbnail || this.target == 0 || this.request == null)
      return false;
    int slash = this.request.indexOf("/");
    if (slash < 0)
      return false;
    buf.writeLong(this.target);
    buf.writeByte(this.type);
    buf.writeString(this.shareKey);
    // The field order must match readFrom exactly; the completed count written here is what
    // readFrom restores into offset, completed and savedOffset.
    buf.writeInt(this.completed);
    buf.writeInt(this.totalSize);
    buf.writeInt(this.option);
    buf.writeString(this.rootPath);
    buf.writeString(this.request);
    buf.writeString(this.fileName);
    buf.writeString(this.finalPath);
    if (this.pinned)
      buf.writeByte((byte) 1);
    else
      buf.writeByte((byte) 0);
    buf.writeLong(this.expiry);
    return true;
  }

  public static ObjRequest readFrom(com.jaltemex.midp2.BinaryBuffer buf)
  {
    ObjRequest obj = new ObjRequest();
    obj.target = buf.readLong();
    // A zero target marks an unusable record, so the rest is not read and null is returned.
    if (obj.target == 0)
    {
      System.out.println("ObjReq:getFromSavePayload: target_runtime=0; ignoring");
      return null;
    }
    obj.type = buf.readByte();
    // reqNum is not persisted, so it restarts at 0.
    obj.reqNum = 0;
    obj.shareKey = buf.readString();
    obj.offset = buf.readInt();
    obj.completed = obj.offset;
    obj.savedOffset = obj.offset;
    obj.totalSize = buf.readInt();
    obj.option = buf.readInt();
    obj.rootPath = buf.readString();
    obj.request = buf.readString();
    obj.fileName = buf.readString();
    obj.finalPath = buf.readString();
    byte pVal = buf.readByte();
    if (pVal == 1)
      obj.pinned = true;
    else
      obj.pinned = false;
    obj.expiry = buf.readLong();
    return obj;
  }

  public final int getPercent()
  {
    // Only downloads report progress; uploads return -1.
    if (this.type != 0)
      return -1;
    float percent;
    try
    {
      // Example: completed 1500 of totalSize 4000 gives 37.5; adding 0.5 and truncating gives 38.
      // Results over 100 are capped.
      percent = 100.0F * this.completed / this.totalSize;
    }
    catch (Exception e)
    {
      percent = 0;
    }
    percent += 0.5F;
    int p = (int) percent;
    if (p > 100)
      p = 100;
    return p;
  }

  public final boolean isWriteFailed()
  {
    return this.writeFailed;
  }

  public final boolean isDone()
  {
    return this.done;
  }

  public final byte[] buildPayload()
  {
    // A download that already received data moves its resume point to the completed count, so the
    // request asks to continue from there.
    if (this.completed > 0)
    {
      this.savedOffset = this.completed;
      this.offset = this.completed;
    }
    com.jaltemex.midp2.BinaryBuffer buf = new com.jaltemex.midp2.BinaryBuffer();
    buf.writeLong(this.target);
    buf.writeByte(this.type);
    buf.writeInt(this.reqNum);
    // A fixed "user" string sits between reqNum and the share key in every payload.
    buf.writeString("user");
    buf.writeString(this.shareKey);
    buf.writeInt(this.savedOffset);
    buf.writeInt(this.option);
    buf.writeString(this.rootPath);
    buf.writeString(this.request);
    return buf.out.toByteArray();
  }

  private byte[] readFromFile(int len)
  {
    try
    {
      if (this.fileConnection == null)
        return null;
      if (this.inputStream == null)
        return null;
      int take = len;
      // Clamps the read to the bytes left; e.g. offset 4096 of 5000 with len 2048 reads 904.
      if (this.offset + take > this.totalSize)
        take = this.totalSize - this.offset;
      byte[] buf = new byte[take];
      System.out.println(new StringBuffer().append(">> reading from file: offset=").append(this.offset).append(", size=").append(take).toString());
      int l = unnamed.Utils.readFully(this.inputStream, buf);
      // A short read returns null, which nextChunk treats as a failed upload.
      if (l != take)
      {
        System.out.println(new StringBuffer().append("readFromFile: size mismatch; take=").append(take).append(", act_read=").append(l).toString());
        return null;
      }

      return buf;

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public final byte[] takeBuffer()
  {
    if (this.memoryBuffer == null)
      return null;
    byte[] data = this.memoryBuffer.toByteArray();
    // The buffer is dropped after being copied, so a second call returns null.
    this.memoryBuffer.reset();
    this.memoryBuffer = null;
    return data;
  }

  public final boolean startDownload(String head, int length, String name, String param)
  {
    try
    {
      this.totalSize = length;
      System.out.println(new StringBuffer().append("Initializing download; head=").append(head).append(", length=").append(length).append(", filename=").append(name).append(", par2=").append(param).append(", start_offset=").append(this.offset).toString());
      // The head chooses the mode. Contents go to memory with inMemory set; file downloads go to
      // memory for a thumbnail and to a file otherwise. Any other head returns false without
      // marking failure.
      if ("x-h-dbox-contents".equals(head))
      {
        this.memoryBuffer = new java.io.ByteArrayOutputStream();
        this.fileName = name;
        this.inMemory = true;
        return true;
      }
      if (!"x-h-dbox-filedown".equals(head))
        return false;
      if (this.thumbnail)
      {
        this.memoryBuffer = new java.io.ByteArrayOutputStream();
        this.fileName = name;
        this.inMemory = false;
        System.out.println(new StringBuffer().append("Initialized OBJ_REQ for memory based Thumbnail download; len=").append(length).toString());
        return true;
      }
      if (com.jaltemex.midp2.Session.fileManager == null)
      {
        // On each failure below, finalPath holds a short reason text instead of a path.
        this.failed = true;
        this.done = true;
        this.finalPath = "FILE == null";
        return false;
      }
      // The music directory is the default until the registry code for the file name picks photos
      // (2), videos (3) or music (1).
      String base_path = AppSettings.musicDir;
      this.fileName = name;
      if (this.fileName != null && this.fileType > 0)
      {
        String tx = null;
        if (this.fileType == 2)
          tx = ".jpg";
        else if (this.fileType == 1)
          tx = ".mp3";
        else if (this.fileType == 3)
          tx = ".mp4";
        int l = this.fileName.lastIndexOf('.');
        // An extension is added when the last dot lies more than five characters before the end.
        // E.g. "holiday_video" (13 characters, no dot, so l is -1) with fileType 3 becomes
        // "holiday_video.mp4", while "a.mp3" is left as is.
        if (l < this.fileName.length() - 5 && tx != null)
          this.fileName = new StringBuffer().append(this.fileName).append(tx).toString();
      }
      com.jaltemex.midp2.TypeInfo tinfo = null;
      if ((tinfo = FileTypeRegistry.lookupEntry(this.fileName)) != null)
      {
        if (tinfo.code == 2)
          base_path = AppSettings.photosDir;
        if (tinfo.code == 3)
          base_path = AppSettings.videosDir;
        if (tinfo.code == 1)
          base_path = AppSettings.musicDir;
      }
      // If the chosen directory setting is null, the first non-null of photos, music, videos and
      // memory card is used, then "/".
      if (base_path == null)
      {
        if (AppSettings.photosDir != null)
          base_path = AppSettings.photosDir;
        else if (AppSettings.musicDir != null)
          base_path = AppSettings.musicDir;
        else if (AppSettings.videosDir != null)
          base_path = AppSettings.videosDir;
        else if (AppSettings.memoryCardDir != null)
          base_path = AppSettings.memoryCardDir;
        else
          base_path = "/";
      }
      // Names containing a ".." segment are refused before any path is built.
      if (this.fileName != null && hasParentSegment(this.fileName))
      {
        System.out.println(new StringBuffer().append("Invalid file name ").append(this.fileName).append("; not opening for writing.").toString());
        this.failed = true;
        this.writeFailed = true;
        this.finalPath = "invalid filename";
        return false;
      }
      // Directory and name are joined with no separator added, so a directory setting must end
      // with one.
      this.finalPath = new StringBuffer().append(base_path).append(this.fileName).toString();
      System.out.println(new StringBuffer().append("Opening file ").append(this.finalPath).append(" for writing.").toString());
      this.fileConnection = com.jaltemex.midp2.Session.fileManager.openConnection(this.finalPath, true, 0);
      if (this.fileConnection == null)
      {
        System.out.println(new StringBuffer().append("Could not open file ").append(this.finalPath).append(" for writing.").toString());
        this.failed = true;
        this.writeFailed = true;
        this.finalPath = "no fileconn";
        return false;
      }
      System.out.println(new StringBuffer().append("Opened file ").append(this.finalPath).append(" for writing.").toString());
      return true;

    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.failed = true;
      this.writeFailed = true;
      this.finalPath = new StringBuffer().append("error: ").append(e.getMessage()).toString();
    }
    return false;
  }

  /**
   * Splits the lowercased name at '/', '\', "%2f" and "%5c" and reports whether any segment
   * consists of exactly two dots, each dot written as '.' or "%2e", with spaces ignored. For
   * example "a/%2E%2e/b" and "x\.. " return true, while "..." and "a..b" return false.
   */
  private static boolean hasParentSegment(String name)
  {
    String s = name.toLowerCase();
    int len = s.length();
    int dots = 0;
    boolean onlyDots = true;
    int i = 0;
    // The loop runs up to i == len so the last segment is checked at an implicit separator.
    while (i <= len)
    {
      boolean sep = i == len || s.charAt(i) == '/' || s.charAt(i) == '\\' || s.startsWith("%2f", i) || s.startsWith("%5c", i);
      if (sep)
      {
        if (onlyDots && dots == 2)
          return true;
        dots = 0;
        onlyDots = true;
        // Encoded separators are three characters long, so the index skips all of them.
        i += (i < len && s.charAt(i) == '%') ? 3 : 1;
      }
      else if (s.charAt(i) == '.')
      {
        dots++;
        i++;
      }
      else if (s.startsWith("%2e", i))
      {
        dots++;
        i += 3;
      }
      else
      {
        if (s.charAt(i) != ' ')
          onlyDots = false;
        i++;
      }
    }
    return false;
  }

  /**
   * Uploads straight from a byte array; nextChunk copies from uploadData instead of reading a
   * file.
   */
  public final void startUpload(int slot, byte[] data)
  {
    this.slot = slot;
    this.totalSize = data.length;
    this.uploadData = data;
    this.offset = 0;
    this.remaining = this.totalSize;
    this.type = 1;
  }

  public final boolean openSourceFile(int slot, long id, String filePath, int startPosition, String param)
  {
    try
    {
      this.slot = slot;
      this.sourceId = id;
      this.filePath = filePath;
      this.request = param;
      if (com.jaltemex.midp2.Session.fileManager == null || filePath == null)
      {
        this.failed = true;
        this.done = true;
        return false;
      }
      // Takes the part after the last slash. A slash at index 0 keeps the whole path and its
      // leading slash is then stripped, e.g. "/pic.jpg" becomes "pic.jpg".
      int l = filePath.lastIndexOf('/');
      if (l > 0)
        this.fileName = filePath.substring(l + 1);
      else
        this.fileName = filePath;
      if (this.fileName.charAt(0) == '/')
        this.fileName = this.fileName.substring(1);
      this.fileName = this.fileName.trim();
      System.out.println(new StringBuffer().append("FILEPATH=").append(filePath).append(", FILENAME=").append(this.fileName).toString());
      this.fileConnection = com.jaltemex.midp2.Session.fileManager.openConnection(filePath, false, 0);
      if (this.fileConnection == null)
      {
        System.out.println(new StringBuffer().append("Could not open file ").append(filePath).append(" for reading.").toString());
        this.failed = true;
        this.done = true;
        return false;
      }
      System.out.println(new StringBuffer().append("Opened file ").append(filePath).append(" for reading.").toString());
      this.totalSize = (int) this.fileConnection.fileSize();
      System.out.println(new StringBuffer().append("Read file size:").append(this.totalSize).toString());
      this.offset = startPosition;
      this.remaining = this.totalSize - startPosition;
      this.inputStream = this.fileConnection.openInputStream();
      // Skipping fewer bytes than startPosition throws, which marks the request failed and done.
      int k = (int) this.inputStream.skip(startPosition);
      if (k != startPosition)
        throw new Exception("Offset != Skipped");

      this.type = 1;
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.failed = true;
      this.done = true;
    }
    return false;
  }

  public final com.jaltemex.midp2.Command2 nextChunk()
  {
    if (this.done)
      return null;
    // Chunks are 2048 bytes except the last. E.g. a 5000-byte upload sends 2048, 2048 and 904
    // bytes at offsets 0, 2048 and 4096; the fourth call finds size 0, sets done and returns null.
    int size = 2048;
    if (this.offset + 2048 > this.totalSize)
      size = this.totalSize - this.offset;
    if (this.uploadData != null)
    {
      if (size > 0)
      {
        byte[] chunk = new byte[size];
        System.arraycopy(this.uploadData, this.offset, chunk, 0, size);
        com.jaltemex.midp2.BinaryBuffer buf = new com.jaltemex.midp2.BinaryBuffer();
        // Each OBJ_DATA block carries the slot, the total size and the offset before this chunk,
        // then the bytes.
        buf.writeInt(this.slot);
        buf.writeInt(this.totalSize);
        buf.writeInt(this.offset);
        buf.writeBytes(chunk);
        this.offset += size;
        com.jaltemex.midp2.Command2 cmd = new com.jaltemex.midp2.Command2(buf.out.toByteArray(), Session.OP_OBJ_DATA);
        System.out.println(new StringBuffer().append("SENDING OBJ_DATA: offset=").append(this.offset).append(", total_size=").append(this.totalSize).append(", datasize:").append(size).toString());
        return cmd;
      }
      this.done = true;
      System.out.println("Flagged upload complete.");
      return null;
    }
    if (size > 0)
    {
      byte[] chunk = readFromFile(size);
      if (chunk != null)
      {
        com.jaltemex.midp2.BinaryBuffer buf = new com.jaltemex.midp2.BinaryBuffer();
        buf.writeInt(this.slot);
        buf.writeInt(this.totalSize);
        buf.writeInt(this.offset);
        buf.writeBytes(chunk);
        this.offset += chunk.length;
        com.jaltemex.midp2.Command2 cmd = new com.jaltemex.midp2.Command2(buf.out.toByteArray(), Session.OP_OBJ_DATA);
        System.out.println(new StringBuffer().append("SENDING OBJ_DATA: offset=").append(this.offset).append(", total_size=").append(this.totalSize).append(", datasize:").append(size).toString());
        return cmd;
      }
      // A failed read ends the upload as failed and falls through to the common completion steps.
      System.out.println("ReadFromFile returned null.");
      this.failed = true;
      this.done = true;
      closeStreams();
    }
    this.done = true;
    System.out.println("Flagged upload complete.");
    closeStreams();
    return null;
  }

  public final void onDataReceived(int offset, int total, byte[] data)
  {
    // Once the request has failed, further blocks are ignored.
    if (this.failed)
      return;
    int len = 0;
    if (data != null)
      len = data.length;
    System.out.println(new StringBuffer().append("Received download data; offset=").append(offset).append(", totallenght=").append(total).append(", blocklength=").append(len).toString());
    if (this.memoryBuffer != null)
    {
      try
      {
        // Memory mode appends blocks in arrival order and does not use the offset for positioning.
        this.memoryBuffer.write(data);
        this.completed = offset + len;
      }
      catch (Exception ex)
      {
        this.memoryBuffer = null;
        this.failed = true;
        return;
      }

    }
    else
    {
      if (this.fileConnection == null)
      {
        this.failed = true;
        this.writeFailed = true;
        return;
      }
      // The file stream is opened lazily at the first block's offset, so a resumed download writes
      // from its saved position; totalSize is taken from that block's total.
      if (this.outputStream == null)
      {
        try
        {
          this.outputStream = this.fileConnection.openOutputStream(offset);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          this.failed = true;
          this.writeFailed = true;
          return;
        }
        this.totalSize = total;
      }
      try
      {
        this.outputStream.write(data);
        this.completed = offset + len;
      }
      catch (Exception ex)
      {
        // A failed write is retried once on a freshly opened stream at this block's offset; a
        // second failure marks the request failed.
        try
        {
          try
          {
            this.outputStream.close();
          }
          catch (Exception ignore)
          {
          }
          this.outputStream = null;
          this.outputStream = this.fileConnection.openOutputStream(offset);
          this.outputStream.write(data);
          this.completed = offset + len;
        }
        catch (Exception e)
        {
          e.printStackTrace();
          this.failed = true;
          this.writeFailed = true;
          return;
        }
      }
    }
    // Completion is judged from the block's end, e.g. offset 4096 plus 904 bytes against total
    // 5000; the streams are closed then.
    if (offset + len >= total)
    {
      this.done = true;
      closeStreams();
      System.out.println("Set OBJ_REQ downloadComplete=true");
    }
  }
}
