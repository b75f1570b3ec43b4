/*
 * Takes the registration form through four refusals of its field rules, a refusal from the server
 * for a name already in use, and a sign-up whose values contain & and #. It then leaves the app
 * with right soft.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class RegisterTest {
    @Test
    public void formChecksAndTakenNameAreRefusedThenANewAccountReachesTheMainMenu() throws Exception {
        start();
        registerElsewhere("taken1", "secret1");
        acceptTerms(0);
        // Each row holds username, password, repeat, display name and the expected alert. Each
        // breaks one rule: a 3-letter username, a 3-letter password, unequal passwords, or a
        // 2-letter display name.
        String[][] refused = { { "abc", "secret1", "secret1", "Carol", "username min 5 chars" },
                { "carol1", "abc", "abc", "Carol", "password min 5 chars" },
                { "carol1", "secret1", "secret2", "Carol", "password fields mismatch" },
                { "carol1", "secret1", "secret1", "Ca", "name min 3 chars" } };
        for (String[] form : refused) {
            submit("Register", form[0], form[1], form[2], form[3]);
            waitFor("the alert", () -> current() instanceof Alert);
            assertEquals(form[4], ((Alert) current()).getString());
            // The Alert replaces the form, so the canvas's login form is shown again before the
            // next attempt.
            midlet.display.setCurrent((javax.microedition.lcdui.Form) canvasField("loginForm"));
        }
        submit("Register", "taken1", "secret1", "secret1", "Carol");
        waitFor("the refusal", () -> "Registeration failed. Username is already in use.".equals(canvasField("errorMessage")));
        // A refused registration leaves no session.
        assertTrue(session() == null);

        // & and # in the password and name must survive the round trip, as the stored display name
        // is compared afterwards.
        submit("Register", "carol1", "sec&ret#1", "sec&ret#1", "Carol & Co");
        waitFor("the main menu", () -> Integer.valueOf(51).equals(canvasField("screenState2")) && session().pollStatus() == 3);
        assertEquals("Carol & Co", session().currentUser.name);
        assertEquals(1, menu().mode);

        Session session = session();
        press(RIGHT_SOFT);
        // Right soft on the main menu stops the session captured just before.
        waitFor("the exit", () -> Session.isStopped(session));
    }
}
