/*
 * Checks that profile edits on this phone reach a befriended session: a status text, a new display
 * name, and a picture chosen from a PNG written into the emulated photos folder. The picture
 * reaches the friend with an iconWidth of 32 although the file is 64 by 48.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ProfileTest {
    @Test
    public void statusNameAndPictureReachAFriend() throws Exception {
        File photos = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/photos");
        photos.mkdirs();
        // A blank 64x48 RGB image is enough, since only its arrival and its width at the friend
        // are checked.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(photos, "me.png"));
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        start();
        register("alice1", "secret1", "Alice");
        Session bob = otherPhone("bobby1");
        befriend(bob);

        open("Profile");
        open("Update status");
        submit("Ok", "on the beach");
        waitFor("the status at bob", () -> "on the beach".equals(user(bob, "alice1").msg));
        // Row 1 of the profile screen carries the status as its hint.
        waitFor("the profile row", () -> labels().contains("Alice") && "on the beach".equals(((MenuItem) menu().items.elementAt(1)).hint));
        open("Change displayed name");
        submit("Ok", "Alice Liddell");
        waitFor("the name at bob", () -> "Alice Liddell".equals(user(bob, "alice1").name));

        open("Profile picture");
        waitFor("the picture", () -> menu().mode == 11 && labels().contains("me.png"));
        select(labels().indexOf("me.png"));
        press(LEFT_SOFT);
        waitFor("the icon at bob", () -> user(bob, "alice1").icon != null);
        assertEquals(32, user(bob, "alice1").iconWidth);
        // Sending the picture leaves mode 3. Right soft then leads to the main menu, where the
        // Profile row shows the status in quotes.
        assertEquals(3, menu().mode);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menu().mode == 1);
        waitFor("the status on the main menu",
                () -> "\"on the beach\"".equals(((MenuItem) menu().items.elementAt(labels().indexOf("Profile"))).hint));
    }
}
