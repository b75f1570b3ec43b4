/*
 * Encodes values into the growing out stream and decodes them from data through a separate read
 * cursor, pos. Every read first calls take, which checks the range and moves the cursor, and only
 * then decodes the bytes. Writes only append to out and never touch data or pos, so reading and
 * writing on one instance do not interfere.
 */
package com.jaltemex.midp2;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import unnamed.Utils;

/**
 * Big-endian reader over a byte array, and writer into out. A string is a short byte count (-1 for
 * null) and its UTF-8 bytes; a byte array is an int count and the bytes. Reading past the end
 * throws ArrayIndexOutOfBoundsException.
 */
public final class BinaryBuffer
{
  public ByteArrayOutputStream out = new ByteArrayOutputStream();
  private byte[] data;
  private int pos = 0;

  public BinaryBuffer()
  {
    this.data = new byte[0];
  }

  public BinaryBuffer(byte[] data)
  {
    this.data = data;
  }

  /**
   * Moves reading back to the start.
   */
  public final void reset()
  {
    this.pos = 0;
  }

  /**
   * Returns the start of the next count bytes and moves the cursor past them. The cursor moves
   * only when the whole range fits, so a failed read leaves pos where it was.
   */
  private int take(int count)
  {
    if (count < 0 || this.pos + count > this.data.length)
      throw new ArrayIndexOutOfBoundsException("BinaryBuffer: end of data");
    int at = this.pos;
    this.pos += count;
    return at;
  }

  public final byte readByte()
  {
    return this.data[take(1)];
  }

  public final int readShort()
  {
    return Utils.readShort(this.data, take(2));
  }

  public final int readInt()
  {
    return Utils.readInt(this.data, take(4));
  }

  public final long readLong()
  {
    return Utils.readLong(this.data, take(8));
  }

  public final byte[] readBytes()
  {
    int len = readInt();
    byte[] buf = new byte[len];
    // take(len) runs as an argument before the copy starts, so the source range is checked before
    // any bytes are moved.
    System.arraycopy(this.data, take(len), buf, 0, len);
    return buf;
  }

  public final String readString()
  {
    int len = readShort();
    // A negative count is the marker that writeString puts out for a null value, and no bytes
    // follow it.
    if (len < 0)
      return null;
    int at = take(len);
    try
    {
      return new String(this.data, at, len, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Uses the platform default encoding when UTF-8 is unsupported; writeString does the same,
      // so both sides match on such a platform.
      return new String(this.data, at, len);
    }
  }

  public final void writeByte(byte value)
  {
    this.out.write(value);
  }

  public final void writeShort(int value)
  {
    byte[] buf = Utils.shortToBytes(value);
    this.out.write(buf, 0, buf.length);
  }

  public final void writeInt(int value)
  {
    byte[] buf = Utils.intToBytes(value);
    this.out.write(buf, 0, buf.length);
  }

  public final void writeLong(long value)
  {
    byte[] buf = Utils.longToBytes(value);
    this.out.write(buf, 0, buf.length);
  }

  public final void writeBytes(byte[] value)
  {
    // The count goes first so that readBytes can size its array before it copies.
    writeInt(value.length);
    this.out.write(value, 0, value.length);
  }

  public final void writeString(String value)
  {
    if (value == null)
    {
      // Writes -1 with no bytes after it; readString turns this back into null.
      writeShort(-1);
      return;
    }
    byte[] buf;
    try
    {
      buf = value.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      buf = value.getBytes();
    }
    // The count is in encoded bytes, not characters: "é" writes a count of 2, then two bytes.
    writeShort(buf.length);
    this.out.write(buf, 0, buf.length);
  }
}
