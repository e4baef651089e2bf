package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.Main;

public final class MainCanvas extends Canvas implements Runnable, CommandListener  {
    public static String statusText;
    public static int statusCode;
    public static String platformName;
    public static int screenWidth;
    public static int screenHeight;
    public static int contentWidth;
    public static int contentHeight;
    public static boolean firstStart = true;
    public static SettingsPacket settingsPacket;
    public static SettingsPacket defaultPacket;
    public static Image backgroundImage;
    public static Image logoImage;
    public static int scrollX;
    public static int scrollY;
    public static SettingsPacket contactList;
    public static Graphics bufferGraphics;
    public static Font smallFont;
    public static Font plainFont;
    public static Font boldFont;
    public static Font largeFont;
    public static int lastKeyCode;
    public static int currentMode;
    public static String alignKey;
    public static int lineHeight;
    public static String lastSentId;
    public static String lastSentValue;
    public TabManager contactBook;
    public EntryList chatList;
    public ServerConnection connection;
    public RequestList cleanupTask;
    public boolean menuVisible;
    private int pendingTabId = -1;
    private String pendingId;
    public CommandBar leftCommands;
    public CommandBar rightCommands;
    public int selectedRow;
    public int firstVisibleRow;
    public int pageNumber = 1;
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
    public Vector menuStack;
    public PacketSender packetSender;
    private Worker worker;
    private Main midlet;
    private Vector browserStack;
    public static int returnMode;

    /**
     * Returns the top of the browser stack without removing it, or null when the stack is empty.
     * It locks on the vector so a push or pop on another thread cannot change the size between the
     * check and the read.
     */
    private SettingsPacket peekBrowserStack() {
        synchronized (browserStack) {
            if (browserStack.size() <= 0) {
                return null;
            }

            return (SettingsPacket) browserStack.elementAt(browserStack.size() - 1);
        }
    }

