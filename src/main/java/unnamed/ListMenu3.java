/*
 * Keeps a list of ChatMessage rows and draws them as a bordered panel with a title header,
 * anchored to the bottom of the screen above a caller-given offset. The add, insert and replace
 * methods put rows into the items Vector and widen or heighten the panel from measured text, up to
 * 3/4 of the screen width and a whole number of rows within 14/16 of the body height. topIndex and
 * bottomIndex bound the visible window and selected marks the highlighted row; the select and page
 * methods move them together so the selection usually stays one row inside the window edge. Row
 * changes, navigation and paint lock the items Vector; reset locks the menu object instead.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
    Scrollable popup list with a title header, drawn above the bottom of the screen.
*/
public final class ListMenu3 {
    /**
     * Header and rows share the same height.
     */
    private int headerHeight = MainCanvas.itemHeight + 6;
    /**
     * maxWidth caps panelWidth at 3/4 of the screen, maxHeight caps panelHeight, and visibleCount
     * is the number of whole rows in maxHeight. For bodyHeight 256 and rowHeight 26: maxHeight
     * 224, visibleCount 8.
     */
    private int rowHeight = MainCanvas.itemHeight + 6, panelWidth, panelHeight,
        maxWidth = MainCanvas.screenWidth / 4 * 3, maxHeight = MainCanvas.bodyHeight / 16 * 14,
        visibleCount = maxHeight / rowHeight;
    
    /** number in vector */
    private int topIndex;
    
    /** number in vector */
    private int bottomIndex;
    
    /** number in vector */
    public int selected;    

    /**
     * Every element is a ChatMessage; each accessor casts to it.
     */
    public Vector items;
    
    public int kind;
    
    public byte style;

    
    public ListMenu3(int kind, String title) {
        // Rounds maxHeight down to whole rows, 224 to 208 in that example; visibleCount, taken
        // from the unrounded value, gives the same row count.
        this.maxHeight = maxHeight / rowHeight * rowHeight;
        this.items = new Vector();
        this.kind = kind;
        setTitle(title);
    }
    
    
    public final void reset() {
        synchronized (this) {
            // topIndex is set to 0 first, so the else-if branch below can never run. A negative
            // bottomIndex (an emptied menu) is moved to 0, and updateBottomIndex then recomputes
            // bottomIndex anyway.
            topIndex = 0;
            synchronized (this) {
                if (bottomIndex < 0) {
                    bottomIndex = 0;
                    
                } else if (topIndex > 0) {
                    topIndex = 0;
                    bottomIndex--;
                }

                selected = 0;
            }

            // For an empty list this leaves bottomIndex at -1, so paint draws no rows and no lower
            // scroll strip.
            updateBottomIndex();
        }
    }
    
    
    /**
     * Each add method appends under the items lock and then grows the panel to fit the new row.
     */
    public final void addEntry(int iconIndex, String text, byte kind, String rightLabel, int value, boolean checked, String hint) {
        Vector items = this.items; synchronized(items) {
        items.addElement(new ChatMessage(iconIndex, text, kind, rightLabel, value, null, hint, checked)); refreshAfterAdd(iconIndex, text, rightLabel, checked, hint);
        }}
    
    public final void addEntryWithFlag(int iconIndex, String text, byte kind, String rightLabel, int value, boolean checked, String hint, boolean separator) {
        Vector items;
        synchronized(items = this.items) {
        items.addElement(new ChatMessage(iconIndex, text, kind, rightLabel, value, hint, checked, separator)); refreshAfterAdd(iconIndex, text, rightLabel, checked, hint);}}
    public final void addTextEntry(String key, String value, boolean blankLeadingLine) {
        Vector items;
        synchronized(items = this.items) {
        items.addElement(new ChatMessage(key, value, blankLeadingLine)); refreshAfterAdd(-1, key, null, false, null);}}
    public final void addLabelEntry(String text, String rightLabel, String statusLabel) {
        Vector items;
        synchronized(items = this.items) {
        // The right-hand width is measured from statusLabel here, the value passed as the fourth
        // ChatMessage argument.
        items.addElement(new ChatMessage(-1, text, (byte) 1, statusLabel, -1, rightLabel, false)); refreshAfterAdd(-1, text, statusLabel, false, null);}}
    
