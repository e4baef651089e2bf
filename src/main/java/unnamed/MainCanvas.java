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
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import main.Main;
import java.util.Enumeration;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import javax.microedition.rms.RecordStoreFullException;

public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static String buildId;
    public static int connectionType;
    public static String appVersion;
    // getWidth result.
    public static int contentWidth;
    // getHeight result.
    private static int contentHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int bodyHeight;
    public static boolean running = true;
    public static SettingsPacket theme;
    public static SettingsPacket bannerPacket;
    public static Image ownAvatarImage;
    public static Image logoImage;
    public static String baseUrl;
    public static String lastUrl;
    public static Hashtable cache;
    private static Hashtable imageCache;
    private static Hashtable pendingImages;
    public static int listHeight;
    public static int listWidth;
    public static SettingsPacket languagePack;
    public static Graphics graphics;
    public static Font font;
    public static Font boldFont;
    public static Font mediumFont;
    public static Font largeFont;
    public static int ellipsisWidth;
    public static int boldEllipsisWidth;
    public static int counterWidth;
    public static int spaceWidth;
    public static int itemHeight;
    public static int fontHeight;
    public static int emoticonSize = 12;
    public static int rowHeight;
    public static int avatarSize = 25;
    public static String userAgent;
    public static int deviceClass;
    public static String lastError;
    public static byte menuMode = 1;
    private static boolean updating;
    public static String inputText = "";
    private static String secondaryText = "";
    public static int currentMode;
    public static boolean needsReconnect;
    public static String fallbackUrl;
    public static String sectionUrl;
    public static String siteBaseUrl;
    private static String loadingText;
    private static Vector pickedEmoticons = new Vector();
    public static int sectionCount;
    public static int alertLimit;
    // Repaint request: 0 = nothing, Integer.MAX_VALUE = full repaint, otherwise bit flags of the areas to redraw
    private static int pendingRedraw;
    public static boolean busy;
    public static boolean animating;
    private static int retryCount;
    private static String[] navigationArgs;
    public static String contactListVersion;
    public static String contactListTimestamp;
    public static boolean storeWriteFailed;
    public TabController tabs;
    public EntryList contactList;
    public int emoticonImages;
    public ServerConnection connection;
    public MessageList alertList;
    public ListMenu roomList;
    public Display display;
    public boolean hideImages;
    public boolean chatIcons;
    private boolean errorShown;
    public boolean visible;
    public boolean blinkState;
    private int pendingTabType;
    private String pendingTabTitle;
    public ListMenu2 form;
    public ListMenu2 textForm;
    private Vector audioTypes;
    public int presence;
    public int itemCount;
    public Hashtable cards;
    public int pageCount;
    private int updateDepth;
    public StoredEntry selectedGroup;
    public StoredEntry selectedContact;
    public Vector ownRowExtras;
    public Vector sectionRowExtras;
    public Vector pageRowExtras;
    public Vector contactRowExtras;
    public Vector groupRowExtras;
    public Vector cachedItems;
    public Vector settingsExtras;
    public Vector roomMenuExtras;
    public Vector privateChatExtras;
    public Vector groupChatExtras;
    public Vector roomChatExtras;
    public boolean paused;
    public SettingsPacket imAccount;
    public ThumbnailGrid emoticonGrid;
    private ThumbnailGrid colorGrid;
    private SoundPlayer soundPlayer;
    public AnimatedOverlay progressBar;
    public AnimatedOverlay footerStrip;
    public Vector menuStack;
    public Vector noticeStack;
    public Form cameraForm;
    public EventQueue requestQueue;
    public Vector messageQueue;
    public Vector chatColors;
    public int imSetupStage;
    private String targetName;
    private GamePanel cameraPanel;
    private FileBrowser fileBrowser;
    private Main midlet;
    private Command backCommand;
    private Command optionsCommand;
    private Command cancelCommand;
    private Command goCommand;
    private Command confirmCommand;
    private Command sendMessageCommand;
    private Command editCommand;
    private Command exitCommand;
    private Command fireCommand;
    private Command reloadCommand;
    private Command retryCommand;
    private Command selectCommand;
    private Command noCommand;
    private Command applyCommand;
    private Command closeCommand;
    private Command skipCommand;
    private Command insertCommand;
    private Command emoticonsCommand;
    private Command colorCommand;
    private Command insertNameCommand;
    private Command pageBackCommand;
    private Command writeCommand;
    private Command rejoinCommand;
    private Command skipBackCommand;
    private Command[] boundCommands;
    private Vector keywordsShort;
    private Vector keywordsLong;
    private Vector eventStack;
    private boolean loading;
    private boolean cameraTestRunning;
    private boolean repaintPending;
    private boolean resetPending;
    private int cameraTestStep;
    private Thread loaderThread;
    private TextBox inputBox;
    private TextBox messageBox;
    private boolean inputEnabled;
    public static int actionCode;
    public static int chatIconHeight = 0;
    public static int chatIconWidth = 0;
    public static Image avatarImage;
    public static Hashtable imServices;
    public static int lastMode = -1;
    public static Image captchaImage = null;
    public static String captchaToken = null;
    private static String pendingInput = null;
    public static String captchaText = null;
    private boolean initialized;
    private Hashtable emoticonTable;
    private Vector frequencies;
    public static byte timeoutCounter;
    private Timer timer;
    private static String hostName;
    public AnalyticsTracker tracker;
    public Hashtable groupInfos;

    public MainCanvas(Main midlet) {
        emoticonImages = 1;
        hideImages = false;
        chatIcons = true;
        visible = true;
        pendingTabType = -1;
        pageCount = 1;
        loading = true;
        cameraTestStep = 1;
        initialized = false;
        emoticonTable = null;
        tracker = null;
        groupInfos = null;
        this.midlet = midlet;
        tracker = new AnalyticsTracker();
        tracker.start();
        System.gc();
        // The host name is static and read only once, so later instances reuse it.
        if (hostName == null) {
            hostName = System.getProperty("microedition.hostname");
        }
        appVersion = this.midlet.getAppProperty("MIDlet-Version");
        buildId = this.midlet.getAppProperty("BUILD");
        connectionType = 2;
        if (SettingsStore.getSetting(10) == 1) {
            connectionType = 1;
        }
        requestQueue = new EventQueue();
        clearAllRecordStores();
        theme = loadSettings(false);
        loadCachedState();
        languagePack = loadLanguageSettings(false);
        if (userAgent == null) {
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
                    userAgent = deviceName;
                }
            }
            // This test runs before userAgent is overwritten below, so it only sees a name taken
            // from "device.name". A name from "microedition.platform" never sets deviceClass.
            if (userAgent != null && userAgent.indexOf("Sony") != -1) {
                deviceClass = 1;
            }
            // From here on userAgent holds the composed identification string, not the raw
            // device name. The whole block only runs once per process because the field is static.
            userAgent = new StringBuffer(String.valueOf(AppUtil
                    .getLocalizedString(193)))
                    .append("/").append(appVersion).append(" (")
                    .append(deviceName != null ? deviceName : "Unknown")
                    .append(") kBrowser").toString();
        }
        presence = 99;
        itemCount = 99;
        cards = new Hashtable();
        emoticonTable = AppUtil.loadEntries("allemo");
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
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (Exception e) {
        }
        // The split result may be null, and later code expects a non-null vector.
        if (frequencies == null) {
            frequencies = new Vector();
        }
        boundCommands = new Command[2];
        keywordsShort = new Vector();
        keywordsLong = new Vector();
        eventStack = new Vector();
        messageQueue = new Vector();
        imServices = new Hashtable();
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
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        itemHeight = measureFontHeight(graphics);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        ellipsisWidth = font.stringWidth("...");
        boldEllipsisWidth = boldFont.stringWidth("...");
        counterWidth = boldFont.stringWidth("(25/25)");
        spaceWidth = font.stringWidth(" ");
        // A header row is the measured font height plus 6, plus 3 more. Example: a height of 12
        // gives a header of 21, so on a 320-pixel screen bodyHeight is 299 and listHeight is
        // 295.
        headerHeight = itemHeight + 6 + 3;
        bodyHeight = screenHeight - headerHeight;
        rowHeight = itemHeight + 6;
        listHeight = bodyHeight - 4;
        listWidth = screenWidth - 4;
        // Fonts reporting a height of 5 or less fall back to baseline + 3, so the avatar never
        // ends up smaller than that.
        if (graphics.getFont().getHeight() > 5) {
            fontHeight = graphics.getFont().getHeight();
        } else {
            fontHeight = graphics.getFont().getBaselinePosition() + 3;
        }
        ownRowExtras = new Vector();
        sectionRowExtras = new Vector();
        pageRowExtras = new Vector();
        contactRowExtras = new Vector();
        groupRowExtras = new Vector();
        cachedItems = new Vector();
        settingsExtras = new Vector();
        roomMenuExtras = new Vector();
        privateChatExtras = new Vector();
        groupChatExtras = new Vector();
        roomChatExtras = new Vector();
        cameraForm = new Form(AppUtil.getLocalizedString(130));
        // The addition binds before the shift, so this is twice (font height + 6) minus 2.
        // Example: a measured height of 12 gives (18 << 1) - 2 = 34.
        avatarSize = (measureFontHeight(graphics) + 6 << 1) - 2;
        emoticonSize = SettingsStore.getSetting(12);
        menuStack = new Vector();
        noticeStack = new Vector();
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
            showProgressOverlay(1, AppUtil.getLocalizedString(177));
        } else {
            showProgressOverlay(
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
        if (progressBar != null || footerStrip != null) {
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
    public final void closeProgressBar() {
        if (progressBar != null) {
            synchronized (progressBar) {
                progressBar.stop();
                progressBar = null;
            }
        }
    }

    public final void closeFooterStrip() {
        if (footerStrip != null) {
            synchronized (footerStrip) {
                footerStrip.stop();
                footerStrip = null;
            }
        }
    }

    public final void createLoginForm() {
        errorShown = false;
        currentMode = 15;
        form = new ListMenu2(AppUtil.getLocalizedString(183),
                currentMode, null, null);
        boolean showCredentials = SettingsStore.config.getInt((short) 8)
                .intValue() == 1;
        form.updateValues(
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
            if (!updating) {
                updating = true;
                try {
                    this.notify();
                } catch (Exception e) {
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
                updating = false;
            }
            return;
        }
    }

    /**
     * Forgets any unbalanced begin/end pairs, for example after an error path skipped endUpdate.
     */
    public final synchronized void resetUpdateState() {
        updateDepth = 0;
        updating = false;
    }

    /**
     * The old Command objects are removed before new ones are built, because removeCommand matches
     * by instance. Removing first keeps a second call from leaving duplicate commands behind.
     * inputBox and messageBox must already exist or this throws.
     */
    public final void resetCommands() {
        // On the first call no command exists yet; MIDP ignores removeCommand(null), but the host
        // (MicroEmulator) throws on it.
        if (sendMessageCommand != null) {
        removeCommand(sendMessageCommand);
        removeCommand(optionsCommand);
        removeCommand(goCommand);
        removeCommand(editCommand);
        removeCommand(confirmCommand);
        removeCommand(retryCommand);
        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(exitCommand);
        removeCommand(selectCommand);
        removeCommand(noCommand);
        removeCommand(insertCommand);
        removeCommand(emoticonsCommand);
        removeCommand(colorCommand);
        removeCommand(insertNameCommand);
        removeCommand(skipCommand);
        removeCommand(applyCommand);
        removeCommand(closeCommand);
        removeCommand(pageBackCommand);
        removeCommand(writeCommand);
        removeCommand(rejoinCommand);
        removeCommand(reloadCommand);
        removeCommand(skipBackCommand);
        inputBox.removeCommand(confirmCommand);
        inputBox.removeCommand(cancelCommand);
        messageBox.removeCommand(sendMessageCommand);
        messageBox.removeCommand(cancelCommand);
        messageBox.removeCommand(emoticonsCommand);
        messageBox.removeCommand(insertNameCommand);
        }
        // The listener is set before the commands are swapped, so messageBox's commands reach
        // commandAction.
        messageBox.setCommandListener(this);
        emoticonsCommand = new Command(AppUtil.getLocalizedString(154), Command.OK, 2);
        insertNameCommand = new Command(AppUtil.getLocalizedString(155), Command.OK, 3);
        sendMessageCommand = new Command(AppUtil.getLocalizedString(281), Command.OK, 1);
        optionsCommand = new Command(AppUtil.getLocalizedString(191), Command.OK, 1);
        goCommand = new Command(AppUtil.getLocalizedString(278), Command.OK, 1);
        editCommand = new Command(AppUtil.getLocalizedString(106), Command.OK, 1);
        confirmCommand = new Command(AppUtil.getLocalizedString(88), Command.OK, 1);
        retryCommand = new Command(AppUtil.getLocalizedString(53), Command.OK, 1);
        backCommand = new Command(AppUtil.getLocalizedString(74), Command.BACK, 1);
        cancelCommand = new Command(AppUtil.getLocalizedString(29), Command.BACK, 1);
        exitCommand = new Command(AppUtil.getLocalizedString(121),
                Command.BACK, 1);
        selectCommand = new Command(AppUtil.getLocalizedString(348), Command.OK, 1);
        noCommand = new Command(AppUtil.getLocalizedString(214), Command.BACK, 1);
        insertCommand = new Command(AppUtil.getLocalizedString(153), Command.OK, 1);
        colorCommand = new Command(AppUtil.getLocalizedString(60), Command.OK, 1);
        // skipCommand and skipBackCommand share the same label and differ only in command type (4 vs
        // 2), so lookups must compare instances, not labels.
        skipCommand = new Command(AppUtil.getLocalizedString(103),
                Command.OK, 1);
        skipBackCommand = new Command(AppUtil.getLocalizedString(103),
                Command.BACK, 1);
        applyCommand = new Command(AppUtil.getLocalizedString(222), Command.OK, 1);
        closeCommand = new Command(AppUtil.getLocalizedString(52), Command.BACK, 1);
        pageBackCommand = new Command(AppUtil.getLocalizedString(29), Command.BACK, 1);
        writeCommand = new Command(AppUtil.getLocalizedString(342), Command.BACK, 1);
        rejoinCommand = new Command(AppUtil.getLocalizedString(251), Command.OK, 1);
        reloadCommand = new Command(AppUtil.getLocalizedString(244), Command.BACK, 1);
        inputBox.addCommand(confirmCommand);
        inputBox.addCommand(cancelCommand);
        messageBox.addCommand(sendMessageCommand);
        messageBox.addCommand(cancelCommand);
        messageBox.addCommand(emoticonsCommand);
        messageBox.addCommand(insertNameCommand);
    }

    /**
     * The first entry's style depends on whether the connection is stopped: 2 when stopped, 1
     * otherwise.
     */
    private ListMenu3 createOfflineMenu() {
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
     * entry plus contactRowExtras items are added.
     */
    private ListMenu3 createContactRowMenu(StoredEntry entry, boolean showPrimary,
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
        // While ServerConnection.loggedIn is set, entries use style 1, otherwise style 2. The
        // same rule is repeated in every menu builder below.
        int style = ServerConnection.loggedIn ? 1 : 2;
        if (!showSecondary) {
            // State 99 with no url gets the same label as other states but always style 2,
            // regardless of loggedIn.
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
            addMainMenuEntries(menu, true);
            menu = insertExtraItems(menu, contactRowExtras);
        }
        menu.reset();
        return menu;
    }

    /**
     * The first entry's label depends on entry.collapsed and is always style 1. The other entries
     * follow the loggedIn style.
     */
    private ListMenu3 createGroupRowMenu(StoredEntry entry) {
        int style = ServerConnection.loggedIn ? 1 : 2;
        ListMenu3 menu;
        menu = new ListMenu3(2, entry.text);
        menu.addEntry(
                -1,
                entry.collapsed ? AppUtil.getLocalizedString(123)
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
        addMainMenuEntries(menu, true);
        menu = insertExtraItems(menu, groupRowExtras);
        menu.reset();
        return menu;
    }

    private ListMenu3 createPageRowMenu() {
        int style = ServerConnection.loggedIn ? 1 : 2;
        ListMenu3 menu;
        menu = new ListMenu3(62, null);
        menu.addEntryWithFlag(
                -1,
                AppUtil.getLocalizedString(332),
                (byte) style, null, -1, false, null, true);
        addMainMenuEntries(menu, true);
        menu = insertExtraItems(menu, pageRowExtras);
        menu.reset();
        return menu;
    }

    /**
     * Static: this builder reads only shared state and none of this canvas's fields.
     */
    private static ListMenu3 createPrivacyMenu() {
        int style = ServerConnection.loggedIn ? 1 : 2;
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
    private static ListMenu3 createLoginOptionsMenu() {
        int style = ServerConnection.loggedIn ? 1 : 2;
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

    private ListMenu3 createOwnRowMenu() {
        int style = ServerConnection.loggedIn ? 1 : 2;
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
        addMainMenuEntries(menu, true);
        menu = insertExtraItems(menu, ownRowExtras);
        menu.reset();
        return menu;
    }

    private ListMenu3 createSectionRowMenu() {
        int style = ServerConnection.loggedIn ? 1 : 2;
        ListMenu3 menu;
        menu = new ListMenu3(39, null);
        menu.addEntry(-1, AppUtil.getLocalizedString(225), (byte) style, null, -1, false, null);
        menu.addEntryWithFlag(
                -1,
                AppUtil.getLocalizedString(79),
                (byte) style, null, -1, false, null, true);
        addMainMenuEntries(menu, true);
        menu = insertExtraItems(menu, sectionRowExtras);
        menu.reset();
        return menu;
    }

    /**
     * buildMenu is called even when its result is only used for a size check. Selection-dependent
     * entries appear only when roomList has at least one item.
     */
    private ListMenu3 createRoomListMenu() {
        int style = ServerConnection.loggedIn ? 1 : 2;
        ListMenu3 menu = new ListMenu3(10, AppUtil.getLocalizedString(66));
        ListMenu3 tabMenu = tabs.buildOpenChatsMenu();
        if (roomList.getCount() > 0) {
            ListEntry currentEntry = roomList.getItem(roomList
                    .getSelected());
            // Type 1 and type 2 records get different entries, and any other type gets a single
            // entry. For type 2, only the last label depends on pinned.
            if (currentEntry.type == 1) {
                menu.addEntryWithFlag(
                        -1,
                        currentEntry.collapsed ? AppUtil
                                .getLocalizedString(123)
                                : AppUtil
                                .getLocalizedString(77),
                                (byte) style, null, -1, false, null, true);
            } else if (currentEntry.type == 2) {
                if (currentEntry.pinned) {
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
        menu = insertExtraItems(menu, roomMenuExtras);
        menu.reset();
        return menu;
    }

    /**
     * Every row is style 1, so these options stay selectable while logged out. emoticonImages 1 and
     * chatIcons show label 293; hideImages hides the alert images, so it shows label 147 when set.
     */
    private ListMenu3 createPreferencesMenu() {
        ListMenu3 menu;
        menu = new ListMenu3(62, AppUtil.getLocalizedString(151));
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(240),
                (byte) 1,
                hideImages ? AppUtil.getLocalizedString(147)
                        : AppUtil
                        .getLocalizedString(293),
                        -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(112),
                (byte) 1,
                emoticonImages == 1 ? AppUtil
                        .getLocalizedString(293)
                        : AppUtil
                        .getLocalizedString(147),
                        -1, false, null);
        menu.addEntry(
                -1,
                AppUtil.getLocalizedString(416),
                (byte) 1,
                chatIcons ? AppUtil.getLocalizedString(293)
                        : AppUtil
                        .getLocalizedString(147),
                        -1, false, null);
        menu.reset();
        return menu;
    }

    /**
     * Menu-building part of the main canvas. Each builder creates a fresh ListMenu3 and calls reset()
     * on it before returning it.
     */
        /**
         * Builds the settings menu. Entries that use "state" take 1 while
         * ServerConnection.loggedIn is set and 2 otherwise. The other entries always take 1.
         * Extra items from settingsExtras are merged in last.
         */
        private ListMenu3 buildSettingsMenu() {
                ListMenu3 menu = new ListMenu3(54, AppUtil.getLocalizedString(288));
                byte state;
                if (ServerConnection.loggedIn) {
                        state = 1;
                } else {
                        state = 2;
                }

                menu.addEntry(-1, AppUtil.getLocalizedString(59), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(405), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(235), state, null, -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(183), (byte) 1, null, -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(151), (byte) 1, null, -1, true, null);
                // The value text follows SettingsStore.getSetting(2): string 223 when it is
                // 1, otherwise string 221.
                menu.addEntry(-1, AppUtil.getLocalizedString(302), (byte) 1, SettingsStore.getSetting(2) == 1?AppUtil.getLocalizedString(223):AppUtil.getLocalizedString(221), -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(57), (byte) 1, null, -1, false, null);
                // Shows only the part after the last '-'
                menu.addEntry(-1, AppUtil.getLocalizedString(172), (byte) 1, SettingsStore.config.getString((short) 6).substring(SettingsStore.config.getString((short) 6).lastIndexOf(45) + 1), -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(71), state, null, -1, false, null);
                // This entry is added only when video capture is supported, so the entry count
                // depends on the device.
                if (AppUtil.isVideoCaptureSupported()) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(48), (byte) 1, null, -1, true, null);
                }

                ListMenu3 result;
                (result = insertExtraItems(menu, this.settingsExtras)).reset();
                return result;
        }

        /**
         * Quick menu with four entries. All of them share the loggedIn-dependent state: 1
         * while logged in, 2 otherwise.
         */
        private static ListMenu3 buildCreditMenu() {
                byte state;
                if (ServerConnection.loggedIn) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu = new ListMenu3(62, AppUtil.getLocalizedString(92));
                menu.addEntry(-1, AppUtil.getLocalizedString(69), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(5), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(36), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(313), state, null, -1, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Builds the menu for the entry whose id is pageCount. With a null or empty "entries"
         * table, the defaults stay: string 296, counter shown as off, id 0, and the last item at
         * state 2.
         */
        public final ListMenu3 buildImServiceMenu() {
                String firstLabel = AppUtil.getLocalizedString(296);
                boolean counterSet = false;
                byte entryId = 0;
                boolean lastEnabled = false;
                if (imServices != null && !imServices.isEmpty()) {
                        Style style;
                        byte state;
                        // State 1 or 2 enables the last item. State 2 also switches the
                        // first label to string 297.
                        if ((state = (style = findEntryById(this.pageCount)).state) == 1 || state == 2) {
                                lastEnabled = true;
                                if (state == 2) {
                                        firstLabel = AppUtil.getLocalizedString(297);
                                }
                        }

                        // A counter value of exactly 1 shows string 223 in the third entry. Any
                        // other value shows string 221.
                        if (SettingsStore.getAutoLogin(style.id) == 1) {
                                counterSet = true;
                        }

                        // The first entry carries the style's id as its id, so the handler
                        // can tell which entry was chosen.
                        entryId = style.id;
                }

                ListMenu3 menu;
                (menu = new ListMenu3(24, findEntryById(this.pageCount).name)).addEntry(-1, firstLabel, (byte) 1, null, entryId, false, null);
                menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(108), (byte) 1, null, -1, false, null, true);
                menu.addEntry(-1, AppUtil.getLocalizedString(27), (byte) 1, counterSet?AppUtil.getLocalizedString(223):AppUtil.getLocalizedString(221), -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(255), lastEnabled?(byte) 1:(byte) 2, null, -1, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Lists the stored chat entries in contactList order, each under its own id.
         */
        private ListMenu3 buildGroupPickerMenu(String title, boolean refresh) {
                ListMenu3 menu = new ListMenu3(8, title);
                // When actionCode is 33, one extra leading entry is placed before the stored
                // entries.
                if (actionCode == 33) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(218), (byte) 1, null, -1, false, null);
                }

                Vector storedEntries = this.contactList.getGroups();
                int index = 0;

                while (true) {
                        if (index < storedEntries.size()) {
                                menu.addEntry(-1, ((StoredEntry) storedEntries.elementAt(index)).text, (byte) 1, null, ((StoredEntry) storedEntries.elementAt(index)).id, false, null);
                                ++index;
                                continue;
                        }

                        menu.reset();
                        return menu;
                }
        }

        /**
         * Sort menu. The ids 1, 4, 3 and 99 are compared with presence, and only the match gets
         * the "*" marker. A value outside these four leaves nothing marked.
         */
        private ListMenu3 buildPresenceMenu() {
                ListMenu3 menu;
                (menu = new ListMenu3(9, AppUtil.getLocalizedString(234))).addEntry(8, AppUtil.getLocalizedString(224), (byte) 1, this.presence == 1?"*":null, 1, false, null);
                menu.addEntry(9, AppUtil.getLocalizedString(28), (byte) 1, this.presence == 4?"*":null, 4, false, null);
                menu.addEntry(10, AppUtil.getLocalizedString(35), (byte) 1, this.presence == 3?"*":null, 3, false, null);
                menu.addEntry(11, AppUtil.getLocalizedString(26), (byte) 1, this.presence == 99?"*":null, 99, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Lists only the styles with state 0. "entries" must be non-null here. Order follows
         * Hashtable enumeration, so it is not fixed.
         */
        private static ListMenu3 buildInactiveEntriesMenu(boolean refresh, String title) {
                ListMenu3 menu = new ListMenu3(27, title);
                Enumeration elements = imServices.elements();

                while (elements.hasMoreElements()) {
                        Style style;
                        if ((style = (Style) elements.nextElement()).state == 0) {
                                menu.addEntry(-1, style.name, (byte) 1, null, style.id, false, null);
                        }
                }

                menu.reset();
                return menu;
        }

        /**
         * Returns a titled but empty menu, without calling reset(), when "entries" is null or
         * empty.
         */
        private ListMenu3 buildImMenu() {
                ListMenu3 menu = new ListMenu3(27, AppUtil.getLocalizedString(188));
                if (imServices != null && !imServices.isEmpty()) {
                        boolean hasPending = false;
                        boolean noInactive = true;
                        Enumeration elements = imServices.elements();

                        while (elements.hasMoreElements()) {
                                Style style;
                                // Alignment 0 only sets a flag. Alignments 1 and 2 become entries.
                                // Alignment 2 also marks that a pending entry exists. Other values
                                // are ignored.
                                switch ((style = (Style) elements.nextElement()).state) {
                                        case 0:
                                                noInactive = false;
                                                break;
                                        case 1:
                                                menu.addEntry(-1, style.name, (byte) 1, null, style.id, true, null);
                                                break;
                                        case 2:
                                                hasPending = true;
                                                menu.addEntry(-1, style.name, (byte) 1, null, style.id, true, null);
                                                break;
                                        default:
                                                break;
                                }
                        }

                        // The non-short-circuit & is enough here because both sides are plain
                        // booleans. String 294 is added only when active entries exist and none
                        // are pending.
                        if (!hasPending & menu.items.size() > 0) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(294), (byte) 1, null, -1, false, null);
                        }

                        if (hasPending) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(295), (byte) 1, null, -1, false, null);
                        }

                        if (menu.items.size() > 0) {
                                if (!noInactive) {
                                        // This entry leads to the inactive list, so it appears
                                        // only when at least one state-0 style exists.
                                        menu.addEntry(-1, AppUtil.getLocalizedString(14), (byte) 1, null, -1, true, null);
                                }
                        } else {
                                // Nothing active or pending: list the inactive entries instead
                                menu = buildInactiveEntriesMenu(false, AppUtil.getLocalizedString(14));
                        }

                        menu.reset();
                        return menu;
                } else {
                        return menu;
                }
        }

        /**
         * Resolution menu. Each entry's id equals its setting index, 0 to 8, and index 0 is the
         * default entry. The "*" marks the index stored in SettingsStore.getSetting(8).
         */
        private static ListMenu3 buildResolutionMenu() {
                int selected = SettingsStore.getSetting(8);
                ListMenu3 menu;
                (menu = new ListMenu3(36, AppUtil.getLocalizedString(50))).addEntry(-1, AppUtil.getLocalizedString(49), (byte) 1, selected == 0?"*":null, 0, false, null);
                // A size whose loadSizeSupport value is 0 is shown with state 2. Any other value gives
                // state 1.
                menu.addEntry(-1, "120x160", loadSizeSupport(1) == 0?(byte) 2:1, selected == 1?"*":null, 1, false, null);
                menu.addEntry(-1, "240x320", loadSizeSupport(2) == 0?(byte) 2:1, selected == 2?"*":null, 2, false, null);
                menu.addEntry(-1, "288x352", loadSizeSupport(3) == 0?(byte) 2:1, selected == 3?"*":null, 3, false, null);
                menu.addEntry(-1, "480x640", loadSizeSupport(4) == 0?(byte) 2:1, selected == 4?"*":null, 4, false, null);
                menu.addEntry(-1, "160x120", loadSizeSupport(5) == 0?(byte) 2:1, selected == 5?"*":null, 5, false, null);
                menu.addEntry(-1, "320x240", loadSizeSupport(6) == 0?(byte) 2:1, selected == 6?"*":null, 6, false, null);
                menu.addEntry(-1, "352x288", loadSizeSupport(7) == 0?(byte) 2:1, selected == 7?"*":null, 7, false, null);
                menu.addEntry(-1, "640x480", loadSizeSupport(8) == 0?(byte) 2:1, selected == 8?"*":null, 8, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Both capture entries carry id 0, so the handler has to tell them apart by position.
         */
        private static ListMenu3 buildCameraMenu() {
                ListMenu3 menu;
                (menu = new ListMenu3(62, AppUtil.getLocalizedString(48))).addEntry(-1, AppUtil.getLocalizedString(50), (byte) 1, null, 0, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(51), (byte) 1, null, 0, false, null);
                menu.reset();
                return menu;
        }

        /**
         * actionCode is 55 while the menu object is constructed and is then set to "mode". After
         * the call it always equals "mode".
         */
        private static ListMenu3 buildMediaSourceMenu(int mode) {
                ListMenu3 menu;
                actionCode = 55;
                if (mode == 26) {
                        menu = new ListMenu3(28, AppUtil.getLocalizedString(326));
                } else if (mode == 55) {
                        menu = new ListMenu3(28, AppUtil.getLocalizedString(55));
                } else {
                        menu = new ListMenu3(28, AppUtil.getLocalizedString(292));
                }

                actionCode = mode;
                // Capture and file entries take state 2 when the device lacks the feature, so they
                // stay in place and keep positions stable.
                menu.addEntry(-1, AppUtil.getLocalizedString(130), AppUtil.isVideoCaptureSupported()?(byte) 1:(byte) 2, null, -1, false, null);
                byte fileState;
                if (AppUtil.isFileConnectionSupported()) {
                        fileState = 1;
                } else {
                        fileState = 2;
                }

                menu.addEntry(-1, AppUtil.getLocalizedString(129), fileState, null, -1, false, null);
                // Mode 26 has no third entry.
                if (mode != 26) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(131), (byte) 1, null, -1, false, null);
                }

                menu.reset();
                return menu;
        }

        /**
         * Context menu for the selected contact. chat.state 3, then 2, then any other value,
         * select three different layouts and three different sources of extra items.
         */
        private ListMenu3 buildChatTabMenu() {
                MessageList2 chat = this.tabs.modelAt(this.tabs.selected);
                Vector extras = null;
                ListMenu3 menu;
                (menu = new ListMenu3(29, AppUtil.getLocalizedString(191))).addEntryWithFlag(-1, AppUtil.getLocalizedString(342), (byte) 1, null, -1, false, null, true);
                // The entry with string 403 appears only when chat.type is positive.
                if (chat.type > 0) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(403), (byte) 1, null, -1, true, null);
                }

                if (chat.state == 3) {
                        menu.setTitle(chat.title);
                        // Entries carry numeric ids (100 to 108 and 1000), so a handler can rely
                        // on ids rather than on positions, which shift with the conditional
                        // entries.
                        menu.addEntry(-1, AppUtil.getLocalizedString(330), (byte) 1, null, 102, true, "*");
                        menu.addEntry(-1, AppUtil.getLocalizedString(237), (byte) 1, null, 101, true, null);
                        menu.addEntry(-1, AppUtil.getLocalizedString(418), (byte) 1, null, 103, true, null);
                        menu.addEntry(-1, AppUtil.getLocalizedString(133), (byte) 1, null, 100, true, null);
                        menu.addEntry(-1, AppUtil.getLocalizedString(45), (byte) 1, null, 106, true, null);
                        menu.addEntry(-1, AppUtil.getLocalizedString(404), (byte) 1, null, 108, true, null);
                        menu.addEntry(-1, AppUtil.getLocalizedString(313), (byte) 1, null, 1000, true, null);
                        menu.addEntry(-1, AppUtil.getLocalizedString(171), (byte) 1, null, 104, true, null);
                        menu.addEntry(-1, AppUtil.getLocalizedString(32), (byte) 1, null, 105, true, null);
                        menu.addEntry(-1, AppUtil.getLocalizedString(259), (byte) 1, null, -1, false, null);
                        menu.addEntry(-1, AppUtil.getLocalizedString(358), (byte) 1, null, -1, false, null);
                        menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(267), (byte) 1, null, -1, false, null, true);
                        // With state 3, the extras come from roomChatExtras.
                        extras = this.roomChatExtras;
                } else if (chat.state == 2) {
                        menu.setTitle(AppUtil.getLocalizedString(135));
                        if (chat.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(330), (byte) 1, null, 102, true, "*");
                        }

                        if (chat.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(16), (byte) 1, null, chat.kind, true, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(237), (byte) 1, null, 101, true, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(418), (byte) 1, null, 103, true, null);
                        } else {
                                Vector activeNames;
                                // Each element of getActiveNames must parse as an int, or
                                // Integer.parseInt throws NumberFormatException. Every matching
                                // element adds the group again, so duplicate names repeat the
                                // entries.
                                if ((activeNames = getActiveNames()).size() > 0) {
                                        for (int index = 0; index < activeNames.size(); ++index) {
                                                if (chat.kind == Integer.parseInt(activeNames.elementAt(index).toString())) {
                                                        menu.addEntry(-1, AppUtil.getLocalizedString(16), (byte) 1, null, chat.kind, true, null);
                                                        menu.addEntry(-1, AppUtil.getLocalizedString(237), (byte) 1, null, 101, true, null);
                                                        menu.addEntry(-1, AppUtil.getLocalizedString(418), (byte) 1, null, 103, true, null);
                                                }
                                        }
                                }
                        }

                        menu.addEntry(-1, AppUtil.getLocalizedString(292), (byte) 1, null, -1, true, null);
                        if (chat.kind == 1) {
                                menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(45), (byte) 1, null, 106, true, null, true);
                                menu.addEntry(-1, AppUtil.getLocalizedString(313), (byte) 1, null, 1000, true, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(133), (byte) 1, null, 100, true, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(32), (byte) 1, null, 105, true, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(259), (byte) 1, null, -1, false, null);
                        }

                        // With state 2, the extras come from notifications.
                        extras = this.groupChatExtras;
                } else {
                        menu.setTitle(AppUtil.getLocalizedString(237));
                        if (chat.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(418), (byte) 1, null, 103, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(329), (byte) 1, null, -1, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(185), (byte) 1, null, -1, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(133), (byte) 1, null, -1, false, null);
                        }

                        if (chat.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(16), (byte) 1, null, chat.kind, true, null);
                        } else {
                                Vector activeNames;
                                if ((activeNames = getActiveNames()).size() > 0) {
                                        for (int index = 0; index < activeNames.size(); ++index) {
                                                if (chat.kind == Integer.parseInt(activeNames.elementAt(index).toString())) {
                                                        menu.addEntry(-1, AppUtil.getLocalizedString(16), (byte) 1, null, chat.kind, true, null);
                                                }
                                        }
                                }
                        }

                        if (chat.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(292), (byte) 1, null, -1, true, null);
                        } else {
                                menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(292), (byte) 1, null, -1, true, null, true);
                        }

                        if (chat.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(45), (byte) 1, null, 106, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(404), (byte) 1, null, 108, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(313), (byte) 1, null, 1000, false, null);
                                menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(32), (byte) 1, null, -1, false, null, true);
                                // In the other branch the extras are set only when kind is 1.
                                // Otherwise they stay null and nothing is merged.
                                extras = this.privateChatExtras;
                        }
                }

                menu.addEntry(-1, AppUtil.getLocalizedString(9), (byte) 1, null, -1, true, "#");
                if (chat.state == 3) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(270), (byte) 1, null, -1, false, null);
                }

                menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(194), (byte) 1, null, -1, false, null, true);
                menu.addEntry(-1, AppUtil.getLocalizedString(373), (byte) 1, null, -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(75), (byte) 1, null, -1, false, null);
                ListMenu3 result;
                (result = insertExtraItems(menu, extras)).reset();
                return result;
        }

        // Inserts each extra item at its preferred index, appending it when that index is past the end
        private static ListMenu3 insertExtraItems(ListMenu3 menu, Vector extras) {
                if (extras != null && extras.size() > 0) {
                        for (int index = 0; index < extras.size(); ++index) {
                                ChatMessage addon = (ChatMessage) extras.elementAt(index);
                                if (menu.items.size() == 0) {
                                        menu.insertEntry(-1, 0, addon.text, (byte) 1, null, addon.detail, false, null, false);
                                } else if (addon.value > menu.items.size() - 1) {
                                        menu.insertEntry(-1, menu.items.size(), addon.text, (byte) 1, null, addon.detail, false, null, false);
                                } else {
                                        menu.insertEntry(-1, addon.value, addon.text, (byte) 1, null, addon.detail, false, null, false);
                                }
                        }

                        return menu;
                }

                return menu;
        }

        /**
         * The entry with string 63 needs a non-null url and a type other than 99. After it come
         * the styles with state 2 for which the entry has an attribute and a code other than
         * 99, each keyed by its padding as a string.
         */
        private static ListMenu3 buildStartChatMenu(StoredEntry entry) {
                ListMenu3 menu = new ListMenu3(25, AppUtil.getLocalizedString(237));
                if (entry.url != null && entry.type != 99) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(63), (byte) 1, null, 1, false, null);
                }

                Enumeration elements = imServices.elements();

                while (elements.hasMoreElements()) {
                        Style style;
                        if ((style = (Style) elements.nextElement()).state == 2 && entry.getAttribute(String.valueOf(style.id)) != null && entry.getCode(String.valueOf(style.id)) != 99) {
                                // These entries use the style's spacing as their id, not its
                                // padding.
                                menu.addEntry(-1, style.name, (byte) 1, null, style.code, false, null);
                        }
                }

                menu.reset();
                return menu;
        }

        /**
         * Generic options menu. The entry with string 73 is included only on request, and
         * the contacts extras are merged in at the end.
         */
        private ListMenu3 buildRoomTabMenu(boolean withFirstEntry) {
                ListMenu3 menu = new ListMenu3(46, AppUtil.getLocalizedString(191));
                if (withFirstEntry) {
                        menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(73), (byte) 1, null, -1, false, null, true);
                }

                menu.addEntry(-1, AppUtil.getLocalizedString(373), (byte) 1, null, -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(76), (byte) 1, null, -1, false, null);
                ListMenu3 result;
                (result = insertExtraItems(menu, this.roomMenuExtras)).reset();
                return result;
        }

        private ListMenu3 buildTabMenu() {
                return this.tabs.buildOpenChatsMenu();
        }

        /**
         * Account menu. All four entries share the loggedIn-dependent state.
         */
        private static ListMenu3 buildGroupHomeMenu() {
                byte state;
                if (ServerConnection.loggedIn) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu = new ListMenu3(29, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(402), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(66), state, null, -1, false, null);
                menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(400), state, null, -1, false, null, false);
                menu.addEntry(-1, AppUtil.getLocalizedString(401), state, null, -1, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Main menu. The two non-null last arguments ("1" and "7") are attached only to the first
         * and third entries.
         */
        private static ListMenu3 buildMyStuffMenu() {
                byte state;
                if (ServerConnection.loggedIn) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu;
                (menu = new ListMenu3(62, null)).addEntry(-1, AppUtil.getLocalizedString(210), state, null, -1, false, String.valueOf(1));
                menu.addEntry(-1, AppUtil.getLocalizedString(377), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(374), state, null, -1, false, String.valueOf(7));
                menu.addEntry(-1, AppUtil.getLocalizedString(382), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(209), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(390), state, null, -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(55), state, null, -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(371), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(54), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(92), state, null, -1, true, null);
                menu.reset();
                return menu;
        }

        /**
         * Two-entry menu titled with string 44. Both entries follow the loggedIn state.
         */
        private static ListMenu3 buildPhoneMenu() {
                byte state;
                if (ServerConnection.loggedIn) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu;
                (menu = new ListMenu3(61, AppUtil.getLocalizedString(44))).addEntry(-1, AppUtil.getLocalizedString(41), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(299), state, null, -1, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Chat options menu. The base entries follow the loggedIn state.
         */
        private static ListMenu3 buildAddContactMenu() {
                byte state;
                if (ServerConnection.loggedIn) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu;
                (menu = new ListMenu3(62, AppUtil.getLocalizedString(12))).addEntry(-1, AppUtil.getLocalizedString(40), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(39), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(15), state, null, -1, false, null);
                if (imServices != null) {
                        // The extra entry is shown once any pending entry exists
                        Enumeration elements = imServices.elements();
                        while (elements.hasMoreElements()) {
                                if (((Style) elements.nextElement()).state == 2) {
                                        menu.addEntry(-1, AppUtil.getLocalizedString(372), state, null, -1, false, null);
                                        // The break stops after the first state-2 style, so
                                        // the entry is added at most once.
                                        break;
                                }
                        }
                }

                menu.reset();
                return menu;
        }

        /**
         * The label of the second entry follows contactList.showOffline: string 359 when it is set, 360
         * otherwise.
         */
        private ListMenu3 buildContactsMenu() {
                byte state;
                if (ServerConnection.loggedIn) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu = new ListMenu3(62, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(12), state, null, -1, true, null);
                menu.addEntry(-1, this.contactList.showOffline?AppUtil.getLocalizedString(359):AppUtil.getLocalizedString(360), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(324), state, null, -1, false, null);
                menu.reset();
                return menu;
        }

        /**
         * addMainMenuEntries adds the entries, and reset() follows so the filled list starts from its reset
         * state.
         */
        private ListMenu3 buildMainMenu() {
                ListMenu3 menu = new ListMenu3(62, AppUtil.getLocalizedString(373));
                this.addMainMenuEntries(menu, false);
                menu.reset();
                return menu;
        }

    // Main canvas: paints the current screen with its dialogs and overlays, and sets the soft-key commands.
    private static ListMenu3 addMainMenuEntries(ListMenu3 menu, boolean featured) {
        // Entries are state 1 while logged in and state 2 otherwise. The entry added only for
        // featured menus is always state 1.
        byte state = (ServerConnection.loggedIn) ? (byte)1 : (byte)2;
        menu.addEntry(-1, AppUtil.getLocalizedString(195), state, null, -1, false, String.valueOf(3));
        menu.addEntry(-1, AppUtil.getLocalizedString(190), state, null, -1, true, null);
        menu.addEntry(-1, AppUtil.getLocalizedString(128), state, null, -1, true, null);
        menu.addEntry(-1, AppUtil.getLocalizedString(158), state, null, -1, false, null);
        menu.addEntry(-1, AppUtil.getLocalizedString(140), state, null, -1, false, String.valueOf(7));
        menu.addEntry(-1, AppUtil.getLocalizedString(367), state, null, -1, false, null);
        menu.addEntry(-1, AppUtil.getLocalizedString(194), state, null, -1, false, null);
        menu.addEntry(-1, AppUtil.getLocalizedString(385), state, null, -1, false, null);
        menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(192), state, null, -1, false, null, true);
        // This entry appears only when the entries table exists and holds at least one element.
        if (imServices != null && !imServices.isEmpty()) {
            menu.addEntry(-1, AppUtil.getLocalizedString(188), state, null, -1, true, null);
        }
        menu.addEntry(-1, AppUtil.getLocalizedString(44), state, null, -1, true, null);
        menu.addEntry(-1, AppUtil.getLocalizedString(396), state, null, -1, false, null);
        menu.addEntry(-1, AppUtil.getLocalizedString(288), state, null, -1, true, null);
        // The 145 entry is flagged only in the featured menu, and only that menu gets the trailing
        // 121 entry.
        if (featured) {
            menu.addEntryWithFlag(-1, AppUtil.getLocalizedString(145), state, null, -1, false, null, true);
            menu.addEntry(-1, AppUtil.getLocalizedString(121), (byte)1, null, -1, false, null);
        } else {
            menu.addEntry(-1, AppUtil.getLocalizedString(145), state, null, -1, false, null);
        }
        return menu;
    }

    /**
     * Returns the most recently pushed dialog, or null when none is open. Reads are locked on
     * menuStack against concurrent pushes and pops.
     */
    public final ListMenu3 getTopDialog() {
        synchronized (menuStack) {
            if (menuStack.isEmpty()) {
                return null;
            }
            return (ListMenu3) menuStack.lastElement();
        }
    }

    /**
     * Returns the most recently added overlay, or null when none is open.
     */
    private DialogBox getTopNotice() {
        synchronized (noticeStack) {
            if (noticeStack.isEmpty()) {
                return null;
            }
            return (DialogBox) noticeStack.lastElement();
        }
    }

    /**
     * Removing from an empty stack does nothing.
     */
    private void popDialog() {
        synchronized (menuStack) {
            if (!menuStack.isEmpty()) {
                menuStack.removeElementAt(menuStack.size() - 1);
            }
        }
    }

    public final void popNotice() {
        synchronized (noticeStack) {
            if (!noticeStack.isEmpty()) {
                noticeStack.removeElementAt(noticeStack.size() - 1);
            }
        }
    }

    /**
     * All dialogs are dropped at once under the stack lock.
     */
    public final void clearDialogs() {
        synchronized (menuStack) {
            menuStack.removeAllElements();
        }
    }

    private void setItemValue(String name, String value) {
        // The menu stack must not be empty, or this throws. Only the first item with a matching
        // name is updated, and an unknown name changes nothing.
        ListMenu3 dialog = (ListMenu3)menuStack.elementAt(menuStack.size() - 1);
        for (int i = 0, n = dialog.items.size(); i < n; i++) {
            ChatMessage item = (ChatMessage)dialog.items.elementAt(i);
            if (item.text.equals(name)) {
                item.rightLabel = value;
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        try {
            int paintedHeight = 0;
            boolean clipAll = true;

            Binding entry = null;
            if (tabs != null) {
                entry = tabs.entryAt(tabs.selected);
            }

            if (pendingRedraw == 0) { return; }

            // stop the chat list scrolling unless only the chat area is repainted
            if ((pendingRedraw == Integer.MAX_VALUE || (pendingRedraw & 0x40) <= 0) && currentMode != 10
                    && contactList != null && contactList.size() > 0) {
                contactList.stopScroll();
                contactList.refreshFromAnchor();
            }

            // show queued notifications when no dialog or overlay is open
            if ((!messageQueue.isEmpty() || !eventStack.isEmpty())
                    && progressBar == null && footerStrip == null && noticeStack.isEmpty()
                    && menuStack.isEmpty() && display.getCurrent() != inputBox
                    && display.getCurrent() != messageBox
                    && (currentMode == 10 || currentMode == 6 || currentMode == 50)) {
                if (!messageQueue.isEmpty()) {
                    // The first queued message is only read here, not removed. It will show again
                    // on later repaints until it is dequeued.
                    Message msg = (Message)messageQueue.firstElement();
                    if (msg.type == 2) {
                        if (msg.priority == 1) {
                            if (msg.flags == 0) {
                                pushNotice(msg.title, 43, msg.text == null ? AppUtil.getLocalizedString(152) : msg.text, currentMode, 7, -1);
                            } else if (msg.flags == 1) {
                                pushNotice(msg.title, 43, msg.text == null ? AppUtil.getLocalizedString(337) : msg.text, currentMode, 7, -1);
                            }
                        }
                    } else if (msg.type == 1) {
                        if (msg.category == 1) {
                            pushNotice(msg.url, 51, msg.hint == null ? AppUtil.getLocalizedString(241) : msg.hint, currentMode, 9, -1);
                        } else if (msg.category == 2) {
                            pushNotice(msg.url, 51, msg.hint == null ? AppUtil.getLocalizedString(241) : msg.hint, currentMode, 8, -1);
                        }
                    }
                    // A full repaint is requested so that the new notice is drawn on the next
                    // frame.
                    addRepaintFlags(Integer.MAX_VALUE);
                } else if (!eventStack.isEmpty()) {
                    // Locked so that the browser stack cannot change between the emptiness test
                    // and the peek.
                    synchronized (eventStack) {
                        pushNotice(peekEvent().getString((short) 4), actionCode, AppUtil.getLocalizedString(124), currentMode, 5, -1);
                    }
                    addRepaintFlags(Integer.MAX_VALUE);
                }
            }

            // The underlying screen is painted on a full repaint, on a value of exactly 2, when
            // none of the bits 4, 8 and 0x10 is set, or whenever a footer menu is shown. For
            // example, 6 (2|4) with no footer skips this block and redraws only the dialog stack
            // further down.
            if (pendingRedraw == Integer.MAX_VALUE || pendingRedraw == 2
                    || (pendingRedraw & 4) <= 0 && (pendingRedraw & 0x10) <= 0 && (pendingRedraw & 8) <= 0
                    || footerStrip != null) {
                // This is a partial repaint while an overlay, dialog or progress bar is open and
                // none of their bits are set. Redrawing the base screen here would paint over the
                // open layer, so the method only halts chat scrolling and leaves pendingRedraw
                // unchanged.
                if (pendingRedraw != Integer.MAX_VALUE && (!noticeStack.isEmpty() || !menuStack.isEmpty() || progressBar != null)
                        && (pendingRedraw & 4) == 0 && (pendingRedraw & 0x10) == 0 && (pendingRedraw & 8) == 0) {
                    if (contactList != null && contactList.size() > 0) {
                        contactList.stopScroll();
                        contactList.refreshFromAnchor();
                    }
                    return;
                }
                if (currentMode != 10 && currentMode != 6 && currentMode != 50 && currentMode != 55
                        && currentMode != 48) {
                    if (currentMode == 45) {
                        if (cameraPanel.state > 0) {
                            cameraPanel.paintPreview(g);
                            paintedHeight = screenHeight;
                        }
                    } else if (currentMode == 47) {
                        fileBrowser.paint(g);
                        paintedHeight = screenHeight;
                    } else if (currentMode != 7 && currentMode != 59 && currentMode != 61) {
                        if (form != null && form.mode == currentMode) {
                            if (form == null && currentMode == 60) {
                                removeAllCommands();
                                form = new ListMenu2(AppUtil.getLocalizedString(386), currentMode, null, null, captchaImage, captchaToken, captchaText);
                            }
                        } else {
                            switch (currentMode) {
                                case 13: case 54:
                                    form = new ListMenu2(AppUtil.getLocalizedString(86), currentMode, null, null);
                                    break;
                                case 60:
                                    removeAllCommands();
                                    form = new ListMenu2(AppUtil.getLocalizedString(386), currentMode, null, null, captchaImage, captchaToken, captchaText);
                                    break;
                                case 62:
                                    form = new ListMenu2(AppUtil.getLocalizedString(248), currentMode, null, null);
                                    break;
                                case 43:
                                    form = new ListMenu2(AppUtil.getLocalizedString(340), currentMode, null, null);
                                    break;
                                case 23:
                                    form = new ListMenu2(AppUtil.getLocalizedString(158), currentMode, null, null);
                                    break;
                                case 40:
                                    form = new ListMenu2(AppUtil.getLocalizedString(262), currentMode, null, null);
                                    break;
                                case 49:
                                    form = new ListMenu2(AppUtil.getLocalizedString(341), currentMode, null, null);
                                    break;
                                case 1:
                                    form = new ListMenu2(AppUtil.getLocalizedString(372), currentMode, null, contactList.getGroups());
                                    break;
                                case 52:
                                    form = new ListMenu2(AppUtil.getLocalizedString(15), currentMode, null, contactList.getGroups());
                                    break;
                                case 14:
                                    form = new ListMenu2(AppUtil.getLocalizedString(126), currentMode, null, null);
                                    break;
                                case 41:
                                    form = new ListMenu2(AppUtil.getLocalizedString(8), currentMode, null, null);
                                    break;
                                case 15:
                                    createLoginForm();
                                    break;
                                case 30:
                                    form = new ListMenu2(AppUtil.getLocalizedString(248), currentMode, pendingInput, null, captchaImage, captchaToken, captchaText);
                                    break;
                                case 9:
                                    form = new ListMenu2(AppUtil.getLocalizedString(87), currentMode, null, null);
                                    break;
                                case 57:
                                    form = new ListMenu2(AppUtil.getLocalizedString(11), currentMode, null, contactList.getGroups());
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (textForm == null || textForm.mode != currentMode) {
                            if (currentMode == 49) {
                                textForm = new ListMenu2(AppUtil.getLocalizedString(193), currentMode, null, null);
                            }
                        }

                        switch (currentMode) {
                            case 49: case 36:
                                textForm.paint(g);
                                break;
                            case 60:
                                if (form != null) form.paint(g);
                                break;
                            default:
                                if (form != null) form.paint(g);
                                break;
                        }

                        paintedHeight = screenHeight;
                    } else {
                        if (currentMode == 61) {
                            ThumbnailGrid grid = null;
                            grid.drawGrid(g, null, emoticonTable.size());
                        } else if (currentMode == 7) {
                            String selected = emoticonGrid.drawGrid(g, pickedEmoticons, emoticonTable.size());
                            if (selected != null) {
                                if (findCard(selected) == null) {
                                    StringBuffer buf = new StringBuffer();
                                    boolean complete = false;
                                    // Selected names are collected up to a limit, and each name is
                                    // kept only once. The limit is the visible count when fewer
                                    // than 5 are visible and the list has room for one more;
                                    // otherwise it is 5. For example, with 3 visible and none
                                    // known, the limit is 3, and the third pick sends "a b c".
                                    if (pickedEmoticons.size() < 5 && !containsName(selected)) {
                                        int max = (emoticonGrid.getVisibleCount() < 5 && 5 > pickedEmoticons.size() + 1)
                                                  ? emoticonGrid.getVisibleCount() : 5;
                                        pickedEmoticons.addElement(selected);
                                        if (pickedEmoticons.size() == max) {
                                            complete = true;
                                            for (int i = 0; i < pickedEmoticons.size(); i++) {
                                                buf.append(pickedEmoticons.elementAt(i).toString());
                                                buf.append(" ");
                                            }
                                        }
                                    }
                                    if (complete) {
                                        requestEmoticons(buf.toString().trim(), 0);
                                    }
                                }
                                // This runs under the canvas monitor so that a thread waiting on
                                // this object sees pendingRedraw = 2 and repaintPending together once
                                // notifyAll wakes it. The return skips the clip reset and the
                                // command selection below.
                                synchronized (this) {
                                    try {
                                        pendingRedraw = 2;
                                        repaintPending = true;
                                        notifyAll();
                                        setCommands(insertCommand, backCommand);
                                        fireCommand = insertCommand;
                                        return;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (currentMode == 59) {
                            this.colorGrid.drawGrid(g, null, emoticonTable.size());
                        }
                        paintedHeight = screenHeight;
                        clipAll = pendingRedraw == Integer.MAX_VALUE;
                    }
                } else {
                    // main chat view
                    if ((pendingRedraw & 1) > 0) {
                        tabs.paintList(g);
                        // A repaint limited to the contact list (value 1) ends here.
                        if (pendingRedraw == 1) { pendingRedraw = 0; return; }

                        // Once the contact book is idle, its pending redraw request is dropped
                        // instead of blanking the content area below.
                        if (tabs.idle && tabs.needsRedraw) {
                            tabs.needsRedraw = false;
                        }

                        // While the contact book still needs a redraw, the content area is cleared
                        // to the background and no soft keys are shown. The return leaves
                        // pendingRedraw set so that a later repaint paints it again.
                        if (tabs.needsRedraw) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            AppUtil.drawPanel(g, 0, headerHeight, 2, screenWidth, screenHeight - headerHeight, false, false);
                            AppUtil.tileImage(g, 0, headerHeight, screenWidth, screenHeight - headerHeight);
                            removeAllCommands();
                            return;
                        }
                    }

                    if ((pendingRedraw & 2) > 0 || (pendingRedraw & 0x40) > 0 || (pendingRedraw & 0x80) > 0) {
                        int type = tabs.typeAt(tabs.selected);
                        if (type == 1) {
                            // The chat list is redrawn fully unless this repaint is only for the
                            // chat area (0x40), in which case the incremental path is used.
                            if (pendingRedraw == Integer.MAX_VALUE || (pendingRedraw & 0x40) == 0) {
                                paintedHeight = contactList.paintList(g, false);
                            } else {
                                paintedHeight = contactList.paintList(g, true);
                            }
                            clipAll = pendingRedraw == Integer.MAX_VALUE;
                        } else if (type == 2) {
                            alertList.paint(g);
                            paintedHeight = screenHeight;
                            clipAll = pendingRedraw == Integer.MAX_VALUE;
                        } else if (type == 8) {
                            // The request is sent only when the list is empty and no request with
                            // code 713 is already pending, so repeated repaints do not queue
                            // duplicates.
                            if (roomList.getCount() == 0 && !connection.hasPending((short) 713)) {
                                connection.requestRoomCategories();
                            }
                            roomList.paint(g);
                            paintedHeight = screenHeight;
                        } else if (type == 7 || type == 9) {
                            PageManager view = entry.owner;
                            if (view.current != null) {
                                view.current.paint(g);
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            tabs.paintList(g);
                            // A repaint of exactly 128 keeps the current clip and commands;
                            // anything else goes on to reset them.
                            if (pendingRedraw == 128) {
                                clipAll = false;
                            } else {
                                clipAll = true;
                            }
                            paintedHeight = screenHeight;
                        } else {
                            tabs.modelAt(tabs.selected).paint(g);
                            paintedHeight = screenHeight;
                            clipAll = pendingRedraw == Integer.MAX_VALUE;
                        }
                    }
                }
            }

            int xOff = 3;
            // Dialogs start below the footer menu when one is shown, leaving 2 px of spacing.
            int yOff = (footerStrip != null) ? footerStrip.box_h + 2 : 2;

            if (progressBar != null) {
                synchronized (progressBar) {
                    if (pendingRedraw == Integer.MAX_VALUE || (pendingRedraw & 0x10) <= 0) {
                        progressBar.paint(g, true);
                    } else {
                        progressBar.paint(g, false);
                        pendingRedraw = 0;
                        return;
                    }
                }
            } else if (!noticeStack.isEmpty()) {
                synchronized (noticeStack) {
                    if (pendingRedraw == Integer.MAX_VALUE) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        AppUtil.tileImage(g, 0, 0, screenWidth, screenHeight);
                    }
                    ((DialogBox)noticeStack.lastElement()).paint(g, 0);
                    if (pendingRedraw != Integer.MAX_VALUE && (pendingRedraw & 8) > 0) {
                        pendingRedraw = 0;
                        return;
                    }
                }
            } else if (!menuStack.isEmpty()) {
                synchronized (menuStack) {
                    int depth = menuStack.size();
                    // The top dialog is always painted, but lower ones only on a full repaint,
                    // because a partial repaint leaves them as already drawn. Each level is
                    // shifted 10 px to the right; with a depth of 3, the x offsets are 3, 13 and
                    // 23.
                    for (int i = 0; i < depth; i++) {
                        if (i == depth - 1) {
                            if (pendingRedraw == Integer.MAX_VALUE) {
                                g.setClip(0, 0, screenWidth, screenHeight);
                                AppUtil.tileImage(g, 0, 0, screenWidth, screenHeight);
                            }
                            ((ListMenu3)menuStack.elementAt(i)).paint(g, xOff, yOff);
                        } else if (pendingRedraw == Integer.MAX_VALUE) {
                            ((ListMenu3)menuStack.elementAt(i)).paint(g, xOff, yOff);
                        }
                        xOff += 10;
                    }
                    if (pendingRedraw != Integer.MAX_VALUE && (pendingRedraw & 4) > 0) {
                        clipAll = false;
                    }
                }
            }

            if (footerStrip != null) {
                synchronized (footerStrip) {
                    // The flag tells the footer whether it fits in the height left below the
                    // header after the painted content, including the 2 px margin.
                    footerStrip.paint(g, footerStrip.box_h < screenHeight - headerHeight - 2 - paintedHeight);
                    if (pendingRedraw == 16) {
                        clipAll = false;
                    }
                }
            }

            // When clipAll is false the repaint was partial. The flags are cleared and the
            // soft-key commands are left as they were.
            if (!clipAll) {
                pendingRedraw = 0;
                return;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // A value of exactly 32 only restores the full clip and leaves the commands untouched.
            if (pendingRedraw == 32) {
                pendingRedraw = 0;
                return;
            }

            // Set softkey commands
            ListMenu3 dialog = getTopDialog();
            DialogBox overlay = getTopNotice();

            if (progressBar != null) {
                if (progressBar.mode != 4) {
                    setCommands(cancelCommand, null);
                    fireCommand = cancelCommand;
                }
            } else if (overlay != null) {
                switch (overlay.style) {
                    case 1:
                        setCommands(confirmCommand, null);
                        fireCommand = confirmCommand;
                        break;
                    case 2:
                        setCommands(cancelCommand, null);
                        fireCommand = cancelCommand;
                        break;
                    case 3:
                        setCommands(confirmCommand, cancelCommand);
                        fireCommand = confirmCommand;
                        break;
                    case 5:
                        setCommands(selectCommand, noCommand);
                        fireCommand = selectCommand;
                        break;
                    case 6:
                        setCommands(confirmCommand, closeCommand);
                        fireCommand = confirmCommand;
                        break;
                    case 7:
                        setCommands(skipCommand, null);
                        fireCommand = skipCommand;
                        break;
                    case 8:
                        setCommands(applyCommand, closeCommand);
                        fireCommand = applyCommand;
                        break;
                    case 9:
                        setCommands(selectCommand, noCommand);
                        fireCommand = selectCommand;
                        break;
                    case 10:
                        setCommands(backCommand, null);
                        fireCommand = skipCommand;
                        break;
                    default:
                        setCommands(goCommand, cancelCommand);
                        fireCommand = goCommand;
                }
            } else if (dialog != null) {
                setCommands(goCommand, cancelCommand);
                fireCommand = goCommand;
            } else {
                switch (currentMode) {
                    case 1: case 9: case 13: case 14: case 15: case 23: case 30: case 40:
                    case 41: case 43: case 52: case 54: case 57: case 60: case 62:
                        // A focused item of type 5 or 10 gets a confirm key. The second key
                        // depends on the mode, and mode 41 gets none.
                        if (form.getItemType(form.getFocusIndex()) == 5 || form.getItemType(form.getFocusIndex()) == 10) {
                            if (currentMode == 54) {
                                setCommands(confirmCommand, exitCommand);
                            } else if (currentMode == 15) {
                                setCommands(confirmCommand, exitCommand);
                            } else if (currentMode == 41) {
                                setCommands(confirmCommand, null);
                            } else if (currentMode == 60) {
                                setCommands(confirmCommand, skipBackCommand);
                            } else {
                                setCommands(confirmCommand, cancelCommand);
                            }
                            fireCommand = confirmCommand;
                        } else if (currentMode == 9 && form.getItemCaption(form.getFocusIndex()).compareTo(AppUtil.getLocalizedString(197)) == 0) {
                            setCommands(cancelCommand, null);
                        } else if ((currentMode == 57 || currentMode == 52 || currentMode == 30 || currentMode == 1)
                                && form.getItemType(form.getFocusIndex()) == 12) {
                            setCommands(goCommand, cancelCommand);
                            fireCommand = goCommand;
                        } else {
                            if (currentMode == 15) {
                                setCommands(editCommand, exitCommand);
                            } else if (currentMode == 41) {
                                setCommands(editCommand, null);
                            } else if (currentMode == 60) {
                                setCommands(editCommand, skipBackCommand);
                            } else {
                                setCommands(editCommand, cancelCommand);
                            }
                            fireCommand = editCommand;
                        }
                        break;
                    case 6:
                        int curType = tabs.typeAt(tabs.selected);
                        switch (curType) {
                            case 4: case 5:
                                // Both keys are offered only while logged in. Otherwise only
                                // optionsCommand is shown.
                                if (ServerConnection.loggedIn) {
                                    // Without the model's visible flag, type 4 gets only the back key
                                    // and type 5 adds the decline key.
                                    if (!tabs.modelAt(tabs.selected).visible) {
                                        if (tabs.typeAt(tabs.selected) == 4) {
                                            setCommands(null, backCommand);
                                            fireCommand = backCommand;
                                        } else {
                                            setCommands(rejoinCommand, backCommand);
                                            fireCommand = rejoinCommand;
                                        }
                                    } else {
                                        setCommands(optionsCommand, writeCommand);
                                        fireCommand = writeCommand;
                                    }
                                } else {
                                    setCommands(optionsCommand, null);
                                    fireCommand = optionsCommand;
                                }
                                break;
                            default:
                                if (ServerConnection.loggedIn) {
                                    setCommands(optionsCommand, writeCommand);
                                    fireCommand = writeCommand;
                                } else {
                                    setCommands(optionsCommand, null);
                                    fireCommand = optionsCommand;
                                }
                        }
                        break;
                    case 7: case 61:
                        setCommands(insertCommand, backCommand);
                        fireCommand = insertCommand;
                        break;
                    case 10:
                        setCommands(optionsCommand, null);
                        fireCommand = optionsCommand;
                        break;
                    case 36:
                        setCommands(backCommand, null);
                        break;
                    case 45:
                        // Confirm is offered only when the frame timer is in state 2.
                        if (cameraPanel.state == 2) {
                            setCommands(confirmCommand, backCommand);
                            fireCommand = confirmCommand;
                        } else {
                            setCommands(backCommand, null);
                        }
                        break;
                    case 47:
                        // Mode 0 confirms or goes back. Other modes confirm only once an image
                        // exists, and can only cancel before that.
                        if (fileBrowser.mode == 0) {
                            setCommands(confirmCommand, backCommand);
                            fireCommand = confirmCommand;
                        } else if (fileBrowser.image != null) {
                            setCommands(confirmCommand, cancelCommand);
                            fireCommand = confirmCommand;
                        } else {
                            setCommands(cancelCommand, null);
                            fireCommand = cancelCommand;
                        }
                        break;
                    case 48:
                        // A page with its select list open gets the dialog keys. Otherwise the extra key
                        // appears only when its history holds more than one entry.
                        if (entry.owner.selectOpen) {
                            setCommands(goCommand, cancelCommand);
                            fireCommand = goCommand;
                        } else {
                            if (entry.owner.history.size() > 1) {
                                setCommands(optionsCommand, pageBackCommand);
                            } else {
                                setCommands(optionsCommand, null);
                            }
                            fireCommand = optionsCommand;
                        }
                        break;
                    case 49:
                        setCommands(confirmCommand, exitCommand);
                        fireCommand = confirmCommand;
                        break;
                    case 50:
                        setCommands(optionsCommand, null);
                        fireCommand = optionsCommand;
                        break;
                    case 55:
                        if (ServerConnection.loggedIn) {
                            setCommands(optionsCommand, reloadCommand);
                        } else {
                            setCommands(optionsCommand, null);
                        }
                        fireCommand = optionsCommand;
                        break;
                    case 59:
                        setCommands(goCommand, backCommand);
                        fireCommand = goCommand;
                        break;
                    default:
                        break;
                }
            }

            // Reached only after a full pass. Every earlier return that should consume the request
            // clears pendingRedraw itself.
            pendingRedraw = 0;
        } catch (Exception ex) {
            // rendering errors are ignored
        }
    }

    private void setCommands(Command primary, Command alt) {
        // Commands are removed and re-added only when the pair differs from the one already bound,
        // so the per-frame repaint does not rebuild the soft keys each time. The slots are updated
        // either way, and removeAllCommands empties them so that the next call always adds its
        // commands again.
        if (boundCommands[0] == primary && boundCommands[1] == alt) {
            // already set
        } else {
            removeAllCommands();
            if (primary != null) { addCommand(primary); }
            if (alt != null) { addCommand(alt); }
        }
        boundCommands[0] = primary;
        boundCommands[1] = alt;
    }

    /**
     * After this, the next setCommands call sees a mismatch and adds its commands again.
     */
    private void clearCommandSlots() {
        boundCommands[0] = null;
        boundCommands[1] = null;
    }

    /**
     * All known commands are removed, whichever were bound, and the slots are cleared so that the
     * next setCommands always re-adds its commands.
     */
    private void removeAllCommands() {
        removeCommand(goCommand);
        removeCommand(optionsCommand);
        removeCommand(backCommand);
        removeCommand(editCommand);
        removeCommand(confirmCommand);
        removeCommand(exitCommand);
        removeCommand(cancelCommand);
        removeCommand(retryCommand);
        removeCommand(selectCommand);
        removeCommand(noCommand);
        removeCommand(insertCommand);
        removeCommand(skipCommand);
        removeCommand(applyCommand);
        removeCommand(closeCommand);
        removeCommand(pageBackCommand);
        removeCommand(writeCommand);
        removeCommand(rejoinCommand);
        removeCommand(reloadCommand);
        removeCommand(skipBackCommand);
        clearCommandSlots();
    }

    public final void setKeywords(String shortKeywords, String longKeywords) {
        Vector lock = this.keywordsShort;
        synchronized (lock) {
            this.keywordsShort.removeAllElements();
            if (shortKeywords != null) {
                this.keywordsShort = AppUtil.splitString(shortKeywords.trim(),  " ");
            }
        }
        lock = this.keywordsLong;
        synchronized (lock) {
            this.keywordsLong.removeAllElements();
            if (longKeywords != null) {
                this.keywordsLong = AppUtil.splitString(longKeywords.trim(), " ");
            }
        }
        this.rebuildList();
    }

    public static int indexOfToken(short code, String tokens) {
        if (tokens == null || tokens.length() == 0) {
            return -1;
        }
        String token = String.valueOf(code) + " ";
        return tokens.indexOf(token);
    }

    // One record store per snapshot resolution ("17".."24") holds its support flag.
    private static void saveSizeSupport(int sizeIndex, int supported) {
        RecordStore store = null;
        try {
            switch (sizeIndex) {
                case 1: {
                    store = RecordStore.openRecordStore("17", true);
                    break;
                }
                case 2: {
                    store = RecordStore.openRecordStore("18", true);
                    break;
                }
                case 3: {
                    store = RecordStore.openRecordStore("19", true);
                    break;
                }
                case 4: {
                    store = RecordStore.openRecordStore("20", true);
                    break;
                }
                case 5: {
                    store = RecordStore.openRecordStore("21", true);
                    break;
                }
                case 6: {
                    store = RecordStore.openRecordStore("22", true);
                    break;
                }
                case 7: {
                    store = RecordStore.openRecordStore("23", true);
                    break;
                }
                case 8: {
                    store = RecordStore.openRecordStore("24", true);
                }
            }
            byte[] data = String.valueOf(supported).getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e) {
        }
        finally {
            MainCanvas.closeStore(store);
        }
    }

    private static int loadSizeSupport(int sizeIndex) {
        int result = 0;
        RecordStore store = null;
        try {
            switch (sizeIndex) {
                case 1: {
                    store = RecordStore.openRecordStore("17", true);
                    break;
                }
                case 2: {
                    store = RecordStore.openRecordStore("18", true);
                    break;
                }
                case 3: {
                    store = RecordStore.openRecordStore("19", true);
                    break;
                }
                case 4: {
                    store = RecordStore.openRecordStore("20", true);
                    break;
                }
                case 5: {
                    store = RecordStore.openRecordStore("21", true);
                    break;
                }
                case 6: {
                    store = RecordStore.openRecordStore("22", true);
                    break;
                }
                case 7: {
                    store = RecordStore.openRecordStore("23", true);
                    break;
                }
                case 8: {
                    store = RecordStore.openRecordStore("24", true);
                }
            }
            if (store.getNumRecords() == 0) {
                byte[] data = String.valueOf(0).getBytes();
                store.addRecord(data, 0, data.length);
            } else {
                result = Integer.parseInt(new String(store.getRecord(1)));
            }
        }
        catch (Exception e) {
        }
        finally {
            MainCanvas.closeStore(store);
        }
        return result;
    }

    private static boolean captureSnapshot(int sizeIndex) {
        Player player = null;
        try {
            try {
                player = Manager.createPlayer("capture://image");
            }
            catch (Exception e) {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            VideoControl videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
            if (videoControl != null) {
                videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                if (MainCanvas.deviceClass == 1) {
                    if (MainCanvas.userAgent.indexOf("EricssonW300c") >= 0) {
                        videoControl.setDisplaySize(116, 108);
                    } else {
                        videoControl.setDisplaySize(120, 160);
                    }
                }
                player.start();
                String sizeQuery = null;
                switch (sizeIndex) {
                    case 1: {
                        sizeQuery = "&width=120&height=160";
                        break;
                    }
                    case 2: {
                        sizeQuery = "&width=240&height=320";
                        break;
                    }
                    case 3: {
                        sizeQuery = "&width=288&height=352";
                        break;
                    }
                    case 4: {
                        sizeQuery = "&width=480&height=640";
                        break;
                    }
                    case 5: {
                        sizeQuery = "&width=160&height=120";
                        break;
                    }
                    case 6: {
                        sizeQuery = "&width=320&height=240";
                        break;
                    }
                    case 7: {
                        sizeQuery = "&width=352&height=288";
                        break;
                    }
                    case 8: {
                        sizeQuery = "&width=640&height=480";
                    }
                }
                // A successful test snapshot marks the resolution as supported.
                try {
                    if (sizeQuery != null) {
                        videoControl.getSnapshot("encoding=jpeg" + sizeQuery);
                        MainCanvas.saveSizeSupport(sizeIndex, 1);
                    }
                }
                catch (Exception e) {
                    MainCanvas.saveSizeSupport(sizeIndex, 0);
                }
            }
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if (player != null) {
                try {
                    player.stop();
                }
                catch (Exception ignored) {
                }
                player.close();
            }
        }
        return true;
    }

    // Stores the pair when a value is given; otherwise returns the stored value if the key matches.
    public static String storeOrLoadPair(String key, String value) {
        String result = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("42", true);
            if (value != null) {
                byte[] keyBytes = key.getBytes();
                byte[] valueBytes = value.getBytes();
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, keyBytes, 0, keyBytes.length);
                    store.setRecord(2, valueBytes, 0, valueBytes.length);
                } else {
                    store.addRecord(keyBytes, 0, keyBytes.length);
                    store.addRecord(valueBytes, 0, valueBytes.length);
                }
            } else if (store.getNumRecords() > 0 && new String(store.getRecord(1)).equals(key)) {
                result = new String(store.getRecord(2));
            }
        }
        catch (Exception e) {
            result = null;
        }
        finally {
            MainCanvas.closeStore(store);
        }
        return result;
    }

    public static void saveRecord(String name, String value) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            byte[] data = value.getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e) {
        }
        finally {
            MainCanvas.closeStore(store);
        }
    }

    public static void appendLogEntry(String data, boolean append) {
        RecordEnumeration enumer = null;
        RecordStore store = null;
        String entry = "CT:" + MainCanvas.connectionType + ":" + data;
        try {
            store = RecordStore.openRecordStore("41", true);
            byte[] bytes = entry.getBytes();
            // Keeps at most three entries by dropping one before adding.
            if (store.getNumRecords() >= 3) {
                enumer = store.enumerateRecords(null, null, false);
                store.deleteRecord(enumer.nextRecordId());
            }
            store.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception e) {
            return;
        }
        finally {
            MainCanvas.closeStore(store);
            if (enumer != null) {
                enumer.destroy();
            }
        }
    }

    public static Vector readLogEntries() {
        Vector results = new Vector();
        RecordStore store = null;
        RecordEnumeration enumer = null;
        try {
            store = RecordStore.openRecordStore("41", true);
            if (store.getNumRecords() > 0) {
                enumer = store.enumerateRecords(null, null, false);
                while (enumer.hasNextElement()) {
                    results.addElement(new String(enumer.nextRecord()));
                }
            }
        }
        catch (Exception e) {
            return results;
        }
        finally {
            MainCanvas.closeStore(store);
            if (enumer != null) {
                enumer.destroy();
            }
        }
        return results;
    }

    public static final void closeStore(RecordStore store) {
        try {
            if (store == null) {
                return;
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            return;
        }
    }

    public final void pushNotice(String text, int code, String title, int mode, int style, int choice) {
        MainCanvas.actionCode = code;
        MainCanvas.currentMode = mode;
        DialogBox box = new DialogBox(style, title);
        box.choice = -1;
        box.setText(text);
        this.noticeStack.addElement(box);
    }

    public final void pushNoticeWithIcon(String text, int code, String title, int mode, int style, int choice, Image icon) {
        MainCanvas.actionCode = code;
        MainCanvas.currentMode = mode;
        DialogBox box = new DialogBox(style, title, icon);
        box.choice = choice;
        box.setText(text);
        this.noticeStack.addElement(box);
    }

    private synchronized void showProgressOverlay(int mode, String text) {
        this.progressBar = new AnimatedOverlay(this, mode, text);
        this.display.setCurrent(this);
        if (mode == 4) {
            this.addRepaintFlags(16);
        } else {
            this.addRepaintFlags(Integer.MAX_VALUE);
        }
        this.progressBar.start();
    }

    private synchronized void showProgressMessage(String msg) {
        this.progressBar = new AnimatedOverlay(this, 3, msg);
        this.progressBar.start();
        this.addRepaintFlags(Integer.MAX_VALUE);
    }

    public final synchronized void showFooterStrip(String text) {
        this.footerStrip = new AnimatedOverlay(this, 5, text);
        this.footerStrip.start();
    }

    public final void tick() {
    }

    public final synchronized void navigateBack(int flags) {
        if (flags == 0 && SettingsStore.getSetting(10) == 2 && MainCanvas.connectionType == 1) {
            this.pushNotice(AppUtil.getLocalizedString(354), 20, AppUtil.getLocalizedString(152), MainCanvas.currentMode, 1, -1);
            return;
        }
        if (flags <= 1 && !running) {
            this.tracker.track(7, 4);
            MainCanvas.currentMode = 41;
            this.inputEnabled = false;
            return;
        }
        if (flags <= 2 && (MainCanvas.lastError != null || MainCanvas.fallbackUrl != null)) {
            this.tracker.track(-1, -1);
            if (menuMode == 1) {
                this.pushNotice(lastError, 14, AppUtil.getLocalizedString(21), currentMode, 1, -1);
                busy = false;
            } else {
                MainCanvas.actionCode = 14;
                this.loadPage(MainCanvas.fallbackUrl, null, false, true, null);
            }
            return;
        }
        if (flags <= 3) {
            this.tracker.track(-1, -1);
            this.clearDialogs();
            this.imSetupStage = 1;
            this.syncRegistry();
            return;
        }
    }

    public final synchronized boolean hasItem(int id) {
        int itemId;
        Vector items = SettingsStore.getEntries();
        int itemActive = 0;
        if (items != null && items.size() > 0) {
            int totalItems = items.size();
            for (int i = 0; i < totalItems; ++i) {
                itemId = ((SettingsPacket)items.elementAt(i)).getInt((short)1);
                itemActive = ((SettingsPacket)items.elementAt(i)).getInt((short)2);
                if (itemId != id) continue;
                if (itemActive == 1) {
                    this.connection.sendAction((short)206, itemId, 1, false);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public final synchronized void syncRegistry() {
        Vector currentEntries = SettingsStore.getEntries();
        boolean dirty = false;
        int id = 0;
        if (currentEntries != null && currentEntries.size() > 0) {
            int entryCount = currentEntries.size();
            for (int i = 0; i < entryCount; ++i) {
                id = ((SettingsPacket)currentEntries.elementAt(i)).getInt((short)1);
                int state = ((SettingsPacket)currentEntries.elementAt(i)).getInt((short)2).intValue();
                if (state != 1) continue;
                Style style = MainCanvas.findEntryById(id);
                boolean syncRequired = style != null && (style.state == 2 || style.state == 1);
                if (!syncRequired) continue;
                dirty = true;
                this.connection.sendAction((short)206, id, 1, false);
            }
        } else {
            Enumeration styles = MainCanvas.imServices.elements();
            while (styles.hasMoreElements()) {
                Style style = (Style)styles.nextElement();
                if (style.state != 2 || SettingsStore.getAutoLogin(style.id) != 1) continue;
                this.connection.sendAction((short)206, style.id, 1, false);
                dirty = true;
            }
        }
        if (dirty) {
            this.imSetupStage = 4;
        }
    }

    public final void updateContactStatus(int scrollOffset, int viewHeight) {
        this.tabs.updateContactStatus(scrollOffset, viewHeight);
    }

    private void trimTrailingNull() {
        if (this.inputBox.getConstraints() == TextField.PHONENUMBER && this.inputBox.getString().length() > 0 && this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == '\u0000') {
            this.inputBox.setString(this.inputBox.getString().substring(0, this.inputBox.getString().length() - 1));
        }
    }

    public final synchronized void clearPending() {
        MainCanvas.loadingText = null;
    }

    public final synchronized void clearPickedEmoticons() {
        pickedEmoticons.removeAllElements();
    }

    public final synchronized void requestEmoticons(String msg, int count) {
        if (MainCanvas.loadingText == null && ServerConnection.loggedIn) {
            MainCanvas.loadingText = msg;
            this.connection.requestEmoticons(msg, count);
        }
    }

    private static boolean hasText(TextBox box) {
        if (box.getString() == null || box.getString().length() <= 0) {
            return false;
        }
        return true;
    }

    public final void sendMenuItems() {
        this.connection.removePending((short)713);
        this.connection.removePending((short)716);
        Vector items = this.roomList.collectPending();
        if (items != null) {
            for (int idx = 0; idx < items.size(); ++idx) {
                this.connection.requestCategoryRooms(((ListEntry)items.elementAt(idx)).id, (byte)1);
            }
            return;
        }
    }

    /**
     * Main screen and command hub of the client. It keeps the UI state in static and instance fields,
     * which mode handlers and command callbacks read and change directly. currentMode picks the
     * screen, actionCode says what the open text box or notice is for, and menuStack holds the open
     * dialog menus with the topmost last.
     */
    public static String infoUrl;

    // Dispatches soft-key commands according to the current screen, text box and open dialog
    public final void commandAction(Command command, Displayable displayable) {
        // Closing a notice in mode 60 returns to the mode saved in lastMode instead of dropping a
        // queued message. Elsewhere the head of messageQueue is discarded so the next queued
        // notice can appear.
        if (command == skipBackCommand) {
            if (currentMode == 60) {
                returnToMode(lastMode);
            } else {
                popNotice();
                // The size check lets this command fire with an empty queue without throwing.
                if (messageQueue.size() > 0) {
                    messageQueue.removeElementAt(0);
                }
            }
            addRepaintFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == skipCommand) {
            popNotice();
            if (messageQueue.size() > 0) {
                messageQueue.removeElementAt(0);
            }
            // Skipping while logged out falls back to mode 15, so the user is not left on a screen
            // that needs a session.
            if (!ServerConnection.loggedIn) {
                currentMode = 15;
            }
            addRepaintFlags(Integer.MAX_VALUE);
            return;
        }
        // What this command does depends on actionCode: 51 accepts the queued invitation, 67
        // applies the chosen language, and 108 opens the help page in the browser.
        if (command == applyCommand) {
            if (actionCode == 51) {
                // The invitation link is opened before the answer is sent and the entry is
                // removed, because both calls read the head of messageQueue.
                if (((Message) messageQueue.elementAt(0)).tag != null) {
                    loadPage(((Message) messageQueue.elementAt(0)).tag, null, true, true, null);
                }
                connection.sendInviteAnswer((byte) 1, ((Message) messageQueue.elementAt(0)).sequence);
                messageQueue.removeElementAt(0);
            } else if (actionCode == 67) {
                ListMenu3 dialog = getTopDialog();
                // "en-US" is applied locally without a download. The settings are reloaded, the
                // choice is stored as property 6, and every menu and screen is dropped so they are
                // rebuilt in the new language.
                if (dialog.getRightLabel(dialog.selected).equals("en-US")) {
                    languagePack = loadLanguageSettings(true);
                    SettingsStore.config.putValue(new PropertyValue((short) 6, dialog.getRightLabel(dialog.selected)));
                    SettingsStore.saveConfig();
                    resetCommands();
                    popNotice();
                    clearDialogs();
                    // Nulling both page managers forces them to be recreated with the new
                    // language's text the next time they are shown.
                    form = null;
                    textForm = null;
                    connection.sendLanguage("en-US");
                    addRepaintFlags(Integer.MAX_VALUE);
                } else {
                    // For any other language the file is fetched from the item's link, and a
                    // progress notice stays up until the download finishes.
                    String languageUrl = dialog.getDetail(dialog.selected);
                    showProgressMessage(AppUtil.getLocalizedString(264));
                    connection.requestLanguagePack(languageUrl);
                }
            } else if (actionCode == 108) {
                launchNativeBrowser("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=apn");
                popNotice();
                clearDialogs();
            }
            addRepaintFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == closeCommand) {
            // A pending invitation (actionCode 51) is declined with answer 0 before the notice
            // closes. Without a notice on top, no answer is sent.
            if (getTopNotice() != null && actionCode == 51) {
                connection.sendInviteAnswer((byte) 0, ((Message) messageQueue.elementAt(0)).sequence);
                messageQueue.removeElementAt(0);
            }
            popNotice();
            clearDialogs();
            addRepaintFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == emoticonsCommand) {
            currentMode = 7;
            display.setCurrent(this);
            addRepaintFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == colorCommand) {
            currentMode = 59;
            display.setCurrent(this);
            addRepaintFlags(Integer.MAX_VALUE);
            return;
        }
        if (command == insertNameCommand) {
            currentMode = 6;
            // Chats of type 2 and 3 first fetch their participant list, which comes back
            // asynchronously. Any other chat just appends its name to the text being composed and
            // returns to the text box.
            MessageList2 chat = tabs.modelAt(tabs.selected);
            if (chat.getState() != 3 && chat.getState() != 2) {
                inputText = messageBox.getString().trim();
                // Appends after a space, so "hi" with chat name "bob" becomes "hi bob". actionCode
                // 7 then makes the confirm handler send the box content.
                messageBox.setString(inputText + " " + chat.getDisplayText());
                actionCode = 7;
                display.setCurrent(messageBox);
                return;
            }
            // actionCode 44 marks that the incoming participant dialog (type 45) should insert the
            // picked name into the text box instead of opening a profile.
            actionCode = 44;
            showProgressMessage(AppUtil.getLocalizedString(176));
            if (chat.getState() == 3) {
                connection.sendCommand((short) 707, chat.title);
            } else {
                connection.requestGroupChatMembers(chat.title, (byte) chat.getKind());
            }
            display.setCurrent(this);
            addRepaintFlags(Integer.MAX_VALUE);
        } else {
            // Appends the name selected in the helper to the text box. If the box is empty, the
            // text becomes just the name plus a trailing space. A blank selection leaves the text
            // box unchanged.
            if (command == insertCommand) {
                String text = messageBox.getString();
                if (currentMode == 7) {
                    if (hasText(messageBox)) {
                        if (emoticonGrid.getSelectedName() == null || emoticonGrid.getSelectedName().trim().length() == 0) {
                            return;
                        }
                        text = text.concat(emoticonGrid.getSelectedName() + " ");
                    } else if ((text = emoticonGrid.getSelectedName() + " ").trim().length() == 0) {
                        return;
                    }
                } else if (currentMode == 61) {
                    if (hasText(messageBox)) {
                        if (((ThumbnailGrid) null).getSelectedName() == null
                                || ((ThumbnailGrid) null).getSelectedName().trim().length() == 0) {
                            return;
                        }
                        text = text.concat(((ThumbnailGrid) null).getSelectedName() + " ");
                    } else if ((text = ((ThumbnailGrid) null).getSelectedName() + " ").trim().length() == 0) {
                        return;
                    }
                }
                // The chat tab is shown again before the text box returns to the front, so the
                // canvas behind the box is current.
                tabs.setSelected(tabs.selected);
                addRepaintFlags(Integer.MAX_VALUE);
                messageBox.setString(text);
                display.setCurrent(messageBox);
                return;
            }
            if (command == selectCommand) {
                // The same command means different things per actionCode. The checks run in order,
                // and the first match returns.
                if (actionCode == 51) {
                    connection.sendInviteAnswer((byte) 1, ((Message) messageQueue.elementAt(0)).sequence);
                    messageQueue.removeElementAt(0);
                    popNotice();
                    addRepaintFlags(Integer.MAX_VALUE);
                    return;
                }
                if (actionCode == 62) {
                    // actionCode 62 exits the application without sending a logout request.
                    midlet.exitApp();
                    return;
                }
                // In page mode with actionCode 32, navigationArgs[1] holds the target that case 48
                // of the confirm handler stored from page.activateCurrent().
                if (currentMode == 48 && actionCode == 32) {
                    launchNativeBrowser(navigationArgs[1]);
                    return;
                }
                if (actionCode == 108) {
                    launchNativeBrowser("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=apn");
                    popNotice();
                    clearDialogs();
                    return;
                }
                if (actionCode == 107) {
                    StoredEntry contact = contactList.getEntry(contactList.getSelectedIndex());
                    connection.sendFriendRequest(contact.url, true);
                    popNotice();
                    clearDialogs();
                    addRepaintFlags(Integer.MAX_VALUE);
                    return;
                }
                // The fallback opens the link stored as field 5 of the session info, then resumes
                // whatever the notice interrupted.
                loadPage(peekEvent().getString((short) 5), null, true, true, null);
                popNotice();
                popEvent();
                return;
            }
            if (command == noCommand) {
                if (actionCode == 51) {
                    // Declines a pending invitation (answer 0) and removes it from the queue.
                    connection.sendInviteAnswer((byte) 0, ((Message) messageQueue.elementAt(0)).sequence);
                    messageQueue.removeElementAt(0);
                    popNotice();
                    addRepaintFlags(Integer.MAX_VALUE);
                    return;
                }
                if (currentMode == 48 && actionCode == 32) {
                    // Hands the link to the platform. A failure is reported in a new notice that
                    // keeps the current mode and actionCode.
                    try {
                        midlet.platformRequest(navigationArgs[1]);
                    } catch (Exception ex) {
                        pushNotice(AppUtil.getLocalizedString(317) + ex.getMessage(), actionCode, AppUtil.getLocalizedString(120),
                                currentMode, 2, -1);
                    }
                } else {
                    popEvent();
                }
                // The notice is dismissed on both paths, after any error notice has been pushed.
                popNotice();
                addRepaintFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == retryCommand) {
                // Mode 1 is set before start() so the transfer panel starts in that mode.
                cameraPanel.state = 1;
                cameraPanel.start();
                display.setCurrent(this);
                addRepaintFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == writeCommand) {
                showMessageBox();
                return;
            }
            if (command == rejoinCommand) {
                // Only tabs of type 5 re-enter their room; other tab types just repaint.
                if (tabs.typeAt(tabs.selected) == 5) {
                    joinRoom(tabs.modelAt(tabs.selected).title, true);
                }
                addRepaintFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == reloadCommand) {
                sendMenuItems();
                addRepaintFlags(Integer.MAX_VALUE);
                return;
            }
            // "Back" steps out of a sub-screen. Modes 7, 59 and 61 return to the text box in chat
            // mode 6; modes 45 and 47 tear down the capture or file helper first.
            if (command == backCommand) {
                switch (currentMode) {
                    case 6:
                        tabs.removeItem(tabs.selected);
                        break;
                    case 7:
                        currentMode = 6;
                        display.setCurrent(messageBox);
                        addRepaintFlags(Integer.MAX_VALUE);
                        break;
                    case 36:
                        currentMode = 30;
                        break;
                    case 45:
                    case 47:
                        if (currentMode == 47) {
                            // Dropping the file browser reference discards any partly loaded data.
                            // It is recreated from scratch on the next attach.
                            fileBrowser = null;
                        } else if (currentMode == 45) {
                            display.setCurrent(this);
                            // The canvas is put back before the camera panel is stopped, so a
                            // failing stop() still leaves a usable screen. The exception is
                            // swallowed for the same reason.
                            try {
                                cameraPanel.closePlayer();
                                cameraPanel = null;
                            } catch (Exception ignored) {
                            }
                        }
                        currentMode = 6;
                        tabs.setSelected(tabs.selected);
                        break;
                    case 59:
                        currentMode = 6;
                        display.setCurrent(messageBox);
                        break;
                    case 61:
                        currentMode = 6;
                        display.setCurrent(messageBox);
                        addRepaintFlags(Integer.MAX_VALUE);
                        break;
                    default:
                        break;
                }
                popNotice();
                addRepaintFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == optionsCommand) {
                // While logged out and stopped, the offline menu replaces every mode-specific
                // menu.
                if (!ServerConnection.loggedIn && connection.stopped) {
                    menuStack.addElement(createOfflineMenu());
                } else if (currentMode == 6) {
                    menuStack.addElement(buildChatTabMenu());
                } else if (currentMode == 10) {
                    StoredEntry contact = contactList.getEntry(contactList.getSelectedIndex());
                    // The entry's item type picks the context menu. Unknown types open nothing.
                    switch (contact.mode) {
                        case 0:
                            menuStack.addElement(createGroupRowMenu(contact));
                            break;
                        case 1:
                            menuStack.addElement(createContactRowMenu(contact, false, false));
                            break;
                        case 6:
                            menuStack.addElement(createSectionRowMenu());
                            break;
                        case 7:
                            menuStack.addElement(createPageRowMenu());
                            break;
                        case 8:
                            menuStack.addElement(createOwnRowMenu());
                            break;
                        default:
                            break;
                    }
                } else if (currentMode == 48) {
                    // Builds the options menu for a page tab. The first item depends on the page
                    // type, then come the page's own menu items, then the reload, close-all and
                    // more entries.
                    ListMenu3 dialog = new ListMenu3(38, AppUtil.getLocalizedString(191));
                    PageManager page = tabs.pageAt(tabs.selected);
                    switch (page.getFocusType()) {
                        case 2:
                        case 6:
                            dialog.addEntryWithFlag(-1, AppUtil.getLocalizedString(278), (byte) 1, null, -1, false, null, true);
                            break;
                        case 3:
                        case 4:
                        case 8:
                            dialog.addEntryWithFlag(-1, AppUtil.getLocalizedString(106), (byte) 1, null, -1, false, null, true);
                            break;
                        case 5:
                        case 7:
                            dialog.addEntryWithFlag(-1, AppUtil.getLocalizedString(73), (byte) 1, null, -1, false, null, true);
                            break;
                        default:
                            break;
                    }
                    ListMenu3 pageMenu = page.getCurrentMenu();
                    if (pageMenu != null) {
                        int count = pageMenu.count();
                        for (int i = 0; i < count; i++) {
                            ChatMessage item = (ChatMessage) pageMenu.items.elementAt(i);
                            dialog.addItem(item.text, item.detail);
                        }
                        dialog.setTitle(pageMenu.getTitle());
                    }
                    // Tabs of type 9 get no reload or navigation items. The close-all entry (text
                    // 415) appears only on the home tab.
                    if (tabs.typeAt(tabs.selected) != 9) {
                        dialog.addEntry(-1, AppUtil.getLocalizedString(244), (byte) 1, null, -1, false, null);
                        if (tabs.selected == tabs.homeIndex) {
                            dialog.addEntry(-1, AppUtil.getLocalizedString(415), (byte) 1, null, -1, false, null);
                        }
                        dialog.addEntry(-1, AppUtil.getLocalizedString(373), (byte) 1, null, -1, true, null);
                    }
                    // The tab name is compared by reference with the localized text. A home tab
                    // whose name is that exact string offers "close" (text 76) when homeTabClosable
                    // is set; otherwise the home tab offers exit (text 121).
                    if (tabs.entryAt(tabs.selected).owner.getCurrentTitle() == AppUtil.getLocalizedString(195)
                            && ServerConnection.homeTabClosable) {
                        dialog.addEntry(-1, AppUtil.getLocalizedString(76), (byte) 1, null, -1, false, null);
                    } else if (tabs.selected != tabs.homeIndex) {
                        dialog.addEntry(-1, AppUtil.getLocalizedString(76), (byte) 1, null, -1, false, null);
                    } else {
                        dialog.addEntry(-1, AppUtil.getLocalizedString(121), (byte) 1, null, -1, false, null);
                    }
                    dialog.reset();
                    menuStack.addElement(dialog);
                } else if (currentMode == 50) {
                    // A negative alertList selection means no room is selected, so the menu is
                    // built without room-specific items.
                    if (alertList.selected >= 0) {
                        menuStack.addElement(buildRoomTabMenu(true));
                    } else {
                        menuStack.addElement(buildRoomTabMenu(false));
                    }
                } else if (currentMode == 55) {
                    menuStack.addElement(createRoomListMenu());
                }
                addRepaintFlags(Integer.MAX_VALUE);
                return;
            }
            // The cancel command unwinds the topmost layer in this order: a running progress bar,
            // then a text box in front, then a notice, then a dialog, and finally the current form
            // mode.
            if (command == cancelCommand) {
                ListMenu3 dialog = getTopDialog();
                DialogBox notice = getTopNotice();
                // A running request is cancelled on the server connection as well as on screen, so
                // a late reply does not act on a closed screen.
                if (progressBar != null) {
                    closeProgressBar();
                    connection.clearQueues();
                    addRepaintFlags(Integer.MAX_VALUE);
                } else {
                    // The box the command came from: the phone's menu that listed it may still be current.
                    if (displayable == inputBox || displayable == messageBox) {
                        // Some multi-step inputs step back to their previous prompt instead of
                        // closing. actionCode 2 reopens the message prompt (text 301) with the
                        // kept inputText, and 5 reopens the number prompt.
                        switch (actionCode) {
                            case 2:
                                try {
                                    showInputBox(AppUtil.getLocalizedString(301), inputText != null ? inputText : "", 160, TextField.ANY, 1);
                                } catch (Exception ignored) {
                                }
                                // Each command is removed before it is added so that reopening the
                                // box never lists it twice.
                                inputBox.removeCommand(confirmCommand);
                                inputBox.removeCommand(cancelCommand);
                                inputBox.addCommand(confirmCommand);
                                inputBox.addCommand(cancelCommand);
                                inputBox.setCommandListener(this);
                                display.setCurrent(inputBox);
                                return;
                            case 5:
                                showInputBox(AppUtil.getLocalizedString(199), "", 320, TextField.PHONENUMBER, 4);
                                return;
                            case 13:
                                currentMode = 41;
                                break;
                            case 15:
                                currentMode = 40;
                                break;
                            default:
                                break;
                        }
                        // Text boxes opened from a chat return to that chat's tab instead of to
                        // the bare canvas.
                        if (currentMode == 61 || currentMode == 7 || currentMode == 59) {
                            tabs.setSelected(tabs.selected);
                        }
                        display.setCurrent(this);
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                    if (notice != null) {
                        // Cancelling a notice of type 40 resets the progress step to 9 and clears
                        // the pending flag that the background wait loop checks.
                        switch (notice.style) {
                            case 40:
                                cameraTestStep = 9;
                                cameraTestRunning = false;
                                break;
                            default:
                                break;
                        }
                        // Cancelling while a file is being picked (mode 47) abandons the browser
                        // and returns to the chat.
                        if (currentMode == 47) {
                            fileBrowser = null;
                            currentMode = 6;
                            tabs.setSelected(tabs.selected);
                        }
                        popNotice();
                        addRepaintFlags(Integer.MAX_VALUE);
                    } else if (dialog != null) {
                        switch (dialog.kind) {
                            // Cancelling dialog 24 moves the IM setup to stage 2; cancelling
                            // dialog 28 returns a type-7 tab to page mode 48.
                            case 24:
                                imSetupStage = 2;
                                break;
                            case 28:
                                if (tabs.typeAt(tabs.selected) == 7) {
                                    currentMode = 48;
                                }
                                break;
                            case 45:
                                // Clears the "insert participant into message" marker so a later
                                // participant dialog opens profiles again.
                                if (actionCode == 44) {
                                    actionCode = -1;
                                }
                                break;
                            default:
                                break;
                        }
                        popDialog();
                        addRepaintFlags(Integer.MAX_VALUE);
                    } else {
                        // An expanded choice field collapses first
                        if (form.getItemType(form.getFocusIndex()) == 12 && form.isItemChecked(form.getFocusIndex())) {
                            form.setItemChecked(form.getFocusIndex(), false);
                            form.resetItemSelection(form.getFocusIndex());
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        // Modes 14, 30 and 60 fall back to the login form (mode 15). Every other
                        // mode has its own parent screen listed below.
                        if (currentMode != 14 && currentMode != 30 && currentMode != 60) {
                            switch (currentMode) {
                                case 1:
                                case 57:
                                    tabs.setSelected(tabs.selected);
                                    break;
                                case 13:
                                    // Mode 13 returns to 49 when record "25" is missing and to 54
                                    // when it exists.
                                    if (SettingsStore.readFirstRecord("25") == null) {
                                        currentMode = 49;
                                        break;
                                    }
                                    currentMode = 54;
                                    break;
                                case 40:
                                    currentMode = 41;
                                    break;
                                case 43:
                                    currentMode = 49;
                                    break;
                                case 47:
                                    // Cancelling in the file browser resets it to state 0 with no
                                    // data rather than leaving the screen.
                                    fileBrowser.mode = 0;
                                    fileBrowser.imageData = null;
                                    fileBrowser.message = AppUtil.getLocalizedString(238);
                                    break;
                                case 48:
                                    tabs.pageAt(tabs.selected).selectOpen = false;
                                    break;
                                case 52:
                                    currentMode = 10;
                                    break;
                                case 54:
                                    currentMode = 15;
                                    break;
                                case 62:
                                    currentMode = 15;
                                    break;
                                default:
                                    tabs.setSelected(tabs.selected);
                                    break;
                            }
                        } else {
                            currentMode = 15;
                            popNotice();
                            addRepaintFlags(Integer.MAX_VALUE);
                        }
                    }
                }
                addRepaintFlags(Integer.MAX_VALUE);
                return;
            }
            if (command == goCommand) {
                // In these form modes "select" opens or closes the focused choice field. When an
                // open field closes, the highlighted option is applied first.
                if (currentMode == 57 || currentMode == 30 || currentMode == 52 || currentMode == 1) {
                    ListRow field = (ListRow) form.items.elementAt(form.getFocusIndex());
                    if (form.isItemChecked(form.getFocusIndex())) {
                        ChoiceItem option = (ChoiceItem) field.items.elementAt(field.columns);
                        form.saveItemSelection(form.getFocusIndex());
                        // An option with no value whose label is text 90 is the "custom" entry. It
                        // opens free text input with actionCode 0.
                        if (option.value == null && option.label.equals(AppUtil.getLocalizedString(90))) {
                            actionCode = 0;
                            showInputBox(AppUtil.getLocalizedString(138), "", 320, TextField.ANY, actionCode);
                        }
                    }
                    // The open state is toggled after applying, so the same key both opens and
                    // commits the field.
                    form.setItemChecked(form.getFocusIndex(), !form.isItemChecked(form.getFocusIndex()));
                    addRepaintFlags(Integer.MAX_VALUE);
                    return;
                }
                if (currentMode == 59) {
                    // Mode 59 is the colour picker. Index -1 means nothing is picked, and then
                    // control falls through to the code after the mode checks.
                    if (colorGrid.getSelectedColor() != -1) {
                        display.setCurrent(messageBox);
                        tabs.modelAt(tabs.selected).focusIndex = colorGrid.getSelectedColor();
                        return;
                    }
                } else {
                    ListMenu3 dialog = getTopDialog();
                    PageManager page = tabs.pageAt(tabs.selected);
                    // An open page menu takes the selection before any dialog does, and closes
                    // after running its item.
                    if (page != null && page.selectOpen) {
                        page.commitSelect();
                        page.selectOpen = false;
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                    if (menuStack.isEmpty()) {
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                    // Header rows in a dialog cannot be chosen; selecting one falls through to the
                    // code after the dialog handling.
                    if (!dialog.isSpecial(dialog.selected)) {
                        String label = dialog.getText(dialog.selected);
                        switch (dialog.kind) {
                            case 8:
                                // Changes the group only when the picker was opened for it
                                // (actionCode 33). Otherwise the menu just closes.
                                if (actionCode == 33) {
                                    showProgressMessage(AppUtil.getLocalizedString(238));
                                    connection.sendMoveContact(selectedContact.contactId, dialog.getValue(dialog.selected));
                                }
                                clearDialogs();
                                break;
                            case 9:
                                // The old presence goes to the server together with the new one,
                                // so the request is sent before presence is overwritten.
                                connection.sendPresence(dialog.getValue(dialog.selected), presence);
                                presence = dialog.getValue(dialog.selected);
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            case 10:
                                if (label.equals(AppUtil.getLocalizedString(145))) {
                                    showProgressMessage(AppUtil.getLocalizedString(264));
                                    connection.requestTextPage(1);
                                    return;
                                }
                                if (dialog.getDetail(dialog.selected) != null) {
                                    dispatchMig33Url(dialog.getDetail(dialog.selected), null);
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            case 25:
                                tabs.openContact(selectedContact, dialog.getValue(dialog.selected), 1);
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            case 27:
                                // The selected item's id is kept in pageCount as the current IM
                                // service id, and the other IM branches read it there. Items 294
                                // and 295 sign in every service in state 1 or sign out every
                                // service in state 2.
                                pageCount = dialog.getValue(dialog.selected);
                                imSetupStage = 2;
                                if (dialog.getText(dialog.selected).equals(AppUtil.getLocalizedString(294))) {
                                    Enumeration services = imServices.elements();
                                    while (services.hasMoreElements()) {
                                        Style service = (Style) services.nextElement();
                                        if (service.state == 1) {
                                            connection.sendAction((short) 206, service.id, 1, false);
                                        }
                                    }
                                    clearDialogs();
                                } else if (dialog.getText(dialog.selected).equals(AppUtil.getLocalizedString(295))) {
                                    Enumeration services = imServices.elements();
                                    while (services.hasMoreElements()) {
                                        Style service = (Style) services.nextElement();
                                        if (service.state == 2) {
                                            connection.sendAction((short) 302, service.id, -1, false);
                                        }
                                    }
                                    clearDialogs();
                                } else if (dialog.getText(dialog.selected).equals(AppUtil.getLocalizedString(14))) {
                                    menuStack.addElement(buildInactiveEntriesMenu(false, AppUtil.getLocalizedString(14)));
                                } else if (findEntryById(pageCount).state <= 0) {
                                    loadPage(AppUtil.buildUrl(AppUtil.fillPlaceholder("/sites/index.php?c=im&a=setup_im&im=%s&v=midlet",
                                            "" + findEntryById(pageCount).id), null), null, true, true, null);
                                } else {
                                    menuStack.addElement(buildImServiceMenu());
                                }
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            case 28:
                                // Starts the camera capture form (mode 45). If the form or panel
                                // cannot be created, an error notice opens and the screen returns
                                // to page mode 48 for Upload photo, to the mode that the selected
                                // tab sets for Display picture (actionCode 55), or else to chat mode 6.
                                if (dialog.getText(dialog.selected).equals(AppUtil.getLocalizedString(130))) {
                                    try {
                                        currentMode = 45;
                                        clearDialogs();
                                        cameraForm = new Form(AppUtil.getLocalizedString(130));
                                        cameraForm.addCommand(retryCommand);
                                        cameraForm.addCommand(backCommand);
                                        cameraForm.setCommandListener(this);
                                        cameraPanel = new GamePanel(this);
                                        display.setCurrent(cameraForm);
                                        addRepaintFlags(Integer.MAX_VALUE);
                                        return;
                                    } catch (Exception ex) {
                                        display.setCurrent(this);
                                        tabs.setSelected(tabs.selected);
                                        pushNotice(AppUtil.getLocalizedString(318) + ex.getMessage(), actionCode, AppUtil.getLocalizedString(120),
                                                dialog.getTitle() == AppUtil.getLocalizedString(326) ? 48 : actionCode == 55 ? currentMode : 6, 2, -1);
                                        addRepaintFlags(Integer.MAX_VALUE);
                                        return;
                                    }
                                }
                                // Mode 47 is the file browser; state 0 means no file is loaded
                                // yet.
                                if (dialog.getText(dialog.selected).equals(AppUtil.getLocalizedString(129))) {
                                    currentMode = 47;
                                    clearDialogs();
                                    fileBrowser = new FileBrowser(this);
                                    fileBrowser.mode = 0;
                                    fileBrowser.start();
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (dialog.getText(dialog.selected).equals(AppUtil.getLocalizedString(131))) {
                                    // actionCode 55 opens the user's own photo page for the avatar
                                    // flow, without tying the photo to a chat.
                                    if (actionCode == 55) {
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=photo&a=home&v=midlet", null), null, true,
                                                true, null);
                                        return;
                                    }
                                    // Remember the chat the photo is sent to
                                    pendingTabType = tabs.typeAt(tabs.selected);
                                    if (pendingTabType == 4) {
                                        pendingTabTitle = tabs.modelAt(tabs.selected).title;
                                    } else {
                                        pendingTabTitle = tabs.modelAt(tabs.selected).getDisplayText();
                                    }
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=photo&v=midlet&a=home&f=sendfromphoto", null),
                                            null, true, true, null);
                                }
                                return;
                            case 29: {
                                String itemLabel = dialog.getText(dialog.selected);
                                String link;
                                // An item with a link is opened with a query naming the current
                                // chat. Rooms get "roomName=", type 2 chats "gcid=", and others
                                // "imType=...&cid=...". The link must already end in "?" or "&".
                                if ((link = dialog.getDetail(dialog.selected)) != null) {
                                    MessageList2 chat = tabs.modelAt(tabs.selected);
                                    String query;
                                    if (chat.getState() == 3) {
                                        query = "roomName=" + chat.title;
                                    } else if (chat.getState() == 2) {
                                        query = "gcid=" + chat.title;
                                    } else {
                                        query = "imType=" + chat.getKind() + "&cid=" + chat.getEntryId();
                                    }
                                    loadPage(link + query, null, true, true, null);
                                    return;
                                }
                                if (itemLabel.equals(AppUtil.getLocalizedString(342))) {
                                    showMessageBox();
                                } else if (label.equals(AppUtil.getLocalizedString(403))) {
                                    menuStack.addElement(buildGroupHomeMenu());
                                } else if (label.equals(AppUtil.getLocalizedString(402))) {
                                    MessageList2 chat = tabs.modelAt(tabs.selected);
                                    String query = "&cid=" + chat.styleKey;
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=home" + query, null), null,
                                            true, true, null);
                                } else if (label.equals(AppUtil.getLocalizedString(400))) {
                                    MessageList2 chat = tabs.modelAt(tabs.selected);
                                    String query = "&cid=" + chat.styleKey;
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=view_forum" + query, null),
                                            null, true, true, null);
                                } else if (label.equals(AppUtil.getLocalizedString(401))) {
                                    MessageList2 chat = tabs.modelAt(tabs.selected);
                                    String query = "&cid=" + chat.styleKey;
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=members", null) + query,
                                            null, true, true, null);
                                } else if (label.equals(AppUtil.getLocalizedString(66))) {
                                    MessageList2 chat = tabs.modelAt(tabs.selected);
                                    String query = "&cid=" + chat.styleKey;
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_chatrooms", null)
                                            + query, null, true, true, null);
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(292))) {
                                    menuStack.addElement(buildMediaSourceMenu(-1));
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(16))) {
                                    // Builds a member list from a copy-consuming loop. collectLabels
                                    // is expected to return a Vector this code may empty.
                                    ListMenu3 memberMenu = new ListMenu3(32, AppUtil.getLocalizedString(16));
                                    memberMenu.style = (byte) dialog.getValue(dialog.selected);
                                    Vector members = contactList.collectLabels(dialog.getValue(dialog.selected));
                                    // An empty member list shows a notice instead of an empty
                                    // menu.
                                    if (members.size() > 0) {
                                        do {
                                            memberMenu.addEntry(-1, members.firstElement().toString(), (byte) 1, null, -1,
                                                    false, null);
                                            members.removeElementAt(0);
                                        } while (members.size() > 0);
                                        memberMenu.reset();
                                        menuStack.addElement(memberMenu);
                                    } else {
                                        pushNotice(AppUtil.getLocalizedString(219), actionCode, AppUtil.getLocalizedString(337), currentMode, 2, -1);
                                    }
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(259))) {
                                    MessageList2 chat = tabs.modelAt(tabs.selected);
                                    if (chat.getState() == 3) {
                                        loadPage(AppUtil.buildUrl(AppUtil.fillPlaceholder("/sites/index.php?c=report&a=report_abuse&v=midlet&type=4&subject=Chatroom&subject_id=%s",
                                                chat.title), null), null, true, true, null);
                                    } else if (chat.getState() == 2) {
                                        loadPage(AppUtil.buildUrl(AppUtil.fillPlaceholder("/sites/index.php?c=report&a=report_abuse&v=midlet&type=4&subject=Group%20Chat&subject_id=%s",
                                                chat.title), null), null, true, true, null);
                                    }
                                    clearDialogs();
                                    addRepaintFlags(Integer.MAX_VALUE);
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(267))) {
                                    connection.sendAddFavoriteRoom(tabs.modelAt(tabs.selected).title);
                                    clearDialogs();
                                    addRepaintFlags(Integer.MAX_VALUE);
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(358))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s",
                                            tabs.modelAt(tabs.selected).title), null, true, true, null);
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(75))) {
                                    MessageList2 chat = tabs.modelAt(tabs.selected);
                                    if (chat.getState() == 3) {
                                        // The room is recorded as left before the leave request
                                        // goes out, so replies for it can be told apart from live
                                        // rooms.
                                        connection.leftRooms.addElement(chat.title);
                                        connection.sendCommand((short) 704, chat.title);
                                    } else if (chat.getState() == 2) {
                                        connection.leftGroupChats.addElement(chat.title);
                                        connection.sendLeaveGroupChat(chat.title, (byte) codeForId(chat.getKind()));
                                    }
                                    tabs.removeItem(tabs.selected);
                                    clearDialogs();
                                    addRepaintFlags(Integer.MAX_VALUE);
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(9))) {
                                    menuStack.addElement(tabs.buildOpenChatsMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(194))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=main&id=111", null), null,
                                            true, true, null);
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(270))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&a=search&v=midlet", null), null,
                                            true, true, null);
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(373))) {
                                    menuStack.addElement(buildMainMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                } else if (label.equals(AppUtil.getLocalizedString(380))) {
                                    loadPage(AppUtil.buildUrl(AppUtil.fillPlaceholder("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s",
                                            tabs.modelAt(tabs.selected).title), null), null, true, true, null);
                                } else if (itemLabel.equals(AppUtil.getLocalizedString(413))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s",
                                            roomList.getItem(roomList.getSelected()).text), null, true, true, null);
                                } else {
                                    // Items without their own branch fall through to this
                                    // chat-type-based handling. Rooms and type 2 chats reload
                                    // participants regardless of the label; other chats are
                                    // matched by label.
                                    MessageList2 chat = tabs.modelAt(tabs.selected);
                                    if (chat.getState() == 3) {
                                        showProgressMessage(AppUtil.getLocalizedString(176));
                                        connection.sendCommand((short) 707, chat.title);
                                    } else if (chat.getState() == 2) {
                                        showProgressMessage(AppUtil.getLocalizedString(264));
                                        connection.requestGroupChatMembers(chat.title, (byte) codeForId(chat.getKind()));
                                    } else if (itemLabel.equals(AppUtil.getLocalizedString(313))) {
                                        // The reference comparison with "" only catches the empty
                                        // literal; any non-null name is put in the transfer URL.
                                        if (chat.getEntryName() != null && chat.getEntryName() != "") {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit&recipient_username=%s",
                                                    chat.getEntryName()), null, true, true, null);
                                        } else {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit",
                                                    null), null, true, true, null);
                                        }
                                    } else if (label.equals(AppUtil.getLocalizedString(185))) {
                                        try {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=lookout&a=home&v=midlet%s",
                                                    "&cid=" + chat.getEntryId() + "&pres=" + selectedContact.state), null,
                                                    true, true, null);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else if (itemLabel.equals(AppUtil.getLocalizedString(133))) {
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s",
                                                chat.getEntryName()), null, true, true, null);
                                    } else if (itemLabel.equals(AppUtil.getLocalizedString(329))) {
                                        if (chat.getEntryName() != null) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s",
                                                    chat.getEntryName()), null, true, true, null);
                                        }
                                    } else if (itemLabel.equals(AppUtil.getLocalizedString(418))) {
                                        if (chat.getEntryName() != null) {
                                            form = new ListMenu2(AppUtil.getLocalizedString(11), 57, chat.getEntryName(),
                                                    contactList.getGroups());
                                            currentMode = 57;
                                            clearDialogs();
                                        }
                                    } else if (itemLabel.equals(AppUtil.getLocalizedString(45))) {
                                        // Call and SMS items prefer the chat's mobile number and
                                        // fall back to the username as the target.
                                        if (chat.getSubtitle() != null) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                    chat.getSubtitle()), null, true, true, null);
                                        } else {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                    chat.getEntryName()), null, true, true, null);
                                        }
                                    } else if (itemLabel.equals(AppUtil.getLocalizedString(404))) {
                                        if (chat.getSubtitle() != null) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s",
                                                    chat.getSubtitle()), null, true, true, null);
                                        } else {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s",
                                                    chat.getEntryName()), null, true, true, null);
                                        }
                                    } else if (itemLabel.equals(AppUtil.getLocalizedString(32))) {
                                        // targetName is stored here because the confirm notice
                                        // (action 107) sends the friend request later.
                                        targetName = chat.getEntryName();
                                        pushNoticeWithIcon(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(34), chat.getEntryName()), 107,
                                                AppUtil.getLocalizedString(32), currentMode, 3, 107, AppUtil.getCachedImage(137));
                                    }
                                }
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            case 32: {
                                MessageList2 chat = tabs.modelAt(tabs.selected);
                                // Adds a local system line about the invite to the chat before
                                // sending the invite itself.
                                tabs.addLineToRoom(chat.title, 5, 3,
                                        AppUtil.fillPlaceholder(AppUtil.getLocalizedString(327), dialog.getText(dialog.selected)), 16741120, null);
                                // For room chats no single contact name is passed; the room name
                                // names the target.
                                connection.sendInvite(chat.title != null ? null : chat.getDisplayText(),
                                        dialog.getText(dialog.selected), chat.title, (byte) codeForId(chat.getKind()));
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            case 36:
                                // Stores the selected row index, not an id, as setting 8.
                                SettingsStore.putSetting(8, dialog.selected);
                                popDialog();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            case 38:
                                // For the open/view labels (73, 106, 278) the page action is run
                                // via the confirm command, which re-enters this method.
                                if (!label.equals(AppUtil.getLocalizedString(73)) && !label.equals(AppUtil.getLocalizedString(106))
                                        && !label.equals(AppUtil.getLocalizedString(278))) {
                                    if (dialog.getText(dialog.selected).equals(AppUtil.getLocalizedString(29))) {
                                        String pageLink;
                                        if ((pageLink = page.popHistory()) != null) {
                                            loadPage(pageLink, null, true, true, page);
                                            clearDialogs();
                                            addRepaintFlags(Integer.MAX_VALUE);
                                            return;
                                        }
                                        break;
                                    }
                                    if (dialog.getText(dialog.selected).equals(AppUtil.getLocalizedString(244))) {
                                        page.reload();
                                        clearDialogs();
                                        addRepaintFlags(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (dialog.getDetail(dialog.selected) != null) {
                                        dispatchMig33Url(dialog.getDetail(dialog.selected), page);
                                        addRepaintFlags(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                }
                                // Calls commandAction again with confirmCommand, so the page-mode
                                // branch (case 48) handles the page action.
                                commandAction(confirmCommand, this);
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            case 41: {
                                int focus = form.getFocusIndex();
                                String text = dialog.getText(dialog.selected);
                                String name = null;
                                int kind = 0;
                                // Entries that are not phone numbers may carry a suffix in parentheses
                                if (text.charAt(0) != '+' && (text.charAt(0) < '0' || text.charAt(0) > '9')) {
                                    if (text.endsWith(")")) {
                                        kind = 2;
                                        name = text.substring(0, text.indexOf("(") - 1);
                                    } else {
                                        kind = 1;
                                    }
                                }
                                form.setItemValue(focus, kind == 2 ? name : text);
                                form.setItemDisplayText(focus, text);
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            }
                            case 45: {
                                tabs.modelAt(tabs.selected);
                                // With actionCode 44 the chosen participant is appended to the
                                // message text and the text box reopens, as with the direct invite
                                // command.
                                if (actionCode == 44) {
                                    inputText = messageBox.getString().trim();
                                    messageBox.setString(inputText + " " + dialog.getText(dialog.selected));
                                    actionCode = 7;
                                    display.setCurrent(messageBox);
                                    return;
                                }
                                // The action comes from the parent menu's selected id, or 102
                                // (open profile) when this dialog is the only one open.
                                int action = 102;
                                String name = getTopDialog().getText(getTopDialog().selected);
                                if (menuStack.size() > 1) {
                                    ListMenu3 parent = (ListMenu3) menuStack.elementAt(menuStack.size() - 2);
                                    action = parent.getValue(parent.selected);
                                }
                                switch (action) {
                                    case 100:
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s",
                                                name), null, true, true, null);
                                        break;
                                    case 101:
                                        // Item id 4 asks for a name to add instead of using the
                                        // selected one; actionCode 109 finishes that in the
                                        // confirm handler.
                                        if (getTopDialog().getValue(getTopDialog().selected) == 4) {
                                            showInputBox(AppUtil.getLocalizedString(119), null, 320, TextField.ANY, 109);
                                            break;
                                        }
                                        openPrivateChat(name, getTopDialog().style);
                                        break;
                                    case 102:
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s", name),
                                                null, true, true, null);
                                        break;
                                    case 103: {
                                        // Context 1 opens the account form (mode 57). Any other
                                        // context opens the contact form (mode 1) preset with that
                                        // context as the default choice.
                                        if (getTopDialog().style == 1) {
                                            form = new ListMenu2(AppUtil.getLocalizedString(11), 57, name, contactList.getGroups());
                                            currentMode = 57;
                                            break;
                                        }
                                        form = new ListMenu2(AppUtil.getLocalizedString(372), 1, name, contactList.getGroups());
                                        form.selectValue("" + getTopDialog().style);
                                        currentMode = 1;
                                        break;
                                    }
                                    case 104:
                                        targetName = name;
                                        pushNoticeWithIcon(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(406), name), 31, AppUtil.getLocalizedString(171),
                                                currentMode, 3, -1, AppUtil.getCachedImage(137));
                                        addRepaintFlags(Integer.MAX_VALUE);
                                        break;
                                    case 105:
                                        // A non-null value on the selected row means a different
                                        // room command is sent at once; otherwise confirmation is
                                        // asked first.
                                        if (getTopDialog().getRightLabel(getTopDialog().selected) != null) {
                                            connection.sendRoomCommand((short) 710, name,
                                                    tabs.modelAt(tabs.selected).title);
                                            break;
                                        }
                                        targetName = name;
                                        pushNoticeWithIcon(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(34), name), 107, AppUtil.getLocalizedString(32),
                                                currentMode, 3, 107, AppUtil.getCachedImage(137));
                                        addRepaintFlags(Integer.MAX_VALUE);
                                        break;
                                    case 106:
                                        selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                selectedContact.title), null, true, true, null);
                                        break;
                                    case 107:
                                        connection.sendFriendRequest(name, true);
                                        break;
                                    case 108:
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s", name),
                                                null, true, true, null);
                                        break;
                                    case 1000:
                                        // The reference comparison with "" only catches the empty
                                        // literal.
                                        if (name != null && name != "") {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit&recipient_username=%s",
                                                    name), null, true, true, null);
                                            break;
                                        }
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null),
                                                null, true, true, null);
                                        break;
                                    default:
                                        break;
                                }
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            case 47:
                                tabs.setSelected(dialog.getValue(dialog.selected));
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            case 57:
                                pushNotice(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(350), dialog.getText(dialog.selected)), 67,
                                        AppUtil.getLocalizedString(172), currentMode, 8, -1);
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            default: {
                                String link;
                                if ((link = dialog.getDetail(dialog.selected)) != null) {
                                    // Dialogs 1 and 2 append the selected contact or group id to
                                    // the link; the link must end with "?" or "&".
                                    if (dialog.kind == 1) {
                                        selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                        loadPage(link + "cid=" + selectedContact.contactId + "&pres="
                                                + selectedContact.state, null, true, true, null);
                                        return;
                                    }
                                    if (dialog.kind == 2) {
                                        selectedGroup = contactList.getEntry(contactList.getSelectedIndex());
                                        loadPage(link + "gid=" + selectedGroup.id, null, true, true, null);
                                        return;
                                    }
                                    loadPage(link, null, true, true, null);
                                    return;
                                }
                                break;
                            }
                        }

                        // Menu entries are matched by their localized label
                        if (label.equals(AppUtil.getLocalizedString(237))) {
                            if (dialog.getTitle().equals(AppUtil.getLocalizedString(235))) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=chat_privacy&v=midlet", null), null,
                                        true, true, null);
                                return;
                            }
                            selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                            ListMenu3 serviceMenu = buildStartChatMenu(selectedContact);
                            // Opens the chat directly when only one option exists, using that
                            // option's id instead of asking.
                            if (serviceMenu.count() > 1) {
                                menuStack.addElement(serviceMenu);
                            } else {
                                clearDialogs();
                                tabs.openContact(selectedContact, serviceMenu.getValue(0), 1);
                            }
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(140))) {
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
                                    true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(380))) {
                            loadPage(AppUtil.buildUrl(AppUtil.fillPlaceholder("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s",
                                    tabs.modelAt(tabs.selected).title), null), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(368))) {
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true,
                                    true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(396))) {
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=search&v=midlet", null), null, true, true,
                                    null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(369))) {
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=photos&a=wall&v=midlet", null), null, true, true,
                                    null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(382))) {
                            loadPage(AppUtil.buildUrl(AppUtil.fillPlaceholder("/sites/index.php?c=profile&a=user_blog_posts&v=midlet&username=%s",
                                    SettingsStore.config.getString((short) 1)), null), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(385))) {
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=leaderboard&v=midlet&a=home", null), null, true, true,
                                    null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(370))) {
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=migworld&a=get_mobpage&v=midlet", null), null, true,
                                    true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(190))) {
                            menuStack.addElement(buildMyStuffMenu());
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(128))) {
                            menuStack.addElement(buildContactsMenu());
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(44))) {
                            menuStack.addElement(buildPhoneMenu());
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(169))) {
                            joinRoom(roomList.getItem(roomList.getSelected()).text, false);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(358))) {
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s",
                                    roomList.getItem(roomList.getSelected()).text), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(267))) {
                            connection.sendAddFavoriteRoom(roomList.getItem(roomList.getSelected()).text);
                            clearDialogs();
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(9))) {
                            menuStack.addElement(tabs.buildOpenChatsMenu());
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(256))) {
                            ListEntry room = roomList.getItem(roomList.getSelected());
                            connection.sendRemoveFavoriteRoom(room.text, room.id);
                            roomList.removeEntry(room);
                            clearDialogs();
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(288))) {
                            menuStack.addElement(buildSettingsMenu());
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(415))) {
                            tabs.closeAll();
                            clearDialogs();
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(373))) {
                            menuStack.addElement(buildMainMenu());
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(76))) {
                            // Closing the alerts tab (type 2) resets counter 17 and the server
                            // alerts. Closing a type 8 tab resets counter 19. Either tab shows a
                            // note if it still had an unread alert.
                            if (tabs.typeAt(tabs.selected) == 2) {
                                SettingsStore.putSetting(17, 0);
                                connection.sendAlertsEnabled((byte) 0);
                                if (alertList.active) {
                                    alertList.active = false;
                                    pushNotice(AppUtil.getLocalizedString(325), -1, AppUtil.getLocalizedString(152), currentMode, 1, -1);
                                }
                                alertList.reset();
                            } else if (tabs.typeAt(tabs.selected) == 8) {
                                SettingsStore.putSetting(19, 0);
                                if (roomList.enabled) {
                                    roomList.enabled = false;
                                    pushNotice(AppUtil.getLocalizedString(67), -1, AppUtil.getLocalizedString(152), currentMode, 1, -1);
                                }
                                roomList.active = true;
                            }
                            clearDialogs();
                            tabs.removeItem(tabs.selected);
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(271))) {
                            selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=email&a=compose&v=midlet%s",
                                    "&to=" + selectedContact.url), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(133))) {
                            selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s",
                                    selectedContact.url), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(110))) {
                            loadPage(infoUrl, null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(323))) {
                            showStatusUpdate();
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(388))) {
                            navigateTo("HOME");
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(333)) || label.equals(AppUtil.getLocalizedString(330))
                                || label.equals(AppUtil.getLocalizedString(329))) {
                            loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s",
                                    contactList.getEntry(contactList.getSelectedIndex()).url), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getLocalizedString(73))) {
                            if (dialog.kind == 46) {
                                dispatchMig33Url(alertList.getCurrentLink(), page);
                                return;
                            }
                        } else if (label.equals(AppUtil.getLocalizedString(132))) {
                            if (dialog.kind == 10) {
                                handleListItemAction();
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                        } else if (label.equals(AppUtil.getLocalizedString(332))) {
                            if (tabs.typeAt(tabs.selected) == 1
                                    && contactList.getEntryType(contactList.getSelectedIndex()) == 7) {
                                loadPage(contactList.getEntry(contactList.getSelectedIndex()).tag, null, true, true, null);
                                return;
                            }
                        } else {
                            if (label.equals(AppUtil.getLocalizedString(107))) {
                                selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                // Fills the edit-contact form (mode 9) from the selected contact.
                                // Rows are matched by label: name, username, mobile, then any IM
                                // service label from entries.
                                form = new ListMenu2(AppUtil.getLocalizedString(87), 9, null, null);
                                int count = form.getItemCount();
                                for (int i = 0; i < count; i++) {
                                    if (form.getItemType(i) == 0) {
                                        if (form.getItemCaption(i).compareTo(AppUtil.getLocalizedString(104)) == 0) {
                                            form.setItemValue(i, selectedContact.name);
                                        } else if (form.getItemCaption(i).compareTo(AppUtil.getLocalizedString(197)) == 0
                                                && selectedContact.url != null) {
                                            form.setItemValue(i, selectedContact.url);
                                        } else if (form.getItemCaption(i).compareTo(AppUtil.getLocalizedString(199)) == 0) {
                                            form.setItemValue(i, selectedContact.title);
                                        } else if (imServices != null && imServices.size() > 0) {
                                            int[] serviceIds = getIds();
                                            int length = serviceIds.length;
                                            for (int j = 0; j < length; j++) {
                                                if (form.getItemCaption(i).compareTo(
                                                        imServices.get(String.valueOf(serviceIds[j])).toString()) == 0) {
                                                    form.setItemValue(i,
                                                            selectedContact.getAttribute(String.valueOf(serviceIds[j])));
                                                    // Setting j to the length stops the inner loop after
                                                    // the first matching service.
                                                    j = serviceIds.length;
                                                }
                                            }
                                        }
                                    }
                                }
                                currentMode = 9;
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(296))) {
                                connection.sendAction((short) 206, dialog.getValue(dialog.selected), 1, false);
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(297))) {
                                connection.sendAction((short) 302, dialog.getValue(dialog.selected), -1, false);
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(324))) {
                                showAlertsTab();
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(108))) {
                                loadPage(AppUtil.buildUrl(AppUtil.fillPlaceholder("/sites/index.php?c=im&a=setup_im&im=%s&v=midlet",
                                        "" + findEntryById((byte) pageCount).id), null), null, true, true, null);
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(225))) {
                                loadPage(infoUrl, null, true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(79))) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=email&a=compose&v=midlet%s", ""), null, true,
                                        true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(123))) {
                                if (tabs.typeAt(tabs.selected) == 8) {
                                    handleListItemAction();
                                } else if (tabs.typeAt(tabs.selected) == 1) {
                                    contactList.setGroupCollapsed(false, contactList.getSelectedIndex());
                                }
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(77))) {
                                if (tabs.typeAt(tabs.selected) == 8) {
                                    roomList.setCollapsed(true, roomList.getItem(roomList.getSelected()));
                                    saveClosedCategories();
                                } else if (tabs.typeAt(tabs.selected) == 1) {
                                    contactList.setGroupCollapsed(true, contactList.getSelectedIndex());
                                }
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(96))) {
                                actionCode = 21;
                                selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                pushNoticeWithIcon(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(97), selectedContact.name)
                                        + (selectedContact.hasContent() ? AppUtil.getLocalizedString(311) : ""), actionCode,
                                        AppUtil.getLocalizedString(96), currentMode, 3, -1, AppUtil.getCachedImage(137));
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(136))) {
                                selectedGroup = contactList.getEntry(contactList.getSelectedIndex());
                                if (selectedGroup.childCount == 0) {
                                    actionCode = 22;
                                    pushNoticeWithIcon(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(99), selectedGroup.text), actionCode,
                                            AppUtil.getLocalizedString(98), currentMode, 3, -1, AppUtil.getCachedImage(137));
                                } else {
                                    pushNotice(AppUtil.getLocalizedString(137), actionCode, AppUtil.getLocalizedString(337), currentMode, 2, -1);
                                }
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(121))) {
                                // Exiting while logged in sends logout request 300 first with
                                // actionCode 68, and the reply finishes the exit. Logged out, the
                                // midlet exits at once.
                                if (ServerConnection.loggedIn) {
                                    actionCode = 68;
                                    showProgressMessage(AppUtil.getLocalizedString(182));
                                    connection.sendRaw((short) 300);
                                    return;
                                }
                                midlet.exitApp();
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(145))) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=help&a=main&v=midlet", null), null, true, true,
                                        null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(367))) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=bot&a=bot_list&v=midlet", null), null, true,
                                        true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(371))) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=edit&v=midlet", null), null, true,
                                        true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(188))) {
                                menuStack.addElement(buildImMenu());
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(242))) {
                                // A refresh already running is not started twice.
                                if (!connection.restarting) {
                                    connection.restart();
                                }
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(48))) {
                                menuStack.addElement(buildCameraMenu());
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(41))) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                        contactList.getEntry(contactList.getSelectedIndex()).title), null, true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(15))) {
                                showAddPhoneContactForm();
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(39))) {
                                showInviteFriendsForm();
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(40))) {
                                showAddFriendForm(null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(372))) {
                                showAddImContactForm();
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(13)) || label.equals(AppUtil.getLocalizedString(139))) {
                                if (label.equals(AppUtil.getLocalizedString(13))) {
                                    actionCode = 0;
                                } else if (label.equals(AppUtil.getLocalizedString(139))) {
                                    actionCode = 10;
                                    selectedGroup = contactList.getEntry(contactList.getSelectedIndex());
                                }
                                showInputBox(label.equals(AppUtil.getLocalizedString(13)) ? AppUtil.getLocalizedString(138) : AppUtil.getLocalizedString(213),
                                        "", 320, TextField.ANY, actionCode);
                                clearDialogs();
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(284)) || label.equals(AppUtil.getLocalizedString(299))) {
                                selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s",
                                        selectedContact.title), null, true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(205))) {
                                actionCode = 33;
                                menuStack.addElement(buildGroupPickerMenu(AppUtil.getLocalizedString(205), false));
                                selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(287)) || label.equals(AppUtil.getLocalizedString(390))) {
                                menuStack.addElement(buildPresenceMenu());
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(14))) {
                                menuStack.addElement(buildInactiveEntriesMenu(false, AppUtil.getLocalizedString(14)));
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(252))) {
                                // Setting 8 is flipped between 0 and 1. Turning it off also clears
                                // property 2.
                                SettingsStore.config.putValue(new PropertyValue((short) 8,
                                        SettingsStore.config.getInt((short) 8).intValue() == 1 ? 0 : 1));
                                if (SettingsStore.config.getInt((short) 8).intValue() == 0) {
                                    SettingsStore.config.putValue(new PropertyValue((short) 2, ""));
                                }
                                SettingsStore.saveConfig();
                                setItemValue(AppUtil.getLocalizedString(252),
                                        SettingsStore.config.getInt((short) 8).intValue() == 1 ? AppUtil.getLocalizedString(223)
                                                : AppUtil.getLocalizedString(221));
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(27))) {
                                if (dialog.kind == 24) {
                                    Enumeration services = imServices.elements();
                                    boolean found = false;
                                    while (services.hasMoreElements() && !found) {
                                        Style service = (Style) services.nextElement();
                                        // The service is found by comparing its name by reference
                                        // with the dialog title. Only the first match is toggled.
                                        if (service.name == dialog.getTitle()) {
                                            SettingsStore.setAutoLogin(service.id,
                                                    SettingsStore.getAutoLogin(service.id) == 1 ? 0 : 1);
                                            setItemValue(AppUtil.getLocalizedString(27),
                                                    SettingsStore.getAutoLogin(service.id) == 1 ? AppUtil.getLocalizedString(223)
                                                            : AppUtil.getLocalizedString(221));
                                            found = true;
                                        }
                                    }
                                } else {
                                    SettingsStore.config.putValue(new PropertyValue((short) 5,
                                            SettingsStore.config.getInt((short) 5).intValue() == 1 ? 0 : 1));
                                    SettingsStore.saveConfig();
                                    setItemValue(AppUtil.getLocalizedString(27),
                                            SettingsStore.config.getInt((short) 5).intValue() == 1 ? AppUtil.getLocalizedString(223)
                                                    : AppUtil.getLocalizedString(221));
                                }
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(184))) {
                                SettingsStore.config.putValue(new PropertyValue((short) 7,
                                        SettingsStore.config.getInt((short) 7).intValue() == 1 ? 0 : 1));
                                setItemValue(AppUtil.getLocalizedString(184),
                                        SettingsStore.config.getInt((short) 7).intValue() == 1 ? AppUtil.getLocalizedString(223)
                                                : AppUtil.getLocalizedString(221));
                                SettingsStore.saveConfig();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(54))) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=store&a=home&e=3&ty=5&v=midlet", null), null,
                                        true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(374))) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_my_groups&e=3", null),
                                        null, true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(302))) {
                                SettingsStore.putSetting(2, SettingsStore.getSetting(2) == 1 ? 0 : 1);
                                setItemValue(AppUtil.getLocalizedString(302),
                                        SettingsStore.getSetting(2) == 1 ? AppUtil.getLocalizedString(223) : AppUtil.getLocalizedString(221));
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(90))) {
                                showInputBox(AppUtil.getLocalizedString(138), "", 320, TextField.ANY, 0);
                                clearDialogs();
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(359))) {
                                contactList.setShowOffline(false);
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(360))) {
                                contactList.setShowOffline(true);
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(112))) {
                                // focusIndex flips between 1 and 0 and is saved as setting 11.
                                emoticonImages = emoticonImages == 1 ? 0 : 1;
                                SettingsStore.putSetting(11, emoticonImages);
                                setItemValue(AppUtil.getLocalizedString(112),
                                        emoticonImages == 1 ? AppUtil.getLocalizedString(293) : AppUtil.getLocalizedString(147));
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(416))) {
                                chatIcons = !chatIcons;
                                SettingsStore.putSetting(25, chatIcons ? 1 : 0);
                                setItemValue(AppUtil.getLocalizedString(416), chatIcons ? AppUtil.getLocalizedString(293) : AppUtil.getLocalizedString(147));
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(240))) {
                                // The auto-away flag is saved as setting 18 and passed to the
                                // alertList.
                                hideImages = !hideImages;
                                SettingsStore.putSetting(18, hideImages ? 1 : 0);
                                setItemValue(AppUtil.getLocalizedString(240), hideImages ? AppUtil.getLocalizedString(147) : AppUtil.getLocalizedString(293));
                                alertList.setMargins(hideImages);
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(71))) {
                                pushNotice(AppUtil.getLocalizedString(245), 61, AppUtil.getLocalizedString(152), currentMode, 6, -1);
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getLocalizedString(255))) {
                                pushNoticeWithIcon(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(100), findEntryById(pageCount).name), 30,
                                        AppUtil.getLocalizedString(255), currentMode, 3, -1, AppUtil.getCachedImage(137));
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            // Labels 50 and 51 skip the long chain below. 51 starts the flow that
                            // a waiting thread runs; 50 opens the profile settings menu.
                            if (!label.equals(AppUtil.getLocalizedString(50)) && !label.equals(AppUtil.getLocalizedString(51))) {
                                if (label.equals(AppUtil.getLocalizedString(12))) {
                                    menuStack.addElement(buildAddContactMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(158))) {
                                    showInviteFriendsForm();
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(204))) {
                                    menuStack.addElement(createContactRowMenu(contactList.getEntry(contactList.getSelectedIndex()),
                                            false, true));
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(172))) {
                                    showProgressMessage(AppUtil.getLocalizedString(264));
                                    connection.requestLanguageList("http://www.chatapp.example/sites/resources/language/v4.6/l");
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(151))) {
                                    menuStack.addElement(createPreferencesMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(183))) {
                                    menuStack.addElement(createLoginOptionsMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(92))) {
                                    menuStack.addElement(buildCreditMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(55))) {
                                    menuStack.addElement(buildMediaSourceMenu(55));
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(210))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=home&v=midlet", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(377))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=avatar&v=midlet&a=home", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(209))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home",
                                            SettingsStore.config.getString((short) 1)), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(195))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(194))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=main&id=111", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(146))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=help&a=contact_us&v=midlet%s",
                                            "&to=" + SettingsStore.config.getString((short) 1)), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(192))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=merchant&v=midlet&a=dashboard", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(239))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=profile_privacy_settings&v=midlet",
                                            null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(211))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=view_update_settings&v=midlet",
                                            null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(43))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=call_by_name&v=midlet", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(187))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=block_list&v=midlet", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(270))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&a=search&v=midlet", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(380))) {
                                    loadPage(AppUtil.buildUrl(AppUtil.fillPlaceholder("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s",
                                            tabs.modelAt(tabs.selected).title), null), null, true, true,
                                            null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(91))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&a=create&v=midlet", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(235))) {
                                    menuStack.addElement(createPrivacyMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(32))) {
                                    selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                    if (selectedContact.url != null) {
                                        pushNoticeWithIcon(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(34), selectedContact.url), 107,
                                                AppUtil.getLocalizedString(32), currentMode, 5, 107, AppUtil.getCachedImage(137));
                                    }
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(334))) {
                                    selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                    if (selectedContact.url != null) {
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home",
                                                selectedContact.url), null, true, true, null);
                                        return;
                                    }
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home",
                                            SettingsStore.config.getString((short) 1)), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(38))) {
                                    selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=buzz&a=home&v=midlet%s",
                                            "&cid=" + selectedContact.contactId + "&pres=" + selectedContact.state), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(185))) {
                                    selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=lookout&a=home&v=midlet%s",
                                            "&cid=" + selectedContact.contactId + "&pres=" + selectedContact.state), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(36))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=account&a=recharge_credit&v=midlet", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(5))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=account&a=get_history&v=midlet", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(69))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=account&a=home&v=midlet", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(313))) {
                                    if (dialog.getTitle().trim().equals(AppUtil.getLocalizedString(92).trim())) {
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null),
                                                null, true, true, null);
                                        return;
                                    }
                                    selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                    if (selectedContact.name != null) {
                                        loadPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit&recipient_username=%s",
                                                selectedContact.name), null, true, true, null);
                                        return;
                                    }
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(59))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=change_password&v=midlet", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(57))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=settings&v=midlet&a=change_mobile", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getLocalizedString(405))) {
                                    loadPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=change_tab_order&v=midlet", null),
                                            null, true, true, null);
                                    return;
                                }
                            } else {
                                cameraTestStep = 1;
                                if (!label.equals(AppUtil.getLocalizedString(51))) {
                                    menuStack.addElement(buildResolutionMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                // Resets setting 9 and reads it back. The progress text then
                                // starts at cameraTestStep * 10, which is "10%" after the reset to
                                // 1.
                                SettingsStore.putSetting(9, 0);
                                if (SettingsStore.getSetting(9) == 0) {
                                    cameraTestRunning = true;
                                    showProgressMessage(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(80), cameraTestStep * 10 + "%"));
                                    // Wakes the thread waiting on this canvas
                                    synchronized (this) {
                                        try {
                                            notify();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (command == pageBackCommand) {
                // With the page menu open, this command only closes it. Otherwise it opens the
                // page link with the fourth loadPage argument set to false, unlike the other calls
                // here.
                PageManager page = tabs.pageAt(tabs.selected);
                if (page.selectOpen) {
                    page.selectOpen = false;
                    addRepaintFlags(Integer.MAX_VALUE);
                    return;
                }
                String link = page.popHistory();
                if (link != null) {
                    loadPage(link, null, true, false, page);
                    return;
                }
            } else if (command != confirmCommand && command != sendMessageCommand) {
                if (command == editCommand) {
                    actionCode = 50;
                    switch (currentMode) {
                        case 1:
                        case 9:
                        case 13:
                        case 15:
                        case 23:
                        case 30:
                        case 52:
                        case 57:
                            // Help in a form mode edits the focused field. Types 0, 1, 9 and 16
                            // get a text box; type 6 is a checkbox that is toggled in place.
                            if (form.getItemType(form.getFocusIndex()) != 0 && form.getItemType(form.getFocusIndex()) != 1
                                    && form.getItemType(form.getFocusIndex()) != 16
                                    && form.getItemType(form.getFocusIndex()) != 9) {
                                if (form.getItemType(form.getFocusIndex()) == 6) {
                                    if (currentMode == 13) {
                                        // Entries 6 and 7 exclude each other
                                        if (form.getFocusIndex() == 6) {
                                            form.setItemChecked(6, true);
                                            form.setItemChecked(7, false);
                                        } else if (form.getFocusIndex() == 7) {
                                            form.setItemChecked(7, true);
                                            form.setItemChecked(6, false);
                                        }
                                    } else if (currentMode == 15) {
                                        // In the login form, checking box 6 also checks box 5, and
                                        // unchecking 6 leaves 5 as it is. Other boxes toggle on
                                        // their own.
                                        if (form.getFocusIndex() != 6) {
                                            form.setItemChecked(form.getFocusIndex(), !form.isItemChecked(form.getFocusIndex()));
                                        } else if (form.isItemChecked(form.getFocusIndex())) {
                                            form.setItemChecked(6, false);
                                        } else {
                                            form.setItemChecked(5, true);
                                            form.setItemChecked(6, true);
                                        }
                                    } else {
                                        form.setItemChecked(form.getFocusIndex(), !form.isItemChecked(form.getFocusIndex()));
                                    }
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            if (currentMode == 9 && form.getItemType(form.getFocusIndex()) == 0
                                    && form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(197))) {
                                break;
                            }
                            if (currentMode == 13 && form.getItemType(form.getFocusIndex()) == 0
                                    && form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(233))) {
                                showInputBox(form.getItemCaption(form.getFocusIndex()),
                                        form.getItemValue(form.getFocusIndex()) != null ? form.getItemValue(form.getFocusIndex())
                                                : "", 320, TextField.NUMERIC, actionCode);
                                return;
                            }
                            if (currentMode == 9) {
                                actionCode = 11;
                            } else if (currentMode == 15) {
                                actionCode = 9;
                            }
                            showInputBox(form.getItemCaption(form.getFocusIndex()),
                                    form.getItemValue(form.getFocusIndex()) != null ? form.getItemValue(form.getFocusIndex()) : "",
                                    320,
                                    form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(199)) ? TextField.PHONENUMBER
                                            : form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(227)) ? TextField.PASSWORD : TextField.ANY,
                                    actionCode);
                            return;
                        default: {
                            actionCode = 27;
                            int constraints = TextField.ANY;
                            if (currentMode == 23) {
                                if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(199))) {
                                    constraints = TextField.PHONENUMBER;
                                }
                            } else if (currentMode == 52) {
                                if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(199))) {
                                    constraints = TextField.PHONENUMBER;
                                }
                            } else if (currentMode == 40) {
                                actionCode = 15;
                                constraints = TextField.PHONENUMBER;
                            } else if (currentMode == 14) {
                                actionCode = 24;
                                constraints = TextField.PHONENUMBER;
                            }
                            showInputBox(form.getItemCaption(form.getFocusIndex()),
                                    form.getItemValue(form.getFocusIndex()) != null ? form.getItemValue(form.getFocusIndex()) : "",
                                    320, constraints, actionCode);
                            return;
                        }
                    }
                } else if (command == exitCommand) {
                    // Only the login and welcome modes (15, 49, 54) exit at once; in other modes
                    // the client first logs out with request 300.
                    if (currentMode != 15 && currentMode != 49 && currentMode != 54) {
                        actionCode = 68;
                        showProgressMessage(AppUtil.getLocalizedString(182));
                        connection.sendRaw((short) 300);
                        return;
                    }
                    midlet.exitApp();
                }
            } else {
                DialogBox notice = getTopNotice();
                // The confirm key on a text box finishes the input flow named by actionCode.
                if (display.getCurrent() == inputBox || display.getCurrent() == messageBox) {
                    switch (actionCode) {
                        case 0:
                        case 8:
                        case 10:
                            if (hasText(inputBox)) {
                                if (actionCode == 0) {
                                    showProgressMessage(AppUtil.getLocalizedString(238));
                                    connection.sendCreateGroup(inputBox.getString());
                                } else if (actionCode == 10) {
                                    showProgressMessage(AppUtil.getLocalizedString(238));
                                    connection.sendRenameGroup(inputBox.getString(), selectedGroup.id);
                                } else if (actionCode == 8) {
                                    showProgressMessage(AppUtil.getLocalizedString(238));
                                    connection.sendPrivateMessage((short) 9, selectedContact.url, selectedContact.contactId,
                                            inputBox.getString(), null, (short) 1, -1);
                                }
                                display.setCurrent(this);
                            }
                            return;
                        // A two-step prompt. The first text is kept in inputText and the number
                        // prompt opens with actionCode 2, prefilled with the selected contact's
                        // mobile when known.
                        case 1:
                            if (hasText(inputBox)) {
                                inputText = inputBox.getString();
                                showInputBox(AppUtil.getLocalizedString(199),
                                        selectedContact != null && selectedContact.title != null
                                                ? selectedContact.title : "", 320, TextField.PHONENUMBER, 2);
                            }
                            return;
                        case 2:
                            if (hasText(inputBox)) {
                                trimTrailingNull();
                                showProgressMessage(AppUtil.getLocalizedString(283));
                                // Sends to the number just entered, with the text saved in the
                                // previous step as the body.
                                connection.sendPrivateMessage((short) 2, inputBox.getString(), -1, inputText, null, (short) 1, -1);
                            }
                            return;
                        case 4:
                            if (hasText(inputBox)) {
                                trimTrailingNull();
                                inputText = inputBox.getString();
                                showInputBox(AppUtil.getLocalizedString(104), "", 320, TextField.ANY, 5);
                            }
                            return;
                        case 5:
                            // The picker is shown only if it holds more than its header row;
                            // otherwise the box stays open.
                            if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                                ListMenu3 picker = buildGroupPickerMenu(AppUtil.getLocalizedString(17), false);
                                if (picker.count() > 1) {
                                    menuStack.addElement(picker);
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    break;
                                }
                                return;
                            }
                            return;
                        case 6:
                        case 9:
                        case 11:
                        case 15:
                        case 24:
                        case 25:
                        case 27:
                        case 50: {
                            String value = inputBox.getString();
                            // The username field (text 328) is stored in lower case and the box
                            // stays open.
                            if (inputBox.getTitle().equals(AppUtil.getLocalizedString(328))) {
                                form.setItemValue(form.getFocusIndex(), inputBox.getString().toLowerCase());
                                break;
                            }
                            trimTrailingNull();
                            form.setItemValue(form.getFocusIndex(), value);
                            if (actionCode == 6) {
                                form.setItemDisplayText(form.getFocusIndex(), value);
                            }
                            break;
                        }
                        case 7: {
                            String message = messageBox.getString().trim();
                            if (message.length() > 0) {
                                synchronized (tabs) {
                                    MessageList2 chat = tabs.modelAt(tabs.selected);
                                    chat.scrollToBottom();
                                    String iconUrl = SettingsStore.config.getString((short) 12);
                                    // Commands starting with "/" are not echoed locally
                                    if (!message.startsWith("/")) {
                                        String matchedKeywords = matchKeywords(message, baseUrl);
                                        if (iconUrl != null && iconUrl.length() > 0) {
                                            chat.addEntry(0, SettingsStore.config.getString((short) 1), message, matchedKeywords,
                                                    (short) 1, -1, chat.focusIndex, baseUrl, true, iconUrl, 0);
                                        } else {
                                            chat.addEntry(0, SettingsStore.config.getString((short) 1), message, matchedKeywords,
                                                    (short) 1, -1, chat.focusIndex, baseUrl, true, "0", 0);
                                        }
                                    }
                                    // The message goes to the first target the chat has: room,
                                    // contact id, username, then IM name.
                                    if (chat.title != null) {
                                        connection.sendRoomMessage((short) chat.getKind(), chat.title, message,
                                                chat.getState(), null, (short) 1, chat.focusIndex);
                                        connection.requestSizedImage(iconUrl, chatIconWidth, chatIconHeight);
                                    } else if (chat.getEntryId() != -1) {
                                        connection.sendPrivateMessage((short) chat.getKind(), chat.getDisplayText(), chat.getEntryId(),
                                                message, null, (short) 1, chat.focusIndex);
                                        // For contact chats the icon is fetched only when an
                                        // icon is set.
                                        if (iconUrl != null && iconUrl != "" && iconUrl.length() > 0) {
                                            connection.requestSizedImage(iconUrl, chatIconWidth, chatIconHeight);
                                        }
                                    } else if (chat.getEntryName() != null) {
                                        connection.sendPrivateMessage((short) chat.getKind(), chat.getEntryName(), -1, message, null,
                                                (short) 1, chat.focusIndex);
                                        connection.requestSizedImage(iconUrl, chatIconWidth, chatIconHeight);
                                    } else if (chat.getValue(chat.getKind()) != null) {
                                        connection.sendPrivateMessage((short) chat.getKind(), chat.getValue(chat.getKind()), -1,
                                                message, null, (short) 1, chat.focusIndex);
                                    }
                                }
                                currentMode = 6;
                                break;
                            }
                            return;
                        }
                        case 38:
                            if (hasText(inputBox)) {
                                clearDialogs();
                                // Opens a chat with the typed name in lower case, adding it as
                                // field 57 as well.
                                StoredEntry contact = new StoredEntry(inputBox.getString().toLowerCase(), 1, 1, 0);
                                contact.setEntry(57, inputBox.getString().toLowerCase(), 0, 0);
                                tabs.openContact(contact, 1, 1);
                                break;
                            }
                            return;
                        case 47:
                            tabs.pageAt(tabs.selected).setInputValue(inputBox.getString());
                            break;
                        case 54:
                            // The old status (property 4) goes with the new one, so the request is
                            // sent before the stored value is replaced.
                            connection.sendStatusMessage(inputBox.getString(), SettingsStore.config.getString((short) 4));
                            clearDialogs();
                            SettingsStore.config.putValue(new PropertyValue((short) 4, inputBox.getString()));
                            SettingsStore.saveConfig();
                            addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        case 109:
                            if (inputBox.getString() != null && inputBox.getString().trim().length() > 0) {
                                openPrivateChat(inputBox.getString(), (byte) 1);
                            }
                            break;
                        default:
                            break;
                    }
                    display.setCurrent(this);
                    addRepaintFlags(Integer.MAX_VALUE);
                    return;
                }
                if (notice != null) {
                    // A notice with its own action takes precedence over actionCode.
                    if (notice.choice != -1) {
                        switch (notice.choice) {
                            case 107:
                                connection.sendFriendRequest(targetName, true);
                                popNotice();
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            case 108:
                                selectedContact = contactList.getEntry(contactList.getSelectedIndex());
                                connection.sendFriendRequest(selectedContact.url, true);
                                popNotice();
                                clearDialogs();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    switch (actionCode) {
                        case 12:
                            popNotice();
                            currentMode = 15;
                            break;
                        case 14:
                            lastError = null;
                            busy = false;
                            popNotice();
                            actionCode = 0;
                            navigateBack(3);
                            tabs.setTabBusy(tabs.indexOfType(2), false);
                            break;
                        case 15:
                            if (hasText(inputBox)) {
                                tracker.track(13, 7);
                                trimTrailingNull();
                                showProgressMessage(AppUtil.getLocalizedString(260));
                                connection.sendCommand((short) 205, inputBox.getString());
                            }
                            return;
                        case 18:
                            navigateBack(1);
                            popNotice();
                            break;
                        case 20:
                            navigateBack(1);
                            break;
                        case 21: {
                            popNotice();
                            showProgressMessage(AppUtil.getLocalizedString(238));
                            clearDialogs();
                            int index = tabs.indexOfUrlItem(selectedContact.url);
                            // Index 0 is never closed here, only tabs after the first.
                            if (index > 0) {
                                tabs.removeItem(index);
                            }
                            connection.sendValue((short) 406, selectedContact.contactId);
                            return;
                        }
                        case 22:
                            showProgressMessage(AppUtil.getLocalizedString(238));
                            connection.sendValue((short) 409, selectedGroup.id);
                            return;
                        case 23:
                            popNotice();
                            clearDialogs();
                            currentMode = 41;
                            break;
                        case 28:
                            popNotice();
                            dialNumber(inputText);
                            break;
                        case 29:
                            popNotice();
                            showProgressMessage(AppUtil.getLocalizedString(261));
                            connection.sendRegister(inputText, secondaryText, 0, 1);
                            break;
                        case 30:
                            imSetupStage = 3;
                            // The profile packet is created on first use. The chosen service id is
                            // stored in it, disabled locally, and then the IM login starts.
                            if (imAccount == null) {
                                imAccount = new SettingsPacket((short) 906);
                            }
                            popNotice();
                            clearDialogs();
                            imAccount.putValue(new PropertyValue((short) 30, (byte) pageCount));
                            SettingsStore.setAutoLogin(pageCount, 0);
                            showProgressMessage(findEntryById(pageCount).name);
                            connection.sendAcceptCall((byte) 1);
                            break;
                        case 31:
                            popNotice();
                            connection.sendRoomCommand((short) 706, targetName, tabs.modelAt(tabs.selected).title);
                            break;
                        case 33:
                            popNotice();
                            connection.sendRoomCommand((short) 709, targetName, tabs.modelAt(tabs.selected).title);
                            break;
                        case 43:
                            popNotice();
                            if (messageQueue.size() > 0) {
                                messageQueue.removeElementAt(0);
                            }
                            break;
                        case 61: {
                            resetPending = true;
                            clearDialogs();
                            popNotice();
                            showProgressMessage(AppUtil.getLocalizedString(238));
                            // Wakes the thread waiting on this canvas
                            synchronized (this) {
                                try {
                                    notify();
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        }
                        default:
                            popNotice();
                            break;
                    }
                    addRepaintFlags(Integer.MAX_VALUE);
                    return;
                }
                PageManager page = tabs.pageAt(tabs.selected);
                switch (currentMode) {
                    case 1:
                    case 9:
                    case 13:
                    case 14:
                    case 15:
                    case 23:
                    case 30:
                    case 40:
                    case 41:
                    case 52:
                    case 54:
                    case 57:
                    case 60:
                    case 62: {
                        // The error box is filled during validation and queued only if a field
                        // fails.
                        DialogBox error = new DialogBox(2, AppUtil.getLocalizedString(120));
                        if (form.getItemCaption(form.getFocusIndex()).compareTo(AppUtil.getLocalizedString(145)) == 0) {
                            if (currentMode == 30) {
                                showProgressMessage(AppUtil.getLocalizedString(264));
                                connection.requestTextPage(5);
                            }
                        } else if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(56))) {
                            showProgressMessage(AppUtil.getLocalizedString(264));
                            connection.requestLanguageList("http://www.chatapp.example/sites/resources/language/v4.6/l");
                        } else {
                            if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(86))) {
                                currentMode = 54;
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(189))) {
                                if (errorShown) {
                                    tracker.track(2, 8);
                                }
                                currentMode = 13;
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(306))) {
                                if (!errorShown) {
                                    needsReconnect = true;
                                } else {
                                    tracker.track(2, 8);
                                }
                                connectionType = 2;
                                showProgressOverlay(1, AppUtil.getLocalizedString(308) + AppUtil.getLocalizedString(306));
                                connection.sendRaw((short) 2);
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(148))) {
                                if (!errorShown) {
                                    needsReconnect = true;
                                } else {
                                    tracker.track(2, 8);
                                }
                                connectionType = 1;
                                // Choosing HTTP always resets the gateway to the fixed address
                                // before reconnecting.
                                ServerConnection.gatewayUrl = "http://gateway.chatapp.example/";
                                showProgressOverlay(1, AppUtil.getLocalizedString(308) + AppUtil.getLocalizedString(148));
                                connection.sendRaw((short) 2);
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(387))) {
                                showInputBox(AppUtil.getLocalizedString(387), "", 320, TextField.NUMERIC, 13);
                                return;
                            }
                            if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(412))) {
                                if (hasText(inputBox)) {
                                    showProgressMessage(AppUtil.getLocalizedString(238));
                                    connection.sendCommand((short) 204, inputBox.getString());
                                }
                                return;
                            }
                            if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(262))) {
                                currentMode = 40;
                            } else if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(410))) {
                                tracker.track(14, 7);
                                tracker.track(-1, -1);
                                navigateBack(2);
                                tabs.setSelected(tabs.selected);
                            } else if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(127))) {
                                currentMode = 14;
                            } else if (currentMode != 62 && form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(247))) {
                                tracker.resetVisitorId();
                                tracker.track(3, 4);
                                currentMode = 62;
                                addRepaintFlags(Integer.MAX_VALUE);
                            } else if (currentMode == 62 && form.getItemType(form.getFocusIndex()) != 5) {
                                tracker.track(10, 3);
                                tracker.track(6, 3);
                                showProgressOverlay(1, AppUtil.getLocalizedString(264));
                                pendingInput = form.getItemCaption(form.getFocusIndex());
                                connection.requestCaptcha();
                            } else if (!form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(307))) {
                                // Collect and validate the form fields
                                boolean valid = true;
                                boolean optIn = false;
                                String userName = null;
                                String password = null;
                                String mobileNumber = null;
                                String accountName = null;
                                String nickname = null;
                                Vector fieldValues = null;
                                Vector fieldTypes = null;
                                String serverAddress = null;
                                String serverPort = null;
                                int useSocket = 0;
                                int useHttp = 0;
                                String groupValue = null;
                                String verifyCode = null;
                                int imTypeId = -1;
                                int count = form.getItemCount();
                                for (int i = 0; i < count; i++) {
                                    String fieldLabel = form.getItemCaption(i);
                                    String fieldValue = form.getItemValue(i);
                                    // A lone "+" counts as empty, so a number field left at its
                                    // prefix is treated as missing.
                                    boolean hasValue = fieldValue != null && fieldValue.length() > 0
                                            && fieldValue.compareTo("+") != 0;
                                    if (form.getItemType(i) != 0 && form.getItemType(i) != 16 && form.getItemType(i) != 3) {
                                        if (form.getItemType(i) == 9) {
                                            if (fieldLabel.equals(AppUtil.getLocalizedString(199))) {
                                                if (hasValue) {
                                                    mobileNumber = fieldValue;
                                                } else if (currentMode != 9) {
                                                    valid = false;
                                                    error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                    break;
                                                }
                                            }
                                        } else if (form.getItemType(i) == 1) {
                                            if (fieldLabel.equals(AppUtil.getLocalizedString(227))) {
                                                if (!hasValue) {
                                                    valid = false;
                                                    error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                    break;
                                                }
                                                password = fieldValue;
                                            }
                                        } else if (form.getItemType(i) == 12) {
                                            if (currentMode == 57 || currentMode == 52 || currentMode == 1) {
                                                ListRow field = (ListRow) form.items.elementAt(i);
                                                // Choice index 1 is treated as "not chosen" and
                                                // makes the field fail.
                                                if (field.columns == 1) {
                                                    valid = false;
                                                    error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), field.caption));
                                                } else if (field.columns != -1) {
                                                    if (field.caption.equals(AppUtil.getLocalizedString(188))) {
                                                        // The option value must be a decimal number here, or
                                                        // parseInt throws.
                                                        imTypeId = Integer.parseInt(
                                                                ((ChoiceItem) field.items.elementAt(field.columns)).value);
                                                    } else if (field.caption.equals(AppUtil.getLocalizedString(140))) {
                                                        groupValue = ((ChoiceItem) field.items.elementAt(field.columns)).value;
                                                    }
                                                }
                                            }
                                        } else if (form.getItemType(i) == 6) {
                                            if (form.getItemValue(i).equals("TC")) {
                                                if (!form.isItemChecked(i)) {
                                                    valid = false;
                                                    error.setText(AppUtil.getLocalizedString(352));
                                                    break;
                                                }
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(306))) {
                                                if (form.isItemChecked(i)) {
                                                    useSocket = 1;
                                                    useHttp = 0;
                                                }
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(148))) {
                                                if (form.isItemChecked(i)) {
                                                    useSocket = 0;
                                                    useHttp = 1;
                                                }
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(289))) {
                                                optIn = form.isItemChecked(i);
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(23))) {
                                                form.isItemChecked(i);
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(33))) {
                                                form.isItemChecked(i);
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(416))) {
                                                chatIcons = form.isItemChecked(i);
                                                SettingsStore.putSetting(25, chatIcons ? 1 : 0);
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(252))) {
                                                int enabled = form.isItemChecked(i) ? 1 : 0;
                                                SettingsStore.config.putValue(new PropertyValue((short) 8, enabled));
                                                SettingsStore.saveConfig();
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(27))) {
                                                int enabled = form.isItemChecked(i) ? 1 : 0;
                                                SettingsStore.config.putValue(new PropertyValue((short) 5, enabled));
                                                SettingsStore.saveConfig();
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(184))) {
                                                int enabled = form.isItemChecked(i) ? 1 : 0;
                                                SettingsStore.config.putValue(new PropertyValue((short) 7, enabled));
                                                SettingsStore.saveConfig();
                                                // Turning the option on keeps 99 history entries;
                                                // off keeps 1.
                                                if (form.isItemChecked(i)) {
                                                    itemCount = 99;
                                                } else {
                                                    itemCount = 1;
                                                }
                                            } else if (form.getItemValue(i).equals(AppUtil.getLocalizedString(46))) {
                                                // Setting 15 is stored as 2 when checked and 1 when
                                                // not.
                                                SettingsStore.putSetting(15, form.isItemChecked(i) ? 2 : 1);
                                            }
                                        }
                                    } else if (fieldLabel.equals(AppUtil.getLocalizedString(328))) {
                                        if (hasValue) {
                                            userName = form.getItemValue(i);
                                            if (currentMode == 15) {
                                                accountName = fieldValue;
                                            }
                                        } else if (userName == null) {
                                            valid = false;
                                            error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                            break;
                                        }
                                    } else if (!fieldLabel.equals(AppUtil.getLocalizedString(104)) && !fieldLabel.equals(AppUtil.getLocalizedString(357))
                                            && !fieldLabel.equals(AppUtil.getLocalizedString(212))) {
                                        if (fieldLabel.equals(AppUtil.getLocalizedString(197))) {
                                            if (hasValue) {
                                                accountName = fieldValue;
                                            } else if (currentMode != 9) {
                                                valid = false;
                                                error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                break;
                                            }
                                        } else if (fieldLabel.equals(AppUtil.getLocalizedString(227))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                break;
                                            }
                                            password = fieldValue;
                                        } else if (fieldLabel.equals(AppUtil.getLocalizedString(268))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                break;
                                            }
                                            verifyCode = fieldValue;
                                        } else if (fieldLabel.equals(AppUtil.getLocalizedString(199))) {
                                            if (hasValue) {
                                                mobileNumber = fieldValue;
                                            } else if (currentMode != 9) {
                                                valid = false;
                                                error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                break;
                                            }
                                        } else if (fieldLabel.equals(AppUtil.getLocalizedString(200))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                break;
                                            }
                                        } else if (fieldLabel.equals(AppUtil.getLocalizedString(201))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                break;
                                            }
                                        } else if (fieldLabel.equals(AppUtil.getLocalizedString(285))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                break;
                                            }
                                            serverAddress = fieldValue;
                                        } else if (fieldLabel.equals(AppUtil.getLocalizedString(233))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                                break;
                                            }
                                            serverPort = fieldValue;
                                        } else if (fieldValue != null && fieldValue.length() > 0
                                                && findIdByName(fieldLabel.trim()) >= 0) {
                                            if (fieldTypes == null) {
                                                fieldTypes = new Vector();
                                            }
                                            fieldTypes.addElement("" + findIdByName(fieldLabel.trim()));
                                            if (fieldValues == null) {
                                                fieldValues = new Vector();
                                            }
                                            fieldValues.addElement(fieldValue);
                                        }
                                    } else {
                                        if (!hasValue || fieldValue.trim().equals("")) {
                                            valid = false;
                                            error.setText(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(167), fieldLabel));
                                            break;
                                        }
                                        nickname = fieldValue;
                                    }
                                }
                                if (valid) {
                                    switch (currentMode) {
                                        case 1:
                                            showProgressMessage(AppUtil.getLocalizedString(238));
                                            connection.sendAddImContact(null, null, userName, (byte) imTypeId,
                                                    groupValue != null && !groupValue.equals(AppUtil.getLocalizedString(218))
                                                            ? Integer.parseInt(groupValue) : -1, false, null);
                                            break;
                                        case 9:
                                            showProgressMessage(AppUtil.getLocalizedString(238));
                                            connection.sendEditContact(nickname, mobileNumber, accountName, fieldValues, fieldTypes,
                                                    selectedContact.contactId, selectedContact.id);
                                            break;
                                        case 13: {
                                            if (!errorShown) {
                                                needsReconnect = true;
                                            }
                                            String server = serverAddress.toLowerCase();
                                            if (useSocket != 0) {
                                                connectionType = 2;
                                                if (server.startsWith("http://")) {
                                                    server = server.substring(7);
                                                }
                                                ServerConnection.gatewayHost = server;
                                                ServerConnection.gatewayPort = serverPort;
                                            } else if (useHttp != 0) {
                                                connectionType = 1;
                                                ServerConnection.gatewayUrl = server;
                                                ServerConnection.gatewayPort = serverPort;
                                                if (!server.endsWith("/")) {
                                                    ServerConnection.gatewayUrl = ServerConnection.gatewayUrl + "/";
                                                }
                                            }
                                            showProgressOverlay(1, AppUtil.getLocalizedString(308));
                                            connection.sendRaw((short) 2);
                                            break;
                                        }
                                        case 14:
                                            showProgressMessage(AppUtil.getLocalizedString(263));
                                            connection.requestPasswordReset(mobileNumber);
                                            break;
                                        case 15:
                                            startSession(accountName, password);
                                            break;
                                        case 23:
                                            showProgressMessage(AppUtil.getLocalizedString(238));
                                            connection.sendSmsInvite(mobileNumber, nickname);
                                            break;
                                        case 30:
                                            showProgressMessage(AppUtil.getLocalizedString(238));
                                            connection.sendSignupInfo(pendingInput, password, mobileNumber, captchaToken, verifyCode);
                                            break;
                                        case 40: {
                                            tracker.track(13, 7);
                                            showProgressMessage(AppUtil.getLocalizedString(238));
                                            connection.sendCommand((short) 205, mobileNumber);
                                            break;
                                        }
                                        case 52:
                                            showProgressMessage(AppUtil.getLocalizedString(238));
                                            connection.sendAddContact(nickname, mobileNumber, null, null, null, null, null, null,
                                                    groupValue != null && !groupValue.equals(AppUtil.getLocalizedString(218))
                                                            ? Integer.parseInt(groupValue) : -1, false, null);
                                            break;
                                        case 57:
                                            showProgressMessage(AppUtil.getLocalizedString(238));
                                            connection.sendAddContact(null, null, userName, null, null, null, null, null,
                                                    groupValue != null && !groupValue.equals(AppUtil.getLocalizedString(218))
                                                            ? Integer.parseInt(groupValue) : -1, optIn, null);
                                            break;
                                        case 60:
                                            showProgressMessage(AppUtil.getLocalizedString(238));
                                            connection.sendVerificationCode(verifyCode);
                                            break;
                                        case 62:
                                            showProgressMessage(AppUtil.getLocalizedString(264));
                                            connection.requestUsernameCheck(AppUtil.fillPlaceholder(
                                                    "http://www.chatapp.example/sites/index.php?c=registration_api&v=midlet&a=check_username&username=%s",
                                                    userName));
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    noticeStack.addElement(error);
                                }
                            } else {
                                launchNativeBrowser("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=tc");
                            }
                        }
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                    case 43:
                        if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(183))) {
                            tracker.track(4, 2);
                            currentMode = 15;
                        } else if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(248))) {
                            tracker.track(3, 2);
                            currentMode = 62;
                            resetRegistration();
                            closeProgressBar();
                        } else if (form.getItemCaption(form.getFocusIndex()).equals(AppUtil.getLocalizedString(56))) {
                            tracker.track(5, 2);
                            showProgressMessage(AppUtil.getLocalizedString(264));
                            connection.requestLanguageList("http://www.chatapp.example/sites/resources/language/v4.6/l");
                        }
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    case 45:
                    case 47:
                        if (currentMode == 47 && fileBrowser != null && fileBrowser.mode == 0) {
                            fileBrowser.activate();
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        // actionCode -1 sends the picked or captured data as an attachment (kind
                        // 2) to the current chat and adds a local placeholder line.
                        if (actionCode == -1) {
                            synchronized (tabs) {
                                MessageList2 chat = tabs.modelAt(tabs.selected);
                                chat.scrollToBottom();
                                chat.addEntry(0, SettingsStore.config.getString((short) 1), AppUtil.getLocalizedString(282), null,
                                        (short) 1, -1, -1, null, true, SettingsStore.config.getString((short) 12), 0);
                                if (chat.getEntryId() != -1) {
                                    connection.sendPrivateMessage((short) chat.getKind(), chat.getDisplayText(), chat.getEntryId(),
                                            AppUtil.getLocalizedString(282), currentMode == 45 ? cameraPanel.snapshotData : fileBrowser.imageData,
                                            (short) 2, -1);
                                } else if (chat.title != null) {
                                    connection.sendRoomMessage((short) chat.getKind(), chat.title, null, chat.getState(),
                                            currentMode == 45 ? cameraPanel.snapshotData : fileBrowser.imageData, (short) 2, -1);
                                } else if (chat.getEntryId() == -1 && chat.title == null) {
                                    connection.sendPrivateMessage((short) chat.getKind(), chat.getDisplayText(), chat.getEntryId(),
                                            AppUtil.getLocalizedString(282), currentMode == 45 ? cameraPanel.snapshotData : fileBrowser.imageData,
                                            (short) 2, -1);
                                }
                            }
                            currentMode = 6;
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (actionCode == 26) {
                            short imageType = 1;
                            if (page != null) {
                                String[] action = null;
                                try {
                                    action = page.activateCurrent();
                                } catch (Exception ignored) {
                                }
                                // The image type comes from the page action's first element. Type
                                // 3 is sent as 1, and without an action the type stays 1.
                                if (action != null && (imageType = Short.parseShort(action[0])) == 3) {
                                    imageType = 1;
                                }
                            }
                            showProgressMessage(AppUtil.getLocalizedString(238));
                            connection.sendPhoto((short) 1, currentMode == 45 ? cameraPanel.snapshotData : fileBrowser.imageData,
                                    imageType, (byte) 0);
                            // Both data buffers are released after the upload is queued so the
                            // bytes are not kept twice.
                            if (fileBrowser != null) {
                                fileBrowser.imageData = null;
                            }
                            if (cameraPanel != null) {
                                cameraPanel.snapshotData = null;
                            }
                            currentMode = 48;
                            actionCode = -1;
                            return;
                        }
                        if (actionCode == 55) {
                            showProgressMessage(AppUtil.getLocalizedString(238));
                            connection.sendPhoto((short) 1, currentMode == 45 ? cameraPanel.snapshotData : fileBrowser.imageData,
                                    (short) -1, (byte) 1);
                            currentMode = 10;
                            actionCode = -1;
                            return;
                        }
                        break;
                    case 48:
                        navigationArgs = page.activateCurrent();
                        clearDialogs();
                        if (navigationArgs != null) {
                            // Action "2" returns a photo id. With actionCode 55 it becomes the
                            // avatar; the old avatar (property 3) goes with the request before it
                            // is overwritten. Otherwise the photo is sent to the chat saved in
                            // pendingTabType/pendingTabTitle.
                            if (navigationArgs[0].equals("2")) {
                                if (actionCode == 55) {
                                    tabs.removeItem(tabs.indexOfPage(page));
                                    tabs.setSelected(tabs.indexOfType(1));
                                    connection.sendDisplayPicture(navigationArgs[1], SettingsStore.config.getString((short) 3));
                                    ownAvatarImage = null;
                                    SettingsStore.config.putValue(new PropertyValue((short) 3, navigationArgs[1]));
                                    SettingsStore.saveConfig();
                                    actionCode = -1;
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                                synchronized (tabs) {
                                    int index = tabs.indexOfTypeNamed(pendingTabType, pendingTabTitle);
                                    // If the saved chat was closed meanwhile, nothing is sent and
                                    // the page stays open.
                                    if (index == -1) {
                                        return;
                                    }
                                    MessageList2 chat = tabs.modelAt(index);
                                    chat.addEntry(0, SettingsStore.config.getString((short) 1), AppUtil.getLocalizedString(282), null,
                                            (short) 1, -1, -1, null, true, SettingsStore.config.getString((short) 12), 0);
                                    if (chat.getEntryId() != -1) {
                                        connection.sendPrivateMessage((short) chat.getKind(), chat.getDisplayText(), chat.getEntryId(),
                                                navigationArgs[1], null, (short) 5, chat.focusIndex);
                                    } else if (chat.title != null) {
                                        connection.sendRoomMessage((short) chat.getKind(), chat.title, navigationArgs[1],
                                                chat.getState(), null, (short) 5, chat.focusIndex);
                                    } else if (chat.getEntryId() == -1 && chat.title == null) {
                                        connection.sendPrivateMessage((short) chat.getKind(), chat.getDisplayText(), chat.getEntryId(),
                                                navigationArgs[1], null, (short) 5, chat.focusIndex);
                                    }
                                }
                                tabs.removeItem(tabs.indexOfPage(page));
                            } else if (!navigationArgs[0].equals("0") && !navigationArgs[0].equals("1")) {
                                if (navigationArgs[0].equals("4")) {
                                    actionCode = 32;
                                    pushNotice(AppUtil.getLocalizedString(122), 32, AppUtil.getLocalizedString(81), currentMode, 5, -1);
                                } else {
                                    menuStack.addElement(buildMediaSourceMenu(26));
                                }
                            } else if (navigationArgs[1].startsWith("chatapp:")) {
                                dispatchMig33Url(navigationArgs[1], page);
                            } else {
                                loadPage(navigationArgs[1], navigationArgs[2], true, true, page);
                            }
                        }
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    case 49: {
                        tracker.track(8, 1);
                        currentMode = 54;
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    // A new registration drops the name, captcha image and code of an earlier attempt, as reply
    // 104 does before it stores new ones.
    private void resetRegistration() {
        captchaText = null;
        captchaImage = null;
        captchaToken = null;
    }

    /**
     * Shows the screen named by target. "HOME", the only target in use (own-row menu entry 388),
     * is the home page tab, selected as the in-app link focusTab(3) does. The menu is closed.
     */
    public final void navigateTo(String target) {
        if (target.equals("HOME") && tabs.indexOfHome() != -1) {
            tabs.setSelected(tabs.indexOfHome());
        }
        clearDialogs();
        addRepaintFlags(Integer.MAX_VALUE);
    }

    // ─── showInputBox(title, value, maxLen, constraints, actionCode) ──────
    public final void showInputBox(String title, String defaultValue,
                                   int maxChars, int constraints, int action) {
        // actionCode is static and stays set after the box closes. keyPressed reads it later, for
        // example value 7 while messageBox is current.
        actionCode = action;
        inputBox.setTitle(title);
        try {
            // The text is cleared before setConstraints is called. The TextBox rejects a
            // constraint change when its current contents do not fit the new constraints, and
            // clearing avoids that. Any failure is ignored so the box still opens.
            inputBox.setString(null);
        } catch (Exception e) {
        }
        try {
            inputBox.setConstraints(constraints);
        } catch (Exception e) {
        }
        // The default text is set only after setMaxSize, so the new limit already applies when it
        // is checked.
        inputBox.setMaxSize(maxChars);
        // The test is strictly less than. A default exactly as long as the limit is dropped: with
        // maxChars 10, a 10-character value opens an empty box.
        if (defaultValue == null || defaultValue.length() < maxChars) {
            inputBox.setString(defaultValue);
        } else {
            inputBox.setString(null);
        }
        // The old command slots are cleared before the box is shown, so earlier commands do not
        // stay attached.
        clearCommandSlots();
        display.setCurrent(inputBox);
        // After this, a FIRE key handled by the canvas runs confirmCommand through commandAction.
        fireCommand = confirmCommand;
    }

    // Коды игровых действий: 1 — вверх, 2 — влево, 5 — вправо, 6 — вниз, 8 — выбор
    public final void keyPressed(int keyCode) {
        // Until initialized becomes true, every key press is dropped. It starts false, and
        // keyRepeated forwards into this method, so held keys are ignored too.
        if (!initialized) {
            return;
        }
        // Any exception thrown while handling a key is swallowed by the empty catch at the end.
        // The key is then lost with no feedback, and the screen may be partly updated.
        try {
            int gameAction = getGameAction(keyCode);
            ListMenu3 dialog = getTopDialog();
            DialogBox overlay = getTopNotice();
            PageManager page = null;
            if (tabs != null) {
                page = tabs.pageAt(tabs.selected);
            }
            switch (gameAction) {
                case Canvas.UP:
                    if (progressBar != null) {
                        return;
                    }
                    // Vertical keys go first to an open overlay, then to the top dialog, and only
                    // then to the screen chosen by currentMode.
                    if (overlay != null) {
                        if (overlay.scrollUp()) {
                            // The repaint arguments look like bit flags. Here 8 is used for the
                            // overlay, 4 for the top dialog and 2 for the current screen.
                            // Integer.MAX_VALUE has every bit set, so it marks everything for
                            // redraw.
                            addRepaintFlags(8);
                        }
                    } else if (dialog != null) {
                        dialog.selectPrevious();
                        addRepaintFlags(4);
                    } else {
                        switch (currentMode) {
                            case 6:
                                if (tabs.modelAt(tabs.selected).scrollUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 7:
                                if (emoticonGrid.moveUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 10:
                                contactList.selectPrevious();
                                addRepaintFlags(2);
                                break;
                            case 36:
                            case 49:
                                textForm.scrollUp();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            case 47:
                                fileBrowser.scrollUp();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            case 48:
                                page.lineUp();
                                addRepaintFlags(2);
                                break;
                            case 50:
                                if (alertList.previousLink()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 55:
                                if (roomList.moveUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 59:
                                if (colorGrid.moveUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 61:
                                if (((ThumbnailGrid) null).moveUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            default:
                                form.moveFocusUp();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                        }
                    }
                    break;
                case Canvas.LEFT:
                    // Left and right are ignored while a progress bar runs or error items are
                    // listed.
                    if (progressBar != null) {
                        return;
                    }
                    if (!noticeStack.isEmpty()) {
                        return;
                    }
                    if (menuStack.isEmpty()) {
                        // When tabs holds a single tab, horizontal keys do nothing in these
                        // modes.
                        if (tabs.items.size() == 1) {
                            return;
                        }
                        switch (currentMode) {
                            case 6:
                            case 10:
                            case 48:
                            case 50:
                            case 55:
                                // In tab-based modes, argument 1 moves the tab selection left and
                                // argument 2 moves it right.
                                tabs.moveSelection(1);
                                break;
                            case 7:
                                if (emoticonGrid.moveLeft()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 47:
                                if (fileBrowser.scrollLeft()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                break;
                            case 59:
                                if (colorGrid.moveLeft()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 61:
                                if (((ThumbnailGrid) null).moveLeft()) {
                                    addRepaintFlags(2);
                                }
                                break;
                        }
                    } else if (menuStack.size() > 1) {
                        popDialog();
                        addRepaintFlags(Integer.MAX_VALUE);
                    }
                    break;
                case Canvas.RIGHT:
                    if (progressBar != null) {
                        return;
                    }
                    if (!noticeStack.isEmpty()) {
                        return;
                    }
                    if (menuStack.isEmpty()) {
                        if (tabs.items.size() == 1) {
                            return;
                        }
                        switch (currentMode) {
                            case 6:
                            case 10:
                            case 48:
                            case 50:
                            case 55:
                                tabs.moveSelection(2);
                                break;
                            case 7:
                                if (emoticonGrid.moveRight()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 47:
                                if (fileBrowser.scrollRight()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                break;
                            case 59:
                                if (colorGrid.moveRight()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 61:
                                if (((ThumbnailGrid) null).moveRight()) {
                                    addRepaintFlags(2);
                                }
                                break;
                        }
                    } else if (dialog != null) {
                        // Right confirms with goCommand only when the dialog is not empty and
                        // its selected item is checked.
                        if (dialog.items.size() != 0) {
                            if (dialog.isChecked(dialog.selected)) {
                                commandAction(goCommand, this);
                            }
                        }
                    }
                    break;
                case Canvas.DOWN:
                    if (progressBar != null) {
                        return;
                    }
                    if (overlay != null) {
                        if (overlay.scrollDown()) {
                            addRepaintFlags(8);
                        }
                    } else if (dialog != null) {
                        dialog.selectNext();
                        addRepaintFlags(4);
                    } else {
                        switch (currentMode) {
                            case 6:
                                if (tabs.modelAt(tabs.selected).scrollDown()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 7:
                                if (emoticonGrid.moveDown()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 10:
                                contactList.advanceSelection(false);
                                break;
                            case 36:
                            case 49:
                                textForm.scrollDown();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            case 47:
                                fileBrowser.scrollDown();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            case 48:
                                page.lineDown();
                                addRepaintFlags(2);
                                break;
                            case 50:
                                if (alertList.nextLink()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 55:
                                if (roomList.moveDown(false)) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 59:
                                if (colorGrid.moveDown()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 61:
                                if (((ThumbnailGrid) null).moveDown()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            default:
                                form.moveFocusDown();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                        }
                    }
                    break;
                case Canvas.FIRE:
                    if (progressBar != null) {
                        return;
                    }
                    // While error items or a dialog are showing, FIRE runs the active command and
                    // skips the screen-specific handling below.
                    if (!noticeStack.isEmpty()) {
                        if (fireCommand != null) {
                            commandAction(fireCommand, this);
                        }
                    } else if (!menuStack.isEmpty()) {
                        if (fireCommand != null) {
                            commandAction(fireCommand, this);
                        }
                    } else if (currentMode == 10) {
                        StoredEntry entry;
                        // What FIRE does on the selected chat entry depends on its mode. Modes 6,
                        // 7 and 8 act only while ServerConnection.loggedIn is set. Mode 1
                        // opens an item menu. Mode 0 toggles the entry's collapsed flag.
                        if ((entry = contactList.getEntry(contactList.getSelectedIndex())).mode == 6) {
                            if (ServerConnection.loggedIn) {
                                loadPage(sectionUrl, null, true, true, null);
                            }
                        } else if (entry.mode == 1) {
                            menuStack.addElement(createContactRowMenu(entry, true, false));
                            addRepaintFlags(Integer.MAX_VALUE);
                        } else if (entry.mode == 0) {
                            contactList.setGroupCollapsed(!entry.collapsed, contactList.getSelectedIndex());
                            addRepaintFlags(Integer.MAX_VALUE);
                        } else if (entry.mode == 8) {
                            if (ServerConnection.loggedIn) {
                                showStatusUpdate();
                            }
                        } else if (entry.mode == 7 && ServerConnection.loggedIn) {
                            loadPage(contactList.getEntry(contactList.getSelectedIndex()).tag, null, true, true, null);
                        }
                    } else if (currentMode == 48) {
                        // optionsCommand is skipped while the page has its select list open. goCommand still
                        // runs in every case.
                        if (!page.selectOpen) {
                            commandAction(optionsCommand, this);
                        }
                        commandAction(goCommand, this);
                    } else if (currentMode == 6) {
                        // Tab types 4 and 5 choose between backCommand, rejoinCommand and
                        // writeCommand from the model's visible flag. Without loggedIn,
                        // every tab type runs add and then exit.
                        switch (tabs.typeAt(tabs.selected)) {
                            case 4:
                            case 5:
                                if (ServerConnection.loggedIn) {
                                    if (!tabs.modelAt(tabs.selected).visible) {
                                        if (tabs.typeAt(tabs.selected) == 4) {
                                            commandAction(backCommand, this);
                                        } else {
                                            commandAction(rejoinCommand, this);
                                        }
                                    } else {
                                        commandAction(writeCommand, this);
                                    }
                                } else {
                                    commandAction(optionsCommand, this);
                                    commandAction(goCommand, this);
                                }
                                break;

                            default:
                                if (ServerConnection.loggedIn) {
                                    commandAction(writeCommand, this);
                                } else {
                                    commandAction(optionsCommand, this);
                                    commandAction(goCommand, this);
                                }
                                break;
                        }
                    } else if (currentMode == 55) {
                        if (ServerConnection.loggedIn) {
                            handleListItemAction();
                        }
                    } else if (currentMode == 50) {
                        // A negative selection means no link is chosen, so nothing runs.
                        if (alertList.selected >= 0) {
                            commandAction(fireCommand, this);
                            commandAction(goCommand, this);
                        }
                    } else if (display.getCurrent() == messageBox) {
                        if (actionCode == 7) {
                            commandAction(sendMessageCommand, this);
                        }
                    } else if (fireCommand != null) {
                        commandAction(fireCommand, this);
                    }
                    break;
                default:
                    // The remaining branches test raw key codes from the Canvas constants: 35 is
                    // pound, 42 is star, 49 is 1, 51 is 3, 55 is 7 and 57 is 9. They run only when
                    // no error items are listed.
                    if (noticeStack != null && noticeStack.isEmpty()) {
                        // '#' — открыть меню текущей вкладки
                        if (keyCode == Canvas.KEY_POUND && progressBar == null && currentMode != 61 && currentMode != 7 && currentMode != 59) {
                            if (getTopNotice() == null) {
                                ListMenu3 topDialog = getTopDialog();
                                boolean allowed = false;
                                if (topDialog != null) {
                                    int size;
                                    if ((size = topDialog.items.size()) > 0) {
                                        // The loop starts at index 1, so item 0 is never compared.
                                        // Pound opens the tab menu only when some later item's
                                        // trimmed text equals localized string 9, or when no
                                        // dialog is open.
                                        for (int index = 1; index < size; index++) {
                                            if (topDialog.getText(index).trim().equals(AppUtil.getLocalizedString(9).trim())) {
                                                allowed = true;
                                            }
                                        }
                                    }
                                } else {
                                    allowed = true;
                                }
                                if (allowed) {
                                    // buildMenu is called twice. The first result is used only to
                                    // test for emptiness, and the second, fresh menu is the one
                                    // pushed.
                                    if (tabs.buildOpenChatsMenu().items.size() == 0) {
                                        return;
                                    }
                                    menuStack.addElement(tabs.buildOpenChatsMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                            }
                            return;
                        }
                        // Each per-mode block below applies only when no dialog is stacked, and it
                        // returns even when the key has no meaning there.
                        if (currentMode == 10 && menuStack != null && menuStack.isEmpty()) {
                            if (keyCode == Canvas.KEY_NUM3) {
                                contactList.pageUp();
                            } else if (keyCode == Canvas.KEY_NUM9) {
                                contactList.pageDown();
                            } else if (keyCode == Canvas.KEY_NUM1) {
                                contactList.selectFirst();
                            } else if (keyCode == Canvas.KEY_NUM7) {
                                contactList.selectLast();
                            }
                            return;
                        }
                        if (currentMode == 48 && menuStack != null && menuStack.isEmpty()) {
                            if (keyCode == Canvas.KEY_NUM9) {
                                page.pageDown();
                            } else if (keyCode == Canvas.KEY_NUM3) {
                                page.pageUp();
                            }
                            return;
                        }
                        if ((currentMode == 7 || currentMode == 61 || currentMode == 59) && menuStack != null && menuStack.isEmpty()) {
                            if (keyCode == Canvas.KEY_NUM9) {
                                if (emoticonGrid.pageDown()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                            } else if (keyCode == Canvas.KEY_NUM3 && emoticonGrid.pageUp()) {
                                addRepaintFlags(Integer.MAX_VALUE);
                            }
                            return;
                        }
                        if (currentMode == 50 && menuStack != null && menuStack.isEmpty()) {
                            if (keyCode == Canvas.KEY_NUM9) {
                                alertList.selectNext();
                            } else if (keyCode == Canvas.KEY_NUM3) {
                                alertList.selectPrevious();
                            } else if (keyCode == Canvas.KEY_NUM1) {
                                alertList.selectFirst();
                            } else if (keyCode == Canvas.KEY_NUM7) {
                                alertList.selectLast();
                            }
                            return;
                        }
                        if (currentMode == 6) {
                            MessageList2 messages = tabs.modelAt(tabs.selected);
                            // In mode 6, keys 9, 3, 1 and 7 page down, page up, jump to the top
                            // and jump to the bottom of the selected tab's messages. They redraw
                            // only when the position changed.
                            if (keyCode == Canvas.KEY_NUM9 && menuStack != null && menuStack.isEmpty()) {
                                if (messages.pageDown()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                return;
                            }
                            if (keyCode == Canvas.KEY_NUM3 && menuStack != null && menuStack.isEmpty()) {
                                if (messages.pageUp()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                return;
                            }
                            if (keyCode == Canvas.KEY_NUM1 && menuStack != null && menuStack.isEmpty()) {
                                if (messages.scrollToTop()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                return;
                            }
                            if (keyCode == Canvas.KEY_NUM7 && menuStack != null && menuStack.isEmpty()) {
                                if (messages.scrollToBottom()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                return;
                            }
                            if (keyCode == Canvas.KEY_STAR) {
                                boolean allowed = false;
                                if (menuStack != null && !menuStack.isEmpty()) {
                                    ListMenu3 topDialog;
                                    if ((topDialog = getTopDialog()) != null) {
                                        int size;
                                        if ((size = topDialog.items.size()) > 0) {
                                            // The star key is gated the same way as pound, but
                                            // matches localized string 330 and skips item 0 as
                                            // well.
                                            for (int index = 1; index < size; index++) {
                                                if (topDialog.getText(index).trim().equals(AppUtil.getLocalizedString(330).trim())) {
                                                    allowed = true;
                                                }
                                            }
                                        }
                                    } else {
                                        allowed = true;
                                    }
                                } else {
                                    allowed = true;
                                }
                                if (allowed && noticeStack != null && noticeStack.size() == 0 && progressBar == null) {
                                    if (messages.state == 3) {
                                        // hasPending stops repeated presses from sending a second
                                        // request while one is still outstanding. The status
                                        // message is shown only when a request is actually sent.
                                        if (!connection.hasPending((short) 707)) {
                                            showProgressMessage(AppUtil.getLocalizedString(176));
                                            connection.sendCommand((short) 707, messages.title);
                                        }
                                        return;
                                    }
                                    // State 2 sends the add-item request, guarded by the pending
                                    // check on code 754. Any other state does nothing.
                                    if (messages.state == 2 && !connection.hasPending((short) 754)) {
                                        showProgressMessage(AppUtil.getLocalizedString(264));
                                        connection.requestGroupChatMembers(messages.title, (byte) messages.kind);
                                        return;
                                    }
                                }
                                return;
                            }
                        } else {
                            if (currentMode == 55 && menuStack != null && menuStack.isEmpty()) {
                                if (keyCode == Canvas.KEY_NUM3) {
                                    roomList.selectPrevious();
                                } else if (keyCode == Canvas.KEY_NUM9) {
                                    roomList.selectNext();
                                } else if (keyCode == Canvas.KEY_NUM1) {
                                    if (roomList.selectFirst()) {
                                        addRepaintFlags(2);
                                    }
                                } else if (keyCode == Canvas.KEY_NUM7 && roomList.selectLast()) {
                                    addRepaintFlags(2);
                                }

                                // A full redraw is requested after every key in mode 55, even when
                                // the selection did not move.
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            // Быстрый переход в профиль
                            if (keyCode == Canvas.KEY_NUM1 && overlay == null && currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=home&v=midlet", null), null, true, true, null);
                                return;
                            }
                            if (keyCode == Canvas.KEY_NUM7 && overlay == null && currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_my_groups&e=3", null), null, true, true, null);
                                return;
                            }
                            // Key 9 toggles the favorite only outside the grid modes 7, 59 and 61
                            // and outside this list of other modes.
                            if (keyCode == Canvas.KEY_NUM9 && overlay == null && currentMode != 61 && currentMode != 7 && currentMode != 59 && currentMode != 49 && currentMode != 54 && currentMode != 43 && currentMode != 41 && currentMode != 13 && currentMode != 15 && currentMode != 30 && currentMode != 36) {
                                showAlertsTab();
                                return;
                            }
                        }
                        if (menuStack != null && !menuStack.isEmpty()) {
                            // While a dialog is stacked, the top dialog's kind decides which
                            // number keys open which pages. Each shortcut is ignored while an
                            // overlay is shown or in the grid modes.
                            switch (getTopDialog().kind) {
                                case 1:
                                case 2:
                                case 39:
                                    if (keyCode == Canvas.KEY_NUM3) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true, true, null);
                                        }
                                    } else if (keyCode == Canvas.KEY_NUM7) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null, true, true, null);
                                        }
                                    }
                                    break;
                                case 59:
                                    if (keyCode == Canvas.KEY_NUM7) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null, true, true, null);
                                        }
                                    }
                                    break;
                                case 51:
                                    if (keyCode == Canvas.KEY_NUM1) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 7 && currentMode != 61 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=home&v=midlet", null), null, true, true, null);
                                        }
                                    } else if (keyCode == Canvas.KEY_NUM7) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 7 && currentMode != 61 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null, true, true, null);
                                        }
                                    } else if (keyCode == Canvas.KEY_NUM3) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 7 && currentMode != 61 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true, true, null);
                                        }
                                    }
                                    break;
                                case 62:
                                    if (keyCode == Canvas.KEY_NUM1) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=home&v=midlet", null), null, true, true, null);
                                        }
                                    } else if (keyCode == Canvas.KEY_NUM7) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null, true, true, null);
                                        }
                                    } else if (keyCode == Canvas.KEY_NUM9) {
                                        if (overlay == null) {
                                            if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                                showAlertsTab();
                                            }
                                        }
                                    } else if (keyCode == Canvas.KEY_NUM3) {
                                        if (overlay == null) {
                                            if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                                loadPage(AppUtil.buildUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true, true, null);
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        return;
                    }
                    // Key 9 and key 3 page the top dialog down and up. Pound clears all dialogs
                    // when the top dialog's kind is 47.
                    if (noticeStack != null && noticeStack.isEmpty()) {
                        ListMenu3 topDialog = getTopDialog();
                        if (keyCode == Canvas.KEY_NUM9) {
                            topDialog.pageDown();
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (keyCode == Canvas.KEY_NUM3) {
                            topDialog.pageUp();
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (keyCode == Canvas.KEY_POUND && topDialog.kind == 47) {
                            clearDialogs();
                            addRepaintFlags(Integer.MAX_VALUE);
                        }
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Auto-repeat is forwarded to keyPressed only where a repeat makes sense. Vertical repeats
     * stop at the first or last item instead of passing the key on. Horizontal repeats apply only
     * to the grid modes 7, 59 and 61.
     */
    protected final void keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        ListMenu3 dialog = getTopDialog();
        DialogBox overlay = getTopNotice();
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            if (progressBar != null) {
                return;
            }
            if (overlay != null) {
                keyPressed(keyCode);
            } else if (dialog != null) {
                // Repeating up on the first item or down on the last item is dropped here, not
                // forwarded.
                if (gameAction == Canvas.UP && dialog.selected == 0) {
                    return;
                }
                if (gameAction == Canvas.DOWN) {
                    if (dialog.selected == dialog.items.size() - 1) {
                        return;
                    }
                }
                keyPressed(keyCode);
            } else {
                switch (currentMode) {
                    case 10:
                        if (gameAction == Canvas.UP) {
                            if (contactList.getSelectedIndex() == 0) {
                                return;
                            }
                            keyPressed(keyCode);
                        } else if (gameAction == Canvas.DOWN) {
                            // Passing true to advanceSelection marks the move as a repeat. A
                            // single press passes false.
                            contactList.advanceSelection(true);
                        }
                        break;
                    case 48:
                        keyPressed(keyCode);
                        break;
                    case 55:
                        if (gameAction == Canvas.UP) {
                            if (roomList.getSelected() == 0) {
                                return;
                            }
                            keyPressed(keyCode);
                        } else if (gameAction == Canvas.DOWN) {
                            if (roomList.getCount() == 0) {
                                return;
                            }
                            // Passing true to moveDown marks a repeated step, and an empty list is
                            // skipped first.
                            if (roomList.moveDown(true)) {
                                addRepaintFlags(2);
                            }
                        }
                        break;
                    default:
                        keyPressed(keyCode);
                        break;
                }
            }
        } else if (gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT) {
            if (progressBar != null) {
                return;
            }
            if (overlay != null) {
                return;
            }
            if (dialog != null) {
                return;
            }
            switch (currentMode) {
                case 7:
                case 59:
                case 61:
                    keyPressed(keyCode);
                    break;
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ОЧЕРЕДЬ СОБЫТИЙ
    // ═══════════════════════════════════════════════════════════════════════

    /** Добавляет событие в очередь. */
    public final void pushEvent(SettingsPacket packet) {
        // Producers lock on eventStack itself while adding an event.
        synchronized (eventStack) {
            eventStack.addElement(packet);
        }
    }

    /** Удаляет последнее событие из очереди. */
    private void popEvent() {
        synchronized (this) {
            // The last element is removed, so events are taken newest first. An empty queue is
            // left unchanged.
            if (eventStack.size() > 0) {
                eventStack.removeElementAt(eventStack.size() - 1);
            }
        }
    }

    /**
     * Returns the top of the browser stack without removing it, or null when the stack is empty.
     * It locks on the vector so a push or pop on another thread cannot change the size between the
     * check and the read.
     */
    private SettingsPacket peekEvent() {
        synchronized (eventStack) {
            if (eventStack.size() <= 0) {
                return null;
            }

            return (SettingsPacket) eventStack.elementAt(eventStack.size() - 1);
        }
    }

    /**
     * Wipes every record store of this suite, but only when the "Server" store exists and holds at
     * least one record. If "Server" is missing, opening it with create=false throws and nothing is
     * deleted.
     */
    static void clearAllRecordStores() {

        RecordStore rs = null;
        try {


            rs = RecordStore.openRecordStore("Server", false);

            // The store is closed before the stores are listed and deleted, because an open store
            // cannot be deleted.
            if (rs.getNumRecords() > 0) {
                closeStore(rs);
                String[] storeNames = RecordStore.listRecordStores();
                for (int i = 0; i < storeNames.length; i++) {

                    // Each delete has its own try so that one failure does not stop the remaining
                    // stores from being deleted.
                    try {
                        RecordStore.deleteRecordStore(storeNames[i]);
                    } catch (Exception e) {
                    }
                }
                // This return still runs the finally block below.
                return;
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

    }

    /**
     * Returns the language pack to use and always saves the config before returning. A stored pack
     * in store "45" is kept only when its key 1 matches the current language in config key 6 and
     * its key 361 is "1". In every other case, including a missing or unreadable store, the
     * language resets to "en-US" and the bundled "en-US" resource is loaded. With bDefault true,
     * store "45" is deleted first, so the bundled pack is always used.
     */
    public static SettingsPacket loadLanguageSettings(boolean bDefault) {
        SettingsPacket properties = null;
        RecordStore rs = null;

        // try to load settings file
        if (!bDefault) {
            try {
                rs = RecordStore.openRecordStore("45", false);
                // The packet is created before the record is read. If the read throws, properties
                // is a non-null packet holding whatever was read before the failure, and the
                // checks below decide whether to keep it.
                properties = new SettingsPacket();
                // Record 1 is read because saveLanguageSettings recreates the store and writes
                // exactly one record.
                properties.readFrom(new ByteArrayInputStream(rs.getRecord(1)));
            } catch (Exception e) {
            } finally {
                closeStore(rs);
            }
        } else {
            try {
                RecordStore.deleteRecordStore("45");
            } catch (Exception e) {
            }
        }

        if (properties != null) {
            if (SettingsStore.config.getString((short) 6).equals(
                    properties.getString((short) 1))) {
                // The null check comes first because the value is compared with "1" through the
                // stored string.
                if (properties.getString((short) 361) != null
                        && properties.getString((short) 361).equals(
                                "1")) {
                    SettingsStore.config.putValue(new PropertyValue(
                            (short) 6, 
                            properties.getString((short) 1)));
                } else {
                    SettingsStore.config.putValue(new PropertyValue(
                            (short) 6, 
                            "en-US"));
                    properties = loadDefaultResource("en-US");
                }
            } else {
                SettingsStore.config.putValue(new PropertyValue(
                        (short) 6, 
                        "en-US"));
                properties = loadDefaultResource("en-US");
            }
        } else {
            SettingsStore.config.putValue(new PropertyValue(
                    (short) 6, 
                    "en-US"));
            properties = loadDefaultResource("en-US");
        }

        // The config is saved on every path, because each branch above writes config key 6.
        SettingsStore.saveConfig();
        return properties;
    }

    /**
     * Persists a language pack as the only record of store "45". On success, the pack also becomes
     * the active one in languagePack and config key 6. Returns false and changes nothing in memory
     * when serializing or writing fails.
     */
    public static boolean saveLanguageSettings(SettingsPacket properties) {
        RecordStore rs = null;
        boolean saved = true;

        try {
            // The old store is deleted first so the new data lands in record 1, which is the
            // record loadLanguageSettings reads. A failure here is ignored because the store may
            // not exist yet.
            RecordStore.deleteRecordStore("45");
        } catch (Exception e) {
        }


        try {
            byte[] data = properties.toBytes();
            rs = RecordStore.openRecordStore("45", true);
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            saved = false;
        } finally {
            closeStore(rs);
        }

        if (saved == true) {
            languagePack = properties;

            SettingsStore.config.putValue(new PropertyValue(
                    (short) 6, 
                    properties.getString((short) 1)));
            SettingsStore.saveConfig();
        }

        return saved;
    }

    /**
     * Loads a bundled resource from the root of the application jar. Returns null when the
     * resource is missing or cannot be parsed, so callers can receive null.
     */
    private static SettingsPacket loadDefaultResource(String fname) {
        SettingsPacket properties = new SettingsPacket();

        InputStream is = null;

        try {
            // The leading "/" makes the lookup absolute, so the package of the class used for the
            // lookup does not matter.
            is = new Object().getClass().getResourceAsStream("/" + fname);
            properties.readFrom(is);
            return properties;
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Returns the stored settings from store "33", or the bundled "default_v2" resource when
     * bDefault is set, when the config is invalid, or when the store cannot be read.
     */
    public static SettingsPacket loadSettings(boolean bDefault) {
        SettingsPacket settings = null;
        RecordStore rs = null;

        // try to load settings file
        if (bDefault || SettingsStore.isConfigValid() == false) {
            try {
                // Both deletes share one try. If "33" does not exist, the exception skips the
                // delete of "37".
                RecordStore.deleteRecordStore("33");
                RecordStore.deleteRecordStore("37");
            } catch (Exception e) {
            }
        } else {
            try {
                rs = RecordStore.openRecordStore("33", false);
                settings = new SettingsPacket();
                settings.readFrom(new ByteArrayInputStream(rs.getRecord(1)));
            } catch (Exception e) {
                settings = null;
            } finally {
                closeStore(rs);
            }
        }

        if (settings == null) {
            // This can still be null if the bundled resource fails to load.
            settings = loadDefaultResource("default_v2");
        }
        return settings;
    }

    /**
     * Remembers the pair as strings before the send, so they reflect the last attempt even if
     * sending fails. The pair goes out as packet type 420, with the id under key 1 and the value
     * under key 2.
     */
    public final void queueListVersion(int id, long value) {
        contactListVersion = String.valueOf(id);
        contactListTimestamp = String.valueOf(value);
        SettingsPacket packet = new SettingsPacket((short) 420);
        packet.putValue(new PropertyValue((short) 1, id));
        packet.putValue(new PropertyValue((short) 2, value));
        requestQueue.enqueue(packet);
    }

    /**
     * Returns the packet stored in record 1 of store "51", or null when the store is missing or
     * has no records. The store is not closed here.
     */
    private static SettingsPacket loadCachedState() {
        SettingsPacket state = null;
        RecordStore rs = null;
        try {

            rs = RecordStore.openRecordStore("51",
                    false);

            if (rs.getNumRecords() > 0) {
                state = new SettingsPacket();
                state.readFrom(new ByteArrayInputStream(rs.getRecord(1)));
            }
        } catch (Exception e) {
        }
        return state;
    }

    /**
     * Deletes the stores first and resets the list second, so that the shutdown that follows
     * starts from a cleared state.
     */
    public final void reloadState() {
        EntryList.deleteAllStores();
        contactList.clearItems();
        shutdown(true);
    }

    /**
     * Handles "chatapp:cmd(args)" links and loads any other URL as a page resolved against siteBaseUrl.
     * The args are everything between the first "(" and the last character, so the link must end
     * with ")". For example, "chatapp:focusTab(2)" gives cmd "focusTab" and args "2". A chatapp link
     * with no "(" makes substring throw. Commands that are not recognized do nothing after the
     * dialogs are cleared.
     */
    public final void dispatchMig33Url(String url, PageManager destPage) {
        clearDialogs();
        if (url.startsWith("chatapp:")) {
            url = url.substring("chatapp:".length());

            // cmd is the text before the first "(", so the args themselves may contain "(".
            String cmd = url.substring(0, url.indexOf("("));
            String args = url.substring(
                    url.indexOf("(") + 1,
                    url.length() - 1);

            if (cmd.equals("checkIn")) {
                checkin(args);
            } else if (cmd.equals("reorderHomeTab")) {
                if (tabs.reorderTabs(Integer.parseInt(args)) == true) {
                    addRepaintFlags(Integer.MAX_VALUE);
                }
            } else if (cmd.equals("auth")) {
                closeProgressBar();
                currentMode = 41;
                addRepaintFlags(Integer.MAX_VALUE);
            } else if (cmd.equals("sendScrapbookPhoto")) {
                // The photo goes to the tab recorded in pendingTabType and pendingTabTitle. If no such tab
                // exists, nothing is shown or sent, and the pending target is kept.
                String mediaUrl = args;
                int tabIndex = -1;
                // The lock on tabs keeps the looked-up index valid while entries and tabs
                // are changed below.
                synchronized (tabs) {
                    tabIndex = tabs.indexOfTypeNamed(
                            pendingTabType, 
                            pendingTabTitle);

                    if (tabIndex != -1) {
                        // Show the photo message in the chat before sending it
                        MessageList2 chat = tabs.modelAt(tabIndex);
                        chat.addEntry(0,
                                SettingsStore.config.getString(
                                (short) 1), 
                                AppUtil.getLocalizedString(
                                282), 
                                null, 
                                (short) 1,
                                -1, 
                                -1,
                                null, 
                                true,
                                SettingsStore.config.getString(
                                (short) 12),
                                0);


                        // An entry id takes precedence over a title. The last branch covers the
                        // case where both are missing and sends the same way as the first.
                        if (chat.getEntryId() != -1) {
                            connection.sendPrivateMessage((short) chat.kind,
                                    chat.getDisplayText(),
                                    chat.getEntryId(),
                                    mediaUrl,
                                    null,
                                    (short) 5,
                                    -1);

                        } else if (chat.title != null) {
                            connection.sendRoomMessage((short) chat.kind,
                                    chat.title,
                                    mediaUrl,
                                    chat.state,
                                    null,
                                    (short) 5, -1);
                        } else if (chat.getEntryId() == -1 && chat.title == null) {
                            connection.sendPrivateMessage((short) chat.kind,
                                    chat.getDisplayText(),
                                    chat.getEntryId(),
                                    mediaUrl,
                                    null,
                                    (short) 5,
                                    -1);

                        }

                        // A tab of type 7 that is selected is removed once the photo has been
                        // sent.
                        if (tabs.typeAt(tabs.selected) == 7) {
                            tabs.removeItem(tabs.selected);
                        }

                        // The tab is looked up again because removing a tab can shift the indices.
                        tabIndex = tabs.indexOfTypeNamed(pendingTabType, pendingTabTitle);

                        if (tabIndex != -1) {
                            tabs.setSelected(tabIndex);
                        }

                        // The pending target is cleared so a repeated link cannot send to the same
                        // tab twice.
                        this.pendingTabTitle = null;
                        this.pendingTabType = -1;
                    }
                }
            } else if (cmd.equals("uploadPhotoToScrapbook")) {
                menuStack.addElement(buildMediaSourceMenu(26));
                addRepaintFlags(Integer.MAX_VALUE);
            } else if (cmd.equals("invokeNativeBrowser")) {
                launchNativeBrowser(args);
            } else if (cmd.startsWith("setDisplayPicture")) {
                menuStack.addElement(buildMediaSourceMenu(55));
                addRepaintFlags(Integer.MAX_VALUE);
            } else if (cmd.equals("inviteToMig33")) {
                showInviteFriendsForm();
            } else if (cmd.equals("inviteFriend")) {
                showAddFriendForm(args);
            } else if (cmd.equals("privateChat")) {
                openPrivateChat(args, (byte) 1);
            } else if (cmd.equals("call")) {
                loadPage(AppUtil.buildUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s", args),
                        null, true, true, null);
            } else if (cmd.equals("sms")) {
                loadPage(AppUtil.buildUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s", args),
                        null, true, true, null);
            } else if (cmd.equals("updateStatus")) {
                showStatusUpdate();
            } else if (cmd.equals("joinGroupChatroom")) {
                // Only the first comma-separated part is used as the room link.
                String[] parts = AppUtil.splitOn(args, ",");
                joinRoom(parts[0], false);
            } else if (cmd.equals("joinChatroom")) {
                joinRoom(args, false);
            } else if (cmd.equals("closeTab")) {
                // The selected tab is removed before the fallback is looked up. Kinds 0, 1 and 2
                // select the first tab of type 1, 2 or 8. Any other kind, or a missing tab, leaves
                // the selection as removeItem left it.
                int tabKind = Integer.parseInt(args);
                int tabIndex = -1;
                tabs.removeItem(tabs.selected);
                switch (tabKind) {
                    case 0:
                        tabIndex = tabs.indexOfType(1);
                        break;
                    case 1:
                        tabIndex = tabs.indexOfType(2);
                        break;
                    case 2:
                        tabIndex = tabs.indexOfType(8);
                        break;
                }

                if (tabIndex != -1) {
                    tabs.setSelected(tabIndex);
                }
                addRepaintFlags(Integer.MAX_VALUE);
            } else if (cmd.equals("focusTab")) {
                // Kind 3 selects the home tab. When no tab of the requested kind exists, kind 1
                // toggles the favorite instead, and kind 2 creates a type 8 tab.
                int tabKind = Integer.parseInt(args);
                int tabIndex = -1;

                switch (tabKind) {
                    case 0:
                        tabIndex = tabs.indexOfType(1);
                        break;
                    case 1:
                        tabIndex = tabs.indexOfType(2);
                        break;
                    case 2:
                        tabIndex = tabs.indexOfType(8);
                        break;
                    case 3:
                        tabIndex = tabs.indexOfHome();
                        break;
                }

                if (tabIndex != -1) {
                    tabs.setSelected(tabIndex);
                    addRepaintFlags(Integer.MAX_VALUE);
                } else {
                    switch (tabKind) {
                        case 1:
                            showAlertsTab();
                            break;
                        case 2:
                            // This lookup repeats the one above, so when it is reached a new type
                            // 8 tab is usually added.
                            int roomListTab = tabs.indexOfType(8);
                            if (roomListTab != -1) {
                                tabs.setSelected(roomListTab);
                            } else {
                                tabs.addTab(8, null, null, true);
                                if (roomList.active) {
                                    if (ServerConnection.loggedIn == true) {
                                        sendMenuItems();
                                    }

                                }

                                // Setting 19 is set to 1 whenever the type 8 tab is created here.
                                SettingsStore.putSetting(
                                        19,
                                        1);
                            }

                            clearDialogs();
                            addRepaintFlags(Integer.MAX_VALUE);
                            break;
                    }
                }

            } else if (cmd.equals("close")) {
                tabs.removeCurrent();
            } else if (cmd.equals("newBrowser")) {
                loadPage(args, null, true, true, null);
            } else if (cmd.equals("imMenu")) {
                menuStack.addElement(buildImServiceMenu());
                addRepaintFlags(Integer.MAX_VALUE);
            }
        } else {
            // URLs that are not chatapp links open in a new page that targets destPage.
            loadPage(AppUtil.resolveUrl(url, siteBaseUrl), null, true, true, destPage);
        }

    }

    public final void clearAllLists() {
        pageRowExtras.removeAllElements();
        contactRowExtras.removeAllElements();
        groupRowExtras.removeAllElements();
        cachedItems.removeAllElements();
        roomMenuExtras.removeAllElements();
        sectionRowExtras.removeAllElements();
        settingsExtras.removeAllElements();
        ownRowExtras.removeAllElements();
        roomChatExtras.removeAllElements();
        groupChatExtras.removeAllElements();
        privateChatExtras.removeAllElements();
    }

    /**
     * Shows a "please wait" style message unless noPopup is set, then sends the link as an accept
     * request.
     */
    public final void joinRoom(final String link, boolean noPopup) {
        if (noPopup == false) {
            showProgressMessage(AppUtil.getLocalizedString(170));
        }
        connection.sendJoinRoom(link, false);
    }

    /**
     * Hands the URL to the platform and then ends the MIDlet. If the request throws, the app stays
     * running and an alert shows the error message.
     */
    private void launchNativeBrowser(String url) {
        try {
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            pushNotice(AppUtil.getLocalizedString(317) + e.getMessage(), actionCode,
                    AppUtil.getLocalizedString(120), currentMode, 2, -1);
        }
    }

    private void showStatusUpdate() {
        showInputBox(AppUtil.getLocalizedString(323), 
                AppUtil.getLocalizedString(162), 
                320, TextField.ANY,
                54);
    }

    /**
     * Acts on the selected list entry by type. Types 1 and 3 first check whether a reconnect is in
     * progress while the list is active; if so, they only resend the menu items. Type 2 opens the
     * label as a link, and type 4 opens the entry URL.
     */
    private void handleListItemAction() {
        ListEntry entry = null;
        entry = roomList.getItem(roomList.getSelected());
        switch (entry.type) {
            case 1:
                if (roomList.active == true) {
                    if (ServerConnection.loggedIn == true) {
                        sendMenuItems();
                        clearDialogs();
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                }

                // The selected item is read again here, so toggling affects the same entry that
                // was read above.
                ListEntry selected = roomList.getItem(roomList.getSelected());
                roomList.setCollapsed(!selected.collapsed, selected);
                saveClosedCategories();

                // A pending entry is answered once. A hidden type 3 record is kept or created for
                // its id with the localized label, and friend state 1 is sent.
                if (entry.marked == true) {
                    entry.marked = false;
                    ListEntry follower = roomList.findFollower(entry.id);
                    if (follower == null) {
                        follower = new ListEntry(AppUtil.getLocalizedString(238), 3, entry.id,
                                44, null, null);
                        follower.loaded = false;
                        roomList.insertEntry(follower, false);
                    } else {
                        follower.loaded = false;
                        follower.text = AppUtil.getLocalizedString(238);
                    }

                    connection.requestCategoryRooms(entry.id, (byte) 1);
                }

                this.addRepaintFlags(2);
                break;
            case 2:
                joinRoom(entry.text, false);
                break;
            case 3:
                if (roomList.active == true) {
                    if (ServerConnection.loggedIn == true) {
                        sendMenuItems();
                        clearDialogs();
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                }

                // An entry with a URL opens it. Otherwise the entry is hidden, relabeled, and
                // friend state 0 is sent for its id.
                if (entry.hint != null) {
                    loadPage(entry.hint, null, true, true, null);
                } else {
                    synchronized (roomList) {
                        ListEntry found = roomList.findById(entry.id);
                        if (found.pinned == true) {
                            roomList.getItem(found.id);
                        }
                        entry.loaded = false;
                        entry.text = AppUtil.getLocalizedString(238);
                        connection.requestCategoryRooms(entry.id, (byte) 0);
                        this.addRepaintFlags(2);
                    }
                }
                break;
            case 4:
                loadPage(entry.hint, null, true, true, null);
                break;
        }
    }

    /**
     * Saves the ids of the enabled folders as a space-separated list with a trailing space. For
     * example, enabled ids 4 and 9 give "4 9 ". When none are enabled, the empty string is saved.
     * Both branches append in the same way.
     */
    public final void saveClosedCategories() {
        String ids = "";
        Vector groups = roomList.collectFolders();
        for (int i = 0; i < groups.size(); i++) {
            ListEntry group = (ListEntry) groups.elementAt(i);
            if (group.collapsed == true) {
                if (ids.length() > 0) {
                    ids += (group.id + " ");
                } else {
                    ids = group.id + " ";
                }
            }
        }

        AppUtil.saveToStore(ids);
    }

    // Reads the cell id from the first vendor system property that is set
    public static String getCellId()
    {
        String retVal="";

        try{
            // Nokia
            retVal=System.getProperty("Cell-ID");

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.nokia.mid.cellid");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.nokia.mid.cellID");
            }

            // Sony Ericsson
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.sonyericsson.net.cellid");
            }

            // Samsung
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.samsung.cellid");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.samsung.cellID");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.samsung.cellId");
            }

            // Siemens
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.siemens.cellid");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("CellID");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("phone.cid");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("phone.cID");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("phone.CellID");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("phone.Cellid");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("phone.Cell-ID");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("CellID");
            }
        }catch(Exception e){ }

        // A null can remain only when the last lookup returned null.
        if (retVal==null) return "";

        return retVal;
    }

    /**
     * Uses the same fallback rule as getCellId, and "" means nothing was found.
     */
    public static String getLocationAreaCode()
    {
        String retVal="";

        try{
            // Nokia
            retVal=System.getProperty("phone.lac");

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.nokia.mid.lac");
            }

            // Sony Ericsson
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.sonyericsson.net.lac");
            }

            // Samsung
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.samsung.cellid");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("lac");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("LocAreaCode");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("locareacode");

            }
        }catch(Exception e){ }

        if (retVal==null) return "";
        return retVal;
    }

    /**
     * Uses the same fallback rule, and the IMSI substring is used only when no property is set. An
     * empty IMSI yields "". The IMSI fallback takes characters 3 and 4, which follow the country
     * code, so a non-empty IMSI shorter than 5 characters throws, and the exception is swallowed.
     */
    public static String getNetworkCode()
    {
        String retVal="";

        try{
            // Nokia
            retVal=System.getProperty("com.nokia.mid.mnc");

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.nokia.mid.networkID");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.nokia.mid.networkid");
            }

            // Sony Ericsson
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.sonyericsson.net.cmnc");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.sonyericsson.net.mnc");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("phone.mnc");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("mnc");
            }

            // Fall back to the IMSI
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=(getImsi().equals("")== true)? "":getImsi().substring(3,5);
            }
        } catch (Exception e){ }

        if (retVal==null) return "";

        return retVal;
    }

    /**
     * Uses the same fallback rule. The IMSI fallback takes the first three characters, the country
     * code, so a non-empty IMSI shorter than 3 characters throws, and the exception is swallowed.
     * In that case the last property value is kept.
     */
    public static String getCountryCode()
    {
        String retVal="";

        try{
            retVal=System.getProperty("phone.mcc");

            // Sony Ericsson
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.sonyericsson.net.cmcc");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.sonyericsson.net.mcc");
            }

            // Nokia
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.nokia.mid.mcc");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.nokia.mid.countrycode");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.nokia.mid.networkID");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("com.nokia.mid.networkid");
            }

            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=System.getProperty("mcc");
            }

            // Fall back to the IMSI
            if( retVal==null || retVal.equals("null") || retVal.equals("") || retVal.equals(" ")) {
                retVal=(getImsi().equals("")== true)? "":getImsi().substring(0,3);
            }
        } catch (Exception e){ }

        if (retVal==null) return "";

        return retVal;
    }

    private static String getImsi() {
        String value = "";
        try {
            value = System.getProperty("IMSI");

            // Each property is tried in turn until one yields a value other than null, "null",
            // empty or a single space. The result is never null.
            if (value == null || value.equals("null") || value.equals("") || value.equals(" ")) {
                value = System.getProperty("com.nokia.mid.mobinfo.IMSI");
            }
            if (value == null || value.equals("null") || value.equals("") || value.equals(" ")) {
                value = System.getProperty("com.nokia.mid.imsi");
            }
            if (value == null || value.equals("null") || value.equals("") || value.equals(" ")) {
                value = System.getProperty("phone.imsi");
            }
            if (value == null || value.equals("null") || value.equals("") || value.equals(" ")) {
                value = System.getProperty("imsi");
            }
            if (value == null || value.equals("null") || value.equals("") || value.equals(" ")) {
                value = System.getProperty("IMSI");
            }
        } catch (Exception e) {
        }
        if (value == null) {
            return "";
        }
        return value;
    }

    private void checkin(String url)
    {
        url = AppUtil.buildUrl("/sites/index.php?c=location&a=checkin&v=midlet&f=",
                null) + url;

        loadPage(url, null, true, true, null);
    }

    private void showAddFriendForm(String text)
    {
        currentMode = 57;

        form = new ListMenu2(AppUtil.getLocalizedString(11),
                currentMode, text, contactList.getGroups());

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    public final void handleUsernameCheck(String reply)
    {

        // A reply of two characters or fewer is treated as having no choice list. Longer replies are
        // expected to have the form "...[a,b,c]" and are split on commas between the brackets.
        if (reply.length() <= 2)
        {
            showProgressOverlay(1, AppUtil.getLocalizedString(264));

            connection.requestCaptcha();
            String selected = null;
            for (int i = 0; i < form.getItemCount(); i++)
            {
                if ((form.getItemType(i) == 0)
                        && (form.mode == 62))
                {
                    selected = ((ListRow) form.items.elementAt(i)).value;
                    break;
                }
            }
            pendingInput = selected;
            tracker.track(6, 3);
        }
        else
        {

            tracker.track(9, 3);
            currentMode = 62;
            // This takes the text after the first "[" up to, but not including, the last
            // character, so the reply must end with "]".
            reply = reply.substring(reply.indexOf("[") + 1, reply.length() - 1);
            Vector choices = AppUtil.splitString(reply, ",");

            form = new ListMenu2(
                    AppUtil.getLocalizedString(247), currentMode, null, choices);
        }

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void showInviteFriendsForm()
    {
        currentMode = 23;

        form = new ListMenu2(AppUtil.getLocalizedString(158),
                currentMode, null, null);

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void showAddPhoneContactForm()
    {
        currentMode = 52;

        form = new ListMenu2(AppUtil.getLocalizedString(15),
                currentMode, null, contactList.getGroups());

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void showAddImContactForm()
    {
        currentMode = 1;

        form = new ListMenu2(AppUtil.getLocalizedString(372),
                currentMode, null, contactList.getGroups());

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void openPrivateChat(String displayName, byte imType)
    {
        StoredEntry contact = new StoredEntry(displayName, 1, 1, 0);
        if (findEntryById(imType) != null)
        {

            contact.setEntry(-1, displayName, imType, 0);

            tabs.openContact(contact, idForCode(imType), 1);
        }
        else
        {

            contact.setEntry(57, displayName, 0, 0);
            tabs.openContact(contact, 1, 1);
        }

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void showAlertsTab()
    {
        int idx;
        if ((idx = tabs.indexOfType(2)) != -1)
        {
            tabs.setSelected(idx);
        }
        else
        {

            tabs.addTab(2, null, null, true);

            connection.sendAlertsEnabled((byte) 1);
        }

        SettingsStore.putSetting(17, 1);
        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    public final void loadPage(String url, String title, boolean switchTab, boolean clearAndLoad, PageManager existingPage)
    {
        // The tab list is locked so that finding or creating a page tab and starting its load
        // happen as one step.
        synchronized (tabs)
        {
            if (url == null)
            {
                return;
            }
            PageManager targetPage = null;

            // URLs starting with "P" are passed through unchanged; all others have their spaces
            // encoded.
            if (!url.startsWith("P"))
            {
                url = AppUtil.encodeSpaces(url);
            }


            int tabIndex = existingPage == null ? -1
                    : tabs.indexOfPage(existingPage);
            if (existingPage == null)
            {
                targetPage = new PageManager(this, connection);
            }
            else
            {

                targetPage = existingPage;
            }


            if (tabIndex == -1)
            {
                // If the tab can't be added, nothing is loaded and the dialogs are left as they
                // are.
                if (!tabs.addTab(7, null, targetPage, switchTab))
                {
                    return;
                }

                tabs.indexOfPage(targetPage);
            }
            else if (switchTab)
            {

                tabs.setSelected(tabIndex);
            }

            targetPage.load(url, title, false, clearAndLoad);

        }

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    public final void recalcSelectedTabWidth()
    {
        if (tabs != null)
        {
            tabs.recalcSelectedWidth();
        }
    }

    public final void dialNumber(String number)
    {
        try
        {
            // The application only exits if the platform reports that it must close before placing
            // the call.
            if (!midlet.platformRequest("tel:" + number))
            {
                return;
            }
            midlet.notifyDestroyed();
        }
        catch (Exception e)
        {
            pushNotice(AppUtil.getLocalizedString(315), actionCode,
                    AppUtil.getLocalizedString(120), currentMode, 21, -1);
        }
    }

    private void showMessageBox()
    {
        actionCode = 7;

        clearDialogs();

        clearCommandSlots();

        messageBox.setString("");

        display.setCurrent(messageBox);

        fireCommand = sendMessageCommand;
    }

    public final void setColorCommandVisible(boolean enable, boolean persist)
    {
        messageBox.removeCommand(colorCommand);
        if (enable)
        {
            messageBox.addCommand(colorCommand);
        }
    }

    public static String buildUrl(String url) {
        if (url.startsWith("http")) {
            return url;
        } else {
            // Relative paths are resolved against config value 9, and the square size avatarSize (25
            // by default) is added, for example "?w=25&h=25&a=1&c=1".
            return SettingsStore.config.getString((short) 9)
                    + url + "?w=" + avatarSize + "&h=" + avatarSize + "&a=1&c=1";
        }
    }

    public static String buildImageUrl(String url, int width, int height) {
        if (url.startsWith("http")) {
            return url;
        } else {
            return SettingsStore.config.getString((short) 9) + url + "?w=" + width
                    + "&h=" + height + "&a=1&c=1";
        }
    }

    public final void reset()
    {
        AppUtil.clearImageCache();

        contactList.loadGradients();
        tabs.loadGradients();
        roomList.initGradients();

        cache.clear();
    }

    /**
     * Returns null for unknown URLs and a built-in icon for placeholder entries. Otherwise the
     * image is decoded from record 1 of the mapped store. All access is serialized on the cache.
     */
    public static javax.microedition.lcdui.Image loadCachedImage(String url, boolean middleSized)
    {

        synchronized (cache)
        {
            if (!cache.containsKey(url))
            {
                return null;
            }

            // Identity comparison with the literal "": only the interned empty string put in by
            // storeImage matches. A non-interned empty string would fall through and fail to open.
            if (cache.get(url) == "")
            {
                if (middleSized)
                {
                    return AppUtil.getCachedImage(132);
                }
                else
                {
                    return javax.microedition.lcdui.Image.createImage(AppUtil.getCachedImage(129), 108, 12, 12, 12, Sprite.TRANS_NONE);
                }

            }

            RecordStore store = null;
            try
            {
                byte[] data;
                // The store is opened with createIfNecessary false, so a missing store raises an
                // exception and the method returns null instead of creating an empty one.
                store = RecordStore.openRecordStore(cache.get(url).toString(), false);
                data = store.getRecord(1);
                if (data == null)
                {
                    return null;
                }
                javax.microedition.lcdui.Image result = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
                String timestamp = Long.toString((new Date()).getTime());
                // Record 2 is updated with the current time on every read, so eviction removes the
                // images that were least recently used, not the least recently stored.
                store.setRecord(2, timestamp.getBytes(), 0, timestamp.getBytes().length);
                return result;
            }
            catch (Exception e)
            {
            }
            finally
            {
                closeStore(store);
            }
            return null;
        }
    }

    public final boolean storeImage(String rowKey, byte[] data) {
        synchronized (cache)
        {
            String key;
            String filename = "";

            String timestamp = Long.toString((new Date()).getTime());
            RecordStore imgStore = null, indexStore = null;
            if (rowKey.startsWith("http"))
            {
                key = rowKey;
            }
            else
            {
                key = buildUrl(rowKey);
            }

            if (data != null)
            {
                // Store names come from the current time in milliseconds, so two images saved in
                // the same millisecond would share one store.
                filename = "i" + timestamp;
                try
                {

                    imgStore = RecordStore.openRecordStore(filename, true);
                    imgStore.addRecord(data, 0, data.length);
                    // Record 1 holds the image bytes and record 2 holds the save time in text
                    // form. readTimestamp and loadCachedImage depend on these record ids.
                    imgStore.addRecord(timestamp.getBytes(), 0, timestamp.length());

                }
                catch (RecordStoreFullException re)
                {
                    // On a full store, the half-written store is removed, half the cache is
                    // evicted and the store is retried. If the cache is already empty there is
                    // nothing left to free, so the method gives up instead of recursing forever.
                    closeStore(imgStore);
                    if (cache.isEmpty())
                    {
                        return false;
                    }
                    try
                    {
                        RecordStore.deleteRecordStore(filename);
                    }
                    catch (Exception de)
                    {
                    }

                    evictOldest();

                    // The retry uses a new timestamp, so it gets a new "i<millis>" store name
                    // unless it runs in the same millisecond.
                    return storeImage(rowKey, data);
                }
                catch (Exception e)
                {
                    closeStore(imgStore);
                    try
                    {
                        RecordStore.deleteRecordStore(filename);
                    }
                    catch (Exception de)
                    {
                    }
                    return false;
                }
                finally
                {
                    closeStore(imgStore);
                }

                // The key-to-store mapping is appended to index store "40" only after the image
                // store has been written, so an index record never points at a store that failed
                // to be written.
                try
                {
                    indexStore = RecordStore.openRecordStore("40", true);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(buffer);
                    dos.writeUTF(key);
                    dos.writeUTF(filename);
                    dos.flush();
                    dos.close();

                    byte[] record = buffer.toByteArray();
                    int len = buffer.size();

                    indexStore.addRecord(record, 0, len);

                }
                catch (RecordStoreFullException re)
                {
                    closeStore(indexStore);
                    if (cache.isEmpty())
                    {
                        return false;
                    }
                    try
                    {
                        RecordStore.deleteRecordStore(filename);
                    }
                    catch (Exception de)
                    {
                    }

                    evictOldest();

                    return storeImage(rowKey, data);
                }
                catch (Exception e)
                {
                    closeStore(indexStore);
                    try
                    {
                        RecordStore.deleteRecordStore(filename);
                    }
                    catch (Exception de)
                    {
                    }
                    return false;
                }
                finally
                {
                    closeStore(indexStore);
                }
            }

            // When data is null, no store is written and the key maps to "". loadCachedImage
            // treats "" as a placeholder entry.
            cache.put(key, filename);

            putImage(rowKey, data);

            return true;
        }
    }

    public final void handleLink(String link, String displayName)
    {
        if (connection.hasPending((short) 922))
        {
            return;
        }
        if (link != null)
        {
            connection.requestImage(link);
        }
        else
        {
            connection.requestImageUrl(displayName);
        }
    }

    private static void evictOldest()
    {
        synchronized (cache)
        {
            Object key;
            Vector sortedKeys;
            int i;
            sortedKeys = new Vector();
            long time = 0;
            // Cache values here must be record store names; placeholder "" values end up in
            // readTimestamp, fail to open and count as oldest.
            for (Enumeration keys = cache.keys(); keys.hasMoreElements();)
            {
                key = keys.nextElement();
                // An entry whose store can't be opened or whose timestamp can't be parsed gets
                // time 0, so it sorts first and is among the first to be evicted.
                time = readTimestamp(cache.get(key).toString());
                insertSorted(sortedKeys, new CacheKey(key.toString(),
                        cache.get(key).toString(), time));
            }

            // drop the older half of the cached images, rounded up so that one entry is dropped too
            for (i = (sortedKeys.size() + 1) / 2, time = 0; time < i; time++)
            {
                CacheKey entry = (CacheKey) sortedKeys.elementAt((int) time);
                try
                {
                    RecordStore.deleteRecordStore(entry.recordName);
                }
                catch (Exception e)
                {
                }
                cache.remove(entry.key);
            }
            // The index is rewritten after removal so that the cache map and the stored index
            // agree on which images still exist.
            AppUtil.saveRecordIndex();
        }
    }

    private static long readTimestamp(String storeName) {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, false);

            // date is record id 2
            String dateString = new String(store.getRecord(2));

            return Long.parseLong(dateString);
        }
        catch (Exception e)
        {
            return 0l;
        }
        finally
        {
            closeStore(store);
        }
    }

    /**
     * Keeps the list in ascending timestamp order with a binary search. An equal timestamp is
     * placed before existing equal entries at the low end, otherwise after the last smaller one.
     * For example, inserting 5 into [1,4,9] gives start=1 and inserts at index 2.
     */
    private static void insertSorted(Vector list, CacheKey entry) {
        int count = list.size();
        if (count == 0)
        {
            list.insertElementAt(entry, 0);
            return;
        }
        CacheKey firstEntry = (CacheKey) list.elementAt(0);
        // These two shortcuts avoid the search for the common cases of a new oldest or a new
        // newest entry.
        if (entry.timestamp < firstEntry.timestamp)
        {
            list.insertElementAt(entry, 0);
            return;
        }
        CacheKey lastEntry = (CacheKey) list.elementAt(count - 1);
        if (entry.timestamp > lastEntry.timestamp)
        {
            list.insertElementAt(entry, count);
            return;
        }
        int start = 0;
        int end = count;
        // The loop stops when start+1==end; the first and last checks above keep the result inside
        // 1..count-1.
        while (start + 1 < end)
        {
            int mid = start + ((end - start) / 2);
            CacheKey midEntry = (CacheKey) list.elementAt(mid);
            if (entry.timestamp > midEntry.timestamp)
            {
                start = mid;
            }
            else
            {
                end = mid;
            }
        }
        list.insertElementAt(entry, start + 1);
    }

    private void startSession(String user, String pass)
    {
        contactList.clearItems();

        footerStrip = new AnimatedOverlay(this, 5,
                AppUtil.getLocalizedString(83));
        footerStrip.start();


        // The config value is compared with the lowercased user name. A different user causes the
        // stored lists and stores "43" and "44" to be wiped, so the previous account's data isn't
        // shown.
        if (!user.toLowerCase().equals(SettingsStore.config.getString((short) 1)))
        {
            EntryList.deleteAllStores();
            SettingsStore.deleteStore("43");
            SettingsStore.deleteStore("44");
            try
            {
                tabs.rebuildTabs();
            }
            catch (Exception e)
            {
            }
        }
        else if ((contactListVersion != null)
                && ((!contactList.loadGroups()) || (!contactList.loadContacts())))
        {
            EntryList.deleteAllStores();
            contactList.clearItems();
        }

        emoticonGrid = new ThumbnailGrid();
        colorGrid = new ThumbnailGrid();
        chatColors = new Vector();

        initialized = true;

        tabs.setSelected(0);

        connection.login(user, pass);

        addRepaintFlags(Integer.MAX_VALUE);
    }

    public final synchronized void shutdown(boolean reconnect)
    {
        // Nothing is done unless a reconnect flag has been set. The flag is cleared below, so a
        // second call does nothing.
        if (!ServerConnection.loggedIn)
        {
            return;
        }

        if (connection.closing)
        {
            midlet.notifyDestroyed();
        }


        closeProgressBar();
        clearDialogs();

        tabs.setSelected(tabs.selected);

        paused = true;
        ServerConnection.loggedIn = false;

        // The old value is saved in itemCount before presence is set to the sentinel 99.
        itemCount = presence;
        presence = 99;

        connection.leftRooms.removeAllElements();
        connection.leftGroupChats.removeAllElements();
        connection.restoreMode();

        connection.retryCount = 1;

        connection.listVersionPacket = null;

        contactList.markAllOffline();

        // post a red notice line into every chat tab
        String noticeText = AppUtil.getLocalizedString(102);
        synchronized (tabs.items)
        {
            int size = tabs.items.size();
            for (int i = 0; i < size; i++)
            {
                Binding tab = (Binding) tabs.items.elementAt(i);
                switch (tab.id)
                {
                    case 3:
                        // 16711680 is 0xFF0000, which is red in RGB.
                        tab.target.addEntry(2, null, noticeText, null, (short) 6, -1, 16711680, null, false, "-1", 0);
                        break;
                    case 4:
                    case 5:
                        tab.target.addEntry(2, null, noticeText, null, (short) 6, -1, 16711680, null, false, "-1", 0);
                        tab.target.visible = false;
                        break;
                    case 6:
                        tab.target.addEntry(2, null, noticeText, null, (short) 6, -1, 16711680, null, false, "-1", 0);
                        break;
                    default:
                        break;
                }
            }
        }

        roomList.active = true;

        // stop every page tab
        synchronized (tabs.items)
        {
            int size = tabs.items.size();
            for (int i = 0; i < size; i++)
            {
                Binding tab = (Binding) tabs.items.elementAt(i);
                if (tab.id == 7)
                {
                    tab.owner.cancelLoad();
                }
            }
        }

        if (reconnect)
        {
            footerStrip = new AnimatedOverlay(this, 5,
                    AppUtil.getLocalizedString(265));
            footerStrip.start();

            connection.stopped = true;
            // A new timer closes the idle connection after reconnectDelay milliseconds.
            connection.reconnectTimer = new Timer();
            connection.reconnectTimer.schedule(new IdleCloseTask(connection),
                    connection.reconnectDelay);
        }

        connection.clearQueues();
        display.setCurrent(this);
        addRepaintFlags(Integer.MAX_VALUE);
    }

    protected final void sizeChanged(int w, int h)
    {
        try
        {
            // Layout is only recomputed after the first layout has happened (screenWidth is
            // nonzero) and the width has actually changed, so a change in height alone is ignored.
            if ((screenWidth != 0)
                    && (screenWidth != this.getWidth()))
            {
                screenWidth = w;
                screenHeight = h;
                contentWidth = screenWidth;
                contentHeight = screenHeight;
                bodyHeight = screenHeight - headerHeight;


                listHeight = bodyHeight - 4;
                listWidth = screenWidth - 4;


                alertList.width = screenWidth - 4;
                alertList.height = screenHeight - headerHeight - 4;

                PageManager.contentWidth = contentWidth - 4 - 4;
                PageManager.contentHeight = contentHeight - headerHeight - 4;


                if (alertList != null)
                {
                    alertList.setMargins(hideImages);
                }

                contactList.viewportHeight = bodyHeight - 4;
                contactList.width = screenWidth - 4;

                if (form != null)
                {
                    form = null;
                }
                if (textForm != null)
                {
                    textForm = null;
                }


                if (roomList != null)
                {
                    roomList.reset();
                }


                if (tabs != null)
                {
                    tabs.resetLayout();
                    int size = tabs.items.size();
                    for (int i = 0; i < size; i++)
                    {
                        try
                        {
                            tabs.modelAt(i).layout();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }


                if (progressBar != null)
                {
                    progressBar.reset();
                    footerStrip.reset();
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // A repaint is always requested, even if the relayout threw an exception.
            addRepaintFlags(Integer.MAX_VALUE);
        }
    }

    public final void vibrate(int ms)
    {
        try
        {
            display.vibrate(ms);
        }
        catch (Exception e)
        {
        }
    }

    public final void cacheImage(int entryType, String keyword, String info, String statusText, byte[] data)
    {
        synchronized (cards)
        {
            javax.microedition.lcdui.Image[] frames = null;
            javax.microedition.lcdui.Image image = null;


            if (info != null)
            {
                info = info.trim();
            }


            if (emoticonTable == null)
            {
                emoticonTable = AppUtil.loadEntries("allemo");
            }

            // skip keywords that are already present
            if ((emoticonTable != null) && (emoticonTable.get(keyword) == null))
            {

                // Types 0 to 2 are single images, type 3 is a count-prefixed frame list whose
                // first frame becomes the still image, and type 4 is an image followed by a
                // stream. Other types are stored without an image.
                switch (entryType)
                {
                    case 0:
                    case 1:
                    case 2:
                        try
                        {
                            image = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
                        }
                        catch (Exception e)
                        {
                        }
                        break;
                    case 3:
                        try
                        {
                            frames = decodeImages(data);
                            if ((frames != null) && (frames.length > 0) && (frames[0] != null))
                            {
                                image = frames[0];
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        break;
                    case 4:
                        try
                        {
                            image = (javax.microedition.lcdui.Image) decodeImageAndStream(data)[0];
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                }
                Card entry = new Card(entryType,
                        keyword, info, statusText, image, frames, data, data);

                emoticonTable.put(keyword, entry);


                registerCard(entry, false);

            }
        }
    }

    public final boolean saveEmoticonTable()
    {
        return AppUtil.saveEntries(emoticonTable);
    }

    /**
     * The format is an int count followed by that many (int length, bytes) pairs. Any parse or
     * decode failure returns null instead of a partial array.
     */
    public static javax.microedition.lcdui.Image[] decodeImages(byte[] data)
    {
        int i;
        javax.microedition.lcdui.Image[] images = null;
        int imgLen = 0;
        int nImages = 0;
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        try
        {

            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            nImages = dis.readInt();
            // Each image needs at least a 4-byte length prefix, so a count larger than available/4
            // cannot be valid. This rejects corrupt counts before a large array is allocated.
            if (nImages < 0 || nImages > dis.available() / 4)
            {
                throw new IOException();
            }
            images = new javax.microedition.lcdui.Image[nImages];

            for (i = 0; i < nImages; i++)
            {

                imgLen = dis.readInt();
                // A length that is negative or larger than the bytes remaining means the data is
                // corrupt; the exception makes the method return null instead of allocating a huge
                // array.
                if (imgLen < 0 || imgLen > dis.available())
                {
                    throw new IOException();
                }
                byte[] imgData = new byte[imgLen];
                dis.read(imgData, 0, imgLen);
                images[i] = javax.microedition.lcdui.Image.createImage(imgData, 0, imgLen);

            }
            return images;

        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (bais != null)
                {
                    bais.close();
                }
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * The format is an (int length, image bytes) pair followed by an (int length, raw bytes) pair.
     * It returns {Image, ByteArrayInputStream}, or null on any failure.
     */
    public static Object[] decodeImageAndStream(byte[] data) {
        Object[] result = new Object[2];
        int imgLen = 0;
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            // parse image
            imgLen = dis.readInt();
            if (imgLen < 0 || imgLen > dis.available()) {
                throw new IOException();
            }
            byte[] imgData = new byte[imgLen];
            dis.read(imgData, 0, imgLen);
            result[0] = javax.microedition.lcdui.Image.createImage(imgData, 0,
                    imgLen);

            // parse stream
            imgLen = dis.readInt();
            if (imgLen < 0 || imgLen > dis.available()) {
                throw new IOException();
            }
            imgData = new byte[imgLen];
            dis.read(imgData, 0, imgLen);
            result[1] = new ByteArrayInputStream(imgData);

            return result;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                if (bais != null)
                {
                    bais.close();
                }
                if (dis != null)
                {
                    dis.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Canvas that owns the app's shared state, widgets and record-store access, and whose run() loop
     * serves startup, progress steps, resets and blinking one branch per pass.
     */
    public final void addImage(String name, javax.microedition.lcdui.Image thumb)
    {
        synchronized (cards)
        {
            cards.put(name, new Card(1, name, null, AppUtil.getLocalizedString(218), thumb, null, null, null));
            emoticonGrid.setThumbnail(AppUtil.getLocalizedString(218), thumb, name);
        }
    }

    public final boolean clearRecordStores()
    {
        synchronized (cards)
        {
            cards.clear();

            try
            {
                String[] storesList = RecordStore.listRecordStores();
                int j;

                for (j = 0; j < storesList.length; j++)
                {
                    // Deletes every record store whose name starts with "e"; a failed delete is
                    // skipped and the others still run.
                    if (storesList[j].startsWith("e"))
                    {
                        try
                        {
                            RecordStore.deleteRecordStore(storesList[j].toString());
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }

                // True means the store list was read, not that every delete worked.
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }
    }

    // Looks up a card by name or alias, loading it from the "allemo" table on demand
    public final Card findCard(String key)
    {
        synchronized (cards)
        {
            if (!cards.containsKey(key))
            {
                if (emoticonTable == null)
                    emoticonTable = AppUtil.loadEntries("allemo");

                // A table that fails to load or is empty makes every unknown key return null; a
                // null table is retried on the next call.
                if (emoticonTable != null && emoticonTable.size() > 0)
                {
                    Object value = emoticonTable.get(key);

                    if (value == null)
                        return null;

                    // A String value is an alias naming another key in the same table; anything
                    // else is cast to Card directly.
                    if (!(value instanceof String))
                    {
                        Card card = (Card)value;
                        registerCard(card, false);
                        return card;
                    }

                    Object target = emoticonTable.get(value);

                    if (target != null)
                    {
                        Card card = (Card)target;
                        registerCard(card, false);
                        return card;
                    }
                }

                return null;
            }

            // A String in cards is an alias produced by registerCard; one hop gives the title,
            // whose value is expected to be a Card.
            if (cards.get(key) instanceof String)
                key = cards.get(key).toString();

            return (Card)cards.get(key);
        }
    }

    private Card registerCard(Card card, boolean unused)
    {
        synchronized (cards)
        {
            // The card is stored under its title either way; only cards with a thumbnail or frames
            // are also added to the grid.
            if (card.thumbnail == null && card.frames == null)
            {
                cards.put(card.title, card);
            }
            else
            {
                cards.put(card.title, card);

                switch (card.kind)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        emoticonGrid.setThumbnail(card.description, card.thumbnail, card.title);
                        break;
                    case 3:
                        // Kind 3 uses the first of its frames as the grid thumbnail, so frames
                        // must be non-null and non-empty for that kind.
                        emoticonGrid.setThumbnail(card.description, card.frames[0], card.title);
                        break;
                    default:
                        break;
                }
            }

            int aliasesLength = 0;

            if (card.key != null)
                aliasesLength = card.key.length();

            // Each space-separated alias points to the card's title
            int end;

            // Walks space-separated aliases; end becomes the next space or the string end, and
            // start jumps past it. For aliases "a bb" the keys are "a" and "bb".
            for (int start = 0; start < aliasesLength; start = end + 1)
            {
                if ((end = card.key.indexOf(" ", start)) == -1)
                    end = card.key.length();

                // An alias equal to the card's own title is skipped so it does not overwrite the
                // Card stored under that title with a String.
                if (!card.key.substring(start, end).equals(card.title))
                    cards.put(card.key.substring(start, end), card.title);
            }

            return card;
        }
    }

    private String matchKeywords(String text, String prefix)
    {
        synchronized (keywordsShort)
        {
            synchronized (keywordsLong)
            {
                int k;
                String matches = null;

                if (prefix != null)
                    matches = prefix;

                // Scans text left to right; at each position the short list is tried before the
                // long list, and the first entry that starts there wins.
                for (k = 0; k < text.length(); k++)
                {
                    boolean matchFound = false;
                    int kw;
                    
                    for (kw = 0; kw < keywordsShort.size(); kw++)
                    {
                        String shortKeyword = keywordsShort.elementAt(kw).toString();
                        
                        if (text.startsWith(shortKeyword, k))
                        {
                            if (matches == null)
                                matches = shortKeyword;
                            else
                            {
                                // Each match is appended once with a space separator; the check is
                                // a substring test, so a keyword already contained inside a longer
                                // one is not added again.
                                if (matches.indexOf(shortKeyword) < 0)
                                    matches = matches.concat(new StringBuffer(" ").append(shortKeyword).toString());
                            }
                            
                            // Moves k to the last character of the match; the loop's k++ then
                            // resumes just after it. A 3-character match at k=2 continues at k=5.
                            k += shortKeyword.length() - 1;
                            matchFound = true;
                            break;
                        }
                    }

                    if (!matchFound)
                    {
                        for (kw = 0; kw < keywordsLong.size(); kw++)
                        {
                            String longKeyword = keywordsLong.elementAt(kw).toString();
                            
                            if (text.startsWith(longKeyword, k))
                            {
                                if (matches == null)
                                    matches = longKeyword;
                                else
                                {
                                    if (matches.indexOf(longKeyword) < 0)
                                        matches = matches.concat(new StringBuffer(" ").append(longKeyword).toString());
                                }
                                
                                k += longKeyword.length() - 1;
                                break;
                            }
                        }
                    }
                }

                return matches;
            }
        }
    }

    public final void reloadColors()
    {
        colorGrid.clear();

        for (int j = 0; j < chatColors.size(); j++)
        {
            int color = (int)((Integer)chatColors.elementAt(j));
            colorGrid.addItem(new Bookmark(color));
        }
    }

    private void rebuildList()
    {
        int j;
        emoticonGrid.clear();

        for (j = 0; j < keywordsShort.size(); j++)
        {
            if (cards.containsKey(keywordsShort.elementAt(j).toString()))
            {
                Card cEntry = (Card)cards.get(keywordsShort.elementAt(j).toString());
                
                switch (cEntry.kind)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        
                        emoticonGrid.addItem(new Bookmark(cEntry.description, cEntry.title, cEntry.thumbnail));
                        break;
                    case 3:
                        emoticonGrid.addItem(new Bookmark(cEntry.description, cEntry.title, cEntry.frames[0]));
                        break;
                    default:
                }
            }
            else
            {
                emoticonGrid.addItem(new Bookmark(null, keywordsShort.elementAt(j).toString(), null));
            }
        }
    }

    private void detectAudioTypes()
    {
        String[] audioFormats = Manager.getSupportedContentTypes(null);
        audioTypes = new Vector();
        int j;
        int count = audioFormats.length;

        for (j = 0; j < count; j++)
        {
            if (audioFormats[j].indexOf("audio") >= 0)
                audioTypes.addElement(audioFormats[j]);
        }
    }

    public final void playSound(byte[] audioData, String type)
    {
        if (soundPlayer == null || soundPlayer.isIdle())
        {
            soundPlayer = new SoundPlayer(audioData);
            soundPlayer.start();
        }
    }

    public final void wakeUp()
    {
        synchronized (this)
        {
            try
            {
                notify();
            }
            catch (Exception ex)
            {
            }
        }
    }

    public final void run()
    {
        while (true)
        {
            if (loading)
            {
                synchronized (cache)
                {
                    RecordStore recordStore = null;

                    try
                    {
                        // Opened with create set to false, so on first run the open throws, the
                        // empty catch skips it and the cache stays empty.
                        recordStore = RecordStore.openRecordStore("40", false);

                        if (recordStore.getNumRecords() > 0)
                        {
                            RecordEnumeration recordsEnum = recordStore.enumerateRecords(null, null, false);

                            while (recordsEnum.hasNextElement())
                            {
                                byte[] recordBuffer = recordsEnum.nextRecord();
                                ByteArrayInputStream byteStream = new ByteArrayInputStream(recordBuffer);
                                DataInputStream inputStream = new DataInputStream(byteStream);
                                // Each record holds two UTF strings, key then value; a malformed
                                // record aborts the rest of the loading through the catch.
                                String key = inputStream.readUTF();
                                String value = inputStream.readUTF();
                                cache.put(key, value);
                                inputStream.close();
                                byteStream.close();
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    finally
                    {
                        closeStore(recordStore);
                    }
                }

                // Side length is twice fontHeight plus one, capped at 20. For fontHeight 7 it is
                // 16; for fontHeight 12 it would be 26 and is clipped to 20.
                int bufferSize = (fontHeight + 1) << 1;
                chatIconWidth = bufferSize;
                chatIconHeight = bufferSize;

                if (bufferSize > 20)
                {
                    chatIconWidth = 20;
                    chatIconHeight = 20;
                }

                try
                {
                    avatarImage = javax.microedition.lcdui.Image.createImage("/default-avatar.png");

                    // The default avatar is rescaled only when its size differs from the buffer,
                    // so images already at that size keep their pixels.
                    if (avatarImage.getWidth() != chatIconWidth || avatarImage.getHeight() != chatIconHeight)
                        avatarImage = AppUtil.scaleImage(avatarImage, chatIconWidth, chatIconHeight);
                }
                catch (Exception ex)
                {
                }

                contactListVersion = SettingsStore.readListVersion(1);
                contactListTimestamp = SettingsStore.readListVersion(2);
                emoticonImages = SettingsStore.getSetting(11);
                chatIcons = SettingsStore.getSetting(25) == 1;
                hideImages = (SettingsStore.getSetting(18) == 1);
                contactList = new EntryList(this);
                contactList.start();
                contactList.showOffline = SettingsStore.getSetting(20) == 1;
                tabs = new TabController(this, contactList);
                tabs.start();
                System.gc();
                roomList = new ListMenu(this);
                alertList = new MessageList(this);
                alertList.start();
                messageBox = new TextBox(AppUtil.getLocalizedString(343), "", 320, TextField.ANY);
                inputBox = new TextBox("", "", 320, TextField.ANY);
                resetCommands();
                this.setCommandListener(this);
                messageBox.setCommandListener(this);
                inputBox.setCommandListener(this);
                connection = new ServerConnection(this, midlet, contactList, tabs);
                connection.start();

                // An empty config string 1 or a missing record "25" leads to mode 49 instead of
                // the main menu.
                if (SettingsStore.config.getString((short)1).length() <= 0 || SettingsStore.readFirstRecord("25") == null)
                {
                    errorShown = true;
                    textForm = new ListMenu2(AppUtil.getLocalizedString(193), 49, null, null);
                    currentMode = 49;
                    tracker.track(1, 0);
                }
                else
                {
                    createLoginForm();

                    // A session starts automatically only when config ints 5 and 8 are both 1 and
                    // config strings 1 and 2 are non-empty.
                    if ((SettingsStore.config.getInt((short)5)).intValue() == 1 && (SettingsStore.config.getInt((short)8)).intValue() == 1 && 
                            SettingsStore.config.getString((short)1).length() > 0 && SettingsStore.config.getString((short)2).length() > 0)
                    {
                        if ((SettingsStore.config.getInt((short)7)).intValue() != 1)
                            itemCount = 1;

                        startSession(SettingsStore.config.getString((short)1), SettingsStore.config.getString((short)2));
                    }
                }

                groupInfos = new Hashtable();
                System.gc();
                closeProgressBar();
                // Cleared only after every widget and the connection exist, so later branches can
                // assume they are built.
                loading = false;
                addRepaintFlags(Integer.MAX_VALUE);
            }
            else if (cameraTestRunning)
            {
                // Runs one snapshot per pass for steps 1 to 8; the message shows the next step
                // times ten, from 20% up to 90%.
                if (cameraTestStep <= 8)
                {
                    captureSnapshot(cameraTestStep);
                    cameraTestStep++;

                    synchronized (progressBar)
                    {
                        progressBar.setMessage(new StringBuffer(String.valueOf(AppUtil.getLocalizedString(238))).append(cameraTestStep * 10)
                            .append("%").toString());
                    }
                }
                else
                {
                    cameraTestRunning = false;
                    // Setting 9 is written as 1 only once all eight steps have run.
                    SettingsStore.putSetting(9, 1);
                    closeProgressBar();
                    addMenu(buildResolutionMenu());
                    addRepaintFlags(Integer.MAX_VALUE);
                }

                repaint();
            }
            else if (repaintPending)
            {
                // Cleared under the monitor that wakeUp() notifies on.
                synchronized (this)
                {
                    repaintPending = false;
                }
                
                addRepaintFlags(Integer.MAX_VALUE);
            }
            else if (resetPending)
            {
                // Cleared first so the reset runs once; cards is cleared and the grid rebuilt
                // before state is reloaded.
                resetPending = false;
                AppUtil.clearAllRecords();
                clearRecordStores();
                cards.clear();
                emoticonGrid = new ThumbnailGrid();
                rebuildList();
                reloadState();
            }
            else if (updating && !animating)
            {
                // Toggles about every 750 ms while updating is set and no animation runs.
                blinkState = !blinkState;
                addRepaintFlags(1);

                try
                {
                    Thread.sleep(750L);
                }
                catch (Exception ex)
                {
                }
            }
            else if (!updating && animating)
            {
                if (currentMode == 6)
                {
                    synchronized (this)
                    {
                        try
                        {
                            Thread.sleep(250L);
                        }
                        catch (Exception ex)
                        {
                        }
                    }

                    addRepaintFlags(2);
                }
                else
                {
                    retryCount = 0;
                    animating = false;
                }
            }
            else if (updating && animating)
            {
                if (currentMode == 6)
                {
                    try
                    {
                        Thread.sleep(250L);
                    }
                    catch (Exception ex)
                    {
                    }

                    // In mode 6 a full repaint with a blink toggle comes every third 250 ms pass,
                    // about every 750 ms; the passes in between repaint with flag 2.
                    if (retryCount == 2)
                    {
                        blinkState = !blinkState;
                        retryCount = 0;
                        addRepaintFlags(Integer.MAX_VALUE);
                    }
                    else
                    {
                        retryCount++;
                        addRepaintFlags(2);
                    }
                }
                else
                {
                    retryCount = 0;
                    animating = false;
                }
            }
            else
            {
                synchronized (this)
                {
                    try
                    {
                        // Idles up to 30 seconds; wakeUp() ends the wait early, and the loop then
                        // checks its flags again.
                        wait(30000L);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
    }

    public static boolean hasImage(String url)
    {
        synchronized (imageCache)
        {
            return imageCache.containsKey(url);
        }
    }

    public static Image getImage(String url)
    {
        synchronized (imageCache)
        {
            return (Image)imageCache.get(url);
        }
    }

    /**
     * Sends one request per url until putImage clears the mark; returns false while a request
     * is still pending.
     */
    public final synchronized boolean requestImage(String url)
    {
        if (pendingImages.get(url) == null)
        {
            int w = MainCanvas.chatIconWidth;
            int h = MainCanvas.chatIconHeight;
            connection.requestSizedImage(url, w, h);
            // The empty string only marks the url as pending.
            pendingImages.put(url, "");
            return true;
        }
        
        return false;
    }

    public final synchronized void putImage(String url, byte[] imgData)
    {
        synchronized (imageCache)
        {
            // The pending mark is dropped before decoding, so a failed decode lets requestImage
            // try again; only images that decode are cached.
            pendingImages.remove(url);

            try
            {
                Image img = Image.createImage(imgData, 0, imgData.length);

                if (!imageCache.isEmpty())
                {
                    if (imageCache.containsKey(url))
                        imageCache.remove(url);
                }

                imageCache.put(url, img);
            }
            catch (Exception ex)
            {
            }
        }
    }

    private boolean returnToMode(int mode)
    {
        if (mode == 15)
        {
            currentMode = 15;
            clearDialogs();
            removeAllCommands();
            closeFooterStrip();
            closeProgressBar();
        }
        else
        {
            currentMode = lastMode;
        }

        return true;
    }

    /**
     * Id 1 maps to code 1 without a lookup; other ids scan entries and give -1 when none match.
     * idForCode does the same in the other direction.
     */
    public static int codeForId(int typeId)
    {
        switch (typeId)
        {
            case 1:
                return 1;
            default:
                if (imServices != null && !imServices.isEmpty())
                {
                    Style cType = null;
                    Enumeration typeEnum = imServices.elements();

                    while (typeEnum.hasMoreElements())
                    {
                        cType = (Style)typeEnum.nextElement();
                        if (cType.id == typeId)
                            return cType.code;
                    }
                }

                return -1;
        }
    }

    public static int idForCode(int code)
    {
        switch (code)
        {
            case 1:
                return 1;
            default:
                if (imServices != null && !imServices.isEmpty())
                {
                    Style cType = null;
                    Enumeration typeEnum = imServices.elements();

                    while (typeEnum.hasMoreElements())
                    {
                        cType = (Style)typeEnum.nextElement();
                        if (cType.code == code)
                            return cType.id;
                    }
                }

                return -1;
        }
    }

    public static String[] getNames()
    {
        String[] names = null;

        if (imServices != null && !imServices.isEmpty())
        {
            int nameIdx = 0;
            Enumeration typeEnum = imServices.elements();
            // The array is sized from entries, and names come out in the table's enumeration
            // order, which is not fixed.
            names = new String[imServices.size()];

            while (typeEnum.hasMoreElements())
            {
                Style cType = (Style)typeEnum.nextElement();
                names[nameIdx] = cType.name;
                nameIdx++;
            }
        }

        return names;
    }

    private static int[] getIds()
    {
        int[] ids = null;

        if (imServices != null && !imServices.isEmpty())
        {
            if (imServices != null && !imServices.isEmpty())
            {
                int idIdx = 0;
                Enumeration keysEnum = imServices.keys();
                ids = new int[imServices.size()];

                while (keysEnum.hasMoreElements())
                {
                    // Keys are expected to be decimal strings; a non-numeric key throws
                    // NumberFormatException.
                    ids[idIdx] = Integer.parseInt(keysEnum.nextElement().toString());
                    idIdx++;
                }
            }
        }

        return ids;
    }

    private static int findIdByName(String name)
    {
        if (imServices != null && !imServices.isEmpty())
        {
            Enumeration typeEnum = imServices.elements();

            while (typeEnum.hasMoreElements())
            {
                Style cType = (Style)typeEnum.nextElement();

                // Compared by reference with ==, so only the same String object matches, not equal
                // text.
                if (cType.name == name)
                    return cType.code;
            }
        }

        return -1;
    }

    private static Vector getActiveNames()
    {
        Vector names = new Vector();

        if (imServices != null && !imServices.isEmpty())
        {
            Enumeration typeEnum = imServices.elements();

            while (typeEnum.hasMoreElements())
            {
                Style cType = (Style)typeEnum.nextElement();

                if (cType.state == 1)
                    names.addElement(String.valueOf(cType.id));
            }
        }

        return names;
    }

    /**
     * Removes the entry under typeId and stores the new one under its code, so the key changes
     * when code differs from typeId. Does nothing while entries is empty.
     */
    public static void replaceEntry(int typeId, Style newEntry)
    {
        if (imServices != null && !imServices.isEmpty())
        {
            imServices.remove(String.valueOf(typeId));
            imServices.put(String.valueOf(newEntry.code), newEntry);
        }
    }

    public static SettingsPacket loadStyleRecord(int styleId)
    {
        return readStyleRecord(styleId);
    }

    public static boolean applyRecord(SettingsPacket record)
    {
        if (record.getByte((short)1) == null)
            return false;

        byte categoryId = record.getByte((short)1).byteValue();
        byte[] normalData = record.getBytes((short)2);
        byte[] spareData = record.getBytes((short)3);
        byte[] pressedData = record.getBytes((short)4);
        byte[] focusData = record.getBytes((short)5);
        byte[] disabledData = record.getBytes((short)6);
        boolean found = false;

        // Only packets with at least one image field are applied, and only to an existing entry;
        // each image decodes on its own and a bad one leaves the old image.
        if (normalData != null || spareData != null || pressedData != null || focusData != null || disabledData != null)
        {
            Style existing = findEntryById(categoryId);

            if (existing != null)
            {
                found = true;

                if (normalData != null)
                {
                    try
                    {
                        existing.onlineImage = javax.microedition.lcdui.Image.createImage(normalData, 0, normalData.length);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (spareData != null)
                {
                    try
                    {
                        // The decoded image is discarded; the only effect is that a decode error
                        // is caught here.
                        javax.microedition.lcdui.Image.createImage(spareData, 0, spareData.length);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (pressedData != null)
                {
                    try
                    {
                        existing.awayImage = javax.microedition.lcdui.Image.createImage(pressedData, 0, pressedData.length);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (focusData != null)
                {
                    try
                    {
                        existing.busyImage = javax.microedition.lcdui.Image.createImage(focusData, 0, focusData.length);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (disabledData != null)
                {
                    try
                    {
                        existing.offlineImage = javax.microedition.lcdui.Image.createImage(disabledData, 0, disabledData.length);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                replaceEntry(categoryId, existing);
            }
        }

        return found;
    }

    /**
     * Returns the first record in store "52" whose byte field 1 equals targetId, or null when none
     * matches or the store cannot be read.
     */
    private static SettingsPacket readStyleRecord(int targetId)
    {
        RecordStore recordStore = null;
        SettingsPacket record = null;

        try
        {
            // Opened with create set to true, so a missing store is created empty and the result
            // is null rather than an exception.
            recordStore = RecordStore.openRecordStore("52", true);

            if (recordStore.getNumRecords() > 0)
            {
                // The loop's update clause sets record to null after each non-matching pass, so
                // record is non-null on return only when the loop broke on a match; an exhausted
                // loop returns null.
                for (RecordEnumeration recordsEnum = recordStore.enumerateRecords(null, null, false); recordsEnum.hasNextElement(); record = null)
                {
                    record = new SettingsPacket();
                    // Each pass parses a fresh SettingsPacket from the next record's bytes;
                    // records without field 1 are skipped and cannot match.
                    record.readFrom(new ByteArrayInputStream(recordsEnum.nextRecord()));

                    if (record.getByte((short)1) == null)
                        continue;

                    int recType = record.getByte((short)1).byteValue();

                    if (recType == targetId)
                        break;
                }
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            closeStore(recordStore);
        }

        return record;
    }

    /**
     * Locks both the class and the entries table, so entries must be non-null before any call.
     */
    public static synchronized void saveStyleRecord(SettingsPacket record)
    {
        synchronized (imServices)
        {
            RecordStore recordStore = null;

            try
            {
                byte categoryId = -1;
                
                if (record.getByte((short)1) != null)
                    categoryId = record.getByte((short)1).byteValue();

                // A record without field 1 keeps categoryId at -1 and is never written.
                if (categoryId >= 0)
                {
                    recordStore = RecordStore.openRecordStore("52", true);
                    // readStyleRecord opens and closes its own handle on the same store, so the handle
                    // opened just above stays open meanwhile.
                    SettingsPacket existing = readStyleRecord(categoryId);

                    // A record is only ever added when no record with the same category exists; a
                    // later save for a known category leaves the stored bytes unchanged.
                    if (existing == null)
                    {
                        byte[] data = record.toBytes();
                        recordStore.addRecord(data, 0, data.length);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                closeStore(recordStore);
            }
        }
    }

    public static Style findEntryById(int typeId)
    {
        if (imServices != null && !imServices.isEmpty())
        {
            // Keys are decimal strings of the id, matching how replaceEntry stores them.
            return (Style)imServices.get(String.valueOf(typeId));
        }
        else
        {
            return null;
        }
    }

    public static int countById(int typeId)
    {
        int count = 0;

        if (imServices != null && !imServices.isEmpty())
        {
            Enumeration typeEnum = imServices.elements();

            while (typeEnum.hasMoreElements())
            {
                Style cType = (Style)typeEnum.nextElement();
                
                if (cType.level == typeId)
                    count++;
            }
        }

        return count;
    }

    private synchronized boolean containsName(String name)
    {
        for (int nameIdx = 0; nameIdx < pickedEmoticons.size(); nameIdx++)
        {
            // Compared by reference, like findIdByName.
            if (pickedEmoticons.elementAt(nameIdx).toString() == name)
                return true;
        }

        return false;
    }

    // 5 minutes = 300000ms
    public final void scheduleTimeout()
    {
        // Retries until a new Timer is scheduled; the earlier timer is cancelled first so only one
        // timeout is pending.
        while (true)
        {
            try
            {
                if (timer != null)
                {
                    timer.cancel();
                    timer = null;
                }

                // The counter is reset each time the five-minute (300000 ms) timeout is set again.
                MainCanvas.timeoutCounter = 0;
                timer = new Timer();
                timer.schedule(new PeriodicTickTask(this), 300000L);
                break;
            }
            catch (Exception ex)
            {
            }
        }
    }
}
