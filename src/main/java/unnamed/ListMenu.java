/*
 * Keeps a scrolling, pixel-based window over a flat Vector of ListEntry rows and draws it on a
 * MainCanvas. Rows are group headers (type 1) followed by their childCount child rows (types 2 and
 * 3), plus top header rows (type 4). Collapsed children are skipped by nextIndex and
 * previousIndex, which every navigation and window-fitting step goes through. The visible window
 * is described by firstVisible, lastVisible and scrollOffset, and fitBottom and fitTopFrom
 * recompute one end from the other. Public methods lock on the item Vector, and
 * owner.addRepaintFlags(2) is used by the select methods to request a redraw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Each type 1 row is immediately followed by exactly its childCount child rows, and a type 3 row,
 * when present, is the last of them; groupIndex, findFollower, insertEntry and paint all rely on
 * this layout.
 */
public final class ListMenu {
    /**
     * Holds every row, including hidden collapsed children, and is also the lock object for the
     * public methods.
     */
    private Vector items;

    /**
     * Screen y of the first visible row, which is scrollOffset pixels above the top edge of the
     * clipped list area.
     */
    private int drawTop;
    /**
     * Every row, of any type, is this many pixels tall, so all window arithmetic is a count of
     * rows times itemHeight.
     */
    private int itemHeight;
    /**
     * Index of the topmost drawn row; this row may be partly scrolled off by scrollOffset.
     */
    private int firstVisible;
    /**
     * Index of the last row covered by the window; after fitBottom passes a collapsed group, it
     * can be the index of that group's last hidden child.
     */
    private int lastVisible;
    private int selected;
    private int width;
    private int viewHeight;
    private int leftMargin;
    public boolean enabled = true;
    public boolean active;
    /**
     * Pixels of firstVisible hidden above the list area, set by fitTopFrom when the rows above
     * lastVisible overflow viewHeight.
     */
    private int scrollOffset;
    /**
     * Supplies repaint requests and, in setEntryText, the roomList that is edited.
     */
    private MainCanvas owner;

    // Row background gradients, one color per pixel row (0..itemHeight-1),
    // for the focused and the plain state.
    private int[] focusGradient;
    private int[] plainGradient;

    public String emptyText = AppUtil.getLocalizedString(177);

    /** Builds the row gradients for the current item height. */
    public void initGradients() {
        // Both arrays are indexed by pixel row in paint, so this must run again whenever
        // itemHeight grows, for example after reset.
        focusGradient = AppUtil.interpolateColors(AppUtil.getItemValue(94), AppUtil.getItemValue(95), itemHeight);
        plainGradient = AppUtil.interpolateColors(AppUtil.getItemValue(97), AppUtil.getItemValue(98), itemHeight);
    }

    /**
     * Rereads the sizes from MainCanvas but does not rebuild the gradients; call initGradients
     * after it.
     */
    public void reset() {
        viewHeight = MainCanvas.listHeight;
        width = MainCanvas.listWidth;
        emptyText = AppUtil.getLocalizedString(177);
        // Six pixels of padding are added to the font height, with a floor of 13; a font height of
        // 5 gives 11, which is raised to 13.
        itemHeight = (MainCanvas.itemHeight + 6);
        if (itemHeight < 13) {
            itemHeight = 13;
        }
    }

