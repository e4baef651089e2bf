package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu-building part of the main canvas. Each builder creates a fresh ListMenu3 and calls reset()
 * on it before returning it.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {

        public static String statusText;
        public static int keyState;
        public static int canvasWidth;
        public static int canvasHeight;
        public static int lineHeight;
        public static Widget headerWidget;
        public static Widget footerWidget;
        public static Image bufferImage;
        public static Graphics bufferGraphics;
        public static int frameCount;
        public static String titleText;
        public static String promptText;
        public static String inputText;
        public static int scrollX;
        public static int scrollY;
        public static boolean paused;
        public static boolean repaintPending;
        public static String lastError;
        public static String lastNotice;
        public static boolean initialized;
        public TabController contactBook;
        public EntryList chatList;
        public int viewMode = 1;
        public ServerConnection connection;
        public Controller controller;
        public int focusIndex2;
        public int pageCount = 1;
        public Vector listItems;
        public Vector optionsMenuItems;
        public Vector memberMenuItems;
        public Vector notifications;
        public Vector friendRequests;
        public static int actionCode;
        public static Hashtable entries;

        /**
         * Builds the settings menu. Entries that use "state" take 1 while
         * ServerConnection.reconnecting is set and 2 otherwise. The other entries always take 1.
         * Extra items from listItems are merged in last.
         */
        private ListMenu3 buildSettingsMenu() {
                ListMenu3 menu = new ListMenu3(54, AppUtil.getLocalizedString(288));
                byte state;
                if (ServerConnection.reconnecting) {
                        state = 1;
                } else {
                        state = 2;
                }

                menu.addEntry(-1, AppUtil.getLocalizedString(59), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(405), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(235), state, null, -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(183), (byte) 1, null, -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(151), (byte) 1, null, -1, true, null);
                // The value text follows SettingsStore.getDefaultValue(2): string 223 when it is
                // 1, otherwise string 221.
                menu.addEntry(-1, AppUtil.getLocalizedString(302), (byte) 1, SettingsStore.getDefaultValue(2) == 1?AppUtil.getLocalizedString(223):AppUtil.getLocalizedString(221), -1, false, null);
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
                (result = insertExtraItems(menu, this.listItems)).reset();
                return result;
        }

        /**
         * Quick menu with four entries. All of them share the reconnecting-dependent state: 1
         * while reconnecting, 2 otherwise.
         */
        private static ListMenu3 buildQuickMenu() {
                byte state;
                if (ServerConnection.reconnecting) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu = new ListMenu3(62, null);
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
        public final ListMenu3 buildEntryMenu() {
                String firstLabel = AppUtil.getLocalizedString(296);
                boolean counterSet = false;
                byte entryId = 0;
                boolean lastEnabled = false;
                if (entries != null && !entries.isEmpty()) {
                        Style style;
                        byte alignment;
                        // Alignment 1 or 2 enables the last item. Alignment 2 also switches the
                        // first label to string 297.
                        if ((alignment = (style = findEntryById(this.pageCount)).alignment) == 1 || alignment == 2) {
                                lastEnabled = true;
                                if (alignment == 2) {
                                        firstLabel = AppUtil.getLocalizedString(297);
                                }
                        }

                        // A counter value of exactly 1 shows string 223 in the third entry. Any
                        // other value shows string 221.
                        if (SettingsStore.getCounter(style.padding) == 1) {
                                counterSet = true;
                        }

                        // The first entry carries the style's padding as its id, so the handler
                        // can tell which entry was chosen.
                        entryId = style.padding;
                }

                ListMenu3 menu;
                (menu = new ListMenu3(24, findEntryById(this.pageCount).name)).addEntry(-1, firstLabel, (byte) 1, null, entryId, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(108), (byte) 1, null, -1, false, null, true);
                menu.addEntry(-1, AppUtil.getLocalizedString(27), (byte) 1, counterSet?AppUtil.getLocalizedString(223):AppUtil.getLocalizedString(221), -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(255), lastEnabled?(byte) 1:(byte) 2, null, -1, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Lists the stored chat entries in chatList order, each under its own id.
         */
        private ListMenu3 buildEntryListMenu(String title, boolean refresh) {
                ListMenu3 menu = new ListMenu3(8, title);
                // When actionCode is 33, one extra leading entry is placed before the stored
                // entries.
                if (actionCode == 33) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(218), (byte) 1, null, -1, false, null);
                }

                Vector storedEntries = this.chatList.getEntries();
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
         * Sort menu. The ids 1, 4, 3 and 99 are compared with focusIndex2, and only the match gets
         * the "*" marker. A value outside these four leaves nothing marked.
         */
        private ListMenu3 buildSortMenu() {
                ListMenu3 menu;
                (menu = new ListMenu3(9, AppUtil.getLocalizedString(234))).addEntry(8, AppUtil.getLocalizedString(224), (byte) 1, this.focusIndex2 == 1?"*":null, 1, false, null);
                menu.addEntry(9, AppUtil.getLocalizedString(28), (byte) 1, this.focusIndex2 == 4?"*":null, 4, false, null);
                menu.addEntry(10, AppUtil.getLocalizedString(35), (byte) 1, this.focusIndex2 == 3?"*":null, 3, false, null);
                menu.addEntry(11, AppUtil.getLocalizedString(26), (byte) 1, this.focusIndex2 == 99?"*":null, 99, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Lists only the styles with alignment 0. "entries" must be non-null here. Order follows
         * Hashtable enumeration, so it is not fixed.
         */
        private static ListMenu3 buildInactiveEntriesMenu(boolean refresh, String title) {
                ListMenu3 menu = new ListMenu3(27, title);
                Enumeration elements = entries.elements();

                while (elements.hasMoreElements()) {
                        Style style;
                        if ((style = (Style) elements.nextElement()).alignment == 0) {
                                menu.addEntry(-1, style.name, (byte) 1, null, style.padding, false, null);
                        }
                }

                menu.reset();
                return menu;
        }

        /**
         * Returns a titled but empty menu, without calling reset(), when "entries" is null or
         * empty.
         */
        private ListMenu3 buildEntriesMenu() {
                ListMenu3 menu = new ListMenu3(27, AppUtil.getLocalizedString(188));
                if (entries != null && !entries.isEmpty()) {
                        boolean hasPending = false;
                        boolean noInactive = true;
                        Enumeration elements = entries.elements();

                        while (elements.hasMoreElements()) {
                                Style style;
                                // Alignment 0 only sets a flag. Alignments 1 and 2 become entries.
                                // Alignment 2 also marks that a pending entry exists. Other values
                                // are ignored.
                                switch ((style = (Style) elements.nextElement()).alignment) {
                                        case 0:
                                                noInactive = false;
                                                break;
                                        case 1:
                                                menu.addEntry(-1, style.name, (byte) 1, null, style.padding, true, null);
                                                break;
                                        case 2:
                                                hasPending = true;
                                                menu.addEntry(-1, style.name, (byte) 1, null, style.padding, true, null);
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
                                        // only when at least one alignment-0 style exists.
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
         * default entry. The "*" marks the index stored in SettingsStore.getDefaultValue(8).
         */
        private static ListMenu3 buildResolutionMenu() {
                int selected = SettingsStore.getDefaultValue(8);
                ListMenu3 menu;
                (menu = new ListMenu3(36, AppUtil.getLocalizedString(50))).addEntry(-1, AppUtil.getLocalizedString(49), (byte) 1, selected == 0?"*":null, 0, false, null);
                // A size whose loadSetting value is 0 is shown with state 2. Any other value gives
                // state 1.
                menu.addEntry(-1, "120x160", loadSetting(1) == 0?(byte) 2:1, selected == 1?"*":null, 1, false, null);
                menu.addEntry(-1, "240x320", loadSetting(2) == 0?(byte) 2:1, selected == 2?"*":null, 2, false, null);
                menu.addEntry(-1, "288x352", loadSetting(3) == 0?(byte) 2:1, selected == 3?"*":null, 3, false, null);
                menu.addEntry(-1, "480x640", loadSetting(4) == 0?(byte) 2:1, selected == 4?"*":null, 4, false, null);
                menu.addEntry(-1, "160x120", loadSetting(5) == 0?(byte) 2:1, selected == 5?"*":null, 5, false, null);
                menu.addEntry(-1, "320x240", loadSetting(6) == 0?(byte) 2:1, selected == 6?"*":null, 6, false, null);
                menu.addEntry(-1, "352x288", loadSetting(7) == 0?(byte) 2:1, selected == 7?"*":null, 7, false, null);
                menu.addEntry(-1, "640x480", loadSetting(8) == 0?(byte) 2:1, selected == 8?"*":null, 8, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Both capture entries carry id 0, so the handler has to tell them apart by position.
         */
        private static ListMenu3 buildCaptureMenu() {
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
         * Context menu for the selected contact. message.state 3, then 2, then any other value,
         * select three different layouts and three different sources of extra items.
         */
        private ListMenu3 buildContactMenu() {
                ChatMessage message = this.contactBook.modelAt(this.contactBook.selected);
                Vector extras = null;
                ListMenu3 menu;
                (menu = new ListMenu3(29, AppUtil.getLocalizedString(191))).addEntry(-1, AppUtil.getLocalizedString(342), (byte) 1, null, -1, false, null, true);
                // The entry with string 403 appears only when message.type is positive.
                if (message.type > 0) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(403), (byte) 1, null, -1, true, null);
                }

                if (message.state == 3) {
                        menu.setTitle(message.title);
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
                        menu.addEntry(-1, AppUtil.getLocalizedString(267), (byte) 1, null, -1, false, null, true);
                        // With state 3, the extras come from friendRequests.
                        extras = this.friendRequests;
                } else if (message.state == 2) {
                        menu.setTitle(AppUtil.getLocalizedString(135));
                        if (message.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(330), (byte) 1, null, 102, true, "*");
                        }

                        if (message.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(16), (byte) 1, null, message.kind, true, null);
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
                                                if (message.kind == Integer.parseInt(activeNames.elementAt(index).toString())) {
                                                        menu.addEntry(-1, AppUtil.getLocalizedString(16), (byte) 1, null, message.kind, true, null);
                                                        menu.addEntry(-1, AppUtil.getLocalizedString(237), (byte) 1, null, 101, true, null);
                                                        menu.addEntry(-1, AppUtil.getLocalizedString(418), (byte) 1, null, 103, true, null);
                                                }
                                        }
                                }
                        }

                        menu.addEntry(-1, AppUtil.getLocalizedString(292), (byte) 1, null, -1, true, null);
                        if (message.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(45), (byte) 1, null, 106, true, null, true);
                                menu.addEntry(-1, AppUtil.getLocalizedString(313), (byte) 1, null, 1000, true, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(133), (byte) 1, null, 100, true, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(32), (byte) 1, null, 105, true, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(259), (byte) 1, null, -1, false, null);
                        }

                        // With state 2, the extras come from notifications.
                        extras = this.notifications;
                } else {
                        menu.setTitle(AppUtil.getLocalizedString(237));
                        if (message.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(418), (byte) 1, null, 103, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(329), (byte) 1, null, -1, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(185), (byte) 1, null, -1, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(133), (byte) 1, null, -1, false, null);
                        }

                        if (message.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(16), (byte) 1, null, message.kind, true, null);
                        } else {
                                Vector activeNames;
                                if ((activeNames = getActiveNames()).size() > 0) {
                                        for (int index = 0; index < activeNames.size(); ++index) {
                                                if (message.kind == Integer.parseInt(activeNames.elementAt(index).toString())) {
                                                        menu.addEntry(-1, AppUtil.getLocalizedString(16), (byte) 1, null, message.kind, true, null);
                                                }
                                        }
                                }
                        }

                        if (message.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(292), (byte) 1, null, -1, true, null);
                        } else {
                                menu.addEntry(-1, AppUtil.getLocalizedString(292), (byte) 1, null, -1, true, null, true);
                        }

                        if (message.kind == 1) {
                                menu.addEntry(-1, AppUtil.getLocalizedString(45), (byte) 1, null, 106, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(404), (byte) 1, null, 108, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(313), (byte) 1, null, 1000, false, null);
                                menu.addEntry(-1, AppUtil.getLocalizedString(32), (byte) 1, null, -1, false, null, true);
                                // In the other branch the extras are set only when kind is 1.
                                // Otherwise they stay null and nothing is merged.
                                extras = this.memberMenuItems;
                        }
                }

                menu.addEntry(-1, AppUtil.getLocalizedString(9), (byte) 1, null, -1, true, "#");
                if (message.state == 3) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(270), (byte) 1, null, -1, false, null);
                }

                menu.addEntry(-1, AppUtil.getLocalizedString(194), (byte) 1, null, -1, false, null, true);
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
                                MenuAddon addon = (MenuAddon) extras.elementAt(index);
                                if (menu.items.size() == 0) {
                                        menu.insertEntry(-1, 0, addon.text, (byte) 1, null, addon.subtitle, false, null, false);
                                } else if (addon.index > menu.items.size() - 1) {
                                        menu.insertEntry(-1, menu.items.size(), addon.text, (byte) 1, null, addon.subtitle, false, null, false);
                                } else {
                                        menu.insertEntry(-1, addon.index, addon.text, (byte) 1, null, addon.subtitle, false, null, false);
                                }
                        }

                        return menu;
                }

                return menu;
        }

        /**
         * The entry with string 63 needs a non-null url and a type other than 99. After it come
         * the styles with alignment 2 for which the entry has an attribute and a code other than
         * 99, each keyed by its padding as a string.
         */
        private static ListMenu3 buildEntryActionsMenu(StoredEntry entry) {
                ListMenu3 menu = new ListMenu3(25, AppUtil.getLocalizedString(237));
                if (entry.url != null && entry.type != 99) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(63), (byte) 1, null, 1, false, null);
                }

                Enumeration elements = entries.elements();

                while (elements.hasMoreElements()) {
                        Style style;
                        if ((style = (Style) elements.nextElement()).alignment == 2 && entry.getAttribute(String.valueOf(style.padding)) != null && entry.getCode(String.valueOf(style.padding)) != 99) {
                                // These entries use the style's spacing as their id, not its
                                // padding.
                                menu.addEntry(-1, style.name, (byte) 1, null, style.spacing, false, null);
                        }
                }

                menu.reset();
                return menu;
        }

        /**
         * Generic options menu. The entry with string 73 is included only on request, and
         * optionsMenuItems are merged in at the end.
         */
        private ListMenu3 buildOptionsMenu(boolean withFirstEntry) {
                ListMenu3 menu = new ListMenu3(46, AppUtil.getLocalizedString(191));
                if (withFirstEntry) {
                        menu.addEntry(-1, AppUtil.getLocalizedString(73), (byte) 1, null, -1, false, null, true);
                }

                menu.addEntry(-1, AppUtil.getLocalizedString(373), (byte) 1, null, -1, true, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(76), (byte) 1, null, -1, false, null);
                ListMenu3 result;
                (result = insertExtraItems(menu, this.optionsMenuItems)).reset();
                return result;
        }

        private ListMenu3 buildTabMenu() {
                return this.contactBook.createMenu();
        }

        /**
         * Account menu. All four entries share the reconnecting-dependent state.
         */
        private static ListMenu3 buildAccountMenu() {
                byte state;
                if (ServerConnection.reconnecting) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu = new ListMenu3(29, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(402), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(66), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(400), state, null, -1, false, null, false);
                menu.addEntry(-1, AppUtil.getLocalizedString(401), state, null, -1, false, null);
                menu.reset();
                return menu;
        }

        /**
         * Main menu. The two non-null last arguments ("1" and "7") are attached only to the first
         * and third entries.
         */
        private static ListMenu3 buildMainMenu() {
                byte state;
                if (ServerConnection.reconnecting) {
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
         * Two-entry menu titled with string 44. Both entries follow the reconnecting state.
         */
        private static ListMenu3 buildConfirmMenu() {
                byte state;
                if (ServerConnection.reconnecting) {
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
         * Chat options menu. The base entries follow the reconnecting state.
         */
        private static ListMenu3 buildChatOptionsMenu() {
                byte state;
                if (ServerConnection.reconnecting) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu;
                (menu = new ListMenu3(62, AppUtil.getLocalizedString(12))).addEntry(-1, AppUtil.getLocalizedString(40), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(39), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(15), state, null, -1, false, null);
                if (entries != null) {
                        // The extra entry is shown once any pending entry exists
                        Enumeration elements = entries.elements();
                        while (elements.hasMoreElements()) {
                                if (((Style) elements.nextElement()).alignment == 2) {
                                        menu.addEntry(-1, AppUtil.getLocalizedString(372), state, null, -1, false, null);
                                        // The break stops after the first alignment-2 style, so
                                        // the entry is added at most once.
                                        break;
                                }
                        }
                }

                menu.reset();
                return menu;
        }

        /**
         * The label of the second entry follows chatList.enabled: string 359 when it is set, 360
         * otherwise.
         */
        private ListMenu3 buildChatToggleMenu() {
                byte state;
                if (ServerConnection.reconnecting) {
                        state = 1;
                } else {
                        state = 2;
                }

                ListMenu3 menu = new ListMenu3(62, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(12), state, null, -1, true, null);
                menu.addEntry(-1, this.chatList.enabled?AppUtil.getLocalizedString(359):AppUtil.getLocalizedString(360), state, null, -1, false, null);
                menu.addEntry(-1, AppUtil.getLocalizedString(324), state, null, -1, false, null);
                menu.reset();
                return menu;
        }

        /**
         * fillMenu adds the entries, and reset() follows so the filled list starts from its reset
         * state.
         */
        private ListMenu3 buildFilterMenu() {
                ListMenu3 menu = new ListMenu3(62, AppUtil.getLocalizedString(373));
                this.fillMenu(menu, false);
                menu.reset();
                return menu;
        }
}
