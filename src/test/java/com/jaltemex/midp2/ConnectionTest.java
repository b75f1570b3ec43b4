package com.jaltemex.midp2;

import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ConnectionTest {
    @Test
    public void stoppedServerEndsInTheLoginFormAfterAReconnectTry() throws Exception {
        start();
        register("dave01", "secret1", "Dave");
        server.stop();
        Thread.sleep(31000);
        waitFor("the login form", () -> current() instanceof Form && "Connection lost".equals(canvasField("errorMessage")));
        assertEquals(1, MainCanvas.reconnectAttempts);
    }
}