    public final void addItem(String label, String rightLabel) {
        synchronized (items) {
            // A null label adds no row but marks the current last row with a separator line; on an
            // empty list Vector.lastElement throws NoSuchElementException.
            if (label != null) {
                items.addElement(new ChatMessage(label, rightLabel, false));
                refreshAfterAdd(-1, label, null, false, null);
            } else {
                ((ChatMessage) items.lastElement()).separator = true;
            }
        }
    }


    public final void insertEntry(int iconIndex, int idx, String text, 
            byte kind, String rightLabel, String statusLabel, boolean special,
            String hint, boolean packMenuLike) {
        Vector items;
        synchronized(items = this.items) {
        // Inserts a plain row, icon -1 and kind 1, at idx, which must lie between 0 and count() or
        // Vector throws; topIndex, bottomIndex and selected keep their values.
        items.insertElementAt(new ChatMessage(-1, text, (byte) 1, "", -1, statusLabel, false), idx); refreshAfterAdd(-1, text, null, false, null);}}
    
    
    
    private void updateBottomIndex() {
    	// Shows every row when all fit, otherwise visibleCount rows from topIndex; callers keep
    	// topIndex within range first.
    	bottomIndex = items.size() <= visibleCount ? (items.size() - 1) : topIndex + visibleCount - 1;
    }
    
    
    private void refreshAfterAdd(int iconId, String text, String labelRight, boolean checked, String hint) {
        measureEntry(iconId, text, labelRight, checked, hint);
        // Height grows one row per add until the list exceeds visibleCount, then stays at
        // maxHeight: with visibleCount 8 and rowHeight 26, the eighth add reaches 208 and later
        // adds keep 208.
        if (items.size() > visibleCount) {
            panelHeight = maxHeight;
        } else {
            panelHeight += rowHeight;
        }
    }
    
    private void measureEntry(int iconId, String text, String labelRight, boolean checked, String hint) {
        // Width only grows: once it has reached maxWidth no further rows are measured.
        if (panelWidth >= maxWidth) {
            return;
        }

        int candidate = 0;
        // Candidate width: 20 pixels before the text with an icon (4 margin plus 16 sprite) or 4
        // without, plus 20 for the check icon, plus the right label and 8, or else the hint and
        // 20. Example: icon, text 80 and label 30 give 20 + 80 + 38 = 138.
        candidate += iconId != -1 ? 20 : 4;
        candidate += MainCanvas.font.stringWidth(text);
        if (checked) {
            candidate += 12 + 8;
        }

        if (labelRight != null) {
            candidate += MainCanvas.font.stringWidth(labelRight) + 8;
        } else if (hint != null) {
            candidate += MainCanvas.font.stringWidth(hint) + 8 + 12;
        }


        if (candidate > maxWidth) {
            panelWidth = maxWidth;
        } else if (candidate > panelWidth) {
            panelWidth = candidate;
        }
    }

    private String title;
    public final void setTitle(String newTitle) {
        // A null title shows as an empty header and leaves the width alone; otherwise the bold
        // title plus 4 pixels each side may widen the panel, capped at maxWidth.
        if (newTitle == null) {
            title = "";
        } else {
            title = newTitle;
            int textWidth = 4 + MainCanvas.boldFont.stringWidth(newTitle) + 4;
            if (panelWidth == maxWidth) {// do nothing
            } else if (textWidth > maxWidth) {
                panelWidth = maxWidth;
            } else if (textWidth > panelWidth) {
                panelWidth = textWidth;
            }
        }
    }