    public int getCount() {
        return items.size();
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Reads the same sizes as reset and then builds the gradients, so a new list can be painted
     * right away.
     */
    public ListMenu(MainCanvas canvas) {
        viewHeight = MainCanvas.listHeight;
        width = MainCanvas.listWidth;
        items = new Vector();
        selected = 0;
        itemHeight = (MainCanvas.itemHeight + 6);
        if (itemHeight < 13) {
            itemHeight = 13;
        }
        owner = canvas;
        initGradients();
    }

    public ListEntry getItem(int i) {
        return (ListEntry) items.elementAt(i);
    }

    /**
     * Walks back over the collapsed children just above i, so the result is their group header.
     * For example, with group 2 collapsed and children 3 and 4, previousIndex(5) returns 2. Index
     * 0 maps to itself, and that is how callers detect the top.
     */
    private int previousIndex(int i) {
        if (i == 0) {
            return 0;
        }

        while (((getItem(i - 1)).type == 2 || (getItem(i - 1)).type == 3)
                && (getItem(i - 1)).collapsed) {
            i--;
        }
        return i - 1;
    }

    /**
     * Returns i itself when no visible row follows, which callers use as the end test. For a
     * collapsed group at 3 with childCount 2, i becomes 5 and the result is 6, or 3 if row 5 is
     * the last row.
     */
    private int nextIndex(int i) {
        if (i == items.size() - 1) {
            return i;
        }

        if ((getItem(i)).type == 1) {
            int start = i;
            if ((getItem(i)).collapsed
                    && (i += (getItem(i)).childCount) == items.size() - 1) {
                return start;
            }
        }
        return i + 1;
    }

    /**
     * Fills the screen upward from lastVisible, setting firstVisible to the highest row that still
     * fits. With viewHeight 100 and itemHeight 19, five rows take 95 pixels; the sixth brings the
     * total to 114, becomes firstVisible, and gets scrollOffset 14. scrollOffset is left unchanged
     * when the top of the list is reached first, so callers reset it beforehand.
     */
    private void fitTopFrom() {
        int height = 0;
        int above;
        for (int i = lastVisible; i >= 0 && height <= viewHeight; i = above) {
            height += itemHeight;
            firstVisible = i;
            if (height > viewHeight) {
                scrollOffset = (height - viewHeight);
                break;
            }
            above = previousIndex(i);
            if (i == above) {
                break;
            }
        }
    }

    /**
     * Fills the screen downward from firstVisible, setting lastVisible to the last row whose top
     * still lies inside viewHeight after scrollOffset. That row can overflow the bottom and is
     * clipped by paint. The offset is cleared when the selection is the top row so that row is
     * shown whole.
     */
    private void fitBottom() {
        int accum = 0;
        if (selected == firstVisible) {
            scrollOffset = 0;
        }
        for (int i = firstVisible; i < items.size() && accum - scrollOffset <= viewHeight; i++) {
            switch ((getItem(i)).type) {
                case 1:
                    int pos;
                    accum += itemHeight;
                    // No visible row follows this group, so it ends the window either way.
                    if ((pos = nextIndex(i)) == i) {
                        if (accum - scrollOffset <= viewHeight) {
                            lastVisible = i;
                            return;
                        }
                        break;
                    }
                    // For a collapsed group, pos is past its hidden children, so the loop's i++
                    // resumes there and lastVisible is set to the last hidden child.
                    i = pos - 1;
                    break;
                default:
                    accum += itemHeight;
                    break;
            }
            lastVisible = i;
        }
    }

    public void clear() {
        synchronized (items) {
            items.removeAllElements();
            selected = lastVisible = firstVisible = 0;
        }
    }

    /**
     * For every group: marks it, strips all children except its follower row, and for expanded
     * groups resets or adds a follower showing string 177 (also the empty-list text). Returns the
     * expanded groups, or null when the list is empty.
     */
    public Vector collectPending() {
        synchronized (items) {
            if (items.size() == 0) {
                return null;
            }

            active = false;
            emptyText = AppUtil.getLocalizedString(177);
            Vector expanded = new Vector();

            // No index adjustment is needed here because removeGroup has already deleted each
            // group's children by the time the loop reaches them, and the remaining follower rows
            // are not type 1.
            for (int i = 0; i < items.size(); i++) {
                ListEntry e;
                if ((e = getItem(i)).type == 1) {
                    e.marked = true;
                    removeGroup(e.id);

                    if (!e.collapsed) {
                        ListEntry f;
                        if ((f = findFollower(e.id)) != null) {
                            f.text = AppUtil.getLocalizedString(177);
                            f.loaded = true;
                        } else {
                            insertEntry(new ListEntry(AppUtil.getLocalizedString(177),
                                    3, e.id, 44, null, null), false);
                        }
                        expanded.addElement(e);
                    }
                }
            }
            return expanded;
        }
    }

    /**
     * Returns every group header in list order, stepping over each group's children by childCount;
     * returns null for an empty list.
     */
    public Vector collectFolders() {
        synchronized (items) {
            if (items.size() == 0) {
                return null;
            }

            Vector result = new Vector();

            for (int i = 0; i < items.size(); i++) {
                ListEntry e;
                if ((e = getItem(i)).type == 1) {
                    result.addElement(e);
                    i += e.childCount;
                }
            }
            return result;
        }
    }

    /**
     * Groups are always appended at the end. The 5/4 icon argument matches the collapsed and
     * expanded sprites that paint draws for groups.
     */
    public void addGroup(String text, short id, boolean pinned, boolean collapsed,
            boolean removable) {
        synchronized (items) {
            ListEntry e = new ListEntry(text, 1, id, collapsed ? 5 : 4, null, null);
            e.pinned = pinned;
            e.collapsed = collapsed;
            e.removable = removable;
            insertEntry(e, false);
        }
    }

    /**
     * With position 0, an existing header at index 0 is updated in place. Otherwise a new header is
     * inserted; at index 0 this also recursively adds a second header at index 1.
     */
    public void setHeaderItem(String text, String hint, int icon, int position) {
        synchronized (items) {
            if (position == 0 && items.size() > 0 && (getItem(0)).type == 4) {
                (getItem(0)).text = text;
                if (hint != null) {
                    (getItem(0)).hint = hint;
                }
            } else {
                // Every header row shares id 1001, so indexOfEntry on a header finds the first
                // one.
                ListEntry e = new ListEntry(text, 4, (short) 1001, 51, null, hint);

                if (position == 0) {
                    items.insertElementAt(e, 0);
                    // The recursive call takes the else path and inserts at index 1, so a new
                    // index-0 header always brings a second header right below it; selectFirst
                    // then runs in both calls.
                    setHeaderItem(AppUtil.getLocalizedString(374),
                            AppUtil.buildUrl("/sites/index.php?c=group&v=midlet&a=list_my_groups&e=3", null),
                            51, 1);
                } else {
                    items.insertElementAt(e, 1);
                }

                selectFirst();
            }
        }
    }

    /**
     * A null text removes the group's follower row. A non-null text creates or updates it. Both go
     * through owner.roomList rather than this list.
     */
    public void setEntryText(short id, String text) {
        synchronized (items) {
            ListEntry f;
            if ((f = findFollower(id)) != null) {
                if (text != null) {
                    f.text = text;
                    f.loaded = true;
                } else {
                    owner.roomList.removeEntry(f);
                }
            } else if (text != null) {
                ListEntry e = new ListEntry(text, 3, id, 44, null, null);
                owner.roomList.insertEntry(e, false);
            }
        }
    }

    /**
     * If the last row is a hidden collapsed child, its group header is selected instead. Returns
     * false when that row is already selected. Otherwise it anchors the window's bottom on the
     * selection and fits the top upward.
     */
    public boolean selectLast() {
        synchronized (items) {
            if (items.size() == 0) {
                return false;
            }

            int i = items.size() - 1;
            if (((getItem(i)).type == 3 || (getItem(i)).type == 2)
                    && (getItem(i)).collapsed) {
                i = previousIndex(i);
            }

            if (selected == i) {
                return false;
            }
            scrollOffset = 0;
            lastVisible = i;
            selected = i;
            fitTopFrom();
            owner.addRepaintFlags(2);
            return true;
        }
    }

    /**
     * Always returns true on a non-empty list, even if row 0 was already selected. fitBottom sees
     * selected == firstVisible and clears scrollOffset before measuring.
     */
    public boolean selectFirst() {
        synchronized (items) {
            if (items.size() == 0) {
                return false;
            }

            firstVisible = 0;
            selected = 0;
            fitBottom();
            scrollOffset = 0;
            owner.addRepaintFlags(2);
            return true;
        }
    }

    /**
     * Paging down: the first press moves the selection to the bottom row and realigns the window
     * so that row ends at the bottom edge.
     */
    public boolean selectNext() {
        synchronized (items) {
            if (items.size() == 0) {
                return false;
            }

            if (selected != lastVisible) {
                selected = lastVisible;
                fitTopFrom();
            } else {
                firstVisible = lastVisible;
                selected = lastVisible;
                fitBottom();
                scrollOffset = 0;
                selected = lastVisible;
                fitTopFrom();
            }
            owner.addRepaintFlags(2);
            return true;
        }
    }

    public boolean selectPrevious() {
        synchronized (items) {
            if (items.size() == 0) {
                return false;
            }

            // Behaves like selectNext but upward: it first jumps to the top row, then pages
            // back one screen.
            if (firstVisible == 0) {
                if (selected == 0) {
                    return false;
                }
                selected = firstVisible;
                fitBottom();
            } else {
                if (selected != firstVisible) {
                    scrollOffset = 0;
                    selected = firstVisible;
                    fitBottom();
                } else {
                    selected = firstVisible;
                    lastVisible = firstVisible;
                    fitTopFrom();
                    scrollOffset = 0;
                    selected = firstVisible;
                    fitBottom();
                }
            }
            owner.addRepaintFlags(2);
            return true;
        }
    }

    /**
     * From row 0 this wraps to selectLast. Otherwise it steps to the previous visible row and,
     * when that row is at or above the top, scrolls the top to it with no partial offset.
     */
    public boolean moveUp() {
        synchronized (items) {
            if (items.size() == 0) {
                return false;
            }
            if (selected == 0) {
                selectLast();
                return true;
            }

            int i;
            if ((i = previousIndex(selected)) == selected) {
                return false;
            }

            selected = i;
            if (selected <= firstVisible) {
                firstVisible = selected;
                scrollOffset = 0;
            }
            fitBottom();
            return true;
        }
    }

    /**
     * At the last visible row it returns false when stay is set; otherwise it wraps to the first
     * row. Unlike the select methods, neither move method requests a repaint.
     */
    public boolean moveDown(boolean stay) {
        synchronized (items) {
            if (items.size() == 0) {
                return false;
            }
            int i;
            if ((i = nextIndex(selected)) == selected) {
                if (stay) {
                    return false;
                }
                selectFirst();
                return true;
            }
            selected = i;

            // Check whether the new selection still fits on screen from the current top row.
            int height = 0;
            int pos = firstVisible;
            boolean visible;
            // Adds up row heights from firstVisible to the new selection. With itemHeight 19,
            // viewHeight 100 and no offset, a selection six visible rows down needs 114 pixels and
            // counts as off screen.
            while (true) {
                if (pos >= items.size()) {
                    visible = false;
                    break;
                }
                height += itemHeight;
                if (selected == pos) {
                    visible = height - scrollOffset <= viewHeight;
                    break;
                }
                int next = nextIndex(pos);
                if (pos == next) {
                    visible = true;
                    break;
                }
                pos = next;
            }

            if (visible) {
                fitBottom();
            } else {
                lastVisible = selected;
                fitTopFrom();
            }
            return true;
        }
    }

    /**
     * Rows are located by indexOfEntry, so the argument only needs matching id, type and text.
     * Unknown rows are ignored.
     */
    public void removeEntry(ListEntry e) {
        synchronized (items) {
            int pos;
            if ((pos = indexOfEntry(e)) == -1) {
                return;
            }
            // A child row carries its group's id, which is how its group header is found to lower
            // its childCount.
            if (e.type == 2 || e.type == 3) {
                int group = groupIndex(e.id);
                (getItem(group)).childCount -= 1;
            }

            items.removeElementAt(pos);
            // A removed row above the window moves the top back by one visible step.
            if (pos < firstVisible) {
                firstVisible = previousIndex(firstVisible);
            }

            if (selected > items.size() - 1) {
                selected--;
            }

            // A removed row above the selection shifts the selected index back by one visible
            // step.
            if (pos < selected) {
                selected = previousIndex(selected);
            }

            // Keeps the top row from sitting at or past the last index, unless it is already 0.
            if (firstVisible > 0 && firstVisible >= items.size() - 1) {
                firstVisible--;
            }
            fitBottom();
        }
    }

    /**
     * Places the entry as the group's first child, directly after the header, and copies the
     * group's collapsed and pinned state so it hides and shows with the group. Returns false when
     * the group id is not in the list.
     */
    public boolean insertAfter(ListEntry e, boolean b) {
        synchronized (items) {
            int group = groupIndex(e.id);
            if (group == -1) {
                return false;
            }
            ListEntry g = getItem(group);
            e.collapsed = g.collapsed;
            e.pinned = g.pinned;
            items.insertElementAt(e, group + 1);
            g.childCount++;
            updateWindow(false, group);
            return true;
        }
    }

    /**
     * Groups and headers are appended. Children go at the end of their group, ahead of a follower
     * row, and take the group's collapsed and pinned flags. A child whose group id is missing
     * returns false.
     */
    public boolean insertEntry(ListEntry e, boolean b) {
        synchronized (items) {
            int idx = 0;
            boolean ok = false;

            switch (e.type) {
                case 1:
                case 4:
                    items.addElement(e);
                    idx = items.size() - 1;
                    ok = true;
                    break;
                case 2:
                case 3:
                    if ((idx = groupIndex(e.id)) != -1) {
                        ListEntry g = getItem(idx);
                        e.collapsed = g.collapsed;
                        e.pinned = g.pinned;

                        // idx + childCount is the group's last row. For a group at 2 with
                        // childCount 3 whose row 5 is the follower, the new row goes to 5, the
                        // follower moves to 6, and childCount becomes 4.
                        if ((getItem(idx + g.childCount)).type == 3) {
                            items.insertElementAt(e, idx + g.childCount);
                        } else if (idx + g.childCount == items.size()) {
                            items.addElement(e);
                        } else {
                            items.insertElementAt(e, idx + g.childCount + 1);
                        }

                        g.childCount++;
                        ok = true;
                    }
                    if (!ok) {
                        return false;
                    }
                    break;
            }

            updateWindow(false, idx);
            return true;
        }
    }

    /**
     * With jump false, the view follows the list only when the selection is on the bottom row, so new
     * rows above scroll it down. With jump true, the window and selection jump to pos.
     */
    private void updateWindow(boolean jump, int pos) {
        if (!jump) {
            if (pos < firstVisible && selected == lastVisible) {
                firstVisible = nextIndex(firstVisible);
            }

            if (pos < selected && selected == lastVisible) {
                selected = nextIndex(selected);
            }

            fitBottom();

            // When the selection is on the bottom row, the top is refitted so that row stays
            // aligned to the bottom edge.
            if (selected == lastVisible) {
                fitTopFrom();
            }
        } else {
            firstVisible = pos;
            selected = pos;
            fitBottom();
        }
    }

    /**
     * The group must exist, since its index is read unchecked. Children are always removed from
     * just below the header, so a trailing follower is kept. With childCount 4 and a follower,
     * three rows are removed and childCount ends at 1.
     */
    public void removeGroup(short id) {
        synchronized (items) {
            int pos = groupIndex(id);
            ListEntry g = getItem(pos);

            int start = findFollower(g.id) != null ? 1 : 0;

            if (g.childCount > start) {
                int removed = start;
                // total is captured once because each removeEntry call lowers the group's
                // childCount.
                for (int total = g.childCount; removed < total; removed++) {
                    removeEntry(getItem(pos + 1));
                }
            }

            fitTopFrom();
        }
    }

    /**
     * Applies the flag to the group and to each of its childCount rows, so nextIndex and
     * previousIndex skip or show them together.
     */
    public void setCollapsed(boolean collapsed, ListEntry e) {
        synchronized (items) {
            int pos;

            if ((pos = indexOfEntry(e)) == -1) {
                return;
            }
            int childCount = e.childCount;
            e.collapsed = collapsed;
            int offset = 1;
            while (offset <= childCount) {
                ListEntry c = getItem(pos + offset);
                c.collapsed = collapsed;
                offset++;
            }
            fitBottom();
        }
    }

    /**
     * Types 1 and 4 match on id alone. Other types need the same id, type and text, so a run of
     * same-typed rows with the group's id is scanned for equal text. The pos++ after a run skips
     * the row that ended it. Returns -1 when nothing matches.
     */
    private int indexOfEntry(ListEntry e) {
        int pos = 0;

        while (pos < items.size()) {
            if ((getItem(pos)).id != e.id) {
                pos++;
            } else {
                if (e.type != 1 && e.type != 4) {
                    while (pos < items.size() && (getItem(pos)).type == e.type) {
                        if ((getItem(pos)).text.equals(e.text)) {
                            return pos;
                        }
                        pos++;
                    }
                    pos++;
                    continue;
                }
                return pos;
            }
        }

        return -1;
    }

    /**
     * Looks only at type 1 rows and jumps over each group's children, so a child sharing the id is
     * never returned. Returns -1 when no such group exists.
     */
    private int groupIndex(short id) {
        int pos = 0;

        while (pos < items.size()) {
            ListEntry e;
            if ((e = getItem(pos)).type == 1) {
                if (e.id == id) {
                    return pos;
                }
                pos += e.childCount;
            }
            pos++;
        }

        return -1;
    }

    /**
     * Same scan as groupIndex but returns the header itself, or null.
     */
    public ListEntry findById(int id) {
        synchronized (items) {
            int pos = 0;

            while (pos < items.size()) {
                ListEntry e;
                if ((e = getItem(pos)).type == 1) {
                    if (e.id == id) {
                        return e;
                    }
                    pos += e.childCount;
                }
                pos++;
            }

            return null;
        }
    }

    /**
     * The group must exist. The follower is the row at group + childCount when it has type 3. For
     * example, a group at 2 with childCount 3 checks row 5.
     */
    public ListEntry findFollower(short id) {
        synchronized (items) {
            int group = groupIndex(id);
            ListEntry g;
            // With no children, group + childCount would be the header itself, so the row after it
            // is checked instead and is a follower only when it has type 3.
            if ((g = getItem(group)).childCount <= 1) {
                if (group + 1 >= items.size()) {
                    return null;
                }
                return (getItem(group + 1)).type == 3 ? getItem(group + 1) : null;
            }

            if (group + g.childCount < items.size()) {
                return (getItem(group + g.childCount)).type == 3 ? getItem(group + g.childCount) : null;
            }

            return null;
        }
    }

    /**
     * Draws the frame, then each row from firstVisible to lastVisible, stacked itemHeight apart,
     * inside a clip that hides the scrolled-off part of the top row. Returns the total pixel
     * height of the drawn rows, or 0 with the empty text when there are no rows.
     */
    public int paint(Graphics g) {
        int offset;
        synchronized (items) {
            int i = firstVisible;
            offset = 0;
            leftMargin = 2;
            drawTop = MainCanvas.headerHeight + 2 - scrollOffset;
            AppUtil.drawPanel(g, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth,
                    MainCanvas.screenHeight - MainCanvas.headerHeight, false, false);
            g.setClip(2, MainCanvas.headerHeight + 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - MainCanvas.headerHeight - 4);
            drawTop = MainCanvas.headerHeight + 2 - scrollOffset;
            if (items.size() == 0) {
                g.setColor(AppUtil.getItemValue(48));
                g.drawString(emptyText, MainCanvas.screenWidth / 2, MainCanvas.headerHeight + MainCanvas.bodyHeight / 2 - itemHeight / 2, Graphics.TOP | Graphics.HCENTER);
                return 0;
            } else {
                while (i <= lastVisible) {
                    ListEntry entry;
                    int y;
                    String label;
                    // Headers and groups use the pixel-row gradients and bold text when selected.
                    // Child rows use a filled highlight bar instead.
                    switch ((getItem(i)).type) {
                        case 1:
                            y = drawTop + offset;
                            boolean groupFocused = (i == selected);
                            entry = getItem(i);
                            if (groupFocused) {
                                int lineY = y;
                                // Draws one line per pixel row, so focusGradient and plainGradient
                                // need at least itemHeight entries.
                                for (int k = 0; k < itemHeight; k++) {
                                    g.setColor(focusGradient[k]);
                                    g.drawLine(leftMargin, lineY, MainCanvas.screenWidth - 4 + 1, lineY);
                                    lineY++;
                                }

                                g.setColor(AppUtil.getItemValue(96));
                                g.drawLine(leftMargin, y, MainCanvas.screenWidth - 4 + 1, y);
                                g.drawLine(leftMargin, y + itemHeight - 1, MainCanvas.screenWidth - 4 + 1, y + itemHeight - 1);
                            } else {
                                int lineY = y;
                                for (int k = 0; k < itemHeight; k++) {
                                    g.setColor(plainGradient[k]);
                                    g.drawLine(leftMargin, lineY, MainCanvas.screenWidth - 4 + 1, lineY);
                                    lineY++;
                                }

                                g.setColor(AppUtil.getItemValue(99));
                                g.drawLine(leftMargin, y, MainCanvas.screenWidth - 4 + 1, y);
                                g.drawLine(leftMargin, y + itemHeight - 1, MainCanvas.screenWidth - 4 + 1, y + itemHeight - 1);
                            }
                            AppUtil.drawSprite(g, entry.collapsed ? 5 : 4, leftMargin + 4,
                                    y + itemHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, groupFocused ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            label = AppUtil.ellipsize(entry.text, width - 8 - 12, g);
                            if (groupFocused) {
                                g.setColor(AppUtil.getItemValue(92));
                            } else {
                                g.setColor(AppUtil.getItemValue(93));
                            }
                            g.drawString(label, leftMargin + 8 + 12, y + itemHeight / 2 - MainCanvas.measureFontHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                            // A collapsed group hides its children, so skip past them.
                            if ((getItem(i)).childCount > 0 && (getItem(i)).collapsed) {
                                i += (getItem(i)).childCount;
                            }
                            offset += itemHeight;
                            break;
                        case 2:
                        case 3:
                            y = drawTop + offset;
                            boolean highlight = (i == selected);
                            entry = getItem(i);
                            if (highlight) {
                                int left = leftMargin;
                                int bottom = y + itemHeight;
                                g.setColor(AppUtil.getItemValue(87));
                                g.fillRect(left, y, width, itemHeight);
                                g.setColor(AppUtil.getItemValue(88));
                                g.drawLine(left, y, width + left, y);
                                g.drawLine(left, bottom, left + width, bottom);
                            }

                            // Type 2 rows draw their own icon and an optional right-aligned
                            // caption. Type 3 follower rows always use sprite 44.
                            AppUtil.drawSprite(g, entry.type == 2 ? entry.icon : 44, leftMargin + 4, y + itemHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
                            if (entry.type == 2 && entry.caption != null) {
                                if (highlight) {
                                    if (AppUtil.getItemValue(134) != 0) {
                                        g.setColor(AppUtil.getItemValue(134));
                                    } else {
                                        g.setColor(AppUtil.getItemValue(105));
                                    }
                                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                                } else {
                                    g.setColor(AppUtil.getItemValue(105));
                                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                }

                                g.drawString(entry.caption, (MainCanvas.screenWidth - 4 - 2), y + itemHeight / 2 - MainCanvas.measureFontHeight(g) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
                            }
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            if (highlight) {
                                g.setColor(AppUtil.getItemValue(83));
                            } else {
                                g.setColor(AppUtil.getItemValue(84));
                            }
                            if (entry.type == 2) {
                                // The label's width budget shrinks by MainCanvas.counterWidth when
                                // a caption occupies the right edge.
                                label = AppUtil.ellipsize(entry.text, width - 8 - 12 - (entry.caption != null ? MainCanvas.counterWidth : 0), g);
                            } else {
                                // A follower shows its text only after it has been marked loaded;
                                // until then it shows the same placeholder string 177.
                                label = entry.loaded ? entry.text : AppUtil.getLocalizedString(177);
                            }
                            g.drawString(label, leftMargin + 8 + 12, y + itemHeight / 2 - MainCanvas.measureFontHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                            offset += itemHeight;
                            break;
                        case 4:
                            y = drawTop + offset;
                            boolean headerFocused = (i == selected);
                            entry = getItem(i);
                            if (headerFocused) {
                                int lineY = y;
                                for (int k = 0; k < itemHeight; k++) {
                                    g.setColor(focusGradient[k]);
                                    g.drawLine(leftMargin, lineY, MainCanvas.screenWidth - 4 + 1, lineY);
                                    lineY++;
                                }

                                g.setColor(AppUtil.getItemValue(96));
                                g.drawLine(leftMargin, y, MainCanvas.screenWidth - 4 + 1, y);
                                g.drawLine(leftMargin, y + itemHeight - 1, MainCanvas.screenWidth - 4 + 1, y + itemHeight - 1);
                            } else {
                                int lineY = y;
                                for (int k = 0; k < itemHeight; k++) {
                                    g.setColor(plainGradient[k]);
                                    g.drawLine(leftMargin, lineY, MainCanvas.screenWidth - 4 + 1, lineY);
                                    lineY++;
                                }

                                g.setColor(AppUtil.getItemValue(99));
                                g.drawLine(leftMargin, y, MainCanvas.screenWidth - 4 + 1, y);
                                g.drawLine(leftMargin, y + itemHeight - 1, MainCanvas.screenWidth - 4 + 1, y + itemHeight - 1);
                            }

                            AppUtil.drawSprite(g, entry.icon, leftMargin + 4, y + itemHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);

                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, headerFocused ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            label = AppUtil.ellipsize(entry.text, width - 8 - 12, g);
                            if (headerFocused) {
                                g.setColor(AppUtil.getItemValue(92));
                            } else {
                                g.setColor(AppUtil.getItemValue(93));
                            }
                            g.drawString(label, leftMargin + 8 + 12, y + itemHeight / 2 - MainCanvas.measureFontHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                            offset += itemHeight;
                            break;
                    }
                    i++;
                }
                // A down arrow shows when a visible row follows lastVisible, or when the window
                // reaches the end of the list with no offset and the drawn rows are taller than
                // viewHeight, meaning the last row is cut off.
                i = nextIndex(lastVisible);
                if (i != lastVisible || i == lastVisible && scrollOffset == 0 && offset - scrollOffset > viewHeight) {
                    AppUtil.drawDownArrow(g, MainCanvas.screenWidth - 2 - 12, MainCanvas.screenHeight - 2 - 12);
                }

                // An up arrow shows when rows lie above the top row or the top row is partly
                // scrolled off.
                if (firstVisible != 0 || firstVisible == 0 && scrollOffset != 0) {
                    AppUtil.drawUpArrow(g, MainCanvas.screenWidth - 2 - 12, MainCanvas.headerHeight + 2);
                }

                AppUtil.drawCorners(g, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
            }
        }
        // For a non-empty list this equals the number of drawn rows times itemHeight, counting
        // each collapsed group once.
        return offset;
    }
}
