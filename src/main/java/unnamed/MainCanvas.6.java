package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class MainCanvas
        extends Canvas
        implements Runnable, CommandListener {

    // ─── Статические поля ──────────────────────────────────────────────────

    public static String appVersion;
    public static int cursorPos;
    public static String statusText;
    public static int screenWidth;
    public static int screenHeight;
    public static int contentWidth;
    public static int headerHeight;
    public static int contentHeight2;
    public static boolean initialized = true;
    public static SettingsPacket currentPage;
    public static SettingsPacket avatarRecord;
    public static Image logoImage;
    public static Image iconImage;
    public static String baseUrl;
    public static Graphics graphics;
    public static Font font;
    public static int activeKey;
    public static int currentMode;
    public static String hintKey;

    // ─── Модели экранов ────────────────────────────────────────────────────
    public TabController contactBook;
    public EntryList chatList;
    public ServerConnection connection;
    public MessageList notifier;
    public ListMenu cleanupTask;

    // ─── Дисплей ───────────────────────────────────────────────────────────
    public Display display;
    public boolean visible = true;
    public boolean showProgressBar;

    // ─── Меню ──────────────────────────────────────────────────────────────
    public ListMenu2 mainMenu;
    public ListMenu2 secondaryMenu;
    public int focusIndex2;
    public int itemCount;

    // ─── Очереди активности ────────────────────────────────────────────────
    public Vector history;
    public Vector backStack;
    public ThumbnailGrid gameHelper;
    private ThumbnailGrid listModel;
    public AnimatedOverlay progressBar;

    // ─── Menu стек ─────────────────────────────────────────────────────────
    public Vector menuStack;
    public Vector errorItems;
    private FileBrowser itemHelper;

    // ─── Команды ───────────────────────────────────────────────────────────
    private Command backCommand;
    private Command addItemCommand;
    private Command exitCommand2;
    private Command confirmCommand;
    private Command cancelCommand;
    private Command activeCommand;
    private Command acceptCommand2;
    private Command declineCommand;

    private Vector browserStack;
    private TextBox inputBox;
    private TextBox inputBox2;
    public static int actionCode;
    private boolean keysEnabled = false;

    // ─── showInputBox(title, value, maxLen, constraints, actionCode) ──────
    public final void showInputBox(String title, String defaultValue,
                                   int maxChars, int constraints, int action) {
        // actionCode is static and stays set after the box closes. keyPressed reads it later, for
        // example value 7 while inputBox2 is current.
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
        activeCommand = confirmCommand;
    }

    // Коды игровых действий: 1 — вверх, 2 — влево, 5 — вправо, 6 — вниз, 8 — выбор
    public final void keyPressed(int keyCode) {
        // Until keysEnabled becomes true, every key press is dropped. It starts false, and
        // keyRepeated forwards into this method, so held keys are ignored too.
        if (!keysEnabled) {
            return;
        }
        // Any exception thrown while handling a key is swallowed by the empty catch at the end.
        // The key is then lost with no feedback, and the screen may be partly updated.
        try {
            int gameAction = getGameAction(keyCode);
            ListMenu3 dialog = getTopDialog();
            DialogBox overlay = getTopOverlay();
            PageManager page = null;
            if (contactBook != null) {
                page = contactBook.pageAt(contactBook.selected);
            }
            switch (gameAction) {
                case 1:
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
                                if (contactBook.modelAt(contactBook.selected).scrollUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 7:
                                if (gameHelper.moveUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 10:
                                chatList.selectGroupStart();
                                addRepaintFlags(2);
                                break;
                            case 36:
                            case 49:
                                secondaryMenu.scrollUp();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            case 47:
                                itemHelper.scrollUp();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            case 48:
                                page.focusNext();
                                addRepaintFlags(2);
                                break;
                            case 50:
                                if (notifier.previousLink()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 55:
                                if (cleanupTask.moveUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 59:
                                if (listModel.moveUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 61:
                                if (((ThumbnailGrid) null).moveUp()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            default:
                                ListMenu2 menu;
                                (menu = mainMenu).moveFocusUp();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                        }
                    }
                    break;
                case 2:
                    // Left and right are ignored while a progress bar runs or error items are
                    // listed.
                    if (progressBar != null) {
                        return;
                    }
                    if (!errorItems.isEmpty()) {
                        return;
                    }
                    if (menuStack.isEmpty()) {
                        // When contactBook holds a single tab, horizontal keys do nothing in these
                        // modes.
                        if (contactBook.items.size() == 1) {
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
                                contactBook.moveSelection(1);
                                break;
                            case 7:
                                if (gameHelper.moveLeft()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 47:
                                if (itemHelper.scrollLeft()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                break;
                            case 59:
                                if (listModel.moveLeft()) {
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
                case 5:
                    if (progressBar != null) {
                        return;
                    }
                    if (!errorItems.isEmpty()) {
                        return;
                    }
                    if (menuStack.isEmpty()) {
                        if (contactBook.items.size() == 1) {
                            return;
                        }
                        switch (currentMode) {
                            case 6:
                            case 10:
                            case 48:
                            case 50:
                            case 55:
                                contactBook.moveSelection(2);
                                break;
                            case 7:
                                if (gameHelper.moveRight()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 47:
                                if (itemHelper.scrollRight()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                break;
                            case 59:
                                if (listModel.moveRight()) {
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
                        // Right confirms with exitCommand2 only when the dialog is not empty and
                        // its selected item is checked.
                        if (dialog.items.size() != 0) {
                            if (dialog.isChecked(dialog.selected)) {
                                commandAction(exitCommand2, this);
                            }
                        }
                    }
                    break;
                case 6:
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
                                if (contactBook.modelAt(contactBook.selected).scrollDown()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 7:
                                if (gameHelper.moveDown()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 10:
                                chatList.advanceSelection(false);
                                break;
                            case 36:
                            case 49:
                                secondaryMenu.scrollDown();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            case 47:
                                itemHelper.scrollDown();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            case 48:
                                page.activateField();
                                addRepaintFlags(2);
                                break;
                            case 50:
                                if (notifier.nextLink()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 55:
                                if (cleanupTask.moveDown(false)) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 59:
                                if (listModel.moveDown()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            case 61:
                                if (((ThumbnailGrid) null).moveDown()) {
                                    addRepaintFlags(2);
                                }
                                break;
                            default:
                                ListMenu2 menu;
                                (menu = mainMenu).moveFocusDown();
                                addRepaintFlags(Integer.MAX_VALUE);
                                break;
                        }
                    }
                    break;
                case 8:
                    if (progressBar != null) {
                        return;
                    }
                    // While error items or a dialog are showing, FIRE runs the active command and
                    // skips the screen-specific handling below.
                    if (!errorItems.isEmpty()) {
                        if (activeCommand != null) {
                            commandAction(activeCommand, this);
                        }
                    } else if (!menuStack.isEmpty()) {
                        if (activeCommand != null) {
                            commandAction(activeCommand, this);
                        }
                    } else if (currentMode == 10) {
                        StoredEntry entry;
                        // What FIRE does on the selected chat entry depends on its mode. Modes 6,
                        // 7 and 8 act only while ServerConnection.reconnecting is set. Mode 1
                        // opens an item menu. Mode 0 toggles the entry's visible flag.
                        if ((entry = chatList.getEntry(chatList.getSelectedIndex())).mode == 6) {
                            if (ServerConnection.reconnecting) {
                                loadPage(hintKey, null, true, true, null);
                            }
                        } else if (entry.mode == 1) {
                            menuStack.addElement(createItemMenu(entry, true, false));
                            addRepaintFlags(Integer.MAX_VALUE);
                        } else if (entry.mode == 0) {
                            chatList.setNoteAt(!entry.visible, chatList.getSelectedIndex());
                            addRepaintFlags(Integer.MAX_VALUE);
                        } else if (entry.mode == 8) {
                            if (ServerConnection.reconnecting) {
                                showStatusUpdate();
                            }
                        } else if (entry.mode == 7 && ServerConnection.reconnecting) {
                            loadPage(chatList.getEntry(chatList.getSelectedIndex()).tag, null, true, true, null);
                        }
                    } else if (currentMode == 48) {
                        // addItemCommand is skipped while the page is busy. exitCommand2 still
                        // runs in every case.
                        if (!page.busy) {
                            commandAction(addItemCommand, this);
                        }
                        commandAction(exitCommand2, this);
                    } else if (currentMode == 6) {
                        // Tab types 4 and 5 choose between backCommand, declineCommand and
                        // acceptCommand2 from the model's visible flag. Without reconnecting,
                        // every tab type runs add and then exit.
                        switch (contactBook.typeAt(contactBook.selected)) {
                            case 4:
                            case 5:
                                if (ServerConnection.reconnecting) {
                                    if (!contactBook.modelAt(contactBook.selected).visible) {
                                        if (contactBook.typeAt(contactBook.selected) == 4) {
                                            commandAction(backCommand, this);
                                        } else {
                                            commandAction(declineCommand, this);
                                        }
                                    } else {
                                        commandAction(acceptCommand2, this);
                                    }
                                } else {
                                    commandAction(addItemCommand, this);
                                    commandAction(exitCommand2, this);
                                }
                                break;

                            default:
                                if (ServerConnection.reconnecting) {
                                    commandAction(acceptCommand2, this);
                                } else {
                                    commandAction(addItemCommand, this);
                                    commandAction(exitCommand2, this);
                                }
                                break;
                        }
                    } else if (currentMode == 55) {
                        if (ServerConnection.reconnecting) {
                            handleListItemAction();
                        }
                    } else if (currentMode == 50) {
                        // A negative selection means no link is chosen, so nothing runs.
                        if (notifier.selected >= 0) {
                            commandAction(activeCommand, this);
                            commandAction(exitCommand2, this);
                        }
                    } else if (display.getCurrent() == inputBox2) {
                        if (actionCode == 7) {
                            commandAction(cancelCommand, this);
                        }
                    } else if (activeCommand != null) {
                        commandAction(activeCommand, this);
                    }
                    break;
                default:
                    // The remaining branches test raw key codes from the Canvas constants: 35 is
                    // pound, 42 is star, 49 is 1, 51 is 3, 55 is 7 and 57 is 9. They run only when
                    // no error items are listed.
                    if (errorItems != null && errorItems.isEmpty()) {
                        // '#' — открыть меню текущей вкладки
                        if (keyCode == 35 && progressBar == null && currentMode != 61 && currentMode != 7 && currentMode != 59) {
                            if (getTopOverlay() == null) {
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
                                    if (contactBook.buildMenu().items.size() == 0) {
                                        return;
                                    }
                                    menuStack.addElement(contactBook.buildMenu());
                                    addRepaintFlags(Integer.MAX_VALUE);
                                    return;
                                }
                            }
                            return;
                        }
                        // Each per-mode block below applies only when no dialog is stacked, and it
                        // returns even when the key has no meaning there.
                        if (currentMode == 10 && menuStack != null && menuStack.isEmpty()) {
                            if (keyCode == 51) {
                                chatList.selectDown();
                            } else if (keyCode == 57) {
                                chatList.selectUp();
                            } else if (keyCode == 49) {
                                chatList.selectFirst();
                            } else if (keyCode == 55) {
                                chatList.selectLast();
                            }
                            return;
                        }
                        if (currentMode == 48 && menuStack != null && menuStack.isEmpty()) {
                            if (keyCode == 57) {
                                page.scrollUp();
                            } else if (keyCode == 51) {
                                page.scrollDown();
                            }
                            return;
                        }
                        if ((currentMode == 7 || currentMode == 61 || currentMode == 59) && menuStack != null && menuStack.isEmpty()) {
                            if (keyCode == 57) {
                                if (gameHelper.nextPage()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                            } else if (keyCode == 51 && gameHelper.previousPage()) {
                                addRepaintFlags(Integer.MAX_VALUE);
                            }
                            return;
                        }
                        if (currentMode == 50 && menuStack != null && menuStack.isEmpty()) {
                            if (keyCode == 57) {
                                notifier.selectNext();
                            } else if (keyCode == 51) {
                                notifier.selectPrevious();
                            } else if (keyCode == 49) {
                                notifier.selectFirst();
                            } else if (keyCode == 55) {
                                notifier.selectLast();
                            }
                            return;
                        }
                        if (currentMode == 6) {
                            MessageList2 messages = contactBook.modelAt(contactBook.selected);
                            // In mode 6, keys 9, 3, 1 and 7 page down, page up, jump to the top
                            // and jump to the bottom of the selected tab's messages. They redraw
                            // only when the position changed.
                            if (keyCode == 57 && menuStack != null && menuStack.isEmpty()) {
                                if (messages.pageDown()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                return;
                            }
                            if (keyCode == 51 && menuStack != null && menuStack.isEmpty()) {
                                if (messages.pageUp()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                return;
                            }
                            if (keyCode == 49 && menuStack != null && menuStack.isEmpty()) {
                                if (messages.scrollToTop()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                return;
                            }
                            if (keyCode == 55 && menuStack != null && menuStack.isEmpty()) {
                                if (messages.scrollToBottom()) {
                                    addRepaintFlags(Integer.MAX_VALUE);
                                }
                                return;
                            }
                            if (keyCode == 42) {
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
                                if (allowed && errorItems != null && errorItems.size() == 0 && progressBar == null) {
                                    if (messages.state == 3) {
                                        // hasPending stops repeated presses from sending a second
                                        // request while one is still outstanding. The status
                                        // message is shown only when a request is actually sent.
                                        if (!connection.hasPending((short) 707)) {
                                            showMessage(AppUtil.getLocalizedString(176));
                                            connection.sendCommand((short) 707, messages.title);
                                        }
                                        return;
                                    }
                                    // State 2 sends the add-item request, guarded by the pending
                                    // check on code 754. Any other state does nothing.
                                    if (messages.state == 2 && !connection.hasPending((short) 754)) {
                                        showMessage(AppUtil.getLocalizedString(264));
                                        connection.sendAddItem(messages.title, (byte) messages.kind);
                                        return;
                                    }
                                }
                                return;
                            }
                        } else {
                            if (currentMode == 55 && menuStack != null && menuStack.isEmpty()) {
                                if (keyCode == 51) {
                                    cleanupTask.selectPrevious();
                                } else if (keyCode == 57) {
                                    cleanupTask.selectCurrent();
                                } else if (keyCode == 49) {
                                    if (cleanupTask.selectFirst()) {
                                        addRepaintFlags(2);
                                    }
                                } else if (keyCode == 55 && cleanupTask.selectLast()) {
                                    addRepaintFlags(2);
                                }

                                // A full redraw is requested after every key in mode 55, even when
                                // the selection did not move.
                                addRepaintFlags(Integer.MAX_VALUE);
                                return;
                            }
                            // Быстрый переход в профиль
                            if (keyCode == 49 && overlay == null && currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=home&v=midlet", null), null, true, true, null);
                                return;
                            }
                            if (keyCode == 55 && overlay == null && currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_my_groups&e=3", null), null, true, true, null);
                                return;
                            }
                            // Key 9 toggles the favorite only outside the grid modes 7, 59 and 61
                            // and outside this list of other modes.
                            if (keyCode == 57 && overlay == null && currentMode != 61 && currentMode != 7 && currentMode != 59 && currentMode != 49 && currentMode != 54 && currentMode != 43 && currentMode != 41 && currentMode != 13 && currentMode != 15 && currentMode != 30 && currentMode != 36) {
                                toggleFavorite();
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
                                    if (keyCode == 51) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true, true, null);
                                        }
                                    } else if (keyCode == 55) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null, true, true, null);
                                        }
                                    }
                                    break;
                                case 59:
                                    if (keyCode == 55) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null, true, true, null);
                                        }
                                    }
                                    break;
                                case 51:
                                    if (keyCode == 49) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 7 && currentMode != 61 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=home&v=midlet", null), null, true, true, null);
                                        }
                                    } else if (keyCode == 55) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 7 && currentMode != 61 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null, true, true, null);
                                        }
                                    } else if (keyCode == 51) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 7 && currentMode != 61 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=migworld&v=midlet&a=get_mobpage", null), null, true, true, null);
                                        }
                                    }
                                    break;
                                case 62:
                                    if (keyCode == 49) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=profile&a=home&v=midlet", null), null, true, true, null);
                                        }
                                    } else if (keyCode == 55) {
                                        if (overlay != null) {
                                            return;
                                        }
                                        if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                            loadPage(AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_groups_home&e=3", null), null, true, true, null);
                                        }
                                    } else if (keyCode == 57) {
                                        if (overlay == null) {
                                            if (currentMode != 61 && currentMode != 7 && currentMode != 59) {
                                                toggleFavorite();
                                            }
                                        }
                                    } else if (keyCode == 51) {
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
                    if (errorItems != null && errorItems.isEmpty()) {
                        ListMenu3 topDialog = getTopDialog();
                        if (keyCode == 57) {
                            topDialog.pageDown();
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (keyCode == 51) {
                            topDialog.pageUp();
                            addRepaintFlags(Integer.MAX_VALUE);
                            return;
                        }
                        if (keyCode == 35 && topDialog.kind == 47) {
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
        DialogBox overlay = getTopOverlay();
        if (gameAction == 1 || gameAction == 6) {
            if (progressBar != null) {
                return;
            }
            if (overlay != null) {
                keyPressed(keyCode);
            } else if (dialog != null) {
                // Repeating up on the first item or down on the last item is dropped here, not
                // forwarded.
                if (gameAction == 1 && dialog.selected == 0) {
                    return;
                }
                if (gameAction == 6) {
                    int selected = dialog.selected;
                    if (selected == dialog.items.size() - 1) {
                        return;
                    }
                }
                keyPressed(keyCode);
            } else {
                switch (currentMode) {
                    case 10:
                        if (gameAction == 1) {
                            if (chatList.getSelectedIndex() == 0) {
                                return;
                            }
                            keyPressed(keyCode);
                        } else if (gameAction == 6) {
                            // Passing true to advanceSelection marks the move as a repeat. A
                            // single press passes false.
                            chatList.advanceSelection(true);
                        }
                        break;
                    case 48:
                        keyPressed(keyCode);
                        break;
                    case 55:
                        if (gameAction == 1) {
                            if (cleanupTask.getSelected() == 0) {
                                return;
                            }
                            keyPressed(keyCode);
                        } else if (gameAction == 6) {
                            if (cleanupTask.getCount() == 0) {
                                return;
                            }
                            // Passing true to moveDown marks a repeated step, and an empty list is
                            // skipped first.
                            if (cleanupTask.moveDown(true)) {
                                addRepaintFlags(2);
                            }
                        }
                        break;
                    default:
                        keyPressed(keyCode);
                        break;
                }
            }
        } else if (gameAction == 5 || gameAction == 2) {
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
    public final void enqueueEvent(SettingsPacket packet) {
        // Producers lock on browserStack itself while adding an event.
        synchronized (browserStack) {
            browserStack.addElement(packet);
        }
    }

    /** Удаляет последнее событие из очереди. */
    private void dequeueEvent() {
        synchronized (this) {
            // The last element is removed, so events are taken newest first. An empty queue is
            // left unchanged.
            if (browserStack.size() > 0) {
                browserStack.removeElementAt(browserStack.size() - 1);
            }
        }
    }
}
