/*
 * Draws and steers the drop-down list of a combo box. The constructor leaves items null, so it
 * must be assigned before any paint or move. The cursor moves through a window from firstVisible
 * to lastVisible of at most visibleRows rows, wrapping at either end, and the two align methods
 * size that window from one end. markIndex is the chosen entry: paint marks it and restoreCursor
 * moves the cursor back to it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScrollList {
    String label;
    /**
     * Screen y of the row the list opens from; paint places the list relative to it.
     */
    int anchorY;
    Vector items;
    /**
     * Index of the chosen entry; RequestBuilder submits this one.
     */
    int markIndex;
    int cursor;
    int width;
    /**
     * Inclusive bounds of the rows shown.
     */
    private int firstVisible;
    private int lastVisible;
    int itemHeight;

    /**
     * x, height and items are not kept.
     */
    ScrollList(String label, int x, int anchorY, int height, int width, Vector items, int itemHeight) {
        this.label = label;
        this.anchorY = anchorY;
        this.markIndex = 0;
        this.items = null;
        this.width = width;
        this.itemHeight = itemHeight;
    }

    public final void paint(Graphics graphics) {
        int windowHeight = PageManager.visibleRows * PageManager.itemHeight;
        // Right-aligned with a 4-pixel margin.
        int x = MainCanvas.screenWidth - width - 4;
        // Used only when the list is too tall for the screen: screen height 208 and a 160-pixel
        // window give 104 - 80 + 2 = 26.
        int screenCenteredY = MainCanvas.screenHeight / 2 - windowHeight / 2 + 2;
        int screenAdjustedY = this.anchorY;

        // Calculate proper vertical positioning
        if (this.items.size() * PageManager.itemHeight < MainCanvas.screenHeight) {
            // Content fits on screen - step back from the anchor row while it stays below the header
            int steps;
            // Steps back one row at a time from anchorY while the row still starts at or
            // below the header. The second test reduces to steps <= visibleRows, which caps the
            // climb.
            for (steps = 0; this.anchorY - steps * PageManager.itemHeight >= MainCanvas.headerHeight &&
                        this.anchorY + PageManager.visibleRows * PageManager.itemHeight - steps * PageManager.itemHeight >= this.anchorY; steps++) {}

            // The loop ends one step past the last row still below the header, so that case takes
            // one row back: anchor 100, item 16 and header 20 stop at six steps, y 4, corrected to
            // 20.
            screenAdjustedY = this.anchorY - steps * PageManager.itemHeight;
            if (screenAdjustedY < MainCanvas.headerHeight) {
                screenAdjustedY += PageManager.itemHeight;
            }
        } else {
            // Content doesn't fit - center it on screen
            screenAdjustedY = screenCenteredY;
        }

        int listTopY = screenAdjustedY;
        // Top of the first row, kept for the up arrow and the border.
        int firstVisibleY = screenAdjustedY;

        // Draw list items
        for (int listIndex = this.firstVisible; listIndex <= this.lastVisible; listIndex++) {
            // Draw item background
            if (listIndex == this.cursor) {
                graphics.setColor(AppUtil.getItemValue(55)); // Selected item background
            } else {
                graphics.setColor(AppUtil.getItemValue(54)); // Normal item background
            }
            graphics.fillRect(x, screenAdjustedY, this.width, PageManager.itemHeight);

            // Draw item text
            if (listIndex == this.cursor) {
                graphics.setColor(AppUtil.getItemValue(56)); // Selected item text
            } else {
                graphics.setColor(AppUtil.getItemValue(57)); // Normal item text
            }
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The label is cut to leave a square of item height for the marker plus padding, and
            // starts 16 pixels in.
            graphics.drawString(AppUtil.ellipsize(((ChoiceItem)this.items.elementAt(listIndex)).label,
                               this.width - 4 - PageManager.itemHeight, graphics),
                               x + 4 + 12, screenAdjustedY, Graphics.TOP | Graphics.LEFT);

            // Draw marker of the chosen item
            if (listIndex == this.markIndex) {
                // Centres a 12-pixel sprite in the square at the row's left.
                AppUtil.drawSprite(graphics, 1, x + PageManager.itemHeight / 2 - 6,
                        screenAdjustedY + (PageManager.itemHeight - 12) / 2, Graphics.TOP | Graphics.LEFT);
            }

            screenAdjustedY += PageManager.itemHeight;
        }

        // Draw scroll indicators
        if (this.firstVisible != 0) {
            // Arrows show only when rows are hidden above or below, at a fixed spot near the
            // screen's right edge.
            AppUtil.drawUpArrow(graphics, MainCanvas.screenWidth - 2 - 13, firstVisibleY);
        }
        if (this.lastVisible != this.items.size() - 1) {
            AppUtil.drawDownArrow(graphics, MainCanvas.screenWidth - 2 - 13, screenAdjustedY - 11);
        }

        // Draw list border
        graphics.setColor(AppUtil.getItemValue(58)); // Border color
        // Border height covers only the visible rows.
        graphics.drawRect(x, listTopY, this.width,
                         (this.lastVisible - this.firstVisible + 1) * PageManager.itemHeight);
    }

    /**
     * Inside the window the cursor just moves down. At the window's foot it scrolls one row: with
     * 5 rows, 8 items and window 0 to 4, cursor 4 goes to 5 and the window to 1 to 5. At the last
     * item it wraps to the top.
     */
    public final void moveNext() {
        if (this.cursor == this.lastVisible) {
            if (this.lastVisible == this.items.size() - 1) {
                this.firstVisible = 0;
                this.cursor = 0;
                this.alignBottomToTop();
                return;
            }
            ++this.cursor;
            ++this.lastVisible;
            this.alignTopToBottom();
            return;
        }
        ++this.cursor;
    }

    /**
     * Mirror of moveNext: at the window's head it scrolls up one row, and at the first item it
     * wraps to the last, showing the final visibleRows items.
     */
    public final void movePrevious() {
        if (this.cursor == this.firstVisible) {
            if (this.firstVisible == 0) {
                this.cursor = this.items.size() - 1;
                this.lastVisible = this.items.size() - 1;
                this.alignTopToBottom();
                return;
            }
            --this.cursor;
            --this.firstVisible;
            this.alignBottomToTop();
            return;
        }
        --this.cursor;
    }

    /**
     * Puts the cursor on the chosen entry and frames it: within the first visibleRows entries the
     * window starts at 0, else the entry sits on the bottom row, so with 5 rows mark 7 shows 3 to
     * 7.
     */
    public final void restoreCursor() {
        this.cursor = this.markIndex;
        if (this.cursor < PageManager.visibleRows) {
            this.firstVisible = 0;
            this.alignBottomToTop();
            return;
        }
        this.lastVisible = this.cursor;
        this.alignTopToBottom();
    }

    /**
     * Sets the top from lastVisible, clamped at 0.
     */
    private void alignTopToBottom() {
        if (this.lastVisible - (PageManager.visibleRows - 1) <= 0) {
            this.firstVisible = 0;
            return;
        }
        this.firstVisible = this.lastVisible - (PageManager.visibleRows - 1);
    }

    /**
     * Sets the bottom from firstVisible, clamped at the last item: 3 items and 5 rows give 0 to 2.
     */
    private void alignBottomToTop() {
        if (this.firstVisible + (PageManager.visibleRows - 1) >= this.items.size() - 1) {
            this.lastVisible = this.items.size() - 1;
            return;
        }
        this.lastVisible = this.firstVisible + (PageManager.visibleRows - 1);
    }
}
