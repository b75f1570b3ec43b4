/*
 * Runs a mobile file-sharing client on one full-screen game canvas plus LCDUI forms: a splash and
 * license stage, an HTTP login or registration, then a session-backed list menu with numbered
 * modes. The constructor and initialize must run before startThread, whose worker executes run;
 * run polls the session, calls updateLoop once per 10 ms tick and paints. updateLoop consumes one
 * queued key per call and routes it to handleMenuKey, which changes the view through
 * updateServices. screenState2 tracks the startup and login phase, menu2.mode and menuState the
 * menu view, and pendingAction carries form results from commandAction into the next tick.
 */
package com.jaltemex.midp2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.HttpFetcher;
import unnamed.Utils;

/**
 * Runnable supplies the worker loop and CommandListener receives commands from the login, update
 * and dialog forms. The session, the background image and several flags are static, so every
 * instance shares them and static helpers such as fillSelection can reach the session without an
 * instance.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    public static boolean paused = false;

    // Set for test accounts; lets SMS validation go on even when sending fails
    private static boolean testMode = false;

    // Colors
    private static int backgroundColor = ListMenu.accentColor;

    // Login state
    private boolean registering = false;
    /**
     * Mirrors record 7 and the login form's Yes/No choice; onHttpResponse keeps the password in
     * record 2 only while this is true, and clears that record otherwise.
     */
    private boolean rememberPassword = true;
    /**
     * Owning midlet, used to switch displayables, show alerts, make platform requests and exit the
     * application.
     */
    protected JaltemexMidlet midlet = null;

    // Thread and timing
    private volatile Thread workerThread = null;
    /**
     * Length of one logic tick in milliseconds; run divides each frame's elapsed time by it, so a
     * 100 ms frame gives 10 calls to updateLoop and 10 connection checks.
     */
    private int tickMillis = 10;
    /**
     * Target frame length; a frame shorter than this sleeps a third of what is left, so a 40 ms
     * frame sleeps (100 - 40) / 3 = 20 ms before the next pass.
     */
    private int frameMillis = 100;
    /**
     * Time the worker loop began; animFrame is counted from it.
     */
    private long startTime = 0L;
    /**
     * Whole seconds since startTime, wrapped to 0..59; drives the dot animation of the connecting
     * screens and the blinking scan line.
     */
    private int animFrame = 0;

    // Input handling
    private boolean[] keyStates;
    /**
     * Pending key codes as Integer objects, capped at 10; updateLoop removes one per call, oldest
     * first, so a burst of presses is replayed over consecutive ticks.
     */
    private Vector keyQueue = new Vector();
    /**
     * Set when the worker starts; zero means it has not started, and both keyPressed and
     * hideNotify measure their delays from this time.
     */
    private long lastInputTime = 0L;

    /**
     * Remainder of frame time not yet turned into ticks: each frame adds its delta and then
     * subtracts ticks times tickMillis.
     */
    private int accumTime = 0;
    /**
     * Time of the previous pass of run, giving each pass its delta.
     */
    private long lastFrameTime = 0L;
    /**
     * Gates handleMenuKey and menu painting; initialize sets it, and hideNotify sets it again when
     * the canvas is hidden late enough.
     */
    private boolean started = false;
    /**
     * Mode last built by updateServices; it keys menuScrollPositions and refreshMenu, and a
     * differing requested mode makes updateServices push a back entry. Setting it to -1 forces the
     * next build to count as a mode change.
     */
    private int menuState = -1;
    private int frameCount = 0;

    // Fonts and display metrics
    private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Large bold face used only for the "Connecting" and "Logging in" texts.
     */
    private static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Height of one small-font line; popup text lines advance by this plus 2 pixels and the scan
     * line sits two of these above the bottom.
     */
    private static int lineHeight = smallFont.getHeight();

    // Session and login form components
    private static Session session = null;
    /**
     * Login form fields, recreated on every showLoginForm so they start from savedUsername and
     * savedPassword; submitLogin reads them.
     */
    private TextField usernameField;
    private TextField passwordField;
    /**
     * Exist only in register mode; showLoginForm sets both to null before rebuilding so a later
     * login form carries no stale fields.
     */
    private TextField confirmPasswordField;
    private TextField displayNameField;
    /**
     * Top item of the login form showing the last error, the login prompt, the account prompt or
     * the update notice.
     */
    private StringItem statusItem;
    /**
     * Message line at the top of the current dialog form.
     */
    private StringItem detailItem;
    /**
     * Built once and emptied with deleteAll on each showLoginForm; its commands are removed first
     * so repeated rebuilds do not stack duplicate commands.
     */
    private Form loginForm;
    /**
     * Built by showFormDialog only while null and set back to null by updateLoop after the
     * dialog's action runs, so each new dialog gets a fresh form.
     */
    private Form dialogForm;
    /**
     * OK command of the login form, labelled Login, Register or Update; commandAction dispatches
     * on that label text, not on the object.
     */
    private Command primaryCommand;
    private Command exitCommand;
    /**
     * Exclusive Yes/No choice; index 0 selected means remember the password.
     */
    private ChoiceGroup rememberChoice;
    /**
     * Logo item built once from iconImage and placed at the top of the login form.
     */
    private ImageItem logoItem;

    // Saved credentials and state
    private String savedUsername;
    /**
     * Password loaded from record 2 or taken from the last form entry; sent in the login URL.
     */
    private String savedPassword;
    /**
     * Display name kept between registration attempts, prefilled into the form and sent as
     * dispname.
     */
    private String displayName;
    /**
     * Text shown on the next login form; onHttpResponse clears it whenever a usable reply arrives.
     */
    private String errorMessage = null;

    /**
     * Startup and login phase: 1 splash, 2 license popup, 3 register or login chooser, 21 login
     * form, 22 storage notice, 33 connecting, 41 logging in, 51 session running. run paints the
     * canvas only in 1, 2, 3, 33, 41 and 51.
     */
    private int screenState2 = 0;
    /**
     * The list menu every session view is built into; its mode field names the view, and
     * handleMenuKey dispatches on it.
     */
    private ListMenu menu2 = null;

    // Current selections
    private Registration selectedFriend = null;
    /**
     * A friend's shared folder shown in mode 7; the run loop matches incoming folder listings to
     * it by boxName.
     */
    private BoxInfo selectedFolder = null;
    /**
     * The user's own shared folder being edited in modes 10, 11, 12 and 21.
     */
    protected MyFolder selectedShare = null;
    /**
     * Directory listed by the file browser; null means the top level or the preloaded list.
     */
    private FileItem currentDir = null;
    /**
     * Feed entry whose comments mode 19 shows while no comment collection is known for it.
     */
    private FeedItem pendingActivity = null;
    /**
     * Comment collection shown in mode 19; a new comment goes to its id in preference to
     * pendingActivity.
     */
    private ItemCollection currentComments = null;

    // File and friend selection tracking
    private Hashtable selectedFileKeys = new Hashtable();
    /**
     * Friends chosen for selectedShare in mode 12, keyed by uid; synced into the share when mode
     * 12 is accepted.
     */
    private Hashtable friendCache = new Hashtable();
    /**
     * Copy of the hand-picked friends kept while the share is toggled to all friends or only me,
     * and restored when toggled back to selected friends.
     */
    private Hashtable selectedFriends = new Hashtable();
    /**
     * Maps each opened directory to the directory it was opened from, so LEFT in the browser
     * climbs one level.
     */
    private Hashtable browserSelections = new Hashtable();

    // Timers
    private long lastNetCheck = 0L;
    /**
     * When positive, the time after which run submits the login form on its own while
     * AppSettings.autoLogin is on; zero disables it.
     */
    private long autoLoginDeadline = 0L;

    // Dialog state
    private Vector dialogFields = null;
    /**
     * Action code the open dialog leads to: 1 new folder, 2 status, 3 phone, 4 search, 5 comment,
     * 6 SMS, 7 name; 0 when no dialog waits.
     */
    private int dialogReturnState = 0;
    /**
     * Copied from dialogReturnState by Ok or Cancel; the next updateLoop runs the matching action
     * and resets it to 0.
     */
    private int pendingAction = 0;
    /**
     * Transfer queued for a paid file while mode 13 asks for confirmation; -1 when none is
     * pending.
     */
    private int pendingTransferId = -1;
    /**
     * File of that paid download; its billingMode becomes 3 when the payment is accepted.
     */
    private FileItem pendingPurchaseFile = null;
    /**
     * Menu row of that paid download; its hint shows that payment is pending once accepted.
     */
    private MenuItem pendingPurchaseItem = null;

    // Scroll positions and modes
    private Hashtable menuScrollPositions = new Hashtable();
    /**
     * The browser picks a directory for a settings path; file rows are hidden and left soft on a
     * directory stores it.
     */
    protected boolean folderMode = false;
    /**
     * Which settings path a picked directory goes to: 1 photos, 2 music, 3 videos, 4 memory card;
     * -1 when not picking.
     */
    private int browseMode = -1;
    /**
     * The browser picks a profile picture; left soft on a file sets it.
     */
    protected boolean photoMode = false;

    /**
     * True when no username was saved; the splash then leads to the license popup and the form
     * asks for registration data. A successful login clears it.
     */
    private boolean registerMode = false;
    /**
     * Set while the filesystem permission notice is open; closing it with the right soft key calls
     * session.logout and may show the file access warning.
     */
    private boolean eulaPending = false;
    /**
     * Client id kept in record 4; sent as ident at login and as tag in social media links.
     */
    public String clientId = null;
    /**
     * Prefills the phone verification dialog; "+" is used while it is null.
     */
    public String phoneNumber = null;
    /**
     * Value of microedition.platform, or an empty string when the property is missing; sent at
     * login and in the session init.
     */
    private String platform = null;
    /**
     * Time a phone number was last submitted; the verification dialog is not offered again within
     * 60 seconds of it.
     */
    private long lastPhoneVerify = 0L;
    /**
     * Last search text, prefilled into the search dialog and shown in the results title.
     */
    private String searchQuery = "";
    /**
     * Search kind passed to session.search: 9 from the main menu, 1 from the friends list.
     */
    private int searchKind = 0;
    /**
     * Newest result buffer taken from the session; when null, mode 15 falls back to
     * cachedSearchResults.
     */
    private BinaryBuffer searchResults = null;
    /**
     * Last result buffer shown, so mode 15 can be rebuilt later, for example after a purchase
     * confirmation.
     */
    private BinaryBuffer cachedSearchResults = null;
    /**
     * Index of the last ad shown in the friends list; kept between builds so each build continues
     * the rotation.
     */
    private int carouselIndex = 0;
    /**
     * SMS the session asked to send, held while its edit dialog is open and cleared by action 6.
     */
    private LinkInfo pendingSms = null;
    /**
     * Loaded by the constructor; stays null if the resource fails to load, and the splash then
     * shows only the fill.
     */
    private Image splashImage = null;
    /**
     * End of the splash, 3 seconds after initialize.
     */
    private long splashEndTime = 0L;

    // Graphics
    private Image iconImage = null;
    /**
     * Screen-sized background with tiled slices and the icon, shared by all instances; null when
     * building it failed.
     */
    private static Image backBuffer = null;

    // Alerts and popups
    private boolean popupActive = false;
    /**
     * Set while an SMS edit dialog is open, so no further SMS is polled until action 6 clears it.
     */
    private boolean smsPending = false;
    /**
     * Text of the scrolling popup; a null text makes paintScreen switch the popup off.
     */
    private String popupText = null;
    /**
     * Pixels the popup text is scrolled up by, moved in steps of 16 and never below 0.
     */
    private int scrollOffset = 0;
    /**
     * Upper bound for scrollOffset; stays at 256000 until paintPopup lays out the end of the text
     * and sets the real limit.
     */
    private int scrollMax = 256000;

    /**
     * System property keys queried one by one during initialize.
     */
    private static final String[] imeiProperties = new String[] {
            "com.nokia.mid.imei",
            "com.siemens.IMEI",
            "com.samsung.imei", "com.sonyericsson.imei", "IMEI", "com.huawei.imei"
    };

    // Back navigation
    private Vector backStack = new Vector();

    // Popup choice menu
    private PopupMenu popupMenu = null;

    // Toast messages
    private Vector toastQueue = new Vector();
    /**
     * When the shown toast was last swapped; each toast stays about 1.5 seconds.
     */
    private long lastToastTime = 0L;
    /**
     * Left edge and width of the shown toast, computed so the text is centred.
     */
    private int toastX = 0;
    private int toastWidth = 1;
    /**
     * Toast currently on screen, or null.
     */
    private String toastText = null;

    // Preloaded files for browser
    private FileItem[] preloadedFiles = null;
    /**
     * Header used instead of the usual browser title while preloadedFiles is set.
     */
    private String preloadHeader = null;

    /**
     * Set once the scan status reports a negative count; the scanning line is then no longer
     * drawn.
     */
    private boolean scanError = false;
    /**
     * Checked when the splash ends; when true and not in register mode, the storage notice appears
     * instead of the login form. initialize sets it false.
     */
    private boolean storageChecked = true;

    // Media player
    private MediaPlayback player = null;

    /**
     * Raised by every requestLogin, including the first; run stops reconnecting once it exceeds 3
     * and resets it.
     */
    protected static int reconnectAttempts = 0;
    /**
     * Makes onHttpError report "Connection lost" instead of "No network connection".
     */
    protected static boolean connectionLost = false;

    /**
     * Username loaded at start; a successful login as a different user clears record 3.
     */
    private String lastUsername = null;

    // Permission flags
    public static boolean noFileAccess = false;
    /**
     * Loaded from record 8 and true only when its first byte is 1; showFileAccessWarning removes
     * that record.
     */
    public static boolean fileAccessGranted = false;

    private static long lastDisclaimerTime = 0L;
    /**
     * While less than one second has passed since this time, updateLoop drops the key it takes.
     */
    public static long lastKeyTime = 0L;
    /**
     * Number of file access warnings shown; updateLoop raises the warning on its own only while
     * this is 0.
     */
    private int alertCount = 0;

    /**
     * Downloaded image shown full screen over everything; the next key that maps to a non-zero
     * menu code closes it.
     */
    private Image previewImage = null;
    /**
     * Size of previewImage, stored for centring.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Set from an UPDATE login failure; showLoginForm then shows only the update notice with
     * Update and Exit.
     */
    private String updateVersion = null;
    /**
     * Address of the update, opened by the Update command and shown in its error alert.
     */
    private String updateLink = null;
    /**
     * True when the paid download came from search results (mode 15), false from a friend's folder
     * (mode 7); decides where mode 13 returns.
     */
    private boolean purchasePending = false;

    /**
     * Disconnects the shared session, if any, then waits one second; an interrupted sleep is
     * ignored. Returns at once when no session exists.
     */
    public static void disconnectAndWait() {
        if (session == null) {
            return;
        }
        session.disconnect();
        try {
            Thread.sleep(1000L);
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * Shows the file permission instructions only when noFileAccess is set, and returns whether it
     * did. Each shown warning raises alertCount, which stops updateLoop from showing it again by
     * itself.
     */
    private boolean showFileAccessWarning() {
        if (noFileAccess) {
            popupText = "Important notice!\n" +
                    "You have not given this application rights to read and write files.\n" +
                    "Please modify application settings and set permissions to read and write user data.\n" +
                    "This will enable file sharing and downloading.\n" +
                    "Instructions:\n" +
                    "1. Exit Sharely application\n" +
                    "2. Click Options or use Application manager to modify settings\n" +
                    "3. Give Sharely application rights to read and write files";
            popupActive = true;
            alertCount++;
            // Removing record 8 makes the next start load fileAccessGranted as false.
            RecordCache.saveRecord(8, null);
            return true;
        }
        return false;
    }

    /**
     * Chooses the filesystem notice to show before a file feature opens. With fileAccessGranted
     * set it logs out a session that has no Session.fileManager and then shows the warning only if
     * noFileAccess is set. Without it, noFileAccess gives the warning and otherwise the general
     * permission notice opens.
     */
    private void showPermissionNotice() {
        if (fileAccessGranted) {
            if (session != null) {
                if (Session.fileManager == null) {
                    session.logout();
                }
                showFileAccessWarning();
            }
            return;
        }
        if (noFileAccess) {
            showFileAccessWarning();
            return;
        }
        popupText = "The application will need read and write permissions to the filesystem in order to transfer files.\n" +
                "If you have not set the application specific permission settings, the phone will ask you for access rights for each file on your phone.\n" +
                "In such case you should deny the rights, exit application, set the permissions and restart the application.\n" +
                "Click Options or use Application Manager to change settings depending on the phone model.";
        // With eulaPending set, the right soft key on this popup calls session.logout and may
        // follow with the access warning.
        eulaPending = true;
        popupActive = true;
    }

    /**
     * Fills the popup with help text for "general", "features" or "about" and opens it. Any other
     * topic keeps the previous popupText; if that is null, paintScreen turns the popup off again
     * on its next frame.
     */
    private void showHelpText(String topic) {
        if ("general".equals(topic)) {
            popupText = "Welcome to Sharely! Now you can start sharing files, invite friends to build your own community and update your own profile picture and status message.\n\n" +
                    "IMPORTANT: You need to allow Sharely to use your network connection and read and write data in order for the application to function properly. This can usually be done in your phone\u2019s application settings.\n\n" +
                    "Use arrows and soft-keys to navigate within the application and use the different features.\n" +
                    "- Press Right or 6 to select the highlighted feature\n" +
                    "- Press Left or 4 to go back to the previous screen\n" +
                    "- Press Up or 2 to scroll up\n" +
                    "- Press Down or 8 to scroll down\n" +
                    "Use the appropriate soft-key (left or right) to select the different actions indicated on the bottom corners of the screen\n\n" +
                    "For more info, please go to the Sharely website at http://m.sharely.example.";
        } else if ("features".equals(topic)) {
            popupText = "Sharely's features are described below. The different sections can be accessed from the main menu.\n\n" +
                    "Now:\n" +
                    "You can see your friends' status updates and other important notifications. Moreover, you can easily spot the latest shared folders which you can access directly by clicking the appropriate notification. Don\u2019t forget to write comments to let your friends know what you think!\n\n" +
                    "Profile:\n" +
                    "You can upload a profile picture by selecting the photo you want. Update your status to let your friends know what you are doing!\n\n" +
                    "Friends:\n" +
                    "Access your friends shared files and get them directly to your phone by selecting the files you want to download. Search for new friends who have already joined Sharely or invite new users by sending SMS or email invites!\n\n" +
                    "My Folders:\n" +
                    "Here you can create new shared folders and specify which files you want to share. Firstly, create a new folder and choose the files you want to share by selecting the appropriate file type or using the file browser. After that you get to choose who you want to share the folder with. You can even post a notification of the folder to selected social medias or send a direct link by SMS or email. You can also edit or remove any shared folders here.\n\n" +
                    "Downloads:\n" +
                    "Here you can see the files you have downloaded or are currently being downloaded. You can open any of the downloaded files directly with just one click!\n\n" +
                    "Search:\n" +
                    "Search the files your friends have shared with you for a specific file you want. Moreover, search for new friends and send friend requests directly.\n\n" +
                    "Social medias:\n" +
                    "You can link your Sharely profile to various different social medias such as Facebook. By linking your profile, your Facebook friends will get easy access to your shared folders as you can directly post links to your shared folders onto your own Facebook wall.\n\n" +
                    "Terminate Subscription:\n" +
                    "Terminate your subscription on this current device so that your SIM card is no longer used for billing. This is applicable only in markets where Sharely subscription fees apply.\n\n" +
                    "Settings:\n" +
                    "Modify your Sharely settings.\n\n" +
                    "The application may contain third party advertisements which open the Internet browser of the handset when clicked.\n" +
                    "These advertisements may not be in any way affiliated with Sharely Software Ltd.\n\n" +
                    "For more info, please go to the Sharely website at http://m.sharely.example.";
        } else if ("about".equals(topic)) {
            popupText = "Application name: Sharely\nDeveloper: Sharely Software Ltd\nVersion: 1.01\n(c) Sharely Software Ltd. 2011. All rights reserved.\n\nFor more info, please go to the Sharely website at http://m.sharely.example.";
        }
        popupActive = true;
    }

    public static void logError(String message, Exception ex) {
    }

    /**
     * Records a menu mode on the back stack, except modes 13, 16, 17 and 18, which are prompts
     * Back never lands on, and except a mode that is already on top.
     */
    private void pushBackState(int state) {
        if (state == 13 || state == 17 || state == 16 || state == 18) {
            return;
        }
        int lastState = 0;
        try {
            int lastIndex;
            if ((lastIndex = this.backStack.size() - 1) >= 0) {
                lastState = ((Integer) this.backStack.elementAt(lastIndex)).intValue();
            } else {
                // An empty stack reads as 99999, which matches no mode, so the first mode is
                // always pushed.
                lastState = 99999;
            }
        } catch (Exception ignored) {
            // A failed read yields -1, which blocks the push.
            lastState = -1;
        }

        // Example: stack [1, 4] with state 4 pushes nothing; state 5 gives [1, 4, 5].
        if (lastState >= 0 && lastState != state) {
            this.backStack.addElement(new Integer(state));
        }
    }

    /**
     * Removes the current mode, then reads and removes the one below it and returns that.
     * updateServices then pushes it back as the new top. Example: [1, 4, 5] returns 4 and leaves
     * [1] until updateServices(4) makes it [1, 4]. With fewer than two entries a removal fails on
     * index -1 and -1 is returned, so callers fall back to a fixed mode.
     */
    private int popBackState() {
        int state = -1;
        try {
            this.backStack.removeElementAt(this.backStack.size() - 1);
            int lastIndex;
            if ((lastIndex = this.backStack.size() - 1) >= 0) {
                state = ((Integer) this.backStack.elementAt(lastIndex)).intValue();
            }
            this.backStack.removeElementAt(lastIndex);
        } catch (Exception ignored) {
            state = -1;
        }
        return state;
    }

    /**
     * Opens a popup list at half the screen width, 32 pixels above the bottom, handing it the key
     * code and game action that opened it. The index picked there comes back through updateLoop to
     * handleMenuKey as choice.
     */
    private void showChoiceMenu(String anchor, String title, String[] options, int codeRight, int menuCode, int keyCode) {
        this.popupMenu = new PopupMenu(anchor, title, options, 0, ListMenu.font, AppSettings.screenWidth / 2, AppSettings.rowHeight - 32, menuCode, keyCode);
    }

    /**
     * Loads saved state and prepares the canvas; it needs midlet from the constructor and must run
     * before startThread. Records 1, 2, 7, 8 and 4 give username, password, remember flag, file
     * access flag and client id. Without a saved username the app starts in register mode with
     * auto login off. It ends on the splash with the main menu already built behind it.
     */
    public final void initialize() {
        storageChecked = false;
        System.getProperty("microedition.io.file.FileConnection.version");
        platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platform = "";
        }
        byte[] record;
        // Record 1 is the username; it also becomes lastUsername for the user-change check after
        // login.
        if ((record = RecordCache.loadRecord(1)) != null) {
            savedUsername = new String(record);
            lastUsername = savedUsername;
        }
        byte[] passwordRecord;
        if ((passwordRecord = RecordCache.loadRecord(2)) != null) {
            this.savedPassword = new String(passwordRecord);
        }
        byte[] rememberRecord;
        if ((rememberRecord = RecordCache.loadRecord(7)) != null) {
            // Only a first byte of 1 counts as set; any other byte or a missing record reads as
            // false.
            if (rememberRecord[0] == 1) {
                this.rememberPassword = true;
            } else {
                this.rememberPassword = false;
            }
        } else {
            this.rememberPassword = false;
        }
        byte[] autoLoginRecord;
        if ((autoLoginRecord = RecordCache.loadRecord(8)) != null) {
            if (autoLoginRecord[0] == 1) {
                fileAccessGranted = true;
            } else {
                fileAccessGranted = false;
            }
        } else {
            fileAccessGranted = false;
        }
        // Settings load before registerMode switches autoLogin off, so a saved setting cannot turn
        // auto login on for a first run.
        Session.openFileManager();
        AppSettings.load();

        if (savedUsername == null) {
            registerMode = true;
            AppSettings.autoLogin = false;
        }

        for (int i = 0; i < imeiProperties.length; i++) {
            System.getProperty(imeiProperties[i]);
        }

        byte[] clientIdRecord;
        if ((clientIdRecord = RecordCache.loadRecord(4)) != null) {
            clientId = new String(clientIdRecord);
        } else {
            // A new id is the hash code plus the current time, with bit 28 cleared; + binds
            // tighter than &, so the mask applies to the sum. The result is written in decimal.
            clientId = new StringBuffer().append("").append(hashCode() + System.currentTimeMillis() & ~0x10000000L).toString();
            // For a string of 16 or more characters it keeps characters from length - 16 up to
            // index 16; shorter strings stay whole. Example: a 13 digit value gives start -3, so
            // all 13 digits are kept.
            int end = clientId.length();
            int start = end - 16;
            if (start < 0) {
                start = 0;
            } else {
                end = 16;
            }

            clientId = clientId.substring(start, end).trim();

            // Saved in record 4 so later starts reuse the same id.
            RecordCache.saveRecord(4, clientId.getBytes());
        }

        this.tickMillis = 10;
        this.frameMillis = 100;
        // Runs after the constructor stored the screen size, since the background is sized from
        // AppSettings.
        buildBackground();

        // The menu covers the whole canvas: rowHeight holds the canvas height stored by the
        // constructor.
        menu2 = new ListMenu(0, 0, AppSettings.screenWidth, AppSettings.rowHeight);
        menu2.leftSoftKeyLabel = null;
        menu2.rightSoftKeyLabel = "Back";
        // Building the main menu now also puts mode 1 on the back stack as its bottom entry.
        updateServices(1, true);
        started = true;
        // paintScreen leaves the splash state once this time has passed.
        splashEndTime = System.currentTimeMillis() + 3000L;
        screenState2 = 1;
        midlet.setDisplayable(this);
    }

    /**
     * Draws the fixed background once into backBuffer: a filled screen, the 210 by 194 slice
     * repeated every 2 pixels along the bottom, one more copy flush with the right edge, and the
     * icon at the top right with a 2 pixel margin. On any failure backBuffer is null and
     * paintScreen shows only the fill color.
     */
    private void buildBackground() {
        Image slice = null;

        try {
            backBuffer = Image.createImage(AppSettings.screenWidth, AppSettings.rowHeight);
            Image.createImage("/inner_slice_2x194.png");
            slice = Image.createImage("/inner_slice2_210x194.png");
            iconImage = Image.createImage("/icon_32x32.png");
            Graphics g;
            (g = backBuffer.getGraphics()).setColor(16777215);
            g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            // Example: a 240 pixel wide screen draws the slice 120 times at x = 0, 2, ... 238,
            // each bottom-aligned at rowHeight - 194.
            for (int i = 0; i < AppSettings.screenWidth / 2; i++) {
                g.drawImage(slice, i << 1, AppSettings.rowHeight - 194, 0);
            }

            // The last copy ends exactly at the right edge, so the visible right part shows the
            // whole slice.
            g.drawImage(slice, AppSettings.screenWidth - 210, AppSettings.rowHeight - 194, 0);
            g.drawImage(iconImage, AppSettings.screenWidth - iconImage.getWidth() - 2, 0, 0);
            return;
        } catch (Exception ex) {
            backBuffer = null;
            ex.printStackTrace();
        }
    }

    /**
     * Queues a short message; paintScreen shows queued messages one at a time for about 1.5
     * seconds each.
     */
    private void addToastText(String text) {
        toastQueue.addElement(text);
    }

    /**
     * Rebuilds and shows the login form from one reused Form. A pending update replaces everything
     * with the update notice and stops auto login. Otherwise it lays out status, username,
     * password and the remember choice, plus confirmation and display name in register mode. With
     * autoLogin on it arms a 5 second deadline after which run submits the form.
     */
    private void showLoginForm() {
        // While the form is the current displayable, run does not tick or paint the canvas.
        screenState2 = 21;
        if (logoItem == null) {
            try {
               // Built once; if construction fails logoItem stays null, and the later append sits
               // in its own try block.
               logoItem = new ImageItem(null, iconImage, Item.LAYOUT_CENTER, "Sharely");
            } catch (Exception ignored) {
                // ignore
            }
        }

        if (loginForm == null) {
            loginForm = new Form("Sign in");
        } else {
            // Emptying the form and dropping the old fields and commands lets the same Form switch
            // between login, register and update layouts.
            loginForm.deleteAll();
            confirmPasswordField = null;
            displayNameField = null;
            if (primaryCommand != null) {
                loginForm.removeCommand(primaryCommand);
                primaryCommand = null;
            }
            if (exitCommand != null) {
                loginForm.removeCommand(exitCommand);
                exitCommand = null;
            }
        }

        // The update notice leaves only Update and Exit, so no login can start until the client is
        // replaced.
        if (updateVersion != null) {
            autoLoginDeadline = 0L;
            statusItem = new StringItem("Update!", "You need to update your client version. The new version can be downloaded at " + updateLink + ".\nSelecting 'Update' will try to launch the browser.");
            statusItem.setLayout(Item.LAYOUT_LEFT);
            primaryCommand = new Command("Update", Command.OK, 2);
            exitCommand = new Command("Exit", Command.CANCEL, 2);
            loginForm.append(statusItem);
            loginForm.addCommand(exitCommand);
            loginForm.addCommand(primaryCommand);
            loginForm.setCommandListener(this);
            midlet.setDisplayable(loginForm);
            return;
        }
        if (registerMode) {
            loginForm.setTitle("Register");
        }
        statusItem = new StringItem("", "");
        statusItem.setLayout(Item.LAYOUT_LEFT);
        usernameField = new TextField("Username:", savedUsername, 30, TextField.ANY);
        passwordField = new TextField("Password:", savedPassword, 30, TextField.PASSWORD);
        rememberChoice = new ChoiceGroup("Remember password", Choice.EXCLUSIVE, new String[]{"Yes", "No"}, (Image[]) null);
        if (rememberPassword) {
            rememberChoice.setSelectedIndex(0, true);
        } else {
            rememberChoice.setSelectedIndex(1, true);
        }
        if (registerMode) {
            // Both password fields start from savedPassword, which submitLogin sets from the last
            // entry, so a failed registration keeps what was typed.
            confirmPasswordField = new TextField(" (again):", savedPassword, 30, TextField.PASSWORD);
            String str = "";
            if (displayName != null) {
                str = displayName;
            }
            displayNameField = new TextField("Display name", str, 30, TextField.ANY);
        }
        if (registerMode) {
            primaryCommand = new Command("Register", Command.OK, 2);
            exitCommand = new Command("Exit", Command.CANCEL, 2);
        } else {
            primaryCommand = new Command("Login", Command.OK, 2);
            exitCommand = new Command("Exit", Command.CANCEL, 2);
        }
        try {
           loginForm.append(logoItem);
        } catch (Exception ignored) {
            // ignore
        }
        loginForm.append(statusItem);
        loginForm.append(usernameField);
        loginForm.append(passwordField);
        if (confirmPasswordField != null) {
            loginForm.append(confirmPasswordField);
        }
        loginForm.append(rememberChoice);
        if (displayNameField != null) {
            loginForm.append(displayNameField);
        }
        loginForm.addCommand(exitCommand);
        loginForm.addCommand(primaryCommand);
        loginForm.setCommandListener(this);
        // The status shows the last error first; otherwise "Log in" as text, or in register mode
        // "Create account" as the label.
        if (errorMessage != null) {
            statusItem.setText(errorMessage);
        } else if (!registerMode) {
            statusItem.setText("Log in");
        } else {
            statusItem.setLabel("Create account");
        }
        midlet.setDisplayable(loginForm);
        // Waits half a second before auto login is armed.
        try {
            Thread.sleep(500L);
        } catch (Exception ignored) {
            // ignore
        }
        // run submits the form when this deadline passes and autoLogin is still on; any failure
        // path clears both.
        if (AppSettings.autoLogin) {
            autoLoginDeadline = System.currentTimeMillis() + 5000L;
        }
    }

    /**
     * Shows a form with a message and one TextField per StringPair, using title as label and
     * subtitle as initial text. returnState becomes the action code that Ok or Cancel hands to
     * updateLoop. The form is built only when dialogForm is null; while an earlier one is still
     * pending it is shown again unchanged, with only the return code replaced.
     */
    private void showFormDialog(String title, String message, Vector fields, int returnState) {
        dialogReturnState = returnState;
        if (dialogForm == null) {
            dialogForm = new Form(title);
            detailItem = new StringItem("", message);
            dialogForm.append(detailItem);
            dialogFields = fields;
            int count = fields.size();
            for (int i = 0; i < count; i++) {
                StringPair pair = (StringPair) fields.elementAt(i);
                int inputType = TextField.ANY;
                // A non-negative index is used as the TextField constraint; otherwise any text is
                // allowed.
                if (pair.index >= 0) {
                    inputType = pair.index;
                }
                // Each field takes up to 128 characters.
                TextField textField = new TextField(pair.title, pair.subtitle, 128, inputType);
                dialogForm.append(textField);
            }

            dialogForm.addCommand(new Command("Ok", Command.OK, 2));
            dialogForm.addCommand(new Command("Cancel", Command.CANCEL, 2));
            dialogForm.setCommandListener(this);
        }
        // The canvas stops ticking while this form is current; commandAction brings it back.
        midlet.setDisplayable(dialogForm);
    }

    /**
     * Opens the search dialog prefilled with the last query; action 4 then calls session.search
     * with searchType.
     */
    private void showSearchDialog(String message, int searchType) {
        Vector fields;
        (fields = new Vector()).addElement(new StringPair("Search for", searchQuery));
        searchKind = searchType;
        showFormDialog("Search", message, fields, 4);
    }

    /**
     * Opens an empty comment dialog; action 5 posts the text to the current comment collection or
     * feed entry.
     */
    private void showCommentDialog(String message) {
        Vector fields;
        (fields = new Vector()).addElement(new StringPair("Comment", ""));
        showFormDialog("New comment", message, fields, 5);
    }

    /**
     * Stores value in the first field whose title equals key; does nothing without fields, for a
     * null key or when no title matches.
     */
    private void setDialogField(String key, String value) {
        if (dialogFields == null || key == null) {
            return;
        }

        Enumeration enumer = dialogFields.elements();
        while (enumer.hasMoreElements()) {
            StringPair pair = (StringPair) enumer.nextElement();
            if (key.equals(pair.title)) {
                pair.subtitle = value;
                return;
            }
        }
    }

    /**
     * Returns the value of the first field titled key, or null when no dialog fields exist or none
     * matches. Cancel empties the fields, so a cancelled dialog reads as null here.
     */
    private String getDialogField(String key) {
        if (dialogFields == null) {
            return null;
        }

        Enumeration enumer = dialogFields.elements();
        StringPair pair;
        do {
            if (!enumer.hasMoreElements()) {
                return null;
            }
            pair = (StringPair) enumer.nextElement();
        } while (!key.equals(pair.title));

        return pair.subtitle;
    }

    /**
     * Asks the platform to open url and returns true unless the request throws.
     * MIDlet.platformRequest returns true when the midlet must close before the request can be
     * served, and the midlet then exits.
     */
    private boolean openBrowser(String url) {
        try {
            addToastText("trying to open browser");
            if (!midlet.platformRequest(url)) {
                return true;
            }
            midlet.Command_EXIT();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the login or registration request over HTTP. The URL carries user id, password, client
     * version, ident, platform, thumbnail size and user agent, plus register, accept and dispname
     * when they apply. HttpFetcher receives this canvas, whose onHttpResponse and onHttpError take
     * the outcome. Each call raises reconnectAttempts.
     */
    private void requestLogin(boolean isRegistration) {
        reconnectAttempts++;
        registering = isRegistration;
        // State 33 shows the animated "Connecting" text until a reply arrives.
        screenState2 = 33;
        String uaProperty = "";
        // Application properties, when present, replace the empty user agent and the default login
        // address.
        if (JaltemexMidlet.AppProperty_UA != null) {
            uaProperty = JaltemexMidlet.AppProperty_UA;
        }
        String loginUrl = "https://secure.sharely.example/auth/";
        if (JaltemexMidlet.AppProperty_LoginUrl != null) {
            loginUrl = JaltemexMidlet.AppProperty_LoginUrl;
        }
        String params = loginUrl + "?uid=" + Utils.urlEncode(savedUsername) + "&pwd=" +
                Utils.urlEncode(savedPassword) + "&version=" + "en_midp2_1.01" +
                "&ident=" + clientId + "&platform=" + platform +
                "&thumb=32x32" + "&ua=" + uaProperty;

        // Only registrations carry register=true; the server answer for both is handled alike.
        if (isRegistration) {
            params = params + "&register=true";
        }

        if (JaltemexMidlet.AppProperty_Accept != null) {
            params = params + "&accept=" + JaltemexMidlet.AppProperty_Accept;
        }

        if (displayName != null && displayName.length() > 0) {
            params = params + "&dispname=" + Utils.urlEncode(displayName);
        }

        // Only spaces are re-encoded here; uid, pwd and dispname were URL-encoded above, the other
        // values go in as they are.
        String url = Utils.replaceAll(params, " ", "%20");
        new HttpFetcher(url, 0, this);
    }

    /**
     * Reads the login form, checks it and starts the request. Only registrations are checked:
     * username and password need at least 5 characters, the two passwords must match and the
     * display name needs 3. Example: username "bob" stops with "username min 5 chars" and no
     * request is sent.
     */
    private void submitLogin(boolean isRegistration) {
        // Cancels any pending auto login so run does not submit the form a second time.
        autoLoginDeadline = 0L;
        savedUsername = usernameField.getString();
        savedPassword = passwordField.getString();
        String displayName = null;

        if (isRegistration) {
            String confirmPassword = confirmPasswordField.getString();
            displayName = displayNameField.getString();

            if (savedUsername == null) {
                addToast("enter username", 5);
                return;
            }
            if (savedUsername.length() < 5) {
                addToast("username min 5 chars", 5);
                return;
            }
            if (savedPassword == null) {
                addToast("empty password", 5);
                return;
            }
            if (savedPassword.length() < 5) {
                addToast("password min 5 chars", 5);
                return;
            }
            if (confirmPassword == null) {
                addToast("empty password confirmation", 5);
                return;
            }
            if (!confirmPassword.equals(savedPassword)) {
                addToast("password fields mismatch", 5);
                return;
            }
            if (displayName == null) {
                addToast("enter name", 5);
                return;
            }
            if (displayName.length() < 3) {
                addToast("name min 3 chars", 5);
                return;
            }
        }
        // The remember choice is stored in record 7 as the single byte 1, or the record is
        // removed.
        rememberPassword = rememberChoice.isSelected(0);
        if (rememberPassword) {
            RecordCache.saveRecord(7, new byte[]{1});
        } else {
            RecordCache.saveRecord(7, null);
        }

        // Only a registration updates the stored display name; a login keeps the last one.
        if (displayName != null) {
            this.displayName = displayName;
        }

        // The canvas returns in state 33 before the request goes out, so the connecting animation
        // shows while it runs.
        screenState2 = 33;
        try {
            if (AppSettings.fullScreen) {
                setFullScreenMode(true);
            }
        } catch (Exception ignored) {
            // ignore
        }
        try {
            midlet.setDisplayable(this);
        } catch (Exception ignored) {
            // ignore
        }
        requestLogin(isRegistration);
    }

    /**
     * Dispatches form commands by label text. Exit closes the app, Update opens the update
     * address, Login and Register submit the form. Ok copies each TextField value into
     * dialogFields by label and queues dialogReturnState; Cancel on a dialog empties the fields
     * first, so the queued action reads null. Every other branch returns to the canvas, restoring
     * full screen when set.
     */
    public final void commandAction(Command cmd, Displayable d) {
        String label;
        if ((label = cmd.getLabel()).equals("Exit")) {
            try {
                midlet.Command_EXIT();
            } catch (Exception ignored) {
                // ignore
            }
        } else if (label.equals("Update")) {
            // Update stays on the form; a browser that cannot start yields an alert naming the
            // address.
            if (!openBrowser(updateLink)) {
                midlet.showAlert("Error", "Cannot launch browser.\nUpdate manully at " + updateLink, 0);
            }
            return;
        } else if (label.equals("Login") || label.equals("Register")) {
            boolean isRegistration = false;
            if (label.equals("Register")) {
                isRegistration = true;
            }
            submitLogin(isRegistration);
            return;
        } else if (label.equals("Ok")) {
            // The message StringItem is skipped; each TextField writes its text back to the
            // StringPair with the same title.
            int size = dialogForm.size();
            for (int i = 0; i < size; i++) {
                Item item;
                // Only items whose class is exactly TextField are copied.
                if ((item = dialogForm.get(i)).getClass() == TextField.class) {
                    setDialogField(((TextField) item).getLabel(), ((TextField) item).getString());
                }
            }
            // The action runs on the next updateLoop tick rather than here, on the command thread.
            pendingAction = dialogReturnState;
        } else if (!label.equals("Back")) {
            if (label.equals("Cancel")) {
                // A dialog opened with return code 0 is simply dismissed with nothing queued.
                if (dialogReturnState > 0) {
                    dialogFields.removeAllElements();
                    pendingAction = dialogReturnState;
                }
            }
        }
        if (AppSettings.fullScreen) {
            setFullScreenMode(true);
        }

        midlet.setDisplayable(this);
    }

    /**
     * Turns a failed login into a message on the login form and switches auto login off. A null
     * array means no usable reply. Field 1 is the error code; an UPDATE code also carries the
     * address in field 2 and the version in field 3, which make showLoginForm show only the update
     * notice.
     */
    private void handleLoginError(String[] errorParts) {
        System.out.println("------- httpLoginFailed ------");
        AppSettings.autoLogin = false;
        autoLoginDeadline = 0L;
        if (errorParts == null) {
            errorMessage = "Network error. Use Internet connection.";
            showLoginForm();
            return;
        }
        String errorCode;
        // A FAILED reply with no second field throws here and ends in the caller's catch path.
        if ((errorCode = errorParts[1]) == null) {
            errorMessage = "Unlisted error";
            showLoginForm();
            return;
        }

        if ("NO_NODE_FOR_CLIENT".equals(errorCode)) {
            errorMessage = "No server available.";
        } else if ("UID_PWD_MISMATCH".equals(errorCode)) {
            errorMessage = "Username & password mismatch. Check your spelling.";
        } else if ("EMPTY_PWD".equals(errorCode)) {
            errorMessage = "You entered an empty password.";
        } else if ("REGISTER_FAILED_USERNAME_IN_USE".equals(errorCode)) {
            errorMessage = "Registeration failed. Username is already in use.";
        } else if ("UPDATE".equals(errorCode)) {
            errorMessage = "Your current client version is no longer supported.";
            updateLink = errorParts[2];
            updateVersion = errorParts[3];
        }
        showLoginForm();
    }

    /**
     * Handles a login reply. A body of one byte or less is treated as an HTTP failure. Code 1
     * replies are read as a binary buffer and end on the login form. Other bodies split on commas:
     * FAILED goes to handleLoginError, anything else is a session grant. The credentials are
     * saved, any old session closed, and a new Session connects and sends its init and layout.
     * Parsing errors end in the catch path.
     */
    public final void onHttpResponse(int responseCode, byte[] responseData) {
        try {
            int responseLength = 0;
            if (responseData != null) {
                responseLength = responseData.length;
            }
            System.out.println("----------- HTTP response: code=" + responseCode + ", datalen:" + responseLength);
            // An empty or one-byte body goes through onHttpError with code 0, which shows "No
            // network connection".
            if (responseLength <= 1) {
                onHttpError(0, "http failed");
                return;
            }
            errorMessage = null;
            String responseText;
            // The body is split on commas once; the split parts serve both the FAILED check and
            // the session fields.
            String[] responseParts = Utils.split(responseText = new String(responseData), ',');
            if (responseCode == 1) {
                BinaryBuffer dataBuf;
                (dataBuf = new BinaryBuffer(responseData)).readString();
                dataBuf.readString();
                dataBuf.readInt();
                dataBuf.readString();
                dataBuf.readString();
                dataBuf.readString();
                showLoginForm();
                return;
            }
            if (responseParts != null) {
                if ("FAILED".equals(responseParts[0])) {
                    handleLoginError(responseParts);
                    return;
                }
                // Only a grant reaches this point, so the username is saved just after a login the
                // server accepted.
                RecordCache.saveRecord(1, savedUsername.getBytes());
                if (rememberPassword) {
                    RecordCache.saveRecord(2, savedPassword.getBytes());
                } else {
                    RecordCache.saveRecord(2, null);
                }
                // Logging in as a different user than the one loaded at start removes record 3.
                if (lastUsername != null && !lastUsername.equals(savedUsername)) {
                    RecordCache.saveRecord(3, null);
                }
                errorMessage = null;
                registerMode = false;
                // Grant fields: 0 session id, 1 user id, 3 share key, 5 host, 6 port. Example: a
                // reply "123,abc" has too few fields, so reading field 3 throws and the catch path
                // shows the connection alert.
                long sessionId = Long.parseLong(responseParts[0]);
                String userId = responseParts[1];
                String shareKey = responseParts[3];
                String host = responseParts[5];
                int port = Integer.parseInt(responseParts[6]);
                // State 41 shows "Logging in" until the session reports status 3 or 4 in
                // updateLoop.
                screenState2 = 41;
                // An earlier session is disconnected first so only one connection exists.
                if (session != null) {
                    try {
                        session.disconnect();
                        session = null;
                    } catch (Exception ex) {
                    }
                }
                (session = new Session(host, port)).sessionId = sessionId;
                // The listener and menu links are set before connect so the new session's events
                // reach this canvas.
                session.listener = this;
                if (menu2 != null) {
                    menu2.setListeners(this, session);
                }
                // A failed connect returns to the login form with a 15 second alert and auto login
                // off; the alert text differs for a completed registration. The calling thread
                // then waits 15 seconds.
                if (!session.connect()) {
                    session.stopConnection();
                    session = null;
                    AppSettings.autoLogin = false;
                    autoLoginDeadline = 0L;
                    showLoginForm();
                    if (registering) {
                        midlet.showAlert("Wrong connection type",
                                "You are now registered, but there are some connection problems. Please try again and select a different connection type. This application needs Internet connection (not WAP).", 15);
                    } else {
                        midlet.showAlert("Wrong connection type",
                                "Failed to connect to the Internet. Please try again and select a different connection type. This application needs Internet connection (not WAP).", 15);
                    }
                    try {
                        Thread.sleep(15000L);
                    } catch (Exception ignored) {
                        // ignore
                    }
                    return;
                }
                // The init uses the same version string as the login URL and asks for 32 by 32
                // thumbnails; setLayout sends the screen size, the row width without the scrollbar
                // and the icon size.
                session.sendInit(userId, shareKey, "en_midp2_1.01", platform, 32, 32);
                session.setLayout(AppSettings.screenWidth, AppSettings.rowHeight,
                        AppSettings.screenWidth - ListMenu.scrollbarWidth, AppSettings.iconSize);

            } else {
                System.out.println("------- HTTP RESPONSE IS NULL ------");
                handleLoginError((String[]) null);
                return;
            }
        } catch (Exception ex) {
            // Any failure, such as a malformed number, stops and drops the session and shows the
            // connection alert, again waiting 15 seconds.
            try {
                if (session != null) {
                    session.stopConnection();
                }
            } catch (Exception ignored) {
                // ignore
            }

            session = null;
            AppSettings.autoLogin = false;
            showLoginForm();
            midlet.showAlert("Wrong connection type",
                    "Failed to connect to the Internet. Please try again and select a different connection type. This application needs Internet connection (not WAP).", 15);
            try {
                Thread.sleep(15000L);
            } catch (Exception ignored) {
                // ignore
            }
            autoLoginDeadline = 0L;
            return;
        }
    }

    /**
     * Handles a failed HTTP request. Negative codes are ignored. Otherwise auto login stops, any
     * session is stopped and dropped, and the login form returns with "No network connection", or
     * "Connection lost" while connectionLost is set, plus an alert.
     */
    public final void onHttpError(int errorCode, String errorText) {
        System.out.println("--------- HTTP ERROR response: code=" + errorCode + ", errortext:" + errorText);
        if (errorCode >= 0) {
            AppSettings.autoLogin = false;
            try {
                if (session != null) {
                    session.stopConnection();
                }
            } catch (Exception ignored) {
                // ignore
            }

            session = null;
            errorMessage = "No network connection";
            if (connectionLost) {
                errorMessage = "Connection lost";
            }
            showLoginForm();
            midlet.showAlert(errorMessage, "Failed to connect to the Internet. Please try again and select a different connection type. This application needs Internet connection (not WAP).", 0);
            return;
        }
    }

    /**
     * Sets up the canvas in full screen and records its size in AppSettings, where rowHeight holds
     * the height. GameCanvas(false) keeps key events flowing to keyPressed and keyReleased. A
     * missing splash resource leaves splashImage null, and paintScreen then skips it.
     */
    public MainCanvas(JaltemexMidlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        AppSettings.screenWidth = getWidth();
        AppSettings.rowHeight = getHeight();
        // One flag per game action code, set by keyPressed and cleared by keyReleased.
        keyStates = new boolean[255];
        getKeyCode(GAME_A);
        try {
            splashImage = Image.createImage("/splash_128x38.png");
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Shows message as a 5 second alert over the login form, returning to that form afterward;
     * nothing happens before the form exists.
     */
    private void addToast(String message, int type) {
        if (loginForm == null) {
            return;
        }

        Alert alert;
        (alert = new Alert("Error", message, null, AlertType.INFO)).setTimeout(5000);
        midlet.display.setCurrent(alert, loginForm);
    }

    public final void showNotify() {
    }

    /**
     * When the canvas is hidden 3 or more seconds after the worker started, sets started unless
     * the hide came from a midlet alert, and clears the alert flag in both cases. Hides before the
     * worker starts are ignored.
     */
    public final void hideNotify() {
        if (lastInputTime != 0L) {
            if (System.currentTimeMillis() - lastInputTime >= 3000L) {
                if (!midlet.isAlert) {
                    started = true;
                }

                midlet.isAlert = false;
            }
        }
    }

    /**
     * Clears the flag for the released key's game action; lookups that fail or fall outside the
     * array are ignored.
     */
    public final void keyReleased(int keyCode) {
        try {
            int gameAction;
            if ((gameAction = getGameAction(keyCode)) >= 0 && gameAction < 256) {
                keyStates[gameAction] = false;
            }
        } catch (Exception ignored) {
            // ignore
        }
    }

    /**
     * Auto-repeat is treated as fresh presses, so holding a key keeps scrolling.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Queues a key only once the worker has run for a second, and only while fewer than 10 keys
     * wait; earlier or excess presses are dropped. Example: 12 presses within one tick leave 10
     * queued.
     */
    protected final void keyPressed(int keyCode) {
        if (lastInputTime != 0L) {
            if (System.currentTimeMillis() - lastInputTime >= 1000L) {
                try {
                    int gameAction;
                    if ((gameAction = getGameAction(keyCode)) >= 0 && gameAction < 256) {
                        keyStates[gameAction] = true;
                    }
                } catch (Exception ignored) {
                    // ignore
                }

                if (keyQueue.size() < 10) {
                    keyQueue.addElement(new Integer(keyCode));
                }
            }
        }
    }

    /**
     * Adopts a new size only when it differs from the stored one, then rebuilds the background,
     * lays out the menu again and rebuilds the current view with its selection reset. Positive
     * arguments win over getWidth and getHeight.
     */
    protected final void sizeChanged(int width, int height) {
        System.out.println("Screen size changed to " + width + "x" + height);
        if (AppSettings.fullScreen) {
            setFullScreenMode(true);
        }

        int newWidth = getWidth();
        int newHeight = getHeight();
        if (width > 0 && height > 0) {
            newWidth = width;
            newHeight = height;
        }

        if (newWidth != AppSettings.screenWidth || newHeight != AppSettings.rowHeight) {
            AppSettings.screenWidth = newWidth;
            AppSettings.rowHeight = newHeight;
            buildBackground();
            if (menu2 != null) {
                menu2.layout(AppSettings.screenWidth, AppSettings.rowHeight);
                updateServices(menu2.mode, true);
            }
        }
    }

    /**
     * Starts the worker thread running run and marks the input start time; keyPressed ignores keys
     * for the first second after this.
     */
    public final synchronized void startThread() {
        // run keeps looping while workerThread is non-null.
        workerThread = new Thread(this);
        lastInputTime = System.currentTimeMillis();
        workerThread.start();
    }

    /**
     * Rebuilds the current view while keeping its saved selection.
     */
    private void refreshMenu() {
        updateServices(menuState, false);
    }

    /**
     * One logic tick, called from run once per 10 ms tick. It reacts to session state first: an
     * ended session exits, a poll of -1 returns to the login form, status 3 or 4 enters state 51,
     * and server requests switch to the SMS or SIM views. It then delivers SMS, payment, search
     * and icon updates, runs any dialog action queued by commandAction, and routes one queued key
     * to the popup text, the popup menu or handleMenuKey.
     */
    private void updateLoop() {
        // alertCount stays above 0 after the first warning, so this automatic warning appears once
        // per run.
        if (noFileAccess && alertCount == 0) {
            showFileAccessWarning();
            updateServices(1, true);
            return;
        }

        if (session != null) {
            if (session.sessionEnded) {
                try {
                    midlet.Command_EXIT();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }

            int status;
            // A poll result of -1 means the connection is gone: the session is stopped and the
            // login form shown.
            if ((status = session.pollStatus()) == -1) {
                session.stopConnection();
                session = null;
                showLoginForm();
                return;
            }
            // The main menu is rebuilt once, on entering state 51 while it is showing, keeping its
            // selection.
            if (status == 3 || status == 4) {
                if (screenState2 != 51 && menu2.mode == 1) {
                    updateServices(1, false);
                }
                screenState2 = 51;
            }
            if (session.fullscreenRequested) {
                setFullScreenMode(true);
                session.fullscreenRequested = false;
            }
            // Each server request switches view only when that view is not already showing, so the
            // rebuild happens once per request.
            if (session.smsRequested && menu2.mode != 16) {
                updateServices(16, false);
            }
            if (session.smsRegRequested && menu2.mode != 18) {
                updateServices(18, false);
            }
            if (session.simConfirmRequested && menu2.mode != 17) {
                updateServices(17, false);
            }

            if (!smsPending) {
                // SMS requests are polled only while no SMS dialog is open; the dialog returns
                // action 6 with the edited text.
                pendingSms = session.pollSmsText();
                if (pendingSms != null) {
                    LinkInfo info = pendingSms;
                    if (info != null) {
                        Vector fields;
                        (fields = new Vector()).addElement(new StringPair("Send SMS", info.text));
                        showFormDialog("Edit message", "to " + info.target, fields, 6);
                    }
                    smsPending = true;
                }
            }
            StatusEntry payment;
            MenuItem item;
            FileItem file;
            // A payment result finds its download row by id; billingMode becomes 2 on success and
            // 1 on failure, and the row is marked changed so it is drawn again.
            if ((payment = session.pollPaymentResult()) != null && (item = menu2.findItem(payment.id)) != null && (file = (FileItem) item.link) != null) {
                if (payment.isActive) {
                    file.billingMode = 2;
                } else {
                    file.billingMode = 1;
                }

                if (!payment.isActive) {
                    addToastText("payment failed");
                }
                item.changed = true;
            }
            try {
                // New search results open the results view straight away, even from another view.
                searchResults = session.getSearchResults();
                if (searchResults != null) {
                    updateServices(15, true);
                }
            } catch (Exception ignored) {
            }

            try {
                Registration reg;
                MenuItem item2;
                // A looked-up user's icon is copied onto the matching group row so the picture
                // appears once it arrives.
                if ((reg = session.getNonFriend()) != null && menu2 != null && (item2 = menu2.findGroupItem(reg.regId)) != null) {
                    item2.image = reg.icon;
                    item2.imageWidth = reg.iconWidth;
                    item2.imageHeight = reg.iconHeight;
                }
            } catch (Exception ignored) {
            }
        }
        // Dialog results: each action reads its field by label and treats null as cancelled.
        if (pendingAction > 0) {
            if (pendingAction == 1) {
                String folderName;
                // A cancelled new-folder dialog returns to the folder list.
                if ((folderName = getDialogField("Enter new folder name")) != null) {
                    MyFolder box = new MyFolder();
                    box.name = folderName;
                    Hashtable selection = new Hashtable();
                    // A new folder starts shared with every accepted friend, and the current user
                    // id is passed to syncUsers with them.
                    fillSelection(selection, 1);
                    box.syncUsers(selection, session.currentUser.regId);
                    if (!session.createShare(box)) {
                        midlet.showAlert("Error", "Folder already exists.", 3);
                    }
                    selectedShare = box;
                    // With linked social accounts a new folder starts with hidden set, which mode
                    // 10 shows as the publish check.
                    if (session != null && session.linkedAccounts > 0) {
                        selectedShare.hidden = true;
                    }
                    updateServices(10, true);
                } else {
                    updateServices(9, true);
                }
            } else {
                String value;
                if (pendingAction == 2) {
                    if ((value = getDialogField("Status message")) != null) {
                        session.setStatus(value);
                        addToastText("status changed");
                    }
                    updateServices(3, true);
                } else if (pendingAction == 7) {
                    if ((value = getDialogField("New name")) != null) {
                        session.setName(value);
                        addToastText("name changed");
                    }
                    updateServices(3, true);
                } else if (pendingAction == 3) {
                    // A cancelled phone dialog shows a warning about premium content instead of
                    // storing a number.
                    if ((value = getDialogField("Phone number")) != null) {
                        if (value != null) {
                            lastPhoneVerify = System.currentTimeMillis();
                        }
                        session.setPhone(value);
                    } else {
                        midlet.showAlert("Warning", "You need to verify your current phone number in order to purchase premium content.", 5);
                    }
                    updateServices(menu2.mode, true);
                } else if (pendingAction == 4) {
                    // The query is kept for the next search dialog; results arrive later through
                    // session.getSearchResults.
                    if ((value = getDialogField("Search for")) != null) {
                        searchQuery = value;
                        session.search(value, searchKind);
                    }
                    updateServices(menu2.mode, false);
                } else if (pendingAction == 5) {
                    // The comment goes to the collection when one is known, otherwise to the feed
                    // entry, with the other id passed as 0.
                    if ((value = getDialogField("Comment")) != null) {
                        if (currentComments != null) {
                            session.addComment(0L, currentComments.id, value);
                        } else if (pendingActivity != null) {
                            session.addComment(pendingActivity.id, 0L, value);
                        }
                    }
                } else if (pendingAction == 6) {
                    // The edited text, a space and the link go to the target; a cancelled dialog
                    // sends nothing. smsPending is cleared either way so the next SMS can be
                    // polled.
                    String value2 = getDialogField("Send SMS");
                    if (pendingSms != null) {
                        pendingSms.text = value2;
                        if (pendingSms.text != null) {
                            String message = pendingSms.text + " " + pendingSms.link;
                            session.sendSms(pendingSms.target, message);
                        }
                    }
                    pendingSms = null;
                    smsPending = false;
                }
            }
            // Resets the dialog state so the next showFormDialog builds a new form.
            pendingAction = 0;
            dialogReturnState = 0;
            if (dialogFields != null) {
                dialogFields.removeAllElements();
            }
            dialogFields = null;
            dialogForm = null;
            int clearAttempts = 0;
            while (++clearAttempts < 10) {
                try {
                    dialogForm.deleteAll();
                    break;
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
        frameCount++;
        int currentKey;
        // Keys are taken one per tick, oldest first; 0 stands for no key.
        if (keyQueue.size() == 0) {
            currentKey = 0;
        } else {
            Integer keyObj = (Integer) keyQueue.firstElement();
            keyQueue.removeElementAt(0);
            currentKey = keyObj.intValue();
        }
        int key = currentKey;
        int gameAction = 0;
        if (key != 0) {
            try {
                gameAction = getGameAction(key);
            } catch (Exception ex) {
            }
        }

        // Within a second of lastKeyTime both codes are zeroed, so the key has no effect.
        int menuCode = AppSettings.mapKeyCode(key);
        if (lastKeyTime > 0L && System.currentTimeMillis() - lastKeyTime < 1000L) {
            menuCode = 0;
            gameAction = 0;
        }

        // Any mapped key closes the image preview and uses up this tick.
        if (previewImage != null && menuCode != 0) {
            previewImage = null;
            System.gc();
            return;
        }

        // An open text popup takes all input: UP and DOWN scroll 16 pixels within 0..scrollMax,
        // the soft keys close or answer it, and other keys are ignored.
        if (popupActive) {
            if (gameAction == UP) {
                scrollOffset -= 16;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                return;
            }
            if (gameAction == DOWN) {
                scrollOffset += 16;
                if (scrollOffset > scrollMax) {
                    scrollOffset = scrollMax;
                }
                return;
            }
            // Accept on the license popup opens the register or login chooser in state 3.
            if (menuCode == AppSettings.MSG_OK_LEFT && screenState2 == 2) {
                showChoiceMenu("Select", "Select", new String[]{"Register (new)", "Login (registered)", "Show EULA"}, 0, 0, 0);
                screenState2 = 3;
                popupActive = false;
                popupText = null;
                scrollOffset = 0;
                scrollMax = 256000;
                return;
            }
            // The right soft key exits from the license popup, returns to the login form from the
            // storage notice, and otherwise closes the popup.
            if (menuCode == AppSettings.MSG_BACK_RIGHT) {
                if (screenState2 == 2) {
                    try {
                        addToastText("exiting...");
                        midlet.Command_EXIT();
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                if (screenState2 == 22) {
                    showLoginForm();
                    popupActive = false;
                    popupText = null;
                    scrollOffset = 0;
                    scrollMax = 256000;
                    return;
                }
                // Closing the permission notice also logs out and may show the access warning,
                // then returns to the main menu.
                if (eulaPending) {
                    eulaPending = false;
                    popupActive = false;
                    popupText = null;
                    scrollOffset = 0;
                    scrollMax = 256000;
                    session.logout();
                    if (showFileAccessWarning()) {
                        updateServices(1, true);
                        return;
                    }
                }
                popupActive = false;
                popupText = null;
                scrollOffset = 0;
                scrollMax = 256000;
                return;
            }
            return;
        }

        int choice = -1;
        // UP and DOWN move in the popup menu and FIRE or either soft key picks; a negative result
        // means nothing was picked yet.
        if (popupMenu != null) {
            if (gameAction == UP) {
                choice = popupMenu.move(1);
            }
            if (gameAction == DOWN) {
                choice = popupMenu.move(2);
            }
            if (gameAction == FIRE || menuCode == AppSettings.MSG_OK_LEFT || menuCode == AppSettings.MSG_BACK_RIGHT) {
                choice = popupMenu.move(3);
            }

            if (choice < 0) {
                return;
            }
            // The popup's anchorX and anchorY replace the key code and game action, and the picked
            // index passes to handleMenuKey as choice.
            menuCode = popupMenu.anchorX;
            gameAction = popupMenu.anchorY;
            // The chooser after the license: 0 keeps register mode, 1 switches to login, 2 opens
            // the license page and exits if the browser cannot start. choice is then set to 0.
            if (screenState2 == 3) {
                if (choice == 0) {
                    popupMenu = null;
                    menuCode = 0;
                    gameAction = 0;
                    showLoginForm();
                } else if (choice == 1) {
                    popupMenu = null;
                    menuCode = 0;
                    gameAction = 0;
                    registerMode = false;
                    showLoginForm();
                } else if (choice == 2) {
                    if (!openBrowser("http://m.sharely.example/legal")) {
                        midlet.showAlert("Error", "Could not launch browser and open page http://m.sharely.example/legal", 15);
                        try {
                            midlet.Command_EXIT();
                        } catch (Exception ignored) {
                            // ignore
                        }
                    }
                    menuCode = 0;
                    gameAction = 0;
                }
                choice = 0;
            } else {
                // Any other popup closes here; its pick still goes to handleMenuKey below.
                popupMenu = null;
            }
        }
        // Until started is set, keys are consumed but not acted on.
        if (started) {
            try {
                handleMenuKey(menuCode, gameAction, choice);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws one frame. The splash state draws the splash and, once its time is up, moves to the
     * license popup, the storage notice or the login form. States 33 and 41 draw an animated text
     * and stop. Otherwise the popup text or the menu is drawn, then the scan status, popup menu,
     * image preview and toast, each over the last.
     */
    private void paintScreen(Graphics g) {
        if (screenState2 == 1) {
            g.setColor(16777215);
        } else {
            g.setColor(backgroundColor);
        }
        g.setClip(0, 0, AppSettings.screenWidth, AppSettings.rowHeight);
        g.fillRect(0, 0, AppSettings.screenWidth, AppSettings.rowHeight);
        try {
            // The splash state skips the background so the splash sits on a plain fill.
            if (backBuffer != null && screenState2 != 1) {
                g.drawImage(backBuffer, 0, 0, 0);
            }
        } catch (Exception ignored) {
            // ignore
        }

        long currentTime = System.currentTimeMillis();
        if (screenState2 == 1) {
            // After the splash: register mode shows the license and permission text with Accept
            // and Exit; storageChecked shows the storage notice; otherwise the login form appears.
            if (currentTime > splashEndTime) {
                if (registerMode) {
                    popupText = "This software is a proprietary application of Sharely Software Ltd's, available at http://sharely.example.\nSharely uses your network connection. Sharely Software Ltd highly recommends using a flat-rate data or Wi-Fi. Costs may be dramatically higher when using Sharely abroad.  Sharely Software shall not be in any way responsible for any such charges of your service provider.\nPlease also note that Sharely utilizes your mobile phone's address book if you want to share or transfer data.\nFurther, you acknowledge that Sharely can be used to send SMS-messages and you will be solely responsible for the cost of such SMS messages charged by your service provider.\nPlease familiarize yourself with the terms of use before proceeding, as they contain limitations of liability of Sharely Software.\nBy continuing with the use of Sharely you acknowledge the above and confirm your acceptance of the terms of use.\nYou can find more detailed information at http://sharely.example/legal\n";
                    popupText = popupText + "The application will need read and write permissions to the filesystem in order to transfer files.\n" + "If you have not set the application specific permission settings, the phone will ask you for access rights for each file on your phone.\n" + "In such case you should deny the rights, exit application, set the permissions and restart the application.\n" + "Click Options or use Application Manager to change settings depending on the phone model.";
                    popupActive = true;
                    screenState2 = 2;
                    return;
                }

                if (storageChecked) {
                    popupText = "You have not given this application rights to read and write files.\nPlease modify application settings and set permissions to read and write user data.\nThis will enable file sharing and downloading.\nInstructions:\n1. Exit Sharely application\n2. Click Options or use Application manager to modify settings\n3. Give Sharely application rights to read and write files";
                    popupActive = true;
                    screenState2 = 22;
                    return;
                }

                showLoginForm();
                return;
            }

            g.setColor(0);
            if (splashImage != null) {
                // Example: a 128 by 38 splash on a 240 by 320 screen is drawn at 56, 141.
                int splashX = (AppSettings.screenWidth - splashImage.getWidth()) / 2;
                int splashY = (AppSettings.rowHeight - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, splashX, splashY, 0);
            }

            return;
        }

        String message;
        int dots;
        if (screenState2 == 33) {
            g.setColor(0);
            g.setFont(boldFont);
            // Shows 0 to 4 dots, one more each second: at 7 seconds animFrame is 7 and two dots
            // show.
            dots = animFrame % 5;
            message = "Connecting";

            for (int i = 0; i < dots; ++i) {
                message = message + ".";
            }

            g.drawString(message, 0, AppSettings.rowHeight / 2, 0);
            return;
        }

        if (screenState2 == 41) {
            g.setColor(0);
            g.setFont(boldFont);
            dots = animFrame % 5;
            message = "Logging in";

            for (int i = 0; i < dots; ++i) {
                message = message + ".";
            }

            g.drawString(message, 0, AppSettings.rowHeight / 2, 0);
            return;
        }

        // The popup text replaces the menu rather than being drawn over it.
        if (popupActive) {
            if (popupText == null) {
                popupActive = false;
            } else {
                paintPopup(g, popupText);
            }
        } else if (started) {
            try {
                menu2.paint(g);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            int[] scanStatus;
            // A negative scanned count marks a scan error and stops this line; otherwise the count
            // blinks, drawn on even seconds only.
            if (session != null && !scanError && (scanStatus = Session.getScanStatus()) != null) {
                if (scanStatus[0] < 0) {
                    scanError = true;
                } else if (animFrame % 2 == 0) {
                    g.setColor(16777215);
                    g.drawString("scanning..." + scanStatus[0], 16, AppSettings.rowHeight - 2 * lineHeight, 0);
                }
            }
        } catch (Exception ignored) {
        }

        // The popup menu is drawn over the menu or popup text so it stays visible.
        if (popupMenu != null) {
            popupMenu.paint(g);
        }

        // The preview blanks the whole screen and is centred, with its origin clamped to 0 when it
        // is larger than the screen.
        if (previewImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, AppSettings.screenWidth, AppSettings.rowHeight);
            int previewX = (AppSettings.screenWidth - previewWidth) / 2;
            if (previewX < 0) {
                previewX = 0;
            }

            int previewY = (AppSettings.rowHeight - previewHeight) / 2;
            if (previewY < 0) {
                previewY = 0;
            }

            g.drawImage(previewImage, previewX, previewY, 0);
        }

        // About every 1.5 seconds the toast is replaced by the next queued one, or cleared when
        // the queue is empty.
        if (currentTime - lastToastTime > 1500L) {
            lastToastTime = currentTime;
            toastText = null;
            if (!toastQueue.isEmpty()) {
                toastText = (String) toastQueue.elementAt(0);
                toastQueue.removeElementAt(0);
                toastWidth = smallFont.stringWidth(toastText);
                toastX = (AppSettings.screenWidth - toastWidth) / 2;
            }
        }

        if (toastText != null) {
            // The toast box is 16 pixels high, starts 16 above mid-height and extends 4 pixels
            // past the text on each side.
            int toastY = AppSettings.rowHeight / 2 - 16;
            g.setClip(toastX - 4, toastY, toastWidth + 8, 16);
            g.setColor(8388608);
            g.fillRect(toastX - 4, toastY, toastWidth + 8, 16);
            g.setColor(16777215);
            g.drawString(toastText, toastX, toastY, 0);
        }
    }

    /**
     * Draws popup text word by word below a 32 pixel top area, with Close, or Accept and Exit in
     * states 2 and 22, above a rule near the bottom. Text starts at y = 36 - scrollOffset, wraps
     * 16 pixels before the right edge and stops once a line passes 32 pixels above the bottom.
     * scrollMax is set only when the whole text has been laid out.
     */
    private void paintPopup(Graphics g, String text) {
        if (g == null) {
            return;
        }
        g.setClip(0, 32, AppSettings.screenWidth, AppSettings.rowHeight);
        g.setColor(1052704);
        g.setFont(smallFont);
        // States 2 and 22 are decisions, so both soft keys are labelled.
        if (screenState2 != 2 && screenState2 != 22) {
            g.drawString("Close", AppSettings.screenWidth - smallFont.stringWidth("Close") - 4, AppSettings.rowHeight - 16, 0);
        } else {
            g.drawString("Accept", 0, AppSettings.rowHeight - 16, 0);
            g.drawString("Exit", AppSettings.screenWidth - smallFont.stringWidth("Exit") - 4, AppSettings.rowHeight - 16, 0);
        }
        g.drawLine(0, AppSettings.rowHeight - 18, AppSettings.screenWidth, AppSettings.rowHeight - 18);
        // scrollOffset shifts every line up, so the same layout serves every scroll position.
        int currentY = 36 - scrollOffset;
        int charIndex = 0;
        int currentX = 8;
        int bottomY = AppSettings.rowHeight - 32;
        int rightMargin = AppSettings.screenWidth - 16;
        char[] chars = text.toCharArray();

        // Word wrap: each chunk runs up to and including the next separator
        while (true) {
            boolean lineBreak = false;
            StringBuffer sb = new StringBuffer();

            // Each chunk runs through the next separator, so punctuation and spaces stay attached
            // to the word before them.
            for (int i = charIndex; i < chars.length; ++i) {
                char c;
                if ((c = chars[i]) == '.' || c == ',' || c == ' ' || c == '?' || c == '!' || c == ';' || c == ':'
                        || c == '\n') {
                    sb.append(c);
                    break;
                }
                sb.append(c);
            }

            String word = sb.length() == 0 ? null : sb.toString();

            // End of text: scrollMax becomes the unscrolled end position plus one screen height.
            // Example: text ending at y 500 with scrollOffset 0 on a 320 pixel screen gives 820.
            if (word == null) {
                scrollMax = currentY + scrollOffset + AppSettings.rowHeight;
                return;
            }

            charIndex += word.length();

            // A chunk holding a newline is drawn with a space in its place and forces a new line
            // after it.
            if (word.indexOf(10) >= 0) {
                (word = word.replace('\n', ' ')).trim();
                lineBreak = true;
                if (word != null && word.length() == 0) {
                    word = null;
                }
            }

            int wordWidth = 0;
            if (word != null) {
                wordWidth = smallFont.stringWidth(word);
            }

            // A word that would cross the right margin starts a new line at x = 8; lines advance
            // by lineHeight + 2.
            if (currentX + wordWidth > rightMargin) {
                currentX = 8;
                currentY += lineHeight + 2;
            }

            // Text below the visible area is not laid out, so scrollMax is set only once the end
            // of the text comes into view.
            if (currentY > bottomY) {
                return;
            }

            // Lines scrolled above the top are laid out but not drawn.
            if (word != null && currentY > 0) {
                g.drawString(word, currentX, currentY, 0);
            }

            currentX += wordWidth;
            if (lineBreak) {
                currentX = 8;
                currentY += lineHeight + 2;
            }
        }
    }

    /**
     * Worker loop, running while workerThread is set. While this canvas is current, each pass
     * turns the time since the last pass into 10 ms ticks; each tick checks the connection and
     * session flags and calls updateLoop. It then paints in the states that show the canvas, or
     * sleeps 500 ms, and sleeps off part of a short frame. While another displayable is current, a
     * playing player is closed and the loop sleeps 500 ms.
     */
    public final void run() {
        try {
            startTime = System.currentTimeMillis();
            lastFrameTime = startTime;

            while (workerThread != null) {
                long currentTime = System.currentTimeMillis();
                // The cast applies to the time difference before the division, giving whole
                // seconds modulo 60.
                animFrame = (int) (currentTime - startTime) / 1000 % 60;

                try {
                    // Auto login fires once when its deadline passes; the deadline is cleared
                    // before submitting.
                    if (autoLoginDeadline > 0L && AppSettings.autoLogin && currentTime > autoLoginDeadline) {
                        autoLoginDeadline = 0L;
                        submitLogin(false);
                    }

                    if (midlet.display.getCurrent() == this) {
                        int deltaTime = (int) (currentTime - lastFrameTime);
                        lastFrameTime = currentTime;
                        // Example: 35 ms since the last pass gives 3 ticks, and the 5 ms left
                        // carry over in accumTime.
                        int ticks = deltaTime / tickMillis;
                        accumTime += deltaTime;

                        for (int i = 0; i < ticks; i++) {
                            try {
                                if (session != null) {
                                    long now = System.currentTimeMillis();
                                    // A session idle for more than 30 seconds counts as lost. Past
                                    // 3 attempts it is disconnected and the login form shown with
                                    // an alert; otherwise a new login is requested and the current
                                    // session disconnected, with progress toasts.
                                    if (session.getIdleSeconds() > 30) {
                                        if (reconnectAttempts > 3) {
                                            reconnectAttempts = 0;
                                            session.disconnect();
                                            errorMessage = "Disconnected from server";
                                            showLoginForm();
                                            midlet.showAlert("Error", "Disconnected.", 0);
                                        } else {
                                            addToastText("Lost connection");
                                            addToastText("reconnecting " + (reconnectAttempts + 1) + "/3");
                                            requestLogin(false);

                                            try {
                                                if (session != null) {
                                                    session.disconnect();
                                                }
                                            } catch (Exception ignored) {
                                                // ignore
                                            }
                                        }
                                    } else {
                                        // Folder listings are polled at most every 250 ms; one
                                        // that matches the shown friend folder replaces its items,
                                        // gives each file the path folder/file and rebuilds mode
                                        // 7.
                                        if (now - lastNetCheck > 250L) {
                                            lastNetCheck = now;
                                            FolderListing listing;
                                            if ((listing = session.pollListing()) != null && selectedFolder != null && selectedFolder.boxName.equals(listing.folderName)) {
                                                selectedFolder.items = listing.items;
                                                if (selectedFolder.items != null) {
                                                    Enumeration files = selectedFolder.items.elements();
                                                    while (files.hasMoreElements()) {
                                                        FileItem file = (FileItem) files.nextElement();
                                                        file.localPath = listing.folderName + "/" + file.fileName;
                                                    }
                                                }

                                                // menuState -1 makes updateServices treat mode 7 as
                                                // newly entered; 7 is already on top of the back
                                                // stack, so nothing is pushed twice.
                                                menuState = -1;
                                                updateServices(7, true);
                                            }
                                        }
                                        // Each change flag is cleared when seen, and its view is
                                        // rebuilt only while that view is showing.
                                        if (session.sharesChanged) {
                                            session.sharesChanged = false;
                                            if (menu2.mode == 4) {
                                                updateServices(4, false);
                                            }
                                            if (session.searchChanged) {
                                                session.searchChanged = false;
                                            }
                                        }
                                        if (session.friendsChanged) {
                                            session.friendsChanged = false;
                                            if (menuState == 5) {
                                                refreshMenu();
                                            }
                                        }
                                        if (session.commentsChanged) {
                                            session.commentsChanged = false;
                                            if (menuState == 19) {
                                                refreshMenu();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }

                            try {
                                updateLoop();
                            } catch (Exception ex) {
                                // Any failure inside a tick returns to the main menu with its
                                // selection reset.
                                updateServices(1, true);
                            }
                        }

                        // Leftover time below one tick stays in accumTime.
                        accumTime -= ticks * tickMillis;
                        // Only the splash, license, chooser, connecting, logging-in and session
                        // states are painted; others sleep half a second per pass.
                        if (screenState2 != 51 && screenState2 != 1 && screenState2 != 2 && screenState2 != 3 && screenState2 != 33 && screenState2 != 41) {
                            Thread.sleep(500L);
                        } else {
                            paintScreen(getGraphics());
                            flushGraphics();
                        }
                        // Example: a 40 ms pass sleeps 20 ms; a pass of 100 ms or more does not
                        // sleep here.
                        if (deltaTime < frameMillis) {
                            Thread.sleep((frameMillis - deltaTime) / 3L);
                        }
                        continue;
                    }
                    // Playback is stopped while another screen, such as a form or alert, is
                    // current.
                    try {
                        if (player != null && player.playing) {
                            player.close();
                            player = null;
                        }
                    } catch (Exception ignored) {
                        // ignore
                    }
                    Thread.sleep(500L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Adds a count row such as "1 comment" or "3 comments", linked to the feed entry or
     * collection; flags 6 marks it so mode 2 opens the comments view from it.
     */
    private static void addCommentRow(Vector items, int commentCount, Object link) {
        String text = null;
        MenuItem commentItem;
        if (commentCount == 1) {
            text = " comment";
        } else {
            text = " comments";
        }

        (commentItem = new MenuItem(Integer.toString(commentCount) + text, null, null)).type = 0;
        commentItem.link = link;
        commentItem.flags = 6;
        commentItem.height = AppSettings.tileHeight;
        items.addElement(commentItem);
    }

    /**
     * Turns feed entries into rows for mode 2, each followed by a comment count row when it has
     * comments. Titles and subtitles depend on the entry type, and a known author supplies the
     * current name and, when no icon id is set, a picture. A null array yields no rows.
     */
    private void buildActivityItems(FeedItem[] feedItems, Vector items) {
        int feedCount = 0;
        if (feedItems != null) {
            feedCount = feedItems.length;
        }

        for (int i = 0; i < feedCount; ++i) {
            FeedItem feedItem = feedItems[i];
            ItemCollection collection = null;

            Registration reg;
            // The author's current name replaces the stored label when the author is known.
            if ((reg = session.findUserById(feedItem.parentId)) != null) {
                feedItem.label = reg.name;
            }

            int commentCount = 0;
            // Entries with lastSeen set take the count from that comment collection; others count
            // their own attachments.
            if (feedItem.lastSeen > 0L) {
                if ((collection = session.findCollection(feedItem.lastSeen)) != null) {
                    commentCount = collection.items.size();
                }
            } else {
                commentCount = feedItem.getAttachmentCount();
            }

            int iconId = feedItem.iconId;
            String title = "" + feedItem.label;
            // A null label joined into a string becomes "null", which is shown as "<no name>".
            if ("null".equals(title)) {
                title = "<no name>";
            }

            String subtitle;
            if (feedItem.type == 7) {
                title = feedItem.label;
                subtitle = "New friend added.";
            } else if (feedItem.type == 6) {
                title = feedItem.ownerName;
                subtitle = "New comments";
            } else if (feedItem.type == 2) {
                subtitle = feedItem.ownerName;
            } else if (feedItem.type == 4) {
                subtitle = feedItem.ownerName;
            } else if (feedItem.type == 5) {
                subtitle = feedItem.ownerName;
            } else if (feedItem.type == 3) {
                subtitle = "New profile image";
            } else if (feedItem.type == 1) {
                subtitle = feedItem.ownerName;
            } else if (feedItem.type == 0) {
                subtitle = feedItem.ownerName;
                // Type 0 entries get a fixed title and icon 11, and reg is cleared so no author
                // picture is used.
                iconId = 11;
                title = "Sharely message";
                reg = null;
            } else {
                title = "unknown";
                subtitle = feedItem.ownerName;
            }

            if ("null".equals(subtitle)) {
                subtitle = "";
            }

            MenuItem menuItem;
            (menuItem = new MenuItem(title, subtitle, null)).type = 9;
            menuItem.flags = 8;
            menuItem.link = feedItem;
            menuItem.anchor = iconId;
            // A thumbnail wins; otherwise the author's icon is used, but only when no icon id is
            // set (anchor below 0).
            if (feedItem.thumbnail != null) {
                menuItem.image = Utils.createImage(feedItem.thumbnail);
            } else if (reg != null && menuItem.anchor < 0 && reg.icon != null) {
                menuItem.image = reg.icon;
            }

            if (menuItem.image != null) {
                menuItem.imageWidth = menuItem.image.getWidth();
                menuItem.imageHeight = menuItem.image.getHeight();
            }

            items.addElement(menuItem);
            // The comment row links to the collection when one was found, so selecting it opens
            // the collection directly.
            if (commentCount > 0) {
                Object link = feedItem;
                if (collection != null) {
                    link = collection;
                }
                addCommentRow(items, commentCount, link);
            }
        }
    }

    /**
     * Rebuilds menu2 for menuMode and makes it current. A mode change is recorded on the back
     * stack first. With resetScroll false the selection saved in menuScrollPositions is restored
     * after the build; with true it is dropped. Each branch fills a Vector starting with a title
     * row at index 0 and sets the soft key labels, minIndex (first selectable row) and
     * selectedIndex.
     */
    private void updateServices(int menuMode, boolean resetScroll) {
        if (menuMode != menuState) {
            pushBackState(menuMode);
        }
        int savedItemIndex = -1;
        // Saved positions come from handleMenuKey, which records the acted-on row for the current
        // mode on each handled key.
        if (!resetScroll) {
            Integer scrollPos;
            if ((scrollPos = (Integer) menuScrollPositions.get(new Integer(menuMode))) != null) {
                savedItemIndex = scrollPos.intValue();
            }
        } else {
            menuScrollPositions.remove(new Integer(menuMode));
        }
        menuState = menuMode;
        menu2.mode = menuMode;
        // Soft key labels are cleared first so each branch sets only the ones it uses.
        menu2.clearSoftKeys();
        // Main menu. Row order matters: Search sits at index 6, which handleMenuKey selects when
        // returning from search results.
        if (menuMode == 1) {
            Vector items = new Vector();
            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", "Main Menu", null)).type = 6;
            items.addElement(titleItem);

            MenuItem nowItem;
            (nowItem = new MenuItem("Now!", null, null)).type = 9;
            nowItem.anchor = 18;
            nowItem.link = "news";
            nowItem.flags = 4;
            items.addElement(nowItem);

            MenuItem profileItem;
            (profileItem = new MenuItem("Profile", null, null)).type = 9;
            profileItem.anchor = 10;
            profileItem.link = "profile";
            profileItem.flags = 3;
            items.addElement(profileItem);

            MenuItem friendsItem;
            (friendsItem = new MenuItem("Friends", null, null)).type = 9;
            friendsItem.anchor = 12;
            friendsItem.link = "friends";
            friendsItem.flags = 1;
            items.addElement(friendsItem);

            MenuItem sharesItem;
            (sharesItem = new MenuItem("My Folders", "start sharing", null)).type = 9;
            sharesItem.anchor = 13;
            sharesItem.link = "shares";
            // Example: 1 share gives "1 shared folder", 3 give "3 shared folders", none leaves no
            // hint.
            int count = 0;
            if (session != null) {
                count = session.shareCount();
            }

            if (count > 0) {
                sharesItem.hint = Integer.toString(count) + " shared folder";
                if (count > 1) {
                    sharesItem.hint = sharesItem.hint + "s";
                }
            }

            // Missing file access replaces the count with "(disabled)".
            if (noFileAccess) {
                sharesItem.hint = "(disabled)";
            }
            items.addElement(sharesItem);

            MenuItem downloadsItem;
            (downloadsItem = new MenuItem("Downloads", "", null)).type = 9;
            downloadsItem.anchor = 14;
            downloadsItem.link = "downloads";
            downloadsItem.flags = 2;
            items.addElement(downloadsItem);

            MenuItem searchItem;
            (searchItem = new MenuItem("Search", "", null)).type = 9;
            searchItem.anchor = 7;
            searchItem.link = "search";
            items.addElement(searchItem);

            MenuItem socialItem;
            (socialItem = new MenuItem("Social medias", "", null)).type = 9;
            socialItem.anchor = 12;
            socialItem.flags = 11;
            socialItem.link = "socials";
            items.addElement(socialItem);

            // The terminate row appears only with a session and an active subscription, after the
            // social row, so Search keeps index 6.
            if (session != null && Session.hasSubscription) {
                MenuItem unsubItem;
                (unsubItem = new MenuItem("Terminate subscription", "", null)).type = 9;
                unsubItem.anchor = 12;
                unsubItem.link = "term_subscr";
                items.addElement(unsubItem);
            }

            MenuItem settingsItem;
            (settingsItem = new MenuItem("Settings", "", null)).type = 9;
            settingsItem.anchor = 8;
            settingsItem.link = "settings";
            items.addElement(settingsItem);

            menu2.rightSoftKeyLabel = "Exit";
            menu2.centerSoftKeyLabel = "Open";
            menu2.leftSoftKeyLabel = "Help";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 21) {
            Vector items = new Vector();
            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", "Phone book", null)).type = 6;
            items.addElement(titleItem);

            Contact[] contacts = session.getContacts();
            int contactCount = 0;
            if (contacts != null) {
                contactCount = contacts.length;
            }
            if (contactCount > 0) {
                for (int i = 0; i < contactCount; i++) {
                    Contact contact = contacts[i];
                    MenuItem contactItem;
                    (contactItem = new MenuItem(contact.name, contact.phone, null)).type = 17;
                    contactItem.link = contact;
                    items.addElement(contactItem);
                }
            } else {
                MenuItem emptyItem;
                (emptyItem = new MenuItem("<empty>", "", null)).link = null;
                items.addElement(emptyItem);
            }

            menu2.rightSoftKeyLabel = "Back";
            menu2.centerSoftKeyLabel = "";
            menu2.leftSoftKeyLabel = "Send";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 20) {
            Vector items = new Vector();
            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", "Social media", null)).type = 6;
            items.addElement(titleItem);

            Vector socialLinks = null;
            if (session != null) {
                socialLinks = session.socialLinks;
            }

            if (socialLinks != null) {
                Enumeration linkEnum = socialLinks.elements();
                while (linkEnum.hasMoreElements()) {
                    ListItem linkInfo = (ListItem) linkEnum.nextElement();
                    String prefix;
                    if (linkInfo.selected) {
                        prefix = "[linked] ";
                    } else {
                        prefix = "";
                    }

                    MenuItem linkItem;
                    (linkItem = new MenuItem(prefix + linkInfo.title, linkInfo.description, linkInfo.icon)).link = linkInfo;
                    items.addElement(linkItem);
                }
            }
            menu2.rightSoftKeyLabel = "Main Menu";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 15) {
            Vector items = new Vector();
            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", "Search results:" + searchQuery, null)).type = 6;
            items.addElement(titleItem);

            BinaryBuffer dataStream = searchResults;
            int resultCount = 0;
            // Without new results the cached buffer is read again from its start.
            if (dataStream == null) {
                dataStream = cachedSearchResults;
            }
            if (dataStream != null) {
                dataStream.reset();
                resultCount = dataStream.readInt();
                dataStream.readByte();
                cachedSearchResults = dataStream;
            }
            if (resultCount == 0) {
                MenuItem noResultsItem;
                (noResultsItem = new MenuItem("<no matches>", "", null)).link = null;
                items.addElement(noResultsItem);
            }

            for (int i = 0; i < resultCount; ++i) {
                ShareInfo result = new ShareInfo(dataStream);
                System.out.println(result);
                MenuItem resultItem = new MenuItem(null);
                // User results: result.size serves as the user id for lookup and invites; unknown
                // users get a thumbnail download when detail is present.
                if (result.type == 1) {
                    resultItem.anchor = 10;
                    resultItem.type = 1;
                    resultItem.label = result.name;
                    resultItem.hint = result.extra;
                    resultItem.link = session.findUserById(result.size);
                    resultItem.id = result.size;
                    if (resultItem.link == null && result.detail != null) {
                        session.downloadThumb(result.size, AppSettings.iconSize, AppSettings.iconSize, result.detail);
                    }
                    items.addElement(resultItem);
                } else if (result.type == 4) {
                    FileItem file = result.file;
                    resultItem.label = result.file.fileName;
                    resultItem.anchor = 4;
                    resultItem.type = 5;
                    if (file.fileType == 1) {
                        resultItem.anchor = 5;
                    }

                    if (file.fileType == 3) {
                        resultItem.anchor = 6;
                    }

                    if (file.fileType == 5) {
                        resultItem.anchor = 11;
                    }

                    resultItem.link = file;
                    resultItem.id = file.itemId;
                    if (file.isThumb) {
                        session.bindThumbnail(file.runId, file.url, "virtual", file.itemId, resultItem);
                    }
                    items.addElement(resultItem);
                }
            }
            menu2.rightSoftKeyLabel = "Back";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 2) {
            Vector items = new Vector();
            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", "Now!", null)).type = 6;
            items.addElement(titleItem);

            buildActivityItems(session.getFeedItems(), items);
            menu2.leftSoftKeyLabel = "Comment";
            menu2.centerSoftKeyLabel = "Open";
            menu2.rightSoftKeyLabel = "Main Menu";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 19) {
            Vector items = new Vector();
            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", "Comments", null)).type = 6;
            items.addElement(titleItem);

            ItemInfo[] commentInfos = null;
            // A feed entry whose collection is now cached switches to that collection, named after
            // the entry's owner.
            if (pendingActivity != null && pendingActivity.lastSeen > 0L) {
                currentComments = session.findCollection(pendingActivity.lastSeen);
                if (currentComments != null) {
                    currentComments.name = pendingActivity.ownerName;
                    pendingActivity = null;
                }
            }
            if (pendingActivity != null) {
                MenuItem activityItem;
                (activityItem = new MenuItem(pendingActivity.label, pendingActivity.ownerName + " [" + pendingActivity.getTypeName() + "]", null)).anchor = pendingActivity.iconId;
                activityItem.visible = false;
                activityItem.loaded = false;
                items.addElement(activityItem);

                commentInfos = pendingActivity.attachments;
            } else if (currentComments != null) {
                Registration reg = session.findUserById(currentComments.sequence);
                String desc = "";
                if (reg != null) {
                    desc = "shared by " + reg.name;
                }
                MenuItem collectionItem;
                (collectionItem = new MenuItem(currentComments.name, desc, null)).anchor = 9;
                collectionItem.visible = false;
                collectionItem.loaded = false;
                items.addElement(collectionItem);

                commentInfos = currentComments.toArray();
            }
            int commentCount = 0;
            if (commentInfos != null) {
                commentCount = commentInfos.length;
            }

            for (int i = 0; i < commentCount; i++) {
                ItemInfo commentInfo;
                Registration reg;
                // A comment without an author name is looked up with endTime as user id.
                if ((commentInfo = commentInfos[i]).description == null && (reg = session.findUserById(commentInfo.endTime)) != null) {
                    commentInfo.description = reg.name;
                }

                String contactName;
                if (commentInfo.description != null) {
                    contactName = commentInfo.description;
                } else {
                    contactName = "unknown";
                }

                String commentText;
                // Comments with empty or null text get no row.
                if ((commentText = commentInfo.title) != null && commentText.length() == 0) {
                    commentText = null;
                }

                if (commentText != null) {
                    MenuItem commentItem;
                    (commentItem = new MenuItem(contactName, commentText, null)).type = 16;
                    commentItem.link = commentInfo;
                    commentItem.visible = true;
                    items.addElement(commentItem);
                }
            }

            // The add-comment row is always last; selecting it acts like the left soft key.
            MenuItem addItem;
            (addItem = new MenuItem("Add comment", null, null)).type = 0;
            addItem.visible = true;
            addItem.loaded = false;
            addItem.link = "addcomment";
            items.addElement(addItem);

            menu2.leftSoftKeyLabel = "Comment";
            menu2.centerSoftKeyLabel = "Open";
            menu2.rightSoftKeyLabel = "Back";
            menu2.minIndex = 2;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 3) {
            Vector items = new Vector();
            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", "My Profile", null)).type = 6;
            items.addElement(titleItem);

            if (session.currentUser != null) {
                String userName = "<empty>";
                String userMsg = "<empty>";
                if (session.currentUser.name != null) {
                    userName = session.currentUser.name;
                }

                if (session.currentUser.msg != null) {
                    userMsg = session.currentUser.msg;
                }

                MenuItem currentUserItem;
                (currentUserItem = new MenuItem(userName, userMsg, null)).type = 1;
                currentUserItem.link = session.currentUser;
                items.addElement(currentUserItem);
            }

            MenuItem updateStatusItem;
            (updateStatusItem = new MenuItem("Update status", null, null)).type = 0;
            updateStatusItem.anchor = 18;
            updateStatusItem.link = "updatestatus";
            items.addElement(updateStatusItem);

            MenuItem changeNameItem;
            (changeNameItem = new MenuItem("Change displayed name", null, null)).type = 0;
            changeNameItem.anchor = 10;
            changeNameItem.link = "changename";
            items.addElement(changeNameItem);

            MenuItem profilePicItem;
            (profilePicItem = new MenuItem("Profile picture", null, null)).type = 0;
            profilePicItem.anchor = 6;
            profilePicItem.link = "updatepicture";
            items.addElement(profilePicItem);

            menu2.rightSoftKeyLabel = "Main Menu";
            menu2.centerSoftKeyLabel = "Select";
            menu2.minIndex = 2;
            menu2.selectedIndex = 2;
            // Friends list with ads mixed in, then any pending social link invitations.
            menu2.setItems(items);
        } else if (menuMode == 4) {
            Vector items = new Vector();
            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", "Friends", null)).type = 6;
            items.addElement(titleItem);

            MenuItem addFriendsItem;
            (addFriendsItem = new MenuItem("Add friends", "search for friends", null)).type = 1;
            addFriendsItem.link = "add_friends";
            addFriendsItem.image = null;
            addFriendsItem.labelColor = 8388608;
            addFriendsItem.hintColor = 6291456;
            addFriendsItem.anchor = 15;
            items.addElement(addFriendsItem);

            int friendCount = 0;
            boolean adsWrapped = false;
            Registration[] friends = session.getFriends();
            int length = friends.length;
            for (int i = 0; i < length; i++) {
                Registration friend;
                // The current user is left out of the list.
                if ((friend = friends[i]) != session.currentUser) {
                    friend.entryCount();
                    boolean pendingOrInvite = false;
                    String infoText = "";
                    // States 4 and 5 are prefixed as a pending invitation or a friend request and
                    // drawn in highlight colors.
                    if (friend.state == 4) {
                        infoText = "(pending inv) ";
                        pendingOrInvite = true;
                    } else if (friend.state == 5) {
                        infoText = "(friend request) ";
                        pendingOrInvite = true;
                    }

                    if (friend.name != null) {
                        infoText = infoText + friend.name;
                    }

                    MenuItem friendItem;
                    (friendItem = new MenuItem(infoText, friend.msg, null)).type = 1;
                    if (pendingOrInvite) {
                        friendItem.labelColor = 8388608;
                        friendItem.hintColor = 16760832;
                    }

                    friendItem.link = friend;
                    items.addElement(friendItem);
                    friendCount++;
                }

                // An ad is inserted after every third friend until the carousel wraps around
                ContentInfo[] ads;
                // Example with 3 ads and carouselIndex 0: the first insert shows ads[1], the next
                // ads[2], the next wraps to ads[0] and no more ads follow in this build.
                if ((friendCount % 3 == 0 || i == length - 1) && !adsWrapped && (ads = session.getAds()) != null) {
                    if (carouselIndex >= ads.length - 1) {
                        carouselIndex = 0;
                        adsWrapped = true;
                    } else {
                        ++carouselIndex;
                    }

                    ContentInfo adInfo = ads[carouselIndex];
                    MenuItem adItem;
                    (adItem = new MenuItem(adInfo.title, null, adInfo.image)).type = 15;
                    adItem.height = AppSettings.tileHeight;
                    // Ads with an image use the image row type at icon height; text ads use tile
                    // height.
                    if (adInfo.image != null) {
                        adItem.type = 14;
                        adItem.height = AppSettings.iconSize;
                    }

                    adItem.link = adInfo;
                    adItem.labelColor = 1052688;
                    items.addElement(adItem);
                }
            }

            // Pending social invitations show the network name, with the profile name and image
            // when known.
            if (session.hasPendingLinks) {
                SocialInvite[] pendingLinks = session.pendingLinks;
                int pendingLinksLength = 0;
                if (pendingLinks != null) {
                    pendingLinksLength = pendingLinks.length;
                }

                if (pendingLinksLength > 0) {
                    for (int idx = 0; idx < pendingLinksLength; idx++) {
                        SocialInvite link = pendingLinks[idx];
                        String linkName;
                        if (link.profile != null) {
                            linkName = link.profile.name;
                        } else {
                            linkName = "(?)";
                        }

                        MenuItem linkItem;
                        (linkItem = new MenuItem(pendingLinks[idx].socialName, linkName, null)).type = 1;
                        if (link.profile != null) {
                            linkItem.image = link.profile.image;
                        }

                        linkItem.link = pendingLinks[idx];
                        items.addElement(linkItem);
                    }
                }
            }

            menu2.rightSoftKeyLabel = "Main Menu";
            menu2.centerSoftKeyLabel = "Open";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 5) {
            Vector items = new Vector();
            String friendName = "";
            if (selectedFriend != null) {
                friendName = selectedFriend.name;
            }

            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", "Friends > " + friendName, null)).type = 6;
            items.addElement(titleItem);

            if (selectedFriend != null) {
                MenuItem friendItem;
                (friendItem = new MenuItem(selectedFriend.name, selectedFriend.msg, null)).type = 1;
                friendItem.link = selectedFriend;
                items.addElement(friendItem);

                int folderCount = 0;
                BoxInfo[] folders;
                if ((folders = selectedFriend.getShares()) != null) {
                    folderCount = folders.length;

                    for (int i = 0; i < folderCount; i++) {
                        int seconds = selectedFriend.getRemainingSeconds(folders[i].srcRuntime);
                        String info;
                        // Example: itemCount 0 gives "(empty)", -1 gives "", 1 gives "1 file", 4
                        // gives "4 files".
                        if (folders[i].itemCount == 0) {
                            info = "(empty)";
                        } else if (folders[i].itemCount < 0) {
                            info = "";
                        } else if (folders[i].itemCount == 1) {
                            info = "1 file";
                        } else {
                            info = Integer.toString(folders[i].itemCount) + " files";
                        }

                        // Negative seconds mean offline; positive ones show the power-save wait.
                        if (seconds < 0) {
                            info = info + " <offline>";
                        } else if (seconds > 0) {
                            info = info + " <powersave " + seconds + " secs.";
                        }

                        MenuItem folderItem;
                        (folderItem = new MenuItem(folders[i].boxName, info, null)).type = 4;
                        folderItem.anchor = 9;
                        folderItem.link = folders[i];
                        items.addElement(folderItem);
                    }
                }

                if (folderCount == 0) {
                    MenuItem emptyItem;
                    (emptyItem = new MenuItem("No shared folders.", "", null)).loaded = false;
                    emptyItem.visible = false;
                    items.addElement(emptyItem);
                }

                MenuItem deleteItem;
                (deleteItem = new MenuItem("Delete friend", "", null)).type = 8;
                deleteItem.link = "delfriend";
                deleteItem.flags = 9;
                items.addElement(deleteItem);
            }

            menu2.rightSoftKeyLabel = "Friends";
            menu2.centerSoftKeyLabel = "Open";
            menu2.minIndex = 2;
            menu2.selectedIndex = 2;
            menu2.setItems(items);
        } else if (menuMode == 7) {
            Vector items = new Vector();
            String path = "Friends > ";
            if (selectedFriend != null) {
                path = path + selectedFriend.name;
            }
            if (selectedFolder != null) {
                path = path + " > " + selectedFolder.boxName;
            }

            MenuItem titleItem;
            (titleItem = new MenuItem("Sharely", path, null)).type = 6;
            items.addElement(titleItem);

            if (selectedFolder != null) {
                String info = "";
                if (selectedFolder.itemCount == 1) {
                    info = "1 item";
                } else if (selectedFolder.itemCount > 1) {
                    info = Integer.toString(selectedFolder.itemCount) + " items";
                }

                MenuItem folderItem;
                (folderItem = new MenuItem(selectedFolder.boxName, info, null)).type = 104;
                folderItem.anchor = 9;
                folderItem.link = null;
                items.addElement(folderItem);

                int commentCount = 0;
                ItemCollection col;
                if ((col = session.findCollection(selectedFolder.boxId)) != null) {
                    commentCount = col.items.size();
                }

                // The comment row is added even with 0 comments and a null collection.
                addCommentRow(items, commentCount, col);

                Vector list;
                if ((list = selectedFolder.items) != null) {
                    Enumeration fileEnum = list.elements();
                    while (fileEnum.hasMoreElements()) {
                        FileItem file = (FileItem) fileEnum.nextElement();
                        String fileLabel;
                        // Files not shown in the list keep a row with an "<off>" prefix but get no
                        // thumbnail.
                        if (file.showInList) {
                            fileLabel = file.fileName;
                        } else {
                            fileLabel = "<off>" + file.fileName;
                        }

                        MenuItem fileItem;
                        (fileItem = new MenuItem(fileLabel, "", null)).type = 5;
                        fileItem.hint = null;
                        fileItem.link = file;
                        fileItem.id = file.itemId;
                        fileItem.anchor = 4;
                        if (file.fileType == 1) {
                            fileItem.anchor = 5;
                        }

                        if (file.fileType == 3) {
                            fileItem.anchor = 6;
                        }

                        if (file.fileType == 5) {
                            fileItem.anchor = 11;
                        }

                        if (file.isThumb && file.showInList) {
                            session.bindThumbnail(selectedFolder.srcRuntime, file.localPath, selectedFolder.shareKey, file.itemId, fileItem);
                        }

                        items.addElement(fileItem);
                    }
                } else {
                    MenuItem queryItem;
                    (queryItem = new MenuItem("Querying file list", "(updating)", null)).type = 9;
                    queryItem.link = null;
                    queryItem.visible = false;
                    queryItem.loaded = false;
                    items.addElement(queryItem);
                }
            }

            menu2.rightSoftKeyLabel = "Back";
            menu2.centerSoftKeyLabel = "Download";
            menu2.minIndex = 2;
            menu2.selectedIndex = 2;
            menu2.setItems(items);
        } else if (menuMode == 9) {
            Vector items = new Vector();
            MenuItem folderItem;
            (folderItem = new MenuItem("Sharely", "My Folders", null)).type = 6;
            items.addElement(folderItem);

            (folderItem = new MenuItem("Add folder", null, null)).anchor = 2;
            folderItem.link = "addfolder";
            items.addElement(folderItem);

            MyFolder[] shares = session.getShares();
            if (shares != null) {
                for (int i = 0; i < shares.length; i++) {
                    int[] stats = shares[i].countItems();
                    // Example: stats[0] = 3 and stats[2] = 1 give "3 files shared with 1 friend".
                    String info = formatFileCount(stats) + " shared with " + stats[2] + " friend";
                    if (stats[2] > 1) {
                        info = info + "s";
                    }

                    (folderItem = new MenuItem(shares[i].name, info, null)).flags = 7;
                    folderItem.anchor = 1;
                    folderItem.link = shares[i];
                    items.addElement(folderItem);
                }
            }

            menu2.rightSoftKeyLabel = "Main Menu";
            menu2.centerSoftKeyLabel = "Select";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 10) {
            Vector items = new Vector();
            MenuItem selectedItem;
            (selectedItem = new MenuItem("Sharely", "My Folders > " + selectedShare.name, null)).type = 6;
            items.addElement(selectedItem);

            int[] stats = selectedShare.countItems();
            (selectedItem = new MenuItem("Add files", formatFileCount(stats) + " shared", null)).anchor = 2;
            items.addElement(selectedItem);

            String sharedWith = Integer.toString(stats[2]) + " friend";
            if (stats[2] > 1) {
                sharedWith = sharedWith + "s";
            }

            // All friends wins over only me when describing who the folder is shared with.
            if (selectedShare.isPublic) {
                sharedWith = "all friends";
            } else if (selectedShare.toMe) {
                sharedWith = " only me";
            }
            (selectedItem = new MenuItem("Shared with", sharedWith, null)).anchor = 1;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("Publish to social medias", "facebook etc.", null)).flags = 12;
            selectedItem.visible = true;
            selectedItem.loaded = true;
            selectedItem.checked = selectedShare.hidden;
            selectedItem.link = selectedShare;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("Share via SMS", "send a text message", null)).anchor = 1;
            items.addElement(selectedItem);

            // Calls loadItems with 25 as the other comment views do, then counts what the cache
            // already holds.
            session.loadItems(selectedShare.id, 25);
            ItemCollection col = session.findCollection(selectedShare.id);
            ItemInfo[] comments = null;
            if (col != null) {
                comments = col.toArray();
            }
            int commentCount = 0;
            if (comments != null) {
                commentCount = comments.length;
            }
            addCommentRow(items, commentCount, col);

            menu2.rightSoftKeyLabel = "Complete";
            menu2.centerSoftKeyLabel = "Select";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 13) {
            Vector items = new Vector();
            MenuItem selectedItem;
            (selectedItem = new MenuItem("Sharely", "Confirm purchase", null)).type = 6;
            items.addElement(selectedItem);

            // Example: price 1.5 and priceText " units" give "1.5 units".
            String priceInfo = Float.toString(pendingPurchaseFile.price);
            if (pendingPurchaseFile.priceText != null) {
                priceInfo = priceInfo + pendingPurchaseFile.priceText;
            }

            (selectedItem = new MenuItem(pendingPurchaseFile.fileName, priceInfo, null)).type = 0;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("Accept", "", null)).link = "accept";
            selectedItem.type = 9;
            selectedItem.height = AppSettings.tileHeight;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("Cancel", "", null)).link = "cancel";
            selectedItem.type = 9;
            selectedItem.height = AppSettings.tileHeight;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("Show terms & conditions", "", null)).link = "cond";
            selectedItem.type = 9;
            selectedItem.height = AppSettings.tileHeight;
            items.addElement(selectedItem);

            menu2.minIndex = 2;
            menu2.centerSoftKeyLabel = "Select";
            menu2.selectedIndex = 2;
            menu2.setItems(items);
        } else if (menuMode == 16) {
            Vector items = new Vector();
            MenuItem selectedItem;
            (selectedItem = new MenuItem("Sharely", session.smsPaymentText, null)).type = 9;
            selectedItem.anchor = 8;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("What is this?", "show help", null)).link = "sub_pay_help";
            selectedItem.type = 9;
            items.addElement(selectedItem);

            int itemCount = 0;
            if (session.smsOptions != null) {
                itemCount = session.smsOptions.length;
            }

            for (int i = 0; i < itemCount; i++) {
                LinkInfo option = session.smsOptions[i];
                // Each option text splits on ';' into label and hint, so "A;B" gives label A and
                // hint B.
                String[] parts = Utils.split(option.text, ';');
                (selectedItem = new MenuItem(parts[0], parts[1], null)).link = option;
                selectedItem.type = 9;
                items.addElement(selectedItem);
            }

            (selectedItem = new MenuItem("Exit application", "", null)).link = "exit";
            selectedItem.type = 9;
            items.addElement(selectedItem);

            menu2.minIndex = 1;
            menu2.centerSoftKeyLabel = "Select";
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 18) {
            Vector items = new Vector();
            MenuItem selectedItem;
            (selectedItem = new MenuItem("Sharely", session.regHelpText, null)).type = 9;
            selectedItem.anchor = 8;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("What is this?", "show help", null)).link = "sms_reg_help";
            selectedItem.type = 9;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("Yes, send SMS", "(Validate account)", null)).link = "yes";
            selectedItem.type = 9;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("No, Exit application.", "(Don't validate account)", null)).link = "no";
            selectedItem.type = 9;
            items.addElement(selectedItem);

            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.centerSoftKeyLabel = "Select";
            menu2.setItems(items);
        } else if (menuMode == 17) {
            Vector items = new Vector();
            MenuItem selectedItem;
            (selectedItem = new MenuItem("Sharely", session.simConfirmText, null)).type = 9;
            selectedItem.anchor = 8;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("What is this?", "show help", null)).link = "conf_sim_help";
            selectedItem.type = 9;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("Yes", "change subscription to this device", null)).link = "yes";
            selectedItem.type = 9;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("No, Exit application.", "don't change subscription", null)).link = "no";
            selectedItem.type = 9;
            items.addElement(selectedItem);

            menu2.minIndex = 1;
            menu2.centerSoftKeyLabel = "Select";
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 12) {
            Vector items = new Vector();
            MenuItem selectedItem;
            String sharedWith = "selected friends";

            if (selectedShare.isPublic) {
                sharedWith = "all friends";
            } else if (selectedShare.toMe) {
                sharedWith = "me";
            }
            String path = "My Folders > ";
            if (selectedShare != null) {
                path = path + selectedShare.name;
            }
            String infoText = path + " > Share with";

            (selectedItem = new MenuItem("Sharely", infoText, null)).anchor = 2;
            selectedItem.type = 6;
            items.addElement(selectedItem);

            (selectedItem = new MenuItem("Shared with " + sharedWith, "<CLICK TO CHANGE SETTING>", null)).anchor = 1;
            selectedItem.link = "sharetoggle";
            selectedItem.flags = 10;
            items.addElement(selectedItem);

            Registration[] friends = session.getFriends();
            for (int k = 0; k < friends.length; k++) {
                Registration friend;
                if ((friend = friends[k]).state == 6) {
                    (selectedItem = new MenuItem(friend.name, null, null)).type = 12;
                    selectedItem.link = friend;
                    selectedItem.anchor = -1;
                    selectedItem.height = AppSettings.tileHeight;
                    selectedItem.loaded = true;
                    // The current user's row is checked, flagged not visible and labelled
                    // "(myself)".
                    if (friend == session.currentUser) {
                        selectedItem.loaded = true;
                        selectedItem.checked = true;
                        selectedItem.visible = false;
                        selectedItem.label = friend.name + " (myself)";
                    }
                    items.addElement(selectedItem);
                    if (friendCache.containsKey(friend.uid)) {
                        selectedItem.checked = true;
                    }
                }
            }

            menu2.rightSoftKeyLabel = "Accept";
            menu2.centerSoftKeyLabel = "Select";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 11) {
            Vector items = new Vector();
            String dirPath = null;
            logError("MENU_INIT_FILEBROWSER; photo=" + photoMode + ", folder=" + folderMode + ", dir=" + currentDir, (Exception) null);
            String header = "Add files";
            if (photoMode) {
                header = "Select image";
            }

            if (folderMode) {
                header = "Select folder";
            }

            String headText;
            if (currentDir != null) {
                headText = dirPath = currentDir.localPath;
            } else {
                header = "Sharely";
                if (!photoMode) {
                    String contextName = "My Folders > ";
                    if (selectedShare != null) {
                        contextName = contextName + selectedShare.name;
                    }
                    headText = contextName + " > Add files";
                } else {
                    headText = "Profile > Select photo";
                }
            }

            // A preloaded scan supplies its own header in place of the mode-based one.
            if (preloadedFiles != null) {
                header = preloadHeader;
                logError("Using PRELIST of " + preloadedFiles.length + " files; HEADER=" + header, (Exception) null);
            }

            MenuItem detailItem;
            (detailItem = new MenuItem(header, headText, null)).anchor = 2;
            detailItem.type = 6;
            items.addElement(detailItem);

            int shownCount = 0;
            FileItem[] fileList = null;
            if (preloadedFiles != null) {
                fileList = preloadedFiles;
            } else if (Session.fileManager != null) {
                fileList = Session.fileManager.listFiles(dirPath, true, true);
            }
            String listing = "";

            if (fileList != null) {
                int length = fileList.length;
                logError("filebrowser; showing " + length + " items.", (Exception) null);
                int index = 0;
                try {
                    for (index = 0; index < length; index++) {
                        FileItem currentItem;
                        // Null entries and entries without a name are skipped.
                        if ((currentItem = fileList[index]) != null && currentItem.fileName != null) {
                            String size;
                            // A null size string marks a folder.
                            if ((size = Utils.formatSize(fileList[index].size)) == null) {
                                size = "(folder)";
                            }

                            listing = listing + fileList[index].fileName + "\n";
                            MenuItem fileItem;
                            (fileItem = new MenuItem(fileList[index].fileName, size, null)).type = 10;
                            fileItem.link = fileList[index];
                            fileItem.anchor = 4;
                            fileItem.loaded = true;
                            // Directories, and every row in photo or folder mode, are flagged
                            // selected.
                            if (fileList[index].isDir || photoMode || folderMode) {
                                fileItem.selected = true;
                            }

                            if (fileItem.image != null) {
                                fileItem.anchor = -1;
                            }

                            if (fileList[index].isDir) {
                                fileItem.anchor = 9;
                            }

                            // Folder mode drops file rows so only directories can be picked.
                            if (folderMode && !fileList[index].isDir) {
                                fileItem = null;
                            }
                            if (fileItem != null) {
                                items.addElement(fileItem);
                                ++shownCount;
                            }

                            // Rows whose path is in selectedFileKeys start checked, so earlier
                            // picks survive changing directory.
                            if (fileItem != null && selectedFileKeys.containsKey(fileList[index].localPath)) {
                                fileItem.checked = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    logError("filebrowser_error;i=" + index, (Exception) null);
                }
            }

            // An empty listing shows a placeholder row so the menu is never empty.
            if (shownCount == 0) {
                (detailItem = new MenuItem("Empty folder", "<no files>", null)).type = 0;
                detailItem.visible = false;
                detailItem.loaded = false;
                detailItem.anchor = 17;
                items.addElement(detailItem);
            }

            // Photo and folder mode pick with the left soft key and cancel with the right; file
            // adding toggles with select and accepts with the right.
            if (photoMode) {
                menu2.leftSoftKeyLabel = "Select";
                menu2.centerSoftKeyLabel = "Open";
                menu2.rightSoftKeyLabel = "Cancel";
            } else if (folderMode) {
                menu2.leftSoftKeyLabel = "Select";
                menu2.centerSoftKeyLabel = "Open";
                menu2.rightSoftKeyLabel = "Cancel";
            } else {
                menu2.leftSoftKeyLabel = null;
                menu2.centerSoftKeyLabel = "Select";
                menu2.rightSoftKeyLabel = "Accept";
            }

            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 8) {
            Vector items = new Vector();
            MenuItem detailItem;
            (detailItem = new MenuItem("Settings")).type = 6;
            items.addElement(detailItem);

            (detailItem = new MenuItem("Save images to", AppSettings.photosDir, null)).link = "photos";
            detailItem.anchor = 7;
            items.addElement(detailItem);

            (detailItem = new MenuItem("Save music to", AppSettings.musicDir, null)).link = "music";
            detailItem.anchor = 5;
            items.addElement(detailItem);

            (detailItem = new MenuItem("Save videos to", AppSettings.videosDir, null)).link = "videos";
            detailItem.anchor = 6;
            items.addElement(detailItem);

            (detailItem = new MenuItem("Memcard directory", AppSettings.memoryCardDir, null)).anchor = 1;
            detailItem.link = "memcard";
            items.addElement(detailItem);

            String loginText;
            if (AppSettings.autoLogin) {
                loginText = "yes";
            } else {
                loginText = "no";
            }

            (detailItem = new MenuItem("Login automatically", loginText, null)).anchor = 8;
            detailItem.link = "autologin";
            items.addElement(detailItem);

            menu2.rightSoftKeyLabel = "Main Menu";
            menu2.centerSoftKeyLabel = "Change";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        } else if (menuMode == 14) {
            Vector items = new Vector();
            MenuItem detailItem;
            (detailItem = new MenuItem("Downloads")).type = 6;
            items.addElement(detailItem);

            int transferCount = 0;
            ObjRequest[] transfers = session.getDownloads();

            if (transfers != null) {
                transferCount = transfers.length;
                for (int i = 0; i < transferCount; i++) {
                    int percent;
                    if ((percent = transfers[i].getPercent()) >= 0) {
                        String desc = Integer.toString(percent) + "->" + transfers[i].finalPath;
                        (detailItem = new MenuItem(transfers[i].request, desc, null)).type = 13;
                        detailItem.link = transfers[i];
                        detailItem.anchor = 14;
                        detailItem.flags = 2;
                        items.addElement(detailItem);
                    }
                }
            }

            // The placeholder shows only when there are no transfers at all, not when every one is
            // hidden.
            if (transferCount == 0) {
                (detailItem = new MenuItem("No downloads found.", "", null)).loaded = false;
                detailItem.visible = false;
                items.addElement(detailItem);
            }

            menu2.leftSoftKeyLabel = "Cancel";
            menu2.rightSoftKeyLabel = "Back";
            menu2.centerSoftKeyLabel = "Open";
            menu2.minIndex = 1;
            menu2.selectedIndex = 1;
            menu2.setItems(items);
        }

        // Restore the saved selection, moving up while it lies past the list end
        if (savedItemIndex >= 0) {
            // Example: a saved index of 7 with 5 rows steps down to 4; an index that never fits
            // before minIndex leaves the branch's own selectedIndex.
            int itemCount = menu2.items.size();
            do {
                if (savedItemIndex < itemCount) {
                    menu2.selectedIndex = savedItemIndex;
                    break;
                }
                savedItemIndex--;
            } while (savedItemIndex >= menu2.minIndex);
        }

        menuState = menuMode;
        menu2.mode = menuMode;
    }

    /**
     * Returns to the previous view from the back stack and reports true, or false when there is
     * none so the caller picks a fixed view.
     */
    private boolean restoreLastMenu() {
        int prevMode = popBackState();
        System.out.println("LAST_MENU_STATE=" + prevMode);
        if (prevMode >= 0) {
            updateServices(prevMode, false);
            return true;
        }
        return false;
    }

    private void openPlayer(String path) {
    }

    /**
     * Handles one key in the menu. Game action and key code become menuType 1 up, 2 down, 3 left,
     * 4 right, 5 fire, 6 left soft, 7 right soft, later checks winning. menu2.handleKey returns
     * the row acted on or null when the menu used the key itself; the branch for menu2.mode runs
     * next. Branches that open a popup run first with choice -1; the pick returns later with
     * choice 0 or more.
     */
    private void handleMenuKey(int keyCode, int gameAction, int choice) {
        if (menu2 == null) {
            return;
        }

        int menuType = 0;
        if (gameAction == UP) {
            menuType = 1;
        }

        if (gameAction == DOWN) {
            menuType = 2;
        }

        if (gameAction == RIGHT) {
            menuType = 4;
        }

        if (gameAction == FIRE) {
            menuType = 5;
        }

        if (gameAction == LEFT) {
            menuType = 3;
        }

        if (keyCode == AppSettings.MSG_OK_LEFT) {
            menuType = 6;
        }

        if (keyCode == AppSettings.MSG_BACK_RIGHT) {
            menuType = 7;
        }

        // Any handled key closes an open player first.
        if (menuType != 0 && player != null) {
            try {
                player.close();
            } catch (Exception ex) {
            }
        }
        MenuItem item;
        if ((item = menu2.handleKey(menuType)) == null) {
            return;
        }

        // The row's position is saved for this view, so returning with resetScroll false selects
        // it again.
        menuScrollPositions.put(new Integer(menuState), new Integer(item.position));
        if (menu2.mode == 1) {
            // Left soft opens the help topics: 0 General, 1 Features, 2 About, 3 Close.
            if (menuType == 6) {
                if (choice < 0) {
                    showChoiceMenu("Sharely help", "Select topic", new String[]{"General", "Features", "About", "Close"}, 0, keyCode, gameAction);
                    return;
                }
                if (choice == 3) {
                    popupMenu = null;
                    return;
                }
                if (choice == 2) {
                    showHelpText("about");
                    return;
                }
                if (choice == 1) {
                    showHelpText("features");
                    return;
                }
                if (choice == 0) {
                    showHelpText("general");
                    return;
                }
                return;
            }
            // Right soft exits, first asking when transfers are active: 0 stays, 1 exits anyway.
            if (menuType == 7) {
                if (choice < 0) {
                    int transfers;
                    if ((transfers = session.activeTransferCount()) > 0) {
                        String desc = Integer.toString(transfers) + " active transfer";
                        if (transfers > 1) {
                            desc = desc + "s";
                        }

                        showChoiceMenu("app_exit", desc, new String[]{"Do not exit", "Exit anyway"}, 0,
                                keyCode, gameAction);
                        return;
                    }

                    try {
                        addToastText("exiting...");
                        this.midlet.Command_EXIT();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                if (choice == 0) {
                    popupMenu = null;
                    return;
                }
                if (choice == 1) {
                    try {
                        addToastText("exiting...");
                        this.midlet.Command_EXIT();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
            }
            String action = null;
            if (item.link != null && item.link.getClass() == String.class) {
                action = (String) item.link;
            }
            // LEFT does nothing in the main menu.
            if (menuType == 3) {
                return;
            }
            if ("news".equals(action)) {
                updateServices(2, true);
            } else if ("profile".equals(action)) {
                // Profile and My Folders go through the permission notice before opening; My
                // Folders stops outright without file access.
                showPermissionNotice();
                updateServices(3, true);
            } else if ("friends".equals(action)) {
                updateServices(4, true);
            } else if ("shares".equals(action)) {
                if (noFileAccess) {
                    showFileAccessWarning();
                    return;
                }
                showPermissionNotice();
                updateServices(9, true);
            } else if ("downloads".equals(action)) {
                updateServices(14, true);
            } else if ("search".equals(action)) {
                // Search opens the search dialog with kind 9.
                showSearchDialog("Search for", 9);
            } else if ("socials".equals(action)) {
                updateServices(20, true);
            } else if ("term_subscr".equals(action)) {
                // Terminate asks first: 0 cancels, 1 calls terminateSubscription.
                if (choice < 0) {
                    showChoiceMenu("term_subscr", "Terminate?", new String[]{"Cancel", "Terminate"}, 0, keyCode, gameAction);
                    return;
                }
                if (choice == 0) {
                    popupMenu = null;
                    return;
                }
                if (choice == 1) {
                    session.terminateSubscription();
                    addToastText("terminated");
                    return;
                }
            } else if ("settings".equals(action)) {
                updateServices(8, true);
            }
        } else if (menu2.mode == 20) {
            // LEFT or the right soft key returns to the main menu.
            if (menuType == 3 || menuType == 7) {
                updateServices(1, false);
                return;
            }
            if (item.link != null) {
                ListItem info = (ListItem) item.link;
                // The link's url gets the user id, session id and client id appended.
                openBrowser(info.url + "id=" + session.userId + "&rid=" + session.sessionId + "&tag=" + clientId);
                return;
            }
        } else if (menu2.mode == 2) {
            if (menuType == 3 || menuType == 7) {
                updateServices(1, false);
                return;
            }
            if (item.link != null) {
                // Comment rows linked to a collection open it, requesting its items first.
                if (item.link.getClass() == ItemCollection.class) {
                    pendingActivity = null;
                    currentComments = (ItemCollection) item.link;
                    session.loadItems(currentComments.id, 25);
                    updateServices(19, true);
                    return;
                }
                if (item.link.getClass() == FeedItem.class) {
                    FeedItem feedItem = (FeedItem) item.link;
                    // FIRE or RIGHT on a feed row opens its target; other keys on it do nothing.
                    // Left soft, or any key on its comment row (flags 6), opens the comments view.
                    if (menuType != 6 && item.flags != 6) {
                        if (menuType == 5 || menuType == 4) {
                            // Types 1, 2, 3 and 7 open the author's friend page.
                            if (feedItem.type == 2 || feedItem.type == 1 || feedItem.type == 3 || feedItem.type == 7) {
                                Registration reg;
                                if ((reg = session.findUserById(feedItem.parentId)) != null) {
                                    selectedFriend = reg;
                                    updateServices(5, true);
                                }
                                return;
                            }
                            // Types 4, 5 and 6 open the folder whose id is lastSeen, requesting
                            // its comments and listing; an unknown folder gives a toast.
                            if (feedItem.type == 6 || feedItem.type == 4 || feedItem.type == 5) {
                                BoxInfo box;
                                if ((box = session.findBoxById(feedItem.lastSeen)) != null) {
                                    selectedFolder = box;
                                    selectedFriend = box.details;
                                    session.loadItems(selectedFolder.boxId, 25);
                                    session.queueFile(selectedFolder.srcRuntime, (byte) 0,
                                            selectedFolder.boxName, 0, 0, selectedFolder.shareKey, null, 0L, false, 0);
                                    updateServices(7, true);
                                    return;
                                }
                                addToastText("cannot find this shared folder");
                            }
                        }
                        return;
                    }

                    // While the collection is not cached, the feed entry stands in until mode 19
                    // finds the collection on a later build.
                    if (feedItem.lastSeen > 0L) {
                        currentComments = session.findCollection(feedItem.lastSeen);
                        pendingActivity = currentComments == null ? feedItem : null;
                        session.loadItems(feedItem.lastSeen, 25);
                    } else {
                        pendingActivity = feedItem;
                        currentComments = null;
                    }

                    updateServices(19, true);
                }
            }
        } else if (menu2.mode == 15) {
            // Back returns to the main menu with Search, index 6, selected.
            if (menuType == 3 || menuType == 7) {
                updateServices(1, false);
                menu2.selectedIndex = 6;
                return;
            }

            if (item.link != null) {
                if (item.link.getClass() == Registration.class) {
                    Registration friend;
                    if ((friend = (Registration) item.link) != null) {
                        selectedFriend = friend;
                        updateServices(5, true);
                    }
                    return;
                }
                if (item.link.getClass() == FileItem.class) {
                    FileItem file = (FileItem) item.link;
                    System.out.println("Clicked FILE " + file);
                    // Left soft on a file with moreInfo plays it; other keys download it.
                    if (file.moreInfo != null && menuType == 6) {
                        if (player != null) {
                            player.close();
                        }

                        addToastText("launcing player");

                        try {
                            player = new MediaPlayback(file.moreInfo, null, midlet.display);
                            return;
                        } catch (Exception ex) {
                            addToastText("launching player failed");
                            ex.printStackTrace();
                            return;
                        } catch (Throwable ex) {
                            // An OutOfMemoryError triggers a garbage collection and the play
                            // attempt is dropped.
                            if (ex instanceof OutOfMemoryError) {
                                System.gc();
                            }
                            return;
                        }
                    }
                    if (noFileAccess) {
                        showFileAccessWarning();
                        return;
                    }

                    showPermissionNotice();
                    if (noFileAccess || Session.fileManager == null) {
                        showFileAccessWarning();
                        return;
                    }
                    // billingMode 1 marks a paid file; its download waits for confirmation in mode
                    // 13.
                    boolean isPaid = false;
                    if (file.billingMode == 1) {
                        isPaid = true;
                    }
                    String filePath = file.url;
                    System.out.println("Sending OBJ_REQ to download file:" + filePath);
                    int transferId = session.queueFile(file.runId, (byte) 0, filePath, 0, 0, file.addr, null,
                            file.itemId, isPaid, file.fileType);
                    if (!isPaid) {
                        addToastText("downloading");
                        return;
                    }
                    // purchasePending true makes mode 13 return to the search results.
                    pendingTransferId = transferId;
                    pendingPurchaseFile = file;
                    pendingPurchaseItem = item;
                    purchasePending = true;
                    updateServices(13, true);
                }
            } else if (item.id > 0L && item.type == 1 && menuType == 6) {
                session.sendInvite(item.id);
                addToastText("invitation sent");
                return;
            }
        } else if (menu2.mode == 3) {
            if (menuType == 3 || menuType == 7) {
                updateServices(1, false);
                return;
            }
            if (item.link != null) {
                String action = (String) item.link;
                if ("updatestatus".equals(action)) {
                    Vector fields;
                    (fields = new Vector()).addElement(new StringPair("Status message", ""));
                    showFormDialog("Edit profile", "Enter new status", fields, 2);
                } else if ("changename".equals(action)) {
                    Vector fields;
                    (fields = new Vector()).addElement(new StringPair("New name", ""));
                    showFormDialog("Edit profile", "Enter new name", fields, 7);
                } else if ("updatepicture".equals(action)) {
                    // Picture selection opens the browser in photo mode on the scanned images,
                    // kind 2.
                    photoMode = true;
                    folderMode = false;
                    currentDir = null;
                    browserSelections.clear();
                    try {
                        preloadedFiles = Session.scanFiles(2);
                    } catch (Exception ex) {
                    }
                    preloadHeader = "Select image";
                    updateServices(11, true);
                }
            }
        } else if (menu2.mode == 4) {
            if (menuType == 3 || menuType == 7) {
                updateServices(1, false);
                return;
            }
            // Anchor 15 marks the Add friends row.
            if (item.anchor == 15) {
                showSearchDialog("Search for friends", 1);
                return;
            }
            if (item.link != null) {
                if (item.link.getClass() == Registration.class) {
                    if (menuType == 6 && "Accept".equals(menu2.leftSoftKeyLabel)) {
                        session.acceptInvite(((Registration) item.link).regId);
                        addToastText("accepted invitation");
                        return;
                    }

                    selectedFriend = (Registration) item.link;
                    // A friend request (state 5) must be accepted before the page opens.
                    if (selectedFriend != null && selectedFriend.state == 5) {
                        addToastText("accept invitation first");
                        selectedFriend = null;
                        return;
                    }
                    updateServices(5, true);
                    // For a friend with mode 1 while the session needs verification, the phone
                    // dialog opens, at most once a minute.
                    if (selectedFriend.mode == 1 && session != null && session.needsVerify) {
                        String currentPhone = phoneNumber;
                        if (System.currentTimeMillis() - lastPhoneVerify >= 60000L) {
                            Vector fields = new Vector();
                            String number = "+";
                            if (currentPhone != null) {
                                number = currentPhone;
                            }
                            fields.addElement(new StringPair("Phone number", number));
                            showFormDialog("Verification",
                                    "Please verify your current phone number in order to purchase premium content.",
                                    fields, 3);
                        }
                        return;
                    }
                } else {
                    // Ad rows open their url in the browser.
                    if (item.link.getClass() == ContentInfo.class) {
                        openBrowser(((ContentInfo) item.link).url);
                        return;
                    }
                    // Left soft on a social invitation sends an invite to its id.
                    if (item.link.getClass() == SocialInvite.class && menuType == 6) {
                        SocialInvite link = (SocialInvite) item.link;
                        addToastText("invitation sent");
                        session.sendInvite(link.jaltemexId);
                        return;
                    }
                }
            }
        } else if (menu2.mode == 5) {
            // Back goes along the back stack, falling back to the friends list.
            if (menuType == 3 || menuType == 7) {
                if (!restoreLastMenu()) {
                    updateServices(4, false);
                }
                return;
            }
            if (item.link != null) {
                if (item.link.getClass() == BoxInfo.class) {
                    // Opening a folder requests its comments and listing; the run loop fills in
                    // the files when the listing arrives.
                    selectedFolder = (BoxInfo) item.link;
                    session.loadItems(selectedFolder.boxId, 25);
                    session.queueFile(selectedFolder.srcRuntime, (byte) 0,
                            selectedFolder.boxName, 0, 0, selectedFolder.shareKey, null, 0L, false, 0);
                    updateServices(7, true);
                    return;
                }
                if (item.link.getClass() == String.class) {
                    // Left soft on Delete friend removes the friend and returns to the list.
                    if ("delfriend".equals((String) item.link) && selectedFriend != null && menuType == 6) {
                        session.deleteFriend(selectedFriend.regId);
                        addToastText("friend deleted");
                        updateServices(4, true);
                    }
                    return;
                }
            }
        } else if (menu2.mode == 21) {
            if (menuType == 3 || menuType == 7) {
                if (!restoreLastMenu()) {
                    updateServices(10, false);
                }
                return;
            }
            // Sends the share's link text to the picked contact's number.
            if (item.link != null && item.link.getClass() == Contact.class) {
                Contact contact = (Contact) item.link;
                session.verifyContact(contact.phone, selectedShare.name,
                        selectedShare.getPhoneFor(session.userId));
                return;
            }
        } else if (menu2.mode == 7) {
            // Back goes along the back stack, falling back to the friend page.
            if (menuType == 3 || menuType == 7) {
                if (!restoreLastMenu()) {
                    updateServices(5, false);
                }
                return;
            }
            if (item.link != null) {
                if (item.link.getClass() == ItemCollection.class) {
                    currentComments = (ItemCollection) item.link;
                    updateServices(19, true);
                    return;
                }
                FileItem file = (FileItem) item.link;
                if (menuType == 6 && file != null && file.moreInfo != null && menuType == 6) {
                    if (player != null) {
                        player.close();
                    }
                    addToastText("launcing player");
                    try {
                        player = new MediaPlayback(file.moreInfo, null, midlet.display);
                        return;
                    } catch (Exception ex) {
                        addToastText("launching player failed");
                        ex.printStackTrace();
                        return;
                    } catch (Throwable ex) {
                        if (ex instanceof OutOfMemoryError) {
                            System.gc();
                        }
                        return;
                    }
                }
                // FIRE downloads the file from the friend's folder by the path folder/file.
                if (selectedFolder != null && file != null && menuType == 5) {
                    if (noFileAccess) {
                        showFileAccessWarning();
                        return;
                    }

                    showPermissionNotice();
                    if (noFileAccess || Session.fileManager == null) {
                        showFileAccessWarning();
                        return;
                    }
                    boolean isPaid = false;
                    if (file.billingMode == 1) {
                        isPaid = true;
                    }

                    String filePath = selectedFolder.boxName + "/" + file.fileName;
                    int transferId = session.queueFile(selectedFolder.srcRuntime, (byte) 0, filePath, 0, 0,
                            selectedFolder.shareKey, null, file.itemId, isPaid, file.fileType);
                    // purchasePending false makes mode 13 return to this folder.
                    if (isPaid) {
                        pendingTransferId = transferId;
                        pendingPurchaseFile = file;
                        pendingPurchaseItem = item;
                        purchasePending = false;
                        updateServices(13, true);
                        return;
                    }
                    addToastText("downloading");
                }
                return;
            }
        } else if (menu2.mode == 9) {
            if (menuType == 3 || menuType == 7) {
                updateServices(1, false);
                return;
            }
            // Position 1 is Add folder; it opens the name dialog with action 1.
            if (item.position == 1) {
                Vector fields;
                (fields = new Vector()).addElement(new StringPair("Enter new folder name", ""));
                showFormDialog("Sharing", "Creating new folder", fields, 1);
            }
            if (item.link != null && item.link.getClass() == MyFolder.class) {
                MyFolder share;
                if ((share = (MyFolder) item.link) != null) {
                    // Left soft deletes the share; other keys open it in mode 10.
                    if (menuType == 6) {
                        session.deleteShare(share);
                        addToastText("deleted");
                        updateServices(9, true);
                        return;
                    }
                    selectedShare = share;
                    updateServices(10, true);
                }
                return;
            }
        } else if (menu2.mode == 10) {
            // Leaving the editor saves and reloads the shares; the disclaimer shows at most every
            // 10 minutes (600000 ms).
            if (menuType == 3 || menuType == 7) {
                long now;
                if ((now = System.currentTimeMillis()) - lastDisclaimerTime >= 600000L) {
                    popupText = "Disclaimer:\n\nPlease note that you may need a permission of the copyright owner to share copyright protected content.";
                    lastDisclaimerTime = now;
                    popupActive = true;
                }
                session.saveSettings();
                session.reloadShares();
                addToastText("updated");
                updateServices(9, false);
                return;
            }
            if (item.link != null && item.link.getClass() == ItemCollection.class) {
                currentComments = (ItemCollection) item.link;
                updateServices(19, true);
                return;
            }
            // Add files first asks for a source: 0 to 2 preload scanned images, music or videos
            // (kinds 2, 1, 3), and 3 browses the filesystem.
            if (item.position == 1) {
                if (choice < 0) {
                    showChoiceMenu("add_files", "Add", new String[]{"Photos", "Music",
                            "Videos", "select"}, 0, keyCode, gameAction);
                    return;
                }
                if (choice == 0) {
                    preloadedFiles = Session.scanFiles(2);
                    preloadHeader = "Add image";
                } else if (choice == 1) {
                    preloadedFiles = Session.scanFiles(1);
                    preloadHeader = "Add music";
                } else if (choice == 2) {
                    preloadedFiles = Session.scanFiles(3);
                    preloadHeader = "Add video";
                } else if (choice == 3) {
                    preloadedFiles = null;
                    preloadHeader = null;
                }

                // The checked set starts from the files already in the share.
                selectedFileKeys.clear();
                FileItem[] files;
                if (selectedShare != null && (files = selectedShare.getFiles()) != null) {
                    for (int i = 0; i < files.length; i++) {
                        selectedFileKeys.put(files[i].localPath, files[i]);
                    }
                }

                // The browser starts at the top in add-files mode, with no parent history.
                currentDir = null;
                photoMode = false;
                folderMode = false;
                browserSelections.clear();
                updateServices(11, true);
                return;
            }
            // Shared with loads the share's users into friendCache and opens mode 12; without a
            // share it returns to the main menu.
            if (item.position == 2) {
                friendCache.clear();
                if (selectedShare != null) {
                    selectedShare.collectUsers(friendCache);
                    updateServices(12, true);
                    return;
                }
                updateServices(1, true);
                return;
            }
            // Publish needs a linked social account; otherwise it flips hidden, shown as the row's
            // check.
            if (item.position == 3) {
                if (session.linkedAccounts <= 0) {
                    popupText = "You have to link your social network account to Sharely first.\nYou can find this functionality in the main menu.";
                    popupActive = true;
                    scrollOffset = 0;
                    return;
                }
                MyFolder share;
                if ((share = (MyFolder) item.link) != null) {
                    if (share.hidden) {
                        share.hidden = false;
                    } else {
                        share.hidden = true;
                    }
                    item.checked = share.hidden;
                }
                return;
            }
            // Share via SMS opens the phone book.
            if (item.position == 4) {
                updateServices(21, true);
                return;
            }
        } else if (menu2.mode == 11) {
            // The right soft key writes the checked files into the share, saves and goes back.
            if (menuType == 7) {
                photoMode = false;
                folderMode = false;
                browseMode = -1;
                if (selectedShare != null) {
                    if (selectedShare.updateFiles(selectedFileKeys)) {
                        selectedShare.archived = true;
                    }

                    session.saveSettings();
                    addToastText("updated settings");
                }
                if (!restoreLastMenu()) {
                    updateServices(1, true);
                }
                return;
            }
            // LEFT climbs to the parent recorded in browserSelections; a first-level directory has
            // none, so it returns to the starting list.
            if (menuType == 3) {
                if (currentDir != null) {
                    currentDir = (FileItem) browserSelections.get(currentDir);
                    preloadedFiles = null;
                    preloadHeader = null;
                    updateServices(11, false);
                }
                return;
            }
            if (item.link != null) {
                FileItem file;
                if ((file = (FileItem) item.link) != null) {
                    if (file.isDir) {
                        // In folder mode, left soft on a directory stores it as the path chosen by
                        // browseMode and returns to settings.
                        if (folderMode && menuType == 6) {
                            if (browseMode == 1) {
                                AppSettings.photosDir = file.localPath;
                            } else if (browseMode == 2) {
                                AppSettings.musicDir = file.localPath;
                            } else if (browseMode == 3) {
                                AppSettings.videosDir = file.localPath;
                            } else if (browseMode == 4) {
                                AppSettings.memoryCardDir = file.localPath;
                            }

                            AppSettings.save();
                            updateServices(8, false);
                            return;
                        }
                        // In photo mode left soft on a directory does nothing; other keys open it.
                        if (photoMode && menuType == 6) {
                            return;
                        }
                        // Remember the parent directory so Back can return to it
                        if (currentDir != null) {
                            browserSelections.put(file, currentDir);
                        }
                        currentDir = file;
                        updateServices(11, true);
                        return;
                    }

                    // In photo mode, left soft on a file sets it as the profile picture and
                    // returns to the profile.
                    if (photoMode) {
                        if (menuType == 6) {
                            photoMode = false;
                            session.setProfileImage(file.localPath);
                            addToastText("profile image updated");
                            updateServices(3, true);
                        }
                        return;
                    }
                    // Other keys toggle the file's check and its entry in selectedFileKeys.
                    if (item.checked) {
                        item.checked = false;
                        selectedFileKeys.remove(file.localPath);
                        return;
                    }
                    item.checked = true;
                    selectedFileKeys.put(file.localPath, file);
                }
                return;
            }
        } else if (menu2.mode == 12) {
            // The right soft key writes friendCache into the share, saves and returns to the
            // editor.
            if (menuType == 7) {
                if (selectedShare != null) {
                    selectedShare.syncUsers(friendCache, session.userId);
                    session.saveSettings();
                }
                friendCache.clear();
                updateServices(10, false);
                return;
            }
            if (item.link != null) {
                // The toggle row cycles all friends, only me, selected friends, then all friends
                // again. Hand picks are saved in selectedFriends while all friends or only me is
                // on and restored for selected friends.
                if (item.position == 1) {
                    if (selectedShare.isPublic) {
                        selectedShare.isPublic = false;
                        selectedShare.toMe = true;
                        fillSelection(friendCache, 0);
                    } else if (selectedShare.toMe) {
                        selectedShare.isPublic = false;
                        selectedShare.toMe = false;
                        copyHashtable(selectedFriends, friendCache);
                    } else {
                        selectedShare.isPublic = true;
                        selectedShare.toMe = false;
                        copyHashtable(friendCache, selectedFriends);
                        fillSelection(friendCache, 1);
                    }

                    updateServices(12, true);
                    return;
                }
                // The toggle row's string link is handled above, so other string rows do nothing.
                if (item.link.getClass() == String.class) {
                    return;
                }

                Registration friend;
                if ((friend = (Registration) item.link) != null) {
                    // Checking or unchecking any friend switches the share to selected friends.
                    selectedShare.isPublic = false;
                    selectedShare.toMe = false;
                    if (item.checked) {
                        item.checked = false;
                        friendCache.remove(friend.uid);
                        return;
                    }
                    item.checked = true;
                    friendCache.put(friend.uid, friend);
                }
                return;
            }
        } else if (menu2.mode == 14) {
            if (menuType == 3 || menuType == 7) {
                updateServices(1, false);
                return;
            }

            if (item.link != null) {
                ObjRequest transfer = (ObjRequest) item.link;
                // FIRE on an unfinished download pauses or resumes it; on a finished one it asks
                // how to open it.
                if (menuType == 5) {
                    if (transfer.getPercent() < 100) {
                        if (transfer.paused) {
                            session.resumeDownload(transfer);
                            addToastText("continuing download");
                            return;
                        }
                        session.pauseDownload(transfer);
                        addToastText("download paused");
                        return;
                    }

                    if (choice < 0) {
                        FileTypeRegistry.lookupEntry(transfer.finalPath);
                        showChoiceMenu("open_download", "Open with", new String[]{"Sharely player", "System app."}, 0, keyCode,
                                gameAction);
                        return;
                    }

                    // Choice 0 opens in the app: images (type code 2) are read and scaled to a
                    // screen-sized preview, other files go to MediaPlayback.
                    if (choice == 0) {
                        try {
                            TypeInfo typeInfo;
                            if ((typeInfo = FileTypeRegistry.lookupEntry(transfer.finalPath)) != null) {
                                if (typeInfo.code == 2) {
                                    byte[] data;
                                    previewImage = FileItem.resize(Image.createImage(data = FileManager.readFile(transfer.finalPath), 0, data.length),
                                            AppSettings.screenWidth, AppSettings.rowHeight);
                                    System.gc();
                                    if (previewImage != null) {
                                        previewWidth = previewImage.getWidth();
                                        previewHeight = previewImage.getHeight();
                                        return;
                                    }
                                }
                            }

                            addToastText("trying to launch player");
                            player = new MediaPlayback(transfer.finalPath, typeInfo, midlet.display);
                            return;
                        } catch (Exception ex) {
                            addToastText("launching player failed");
                            ex.printStackTrace();
                            return;
                        } catch (Throwable ex) {
                            if (ex instanceof OutOfMemoryError) {
                                System.gc();
                            }
                            return;
                        }
                    }

                    // Choice 1 hands the file URL to the platform; a failure explains that the
                    // device cannot open local files.
                    try {
                        addToastText("opening file");
                        midlet.platformRequest("file://" + transfer.finalPath);
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        midlet.showAlert("Open error",
                                "Your device cannot open local files from a Java application. Please use standard phone functions.",
                                3);
                        return;
                    }
                }
                // Left soft deletes the download and rebuilds the list.
                if (menuType == 6) {
                    session.deleteDownload(transfer);
                    addToastText("deleted download");
                    updateServices(14, false);
                }
                return;
            }
        } else if (menu2.mode == 8) {
            // Leaving settings saves them.
            if (menuType == 3 || menuType == 7) {
                AppSettings.save();
                updateServices(1, false);
                return;
            }
            if (item.link != null && item.link.getClass() == String.class) {
                String action = (String) item.link;
                // Each path row opens the browser at the top in folder mode with its browseMode.
                if ("photos".equals(action)) {
                    folderMode = true;
                    browseMode = 1;
                    currentDir = null;
                    browserSelections.clear();
                    preloadedFiles = null;
                    preloadHeader = null;
                    updateServices(11, true);
                } else if ("music".equals(action)) {
                    folderMode = true;
                    browseMode = 2;
                    currentDir = null;
                    browserSelections.clear();
                    preloadedFiles = null;
                    preloadHeader = null;
                    updateServices(11, true);
                } else if ("videos".equals(action)) {
                    folderMode = true;
                    browseMode = 3;
                    currentDir = null;
                    browserSelections.clear();
                    preloadedFiles = null;
                    preloadHeader = null;
                    updateServices(11, true);
                } else if ("memcard".equals(action)) {
                    folderMode = true;
                    browseMode = 4;
                    currentDir = null;
                    browserSelections.clear();
                    preloadedFiles = null;
                    preloadHeader = null;
                    updateServices(11, true);
                } else if ("autologin".equals(action)) {
                    folderMode = false;
                    currentDir = null;
                    if (AppSettings.autoLogin) {
                        AppSettings.autoLogin = false;
                    } else {
                        AppSettings.autoLogin = true;
                    }

                    AppSettings.save();
                    updateServices(8, false);
                } else if ("powersave".equals(action)) {
                    folderMode = false;
                    currentDir = null;
                    if (AppSettings.powerSave) {
                        AppSettings.powerSave = false;
                    } else {
                        AppSettings.powerSave = true;
                    }

                    AppSettings.save();
                    updateServices(8, false);
                } else if ("tryp2p".equals(action)) {
                    folderMode = false;
                    currentDir = null;
                    if (AppSettings.debugMode) {
                        AppSettings.debugMode = false;
                    } else {
                        AppSettings.debugMode = true;
                    }

                    AppSettings.save();
                    updateServices(8, false);
                } else if ("filelog".equals(action)) {
                    popupText = FileScanner.lastPath;
                    if (popupText == null) {
                        popupText = "<no scanlog found>";
                    }
                    popupActive = true;
                }
            }
        } else if (menu2.mode == 16) {
            // FIRE on a payment option pays by SMS; on success the request flag clears and the
            // main menu returns, on failure an alert asks to retry.
            if (item.link != null && menuType == 5) {
                if (item.link.getClass() == String.class) {
                    String action = (String) item.link;
                    if ("exit".equals(action)) {
                        try {
                            addToastText("exiting...");
                            midlet.Command_EXIT();
                        } catch (Exception ignored) {
                            // ignore
                        }
                    } else if ("sub_pay_help".equals(action)) {
                        popupText = "Sharely Help\n" + session.smsPaymentText;
                        popupActive = true;
                    }
                } else if (item.link.getClass() == LinkInfo.class) {
                    LinkInfo option = (LinkInfo) item.link;
                    if (!session.payWithSms(option)) {
                        midlet.showAlert("SMS failed",
                                "SMS payment failed. Try again or select another option.", 5);
                        return;
                    }

                    session.smsRequested = false;
                    updateServices(1, true);
                    return;
                }
            }
        } else if (menu2.mode == 18) {
            if (item.link != null && menuType == 5 && item.link.getClass() == String.class) {
                String action = (String) item.link;
                if ("no".equals(action)) {
                    try {
                        midlet.Command_EXIT();
                    } catch (Exception ignored) {
                        // ignore
                    }
                    return;
                }
                // Yes sends the registration SMS; on success or in test mode the request flag
                // clears and a Command2 with code 811 goes to the session.
                if ("yes".equals(action)) {
                    boolean sent = session.sendSms(session.smsNumber, session.smsBody);
                    // A username containing "test" turns testMode on for the rest of the run.
                    if (savedUsername != null && savedUsername.indexOf("test") >= 0) {
                        testMode = true;
                    }

                    if (sent || testMode) {
                        session.smsError = null;
                        session.smsRegRequested = false;
                        session.send(new Command2(null, 811));
                        addToastText("sending SMS");
                        updateServices(1, true);
                        return;
                    }
                    // A failed send shows the session's SMS error and clears it; the prompt stays.
                    midlet.showAlert("Error", "Sending SMS failed\n" + session.smsError, 10);
                    session.smsError = null;
                } else if ("sms_reg_help".equals(action)) {
                    popupText = "Sharely Help\n" + session.regHelpText;
                    popupActive = true;
                }
            }
        } else if (menu2.mode == 17) {
            if (item.link != null && menuType == 5 && item.link.getClass() == String.class) {
                String action = (String) item.link;
                if ("no".equals(action)) {
                    try {
                        addToastText("exiting...");
                        midlet.Command_EXIT();
                    } catch (Exception ignored) {
                        // ignore
                    }
                } else if ("yes".equals(action)) {
                    // Yes clears the request and sends a Command2 with code 813.
                    session.simConfirmRequested = false;
                    session.send(new Command2(null, 813));
                    addToastText("confirmed");
                    updateServices(1, true);
                } else if ("conf_sim_help".equals(action)) {
                    popupText = "Sharely Help\n" + session.simConfirmText;
                    popupActive = true;
                }
            }
        } else if (menu2.mode == 13) {
            if (item.link != null && menuType == 5 && item.link.getClass() == String.class) {
                String action = (String) item.link;
                // Shows the terms popup, ending with the shop id taken from the pending transfer's
                // target, 0 when none is found.
                if ("cond".equals(action)) {
                    popupText = "Content shop terms & conditions\n\n";
                    popupText = popupText
                            + "By confirming the purchase you accept any terms and conditions set forth by the content owner and/or content store.\n"
                            + "Content stores are operated by individual enterprises which may not be in any way affiliated with Sharely Software Ltd.\n"
                            + "In any content related questions or concerns, the appropriate content store should be contacted.";
                    long shopId = 0L;
                    ObjRequest transfer;
                    if ((transfer = session.findDownloadById(pendingTransferId)) != null) {
                        shopId = transfer.target;
                    }
                    popupText = popupText
                            + "\n\nGo to website http://m.sharely.example/shop/"
                            + Long.toString(shopId)
                            + " for more information and full terms and conditions if applicable.";
                    popupActive = true;
                    return;
                }
                // Accept confirms the payment, sets the file's billingMode to 3 and marks the row
                // as pending; Cancel falls straight through.
                if ("accept".equals(action)) {
                    ObjRequest transfer;
                    if ((transfer = session.findDownloadById(pendingTransferId)) != null) {
                        session.confirmPayment(transfer);
                        addToastText("paying");
                        if (pendingPurchaseFile != null) {
                            pendingPurchaseFile.billingMode = 3;
                        }

                        if (pendingPurchaseItem != null) {
                            pendingPurchaseItem.hint = "payment pending...";
                        }
                    }
                }

                // After Accept or Cancel the pending purchase is cleared and the view returns to
                // where it began.
                pendingTransferId = -1;
                pendingPurchaseFile = null;
                pendingPurchaseItem = null;
                if (!purchasePending) {
                    updateServices(7, true);
                    return;
                }

                updateServices(15, false);
            }
        } else if (menu2.mode == 19) {
            // Back goes along the back stack, falling back to the main menu.
            if (menuType == 3 || menuType == 7) {
                if (!restoreLastMenu()) {
                    updateServices(1, false);
                }
                return;
            }

            // The add-comment row acts like the left soft key.
            if (item.link != null && item.link.getClass() == String.class
                    && "addcomment".equals((String) item.link)) {
                menuType = 6;
            }

            // Left soft on anything but a comment row opens the comment dialog for the collection
            // or the feed entry.
            if (menuType == 6 && item.type != 16) {
                if (currentComments != null) {
                    showCommentDialog("Comment share " + currentComments.name);
                }

                if (pendingActivity != null) {
                    showCommentDialog("Comment [" + pendingActivity.getTypeName() + "]:"
                            + pendingActivity.ownerName);
                }

                return;
            }

            // A row linked to a collection shows its hint in the popup; a comment row shows
            // author, age and text.
            if (item.link != null && item.link.getClass() != FeedItem.class) {
                if (item.link.getClass() == ItemCollection.class) {
                    popupText = item.hint;
                    popupActive = true;
                    return;
                }
                if (item.link.getClass() == ItemInfo.class) {
                    ItemInfo comment = (ItemInfo) item.link;
                    String author = "unknown";
                    if (comment.description != null && comment.description.length() > 0) {
                        author = comment.description;
                    }

                    popupText = author + "  " + ListMenu.formatAge(comment.size) + " ago";
                    popupText = popupText + '\n';
                    popupText = popupText + comment.title;
                    popupText = popupText + '\n';
                    popupActive = true;
                }
            }
        }
    }

    /**
     * Fills table from the session: mode 0 holds only the current user, mode 1 every friend with a
     * uid and state 6. Other modes, or a missing table or session, leave it unchanged.
     */
    private static void fillSelection(Hashtable table, int mode) {
        if (table == null || session == null) {
            return;
        }

        if (mode == 0) {
            table.clear();
            if (session.currentUser != null) {
                table.put(session.currentUser.uid, session.currentUser);
            }
        } else if (mode == 1) {
            table.clear();
            Registration[] friends = session.getFriends();
            for (int i = 0; i < friends.length; i++) {
                Registration friend;
                if ((friend = friends[i]) != null && friend.uid != null && friend.state == 6) {
                    table.put(friend.uid, friend);
                }
            }
        }
    }

    /**
     * Replaces dest's contents with source's; keys must be Strings and values Registrations, or
     * the casts fail.
     */
    private static void copyHashtable(Hashtable source, Hashtable dest) {
        if (source == null || dest == null) {
            return;
        }

        dest.clear();
        Enumeration keys = source.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            dest.put(key, (Registration) source.get(key));
        }
    }

    /**
     * Formats files[0] as a file count: 0 gives "0 files", 1 gives "1 file", 3 gives "3 files"; a
     * null array gives null.
     */
    private static String formatFileCount(int[] files) {
        if (files == null) {
            return null;
        }

        String text = Integer.toString(files[0]) + " file";
        if (files[0] > 1 || files[0] == 0) {
            text = text + "s";
        }
        return text;
    }
}
