package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import main.Main;

/**
 * Canvas that owns the app's shared state, widgets and record-store access, and whose run() loop
 * serves startup, progress steps, resets and blinking one branch per pass.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    // ═══════════════════════════════════════════════════════════
    // ═══ STATIC DATA ═══
    // ═══════════════════════════════════════════════════════════

    public static String statusText;
    public static int cursorPos;
    public static boolean running = true;
    public static String appVersion;
    public static int contentWidth;
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int contentHeight2;

    // ═══════════════════════════════════════════════════════════
    // ═══ CORE STATE ═══
    // ═══════════════════════════════════════════════════════════

    public static SettingsPacket currentPage;
    public static SettingsPacket avatarRecord;
    private ExtraModule extraModule;
    private Main midlet;

    // Images
    public static javax.microedition.lcdui.Image iconImage;
    public static javax.microedition.lcdui.Image logoImage;

    public static String baseUrl;
    public static String lastUrl;

    // Cache
    public static Hashtable cache;
    private static Hashtable imageCache;
    private static Hashtable pendingImages;
    public static int stateCode;

    // ═══════════════════════════════════════════════════════════
    // ═══ RENDERING ═══
    // ═══════════════════════════════════════════════════════════

    // Graphics
    public static Graphics graphics;
    private boolean needsNotify;
    private int progressStep = 1;
    public static Font font;

    public static int itemWidth;
    public static int itemHeight;
    public static int avatarSize;
    public static int lineHeight = 12;

    public static int idleTicks;

    // ═══════════════════════════════════════════════════════════
    // ═══ WIDGETS & SUB-SCREENS ═══
    // ═══════════════════════════════════════════════════════════

    private ThumbnailGrid listModel;

    public TabController contactBook;
    public EntryList chatList;
    public ListMenu cleanupTask;
    public MessageList notifier;
    public ListMenu2 secondaryMenu;
    private SoundPlayer bgPlayer;
    public ThumbnailGrid gameHelper;
    public ProgressView progressBar;


    // ═══════════════════════════════════════════════════════════
    // ═══ BROWSER STATE ═══
    // ═══════════════════════════════════════════════════════════

    public int itemCount;
    public Hashtable entryMap;
    public Vector backStack;
    public Vector menuItems;
    public Vector cachedItems;
    public Vector listItems;
    public Vector favoriteIds;

    private Vector keywordsShort;
    private Vector keywordsLong;

    private static boolean active2;
    public static int currentMode;

    private static Vector knownNames;
    static {
        knownNames = new Vector();
    }

    public static boolean busy;
    public static boolean animating;
    private static int retryCount;
    public static int lastMode = -1;

    public static String lastMessage;
    public static String buildTimestamp;

    // ═══════════════════════════════════════════════════════════
    // ═══ CONTROL FLAGS ═══
    // ═══════════════════════════════════════════════════════════

    public boolean autoAway = false;
    public boolean active = true;
    private boolean errorShown;
    public boolean visible = true;
    public boolean blinkState;


    // ═══════════════════════════════════════════════════════════
    // ═══ NETWORK & AUDIO ═══
    // ═══════════════════════════════════════════════════════════

    public ServerConnection connection;

    private Vector audioTypes;
    public Hashtable tempCache = null;

    // ═══════════════════════════════════════════════════════════
    // ═══ DISPLAY & INPUT ═══
    // ═══════════════════════════════════════════════════════════

    public Display display;
    public int focusIndex = 1;
    public AnalyticsTracker controller = null;

    // ── Loading / init flags ──
    private boolean loading = true;

    private boolean pendingFlag;
    private boolean notifyFlag;

    // ── Input boxes ──
    private TextBox inputBox;
    private TextBox inputBox2;

    // ── Avatar images ──
    public static int bufferHeight = 0;
    public static int bufferWidth = 0;
    public static Image avatarImage;
    public static Hashtable entries;

    private Hashtable emoticonCache = null;

    // ── Timeout ──
    public static byte timeoutCounter;
    private Timer timer;

    public final void addImage(String name, javax.microedition.lcdui.Image thumb)
    {
        synchronized (entryMap)
        {
            entryMap.put(name, new Card(1, name, null, AppUtil.getLocalizedString(218), thumb, null, null, null));
            gameHelper.setThumbnail(AppUtil.getLocalizedString(218), thumb, name);
        }
    }

    public final boolean clearRecordStores()
    {
        synchronized (entryMap)
        {
            entryMap.clear();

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
        synchronized (entryMap)
        {
            if (!entryMap.containsKey(key))
            {
                if (emoticonCache == null)
                    emoticonCache = AppUtil.loadHashtable("allemo");

                // A table that fails to load or is empty makes every unknown key return null; a
                // null table is retried on the next call.
                if (emoticonCache != null && emoticonCache.size() > 0)
                {
                    Object value = emoticonCache.get(key);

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

                    Object target = emoticonCache.get(value);

                    if (target != null)
                    {
                        Card card = (Card)target;
                        registerCard(card, false);
                        return card;
                    }
                }

                return null;
            }

            // A String in entryMap is an alias produced by registerCard; one hop gives the title,
            // whose value is expected to be a Card.
            if (entryMap.get(key) instanceof String)
                key = entryMap.get(key).toString();

            return (Card)entryMap.get(key);
        }
    }

    private Card registerCard(Card card, boolean unused)
    {
        synchronized (entryMap)
        {
            // The card is stored under its title either way; only cards with a thumbnail or frames
            // are also added to the grid.
            if (card.thumbnail == null && card.frames == null)
            {
                entryMap.put(card.title, card);
            }
            else
            {
                entryMap.put(card.title, card);

                switch (card.kind)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        gameHelper.setThumbnail(card.description, card.thumbnail, card.title);
                        break;
                    case 3:
                        // Kind 3 uses the first of its frames as the grid thumbnail, so frames
                        // must be non-null and non-empty for that kind.
                        gameHelper.setThumbnail(card.description, card.frames[0], card.title);
                        break;
                    default:
                        break;
                }
            }

            int aliasesLength = 0;

            if (card.aliases != null)
                aliasesLength = card.aliases.length();

            // Each space-separated alias points to the card's title
            int end;

            // Walks space-separated aliases; end becomes the next space or the string end, and
            // start jumps past it. For aliases "a bb" the keys are "a" and "bb".
            for (int start = 0; start < aliasesLength; start = end + 1)
            {
                if ((end = card.aliases.indexOf(" ", start)) == -1)
                    end = card.aliases.length();

                // An alias equal to the card's own title is skipped so it does not overwrite the
                // Card stored under that title with a String.
                if (!card.aliases.substring(start, end).equals(card.title))
                    entryMap.put(card.aliases.substring(start, end), card.title);
            }

            return card;
        }
    }

    private String matchKeywords(String keyword, String name)
    {
        synchronized (keywordsShort)
        {
            synchronized (keywordsLong)
            {
                int k;
                String s = (String)null;

                if (name != null)
                    s = name;

                // Scans keyword left to right; at each position the short list is tried before the
                // long list, and the first entry that starts there wins.
                for (k = 0; k < keyword.length(); k++)
                {
                    boolean matchFound = false;
                    int kw;
                    
                    for (kw = 0; kw < keywordsShort.size(); kw++)
                    {
                        String detect = keywordsShort.elementAt(kw).toString();
                        
                        if (keyword.startsWith(detect, k))
                        {
                            if (s == null)
                                s = detect;
                            else
                            {
                                // Each match is appended once with a space separator; the check is
                                // a substring test, so a keyword already contained inside a longer
                                // one is not added again.
                                if (s.indexOf(detect) < 0)
                                    s = s.concat(new StringBuffer(" ").append(detect).toString());
                            }
                            
                            // Moves k to the last character of the match; the loop's k++ then
                            // resumes just after it. A 3-character match at k=2 continues at k=5.
                            k += detect.length() - 1;
                            matchFound = true;
                            break;
                        }
                    }

                    if (!matchFound)
                    {
                        for (kw = 0; kw < keywordsLong.size(); kw++)
                        {
                            String s2 = keywordsLong.elementAt(kw).toString();
                            
                            if (keyword.startsWith(s2, k))
                            {
                                if (s == null)
                                    s = s2;
                                else
                                {
                                    if (s.indexOf(s2) < 0)
                                        s = s.concat(new StringBuffer(" ").append(s2).toString());
                                }
                                
                                k += s2.length() - 1;
                                break;
                            }
                        }
                    }
                }

                return s;
            }
        }
    }

    public final void reloadFavorites()
    {
        listModel.clear();

        for (int j = 0; j < favoriteIds.size(); j++)
        {
            int k = (int)((Integer)favoriteIds.elementAt(j));
            listModel.addItem(new Bookmark(k));
        }
    }

    private void rebuildList()
    {
        int j;
        gameHelper.clear();

        for (j = 0; j < keywordsShort.size(); j++)
        {
            if (entryMap.containsKey(keywordsShort.elementAt(j).toString()))
            {
                Card cEntry = (Card)entryMap.get(keywordsShort.elementAt(j).toString());
                
                switch (cEntry.kind)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        
                        gameHelper.addItem(new Bookmark(cEntry.description, cEntry.title, cEntry.thumbnail));
                        break;
                    case 3:
                        gameHelper.addItem(new Bookmark(cEntry.description, cEntry.title, cEntry.frames[0]));
                        break;
                    default:
                }
            }
            else
            {
                gameHelper.addItem(new Bookmark(null, keywordsShort.elementAt(j).toString(), null));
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
        if (bgPlayer == null || bgPlayer.isIdle())
        {
            bgPlayer = new SoundPlayer(audioData);
            bgPlayer.start();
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

                // Side length is twice avatarSize plus one, capped at 20. For avatarSize 7 it is
                // 16; for avatarSize 12 it would be 26 and is clipped to 20.
                int bufferSize = (avatarSize + 1) << 1;
                bufferWidth = bufferSize;
                bufferHeight = bufferSize;

                if (bufferSize > 20)
                {
                    bufferWidth = 20;
                    bufferHeight = 20;
                }

                try
                {
                    avatarImage = javax.microedition.lcdui.Image.createImage("/default-avatar.png");

                    // The default avatar is rescaled only when its size differs from the buffer,
                    // so images already at that size keep their pixels.
                    if (avatarImage.getWidth() != bufferWidth || avatarImage.getHeight() != bufferHeight)
                        avatarImage = AppUtil.scaleImage(avatarImage, bufferWidth, bufferHeight);
                }
                catch (Exception ex)
                {
                }

                lastMessage = SettingsStore.readRecord(1);
                buildTimestamp = SettingsStore.readRecord(2);
                focusIndex = SettingsStore.getDefaultValue(11);
                active = SettingsStore.getDefaultValue(25) == 1;
                autoAway = (SettingsStore.getDefaultValue(18) == 1);
                chatList = new EntryList(this);
                chatList.start();
                chatList.enabled = SettingsStore.getDefaultValue(20) == 1;
                contactBook = new TabController(this, chatList);
                contactBook.start();
                System.gc();
                cleanupTask = new ListMenu(this);
                notifier = new MessageList(this);
                notifier.start();
                inputBox2 = new TextBox(AppUtil.getLocalizedString(343), "", 320, 0);
                inputBox = new TextBox("", "", 320, 0);
                resetCommands();
                ((Displayable)this).setCommandListener(this);
                ((Displayable)inputBox2).setCommandListener(this);
                ((Displayable)inputBox).setCommandListener(this);
                connection = new ServerConnection(this, midlet, chatList, contactBook);
                connection.start();

                // An empty config string 1 or a missing record "25" leads to mode 49 instead of
                // the main menu.
                if (SettingsStore.config.getString((short)1).length() <= 0 || SettingsStore.readFirstRecord("25") == null)
                {
                    errorShown = true;
                    secondaryMenu = new ListMenu2(AppUtil.getLocalizedString(193), 49, null, null);
                    currentMode = 49;
                    controller.track(1, 0);
                }
                else
                {
                    initMainMenu();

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

                tempCache = new Hashtable();
                System.gc();
                clearFirstPanel();
                // Cleared only after every widget and the connection exist, so later branches can
                // assume they are built.
                loading = false;
                addRepaintFlags(Integer.MAX_VALUE);
            }
            else if (pendingFlag)
            {
                // Runs one snapshot per pass for steps 1 to 8; the message shows the next step
                // times ten, from 20% up to 90%.
                if (progressStep <= 8)
                {
                    captureSnapshot(progressStep);
                    progressStep++;

                    synchronized (progressBar)
                    {
                        progressBar.setMessage(new StringBuffer(String.valueOf(AppUtil.getLocalizedString(238))).append(progressStep * 10)
                            .append("%").toString());
                    }
                }
                else
                {
                    pendingFlag = false;
                    // Setting 9 is written as 1 only once all eight steps have run.
                    SettingsStore.putSetting(9, 1);
                    clearFirstPanel();
                    buildHelpMenu();
                    addRepaintFlags(Integer.MAX_VALUE);
                }

                repaint();
            }
            else if (needsNotify)
            {
                // Cleared under the monitor that wakeUp() notifies on.
                synchronized (this)
                {
                    needsNotify = false;
                }
                
                addRepaintFlags(Integer.MAX_VALUE);
            }
            else if (notifyFlag)
            {
                // Cleared first so the reset runs once; entryMap is cleared and the grid rebuilt
                // before state is reloaded.
                notifyFlag = false;
                AppUtil.clearAllRecords();
                clearRecordStores();
                entryMap.clear();
                gameHelper = new ThumbnailGrid();
                rebuildList();
                reloadState();
            }
            else if (active2 && !animating)
            {
                // Toggles about every 750 ms while active2 is set and no animation runs.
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
            else if (!active2 && animating)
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
            else if (active2 && animating)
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
     * Sends one request per url until storeImage2 clears the mark; returns false while a request
     * is still pending.
     */
    public final synchronized boolean requestImage(String url)
    {
        if (pendingImages.get(url) == null)
        {
            int w = MainCanvas.bufferWidth;
            int h = MainCanvas.bufferHeight;
            ImageFetcher.sendLookupRange(url, w, h);
            // The empty string only marks the url as pending.
            pendingImages.put(url, "");
            return true;
        }
        
        return false;
    }

    public final synchronized void storeImage2(String url, byte[] imgData)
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

    private boolean handleCommand(int cmdIndex)
    {
        if (cmdIndex == 15)
        {
            currentMode = 15;
            clearDialogs();
            removeAllCommands();
            clearSecondPanel();
            clearFirstPanel();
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
                if (entries != null && !entries.isEmpty())
                {
                    Style cType = (Style)null;
                    Enumeration typeEnum = entries.elements();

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

    public static int idForCode(int cod)
    {
        switch (cod)
        {
            case 1:
                return 1;
            default:
                if (entries != null && !entries.isEmpty())
                {
                    Style cType = (Style)null;
                    Enumeration typeEnum = entries.elements();

                    while (typeEnum.hasMoreElements())
                    {
                        cType = (Style)typeEnum.nextElement();
                        if (cType.code == cod)
                            return cType.id;
                    }
                }

                return -1;
        }
    }

    public static String[] getNames()
    {
        String[] names = (String[])null;

        if (entries != null && !entries.isEmpty())
        {
            int nameIdx = 0;
            Enumeration typeEnum = entries.elements();
            // The array is sized from entries, and names come out in the table's enumeration
            // order, which is not fixed.
            names = new String[entries.size()];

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
        int[] ids = (int[])null;

        if (entries != null && !entries.isEmpty())
        {
            if (entries != null && !entries.isEmpty())
            {
                int idIdx = 0;
                Enumeration keysEnum = entries.keys();
                ids = new int[entries.size()];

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
        if (entries != null && !entries.isEmpty())
        {
            Enumeration typeEnum = entries.elements();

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

        if (entries != null && !entries.isEmpty())
        {
            Enumeration typeEnum = entries.elements();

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
        if (entries != null && !entries.isEmpty())
        {
            entries.remove(String.valueOf(typeId));
            entries.put(String.valueOf(newEntry.code), newEntry);
        }
    }

    public static SettingsPacket loadSlot(int slotIndex)
    {
        return readRecord(slotIndex);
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
                        existing.normalImage = javax.microedition.lcdui.Image.createImage(normalData, 0, normalData.length);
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
                        existing.pressedImage = javax.microedition.lcdui.Image.createImage(pressedData, 0, pressedData.length);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (focusData != null)
                {
                    try
                    {
                        existing.focusImage = javax.microedition.lcdui.Image.createImage(focusData, 0, focusData.length);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (disabledData != null)
                {
                    try
                    {
                        existing.disabledImage = javax.microedition.lcdui.Image.createImage(disabledData, 0, disabledData.length);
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
    private static SettingsPacket readRecord(int targetId)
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
    public static synchronized void saveRecord(SettingsPacket record)
    {
        synchronized (entries)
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
                    // readRecord opens and closes its own handle on the same store, so the handle
                    // opened just above stays open meanwhile.
                    SettingsPacket existing = readRecord(categoryId);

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
        if (entries != null && !entries.isEmpty())
        {
            // Keys are decimal strings of the id, matching how replaceEntry stores them.
            Style cType = (Style)entries.get(String.valueOf(typeId));
            return cType;
        }
        else
        {
            return null;
        }
    }

    public static int countById(int typeId)
    {
        int count2 = 0;

        if (entries != null && !entries.isEmpty())
        {
            Enumeration typeEnum = entries.elements();

            while (typeEnum.hasMoreElements())
            {
                Style cType = (Style)typeEnum.nextElement();
                
                if (cType.groupId == typeId)
                    count2++;
            }
        }

        return count2;
    }

    private synchronized boolean containsName(String name)
    {
        for (int nameIdx = 0; nameIdx < knownNames.size(); nameIdx++)
        {
            // Compared by reference, like findIdByName.
            if (knownNames.elementAt(nameIdx).toString() == name)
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
