package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas
extends Canvas
implements Runnable, CommandListener {
    private static Vector knownNames = new Vector();
    public static int actionCode;
    private static String loadingText;
    public static byte menuMode = 1;
    public static String deviceModel;
    public static int deviceClass;
    public static String appVersion;
    public static int currentMode;
    public static Graphics graphics;
    public static Hashtable cache;
    public static boolean running = true;
    public static Hashtable entries;
    public static SettingsPacket avatarRecord;
    public static String lastError;
    public static String fallbackUrl;
    public static String lastUrl;
    public static int screenWidth;
    public static int contentHeight2;
    public static String baseUrl;
    public static int frameCount;
    public static Image iconImage;
    public static Image logoImage;
    public static int cursorPos;
    public static String statusText;
    public Display display;
    public boolean active = true;
    public Vector errorItems;
    public AnimatedOverlay progressBar;
    public AnimatedOverlay footerMenu;
    public ListMenu cleanupTask;
    public ListMenu2 secondaryMenu;
    public Vector backStack;
    public int focusIndex2;
    public ServerConnection connection;
    public int stage;
    public TabController contactBook;
    private Vector keywordsShort;
    private Vector keywordsLong;
    private TextBox inputBox;
    private boolean inputEnabled;
    public static boolean busy;

    public final void setTokens(String shortStr, String longStr) {
        Vector vector = this.keywordsShort;
        synchronized (vector) {
            this.keywordsShort.removeAllElements();
            if (shortStr != null) {
                this.keywordsShort = AppUtil.splitString(shortStr.trim(),  " ");
            }
        }
        vector = this.keywordsLong;
        synchronized (vector) {
            this.keywordsLong.removeAllElements();
            if (longStr != null) {
                this.keywordsLong = AppUtil.splitString(longStr.trim(), " ");
            }
        }
        this.rebuildList();
    }

    public static int indexOfToken(short cmd, String str) {
        if (str == null || str.length() == 0) {
            return -1;
        }
        String token = String.valueOf(cmd) + " ";
        return str.indexOf(token);
    }

    public AnalyticsTracker controller = null;

    // One record store per snapshot resolution ("17".."24") holds its support flag.
    private static void saveSetting(int keyId, int flag) {
        RecordStore store = null;
        try {
            switch (keyId) {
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
            String value = String.valueOf(flag);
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

    private static int loadSetting(int type) {
        int result = 0;
        RecordStore store = null;
        try {
            Object data = null;
            switch (type) {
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
                String value = String.valueOf(0);
                byte[] data2 = value.getBytes();
                store.addRecord(data2, 0, data2.length);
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

    private static boolean captureSnapshot(int mode) {
        Player player = null;
        try {
            try {
                player = Manager.createPlayer("capture://image");
            }
            catch (Exception e) {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            VideoControl vc = (VideoControl)((Controllable)player).getControl("VideoControl");
            if (vc != null) {
                vc.initDisplayMode(0, null);
                if (MainCanvas.deviceClass == 1) {
                    if (MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {
                        vc.setDisplaySize(116, 108);
                    } else {
                        vc.setDisplaySize(120, 160);
                    }
                }
                player.start();
                String enc = null;
                switch (mode) {
                    case 1: {
                        enc = "&width=120&height=160";
                        break;
                    }
                    case 2: {
                        enc = "&width=240&height=320";
                        break;
                    }
                    case 3: {
                        enc = "&width=288&height=352";
                        break;
                    }
                    case 4: {
                        enc = "&width=480&height=640";
                        break;
                    }
                    case 5: {
                        enc = "&width=160&height=120";
                        break;
                    }
                    case 6: {
                        enc = "&width=320&height=240";
                        break;
                    }
                    case 7: {
                        enc = "&width=352&height=288";
                        break;
                    }
                    case 8: {
                        enc = "&width=640&height=480";
                    }
                }
                // A successful test snapshot marks the resolution as supported.
                try {
                    if (enc != null) {
                        vc.getSnapshot("encoding=jpeg" + enc);
                        MainCanvas.saveSetting(mode, 1);
                    }
                }
                catch (Exception e) {
                    MainCanvas.saveSetting(mode, 0);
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
                byte[] k = key.getBytes();
                byte[] v = value.getBytes();
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, k, 0, k.length);
                    store.setRecord(2, v, 0, v.length);
                } else {
                    store.addRecord(k, 0, k.length);
                    store.addRecord(v, 0, v.length);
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
        String data2 = "CT:" + MainCanvas.cursorPos + ":" + data;
        try {
            store = RecordStore.openRecordStore("41", true);
            byte[] input = data2.getBytes();
            // Keeps at most three entries by dropping one before adding.
            if (store.getNumRecords() >= 3) {
                enumer = store.enumerateRecords(null, null, false);
                store.deleteRecord(enumer.nextRecordId());
            }
            store.addRecord(input, 0, input.length);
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

    public final void addMenuItem(String text, int code, String ok, int mode, int type, int ts) {
        MainCanvas.actionCode = code;
        MainCanvas.currentMode = mode;
        DialogBox item = new DialogBox(type, ok);
        item.choice = -1;
        item.setText(text);
        this.errorItems.addElement(item);
    }

    public final void addMenuItemWithIcon(String text, int code, String ok, int mode, int type, int choice, Image icon) {
        MainCanvas.actionCode = code;
        MainCanvas.currentMode = mode;
        DialogBox item = new DialogBox(type, ok, icon);
        item.choice = choice;
        item.setText(text);
        this.errorItems.addElement(item);
    }

    private synchronized void showAlert(int mode, String text) {
        this.progressBar = new AnimatedOverlay(this, mode, text);
        this.display.setCurrent(this);
        if (mode == 4) {
            this.addRepaintFlags(16);
        } else {
            this.addRepaintFlags(Integer.MAX_VALUE);
        }
        this.progressBar.start();
    }

    private synchronized void showMessage(String msg) {
        this.progressBar = new AnimatedOverlay(this, 3, msg);
        this.progressBar.start();
        this.addRepaintFlags(Integer.MAX_VALUE);
    }

    public final synchronized void showPrompt(String text) {
        this.footerMenu = new AnimatedOverlay(this, 5, text);
        this.footerMenu.start();
    }

    public final void tick() {
    }

    public final synchronized void navigateBack(int flags) {
        if (flags == 0 && SettingsStore.getDefaultValue(10) == 2 && MainCanvas.cursorPos == 1) {
            this.addMenuItem(AppUtil.getLocalizedString(354), 20, AppUtil.getLocalizedString(152), MainCanvas.currentMode, 1, -1);
            return;
        }
        if (flags <= 1 && !running) {
            this.controller.track(7, 4);
            MainCanvas.currentMode = 41;
            this.inputEnabled = false;
            MainCanvas self = this;
            return;
        }
        if (flags <= 2 && (MainCanvas.lastError != null || MainCanvas.fallbackUrl != null)) {
            this.controller.track(-1, -1);
            if (menuMode == 1) {
                this.addMenuItem(lastError, 14, AppUtil.getLocalizedString(21), currentMode, 1, -1);
                busy = false;
            } else {
                MainCanvas.actionCode = 14;
                this.loadPage(MainCanvas.fallbackUrl, null, false, true, null);
            }
            return;
        }
        if (flags <= 3) {
            this.controller.track(-1, -1);
            this.clearDialogs();
            this.stage = 1;
            this.syncRegistry();
            return;
        }
    }

    public final synchronized boolean hasItem(int idx) {
        int itemId;
        Vector items = SettingsStore.getPackets();
        int itemActive = 0;
        if (items != null && items.size() > 0) {
            int totalItems = items.size();
            for (int idx2 = 0; idx2 < totalItems; ++idx2) {
                itemId = ((SettingsPacket)items.elementAt(idx2)).getInt((short)1);
                itemActive = ((SettingsPacket)items.elementAt(idx2)).getInt((short)2);
                if (itemId != idx) continue;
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
        Vector currentEntries = SettingsStore.getPackets();
        boolean dirty = false;
        int idx = 0;
        int id = 0;
        int count = 0;
        if (currentEntries != null && currentEntries.size() > 0) {
            int count2 = currentEntries.size();
            for (int idx2 = 0; idx2 < count2; ++idx2) {
                id = ((SettingsPacket)currentEntries.elementAt(idx2)).getInt((short)1);
                int state = ((SettingsPacket)currentEntries.elementAt(idx2)).getInt((short)2).intValue();
                if (state != 1) continue;
                Style entry = MainCanvas.findEntryById(id);
                boolean syncRequired = entry != null && (entry.alignment == 2 || entry.alignment == 1);
                if (!syncRequired) continue;
                dirty = true;
                this.connection.sendAction((short)206, id, 1, false);
            }
        } else {
            Enumeration list = MainCanvas.entries.elements();
            while (list.hasMoreElements()) {
                Style entry = (Style)list.nextElement();
                if (entry.alignment != 2 || SettingsStore.getCounter(entry.padding) != 1) continue;
                this.connection.sendAction((short)206, entry.padding, 1, false);
                dirty = true;
            }
        }
        if (dirty) {
            this.stage = 4;
        }
    }

    public final void setViewport(int scrollOffset, int viewHeight) {
        this.contactBook.updateContactStatus(scrollOffset, viewHeight);
    }

    private void trimTrailingNull() {
        if (this.inputBox.getConstraints() == 3 && this.inputBox.getString().length() > 0 && this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == '\u0000') {
            this.inputBox.setString(this.inputBox.getString().substring(0, this.inputBox.getString().length() - 1));
        }
    }

    public final synchronized void clearPending() {
        MainCanvas.loadingText = null;
    }

    public final synchronized void clearMessages() {
        knownNames.removeAllElements();
    }

    public final synchronized void sendMessage(String msg, int count) {
        if (MainCanvas.loadingText == null && ServerConnection.reconnecting) {
            MainCanvas.loadingText = msg;
            this.connection.sendNotice(msg, count);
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
        Vector items = this.cleanupTask.collectPending();
        if (items != null) {
            for (int idx = 0; idx < items.size(); ++idx) {
                this.connection.sendRemoveItem(((FriendRecord)items.elementAt(idx)).id, (byte)1);
            }
            return;
        }
    }

}
