package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a page-like list of notifications.
 */
public final class MessageList extends Thread {
    /**
     *  Interface object.
     */
    private MainCanvas display;

    /**
     *  Pool of images displayed on the list.
     */
    private Hashtable imageCache;

    /**
     *  Image cache keys in the order they were added.
     */
    private Vector imageKeys;

    /**
     *  Notifications in this list.
     */
    private Vector items;

    /**
     *  Vertical scrolling offset.
     */
    private int scrollOffset;

    /**
     *  Available text width in pixels.
     */
    private int textWidth;

    /**
     *  Start x coordinate of an item prefix.
     */
    private int leftMargin;

    /**
     *  Index of the first visible list item.
     */
    private int topItem;

    /**
     *  Index of the last visible list item.
     */
    private int bottomItem;

    /**
     *  Index of the selected item.
     */
    public int selected;

    /**
     *  Index of the selected item's current link.
     */
    private int linkIndex;

    /**
     *  Display width in pixels.
     */
    public int width;

    /**
     *  Display height in pixels.
     */
    public int height;

    /**
     *  Current line height in pixels.
     */
    private int lineHeight;

    /**
     *  Timestamp of the last refreshment.
     */
    private long lastUpdate;
    
    /**
     * Whether this list is active.
     */
    public boolean active;


    /**
     *  Creates and initializes a new (empty) message list.
     *
     *@param  display interface to attach with
     */
    public MessageList(MainCanvas display) {
        this.display = display;
        this.topItem = -1;
        this.bottomItem = -1;
        this.width = MainCanvas.listWidth;
        this.height = MainCanvas.listHeight;
        this.lastUpdate = System.currentTimeMillis();
        // Six pixels of spacing are added to the canvas item height for every wrapped text row.
        this.lineHeight = MainCanvas.itemHeight + 6;
        this.items = new Vector();
        this.active = true;
        // Layout margins depend on width, so width must be set before this call.
        this.setMargins(SettingsStore.getSetting(18) == 1);
        this.reset();
    }

    /**
     *  Initializes or reinitializes list data.
     */
    public final synchronized void reset() {
        this.selected = -1;
        this.linkIndex = 0;
        this.topItem = -1;
        this.bottomItem = -1;
        this.scrollOffset = 0;
        this.items = new Vector();
        this.imageCache = new Hashtable();
        this.imageKeys = new Vector();
    }

    /**
     *  Sets correct indents for item prefix and remaining text lines based on
     *  whether or not to leave room for item images in the list.
     *
     *@param  hideIcons  true to lay out the text without room for item images
     */
    public final void setMargins(boolean hideIcons) {
        if (hideIcons) {
            // Without icons the text starts at x=6 and keeps 8 pixels of total padding; relayout
            // and paint test leftMargin == 6 to detect this mode.
            this.textWidth = this.width - 8;
            this.leftMargin = 6;
        } else {
            // With icons the image column of avatarSize pixels is reserved before the text, and the
            // image itself is drawn at x=6.
            this.textWidth = this.width - 12 - MainCanvas.avatarSize;
            this.leftMargin = 10 + MainCanvas.avatarSize;
        }
    }

    /**
     *  Calculates timestamp of an item in relation to the current time.
     *
     *@param  secondsAgo  relation to the current time in seconds
     *@return              timestamp representation in milliseconds
     */
    public static long timestampSecondsAgo(int secondsAgo) {
        return (System.currentTimeMillis() - secondsAgo * 1000L);
    }

