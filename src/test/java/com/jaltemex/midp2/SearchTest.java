/*
 * Searches the files a befriended session shares and downloads them. hint reads a row's hint by
 * label; search types a query from the main menu and waits for results whose first hint ends with
 * that query; toasted reports whether a text is shown or queued as a toast. A free file downloads
 * straight from the results. A priced file goes through a purchase screen, where payment fails
 * until server.billing is replaced; this is tried first from the results, then from the friend's
 * folder after a phone number check.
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
import java.util.Vector;

import org.junit.Test;

public class SearchTest {
    /**
     * Finds the label in labels() and reads that row's hint; a missing label gives index -1, and
     * elementAt then throws.
     */
    static String hint(String label) {
        return ((MenuItem) menu().items.elementAt(labels().indexOf(label))).hint;
    }

    static void search(String text) throws Exception {
        waitFor("the main menu", () -> menu().mode == 1);
        open("Search");
        submit("Ok", text);
        // Row 0 of the results ends its hint with the query, which tells these results apart from
        // those of an earlier search.
        waitFor("the results for " + text, () -> menu().mode == 15 && ((MenuItem) menu().items.elementAt(0)).hint.endsWith(text));
    }

    static boolean toasted(String text) {
        // Checks both the toast now shown and the waiting queue, so a text counts while it waits
        // behind another.
        return text.equals(canvasField("toastText")) || ((Vector<?>) canvasField("toastQueue")).contains(text);
    }

    @Test
    public void findDownloadAndPayForFiles() throws Exception {
        File sunset = phoneFile("alice/sunset.jpg", 4000);
        phoneFile("alice/premium song.mp3", 6000);
        mediaFolder("photos");
        mediaFolder("music");
        start();
        register("bobby1", "secret1", "Bob");
        Session alice = otherPhone("alice1");
        befriend(alice);
        share(alice, "Shop", "alice", "sunset.jpg", "premium song.mp3");
        assertEquals(1, user(session(), "alice1").mode);

        search("zzz");
        assertEquals("<no matches>", labels().elementAt(1));
        press(RIGHT_SOFT);
        // Leaving an empty result returns to the main menu with Search still selected.
        waitFor("Search selected on the main menu", () -> menu().mode == 1 && "Search".equals(labels().elementAt(menu().selectedIndex)));
        search("sun");
        open("sunset.jpg");
        waitFor("the download", () -> download("sunset.jpg") != null && download("sunset.jpg").isDone());
        // The copy saved under photos must equal the 4000 bytes written at the source.
        assertArrayEquals(Files.readAllBytes(sunset.toPath()), Files.readAllBytes(new File(root(), "photos/sunset.jpg").toPath()));

        press(RIGHT_SOFT);
        search("premium");
        waitFor("the price", () -> hint("premium song.mp3") != null && hint("premium song.mp3").startsWith("1.99 EUR"));
        open("premium song.mp3");
        waitFor("the purchase", () -> menu().mode == 13);
        open("Show terms & conditions");
        waitFor("the terms", () -> Boolean.TRUE.equals(canvasField("popupActive")));
        // The terms text contains a shop path with the share's srcRuntime.
        assertTrue(((String) canvasField("popupText")).contains("/shop/" + user(session(), "alice1").getShares()[0].srcRuntime));
        press(RIGHT_SOFT);
        open("Cancel");
        waitFor("the results", () -> menu().mode == 15);
        open("premium song.mp3");
        waitFor("the purchase", () -> menu().mode == 13);
        open("Accept");
        // With the default billing, payment fails, no download is created, and the toast must
        // clear before the results come back.
        waitFor("payment failed in the results", () -> toasted("payment failed"));
        assertEquals(null, download("premium song.mp3"));
        waitFor("the toast gone", () -> !toasted("payment failed"));
        waitFor("the results", () -> menu().mode == 15);
        press(RIGHT_SOFT);

        open("Friends");
        open("alice1");
        // Opening this friend first asks for a phone number in a Form.
        waitFor("the phone check", () -> current() instanceof javax.microedition.lcdui.Form);
        submit("Ok", "+358401234567");
        open("Shop");
        waitFor("the priced row", () -> menu().mode == 7 && labels().contains("premium song.mp3")
                && hint("premium song.mp3") != null && hint("premium song.mp3").startsWith("1.99 EUR"));
        open("premium song.mp3");
        waitFor("the purchase", () -> menu().mode == 13);
        open("Accept");
        waitFor("payment failed", () -> toasted("payment failed"));
        waitFor("the folder", () -> menu().mode == 7);
        assertEquals(null, download("premium song.mp3"));

        // A billing lambda that returns true for any user and item lets this purchase succeed,
        // after which the row hint starts with paid.
        server.billing = (userId, itemId) -> true;
        open("premium song.mp3");
        waitFor("the purchase", () -> menu().mode == 13);
        open("Accept");
        waitFor("paid", () -> menu().mode == 7 && hint("premium song.mp3").startsWith("paid"));
        waitFor("the download", () -> download("premium song.mp3") != null && download("premium song.mp3").isDone());
    }
}
