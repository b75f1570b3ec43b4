/*
 * Writes one value of each supported type into a BinaryBuffer, then reads them back twice to check
 * the big-endian layout, that a null string reads back as null, and that reset rewinds to the
 * start.
 */
package com.jaltemex.midp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BinaryBufferTest {
    @Test
    public void valuesReadBackBigEndianAndNullStringsStayNull() {
        BinaryBuffer out = new BinaryBuffer();
        out.writeByte((byte) -3);
        out.writeShort(-2);
        out.writeInt(0x01020304);
        out.writeLong(-5L);
        out.writeString(null);
        out.writeString("Grüße");
        out.writeBytes(new byte[] { 9, 8 });
        byte[] data = out.out.toByteArray();
        // The byte -3, the short -2 as -1, -2, and 0x01020304 as 1, 2, 3, 4, high byte first.
        assertArrayEquals(new byte[] { -3, -1, -2, 1, 2, 3, 4 }, java.util.Arrays.copyOf(data, 7));

        BinaryBuffer in = new BinaryBuffer(data);
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(-3, in.readByte());
            assertEquals(-2, in.readShort());
            assertEquals(0x01020304, in.readInt());
            assertEquals(-5L, in.readLong());
            assertNull(in.readString());
            assertEquals("Grüße", in.readString());
            assertArrayEquals(new byte[] { 9, 8 }, in.readBytes());
            in.reset();
        }
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void readingPastTheEndFails() {
        // The first four bytes read as the big-endian length 5, but only one byte follows.
        new BinaryBuffer(new byte[] { 0, 0, 0, 5, 1 }).readBytes();
    }
}