    /**
     *  Formats the prefix of an item based on the notification timestamp.
     *
     *@param  timestamp  notification time in milliseconds
     *@return element prefix
     */
    private static String formatAge(long timestamp) {
        String label = null;
        // A future timestamp gives a non-positive value and falls back to the "< 1" label.
        int ageSeconds = (int) ((System.currentTimeMillis() - timestamp) / 1000);
        int scale = 0;
        int count = 1;
        // Buckets: under 60 s keeps scale 0; under an hour gives minutes (e.g. 150 s -> 2); under
        // a day gives hours (7300 s -> 2); the second day has a fixed label; older ages count
        // whole days (200000 s -> 2).
        if (ageSeconds > 0) {
            if (ageSeconds < 60) {
                // less than a minute: keep the defaults
            } else if (ageSeconds < 3600) {
                scale = 1;
                count = ageSeconds / 60;
            } else if (ageSeconds < 86400) {
                scale = 2;
                count = ageSeconds / 3600;
            } else if (ageSeconds < 172800) {
                scale = 3;
                count = ageSeconds / 86400;
            } else {
                scale = 4;
                count = ageSeconds / 86400;
            }
        }
        if (scale == 0) {
            // Scale 0 and scale 1 share the same localized pattern, with "< 1" in place of a
            // minute count.
            label = AppUtil.fillPlaceholder(AppUtil.getLocalizedString(198), "< 1");
        } else if (scale == 1) {
            label = AppUtil.fillPlaceholder(AppUtil.getLocalizedString(198), "" + count);
        } else if (scale == 2) {
            label = AppUtil.fillPlaceholder(AppUtil.getLocalizedString(149), "" + count);
        } else if (scale == 3) {
            label = AppUtil.getLocalizedString(349);
        } else if (scale == 4) {
            label = AppUtil.fillPlaceholder(AppUtil.getLocalizedString(94), "" + count);
        } else {
            label = "-";
        }
        return label;
    }


    /**
     *  Gets whether or not the message list needs refreshing.
     *
     *@return  true, if the contents of the list are out of date,
     *      false otherwise
     */
    private boolean isStale() {
        long currentTime = System.currentTimeMillis();
        // Age labels are rebuilt at most once a minute, which matches the one-minute resolution of
        // formatAge.
        if (currentTime - this.lastUpdate > 60000) {
            // over 1 minute from update
            return true;
        }
        return false;
    }

