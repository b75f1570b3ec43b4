/*
 * Keeps one server connection and the client state built from it. connect opens a socket and
 * starts a Reader thread on it; sendInit stores the login and moves state from 1 to 2, and onLogin
 * moves it to 3. Outgoing commands wait in pendingCommands for the sender, while send writes a
 * frame at once under the session's lock. Incoming frames go through handle, which fills the lists
 * and raises the flags that screens poll. Requests to friends' phones live in requests and
 * downloads, and folders served to friends live in uploads; unfinished downloads are kept in
 * record 9 once the first login has restored them.
 */
package com.jaltemex.midp2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.Utils;

/**
 * The TCP session with the server, after the HTTP login. Frames are a short opcode, an int length
 * and the payload; the opcodes are listed below and in the stub server. QueuePoller sends the
 * queued commands, a reader thread takes the server's frames and keeps the state that MainCanvas
 * and ListMenu poll.
 */
public final class Session
{
  /**
   * A frame's opcode picks the branch in handle for frames from the server, and it is the opcode
   * field that send writes for outgoing commands.
   */
  static final int OP_PING = 0;
  static final int OP_INIT = 1;
  static final int OP_LAYOUT = 2;
  static final int OP_LOGIN_OK = 3;
  static final int OP_REFUSED = 4;
  static final int OP_LOGOUT = 5;
  static final int OP_SESSION_END = 6;
  static final int OP_DISCONNECT = 7;
  static final int OP_FILETYPES = 10;
  static final int OP_USER = 11;
  static final int OP_USER_REMOVED = 12;
  static final int OP_NONFRIEND = 13;
  static final int OP_KEEPALIVE = 14;
  static final int OP_FEED = 15;
  static final int OP_SEARCH_RESULTS = 16;
  static final int OP_COMMENTS = 17;
  static final int OP_SHARES = 18;
  static final int OP_SET_STATUS = 20;
  static final int OP_SET_NAME = 21;
  static final int OP_SET_IMAGE = 22;
  static final int OP_SET_PHONE = 23;
  static final int OP_SEARCH = 30;
  static final int OP_INVITE = 31;
  static final int OP_ACCEPT = 32;
  static final int OP_DELETE_FRIEND = 33;
  static final int OP_GET_USER = 34;
  static final int OP_SAVE_SHARES = 40;
  static final int OP_RELOAD_SHARES = 41;
  static final int OP_OBJ_REQ = 50;
  static final int OP_OBJ_SERVE = 51;
  static final int OP_OBJ_HEAD = 52;
  static final int OP_OBJ_FAIL = 53;
  static final int OP_OBJ_CANCEL = 54;
  static final int OP_LOAD_ITEMS = 60;
  static final int OP_ADD_COMMENT = 62;
  static final int OP_CONFIRM_PAYMENT = 70;
  static final int OP_PAYMENT_RESULT = 71;
  static final int OP_PAY_SMS = 72;
  static final int OP_VERIFY_CONTACT = 80;
  static final int OP_SMS_TEXT = 81;
  static final int OP_TERMINATE = 82;
  static final int OP_SOCIAL = 90;
  static final int OP_ADS = 91;
  static final int OP_SMS_PAYMENT = 92;
  static final int OP_SMS_REG = 93;
  static final int OP_SIM_CONFIRM = 94;
  static final int OP_FULLSCREEN = 95;
  /**
   * send leaves lastActivity unchanged for frames with this opcode, so these frames alone never
   * hold off the keep-alive check in getPendingCommands.
   */
  static final int OP_OBJ_DATA = 210;
  static final int OP_OBJ_RELAY = 211;

  /**
   * The record for unfinished downloads; openFileManager uses record 8 for the file-access mark.
   */
  private static final int RECORD_DOWNLOADS = 9;

  public static FileManager fileManager = null;
  public static boolean hasSubscription = false;

  public long sessionId = 0;
  public long userId = 0;
  public MainCanvas listener = null;
  public Registration currentUser = null;
  /**
   * Set by the reader thread on OP_SESSION_END and by logout; volatile makes the change visible to
   * the threads that poll it.
   */
  public volatile boolean sessionEnded = false;
  /**
   * These flags are raised by the frame handlers when new data arrives; this class only ever sets
   * them to true.
   */
  public boolean fullscreenRequested = false;
  public boolean smsRequested = false;
  public boolean smsRegRequested = false;
  public boolean simConfirmRequested = false;
  public boolean sharesChanged = false;
  public boolean searchChanged = false;
  public boolean friendsChanged = false;
  public boolean commentsChanged = false;
  public boolean needsVerify = false;
  public boolean hasPendingLinks = false;
  public int linkedAccounts = 0;
  public int newMessageCount = 0;
  public String statusText = null;
  public Vector socialLinks = null;
  public SocialInvite[] pendingLinks = null;
  public String smsPaymentText = null;
  public LinkInfo[] smsOptions = null;
  public String regHelpText = null;
  public String simConfirmText = null;
  public String smsNumber = null;
  public String smsBody = null;
  public String smsError = null;

  private final String host;
  private final int port;
  private StreamConnection connection = null;
  private DataOutputStream output = null;
  /**
   * Checked by the Reader loop between frames and by closeSocket, so both see a stop made on
   * another thread.
   */
  private volatile boolean stopped = false;
  /**
   * Holds the values described at pollStatus; the Reader thread writes -1 and 3 into it.
   */
  private volatile int state = 0;
  /**
   * Set on each new socket and cleared once a ping frame has been written; needsPing reports it
   * only while an output stream exists.
   */
  private boolean pingDue = false;
  /**
   * lastActivity is when the last frame other than OP_OBJ_DATA was written, lastReceived is when
   * the last frame arrived, and lastReconnect spaces out reconnect attempts.
   */
  private long lastActivity = 0;
  private long lastReceived = 0;
  private long lastReconnect = 0;
  /**
   * The encoded login, kept so that reconnect can send it again on a new socket.
   */
  private byte[] initData = null;
  private final Vector pendingCommands = new Vector();

  /**
   * onLogin inserts the current user at index 0; onUser adds friends at the end.
   */
  private final Vector friends = new Vector();
  private final Vector nonFriends = new Vector();
  /**
   * Profiles from OP_NONFRIEND frames that wait for getNonFriend, in arrival order; a known friend
   * can appear here too.
   */
  private final Vector nonFriendUpdates = new Vector();
  private final Vector shares = new Vector();
  private final Hashtable collections = new Hashtable();
  private FeedItem[] feedItems = null;
  /**
   * The highest feed id handed out by getFeedItems; onFeed counts only ids above it as unseen.
   */
  private long lastSeenFeedId = 0;
  private BinaryBuffer searchResults = null;
  private final Vector listings = new Vector();
  private final Vector payments = new Vector();
  private final Vector smsTexts = new Vector();
  private ContentInfo[] ads = null;

  /**
   * All open requests to friends' phones, keyed by Integer reqNum. downloads holds the file
   * requests shown to the user, and it keeps them after they finish. uploads holds what this phone
   * is serving, and they are sent one after another.
   */
  private final Hashtable requests = new Hashtable();
  private final Vector downloads = new Vector();
  private final Vector uploads = new Vector();
  /**
   * Starts at 1 and grows with each queued or restored request, so reqNums are not reused within a
   * session.
   */
  private int nextReqNum = 1;
  /**
   * Until restoreDownloads has run, saveDownloads writes nothing, so an early save cannot replace
   * the saved list with an empty one.
   */
  private boolean downloadsRestored = false;

