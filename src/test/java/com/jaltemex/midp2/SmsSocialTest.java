/*
 * Shares a new folder by SMS with a contact read from a temporary contacts file. It then links a
 * social network by calling the network's URL the way the network side would, receives a friend
 * suggestion from that network and sends an invite from it, and finally opens an ad row. browse
 * plays the network's part, calling the entry's URL with the phone's user id, session id and a
 * tag.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.SearchTest.toasted;
import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class SmsSocialTest {
    static void browse(ListItem network, Session phone, String tag) throws Exception {
        // The parameters are appended to network.url as they are, with no encoding of the tag.
        try (InputStream in = new URL(network.url + "id=" + phone.userId + "&rid=" + phone.sessionId + "&tag=" + tag).openStream()) {
            in.readAllBytes();
        }
    }

    @Test
    public void shareBySmsLinkANetworkInviteFromItAndOpenAnAd() throws Exception {
        File contacts = File.createTempFile("contacts", ".txt");
        // One contact in name;number form gives the single phone book row Carol.
        Files.writeString(contacts.toPath(), "Carol;+358501112222\n");
        File sms = File.createTempFile("sms", ".txt");
        System.setProperty("pim.contacts", contacts.getPath());
        System.setProperty("sms.log", sms.getPath());
        start();
        register("alice1", "secret1", "Alice");

        open("My Folders");
        open("Add folder");
        submit("Ok", "Trip");
        open("Share via SMS");
        waitFor("the phone book", () -> menu().mode == 21);
        open("Carol");
        waitFor("the message to edit", () -> current() instanceof javax.microedition.lcdui.Form);
        submit("Ok", "Look at this:");
        waitFor("the message sent", () -> Files.readString(sms.toPath()).length() > 0);
        // The SMS link ends with the user id and the folder id, joined by a slash.
        String key = Long.toString(session().userId) + "/" + Long.toString(((MyFolder) canvasField("selectedShare")).id);
        assertEquals("+358501112222\tLook at this: http://m.sharely.example/s/" + key + "\n", Files.readString(sms.toPath()));
        press(RIGHT_SOFT);
        waitFor("the folder", () -> menu().mode == 10);
        // Leaving the folder shows the disclaimer popup before the folder list returns.
        press(RIGHT_SOFT);
        waitFor("the disclaimer", () -> Boolean.TRUE.equals(canvasField("popupActive")));
        press(RIGHT_SOFT);
        waitFor("my folders", () -> menu().mode == 9);
        press(RIGHT_SOFT);

        open("Social medias");
        waitFor("the networks", () -> menu().mode == 20 && labels().contains("Facebook"));
        ListItem facebook = (ListItem) ((MenuItem) menu().items.elementAt(labels().indexOf("Facebook"))).link;
        open("Facebook");
        waitFor("the browser", () -> toasted("trying to open browser"));
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menu().mode == 1);
        // Calling the network URL for this phone links the account; the main menu row then reads
        // linked with the network's name and has a drawn width.
        browse(facebook, session(), (String) canvasField("clientId") /* as the app opened it */);
        waitFor("linked, drawn on the main menu", () -> session().linkedAccounts == 1
                && "linked: Facebook".equals(((MenuItem) menu().items.elementAt(labels().indexOf("Social medias"))).hint)
                && ((MenuItem) menu().items.elementAt(labels().indexOf("Social medias"))).hintWidth > 0);
        open("Social medias");
        waitFor("the linked network", () -> labels().contains("[linked] Facebook"));
        press(RIGHT_SOFT);

        // bob is created after linking. His browse call with tag bob puts a row on the open
        // friends list, with his user id as the hint.
        Session bob = otherPhone("bobby1");
        open("Friends");
        waitFor("the friends list", () -> menu().mode == 4);
        browse(facebook, bob, "bob");
        waitFor("bob from Facebook on the open list", () -> labels().contains("Facebook"));
        assertEquals("bobby1", ((MenuItem) menu().items.elementAt(labels().indexOf("Facebook"))).hint);
        select(labels().indexOf("Facebook"));
        // Left soft on that row invites bob, and the suggestion must then vanish here and from
        // bob's pendingLinks.
        press(LEFT_SOFT);
        waitFor("the invitation at bob", () -> user(bob, "alice1") != null && user(bob, "alice1").state == 5);
        waitFor("no social invite left", () -> !labels().contains("Facebook") && bob.pendingLinks.length == 0);

        // The ad row only opens the browser, which shows as a toast.
        open("Sharely Premium: more space");
        waitFor("the browser", () -> toasted("trying to open browser"));
    }
}
