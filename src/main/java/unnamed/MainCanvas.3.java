package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

// Main canvas: paints the current screen with its dialogs and overlays, and sets the soft-key commands.
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static String statusText;
    public static int contentWidth;
    public static String appVersion;
    public static int contentHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static boolean running = true;
    public static SettingsPacket avatarRecord;
    public static SettingsPacket currentPage;
    public static Image iconImage;
    public static Image logoImage;
    public static String infoText;
    public static String infoTitle;
    public static Hashtable propertyTable;
    public static Graphics graphics;
    public static int currentMode;
    private static Vector knownNames = new Vector();
    // Repaint request: 0 = nothing, Integer.MAX_VALUE = full repaint, otherwise bit flags of the areas to redraw
    private static int pendingRedraw;
    public TabController contactBook;
    public EntryList chatList;
    public ServerConnection connection;
    public MessageList notifier;
    public ListMenu cleanupTask;
    public Display display;
    public boolean visible = false;
    public boolean blinkState = true;
    public boolean autoAway;
    public ListMenu2 mainMenu;
    public ListMenu2 secondaryMenu;
    public int cursorPos;
    public ThumbnailGrid gameHelper;
    private ThumbnailGrid listModel;
    public AnimatedOverlay progressBar;
    public AnimatedOverlay footerMenu;
    public Vector menuStack;
    public Vector errorItems;
    public Vector messageQueue;
    private FrameTimer frameTimer;
    private ItemHelper itemHelper;
    private Command backCommand;
    private Command addItemCommand;
    private Command cancelCommand2;
    private Command exitCommand2;
    private Command confirmCommand;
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
    private Command extraCommand;
    private Command acceptCommand2;
    private Command declineCommand;
    private Command closeCommand2;
    private Command[] boundCommands;
    private Vector browserStack;
    private boolean needsNotify;
    private TextBox inputBox;
    private TextBox inputBox2;
    public static int actionCode;
    public static Hashtable entries;
    public static Image portraitImage = null;
    public static String lastPayload = null;
    private static String pendingInput = null;
    public static String portraitName = null;
    private Hashtable defaultMap = null;

    private static ListMenu3 fillMenu(ListMenu3 menu, boolean featured) {
        // Entries are state 1 while reconnecting and state 2 otherwise. The entry added only for
        // featured menus is always state 1.
        byte state = (ServerConnection.reconnecting) ? (byte)1 : (byte)2;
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
        if (entries != null && !entries.isEmpty()) {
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
    private DialogBox getTopOverlay() {
        synchronized (errorItems) {
            if (errorItems.isEmpty()) {
                return null;
            }
            return (DialogBox) errorItems.lastElement();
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

    public final void popOverlay() {
        synchronized (errorItems) {
            if (!errorItems.isEmpty()) {
                errorItems.removeElementAt(errorItems.size() - 1);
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
            if (item.name.equals(name)) {
                item.value = value;
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        try {
            int bounds = 0;
            boolean clipAll = true;

            TabEntry entry = null;
            if (contactBook != null) {
                entry = contactBook.entryAt(contactBook.selected);
            }

            if (pendingRedraw == 0) { return; }

            // stop the chat list scrolling unless only the chat area is repainted
            if ((pendingRedraw == Integer.MAX_VALUE || (pendingRedraw & 0x40) <= 0) && currentMode != 10
                    && chatList != null && chatList.size() > 0) {
                chatList.stopScroll();
                chatList.refreshFromAnchor();
            }

            // show queued notifications when no dialog or overlay is open
            if ((!messageQueue.isEmpty() || !browserStack.isEmpty())
                    && progressBar == null && footerMenu == null && errorItems.isEmpty()
                    && menuStack.isEmpty() && display.getCurrent() != inputBox
                    && display.getCurrent() != inputBox2
                    && (currentMode == 10 || currentMode == 6 || currentMode == 50)) {
                if (!messageQueue.isEmpty()) {
                    // The first queued message is only read here, not removed. It will show again
                    // on later repaints until it is dequeued.
                    Message msg = (Message)messageQueue.firstElement();
                    if (msg.kind == 2) {
                        if (msg.status == 1) {
                            if (msg.requestType == 0) {
                                showNotice(msg.source, 43, msg.text == null ? AppUtil.getLocalizedString(152) : msg.text, currentMode, 7, -1);
                            } else if (msg.requestType == 1) {
                                showNotice(msg.source, 43, msg.text == null ? AppUtil.getLocalizedString(337) : msg.text, currentMode, 7, -1);
                            }
                        }
                    } else if (msg.kind == 1) {
                        if (msg.mediaType == 1) {
                            showNotice(msg.mediaSource, 51, msg.mediaText == null ? AppUtil.getLocalizedString(241) : msg.mediaText, currentMode, 9, -1);
                        } else if (msg.mediaType == 2) {
                            showNotice(msg.mediaSource, 51, msg.mediaText == null ? AppUtil.getLocalizedString(241) : msg.mediaText, currentMode, 8, -1);
                        }
                    }
                    // A full repaint is requested so that the new notice is drawn on the next
                    // frame.
                    addRepaintFlags(Integer.MAX_VALUE);
                } else if (!browserStack.isEmpty()) {
                    // Locked so that the browser stack cannot change between the emptiness test
                    // and the peek.
                    synchronized (browserStack) {
                        showNotice(peekBrowserStack().getString((short) 4), actionCode, AppUtil.getLocalizedString(124), currentMode, 5, -1);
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
                    || footerMenu != null) {
                // This is a partial repaint while an overlay, dialog or progress bar is open and
                // none of their bits are set. Redrawing the base screen here would paint over the
                // open layer, so the method only halts chat scrolling and leaves pendingRedraw
                // unchanged.
                if (pendingRedraw != Integer.MAX_VALUE && (!errorItems.isEmpty() || !menuStack.isEmpty() || progressBar != null)
                        && (pendingRedraw & 4) == 0 && (pendingRedraw & 0x10) == 0 && (pendingRedraw & 8) == 0) {
                    if (chatList != null && chatList.size() > 0) {
                        chatList.stopScroll();
                        chatList.refreshFromAnchor();
                    }
                    return;
                }
                if (currentMode != 10 && currentMode != 6 && currentMode != 50 && currentMode != 55
                        && currentMode != 48) {
                    if (currentMode == 45) {
                        if (frameTimer.state > 0) {
                            frameTimer.paintPreview(g);
                            bounds = screenHeight;
                        }
                    } else if (currentMode == 47) {
                        itemHelper.paint(g);
                        bounds = screenHeight;
                    } else if (currentMode != 7 && currentMode != 59 && currentMode != 61) {
                        if (mainMenu != null && mainMenu.mode == currentMode) {
                            if (mainMenu == null && currentMode == 60) {
                                removeAllCommands();
                                mainMenu = new ListMenu2(AppUtil.getLocalizedString(386), currentMode, null, null, portraitImage, lastPayload, portraitName);
                            }
                        } else {
                            switch (currentMode) {
                                case 13: case 54:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(86), currentMode, null, null);
                                    break;
                                case 60:
                                    removeAllCommands();
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(386), currentMode, null, null, portraitImage, lastPayload, portraitName);
                                    break;
                                case 62:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(248), currentMode, null, null);
                                    break;
                                case 43:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(340), currentMode, null, null);
                                    break;
                                case 23:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(158), currentMode, null, null);
                                    break;
                                case 40:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(262), currentMode, null, null);
                                    break;
                                case 49:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(341), currentMode, null, null);
                                    break;
                                case 1:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(372), currentMode, null, chatList.getGroups());
                                    break;
                                case 52:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(15), currentMode, null, chatList.getGroups());
                                    break;
                                case 14:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(126), currentMode, null, null);
                                    break;
                                case 41:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(8), currentMode, null, null);
                                    break;
                                case 15:
                                    initMainMenu();
                                    break;
                                case 30:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(248), currentMode, pendingInput, null, portraitImage, lastPayload, portraitName);
                                    break;
                                case 9:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(87), currentMode, null, null);
                                    break;
                                case 57:
                                    mainMenu = new ListMenu2(AppUtil.getLocalizedString(11), currentMode, null, chatList.getGroups());
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (secondaryMenu == null || secondaryMenu.mode != currentMode) {
                            if (currentMode == 49) {
                                secondaryMenu = new ListMenu2(AppUtil.getLocalizedString(193), currentMode, null, null);
                            }
                        }

                        switch (currentMode) {
                            case 49: case 36:
                                secondaryMenu.paint(g);
                                break;
                            case 60:
                                if (mainMenu != null) mainMenu.paint(g);
                                break;
                            default:
                                if (mainMenu != null) mainMenu.paint(g);
                                break;
                        }

                        bounds = screenHeight;
                    } else {
                        if (currentMode == 61) {
                            ThumbnailGrid grid = null;
                            grid.drawGrid(g, null, defaultMap.size());
                        } else if (currentMode == 7) {
                            String selected = gameHelper.drawGrid(g, knownNames, defaultMap.size());
                            if (selected != null) {
                                if (findEntry(selected) == null) {
                                    StringBuffer buf = new StringBuffer();
                                    boolean complete = false;
                                    // Selected names are collected up to a limit, and each name is
                                    // kept only once. The limit is the visible count when fewer
                                    // than 5 are visible and the list has room for one more;
                                    // otherwise it is 5. For example, with 3 visible and none
                                    // known, the limit is 3, and the third pick sends "a b c".
                                    if (knownNames.size() < 5 && !containsName(selected)) {
                                        int max = (gameHelper.getVisibleCount() < 5 && 5 > knownNames.size() + 1)
                                                  ? gameHelper.getVisibleCount() : 5;
                                        knownNames.addElement(selected);
                                        if (knownNames.size() == max) {
                                            complete = true;
                                            for (int i = 0; i < knownNames.size(); i++) {
                                                buf.append(knownNames.elementAt(i).toString());
                                                buf.append(" ");
                                            }
                                        }
                                    }
                                    if (complete) {
                                        sendMessage(buf.toString().trim(), 0);
                                    }
                                }
                                // This runs under the canvas monitor so that a thread waiting on
                                // this object sees pendingRedraw = 2 and needsNotify together once
                                // notifyAll wakes it. The return skips the clip reset and the
                                // command selection below.
                                synchronized (this) {
                                    try {
                                        pendingRedraw = 2;
                                        needsNotify = true;
                                        notifyAll();
                                        setCommands(continueCommand, backCommand);
                                        activeCommand = continueCommand;
                                        return;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (currentMode == 59) {
                            ThumbnailGrid grid = this.listModel;
                            grid.drawGrid(g, null, defaultMap.size());
                        }
                        bounds = screenHeight;
                        clipAll = pendingRedraw == Integer.MAX_VALUE;
                    }
                } else {
                    // main chat view
                    if ((pendingRedraw & 1) > 0) {
                        contactBook.paintList(g);
                        // A repaint limited to the contact list (value 1) ends here.
                        if (pendingRedraw == 1) { pendingRedraw = 0; return; }

                        // Once the contact book is idle, its pending redraw request is dropped
                        // instead of blanking the content area below.
                        if (contactBook.idle && contactBook.needsRedraw) {
                            contactBook.needsRedraw = false;
                        }

                        // While the contact book still needs a redraw, the content area is cleared
                        // to the background and no soft keys are shown. The return leaves
                        // pendingRedraw set so that a later repaint paints it again.
                        if (contactBook.needsRedraw) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            AppUtil.drawPanel(g, 0, headerHeight, 2, screenWidth, screenHeight - headerHeight, false, false);
                            AppUtil.tileImage(g, 0, headerHeight, screenWidth, screenHeight - headerHeight);
                            removeAllCommands();
                            return;
                        }
                    }

                    if ((pendingRedraw & 2) > 0 || (pendingRedraw & 0x40) > 0 || (pendingRedraw & 0x80) > 0) {
                        int type = contactBook.typeAt(contactBook.selected);
                        if (type == 1) {
                            // The chat list is redrawn fully unless this repaint is only for the
                            // chat area (0x40), in which case the incremental path is used.
                            if (pendingRedraw == Integer.MAX_VALUE || (pendingRedraw & 0x40) == 0) {
                                bounds = chatList.paintList(g, false);
                            } else {
                                bounds = chatList.paintList(g, true);
                            }
                            clipAll = pendingRedraw == Integer.MAX_VALUE;
                        } else if (type == 2) {
                            notifier.paint(g);
                            bounds = screenHeight;
                            clipAll = pendingRedraw == Integer.MAX_VALUE;
                        } else if (type == 8) {
                            // The request is sent only when the list is empty and no request with
                            // code 713 is already pending, so repeated repaints do not queue
                            // duplicates.
                            if (cleanupTask.getCount() == 0 && !connection.hasPending((short) 713)) {
                                connection.sendNoop();
                            }
                            cleanupTask.paint(g);
                            bounds = screenHeight;
                        } else if (type == 7 || type == 9) {
                            ConversationView view = entry.owner;
                            if (view.background != null) {
                                view.background.draw(g);
                            }
                            g.setClip(0, 0, screenWidth, screenHeight);
                            contactBook.paintList(g);
                            // A repaint of exactly 128 keeps the current clip and commands;
                            // anything else goes on to reset them.
                            if (pendingRedraw == 128) {
                                clipAll = false;
                            } else {
                                clipAll = true;
                            }
                            bounds = screenHeight;
                        } else {
                            contactBook.modelAt(contactBook.selected).paint(g);
                            bounds = screenHeight;
                            clipAll = pendingRedraw == Integer.MAX_VALUE;
                        }
                    }
                }
            }

            int xOff = 3;
            // Dialogs start below the footer menu when one is shown, leaving 2 px of spacing.
            int yOff = (footerMenu != null) ? footerMenu.height + 2 : 2;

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
            } else if (!errorItems.isEmpty()) {
                synchronized (errorItems) {
                    if (pendingRedraw == Integer.MAX_VALUE) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        AppUtil.tileImage(g, 0, 0, screenWidth, screenHeight);
                    }
                    ((DialogBox)errorItems.lastElement()).paint(g, 0);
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

            if (footerMenu != null) {
                synchronized (footerMenu) {
                    // The flag tells the footer whether it fits in the height left below the
                    // header after the painted content, including the 2 px margin.
                    footerMenu.paint(g, footerMenu.height < screenHeight - headerHeight - 2 - bounds);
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
            DialogBox overlay = getTopOverlay();

            if (progressBar != null) {
                if (progressBar.mode != 4) {
                    setCommands(cancelCommand2, null);
                    activeCommand = cancelCommand2;
                }
            } else if (overlay != null) {
                switch (overlay.style) {
                    case 1:
                        setCommands(confirmCommand, null);
                        activeCommand = confirmCommand;
                        break;
                    case 2:
                        setCommands(cancelCommand2, null);
                        activeCommand = cancelCommand2;
                        break;
                    case 3:
                        setCommands(confirmCommand, cancelCommand2);
                        activeCommand = confirmCommand;
                        break;
                    case 5:
                        setCommands(actionCommand, browseCommand);
                        activeCommand = actionCommand;
                        break;
                    case 6:
                        setCommands(confirmCommand, closeCommand);
                        activeCommand = confirmCommand;
                        break;
                    case 7:
                        setCommands(skipCommand, null);
                        activeCommand = skipCommand;
                        break;
                    case 8:
                        setCommands(backupCommand, closeCommand);
                        activeCommand = backupCommand;
                        break;
                    case 9:
                        setCommands(actionCommand, browseCommand);
                        activeCommand = actionCommand;
                        break;
                    case 10:
                        setCommands(backCommand, null);
                        activeCommand = skipCommand;
                        break;
                    default:
                        setCommands(exitCommand2, cancelCommand2);
                        activeCommand = exitCommand2;
                }
            } else if (dialog != null) {
                setCommands(exitCommand2, cancelCommand2);
                activeCommand = exitCommand2;
            } else {
                switch (currentMode) {
                    case 1: case 9: case 13: case 14: case 15: case 23: case 30: case 40:
                    case 41: case 43: case 52: case 54: case 57: case 60: case 62:
                        // A focused item of type 5 or 10 gets a confirm key. The second key
                        // depends on the mode, and mode 41 gets none.
                        if (mainMenu.getItemType(mainMenu.getFocusIndex()) == 5 || mainMenu.getItemType(mainMenu.getFocusIndex()) == 10) {
                            if (currentMode == 54) {
                                setCommands(confirmCommand, exitCommand);
                            } else if (currentMode == 15) {
                                setCommands(confirmCommand, exitCommand);
                            } else if (currentMode == 41) {
                                setCommands(confirmCommand, null);
                            } else if (currentMode == 60) {
                                setCommands(confirmCommand, closeCommand2);
                            } else {
                                setCommands(confirmCommand, cancelCommand2);
                            }
                            activeCommand = confirmCommand;
                        } else if (currentMode == 9 && mainMenu.getItemText(mainMenu.getFocusIndex()).compareTo(AppUtil.getLocalizedString(197)) == 0) {
                            setCommands(cancelCommand2, null);
                        } else if ((currentMode == 57 || currentMode == 52 || currentMode == 30 || currentMode == 1)
                                && mainMenu.getItemType(mainMenu.getFocusIndex()) == 12) {
                            setCommands(exitCommand2, cancelCommand2);
                            activeCommand = exitCommand2;
                        } else {
                            if (currentMode == 15) {
                                setCommands(helpCommand, exitCommand);
                            } else if (currentMode == 41) {
                                setCommands(helpCommand, null);
                            } else if (currentMode == 60) {
                                setCommands(helpCommand, closeCommand2);
                            } else {
                                setCommands(helpCommand, cancelCommand2);
                            }
                            activeCommand = helpCommand;
                        }
                        break;
                    case 6:
                        int curType = contactBook.typeAt(contactBook.selected);
                        switch (curType) {
                            case 4: case 5:
                                // Both keys are offered only while reconnecting. Otherwise only
                                // addItemCommand is shown.
                                if (ServerConnection.reconnecting) {
                                    // Without a cached background, type 4 gets only the back key
                                    // and type 5 adds the decline key.
                                    if (!contactBook.modelAt(contactBook.selected).cachedBackground) {
                                        if (contactBook.typeAt(contactBook.selected) == 4) {
                                            setCommands(null, backCommand);
                                            activeCommand = backCommand;
                                        } else {
                                            setCommands(declineCommand, backCommand);
                                            activeCommand = declineCommand;
                                        }
                                    } else {
                                        setCommands(addItemCommand, acceptCommand2);
                                        activeCommand = acceptCommand2;
                                    }
                                } else {
                                    setCommands(addItemCommand, null);
                                    activeCommand = addItemCommand;
                                }
                                break;
                            default:
                                if (ServerConnection.reconnecting) {
                                    setCommands(addItemCommand, acceptCommand2);
                                    activeCommand = acceptCommand2;
                                } else {
                                    setCommands(addItemCommand, null);
                                    activeCommand = addItemCommand;
                                }
                        }
                        break;
                    case 7: case 61:
                        setCommands(continueCommand, backCommand);
                        activeCommand = continueCommand;
                        break;
                    case 10:
                        setCommands(addItemCommand, null);
                        activeCommand = addItemCommand;
                        break;
                    case 36:
                        setCommands(backCommand, null);
                        break;
                    case 45:
                        // Confirm is offered only when the frame timer is in state 2.
                        if (frameTimer.state == 2) {
                            setCommands(confirmCommand, backCommand);
                            activeCommand = confirmCommand;
                        } else {
                            setCommands(backCommand, null);
                        }
                        break;
                    case 47:
                        // Mode 0 confirms or goes back. Other modes confirm only once an image
                        // exists, and can only cancel before that.
                        if (itemHelper.mode == 0) {
                            setCommands(confirmCommand, backCommand);
                            activeCommand = confirmCommand;
                        } else if (itemHelper.image != null) {
                            setCommands(confirmCommand, cancelCommand2);
                            activeCommand = confirmCommand;
                        } else {
                            setCommands(cancelCommand2, null);
                            activeCommand = cancelCommand2;
                        }
                        break;
                    case 48:
                        // A busy conversation gets the dialog keys. Otherwise the extra key
                        // appears only when its history holds more than one entry.
                        if (entry.owner.busy) {
                            setCommands(exitCommand2, cancelCommand2);
                            activeCommand = exitCommand2;
                        } else {
                            if (entry.owner.history.size() > 1) {
                                setCommands(addItemCommand, extraCommand);
                            } else {
                                setCommands(addItemCommand, null);
                            }
                            activeCommand = addItemCommand;
                        }
                        break;
                    case 49:
                        setCommands(confirmCommand, exitCommand);
                        activeCommand = confirmCommand;
                        break;
                    case 50:
                        setCommands(addItemCommand, null);
                        activeCommand = addItemCommand;
                        break;
                    case 55:
                        if (ServerConnection.reconnecting) {
                            setCommands(addItemCommand, acceptCommand);
                        } else {
                            setCommands(addItemCommand, null);
                        }
                        activeCommand = addItemCommand;
                        break;
                    case 59:
                        setCommands(exitCommand2, backCommand);
                        activeCommand = exitCommand2;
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
        removeCommand(exitCommand2);
        removeCommand(addItemCommand);
        removeCommand(backCommand);
        removeCommand(helpCommand);
        removeCommand(confirmCommand);
        removeCommand(exitCommand);
        removeCommand(cancelCommand2);
        removeCommand(retryCommand);
        removeCommand(actionCommand);
        removeCommand(browseCommand);
        removeCommand(continueCommand);
        removeCommand(skipCommand);
        removeCommand(backupCommand);
        removeCommand(closeCommand);
        removeCommand(extraCommand);
        removeCommand(acceptCommand2);
        removeCommand(declineCommand);
        removeCommand(acceptCommand);
        removeCommand(closeCommand2);
        clearCommandSlots();
    }
}
