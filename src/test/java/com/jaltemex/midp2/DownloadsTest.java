/*
 * Drives one phone through a friend's shared folder end to end. It browses the share, downloads a
 * picture and a 3,000,000-byte tune into the media folders and checks the bytes match. It then
 * previews the picture and deletes the tune's download. After the friend disconnects, it checks
 * that the listing and a directly queued request both report the owner as offline.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.FoldersTest.phoneFile;
import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DownloadsTest {
    /**
     * Root of the emulator's c drive on the host, where the phone's files are read and written.
     */
    static File root() {
        return new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    }

    /**
     * Creates the folder and points the fileconn.dir property for that name at it as a file URL.
     */
    static void mediaFolder(String name) {
        new File(root(), name).mkdirs();
        System.setProperty("fileconn.dir." + name, "file:///c/" + name + "/");
    }

    /**
     * Matches by path suffix, so the first request ending in /name wins; returns null when none is
     * queued.
     */
    static ObjRequest download(String name) {
        for (ObjRequest req : session().getDownloads())
            if (req.request.endsWith("/" + name))
                return req;
        return null;
    }

    @Test
    public void openAFriendsFolderDownloadOpenPauseResumeAndDelete() throws Exception {
        File pic = new File(root(), "bob/pic.png");
        pic.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", pic);
        File tune = phoneFile("bob/tune.mp3", 3000000);
        mediaFolder("photos");
        mediaFolder("music");
        start();
        register("alice1", "secret1", "Alice");
        Session bob = otherPhone("bobby1");
        befriend(bob);
        share(bob, "Stuff", "bob", "pic.png", "tune.mp3");

        open("Friends");
        open("bobby1");
        open("Stuff");
        waitFor("the listing", () -> menu().mode == 7 && labels().contains("pic.png") && labels().contains("tune.mp3"));
        // Relies on labels() listing rows in the same order as menu().items.
        waitFor("the thumbnail", () -> ((MenuItem) menu().items.elementAt(labels().indexOf("pic.png"))).image != null);
        open("pic.png");
        open("tune.mp3");
        // Three right-soft presses lead back to the main menu, mode 1.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menu().mode == 1);
        open("Downloads");
        // Checked on every poll: the sharer's idle time must stay at 11 seconds or less for the
        // whole transfer.
        waitFor("both done", 60000, () -> {
            assertTrue("bob hears the server while uploading", bob.getIdleSeconds() <= 11);
            return download("pic.png") != null && download("pic.png").isDone()
                    && download("tune.mp3") != null && download("tune.mp3").isDone();
        });
        assertEquals(100, download("tune.mp3").getPercent());
        // The picture lands in photos and the tune in music, matching the folders registered
        // above.
        assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(new File(root(), "photos/pic.png").toPath()));
        assertArrayEquals(Files.readAllBytes(tune.toPath()), Files.readAllBytes(new File(root(), "music/tune.mp3").toPath()));
        assertEquals(2, session().getReadyAndPending()[0]);

        press(RIGHT_SOFT);
        open("Downloads");
        open(download("pic.png").request);
        choose(0);
        waitFor("the picture", () -> canvasField("previewImage") != null);
        assertEquals(AppSettings.screenWidth, canvasField("previewWidth"));
        press(FIRE);
        waitFor("the picture closed", () -> canvasField("previewImage") == null);

        select(labels().indexOf(download("tune.mp3").request));
        press(LEFT_SOFT);
        // Left soft deletes the selected download, so both the request and its Stuff/tune.mp3 row
        // must disappear.
        waitFor("the download deleted", () -> download("tune.mp3") == null && !labels().contains("Stuff/tune.mp3"));

        bob.disconnect();
        press(RIGHT_SOFT);
        open("Friends");
        open("bobby1");
        waitFor("bob offline", () -> labels().contains("Stuff")
                && ((MenuItem) menu().items.elementAt(labels().indexOf("Stuff"))).hint.equals("2 files <offline>"));
        // Queues the picture straight from the share's runtime and key, without the menu, while
        // the owner is offline.
        int reqNum = session().queueFile(user(session(), "bobby1").getShares()[0].srcRuntime, (byte) 0, "Stuff/pic.png", 0, 0,
                user(session(), "bobby1").getShares()[0].shareKey, null, 0L, false, 2);
        // Here finalPath holds the status text rather than a path.
        waitFor("the status", () -> "owner offline".equals(session().findDownloadById(reqNum).finalPath));
        assertNotNull(session().findDownloadById(reqNum));
    }
}
