/*
 * Stand-in for the Sharely server, which is not available: plain Java (JDK only), all data in
 * memory. Start: java stubs/server/stubserver/StubServer.java [httpPort [tcpPort]]
 * (defaults 8080 and 9000). Billing always answers unpaid.
 *
 * Login, HTTP GET /auth/?uid=&pwd=&version=&ident=&platform=&thumb=WxH&ua=[&register=true]
 * [&dispname=]. Answer, CSV: sessionId,userId,-,shareKey,-,host,port; on error
 * FAILED,<code> with UID_PWD_MISMATCH, EMPTY_PWD, REGISTER_FAILED_USERNAME_IN_USE,
 * NO_NODE_FOR_CLIENT, or UPDATE,<link>,<version> for a client version it no longer takes.
 *
 * Session, TCP: frames of short opcode, int length, payload; numbers big-endian, a string a short
 * byte count (-1 null) and UTF-8, bytes an int count and the bytes (the app's BinaryBuffer).
 * Phone to server:
 *   0 ping (3 zero bytes), 14 keep-alive: answered with 14.
 *   1 init: long sessionId, str user, str shareKey, str version, str platform, short w, short h.
 *   2 layout: 4 shorts. 5 logout (answered with 6). 7 disconnect.
 *   20 status, 21 name, 23 phone: str. 22 picture: bytes (an image file; made an icon here).
 *   30 search: byte kind (1 users, 9 files and users), str text.
 *   31 invite, 32 accept, 33 delete friend: long userId. 34 get user: long id, short w, short h,
 *   str key.
 *   40 save folders: int n, per folder long id, str name, byte flags (1 all friends, 2 only me,
 *   4 publish, 8 files changed), int n + long friendIds, int n + per file str name, str path,
 *   int size, long modified, byte type. 41 reload folders.
 *   50 request to a phone: ObjRequest.buildPayload (long runtime, byte type, int reqNum,
 *   str "user", str shareKey, int offset, int option, str root, str request).
 *   52 head from the serving phone: int slot, str head, int length, str name.
 *   53 refusal from the serving phone: int slot, str reason. 54 cancel: int reqNum.
 *   210 object data from the serving phone: int slot, int total, int offset, bytes.
 *   60 load comments: long folderId, int max. 62 add comment: long feedId, long folderId, str.
 *   70 confirm payment: long itemId, int reqNum. 72 paid by SMS: str. 80 SMS for a contact:
 *   str phone, str folder, str key. 82 terminate subscription. 811 SMS validation sent.
 *   813 SIM change confirmed.
 * Server to phone:
 *   3 logged in: long id + user entry, byte subscription, byte needsVerify, int linked accounts,
 *   str status text; sent after the user's friends, folders and feed. 4 session refused.
 *   6 session ended. 10 file types: bytes (int n, per type str extension, short code 1 music
 *   2 image 3 video, str mime type).
 *   11 user, 13 user for a search row: long id + user entry (long id, str uid, str name, str
 *   status, int state 6 friend 4 invited 5 asks me 0 none, int mode, bytes icon, int n + per
 *   runtime long id and int power-save seconds, int n + per folder long id, str name, int files,
 *   long runtime, str shareKey, byte priced). 12 user removed: long id.
 *   15 feed: int n, per entry long id, long userId, long folderId, int type, str text, bytes
 *   thumbnail, int age minutes, int n + comments; a friend's comment gives the commented entry's
 *   author, or the folder's viewers, a type 6 entry (New comments). A comment: long id, long
 *   authorId, str author, str text, long time ms. 16 search results: int n, byte 0, ShareInfo entries.
 *   17 comments of a folder: long folderId, long ownerId, str name, int n + comments.
 *   18 my folders, as in 40. 51 request for my file: int slot, long requesterId + the 50 payload.
 *   52 head: int reqNum, str head, int length, str name. 53 failed: int reqNum, str reason.
 *   54 cancel: int slot. 211 object data: int reqNum, int total, int offset, bytes.
 *   71 payment result: long itemId, int reqNum, byte paid. 81 SMS to edit: str number, str text,
 *   str link. 90 social networks: int n + (str title, str text, str url, byte linked, bytes icon),
 *   int n + pending invites (str network, long userId, str name, bytes picture); sent again when
 *   a network is linked or a friendship changes.
 *   91 ads: int n + bytes (ContentInfo.parse). 92 SMS payment: str text, int n + (str number,
 *   str "label;hint", str body). 93 SMS account validation: str help, str number, str body.
 *   94 SIM change: str text. 95 full screen.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class StubServer {
    /** Decides a purchase; the server's own always refuses. */
    public interface Billing {
        boolean charge(long userId, long itemId);
    }

    /** The client version taken; /ask/?version= changes it. */
    volatile String version = "en_midp2_1.01";
    /** The shop's priced content: a file whose name holds the word costs units.cents priceText. */
    static final String[][] PRICED = { { "premium", "1", "99", "EUR" } };
    static final String UPDATE_LINK = "http://m.sharely.example/download";
    static final String VALIDATION_NUMBER = "+358400000001";
    /** Social networks: name and what linking does. */
    static final String[][] NETWORKS = { { "Facebook", "post your folders to your wall" }, { "Twitter", "tweet your shared folders" } };
    /** SMS payment options: number, "label;hint", message. */
    static final String[][] SMS_OPTIONS = { { "+358400000002", "1 week;1 EUR", "SHARELY WEEK" },
            { "+358400000003", "1 month;3 EUR", "SHARELY MONTH" } };

    public volatile Billing billing = (userId, itemId) -> false;

    final Map<String, User> usersByUid = new LinkedHashMap<>();
    final Map<Long, User> users = new HashMap<>();
    final Map<Long, User> sessions = new HashMap<>();
    final List<Event> events = new ArrayList<>();
    final Map<Long, List<Comment>> folderComments = new HashMap<>();
    final Map<Integer, Transfer> transfers = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    /** A phone whose connection broke without a logout is in power save this long, then offline. */
    static final long POWER_SAVE_MS = 60000;
    final java.util.Timer powerSaveEnds = new java.util.Timer(true);
    long nextId = 1000;
    int nextSlot = 1;

    private final HttpServer http;
    private final ServerSocket tcp;
    private volatile boolean running = true;

    public StubServer(int httpPort, int tcpPort) throws IOException {
        tcp = new ServerSocket(tcpPort);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/auth/", this::login);
        http.createContext("/link/", this::link);
        http.createContext("/ask/", this::ask);
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        StubServer server = new StubServer(httpPort, tcpPort);
        server.start();
        System.out.println("stub server: login http://127.0.0.1:" + server.httpPort() + "/auth/, session port " + server.tcpPort());
    }

    public void start() {
        http.start();
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    Socket socket = tcp.accept();
                    Conn conn = new Conn(socket);
                    new Thread(conn::run, "conn").start();
                } catch (IOException e) {
                    if (running)
                        e.printStackTrace();
                }
            }
        }, "accept");
        acceptor.setDaemon(false);
        acceptor.start();
    }

    public void stop() {
        running = false;
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignore) {
        }
        synchronized (this) {
            for (User u : users.values())
                if (u.conn != null)
                    u.conn.close();
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    // ---- data

    static final class User {
        long id;
        String uid, password, name, msg, phone, shareKey, host;
        byte[] icon = new byte[0];
        long runtimeId, powerSaveUntil;
        int thumbWidth = 32, thumbHeight = 32;
        boolean subscription, smsValidated, simConfirmed;
        final Set<Long> friends = new LinkedHashSet<>();
        final Set<Long> invited = new LinkedHashSet<>();
        final Set<String> linkedNetworks = new LinkedHashSet<>();
        final List<Folder> folders = new ArrayList<>();
        Conn conn;
    }

    static final class Folder {
        long id;
        String name;
        int flags;
        final List<Long> users = new ArrayList<>();
        final List<FileEntry> files = new ArrayList<>();

        boolean openTo(User owner, long viewer) {
            if (viewer == owner.id)
                return true;
            if (!owner.friends.contains(viewer) || (flags & 2) != 0)
                return false;
            return (flags & 1) != 0 || users.contains(viewer);
        }
    }

    static final class FileEntry {
        String name, path;
        int size;
        long modified;
        byte type;
    }

    static final class Event {
        long id, actor, folderId, time;
        int type;
        String text;
        byte[] thumb = new byte[0];
        Set<Long> audience;
        /** For a "New comments" entry on a feed entry: that entry, whose comments it shows. */
        Event about;
        List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        long id, author, time;
        String authorName, text;
    }

    static final class Transfer {
        Conn requester, owner;
        int reqNum, slot;
        String name;
        ByteArrayOutputStream listing;
    }

    // ---- HTTP login

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void login(HttpExchange ex) throws IOException {
        String host = ex.getLocalAddress().getAddress().getHostAddress();
        answer(ex, 200, login(query(ex), host + ":" + ex.getLocalAddress().getPort()));
    }

    /**
     * A social network's link page, as the app's browser opens it: /link/NETWORK?id=&rid=&tag=
     * links the network to the account whose session rid is.
     */
    private void link(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String network = ex.getRequestURI().getPath().substring("/link/".length());
        synchronized (this) {
            User u = q.get("rid") == null ? null : sessions.get(Long.parseLong(q.get("rid")));
            if (u == null || !String.valueOf(u.id).equals(q.get("id"))) {
                answer(ex, 403, "Unknown session.");
                return;
            }
            u.linkedNetworks.add(network);
            for (User other : users.values())
                if (other.conn != null && other.linkedNetworks.contains(network)) {
                    sendLogin(other);
                    sendSocial(other);
                }
        }
        answer(ex, 200, network + " is now linked to your Sharely account.");
    }

    /**
     * What the server decides on its own, asked for here: /ask/?uid=&screen= with screen
     * sms-payment, sms-validation, sim-change, full-screen or subscription; /ask/?version= sets
     * the client version taken at login.
     */
    private void ask(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        synchronized (this) {
            if (q.get("version") != null) {
                version = q.get("version");
                answer(ex, 200, "version " + version);
                return;
            }
            User u = q.get("uid") == null ? null : usersByUid.get(q.get("uid").toLowerCase(Locale.ROOT));
            if (u == null || u.conn == null) {
                answer(ex, 404, "No such user online.");
                return;
            }
            String screen = String.valueOf(q.get("screen"));
            if (screen.equals("sms-payment")) {
                Out o = new Out().str("Sharely costs 1 EUR a week, paid by SMS. Choose an option.").i32(SMS_OPTIONS.length);
                for (String[] option : SMS_OPTIONS)
                    o.str(option[0]).str(option[1]).str(option[2]);
                u.conn.send(92, o.bytes());
            } else if (screen.equals("sms-validation"))
                u.conn.send(93, new Out().str("Your account is validated with one free SMS from this phone.").str(VALIDATION_NUMBER)
                        .str("SHARELY " + u.uid).bytes());
            else if (screen.equals("sim-change"))
                u.conn.send(94, new Out().str("A new SIM card is in this phone. Move your subscription to it?").bytes());
            else if (screen.equals("full-screen"))
                u.conn.send(95, new byte[0]);
            else if (screen.equals("subscription")) {
                u.subscription = true;
                sendLogin(u);
            } else {
                answer(ex, 400, "Unknown screen " + screen + ".");
                return;
            }
        }
        answer(ex, 200, "asked");
    }

    synchronized String login(Map<String, String> q, String host) {
        if (!version.equals(q.get("version")))
            return "FAILED,UPDATE," + UPDATE_LINK + "," + version;
        String uid = q.get("uid"), pwd = q.get("pwd");
        if (uid == null || uid.isEmpty() || "null".equals(uid))
            return "FAILED,UID_PWD_MISMATCH";
        if (pwd == null || pwd.isEmpty() || "null".equals(pwd))
            return "FAILED,EMPTY_PWD";
        User user = usersByUid.get(uid.toLowerCase(Locale.ROOT));
        if ("true".equals(q.get("register"))) {
            if (user != null)
                return "FAILED,REGISTER_FAILED_USERNAME_IN_USE";
            user = new User();
            user.id = nextId++;
            user.uid = uid;
            user.password = pwd;
            String name = q.get("dispname");
            user.name = name == null || name.isEmpty() ? uid : name;
            user.msg = "";
            user.shareKey = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            usersByUid.put(uid.toLowerCase(Locale.ROOT), user);
            users.put(user.id, user);
            Event welcome = newEvent(user, 0, "Welcome to Sharely, " + user.name + "!", 0);
            welcome.audience = Collections.singleton(user.id);
        } else if (user == null || !user.password.equals(pwd)) {
            return "FAILED,UID_PWD_MISMATCH";
        }
        user.host = host;
        String ident = q.get("ident") == null ? "" : q.get("ident");
        user.runtimeId = ((long) (user.uid + "/" + ident).hashCode() & 0x7fffffffL) + 1;
        long sessionId = random.nextLong() & Long.MAX_VALUE;
        sessions.put(sessionId, user);
        return sessionId + "," + user.id + ",-," + user.shareKey + ",-," + host.substring(0, host.lastIndexOf(':')) + "," + tcpPort();
    }

    // ---- TCP session

    final class Conn {
        final Socket socket;
        final DataOutputStream out;
        User user;
        boolean leaving;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int opcode = in.readUnsignedShort();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    synchronized (StubServer.this) {
                        try {
                            handle(this, opcode, new Buf(data), data);
                        } catch (RuntimeException e) {
                            System.err.println("stub server: bad frame " + opcode + ": " + e);
                        }
                    }
                }
            } catch (IOException e) {
                // closed
            } finally {
                close();
                synchronized (StubServer.this) {
                    offline(this);
                }
            }
        }

        synchronized void send(int opcode, byte[] data) {
            try {
                out.writeShort(opcode);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void offline(Conn c) {
        User u = c.user;
        if (u == null || u.conn != c)
            return;
        u.conn = null;
        if (!c.leaving) {
            u.powerSaveUntil = System.currentTimeMillis() + POWER_SAVE_MS;
            powerSaveEnds.schedule(new java.util.TimerTask() {
                public void run() {
                    synchronized (StubServer.this) {
                        if (u.conn == null)
                            pushUserToFriends(u);
                    }
                }
            }, POWER_SAVE_MS + 100);
        }
        for (Transfer t : new ArrayList<>(transfers.values()))
            if (t.owner == c || t.requester == c) {
                transfers.remove(t.slot);
                if (t.requester == c)
                    t.owner.send(54, new Out().i32(t.slot).bytes());
                else
                    t.requester.send(53, new Out().i32(t.reqNum).str("owner offline").bytes());
            }
        pushUserToFriends(u);
    }

    void handle(Conn c, int op, Buf in, byte[] raw) {
        if (op == 1) {
            init(c, in);
            return;
        }
        User u = c.user;
        if (u == null) {
            if (op == 0 || op == 14)
                c.send(14, new byte[0]);
            return;
        }
        switch (op) {
        case 0:
        case 14:
            c.send(14, new byte[0]);
            break;
        case 5:
            c.leaving = true;
            c.send(6, new byte[0]);
            c.close();
            break;
        case 7:
            c.leaving = true;
            c.close();
            break;
        case 20:
            u.msg = in.str();
            newEvent(u, 1, u.msg, 0);
            changed(u);
            break;
        case 21:
            u.name = in.str();
            newEvent(u, 2, u.name, 0);
            changed(u);
            break;
        case 22:
            u.icon = thumbnail(in.bytes(), u.thumbWidth, u.thumbHeight);
            newEvent(u, 3, null, 0).thumb = u.icon;
            changed(u);
            break;
        case 23:
            u.phone = in.str();
            break;
        case 30:
            search(c, in.u8(), in.str());
            break;
        case 31:
            invite(u, users.get(in.i64()));
            break;
        case 32:
            accept(u, users.get(in.i64()));
            break;
        case 33:
            unfriend(u, users.get(in.i64()));
            break;
        case 34: {
            User other = users.get(in.i64());
            if (other != null)
                c.send(13, userFrame(other, u));
            break;
        }
        case 40:
            saveFolders(u, in);
            break;
        case 41:
            c.send(18, foldersFrame(u));
            break;
        case 50:
            request(c, in, raw);
            break;
        case 52:
        case 53: {
            Transfer t = transfers.get(in.i32());
            if (t == null || t.owner != c)
                break;
            if (op == 52 && "x-h-dbox-contents".equals(in.str())) {
                in.i32();
                t.name = in.str();
                t.listing = new ByteArrayOutputStream();
                break;
            }
            Out o = new Out().i32(t.reqNum);
            o.raw(raw, 4, raw.length - 4);
            t.requester.send(op, o.bytes());
            if (op == 53)
                transfers.remove(t.slot);
            break;
        }
        case 54:
            cancel(c, in.i32());
            break;
        case 210: {
            Transfer t = transfers.get(in.i32());
            if (t == null || t.owner != c)
                break;
            int total = in.i32(), offset = in.i32();
            byte[] chunk = in.bytes();
            if (t.listing != null) {
                t.listing.write(chunk, 0, chunk.length);
                if (offset + chunk.length >= total) {
                    byte[] listing = priceListing(c.user, t.listing.toByteArray());
                    t.requester.send(52, new Out().i32(t.reqNum).str("x-h-dbox-contents").i32(listing.length).str(t.name).bytes());
                    t.requester.send(211, new Out().i32(t.reqNum).i32(listing.length).i32(0).bytes(listing).bytes());
                }
            } else
                t.requester.send(211, new Out().i32(t.reqNum).i32(total).i32(offset).bytes(chunk).bytes());
            if (offset + chunk.length >= total)
                transfers.remove(t.slot);
            break;
        }
        case 60: {
            long folderId = in.i64();
            c.send(17, commentsFrame(folderId, in.i32()));
            break;
        }
        case 62:
            comment(u, in.i64(), in.i64(), in.str());
            break;
        case 70: {
            long itemId = in.i64();
            int reqNum = in.i32();
            boolean paid = billing.charge(u.id, itemId);
            c.send(71, new Out().i64(itemId).i32(reqNum).u8(paid ? 1 : 0).bytes());
            break;
        }
        case 72:
            break;
        case 80:
            smsText(c, u, in.str(), in.str(), in.str());
            break;
        case 82:
            u.subscription = false;
            break;
        case 811:
            u.smsValidated = true;
            break;
        case 813:
            u.simConfirmed = true;
            break;
        default:
            break;
        }
    }

    private void init(Conn c, Buf in) {
        User u = sessions.get(in.i64());
        if (u == null) {
            c.send(4, new Out().str("unknown session").bytes());
            c.close();
            return;
        }
        in.str();
        in.str();
        in.str();
        in.str();
        u.thumbWidth = in.i16();
        u.thumbHeight = in.i16();
        if (u.conn != null && u.conn != c)
            u.conn.close();
        u.conn = c;
        u.powerSaveUntil = 0;
        c.user = u;
        c.send(10, new Out().bytes(fileTypes()).bytes());
        for (User other : related(u))
            c.send(11, userFrame(other, u));
        c.send(18, foldersFrame(u));
        sendFeed(u);
        sendLogin(u);
        sendSocial(u);
        c.send(91, adsFrame());
        pushUserToFriends(u);
    }

    private void sendLogin(User u) {
        String status = u.linkedNetworks.isEmpty() ? null : "linked: " + String.join(", ", u.linkedNetworks);
        u.conn.send(3, new Out().i64(u.id).raw(userEntry(u, u)).u8(u.subscription ? 1 : 0).u8(u.phone == null ? 1 : 0)
                .i32(u.linkedNetworks.size()).str(status).bytes());
    }

    static byte[] fileTypes() {
        String[][] types = { { "mp3", "1", "audio/mpeg" }, { "wav", "1", "audio/x-wav" }, { "amr", "1", "audio/amr" },
                { "jpg", "2", "image/jpeg" }, { "jpeg", "2", "image/jpeg" }, { "png", "2", "image/png" },
                { "gif", "2", "image/gif" }, { "mp4", "3", "video/mp4" }, { "3gp", "3", "video/3gpp" } };
        Out o = new Out().i32(types.length);
        for (String[] t : types)
            o.str(t[0]).i16(Integer.parseInt(t[1])).str(t[2]);
        return o.bytes();
    }

    /** Everyone the user has a friendship or an invitation with. */
    private List<User> related(User u) {
        List<User> out = new ArrayList<>();
        for (User other : users.values())
            if (other != u && state(u, other) != 0)
                out.add(other);
        return out;
    }

    /** How other stands to viewer: 6 friend, 4 invited by viewer, 5 asks viewer, 0 none. */
    static int state(User viewer, User other) {
        if (viewer.friends.contains(other.id))
            return 6;
        if (viewer.invited.contains(other.id))
            return 4;
        if (other.invited.contains(viewer.id))
            return 5;
        return 0;
    }

    byte[] userFrame(User other, User viewer) {
        return new Out().i64(other.id).raw(userEntry(other, viewer)).bytes();
    }

    byte[] userEntry(User other, User viewer) {
        boolean friend = other == viewer || viewer.friends.contains(other.id);
        boolean sells = false;
        for (Folder f : other.folders)
            sells |= priced(f);
        Out o = new Out().i64(other.id).str(other.uid).str(other.name).str(other.msg).i32(other == viewer ? 6 : state(viewer, other))
                .i32(sells ? 1 : 0).bytes(other.icon);
        long saving = other.powerSaveUntil - System.currentTimeMillis();
        if (friend && other.conn != null)
            o.i32(1).i64(other.runtimeId).i32(0);
        else if (friend && saving > 0)
            o.i32(1).i64(other.runtimeId).i32((int) ((saving + 999) / 1000));
        else
            o.i32(0);
        List<Folder> visible = new ArrayList<>();
        if (friend && other != viewer)
            for (Folder f : other.folders)
                if (f.openTo(other, viewer.id))
                    visible.add(f);
        o.i32(visible.size());
        for (Folder f : visible)
            o.i64(f.id).str(f.name).i32(f.files.size()).i64(other.runtimeId).str(other.shareKey).u8(priced(f) ? 1 : 0);
        return o.bytes();
    }

    /** Sends the user's entry to each online friend and the user, after a change. */
    private void changed(User u) {
        if (u.conn != null)
            u.conn.send(11, userFrame(u, u));
        pushUserToFriends(u);
    }

    private void pushUserToFriends(User u) {
        for (User other : related(u))
            if (other.conn != null)
                other.conn.send(11, userFrame(u, other));
        for (User other : users.values())
            if (other.conn != null && (other == u || u.friends.contains(other.id)))
                sendFeed(other);
    }

    // ---- friends

    private void invite(User u, User other) {
        if (other == null || other == u || u.friends.contains(other.id))
            return;
        if (other.invited.contains(u.id)) {
            accept(u, other);
            return;
        }
        u.invited.add(other.id);
        if (u.conn != null)
            u.conn.send(11, userFrame(other, u));
        if (other.conn != null)
            other.conn.send(11, userFrame(u, other));
        sendSocial(u);
        sendSocial(other);
    }

    private void accept(User u, User other) {
        if (other == null || !other.invited.contains(u.id))
            return;
        other.invited.remove(u.id);
        u.friends.add(other.id);
        other.friends.add(u.id);
        newEvent(other, 7, null, 0).audience = Collections.singleton(u.id);
        newEvent(u, 7, null, 0).audience = Collections.singleton(other.id);
        for (User[] pair : new User[][] { { u, other }, { other, u } })
            if (pair[0].conn != null) {
                pair[0].conn.send(11, userFrame(pair[1], pair[0]));
                sendFeed(pair[0]);
                sendSocial(pair[0]);
            }
    }

    private void unfriend(User u, User other) {
        if (other == null)
            return;
        u.friends.remove(other.id);
        other.friends.remove(u.id);
        u.invited.remove(other.id);
        other.invited.remove(u.id);
        for (User[] pair : new User[][] { { u, other }, { other, u } })
            if (pair[0].conn != null) {
                pair[0].conn.send(12, new Out().i64(pair[1].id).bytes());
                sendSocial(pair[0]);
            }
    }

    // ---- folders

    private void saveFolders(User u, Buf in) {
        Map<Long, Folder> before = new HashMap<>();
        for (Folder f : u.folders)
            before.put(f.id, f);
        List<Folder> list = new ArrayList<>();
        int n = in.i32();
        for (int i = 0; i < n; i++) {
            Folder f = new Folder();
            f.id = in.i64();
            f.name = in.str();
            f.flags = in.u8();
            int friends = in.i32();
            for (int j = 0; j < friends; j++)
                f.users.add(in.i64());
            int files = in.i32();
            for (int j = 0; j < files; j++) {
                FileEntry e = new FileEntry();
                e.name = in.str();
                e.path = in.str();
                e.size = in.i32();
                e.modified = in.i64();
                e.type = (byte) in.u8();
                f.files.add(e);
            }
            list.add(f);
            Folder old = before.get(f.id);
            if (old == null)
                newEvent(u, 4, f.name, f.id);
            else if ((f.flags & 8) != 0 && !f.files.isEmpty())
                newEvent(u, 5, f.name, f.id);
            f.flags &= 7;
        }
        u.folders.clear();
        u.folders.addAll(list);
        pushUserToFriends(u);
    }

    byte[] foldersFrame(User u) {
        Out o = new Out().i32(u.folders.size());
        for (Folder f : u.folders) {
            o.i64(f.id).str(f.name).u8(f.flags).i32(f.users.size());
            for (long id : f.users)
                o.i64(id);
            o.i32(f.files.size());
            for (FileEntry e : f.files)
                o.str(e.name).str(e.path).i32(e.size).i64(e.modified).u8(e.type);
        }
        return o.bytes();
    }

    /** The folder and its owner, or null. */
    private Object[] findFolder(long folderId) {
        for (User owner : users.values())
            for (Folder f : owner.folders)
                if (f.id == folderId)
                    return new Object[] { owner, f };
        return null;
    }

    // ---- relay between phones

    private void request(Conn c, Buf in, byte[] raw) {
        long runtime = in.i64();
        in.u8();
        int reqNum = in.i32();
        User owner = null;
        for (User other : users.values())
            if (other.runtimeId == runtime && other.conn != null)
                owner = other;
        if (owner == null || !(owner == c.user || owner.friends.contains(c.user.id))) {
            c.send(53, new Out().i32(reqNum).str("owner offline").bytes());
            return;
        }
        Transfer t = new Transfer();
        t.slot = nextSlot++;
        t.requester = c;
        t.owner = owner.conn;
        t.reqNum = reqNum;
        transfers.put(t.slot, t);
        owner.conn.send(51, new Out().i32(t.slot).i64(c.user.id).raw(raw).bytes());
    }

    private void cancel(Conn c, int reqNum) {
        for (Transfer t : new ArrayList<>(transfers.values()))
            if (t.requester == c && t.reqNum == reqNum) {
                transfers.remove(t.slot);
                t.owner.send(54, new Out().i32(t.slot).bytes());
            }
    }

    // ---- feed and comments

    Event newEvent(User actor, int type, String text, long folderId) {
        Event e = new Event();
        e.id = nextId++;
        e.actor = actor.id;
        e.type = type;
        e.text = text;
        e.folderId = folderId;
        e.time = System.currentTimeMillis();
        events.add(e);
        return e;
    }

    private boolean sees(User viewer, Event e) {
        if (e.audience != null)
            return e.audience.contains(viewer.id);
        User actor = users.get(e.actor);
        if (actor == null || !viewer.friends.contains(actor.id))
            return false;
        if (e.folderId == 0)
            return true;
        Object[] found = findFolder(e.folderId);
        return found != null && ((Folder) found[1]).openTo((User) found[0], viewer.id);
    }

    void sendFeed(User u) {
        if (u.conn == null)
            return;
        List<Event> list = new ArrayList<>();
        for (int i = events.size() - 1; i >= 0 && list.size() < 30; i--)
            if (sees(u, events.get(i)))
                list.add(events.get(i));
        Out o = new Out().i32(list.size());
        Set<Long> folders = new LinkedHashSet<>();
        long now = System.currentTimeMillis();
        for (Event e : list) {
            o.i64(e.id).i64(e.actor).i64(e.folderId).i32(e.type).str(e.text).bytes(e.thumb).i32((int) ((now - e.time) / 60000));
            comments(o, e.comments, Integer.MAX_VALUE);
            if (e.folderId != 0)
                folders.add(e.folderId);
        }
        u.conn.send(15, o.bytes());
        for (long id : folders)
            u.conn.send(17, commentsFrame(id, 25));
    }

    private static void comments(Out o, List<Comment> list, int max) {
        int from = Math.max(0, list.size() - max);
        o.i32(list.size() - from);
        for (Comment c : list.subList(from, list.size()))
            o.i64(c.id).i64(c.author).str(c.authorName).str(c.text).i64(c.time);
    }

    byte[] commentsFrame(long folderId, int max) {
        Object[] found = findFolder(folderId);
        Out o = new Out().i64(folderId);
        if (found == null)
            o.i64(0).str(null);
        else
            o.i64(((User) found[0]).id).str(((Folder) found[1]).name);
        comments(o, folderComments.getOrDefault(folderId, Collections.emptyList()), max);
        return o.bytes();
    }

    private void comment(User u, long eventId, long folderId, String text) {
        if (text == null || text.trim().isEmpty())
            return;
        Comment c = new Comment();
        c.id = nextId++;
        c.author = u.id;
        c.authorName = u.name;
        c.text = text;
        c.time = System.currentTimeMillis();
        if (folderId != 0) {
            Object[] found = findFolder(folderId);
            if (found == null || !((Folder) found[1]).openTo((User) found[0], u.id))
                return;
            folderComments.computeIfAbsent(folderId, k -> new ArrayList<>()).add(c);
            Event e = newEvent(u, 6, ((Folder) found[1]).name, folderId);
            Set<Long> audience = new LinkedHashSet<>();
            for (User viewer : users.values())
                if (viewer != u && ((Folder) found[1]).openTo((User) found[0], viewer.id))
                    audience.add(viewer.id);
            e.audience = audience;
            for (User viewer : users.values())
                if (viewer.conn != null && (viewer == u || audience.contains(viewer.id))) {
                    viewer.conn.send(17, commentsFrame(folderId, 25));
                    sendFeed(viewer);
                }
            return;
        }
        Event e = null;
        for (Event each : events)
            if (each.id == eventId)
                e = each.about != null ? each.about : each;
        if (e == null || !(sees(u, e) || e.actor == u.id))
            return;
        e.comments.add(c);
        if (e.actor != u.id) {
            Event news = newEvent(u, 6, e.text == null ? "" : e.text, 0);
            news.audience = Collections.singleton(e.actor);
            news.about = e;
            news.comments = e.comments;
        }
        for (User viewer : users.values())
            if (viewer.conn != null && (viewer.id == e.actor || sees(viewer, e)))
                sendFeed(viewer);
    }

    // ---- search

    private void search(Conn c, int kind, String text) {
        User u = c.user;
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        Out o = new Out();
        int count = 0;
        if (!needle.isEmpty()) {
            if (kind == 9)
                for (long id : u.friends) {
                    User owner = users.get(id);
                    if (owner.conn == null)
                        continue;
                    for (Folder f : owner.folders)
                        if (f.openTo(owner, u.id))
                            for (FileEntry e : f.files)
                                if (e.name.toLowerCase(Locale.ROOT).contains(needle)) {
                                    String path = f.name + "/" + e.name;
                                    String[] price = price(e.name);
                                    o.u8(4).u8(price == null ? 0 : 0x30).str(e.name).str(path).i32(e.size).i64(e.modified).str(null)
                                            .u8(e.type == 2 ? 1 : 0).u8(e.type).i64(owner.runtimeId).str(owner.shareKey);
                                    if (price != null)
                                        o.str(preview(e.name)).bytes(billing(owner, path, price));
                                    count++;
                                }
                }
            for (User other : users.values())
                if (other != u && (other.name.toLowerCase(Locale.ROOT).contains(needle) || other.uid.toLowerCase(Locale.ROOT).contains(needle))) {
                    o.u8(1).i64(other.id).str(other.uid).str(other.name).str(other.icon.length > 0 ? "icon" : null).str(other.msg);
                    count++;
                }
        }
        c.send(16, new Out().i32(count).u8(0).raw(o.bytes()).bytes());
    }

    // ---- SMS, social networks and ads

    private void smsText(Conn c, User u, String phone, String folder, String key) {
        c.send(81, new Out().str(phone).str(u.name + " shares the folder " + folder + " with you on Sharely.")
                .str("http://m.sharely.example/s/" + key).bytes());
    }

    private void sendSocial(User u) {
        if (u.conn == null)
            return;
        Out o = new Out().i32(NETWORKS.length);
        for (String[] n : NETWORKS)
            o.str(n[0]).str(n[1]).str("http://" + u.host + "/link/" + n[0] + "?").u8(u.linkedNetworks.contains(n[0]) ? 1 : 0).bytes(new byte[0]);
        List<Out> invites = new ArrayList<>();
        for (String network : u.linkedNetworks)
            for (User other : users.values())
                if (other != u && other.linkedNetworks.contains(network) && state(u, other) == 0)
                    invites.add(new Out().str(network).i64(other.id).str(other.name).bytes(other.icon));
        o.i32(invites.size());
        for (Out i : invites)
            o.raw(i.bytes());
        u.conn.send(90, o.bytes());
    }

    static byte[] adsFrame() {
        String[][] ads = { { "Sharely Premium: more space", "http://m.sharely.example/premium" },
                { "Get Sharely for your friends", "http://m.sharely.example/invite" } };
        Out o = new Out().i32(ads.length);
        for (String[] ad : ads)
            o.bytes(new Out().u8(1).u8(0).u8(0).u8(0).u8(0).u8(0).i32(0).str(ad[1]).str(ad[0]).bytes());
        return o.bytes();
    }

    // ---- the shop

    static String[] price(String fileName) {
        for (String[] p : PRICED)
            if (fileName != null && fileName.toLowerCase(Locale.ROOT).contains(p[0]))
                return p;
        return null;
    }

    static boolean priced(Folder f) {
        for (FileEntry e : f.files)
            if (price(e.name) != null)
                return true;
        return false;
    }

    static String preview(String fileName) {
        return "http://m.sharely.example/preview/" + fileName.replace(' ', '_');
    }

    /** FileItem's billing block: item id, price, text, mode 1 (to be paid), payment by operator. */
    static byte[] billing(User owner, String path, String[] price) {
        long itemId = ((long) (owner.uid + "/" + path).hashCode() & 0x7fffffffL) + 1;
        return new Out().i64(itemId).i32(Integer.parseInt(price[1])).i16(Integer.parseInt(price[2])).str(price[3]).u8(1).u8(0).bytes();
    }

    /** A folder listing from the owner's phone, with the shop's price and preview on priced files. */
    static byte[] priceListing(User owner, byte[] listing) {
        Buf in = new Buf(listing);
        int n = in.i32();
        Out o = new Out().i32(n);
        for (int i = 0; i < n; i++) {
            int flags = in.u8();
            String name = in.str(), url = in.str();
            int size = in.i32();
            long modified = in.i64();
            String md5 = in.str();
            int thumb = in.u8(), type = in.u8();
            String[] price = price(name);
            o.u8(price == null ? flags : flags | 0x30).str(name).str(url).i32(size).i64(modified).str(md5).u8(thumb).u8(type);
            if (price != null)
                o.str(preview(name)).bytes(billing(owner, url, price));
        }
        return o.bytes();
    }

    // ---- images

    static byte[] thumbnail(byte[] image, int width, int height) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src == null)
                return new byte[0];
            double scale = Math.min((double) width / src.getWidth(), (double) height / src.getHeight());
            int w = Math.max(1, (int) (src.getWidth() * scale)), h = Math.max(1, (int) (src.getHeight() * scale));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    // ---- encoding, as the app's BinaryBuffer

    static final class Buf {
        final DataInputStream in;

        Buf(byte[] data) {
            in = new DataInputStream(new ByteArrayInputStream(data));
        }

        int u8() {
            try {
                return in.readUnsignedByte();
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        int i16() {
            try {
                return in.readShort();
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        int i32() {
            try {
                return in.readInt();
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        long i64() {
            try {
                return in.readLong();
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        byte[] bytes() {
            try {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        String str() {
            try {
                int len = in.readShort();
                if (len < 0)
                    return null;
                byte[] b = new byte[len];
                in.readFully(b);
                return new String(b, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);

        Out u8(int v) {
            buf.write(v);
            return this;
        }

        Out i16(int v) {
            try {
                out.writeShort(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out i32(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out i64(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Out raw(byte[] b) {
            return raw(b, 0, b.length);
        }

        Out raw(byte[] b, int from, int len) {
            buf.write(b, from, len);
            return this;
        }

        Out bytes(byte[] b) {
            i32(b.length);
            return raw(b);
        }

        Out str(String s) {
            if (s == null)
                return i16(-1);
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            i16(b.length);
            return raw(b);
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }
}
