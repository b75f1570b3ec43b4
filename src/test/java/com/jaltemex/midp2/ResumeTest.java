/*
 * Downloads a 1,500,000-byte file shared by a friend and pauses and resumes it from the downloads
 * list. The app is then restarted mid-transfer, and the download must go on from a saved offset
 * and end byte for byte equal to the source.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.DownloadsTest.download;
import static com.jaltemex.midp2.DownloadsTest.mediaFolder;
import static com.jaltemex.midp2.DownloadsTest.root;
import static com.jaltemex.midp2.FoldersTest.phoneFile;
import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ResumeTest {
    @Test
    public void pausedAndInterruptedDownloadsResumeFromTheirOffset() throws Exception {
        File big = phoneFile("bob/big.mp3", 1500000);
        mediaFolder("music");
        start();
        register("alice1", "secret1", "Alice");
        Session bob = otherPhone("bobby1");
        befriend(bob);
        share(bob, "Big", "bob", "big.mp3");

        open("Friends");
        open("bobby1");
        open("Big");
        open("big.mp3");
        // More than 5 percent must arrive before leaving, so there is an offset to resume from.
        waitFor("the download", () -> download("big.mp3") != null && download("big.mp3").getPercent() > 5);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menu().mode == 1);
        // Right soft on the main menu asks a question; choose(0) keeps the session running, as the
        // next assertion checks.
        press(RIGHT_SOFT);
        choose(0);
        assertTrue(!Session.isStopped(session()));

        open("Downloads");
        open("Big/big.mp3");
        // Opening the row pauses the download; a second of waiting must leave the percent
        // unchanged, and opening it again lets it grow.
        waitFor("paused", () -> download("big.mp3").paused);
        int paused = download("big.mp3").getPercent();
        Thread.sleep(1000);
        assertEquals(paused, download("big.mp3").getPercent());
        open("Big/big.mp3");
        waitFor("going on", () -> download("big.mp3").getPercent() > paused);

        restart();
        submit("Login", "alice1", "secret1");
        waitFor("logged in", () -> Integer.valueOf(51).equals(canvasField("screenState2")) && session().pollStatus() == 3);
        // After login the download comes back with no user action and a savedOffset above zero,
        // then runs to the end.
        waitFor("the resumed download", () -> download("big.mp3") != null && download("big.mp3").savedOffset > 0);
        waitFor("done", () -> download("big.mp3") != null && download("big.mp3").isDone());
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(root(), "music/big.mp3").toPath()));
    }
}
