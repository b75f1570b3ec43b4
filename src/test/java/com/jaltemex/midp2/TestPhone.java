package com.jaltemex.midp2;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import stubserver.StubServer;

/**
 * The app in MicroEmulator's headless phone (one a JVM), against a stub server of its own.
 */
final class TestPhone {
    static StubServer server;
    static JaltemexMidlet midlet;
    static MainCanvas canvas;

    static void start() throws Exception {
        server = new StubServer(0, 0);
        server.start();
        File jad = File.createTempFile("jaltemex", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Sharely, /icon_32x32.png, com.jaltemex.midp2.JaltemexMidlet\nMIDlet-Name: Sharely\n"
                    + "MIDlet-Vendor: Sharely Software Ltd\nMIDlet-Version: 1.01\nJaltemex-Login-URL: http://127.0.0.1:"
                    + server.httpPort() + "/auth/\n");
        }
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad.getPath(),
                "com.jaltemex.midp2.JaltemexMidlet" });
        waitFor("the main canvas", () -> field(JaltemexMidlet.class, null, "instance") != null && current() instanceof MainCanvas);
        midlet = (JaltemexMidlet) field(JaltemexMidlet.class, null, "instance");
        canvas = (MainCanvas) current();
        Thread.sleep(1100);
    }

    static Displayable current() {
        JaltemexMidlet m = (JaltemexMidlet) field(JaltemexMidlet.class, null, "instance");
        return m == null || m.display == null ? null : m.display.getCurrent();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 15000, check);
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object canvasField(String name) {
        return field(MainCanvas.class, canvas, name);
    }

    static ListMenu menu() {
        return (ListMenu) canvasField("menu2");
    }

    static Session session() {
        return (Session) field(MainCanvas.class, null, "session");
    }

    /** Presses a key: a key code, or a game action (Canvas.UP, DOWN, FIRE) when positive. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key > 0 ? canvas.getKeyCode(key) : key);
        Thread.sleep(150);
    }

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = Canvas.FIRE;
    static final int DOWN = Canvas.DOWN;

    /** The label of each row of the current screen. */
    static Vector<String> labels() {
        Vector<String> out = new Vector<>();
        for (Object item : menu().items)
            out.add(((MenuItem) item).label);
        return out;
    }

    /** Waits for a row with the label, selects it and opens it. */
    static void open(String label) throws Exception {
        waitFor("row " + label, () -> labels().contains(label));
        select(labels().indexOf(label));
        press(FIRE);
    }

    /** Selects a row; the screen keeps the selection when it is built again. */
    @SuppressWarnings("unchecked")
    static void select(int index) {
        ((java.util.Hashtable<Integer, Integer>) canvasField("menuScrollPositions")).put(menu().mode, index);
        menu().selectedIndex = index;
    }

    /** Fills the login or register form and sends it with its command. */
    static void submit(String command, String... values) throws Exception {
        waitFor("the form", () -> current() instanceof Form);
        Thread.sleep(700);
        Form form = (Form) current();
        int v = 0;
        for (int i = 0; i < form.size() && v < values.length; i++)
            if (form.get(i) instanceof TextField)
                ((TextField) form.get(i)).setString(values[v++]);
        canvas.commandAction(new Command(command, Command.OK, 2), form);
    }

    /** Takes an option of the popup choice on screen. */
    static void choose(int option) throws Exception {
        waitFor("the choice", () -> canvasField("popupMenu") != null);
        for (int i = 0; i < option; i++)
            press(DOWN);
        press(FIRE);
    }

    /** On the first start: accepts the terms and takes 0 Register, 1 Login or 2 Show EULA. */
    static void acceptTerms(int option) throws Exception {
        waitFor("the terms", () -> Integer.valueOf(2).equals(canvasField("screenState2")));
        press(LEFT_SOFT);
        choose(option);
    }

    /** From the first start: terms, Register, the form, up to the main menu. */
    static void register(String user, String password, String name) throws Exception {
        acceptTerms(0);
        submit("Register", user, password, password, name);
        waitFor("the main menu", () -> Integer.valueOf(51).equals(canvasField("screenState2")));
    }

    /** Registers an account as another phone would, straight at the login URL. */
    static String registerElsewhere(String user, String password) throws Exception {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + server.httpPort() + "/auth/?uid=" + user + "&pwd=" + password
                + "&version=en_midp2_1.01&ident=" + user + "&register=true&dispname=" + user).openStream()) {
            String answer = new String(in.readAllBytes());
            assertTrue(answer, answer.indexOf("FAILED") < 0);
            return answer;
        }
    }

    /** A second phone in this JVM: a registered account with its own Session, logged in. */
    static Session otherPhone(String user) throws Exception {
        String[] login = registerElsewhere(user, "secret1").split(",");
        Session other = new Session(login[5], Integer.parseInt(login[6]));
        other.sessionId = Long.parseLong(login[0]);
        assertTrue(other.connect());
        other.sendInit(login[1], login[3], "en_midp2_1.01", "test", 32, 32);
        waitFor(user + " logged in", () -> other.pollStatus() == 3);
        return other;
    }

    static Registration user(Session phone, String uid) {
        for (Registration reg : phone.getFriends())
            if (uid.equals(reg.uid))
                return reg;
        return null;
    }

    /** The text of the login form's status line. */
    static String formStatus() {
        return ((javax.microedition.lcdui.StringItem) canvasField("statusItem")).getText();
    }

    /** Ends the app and starts it again, with the static state a new start has. */
    static void restart() throws Exception {
        midlet.destroyApp(true);
        java.lang.reflect.Field worker = MainCanvas.class.getDeclaredField("workerThread");
        worker.setAccessible(true);
        worker.set(canvas, null);
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("session");
        f.setAccessible(true);
        f.set(null, null);
        Session.fileManager = null;
        AppSettings.autoLogin = true;
        AppSettings.musicDir = AppSettings.photosDir = AppSettings.videosDir = AppSettings.memoryCardDir = null;
        midlet.startProgram();
        canvas = (MainCanvas) field(JaltemexMidlet.class, midlet, "mainCanvas");
    }

    /** The other phone invites the app's user, who accepts. */
    static void befriend(Session other) throws Exception {
        other.sendInvite(session().userId);
        waitFor("the invitation", () -> user(session(), other.currentUser.uid) != null && user(session(), other.currentUser.uid).state == 5);
        session().acceptInvite(other.currentUser.regId);
        waitFor("friends", () -> user(other, session().currentUser.uid) != null && user(other, session().currentUser.uid).state == 6);
    }

    /** The other phone shares a folder with all friends, holding files of its /c/DIR/. */
    static void share(Session owner, String name, String dir, String... files) throws Exception {
        MyFolder folder = new MyFolder();
        folder.name = name;
        java.util.Hashtable<String, FileItem> chosen = new java.util.Hashtable<>();
        for (String file : files) {
            FileItem item = Session.fileManager.getFile("/c/" + dir + "/", file);
            chosen.put(item.localPath, item);
        }
        folder.updateFiles(chosen);
        owner.createShare(folder);
        waitFor("the folder at the app", () -> user(session(), owner.currentUser.uid).getShares() != null);
    }
}
