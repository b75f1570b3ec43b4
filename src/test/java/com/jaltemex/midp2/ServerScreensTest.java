/*
 * Has the test server push screens to the logged-in phone through an HTTP ask request, and answers
 * each one. The screens are SMS validation, a SIM change question, SMS payment, a subscription
 * that is then ended from Settings, and a version notice that shows an update form after the next
 * login. Sent SMS messages are read back from the file named by the sms.log property.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.SearchTest.toasted;
import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ServerScreensTest {
    static void ask(String query) throws Exception {
        // Opens the server's ask URL with the query and reads the whole reply, so the request is
        // complete before the test goes on.
        try (InputStream in = new URL("http://127.0.0.1:" + server.httpPort() + "/ask/?" + query).openStream()) {
            in.readAllBytes();
        }
    }

    @Test
    public void screensTheServerAsksFor() throws Exception {
        File sms = File.createTempFile("sms", ".txt");
        System.setProperty("sms.log", sms.getPath());
        start();
        register("alice1", "secret1", "Alice");

        ask("uid=alice1&screen=sms-validation");
        waitFor("the validation", () -> menu().mode == 18);
        open("Yes, send SMS");
        waitFor("the main menu", () -> menu().mode == 1 && !session().smsRegRequested);
        // The validation SMS is logged as number, tab, text and newline.
        assertEquals("+358400000001\tSHARELY alice1\n", Files.readString(sms.toPath()));

        ask("uid=alice1&screen=sim-change");
        waitFor("the SIM question", () -> menu().mode == 17);
        open("Yes");
        waitFor("confirmed", () -> menu().mode == 1 && toasted("confirmed"));

        ask("uid=alice1&screen=sms-payment");
        waitFor("the payment options", () -> menu().mode == 16 && labels().contains("1 month"));
        open("1 month");
        waitFor("paid by SMS", () -> menu().mode == 1 && !session().smsRequested);
        // endsWith, because the log also holds the earlier validation message.
        assertTrue(Files.readString(sms.toPath()).endsWith("+358400000003\tSHARELY MONTH\n"));

        ask("uid=alice1&screen=subscription");
        waitFor("the subscription", () -> Session.hasSubscription);
        open("Settings");
        press(RIGHT_SOFT);
        open("Terminate subscription");
        // choose(1) picks the second answer of the dialog shown.
        choose(1);
        waitFor("terminated", () -> toasted("terminated"));
        assertFalse(Session.hasSubscription);

        // The version sent before restart makes the next login show a one-item form labelled
        // Update! with a download link.
        ask("version=en_midp2_1.02");
        restart();
        submit("Login", "alice1", "secret1");
        waitFor("the update form", () -> current() instanceof Form && ((Form) current()).size() == 1);
        assertEquals("Update!", ((StringItem) ((Form) current()).get(0)).getLabel());
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().contains("http://m.sharely.example/download"));
    }
}