    /**
     *  Adds a notification into this list from its parameters.
     *
     *@param  secondsAgo  the publish time
     *@param  flags       notification flags
     *@param  href        item link location
     *@param  htmlText    item text in HTML format
     */
    public final synchronized void addEntry(int secondsAgo, byte flags, String href, String htmlText) {
        boolean inLink = false;
        String linkUrl = null;
        // While the display is in auto-away mode the item keeps no link, so paint requests no
        // image for it.
        String url = (this.display.hideImages) ? null : href;
        PageData newItem = new PageData(url, secondsAgo, flags, this.textWidth, this.leftMargin);
        // publishTime holds the absolute publish time in milliseconds; it orders the list and feeds
        // formatAge.
        newItem.publishTime = timestampSecondsAgo(secondsAgo);
        Vector links = new Vector();
        Hyperlink link = null;
        int lineTop = 4;

        Vector htmlTags = ServerLink.tokenize(htmlText);
        Vector segments = new Vector();

        // The age prefix is always segment 0 and is laid out on the first row; relayout rewrites
        // segment 0 in place.
        String ageLabel = formatAge(newItem.publishTime) + ":";
        newItem.ageLabel = ageLabel;
        // add ageLabel
        Segment prefixSegment = new Segment(3, ageLabel);
        prefixSegment.y = 4;
        prefixSegment.x = this.leftMargin;
        segments.addElement(prefixSegment);
        // lineWidth counts pixels used on the current row, including the prefix; segmentX is the
        // x where the next segment starts.
        int lineWidth = MainCanvas.font.stringWidth(ageLabel);
        int segmentX = this.leftMargin + lineWidth;
        String plainText = "";
        // go through HTML tags to form segments
        for (int ti = 0; ti < htmlTags.size(); ti++) {
            String token = htmlTags.elementAt(ti).toString();
            if (token.startsWith("<a")) {
                // inside a link begin tag
                inLink = true;
                Vector attributes = AppUtil.parseAttributes(token);
                for (int ai = 0; ai < attributes.size(); ai++) {
                    String attr = (String) attributes.elementAt(ai);
                    if (attr.toLowerCase().startsWith("href=")) {
                        // Drops the quote characters around the value: href="x" yields x, which
                        // assumes the value is quoted.
                        linkUrl = attr.substring(6, attr.length() - 1);
                    }
                }
                // A link spans segment indexes x..y; x is the index of the next segment added, and
                // y is fixed at the closing tag.
                link = new Hyperlink(segments.size(), segments.size());
                link.url = linkUrl;
                continue;
            }
            // end a
            if (token.equals("</a>")) {
                // Assumes a matching open tag came first; a stray closing tag dereferences a null
                // link.
                link.lastItem = segments.size() - 1;
                links.addElement(link);
                link = null;
                linkUrl = null;
                inLink = false;
                continue;
            }
            String seq = token.trim();
            // tokenize words
            Vector words = new Vector();
            int previous = 0;
            while (true) {
                int current = seq.indexOf(" ", previous);
                if (current == -1) {
                    words.addElement(seq.substring(previous, seq.length()));
                    break;
                }
                // Splitting on single spaces: a space at index 0 is skipped, but repeated spaces
                // later add empty words.
                if (current > 0) {
                    words.addElement(seq.substring(previous, current));
                }
                previous = current + 1;
            }
            for (int wi = 0; wi < words.size(); wi++) {
                int wordLength = MainCanvas.font.stringWidth(words.elementAt(wi).toString());
                // A word joins the current row only when it and one space fit in the remaining
                // width.
                if (lineWidth > 0 && wordLength + MainCanvas.font.stringWidth(" ") <= this.textWidth - lineWidth) {
                    // add the word to the current line
                    if (segmentX == lineWidth + this.leftMargin) {
                        plainText = plainText.concat(words.elementAt(wi).toString());
                    } else {
                        plainText = plainText.concat(" " + words.elementAt(wi).toString());
                    }
                    // A space is counted on both sides of the word, so rows wrap a little earlier
                    // than the drawn text requires.
                    lineWidth += MainCanvas.font.stringWidth(" ") + wordLength + MainCanvas.font.stringWidth(" ");
                    if (segmentX != this.leftMargin) {
                        segmentX += MainCanvas.font.stringWidth(" ");
                    }
                } else if (lineWidth == 0 && MainCanvas.font.stringWidth(words.elementAt(wi).toString()) <= this.textWidth) {
                    // at the beginning of a new line
                    plainText = words.elementAt(wi).toString();
                    lineWidth += wordLength;
                } else if (MainCanvas.font.stringWidth(words.elementAt(wi).toString()) > this.textWidth) {
                    // word wider than a line: split it
                    String text = words.elementAt(wi).toString();
                    // Cuts an over-wide word into row-sized pieces; each loop emits one segment
                    // and advances lineTop by one row.
                    do {
                        int p = 0;
                        int plainLength = MainCanvas.font.stringWidth(plainText);
                        // p grows while the prefix plus the text so far still fits; on an empty
                        // row the only limit is the full textWidth.
                        while (text.length() >= p + 1) {
                            if (lineWidth > 0 && plainLength + MainCanvas.font.stringWidth(" " + text.substring(0, p + 1)) <= this.textWidth - lineWidth) {
                                p++;
                                continue;
                            }
                            if (lineWidth != 0 || MainCanvas.font.stringWidth(text.substring(0, p + 1)) > this.textWidth) {
                                break;
                            }
                            p++;
                        }
                        Segment textSegment;
                        if (lineWidth > 0) {
                            segmentX += MainCanvas.font.stringWidth(" ");
                            textSegment = new Segment(inLink ? 2 : 1, plainText + " " + text.substring(0, p));
                        } else {
                            textSegment = new Segment(inLink ? 2 : 1, text.substring(0, p));
                        }
                        textSegment.x = segmentX;
                        textSegment.y = lineTop;
                        segments.addElement(textSegment);
                        plainText = "";
                        text = text.substring(p, text.length());
                        segmentX = this.leftMargin;
                        lineWidth = 0;
                        lineTop += lineHeight;
                    } while (MainCanvas.font.stringWidth(text) > this.textWidth);
                    // The remaining tail starts a new pending row and counts as its width plus one
                    // space.
                    plainText = text;
                    lineWidth = MainCanvas.font.stringWidth(plainText + " ");
                } else {
                    // fits on the next line
                    if (wi != 0) {
                        Segment textSegment = new Segment(inLink ? 2 : 1, plainText);
                        textSegment.x = segmentX;
                        textSegment.y = lineTop;
                        segments.addElement(textSegment);
                    }
                    plainText = words.elementAt(wi).toString();
                    lineTop += lineHeight;
                    segmentX = this.leftMargin;
                    lineWidth = MainCanvas.font.stringWidth(plainText);
                }
                // Each token flushes its pending text at its last word, so a link boundary always
                // falls between segments.
                if (plainText != null && plainText.length() > 0 && wi == words.size() - 1) {
                    // at the last word: commit
                    Segment textSegment = new Segment(inLink ? 2 : 1, plainText);
                    textSegment.x = segmentX;
                    textSegment.y = lineTop;
                    segments.addElement(textSegment);
                    segmentX = this.leftMargin + lineWidth;
                    plainText = "";
                }
            }
        }
        // store the lines
        newItem.segments = segments;
        newItem.links = links;
        // set the dimension
        if (this.leftMargin == 6) {
            newItem.height = lineTop + lineHeight + 4;
        } else {
            if (lineTop + lineHeight + 8 > 8 + MainCanvas.avatarSize) {
                newItem.height = lineTop + lineHeight + 4;
            } else {
                newItem.height = 8 + MainCanvas.avatarSize;
            }
        }
        // Items are kept newest first, ordered by descending publishTime.
        if (items.size() == 0) {
            items.addElement(newItem);
            this.scrollOffset = 0;
            this.topItem = 0;
            this.bottomItem = 0;
        } else {
            for (int ei = 0; ei < items.size(); ei++) {
                if (newItem.publishTime > ((PageData) items.elementAt(ei)).publishTime) {
                    // When the new item lands above the visible top item, selection and scrolling
                    // are shifted by its height so the view stays on the same content.
                    if (newItem.publishTime > ((PageData) items.elementAt(this.topItem)).publishTime) {
                        items.insertElementAt(newItem, ei);
                        this.selected++;
                        int height = newItem.height;
                        if (scrollOffset >= height) {
                            scrollOffset -= height;
                        } else {
                            int dy = height - scrollOffset;
                            scrollOffset = newItem.height - dy;
                        }
                    } else {
                        // viewable entry has a more recent date => keep the current top item
                        items.insertElementAt(newItem, ei);
                    }
                    break;
                }
                // An item older than every existing one is appended at the end.
                if (ei == items.size() - 1) {
                    items.addElement(newItem);
                    break;
                }
            }
        }
        updateBottomItem();
        if (isStale()) {
            relayout();
        }

        int historySize = 0;

        // reduce history
        int disposedIndex = items.size() - 1;

        if (MainCanvas.alertLimit > 0) {
            historySize = MainCanvas.alertLimit;
        } else {
            // The default history holds 10 items when no limit is configured.
            historySize = 10;
        }

        if (items.size() > historySize) {
            if (this.selected == disposedIndex) {
                // the selected item is the oldest => change selection
                this.selected--;
                this.linkIndex = 0;
            }
            // When the oldest item is still visible, the view is moved back instead and the item
            // is left in place.
            if (this.bottomItem == disposedIndex) {
                // the bottommost item is the oldest => move viewable range
                this.bottomItem = this.selected;
                updateTopItem();
            } else {
                items.removeElementAt(disposedIndex);
            }
        }
    }