  public Session(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  /**
   * Opens the phone's file system once, before the settings load, so that saved folder choices
   * replace the phone's own. Without file access fileManager stays null; with it, record 8
   * remembers that access was granted, and the permission notice is not shown again.
   */
  public static void openFileManager()
  {
    // The roots are probed at most once per run; later calls return at once.
    if (fileManager != null)
      return;
    try
    {
      fileManager = new FileManager();
      // A null root list counts as no access: the flag and record 8 are left as they were.
      if (fileManager.getRoots() != null)
      {
        MainCanvas.fileAccessGranted = true;
        RecordCache.saveRecord(8, new byte[] { 1 });
      }
    }
    catch (Throwable t)
    {
      fileManager = null;
    }
  }

  /**
   * Returns what FileScanner already holds before starting a scan, so the first call may give
   * empty arrays; start does nothing while a scan runs or when fileManager is null, and types
   * outside 1 to 3 give null.
   */
  public static FileItem[] scanFiles(int type)
  {
    FileItem[] out = FileScanner.results(type);
    FileScanner.start(fileManager);
    return out;
  }

  public static int[] getScanStatus()
  {
    return FileScanner.status();
  }

  // ---- connection, used by MainCanvas and QueuePoller

  public final boolean connect()
  {
    // Set before the socket opens, so getIdleSeconds counts from this attempt rather than from an
    // older frame or from zero.
    this.lastReceived = System.currentTimeMillis();
    if (!openSocket())
      return false;
    // State 1 is reached only when the socket opened; on failure nothing is started and the caller
    // gets false.
    this.state = 1;
    new QueuePoller(this);
    return true;
  }

  private boolean openSocket()
  {
    try
    {
      StreamConnection conn = (StreamConnection) Connector.open("socket://" + this.host + ":" + this.port);
      DataInputStream in = conn.openDataInputStream();
      // The output and the connection are stored before the Reader starts, so a handler that sends
      // a reply finds a stream to write to.
      this.output = conn.openDataOutputStream();
      this.connection = conn;
      // A ping is due first on every new socket, including sockets opened by reconnect.
      this.pingDue = true;
      this.lastActivity = System.currentTimeMillis();
      new Thread(new Reader(this, conn, in)).start();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Locks the same monitor as send, so a socket is never closed in the middle of a frame.
   */
  private synchronized void closeSocket(StreamConnection conn)
  {
    // A Reader whose socket has already been replaced reaches here with an old conn and leaves the
    // new socket alone.
    if (conn != this.connection)
      return;
    try
    {
      if (this.output != null)
        this.output.close();
    }
    catch (Exception ignore)
    {
    }
    try
    {
      if (conn != null)
        conn.close();
    }
    catch (Exception ignore)
    {
    }
    this.output = null;
    this.connection = null;
    // A close caused by stopConnection does not mark the connection as lost; only unplanned closes
    // do.
    if (!this.stopped)
      MainCanvas.connectionLost = true;
  }

  /**
   * Login layout: session id, then the user, share key, version and platform strings, then the
   * thumbnail width and height as shorts.
   */
  public final void sendInit(String user, String shareKey, String version, String platform, int thumbWidth, int thumbHeight)
  {
    BinaryBuffer bb = new BinaryBuffer();
    bb.writeLong(this.sessionId);
    bb.writeString(user);
    bb.writeString(shareKey);
    bb.writeString(version);
    bb.writeString(platform);
    bb.writeShort(thumbWidth);
    bb.writeShort(thumbHeight);
    this.initData = bb.out.toByteArray();
    // State 2 means the login is queued, not yet written; OP_LOGIN_OK or OP_REFUSED moves it on.
    this.state = 2;
    queueCommand(new Command2(this.initData, OP_INIT));
  }

  /**
   * Four shorts in this order: width, height, list width and row height.
   */
  public final void setLayout(int width, int height, int listWidth, int rowHeight)
  {
    BinaryBuffer bb = new BinaryBuffer();
    bb.writeShort(width);
    bb.writeShort(height);
    bb.writeShort(listWidth);
    bb.writeShort(rowHeight);
    queueCommand(new Command2(bb.out.toByteArray(), OP_LAYOUT));
  }

  /**
   * 0 connecting, 1 connected, 2 init sent, 3 logged in, -1 the server refused the session. A
   * stopped session reads 0.
   */
  public final int pollStatus()
  {
    if (this.stopped)
      return 0;
    return this.state;
  }

  /**
   * Seconds since the server last sent anything; 0 once the session is stopped.
   */
  public final int getIdleSeconds()
  {
    if (this.stopped)
      return 0;
    // For example, if the last frame arrived 12 500 ms ago, this gives 12.
    return (int) ((System.currentTimeMillis() - this.lastReceived) / 1000L);
  }

  public final void stopConnection()
  {
    // stopped is set first, so the Reader stops after its current frame and closeSocket does not
    // raise connectionLost.
    this.stopped = true;
    // The unfinished downloads are saved before the socket closes, while their state is still
    // complete.
    saveDownloads();
    closeSocket(this.connection);
  }

  public final void disconnect()
  {
    // Written directly rather than queued, because the socket closes right after; a stopped
    // session has no output, so nothing is sent.
    if (!this.stopped)
      send(new Command2(null, OP_DISCONNECT));
    stopConnection();
  }

  public final void logout()
  {
    // send returns quietly when there is no output, so logout also works on a stopped session.
    send(new Command2(null, OP_LOGOUT));
    stopConnection();
    this.sessionEnded = true;
  }

  /**
   * Only appends to the queue; the frame is written when the sender takes it, after the commands
   * queued before it.
   */
  public final void queueCommand(Command2 command)
  {
    this.pendingCommands.addElement(command);
  }

  /**
   * Writes on the caller's thread at once, ahead of anything still waiting in pendingCommands.
   */
  public final void send(Command2 command)
  {
    send(this, command);
  }

  /**
   * These static accessors give the sender thread access to private connection state.
   */
  static boolean isStopped(Session s)
  {
    return s.stopped;
  }

  static StreamConnection getConnection(Session s)
  {
    return s.connection;
  }

  static DataOutputStream getOutput(Session s)
  {
    return s.output;
  }

  /**
   * Opens a new socket at most every three seconds and sends the login again on it.
   */
  static void reconnect(Session s)
  {
    // For example, after an attempt at time 10 000 a call at 12 000 returns (2000 < 3000), and a
    // call at 13 000 tries again. lastReconnect is updated even when opening fails, so failed
    // attempts are spaced out too.
    long now = System.currentTimeMillis();
    if (s.stopped || now - s.lastReconnect < 3000L)
      return;
    s.lastReconnect = now;
    // The login is written at once rather than queued, so it goes out before anything the sender
    // takes from the queue afterwards; without a stored login only the socket is reopened.
    if (s.openSocket() && s.initData != null)
      send(s, new Command2(s.initData, OP_INIT));
  }

  static boolean needsPing(Session s)
  {
    return s.pingDue && s.output != null;
  }

  /**
   * The sender's queue. While it is empty, the next chunk of a running upload is put in, or a
   * keep-alive when nothing but upload data has been sent for the idle timeout.
   */
  static Vector getPendingCommands(Session s)
  {
    // The queue is refilled only when it is empty, so queued commands always go out before upload
    // data.
    if (s.pendingCommands.isEmpty())
    {
      // With the 10 s timeout: an upload is running and the last frame other than OP_OBJ_DATA was
      // written 11 s ago, so a keep-alive is queued in place of a chunk. Writing it updates
      // lastActivity, so chunks flow again for the next 10 s.
      if (!s.uploads.isEmpty() && System.currentTimeMillis() - s.lastActivity > getIdleTimeout(s))
        s.queueCommand(new Command2(null, OP_KEEPALIVE));
      else
        s.nextUploadChunk();
    }
    return s.pendingCommands;
  }

  static long getLastActivity(Session s)
  {
    return s.lastActivity;
  }

  static long getIdleTimeout(Session s)
  {
    return 10000L;
  }

  /**
   * A frame is the opcode as a short, the payload length as an int, then the payload bytes.
   */
  static void send(Session s, Command2 command)
  {
    // Holding the session's lock keeps frames from the sender and from direct sends from mixing
    // their bytes on the stream.
    synchronized (s)
    {
      DataOutputStream out = s.output;
      // Without a socket the command is dropped, not queued again.
      if (out == null)
        return;
      try
      {
        out.writeShort(command.opcode);
        out.writeInt(command.dataLength);
        // A command with no payload writes only the six-byte header.
        if (command.dataLength > 0)
          out.write(command.data, 0, command.dataLength);
        out.flush();
        if (command.opcode != OP_OBJ_DATA)
          s.lastActivity = System.currentTimeMillis();
        if (command.opcode == OP_PING)
          s.pingDue = false;
      }
      catch (IOException e)
      {
        s.closeSocket(s.connection);
      }
    }
  }

  /**
   * One Reader runs per socket. It holds its own conn, so its closeSocket call can only close that
   * socket.
   */
  private static final class Reader implements Runnable
  {
    private final Session owner;
    private final StreamConnection conn;
    private final DataInputStream in;

    Reader(Session owner, StreamConnection conn, DataInputStream in)
    {
      this.owner = owner;
      this.conn = conn;
      this.in = in;
    }

    public final void run()
    {
      try
      {
        // stopped is checked between frames only; a read that is waiting ends when the socket is
        // closed.
        while (!this.owner.stopped)
        {
          int opcode = this.in.readShort();
          // The whole payload is read before it is handled, so the stream stays on a frame
          // boundary even when a handler fails.
          byte[] data = new byte[this.in.readInt()];
          this.in.readFully(data);
          // Every frame refreshes lastReceived, including opcodes that handle ignores.
          this.owner.lastReceived = System.currentTimeMillis();
          try
          {
            // A handler error, such as a read past the end of a short payload, drops only that
            // frame and the connection stays open.
            this.owner.handle(opcode, new BinaryBuffer(data), data);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      catch (Exception e)
      {
        // the socket closed; QueuePoller opens a new one
      }
      try
      {
        this.in.close();
      }
      catch (Exception ignore)
      {
      }
      // Closes only this Reader's socket; if reconnect has already replaced it, nothing changes.
      this.owner.closeSocket(this.conn);
    }
  }

  /**
   * Runs on the Reader thread. bb and data hold the same payload bytes, and data is kept whole for
   * search results.
   */
  private void handle(int opcode, BinaryBuffer bb, byte[] data)
  {
    switch (opcode)
    {
    case OP_LOGIN_OK:
      onLogin(bb);
      break;
    case OP_REFUSED:
      // pollStatus then reports -1 until the session stops.
      this.state = -1;
      break;
    case OP_SESSION_END:
      this.sessionEnded = true;
      break;
    case OP_FILETYPES:
      // The type registry is loaded before a scan starts; start does nothing while another scan
      // runs or without a fileManager.
      FileTypeRegistry.loadRegistry(bb.readBytes());
      FileScanner.start(fileManager);
      break;
    case OP_USER:
      onUser(bb, false);
      break;
    case OP_NONFRIEND:
      onUser(bb, true);
      break;
    case OP_USER_REMOVED:
      onUserRemoved(bb.readLong());
      break;
    case OP_FEED:
      onFeed(bb);
      break;
    case OP_SEARCH_RESULTS:
      // The raw payload is kept with a new cursor at its start, for getSearchResults to hand out.
      this.searchResults = new BinaryBuffer(data);
      this.searchChanged = true;
      break;
    case OP_COMMENTS:
      onComments(bb);
      break;
    case OP_SHARES:
      onShares(bb);
      break;
    case OP_OBJ_SERVE:
      onServe(bb);
      break;
    case OP_OBJ_HEAD:
      onHead(bb);
      break;
    case OP_OBJ_FAIL:
      onFail(bb);
      break;
    case OP_OBJ_CANCEL:
      // The int is an upload slot, matched in onCancel.
      onCancel(bb.readInt());
      break;
    case OP_OBJ_RELAY:
      onData(bb);
      break;
    case OP_PAYMENT_RESULT:
      onPayment(bb);
      break;
    case OP_SMS_TEXT:
      // Three strings in order: target, text and link; pollSmsText hands each one out once.
      LinkInfo sms = new LinkInfo();
      sms.target = bb.readString();
      sms.text = bb.readString();
      sms.link = bb.readString();
      this.smsTexts.addElement(sms);
      break;
    case OP_SOCIAL:
      onSocial(bb);
      break;
    case OP_ADS:
      // Each ad arrives as a byte array and gets its own buffer, so reading one ad cannot run into
      // the next.
      ContentInfo[] list = new ContentInfo[bb.readInt()];
      for (int i = 0; i < list.length; i++)
        list[i] = ContentInfo.parse(new BinaryBuffer(bb.readBytes()));
      // An empty list is stored as null, so getAds returns null when there are no ads.
      this.ads = list.length > 0 ? list : null;
      this.friendsChanged = true;
      break;
    case OP_SMS_PAYMENT:
      this.smsPaymentText = bb.readString();
      // Each option is three strings like an SMS text: target, text and link.
      LinkInfo[] options = new LinkInfo[bb.readInt()];
      for (int i = 0; i < options.length; i++)
      {
        options[i] = new LinkInfo();
        options[i].target = bb.readString();
        options[i].text = bb.readString();
        options[i].link = bb.readString();
      }
      this.smsOptions = options;
      this.smsRequested = true;
      break;
    case OP_SMS_REG:
      this.regHelpText = bb.readString();
      this.smsNumber = bb.readString();
      this.smsBody = bb.readString();
      this.smsRegRequested = true;
      break;
    case OP_SIM_CONFIRM:
      this.simConfirmText = bb.readString();
      this.simConfirmRequested = true;
      break;
    case OP_FULLSCREEN:
      this.fullscreenRequested = true;
      break;
    default:
      // Opcodes with no case are read and then ignored.
      break;
    }
  }

  /**
   * Payload: the user's id for lookup, the full user entry, a subscription byte, a verify byte,
   * the linked account count and the status text.
   */
  private void onLogin(BinaryBuffer bb)
  {
    // An existing entry is reused, so screens that hold it see the new values.
    Registration me = findUserById(bb.readLong());
    if (me == null)
      me = new Registration();
    readUser(me, bb);
    // Set after readUser, so state 6 replaces whatever state the entry carried.
    me.state = 6;
    this.currentUser = me;
    this.userId = me.regId;
    // The current user is inserted only once, so a login after reconnect does not add a second
    // entry.
    if (!this.friends.contains(me))
      this.friends.insertElementAt(me, 0);
    hasSubscription = bb.readByte() == 1;
    this.needsVerify = bb.readByte() == 1;
    this.linkedAccounts = bb.readInt();
    this.statusText = bb.readString();
    MainCanvas.reconnectAttempts = 0;
    MainCanvas.connectionLost = false;
    // Only the first login restores saved downloads; logins after a reconnect skip this.
    if (!this.downloadsRestored)
      restoreDownloads();
    // Set last, so pollStatus reports logged in only after every field above is filled.
    this.state = 3;
  }

  /**
   * A user entry: id, uid, name, status, state, mode, icon, the runtimes with their power-save
   * seconds, and the shared folders.
   */
  private void readUser(Registration reg, BinaryBuffer bb)
  {
    reg.regId = bb.readLong();
    reg.uid = bb.readString();
    reg.name = bb.readString();
    reg.msg = bb.readString();
    reg.state = bb.readInt();
    reg.mode = bb.readInt();
    setIcon(reg, bb.readBytes());
    // The count gives that many pairs of a long runtime id and an int seconds value; all ids are
    // set before any power-save value is applied.
    long[] runtimes = new long[bb.readInt()];
    int[] ttls = new int[runtimes.length];
    for (int i = 0; i < runtimes.length; i++)
    {
      runtimes[i] = bb.readLong();
      ttls[i] = bb.readInt();
    }
    reg.setRuntimeIds(runtimes);
    for (int i = 0; i < runtimes.length; i++)
      reg.setPowerSave(runtimes[i], ttls[i]);
    Vector boxes = new Vector();
    int count = bb.readInt();
    for (int i = 0; i < count; i++)
    {
      BoxInfo box = new BoxInfo();
      box.boxId = bb.readLong();
      box.boxName = bb.readString();
      box.itemCount = bb.readInt();
      box.srcRuntime = bb.readLong();
      box.shareKey = bb.readString();
      box.hasPricedItems = bb.readByte() == 1;
      box.details = reg;
      boxes.addElement(box);
    }
    // Old folders whose name is missing from the new list are removed, and the rest are added or
    // updated. For example, old {A, B} and new {B, C}: A is removed, and B and C go through
    // addOrUpdateShare.
    BoxInfo[] old = reg.getShares();
    for (int i = 0; old != null && i < old.length; i++)
    {
      boolean kept = false;
      for (Enumeration e = boxes.elements(); !kept && e.hasMoreElements();)
        kept = old[i].boxName.equals(((BoxInfo) e.nextElement()).boxName);
      if (!kept)
        reg.shares.removeElement(old[i]);
    }
    for (Enumeration e = boxes.elements(); e.hasMoreElements();)
      reg.addOrUpdateShare((BoxInfo) e.nextElement());
  }

  private static void setIcon(Registration reg, byte[] data)
  {
    Image image = Utils.createImage(data);
    // Data that does not decode leaves the previous icon in place.
    if (image == null)
      return;
    // Only a larger image is resized: with iconSize 32, a 48 by 24 image is resized, but a 30 by
    // 30 one is kept as it is.
    if (image.getWidth() > AppSettings.iconSize || image.getHeight() > AppSettings.iconSize)
      image = FileItem.resize(image, AppSettings.iconSize, AppSettings.iconSize);
    // If resizing gives no image, the old icon stays.
    if (image == null)
      return;
    reg.icon = image;
    reg.iconWidth = image.getWidth();
    reg.iconHeight = image.getHeight();
  }

  /**
   * The id is read first for the lookup; readUser then reads the whole entry, including the id
   * again.
   */
  private void onUser(BinaryBuffer bb, boolean nonFriend)
  {
    long id = bb.readLong();
    Registration reg = findUserById(id);
    boolean known = reg != null;
    if (!known)
      reg = new Registration();
    readUser(reg, bb);
    if (nonFriend)
    {
      // A new profile is added to nonFriends only when it is in neither list. A known friend stays
      // in friends and is only queued for getNonFriend.
      if (!known)
        this.nonFriends.addElement(reg);
      this.nonFriendUpdates.addElement(reg);
      return;
    }
    // A friend entry leaves nonFriends and joins friends once.
    this.nonFriends.removeElement(reg);
    if (!this.friends.contains(reg))
      this.friends.addElement(reg);
    this.friendsChanged = true;
    this.sharesChanged = true;
  }

  private void onUserRemoved(long id)
  {
    Registration reg = findUserById(id);
    // Unknown ids are ignored, and the current user is never removed.
    if (reg == null || reg == this.currentUser)
      return;
    this.friends.removeElement(reg);
    // The user is also dropped, by uid, from the friends selected on each of my folders.
    for (Enumeration e = this.shares.elements(); e.hasMoreElements();)
    {
      MyFolder share = (MyFolder) e.nextElement();
      share.users.remove(reg.uid);
    }
    this.friendsChanged = true;
    this.sharesChanged = true;
  }

  // ---- users and friends

  public final Registration[] getFriends()
  {
    Registration[] out = new Registration[this.friends.size()];
    this.friends.copyInto(out);
    return out;
  }

  public final Registration findUserById(long id)
  {
    // friends is searched first, so its entry wins when an id is in both lists.
    for (Enumeration e = this.friends.elements(); e.hasMoreElements();)
    {
      Registration reg = (Registration) e.nextElement();
      if (reg.regId == id)
        return reg;
    }
    for (Enumeration e = this.nonFriends.elements(); e.hasMoreElements();)
    {
      Registration reg = (Registration) e.nextElement();
      if (reg.regId == id)
        return reg;
    }
    return null;
  }

  /**
   * Hands out each profile the server sent for a search row, once.
   */
  public final Registration getNonFriend()
  {
    return (Registration) takeFirst(this.nonFriendUpdates);
  }

  private static Object takeFirst(Vector queue)
  {
    // Locking the vector makes the check and the removal one step, so two pollers cannot take the
    // same element.
    synchronized (queue)
    {
      if (queue.isEmpty())
        return null;
      Object first = queue.elementAt(0);
      queue.removeElementAt(0);
      return first;
    }
  }

  public final void downloadThumb(long regId, int width, int height, String key)
  {
    BinaryBuffer bb = new BinaryBuffer();
    // Payload: user id, width and height as shorts, then the key string, sent as OP_GET_USER.
    bb.writeLong(regId);
    bb.writeShort(width);
    bb.writeShort(height);
    bb.writeString(key);
    queueCommand(new Command2(bb.out.toByteArray(), OP_GET_USER));
  }

  public final int getPendingInviteCount()
  {
    int count = 0;
    // A friend in state 5 counts as a pending invite.
    for (Enumeration e = this.friends.elements(); e.hasMoreElements();)
      if (((Registration) e.nextElement()).state == 5)
        count++;
    return count;
  }

  public final void sendInvite(long regId)
  {
    sendLong(OP_INVITE, regId);
  }

  public final void acceptInvite(long regId)
  {
    sendLong(OP_ACCEPT, regId);
  }

  public final void deleteFriend(long regId)
  {
    sendLong(OP_DELETE_FRIEND, regId);
  }

  private void sendLong(int opcode, long value)
  {
    // The payload is just the 8 bytes of the id, with no length prefix.
    queueCommand(new Command2(Utils.longToBytes(value), opcode));
  }

  private void sendString(int opcode, String value)
  {
    BinaryBuffer bb = new BinaryBuffer();
    bb.writeString(value);
    queueCommand(new Command2(bb.out.toByteArray(), opcode));
  }

  public final void setStatus(String status)
  {
    // The local copy changes at once, before the server answers.
    if (this.currentUser != null)
      this.currentUser.msg = status;
    sendString(OP_SET_STATUS, status);
  }

  public final void setName(String name)
  {
    if (this.currentUser != null)
      this.currentUser.name = name;
    sendString(OP_SET_NAME, name);
  }

  public final void setPhone(String phone)
  {
    sendString(OP_SET_PHONE, phone);
  }

  /**
   * Sends the picture file; the server makes the icon that friends see.
   */
  public final void setProfileImage(String path)
  {
    byte[] data = FileManager.readFile(path);
    // If the file cannot be read, nothing changes and nothing is sent.
    if (data == null)
      return;
    // The same bytes make the local icon through setIcon, scaled down to iconSize when needed.
    if (this.currentUser != null)
      setIcon(this.currentUser, data);
    BinaryBuffer bb = new BinaryBuffer();
    bb.writeBytes(data);
    queueCommand(new Command2(bb.out.toByteArray(), OP_SET_IMAGE));
  }

  public final void search(String query, int kind)
  {
    BinaryBuffer bb = new BinaryBuffer();
    // Payload: the kind as one byte, then the query string.
    bb.writeByte((byte) kind);
    bb.writeString(query);
    queueCommand(new Command2(bb.out.toByteArray(), OP_SEARCH));
  }

  /**
   * The results of the last search, handed out once.
   */
  public final BinaryBuffer getSearchResults()
  {
    // null means no results have arrived since the last call.
    BinaryBuffer out = this.searchResults;
    this.searchResults = null;
    return out;
  }

  // ---- my folders

  public final MyFolder[] getShares()
  {
    MyFolder[] out = new MyFolder[this.shares.size()];
    this.shares.copyInto(out);
    return out;
  }

  public final int shareCount()
  {
    return this.shares.size();
  }

  private MyFolder findShare(String name)
  {
    for (Enumeration e = this.shares.elements(); e.hasMoreElements();)
    {
      MyFolder share = (MyFolder) e.nextElement();
      // Names are compared exactly; createShare keeps them unique, and onServe finds folders by
      // them.
      if (share.name.equals(name))
        return share;
    }
    return null;
  }

  /**
   * Refuses a name that one of my folders has already.
   */
  public final boolean createShare(MyFolder share)
  {
    // A folder without a name, or with a name already in use, is refused and nothing is sent.
    if (share.name == null || findShare(share.name) != null)
      return false;
    this.shares.addElement(share);
    // Every change sends the full list of folders to the server.
    saveSettings();
    return true;
  }

  public final void deleteShare(MyFolder share)
  {
    this.shares.removeElement(share);
    saveSettings();
  }

  /**
   * Sends all my folders: name, id, flags (1 all friends, 2 only me, 4 publish, 8 files
   * changed), the friends' ids and the files.
   */
  public final void saveSettings()
  {
    BinaryBuffer bb = new BinaryBuffer();
    MyFolder[] list = getShares();
    bb.writeInt(list.length);
    for (int i = 0; i < list.length; i++)
    {
      MyFolder share = list[i];
      bb.writeLong(share.id);
      bb.writeString(share.name);
      // For example, a folder that is open to all friends and published gives 1 | 4 = 5.
      int flags = (share.isPublic ? 1 : 0) | (share.toMe ? 2 : 0) | (share.hidden ? 4 : 0) | (share.archived ? 8 : 0);
      // Cleared once written, so the next save sends flag 8 only if files change again.
      share.archived = false;
      bb.writeByte((byte) flags);
      bb.writeInt(share.users.size());
      // Friends are sent as regIds; onShares maps them back through findUserById.
      for (Enumeration e = share.users.elements(); e.hasMoreElements();)
        bb.writeLong(((Registration) e.nextElement()).regId);
      FileItem[] files = share.getFiles();
      bb.writeInt(files.length);
      for (int j = 0; j < files.length; j++)
      {
        bb.writeString(files[j].fileName);
        bb.writeString(files[j].localPath);
        bb.writeInt(files[j].size);
        bb.writeLong(files[j].modifiedTime);
        bb.writeByte(files[j].fileType);
      }
    }
    queueCommand(new Command2(bb.out.toByteArray(), OP_SAVE_SHARES));
  }

  public final void reloadShares()
  {
    queueCommand(new Command2(null, OP_RELOAD_SHARES));
  }

  /**
   * My folders as the server keeps them, in saveSettings' layout. Folders are kept by name, so
   * screens holding one see the update.
   */
  private void onShares(BinaryBuffer bb)
  {
    int count = bb.readInt();
    Vector kept = new Vector();
    for (int i = 0; i < count; i++)
    {
      long id = bb.readLong();
      String name = bb.readString();
      // Folders are matched by name, and the match keeps its object.
      MyFolder share = findShare(name);
      if (share == null)
        share = new MyFolder();
      share.id = id;
      share.name = name;
      // Flag 8 is not read back here; archived keeps its local value.
      int flags = bb.readByte();
      share.isPublic = (flags & 1) != 0;
      share.toMe = (flags & 2) != 0;
      share.hidden = (flags & 4) != 0;
      share.users.clear();
      int users = bb.readInt();
      for (int j = 0; j < users; j++)
      {
        Registration reg = findUserById(bb.readLong());
        // Ids that are in neither user list are dropped from the folder.
        if (reg != null)
          share.users.put(reg.uid, reg);
      }
      share.files.removeAllElements();
      int files = bb.readInt();
      for (int j = 0; j < files; j++)
      {
        FileItem file = new FileItem();
        file.fileName = bb.readString();
        file.localPath = bb.readString();
        file.size = bb.readInt();
        file.modifiedTime = bb.readLong();
        file.fileType = bb.readByte();
        // Type 2 files are marked as having a thumbnail.
        file.isThumb = file.fileType == 2;
        share.files.addElement(file);
      }
      kept.addElement(share);
    }
    // Folders missing from the frame are dropped, and the rest take the server's order.
    this.shares.removeAllElements();
    for (Enumeration e = kept.elements(); e.hasMoreElements();)
      this.shares.addElement(e.nextElement());
    this.sharesChanged = true;
  }

  // ---- serving my folders to friends

  /**
   * A friend's request relayed by the server: slot, the friend's id, then ObjRequest's payload.
   * A name without '/' asks for the folder's listing, "folder/file" for a file; option 1 asks
   * for a thumbnail, which is the image file itself.
   */
  private void onServe(BinaryBuffer bb)
  {
    int slot = bb.readInt();
    long friendId = bb.readLong();
    // These reads skip the fields this side does not use; they must match ObjRequest's payload
    // layout field by field to reach offset and request.
    bb.readLong();
    bb.readByte();
    bb.readInt();
    bb.readString();
    bb.readString();
    int offset = bb.readInt();
    bb.readInt();
    bb.readString();
    String request = bb.readString();
    // A null request finds no folder and gets the "no access" reply.
    int sep = request == null ? -1 : request.indexOf('/');
    MyFolder share = findShare(sep < 0 ? request : request.substring(0, sep));
    if (share == null || !share.isOpenTo(friendId))
    {
      serveFailed(slot, "no access");
      return;
    }
    ObjRequest upload = new ObjRequest();
    String head;
    String name;
    if (sep < 0)
    {
      name = share.name;
      // The head string tells the requester whether a listing or a file follows.
      head = "x-h-dbox-contents";
      upload.startUpload(slot, listing(share));
    }
    else
    {
      name = request.substring(sep + 1);
      head = "x-h-dbox-filedown";
      FileItem file = share.findFile(name);
      // A file not listed in the folder, or one that cannot be opened from offset, gets the "file
      // not found" reply.
      if (file == null || !upload.openSourceFile(slot, 0, file.localPath, offset, request))
      {
        serveFailed(slot, "file not found");
        return;
      }
    }
    BinaryBuffer out = new BinaryBuffer();
    out.writeInt(slot);
    out.writeString(head);
    // The full size is reported, not what is left: resuming at 4000 with 6000 bytes to go reports
    // 10000.
    out.writeInt(upload.remaining + offset);
    out.writeString(name);
    queueCommand(new Command2(out.out.toByteArray(), OP_OBJ_HEAD));
    // The head is queued before the upload is added, and chunks are taken only when the queue is
    // empty, so the head always goes first.
    this.uploads.addElement(upload);
  }

  private void serveFailed(int slot, String reason)
  {
    BinaryBuffer out = new BinaryBuffer();
    out.writeInt(slot);
    out.writeString(reason);
    queueCommand(new Command2(out.out.toByteArray(), OP_OBJ_FAIL));
  }

  /**
   * A folder listing: a count, then each file as FileItem.parse reads it.
   */
  private static byte[] listing(MyFolder share)
  {
    // Each entry: a zero byte, the name, the path "folder/name" that a friend asks for to get the
    // file, size, time, a null string, a thumbnail flag for type 2, and the type.
    BinaryBuffer bb = new BinaryBuffer();
    FileItem[] files = share.getFiles();
    bb.writeInt(files.length);
    for (int i = 0; i < files.length; i++)
    {
      bb.writeByte((byte) 0);
      bb.writeString(files[i].fileName);
      bb.writeString(share.name + "/" + files[i].fileName);
      bb.writeInt(files[i].size);
      bb.writeLong(files[i].modifiedTime);
      bb.writeString(null);
      bb.writeByte((byte) (files[i].fileType == 2 ? 1 : 0));
      bb.writeByte(files[i].fileType);
    }
    return bb.out.toByteArray();
  }

  private void onCancel(int slot)
  {
    for (Enumeration e = this.uploads.elements(); e.hasMoreElements();)
    {
      ObjRequest upload = (ObjRequest) e.nextElement();
      if (upload.slot == slot)
      {
        // Only the first upload with that slot is closed and removed; an unknown slot changes
        // nothing.
        upload.closeStreams();
        this.uploads.removeElement(upload);
        return;
      }
    }
  }

  private void nextUploadChunk()
  {
    // Uploads are served one at a time in order: the first gives a chunk per call until it returns
    // null, and then it is removed and the next one is tried.
    while (!this.uploads.isEmpty())
    {
      ObjRequest upload = (ObjRequest) this.uploads.elementAt(0);
      Command2 chunk = upload.nextChunk();
      if (chunk != null)
      {
        this.pendingCommands.addElement(chunk);
        return;
      }
      this.uploads.removeElementAt(0);
    }
  }

  // ---- requests to friends' phones

  public final int queueFile(long target, byte type, String request, int offset, int option, String shareKey, String rootPath, long itemId, boolean isPaid, int fileType)
  {
    ObjRequest req = new ObjRequest();
    req.target = target;
    req.type = type;
    req.request = request;
    req.savedOffset = offset;
    req.option = option;
    req.shareKey = shareKey;
    req.rootPath = rootPath;
    req.sourceId = itemId;
    req.fileType = fileType;
    // reqNum is the key in requests and the number used in every frame about this request.
    req.reqNum = this.nextReqNum++;
    req.finalPath = "waiting";
    this.requests.put(new Integer(req.reqNum), req);
    // A paid item is only recorded here; onPayment sends it once the server confirms payment.
    if (!isPaid)
      startRequest(req);
    return req.reqNum;
  }

  /**
   * Sends a request; a file (a name with '/', no thumbnail) shows in the downloads from then on.
   */
  private void startRequest(ObjRequest req)
  {
    // A '/' after the first character and option 0 put it in the list: "Music/a.mp3" is listed,
    // but a listing request "Music" or a thumbnail is not.
    if (req.request != null && req.request.indexOf('/') > 0 && req.option == 0 && !this.downloads.contains(req))
      this.downloads.addElement(req);
    queueCommand(new Command2(req.buildPayload(), OP_OBJ_REQ));
  }

  /**
   * Asks the owner's phone for a file's thumbnail and draws it in the row when it arrives.
   */
  public final void bindThumbnail(long target, String path, String shareKey, long itemId, MenuItem row)
  {
    // Option 1 asks for the thumbnail; the request is not paid, so queueFile queues it at once.
    int reqNum = queueFile(target, (byte) 0, path, 0, 1, shareKey, null, itemId, false, 2);
    ObjRequest req = findRequest(reqNum);
    req.thumbnail = true;
    req.listener = row;
  }

  private ObjRequest findRequest(int reqNum)
  {
    return (ObjRequest) this.requests.get(new Integer(reqNum));
  }

  public final ObjRequest findDownloadById(int reqNum)
  {
    return findRequest(reqNum);
  }

  public final ObjRequest[] getDownloads()
  {
    ObjRequest[] out = new ObjRequest[this.downloads.size()];
    this.downloads.copyInto(out);
    return out;
  }

  /**
   * Finished downloads, and the ones still running or paused.
   */
  public final int[] getReadyAndPending()
  {
    int[] out = new int[2];
    for (Enumeration e = this.downloads.elements(); e.hasMoreElements();)
    {
      ObjRequest req = (ObjRequest) e.nextElement();
      // A finished download whose write failed is counted in neither total.
      if (req.isDone() && !req.isWriteFailed())
        out[0]++;
      else if (!req.isDone())
        out[1]++;
    }
    return out;
  }

  public final int activeTransferCount()
  {
    // All uploads count, plus the downloads that are neither finished nor paused.
    int count = this.uploads.size();
    for (Enumeration e = this.downloads.elements(); e.hasMoreElements();)
    {
      ObjRequest req = (ObjRequest) e.nextElement();
      if (!req.isDone() && !req.paused)
        count++;
    }
    return count;
  }

  public final void pauseDownload(ObjRequest req)
  {
    req.paused = true;
    req.closeStreams();
    // The server is told to stop by reqNum, and the saved list keeps the paused download for a
    // later run.
    sendInt(OP_OBJ_CANCEL, req.reqNum);
    saveDownloads();
  }

  public final void resumeDownload(ObjRequest req)
  {
    req.paused = false;
    // The same request payload is queued again under the same reqNum.
    queueCommand(new Command2(req.buildPayload(), OP_OBJ_REQ));
  }

  public final void deleteDownload(ObjRequest req)
  {
    // A cancel is sent only for an unfinished download; in every case it leaves both downloads and
    // requests.
    if (!req.isDone())
      sendInt(OP_OBJ_CANCEL, req.reqNum);
    req.closeStreams();
    this.downloads.removeElement(req);
    this.requests.remove(new Integer(req.reqNum));
    saveDownloads();
  }

  private void sendInt(int opcode, int value)
  {
    queueCommand(new Command2(Utils.intToBytes(value), opcode));
  }

  private void onHead(BinaryBuffer bb)
  {
    ObjRequest req = findRequest(bb.readInt());
    String head = bb.readString();
    int length = bb.readInt();
    String name = bb.readString();
    // Replies for unknown or paused requests are ignored.
    if (req == null || req.paused)
      return;
    // If the download cannot start, the request is finished right away.
    if (!req.startDownload(head, length, name, null))
      finish(req);
  }

  private void onData(BinaryBuffer bb)
  {
    ObjRequest req = findRequest(bb.readInt());
    // Payload: reqNum, total length, the chunk's offset, then the chunk as a byte array.
    int total = bb.readInt();
    int offset = bb.readInt();
    byte[] chunk = bb.readBytes();
    if (req == null || req.paused || req.isDone())
      return;
    req.onDataReceived(offset, total, chunk);
    // Finishes when the last bytes are in, or as soon as writing fails.
    if (req.isDone() || req.isWriteFailed())
      finish(req);
  }

  private void onFail(BinaryBuffer bb)
  {
    ObjRequest req = findRequest(bb.readInt());
    String reason = bb.readString();
    if (req == null)
      return;
    // The failure reason takes the place of the path. The request stays in requests and downloads
    // and is no longer paused.
    req.closeStreams();
    req.finalPath = reason;
    req.paused = false;
  }

  /**
   * A finished request: a listing becomes a FolderListing, a thumbnail the row's image, a file stays
   * in the downloads with its path.
   */
  private void finish(ObjRequest req)
  {
    // The request leaves requests, but a file stays in downloads for the list.
    this.requests.remove(new Integer(req.reqNum));
    if (req.inMemory)
    {
      byte[] data = req.takeBuffer();
      // With no buffer, nothing is handed out and the downloads are not saved.
      if (data == null)
        return;
      BinaryBuffer bb = new BinaryBuffer(data);
      Vector items = new Vector();
      int count = bb.readInt();
      for (int i = 0; i < count; i++)
      {
        FileItem file = FileItem.parse(bb, false);
        // Each item carries the owner's id and the share key taken from the request.
        file.runId = req.target;
        file.addr = req.shareKey;
        items.addElement(file);
      }
      this.listings.addElement(new FolderListing(req.fileName, items));
    }
    else if (req.thumbnail)
    {
      Image image = Utils.createImage(req.takeBuffer());
      if (image != null && req.listener != null)
      {
        // A thumbnail is always resized to iconSize, even when it is smaller, unlike setIcon.
        image = FileItem.resize(image, AppSettings.iconSize, AppSettings.iconSize);
        if (image != null)
        {
          req.listener.image = image;
          req.listener.imageWidth = image.getWidth();
          req.listener.imageHeight = image.getHeight();
        }
      }
    }
    saveDownloads();
  }

  /**
   * Hands out each friend's folder listing that arrived, once.
   */
  public final FolderListing pollListing()
  {
    return (FolderListing) takeFirst(this.listings);
  }

  public final BoxInfo findBoxById(long boxId)
  {
    // Only friends' folders are searched, not those of profiles in nonFriends.
    for (Enumeration e = this.friends.elements(); e.hasMoreElements();)
    {
      BoxInfo[] boxes = ((Registration) e.nextElement()).getShares();
      for (int i = 0; boxes != null && i < boxes.length; i++)
        if (boxes[i].boxId == boxId)
          return boxes[i];
    }
    return null;
  }

  /**
   * Keeps the unfinished downloads in RMS, once this session has taken over the saved ones.
   */
  private void saveDownloads()
  {
    if (!this.downloadsRestored)
      return;
    BinaryBuffer bb = new BinaryBuffer();
    int count = 0;
    // The entries go into a separate buffer because the count is known only after each writeTo;
    // the count is written first and the entries follow it.
    BinaryBuffer entries = new BinaryBuffer();
    for (Enumeration e = this.downloads.elements(); e.hasMoreElements();)
    {
      ObjRequest req = (ObjRequest) e.nextElement();
      // Finished downloads and entries that writeTo cannot write are left out: three unfinished
      // downloads with one failed write save a count of 2.
      if (!req.isDone() && req.writeTo(entries))
        count++;
    }
    bb.writeInt(count);
    byte[] data = entries.out.toByteArray();
    bb.out.write(data, 0, data.length);
    RecordCache.saveRecord(RECORD_DOWNLOADS, bb.out.toByteArray());
  }

  /**
   * Unfinished downloads saved by the last run, asked for again from their offset.
   */
  private void restoreDownloads()
  {
    // Marked first, so a missing record or a parse error still counts as restored, and later saves
    // can replace the record.
    this.downloadsRestored = true;
    byte[] data = RecordCache.loadRecord(RECORD_DOWNLOADS);
    if (data == null)
      return;
    try
    {
      BinaryBuffer bb = new BinaryBuffer(data);
      int count = bb.readInt();
      for (int i = 0; i < count; i++)
      {
        ObjRequest req = ObjRequest.readFrom(bb);
        if (req == null)
          continue;
        // Each restored request gets a new reqNum from this session and is asked for again at
        // once.
        req.reqNum = this.nextReqNum++;
        this.requests.put(new Integer(req.reqNum), req);
        this.downloads.addElement(req);
        queueCommand(new Command2(req.buildPayload(), OP_OBJ_REQ));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // ---- payments

  public final void confirmPayment(ObjRequest req)
  {
    BinaryBuffer bb = new BinaryBuffer();
    // Payload: the item id and the reqNum that onPayment matches in its reply.
    bb.writeLong(req.sourceId);
    bb.writeInt(req.reqNum);
    queueCommand(new Command2(bb.out.toByteArray(), OP_CONFIRM_PAYMENT));
  }

  /**
   * A payment answer: the item, the request it was for and whether it is paid. A paid request
   * is sent on to the owner.
   */
  private void onPayment(BinaryBuffer bb)
  {
    StatusEntry entry = new StatusEntry();
    // Payload: item id, reqNum, then one byte that is 1 when the item is paid.
    entry.id = bb.readLong();
    ObjRequest req = findRequest(bb.readInt());
    entry.isActive = bb.readByte() == 1;
    if (req != null)
    {
      if (entry.isActive)
        startRequest(req);
      else
      {
        // A failed payment marks the request and drops it from requests, so it will never be sent.
        req.finalPath = "payment failed";
        this.requests.remove(new Integer(req.reqNum));
      }
    }
    // The result is queued for pollPaymentResult even when no request matches.
    this.payments.addElement(entry);
  }

  /**
   * Hands out each payment result once.
   */
  public final StatusEntry pollPaymentResult()
  {
    return (StatusEntry) takeFirst(this.payments);
  }

  // ---- feed and comments

  /**
   * The feed, newest first; reading it clears the new message count.
   */
  public final FeedItem[] getFeedItems()
  {
    FeedItem[] out = this.feedItems;
    if (out != null && out.length > 0)
      this.lastSeenFeedId = Math.max(this.lastSeenFeedId, out[0].id);
    this.newMessageCount = 0;
    return out;
  }

  /**
   * Feed entries: id, friend, folder (0 for none), type, text, thumbnail, age in minutes and
   * the entry's own comments.
   */
  private void onFeed(BinaryBuffer bb)
  {
    FeedItem[] list = new FeedItem[bb.readInt()];
    int unseen = 0;
    for (int i = 0; i < list.length; i++)
    {
      long id = bb.readLong();
      long parentId = bb.readLong();
      long boxId = bb.readLong();
      int type = bb.readInt();
      String text = bb.readString();
      byte[] thumb = bb.readBytes();
      int age = bb.readInt();
      // An empty thumbnail becomes null; width and height are passed as 0.
      FeedItem item = new FeedItem(id, parentId, type, text, thumb.length > 0 ? thumb : null, 0, 0, age);
      // The folder id is kept in lastSeen.
      item.lastSeen = boxId;
      int comments = bb.readInt();
      for (int j = 0; j < comments; j++)
        item.addAttachment(readComment(bb));
      // An entry already held keeps its object and its other fields; only its comments and
      // createdAt are replaced.
      FeedItem old = findFeedItem(id);
      if (old != null)
      {
        // commentsChanged is raised only when the comment count changes.
        if (old.getAttachmentCount() != item.getAttachmentCount())
          this.commentsChanged = true;
        old.attachments = item.attachments;
        old.createdAt = item.createdAt;
        item = old;
      }
      if (id > this.lastSeenFeedId)
        unseen++;
      list[i] = item;
    }
    this.feedItems = list;
    // The count is replaced, not added to: ids 41 to 45 with a mark of 40 give 5.
    this.newMessageCount = unseen;
  }

  /**
   * The entry held for id, so that screens showing it see its new comments.
   */
  private FeedItem findFeedItem(long id)
  {
    for (int i = 0; this.feedItems != null && i < this.feedItems.length; i++)
      if (this.feedItems[i].id == id)
        return this.feedItems[i];
    return null;
  }

  /**
   * A comment: its id (startTime), author id (endTime), author name (description), text (title)
   * and time in ms (size).
   */
  private static ItemInfo readComment(BinaryBuffer bb)
  {
    ItemInfo info = new ItemInfo();
    info.startTime = bb.readLong();
    info.endTime = bb.readLong();
    info.description = bb.readString();
    info.title = bb.readString();
    info.size = bb.readLong();
    return info;
  }

  private void onComments(BinaryBuffer bb)
  {
    long id = bb.readLong();
    ItemCollection col = findCollection(id);
    if (col == null)
    {
      // A collection is created on its first frame and kept under a Long key, so findCollection
      // finds it afterwards.
      col = new ItemCollection(id);
      this.collections.put(new Long(id), col);
    }
    col.sequence = bb.readLong();
    col.name = bb.readString();
    int count = bb.readInt();
    for (int i = 0; i < count; i++)
      col.addUnique(readComment(bb));
    this.commentsChanged = true;
  }

  public final ItemCollection findCollection(long id)
  {
    return (ItemCollection) this.collections.get(new Long(id));
  }

  public final void loadItems(long collectionId, int max)
  {
    BinaryBuffer bb = new BinaryBuffer();
    bb.writeLong(collectionId);
    bb.writeInt(max);
    queueCommand(new Command2(bb.out.toByteArray(), OP_LOAD_ITEMS));
  }

  /**
   * A comment on a feed entry (feedId) or on a folder (collectionId); empty text is not sent.
   */
  public final void addComment(long feedId, long collectionId, String text)
  {
    // Text that is only whitespace is not sent.
    if (text == null || text.trim().length() == 0)
      return;
    BinaryBuffer bb = new BinaryBuffer();
    bb.writeLong(feedId);
    bb.writeLong(collectionId);
    bb.writeString(text);
    queueCommand(new Command2(bb.out.toByteArray(), OP_ADD_COMMENT));
  }

  // ---- social networks, ads, SMS and subscription

  private void onSocial(BinaryBuffer bb)
  {
    Vector links = new Vector();
    int count = bb.readInt();
    for (int i = 0; i < count; i++)
    {
      ListItem item = new ListItem();
      item.title = bb.readString();
      item.description = bb.readString();
      item.url = bb.readString();
      item.selected = bb.readByte() == 1;
      // The icon is null when the bytes do not decode.
      item.icon = Utils.createImage(bb.readBytes());
      links.addElement(item);
    }
    SocialInvite[] invites = new SocialInvite[bb.readInt()];
    for (int i = 0; i < invites.length; i++)
    {
      invites[i] = new SocialInvite();
      invites[i].socialName = bb.readString();
      invites[i].jaltemexId = bb.readLong();
      invites[i].profile = new SocialInvite.Profile();
      invites[i].profile.name = bb.readString();
      invites[i].profile.image = Utils.createImage(bb.readBytes());
    }
    // Both lists are replaced whole, and the flag follows the invite count.
    this.socialLinks = links;
    this.pendingLinks = invites;
    this.hasPendingLinks = invites.length > 0;
    this.sharesChanged = true;
  }

  public final ContentInfo[] getAds()
  {
    return this.ads;
  }

  /**
   * Hands out each SMS text the server built for a contact, once.
   */
  public final LinkInfo pollSmsText()
  {
    return (LinkInfo) takeFirst(this.smsTexts);
  }

  public final void verifyContact(String phone, String shareName, String key)
  {
    BinaryBuffer bb = new BinaryBuffer();
    bb.writeString(phone);
    bb.writeString(shareName);
    bb.writeString(key);
    queueCommand(new Command2(bb.out.toByteArray(), OP_VERIFY_CONTACT));
  }

  /**
   * The phone book's entries that have a phone number.
   */
  public final Contact[] getContacts()
  {
    Vector out = new Vector();
    try
    {
      // The contact list is opened read-only.
      PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
      for (Enumeration e = list.items(); e.hasMoreElements();)
      {
        javax.microedition.pim.Contact entry = (javax.microedition.pim.Contact) e.nextElement();
        // Entries without a number are skipped, and only the first number is used.
        if (entry.countValues(javax.microedition.pim.Contact.TEL) == 0)
          continue;
        String name = null;
        if (entry.countValues(javax.microedition.pim.Contact.FORMATTED_NAME) > 0)
          name = entry.getString(javax.microedition.pim.Contact.FORMATTED_NAME, 0);
        out.addElement(new Contact(name, entry.getString(javax.microedition.pim.Contact.TEL, 0)));
      }
      list.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    Contact[] contacts = new Contact[out.size()];
    out.copyInto(contacts);
    return contacts;
  }

  /**
   * Sends a text message through the phone's messaging; on failure smsError says why.
   */
  public final boolean sendSms(String number, String text)
  {
    MessageConnection conn = null;
    try
    {
      conn = (MessageConnection) Connector.open("sms://" + number);
      TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(text);
      conn.send(message);
      return true;
    }
    catch (Exception e)
    {
      this.smsError = e.toString();
      return false;
    }
    finally
    {
      // The connection is closed whether or not the send succeeded.
      try
      {
        if (conn != null)
          conn.close();
      }
      catch (Exception ignore)
      {
      }
    }
  }

  /**
   * Pays by sending the option's SMS, then tells the server which option was used.
   */
  public final boolean payWithSms(LinkInfo option)
  {
    // The option's target is the number and its link is the message text; the server is told only
    // after the SMS has gone out.
    if (!sendSms(option.target, option.link))
      return false;
    sendString(OP_PAY_SMS, option.link);
    return true;
  }

  public final void terminateSubscription()
  {
    // The local flag is cleared at once, before the server answers.
    hasSubscription = false;
    queueCommand(new Command2(null, OP_TERMINATE));
  }
}
