/*
 * Runs a first start in the headless phone and checks each screen in turn: the terms popup, then,
 * after accepting, the register form.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsTermsThenChoiceThenRegisterForm() throws Exception {
        start();
        waitFor("the terms", () -> Integer.valueOf(2).equals(canvasField("screenState2")));
        assertTrue(((String) canvasField("popupText")).startsWith("This software is a proprietary application"));
        // Option 0 of the choice after the terms is Register.
        acceptTerms(0);
        waitFor("the register form", () -> current() instanceof Form);
        assertEquals("Register", ((Form) current()).getTitle());
    }
}
