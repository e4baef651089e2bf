package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import main.Main;

public final class MainCanvas extends Canvas implements Runnable, CommandListener
{
    public static String statusText;
    public static int cursorPos;
    public static String appVersion;
    public static int contentWidth;
    private static int contentHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int contentHeight2;
    public static boolean running = true;
    public static SettingsPacket currentPage;
    public static SettingsPacket avatarRecord;
    public static javax.microedition.lcdui.Image iconImage;
    public static javax.microedition.lcdui.Image logoImage;
    public static String baseUrl;
    public static String lastUrl;
    public static Hashtable cache;
    public static int frameCount;
    public static int frameCount2;
    public static Graphics graphics;
    public static int screenWidth2;
    public static int activeKey;
    public static int cacheLimit;
    public static int rowLimit = 25;
    public static int currentMode;
    public static String lastMessage;
    public TabController contactBook;
    public EntryList chatList;
    public ServerConnection connection;
    public MessageList notifier;
    public ListMenu cleanupTask;
    public Display display;
    public boolean autoAway = false;
    public boolean active = true;
    public boolean visible = true;
    public boolean blinkState;
    public ListMenu2 mainMenu;
    public ListMenu2 secondaryMenu;
    public int focusIndex2;
    public int itemCount;
    public Hashtable entryMap;
    public int pageCount = 1;
    public StoredEntry selectedContact;
    public Vector history;
    public Vector pendingItems;
    public boolean paused;
    public ThumbnailGrid gameHelper;
    private ThumbnailGrid listModel;
    public AnimatedOverlay progressBar;
    public AnimatedOverlay footerMenu;
    public Vector favoriteIds;
    private SnapshotCamera fileTransfer;
    private Main midlet;
    private Command cancelCommand;
    private Command activeCommand;
    private Command composeCommand;
    private TextBox inputBox2;
    public static int actionCode;
    private static String pendingInput = null;
    private boolean initialized = false;
    private Hashtable defaultMap = null;
    public AnalyticsTracker controller = null;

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