    /**
     * The accessors read items without locking; an idx outside 0..count()-1 makes Vector.elementAt
     * throw ArrayIndexOutOfBoundsException.
     */
    public final String getText(int idx) {
        return ((ChatMessage) items.elementAt(idx)).text;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * A row is special when its kind is 2; paint then draws its text and right label in colour 30.
     */
    public final boolean isSpecial(int idx) {
        return ((ChatMessage) items.elementAt(idx)).kind == 2;
    }

    public final int getValue(int idx) {
        return ((ChatMessage) items.elementAt(idx)).value;
    }

    public final String getRightLabel(int idx) {
        return ((ChatMessage) items.elementAt(idx)).rightLabel;
    }

    public final boolean isChecked(int idx) {
        return ((ChatMessage) items.elementAt(idx)).checked;
    }

    public final String getDetail(int idx) {
        return ((ChatMessage) items.elementAt(idx)).detail;
    }
    private int getIconIndex(int idx) {
        return ((ChatMessage) items.elementAt(idx)).iconIndex;
    }

    private String getHint(int idx) {
        return ((ChatMessage) items.elementAt(idx)).hint;
    }
    
    public final int count() {
        return items.size();
    }
    
    
    /** Replace an existing item. */
    public final void replaceEntry(int idx, int iconId, String text, byte kind, String labelRight, int value, String hint, boolean packMenuLike) {
        Vector items;
        synchronized (items = this.items) {
            // The new row is never checked; width is re-measured but height is not, since the row
            // count is unchanged.
            items.setElementAt(new ChatMessage(iconId, text, kind, labelRight, value, null, hint, false), idx);
            measureEntry(iconId, text, labelRight, false, hint);
        }
    }
    
    
    public final void selectNext() {
        synchronized (items) {
            // A list of 0 or 1 rows has nowhere to move.
            if (items.size() > 1) {
                // From the last row, selection wraps to the first and the window returns to the
                // top.
                if (selected == items.size() - 1) {
                    selected = topIndex = 0;
                    updateBottomIndex();
                } else {
                    // Moving down scrolls the window once the selection reaches the row above the
                    // bottom edge, keeping one more row visible below it, unless that bottom row
                    // is the last. With 20 rows and 8 visible: window 0..7 with selection 6
                    // becomes window 1..8 with selection 7.
                    if (selected < bottomIndex - 1) {
                        selected++;
                    } else if (selected == bottomIndex - 1) {
                        if (bottomIndex == items.size() - 1) {
                            selected++;
                        } else {
                            selected++;
                            topIndex++;
                            bottomIndex++;
                        }
                    }
                }
            }
        }
    }
    
    
    public final void selectPrevious() {
        synchronized (items) {
            if (items.size() > 1) {
                // From the first row, selection wraps to the last and the window ends on it,
                // starting at 0 when all rows fit.
                if (selected == 0) {
                    bottomIndex = items.size() - 1;
                    selected = bottomIndex;
                    if (items.size() <= visibleCount) {
                        topIndex = 0;
                    } else {
                        topIndex = bottomIndex - visibleCount + 1;
                    }
                } else {
                    // Mirror of selectNext: the window scrolls up when the selection is on the row
                    // below the top edge, unless the top is row 0. Window 12..19 with selection 13
                    // becomes window 11..18 with selection 12.
                    if (selected <= topIndex + 1) {
                        if (selected == topIndex + 1) {
                            if (topIndex != 0) {
                                topIndex--;
                                bottomIndex--;
                            }
                            selected--;
                        }
                    } else {
                        selected--;
                    }
                }
            }
        }
    }
    
    
    public final void pageDown() {
        synchronized (items) {
            // With fewer rows than visibleCount the window stays and the selection jumps to the
            // last row.
            if (items.size() < visibleCount) {
                selected = items.size() - 1;
            } else {
                // When the selection is not yet on the row above the bottom edge, it moves there
                // by shifting the window one row: window 0..7 with selection 2 becomes window 1..8
                // with selection 7.
                if (selected != bottomIndex - 1 && selected != items.size() - 1 && bottomIndex != items.size() - 1) {
                    selected = bottomIndex;
                    topIndex++;
                    updateBottomIndex();
                } else {
                    // Otherwise the next page starts just after the old bottom with its
                    // second-last row selected; a page running past the end is pulled back to the
                    // last full page with the last row selected. With 20 rows, window 1..8 becomes
                    // 9..16 with selection 15, then 12..19 with selection 19.
                    topIndex = bottomIndex + 1;
                    updateBottomIndex();
                    selected = bottomIndex - 1;
                    if (topIndex + visibleCount > items.size()) {
                        bottomIndex = items.size() - 1;
                        topIndex = bottomIndex - visibleCount + 1;
                        selected = items.size() - 1;
                    }
                }
            }
        }
    }
    
    
    public final void pageUp() {
        synchronized (items) {
            // With fewer rows than visibleCount the selection jumps to the first row.
            if (items.size() < visibleCount) {
                selected = 0;
            } else {
                // When the selection is not on the row below the top edge, it moves there by
                // shifting the window up one: window 12..19 with selection 19 becomes window
                // 11..18 with selection 12.
                if (selected != topIndex + 1 && selected != 0 && topIndex != 0) {
                    selected = topIndex;
                    topIndex--;
                    updateBottomIndex();
                } else {
                    // Otherwise the new page ends on the old top row with its second row selected;
                    // running past the start clamps to the first page with row 0 selected. Window
                    // 11..18 becomes 4..11 with selection 5, then 0..7 with selection 0.
                    bottomIndex = topIndex;
                    topIndex = bottomIndex - visibleCount + 1;
                    selected = topIndex + 1;
                    if (topIndex < 0) {
                        topIndex = 0;
                        bottomIndex = visibleCount - 1;
                        selected = 0;
                    }
                }
            }
        }
    }
    
    
    public final void paint(Graphics gfx, int x, int bottomOffset) {
        synchronized (items) {
            // The panel's bottom sits bottomOffset pixels above the screen bottom, so it grows
            // upwards as rows are added.
            int y = MainCanvas.screenHeight - panelHeight - headerHeight - bottomOffset;
            
            // Border colour 31 with its corner pixels left out, then fill 21 over the inside, then
            // a colour 31 line under the header.
            gfx.setClip(x - 1, y - 1, panelWidth + 2, panelHeight + headerHeight + 2);
            
            gfx.setColor(AppUtil.getItemValue(31));
            gfx.drawLine(x, y, x + panelWidth - 1, y);
            gfx.fillRect(x - 1, y + 1, panelWidth + 2, panelHeight + headerHeight - 2);
            gfx.drawLine(x, y + panelHeight + headerHeight - 1, x + panelWidth - 1, y + panelHeight + headerHeight - 1);
            
            gfx.setColor(AppUtil.getItemValue(21));
            gfx.fillRect(x, y + 1, panelWidth, panelHeight + headerHeight - 2);
            gfx.setColor(AppUtil.getItemValue(31));
            gfx.drawLine(x, y + headerHeight - 1, x + panelWidth - 1, y + headerHeight - 1);
            
            gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            gfx.setColor(AppUtil.getItemValue(22));
            gfx.drawString(AppUtil.ellipsize(title, panelWidth - 4 - 4, gfx), 
                    x + 4, 
                    y + headerHeight / 2 - gfx.getFont().getHeight() / 2, 
                    Graphics.TOP | Graphics.LEFT);
            
            int usedWidth = 0;
            y += headerHeight;
            for (int i = topIndex; i <= bottomIndex ; i++) {
                gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                
                if (i == selected) {
                    gfx.setColor(AppUtil.getItemValue(24));
                } else {
                    gfx.setColor(AppUtil.getItemValue(23));
                }
                gfx.fillRect(x, y, panelWidth, rowHeight);
                
                // With an icon the sprite sits 4 pixels in and the text starts 20 pixels in;
                // without one the text starts 4 pixels in.
                if (getIconIndex(i) != -1) {
                    AppUtil.drawSprite(gfx, getIconIndex(i), x + 4, y + rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
                    // usedWidth adds up the width used in this row so that the remaining width can
                    // be given to ellipsize. It is reset to 0 after each row.
                    usedWidth += 16;
                }
                usedWidth += 4;
                int textX = x + usedWidth;
                int rightInset = 4;
                // A checked row puts the info icon 12 pixels from the right edge and shifts
                // right-side content 12 pixels further in through rightInset.
                if (isChecked(i)) {
                    AppUtil.drawInfoIcon(gfx, x + panelWidth - 12, 
                        		y + rowHeight / 2 - 6);
                    usedWidth += 12;
                    rightInset = 16;
                }
                if (getRightLabel(i) != null) {
                	
                	//Size of right side label
                	int rightLabelWidth = gfx.getFont().stringWidth(getRightLabel(i)); 
                    
                    if (i == selected) {
                        gfx.setColor(AppUtil.getItemValue(25));
                    } else {
                    	gfx.setColor(AppUtil.getItemValue(26));	
                    }
                    
                    if(isSpecial(i)){
                    	gfx.setColor(AppUtil.getItemValue(30));
                    }

                    // The right label is right-aligned so that it ends rightInset - 4 pixels from
                    // the panel edge: at the edge without a check icon, 12 pixels in with one.
                    gfx.drawString(getRightLabel(i), 
                            x + panelWidth - rightLabelWidth - rightInset + 4, 
                            y + rowHeight / 2 - gfx.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    
                    usedWidth += rightLabelWidth;
                    
                } else if (getHint(i) != null) {
                    
                    if (i == selected) {
                        gfx.setColor(AppUtil.getItemValue(29));
                    } else {
                        gfx.setColor(AppUtil.getItemValue(28));
                    }
                    // Without a right label, a hint is a 12-pixel square whose left side is 14
                    // pixels from the right edge, or 26 with a check icon, with the hint text
                    // centred inside it.
                    gfx.drawRect(x + panelWidth - (4 + 8 + 2) - rightInset + 4, 
                            y + rowHeight / 2 - 6, 12, 12);
                    
                    gfx.drawString(getHint(i), x + panelWidth - (4 + 8 + 2) - rightInset + 4 + 6, 
                            y + rowHeight / 2 + gfx.getFont().getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    
                    usedWidth += 18;
                }
                
                String text = AppUtil.ellipsize(getText(i), 
                        panelWidth - usedWidth, gfx);
                
                // Special rows keep colour 30 even when selected.
                if (isSpecial(i)) {
                    gfx.setColor(AppUtil.getItemValue(30));                
                } else if (i == selected) {
                    gfx.setColor(AppUtil.getItemValue(25));
                } else {
                    gfx.setColor(AppUtil.getItemValue(26));
                }
                
                gfx.drawString(text, textX, y + rowHeight / 2 - gfx.getFont().getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
                
                // A separator is a colour 32 line along the bottom pixel row of its row.
                if (((ChatMessage)items.elementAt(i)).separator) {
                    gfx.setColor(AppUtil.getItemValue(32));
                    gfx.drawLine(x, y + rowHeight - 1, 
                        x + panelWidth - 1, y + rowHeight - 1);
                }
                usedWidth = 0;
                y += rowHeight;
            }
        }
        // Scroll strips are 8 pixels tall: one just below the header, passing 0, while rows are
        // hidden above, and one at the panel bottom, passing 1, while rows are hidden below; both
        // are drawn after the items lock is released.
        if (topIndex != 0) {
            AppUtil.drawProgressBar(gfx, x, 
                    MainCanvas.screenHeight - panelHeight - bottomOffset, panelWidth, 8, 0);
        }
        if (bottomIndex != items.size() - 1) {
            AppUtil.drawProgressBar(gfx, x, 
                    MainCanvas.screenHeight - 8 - bottomOffset, panelWidth, 8, 1);
        }
        // The clip returns to the full screen before the panel's bottom border, drawn one pixel
        // above bottomOffset.
        gfx.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        gfx.setColor(AppUtil.getItemValue(31));
        gfx.drawLine(x, MainCanvas.screenHeight - bottomOffset - 1, 
            x + panelWidth - 1, MainCanvas.screenHeight - bottomOffset - 1);
    }
}
