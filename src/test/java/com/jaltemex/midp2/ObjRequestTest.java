/*
 * Unit tests of ObjRequest alone, with no phone or server: a download filled by two blocks, an
 * upload split into chunks, a partial download saved and reloaded, and a download started with no
 * file manager.
 */
package com.jaltemex.midp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjRequestTest {
    @Test
    public void lastBlockFinishesADownloadWithoutFailingIt() {
        ObjRequest req = new ObjRequest();
        // The total is 5 bytes. A first block of 3 leaves the request open; the block at offset 3
        // with 2 bytes completes it, giving 100 percent and the joined buffer.
        req.startDownload("x-h-dbox-contents", 5, "Trip", null);
        req.onDataReceived(0, 5, new byte[] { 1, 2, 3 });
        assertFalse(req.isDone());
        req.onDataReceived(3, 5, new byte[] { 4, 5 });
        assertTrue(req.isDone());
        assertFalse(req.isWriteFailed());
        assertEquals(100, req.getPercent());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, req.takeBuffer());
    }

    @Test
    public void uploadGoesIn2048ByteChunksWithTheirOffsets() {
        ObjRequest up = new ObjRequest();
        up.startUpload(7, new byte[5000]);
        // 5000 bytes split at 2048 give 2048, 2048 and 5000 - 4096 = 904. Each chunk starts with
        // the request number 7, the total 5000 and its offset, which is 0, 2048 or 4096.
        int[] sizes = { 2048, 2048, 904 };
        for (int i = 0; i < sizes.length; i++) {
            BinaryBuffer chunk = new BinaryBuffer(up.nextChunk().data);
            assertEquals(7, chunk.readInt());
            assertEquals(5000, chunk.readInt());
            assertEquals(2048 * i, chunk.readInt());
            assertEquals(sizes[i], chunk.readBytes().length);
        }
        // After the last chunk, nextChunk returns null and the upload counts as done.
        assertNull(up.nextChunk());
        assertTrue(up.isDone());
    }

    @Test
    public void savedDownloadAsksAgainFromWhatArrived() {
        ObjRequest req = new ObjRequest();
        req.target = 42;
        req.request = "Trip/song.mp3";
        req.shareKey = "key";
        req.startDownload("x-h-dbox-contents", 6000, "song.mp3", null);
        // Only 4096 of 6000 bytes arrive before the request is written out and read back.
        req.onDataReceived(0, 6000, new byte[4096]);
        BinaryBuffer saved = new BinaryBuffer();
        assertTrue(req.writeTo(saved));

        ObjRequest again = ObjRequest.readFrom(new BinaryBuffer(saved.out.toByteArray()));
        // The rebuilt payload holds the target, a byte and an int that the test skips, the string
        // user, the share key, and 4096 as the offset to resume from.
        BinaryBuffer payload = new BinaryBuffer(again.buildPayload());
        assertEquals(42, payload.readLong());
        payload.readByte();
        payload.readInt();
        assertEquals("user", payload.readString());
        assertEquals("key", payload.readString());
        assertEquals(4096, payload.readInt());
    }

    @Test
    public void downloadWithoutFileAccessEndsWithAStatusText() {
        ObjRequest req = new ObjRequest();
        // With the static fileManager null, startDownload returns false at once, marks the request
        // done and puts a status text in finalPath.
        Session.fileManager = null;
        assertFalse(req.startDownload("x-h-dbox-filedown", 10, "a.jpg", null));
        assertTrue(req.isDone());
        assertEquals("FILE == null", req.finalPath);
    }
}
