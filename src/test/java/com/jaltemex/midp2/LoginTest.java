/*
 * Logs in with a wrong password, then with the right one and the remember choice set. After
 * restart it checks that the form holds the saved password and that login goes on without a
 * submit.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class LoginTest {
    @Test
    public void wrongPasswordThenRememberedPasswordLogsInAutomaticallyOnNextStart() throws Exception {
        start();
        registerElsewhere("bobby1", "secret1");
        acceptTerms(1);
        submit("Login", "bobby1", "wrong1");
        waitFor("the error", () -> "Username & password mismatch. Check your spelling.".equals(canvasField("errorMessage")));
        waitFor("the login form", () -> current() instanceof Form);

        ((ChoiceGroup) canvasField("rememberChoice")).setSelectedIndex(0, true);
        submit("Login", "bobby1", "secret1");
        waitFor("the main menu", () -> Integer.valueOf(51).equals(canvasField("screenState2")));
        assertEquals("bobby1", session().currentUser.uid);

        restart();
        waitFor("the login form", () -> current() instanceof Form);
        assertEquals("secret1", formPassword());
        // No submit is made here, so screenState2 51 and pollStatus 3 must be reached without
        // further input.
        waitFor("the automatic login", () -> Integer.valueOf(51).equals(canvasField("screenState2")) && session().pollStatus() == 3);
    }

    /**
     * Reads the text of the canvas's password field.
     */
    private static String formPassword() {
        return ((javax.microedition.lcdui.TextField) canvasField("passwordField")).getString();
    }
}
