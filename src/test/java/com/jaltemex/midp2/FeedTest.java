/*
 * Drives one phone through the activity feed while a second session, made by otherPhone and
 * befriended, acts as the author. The author's status text and new share must first appear as a
 * count on the main menu's Now! row and then as feed rows; opening the feed sets that count back
 * to 0. From the feed the test opens the shared folder and returns, then comments on the share and
 * on the status row. Each comment must reach the author's collection or feed, and come back here
 * as a row or hint. Every check polls with waitFor instead of asserting at once.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.SearchTest.hint;
import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeedTest {
    /**
     * Returns the MenuItem at index in the current menu's items; the cast throws
     * ClassCastException if that element is of another type.
     */
    static MenuItem row(int index) {
        return (MenuItem) menu().items.elementAt(index);
    }

    @Test
    public void friendsActivityOpensAndTakesComments() throws Exception {
        start();
        register("bobby1", "secret1", "Bob");
        Session alice = otherPhone("alice1");
        befriend(alice);
        alice.setStatus("sunny day");
        MyFolder folder = new MyFolder();
        folder.name = "Beach";
        alice.createShare(folder);
        // The count must reach 4 before the Now! row shows it as text, and that hint must have a
        // positive hintWidth, so it has also been measured for drawing.
        waitFor("four new messages", () -> session().newMessageCount == 4);
        waitFor("the count drawn on the main menu", () -> "4 new messages".equals(row(labels().indexOf("Now!")).hint)
                && row(labels().indexOf("Now!")).hintWidth > 0);

        open("Now!");
        // At least four rows are required before the scan below; opening the feed resets
        // newMessageCount to 0.
        waitFor("the entries", () -> menu().mode == 2 && menu().items.size() >= 4);
        assertEquals(0, session().newMessageCount);
        int status = -1, share = -1;
        // Row 0 is skipped. The loop keeps the last row of type 1 as status and the last of type 4
        // as share, so either stays -1 if no such row exists, and row(-1) then throws.
        for (int i = 1; i < menu().items.size(); i++) {
            FeedItem item = (FeedItem) row(i).link;
            if (item.type == 1)
                status = i;
            if (item.type == 4)
                share = i;
        }
        assertEquals("alice1", row(share).label);
        assertEquals("Beach", row(share).baseHint);
        // The lambda needs an effectively final copy of status.
        int statusRow = status;
        // The hint puts the status's age in brackets before its text; a status just set reads
        // <1min.
        waitFor("the age", () -> "(<1min) sunny day".equals(row(statusRow).hint));

        select(share);
        press(FIRE);
        // The folder must have its items loaded, not only its label, before the breadcrumb hint in
        // row 0 is checked.
        waitFor("the folder", () -> menu().mode == 7 && labels().contains("Beach") && ((BoxInfo) canvasField("selectedFolder")).items != null);
        assertEquals("Friends > alice1 > Beach", row(0).hint);
        press(RIGHT_SOFT);
        waitFor("the feed", () -> menu().mode == 2);

        select(share);
        press(LEFT_SOFT);
        waitFor("the comments", () -> menu().mode == 19);
        // An empty comment is sent first and must bring back mode 19 with the canvas shown. The
        // later check that exactly one item reached the author shows the empty text was not
        // stored.
        open("Add comment");
        submit("Ok", "");
        waitFor("the comments", () -> menu().mode == 19 && current() == canvas);
        open("Add comment");
        submit("Ok", "nice beach");
        // The folder id comes from this phone's view of alice1's first share, so the same
        // collection can be looked up at the author.
        long folderId = user(session(), "alice1").getShares()[0].boxId;
        waitFor("the comment at alice", () -> alice.findCollection(folderId) != null && alice.findCollection(folderId).items.size() == 1);
        ItemInfo comment = alice.findCollection(folderId).toArray()[0];
        assertEquals("nice beach", comment.title);
        assertEquals("Bob", comment.description);
        // The author's first feed item must have type 6 after the comment.
        assertTrue(alice.getFeedItems()[0].type == 6);

        waitFor("the comment row", () -> labels().contains("Bob"));
        open("Bob");
        waitFor("the comment popup", () -> Boolean.TRUE.equals(canvasField("popupActive")));
        assertTrue(((String) canvasField("popupText")).endsWith("nice beach\n"));
        // Two right soft presses close the popup and then the comment screen; back on the feed,
        // the share row shows 1 comment.
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("the feed", () -> menu().mode == 2 && labels().contains("1 comment"));

        // The feed is scanned again because the rows may have moved; the last row whose link is a
        // FeedItem of type 1 is taken.
        int statusEntry = -1;
        for (int i = 1; i < menu().items.size(); i++)
            if (row(i).link instanceof FeedItem && ((FeedItem) row(i).link).type == 1)
                statusEntry = i;
        select(statusEntry);
        press(LEFT_SOFT);
        waitFor("the entry's comments", () -> menu().mode == 19);
        open("Add comment");
        submit("Ok", "enjoy");
        // The new comment appears on the open screen as a row labelled with the commenter's name,
        // with a hint that ends in the text.
        waitFor("the comment on the open screen", () -> menu().mode == 19 && labels().contains("Bob") && hint("Bob").endsWith(" enjoy"));
        // At the author, the comment shows up as a type 6 feed item with one attachment whose
        // title is the comment text.
        waitFor("new comments at the status's author", () -> {
            for (FeedItem item : alice.getFeedItems())
                if (item.type == 6 && item.getAttachmentCount() == 1 && "enjoy".equals(item.attachments[0].title))
                    return true;
            return false;
        });
        press(RIGHT_SOFT);
        // Different first and last indexes of 1 comment prove that two rows, the share and the
        // status, each show one comment.
        waitFor("two comment rows", () -> menu().mode == 2 && labels().indexOf("1 comment") != labels().lastIndexOf("1 comment"));
    }
}