    private void showNotice(String text)
    {
        currentMode = 57;

        mainMenu = new ListMenu2(AppUtil.getLocalizedString(11),
                currentMode, text, chatList.getGroups());

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    public final void handleSelection(String item)
    {

        // An item of two characters or fewer is treated as having no choice list. Longer items are
        // expected to have the form "...[a,b,c]" and are split on commas between the brackets.
        if (item.length() <= 2)
        {
            showAlert(1, AppUtil.getLocalizedString(264));

            connection.sendAuth();
            String selected = null;
            for (int i = 0; i < mainMenu.getItemCount(); i++)
            {
                if ((mainMenu.getItemType(i) == 0)
                        && (mainMenu.mode == 62))
                {
                    ListRow itemText = (ListRow) mainMenu.items.elementAt(i);
                    selected = itemText.text;
                    break;
                }
            }
            pendingInput = selected;
            controller.track(6, 3);
        }
        else
        {

            controller.track(9, 3);
            currentMode = 62;
            // This takes the text after the first "[" up to, but not including, the last
            // character, so the item must end with "]".
            item = item.substring(item.indexOf("[") + 1, item.length() - 1);
            Vector choices = AppUtil.splitString(item, ",");

            mainMenu = new ListMenu2(
                    AppUtil.getLocalizedString(247), currentMode, null, choices);
        }

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void showSettingsMenu()
    {
        currentMode = 23;

        mainMenu = new ListMenu2(AppUtil.getLocalizedString(158),
                currentMode, null, null);

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void showSearch()
    {
        currentMode = 52;

        mainMenu = new ListMenu2(AppUtil.getLocalizedString(15),
                currentMode, null, chatList.getGroups());

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void showHome()
    {
        currentMode = 1;

        mainMenu = new ListMenu2(AppUtil.getLocalizedString(372),
                currentMode, null, chatList.getGroups());

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void addMenuItem(String displayName, byte avatarId)
    {
        StoredEntry item = new StoredEntry(displayName, 1, 1, 0);
        if (findEntryById(avatarId) != null)
        {

            item.setEntry(-1, displayName, avatarId, 0);

            contactBook.openContact(item, idForCode(avatarId), 1);
        }
        else
        {

            item.setEntry(57, displayName, 0, 0);
            contactBook.openContact(item, 1, 1);
        }

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    private void toggleFavorite()
    {
        int idx;
        if ((idx = contactBook.indexOfType(2)) != -1)
        {
            contactBook.setSelected(idx);
        }
        else
        {

            contactBook.addTab(2, null, null, true);

            connection.sendAck((byte) 1);
        }

        SettingsStore.putSetting(17, 1);
        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    public final void loadPage(String url, String title, boolean switchTab, boolean clearAndLoad, PageManager existingPage)
    {
        // The tab list is locked so that finding or creating a page tab and starting its load
        // happen as one step.
        synchronized (contactBook)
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
                    : contactBook.indexOfPage(existingPage);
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
                if (!contactBook.addTab(7, null, targetPage, switchTab))
                {
                    return;
                }

                contactBook.indexOfPage(targetPage);
            }
            else if (switchTab)
            {

                contactBook.setSelected(tabIndex);
            }

            targetPage.load(url, title, false, clearAndLoad);

        }

        clearDialogs();

        addRepaintFlags(Integer.MAX_VALUE);
    }

    public final void releaseStack()
    {
        if (contactBook != null)
        {
            contactBook.recalcScroll();
        }
    }

    public final void dialNumber(String number)
    {
        try
        {
            // The application only exits if the platform reports that it must close before placing
            // the call.
            if (!((MIDlet) midlet).platformRequest("tel:" + number))
            {
                return;
            }
            ((MIDlet) midlet).notifyDestroyed();
        }
        catch (Exception e)
        {
            showErrorDialog(AppUtil.getLocalizedString(315), actionCode,
                    AppUtil.getLocalizedString(120), currentMode, 21, -1);
        }
    }

    private void resetToStart()
    {
        actionCode = 7;

        clearDialogs();

        clearCommandSlots();

        inputBox2.setString("");

        display.setCurrent(inputBox2);

        activeCommand = cancelCommand;
    }

    public final void setRetryVisible(boolean enable, boolean persist)
    {
        inputBox2.removeCommand(composeCommand);
        if (enable)
        {
            inputBox2.addCommand(composeCommand);
        }
    }

    public static String buildUrl(String url) {
        if (url.startsWith("http")) {
            return url;
        } else {
            // Relative paths are resolved against config value 9, and the square size rowLimit (25
            // by default) is added, for example "?w=25&h=25&a=1&c=1".
            return SettingsStore.config.getConfigValue((short) 9)
                    + url + "?w=" + rowLimit + "&h=" + rowLimit + "&a=1&c=1";
        }
    }

    public static String buildImageUrl(String url, int width, int height) {
        if (url.startsWith("http")) {
            return url;
        } else {
            return SettingsStore.config.getConfigValue((short) 9) + url + "?w=" + width
                    + "&h=" + height + "&a=1&c=1";
        }
    }

    public final void reset()
    {
        AppUtil.clearImageCache();

        chatList.loadGradients();
        contactBook.loadGradients();
        cleanupTask.initGradients();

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
                    return javax.microedition.lcdui.Image.createImage(AppUtil.getCachedImage(129), 108, 12, 12, 12, 0);
                }

            }

            RecordStore img = null;
            try
            {
                byte[] data;
                // The store is opened with createIfNecessary false, so a missing store raises an
                // exception and the method returns null instead of creating an empty one.
                img = RecordStore.openRecordStore(cache.get(url).toString(), false);
                data = img.getRecord(1);
                if (data == null)
                {
                    return null;
                }
                javax.microedition.lcdui.Image result = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
                String timestamp = Long.toString((new Date()).getTime());
                // Record 2 is updated with the current time on every read, so eviction removes the
                // images that were least recently used, not the least recently stored.
                img.setRecord(2, timestamp.getBytes(), 0, timestamp.getBytes().length);
                return result;
            }
            catch (Exception e)
            {
            }
            finally
            {
                closeStore(img);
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

                    ByteArrayOutputStream bados = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bados);
                    dos.writeUTF(key);
                    dos.writeUTF(filename);
                    dos.flush();
                    dos.close();

                    byte[] bbb = bados.toByteArray();
                    int len = bados.size();

                    indexStore.addRecord(bbb, 0, len);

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

            storeImage2(rowKey, data);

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
            connection.sendLookup(link);
        }
        else
        {
            connection.sendQuery(displayName);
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

            // drop the older half of the cached images
            for (i = sortedKeys.size() / 2, time = 0; time < i; time++)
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

    private static long readTimestamp(String recordId) {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(recordId, false);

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
        chatList.resetList();

        footerMenu = new AnimatedOverlay(this, 5,
                AppUtil.getLocalizedString(83));
        footerMenu.start();


        // The config value is compared with the lowercased user name. A different user causes the
        // stored lists and stores "43" and "44" to be wiped, so the previous account's data isn't
        // shown.
        if (!user.toLowerCase().equals(SettingsStore.config.getConfigValue((short) 1)))
        {
            EntryList.deleteAllStores();
            try
            {
                RecordStore.deleteRecordStore("43");
                RecordStore.deleteRecordStore("44");
                contactBook.rebuildTabs();
            }
            catch (Exception e)
            {
            }
        }
        else if ((lastMessage != null)
                && ((!chatList.loadKeys()) || (!chatList.loadItems())))
        {
            EntryList.deleteAllStores();
            chatList.resetList();
        }

        gameHelper = new ThumbnailGrid();
        listModel = new ThumbnailGrid();
        favoriteIds = new Vector();

        initialized = true;

        contactBook.setSelected(0);

        connection.login(user, pass);

        addRepaintFlags(Integer.MAX_VALUE);
    }

    public final synchronized void shutdown(boolean reconnect)
    {
        // Nothing is done unless a reconnect flag has been set. The flag is cleared below, so a
        // second call does nothing.
        if (!ServerConnection.reconnecting)
        {
            return;
        }

        if (connection.closing)
        {
            ((MIDlet) midlet).notifyDestroyed();
        }


        clearFirstPanel();
        clearDialogs();

        contactBook.setSelected(contactBook.selected);

        paused = true;
        ServerConnection.reconnecting = false;

        // The old value is saved in itemCount before focusIndex2 is set to the sentinel 99.
        itemCount = focusIndex2;
        focusIndex2 = 99;

        connection.blockedNames.removeAllElements();
        connection.pinnedNames.removeAllElements();
        connection.restoreMode();

        connection.retryCount = 1;

        connection.lastPacket = null;

        chatList.stripSpecialEntries();

        // post a red notice line into every chat tab
        String noticeText = AppUtil.getLocalizedString(102);
        synchronized (contactBook.items)
        {
            int size = contactBook.items.size();
            for (int i = 0; i < size; i++)
            {
                TabEntry tab = (TabEntry) contactBook.items.elementAt(i);
                switch (tab.type)
                {
                    case 3:
                        // 16711680 is 0xFF0000, which is red in RGB.
                        tab.chatView.addLine(2, null, noticeText, null, (short) 6, -1, 16711680, null, false, "-1", 0);
                        break;
                    case 4:
                    case 5:
                        tab.chatView.addLine(2, null, noticeText, null, (short) 6, -1, 16711680, null, false, "-1", 0);
                        tab.chatView.inputEnabled = false;
                        break;
                    case 6:
                        tab.chatView.addLine(2, null, noticeText, null, (short) 6, -1, 16711680, null, false, "-1", 0);
                        break;
                    default:
                        break;
                }
            }
        }

        cleanupTask.active = true;

        // stop every page tab
        synchronized (contactBook.items)
        {
            int size = contactBook.items.size();
            for (int i = 0; i < size; i++)
            {
                TabEntry tab = (TabEntry) contactBook.items.elementAt(i);
                if (tab.type == 7)
                {
                    tab.page.cancelLoading();
                }
            }
        }

        if (reconnect)
        {
            footerMenu = new AnimatedOverlay(this, 5,
                    AppUtil.getLocalizedString(265));
            footerMenu.start();

            connection.idle = true;
            // A new timer closes the idle connection after pollTimeout milliseconds.
            connection.keepAliveTimer = new Timer();
            connection.keepAliveTimer.schedule(new IdleCloseTask(connection),
                    connection.pollTimeout);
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
                    && (screenWidth != ((Canvas) this).getWidth()))
            {
                screenWidth = w;
                screenHeight = h;
                contentHeight2 = screenHeight - headerHeight;


                frameCount = contentHeight2 - 4;
                frameCount2 = screenWidth - 4;


                notifier.width = screenWidth - 4;
                notifier.height = screenHeight - headerHeight - 4;

                PageManager.contentWidth = contentWidth - 4 - 4;
                PageManager.contentHeight = contentHeight - headerHeight - 4;


                if (notifier != null)
                {
                    notifier.setMargins(autoAway);
                }

                chatList.viewportHeight = contentHeight2 - 4;
                chatList.width = screenWidth - 4;

                if (mainMenu != null)
                {
                    mainMenu = null;
                }
                if (secondaryMenu != null)
                {
                    secondaryMenu = null;
                }


                if (cleanupTask != null)
                {
                    cleanupTask.reset();
                }


                if (contactBook != null)
                {
                    contactBook.recalcLayout();
                    int size = contactBook.items.size();
                    for (int i = 0; i < size; i++)
                    {
                        try
                        {
                            contactBook.modelAt(i).reset();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }


                if (progressBar != null)
                {
                    progressBar.reset();
                    footerMenu.reset();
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
            display.vibrate(500);
        }
        catch (Exception e)
        {
        }
    }

    public final void cacheImage(int entryType, String keyword, String info, String statusText, byte[] data)
    {
        synchronized (entryMap)
        {
            javax.microedition.lcdui.Image[] anim = null;
            javax.microedition.lcdui.Image image = null;


            if (info != null)
            {
                info = info.trim();
            }


            if (defaultMap == null)
            {
                defaultMap = AppUtil.loadEntries("allemo");
            }

            // skip keywords that are already present
            if ((defaultMap != null) && (defaultMap.get(keyword) == null))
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
                            anim = decodeImages(data);
                            if ((anim != null) && (anim.length > 0) && (anim[0] != null))
                            {
                                image = anim[0];
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        break;
                    case 4:
                        try
                        {
                            Object[] stuff = decodeImageAndStream(data);
                            image = (javax.microedition.lcdui.Image) stuff[0];
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                }
                Card entry = new Card(entryType,
                        keyword, info, statusText, image, anim, data, data);

                defaultMap.put(keyword, entry);


                storeEntry(entry, false);

            }
        }
    }

    public final boolean hasImages()
    {
        return AppUtil.saveEntries(defaultMap);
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
}