    /**
     * Sets the value of the bottom item index based on the scrolling offset.
     */
    private void updateBottomItem() {
        int height = 0;
        for (int i = topItem; i < items.size(); i++) {
            // bottomItem is the first item whose lower edge reaches the view height, after
            // subtracting scrollOffset.
            if ((((PageData) items.elementAt(i)).height - scrollOffset) + height >= this.height) {
                bottomItem = i;
                break;
            } else {
                height += ((PageData) items.elementAt(i)).height;
            }
            if (i == items.size() - 1) {
                // at last item
                bottomItem = i;
                break;
            }
        }
    }
    /**
     * Sets the value of the top item index based on the scrolling offset.
     */
    private void updateTopItem() {
        int height = 0;
        for (int i = bottomItem; i >= 0; i--) {
            // Walks upward from bottomItem; scrollOffset becomes the part of the top item that
            // overflows above the view.
            if (((PageData) items.elementAt(i)).height + height >= this.height) {
                scrollOffset = (((PageData) items.elementAt(i)).height + height) - this.height;
                topItem = i;
                break;
            }
            height += ((PageData) items.elementAt(i)).height;
            if (i == 0) {
                // at top item
                scrollOffset = 0;
                topItem = i;
                break;
            }
        }
    }

    /**
     *  Refreshes the positions of the notifications graphics elements with
     *  modified time labels.
     */
    private void relayout() {
        PageData item = null;
        Vector lines = null;
        Segment line = null;
        String ageLabel;
        for (int i = 0; i < items.size(); i++) {
            item = (PageData) items.elementAt(i);
            lines = item.segments;
            ageLabel = formatAge(item.publishTime);
            // Only items whose age label text changed get their first row reflowed.
            if (ageLabel.equals(item.ageLabel)) {
                continue;
            }
            int textLength = MainCanvas.font.stringWidth(ageLabel);
            // to avoid splitting too close to the right margin
            textLength += MainCanvas.font.stringWidth(" ");
            item.ageLabel = ageLabel;
            // update the prefix segment
            ((Segment) lines.elementAt(0)).text = item.ageLabel;
            for (int ti = 1; ti < lines.size(); ti++) {
                line = (Segment) lines.elementAt(ti);
                // add only first row parts to the line
                if (line.y != 0) {
                    break;
                }
                textLength += MainCanvas.font.stringWidth(line.text);
            }
            int textStart = item.leftMargin;
            int totalLines = 0;
            // check if ageLabel exceeds the text width
            if (textLength > item.textWidth) {
                int summedLength = 0;
                for (int si = 1; si < lines.size(); si++) {
                    line = (Segment) lines.elementAt(si);
                    if (MainCanvas.font.stringWidth(line.text) + summedLength > item.textWidth) {
                        summedLength = MainCanvas.font.stringWidth(line.text);
                        totalLines += lineHeight;
                        line.x += item.textWidth;
                        line.y = totalLines;
                    } else {
                        summedLength += MainCanvas.font.stringWidth(line.text);
                    }
                }
                item.height = totalLines;
            } else { // just move one-line parts

                for (int li = 0; li < lines.size(); li++) {
                    line = (Segment) lines.elementAt(li);
                    if (line.y != 0) {
                        break;
                    }
                    line.x = textStart;
                    textStart += MainCanvas.font.stringWidth(line.text) + MainCanvas.font.stringWidth(" ");
                }
            }
        }

        updateBottomItem();
        lastUpdate = System.currentTimeMillis();
    }

