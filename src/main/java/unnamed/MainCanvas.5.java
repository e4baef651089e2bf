package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import main.Main;

/**
 * Main screen and command hub of the client. It keeps the UI state in static and instance fields,
 * which mode handlers and command callbacks read and change directly. currentMode picks the
 * screen, actionCode says what the open text box or notice is for, and menuStack holds the open
 * dialog menus with the topmost last.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    public static String deviceModel;
    public static int connectionMode;
    public static String buildTimestamp;
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int contentWidth;
    public static int contentHeight;
    public static boolean running = true;
    public static SettingsPacket defaultSettings;
    public static SettingsPacket userSettings;
    public static Image iconImage;
    public static Image logoImg;
    public static String baseUrl;
    public static String lastUrl;
    public static Hashtable cache;
    public static int frameCount;
    public static SettingsPacket contactList;
    public static Graphics graphics;
    public static Font font;
    public static int activeKey;
    public static int lastError;
    public static int rowLimit = 25;
    public static String hintKey;
    public static int deviceClass;
    public static String pendingUrl;
    public static byte menuMode = 1;
    public static String inputText = "";
    private static String secondaryText = "";
    public static int currentMode;
    public static boolean needsReconnect;
    public static String fallbackUrl;
    public static String infoUrl;
    public static String alignKey;
    private static String loadingText;
    public static int retryCount;
    public static int pendingCount;
    public static boolean busy;
    public static boolean muted;
    private static String[] navigationArgs;
    public static String lastMessage;
    public static String statusText;
    public static boolean compactMode;
    public TabController contactBook;
    public EntryList chatList;
    public int focusIndex = 1;
    public ServerConnection connection;
    public MessageList notifier;
    public ListMenu cleanupTask;
    public Display display;
    public boolean autoAway = false;
    public boolean active = true;
    private boolean errorShown;
    public boolean visible = true;
    public boolean paused;
    private int pendingTabId = -1;
    private String pendingId;
    public PageManager mainMenu;
    public PageManager secondaryMenu;
    public int currentPresence;
    public int historyLimit;
    public int pageCount = 1;
    public StoredEntry activeRoom;
    public StoredEntry selectedContact;
    public Vector cachedItems;
    public Vector recentItems;
    public Vector pendingItems;
    public Vector backStack;
    public SettingsPacket profileStore;
    public GameComponent gameHelper;
    private GameComponent colorPicker;
    public AnimatedOverlay progressBar;
    public Vector menuStack;
    public Vector errorItems;
    public Form uploadForm;
    public Vector messageQueue;
    public int stage;
    private String targetName;
    private GamePanel fileTransfer;
    private FileBrowser itemHelper;
    private Main midlet;
    private Command backCommand;
    private Command addItemCommand;
    private Command cancelCommand2;
    private Command selectCommand;
    private Command confirmCommand;
    private Command cancelCommand;
    private Command helpCommand;
    private Command exitCommand;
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
    private boolean pendingFlag;
    private boolean notifyFlag;
    private int progressStep = 1;
    private TextBox inputBox;
    private TextBox inputBox2;
    public static int actionCode;
    public static int fontColor = 0;
    public static int fontStyle = 0;
    public static Hashtable entries;
    public static int lastMode = -1;
    public static String lastPayload = null;
    private static String pendingInput = null;
    public AnalyticsTracker controller = null;

    // Dispatches soft-key commands according to the current screen, text box and open dialog
    public final void commandAction(Command command, Displayable displayable) {
        // Closing a notice in mode 60 returns to the mode saved in lastMode instead of dropping a
        // queued message. Elsewhere the head of messageQueue is discarded so the next queued
        // notice can appear.
        if (command == closeCommand2) {
            if (currentMode == 60) {
                restoreMode(lastMode);
            } else {
                dismissNotice();
                // The size check lets this command fire with an empty queue without throwing.
                if (messageQueue.size() > 0) {
                    messageQueue.removeElementAt(0);
                }
            }
            invalidate(Integer.MAX_VALUE);
            return;
        }
        if (command == skipCommand) {
            dismissNotice();
            if (messageQueue.size() > 0) {
                messageQueue.removeElementAt(0);
            }
            // Skipping while logged out falls back to mode 15, so the user is not left on a screen
            // that needs a session.
            if (!ServerConnection.loggedIn) {
                currentMode = 15;
            }
            invalidate(Integer.MAX_VALUE);
            return;
        }
        // What this command does depends on actionCode: 51 accepts the queued invitation, 67
        // applies the chosen language, and 108 opens the help page in the browser.
        if (command == backupCommand) {
            if (actionCode == 51) {
                // The invitation link is opened before the answer is sent and the entry is
                // removed, because both calls read the head of messageQueue.
                if (((QueuedNotice) messageQueue.elementAt(0)).link != null) {
                    openPage(((QueuedNotice) messageQueue.elementAt(0)).link, null, true, true, null);
                }
                connection.answerInvite((byte) 1, ((QueuedNotice) messageQueue.elementAt(0)).id);
                messageQueue.removeElementAt(0);
            } else if (actionCode == 67) {
                DialogMenu dialog = getTopDialog();
                // "en-US" is applied locally without a download. The settings are reloaded, the
                // choice is stored as property 6, and every menu and screen is dropped so they are
                // rebuilt in the new language.
                if (dialog.getValue(dialog.selected).equals("en-US")) {
                    contactList = loadLanguageSettings(true);
                    SettingsStore.settings.put(new PropertyValue((short) 6, dialog.getValue(dialog.selected)));
                    SettingsStore.save();
                    clearScreens();
                    dismissNotice();
                    clearMenuStack();
                    // Nulling both page managers forces them to be recreated with the new
                    // language's text the next time they are shown.
                    mainMenu = null;
                    secondaryMenu = null;
                    connection.setLanguage("en-US");
                    invalidate(Integer.MAX_VALUE);
                } else {
                    // For any other language the file is fetched from the item's link, and a
                    // progress notice stays up until the download finishes.
                    String languageUrl = dialog.getLink(dialog.selected);
                    showProgress(AppUtil.getText(264));
                    connection.downloadLanguage(languageUrl);
                }
            } else if (actionCode == 108) {
                openBrowser("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=apn");
                dismissNotice();
                clearMenuStack();
            }
            invalidate(Integer.MAX_VALUE);
            return;
        }
        if (command == closeCommand) {
            // A pending invitation (actionCode 51) is declined with answer 0 before the notice
            // closes. Without a notice on top, no answer is sent.
            if (getTopNotice() != null && actionCode == 51) {
                connection.answerInvite((byte) 0, ((QueuedNotice) messageQueue.elementAt(0)).id);
                messageQueue.removeElementAt(0);
            }
            dismissNotice();
            clearMenuStack();
            invalidate(Integer.MAX_VALUE);
            return;
        }
        if (command == mainMenuCommand) {
            currentMode = 7;
            display.setCurrent(this);
            invalidate(Integer.MAX_VALUE);
            return;
        }
        if (command == composeCommand) {
            currentMode = 59;
            display.setCurrent(this);
            invalidate(Integer.MAX_VALUE);
            return;
        }
        if (command == inviteCommand) {
            currentMode = 6;
            // Chats of type 2 and 3 first fetch their participant list, which comes back
            // asynchronously. Any other chat just appends its name to the text being composed and
            // returns to the text box.
            ChatTab chat = contactBook.getChat(contactBook.selected);
            if (chat.getType() != 3 && chat.getType() != 2) {
                inputText = inputBox2.getString().trim();
                // Appends after a space, so "hi" with chat name "bob" becomes "hi bob". actionCode
                // 7 then makes the confirm handler send the box content.
                inputBox2.setString(inputText + " " + chat.getName());
                actionCode = 7;
                display.setCurrent(inputBox2);
                return;
            }
            // actionCode 44 marks that the incoming participant dialog (type 45) should insert the
            // picked name into the text box instead of opening a profile.
            actionCode = 44;
            showProgress(AppUtil.getText(176));
            if (chat.getType() == 3) {
                connection.sendCommand((short) 707, chat.roomName);
            } else {
                connection.requestParticipants(chat.roomName, (byte) chat.getImType());
            }
            display.setCurrent(this);
            invalidate(Integer.MAX_VALUE);
        } else {
            // Appends the name selected in the helper to the text box. If the box is empty, the
            // text becomes just the name plus a trailing space. A blank selection leaves the text
            // box unchanged.
            if (command == continueCommand) {
                String text = inputBox2.getString();
                if (currentMode == 7) {
                    if (hasText(inputBox2)) {
                        if (gameHelper.getSelectedName() == null || gameHelper.getSelectedName().trim().length() == 0) {
                            return;
                        }
                        text = text.concat(gameHelper.getSelectedName() + " ");
                    } else if ((text = gameHelper.getSelectedName() + " ").trim().length() == 0) {
                        return;
                    }
                } else if (currentMode == 61) {
                    if (hasText(inputBox2)) {
                        if (((GameComponent) null).getSelectedName() == null
                                || ((GameComponent) null).getSelectedName().trim().length() == 0) {
                            return;
                        }
                        text = text.concat(((GameComponent) null).getSelectedName() + " ");
                    } else if ((text = ((GameComponent) null).getSelectedName() + " ").trim().length() == 0) {
                        return;
                    }
                }
                // The chat tab is shown again before the text box returns to the front, so the
                // canvas behind the box is current.
                contactBook.show(contactBook.selected);
                invalidate(Integer.MAX_VALUE);
                inputBox2.setString(text);
                display.setCurrent(inputBox2);
                return;
            }
            if (command == actionCommand) {
                // The same command means different things per actionCode. The checks run in order,
                // and the first match returns.
                if (actionCode == 51) {
                    connection.answerInvite((byte) 1, ((QueuedNotice) messageQueue.elementAt(0)).id);
                    messageQueue.removeElementAt(0);
                    dismissNotice();
                    invalidate(Integer.MAX_VALUE);
                    return;
                }
                if (actionCode == 62) {
                    // actionCode 62 exits the application without sending a logout request.
                    midlet.exit();
                    return;
                }
                // In page mode with actionCode 32, navigationArgs[1] holds the target that case 48
                // of the confirm handler stored from page.getAction().
                if (currentMode == 48 && actionCode == 32) {
                    openBrowser(navigationArgs[1]);
                    return;
                }
                if (actionCode == 108) {
                    openBrowser("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=apn");
                    dismissNotice();
                    clearMenuStack();
                    return;
                }
                if (actionCode == 107) {
                    StoredEntry contact = chatList.getEntry(chatList.getSelectedIndex());
                    connection.sendFriendRequest(contact.username, true);
                    dismissNotice();
                    clearMenuStack();
                    invalidate(Integer.MAX_VALUE);
                    return;
                }
                // The fallback opens the link stored as field 5 of the session info, then resumes
                // whatever the notice interrupted.
                openPage(getSessionInfo().getString((short) 5), null, true, true, null);
                dismissNotice();
                resumeAfterNotice();
                return;
            }
            if (command == browseCommand) {
                if (actionCode == 51) {
                    // Declines a pending invitation (answer 0) and removes it from the queue.
                    connection.answerInvite((byte) 0, ((QueuedNotice) messageQueue.elementAt(0)).id);
                    messageQueue.removeElementAt(0);
                    dismissNotice();
                    invalidate(Integer.MAX_VALUE);
                    return;
                }
                if (currentMode == 48 && actionCode == 32) {
                    // Hands the link to the platform. A failure is reported in a new notice that
                    // keeps the current mode and actionCode.
                    try {
                        ((MIDlet) midlet).platformRequest(navigationArgs[1]);
                    } catch (Exception ex) {
                        showNotice(AppUtil.getText(317) + ex.getMessage(), actionCode, AppUtil.getText(120),
                                currentMode, 2, -1);
                    }
                } else {
                    resumeAfterNotice();
                }
                // The notice is dismissed on both paths, after any error notice has been pushed.
                dismissNotice();
                invalidate(Integer.MAX_VALUE);
                return;
            }
            if (command == retryCommand) {
                // Mode 1 is set before start() so the transfer panel starts in that mode.
                fileTransfer.mode = 1;
                fileTransfer.start();
                display.setCurrent(this);
                invalidate(Integer.MAX_VALUE);
                return;
            }
            if (command == acceptCommand2) {
                showChatOptions();
                return;
            }
            if (command == declineCommand) {
                // Only tabs of type 5 re-enter their room; other tab types just repaint.
                if (contactBook.getType(contactBook.selected) == 5) {
                    enterRoom(contactBook.getChat(contactBook.selected).roomName, true);
                }
                invalidate(Integer.MAX_VALUE);
                return;
            }
            if (command == acceptCommand) {
                acceptRequest();
                invalidate(Integer.MAX_VALUE);
                return;
            }
            // "Back" steps out of a sub-screen. Modes 7, 59 and 61 return to the text box in chat
            // mode 6; modes 45 and 47 tear down the capture or file helper first.
            if (command == backCommand) {
                switch (currentMode) {
                    case 6:
                        contactBook.close(contactBook.selected);
                        break;
                    case 7:
                        currentMode = 6;
                        display.setCurrent(inputBox2);
                        invalidate(Integer.MAX_VALUE);
                        break;
                    case 36:
                        currentMode = 30;
                        break;
                    case 45:
                    case 47:
                        if (currentMode == 47) {
                            // Dropping the file browser reference discards any partly loaded data.
                            // It is recreated from scratch on the next attach.
                            itemHelper = null;
                        } else if (currentMode == 45) {
                            display.setCurrent(this);
                            // The canvas is put back before the camera panel is stopped, so a
                            // failing stop() still leaves a usable screen. The exception is
                            // swallowed for the same reason.
                            try {
                                fileTransfer.stop();
                                fileTransfer = null;
                            } catch (Exception ignored) {
                            }
                        }
                        currentMode = 6;
                        contactBook.show(contactBook.selected);
                        break;
                    case 59:
                        currentMode = 6;
                        display.setCurrent(inputBox2);
                        break;
                    case 61:
                        currentMode = 6;
                        display.setCurrent(inputBox2);
                        invalidate(Integer.MAX_VALUE);
                        break;
                    default:
                        break;
                }
                dismissNotice();
                invalidate(Integer.MAX_VALUE);
                return;
            }
            if (command == addItemCommand) {
                // While logged out and reconnecting, the offline menu replaces every mode-specific
                // menu.
                if (!ServerConnection.loggedIn && connection.reconnecting) {
                    menuStack.addElement(buildOfflineMenu());
                } else if (currentMode == 6) {
                    menuStack.addElement(buildChatMenu());
                } else if (currentMode == 10) {
                    StoredEntry contact = chatList.getEntry(chatList.getSelectedIndex());
                    // The entry's item type picks the context menu. Unknown types open nothing.
                    switch (contact.itemType) {
                        case 0:
                            menuStack.addElement(buildEntryMenu(contact));
                            break;
                        case 1:
                            menuStack.addElement(buildContactMenu(contact, false, false));
                            break;
                        case 6:
                            menuStack.addElement(buildFollowerMenu());
                            break;
                        case 7:
                            menuStack.addElement(buildMessageMenu());
                            break;
                        case 8:
                            menuStack.addElement(buildFriendMenu());
                            break;
                        default:
                            break;
                    }
                } else if (currentMode == 48) {
                    // Builds the options menu for a page tab. The first item depends on the page
                    // type, then come the page's own menu items, then the reload, close-all and
                    // more entries.
                    DialogMenu dialog = new DialogMenu(38, AppUtil.getText(191));
                    PageView page = contactBook.getPage(contactBook.selected);
                    switch (page.getType()) {
                        case 2:
                        case 6:
                            dialog.addItemWithFlag(-1, AppUtil.getText(278), (byte) 1, null, -1, false, null, true);
                            break;
                        case 3:
                        case 4:
                        case 8:
                            dialog.addItemWithFlag(-1, AppUtil.getText(106), (byte) 1, null, -1, false, null, true);
                            break;
                        case 5:
                        case 7:
                            dialog.addItemWithFlag(-1, AppUtil.getText(73), (byte) 1, null, -1, false, null, true);
                            break;
                        default:
                            break;
                    }
                    DialogMenu pageMenu = page.getMenu();
                    if (pageMenu != null) {
                        int count = pageMenu.size();
                        for (int i = 0; i < count; i++) {
                            MenuItem item = (MenuItem) pageMenu.items.elementAt(i);
                            dialog.addMenuItem(item.id, item.text, item.link);
                        }
                        dialog.setTitle(pageMenu.getTitle());
                    }
                    // Tabs of type 9 get no reload or navigation items. The close-all entry (text
                    // 415) appears only on the home tab.
                    if (contactBook.getType(contactBook.selected) != 9) {
                        dialog.addItem(-1, AppUtil.getText(244), (byte) 1, null, -1, false, null);
                        if (contactBook.selected == contactBook.homeIndex) {
                            dialog.addItem(-1, AppUtil.getText(415), (byte) 1, null, -1, false, null);
                        }
                        dialog.addItem(-1, AppUtil.getText(373), (byte) 1, null, -1, true, null);
                    }
                    // The tab name is compared by reference with the localized text. A home tab
                    // whose name is that exact string offers "close" (text 76) when homeTabEnabled
                    // is set; otherwise the home tab offers exit (text 121).
                    if (contactBook.getTab(contactBook.selected).source.getName() == AppUtil.getText(195)
                            && ServerConnection.homeTabEnabled) {
                        dialog.addItem(-1, AppUtil.getText(76), (byte) 1, null, -1, false, null);
                    } else if (contactBook.selected != contactBook.homeIndex) {
                        dialog.addItem(-1, AppUtil.getText(76), (byte) 1, null, -1, false, null);
                    } else {
                        dialog.addItem(-1, AppUtil.getText(121), (byte) 1, null, -1, false, null);
                    }
                    dialog.finish();
                    menuStack.addElement(dialog);
                } else if (currentMode == 50) {
                    // A negative notifier selection means no room is selected, so the menu is
                    // built without room-specific items.
                    if (notifier.selected >= 0) {
                        menuStack.addElement(buildRoomMenu(true));
                    } else {
                        menuStack.addElement(buildRoomMenu(false));
                    }
                } else if (currentMode == 55) {
                    menuStack.addElement(buildPageMenu());
                }
                invalidate(Integer.MAX_VALUE);
                return;
            }
            // The cancel command unwinds the topmost layer in this order: a running progress bar,
            // then a text box in front, then a notice, then a dialog, and finally the current form
            // mode.
            if (command == cancelCommand2) {
                DialogMenu dialog = getTopDialog();
                DialogBox notice = getTopNotice();
                // A running request is cancelled on the server connection as well as on screen, so
                // a late reply does not act on a closed screen.
                if (progressBar != null) {
                    cancelProgress();
                    connection.cancelRequest();
                    invalidate(Integer.MAX_VALUE);
                } else {
                    if (display.getCurrent() == inputBox || display.getCurrent() == inputBox2) {
                        // Some multi-step inputs step back to their previous prompt instead of
                        // closing. actionCode 2 reopens the message prompt (text 301) with the
                        // kept inputText, and 5 reopens the number prompt.
                        switch (actionCode) {
                            case 2:
                                try {
                                    showTextInput(AppUtil.getText(301), inputText != null ? inputText : "", 160, 0, 1);
                                } catch (Exception ignored) {
                                }
                                // Each command is removed before it is added so that reopening the
                                // box never lists it twice.
                                inputBox.removeCommand(confirmCommand);
                                inputBox.removeCommand(cancelCommand2);
                                inputBox.addCommand(confirmCommand);
                                inputBox.addCommand(cancelCommand2);
                                inputBox.setCommandListener(this);
                                display.setCurrent(inputBox);
                                return;
                            case 5:
                                showTextInput(AppUtil.getText(199), "", 320, 3, 4);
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
                            contactBook.show(contactBook.selected);
                        }
                        display.setCurrent(this);
                        invalidate(Integer.MAX_VALUE);
                        return;
                    }
                    if (notice != null) {
                        // Cancelling a notice of type 40 resets the progress step to 9 and clears
                        // the pending flag that the background wait loop checks.
                        switch (notice.type) {
                            case 40:
                                progressStep = 9;
                                pendingFlag = false;
                                break;
                            default:
                                break;
                        }
                        // Cancelling while a file is being picked (mode 47) abandons the browser
                        // and returns to the chat.
                        if (currentMode == 47) {
                            itemHelper = null;
                            currentMode = 6;
                            contactBook.show(contactBook.selected);
                        }
                        dismissNotice();
                        invalidate(Integer.MAX_VALUE);
                    } else if (dialog != null) {
                        switch (dialog.type) {
                            // Cancelling dialog 24 moves the IM setup to stage 2; cancelling
                            // dialog 28 returns a type-7 tab to page mode 48.
                            case 24:
                                stage = 2;
                                break;
                            case 28:
                                if (contactBook.getType(contactBook.selected) == 7) {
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
                        closeDialog();
                        invalidate(Integer.MAX_VALUE);
                    } else {
                        // An expanded choice field collapses first
                        if (mainMenu.getType(mainMenu.getFocus()) == 12 && mainMenu.isSelected(mainMenu.getFocus())) {
                            mainMenu.setSelected(mainMenu.getFocus(), false);
                            mainMenu.restoreChoice(mainMenu.getFocus());
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        // Modes 14, 30 and 60 fall back to the login form (mode 15). Every other
                        // mode has its own parent screen listed below.
                        if (currentMode != 14 && currentMode != 30 && currentMode != 60) {
                            switch (currentMode) {
                                case 1:
                                case 57:
                                    contactBook.show(contactBook.selected);
                                    break;
                                case 13:
                                    // Mode 13 returns to 49 when record "25" is missing and to 54
                                    // when it exists.
                                    if (SettingsStore.getRecord("25") == null) {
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
                                    itemHelper.state = 0;
                                    itemHelper.data = null;
                                    itemHelper.status = AppUtil.getText(238);
                                    break;
                                case 48:
                                    contactBook.getPage(contactBook.selected).menuOpen = false;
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
                                    contactBook.show(contactBook.selected);
                                    break;
                            }
                        } else {
                            currentMode = 15;
                            dismissNotice();
                            invalidate(Integer.MAX_VALUE);
                        }
                    }
                }
                invalidate(Integer.MAX_VALUE);
                return;
            }
            if (command == selectCommand) {
                // In these form modes "select" opens or closes the focused choice field. When an
                // open field closes, the highlighted option is applied first.
                if (currentMode == 57 || currentMode == 30 || currentMode == 52 || currentMode == 1) {
                    ChoiceField field = (ChoiceField) mainMenu.fields.elementAt(mainMenu.getFocus());
                    if (mainMenu.isSelected(mainMenu.getFocus())) {
                        ChoiceOption option = (ChoiceOption) field.options.elementAt(field.selectedIndex);
                        mainMenu.applyChoice(mainMenu.getFocus());
                        // An option with no value whose label is text 90 is the "custom" entry. It
                        // opens free text input with actionCode 0.
                        if (option.value == null && option.label.equals(AppUtil.getText(90))) {
                            actionCode = 0;
                            showTextInput(AppUtil.getText(138), "", 320, 0, actionCode);
                        }
                    }
                    // The open state is toggled after applying, so the same key both opens and
                    // commits the field.
                    mainMenu.setSelected(mainMenu.getFocus(), !mainMenu.isSelected(mainMenu.getFocus()));
                    invalidate(Integer.MAX_VALUE);
                    return;
                }
                if (currentMode == 59) {
                    // Mode 59 is the colour picker. Index -1 means nothing is picked, and then
                    // control falls through to the code after the mode checks.
                    if (colorPicker.getSelectedIndex() != -1) {
                        display.setCurrent(inputBox2);
                        contactBook.getChat(contactBook.selected).textColor = colorPicker.getSelectedIndex();
                        return;
                    }
                } else {
                    DialogMenu dialog = getTopDialog();
                    PageView page = contactBook.getPage(contactBook.selected);
                    // An open page menu takes the selection before any dialog does, and closes
                    // after running its item.
                    if (page != null && page.menuOpen) {
                        page.activateMenuItem();
                        page.menuOpen = false;
                        invalidate(Integer.MAX_VALUE);
                        return;
                    }
                    if (menuStack.isEmpty()) {
                        invalidate(Integer.MAX_VALUE);
                        return;
                    }
                    // Header rows in a dialog cannot be chosen; selecting one falls through to the
                    // code after the dialog handling.
                    if (!dialog.isHeader(dialog.selected)) {
                        String label = dialog.getLabel(dialog.selected);
                        switch (dialog.type) {
                            case 8:
                                // Changes the group only when the picker was opened for it
                                // (actionCode 33). Otherwise the menu just closes.
                                if (actionCode == 33) {
                                    showProgress(AppUtil.getText(238));
                                    connection.setContactGroup(selectedContact.contactId, dialog.getId(dialog.selected));
                                }
                                clearMenuStack();
                                break;
                            case 9:
                                // The old presence goes to the server together with the new one,
                                // so the request is sent before currentPresence is overwritten.
                                connection.setPresence(dialog.getId(dialog.selected), currentPresence);
                                currentPresence = dialog.getId(dialog.selected);
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            case 10:
                                if (label.equals(AppUtil.getText(145))) {
                                    showProgress(AppUtil.getText(264));
                                    connection.requestPage(1);
                                    return;
                                }
                                if (dialog.getLink(dialog.selected) != null) {
                                    openLink(dialog.getLink(dialog.selected), (PageView) null);
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            case 25:
                                contactBook.openChat(selectedContact, dialog.getId(dialog.selected), 1);
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            case 27:
                                // The selected item's id is kept in pageCount as the current IM
                                // service id, and the other IM branches read it there. Items 294
                                // and 295 sign in every service in state 1 or sign out every
                                // service in state 2.
                                pageCount = dialog.getId(dialog.selected);
                                stage = 2;
                                if (dialog.getLabel(dialog.selected).equals(AppUtil.getText(294))) {
                                    Enumeration services = entries.elements();
                                    while (services.hasMoreElements()) {
                                        ImService service = (ImService) services.nextElement();
                                        if (service.state == 1) {
                                            connection.setImStatus((short) 206, service.id, 1, false);
                                        }
                                    }
                                    clearMenuStack();
                                } else if (dialog.getLabel(dialog.selected).equals(AppUtil.getText(295))) {
                                    Enumeration services = entries.elements();
                                    while (services.hasMoreElements()) {
                                        ImService service = (ImService) services.nextElement();
                                        if (service.state == 2) {
                                            connection.setImStatus((short) 302, service.id, -1, false);
                                        }
                                    }
                                    clearMenuStack();
                                } else if (dialog.getLabel(dialog.selected).equals(AppUtil.getText(14))) {
                                    menuStack.addElement(buildImAccountMenu(false, AppUtil.getText(14)));
                                } else if (findImService(pageCount).state <= 0) {
                                    openPage(AppUtil.buildUrl(AppUtil.format("/sites/index.php?c=im&a=setup_im&im=%s&v=midlet",
                                            "" + findImService(pageCount).id), null), null, true, true, null);
                                } else {
                                    menuStack.addElement(buildImMenu());
                                }
                                invalidate(Integer.MAX_VALUE);
                                return;
                            case 28:
                                // Starts the camera capture form (mode 45). If the form or panel
                                // cannot be created, an error notice opens and the screen returns
                                // to page mode 48 or chat mode 6, chosen by the dialog title.
                                if (dialog.getLabel(dialog.selected).equals(AppUtil.getText(130))) {
                                    try {
                                        currentMode = 45;
                                        clearMenuStack();
                                        uploadForm = new Form(AppUtil.getText(130));
                                        uploadForm.addCommand(retryCommand);
                                        uploadForm.addCommand(backCommand);
                                        uploadForm.setCommandListener(this);
                                        fileTransfer = new GamePanel(this);
                                        display.setCurrent(uploadForm);
                                        invalidate(Integer.MAX_VALUE);
                                        return;
                                    } catch (Exception ex) {
                                        display.setCurrent(this);
                                        contactBook.show(contactBook.selected);
                                        showNotice(AppUtil.getText(318) + ex.getMessage(), actionCode, AppUtil.getText(120),
                                                dialog.getTitle() == AppUtil.getText(326) ? 48 : 6, 2, -1);
                                        invalidate(Integer.MAX_VALUE);
                                        return;
                                    }
                                }
                                // Mode 47 is the file browser; state 0 means no file is loaded
                                // yet.
                                if (dialog.getLabel(dialog.selected).equals(AppUtil.getText(129))) {
                                    currentMode = 47;
                                    clearMenuStack();
                                    itemHelper = new FileBrowser(this);
                                    itemHelper.mode = 0;
                                    itemHelper.start();
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                if (dialog.getLabel(dialog.selected).equals(AppUtil.getText(131))) {
                                    // actionCode 55 opens the user's own photo page for the avatar
                                    // flow, without tying the photo to a chat.
                                    if (actionCode == 55) {
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=photo&a=home&v=midlet", null), null, true,
                                                true, null);
                                        return;
                                    }
                                    // Remember the chat the photo is sent to
                                    pendingTabId = contactBook.getType(contactBook.selected);
                                    if (pendingTabId == 4) {
                                        pendingId = contactBook.getChat(contactBook.selected).roomName;
                                    } else {
                                        pendingId = contactBook.getChat(contactBook.selected).getName();
                                    }
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=photo&v=midlet&a=home&f=sendfromphoto", null),
                                            null, true, true, null);
                                }
                                return;
                            case 29: {
                                String itemLabel = dialog.getLabel(dialog.selected);
                                String link;
                                // An item with a link is opened with a query naming the current
                                // chat. Rooms get "roomName=", type 2 chats "gcid=", and others
                                // "imType=...&cid=...". The link must already end in "?" or "&".
                                if ((link = dialog.getLink(dialog.selected)) != null) {
                                    ChatTab chat = contactBook.getChat(contactBook.selected);
                                    String query;
                                    if (chat.getType() == 3) {
                                        query = "roomName=" + chat.roomName;
                                    } else if (chat.getType() == 2) {
                                        query = "gcid=" + chat.roomName;
                                    } else {
                                        query = "imType=" + chat.getImType() + "&cid=" + chat.getContactId();
                                    }
                                    openPage(link + query, null, true, true, null);
                                    return;
                                }
                                if (itemLabel.equals(AppUtil.getText(342))) {
                                    showChatOptions();
                                } else if (label.equals(AppUtil.getText(403))) {
                                    menuStack.addElement(buildGroupMenu());
                                } else if (label.equals(AppUtil.getText(402))) {
                                    ChatTab chat = contactBook.getChat(contactBook.selected);
                                    String query = "&cid=" + chat.groupId;
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=home" + query, null), null,
                                            true, true, null);
                                } else if (label.equals(AppUtil.getText(400))) {
                                    ChatTab chat = contactBook.getChat(contactBook.selected);
                                    String query = "&cid=" + chat.groupId;
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=view_forum" + query, null),
                                            null, true, true, null);
                                } else if (label.equals(AppUtil.getText(401))) {
                                    ChatTab chat = contactBook.getChat(contactBook.selected);
                                    String query = "&cid=" + chat.groupId;
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=members", null) + query,
                                            null, true, true, null);
                                } else if (label.equals(AppUtil.getText(66))) {
                                    ChatTab chat = contactBook.getChat(contactBook.selected);
                                    String query = "&cid=" + chat.groupId;
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_chatrooms", null)
                                            + query, null, true, true, null);
                                } else if (itemLabel.equals(AppUtil.getText(292))) {
                                    menuStack.addElement(buildPhotoMenu(-1));
                                } else if (itemLabel.equals(AppUtil.getText(16))) {
                                    // Builds a member list from a copy-consuming loop. getMembers
                                    // is expected to return a Vector this code may empty.
                                    DialogMenu memberMenu = new DialogMenu(32, AppUtil.getText(16));
                                    memberMenu.context = (byte) dialog.getId(dialog.selected);
                                    Vector members = chatList.getMembers(dialog.getId(dialog.selected));
                                    // An empty member list shows a notice instead of an empty
                                    // menu.
                                    if (members.size() > 0) {
                                        do {
                                            memberMenu.addItem(-1, members.firstElement().toString(), (byte) 1, null, -1,
                                                    false, null);
                                            members.removeElementAt(0);
                                        } while (members.size() > 0);
                                        memberMenu.finish();
                                        menuStack.addElement(memberMenu);
                                    } else {
                                        showNotice(AppUtil.getText(219), actionCode, AppUtil.getText(337), currentMode, 2, -1);
                                    }
                                } else if (itemLabel.equals(AppUtil.getText(259))) {
                                    ChatTab chat = contactBook.getChat(contactBook.selected);
                                    if (chat.getType() == 3) {
                                        openPage(AppUtil.buildUrl(AppUtil.format("/sites/index.php?c=report&a=report_abuse&v=midlet&type=4&subject=Chatroom&subject_id=%s",
                                                chat.roomName), null), null, true, true, null);
                                    } else if (chat.getType() == 2) {
                                        openPage(AppUtil.buildUrl(AppUtil.format("/sites/index.php?c=report&a=report_abuse&v=midlet&type=4&subject=Group%20Chat&subject_id=%s",
                                                chat.roomName), null), null, true, true, null);
                                    }
                                    clearMenuStack();
                                    invalidate(Integer.MAX_VALUE);
                                } else if (itemLabel.equals(AppUtil.getText(267))) {
                                    connection.addFavoriteRoom(contactBook.getChat(contactBook.selected).roomName);
                                    clearMenuStack();
                                    invalidate(Integer.MAX_VALUE);
                                } else if (itemLabel.equals(AppUtil.getText(358))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s",
                                            contactBook.getChat(contactBook.selected).roomName), null, true, true, null);
                                } else if (itemLabel.equals(AppUtil.getText(75))) {
                                    ChatTab chat = contactBook.getChat(contactBook.selected);
                                    if (chat.getType() == 3) {
                                        // The room is recorded as left before the leave request
                                        // goes out, so replies for it can be told apart from live
                                        // rooms.
                                        connection.leftRooms.addElement(chat.roomName);
                                        connection.sendCommand((short) 704, chat.roomName);
                                    } else if (chat.getType() == 2) {
                                        connection.leftGroupChats.addElement(chat.roomName);
                                        connection.leaveGroupChat(chat.roomName, (byte) toImType(chat.getImType()));
                                    }
                                    contactBook.close(contactBook.selected);
                                    clearMenuStack();
                                    invalidate(Integer.MAX_VALUE);
                                } else if (itemLabel.equals(AppUtil.getText(9))) {
                                    menuStack.addElement(buildParticipantsMenu());
                                    invalidate(Integer.MAX_VALUE);
                                } else if (itemLabel.equals(AppUtil.getText(194))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=main&id=111", null), null,
                                            true, true, null);
                                } else if (itemLabel.equals(AppUtil.getText(270))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&a=search&v=midlet", null), null,
                                            true, true, null);
                                } else if (itemLabel.equals(AppUtil.getText(373))) {
                                    menuStack.addElement(buildChatActionMenu());
                                    invalidate(Integer.MAX_VALUE);
                                } else if (label.equals(AppUtil.getText(380))) {
                                    openPage(AppUtil.buildUrl(AppUtil.format("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s",
                                            contactBook.getChat(contactBook.selected).roomName), null), null, true, true, null);
                                } else if (itemLabel.equals(AppUtil.getText(413))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s",
                                            cleanupTask.getRoom(cleanupTask.getSelectedIndex()).name), null, true, true, null);
                                } else {
                                    // Items without their own branch fall through to this
                                    // chat-type-based handling. Rooms and type 2 chats reload
                                    // participants regardless of the label; other chats are
                                    // matched by label.
                                    ChatTab chat = contactBook.getChat(contactBook.selected);
                                    if (chat.getType() == 3) {
                                        showProgress(AppUtil.getText(176));
                                        connection.sendCommand((short) 707, chat.roomName);
                                    } else if (chat.getType() == 2) {
                                        showProgress(AppUtil.getText(264));
                                        connection.requestParticipants(chat.roomName, (byte) toImType(chat.getImType()));
                                    } else if (itemLabel.equals(AppUtil.getText(313))) {
                                        // The reference comparison with "" only catches the empty
                                        // literal; any non-null name is put in the transfer URL.
                                        if (chat.getUsername() != null && chat.getUsername() != "") {
                                            openPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit&recipient_username=%s",
                                                    chat.getUsername()), null, true, true, null);
                                        } else {
                                            openPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit",
                                                    null), null, true, true, null);
                                        }
                                    } else if (label.equals(AppUtil.getText(185))) {
                                        try {
                                            openPage(AppUtil.buildUrl("/sites/index.php?c=lookout&a=home&v=midlet%s",
                                                    "&cid=" + chat.getContactId() + "&pres=" + selectedContact.presence), null,
                                                    true, true, null);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else if (itemLabel.equals(AppUtil.getText(133))) {
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s",
                                                chat.getUsername()), null, true, true, null);
                                    } else if (itemLabel.equals(AppUtil.getText(329))) {
                                        if (chat.getUsername() != null) {
                                            openPage(AppUtil.buildUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s",
                                                    chat.getUsername()), null, true, true, null);
                                        }
                                    } else if (itemLabel.equals(AppUtil.getText(418))) {
                                        if (chat.getUsername() != null) {
                                            mainMenu = new PageManager(AppUtil.getText(11), 57, chat.getUsername(),
                                                    chatList.getGroups());
                                            currentMode = 57;
                                            clearMenuStack();
                                        }
                                    } else if (itemLabel.equals(AppUtil.getText(45))) {
                                        // Call and SMS items prefer the chat's mobile number and
                                        // fall back to the username as the target.
                                        if (chat.getMobileNumber() != null) {
                                            openPage(AppUtil.buildUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                    chat.getMobileNumber()), null, true, true, null);
                                        } else {
                                            openPage(AppUtil.buildUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                    chat.getUsername()), null, true, true, null);
                                        }
                                    } else if (itemLabel.equals(AppUtil.getText(404))) {
                                        if (chat.getMobileNumber() != null) {
                                            openPage(AppUtil.buildUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s",
                                                    chat.getMobileNumber()), null, true, true, null);
                                        } else {
                                            openPage(AppUtil.buildUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s",
                                                    chat.getUsername()), null, true, true, null);
                                        }
                                    } else if (itemLabel.equals(AppUtil.getText(32))) {
                                        // targetName is stored here because the confirm notice
                                        // (action 107) sends the friend request later.
                                        targetName = chat.getUsername();
                                        showConfirm(AppUtil.format(AppUtil.getText(34), chat.getUsername()), 107,
                                                AppUtil.getText(32), currentMode, 3, 107, AppUtil.getResource(137));
                                    }
                                }
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            case 32: {
                                ChatTab chat = contactBook.getChat(contactBook.selected);
                                // Adds a local system line about the invite to the chat before
                                // sending the invite itself.
                                contactBook.addMessage(chat.roomName, 5, 3,
                                        AppUtil.format(AppUtil.getText(327), dialog.getLabel(dialog.selected)), 16741120, null);
                                // For room chats no single contact name is passed; the room name
                                // names the target.
                                connection.inviteToChat(chat.roomName != null ? null : chat.getName(),
                                        dialog.getLabel(dialog.selected), chat.roomName, (byte) toImType(chat.getImType()));
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            case 36:
                                // Stores the selected row index, not an id, as setting 8.
                                SettingsStore.setInt(8, dialog.selected);
                                closeDialog();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            case 38:
                                // For the open/view labels (73, 106, 278) the page action is run
                                // via the confirm command, which re-enters this method.
                                if (!label.equals(AppUtil.getText(73)) && !label.equals(AppUtil.getText(106))
                                        && !label.equals(AppUtil.getText(278))) {
                                    if (dialog.getLabel(dialog.selected).equals(AppUtil.getText(29))) {
                                        String pageLink;
                                        if ((pageLink = page.getLink()) != null) {
                                            openPage(pageLink, null, true, true, page);
                                            clearMenuStack();
                                            invalidate(Integer.MAX_VALUE);
                                            return;
                                        }
                                        break;
                                    }
                                    if (dialog.getLabel(dialog.selected).equals(AppUtil.getText(244))) {
                                        page.reload();
                                        clearMenuStack();
                                        invalidate(Integer.MAX_VALUE);
                                        return;
                                    }
                                    if (dialog.getLink(dialog.selected) != null) {
                                        openLink(dialog.getLink(dialog.selected), page);
                                        invalidate(Integer.MAX_VALUE);
                                        return;
                                    }
                                    break;
                                }
                                // Calls commandAction again with confirmCommand, so the page-mode
                                // branch (case 48) handles the page action.
                                commandAction(confirmCommand, this);
                                invalidate(Integer.MAX_VALUE);
                                return;
                            case 41: {
                                int focus = mainMenu.getFocus();
                                String text = dialog.getLabel(dialog.selected);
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
                                mainMenu.setValue(focus, kind == 2 ? name : text);
                                mainMenu.setText(focus, text);
                                if (focus == 1) {
                                    mainMenu.getValue(focus);
                                } else {
                                    mainMenu.getValue(focus);
                                }
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                break;
                            }
                            case 45: {
                                contactBook.getChat(contactBook.selected);
                                // With actionCode 44 the chosen participant is appended to the
                                // message text and the text box reopens, as with the direct invite
                                // command.
                                if (actionCode == 44) {
                                    inputText = inputBox2.getString().trim();
                                    inputBox2.setString(inputText + " " + dialog.getLabel(dialog.selected));
                                    actionCode = 7;
                                    display.setCurrent(inputBox2);
                                    return;
                                }
                                // The action comes from the parent menu's selected id, or 102
                                // (open profile) when this dialog is the only one open.
                                int action = 102;
                                String name = getTopDialog().getLabel(getTopDialog().selected);
                                if (menuStack.size() > 1) {
                                    DialogMenu parent = (DialogMenu) menuStack.elementAt(menuStack.size() - 2);
                                    action = parent.getId(parent.selected);
                                }
                                switch (action) {
                                    case 100:
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s",
                                                name), null, true, true, null);
                                        break;
                                    case 101:
                                        // Item id 4 asks for a name to add instead of using the
                                        // selected one; actionCode 109 finishes that in the
                                        // confirm handler.
                                        if (getTopDialog().getId(getTopDialog().selected) == 4) {
                                            showTextInput(AppUtil.getText(119), null, 320, 0, 109);
                                            break;
                                        }
                                        addContact(name, getTopDialog().context);
                                        break;
                                    case 102:
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s", name),
                                                null, true, true, null);
                                        break;
                                    case 103: {
                                        // Context 1 opens the account form (mode 57). Any other
                                        // context opens the contact form (mode 1) preset with that
                                        // context as the default choice.
                                        if (getTopDialog().context == 1) {
                                            mainMenu = new PageManager(AppUtil.getText(11), 57, name, chatList.getGroups());
                                            currentMode = 57;
                                            break;
                                        }
                                        mainMenu = new PageManager(AppUtil.getText(372), 1, name, chatList.getGroups());
                                        AppUtil.getText(188);
                                        mainMenu.setDefault("" + getTopDialog().context);
                                        currentMode = 1;
                                        break;
                                    }
                                    case 104:
                                        targetName = name;
                                        showConfirm(AppUtil.format(AppUtil.getText(406), name), 31, AppUtil.getText(171),
                                                currentMode, 3, -1, AppUtil.getResource(137));
                                        invalidate(Integer.MAX_VALUE);
                                        break;
                                    case 105:
                                        // A non-null value on the selected row means a different
                                        // room command is sent at once; otherwise confirmation is
                                        // asked first.
                                        if (getTopDialog().getValue(getTopDialog().selected) != null) {
                                            connection.sendRoomCommand((short) 710, name,
                                                    contactBook.getChat(contactBook.selected).roomName);
                                            break;
                                        }
                                        targetName = name;
                                        showConfirm(AppUtil.format(AppUtil.getText(34), name), 107, AppUtil.getText(32),
                                                currentMode, 3, 107, AppUtil.getResource(137));
                                        invalidate(Integer.MAX_VALUE);
                                        break;
                                    case 106:
                                        selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                                selectedContact.mobileNumber), null, true, true, null);
                                        break;
                                    case 107:
                                        connection.sendFriendRequest(name, true);
                                        break;
                                    case 108:
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s", name),
                                                null, true, true, null);
                                        break;
                                    case 1000:
                                        // The reference comparison with "" only catches the empty
                                        // literal.
                                        if (name != null && name != "") {
                                            openPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit&recipient_username=%s",
                                                    name), null, true, true, null);
                                            break;
                                        }
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null),
                                                null, true, true, null);
                                        break;
                                    default:
                                        break;
                                }
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            case 47:
                                contactBook.show(dialog.getId(dialog.selected));
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            case 57:
                                showNotice(AppUtil.format(AppUtil.getText(350), dialog.getLabel(dialog.selected)), 67,
                                        AppUtil.getText(172), currentMode, 8, -1);
                                invalidate(Integer.MAX_VALUE);
                                return;
                            default: {
                                String link;
                                if ((link = dialog.getLink(dialog.selected)) != null) {
                                    // Dialogs 1 and 2 append the selected contact or group id to
                                    // the link; the link must end with "?" or "&".
                                    if (dialog.type == 1) {
                                        selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                        openPage(link + "cid=" + selectedContact.contactId + "&pres="
                                                + selectedContact.presence, null, true, true, null);
                                        return;
                                    }
                                    if (dialog.type == 2) {
                                        activeRoom = chatList.getEntry(chatList.getSelectedIndex());
                                        openPage(link + "gid=" + activeRoom.groupId, null, true, true, null);
                                        return;
                                    }
                                    openPage(link, null, true, true, null);
                                    return;
                                }
                                break;
                            }
                        }
                        // Menu entries are matched by their localized label
                        if (label.equals(AppUtil.getText(237))) {
                            if (dialog.getTitle().equals(AppUtil.getText(235))) {
                                openPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=chat_privacy&v=midlet", null), null,
                                        true, true, null);
                                return;
                            }
                            selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                            DialogMenu privacyMenu = buildPrivacyOptions(selectedContact);
                            // Opens the chat directly when only one option exists, using that
                            // option's id instead of asking.
                            if (privacyMenu.size() > 1) {
                                menuStack.addElement(privacyMenu);
                            } else {
                                clearMenuStack();
                                contactBook.openChat(selectedContact, privacyMenu.getId(0), 1);
                            }
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(140))) {
                            openPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null,
                                    true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(380))) {
                            openPage(AppUtil.buildUrl(AppUtil.format("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s",
                                    contactBook.getChat(contactBook.selected).roomName), null), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(368))) {
                            openPage(AppUtil.buildUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true,
                                    true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(396))) {
                            openPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=search&v=midlet", null), null, true, true,
                                    null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(369))) {
                            openPage(AppUtil.buildUrl("/sites/index.php?c=photos&a=wall&v=midlet", null), null, true, true,
                                    null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(382))) {
                            openPage(AppUtil.buildUrl(AppUtil.format("/sites/index.php?c=profile&a=user_blog_posts&v=midlet&username=%s",
                                    SettingsStore.settings.getString((short) 1)), null), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(385))) {
                            openPage(AppUtil.buildUrl("/sites/index.php?c=leaderboard&v=midlet&a=home", null), null, true, true,
                                    null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(370))) {
                            openPage(AppUtil.buildUrl("/sites/index.php?c=migworld&a=get_mobpage&v=midlet", null), null, true,
                                    true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(190))) {
                            menuStack.addElement(buildAccountMenu());
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(128))) {
                            menuStack.addElement(buildContactsMenu());
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(44))) {
                            menuStack.addElement(buildOptionsMenu());
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(169))) {
                            enterRoom(cleanupTask.getRoom(cleanupTask.getSelectedIndex()).name, false);
                            return;
                        }
                        if (label.equals(AppUtil.getText(358))) {
                            openPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&v=midlet&a=setup&roomName=%s",
                                    cleanupTask.getRoom(cleanupTask.getSelectedIndex()).name), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(267))) {
                            connection.addFavoriteRoom(cleanupTask.getRoom(cleanupTask.getSelectedIndex()).name);
                            clearMenuStack();
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(9))) {
                            menuStack.addElement(buildParticipantsMenu());
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(256))) {
                            ChatRoom room = cleanupTask.getRoom(cleanupTask.getSelectedIndex());
                            connection.leaveRoom(room.name, room.id);
                            cleanupTask.remove(room);
                            clearMenuStack();
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(288))) {
                            menuStack.addElement(buildPrivacyMenu());
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(415))) {
                            contactBook.closeAll();
                            clearMenuStack();
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(373))) {
                            menuStack.addElement(buildChatActionMenu());
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(76))) {
                            // Closing the alerts tab (type 2) resets counter 17 and the server
                            // alerts. Closing a type 8 tab resets counter 19. Either tab shows a
                            // note if it still had an unread alert.
                            if (contactBook.getType(contactBook.selected) == 2) {
                                SettingsStore.setInt(17, 0);
                                connection.resetAlerts((byte) 0);
                                if (notifier.hasAlert) {
                                    notifier.hasAlert = false;
                                    showNotice(AppUtil.getText(325), -1, AppUtil.getText(152), currentMode, 1, -1);
                                }
                                notifier.clear();
                            } else if (contactBook.getType(contactBook.selected) == 8) {
                                SettingsStore.setInt(19, 0);
                                if (cleanupTask.hasAlert) {
                                    cleanupTask.hasAlert = false;
                                    showNotice(AppUtil.getText(67), -1, AppUtil.getText(152), currentMode, 1, -1);
                                }
                                cleanupTask.cleared = true;
                            }
                            clearMenuStack();
                            contactBook.close(contactBook.selected);
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (label.equals(AppUtil.getText(271))) {
                            selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                            openPage(AppUtil.buildUrl("/sites/index.php?c=email&a=compose&v=midlet%s",
                                    "&to=" + selectedContact.username), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(133))) {
                            selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                            openPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=home&e=3&ty=1&username=%s",
                                    selectedContact.username), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(110))) {
                            openPage(infoUrl, null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(323))) {
                            showAbout();
                            return;
                        }
                        if (label.equals(AppUtil.getText(388))) {
                            navigateTo("HOME");
                            return;
                        }
                        if (label.equals(AppUtil.getText(333)) || label.equals(AppUtil.getText(330))
                                || label.equals(AppUtil.getText(329))) {
                            openPage(AppUtil.buildUrl("/sites/index.php?c=profile&v=midlet&a=home&username=%s",
                                    chatList.getEntry(chatList.getSelectedIndex()).username), null, true, true, null);
                            return;
                        }
                        if (label.equals(AppUtil.getText(73))) {
                            if (dialog.type == 46) {
                                openLink(notifier.getLink(), page);
                                return;
                            }
                        } else if (label.equals(AppUtil.getText(132))) {
                            if (dialog.type == 10) {
                                declineInvitation();
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                        } else if (label.equals(AppUtil.getText(332))) {
                            if (contactBook.getType(contactBook.selected) == 1
                                    && chatList.getItemType(chatList.getSelectedIndex()) == 7) {
                                openPage(chatList.getEntry(chatList.getSelectedIndex()).profileUrl, null, true, true, null);
                                return;
                            }
                        } else {
                            if (label.equals(AppUtil.getText(107))) {
                                selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                // Fills the edit-contact form (mode 9) from the selected contact.
                                // Rows are matched by label: name, username, mobile, then any IM
                                // service label from entries.
                                mainMenu = new PageManager(AppUtil.getText(87), 9, null, null);
                                int count = mainMenu.size();
                                for (int i = 0; i < count; i++) {
                                    if (mainMenu.getType(i) == 0) {
                                        if (mainMenu.getLabel(i).compareTo(AppUtil.getText(104)) == 0) {
                                            mainMenu.setValue(i, selectedContact.displayName);
                                        } else if (mainMenu.getLabel(i).compareTo(AppUtil.getText(197)) == 0
                                                && selectedContact.username != null) {
                                            mainMenu.setValue(i, selectedContact.username);
                                        } else if (mainMenu.getLabel(i).compareTo(AppUtil.getText(199)) == 0) {
                                            mainMenu.setValue(i, selectedContact.mobileNumber);
                                        } else if (entries != null && entries.size() > 0) {
                                            int[] serviceIds = getImTypeIds();
                                            int length = serviceIds.length;
                                            for (int j = 0; j < length; j++) {
                                                if (mainMenu.getLabel(i).compareTo(
                                                        entries.get(String.valueOf(serviceIds[j])).toString()) == 0) {
                                                    mainMenu.setValue(i,
                                                            selectedContact.getFieldValue(String.valueOf(serviceIds[j])));
                                                    // Setting j to the length stops the inner loop after
                                                    // the first matching service.
                                                    j = serviceIds.length;
                                                }
                                            }
                                        }
                                    }
                                }
                                currentMode = 9;
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(296))) {
                                connection.setImStatus((short) 206, dialog.getId(dialog.selected), 1, false);
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(297))) {
                                connection.setImStatus((short) 302, dialog.getId(dialog.selected), -1, false);
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(324))) {
                                showHelp();
                                return;
                            }
                            if (label.equals(AppUtil.getText(108))) {
                                openPage(AppUtil.buildUrl(AppUtil.format("/sites/index.php?c=im&a=setup_im&im=%s&v=midlet",
                                        "" + findImService((byte) pageCount).id), null), null, true, true, null);
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(225))) {
                                openPage(infoUrl, null, true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(79))) {
                                openPage(AppUtil.buildUrl("/sites/index.php?c=email&a=compose&v=midlet%s", ""), null, true,
                                        true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(123))) {
                                if (contactBook.getType(contactBook.selected) == 8) {
                                    declineInvitation();
                                } else if (contactBook.getType(contactBook.selected) == 1) {
                                    chatList.respond(false, chatList.getSelectedIndex());
                                }
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(77))) {
                                if (contactBook.getType(contactBook.selected) == 8) {
                                    cleanupTask.respond(true, cleanupTask.getRoom(cleanupTask.getSelectedIndex()));
                                    refreshRooms();
                                } else if (contactBook.getType(contactBook.selected) == 1) {
                                    chatList.respond(true, chatList.getSelectedIndex());
                                }
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(96))) {
                                actionCode = 21;
                                selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                showConfirm(AppUtil.format(AppUtil.getText(97), selectedContact.displayName)
                                        + (selectedContact.isMutual() ? AppUtil.getText(311) : ""), actionCode,
                                        AppUtil.getText(96), currentMode, 3, -1, AppUtil.getResource(137));
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(136))) {
                                activeRoom = chatList.getEntry(chatList.getSelectedIndex());
                                if (activeRoom.memberCount == 0) {
                                    actionCode = 22;
                                    showConfirm(AppUtil.format(AppUtil.getText(99), activeRoom.groupName), actionCode,
                                            AppUtil.getText(98), currentMode, 3, -1, AppUtil.getResource(137));
                                } else {
                                    showNotice(AppUtil.getText(137), actionCode, AppUtil.getText(337), currentMode, 2, -1);
                                }
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(121))) {
                                // Exiting while logged in sends logout request 300 first with
                                // actionCode 68, and the reply finishes the exit. Logged out, the
                                // midlet exits at once.
                                if (ServerConnection.loggedIn) {
                                    actionCode = 68;
                                    showProgress(AppUtil.getText(182));
                                    connection.sendRequest((short) 300);
                                    return;
                                }
                                midlet.exit();
                                return;
                            }
                            if (label.equals(AppUtil.getText(145))) {
                                openPage(AppUtil.buildUrl("/sites/index.php?c=help&a=main&v=midlet", null), null, true, true,
                                        null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(367))) {
                                openPage(AppUtil.buildUrl("/sites/index.php?c=bot&a=bot_list&v=midlet", null), null, true,
                                        true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(371))) {
                                openPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=edit&v=midlet", null), null, true,
                                        true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(188))) {
                                menuStack.addElement(buildThemeMenu());
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(242))) {
                                // A refresh already running is not started twice.
                                if (!connection.refreshing) {
                                    connection.refreshContacts();
                                }
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(48))) {
                                menuStack.addElement(buildCallMenu());
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(41))) {
                                openPage(AppUtil.buildUrl("/sites/index.php?c=call&a=home&v=midlet&f=call&number_to_call=%s",
                                        chatList.getEntry(chatList.getSelectedIndex()).mobileNumber), null, true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(15))) {
                                startChat();
                                return;
                            }
                            if (label.equals(AppUtil.getText(39))) {
                                startGroupChat();
                                return;
                            }
                            if (label.equals(AppUtil.getText(40))) {
                                composeMessage(null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(372))) {
                                openContactSettings();
                                return;
                            }
                            if (label.equals(AppUtil.getText(13)) || label.equals(AppUtil.getText(139))) {
                                if (label.equals(AppUtil.getText(13))) {
                                    actionCode = 0;
                                } else if (label.equals(AppUtil.getText(139))) {
                                    actionCode = 10;
                                    activeRoom = chatList.getEntry(chatList.getSelectedIndex());
                                }
                                showTextInput(label.equals(AppUtil.getText(13)) ? AppUtil.getText(138) : AppUtil.getText(213),
                                        "", 320, 0, actionCode);
                                clearMenuStack();
                                return;
                            }
                            if (label.equals(AppUtil.getText(284)) || label.equals(AppUtil.getText(299))) {
                                selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                openPage(AppUtil.buildUrl("/sites/index.php?c=sms&a=home&v=midlet&f=sms&to_number=%s",
                                        selectedContact.mobileNumber), null, true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(205))) {
                                actionCode = 33;
                                menuStack.addElement(buildContactPicker(AppUtil.getText(205), false));
                                selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(287)) || label.equals(AppUtil.getText(390))) {
                                menuStack.addElement(buildAdvancedMenu());
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(14))) {
                                menuStack.addElement(buildImAccountMenu(false, AppUtil.getText(14)));
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(252))) {
                                // Setting 8 is flipped between 0 and 1. Turning it off also clears
                                // property 2.
                                SettingsStore.settings.put(new PropertyValue((short) 8,
                                        SettingsStore.settings.getInteger((short) 8).intValue() == 1 ? 0 : 1));
                                if (SettingsStore.settings.getInteger((short) 8).intValue() == 0) {
                                    SettingsStore.settings.put(new PropertyValue((short) 2, ""));
                                }
                                SettingsStore.save();
                                showSettingState(AppUtil.getText(252),
                                        SettingsStore.settings.getInteger((short) 8).intValue() == 1 ? AppUtil.getText(223)
                                                : AppUtil.getText(221));
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(27))) {
                                if (dialog.type == 24) {
                                    Enumeration services = entries.elements();
                                    boolean found = false;
                                    while (services.hasMoreElements() && !found) {
                                        ImService service = (ImService) services.nextElement();
                                        // The service is found by comparing its name by reference
                                        // with the dialog title. Only the first match is toggled.
                                        if (service.name == dialog.getTitle()) {
                                            SettingsStore.setImEnabled(service.id,
                                                    SettingsStore.getImEnabled(service.id) == 1 ? 0 : 1);
                                            showSettingState(AppUtil.getText(27),
                                                    SettingsStore.getImEnabled(service.id) == 1 ? AppUtil.getText(223)
                                                            : AppUtil.getText(221));
                                            found = true;
                                        }
                                    }
                                } else {
                                    SettingsStore.settings.put(new PropertyValue((short) 5,
                                            SettingsStore.settings.getInteger((short) 5).intValue() == 1 ? 0 : 1));
                                    SettingsStore.save();
                                    showSettingState(AppUtil.getText(27),
                                            SettingsStore.settings.getInteger((short) 5).intValue() == 1 ? AppUtil.getText(223)
                                                    : AppUtil.getText(221));
                                }
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(184))) {
                                SettingsStore.settings.put(new PropertyValue((short) 7,
                                        SettingsStore.settings.getInteger((short) 7).intValue() == 1 ? 0 : 1));
                                showSettingState(AppUtil.getText(184),
                                        SettingsStore.settings.getInteger((short) 7).intValue() == 1 ? AppUtil.getText(223)
                                                : AppUtil.getText(221));
                                SettingsStore.save();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(54))) {
                                openPage(AppUtil.buildUrl("/sites/index.php?c=store&a=home&e=3&ty=5&v=midlet", null), null,
                                        true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(374))) {
                                openPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_my_groups&e=3", null),
                                        null, true, true, null);
                                return;
                            }
                            if (label.equals(AppUtil.getText(302))) {
                                SettingsStore.setInt(2, SettingsStore.getInt(2) == 1 ? 0 : 1);
                                showSettingState(AppUtil.getText(302),
                                        SettingsStore.getInt(2) == 1 ? AppUtil.getText(223) : AppUtil.getText(221));
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(90))) {
                                showTextInput(AppUtil.getText(138), "", 320, 0, 0);
                                clearMenuStack();
                                return;
                            }
                            if (label.equals(AppUtil.getText(359))) {
                                chatList.setExpanded(false);
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(360))) {
                                chatList.setExpanded(true);
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(112))) {
                                // focusIndex flips between 1 and 0 and is saved as setting 11.
                                focusIndex = focusIndex == 1 ? 0 : 1;
                                SettingsStore.setInt(11, focusIndex);
                                showSettingState(AppUtil.getText(112),
                                        focusIndex == 1 ? AppUtil.getText(293) : AppUtil.getText(147));
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(416))) {
                                active = !active;
                                SettingsStore.setInt(25, active ? 1 : 0);
                                showSettingState(AppUtil.getText(416), active ? AppUtil.getText(293) : AppUtil.getText(147));
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(240))) {
                                // The auto-away flag is saved as setting 18 and passed to the
                                // notifier.
                                autoAway = !autoAway;
                                SettingsStore.setInt(18, autoAway ? 1 : 0);
                                showSettingState(AppUtil.getText(240), autoAway ? AppUtil.getText(147) : AppUtil.getText(293));
                                notifier.setAutoAway(autoAway);
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(71))) {
                                showNotice(AppUtil.getText(245), 61, AppUtil.getText(152), currentMode, 6, -1);
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (label.equals(AppUtil.getText(255))) {
                                showConfirm(AppUtil.format(AppUtil.getText(100), findImService(pageCount).name), 30,
                                        AppUtil.getText(255), currentMode, 3, -1, AppUtil.getResource(137));
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            // Labels 50 and 51 skip the long chain below. 51 starts the flow that
                            // a waiting thread runs; 50 opens the profile settings menu.
                            if (!label.equals(AppUtil.getText(50)) && !label.equals(AppUtil.getText(51))) {
                                if (label.equals(AppUtil.getText(12))) {
                                    menuStack.addElement(buildExtrasMenu());
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(158))) {
                                    startGroupChat();
                                    return;
                                }
                                if (label.equals(AppUtil.getText(204))) {
                                    menuStack.addElement(buildContactMenu(chatList.getEntry(chatList.getSelectedIndex()),
                                            false, true));
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(172))) {
                                    showProgress(AppUtil.getText(264));
                                    connection.fetchLanguageList("http://www.chatapp.example/sites/resources/language/v4.6/l");
                                    return;
                                }
                                if (label.equals(AppUtil.getText(151))) {
                                    menuStack.addElement(buildNetworkMenu());
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(183))) {
                                    menuStack.addElement(buildLoginMenu());
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(92))) {
                                    menuStack.addElement(buildCreditMenu());
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(55))) {
                                    menuStack.addElement(buildPhotoMenu(55));
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(210))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=home&v=midlet", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(377))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=avatar&v=midlet&a=home", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(209))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home",
                                            SettingsStore.settings.getString((short) 1)), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(195))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(194))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=store&v=midlet&a=main&id=111", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(146))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=help&a=contact_us&v=midlet%s",
                                            "&to=" + SettingsStore.settings.getString((short) 1)), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(192))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=merchant&v=midlet&a=dashboard", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(239))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=profile_privacy_settings&v=midlet",
                                            null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(211))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=view_update_settings&v=midlet",
                                            null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(43))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=call_by_name&v=midlet", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(187))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=block_list&v=midlet", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(270))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&a=search&v=midlet", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(380))) {
                                    openPage(AppUtil.buildUrl(AppUtil.format("/sites/index.php?c=group&v=midlet&a=add_to_group&roomName=%s",
                                            contactBook.getChat(contactBook.selected).roomName), null), null, true, true,
                                            null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(91))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=chatroom&a=create&v=midlet", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(235))) {
                                    menuStack.addElement(buildChatPrivacyMenu());
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(32))) {
                                    selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                    if (selectedContact.username != null) {
                                        showConfirm(AppUtil.format(AppUtil.getText(34), selectedContact.username), 107,
                                                AppUtil.getText(32), currentMode, 5, 107, AppUtil.getResource(137));
                                    }
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(334))) {
                                    selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                    if (selectedContact.username != null) {
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home",
                                                selectedContact.username), null, true, true, null);
                                        return;
                                    }
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home",
                                            SettingsStore.settings.getString((short) 1)), null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(38))) {
                                    selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=buzz&a=home&v=midlet%s",
                                            "&cid=" + selectedContact.contactId + "&pres=" + selectedContact.presence), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(185))) {
                                    selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=lookout&a=home&v=midlet%s",
                                            "&cid=" + selectedContact.contactId + "&pres=" + selectedContact.presence), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(36))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=account&a=recharge_credit&v=midlet", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(5))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=account&a=get_history&v=midlet", null), null,
                                            true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(69))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=account&a=home&v=midlet", null), null, true,
                                            true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(313))) {
                                    if (dialog.getTitle().trim().equals(AppUtil.getText(92).trim())) {
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null),
                                                null, true, true, null);
                                        return;
                                    }
                                    selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                    if (selectedContact.displayName != null) {
                                        openPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit&recipient_username=%s",
                                                selectedContact.displayName), null, true, true, null);
                                        return;
                                    }
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=account&v=midlet&a=transfer_credit", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(59))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=change_password&v=midlet", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(57))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=settings&v=midlet&a=change_mobile", null),
                                            null, true, true, null);
                                    return;
                                }
                                if (label.equals(AppUtil.getText(405))) {
                                    openPage(AppUtil.buildUrl("/sites/index.php?c=settings&a=change_tab_order&v=midlet", null),
                                            null, true, true, null);
                                    return;
                                }
                            } else {
                                progressStep = 1;
                                if (!label.equals(AppUtil.getText(51))) {
                                    menuStack.addElement(buildProfileSettingsMenu());
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                // Resets setting 9 and reads it back. The progress text then
                                // starts at progressStep * 10, which is "10%" after the reset to
                                // 1.
                                SettingsStore.setInt(9, 0);
                                if (SettingsStore.getInt(9) == 0) {
                                    pendingFlag = true;
                                    showProgress(AppUtil.format(AppUtil.getText(80), progressStep * 10 + "%"));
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
            } else if (command == extraCommand) {
                // With the page menu open, this command only closes it. Otherwise it opens the
                // page link with the fourth openPage argument set to false, unlike the other calls
                // here.
                PageView page = contactBook.getPage(contactBook.selected);
                if (page.menuOpen) {
                    page.menuOpen = false;
                    invalidate(Integer.MAX_VALUE);
                    return;
                }
                String link = page.getLink();
                if (link != null) {
                    openPage(link, null, true, false, page);
                    return;
                }
            } else if (command != confirmCommand && command != cancelCommand) {
                if (command == helpCommand) {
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
                            if (mainMenu.getType(mainMenu.getFocus()) != 0 && mainMenu.getType(mainMenu.getFocus()) != 1
                                    && mainMenu.getType(mainMenu.getFocus()) != 16
                                    && mainMenu.getType(mainMenu.getFocus()) != 9) {
                                if (mainMenu.getType(mainMenu.getFocus()) == 6) {
                                    if (currentMode == 13) {
                                        // Entries 6 and 7 exclude each other
                                        if (mainMenu.getFocus() == 6) {
                                            mainMenu.setSelected(6, true);
                                            mainMenu.setSelected(7, false);
                                        } else if (mainMenu.getFocus() == 7) {
                                            mainMenu.setSelected(7, true);
                                            mainMenu.setSelected(6, false);
                                        }
                                    } else if (currentMode == 15) {
                                        // In the login form, checking box 6 also checks box 5, and
                                        // unchecking 6 leaves 5 as it is. Other boxes toggle on
                                        // their own.
                                        if (mainMenu.getFocus() != 6) {
                                            mainMenu.setSelected(mainMenu.getFocus(), !mainMenu.isSelected(mainMenu.getFocus()));
                                        } else if (mainMenu.isSelected(mainMenu.getFocus())) {
                                            mainMenu.setSelected(6, false);
                                        } else {
                                            mainMenu.setSelected(5, true);
                                            mainMenu.setSelected(6, true);
                                        }
                                    } else {
                                        mainMenu.setSelected(mainMenu.getFocus(), !mainMenu.isSelected(mainMenu.getFocus()));
                                    }
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            if (currentMode == 9 && mainMenu.getType(mainMenu.getFocus()) == 0
                                    && mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(197))) {
                                break;
                            }
                            if (currentMode == 13 && mainMenu.getType(mainMenu.getFocus()) == 0
                                    && mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(233))) {
                                showTextInput(mainMenu.getLabel(mainMenu.getFocus()),
                                        mainMenu.getValue(mainMenu.getFocus()) != null ? mainMenu.getValue(mainMenu.getFocus())
                                                : "", 320, 2, actionCode);
                                return;
                            }
                            if (currentMode == 9) {
                                actionCode = 11;
                            } else if (currentMode == 15) {
                                actionCode = 9;
                            }
                            showTextInput(mainMenu.getLabel(mainMenu.getFocus()),
                                    mainMenu.getValue(mainMenu.getFocus()) != null ? mainMenu.getValue(mainMenu.getFocus()) : "",
                                    320,
                                    mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(199)) ? 3
                                            : mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(227)) ? 65536 : 0,
                                    actionCode);
                            return;
                        default: {
                            actionCode = 27;
                            int constraints = 0;
                            if (currentMode == 23) {
                                if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(199))) {
                                    constraints = 3;
                                }
                            } else if (currentMode == 52) {
                                if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(199))) {
                                    constraints = 3;
                                }
                            } else if (currentMode == 40) {
                                actionCode = 15;
                                constraints = 3;
                            } else if (currentMode == 14) {
                                actionCode = 24;
                                constraints = 3;
                            }
                            showTextInput(mainMenu.getLabel(mainMenu.getFocus()),
                                    mainMenu.getValue(mainMenu.getFocus()) != null ? mainMenu.getValue(mainMenu.getFocus()) : "",
                                    320, constraints, actionCode);
                            return;
                        }
                    }
                } else if (command == exitCommand) {
                    // Only the login and welcome modes (15, 49, 54) exit at once; in other modes
                    // the client first logs out with request 300.
                    if (currentMode != 15 && currentMode != 49 && currentMode != 54) {
                        actionCode = 68;
                        showProgress(AppUtil.getText(182));
                        connection.sendRequest((short) 300);
                        return;
                    }
                    midlet.exit();
                }
            } else {
                DialogBox notice = getTopNotice();
                // The confirm key on a text box finishes the input flow named by actionCode.
                if (display.getCurrent() == inputBox || display.getCurrent() == inputBox2) {
                    switch (actionCode) {
                        case 0:
                        case 8:
                        case 10:
                            if (hasText(inputBox)) {
                                if (actionCode == 0) {
                                    showProgress(AppUtil.getText(238));
                                    connection.setStatusMessage(inputBox.getString());
                                } else if (actionCode == 10) {
                                    showProgress(AppUtil.getText(238));
                                    connection.renameGroup(inputBox.getString(), activeRoom.groupId);
                                } else if (actionCode == 8) {
                                    showProgress(AppUtil.getText(238));
                                    connection.sendMessage((short) 9, selectedContact.username, selectedContact.contactId,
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
                                showTextInput(AppUtil.getText(199),
                                        selectedContact != null && selectedContact.mobileNumber != null
                                                ? selectedContact.mobileNumber : "", 320, 3, 2);
                            }
                            return;
                        case 2:
                            if (hasText(inputBox)) {
                                hideInput();
                                showProgress(AppUtil.getText(283));
                                // Sends to the number just entered, with the text saved in the
                                // previous step as the body.
                                connection.sendMessage((short) 2, inputBox.getString(), -1, inputText, null, (short) 1, -1);
                            }
                            return;
                        case 4:
                            if (hasText(inputBox)) {
                                hideInput();
                                inputText = inputBox.getString();
                                showTextInput(AppUtil.getText(104), "", 320, 0, 5);
                            }
                            return;
                        case 5:
                            // The picker is shown only if it holds more than its header row;
                            // otherwise the box stays open.
                            if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                                DialogMenu picker = buildContactPicker(AppUtil.getText(17), false);
                                if (picker.size() > 1) {
                                    menuStack.addElement(picker);
                                    invalidate(Integer.MAX_VALUE);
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
                            if (inputBox.getTitle().equals(AppUtil.getText(328))) {
                                mainMenu.setValue(mainMenu.getFocus(), inputBox.getString().toLowerCase());
                                break;
                            }
                            hideInput();
                            mainMenu.setValue(mainMenu.getFocus(), value);
                            if (actionCode == 6) {
                                mainMenu.setText(mainMenu.getFocus(), value);
                                if (!inputBox.getTitle().equals(AppUtil.getText(101))
                                        && inputBox.getTitle().equals(AppUtil.getText(303))) {
                                }
                            }
                            break;
                        }
                        case 7: {
                            String message = inputBox2.getString().trim();
                            if (message.length() > 0) {
                                synchronized (contactBook) {
                                    ChatTab chat = contactBook.getChat(contactBook.selected);
                                    chat.markRead();
                                    String chatFont = SettingsStore.settings.getString((short) 12);
                                    // Commands starting with "/" are not echoed locally
                                    if (!message.startsWith("/")) {
                                        String style = formatMessage(message, baseUrl);
                                        if (chatFont != null && chatFont.length() > 0) {
                                            chat.addMessage(0, SettingsStore.settings.getString((short) 1), message, style,
                                                    (short) 1, -1, chat.textColor, baseUrl, true, chatFont, 0);
                                        } else {
                                            chat.addMessage(0, SettingsStore.settings.getString((short) 1), message, style,
                                                    (short) 1, -1, chat.textColor, baseUrl, true, "0", 0);
                                        }
                                    }
                                    // The message goes to the first target the chat has: room,
                                    // contact id, username, then IM name.
                                    if (chat.roomName != null) {
                                        connection.sendGroupMessage((short) chat.getImType(), chat.roomName, message,
                                                chat.getType(), null, (short) 1, chat.textColor);
                                        connection.sendFontStyle(chatFont, fontStyle, fontColor);
                                    } else if (chat.getContactId() != -1) {
                                        connection.sendMessage((short) chat.getImType(), chat.getName(), chat.getContactId(),
                                                message, null, (short) 1, chat.textColor);
                                        // For contact chats the font style is sent only when a
                                        // chat font is set.
                                        if (chatFont != null && chatFont != "" && chatFont.length() > 0) {
                                            connection.sendFontStyle(chatFont, fontStyle, fontColor);
                                        }
                                    } else if (chat.getUsername() != null) {
                                        connection.sendMessage((short) chat.getImType(), chat.getUsername(), -1, message, null,
                                                (short) 1, chat.textColor);
                                        connection.sendFontStyle(chatFont, fontStyle, fontColor);
                                    } else if (chat.getImName(chat.getImType()) != null) {
                                        connection.sendMessage((short) chat.getImType(), chat.getImName(chat.getImType()), -1,
                                                message, null, (short) 1, chat.textColor);
                                    }
                                }
                                currentMode = 6;
                                break;
                            }
                            return;
                        }
                        case 38:
                            if (hasText(inputBox)) {
                                clearMenuStack();
                                // Opens a chat with the typed name in lower case, adding it as
                                // field 57 as well.
                                StoredEntry contact = new StoredEntry(inputBox.getString().toLowerCase(), 1, 1, 0);
                                contact.addField(57, inputBox.getString().toLowerCase(), 0, 0);
                                contactBook.openChat(contact, 1, 1);
                                break;
                            }
                            return;
                        case 47:
                            contactBook.getPage(contactBook.selected).setInput(inputBox.getString());
                            break;
                        case 54:
                            // The old status (property 4) goes with the new one, so the request is
                            // sent before the stored value is replaced.
                            connection.changeStatus(inputBox.getString(), SettingsStore.settings.getString((short) 4));
                            clearMenuStack();
                            SettingsStore.settings.put(new PropertyValue((short) 4, inputBox.getString()));
                            SettingsStore.save();
                            invalidate(Integer.MAX_VALUE);
                            break;
                        case 109:
                            if (inputBox.getString() != null && inputBox.getString().trim().length() > 0) {
                                addContact(inputBox.getString(), (byte) 1);
                            }
                            break;
                        default:
                            break;
                    }
                    display.setCurrent(this);
                    invalidate(Integer.MAX_VALUE);
                    return;
                }
                if (notice != null) {
                    // A notice with its own action takes precedence over actionCode.
                    if (notice.action != -1) {
                        switch (notice.action) {
                            case 107:
                                connection.sendFriendRequest(targetName, true);
                                dismissNotice();
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                return;
                            case 108:
                                selectedContact = chatList.getEntry(chatList.getSelectedIndex());
                                connection.sendFriendRequest(selectedContact.username, true);
                                dismissNotice();
                                clearMenuStack();
                                invalidate(Integer.MAX_VALUE);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    switch (actionCode) {
                        case 12:
                            dismissNotice();
                            currentMode = 15;
                            break;
                        case 14:
                            pendingUrl = null;
                            busy = false;
                            dismissNotice();
                            actionCode = 0;
                            setScreen(3);
                            contactBook.setVisible(contactBook.getIndexByType(2), false);
                            break;
                        case 15:
                            if (hasText(inputBox)) {
                                controller.track(13, 7);
                                hideInput();
                                showProgress(AppUtil.getText(260));
                                connection.sendCommand((short) 205, inputBox.getString());
                            }
                            return;
                        case 18:
                            setScreen(1);
                            dismissNotice();
                            break;
                        case 20:
                            setScreen(1);
                            break;
                        case 21: {
                            dismissNotice();
                            showProgress(AppUtil.getText(238));
                            clearMenuStack();
                            int index = contactBook.indexOf(selectedContact.username);
                            // Index 0 is never closed here, only tabs after the first.
                            if (index > 0) {
                                contactBook.close(index);
                            }
                            connection.sendCommand((short) 406, selectedContact.contactId);
                            return;
                        }
                        case 22:
                            showProgress(AppUtil.getText(238));
                            connection.sendCommand((short) 409, activeRoom.groupId);
                            return;
                        case 23:
                            dismissNotice();
                            clearMenuStack();
                            currentMode = 41;
                            break;
                        case 28:
                            dismissNotice();
                            resendInput(inputText);
                            break;
                        case 29:
                            dismissNotice();
                            showProgress(AppUtil.getText(261));
                            connection.resendVerification(inputText, secondaryText, 0, 1);
                            break;
                        case 30:
                            stage = 3;
                            // The profile packet is created on first use. The chosen service id is
                            // stored in it, disabled locally, and then the IM login starts.
                            if (profileStore == null) {
                                profileStore = new SettingsPacket((short) 906);
                            }
                            dismissNotice();
                            clearMenuStack();
                            profileStore.put(new PropertyValue((short) 30, (byte) pageCount));
                            SettingsStore.setImEnabled(pageCount, 0);
                            showProgress(findImService(pageCount).name);
                            connection.loginIm((byte) 1);
                            break;
                        case 31:
                            dismissNotice();
                            connection.sendRoomCommand((short) 706, targetName, contactBook.getChat(contactBook.selected).roomName);
                            break;
                        case 33:
                            dismissNotice();
                            connection.sendRoomCommand((short) 709, targetName, contactBook.getChat(contactBook.selected).roomName);
                            break;
                        case 43:
                            dismissNotice();
                            if (messageQueue.size() > 0) {
                                messageQueue.removeElementAt(0);
                            }
                            break;
                        case 61: {
                            notifyFlag = true;
                            clearMenuStack();
                            dismissNotice();
                            showProgress(AppUtil.getText(238));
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
                            dismissNotice();
                            break;
                    }
                    invalidate(Integer.MAX_VALUE);
                    return;
                }
                PageView page = contactBook.getPage(contactBook.selected);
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
                        DialogBox error = new DialogBox(2, AppUtil.getText(120));
                        if (mainMenu.getLabel(mainMenu.getFocus()).compareTo(AppUtil.getText(145)) == 0) {
                            if (currentMode == 30) {
                                showProgress(AppUtil.getText(264));
                                connection.requestPage(5);
                            }
                        } else if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(56))) {
                            showProgress(AppUtil.getText(264));
                            connection.fetchLanguageList("http://www.chatapp.example/sites/resources/language/v4.6/l");
                        } else {
                            if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(86))) {
                                currentMode = 54;
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(189))) {
                                if (errorShown) {
                                    controller.track(2, 8);
                                }
                                currentMode = 13;
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(306))) {
                                if (!errorShown) {
                                    needsReconnect = true;
                                } else {
                                    controller.track(2, 8);
                                }
                                connectionMode = 2;
                                showStatus(1, AppUtil.getText(308) + AppUtil.getText(306));
                                connection.sendRequest((short) 2);
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(148))) {
                                if (!errorShown) {
                                    needsReconnect = true;
                                } else {
                                    controller.track(2, 8);
                                }
                                connectionMode = 1;
                                // Choosing HTTP always resets the gateway to the fixed address
                                // before reconnecting.
                                ServerConnection.httpGateway = "http://gateway.chatapp.example/";
                                showStatus(1, AppUtil.getText(308) + AppUtil.getText(148));
                                connection.sendRequest((short) 2);
                                invalidate(Integer.MAX_VALUE);
                                return;
                            }
                            if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(387))) {
                                showTextInput(AppUtil.getText(387), "", 320, 2, 13);
                                return;
                            }
                            if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(412))) {
                                if (hasText(inputBox)) {
                                    showProgress(AppUtil.getText(238));
                                    connection.sendCommand((short) 204, inputBox.getString());
                                }
                                return;
                            }
                            if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(262))) {
                                currentMode = 40;
                            } else if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(410))) {
                                controller.track(14, 7);
                                controller.track(-1, -1);
                                setScreen(2);
                                contactBook.show(contactBook.selected);
                            } else if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(127))) {
                                currentMode = 14;
                            } else if (currentMode != 62 && mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(247))) {
                                controller.reset();
                                controller.track(3, 4);
                                currentMode = 62;
                                invalidate(Integer.MAX_VALUE);
                            } else if (currentMode == 62 && mainMenu.getType(mainMenu.getFocus()) != 5) {
                                controller.track(10, 3);
                                controller.track(6, 3);
                                showStatus(1, AppUtil.getText(264));
                                pendingInput = mainMenu.getLabel(mainMenu.getFocus());
                                connection.startRegistration();
                            } else if (!mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(307))) {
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
                                String accessPoint = null;
                                int useSocket = 0;
                                int useHttp = 0;
                                Object primary = null;
                                Object secondary = null;
                                int statusIndex = 0;
                                String groupValue = null;
                                String verifyCode = null;
                                int choiceIndex = -1;
                                int count = mainMenu.size();
                                for (int i = 0; i < count; i++) {
                                    String fieldLabel = mainMenu.getLabel(i);
                                    String fieldValue = mainMenu.getValue(i);
                                    // A lone "+" counts as empty, so a number field left at its
                                    // prefix is treated as missing.
                                    boolean hasValue = fieldValue != null && fieldValue.length() > 0
                                            && fieldValue.compareTo("+") != 0;
                                    if (mainMenu.getType(i) != 0 && mainMenu.getType(i) != 16 && mainMenu.getType(i) != 3) {
                                        if (mainMenu.getType(i) == 9) {
                                            if (fieldLabel.equals(AppUtil.getText(199))) {
                                                if (hasValue) {
                                                    mobileNumber = fieldValue;
                                                } else if (currentMode != 9) {
                                                    valid = false;
                                                    error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                    break;
                                                }
                                            }
                                        } else if (mainMenu.getType(i) == 1) {
                                            if (fieldLabel.equals(AppUtil.getText(227))) {
                                                if (!hasValue) {
                                                    valid = false;
                                                    error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                    break;
                                                }
                                                password = fieldValue;
                                                if (currentMode == 15) {
                                                    password = fieldValue.toString();
                                                }
                                            }
                                        } else if (mainMenu.getType(i) == 12) {
                                            if (currentMode == 57 || currentMode == 52 || currentMode == 1) {
                                                ChoiceField field = (ChoiceField) mainMenu.fields.elementAt(i);
                                                // Choice index 1 is treated as "not chosen" and
                                                // makes the field fail.
                                                if (field.selectedIndex == 1) {
                                                    valid = false;
                                                    error.addLine(AppUtil.format(AppUtil.getText(167), field.label));
                                                } else if (field.selectedIndex != -1) {
                                                    if (field.label.equals(AppUtil.getText(188))) {
                                                        // The option value must be a decimal number here, or
                                                        // parseInt throws.
                                                        choiceIndex = Integer.parseInt(
                                                                ((ChoiceOption) field.options.elementAt(field.selectedIndex)).value);
                                                    } else if (field.label.equals(AppUtil.getText(140))) {
                                                        groupValue = ((ChoiceOption) field.options.elementAt(field.selectedIndex)).value;
                                                    }
                                                }
                                            }
                                        } else if (mainMenu.getType(i) == 6) {
                                            if (mainMenu.getValue(i).equals("TC")) {
                                                if (!mainMenu.isSelected(i)) {
                                                    valid = false;
                                                    error.addLine(AppUtil.getText(352));
                                                    break;
                                                }
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(306))) {
                                                if (mainMenu.isSelected(i)) {
                                                    useSocket = 1;
                                                    useHttp = 0;
                                                }
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(148))) {
                                                if (mainMenu.isSelected(i)) {
                                                    useSocket = 0;
                                                    useHttp = 1;
                                                }
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(289))) {
                                                optIn = mainMenu.isSelected(i);
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(23))) {
                                                mainMenu.isSelected(i);
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(33))) {
                                                mainMenu.isSelected(i);
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(416))) {
                                                active = mainMenu.isSelected(i);
                                                SettingsStore.setInt(25, active ? 1 : 0);
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(252))) {
                                                int enabled = mainMenu.isSelected(i) ? 1 : 0;
                                                SettingsStore.settings.put(new PropertyValue((short) 8, enabled));
                                                SettingsStore.save();
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(27))) {
                                                int enabled = mainMenu.isSelected(i) ? 1 : 0;
                                                SettingsStore.settings.put(new PropertyValue((short) 5, enabled));
                                                SettingsStore.save();
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(184))) {
                                                int enabled = mainMenu.isSelected(i) ? 1 : 0;
                                                SettingsStore.settings.put(new PropertyValue((short) 7, enabled));
                                                SettingsStore.save();
                                                // Turning the option on keeps 99 history entries;
                                                // off keeps 1.
                                                if (mainMenu.isSelected(i)) {
                                                    historyLimit = 99;
                                                } else {
                                                    historyLimit = 1;
                                                }
                                            } else if (mainMenu.getValue(i).equals(AppUtil.getText(46))) {
                                                // Setting 15 is stored as 2 when checked and 1 when
                                                // not.
                                                SettingsStore.setInt(15, mainMenu.isSelected(i) ? 2 : 1);
                                            }
                                        }
                                    } else if (fieldLabel.equals(AppUtil.getText(328))) {
                                        if (hasValue) {
                                            userName = mainMenu.getValue(i);
                                            if (currentMode == 15) {
                                                accountName = fieldValue;
                                            }
                                        } else if (userName == null) {
                                            valid = false;
                                            error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                            break;
                                        }
                                    } else if (!fieldLabel.equals(AppUtil.getText(104)) && !fieldLabel.equals(AppUtil.getText(357))
                                            && !fieldLabel.equals(AppUtil.getText(212))) {
                                        if (fieldLabel.equals(AppUtil.getText(197))) {
                                            if (hasValue) {
                                                accountName = fieldValue;
                                            } else if (currentMode != 9) {
                                                valid = false;
                                                error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                break;
                                            }
                                        } else if (fieldLabel.equals(AppUtil.getText(227))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                break;
                                            }
                                            password = fieldValue;
                                        } else if (fieldLabel.equals(AppUtil.getText(268))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                break;
                                            }
                                            verifyCode = fieldValue;
                                        } else if (fieldLabel.equals(AppUtil.getText(199))) {
                                            if (hasValue) {
                                                mobileNumber = fieldValue;
                                            } else if (currentMode != 9) {
                                                valid = false;
                                                error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                break;
                                            }
                                        } else if (fieldLabel.equals(AppUtil.getText(200))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                break;
                                            }
                                        } else if (fieldLabel.equals(AppUtil.getText(201))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                break;
                                            }
                                        } else if (fieldLabel.equals(AppUtil.getText(285))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                break;
                                            }
                                            serverAddress = fieldValue;
                                        } else if (fieldLabel.equals(AppUtil.getText(233))) {
                                            if (!hasValue) {
                                                valid = false;
                                                error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                                break;
                                            }
                                            accessPoint = fieldValue;
                                        } else if (fieldValue != null && fieldValue.length() > 0
                                                && findImTypeId(fieldLabel.trim()) >= 0) {
                                            if (fieldTypes == null) {
                                                fieldTypes = new Vector();
                                            }
                                            fieldTypes.addElement("" + findImTypeId(fieldLabel.trim()));
                                            if (fieldValues == null) {
                                                fieldValues = new Vector();
                                            }
                                            fieldValues.addElement(fieldValue);
                                        }
                                    } else {
                                        if (!hasValue || fieldValue.trim().equals("")) {
                                            valid = false;
                                            error.addLine(AppUtil.format(AppUtil.getText(167), fieldLabel));
                                            break;
                                        }
                                        nickname = fieldValue;
                                    }
                                }
                                if (valid) {
                                    switch (currentMode) {
                                        case 1:
                                            showProgress(AppUtil.getText(238));
                                            connection.updateProfile(null, null, userName, (byte) choiceIndex,
                                                    groupValue != null && !groupValue.equals(AppUtil.getText(218))
                                                            ? Integer.parseInt(groupValue) : -1, false, null);
                                            break;
                                        case 9:
                                            showProgress(AppUtil.getText(238));
                                            connection.saveContact(nickname, mobileNumber, accountName, fieldValues, fieldTypes,
                                                    selectedContact.contactId, selectedContact.groupId);
                                            break;
                                        case 13: {
                                            if (!errorShown) {
                                                needsReconnect = true;
                                            }
                                            String server = serverAddress.toLowerCase();
                                            if (useSocket != 0) {
                                                connectionMode = 2;
                                                if (server.startsWith("http://")) {
                                                    server = server.substring(7);
                                                }
                                                ServerConnection.socketHost = server;
                                                ServerConnection.accessPoint = accessPoint;
                                            } else if (useHttp != 0) {
                                                connectionMode = 1;
                                                ServerConnection.httpGateway = server;
                                                ServerConnection.accessPoint = accessPoint;
                                                server.startsWith("http://");
                                                if (!server.endsWith("/")) {
                                                    ServerConnection.httpGateway = ServerConnection.httpGateway + "/";
                                                }
                                            }
                                            showStatus(1, AppUtil.getText(308));
                                            connection.sendRequest((short) 2);
                                            break;
                                        }
                                        case 14:
                                            showProgress(AppUtil.getText(263));
                                            connection.requestPasswordReset(mobileNumber);
                                            break;
                                        case 15:
                                            login(accountName, password);
                                            break;
                                        case 23:
                                            showProgress(AppUtil.getText(238));
                                            connection.sendVerification(mobileNumber, nickname);
                                            break;
                                        case 30:
                                            showProgress(AppUtil.getText(238));
                                            connection.register(pendingInput, password, mobileNumber, lastPayload, verifyCode);
                                            break;
                                        case 40: {
                                            controller.track(13, 7);
                                            showProgress(AppUtil.getText(238));
                                            connection.sendCommand((short) 205, mobileNumber);
                                            break;
                                        }
                                        case 52:
                                            showProgress(AppUtil.getText(238));
                                            connection.updateAccount(nickname, mobileNumber, null, null, null, null, null, null,
                                                    groupValue != null && !groupValue.equals(AppUtil.getText(218))
                                                            ? Integer.parseInt(groupValue) : -1, false, null);
                                            break;
                                        case 57:
                                            showProgress(AppUtil.getText(238));
                                            connection.updateAccount(null, null, userName, null, null, null, null, null,
                                                    groupValue != null && !groupValue.equals(AppUtil.getText(218))
                                                            ? Integer.parseInt(groupValue) : -1, optIn, null);
                                            break;
                                        case 60:
                                            showProgress(AppUtil.getText(238));
                                            connection.sendCode(verifyCode);
                                            break;
                                        case 62:
                                            showProgress(AppUtil.getText(264));
                                            connection.checkAvailability(AppUtil.format(
                                                    "http://www.chatapp.example/sites/index.php?c=registration_api&v=midlet&a=check_username&username=%s",
                                                    userName));
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    errorItems.addElement(error);
                                }
                            } else {
                                openBrowser("http://www.chatapp.example/sites/index.php?c=help&v=wap&a=tc");
                            }
                        }
                        invalidate(Integer.MAX_VALUE);
                        return;
                    }
                    case 43:
                        if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(183))) {
                            controller.track(4, 2);
                            currentMode = 15;
                        } else if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(248))) {
                            controller.track(3, 2);
                            currentMode = 62;
                            resetRegistration();
                            cancelProgress();
                        } else if (mainMenu.getLabel(mainMenu.getFocus()).equals(AppUtil.getText(56))) {
                            controller.track(5, 2);
                            showProgress(AppUtil.getText(264));
                            connection.fetchLanguageList("http://www.chatapp.example/sites/resources/language/v4.6/l");
                        }
                        invalidate(Integer.MAX_VALUE);
                        return;
                    case 45:
                    case 47:
                        if (currentMode == 47 && itemHelper != null && itemHelper.state == 0) {
                            itemHelper.open();
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        // actionCode -1 sends the picked or captured data as an attachment (kind
                        // 2) to the current chat and adds a local placeholder line.
                        if (actionCode == -1) {
                            synchronized (contactBook) {
                                ChatTab chat = contactBook.getChat(contactBook.selected);
                                chat.markRead();
                                chat.addMessage(0, SettingsStore.settings.getString((short) 1), AppUtil.getText(282), null,
                                        (short) 1, -1, -1, null, true, SettingsStore.settings.getString((short) 12), 0);
                                if (chat.getContactId() != -1) {
                                    connection.sendMessage((short) chat.getImType(), chat.getName(), chat.getContactId(),
                                            AppUtil.getText(282), currentMode == 45 ? fileTransfer.data : itemHelper.data,
                                            (short) 2, -1);
                                } else if (chat.roomName != null) {
                                    connection.sendGroupMessage((short) chat.getImType(), chat.roomName, null, chat.getType(),
                                            currentMode == 45 ? fileTransfer.data : itemHelper.data, (short) 2, -1);
                                } else if (chat.getContactId() == -1 && chat.roomName == null) {
                                    connection.sendMessage((short) chat.getImType(), chat.getName(), chat.getContactId(),
                                            AppUtil.getText(282), currentMode == 45 ? fileTransfer.data : itemHelper.data,
                                            (short) 2, -1);
                                }
                            }
                            currentMode = 6;
                            invalidate(Integer.MAX_VALUE);
                            return;
                        }
                        if (actionCode == 26) {
                            short imageType = 1;
                            if (page != null) {
                                String[] action = null;
                                try {
                                    action = page.getAction();
                                } catch (Exception ignored) {
                                }
                                // The image type comes from the page action's first element. Type
                                // 3 is sent as 1, and without an action the type stays 1.
                                if (action != null && (imageType = Short.parseShort(action[0])) == 3) {
                                    imageType = 1;
                                }
                            }
                            showProgress(AppUtil.getText(238));
                            connection.uploadPhoto((short) 1, currentMode == 45 ? fileTransfer.data : itemHelper.data,
                                    imageType, (byte) 0);
                            // Both data buffers are released after the upload is queued so the
                            // bytes are not kept twice.
                            if (itemHelper != null) {
                                itemHelper.data = null;
                            }
                            if (fileTransfer != null) {
                                fileTransfer.data = null;
                            }
                            currentMode = 48;
                            actionCode = -1;
                            return;
                        }
                        if (actionCode == 55) {
                            showProgress(AppUtil.getText(238));
                            connection.uploadPhoto((short) 1, currentMode == 45 ? fileTransfer.data : itemHelper.data,
                                    (short) -1, (byte) 1);
                            currentMode = 10;
                            actionCode = -1;
                            return;
                        }
                        break;
                    case 48:
                        navigationArgs = page.getAction();
                        clearMenuStack();
                        if (navigationArgs != null) {
                            // Action "2" returns a photo id. With actionCode 55 it becomes the
                            // avatar; the old avatar (property 3) goes with the request before it
                            // is overwritten. Otherwise the photo is sent to the chat saved in
                            // pendingTabId/pendingId.
                            if (navigationArgs[0].equals("2")) {
                                if (actionCode == 55) {
                                    contactBook.close(contactBook.indexOfPage(page));
                                    contactBook.show(contactBook.getIndexByType(1));
                                    connection.setAvatar(navigationArgs[1], SettingsStore.settings.getString((short) 3));
                                    iconImage = null;
                                    SettingsStore.settings.put(new PropertyValue((short) 3, navigationArgs[1]));
                                    SettingsStore.save();
                                    actionCode = -1;
                                    invalidate(Integer.MAX_VALUE);
                                    return;
                                }
                                synchronized (contactBook) {
                                    int index = contactBook.find(pendingTabId, pendingId);
                                    // If the saved chat was closed meanwhile, nothing is sent and
                                    // the page stays open.
                                    if (index == -1) {
                                        return;
                                    }
                                    ChatTab chat = contactBook.getChat(index);
                                    chat.addMessage(0, SettingsStore.settings.getString((short) 1), AppUtil.getText(282), null,
                                            (short) 1, -1, -1, null, true, SettingsStore.settings.getString((short) 12), 0);
                                    if (chat.getContactId() != -1) {
                                        connection.sendMessage((short) chat.getImType(), chat.getName(), chat.getContactId(),
                                                navigationArgs[1], null, (short) 5, chat.textColor);
                                    } else if (chat.roomName != null) {
                                        connection.sendGroupMessage((short) chat.getImType(), chat.roomName, navigationArgs[1],
                                                chat.getType(), null, (short) 5, chat.textColor);
                                    } else if (chat.getContactId() == -1 && chat.roomName == null) {
                                        connection.sendMessage((short) chat.getImType(), chat.getName(), chat.getContactId(),
                                                navigationArgs[1], null, (short) 5, chat.textColor);
                                    }
                                }
                                contactBook.close(contactBook.indexOfPage(page));
                            } else if (!navigationArgs[0].equals("0") && !navigationArgs[0].equals("1")) {
                                if (navigationArgs[0].equals("4")) {
                                    actionCode = 32;
                                    showNotice(AppUtil.getText(122), 32, AppUtil.getText(81), currentMode, 5, -1);
                                } else {
                                    menuStack.addElement(buildPhotoMenu(26));
                                }
                            } else if (navigationArgs[1].startsWith("chatapp:")) {
                                openLink(navigationArgs[1], page);
                            } else {
                                openPage(navigationArgs[1], navigationArgs[2], true, true, page);
                            }
                        }
                        invalidate(Integer.MAX_VALUE);
                        return;
                    case 49: {
                        controller.track(8, 1);
                        currentMode = 54;
                        invalidate(Integer.MAX_VALUE);
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }
}
