package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The contact list display and data model.
 * Owns the in-memory rows, their persistence in the {@code "31"} (contacts,
 * {@link #loadContacts}/{@link #saveContact}) and {@code "30"} (groups,
 * {@link #loadGroups}/{@link #saveGroup}) record stores, rendering of each row type,
 * selection navigation, and scroll handling.
 * Runs as a helper thread that waits for selection changes and starts
 * horizontal scrolling on the selected row.
 */
public final class EntryList extends Thread {
    /** The owning canvas. */
    private MainCanvas owner;

    /** All rows, each a StoredEntry. Also the lock for changes to the list. */
    private Vector items;

    /** Whether contacts with state 99 are shown. */
    public boolean showOffline = true;

    /** Pixel width of the label drawn at the right of the header's second line. */
    private int suffixWidth;

    /** Height in pixels of a two-line header row. */
    private int tallRowHeight;
    /** Height in pixels of a standard list row. */
    private int rowHeight;
    /** Height in pixels of a standard section divider row. */
    private int sectionHeight;
    /** Height in pixels of an inline separator row. */
    private int separatorHeight;
    /** Height in pixels of a focused (two-line) list row. */
    private int focusedRowHeight;

    // Cached color ramps, one entry per pixel line.
    /** Color ramp for the header and the row below it. */
    private int[] topGradient;
    /** Color ramp for the selected group row. */
    private int[] selectedGradient;
    /** Color ramp for an unselected group row. */
    private int[] normalGradient;

    /** Combined pixel height of the header row and the section row below it. */
    private int topRowsHeight;

    /** Vertical offset that centres a 12-pixel icon in a row. */
    private int iconOffsetY;

    /** Index of the first visible row. */
    private int firstIndex;
    /** Index of the currently highlighted row (may be a group row or a child row). */
    private int selectedIndex;
    /** Index of the last visible row. */
    private int anchorIndex;

    /** Pixel depth already scrolled past firstIndex; 0 means firstIndex is fully shown. */
    private int scrollOffset;
    /** Height in pixels of the drawable list viewport. */
    public int viewportHeight;
    /** Width in pixels of the list viewport. */
    public int width;
    /** True while the selected row is shown expanded. */
    public boolean scrolling;
    /** Current x pixel offset of the subtitle inside a scrolling row. */
    public int scrollOffsetX;

    /** Pixel width available for a subtitle (row width minus the avatar and margins). */
    private int textWidth;

    /** Left x coordinate of the content area. */
    private int contentX;
    /** Top y coordinate of the content area. */
    private int contentY;

    /** Timer that drives selected-row horizontal scrolling. */
    private Timer scrollTimer;
    /** Active scroll task. */
    private PollTask scrollTask;

    /**
     * Constructs the list, allocates the items Vector, caches row heights,
     * and loads the selection/scroll gradients.
     * @param owner the owning {@link MainCanvas}
     */
    public EntryList(MainCanvas owner) {
        this.owner = owner;
        this.viewportHeight = MainCanvas.listHeight;
        this.width = MainCanvas.listWidth;
        // The width left for a subtitle once the avatar (avatarSize) and 12 pixels of margin are
        // taken off. run compares the subtitle width against it to decide whether scrolling is
        // needed.
        this.textWidth = this.width - MainCanvas.avatarSize - 12;

        this.items = new Vector();
        this.selectedIndex = 0;

        this.rowHeight = MainCanvas.itemHeight + 6;
        // The floor of 13 keeps iconOffsetY at 0 or above, so a 12-pixel icon is never drawn above
        // its row.
        if (this.rowHeight < 13) {
            this.rowHeight = 13;
        }
        // With the minimum row height of 13 this gives 2*13-1+4 = 29 pixels, room for two text
        // lines plus 4 pixels of padding.
        this.tallRowHeight = (2 * this.rowHeight - 1) + 4;
        this.separatorHeight = this.sectionHeight = this.rowHeight;
        // Two rows share one border line, hence the -1: with rowHeight 13 this is 25.
        // layoutUpward, layoutDownward and fitsInView must use the same value as paintList, or the
        // computed page end will not match what is drawn.
        this.focusedRowHeight = 2 * this.rowHeight - 1;
        // Example: 13 + 29 = 42. topGradient holds one color per pixel line of this height, and
        // paintList indexes it from 0 or from tallRowHeight.
        this.topRowsHeight = this.sectionHeight + this.tallRowHeight;
        // Example: a rowHeight of 20 gives (20-12)/2 = 4.
        this.iconOffsetY = (this.rowHeight - 12) / 2;

        // Both depend on the row heights computed above, so they must run after them.
        measureSuffix();
        loadGradients();
    }

    /** Caches the pixel width of the label drawn at the right of the header's second line. */
    public final void measureSuffix() {
        // Example: if setting 11 is 5, the width of "  5" plus 2 pixels. paintHeader subtracts
        // this width from the status line and places the label in it.
        this.suffixWidth = MainCanvas.font.stringWidth(new StringBuffer("  ").append(SettingsStore.config.getShortValue((short) 11)).toString()) + 2;
    }

    /** Regenerates all gradient ramp arrays from current theme colors. */
    public final void loadGradients() {
        // The ramp lengths must equal the line counts that paintList draws (topRowsHeight for the top
        // rows, rowHeight for group rows), or the drawing loops index past the end of the arrays.
        this.topGradient = AppUtil.interpolateColors(AppUtil.getItemValue(72), AppUtil.getItemValue(73), this.topRowsHeight);
        this.selectedGradient = AppUtil.interpolateColors(AppUtil.getItemValue(94), AppUtil.getItemValue(95), this.rowHeight);
        this.normalGradient = AppUtil.interpolateColors(AppUtil.getItemValue(97), AppUtil.getItemValue(98), this.rowHeight);
    }

    /** @return the number of entries in the list, including headers and section rows */
    public final int size() {
        return this.items.size();
    }

    /**
     * Sets the name and tag of the mode-7 row, adding the row if it is missing.
     * A null name removes that row from the list.
     * Thread-safe via {@code items} monitor.
     * @param name the new name, or null
     * @param tag  the new tag
     */
    public final void setBanner(String name, String tag) {
        // The lookup and the change happen under one lock, so two callers cannot both add a mode-7
        // row.
        synchronized (this.items) {
            StoredEntry entry = new StoredEntry();
            entry.mode = 7;

            int existingIndex;
            // findIndex finds a mode-7 entry through its id of -1 and only searches the rows
            // above the first group, so the row is expected near the top.
            if (name == null) {
                // Null name means: remove this entry from the list.
                removeEntry(entry);
            } else if ((existingIndex = findIndex(entry)) != -1) {
                // Entry already exists; update its value in place.
                getEntry(existingIndex).name = name;
                getEntry(existingIndex).tag = tag;
            } else {
                // Entry does not exist; add it.
                entry.name = name;
                entry.tag = tag;
                // insertEntry always puts a mode-7 entry at index 2, just below the header row (0)
                // and the section row (1).
                insertEntry(entry, false, false, false);
            }
        }
    }

    /**
     * Starts the horizontal scroll timer for the currently-selected row.
     * Cancels any existing timer/task first.
     * @param repeat passed to the scroll task; true when the subtitle is wider than the row
     */
    private synchronized void startScroll(boolean repeat) {
        // Only one timer and task may exist at a time. Without this call a second PollTask would
        // move scrollOffsetX as well.
        stopScroll();
        this.scrolling = true;
        this.scrollTimer = new Timer();
        // The task gets the owner so it can repaint, and this list so it can call paintList in
        // dry-run mode to advance the subtitle.
        this.scrollTask = new PollTask(this, this.owner, repeat);
        this.scrollTimer.schedule(this.scrollTask, 0L);
    }

    /** Resets scroll state and cancels the active scroll timer and task, if any. */
    public final synchronized void stopScroll() {
        this.scrolling = false;
        this.scrollOffsetX = 0;
        // The overflow flag is cleared together with the offset, so a new scroll starts from the
        // beginning of the subtitle.
        this.textOverflow = false;
        // Cancelling both the timer and the task stops the timer thread and also drops a run that
        // is already scheduled.
        if (this.scrollTimer != null && this.scrollTask != null) {
            this.scrollTimer.cancel();
            this.scrollTask.cancel();
            this.scrollTimer = null;
            this.scrollTask = null;
        }
    }

    /** Selects the last visible row, scrolling to the bottom. Thread-safe via {@code items} monitor. */
    public final void selectLast() {
        synchronized (this.items) {
            int last;
            // The last element can be a contact hidden inside a collapsed group. Selection steps
            // back to the nearest row that is drawn, because a hidden row has height 0 and cannot
            // be highlighted.
            if (getEntry(last = items.size() - 1).mode == 1 && getEntry(last).hidden == 1) {
                last = previousIndex(last);
            }
            // The page is built upward from the last row, so the old offset is cleared first.
            // layoutUpward then sets a new one if the top row only partly fits.
            this.scrollOffset = 0;
            this.anchorIndex = last;
            this.selectedIndex = last;
            // false counts the selected contact at its expanded height, so the bottom row is not
            // cut off while it is expanded.
            layoutUpward(false);
        }
        // Repainting happens outside the lock, so a paint that waits on items does not hold up the
        // navigation call.
        this.owner.addRepaintFlags(2);
    }

    /** Selects the first row, scrolling to the top. Thread-safe via {@code items} monitor. */
    public final void selectFirst() {
        synchronized (this.items) {
            // firstIndex is set before layoutDownward, because layoutDownward fills the page from
            // firstIndex and sets anchorIndex to the last row that fits.
            this.firstIndex = 0;
            this.selectedIndex = 0;
            layoutDownward(false);
            // The offset is cleared after the layout here. layoutDownward already clears it when
            // the selection equals firstIndex, which is always the case at this point.
            this.scrollOffset = 0;
        }
        this.owner.addRepaintFlags(2);
    }

    /**
     * Pages down: first selects the last visible row; when it is already selected,
     * scrolls one page and selects the new last visible row. Thread-safe.
     */
    public final void pageDown() {
        synchronized (this.items) {
            // Two-step paging: the first press only moves the highlight to the bottom of the
            // current page, the next press turns the page.
            if (this.selectedIndex != this.anchorIndex) {
                // First press: jump selection to the last visible row (anchor).
                this.selectedIndex = this.anchorIndex;
                layoutUpward(false);
            } else {
                int next;
                // When nextIndex returns the anchor itself, the anchor is the last row drawn in
                // the list and there is no further page.
                if ((next = this.nextIndex(this.anchorIndex)) != this.anchorIndex) {
                    // Scroll so that the anchor becomes the first row.
                    this.firstIndex = this.anchorIndex;
                    this.selectedIndex = this.anchorIndex;
                    layoutDownward(false);
                }
                this.scrollOffset = 0;
                this.selectedIndex = this.anchorIndex;
                // After the new page has been filled downward, the last row is selected and the
                // page is rebuilt upward from it, so the expanded selected row still ends at the
                // bottom edge.
                layoutUpward(false);
            }
        }
        this.owner.addRepaintFlags(2);
    }

    /**
     * Pages up: first selects the first visible row; when it is already selected,
     * scrolls one page up and selects the new first visible row. Thread-safe.
     */
    public final void pageUp() {
        synchronized (this.items) {
            // At the top of the list a second press does nothing, because there is no earlier
            // page.
            if (this.firstIndex == 0) {
                if (this.selectedIndex == 0) {
                    return;
                }
                this.selectedIndex = this.firstIndex;
                layoutDownward(false);
            } else if (this.selectedIndex != this.firstIndex) {
                this.scrollOffset = 0;
                this.selectedIndex = this.firstIndex;
                layoutDownward(false);
            } else {
                // To page up, the old top row becomes the bottom row. layoutUpward then finds the
                // new firstIndex, and the downward pass fixes anchorIndex for the expanded
                // selected row.
                this.anchorIndex = this.firstIndex;
                layoutUpward(false);
                this.scrollOffset = 0;
                this.selectedIndex = this.firstIndex;
                layoutDownward(false);
            }
        }
        this.owner.addRepaintFlags(2);
    }

    /** Moves the selection to the previous visible row; from the first row it wraps to the last. */
    public final void selectPrevious() {
        synchronized (this.items) {
            // Stepping back from the first row wraps to the end of the list.
            if (this.selectedIndex == 0) {
                selectLast();
                return;
            }
            int previous;
            if ((previous = this.previousIndex(this.selectedIndex)) != this.selectedIndex) {
                this.selectedIndex = previous;
                // The page only scrolls when the new selection is at or above the top row.
                // Otherwise the page stays put and only the highlight moves.
                if (this.selectedIndex <= this.firstIndex) {
                    this.firstIndex = this.selectedIndex;
                    this.scrollOffset = 0;
                }
                // true counts the selected row at normal height. The row grows only once scrolling
                // starts, and paintList handles that on its own.
                layoutDownward(true);
                wakeScroller();
            }
        }
    }

    /**
     * Moves the selection to the next visible row, preserving scroll when possible.
     * When the new selection does not fit in the viewport, the anchor is updated.
     * @param fromLongPress when true the selection stays on the last row;
     *                      otherwise it wraps to the first row
     */
    public final void advanceSelection(boolean fromLongPress) {
        synchronized (this.items) {
            int next;
            // nextIndex returns its argument when no visible row follows, which is used here to
            // detect the end of the list.
            if ((next = this.nextIndex(this.selectedIndex)) == this.selectedIndex) {
                // Selection reached the end of the list.
                if (!fromLongPress) {
                    selectFirst();
                }
                return;
            }
            this.selectedIndex = next;
            // fitsInView counts the newly selected row expanded. When it does not fit, the page is
            // rebuilt upward with that row at the bottom, instead of leaving it below the
            // viewport.
            if (fitsInView()) {
                layoutDownward(true);
            } else {
                this.anchorIndex = this.selectedIndex;
                layoutUpward(true);
            }
            wakeScroller();
        }
        this.owner.addRepaintFlags(2);
    }

    /** Stops scrolling and, when a contact row is selected in mode 10, wakes the helper thread. */
    private synchronized void wakeScroller() {
        // The old row's scroll stops at once. The helper thread waits for the selection to settle
        // before it starts scrolling the new row.
        stopScroll();
        int index = this.selectedIndex;
        // Only contact rows scroll, and only in mode 10. Other row types never wake the helper
        // thread.
        if (this.getEntry(index).mode == 1 && MainCanvas.currentMode == 10) {
            try {
                this.notify();
            } catch (Exception ex) {
            }
        }
    }

    /** Recomputes the layout for the current selection, counting the selected row expanded. */
    public final void refreshFromSelection() {
        synchronized (this.items) {
            // When the selection is the bottom row, the page has to be built upward so that row
            // stays fully on screen. Otherwise it is filled downward from the current top row.
            if (this.selectedIndex == this.anchorIndex) {
                layoutUpward(false);
            } else {
                layoutDownward(false);
            }
        }
    }

    /** Recomputes the layout for the current selection, counting the selected row at normal height. */
    public final void refreshFromAnchor() {
        synchronized (this.items) {
            if (this.selectedIndex == this.anchorIndex) {
                layoutUpward(true);
            } else {
                layoutDownward(true);
            }
        }
    }

    /**
     * Walks upward from anchorIndex, accumulating heights until the viewport is full,
     * and sets firstIndex to the topmost row that fits. Must be called inside {@code synchronized (items)}.
     * @param selectedAtRowHeight when false, the selected contact row counts with its expanded height
     */
    private void layoutUpward(boolean selectedAtRowHeight) {
        int total = 0;
        int prev;
        // total starts at 0 and the walk goes upward through visible rows only. Hidden contacts
        // (hidden 1) add no height, and previousIndex skips them.
        for (int i = this.anchorIndex; i >= 0 && total <= this.viewportHeight; i = prev) {
            switch (this.getEntry(i).mode) {
                case 0:
                    total += this.rowHeight;
                    break;
                case 1:
                    if (this.getEntry(i).hidden == 0) {
                        // The selected row is drawn expanded.
                        if (i == this.selectedIndex && !selectedAtRowHeight) {
                            total += this.focusedRowHeight;
                        } else {
                            total += this.rowHeight;
                        }
                    }
                    break;
                case 6:
                    total += this.sectionHeight;
                    break;
                case 7:
                    total += this.separatorHeight;
                    break;
                case 8:
                    total += this.tallRowHeight;
                    break;
            }
            // firstIndex moves to each row as it is counted, so once the loop ends it holds the
            // topmost row that is at least partly visible.
            this.firstIndex = i;
            if (total > this.viewportHeight) {
                // The first row is partly scrolled out of view by the overflow.
                this.scrollOffset = total - this.viewportHeight;
                return;
            }
            prev = this.previousIndex(i);
            // previousIndex returns 0 for row 0, so reaching the top ends the walk and
            // scrollOffset keeps its earlier value.
            if (i == prev) {
                break;
            }
        }
    }

    /**
     * Walks downward from firstIndex, accumulating heights until the viewport is full,
     * and sets anchorIndex to the last row that fits. Must be called
     * inside {@code synchronized (items)}.
     * @param selectedAtRowHeight when false, the selected contact row counts with its expanded height
     */
    private void layoutDownward(boolean selectedAtRowHeight) {
        int total = 0;
        int i = this.firstIndex;
        int count = this.items.size();
        // The comparison subtracts scrollOffset because the first row may already be partly
        // scrolled past the top.
        while (i < count && total - this.scrollOffset <= this.viewportHeight) {
            StoredEntry entry;
            switch ((entry = this.getEntry(i)).mode) {
                case 0: {
                    total += this.rowHeight;
                    // A group with collapsed set: only its row is drawn and its childCount
                    // children are skipped.
                    if (entry.collapsed) {
                        // Flag set: skip the group's children.
                        if (i + entry.childCount == this.items.size() - 1) {
                            this.anchorIndex = i;
                            return;
                        }
                        // Jumps over the childCount child rows to the row after the block, and records
                        // it as the last row reached so far.
                        this.anchorIndex = i += entry.childCount + 1;
                        continue;
                    } else {
                        // Walk the group's shown child rows.
                        this.anchorIndex = i;
                        int base = i;
                        int childCount;
                        if ((childCount = entry.childCount) > 0) {
                            for (int j = 1; j <= childCount; ++j) {
                                StoredEntry child;
                                // A missing or hidden child ends the walk through the children,
                                // and i jumps to the last child. Children are kept contiguous
                                // after their group row, childCount rows long.
                                if ((child = this.getEntry(base + j)) == null || child.hidden != 0) {
                                    i = base + childCount;
                                    break;
                                }
                                // This must match the height paintList uses for the selected
                                // child, or the page end will be wrong by focusedRowHeight -
                                // rowHeight.
                                if (base + j == this.selectedIndex && !selectedAtRowHeight) {
                                    total += this.focusedRowHeight;
                                } else {
                                    total += this.rowHeight;
                                }
                                this.anchorIndex = i = base + j;
                                // Stops as soon as a child overflows the viewport, so anchorIndex
                                // is the last, partly visible, child.
                                if (total - this.scrollOffset > this.viewportHeight) {
                                    return;
                                }
                            }
                        } else {
                            this.anchorIndex = i;
                        }
                        // The loop's own ++i is skipped by the continue, so i is advanced by hand
                        // here. If the group block ends the list, the walk stops.
                        if (i + 1 < count) {
                            i++;
                            continue;
                        }
                        return;
                    }
                }
                case 1: {
                    // Hidden contacts add no height and do not become the anchor.
                    if ((entry = this.getEntry(i)).hidden != 0) {
                        break;
                    }
                    if (i == this.selectedIndex && !selectedAtRowHeight) {
                        total += this.focusedRowHeight;
                    } else {
                        total += this.rowHeight;
                    }
                    this.anchorIndex = i;
                    break;
                }
                case 6: {
                    total += this.sectionHeight;
                    this.anchorIndex = i;
                    break;
                }
                case 7: {
                    total += this.separatorHeight;
                    this.anchorIndex = i;
                    break;
                }
                case 8: {
                    total += this.tallRowHeight;
                    this.anchorIndex = i;
                    break;
                }
                // Any other mode adds no height and does not advance i.
                default:
                    continue;
            }
            ++i;
        }
        // If the selected row is the top row, it is shown in full and the top is not left partly
        // scrolled.
        if (this.selectedIndex == this.firstIndex) {
            this.scrollOffset = 0;
        }
    }

    /** Returns true if the selected row fits within the viewport when starting from firstIndex. Must be called inside {@code synchronized (items)}. */
    private boolean fitsInView() {
        // Counts heights the same way as layoutUpward, with the selected contact always expanded,
        // because once it is selected it will scroll and grow.
        int total = 0;
        int i = this.firstIndex;
        int count = this.items.size();
        while (i < count) {
            switch (this.getEntry(i).mode) {
                case 0:
                    total += this.rowHeight;
                    break;
                case 1:
                    if (this.getEntry(i).hidden == 0) {
                        if (i == this.selectedIndex) {
                            total += this.focusedRowHeight;
                        } else {
                            total += this.rowHeight;
                        }
                    }
                    break;
                case 6:
                    total += this.sectionHeight;
                    break;
                case 7:
                    total += this.separatorHeight;
                    break;
                case 8:
                    total += this.tallRowHeight;
                    break;
            }
            // Stops at the selected row: the question is only whether that row's bottom edge is
            // inside the viewport.
            if (this.selectedIndex == i) {
                return total - this.scrollOffset <= this.viewportHeight;
            }
            int next = this.nextIndex(i);
            // The end of the list was reached without passing the selected row.
            if (i == next) {
                return total - this.scrollOffset <= this.viewportHeight;
            }
            i = next;
        }
        return false;
    }

    /**
     * Returns the index of the nearest visible row above {@code i}, skipping hidden
     * contact rows; returns 0 for 0.
     */
    private int previousIndex(int i) {
        if (i == 0) {
            return i;
        }
        // Hidden contacts in a run are skipped, so the result is always a row that is drawn, or a
        // group row.
        if (this.getEntry(i - 1).mode == 1) {
            // Skip backward past hidden contact rows (hidden = 1).
            while (this.getEntry(i - 1).mode == 1 && this.getEntry(i - 1).hidden == 1) {
                --i;
            }
        }
        return i - 1;
    }

    /**
     * Returns the index of the next visible row below {@code i}.
     * Does not wrap; returns {@code i} if no further visible row exists.
     */
    private int nextIndex(int i) {
        StoredEntry entry = this.getEntry(i);
        // The last row has no successor, so the index itself is returned, which callers treat as
        // the end of the list.
        if (i == this.items.size() - 1) {
            return i;
        }
        switch (entry.mode) {
            case 0: {
                if (entry.collapsed) {
                    // A collapsed group whose children end the list has no visible successor.
                    if (i + entry.childCount == this.items.size() - 1) {
                        return i;
                    }
                    return i + entry.childCount + 1;
                }
                // Step to the first child if it is shown, else past the children.
                int base = i;
                if (entry.childCount > 0) {
                    // Only the first child is tested, because hidden children sort with the
                    // group's other children and hide together.
                    if (this.getEntry(i + 1).hidden == 0) {
                        return i + 1;
                    }
                    i += entry.childCount;
                }
                if (i + 1 < this.items.size()) {
                    return i + 1;
                }
                // No row follows the group block, so the group itself is returned as the end of
                // the list.
                return base;
            }
            case 1:
            case 6:
            case 7: {
                // Skip hidden contact rows that follow.
                final int base = i;
                // Skips a run of hidden contacts. If the run reaches the end of the list, the
                // starting row is returned, since nothing after it is drawn.
                while (this.getEntry(i + 1).mode == 1 && this.getEntry(i + 1).hidden == 1) {
                    if (++i + 1 == this.items.size()) {
                        return base;
                    }
                }
                break;
            }
        }
        return i + 1;
    }

    /**
     * Removes the matching entry from the list and updates navigation indices.
     * Uses {@link #findIndex(StoredEntry)} to locate the target row.
     * Thread-safe via {@code items} monitor.
     */
    public final void removeEntry(StoredEntry entry) {
        synchronized (this.items) {
            int index;
            if ((index = this.findIndex(entry)) != -1) {
                // A grouped contact also updates its group's child count.
                if (entry.mode == 1 && entry.inGroup()) {
                    this.getEntry(this.indexOfGroup(entry.id)).adjustCount(1, 1);
                }
                // Removal happens before the index updates, so previousIndex below looks at
                // the list without the removed row.
                this.items.removeElementAt(index);

                // Shift indices that pointed past the removed row.
                if (index <= this.firstIndex) {
                    // A row removed at or above the top row shifts every later row up by one, so
                    // firstIndex steps back.
                    this.firstIndex = this.previousIndex(this.firstIndex);
                }
                // Keeps selectedIndex inside the list when the last row was the one removed.
                if (this.selectedIndex > this.items.size() - 1) {
                    this.selectedIndex--;
                }
                if (index <= this.selectedIndex) {
                    this.selectedIndex = this.previousIndex(this.selectedIndex);
                }
                // The page end is recomputed because the rows below the top have shifted.
                this.layoutDownward(false);
            }
        }
    }

    /**
     * Inserts a StoredEntry at its sorted place.
     * Groups (mode=0) are sorted case-insensitively by text; contacts (mode=1) by name,
     * within their group or among the ungrouped rows, rows with state 99 after the others.
     * An existing row for the same contact at the insertion point is replaced.
     * @param entry entry to insert
     * @param selectNew true to select the inserted row, unless it is hidden
     * @param collapse true to leave the target group's flag and children as they are
     * @param keepIndices true to leave the navigation indices untouched
     */
    public final void insertEntry(StoredEntry entry, boolean selectNew, boolean collapse, boolean keepIndices) {
        synchronized (this.items) {
            int index = 0;
            int count = this.items.size();
            if (entry.mode == 0) {
                while (index < count) {
                    StoredEntry other;
                    // Groups are ordered by case-insensitive text. A new group goes before the
                    // first group whose text is equal or greater, so two groups with the same text
                    // keep the order they were inserted in.
                    if ((other = this.getEntry(index)).mode == 0 && other.text.toLowerCase().compareTo(entry.text.toLowerCase()) >= 0) {
                        break;
                    }
                    ++index;
                }
            } else if (entry.mode == 7) {
                // Fixed place just below the header (0) and the section row (1).
                index = 2;
            } else if (entry.mode == 1) {
                // An id of -1 means the contact is not in a group. Those contacts sit between the
                // fixed rows at the top and the first group row.
                if (entry.id == -1) {
                    if (entry.state != 99) {
                        // Ungrouped contact: sort among the ungrouped rows.
                        for (; index < count; ++index) {
                            StoredEntry other;
                            // An existing row for the same contactId at the sort position is
                            // removed, so the new entry replaces it instead of duplicating it.
                            if ((other = this.getEntry(index)).mode == 1 && other.name.toLowerCase().compareTo(entry.name.toLowerCase()) >= 0) {
                                if (other.contactId == entry.contactId) {
                                    this.items.removeElementAt(index);
                                }
                                break;
                            }
                            // The first group row ends the ungrouped block.
                            if (other.mode == 0) {
                                break;
                            }
                            // Contacts with state 99 sort after the others, so the first one ends
                            // the search for a contact that is not state 99.
                            if (other.state == 99) {
                                break;
                            }
                        }
                    } else {
                        // First skip the contacts that are not state 99. The state-99 ones are
                        // then sorted by name among themselves.
                        while (index < count) {
                            StoredEntry other;
                            if ((other = this.getEntry(index)).mode == 0) {
                                break;
                            }
                            if (other.mode == 1 && other.state == 99) {
                                break;
                            }
                            ++index;
                        }
                        for (; index < count; ++index) {
                            StoredEntry candidate;
                            if ((candidate = this.getEntry(index)).mode == 0) {
                                break;
                            }
                            if (candidate.mode == 1 && candidate.name.toLowerCase().compareTo(entry.name.toLowerCase()) >= 0) {
                                if (candidate.contactId == entry.contactId) {
                                    this.items.removeElementAt(index);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Sub-row of a group: insert into the group's child block.
                    for (; index < count; ++index) {
                        StoredEntry other;
                        if ((other = this.getEntry(index)).mode == 0 && other.id == entry.id) {
                            final int groupIndex = index;
                            // Inserting into a group expands it (collapsed = false) unless collapse
                            // is set or state-99 rows are hidden. updateGroupChildren then
                            // re-prepares the existing children with the group's new flag.
                            if (!collapse && this.showOffline) {
                                // Clear the group's flag and re-apply it to its children.
                                other.collapsed = false;
                                this.updateGroupChildren(index);
                            }
                            // The count is raised before the scan, so a count of 1 means the group
                            // had no children and the new row goes right after the group row.
                            other.adjustCount(0, 1);
                            if (other.childCount == 1) {
                                // First child: place immediately after the group row.
                                ++index;
                                break;
                            }
                            // Scan child block for the correct alphabetical position.
                            ++index;
                            StoredEntry prev = this.getEntry(index);
                            if (entry.state != 99) {
                                // The scan stays inside the group's child block: it ends at the
                                // first non-contact row or, for a contact that is not state 99, at
                                // the first state-99 child.
                                while (index <= count - 1 && prev.mode == 1 && prev.state != 99) {
                                    if (prev.name.toLowerCase().compareTo(entry.name.toLowerCase()) < 0) {
                                        if (++index <= count - 1) {
                                            prev = this.getEntry(index);
                                        }
                                    } else {
                                        if (prev.contactId == entry.contactId) {
                                            this.items.removeElementAt(index);
                                            // The replaced row is taken out of the group's count
                                            // again, since the count was already raised for the
                                            // new entry.
                                            this.getEntry(groupIndex).adjustCount(1, 1);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // Rows with state 99 come after the others.
                                while (index <= count - 1 && this.getEntry(index).mode == 1 && this.getEntry(index).state != 99) {
                                    ++index;
                                }
                                while (index <= count - 1 && this.getEntry(index).mode == 1) {
                                    if (this.getEntry(index).name.toLowerCase().compareTo(entry.name.toLowerCase()) < 0) {
                                        if (++index <= count - 1) {
                                            this.getEntry(index);
                                        }
                                    } else {
                                        if (this.getEntry(index).contactId == entry.contactId) {
                                            this.items.removeElementAt(index);
                                            this.getEntry(groupIndex).adjustCount(1, 1);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // Falls back to the front of the list when no rule above chose an index, for example
            // for a grouped contact whose group is not present.
            this.items.insertElementAt(entry, index);
            if (!keepIndices) {
                // Index shifting is used unless the caller asked to select the new row. A hidden
                // row (hidden 1) cannot be selected, so it always takes this path.
                if (!selectNew || entry.hidden == 1) {
                    // Adjust navigation indices to account for the inserted row.
                    if (index <= this.firstIndex) {
                        // The top row moves down one place with the insertion. If that lands on a
                        // hidden row, it steps back to a drawn one.
                        this.firstIndex = this.nextIndex(this.firstIndex);
                        if (this.getEntry(this.firstIndex).hidden == 1) {
                            this.firstIndex = this.previousIndex(this.firstIndex);
                        }
                    }
                    if (index <= this.selectedIndex) {
                        this.selectedIndex = this.nextIndex(this.selectedIndex);
                        if (this.getEntry(this.selectedIndex).hidden == 1) {
                            this.selectedIndex = this.previousIndex(this.selectedIndex);
                        }
                        // The selected row may have been pushed below the page. It then becomes
                        // the bottom row.
                        if (!this.fitsInView()) {
                            this.anchorIndex = this.selectedIndex;
                            this.layoutUpward(false);
                        }
                    }
                    this.layoutDownward(false);
                } else {
                    // Select the inserted row.
                    this.firstIndex = index;
                    this.selectedIndex = index;
                    this.layoutDownward(false);
                }
            }
        }
    }

    /**
     * Stores {@code groupName} as field 55 of the owner's active group, re-inserts that group
     * and its children at their sorted place, and selects it. Thread-safe.
     */
    public final void renameSelectedGroup(String groupName) {
        synchronized (this.items) {
            this.owner.selectedGroup.setValue(55, groupName);

            // Take out the group's child rows; they are re-added after the group.
            int groupIdx = this.findIndex(this.owner.selectedGroup);
            Vector saved = new Vector();
            if (this.owner.selectedGroup.childCount > 0) {
                // The children are copied before any removal, in list order, so they can be
                // re-inserted after the group moves.
                for (int k = groupIdx + 1; k <= groupIdx + this.owner.selectedGroup.childCount; ++k) {
                    saved.addElement(this.getEntry(k));
                }
                // Removing from the last child back to the first keeps the earlier indices valid
                // while rows are taken out.
                for (int k = groupIdx + this.owner.selectedGroup.childCount; k > groupIdx; --k) {
                    this.removeEntry(this.getEntry(k));
                }
            }
            this.removeEntry(this.owner.selectedGroup);
            // The group's own collapsed flag is passed as collapse, so re-inserting the group does
            // not change whether it is collapsed.
            this.insertEntry(this.owner.selectedGroup, true, this.owner.selectedGroup.collapsed, false);
            for (int k = 0; k < saved.size(); ++k) {
                // keepIndices is true, so the navigation indices are left alone during the loop and
                // set once below.
                this.insertEntry((StoredEntry) saved.elementAt(k), true, this.owner.selectedGroup.collapsed, true);
            }
            // After re-sorting, the group may have a new index, so it is looked up again by id.
            this.selectedIndex = this.indexOfGroup(this.owner.selectedGroup.id);
            this.firstIndex = this.selectedIndex;
            this.layoutDownward(false);
        }
    }

    /**
     * Applies a status update to the contact whose id is {@code id}, then removes it and
     * re-inserts it at its sorted place, or drops it when it has nothing left to show.
     * Thread-safe via {@code items} monitor.
     * @param id contact id
     * @param fields field ids
     * @param values field values
     * @param status status value, or -1 when not used
     */
    public final void applyResponse(int id, byte[] fields, byte[] values, int status) {
        synchronized (this.items) {
            int count = this.items.size();
            for (int i = 0; i < count; ++i) {
                if (this.getEntry(i).mode == 1 && this.getEntry(i).contactId == id) {
                    boolean highlight = false;
                    StoredEntry contact = this.getEntry(i);
                    // A status of -1 means no status was given. Field 69 then takes the first
                    // value instead.
                    if (status != -1) {
                        contact.setValue(58, String.valueOf(status));
                    } else if (values != null) {
                        contact.setValue(69, String.valueOf(values[0]));
                    }
                    if (fields != null && values != null) {
                        for (int j = 0; j < fields.length; ++j) {
                            // Each field id gets its value as the state of that attribute. fields
                            // and values are read pairwise, so values must be at least as long as
                            // fields.
                            contact.setEntry(-1, null, fields[j], values[j]);
                        }
                    }
                    // Field 92 (icon) and field 69 are worked out again from the updated
                    // attributes.
                    contact = this.finishEntry(contact);
                    this.owner.updateContactStatus(id, contact.state);
                    if (i == this.selectedIndex) {
                        // Passed to insertEntry as selectNew, so a contact that was selected stays
                        // selected after it moves.
                        highlight = true;
                    }

                    // A contact with no title, no url and state 99 has nothing left to show and is
                    // dropped.
                    if (contact.title == null && contact.url == null && contact.state == 99) {
                        this.removeEntry(this.getEntry(i));
                    } else {
                        if (contact.inGroup()) {
                            // A grouped contact inherits hiding from its group's visible
                            // (collapsed) flag.
                            contact = this.prepareEntry(contact, this.getEntry(this.indexOfGroup(contact.id)).collapsed);
                        } else {
                            contact = this.prepareEntry(contact, false);
                        }
                        // Remove the stale entry and re-insert the freshly prepared one.
                        this.removeEntry(this.getEntry(i));
                        this.insertEntry(contact, highlight, contact.hidden == 1, false);
                    }
                    // Only the first contact with this id is updated.
                    break;
                }
            }
        }
    }

    /**
     * Sets a contact entry's display flag: a grouped contact is hidden when
     * {@code groupCollapsed} is set; otherwise rows with state 99 are shown only while
     * showOffline is set.
     */
    public final StoredEntry prepareEntry(StoredEntry entry, boolean groupCollapsed) {
        boolean hiddenByContent = false;
        // Hiding by a collapsed group overrides the state-99 rule below.
        if (entry.inGroup() && groupCollapsed) {
            // Grouped contact whose group has its flag set: hidden.
            entry.hidden = 1;
            hiddenByContent = true;
        }
        if (!hiddenByContent) {
            if (entry.state != 99) {
                entry.hidden = 0;
            } else if (this.showOffline) {
                entry.hidden = 0;
            } else {
                entry.hidden = 1;
            }
        }
        return entry;
    }

    /**
     * Sets whether contacts with state 99 are shown, re-prepares all contact rows,
     * scrolls to the top and stores the choice as setting 20.
     * Thread-safe via {@code items} monitor.
     */
    public final void setShowOffline(boolean enable) {
        synchronized (this.items) {
            this.showOffline = enable;
            // Relies on children directly following their group row: each contact takes the
            // collapsed flag of the last group row seen, and ungrouped contacts before any group
            // get false.
            boolean groupVisible = false;
            for (int i = 0; i < this.items.size(); ++i) {
                StoredEntry entry;
                if ((entry = this.getEntry(i)).mode == 0) {
                    groupVisible = entry.collapsed;
                } else if (entry.mode == 1) {
                    this.prepareEntry(entry, groupVisible);
                }
            }
            this.firstIndex = 0;
            this.selectedIndex = 0;
            this.layoutDownward(false);
            // Saved as 1 or 0 while still holding the lock, so the stored setting matches the
            // list.
            SettingsStore.putSetting(20, enable ? 1 : 0);
        }
    }

    /**
     * Derives a contact entry's display values: field 92 gets the icon code and
     * field 69 the state.
     */
    private static StoredEntry finishEntry(StoredEntry entry) {
        int state;
        int icon;
        // With a url, the icon code follows the type: 4 gives 9, 3 gives 10, 99 gives 11, anything
        // else 8.
        if (entry.url != null && entry.type != 99) {
            // Entry with a url: the icon follows its type.
            state = entry.type;
            icon = 8;
            if (state == 4) {
                icon = 9;
            } else if (state == 3) {
                icon = 10;
            } else if (state == 99) {
                icon = 11;
            }
        } else if (entry.url != null && entry.type == 99) {
            state = entry.type;
            icon = 8;
            // Type 99 with a url: 8 + 3 = 11, the same code as above.
            icon += 3;
        } else {
            // No url: take the first attribute whose code is not 99, else the first attribute.
            boolean found = false;
            state = 0;
            Enumeration keys = entry.keys();
            // The first attribute with a code other than 99 wins. The order is the enumeration
            // order of the entry's keys.
            while (!found && keys != null && keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                if (entry.getAttribute(key) != null && entry.getCode(key) != 99) {
                    state = entry.getCode(key);
                    found = true;
                }
            }
            if (!found) {
                if (entry.url == null) {
                    keys = entry.keys();
                    while (!found && keys != null && keys.hasMoreElements()) {
                        String key = keys.nextElement().toString();
                        if (entry.getAttribute(key) != null) {
                            state = entry.getCode(key);
                            found = true;
                        }
                    }
                } else {
                    state = entry.type;
                }
            }
            icon = state;
        }
        // Field 92 holds the icon code and field 69 the state. Other code reads these fields as
        // the contact's state and icon.
        entry.setValue(92, String.valueOf(icon));
        entry.setValue(69, String.valueOf(state));
        return entry;
    }

    /**
     * Updates field 2 and/or field 91 of the contact whose id is {@code contactId}.
     * Returns that contact, or null if there is none.
     * Thread-safe via {@code items} monitor.
     */
    public final StoredEntry updateEntry(int contactId, String subtitle, String avatarUrl) {
        synchronized (this.items) {
            int count = this.items.size();
            for (int i = 0; i < count; ++i) {
                if (this.getEntry(i).mode == 1 && this.getEntry(i).contactId == contactId) {
                    StoredEntry entry = this.getEntry(i);
                    if (subtitle != null) {
                        entry.setValue(2, String.valueOf(subtitle));
                        // Clear the cached label so paintRow rebuilds it.
                        entry.label = null;
                        entry.labelSplit = -1;
                    }
                    if (avatarUrl != null) {
                        entry.setValue(91, String.valueOf(avatarUrl));
                    }
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * Clears all rows, re-seeds the header row and the section row, and adds the mode-7 row
     * from the account when there is one. Thread-safe via {@code items} monitor.
     */
    public final void clearItems() {
        synchronized (this.items) {
            // The list always starts with the mode-8 header at 0 and the mode-6 section row at 1.
            // Several methods rely on these two fixed rows, for example the index 2 for mode 7 and
            // getGroups starting at 1.
            this.items.removeAllElements();
            StoredEntry tall = new StoredEntry();
            tall.mode = 8;
            this.items.addElement(tall);
            StoredEntry sep = new StoredEntry();
            sep.mode = 6;
            this.items.addElement(sep);
            this.firstIndex = 0;
            this.selectedIndex = 0;
            // With only the two fixed rows, row 1 is the last row on the page.
            this.anchorIndex = 1;
            if (MainCanvas.bannerPacket != null) {
                // setBanner takes the same lock again. Java monitors are re-entrant, so this does
                // not block.
                this.setBanner(MainCanvas.bannerPacket.getString((short) 1), MainCanvas.bannerPacket.getString((short) 2));
            }
        }
    }

    /** Re-applies the flag of the group at {@code groupIndex} to each of its child rows. Thread-safe. */
    private void updateGroupChildren(int groupIndex) {
        synchronized (this.items) {
            StoredEntry group;
            if ((group = this.getEntry(groupIndex)) == null) {
                return;
            }
            int childCount = group.childCount;
            boolean visible = group.collapsed;
            int i = groupIndex + 1;
            // Children are expected to be the childCount rows right after the group. A null row (past
            // the end) does not advance i.
            for (int remaining = childCount; remaining > 0; --remaining) {
                StoredEntry child;
                if ((child = this.getEntry(i)) != null) {
                    this.prepareEntry(child, visible);
                    ++i;
                }
            }
            return;
        }
    }

    /**
     * Sets every attribute of each contact whose state is not 99 to state 99,
     * sets field 92 to 11, and re-inserts those contacts that still have a url or title.
     * Thread-safe via {@code items} monitor.
     */
    public final void markAllOffline() {
        synchronized (this.items) {
            Vector contacts = new Vector();
            int count = this.items.size();
            for (int i = 0; i < count; ++i) {
                // The contacts are collected first because removeEntry and insertEntry change
                // indices while the loop would be walking them.
                if (this.getEntry(i).mode == 1 && this.getEntry(i).state != 99) {
                    contacts.addElement(this.getEntry(i));
                }
            }
            for (int i = 0; i < contacts.size(); ++i) {
                StoredEntry contact = (StoredEntry) contacts.elementAt(i);
                Enumeration keys;
                this.removeEntry(contact);
                if ((keys = contact.keys()) != null) {
                    while (keys.hasMoreElements()) {
                        // Every attribute state is set to 99, and field 92 becomes 11.
                        contact.setEntry(-1, null, Integer.parseInt(keys.nextElement().toString()), 99);
                    }
                }
                contact.setValue(92, "11");
                // Contacts without a url or title are not re-inserted, so they leave the list.
                if (contact.url != null || contact.title != null) {
                    this.insertEntry(contact, false, contact.hidden == 1, false);
                }
            }
        }
    }

    /**
     * Sets attribute {@code networkId} to state 99 on every contact whose networkId (field 93) is {@code networkId}.
     * Contacts left with no url, no title and no other attribute are removed;
     * the others are re-prepared and re-inserted. Then scrolls to the top.
     * Thread-safe via {@code items} monitor.
     */
    public final void markNetworkOffline(int networkId) {
        synchronized (this.items) {
            Vector stale = new Vector();
            for (int i = 0; i < this.items.size(); ++i) {
                // The contacts are collected first, since the loop below removes and re-inserts
                // rows.
                if (this.getEntry(i).mode == 1 && this.getEntry(i).networkId == networkId) {
                    stale.addElement(this.getEntry(i));
                }
            }
            for (int i = 0; i < stale.size(); ++i) {
                StoredEntry entry = (StoredEntry) stale.elementAt(i);
                boolean fullyExpired = true;
                Enumeration keys = entry.attributes.keys();
                while (keys.hasMoreElements()) {
                    String key;
                    // Checks, before the attribute is cleared, whether any other attribute would
                    // still hold a value.
                    if (Integer.parseInt(key = keys.nextElement().toString()) != networkId && entry.attributes.get(key) != null) {
                        fullyExpired = false;
                    }
                }
                // The attribute networkId keeps its value but gets state 99.
                entry.setEntry(-1, null, networkId, 99);
                if (entry.url == null && entry.title == null && fullyExpired) {
                    // Nothing else is left: remove the contact.
                    this.removeEntry(entry);
                } else {
                    this.removeEntry(entry);
                    // Other attributes are still set: restore state and re-prepare.
                    entry.setValue(69, "99");
                    if (entry.url != null) {
                        entry.setValue(69, String.valueOf(entry.type));
                    }
                    if (entry.state == 99) {
                        keys = entry.attributes.keys();
                        while (keys.hasMoreElements()) {
                            String key = keys.nextElement().toString();
                            if (entry.getAttribute(key) != null) {
                                // When the state is still 99, every attribute that has a value
                                // gets that state as well.
                                entry.setEntry(-1, null, Integer.parseInt(key), entry.state);
                            }
                        }
                    }
                    entry = this.finishEntry(entry);
                    this.insertEntry(entry, false, entry.hidden == 1, false);
                }
            }
            // Rows moved around, so the list goes back to the top instead of keeping possibly
            // stale indices.
            this.selectedIndex = 0;
            this.firstIndex = 0;
            this.layoutDownward(false);
        }
    }

    /** Returns the index of the contact row whose contactId == {@code contactId}, or -1 if not found. Thread-safe via {@code items} monitor. */
    public final int indexOfId(int contactId) {
        synchronized (this.items) {
            int count = this.items.size();
            for (int i = 0; i < count; ++i) {
                if (this.getEntry(i).mode == 1 && this.getEntry(i).contactId == contactId) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Returns true if some contact's attribute {@code fieldId} or url equals {@code value}.
     * Thread-safe via {@code items} monitor.
     */
    public final boolean hasValue(int fieldId, String value) {
        synchronized (this.items) {
            StoredEntry entry = null;
            int count = this.items.size();
            for (int i = 0; i < count; ++i) {
                if ((entry = this.getEntry(i)).mode == 1) {
                    // Matches either the attribute stored under fieldId or the contact's url.
                    if (entry.getAttribute(String.valueOf(fieldId)) != null && entry.getAttribute(String.valueOf(fieldId)).equals(value)) {
                        return true;
                    }
                    if (entry.url != null && entry.url.equals(value)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns the index of the group row whose id == {@code groupId}.
     * Only matches group entries (mode=0). Returns -1 if not found.
     */
    public final int indexOfGroup(int groupId) {
        synchronized (this.items) {
            int count = this.items.size();
            for (int i = 0; i < count; ++i) {
                if (this.getEntry(i).mode == 0 && this.getEntry(i).id == groupId) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Returns the index of the row that matches {@code entry}, or -1.
     * - id=-1: the mode-7 row (for a mode-7 entry) or the ungrouped contact with the same contactId,
     *   searched up to the first group row.
     * - contact (mode=1): the row with the same contactId inside the group with the same id.
     * - group (mode=0): the group row with the same id.
     */
    private int findIndex(StoredEntry entry) {
        synchronized (this.items) {
            int count = this.items.size();
            if (entry.id == -1) {
                for (int i = 0; i < count; ++i) {
                    if (entry.mode == 7 && this.getEntry(i).mode == 7) {
                        return i;
                    }
                    if (this.getEntry(i).mode == 1 && this.getEntry(i).contactId == entry.contactId) {
                        return i;
                    }
                    if (this.getEntry(i).mode == 0) {
                        return -1;
                    }
                }
                return -1;
            }
            for (int i = 0; i < count; ++i) {
                if (this.getEntry(i).mode != 0) {
                    continue;
                }
                if (entry.mode == 1) {
                    if (this.getEntry(i).id == entry.id) {
                        i++;
                        for (; i < count && this.getEntry(i).mode == 1; ++i) {
                            if (this.getEntry(i).contactId == entry.contactId) {
                                return i;
                            }
                        }
                    }
                } else {
                    if (entry.mode != 0) {
                        continue;
                    }
                    if (this.getEntry(i).id == entry.id) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /** @return the index of the currently highlighted row */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /** @return a Vector of all group StoredEntry objects */
    public final Vector getGroups() {
        synchronized (this.items) {
            Vector groups = new Vector();
            int count = this.items.size();
            // Starts at 1 because row 0 is always the mode-8 header row.
            for (int i = 1; i < count; ++i) {
                if (this.getEntry(i).mode == 0) {
                    groups.addElement(this.getEntry(i));
                }
            }
            return groups;
        }
    }

    /**
     * Collects the contact values for {@code tag}: the url for tag 1, otherwise the attribute
     * for the tag's code, each only where its type or code is not 99. The own value
     * (setting 1) is left out.
     */
    public final Vector collectLabels(int tag) {
        synchronized (this.items) {
            Vector labels = new Vector();
            int count = this.items.size();
            // Tag 1 uses the url. Every other tag is mapped to an attribute key through codeForId.
            int fieldId = MainCanvas.codeForId(tag);
            for (int i = 1; i < count; ++i) {
                if (this.getEntry(i).mode == 1) {
                    switch (tag) {
                        default: {
                            if (this.getEntry(i).getAttribute(String.valueOf(fieldId)) != null && this.getEntry(i).getCode(String.valueOf(fieldId)) != 99) {
                                labels.addElement(this.getEntry(i).getAttribute(String.valueOf(fieldId)));
                            }
                            break;
                        }
                        case 1: {
                            if (this.getEntry(i).url != null && this.getEntry(i).type != 99) {
                                labels.addElement(this.getEntry(i).url);
                            }
                            break;
                        }
                    }
                }
            }
            // The own value (setting 1) is removed once. A Vector can hold duplicates, so any
            // later copies stay.
            if (labels.contains(SettingsStore.config.getString((short) 1))) {
                labels.removeElement(SettingsStore.config.getString((short) 1));
            }
            return labels;
        }
    }

    /** @return the entry at {@code index}, or null if the list is null or index is out of range. */
    public final StoredEntry getEntry(int index) {
        // Negative indices are not checked. Callers pass values from 0 upward.
        if (this.items != null && index < this.items.size()) {
            return (StoredEntry) this.items.elementAt(index);
        }
        return null;
    }

    /** @return the mode of the entry at {@code index} */
    public final int getEntryType(int index) {
        return ((StoredEntry) this.items.elementAt(index)).mode;
    }

    /**
     * Sets the flag of the selected group row, re-applies the flag of the group at {@code groupIndex}
     * to its children and re-layouts downward. Returns false when no row follows the group. Thread-safe.
     */
    public final boolean setGroupCollapsed(boolean collapsed, int groupIndex) {
        synchronized (this.items) {
            // The flag goes to the selected row, while the children of the row at groupIndex are updated.
            // Callers pass the selected group's index as groupIndex.
            this.getEntry(this.selectedIndex).collapsed = collapsed;
            // When no row follows the group, there are no children to update.
            if (this.items.size() <= groupIndex + 1) {
                return false;
            }
            this.updateGroupChildren(groupIndex);
            this.layoutDownward(false);
            return true;
        }
    }

    /**
     * Renders the visible rows into {@code graphics}.
     * @param dryRun if true: draw only the scrolling part of the selected contact row,
     *               or compute heights without drawing
     * @return if {@code dryRun}: the height of the rows up to where drawing stopped (0 when no contact is selected);
     *         otherwise: {@link MainCanvas#screenHeight}
     */
    public final int paintList(Graphics graphics, boolean dryRun) {
        // Synchronized on this, the same monitor as wakeScroller and run, so painting does not
        // interleave with the scroller starting or stopping. items is taken first, in the same
        // order as the navigation methods that call wakeScroller, so the two cannot deadlock.
        synchronized (this.items) { synchronized (this) {
            if (dryRun) {
                // A dry run only serves the scroll task, and only a contact row can scroll.
                if (this.getEntry(this.selectedIndex).mode != 1) {
                    return 0;
                }
            } else if (!this.scrolling && this.scrollTimer == null) {
                this.wakeScroller();
            }
            int offset = 0;
            int addr = this.firstIndex;
            this.contentX = 2;
            // Content starts scrollOffset pixels above the list top, so a partly visible first row
            // is cut by the clip.
            this.contentY = MainCanvas.headerHeight + 2 - this.scrollOffset;
            if (!dryRun) {
                AppUtil.drawPanel(graphics, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight, false, false);
                // --- Background of the top rows ---
                if (addr < 2) {
                    graphics.setClip(2, MainCanvas.headerHeight + 2, MainCanvas.screenWidth - 4, this.topRowsHeight + this.scrollOffset);
                    if (this.topGradient != null) {
                        int i;
                        if (addr == 0) {
                            for (i = 0; i < this.topRowsHeight; ++i) {
                                graphics.setColor(this.topGradient[i]);
                                graphics.drawLine(this.contentX, this.contentY, MainCanvas.screenWidth - 4 + 1, this.contentY);
                                this.contentY++;
                            }
                        } else if (addr == 1) {
                            for (i = this.tallRowHeight; i < this.topRowsHeight; ++i) {
                                graphics.setColor(this.topGradient[i]);
                                graphics.drawLine(this.contentX, this.contentY, MainCanvas.screenWidth - 4 + 1, this.contentY);
                                this.contentY++;
                            }
                        }
                    }
                    Image bgImage = null;
                    if ((bgImage = AppUtil.getCachedImage(74)) != null) {
                        int yOff = 0;
                        if (addr == 0) {
                            yOff = this.topRowsHeight;
                        } else if (addr == 1) {
                            yOff = this.topRowsHeight - this.tallRowHeight;
                        }
                        // The image anchor is a Graphics constant: 40 is BOTTOM|RIGHT, 36
                        // BOTTOM|LEFT, 24 TOP|RIGHT, 20 TOP|LEFT, and 3 HCENTER|VCENTER. yOff puts
                        // the image at the bottom, top or middle of the visible top rows.
                        if (AppUtil.getItemValue(75) == 40) {
                            if (addr == 0) {
                                yOff = this.topRowsHeight;
                            } else if (addr == 1) {
                                yOff = this.topRowsHeight - this.tallRowHeight;
                            }
                            graphics.drawImage(bgImage, MainCanvas.screenWidth - 2, MainCanvas.headerHeight + 2 - this.scrollOffset + yOff, AppUtil.getItemValue(75));
                        } else if (AppUtil.getItemValue(75) == 36) {
                            if (addr == 0) {
                                yOff = this.topRowsHeight;
                            } else if (addr == 1) {
                                yOff = this.topRowsHeight - this.tallRowHeight;
                            }
                            graphics.drawImage(bgImage, 2, MainCanvas.headerHeight + 2 - this.scrollOffset + yOff, AppUtil.getItemValue(75));
                        } else if (AppUtil.getItemValue(75) == 24) {
                            if (addr == 0) {
                                yOff = 0;
                            } else if (addr == 1) {
                                yOff = this.tallRowHeight;
                            }
                            graphics.drawImage(bgImage, MainCanvas.screenWidth - 2, MainCanvas.headerHeight + 2 - this.scrollOffset + yOff, AppUtil.getItemValue(75));
                        } else if (AppUtil.getItemValue(75) == 20) {
                            if (addr == 0) {
                                yOff = 0;
                            } else if (addr == 1) {
                                yOff = this.tallRowHeight;
                            }
                            graphics.drawImage(bgImage, 2, MainCanvas.headerHeight + 2 - this.scrollOffset + yOff, AppUtil.getItemValue(75));
                        } else if (AppUtil.getItemValue(75) == 3) {
                            if (addr == 0) {
                                yOff = this.topRowsHeight / 2;
                            } else if (addr == 1) {
                                yOff = (this.topRowsHeight - this.tallRowHeight) / 2;
                            }
                            graphics.drawImage(bgImage, MainCanvas.screenWidth / 2 + 2, MainCanvas.headerHeight + 2 - this.scrollOffset + yOff, AppUtil.getItemValue(75));
                        }
                    }
                }
                // Clip to the list area and restart at the top of the content.
                paintClip(graphics);
                this.contentY = MainCanvas.headerHeight + 2 - this.scrollOffset;
            }
            while (addr <= this.anchorIndex) {
                StoredEntry entry;
                if ((entry = this.getEntry(addr)).mode == 0) {
                    if (!dryRun) {
                        final int x = this.contentX;
                        final int y = this.contentY + offset;
                        final boolean selected = addr == this.selectedIndex;
                        final int total = entry.childCount;
                        // Shows "(shown/total)": shown counts the children that are not state 99,
                        // and total is the group's count.
                        final int shown = this.countChildren(addr, entry.id, entry.childCount);
                        int lineY = y;
                        if (selected) {
                            for (int i = 0; i < this.rowHeight; ++i) {
                                graphics.setColor(this.selectedGradient[i]);
                                graphics.drawLine(this.contentX, lineY, MainCanvas.screenWidth - 4 + 1, lineY);
                                ++lineY;
                            }
                            graphics.setColor(AppUtil.getItemValue(96));
                            graphics.drawLine(x, y, MainCanvas.screenWidth - 4 + 1, y);
                            graphics.drawLine(x, y + this.rowHeight - 1, MainCanvas.screenWidth - 4 + 1, y + this.rowHeight - 1);
                        } else {
                            for (int i = 0; i < this.rowHeight; ++i) {
                                graphics.setColor(this.normalGradient[i]);
                                graphics.drawLine(this.contentX, lineY, MainCanvas.screenWidth - 4 + 1, lineY);
                                ++lineY;
                            }
                            graphics.setColor(AppUtil.getItemValue(99));
                            graphics.drawLine(x, y, MainCanvas.screenWidth - 4 + 1, y);
                            graphics.drawLine(x, y + this.rowHeight - 1, MainCanvas.screenWidth - 4 + 1, y + this.rowHeight - 1);
                        }
                        AppUtil.drawSprite(graphics, entry.collapsed ? 5 : 4, x + 4, y + this.rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
                        // Font face 64 is proportional and size 8 is small. The style is bold (1)
                        // for the selected row and plain (0) for the others.
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        // The text is shortened to fit beside the icon and the "(shown/total)"
                        // suffix.
                        final String label = AppUtil.ellipsize(entry.text, this.width - 8 - 12 - graphics.getFont().stringWidth(new StringBuffer(" (").append(shown).append("/").append(total).append(")").toString()), graphics);
                        if (selected) {
                            graphics.setColor(AppUtil.getItemValue(92));
                        } else {
                            graphics.setColor(AppUtil.getItemValue(93));
                        }
                        graphics.drawString(label, x + 8 + 12, y + this.rowHeight / 2 - MainCanvas.measureFontHeight(graphics) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(new StringBuffer(" (").append(shown).append("/").append(total).append(")").toString(), x + 8 + 12 + graphics.getFont().stringWidth(label), y + this.rowHeight / 2 - MainCanvas.measureFontHeight(graphics) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                    }
                    // Children of a collapsed group are skipped. The ++addr at the bottom of the
                    // loop then moves past the last child.
                    if (entry.childCount > 0 && entry.collapsed) {
                        addr += entry.childCount;
                    }
                    offset += this.rowHeight;
                } else if (entry.mode == 1) {
                    StoredEntry contact = entry;
                    if (entry.hidden != 1) {
                        if (addr == this.selectedIndex) {
                            boolean stop = false;
                            // A firstIndex of 0 or 1 uses the entry's own icon sprite. A higher
                            // value is passed on as the network id for an icon by id.
                            if (contact.networkId <= 1) {
                                stop = this.paintRow(this.contentX, this.contentY + offset, true, contact, contact.name, contact.subtitle, contact.state, graphics, contact.icon, contact.avatarUrl, dryRun, 0);
                            } else {
                                stop = this.paintRow(this.contentX, this.contentY + offset, true, contact, contact.name, contact.subtitle, contact.state, graphics, contact.icon, contact.avatarUrl, dryRun, contact.networkId);
                            }
                            // The row takes up its expanded height only while scrolling is on,
                            // which matches what paintRow draws.
                            if (this.scrolling) {
                                offset += this.focusedRowHeight;
                            } else {
                                offset += this.rowHeight;
                            }
                            // In a dry run paintRow returns true once the subtitle line is drawn.
                            // The rest of the list is not touched, and the height so far is
                            // returned.
                            if (stop) {
                                return offset;
                            }
                        } else {
                            if (!dryRun) {
                                if (contact.networkId <= 1) {
                                    this.paintRow(this.contentX, this.contentY + offset, false, contact, contact.name, contact.subtitle, contact.state, graphics, contact.icon, contact.avatarUrl, false, 0);
                                } else {
                                    this.paintRow(this.contentX, this.contentY + offset, false, contact, contact.name, contact.subtitle, contact.state, graphics, contact.icon, contact.avatarUrl, false, contact.networkId);
                                }
                                graphics.setColor(AppUtil.getItemValue(125));
                                graphics.setStrokeStyle(Graphics.DOTTED);
                                graphics.drawLine(this.contentX, this.contentY + offset + this.rowHeight, MainCanvas.screenWidth - 4, this.contentY + offset + this.rowHeight);
                                graphics.setStrokeStyle(Graphics.SOLID);
                            }
                            offset += this.rowHeight;
                        }
                    }
                } else if (entry.mode == 8) {
                    if (!dryRun) {
                        this.paintHeader(graphics, this.contentX, this.contentY + 4 + offset);
                    }
                    offset += this.tallRowHeight;
                } else if (entry.mode == 7) {
                    if (!dryRun) {
                        final int x = this.contentX;
                        final int y = this.contentY + offset;
                        final boolean selected = addr == this.selectedIndex;
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        if (selected) {
                            graphics.setColor(AppUtil.getItemValue(76));
                            graphics.fillRect(x, y, MainCanvas.screenWidth - 4, this.separatorHeight + 1);
                        } else {
                            graphics.setColor(AppUtil.getItemValue(100));
                            graphics.fillRect(x, y, MainCanvas.screenWidth - 4, this.separatorHeight + 1);
                        }
                        AppUtil.drawSprite(graphics, 39, x + 4, y + this.iconOffsetY, Graphics.TOP | Graphics.LEFT);
                        if (selected) {
                            graphics.setColor(AppUtil.getItemValue(77));
                        } else {
                            graphics.setColor(AppUtil.getItemValue(101));
                        }
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        graphics.drawString(AppUtil.ellipsize(entry.name, this.width - 12 - 12, graphics), x + 8 + 12, y + this.separatorHeight / 2 - MainCanvas.measureFontHeight(graphics) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        // A value of 0 or 1 for setting 135 is used directly as the stroke style
                        // (SOLID or DOTTED). Any other value falls back to dotted lines.
                        if (AppUtil.getItemValue(135) < 2) {
                            graphics.setColor(AppUtil.getItemValue(27));
                            graphics.setStrokeStyle(AppUtil.getItemValue(135));
                        } else {
                            graphics.setColor(AppUtil.getItemValue(125));
                            graphics.setStrokeStyle(Graphics.DOTTED);
                        }
                        graphics.drawLine(this.contentX, this.contentY + offset, MainCanvas.screenWidth - 4, this.contentY + offset);
                        graphics.drawLine(this.contentX, this.contentY + offset + this.separatorHeight, MainCanvas.screenWidth - 4, this.contentY + offset + this.separatorHeight);
                        graphics.setStrokeStyle(Graphics.SOLID);
                    }
                    offset += this.separatorHeight;
                } else {
                    if (!dryRun) {
                        final int x = this.contentX;
                        final int y = this.contentY + offset;
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        if (this.selectedIndex == 1) {
                            graphics.setColor(AppUtil.getItemValue(76));
                            graphics.fillRect(x, y, MainCanvas.screenWidth - 4, this.sectionHeight + 1);
                        }
                        AppUtil.drawSprite(graphics, 38, x + 4, y + this.iconOffsetY, Graphics.TOP | Graphics.LEFT);
                        if (this.selectedIndex == 1) {
                            graphics.setColor(AppUtil.getItemValue(77));
                        } else {
                            graphics.setColor(AppUtil.getItemValue(81));
                        }
                        // The section row shows MainCanvas.sectionCount through localized string 111.
                        graphics.drawString(AppUtil.fillPlaceholder(AppUtil.getLocalizedString(111), String.valueOf(MainCanvas.sectionCount)), x + 8 + 12, y + this.sectionHeight / 2 - MainCanvas.measureFontHeight(graphics) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(AppUtil.getItemValue(125));
                        graphics.setStrokeStyle(Graphics.DOTTED);
                        graphics.drawLine(this.contentX, this.contentY + offset, MainCanvas.screenWidth - 4, this.contentY + offset);
                        graphics.setStrokeStyle(Graphics.SOLID);
                        graphics.drawLine(this.contentX, this.contentY + offset + this.sectionHeight, MainCanvas.screenWidth - 4, this.contentY + offset + this.sectionHeight);
                    }
                    offset += this.sectionHeight;
                }
                ++addr;
            }
            if (!dryRun) {
                final int next;
                // The down arrow is shown when rows follow the anchor, or when the last row is cut
                // off at the bottom.
                if ((next = this.nextIndex(this.anchorIndex)) != this.anchorIndex || (next == this.anchorIndex && this.scrollOffset == 0 && offset - this.scrollOffset > this.viewportHeight)) {
                    AppUtil.drawDownArrow(graphics, MainCanvas.screenWidth - 2 - 12, MainCanvas.screenHeight - 2 - 12);
                }
                // The up arrow is shown when the page does not start at row 0 or row 0 is partly
                // scrolled away.
                if (this.firstIndex != 0 || (this.firstIndex == 0 && this.scrollOffset != 0)) {
                    AppUtil.drawUpArrow(graphics, MainCanvas.screenWidth - 2 - 12, MainCanvas.headerHeight + 2);
                }
                AppUtil.drawCorners(graphics, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
            }
            if (!dryRun) {
                return MainCanvas.screenHeight;
            }
            return offset;
        }}
    }

    /**
     * Applies a rectangular clip starting below the header and extending to the screen bottom,
     * inset by 2px so that content does not draw over the border.
     */
    private static void paintClip(Graphics graphics) {
        graphics.setClip(2, MainCanvas.headerHeight + 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - MainCanvas.headerHeight - 4);
    }

    /**
     * Counts the contact rows directly after the group row at {@code pos} that belong to
     * group {@code groupId} and whose state is not 99. Returns 0 when {@code childCount} is 0.
     */
    private int countChildren(int pos, int groupId, int childCount) {
        synchronized (this.items) {
            int count = 0;
            if (childCount != 0) {
                // Counting stops at the first state-99 child. These sort after the others in a
                // group, so the result is the number of children that are not state 99.
                for (int j = pos + 1; j < this.items.size() && this.getEntry(j).mode == 1; ++j) {
                    final StoredEntry entry = this.getEntry(j);
                    if (groupId != entry.id) {
                        break;
                    }
                    if (entry.state == 99) {
                        break;
                    }
                    ++count;
                }
                return count;
            }
            return 0;
        }
    }

    /**
     * Draws a contact row. The selected row is drawn expanded with its subtitle on a second line
     * while scrolling is on; in dry-run mode only that subtitle line is redrawn and scrolled
     * further, and true is returned.
     */
    private boolean paintRow(int x, int y, boolean selected, StoredEntry entry, String name, String subtitle, int state, Graphics graphics, int icon, String avatarUrl, boolean dryRun, int networkId) {
        if (selected && this.scrolling) {
            int nameWidth;
            int subtitleWidth;
            // The avatar is drawn only when the owner's hideImages flag is off, and then it takes
            // avatarSize pixels from the text width.
            if (avatarUrl != null && !this.owner.hideImages) {
                nameWidth = this.width - 12 - 12 - MainCanvas.avatarSize;
                subtitleWidth = this.textWidth;
            } else {
                nameWidth = this.width - 12 - 8;
                subtitleWidth = this.width - 8;
            }
            if (!dryRun) {
                graphics.setColor(AppUtil.getItemValue(87));
                graphics.fillRect(x, y, this.width, this.focusedRowHeight);
                graphics.setColor(AppUtil.getItemValue(88));
                graphics.drawLine(x, y, x + this.width, y);
                graphics.drawLine(x, y + this.focusedRowHeight, x + this.width, y + this.focusedRowHeight);
                if (networkId <= 1) {
                    AppUtil.drawSprite(graphics, icon, x + 4, y + this.rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
                } else {
                    AppUtil.drawIconById(graphics, networkId, state, x + 4, y + this.rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.setColor(AppUtil.getItemValue(83));
                graphics.drawString(AppUtil.ellipsize(name, nameWidth, graphics), x + 8 + 12, y + this.rowHeight / 2 - MainCanvas.measureFontHeight(graphics) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.setColor(AppUtil.getItemValue(85));
                if (subtitle != null) {
                    // The subtitle is clipped to its own line so that scrollOffsetX moves it under
                    // a fixed window. The full list clip is restored afterwards.
                    graphics.setClip(x + 4, y + this.rowHeight, subtitleWidth, this.rowHeight);
                    graphics.drawString(subtitle, x + 4 - this.scrollOffsetX, y + this.rowHeight, Graphics.TOP | Graphics.LEFT);
                    paintClip(graphics);
                }
                if (avatarUrl != null && !this.owner.hideImages) {
                    this.paintIcon(graphics, avatarUrl, MainCanvas.screenWidth - 2 - 4 - MainCanvas.avatarSize, y + 1, false);
                }
                return false;
            }
            // In a dry run only the subtitle line is cleared and redrawn, which avoids repainting
            // the whole row on each scroll step.
            graphics.setClip(x + 4, y + this.rowHeight, subtitleWidth, this.rowHeight - 1);
            graphics.setColor(AppUtil.getItemValue(87));
            graphics.fillRect(x + 4, y + this.rowHeight, subtitleWidth, this.rowHeight);
            if (subtitle != null) {
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.setColor(AppUtil.getItemValue(85));
                graphics.drawString(subtitle, x + 4 - this.scrollOffsetX, y + this.rowHeight, Graphics.TOP | Graphics.LEFT);
                // Scrolls 3 pixels per call until the end of the subtitle is within 3 pixels of
                // the window's right edge. Then textOverflow is set and the offset stops growing.
                if (this.scrollOffsetX > graphics.getFont().stringWidth(subtitle) - subtitleWidth - 3) {
                    this.textOverflow = true;
                } else {
                    this.scrollOffsetX += 3;
                }
            }
            return true;
        }

        // --- Single-line contact row ---
        if (selected) {
            graphics.setColor(AppUtil.getItemValue(87));
            graphics.fillRect(x, y, this.width, this.rowHeight);
            graphics.setColor(AppUtil.getItemValue(88));
            graphics.drawLine(x, y, x + this.width, y);
            graphics.drawLine(x, y + this.rowHeight, x + this.width, y + this.rowHeight);
        }
        if (networkId <= 1) {
            AppUtil.drawSprite(graphics, icon, x + 4, y + this.rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
        } else {
            AppUtil.drawIconById(graphics, networkId, state, x + 4, y + this.rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // Build the cached label: the name, followed by the subtitle if there is one.
        if (subtitle != null) {
            // Subtitle present: show "name - subtitle", truncated to fit.
            if (entry.label == null) {
                // The split lies after the space that follows the name, so "name " takes the name
                // color and "- subtitle" the subtitle color.
                entry.labelSplit = name.length() + 1;
                entry.label = AppUtil.ellipsize(new StringBuffer(String.valueOf(name)).append(" - ").append(subtitle).toString(), this.width - 12 - 12, graphics);
            }
        } else {
            entry.labelSplit = -1;
            entry.label = AppUtil.ellipsize(name, this.width - 12 - 12, graphics);
        }

        if (selected) {
            graphics.setColor(AppUtil.getItemValue(83));
        } else {
            graphics.setColor(AppUtil.getItemValue(84));
        }
        // ellipsize may cut the label before the split point. The two-color path is then skipped,
        // so substring cannot go out of range.
        if (entry.labelSplit != -1 && entry.labelSplit < entry.label.length()) {
            // Draw the name and the subtitle in different colors.
            graphics.drawString(entry.labelSplit == -1 ? entry.label : entry.label.substring(0, entry.labelSplit), x + 8 + 12, y + this.rowHeight / 2 - MainCanvas.measureFontHeight(graphics) / 2 - 1, Graphics.TOP | Graphics.LEFT);
            final int nameWidth = graphics.getFont().stringWidth(entry.label.substring(0, entry.labelSplit));
            if (selected) {
                graphics.setColor(AppUtil.getItemValue(85));
            } else {
                graphics.setColor(AppUtil.getItemValue(86));
            }
            graphics.drawString(entry.label.substring(entry.labelSplit, entry.label.length()), x + 8 + 12 + nameWidth, y + this.rowHeight / 2 - MainCanvas.measureFontHeight(graphics) / 2 - 1, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(entry.label, x + 8 + 12, y + this.rowHeight / 2 - MainCanvas.measureFontHeight(graphics) / 2 - 1, Graphics.TOP | Graphics.LEFT);
        }
        return false;
    }

    /**
     * Draws the two-line header row: own avatar and status icon, own name and status icons
     * on the first line, status message and an image with a label on the second line.
     * @param x left edge of the header row
     * @param y top of the first text line
     */
    private void paintHeader(Graphics graphics, int x, int y) {
        int avatarWidth = 0;
        // Background tint when the header row is selected.
        if (this.selectedIndex == 0) {
            graphics.setColor(AppUtil.getItemValue(76));
            // The tint starts 5 pixels above y, because paintList passes y 4 pixels below the row
            // top.
            graphics.fillRect(x, y - 1 - 4, MainCanvas.screenWidth - 4, this.tallRowHeight + 1);
        }

        if (!this.owner.hideImages) {
            this.paintIcon(graphics, SettingsStore.config.getString((short) 3), x + 4, y, true);
            avatarWidth = 8 + MainCanvas.avatarSize;
        }
        // Status icon for the owner's current status.
        int sprite = 8;
        switch (this.owner.presence) {
            case 1: {
                sprite = 8;
                break;
            }
            case 3: {
                sprite = 10;
                break;
            }
            case 4: {
                sprite = 9;
                break;
            }
            case 99: {
                sprite = 11;
                break;
            }
        }
        AppUtil.drawSprite(graphics, sprite, x + avatarWidth, y, Graphics.TOP | Graphics.LEFT);
        // Icons for entries with state 1 or 2, drawn only if a shortened name still fits.
        int iconCount;
        if ((iconCount = MainCanvas.countById(2) + MainCanvas.countById(1)) > 0) {
            // Status icons are drawn only if the own name, cut to 5 characters plus "...", still
            // fits beside them. Each icon takes 12 pixels plus 4 of spacing, so iconCount << 2 is
            // 4 per icon.
            if ((SettingsStore.config.getString((short) 1).length() > 5 ? graphics.getFont().stringWidth(new StringBuffer(String.valueOf(SettingsStore.config.getString((short) 1).substring(0, 5))).append("...").toString()) : graphics.getFont().stringWidth(new StringBuffer(String.valueOf(SettingsStore.config.getString((short) 1))).append("...").toString())) <= MainCanvas.screenWidth - 8 - avatarWidth - 12 - iconCount * 12 - (iconCount << 2)) {
                iconCount = 0;
                final Enumeration services = MainCanvas.imServices.elements();
                while (services.hasMoreElements()) {
                    Style service;
                    if ((service = (Style) services.nextElement()).state != 2 && service.state != 1) {
                        continue;
                    }
                    // Icons are laid out from the right edge leftward, 16 pixels apart. Alignment
                    // 2 is drawn with state 1 and alignment 1 with state 99.
                    AppUtil.drawIconById(graphics, service.id, (service.state == 2) ? 1 : 99, MainCanvas.screenWidth - 2 - 4 - 12 - iconCount * 12 - iconCount * 4, y, Graphics.TOP | Graphics.LEFT);
                    ++iconCount;
                }
            } else {
                iconCount = 0;
            }
        }
        // Draw name (bold), truncated to the remaining width.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (this.selectedIndex == 0) {
            graphics.setColor(AppUtil.getItemValue(77));
        } else {
            graphics.setColor(AppUtil.getItemValue(78));
        }
        // The name width uses the same icon space as the fit test above, so the name and the icons
        // never overlap.
        graphics.drawString(AppUtil.ellipsize(SettingsStore.config.getString((short) 1), MainCanvas.screenWidth - 12 - avatarWidth - 12 - iconCount * 12 - (iconCount << 2), graphics), x + avatarWidth + 4 + 12, y, Graphics.TOP | Graphics.LEFT);
        // Status message on the second line, or a placeholder when empty.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (this.selectedIndex == 0) {
            graphics.setColor(AppUtil.getItemValue(77));
        } else if (AppUtil.isEmpty(SettingsStore.config.getString((short) 4))) {
            graphics.setColor(AppUtil.getItemValue(80));
        } else {
            graphics.setColor(AppUtil.getItemValue(79));
        }
        // The status text leaves room at the right for the image and the suffix label measured by
        // measureSuffix.
        graphics.drawString(AppUtil.ellipsize(AppUtil.isEmpty(SettingsStore.config.getString((short) 4)) ? AppUtil.getLocalizedString(215) : SettingsStore.config.getString((short) 4), MainCanvas.screenWidth - 4 - 12 - avatarWidth - 12 - this.suffixWidth, graphics), x + avatarWidth, y + this.rowHeight - 1, Graphics.TOP | Graphics.LEFT);

        // Image and label at the right of the second line.
        if (!this.owner.hideImages && !SettingsStore.config.getString((short) 10).equals("")) {
            String imageName = SettingsStore.config.getString((short) 10);
            Image image = null;
            if (MainCanvas.logoImage != null) {
                image = MainCanvas.logoImage;
            } else if (SettingsStore.config.getString((short) 9) != null) {
                // The loaded image is kept in MainCanvas.logoImage, so it is loaded only once.
                MainCanvas.logoImage = image = MainCanvas.loadCachedImage(imageName, false);
            }
            if (image != null) {
                graphics.drawImage(image, MainCanvas.screenWidth - 2 - 4 - 12 - this.suffixWidth, y + this.rowHeight - 1, Graphics.TOP | Graphics.LEFT);
            } else if (ServerConnection.loggedIn) {
                this.owner.handleLink(null, imageName);
            }
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(new StringBuffer().append(SettingsStore.config.getShortValue((short) 11)).toString(), MainCanvas.screenWidth - 2 - 4 - this.suffixWidth, y + this.rowHeight - 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws an avatar image centred in a square of {@link MainCanvas#avatarSize} pixels at (x, y).
     * For the header row, {@code ownAvatar} should be true to use and fill the cached own avatar.
     * Images smaller than that square are scaled up. When the image is not available yet,
     * the owner is asked to fetch it. Falls back to a default sprite when no URL is given.
     */
    private void paintIcon(Graphics graphics, String avatarUrl, int x, int y, boolean ownAvatar) {
        Image img = null;
        if (avatarUrl != null && avatarUrl.length() > 0) {
            // Only the header reuses the cached own avatar. Other rows load their image through
            // the cache each time.
            if (ownAvatar && MainCanvas.ownAvatarImage != null) {
                img = MainCanvas.ownAvatarImage;
            } else if (SettingsStore.config.getString((short) 9) != null) {
                img = MainCanvas.loadCachedImage(MainCanvas.buildUrl(avatarUrl), true);

                // Scale small avatars up to the avatar size.
                if (img != null && img.getHeight() < MainCanvas.avatarSize) {
                    img = AppUtil.scaleImage(img, MainCanvas.avatarSize, MainCanvas.avatarSize);
                }

                // Only the header's own avatar is kept here.
                if (ownAvatar) {
                    MainCanvas.ownAvatarImage = img;
                }
            }
            if (img != null) {
                graphics.drawImage(img, x + MainCanvas.avatarSize / 2 - img.getWidth() / 2, y + MainCanvas.avatarSize / 2 - img.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Not loaded yet: let the owner fetch it.
            if (ServerConnection.loggedIn) {
                this.owner.handleLink(avatarUrl, null);
                return;
            }
        } else {
            // No avatar URL - draw the default sprite.
            Image fallback = AppUtil.getCachedImage(132);
            // The default sprite is centred in the same avatarSize square as a real avatar.
            graphics.drawImage(fallback, x + MainCanvas.avatarSize / 2 - fallback.getWidth() / 2, y + MainCanvas.avatarSize / 2 - fallback.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reads one contact StoredEntry from a serialized byte array.
     * Returns null if the record cannot be read.
     */
    public static final StoredEntry readEntry(byte[] data) throws IOException {
        StoredEntry entry = null;
        // Icon 7 is the default icon. A value in the third string makes it 11, and attributes can
        // change it to 3 or 7.
        int icon = 7;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            // Record layout: two ints (fields 53 and 54), then UTF strings for fields 4, 1, 57, 91
            // and 2, then an int count of attribute pairs, then an optional trailing string. "¤"
            // marks a null value.
            entry = new StoredEntry(null, 99, -1, 0);
            entry.setValue(53, String.valueOf(dis.readInt()));
            entry.setValue(54, String.valueOf(dis.readInt()));
            final String username = dis.readUTF();
            entry.setValue(4, username.equals("¤") ? null : username);
            final String name = dis.readUTF();
            entry.setValue(1, name.equals("¤") ? null : name);
            String nextString;
            if (!(nextString = dis.readUTF()).equals("¤")) {
                entry.setValue(57, nextString);
                entry.setValue(58, "99");
                icon = 11;
            }
            final String avatarUrl = dis.readUTF();
            entry.setValue(91, avatarUrl.equals("¤") ? null : avatarUrl);
            final String subtitle = dis.readUTF();
            entry.setValue(2, subtitle.equals("¤") ? null : subtitle);
            for (int j = dis.readInt(); j > 0; --j) {
                if (!(nextString = dis.readUTF()).equals("¤")) {
                    final String idString = dis.readUTF();
                    entry.setEntry(-1, nextString, Integer.parseInt(idString), 0);
                    if (entry.url == null) {
                        // With no url, the icon comes from the type of the entry found by
                        // attribute id. A later attribute overrides an earlier one.
                        if (MainCanvas.findEntryById(Integer.parseInt(idString)).state == 2) {
                            icon = 3;
                        } else {
                            icon = 7;
                        }
                    }
                }
            }
            // The trailing value may be missing.
            try {
                if (!(nextString = dis.readUTF()).equals("¤")) {
                    entry.setValue(57, nextString);
                    entry.setValue(58, "99");
                    if (icon == 7) {
                        icon = 3;
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            entry.setValue(69, "99");
            entry.setValue(92, String.valueOf(icon));
            if (bais != null) {
                bais.close();
            }
            if (dis != null) {
                dis.close();
            }
            return null;
        }
        entry.setValue(69, "99");
        entry.setValue(92, String.valueOf(icon));
        bais.close();
        dis.close();
        return entry;
    }

    /**
     * Reads all contacts from the contacts record store ({@code "31"}) and inserts them,
     * hidden when state-99 contacts are not shown, then scrolls to the top.
     * Returns false if the store cannot be read.
     */
    public final boolean loadContacts() {
        RecordStore recordStore = null;
        StoredEntry entry = null;
        RecordEnumeration records = null;
        try {
            recordStore = RecordStore.openRecordStore("31", false);
            records = recordStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                if ((entry = readEntry(recordStore.getRecord(records.nextRecordId()))) != null) {
                    // Contacts are inserted hidden when state-99 rows are not shown. keepIndices is
                    // true, so the indices are set once after loading.
                    if (this.showOffline) {
                        entry.hidden = 0;
                        this.insertEntry(entry, false, false, true);
                    } else {
                        entry.hidden = 1;
                        this.insertEntry(entry, false, true, true);
                    }
                }
            }
            this.firstIndex = 0;
            this.selectedIndex = 0;
            this.layoutDownward(false);
        } catch (Exception e) {
            return false;
        } finally {
            MainCanvas.closeStore(recordStore);
            if (records != null) {
                records.destroy();
            }
        }
        return true;
    }

    /** Serializes {@code entry} with {@link StoredEntry#toBytes} and appends it as a new record. Calls {@link #deleteAllStores()} on failure. */
    private static boolean saveNewRecord(StoredEntry entry) {
        RecordStore recordStore = null;
        try {
            final byte[] data = StoredEntry.toBytes(entry);
            (recordStore = RecordStore.openRecordStore("31", true)).addRecord(data, 0, data.length);
        } catch (Exception e) {
            // Any write failure deletes all three stores, so a half-written state is never read
            // back later. The flag on MainCanvas is set before the stores are deleted.
            MainCanvas.storeWriteFailed = true;
            deleteAllStores();
            return false;
        } finally {
            MainCanvas.closeStore(recordStore);
        }
        return true;
    }

    /**
     * Appends the contacts that have a url or title to {@code "31"} and all groups to {@code "30"},
     * creating the stores if they do not exist. Calls {@link #deleteAllStores()} on failure.
     * Thread-safe via {@code items} monitor.
     */
    public final boolean saveAll() {
        synchronized (this.items) {
            RecordStore recordStore = null;
            RecordStore groupsStore = null;
            byte[] data = null;
            StoredEntry row = null;
            try {
                recordStore = RecordStore.openRecordStore("31", true);
                groupsStore = RecordStore.openRecordStore("30", true);
                for (int i = 0; i < this.items.size(); ++i) {
                    if ((row = (StoredEntry) this.items.elementAt(i)).mode == 1) {
                        // Only contacts with a non-empty url or title are stored, which matches
                        // the rule that drops contacts with neither.
                        if ((row.url != null && !row.url.equals("")) || (row.title != null && !row.title.equals(""))) {
                            data = StoredEntry.toBytes(row);
                            recordStore.addRecord(data, 0, data.length);
                        }
                    } else {
                        if (row.mode != 0) {
                            continue;
                        }
                        // Records are added, never replaced, so calling this on stores that
                        // already hold data makes duplicate records.
                        data = serializeGroup(row);
                        groupsStore.addRecord(data, 0, data.length);
                    }
                }
            } catch (Exception e) {
                deleteAllStores();
                return false;
            } finally {
                MainCanvas.closeStore(recordStore);
                MainCanvas.closeStore(groupsStore);
            }
            return true;
        }
    }

    /**
     * Returns the id of the contacts record for {@code entry}'s contactId,
     * or -1 if not found or if the record store is unavailable.
     */
    private static int findRecordId(StoredEntry entry) {
        RecordStore recordStore = null;
        RecordEnumeration re = null;
        int recordId = -1;
        try {
            recordStore = RecordStore.openRecordStore("31", false);
            // RecordMatcher type 1 matches a contact record by contactId. Only the first match is
            // used.
            if ((re = recordStore.enumerateRecords(new RecordMatcher(1, entry.contactId), null, false)).hasNextElement()) {
                recordId = re.nextRecordId();
            }
        } catch (Exception e) {
            return -1;
        } finally {
            MainCanvas.closeStore(recordStore);
            if (re != null) {
                re.destroy();
            }
        }
        return recordId;
    }

    /** Creates or overwrites the contact record for {@code entry}. Returns false on failure or for null. */
    public static boolean saveContact(StoredEntry entry) {
        if (entry == null) {
            return false;
        }
        int recordId;
        if ((recordId = findRecordId(entry)) != -1) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("31", false);
                final byte[] data = StoredEntry.toBytes(entry);
                recordStore.setRecord(recordId, data, 0, data.length);
            } catch (Exception e) {
                // The flag on MainCanvas is set before the stores are deleted.
                MainCanvas.storeWriteFailed = true;
                deleteAllStores();
                return false;
            } finally {
                MainCanvas.closeStore(recordStore);
            }
            return true;
        }
        // No record exists yet, so a new one is appended.
        return saveNewRecord(entry);
    }

    /** Deletes the contact record that matches {@code entry}, if there is one. */
    public static void deleteContact(StoredEntry entry) {
        int recordId;
        if ((recordId = findRecordId(entry)) != -1) {
            RecordStore recordStore = null;
            try {
                (recordStore = RecordStore.openRecordStore("31", false)).deleteRecord(recordId);
            } catch (Exception e) {
                deleteAllStores();
            } finally {
                MainCanvas.closeStore(recordStore);
            }
        }
    }

    /** Serializes a group row to a byte array (id int + UTF text). Returns null if writing fails. */
    private static byte[] serializeGroup(StoredEntry entry) throws IOException {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Group record layout: an int id followed by the UTF text. deserializeGroup reads it
            // back in the same order.
            dos.writeInt(entry.id);
            dos.writeUTF(entry.text);
            dos.flush();
        } catch (Exception e) {
            if (baos != null) {
                baos.close();
            }
            if (dos != null) {
                dos.close();
            }
            return null;
        }
        baos.close();
        dos.close();
        // toByteArray is still usable after close. ByteArrayOutputStream keeps its buffer.
        return baos.toByteArray();
    }

    /** Deserializes a group row from a byte array produced by {@link #serializeGroup}. Returns null on any error. */
    public static final StoredEntry deserializeGroup(byte[] data) throws IOException {
        int id = -1;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        StoredEntry group = null;
        try {
            bais = new ByteArrayInputStream(data);
            id = (dis = new DataInputStream(bais)).readInt();
            final String text = dis.readUTF();
            // A group read from a record starts with visible false, so it is expanded.
            group = new StoredEntry(text, id, false, 0);
        } catch (Exception e) {
            if (bais != null) {
                bais.close();
            }
            if (dis != null) {
                dis.close();
            }
            return null;
        }
        bais.close();
        dis.close();
        return group;
    }

    /** Serializes {@code entry} as a group record and appends it to the groups store ({@code "30"}). Calls {@link #deleteAllStores()} on failure. */
    private static boolean addGroupRecord(StoredEntry entry) {
        RecordStore recordStore = null;
        try {
            final byte[] data = serializeGroup(entry);
            (recordStore = RecordStore.openRecordStore("30", true)).addRecord(data, 0, data.length);
        } catch (Exception e) {
            deleteAllStores();
            return false;
        } finally {
            MainCanvas.closeStore(recordStore);
        }
        return true;
    }

    /** Loads all groups from the groups store ({@code "30"}), inserts them into the list and scrolls to the top. */
    public final boolean loadGroups() {
        RecordStore recordStore = null;
        StoredEntry group = null;
        RecordEnumeration re = null;
        try {
            recordStore = RecordStore.openRecordStore("30", false);
            re = recordStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                if ((group = deserializeGroup(recordStore.getRecord(re.nextRecordId()))) != null) {
                    // Groups are inserted in sorted order with keepIndices true. The navigation
                    // indices are reset once after the loop.
                    this.insertEntry(group, false, false, true);
                }
            }
            this.firstIndex = 0;
            this.selectedIndex = 0;
            this.layoutDownward(false);
        } catch (Exception e) {
            return false;
        } finally {
            MainCanvas.closeStore(recordStore);
            if (re != null) {
                re.destroy();
            }
        }
        return true;
    }

    /** Scans the groups store for the record with id == {@code entry.id}. Returns -1 if not found. */
    private static int findGroupRecordId(StoredEntry entry) {
        RecordStore recordStore = null;
        RecordEnumeration re = null;
        try {
            recordStore = RecordStore.openRecordStore("30", false);
            // RecordMatcher type 0 matches a group record by id.
            if ((re = recordStore.enumerateRecords(new RecordMatcher(0, entry.id), null, false)).hasNextElement()) {
                return re.nextRecordId();
            }
        } catch (Exception e) {
            return -1;
        } finally {
            MainCanvas.closeStore(recordStore);
            if (re != null) {
                re.destroy();
            }
        }
        return -1;
    }

    /** Creates or overwrites the group record for {@code entry} in the groups store. */
    public static void saveGroup(StoredEntry entry) {
        int recordId;
        if ((recordId = findGroupRecordId(entry)) != -1) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("30", false);
                final byte[] data = serializeGroup(entry);
                recordStore.setRecord(recordId, data, 0, data.length);
            } catch (Exception e) {
                deleteAllStores();
            } finally {
                MainCanvas.closeStore(recordStore);
            }
        } else {
            addGroupRecord(entry);
        }
    }

    /** Deletes the group record that matches {@code entry}, if there is one. */
    public static void deleteGroup(StoredEntry entry) {
        int recordId;
        if ((recordId = findGroupRecordId(entry)) != -1) {
            RecordStore recordStore = null;
            try {
                (recordStore = RecordStore.openRecordStore("30", false)).deleteRecord(recordId);
            } catch (Exception e) {
                deleteAllStores();
            } finally {
                MainCanvas.closeStore(recordStore);
            }
        }
    }

    /** Deletes the record stores "32", "30" and "31" and nulls {@link MainCanvas#contactListVersion} and {@link MainCanvas#contactListTimestamp}. */
    public static final void deleteAllStores() {
        // The cached values are cleared along with the stores, so nothing stale stays in memory
        // once the stored data is gone.
        MainCanvas.contactListVersion = null;
        MainCanvas.contactListTimestamp = null;
        try {
            // Each delete is tried on its own, so a missing store does not stop the others from
            // being deleted.
            RecordStore.deleteRecordStore("32");
        } catch (Exception e) {
        }
        try {
            RecordStore.deleteRecordStore("30");
        } catch (Exception e) {
        }
        try {
            RecordStore.deleteRecordStore("31");
        } catch (Exception e) {
        }
    }

    /**
     * Helper thread: sleeps until wakeScroller or paintList calls notify, then starts the selected
     * row's scroll.
     */
    public final void run() {
        while (true) {
            try {
                while (true) {
                    synchronized (this) {
                        this.wait();
                    }
                    int lastSelected = this.selectedIndex;
                    // Scroll state is cleared before the wait, so the old row collapses at once.
                    this.stopScroll();
                    // Wait until the selection has stayed put for half a second.
                    while (true) {
                        // Debounce: each 500 ms sleep after which the selection has changed starts
                        // the wait over, so quick navigation never starts a scroll.
                        Thread.sleep(500L);
                        if (this.selectedIndex != lastSelected) {
                            lastSelected = this.selectedIndex;
                            continue;
                        }
                        if (this.getEntry(this.selectedIndex).subtitle == null) {
                            // With no subtitle, or one that fits in textWidth, the row only
                            // expands (false). true is passed only when the subtitle is wider and
                            // must move sideways.
                            this.startScroll(false);
                            break;
                        }
                        if (MainCanvas.font.stringWidth(this.getEntry(this.selectedIndex).subtitle) <= this.textWidth) {
                            this.startScroll(false);
                            break;
                        }
                        this.startScroll(true);
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /** True once the selected row's subtitle has scrolled to its end. */
    public boolean textOverflow;
}
