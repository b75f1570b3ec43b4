/*
 * Restarts the stub server on the same ports so the app's session is refused and it shows the
 * login form, then logs in again with an account registered another way. Finally it stops the
 * server for good and expects a "Connection lost" form after exactly one reconnect attempt.
 */
package com.jaltemex.midp2;

import static com.jaltemex.midp2.TestPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ConnectionTest {
    @Test
    public void refusedOrStoppedServerEndsInTheLoginForm() throws Exception {
        start();
        register("dave01", "secret1", "Dave");
        int httpPort = server.httpPort(), tcpPort = server.tcpPort();
        server.stop();
        // Binding the same ports can fail while the old sockets close, so up to 50 tries 100 ms
        // apart are allowed.
        for (int tries = 0; true; tries++)
            try {
                server = new stubserver.StubServer(httpPort, tcpPort);
                break;
            } catch (java.net.BindException e) {
                assertTrue(tries < 50);
                Thread.sleep(100);
            }
        server.start();
        waitFor("the refused session", () -> current() instanceof Form && session() == null);

        registerElsewhere("dave01", "secret1");
        submit("Login", "dave01", "secret1");
        waitFor("logged in again", () -> session() != null && session().pollStatus() == 3);
        server.stop();
        Thread.sleep(31000);
        waitFor("the login form", () -> current() instanceof Form && "Connection lost".equals(canvasField("errorMessage")));
        assertEquals(1, MainCanvas.reconnectAttempts);
    }
}
