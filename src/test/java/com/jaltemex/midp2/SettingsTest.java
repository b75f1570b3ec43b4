/*
 * Changes the image save folder and the automatic login switch in Settings, then restarts and
 * checks the values kept in AppSettings.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class SettingsTest {
    /**
     * Same lookup as SearchTest.hint: a missing label gives -1, and elementAt throws.
     */
    static String hint(String label) {
        return ((MenuItem) menu().items.elementAt(labels().indexOf(label))).hint;
    }

    @Test
    public void chosenSaveFolderAndAutomaticLoginAreKeptAcrossARestart() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/filesystem/c/photos").mkdirs();
        new File(System.getProperty("user.home"), ".microemulator/filesystem/c/downloads").mkdirs();
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        start();
        register("alice1", "secret1", "Alice");
        open("Settings");
        // Save images to starts from the fileconn.dir.photos folder set above.
        waitFor("the phone's folder", () -> "/c/photos/".equals(hint("Save images to")));
        open("Save images to");
        // The browser opens /c/, and left soft on downloads/ picks it as the new folder.
        open("/c/");
        waitFor("the folder", () -> labels().contains("downloads/"));
        select(labels().indexOf("downloads/"));
        press(LEFT_SOFT);
        waitFor("the settings", () -> menu().mode == 8 && "/c/downloads/".equals(hint("Save images to")));
        assertEquals("no", hint("Login automatically"));
        // Login automatically is switched on and then off again, so after restart autoLogin must
        // be false and the login form appears.
        open("Login automatically");
        waitFor("automatic login", () -> "yes".equals(hint("Login automatically")));
        open("Login automatically");
        waitFor("no automatic login", () -> "no".equals(hint("Login automatically")));

        restart();
        waitFor("the login form", () -> current() instanceof javax.microedition.lcdui.Form);
        assertEquals("/c/downloads/", AppSettings.photosDir);
        assertEquals(false, AppSettings.autoLogin);
    }
}
