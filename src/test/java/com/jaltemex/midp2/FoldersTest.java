/*
 * Covers the owner's side of folder sharing. Files written into the emulated storage are picked
 * into a new folder, and the folder is shared with one of two befriended sessions; both sessions
 * then check what they may list or fetch. phoneFile prepares the files, check ticks a picker row,
 * and toggle steps the first row of the share screen. The test then restarts and logs in again to
 * see the counts drawn. Last, it deletes the folder, which must also remove it at the friend.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class FoldersTest {
    /**
     * Writes size bytes of the value i*7 under DownloadsTest.root(), creating missing parent
     * folders; write keeps only the low 8 bits, so byte 40 holds 280 mod 256 = 24.
     */
    static File phoneFile(String path, int size) throws Exception {
        File file = new File(DownloadsTest.root(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < size; i++)
                out.write(i * 7);
        }
        return file;
    }

    /**
     * Waits for the row, selects it and presses FIRE, then waits until that row's checked flag is
     * set.
     */
    static void check(String label) throws Exception {
        waitFor("row " + label, () -> labels().contains(label));
        select(labels().indexOf(label));
        press(FIRE);
        waitFor(label + " checked", () -> ((MenuItem) menu().items.elementAt(labels().indexOf(label))).checked);
    }

    /**
     * Always acts on row 1 of the current menu and returns once the given Check holds.
     */
    static void toggle(Check next) throws Exception {
        select(1);
        press(FIRE);
        waitFor("the next sharing", next);
    }

    @Test
    public void createFillShareAndServeAFolder() throws Exception {
        phoneFile("photos/a.jpg", 3000);
        phoneFile("photos/b.jpg", 5000);
        phoneFile("music/song.mp3", 7000);
        // Set before start() so the pickers can offer these two folders.
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        System.setProperty("fileconn.dir.music", "file:///c/music/");
        start();
        register("alice1", "secret1", "Alice");
        Session bob = otherPhone("bobby1");
        Session carl = otherPhone("carl01");
        befriend(bob);
        befriend(carl);

        open("My Folders");
        open("Add folder");
        submit("Ok", "Trip");
        waitFor("the folder screen", () -> menu().mode == 10);
        // Leaving the new folder with right soft raises a popup first; a second press dismisses
        // it.
        press(RIGHT_SOFT);
        waitFor("the disclaimer", () -> Boolean.TRUE.equals(canvasField("popupActive")));
        press(RIGHT_SOFT);
        // A second folder with the same name is refused with an Alert, which the test then
        // replaces with the canvas.
        open("Add folder");
        submit("Ok", "Trip");
        waitFor("the refusal", () -> current() instanceof Alert && "Folder already exists.".equals(((Alert) current()).getString()));
        midlet.display.setCurrent(canvas);
        waitFor("the folder screen", () -> menu().mode == 10);
        press(RIGHT_SOFT);
        open("Trip");
        waitFor("the folder screen", () -> menu().mode == 10);

        open("Add files");
        // choose(0) and choose(1) pick the first and second source offered; check then ticks files
        // in each.
        choose(0);
        check("a.jpg");
        check("b.jpg");
        press(RIGHT_SOFT);
        open("Add files");
        choose(1);
        check("song.mp3");
        press(RIGHT_SOFT);
        // Three files ticked over two picks give the hint 3 files shared on the Add files row.
        waitFor("three files", () -> menu().mode == 10 && labels().contains("Add files")
                && "3 files shared".equals(((MenuItem) menu().items.elementAt(labels().indexOf("Add files"))).hint));

        open("Shared with");
        waitFor("the share screen", () -> menu().mode == 12);
        // The MyFolder being edited is read from the canvas, so toggle can test its flags
        // directly.
        MyFolder trip = (MyFolder) canvasField("selectedShare");
        toggle(() -> trip.toMe);
        // Two toggles in a row must end with toMe and isPublic both false before a single friend
        // is ticked.
        toggle(() -> !trip.toMe && !trip.isPublic);
        // Only bobby1 is ticked, so carl01 must not receive the share.
        check("bobby1");
        press(RIGHT_SOFT);
        waitFor("the folder screen", () -> menu().mode == 10);
        press(RIGHT_SOFT);
        waitFor("my folders", () -> menu().mode == 9);
        press(RIGHT_SOFT);
        waitFor("the count", () -> menu().mode == 1
                && "1 shared folder".equals(((MenuItem) menu().items.elementAt(labels().indexOf("My Folders"))).hint));

        // The share reaches bob once its itemCount is 3. A queueFile with type byte 0 and no path
        // is then answered by a FolderListing from pollListing.
        waitFor("the folder at bob", () -> user(bob, "alice1").getShares() != null && user(bob, "alice1").getShares()[0].itemCount == 3);
        BoxInfo box = user(bob, "alice1").getShares()[0];
        bob.queueFile(box.srcRuntime, (byte) 0, box.boxName, 0, 0, box.shareKey, null, 0L, false, 0);
        // A one-element array lets the lambda keep the listing it polled.
        FolderListing[] listing = new FolderListing[1];
        waitFor("the listing", () -> (listing[0] = bob.pollListing()) != null);
        assertEquals("Trip", listing[0].folderName);
        assertEquals(3, listing[0].items.size());
        FileItem song = null;
        // The size in the listing must match the bytes phoneFile wrote.
        for (Object item : listing[0].items)
            if ("song.mp3".equals(((FileItem) item).fileName))
                song = (FileItem) item;
        assertNotNull(song);
        assertEquals(7000, song.size);

        // carl01 has no shares from alice1. A request with the share key bob received still ends
        // with no access as the finalPath of that download.
        assertEquals(null, user(carl, "alice1").getShares());
        int reqNum = carl.queueFile(box.srcRuntime, (byte) 0, box.boxName, 0, 0, box.shareKey, null, 0L, false, 0);
        waitFor("the refusal", () -> "no access".equals(carl.findDownloadById(reqNum) == null ? null : carl.findDownloadById(reqNum).finalPath));

        // After restart, the folder count and the message count must both be drawn on the first
        // main menu, with screenState2 at 51.
        restart();
        submit("Login", "alice1", "secret1");
        waitFor("the counts on the first main menu", () -> menu().mode == 1 && Integer.valueOf(51).equals(canvasField("screenState2"))
                && "1 shared folder".equals(((MenuItem) menu().items.elementAt(labels().indexOf("My Folders"))).hint)
                && session().newMessageCount > 0 && (session().newMessageCount + " new messages").equals(((MenuItem) menu().items.elementAt(labels().indexOf("Now!"))).hint));
        open("My Folders");
        waitFor("the folder", () -> labels().contains("Trip"));
        select(labels().indexOf("Trip"));
        // Left soft on the selected folder deletes it, and the deletion also clears alice1's
        // shares as bob sees them.
        press(LEFT_SOFT);
        waitFor("the folder deleted", () -> menu().mode == 9 && !labels().contains("Trip") && user(bob, "alice1").getShares() == null);
    }
}
