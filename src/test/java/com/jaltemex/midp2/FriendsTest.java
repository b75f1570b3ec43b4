/*
 * Follows the invite flow between this phone and a second session. It runs a search with no hits,
 * a search that finds bobby1, an invite sent with left soft, acceptance on the other side, a look
 * at the friend's folder, and deletion. User states are compared as numbers: 5 at the invited side
 * and 4 at the inviter before acceptance, and 6 at both after it.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FriendsTest {
    @Test
    public void findInviteAcceptSeeFoldersAndDelete() throws Exception {
        start();
        register("alice1", "secret1", "Alice");
        Session bob = otherPhone("bobby1");

        open("Friends");
        open("Add friends");
        submit("Ok", "nobody");
        waitFor("no matches", () -> labels().contains("<no matches>"));
        press(RIGHT_SOFT);
        open("Friends");
        open("Add friends");
        submit("Ok", "bob");
        // Results appear in mode 15, one row per user labelled with the user id.
        waitFor("bob in the results", () -> menu().mode == 15 && labels().contains("bobby1"));
        select(labels().indexOf("bobby1"));
        press(LEFT_SOFT);

        waitFor("the invitation at bob", () -> user(bob, "alice1") != null && user(bob, "alice1").state == 5);
        assertEquals(1, bob.getPendingInviteCount());
        assertEquals(4, user(session(), "bobby1").state);
        bob.acceptInvite(user(bob, "alice1").regId);
        waitFor("friends", () -> user(session(), "bobby1").state == 6 && user(bob, "alice1").state == 6);

        MyFolder folder = new MyFolder();
        folder.name = "Holiday";
        bob.createShare(folder);
        press(RIGHT_SOFT);
        open("Friends");
        open("bobby1");
        waitFor("bob's folder", () -> labels().contains("Holiday"));
        assertEquals("(empty)", ((MenuItem) menu().items.elementAt(labels().indexOf("Holiday"))).hint);
        // With bob's connection stopped, reopening the friend shows the folder hint with a
        // powersave suffix counting seconds.
        bob.stopConnection();
        press(RIGHT_SOFT);
        open("bobby1");
        waitFor("bob in power save", () -> labels().contains("Holiday")
                && ((MenuItem) menu().items.elementAt(labels().indexOf("Holiday"))).hint.matches("\\(empty\\) <powersave [0-9]+ secs\\."));

        // Delete friend is a row on the friend's screen; left soft confirms it, and the friend
        // must vanish from both the session and the list.
        select(labels().indexOf("Delete friend"));
        press(LEFT_SOFT);
        waitFor("bob gone", () -> user(session(), "bobby1") == null && !labels().contains("bobby1"));
    }
}
