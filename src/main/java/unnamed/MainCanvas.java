package unnamed;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import main.Main;

public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static String statusText;
    public static int cursorPos;
    public static String appVersion;
    // getWidth result.
    public static int contentWidth;
    // getHeight result.
    private static int contentHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int contentHeight2;
    public static boolean running = true;
    public static SettingsPacket currentPage;
    public static SettingsPacket avatarRecord;
    public static Image iconImage;
    public static Image logoImage;
    public static String baseUrl;
    public static String lastUrl;
    public static Hashtable cache;
    private static Hashtable imageCache;
    private static Hashtable pendingImages;
    public static int frameCount;
    public static int frameCount2;
    public static SettingsPacket contactList;
    public static Graphics graphics;
    public static Font font;
    public static Font boldFont;
    public static Font largeFont;
    public static Font largeFont2;
    public static int screenWidth2;
    public static int activeKey;
    public static int cacheLimit;
    public static int itemWidth;
    public static int itemHeight;
    public static int avatarSize;
    public static int lineHeight = 12;
    public static int idleTicks;
    public static int rowLimit = 25;
    public static String deviceModel;
    public static int deviceClass;
    public static String lastError;
    public static byte menuMode = 1;
    private static boolean active2;
    public static String inputText = "";
    private static String secondaryText = "";
    public static int currentMode;
    public static boolean needsReconnect;
    public static String fallbackUrl;
    public static String hintKey;
    public static String alignKey;
    private static String loadingText;
    private static Vector knownNames = new Vector();
    public static int flagR;
    public static int flagS;
    private static int pendingRedraw;
    public static boolean busy;
    public static boolean flagU;
    private static int retryCount;
    private static String[] navigationArgs;
    public static String lastMessage;
    public static String buildTimestamp;
    public static boolean flagX;
    public TabController contactBook;
    public EntryList chatList;
    public int focusIndex;
    public ServerConnection connection;
    public MessageList notifier;
    public ListMenu cleanupTask;
    public Display display;
    public boolean autoAway;
    public boolean active;
    private boolean errorShown;
    public boolean visible;
    public boolean blinkState;
    private int pendingTabId;
    private String pendingId;
    public ListMenu2 mainMenu;
    public ListMenu2 secondaryMenu;
    private Vector audioTypes;
    public int focusIndex2;
    public int itemCount;
    public Hashtable entryMap;
    public int pageCount2;
    private int updateDepth;
    public StoredEntry activeRoom;
    public StoredEntry selectedContact;
    public Vector history;
    public Vector cachedImages;
    public Vector pendingItems;
    public Vector backStack;
    public Vector menuItems;
    public Vector cachedItems;
    public Vector listItems;
    public Vector contacts;
    public Vector chatRooms;
    public Vector notifications;
    public Vector friendRequests;
    public boolean paused;
    public SettingsPacket profileStore;
    public ThumbnailGrid gameHelper;
    private ThumbnailGrid thumbGrid;
    private SoundPlayer soundPlayer;
    public AnimatedOverlay progressBar;
    public AnimatedOverlay footerMenu;
    public Vector menuStack;
    public Vector errorItems;
    public Form settingsForm;
    public EventQueue requestQueue;
    public Vector messageQueue;
    public Vector favoriteIds;
    public int stage;
    private String targetName;
    private SnapshotCamera fileTransfer;
    private FileBrowser itemHelper;
    private Main midlet;
    private Command backCommand;
    private Command addItemCommand;
    private Command cancelCommand2;
    private Command exitCommand2;
    private Command confirmCommand;
    private Command cancelCommand;
    private Command helpCommand;
    private Command exitCommand;
    private Command activeCommand;
    private Command acceptCommand;
    private Command retryCommand;
    private Command actionCommand;
    private Command browseCommand;
    private Command backupCommand;
    private Command closeCommand;
    private Command skipCommand;
    private Command continueCommand;
    private Command mainMenuCommand;
    private Command composeCommand;
    private Command inviteCommand;
    private Command extraCommand;
    private Command acceptCommand2;
    private Command declineCommand;
    private Command closeCommand2;
    private Command[] boundCommands;
    private Vector keywordsShort;
    private Vector keywordsLong;
    private Vector browserStack;
    private boolean active3;
    private boolean pendingFlag;
    private boolean needsNotify;
    private boolean notifyFlag;
    private int progressStep;
    private Thread loaderThread;
    private TextBox inputBox;
    private TextBox inputBox2;
    private boolean inputEnabled;
    public static int actionCode;
    public static int bufferHeight = 0;
    public static int bufferWidth = 0;
    public static Image avatarImage;
    public static Hashtable entries;
    public static int lastMode = -1;
    public static Image portraitImage = null;
    public static String lastPayload = null;
    private static String pendingInput = null;
    public static String portraitName = null;
    private boolean initialized;
    private Hashtable defaultMap;
    private Vector frequencies;
    public static byte timeoutCounter;
    private Timer timer;
    private static String hostName;
    public Controller controller;
    public Hashtable tempTable;

    public MainCanvas(Main midlet) {
        focusIndex = 1;
        autoAway = false;
        active = true;
        visible = true;
        pendingTabId = -1;
        pageCount2 = 1;
        active3 = true;
        progressStep = 1;
        initialized = false;
        defaultMap = null;
        controller = null;
        tempTable = null;
        this.midlet = midlet;
        controller = new Controller();
        controller.start();
        System.gc();
        // The host name is static and read only once, so later instances reuse it.
        if (hostName == null) {
            hostName = System.getProperty("microedition.hostname");
        }
        appVersion = this.midlet.getAppProperty("MIDlet-Version");
        statusText = this.midlet.getAppProperty("BUILD");
        cursorPos = 2;
        if (SettingsStore.getDefaultValue(10) == 1) {
            cursorPos = 1;
        }
        requestQueue = new EventQueue();
        clearRecordStores2();
        currentPage = loadSettings(false);
        loadCachedState();
        contactList = loadLanguageSettings(false);
        if (deviceModel == null) {
            String deviceName = null;
            try {
                deviceName = System.getProperty("microedition.platform");
                detectAudioTypes();
            } catch (Exception exception) {
            }
            // Some platforms report the generic "j2me" or nothing at all, so the code falls back
            // to "device.name". Either lookup may throw, and both failures are swallowed.
            if (deviceName == null || deviceName.toLowerCase().equals("j2me")) {
                try {
                    deviceName = System.getProperty("device.name");
                } catch (Exception exception) {
                }
                if (deviceName != null) {
                    deviceModel = deviceName;
                }
            }
            // This test runs before deviceModel is overwritten below, so it only sees a name taken
            // from "device.name". A name from "microedition.platform" never sets deviceClass.
            if (deviceModel != null && deviceModel.indexOf("Sony") != -1) {
                deviceClass = 1;
            }
            // From here on deviceModel holds the composed identification string, not the raw
            // device name. The whole block only runs once per process because the field is static.
            deviceModel = new StringBuffer(String.valueOf(AppUtil
                    .getLocalizedString(193)))
                    .append("/").append(appVersion).append(" (")
                    .append(deviceName != null ? deviceName : "Unknown")
                    .append(") kBrowser").toString();
        }
        focusIndex2 = 99;
        itemCount = 99;
        entryMap = new Hashtable();
        defaultMap = AppUtil.loadEntries("allemo");
        timeoutCounter = 0;
        try {
            frequencies = new Vector();
            // The stored value is a comma-separated list. A missing or empty record leaves an
            // empty vector, and any parse failure is swallowed and still ends up as an empty
            // vector.
            String frequencyList = AppUtil.readRecordString("freqmo", false, "");
            if (frequencyList != null && frequencyList.length() > 0) {
                frequencies = AppUtil.splitString(frequencyList, ",");
            }
        } catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
        } catch (Exception exception1) {
        }
        // The split result may be null, and later code expects a non-null vector.
        if (frequencies == null) {
            frequencies = new Vector();
        }
        boundCommands = new Command[2];
        keywordsShort = new Vector();
        keywordsLong = new Vector();
        browserStack = new Vector();
        messageQueue = new Vector();
        entries = new Hashtable();
        cache = new Hashtable();
        imageCache = new Hashtable();
        pendingImages = new Hashtable();
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        contentHeight = screenHeight;
        contentWidth = screenWidth;
        // A 1x1 off-screen image supplies a Graphics for font measurement before the canvas is
        // ever painted.
        graphics = Image.createImage(1, 1).getGraphics();
        graphics.setFont(Font.getFont(64, 0, 8));
        itemHeight = measureFontHeight(graphics);
        font = Font.getFont(64, 0, 8);
        boldFont = Font.getFont(64, 1, 8);
        largeFont = Font.getFont(64, 0, 0);
        largeFont2 = Font.getFont(64, 0, 16);
        screenWidth2 = font.stringWidth("...");
        activeKey = boldFont.stringWidth("...");
        // The result is discarded, so this line has no effect on any field.
        font.stringWidth("(25/25)");
        cacheLimit = boldFont.stringWidth("(25/25)");
        itemWidth = font.stringWidth(" ");
        // A header row is the measured font height plus 6, plus 3 more. Example: a height of 12
        // gives a header of 21, so on a 320-pixel screen contentHeight2 is 299 and frameCount is
        // 295.
        headerHeight = itemHeight + 6 + 3;
        contentHeight2 = screenHeight - headerHeight;
        idleTicks = itemHeight + 6;
        frameCount = contentHeight2 - 4;
        frameCount2 = screenWidth - 4;
        // Fonts reporting a height of 5 or less fall back to baseline + 3, so the avatar never
        // ends up smaller than that.
        if (graphics.getFont().getHeight() > 5) {
            avatarSize = graphics.getFont().getHeight();
        } else {
            avatarSize = graphics.getFont().getBaselinePosition() + 3;
        }
        history = new Vector();
        cachedImages = new Vector();
        pendingItems = new Vector();
        backStack = new Vector();
        menuItems = new Vector();
        cachedItems = new Vector();
        listItems = new Vector();
        contacts = new Vector();
        chatRooms = new Vector();
        notifications = new Vector();
        friendRequests = new Vector();
        settingsForm = new Form(AppUtil.getLocalizedString(130));
        // The addition binds before the shift, so this is twice (font height + 6) minus 2.
        // Example: a measured height of 12 gives (18 << 1) - 2 = 34.
        rowLimit = (measureFontHeight(graphics) + 6 << 1) - 2;
        lineHeight = SettingsStore.getDefaultValue(12);
        menuStack = new Vector();
        errorItems = new Vector();
        // This is set before scheduleTimeout and the alert, so anything they call back into sees
        // the canvas as built.
        initialized = true;
        scheduleTimeout();
        System.gc();
        display = Display.getDisplay(this.midlet);
        // The first alert type is chosen only when options 5 and 8 are both 1 and both stored
        // strings are non-empty. Otherwise type 4 is shown. An unset config value would throw
        // here.
        if (SettingsStore.config.getInt((short) 5).intValue() == 1
                && SettingsStore.config.getInt((short) 8).intValue() == 1
                && SettingsStore.config.getString((short) 1).length() > 0
                && SettingsStore.config.getString((short) 2).length() > 0) {
            showAlert(1, AppUtil.getLocalizedString(177));
        } else {
            showAlert(
                    4,
                    AppUtil.getLocalizedString(177));
        }
        // The loader thread starts last, so run() never sees fields that are still unset.
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    /**
     * While either overlay is present, bit 0x10 is always added, so the overlay is redrawn
     * together with whatever the caller asked for. Flags accumulate until the paint code clears
     * them.
     */
    public final void addRepaintFlags(int flags) {
        if (progressBar != null || footerMenu != null) {
            pendingRedraw = pendingRedraw | 0x10;
        }
        pendingRedraw = pendingRedraw | flags;
        repaint();
    }

    /**
     * Prefers the baseline offset as the row height and falls back to the full font height when
     * the baseline is 4 or less. Example: a baseline of 11 returns 11 whatever the font height is.
     */
    public static int measureFontHeight(Graphics graphics) {
        if (graphics.getFont().getBaselinePosition() > 4)
            return graphics.getFont().getBaselinePosition();
        else
            return graphics.getFont().getHeight();
    }

    /**
     * The overlay is stopped and cleared while holding its own monitor, so a thread synchronized
     * on the same overlay never sees it half-stopped. The field read before the lock is not itself
     * guarded.
     */
    public final void clearFirstPanel() {
        if (progressBar != null) {
            synchronized (progressBar) {
                progressBar.stop();
                progressBar = null;
            }
        }
    }

    public final void clearSecondPanel() {
        if (footerMenu != null) {
            synchronized (footerMenu) {
                footerMenu.stop();
                footerMenu = null;
            }
        }
    }

    public final void initMainMenu() {
        errorShown = false;
        currentMode = 15;
        mainMenu = new ListMenu2(AppUtil.getLocalizedString(183),
                currentMode, null, null);
        boolean showCredentials = SettingsStore.config.getInt((short) 8)
                .intValue() == 1;
        mainMenu.updateValues(
                showCredentials ? SettingsStore.config.getString((short) 1)
                        : null, showCredentials ? SettingsStore.config.getString((short) 2)
                                : null, null, null, null);
    }

    /**
     * Nested updates are counted. Only the transition from inactive to active calls notify, which
     * wakes one thread waiting on this canvas's monitor. Further nested calls only raise the
     * depth.
     */
    public final void beginUpdate() {
        synchronized (this) {
            updateDepth++;
            if (!active2) {
                active2 = true;
                try {
                    this.notify();
                } catch (Exception exception1) {
                }
            }
            return;
        }
    }

    /**
     * The depth can go negative when calls are unbalanced. Any depth of zero or less still clears
     * the active flag, and the next beginUpdate starts from that value.
     */
    public final void endUpdate() {
        synchronized (this) {
            updateDepth--;
            if (updateDepth <= 0) {
                active2 = false;
            }
            return;
        }
    }

    /**
     * Forgets any unbalanced begin/end pairs, for example after an error path skipped endUpdate.
     */
    public final synchronized void resetUpdateState() {
        updateDepth = 0;
        active2 = false;
    }

    /**
     * The old Command objects are removed before new ones are built, because removeCommand matches
     * by instance. Removing first keeps a second call from leaving duplicate commands behind.
     * inputBox and inputBox2 must already exist or this throws.
     */
    public final void resetCommands() {
        removeCommand(cancelCommand);
        removeCommand(addItemCommand);
        removeCommand(exitCommand2);
        removeCommand(helpCommand);
        removeCommand(confirmCommand);
        removeCommand(retryCommand);
        removeCommand(backCommand);
        removeCommand(cancelCommand2);
        removeCommand(exitCommand);
        removeCommand(actionCommand);
        removeCommand(browseCommand);
        removeCommand(continueCommand);
        removeCommand(mainMenuCommand);
        removeCommand(composeCommand);
        removeCommand(inviteCommand);
        removeCommand(skipCommand);
        removeCommand(backupCommand);
        removeCommand(closeCommand);
        removeCommand(extraCommand);
        removeCommand(acceptCommand2);
        removeCommand(declineCommand);
        removeCommand(acceptCommand);
        removeCommand(closeCommand2);
        inputBox.removeCommand(confirmCommand);
        inputBox.removeCommand(cancelCommand2);
        inputBox2.removeCommand(cancelCommand);
        inputBox2.removeCommand(cancelCommand2);
        inputBox2.removeCommand(mainMenuCommand);
        inputBox2.removeCommand(inviteCommand);
        // The listener is set before the commands are swapped, so inputBox2's commands reach
        // commandAction.
        inputBox2.setCommandListener(this);
        mainMenuCommand = new Command(AppUtil.getLocalizedString(154), 4, 2);
        inviteCommand = new Command(AppUtil.getLocalizedString(155), 4, 3);
        cancelCommand = new Command(AppUtil.getLocalizedString(281), 4, 1);
        addItemCommand = new Command(AppUtil.getLocalizedString(191), 4, 1);
        exitCommand2 = new Command(AppUtil.getLocalizedString(278), 4, 1);
        helpCommand = new Command(AppUtil.getLocalizedString(106), 4, 1);
        confirmCommand = new Command(AppUtil.getLocalizedString(88), 4, 1);
        retryCommand = new Command(AppUtil.getLocalizedString(53), 4, 1);
        backCommand = new Command(AppUtil.getLocalizedString(74), 2, 1);
        cancelCommand2 = new Command(AppUtil.getLocalizedString(29), 2, 1);
        exitCommand = new Command(AppUtil.getLocalizedString(121),
                2, 1);
        actionCommand = new Command(AppUtil.getLocalizedString(348), 4, 1);
        browseCommand = new Command(AppUtil.getLocalizedString(214), 2, 1);
        continueCommand = new Command(AppUtil.getLocalizedString(153), 4, 1);
        composeCommand = new Command(AppUtil.getLocalizedString(60), 4, 1);
        // skipCommand and closeCommand2 share the same label and differ only in command type (4 vs
        // 2), so lookups must compare instances, not labels.
        skipCommand = new Command(AppUtil.getLocalizedString(103),
                4, 1);
        closeCommand2 = new Command(AppUtil.getLocalizedString(103),
                2, 1);
        backupCommand = new Command(AppUtil.getLocalizedString(222), 4, 1);
        closeCommand = new Command(AppUtil.getLocalizedString(52), 2, 1);
        extraCommand = new Command(AppUtil.getLocalizedString(29), 2, 1);
        acceptCommand2 = new Command(AppUtil.getLocalizedString(342), 2, 1);
        declineCommand = new Command(AppUtil.getLocalizedString(251), 4, 1);
        acceptCommand = new Command(AppUtil.getLocalizedString(244), 2, 1);
        inputBox.addCommand(confirmCommand);
        inputBox.addCommand(cancelCommand2);
        inputBox2.addCommand(cancelCommand);
        inputBox2.addCommand(cancelCommand2);
        inputBox2.addCommand(mainMenuCommand);
        inputBox2.addCommand(inviteCommand);
    }

    /**
     * The first entry's style depends on whether the connection is stopped: 2 when stopped, 1
     * otherwise.
     */
    private ListMenu3 createSettingsMenu() {
        ListMenu3 menu;
        menu = new ListMenu3(1, AppUtil.getLocalizedString(191));
        menu.addEntryWithFlag(
                -1,
                AppUtil.getLocalizedString(242),
                connection.stopped ? (byte) 2 : (byte) 1, null, -1,
                        false, null, true);
        menu.addEntry(-1, AppUtil.getLocalizedString(121),
                (byte) 1, null, -1, false, null);
        menu.reset();
        return menu;
    }

    /**
     * The menu is reset before it is pushed, so a reused menu reopens from its initial state.
     */
    public final void addMenu(ListMenu3 menu) {
        menu.reset();
        menuStack.addElement(menu);
    }

    /**
     * The title falls back from name to url to a fixed string, so it is never empty. With
     * showSecondary, the first block is skipped. With neither flag set, only the single flagged
     * entry plus backStack items are added.
     */
    private ListMenu3 createItemMenu(StoredEntry entry, boolean showPrimary,
            boolean showSecondary) {
        String title;
        if (!AppUtil.isEmpty(entry.name)) {
            title = entry.name;
        } else if (!AppUtil.isEmpty(entry.url)) {
            title = entry.url;
        } else {
            title = AppUtil.getLocalizedString(191);
        }
        ListMenu3 menu = new ListMenu3(1, title);
        // While ServerConnection.reconnecting is set, entries use style 1, otherwise style 2. The
        // same rule is repeated in every menu builder below.
        int style = ServerConnection.reconnecting ? 1 : 2;
        if (!showSecondary) {
            // State 99 with no url gets the same label as other states but always style 2,
            // regardless of reconnecting.
            if (entry.state != 99) {
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(237), (byte) style, null,
                                -1, false, null);
            } else if (entry.url != null) {
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(271),
                        (byte) style, null, -1, false, null);
            } else {
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(237),
                        (byte) 2, null, -1, false, null);
            }
            menu.addEntry(
                    -1,
                    AppUtil.getLocalizedString(41),
                    (byte) style, null, -1, false, null);
            menu.addEntry(
                    -1,
                    AppUtil.getLocalizedString(299),
                    (byte) style, null, -1, false, null);
            if (entry.url != null) {
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(313),
                        (byte) style, null, -1, false, null);
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(333),
                        (byte) style, null, -1, false, null);
            }
        }
        if (showPrimary || showSecondary) {
            if (entry.url != null) {
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(133),
                        (byte) style, null, -1, false, null);
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(185),
                        (byte) style, null, -1, false, null);
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(38),
                        (byte) style, null, -1, false, null);
                // This entry is added only for states other than 99, because the first block
                // already adds it for state 99 when a url is present.
                if (entry.state != 99) {
                    menu.addEntry(
                            -1,
                            AppUtil.getLocalizedString(271),
                            (byte) style, null, -1, false, null);
                }
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(334),
                        (byte) style, null, -1, false, null);
                // This entry is always style 1 and carries 105 where the others pass -1.
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(32),
                        (byte) 1, null, 105, false, null);
            }
            menu.addEntry(
                    -1,
                    AppUtil.getLocalizedString(205),
                    (byte) style, null, -1, true, null);
            menu.addEntry(
                    -1,
                    AppUtil.getLocalizedString(107),
                    (byte) style, null, -1, false, null);
            menu.addEntry(
                    -1,
                    AppUtil.getLocalizedString(96),
                    (byte) style, null, -1, false, null);
        } else {
            menu.addEntryWithFlag(
                    -1,
                    AppUtil.getLocalizedString(204),
                    (byte) style, null, -1, true, null, true);
            fillMenu(menu, true);
            menu = appendMenuItems(menu, backStack);
        }
        menu.reset();
        return menu;
    }

    /**
     * The first entry's label depends on entry.visible and is always style 1. The other entries
     * follow the reconnecting style.
     */
    private ListMenu3 createDetailMenu(StoredEntry entry) {
        int style = ServerConnection.reconnecting ? 1 : 2;
        ListMenu3 menu;
        menu = new ListMenu3(2, entry.text);
        menu.addEntry(
                -1,
                entry.visible ? AppUtil.getLocalizedString(123)
                        : AppUtil.getLocalizedString(77),
                        (byte) 1, null, -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(139),
                (byte) style, null, -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(90), (byte) style, null, -1,
                false, null);
        menu.addEntryWithFlag(
                -1,
                AppUtil.getLocalizedString(136),
                (byte) style, null, -1, false, null, true);
        fillMenu(menu, true);
        menu = appendMenuItems(menu, menuItems);
        menu.reset();
        return menu;
    }

    private ListMenu3 createBookmarkMenu() {
        int style = ServerConnection.reconnecting ? 1 : 2;
        ListMenu3 menu;
        menu = new ListMenu3(62, null);
        menu.addEntryWithFlag(
                -1,
                AppUtil.getLocalizedString(332),
                (byte) style, null, -1, false, null, true);
        fillMenu(menu, true);
        menu = appendMenuItems(menu, pendingItems);
        menu.reset();
        return menu;
    }

    /**
     * Static: this builder reads only shared state and none of this canvas's fields.
     */
    private static ListMenu3 createHelpMenu() {
        int style = ServerConnection.reconnecting ? 1 : 2;
        ListMenu3 menu;
        menu = new ListMenu3(62, AppUtil.getLocalizedString(235));
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(239),
                (byte) style, null, -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(211),
                (byte) style, null, -1, false, String
                .valueOf(9));
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(43),
                (byte) style, null, -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(237),
                (byte) style, null, -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(187),
                (byte) style, null, -1, false, null);
        menu.reset();
        return menu;
    }

    /**
     * Each row shows one of two localized values depending on whether config options 5, 8 and 7
     * equal 1.
     */
    private static ListMenu3 createStatusMenu() {
        int style = ServerConnection.reconnecting ? 1 : 2;
        ListMenu3 menu;
        menu = new ListMenu3(62, AppUtil.getLocalizedString(183));
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(27), (byte) style,
                SettingsStore.config.getInt((short) 5).intValue() == 1 ? AppUtil
                        .getLocalizedString(223)
                        : AppUtil
                        .getLocalizedString(221),
                        -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(252),
                (byte) style,
                SettingsStore.config.getInt((short) 8).intValue() == 1 ? AppUtil
                        .getLocalizedString(223)
                        : AppUtil
                        .getLocalizedString(221),
                        -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(184),
                (byte) style,
                SettingsStore.config.getInt((short) 7).intValue() == 1 ? AppUtil
                        .getLocalizedString(223)
                        : AppUtil
                        .getLocalizedString(221),
                        -1, false, null);
        menu.reset();
        return menu;
    }

    private ListMenu3 createRecentMenu() {
        int style = ServerConnection.reconnecting ? 1 : 2;
        ListMenu3 menu;
        menu = new ListMenu3(51, SettingsStore.config.getString((short) 1));
        menu.addEntry(-1, AppUtil.getLocalizedString(323), (byte) style, null, -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(287),
                (byte) style, null, -1, true, null);
        // This entry is present only when ServerConnection.proxyEnabled is set, so later entries
        // shift by one position otherwise.
        if (ServerConnection.proxyEnabled)
            menu.addEntry(
                    -1,
                    AppUtil.getLocalizedString(388),
                    (byte) style, null, -1, false, null);
        menu.addEntryWithFlag(
                -1,
                AppUtil.getLocalizedString(210),
                (byte) style, null, -1, false, String
                .valueOf(1), false);
        menu.addEntryWithFlag(
                -1,
                AppUtil.getLocalizedString(90), (byte) style, null,
                -1, false, null, true);
        fillMenu(menu, true);
        menu = appendMenuItems(menu, history);
        menu.reset();
        return menu;
    }

    private ListMenu3 createHistoryMenu() {
        int style = ServerConnection.reconnecting ? 1 : 2;
        ListMenu3 menu;
        menu = new ListMenu3(39, null);
        menu.addEntry(-1, AppUtil.getLocalizedString(225), (byte) style, null, -1, false, null);
        menu.addEntryWithFlag(
                -1,
                AppUtil.getLocalizedString(79),
                (byte) style, null, -1, false, null, true);
        fillMenu(menu, true);
        menu = appendMenuItems(menu, cachedImages);
        menu.reset();
        return menu;
    }

    /**
     * buildMenu is called even when its result is only used for a size check. Selection-dependent
     * entries appear only when cleanupTask has at least one item.
     */
    private ListMenu3 createPageMenu() {
        int style = ServerConnection.reconnecting ? 1 : 2;
        ListMenu3 menu = new ListMenu3(10, AppUtil.getLocalizedString(66));
        ListMenu3 tabMenu = contactBook.buildMenu();
        if (cleanupTask.getCount() > 0) {
            FriendRecord currentEntry = cleanupTask.getItem(cleanupTask
                    .getSelected());
            // Type 1 and type 2 records get different entries, and any other type gets a single
            // entry. For type 2, only the last label depends on marked.
            if (currentEntry.type == 1) {
                menu.addEntryWithFlag(
                        -1,
                        currentEntry.visible ? AppUtil
                                .getLocalizedString(123)
                                : AppUtil
                                .getLocalizedString(77),
                                (byte) style, null, -1, false, null, true);
            } else if (currentEntry.type == 2) {
                if (currentEntry.marked) {
                    menu.addEntry(
                            -1,
                            AppUtil.getLocalizedString(169),
                            (byte) style, null, -1, false, null);
                    menu.addEntry(
                            -1,
                            AppUtil
                            .getLocalizedString(358),
                            (byte) style, null, -1, false, null);
                    menu.addEntryWithFlag(
                            -1,
                            AppUtil
                            .getLocalizedString(256),
                            (byte) style, null, -1, false, null, true);
                } else {
                    menu.addEntry(
                            -1,
                            AppUtil.getLocalizedString(169),
                            (byte) style, null, -1, false, null);
                    menu.addEntry(
                            -1,
                            AppUtil
                            .getLocalizedString(358),
                            (byte) style, null, -1, false, null);
                    menu.addEntryWithFlag(
                            -1,
                            AppUtil
                            .getLocalizedString(267),
                            (byte) style, null, -1, false, null, true);
                }
            } else {
                menu.addEntry(
                        -1,
                        AppUtil.getLocalizedString(132),
                        (byte) style, null, -1, false, null);
            }
        }
        // This entry is added only when the tab menu has items.
        if (tabMenu.items.size() != 0) {
            menu.addEntry(
                    -1,
                    AppUtil.getLocalizedString(9),
                    (byte) style, null, -1, true, "#");
        }
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(270),
                (byte) style, null, -1, false, null);
        menu.addEntryWithFlag(
                -1,
                AppUtil.getLocalizedString(91),
                (byte) style, null, -1, false, null, true);
        menu.addEntry(
                -1,
                AppUtil
                .getLocalizedString(373),
                (byte) style, null, -1, true, null);
        menu = appendMenuItems(menu, contacts);
        menu.reset();
        return menu;
    }

    /**
     * Every row is style 1, so these options stay selectable while reconnecting. The value shown
     * for focusIndex is inverted relative to the others: 1 maps to label 293.
     */
    private ListMenu3 createOptionsMenu() {
        ListMenu3 menu;
        menu = new ListMenu3(62, AppUtil.getLocalizedString(151));
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(240),
                (byte) 1,
                autoAway ? AppUtil.getLocalizedString(147)
                        : AppUtil
                        .getLocalizedString(293),
                        -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(112),
                (byte) 1,
                focusIndex == 1 ? AppUtil
                        .getLocalizedString(293)
                        : AppUtil
                        .getLocalizedString(147),
                        -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(416),
                (byte) 1,
                active ? AppUtil.getLocalizedString(293)
                        : AppUtil
                        .getLocalizedString(147),
                        -1, false, null);
        menu.reset();
        return menu;
    }

}