    /**
     *  Checks if the item with the parameter index is currently displayed on
     *  the screen.
     *
     *@param  index  index to check
     *@return         true, if the item with the index is currently on the screen,
     *      false otherwise
     */
    private boolean isItemVisible(int index) {
        PageData item = null;
        if (items.size() > 0) {
            if (index == -1) {
                return false;
            }
            // Items strictly between top and bottom are always fully visible; the top item counts
            // only when it is not scrolled.
            if (index > topItem && index < bottomItem) {
                return true;
            }
            if (index == topItem && scrollOffset == 0) {
                return true;
            }
            if (index == bottomItem) {
                // possibly partially hidden
                int length = -scrollOffset;
                for (int i = topItem; i <= bottomItem; i++) {
                    item = (PageData) items.elementAt(i);
                    length += item.height;
                }
                // The bottom item counts as visible only if the summed heights fit within the
                // content area less 4 pixels.
                if (length > MainCanvas.bodyHeight - 4) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *  Selects the last notification of this list.
     */
    public final synchronized void selectLast() {
        if (items.size() > 0) {
            bottomItem = items.size() - 1;
            selected = bottomItem;
            linkIndex = 0;
            updateTopItem();
            display.addRepaintFlags(Integer.MAX_VALUE);
        }
    }

    /**
     *  Selects the first notification of this list.
     */
    public final synchronized void selectFirst() {
        if (items.size() > 0) {
            selected = 0;
            topItem = 0;
            linkIndex = 0;
            scrollOffset = 0;
            updateBottomItem();
            display.addRepaintFlags(Integer.MAX_VALUE);
        }
    }

    /**
     *  Selects the next notification of this list.
     */
    public final synchronized void selectNext() {
        if (items.size() > 0) {
            if (selected != bottomItem) {
                // move page to the selected item (or just selected item
                // if it is smaller than view)
                selected = bottomItem;
                updateTopItem();
            } else { // move page down...
                // When top and bottom are the same item, that item is taller than the screen, so
                // paging moves by a single item.
                if (topItem == bottomItem) {
                    // if top and bottom item are equal, this means that the
                    // viewable size of the item is larger than the screen
                    // => move one item at a time
                    if (bottomItem < items.size() - 1) {
                        topItem++;
                    } else {
                        topItem = bottomItem;
                    }
                } else {
                    topItem = bottomItem;
                }
                updateBottomItem();
                // ...then to the selected topmost
                selected = bottomItem;
                updateTopItem();
            }
            linkIndex = 0;
            display.addRepaintFlags(Integer.MAX_VALUE);
        }
    }

    /**
     *  Selects the previous notification of this list.
     */
    public final synchronized void selectPrevious() {
        if (items.size() > 0) {
            if (topItem == 0) {
                // already at top, so just move selection to top, if it is not there
                if (selected == 0) {
                    // Already at the first item, so there is nothing to do; the repaint below is
                    // skipped.
                    return;
                } else {
                    selected = topItem;
                    scrollOffset = 0;
                    updateBottomItem();
                }
            } else {
                if (selected != topItem) {
                    // move selection to top when no scrolling is to be done
                    scrollOffset = 0;
                    selected = topItem;
                    updateBottomItem();
                } else {
                    // move viewable range up and sync
                    if (bottomItem == topItem) {
                        // similar to selectNext
                        // if top and bottom item are equal, this means that the
                        // viewable size of the item is larger than the screen
                        // => move one item at a time
                        if (topItem > 0) {
                            bottomItem--;
                        } else {
                            bottomItem = topItem;
                        }
                    } else {
                        bottomItem = topItem;
                    }
                    // ...then to the selected topmost
                    updateTopItem();
                    scrollOffset = 0;
                    selected = topItem;
                    updateBottomItem();
                }
            }
            linkIndex = 0;
        }
        // Runs even when the list is empty, so the empty message is redrawn.
        display.addRepaintFlags(Integer.MAX_VALUE);
    }

    /**
     *  Selects the next active hyperlink in the selected message list item.
     *
     *@return  true, if the currently selected item in the list has more than
     *      one hyperlink and therefore can change the selection to
     *      the next one, false otherwise
     */
    public final boolean nextLink() {
        if (items.size() > 0) {
        	// This method locks items, not this object, so it does not exclude the synchronized
        	// methods that replace the items vector.
        	synchronized (items) {
	            if (selected == -1) {
	                // wake up traversal
	                scrollOffset = 0;
	                topItem = 0;
	                selected = 0;
	                linkIndex = 0;
	                updateBottomItem();
	                return true;
	            } else {
	                if (isItemVisible(selected)) {
	                    // Links inside the selected item are stepped through before moving on to
	                    // the next item.
	                    if (linkIndex < ((PageData) items.elementAt(selected)).links.size() - 1) {
	                        linkIndex++;
	                        return true;
	                    } else if (selected != items.size() - 1) {
	                        selected++;
	                        linkIndex = 0;
	                        if (!isItemVisible(selected)) {
	                            bottomItem = selected;
	                            updateTopItem();
	                        }
	                        return true;
	                    }
	                } else {
	                    bottomItem = selected;
	                    updateTopItem();
	                    return true;
	                }
	            }
        	}
        }
        return false;
    }

    /**
     *  Selects the previous active hyperlink in the selected message list item.
     *
     *@return  true, if the currently selected item in the list has more than
     *      one hyperlink and therefore can change the selection to
     *      the previous one, false otherwise
     */
    public final boolean previousLink() {
        if (items.size() > 0) {
        	synchronized (items) {
	            if (selected == -1) {
	                return false;
	            } else {
	                if (!isItemVisible(selected)) {
	                    bottomItem = selected;
	                    updateTopItem();
	                    return true;
	                } else {
	                    // visible item
	                    if (linkIndex > 0) {
	                        linkIndex--;
	                        return true;
	                    } else if (selected != 0) {
	                        // currently last visible item in page
	                        selected--;
	                        // Moving back into the previous item selects that item's last link.
	                        linkIndex = ((PageData) items.elementAt(selected)).links.size() - 1;
	                        if (!isItemVisible(selected)) {
	                            topItem = selected;
	                            scrollOffset = 0;
	                            updateBottomItem();
	                        }
	                        return true;
	                    }
	                }
	            }
        	}
        }
        return false;
    }

    /**
     *  Gets the link of the current selection.
     *
     *@return  selected link
     */
    public final synchronized String getCurrentLink() {
        // Requires a valid selection and at least one link in the selected item; otherwise this
        // throws.
        PageData item = (PageData) items.elementAt(selected);
        Hyperlink link = (Hyperlink) item.links.elementAt(linkIndex);
        return link.url;
    }

    /**
     *  Renders this element.
     *
     *@param  g  MIDP Graphics context
     */
    public final synchronized void paint(Graphics g) {
        boolean imageLoaded = false;
        // check if the list is too old
        if (isStale()) {
            // Records the old prefix length so that rows are shifted only when the width of the
            // top item's label changed.
            if (topItem >= 0) {
                String prefix = ((PageData) items.elementAt(topItem)).ageLabel;
                int oldLength = prefix.length();
                relayout();
                String newPrefix = null;
                // if topmost row time prefix length has changed
                boolean refreshLines = false;
                if (items.size() > 0) {
                    newPrefix = ((PageData) items.elementAt(topItem)).ageLabel;
                    if (oldLength != newPrefix.length()) {
                        refreshLines = true;
                    }
                }
                // move all lines starting from x coordinate accordingly
                if (refreshLines) {
                    for (int i = 0; i < items.size(); i++) {
                        Vector lines = ((PageData) items.elementAt(i)).segments;
                        int summedLength = 0;
                        Segment line = null;
                        for (int si = 0; si < lines.size(); si++) {
                            line = (Segment) lines.elementAt(si);
                            if (MainCanvas.font.stringWidth(line.text) > ((PageData) items.elementAt(i)).textWidth - summedLength) {
                                summedLength = 0;
                                line.x = ((PageData) items.elementAt(i)).leftMargin + MainCanvas.font.stringWidth(" ");
                                // Relies on segment 0, the prefix, always fitting, so index si - 1
                                // is never negative here.
                                line.y = ((Segment) lines.elementAt(si - 1)).y + lineHeight;
                            } else {
                                line.x = ((PageData) items.elementAt(i)).leftMargin + summedLength + MainCanvas.font.stringWidth(" ");
                                if (si > 0) {
                                    line.y = ((Segment) lines.elementAt(si - 1)).y;
                                }
                            }
                            summedLength += MainCanvas.font.stringWidth(line.text + " ");
                        }
                        int totalLines = ((Segment) lines.elementAt(lines.size() - 1)).y - ((Segment) lines.elementAt(0)).y;
                        if (totalLines + 8 + lineHeight > 8 + MainCanvas.avatarSize) {
                            ((PageData) items.elementAt(i)).height = totalLines + 8 + lineHeight;
                        } else {
                            if (leftMargin != 6) { // image
                                ((PageData) items.elementAt(i)).height = 8 + MainCanvas.avatarSize;
                            }
                        }
                    }
                }
            }
        }
        AppUtil.drawPanel(g, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.bodyHeight, false, false);

        g.setClip(2, MainCanvas.headerHeight + 2, MainCanvas.screenWidth - 2 * 2, MainCanvas.bodyHeight - 2 * 2);
        int totalLength = 0;
        int startY = MainCanvas.headerHeight + 2 - scrollOffset;
        // markup only to worry about: prefix, link, status, icons
        Segment currentLine = null;
        Vector lines = null;
        if (items.size() > 0) {
            for (int itemIndex = topItem; itemIndex <= bottomItem; itemIndex++) {
                PageData item = (PageData) items.elementAt(itemIndex);
                lines = item.segments;
                // Once one new image has been fetched in this pass, the remaining items skip image
                // work until the next repaint.
                if (!imageLoaded) {
                    String href = item.iconUrl;
                    boolean newImage = false;
                    if (href != null) {
                        String key = MainCanvas.buildUrl(href);
                        Image icon = null;
                        if (!imageCache.containsKey(key)) {
                            icon = MainCanvas.loadCachedImage(key, true);
                            newImage = true;
                        } else {
                            icon = (Image) imageCache.get(key);
                        }
                        if (icon != null) {
                            cacheImage(key, icon, newImage);
                            g.drawImage(icon, 6, startY + 4, Graphics.TOP | Graphics.LEFT);
                        } else if (ServerConnection.loggedIn) {
                            // While logged in, a missing image triggers a new request through
                            // the display's link handler.
                            display.handleLink(href, null);
                        }
                    }
                    if (newImage) {
                        // load at most one new image per repaint
                        imageLoaded = true;
                    }
                }
                for (int li = 0; li < lines.size(); li++) {
                    currentLine = (Segment) lines.elementAt(li);
                    switch (currentLine.type) {
                        case 1:
                            // plain text
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(AppUtil.getItemValue(108));
                            g.drawString(currentLine.text, currentLine.x, startY + currentLine.y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            //link
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
                            g.setColor(AppUtil.getItemValue(109));
                            if (itemIndex == selected) {
                                Hyperlink link = (Hyperlink) item.links.elementAt(linkIndex);
                                if (li >= link.firstItem && li <= link.lastItem) {
                                    // highlight the selected link
                                    g.setColor(AppUtil.getItemValue(111));
                                    g.fillRect(currentLine.x, startY + currentLine.y, MainCanvas.font.stringWidth(currentLine.text), lineHeight);
                                    g.setColor(AppUtil.getItemValue(110));
                                }
                            }
                            g.drawString(currentLine.text, currentLine.x, startY + currentLine.y, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            // item prefix
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(AppUtil.getItemValue(107));
                            g.drawString(currentLine.text, currentLine.x, startY + currentLine.y, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                }
                totalLength += item.height;
                startY += item.height;
                // print the separator line
                g.setStrokeStyle(Graphics.DOTTED);
                g.setColor(AppUtil.getItemValue(125));
                g.drawLine(2, startY - 1, MainCanvas.screenWidth - 4, startY - 1);
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(AppUtil.getItemValue(124));
                g.drawLine(2, startY - 2, 2, startY);
                g.drawLine(MainCanvas.screenWidth - 2 - 1, startY - 2, MainCanvas.screenWidth - 2 - 1, startY);
            }
            // An up arrow is shown whenever any content lies above the view.
            if (topItem != 0 || (topItem == 0 && scrollOffset != 0)) {
                // first item not visible => draw up arrow
                AppUtil.drawUpArrow(g, MainCanvas.screenWidth - 2 - 12, MainCanvas.headerHeight + 2);
            }
            if ((bottomItem < items.size() - 1) || (bottomItem == items.size() - 1 && (totalLength - scrollOffset) > this.height)) {
                // last item not visible => draw down arrow
                AppUtil.drawDownArrow(g, MainCanvas.screenWidth - 2 - 12, MainCanvas.screenHeight - 2 - 12);
            }
        } else {
            g.setColor(AppUtil.getItemValue(48));
            g.drawString(AppUtil.getLocalizedString(216), 4, MainCanvas.headerHeight + 2 - scrollOffset, Graphics.TOP | Graphics.LEFT);
        }
        AppUtil.drawCorners(g, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.bodyHeight);

        // Wakes the run loop, which repaints again after 100 ms so deferred images load one at a
        // time.
        if (imageLoaded) {
            synchronized (this) {
                try {
                    notify();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     *  Manages the drawn image cache.
     *
     *@param  key        cache key
     *@param  image      image to cache
     *@param  newImage  flag denoting whether or not this is a request for a new image
     */
    private void cacheImage(String key, Image image, boolean newImage) {
        if (newImage) {
            // The cache is bounded at 15 images and evicts the oldest key in insertion order.
            if (imageKeys.size() >= 15) {
                // remove the first key that was added
                imageCache.remove(imageKeys.elementAt(0).toString());
                imageKeys.removeElementAt(0);
            }
            imageCache.put(key, image);
            imageKeys.addElement(key);
        } else {
            // A hit moves its key to the end, so eviction removes the least recently drawn image.
            for (int ki = 0; ki < imageKeys.size(); ki++) {
                if (imageKeys.elementAt(ki).toString().equals(key)) {
                    imageKeys.removeElementAt(ki);
                    imageKeys.addElement(key);
                    break;
                }
            }
        }
    }

    /**
     *  Runs as a thread and requests a repaint after a new image was loaded.
     */
    public final void run() {
        while (true) {
            try {
                synchronized (this) {
                    // Waits for the notify sent from paint; the monitor is this object, the same
                    // lock the synchronized methods use.
                    wait();
                }
                Thread.sleep(100);
                display.addRepaintFlags(Integer.MAX_VALUE);
            } catch (Exception e) {
            }
        }
    }
}