    /**
     * Wipes every record store of this suite, but only when the "Server" store exists and holds at
     * least one record. If "Server" is missing, opening it with create=false throws and nothing is
     * deleted.
     */
    private static void clearRecordStores2() {

        RecordStore rs = null;
        try {


            rs = RecordStore.openRecordStore("Server", false);

            // The store is closed before the stores are listed and deleted, because an open store
            // cannot be deleted.
            if (rs.getNumRecords() > 0) {
                closeStore(rs);
                String[] sStores = RecordStore.listRecordStores();
                for (int i = 0; i < sStores.length; i++) {

                    // Each delete has its own try so that one failure does not stop the remaining
                    // stores from being deleted.
                    try {
                        RecordStore.deleteRecordStore(sStores[i]);
                    } catch (Exception e) {
                    }
                }
                // This return still runs the finally block below.
                return;
            }
        } catch (Exception rms) {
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
                ByteArrayInputStream is = new ByteArrayInputStream(rs.getRecord(1));
                properties.readFrom(is);
            } catch (Exception e) {
            } finally {
                closeStore(rs);
            }
        } else {
            try {
                RecordStore.deleteRecordStore("45");
            } catch (Exception ef) {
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
     * the active one in contactList and config key 6. Returns false and changes nothing in memory
     * when serializing or writing fails.
     */
    public static boolean saveLanguageSettings(SettingsPacket properties) {
        RecordStore rs = null;
        boolean ret = true;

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
            ret = false;
        } finally {
            closeStore(rs);
        }

        if (ret == true) {
            contactList = properties;

            SettingsStore.config.putValue(new PropertyValue(
                    (short) 6, 
                    properties.getString((short) 1)));
            SettingsStore.saveConfig();
        }

        return ret;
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
            Class _c = new Object().getClass();
            is = _c.getResourceAsStream("/" + fname);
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
            } catch (Exception ef) {
            }
        } else {
            try {
                rs = RecordStore.openRecordStore("33", false);
                settings = new SettingsPacket();
                ByteArrayInputStream is = new ByteArrayInputStream(rs.getRecord(1));
                settings.readFrom(is);
            } catch (Exception e) {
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
    public final void sendIdPair(int id, long value) {
        lastSentId = String.valueOf(id);
        lastSentValue = String.valueOf(value);
        SettingsPacket packet = new SettingsPacket((short) 420);
        packet.putValue(new PropertyValue((short) 1, id));
        packet.putValue(new PropertyValue((short) 2, value));
        packetSender.send(packet);
    }

    /**
     * Returns the packet stored in record 1 of store "51", or null when the store is missing or
     * has no records. The store is not closed here.
     */
    private static SettingsPacket loadCachedState() {
        SettingsPacket resp = null;
        RecordStore rs = null;
        try {

            rs = RecordStore.openRecordStore("51",
                    false);

            if (rs.getNumRecords() > 0) {
                resp = new SettingsPacket();
                resp.readFrom(new ByteArrayInputStream(rs.getRecord(1)));
            }
        } catch (Exception rms) {
        }
        return resp;
    }

    /**
     * Deletes the stores first and resets the list second, so that the shutdown that follows
     * starts from a cleared state.
     */
    public final void reloadState() {
        EntryList.deleteAllStores();
        chatList.resetList();
        shutdown(true);
    }

    /**
     * Handles "mig33:cmd(args)" links and loads any other URL as a page resolved against alignKey.
     * The args are everything between the first "(" and the last character, so the link must end
     * with ")". For example, "mig33:focusTab(2)" gives cmd "focusTab" and args "2". A mig33 link
     * with no "(" makes substring throw. Commands that are not recognized do nothing after the
     * dialogs are cleared.
     */
    private void dispatchMig33Url(String url, PageManager destPage) {
        clearDialogs();
        if (url.startsWith("mig33:")) {
            url = url.substring("mig33:".length());

            // cmd is the text before the first "(", so the args themselves may contain "(".
            String cmd = url.substring(0, url.indexOf("("));
            String args = url.substring(
                    url.indexOf("(") + 1,
                    url.length() - 1);

            if (cmd.equals("checkIn")) {
                checkin(args);
            } else if (cmd.equals("reorderHomeTab")) {
                if (contactBook.reorderTabs(Integer.parseInt(args)) == true) {
                    addRepaintFlags(Integer.MAX_VALUE);
                }
            } else if (cmd.equals("auth")) {
                clearFirstPanel();
                currentMode = 41;
                addRepaintFlags(Integer.MAX_VALUE);
            } else if (cmd.equals("sendScrapbookPhoto")) {
                // The photo goes to the tab recorded in pendingTabId and pendingId. If no such tab
                // exists, nothing is shown or sent, and the pending target is kept.
                String media_url = args;
                int findTab = -1;
                // The lock on contactBook keeps the looked-up index valid while entries and tabs
                // are changed below.
                synchronized (contactBook) {
                    findTab = contactBook.indexOfTypeNamed(
                            pendingTabId, 
                            pendingId);

                    if (findTab != -1) {
                        // Show the photo message in the chat before sending it
                        MenuGroup m = contactBook.modelAt(findTab);
                        m.addEntry(0,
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
                        if (m.getEntryId() != -1) {
                            connection.sendTransfer((short) m.kind,
                                    m.getDisplayText(),
                                    m.getEntryId(),
                                    media_url,
                                    null,
                                    (short) 5,
                                    -1);

                        } else if (m.title != null) {
                            connection.sendTransferData((short) m.kind,
                                    m.title,
                                    media_url,
                                    m.state,
                                    null,
                                    (short) 5, -1);
                        } else if (m.getEntryId() == -1 && m.title == null) {
                            connection.sendTransfer((short) m.kind,
                                    m.getDisplayText(),
                                    m.getEntryId(),
                                    media_url,
                                    null,
                                    (short) 5,
                                    -1);

                        }

                        // A tab of type 7 that is selected is removed once the photo has been
                        // sent.
                        if (contactBook.typeAt(contactBook.selected) == 7) {
                            contactBook.removeItem(contactBook.selected);
                        }

                        // The tab is looked up again because removing a tab can shift the indices.
                        findTab = contactBook.indexOfTypeNamed(pendingTabId, pendingId);

                        if (findTab != -1) {
                            contactBook.setSelected(findTab);
                        }

                        // The pending target is cleared so a repeated link cannot send to the same
                        // tab twice.
                        this.pendingId = null;
                        this.pendingTabId = -1;
                    }
                }
            } else if (cmd.equals("uploadPhotoToScrapbook")) {
                menuStack.addElement(buildModeMenu(26));
                addRepaintFlags(Integer.MAX_VALUE);
            } else if (cmd.equals("invokeNativeBrowser")) {
                launchNativeBrowser(args);
            } else if (cmd.startsWith("setDisplayPicture")) {
                menuStack.addElement(buildModeMenu(55));
                addRepaintFlags(Integer.MAX_VALUE);
            } else if (cmd.equals("inviteToMig33")) {
                showSettingsMenu();
            } else if (cmd.equals("inviteFriend")) {
                showNotice(args);
            } else if (cmd.equals("privateChat")) {
                addMenuItem(args, (byte) 1);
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
                openLinkUrl(parts[0], false);
            } else if (cmd.equals("joinChatroom")) {
                openLinkUrl(args, false);
            } else if (cmd.equals("closeTab")) {
                // The selected tab is removed before the fallback is looked up. Kinds 0, 1 and 2
                // select the first tab of type 1, 2 or 8. Any other kind, or a missing tab, leaves
                // the selection as removeItem left it.
                int tabKind = Integer.parseInt(args);
                int tabIndex = -1;
                contactBook.removeItem(contactBook.selected);
                switch (tabKind) {
                    case 0:
                        tabIndex = contactBook.indexOfType(1);
                        break;
                    case 1:
                        tabIndex = contactBook.indexOfType(2);
                        break;
                    case 2:
                        tabIndex = contactBook.indexOfType(8);
                        break;
                }

                if (tabIndex != -1) {
                    contactBook.setSelected(tabIndex);
                }
                addRepaintFlags(Integer.MAX_VALUE);
            } else if (cmd.equals("focusTab")) {
                // Kind 3 selects the home tab. When no tab of the requested kind exists, kind 1
                // toggles the favorite instead, and kind 2 creates a type 8 tab.
                int tabKind = Integer.parseInt(args);
                int tabIndex = -1;

                switch (tabKind) {
                    case 0:
                        tabIndex = contactBook.indexOfType(1);
                        break;
                    case 1:
                        tabIndex = contactBook.indexOfType(2);
                        break;
                    case 2:
                        tabIndex = contactBook.indexOfType(8);
                        break;
                    case 3:
                        tabIndex = contactBook.indexOfHome();
                        break;
                }

                if (tabIndex != -1) {
                    contactBook.setSelected(tabIndex);
                    addRepaintFlags(Integer.MAX_VALUE);
                } else {
                    switch (tabKind) {
                        case 1:
                            toggleFavorite();
                            break;
                        case 2:
                            // This lookup repeats the one above, so when it is reached a new type
                            // 8 tab is usually added.
                            int findTab = contactBook.indexOfType(8);
                            if (findTab != -1) {
                                contactBook.setSelected(findTab);
                            } else {
                                contactBook.addTab(8, null, null, true);
                                if (cleanupTask.active) {
                                    if (ServerConnection.reconnecting == true) {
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
                contactBook.removeCurrent();
            } else if (cmd.equals("newBrowser")) {
                loadPage(args, null, true, true, null);
            } else if (cmd.equals("imMenu")) {
                menuStack.addElement(buildImMenu());
                addRepaintFlags(Integer.MAX_VALUE);
            }
        } else {
            // URLs that are not mig33 links open in a new page that targets destPage.
            loadPage(AppUtil.resolveUrl(url, alignKey), null, true, true, destPage);
        }

    }

    public final void clearAllLists() {
        pendingItems.removeAllElements();
        backStack.removeAllElements();
        menuItems.removeAllElements();
        cachedItems.removeAllElements();
        contacts.removeAllElements();
        cachedImages.removeAllElements();
        listItems.removeAllElements();
        history.removeAllElements();
        friendRequests.removeAllElements();
        notifications.removeAllElements();
        chatRooms.removeAllElements();
    }

    /**
     * Shows a "please wait" style message unless noPopup is set, then sends the link as an accept
     * request.
     */
    public final void openLinkUrl(final String link, boolean noPopup) {
        if (noPopup == false) {
            showMessage(AppUtil.getLocalizedString(170));
        }
        connection.sendAcceptRequest(link, false);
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
            showAlert(AppUtil.getLocalizedString(317) + e.getMessage(), returnMode,
                    AppUtil.getLocalizedString(120), currentMode, 2, -1);
        }
    }

    private void showStatusUpdate() {
        showInputBox(AppUtil.getLocalizedString(323), 
                AppUtil.getLocalizedString(162), 
                320, 0,
                54);
    }

    /**
     * Acts on the selected list entry by type. Types 1 and 3 first check whether a reconnect is in
     * progress while the list is active; if so, they only resend the menu items. Type 2 opens the
     * label as a link, and type 4 opens the entry URL.
     */
    private void handleListItemAction() {
        FriendRecord entry = null;
        entry = cleanupTask.getItem(cleanupTask.getSelected());
        switch (entry.type) {
            case 1:
                if (cleanupTask.active == true) {
                    if (ServerConnection.reconnecting == true) {
                        sendMenuItems();
                        clearDialogs();
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                }

                // The selected item is read again here, so toggling affects the same entry that
                // was read above.
                FriendRecord et = cleanupTask.getItem(cleanupTask.getSelected());
                cleanupTask.updateRecord(!et.enabled, et);
                sendSelectedItems();

                // A pending entry is answered once. A hidden type 3 record is kept or created for
                // its id with the localized label, and friend state 1 is sent.
                if (entry.pending == true) {
                    entry.pending = false;
                    FriendRecord rq = cleanupTask.findById(entry.id);
                    if (rq == null) {
                        rq = new FriendRecord(AppUtil.getLocalizedString(238), 3, entry.id,
                                44, null, null);
                        rq.visible = false;
                        cleanupTask.addRecord(rq, false);
                    } else {
                        rq.visible = false;
                        rq.label = AppUtil.getLocalizedString(238);
                    }

                    connection.sendFriendState(entry.id, (byte) 1);
                }

                this.addRepaintFlags(2);
                break;
            case 2:
                openLinkUrl(entry.label, false);
                break;
            case 3:
                if (cleanupTask.active == true) {
                    if (ServerConnection.reconnecting == true) {
                        sendMenuItems();
                        clearDialogs();
                        addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                }

                // An entry with a URL opens it. Otherwise the entry is hidden, relabeled, and
                // friend state 0 is sent for its id.
                if (entry.url != null) {
                    loadPage(entry.url, null, true, true, null);
                } else {
                    synchronized (cleanupTask) {
                        FriendRecord fr = cleanupTask.findById((int) entry.id);
                        if (fr.locked == true) {
                            cleanupTask.getItem(fr.id);
                        }
                        entry.visible = false;
                        entry.label = AppUtil.getLocalizedString(238);
                        connection.sendFriendState(entry.id, (byte) 0);
                        this.addRepaintFlags(2);
                    }
                }
                break;
            case 4:
                loadPage(entry.url, null, true, true, null);
                break;
        }
    }

    /**
     * Saves the ids of the enabled folders as a space-separated list with a trailing space. For
     * example, enabled ids 4 and 9 give "4 9 ". When none are enabled, the empty string is saved.
     * Both branches append in the same way.
     */
    public final void sendSelectedItems() {
        String res = "";
        Vector _s = cleanupTask.collectFolders();
        for (int i = 0; i < _s.size(); i++) {
            FriendRecord _j = (FriendRecord) _s.elementAt(i);
            if (_j.enabled == true) {
                if (res.length() > 0) {
                    res += (_j.id + " ");
                } else {
                    res = _j.id + " ";
                }
            }
        }

        AppUtil.saveToStore(res);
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
     * empty IMSI yields "".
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
                retVal=(getImsi().equals("")== true)? "":getImsi().substring(0,3);
            }
        } catch (Exception e){ }

        if (retVal==null) return "";

        return retVal;
    }

    /**
     * Uses the same fallback rule. The IMSI fallback takes characters 3 and 4, so a non-empty IMSI
     * shorter than 5 characters throws, and the exception is swallowed. In that case the last
     * property value is kept.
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
                retVal=(getImsi().equals("")== true)? "":getImsi().substring(3,5);
            }
        } catch (Exception e){ }

        if (retVal==null) return "";

        return retVal;
    }

}
