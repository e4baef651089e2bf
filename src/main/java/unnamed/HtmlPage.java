/*
 * Lays out and draws a page whose markup arrives as one trimmed tag or text run per entry in
 * lines. layout walks those entries once, keeping cursor, font and colour state in locals and a
 * font stack. It turns them into positioned FormItem boxes in items, Hyperlink ranges of item
 * indices in links, Area colour bands in highlights, RequestBuilder forms in forms and image urls
 * in images. paint draws the items that overlap the window from scrollY to viewBottom, shifted by
 * scrollOffset, and also runs the status line and the prefetch queue. The scroll methods move that
 * window and choose which Hyperlink has focus, and activate, commitSelect and setInputValue act on
 * the item at the start of the focused link. layout has to run, and set loaded, before paint draws
 * items or the focus methods find anything to act on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Page state lives in the fields at the end of the class: layout writes most of them, paint reads
 * them, and the scroll methods change only the window, the focus and the status text.
 */
public final class HtmlPage {
 	/**
 	 * Builds a text item. FormItem stores a box as left, top, right and bottom. Here x is not
 	 * used. For example, a label 40 wide in a 12-high font placed at
 	 * left 4, top 30 gives left=4, top=30, right=44, bottom=42.
 	 */
 	private static FormItem newTextItem(String label, Graphics g, int left, int top, int x, int type, Integer bgColor)
    {
        FormItem item = new FormItem();
        item.kind = type;
        item.textItem = new TextLabel(g, label);
        if (bgColor != null)
            item.textItem.backgroundColor = bgColor;
        item.left = left;
        item.top = top;
        // The width comes from whatever font is set on g at this moment, so a bold or large run
        // gets a box sized for that style. For example, a 40-pixel label at left 4 ends at 44.
        item.right = left + g.getFont().stringWidth(label);
        // The bottom uses this font's own height, not the line height, so a small run on a line
        // with a large run gets a shorter box.
        item.bottom = top + g.getFont().getHeight();
        return item;
    }

    /**
     * Image item (kind 5) with the same box layout: left left, top top, right left+width,
     * bottom top+height. The url kept in label is the key that paint passes to
     * browser.getCachedImage.
     */
    private static FormItem newImageItem(String url, int left, int top, int align, int width, int height)
    {
        FormItem item = new FormItem();
        // Kind 5 is also one of the two kinds that activate treats as a link to follow.
        item.kind = 5;
        item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        item.label = url;
        return item;
    }

    /**
     * Input field item (kind 4). The box runs from left to left+width across and from top to
     * top+height down. textColor is passed on to the FormField, and paint draws the text in that
     * field's textColor.
     */
    private static FormItem newInputItem(String name, String value, String label, boolean securedPassword, int left, int top, int width, int height, int textColor)
    {
        FormItem item = new FormItem();
        // The FormField keeps the name, value, alt label and password flag. activate passes its
        // label and value to the input box, and setInputValue writes the new text back into value.
        item.inputField = new FormField(name, value, label, securedPassword, textColor);
        item.kind = 4;
        item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        return item;
    }

    /**
     * Select item (kind 6) wrapping the ScrollList built from the select and option tags. paint
     * draws the option at its markIndex, and activate opens the list by setting selectOpen on the
     * browser.
     */
    private static FormItem newSelectItem(ScrollList select, int left, int top, int width, int height)
    {
        FormItem item = new FormItem();
        item.listItem = select;
        item.kind = 6;
        item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        return item;
    }

    /**
     * Button item (kind 2). formIndex holds an index into forms, and activate uses that index to find the
     * RequestBuilder to submit.
     */
    private static FormItem newButtonItem(String name, String value, int left, int top, int width, int height, int formIndex)
    {
        FormItem item = new FormItem();
        // The LabelRow keeps the input's name and value. paint passes it the item's top and bottom
        // and the focus state.
        item.buttonItem = new LabelRow(name, value);
        item.kind = 2;
        // layout passes forms.size(), which is the index the enclosing form will take when its
        // closing form tag appends it.
        item.formIndex = formIndex;
        item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        return item;
    }

    /**
     * Text area item (kind 8). Its left edge is always 2 and its right edge is width+2, so the
     * left argument has no effect on position.
     */
    private static FormItem newTextAreaItem(int left, int top, int width, int height, WrappedText text)
    {
        FormItem item = new FormItem();
        // The WrappedText keeps the text, prompt and size limits. paint hands it the whole box,
        // and activate opens an input box seeded from it.
        item.textBox = text;
        item.kind = 8;
        item.left = 2;
        item.top = top;
        item.right = width + 2;
        item.bottom = top + height;
        return item;
    }

    /**
     * Check box item (kind 3). Its right edge is always left+12, so a box at left 4 ends at 16.
     * paint chooses sprite 0 or 1, or 2 or 3 when focused, from the NamedFlag's enabled state.
     */
    private static FormItem newCheckItem(String inputName, boolean checked, int left, int top, int width, int height)
    {
        FormItem item = new FormItem();
        item.checkBox = new NamedFlag(inputName, checked);
        item.kind = 3;
        item.left = left;
        item.top = top;
        item.right = left + 12;
        item.bottom = top + height;
        return item;
    }

    /**
     * Table start marker (kind 11) with an all-zero box. paint uses it only to switch into table
     * mode, where it keeps scanning past items that lie below the view.
     */
    private static FormItem newTableItem()
    {
        FormItem item = new FormItem();
        item.kind = 11;
        return item;
    }

    /**
     * Table end marker (kind 12) that switches paint back to stopping at the first item below the
     * view.
     */
    private static FormItem newTableEndItem()
    {
        FormItem item = new FormItem();
        item.kind = 12;
        return item;
    }

    /**
     * The same FormItem object goes into both vectors, so when the closing center tag shifts an
     * entry in centerItems, the copy in items moves too.
     */
    private void addItem(boolean centering, FormItem item)
    {
        items.addElement(item);
        if (centering)
            centerItems.addElement(item);
    }

    public HtmlPage(MainCanvas canvas, PageManager browser, String baseUrl, String pageName)
    {
        this.browser = browser;
        this.canvas = canvas;
        this.baseUrl = baseUrl;
        name = pageName;
        // xPos is the left margin in pixels. Text, inputs and rows start here whenever they are
        // outside a table cell and not beside a floated image.
        xPos = 4;
        // scrollOffset is the screen y where content y 0 is drawn, two pixels below the header.
        // Every paint position adds it and subtracts scrollY.
        scrollOffset = MainCanvas.headerHeight + 2;
        bgColor = 0xffffff;
        // expiresAt starts as the creation time in milliseconds.
        expiresAt = System.currentTimeMillis();
        images = new Vector();
        // This is the same string paint shows while loaded is still false.
        statusText = AppUtil.getLocalizedString(177);
        lines = new Vector();
        links = new Vector();
        highlights = new Vector();
        backgrounds = new Vector();
        forms = new Vector();
        items = new Vector();
        centerItems = new Vector();
        fontStack = new Vector();
        // The font stack starts with MainCanvas.font as its base entry. The style closing tags
        // never pop below it.
        fontStack.addElement(MainCanvas.font);
        // pageHost is taken from the base url once here. Form action attributes are resolved
        // against it rather than against the full baseUrl.
        pageHost = AppUtil.getBaseUrl(this.baseUrl);
    }

    /**
     * Rebuilds items from lines in one pass and leaves the window at the top with focus on the
     * first link. items and the focus are reset here. links, highlights, forms, images,
     * backgrounds and imageCount are appended to as tags are met.
     */
    public final synchronized void layout(Graphics g)
    {
        scrollY = 0;
        viewBottom = 0;
        bgColor = 0xffffff;
        items = new Vector();
        focusIndex = -1;
        // cursorX is where the next word starts. lineStartX is the left edge of the text run being
        // collected, and it becomes the left of the next text item.
        int cursorX = this.xPos;
        int lineStartX = this.xPos;
        int textColor = 0;
        // A null spanBgColor means text items get no background of their own. A span with
        // background-color sets it until the closing span tag.
        Integer spanBgColor = null;
        // -1 marks "no colour" for the div text and background colours. highlighting is turned on
        // only when a div gives a background colour.
        int divTextColor = -1;
        int divBgColor = -1;
        int cursorY = 0;
        int lastLineHeight = 0;
        boolean centering = false;
        // These track a left-floated image. lastImageBottom is the content y at which text returns
        // to the margin, and imageEndX is the x just to the right of the image.
        int lastImageHeight = 0;
        int lastImageWidth = 0;
        int lastImageBottom = 0;
        int imageEndX = 0;
        // linkHref is non-null only between an opening and a closing a tag. While it is set, every
        // text item added extends the open hyperlink's lastItem.
        String linkHref = null;
        String menuTitle = "";
        boolean inSelect = false;
        boolean highlighting = false;
        maxImageWidth = 0;
        themed = false;
        // Layout starts in small plain type. The closing style tags restore from fontStack, whose
        // base entry is MainCanvas.font, so after the first closing style tag the text uses that
        // font.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        // After an html tag, hidingBody makes the next line that matches none of the tag cases be
        // skipped, and then it clears itself. The closing head, body and style tags and the body
        // tag clear it without skipping anything.
        boolean hidingBody = false;
        // While collectingText is set, each plain line overwrites collectedText. Only the last
        // line before the closing title or textarea tag is kept.
        boolean collectingText = false;
        String currentLine = "";
        // textKind is the kind given to new text items: 1 for plain text, 7 inside a link, and 10
        // after a span background. paint draws kind 10 with its background flag on.
        textKind = 1;
        String collectedText = null;
        Hyperlink hyperlink = null;
        Area highlightArea = null;
        currentForm = null;
        ScrollList selectTag = null;
        ChoiceItem optionTag = null;
        WrappedText textBox = null;
        boolean inTable = false;
        int tableXPos = 0;
        int tableRowY = 0;
        int tableCellWidth = 0;
        // contentWidth starts at the page width. A td tag narrows it to one cell and a closing tr
        // tag restores it, and every width rule below reads this local.
        int contentWidth = PageManager.contentWidth;
        int tableEndY = 0;
        // Lines are read in order and each matches at most one branch of the chain below. Exact
        // closing tags are tested first, then plain lines, then other closing tags, then opening
        // tags, then text.
        for(int lineIndex = 0; lineIndex < lines.size(); lineIndex++)
        {
            String html = ((String)lines.elementAt(lineIndex)).trim();
            // Blank lines, including lines that were only spaces before trimming, are skipped
            // before any state changes.
            if(html.length() == 0)
                continue;
            if(html.endsWith("</html>") || html.equals("</head>") || html.equals("</body>") || html.equals("</style>"))
                hidingBody = false;
            else
            if(html.equals("<html>"))
                hidingBody = true;
            else
            if(html.equals("<title>"))
                collectingText = true;
            else
            if(html.equals("</title>"))
            {
                // The title is null when no line came between the opening and closing title tags.
                title = collectedText;
                collectedText = null;
                collectingText = false;
            } else
            if(html.equals("</textarea>"))
            {
                // This relies on the textarea tag having set textBox earlier. The collected line
                // becomes the initial text, and the prompt falls back to the field name when no
                // alt was given.
                textBox.text = collectedText;
                collectedText = null;
                collectingText = false;
                if(textBox.prompt == null)
                    textBox.prompt = textBox.name;
                // The box is maxLines rows of itemHeight, so rows 3 with an itemHeight of 16 gives
                // a 48-pixel area. The cursor moves past it by the same amount.
                addItem(centering, newTextAreaItem(2, cursorY, textBox.maxWidth, textBox.maxLines * PageManager.itemHeight, textBox));
                cursorY += textBox.maxLines * PageManager.itemHeight;
                textBox = null;
            } else
            if(html.equals("<b>") || html.equals("<strong>") || html.equals("<em>"))
            {
                // Bold replaces the whole style, so bold inside underline or italic drops those
                // styles but keeps the size. em is treated exactly like strong and b.
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, g.getFont().getSize()));
                fontStack.addElement(g.getFont());
            } else
            if(html.equals("<big>"))
            {
                // big and small keep the current style and change only the size. Each opening tag
                // pushes one font, which its closing tag pops.
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, g.getFont().getStyle(), Font.SIZE_LARGE));
                fontStack.addElement(g.getFont());
            } else
            if(html.equals("<small>"))
            {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, g.getFont().getStyle(), Font.SIZE_SMALL));
                fontStack.addElement(g.getFont());
            } else
            if(html.equals("<u>"))
            {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                fontStack.addElement(g.getFont());
            } else
            if(html.equals("</u>") || html.equals("</i>") || html.equals("</b>") || html.equals("</big>") || html.equals("</small>") || html.equals("</strong>") || html.equals("</em>"))
            {
                // The colour goes back to the div colour inside a highlighted div. Otherwise it
                // goes back to the paragraph colour, which ends a link's colour as well.
                if(highlighting && divTextColor != -1)
                    g.setColor(divTextColor);
                else
                    g.setColor(textColor);
                // Each closing style tag pops one font and restores the one below it. The base font
                // stays, so a closing tag without a matching opener keeps it.
                if(fontStack.size() > 1)
                    fontStack.removeElementAt(fontStack.size() - 1);
                g.setFont((Font)fontStack.elementAt(fontStack.size() - 1));
            } else
            if(html.equals("<i>"))
            {
                // Like u, italic replaces the style rather than adding to it.
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, g.getFont().getSize()));
                fontStack.addElement(g.getFont());
            } else
            if(html.equals("<center>"))
            {
                // centerItems is cleared here, so a centred group holds only the items added since
                // the most recent center tag.
                centering = true;
                centerItems.removeAllElements();
            } else
            if(html.equals("</center>"))
            {
                // shift each row of centred items by half of its free width
                int groupStart = -1;
                int groupWidth = 0;
                int groupTop = -1;
                // centerItems is in the order items were added, so the items of one row are next
                // to each other and a change of top starts a new row.
                int itemCount = centerItems.size();
                for(int ci = 0; ci < itemCount; ci++)
                {
                    FormItem rowItem = (FormItem)centerItems.elementAt(ci);
                    // Items share a row when their tops are equal. Their widths
                    // (right minus left) add up to the row width.
                    if(groupTop == rowItem.top)
                    {
                        groupWidth += rowItem.right - rowItem.left;
                    } else
                    {
                        if(groupStart >= 0)
                        {
                            // The shift applies to (contentWidth - groupWidth) halved. With
                            // contentWidth 200 and a row 120 wide it is 40, so the row spans 40 to
                            // 160 plus its original left. A row wider than the content gets a
                            // negative shift.
                            int padSide = contentWidth - groupWidth >> 1;
                            for(int j = groupStart; j < ci; j++)
                            {
                                FormItem groupItem = (FormItem)centerItems.elementAt(j);
                                groupItem.left += padSide;
                                groupItem.right += padSide;
                            }
                        }
                        groupStart = ci;
                        groupWidth = rowItem.right - rowItem.left;
                        groupTop = rowItem.top;
                    }
                }

                // The last row is never followed by a top change inside the loop, so it is shifted
                // here after the loop ends.
                if(groupStart >= 0)
                {
                    int padSide = contentWidth - groupWidth >> 1;
                    for(int t = groupStart; t < itemCount; t++)
                    {
                        FormItem groupItem = (FormItem)centerItems.elementAt(t);
                        groupItem.left += padSide;
                        groupItem.right += padSide;
                    }
                }
                // Centring ends here, and later items are no longer collected into the group.
                centering = false;
                centerItems.removeAllElements();
            } else
            if(html.equals("</form>"))
            {
                // The form's position in forms matches the formIndex given to its buttons, because
                // both were forms.size() while the form was open.
                forms.addElement(currentForm);
                currentForm = null;
            } else
            if(html.equals("</div>"))
            {
                // A closing div ends the highlight band and the div colours together, and text
                // falls back to the paragraph colour.
                highlighting = false;
                divBgColor = -1;
                divTextColor = -1;
                g.setColor(textColor);
            } else
            if(html.equals("</p>"))
            {
                // A closing p tag always ends the line. The next one starts at the margin, or at
                // the cell's left edge inside a table.
                cursorX = lineStartX = inTable ? tableXPos : this.xPos;
                // The new y is the lower of the next line and the bottom of a floated image. For
                // cursorY 40, lastLineHeight 12 and lastImageBottom 70, the cursor goes to 70.
                cursorY = lastImageBottom > 0 && lastImageBottom > cursorY + lastLineHeight ? lastImageBottom : cursorY + lastLineHeight;
                // contentHeight follows each line break. The scroll methods clamp to it and paint
                // uses it to decide on the down arrow.
                contentHeight = cursorY;
                lastLineHeight = g.getFont().getHeight();
                lastImageHeight = 0;
                lastImageBottom = 0;
                // Themed pages take the paragraph colour from theme item 120, and other pages use
                // black.
                if(themed)
                    textColor = AppUtil.getItemValue(120);
                else
                    textColor = 0;
                g.setColor(textColor);
            } else
            if(html.equals("</a>"))
            {
                // This pops the underlined font that the a tag pushed and restores the font below
                // it.
                fontStack.removeElementAt(fontStack.size() - 1);
                g.setFont((Font)fontStack.elementAt(fontStack.size() - 1));
                g.setColor(textColor);
                // The link is closed over every item added since it opened. It joins links only
                // now, so link order, and so focus order, follows where links close.
                hyperlink.lastItem = items.size() - 1;
                links.addElement(hyperlink);
                hyperlink = null;
                linkHref = null;
                // Text after the link goes back to the plain kind, even inside a span with a
                // background.
                textKind = 1;
            } else
            if(html.equals("</span>"))
            {
                // A closing span restores the paragraph colour and drops the span background.
                g.setColor(textColor);
                spanBgColor = null;
            } else
            if(!html.equals("</menu>"))
                if(hidingBody)
                    hidingBody = false;
                else
                if(collectingText)
                    collectedText = html;
                else
                if(html.equals("<br>"))
                {
                    // If the next line still lies beside a floated image, it starts at the image's
                    // right edge. Otherwise it starts at the margin or the cell edge.
                    cursorX = lineStartX = cursorY + lastLineHeight < lastImageBottom ? imageEndX : inTable ? tableXPos : this.xPos;
                    cursorY += lastLineHeight;
                    lastLineHeight = g.getFont().getHeight();
                    contentHeight = cursorY;
                } else
                if(html.startsWith("</"))
                {
                    if(html.equals("</option>"))
                    {
                        // Options are added in document order. A selected attribute has already
                        // set markIndex to the position this option takes.
                        selectTag.items.addElement(optionTag);
                        optionTag = null;
                    } else
                    if(html.equals("</select>"))
                    {
                        inSelect = false;
                        // The select's hyperlink and form parameter both use items.size(), which
                        // is the index the select item takes in the addItem call just after them.
                        selectTag.restoreCursor();
                        hyperlink = new Hyperlink(items.size(), items.size());
                        links.addElement(hyperlink);
                        if(currentForm != null)
                            currentForm.addParamIndex(items.size());
                        // The select sits at the current line start, one itemHeight tall, and
                        // takes a line to itself.
                        addItem(centering, newSelectItem(selectTag, lineStartX, cursorY, selectTag.width, PageManager.itemHeight));
                        selectTag = null;
                        cursorX = lineStartX = inTable ? tableXPos : this.xPos;
                        cursorY += PageManager.itemHeight;
                        contentHeight = cursorY;
                        lastLineHeight = g.getFont().getHeight();
                        lastImageHeight = 0;
                        lastImageBottom = 0;
                    } else
                    if(html.startsWith("</table"))
                    {
                        // The end marker is added before the line break so that paint leaves table
                        // mode at this point.
                        inTable = false;
                        addItem(centering, newTableEndItem());
                        if(cursorX > 0 || lineStartX > 0)
                        {
                            cursorX = lineStartX = this.xPos;
                            // After the table, the cursor moves below the deepest cell, because
                            // tableEndY holds the lowest y any cell reached.
                            cursorY = lastImageBottom > 0 && lastImageBottom > cursorY + lastLineHeight ? lastImageBottom : cursorY + lastLineHeight;
                            if(cursorY < tableEndY)
                                cursorY = tableEndY;
                            contentHeight = cursorY;
                            lastLineHeight = g.getFont().getHeight();
                            lastImageHeight = 0;
                            lastImageBottom = 0;
                        }
                    } else
                    if(html.startsWith("</tr"))
                    {
                        // A closing tr tag breaks the line like a closing p tag and then lifts the
                        // y to the deepest cell of the row, so the next row starts below all of
                        // them.
                        if(cursorX > 0 || lineStartX > 0)
                        {
                            cursorX = lineStartX = inTable ? tableXPos : this.xPos;
                            cursorY = lastImageBottom > 0 && lastImageBottom > cursorY + lastLineHeight ? lastImageBottom : cursorY + lastLineHeight;
                            if(cursorY < tableEndY)
                                cursorY = tableEndY;
                            contentHeight = cursorY;
                            lastLineHeight = g.getFont().getHeight();
                            lastImageHeight = 0;
                            lastImageBottom = 0;
                        }
                        // The cell width set by the td tag ends with the row.
                        contentWidth = PageManager.contentWidth;
                    } else
                    if(html.startsWith("</td"))
                    {
                        // The next cell starts one cell width to the right. tableEndY grows to the
                        // lowest point this cell's content reached.
                        tableXPos += tableCellWidth;
                        if(cursorY > tableEndY)
                            tableEndY = cursorY;
                    }
                } else
                if(html.startsWith("<"))
                {
                    // Each attribute entry keeps its quotes, and the substring calls below cut off
                    // the name, the equals sign and the quotes. For example, name="q" is 8
                    // characters and substring(6, 7) gives q.
                    Vector vars = AppUtil.parseAttributes(html);
                    if(html.startsWith("<textarea"))
                    {
                        // A new WrappedText is filled from the attributes, and the text area item
                        // itself is added only at the closing textarea tag.
                        textBox = new WrappedText();
                        collectingText = true;
                        for(int vi = 0; vi < vars.size(); vi++)
                        {
                            String var = (String)vars.elementAt(vi);
                            if(var.toLowerCase().startsWith("name="))
                                textBox.name = var.substring(6, var.length() - 1);
                            else
                            if(var.toLowerCase().startsWith("rows="))
                                textBox.maxLines = Integer.parseInt(var.substring(6, var.length() - 1));
                            else
                            if(var.toLowerCase().startsWith("cols="))
                            {
                                int cols = Integer.parseInt(var.substring(6, var.length() - 1));
                                // Only cols 5, 7 and 10 set a width. With contentWidth 200 they
                                // give 100, 150 and 196, and any other value leaves maxWidth as
                                // WrappedText has it.
                                if(cols == 5)
                                    textBox.maxWidth = contentWidth / 2;
                                else
                                if(cols == 7)
                                    textBox.maxWidth = (contentWidth / 4) * 3;
                                else
                                if(cols == 10)
                                    textBox.maxWidth = contentWidth - 4;
                            } else
                            if(var.toLowerCase().startsWith("alt="))
                                textBox.prompt = var.substring(5, var.length() - 1);
                            else
                            if(var.toLowerCase().startsWith("size="))
                                textBox.maxChars = Integer.parseInt(var.substring(6, var.length() - 1));
                        }

                        // The parameter index and the hyperlink both point at items.size(), which
                        // is the slot the text area item fills at the closing textarea tag if
                        // nothing else is added first.
                        if(currentForm != null)
                            currentForm.addParamIndex(items.size());
                        hyperlink = new Hyperlink(items.size(), items.size());
                        links.addElement(hyperlink);
                    } else
                    if(html.startsWith("<div"))
                    {
                        for(int si = 0; si < vars.size(); si++)
                        {
                            String style = (String)vars.elementAt(si);
                            if(style.toLowerCase().startsWith("style=\""))
                            {
                                // Removing the first 7 characters strips the style attribute name
                                // and its opening quote. Each recognised declaration then reads up
                                // to its semicolon and drops it from the string.
                                style = style.substring(7);
                                int end;
                                do
                                {
                                    if((style = style.trim()).startsWith("color:"))
                                    {
                                        if((end = style.indexOf(";")) != -1)
                                        {
                                            // The colour text lies between the colon and the
                                            // semicolon. In color:#f00;x the substring(6, end)
                                            // gives #f00.
                                            divTextColor = AppUtil.parseColor(style.substring(6, end));
                                            style = style.substring(end + 1, style.length());
                                        } else
                                        {
                                            // For the last declaration, one character is cut from
                                            // the end to drop the closing quote, so color:#f00
                                            // followed by the quote gives #f00.
                                            divTextColor = AppUtil.parseColor(style.substring(6, style.length() - 1));
                                        }
                                    } else
                                    if(style.startsWith("background-color:"))
                                    {
                                        if((end = style.indexOf(";")) != -1)
                                        {
                                            divBgColor = AppUtil.parseColor(style.substring(17, end));
                                            style = style.substring(end + 1, style.length());
                                        } else
                                        {
                                            divBgColor = AppUtil.parseColor(style.substring(17, style.length() - 1));
                                        }
                                    } else
                                    if(style.startsWith("display:"))
                                    {
                                        String displayValue;
                                        if((end = style.indexOf(";")) != -1)
                                        {
                                            displayValue = style.substring(8, end);
                                            style = style.substring(end + 1, style.length());
                                        } else
                                        {
                                            displayValue = style.substring(8, style.length() - 1);
                                        }
                                        // the display value is read but not applied
                                        if(!displayValue.equals("block")) { }
                                    } else
                                    {
                                        // An unknown declaration ends the scan, and so does the
                                        // lone closing quote left after a trailing semicolon. Only
                                        // an empty remainder lets the loop test end instead.
                                        end = style.indexOf(";");
                                        if(style.length() > 0)
                                        {
                                            break;
                                        }
                                    }
                                    try
                                    {
                                        // Each pass through the declarations sleeps for 200
                                        // milliseconds on the layout thread.
                                        Thread.sleep(200L);
                                    }
                                    catch(Exception ex) { }
                                } while(end != -1);
                            }
                        }

                        // The div's text colour, if any, takes effect for the following text.
                        // Otherwise the paragraph colour stays.
                        if(divTextColor != -1)
                            g.setColor(divTextColor);
                        else
                            g.setColor(textColor);
                        // A div with a background makes each following text run record an Area
                        // band in that colour until the closing div tag.
                        if(divBgColor != -1)
                            highlighting = true;
                    } else
                    if(html.startsWith("<body"))
                    {
                        hidingBody = false;
                        for(int bi = 0; bi < vars.size(); bi++)
                        {
                            String prop = (String)vars.elementAt(bi);
                            if(prop.toLowerCase().startsWith("bgcolor="))
                                bgColor = AppUtil.parseColor(prop.substring(9, prop.length() - 1));
                            else
                            if(prop.toLowerCase().startsWith("background="))
                            {
                                // Each background attribute queues a SettingsPacket, built with
                                // the resolved url, in backgrounds and counts toward imageCount
                                // the same way a new image url does.
                                SettingsPacket background = new SettingsPacket((short)922);
                                background.putValue(new PropertyValue((short)1, (byte)1));
                                String backgroundUrl = AppUtil.resolveRelativeUrl(baseUrl, prop.substring(12, prop.length() - 1));
                                background.putValue(new PropertyValue((short)2, backgroundUrl));
                                background.putValue(new PropertyValue((short)4, 2));
                                backgrounds.addElement(background);
                                imageCount++;
                            } else
                            if(prop.toLowerCase().equals("stretched"))
                                stretched = true;
                        }

                    } else
                    if(html.startsWith("<prefetch") && baseUrl.equals(browser.current.baseUrl))
                    {
                        for(int pi = 0; pi < vars.size(); pi++)
                        {
                            String var = (String)vars.elementAt(pi);
                            if(var.toLowerCase().startsWith("url="))
                            {
                                String prefetchUrl = AppUtil.resolveRelativeUrl(baseUrl, var.substring(5, var.length() - 1));
                                browser.prefetchUrls.addElement(prefetchUrl);
                            }
                        }

                    } else
                    if(html.startsWith("<p"))
                    {
                        // An opening p tag breaks the line only when the cursor is away from the
                        // line start. A closing p tag followed by an opening p tag therefore
                        // leaves a single break, not two.
                        if(cursorX != (inTable ? tableXPos : this.xPos) || lineStartX != (inTable ? tableXPos : this.xPos))
                        {
                            cursorX = lineStartX = inTable ? tableXPos : this.xPos;
                            cursorY = lastImageBottom > 0 && lastImageBottom > cursorY + lastLineHeight ? lastImageBottom : cursorY + lastLineHeight;
                            contentHeight = cursorY;
                            lastLineHeight = g.getFont().getHeight();
                            lastImageHeight = 0;
                            lastImageBottom = 0;
                        }
                        // Each paragraph resets the text colour to the theme colour or black. A
                        // style attribute whose first declaration is color then overrides it.
                        if(themed)
                            textColor = AppUtil.getItemValue(120);
                        else
                            textColor = 0;
                        for(int pi = 0; pi < vars.size(); pi++)
                        {
                            String var = (String)vars.elementAt(pi);
                            if(var.toLowerCase().startsWith("style=\"color:"))
                                textColor = AppUtil.parseColor(var.substring(13, var.length() - 1));
                        }

                        g.setColor(textColor);
                    } else
                    if(html.startsWith("<span"))
                    {
                        for(int si = 0; si < vars.size(); si++)
                        {
                            String style = (String)vars.elementAt(si);
                            if(style.toLowerCase().startsWith("style=\""))
                            {
                                style = style.substring(7);
                                int end;
                                do
                                {
                                    // end is reset on each pass, so a declaration other than color
                                    // or background-color ends the loop.
                                    style = style.trim();
                                    end = -1;
                                    if(style.startsWith("color:"))
                                    {
                                        int tmpColor;
                                        if((end = style.indexOf(";")) != -1)
                                        {
                                            tmpColor = AppUtil.parseColor(style.substring(6, end));
                                            style = style.substring(end + 1, style.length());
                                        } else
                                        {
                                            tmpColor = AppUtil.parseColor(style.substring(6, style.length() - 1));
                                        }
                                        // The span colour is set straight on g and is not kept in
                                        // a local. A closing span tag or the next paragraph
                                        // restores textColor.
                                        g.setColor(tmpColor);
                                    } else
                                    if(style.startsWith("background-color:"))
                                    {
                                        if((end = style.indexOf(";")) != -1)
                                        {
                                            spanBgColor = new Integer(AppUtil.parseColor(style.substring(17, end)));
                                            style = style.substring(end + 1, style.length());
                                        } else
                                        {
                                            spanBgColor = new Integer(AppUtil.parseColor(style.substring(17, style.length() - 1)));
                                        }
                                        // After a span background, text items become kind 10,
                                        // which paint draws with their background.
                                        textKind = 10;
                                    }
                                } while(end != -1);
                            }
                        }

                    } else
                    if(html.startsWith("<a"))
                    {
                        // Text inside a link gets kind 7 and is coloured with theme item 61, or
                        // with 255, which is pure blue in the 0xRRGGBB form Graphics.setColor
                        // takes.
                        textKind = 7;
                        boolean asPlayer = false;
                        if(themed)
                            g.setColor(AppUtil.getItemValue(61));
                        else
                            g.setColor(255);
                        // The underlined link font is pushed so that the closing a tag can pop
                        // exactly this entry.
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                        fontStack.addElement(g.getFont());
                        for(int ai = 0; ai < vars.size(); ai++)
                        {
                            String var = (String)vars.elementAt(ai);
                            if(var.toLowerCase().startsWith("href="))
                            {
                                linkHref = var.substring(6, var.length() - 1);
                                // Links starting with chatapp: are kept as written. All others are
                                // resolved against the page's baseUrl.
                                if(!linkHref.startsWith("chatapp:"))
                                    linkHref = AppUtil.resolveRelativeUrl(baseUrl, linkHref);
                                // A link ending in .wav, .mid or .mp3 gets a SoundPlayer, and
                                // activate starts it instead of returning the url.
                                if(linkHref.endsWith(".wav") || linkHref.endsWith(".mid") || linkHref.endsWith(".mp3"))
                                    asPlayer = true;
                            }
                        }

                        // The link opens as an empty range at the next item index. Text items
                        // added later extend lastItem, and it joins links at the closing a tag.
                        hyperlink = new Hyperlink(items.size(), items.size());
                        if(asPlayer)
                            hyperlink.player = new SoundPlayer(linkHref);
                        else
                            hyperlink.url = linkHref;
                    } else
                    if(html.startsWith("<img"))
                    {
                        String imageUrl = "";
                        int align = 0;
                        int imageVSpace = 0;
                        int imageHSpace = 0;
                        // Setting lastLineHeight to 0 stops the image from adding a text line
                        // height to the next break. The text height is raised again when the next
                        // run is laid out.
                        lastLineHeight = 0;
                        for(int ii = 0; ii < vars.size(); ii++)
                        {
                            String var = (String)vars.elementAt(ii);
                            // A size that is not a whole number, such as 50%, is left out.
                            try
                            {
                            if(var.toLowerCase().startsWith("src="))
                                imageUrl = AppUtil.resolveRelativeUrl(baseUrl, var.substring(5, var.length() - 1));
                            else
                            if(!centering && var.toLowerCase().startsWith("style=\"float:"))
                            {
                                if(var.toLowerCase().indexOf("right") != -1)
                                    align = 2;
                            } else
                            if(var.toLowerCase().startsWith("hspace="))
                                imageHSpace = Integer.parseInt(var.substring(8, var.length() - 1));
                            else
                            if(var.toLowerCase().startsWith("vspace="))
                                imageVSpace = Integer.parseInt(var.substring(8, var.length() - 1));
                            else
                            if(var.toLowerCase().startsWith("width="))
                                lastImageWidth = Integer.parseInt(var.substring(7, var.length() - 1));
                            else
                            if(var.toLowerCase().startsWith("height="))
                                lastImageHeight = Integer.parseInt(var.substring(8, var.length() - 1));
                            }
                            catch(NumberFormatException ex) { }
                        }

                        // maxImageWidth counts horizontal space on both sides. For example, width
                        // 300 with hspace 5 records 310, and paint shows a right arrow when this
                        // exceeds the content width.
                        if(lastImageWidth > maxImageWidth)
                            maxImageWidth = lastImageWidth + imageHSpace * 2;
                        // Each distinct url is stored once. imageCount rises with each new url and
                        // each body background, and paint shows the loading status while it stays
                        // above zero.
                        if(!images.contains(imageUrl))
                        {
                            images.addElement(imageUrl);
                            imageCount++;
                        }
                        // Outside a table, an image that would pass the right edge is placed at
                        // the cursor and the cursor drops below it, with no text flowing beside
                        // it.
                        if(!inTable && cursorX + lastImageWidth > contentWidth)
                        {
                            addItem(centering, newImageItem(imageUrl, cursorX + imageHSpace, cursorY + imageVSpace, 0, lastImageWidth, lastImageHeight));
                            cursorY += lastImageHeight + imageVSpace * 2;
                        } else
                        if(centering)
                        {
                            // A centred image also stacks vertically, and the closing center tag
                            // shifts it along with the rest of its row.
                            addItem(centering, newImageItem(imageUrl, cursorX + imageHSpace, cursorY + imageVSpace, centering ? 1 : align, lastImageWidth, lastImageHeight));
                            cursorY += lastImageHeight + imageVSpace * 2;
                        } else
                        {
                            // text continues to the right of the image until its bottom
                            addItem(centering, newImageItem(imageUrl, cursorX + imageHSpace, cursorY + imageVSpace, centering ? 1 : align, lastImageWidth, lastImageHeight));
                            // For example, cursorY 20, height 40 and vspace 2 give lastImageBottom
                            // 64. cursorX 4, width 50 and hspace 3 put imageEndX and the next text
                            // at 60.
                            lastImageBottom = cursorY + lastImageHeight + imageVSpace * 2;
                            lineStartX = imageEndX = cursorX + lastImageWidth + imageHSpace * 2;
                            cursorX = imageEndX;
                        }
                    } else
                    if(html.startsWith("<form"))
                    {
                        // The method is lowercased and defaults to get. The action is resolved
                        // against pageHost, and the RequestBuilder collects parameters until the
                        // closing form tag.
                        String formMethod = "get";
                        String formHost = "";
                        for(int fi = 0; fi < vars.size(); fi++)
                        {
                            String var = (String)vars.elementAt(fi);
                            if(var.toLowerCase().startsWith("method="))
                                formMethod = var.substring(8, var.length() - 1).toLowerCase();
                            else
                            if(var.toLowerCase().startsWith("action="))
                            {
                                String action = var.substring(8, var.length() - 1);
                                formHost = AppUtil.resolveUrl(action, pageHost);
                            }
                        }

                        currentForm = new RequestBuilder(formMethod, formHost);
                    } else
                    if(html.startsWith("<input"))
                    {
                        // An input without a type is treated as text, and one without a size uses
                        // 5, which gives the half-width field.
                        String inputType = "";
                        String inputName = "";
                        String inputValue = "";
                        String altText = "";
                        int inputSize = 5;
                        boolean checked = false;
                        for(int ii = 0; ii < vars.size(); ii++)
                        {
                            String var = (String)vars.elementAt(ii);
                            if(var.toLowerCase().startsWith("type="))
                                inputType = var.substring(6, var.length() - 1);
                            else
                            if(var.toLowerCase().startsWith("name="))
                                inputName = var.substring(6, var.length() - 1);
                            else
                            if(var.toLowerCase().startsWith("value="))
                                inputValue = var.substring(7, var.length() - 1);
                            else
                            if(var.toLowerCase().equals("checked"))
                                checked = true;
                            else
                            if(var.toLowerCase().startsWith("alt="))
                                altText = var.substring(5, var.length() - 1);
                            else
                            if(var.toLowerCase().startsWith("size="))
                                inputSize = Integer.parseInt(var.substring(6, var.length() - 1));
                        }

                        if(inputType.length() == 0)
                            inputType = "text";
                        if(inputType.equals("hidden") && currentForm != null)
                        {
                            // A hidden input inside a form becomes a fixed name and value
                            // parameter with no item. Outside a form it matches no branch and adds
                            // nothing.
                            currentForm.addParam(new QueryParam(inputName, inputValue));
                        } else
                        if(inputType.equals("text") || inputType.equals("password"))
                        {
                            boolean securedPassword = false;
                            if(inputType.equals("password"))
                                securedPassword = true;
                            int fieldWidth;
                            // size 5 gives half the content width and 7 gives three quarters. Any
                            // other size gives the full width less 4, so with contentWidth 200
                            // these are 100, 150 and 196.
                            if(inputSize == 5)
                                fieldWidth = contentWidth / 2;
                            else
                            if(inputSize == 7)
                                fieldWidth = (contentWidth / 4) * 3;
                            else
                                fieldWidth = contentWidth - 4;
                            // The hyperlink and form parameter point at items.size(), the index
                            // the field gets in the addItem call that follows.
                            hyperlink = new Hyperlink(items.size(), items.size());
                            links.addElement(hyperlink);
                            if(currentForm != null)
                                currentForm.addParamIndex(items.size());
                            // The field's text colour is whatever colour g holds now, so a field
                            // inside a coloured paragraph or div keeps that colour.
                            addItem(centering, newInputItem(inputName, inputValue, altText, securedPassword, lineStartX, cursorY, fieldWidth, PageManager.itemHeight, g.getColor()));
                            // A text field takes a whole line, and the cursor moves one itemHeight
                            // down to the next line start.
                            cursorX = lineStartX = inTable ? tableXPos : this.xPos;
                            cursorY += PageManager.itemHeight;
                            contentHeight = cursorY;
                            lastLineHeight = g.getFont().getHeight();
                        } else
                        if(inputType.equals("submit") || inputType.equals("reset"))
                        {
                            hyperlink = new Hyperlink(items.size(), items.size());
                            links.addElement(hyperlink);
                            if(currentForm != null)
                                currentForm.addParamIndex(items.size());
                            // The button is as wide as its value in the current font. Its
                            // formIndex is forms.size(), which names the form that is open now.
                            addItem(centering, newButtonItem(inputName, inputValue, lineStartX, cursorY, g.getFont().stringWidth(inputValue), PageManager.itemHeight, forms.size()));
                            cursorX = lineStartX = inTable ? tableXPos : this.xPos;
                            cursorY += PageManager.itemHeight;
                            contentHeight = cursorY;
                            lastLineHeight = g.getFont().getHeight();
                        } else
                        if(inputType.equals("checkbox"))
                        {
                            hyperlink = new Hyperlink(items.size(), items.size());
                            links.addElement(hyperlink);
                            if(currentForm != null)
                                currentForm.addParamIndex(items.size());
                            addItem(centering, newCheckItem(inputName, checked, lineStartX, cursorY, 12, PageManager.itemHeight));
                            // Text after a check box starts 14 pixels past the margin, 2 of gap
                            // plus the 12-pixel box, so with xPos 4 it starts at 18. imageEndX is
                            // set to the same x, and the line is at least 12 high.
                            int nextX = (inTable ? tableXPos : this.xPos) + 2 + 12;
                            imageEndX = nextX;
                            lineStartX = nextX;
                            cursorX = nextX;
                            lastLineHeight = g.getFont().getHeight() > 12 ? g.getFont().getHeight() : 12;
                        }
                    } else
                    if(html.startsWith("<select"))
                    {
                        inSelect = true;
                        String selectName = "";
                        for(int si = 0; si < vars.size(); si++)
                        {
                            String var = (String)vars.elementAt(si);
                            if(var.toLowerCase().startsWith("name="))
                                selectName = var.substring(6, var.length() - 1);
                            else
                            if(var.toLowerCase().startsWith("size="))
                                Integer.parseInt(var.substring(6, var.length() - 1));
                        }

                        // The list opens at the current line start and y and is half the page
                        // width less 4, so a 200-pixel page gives 96. The current colour of g is
                        // passed to it.
                        selectTag = new ScrollList(selectName, lineStartX, cursorY, 0, PageManager.contentWidth / 2 - 4, null, g.getColor());
                        // The option vector is created here, so option tags need an enclosing
                        // select tag before them.
                        selectTag.items = new Vector();
                    } else
                    if(html.startsWith("<option"))
                    {
                        String optionValue = "";
                        for(int oi = 0; oi < vars.size(); oi++)
                        {
                            String var = (String)vars.elementAt(oi);
                            if(var.toLowerCase().startsWith("value="))
                                optionValue = var.substring(7, var.length() - 1);
                            else
                            if(var.toLowerCase().equals("selected"))
                                selectTag.markIndex = selectTag.items.size();
                        }

                        // Each option is created with its value. Its label is set from the text
                        // line that follows, through the inSelect branch at the end of the chain.
                        optionTag = new ChoiceItem(null, optionValue, false);
                    } else
                    if(html.startsWith("<menu "))
                    {
                        for(int mi = 0; mi < vars.size(); mi++)
                        {
                            String var = (String)vars.elementAt(mi);
                            if(var.toLowerCase().startsWith("title="))
                                menuTitle = var.substring(7, var.length() - 1);
                        }

                        // A menu tag with a space after its name creates a ListMenu3 with its
                        // title. The check needs that space, so the menuitem tag does not reach
                        // this branch.
                        menu = new ListMenu3(38, menuTitle);
                    } else
                    if(html.startsWith("<menuitem"))
                    {
                        String itemLabel = null;
                        String value = null;
                        for(int mi = 0; mi < vars.size(); mi++)
                        {
                            String var = (String)vars.elementAt(mi);
                            if(var.toLowerCase().startsWith("label="))
                                itemLabel = var.substring(7, var.length() - 1);
                            else
                            if(var.toLowerCase().startsWith("href="))
                                value = var.substring(6, var.length() - 1);
                        }

                        // Menu items are added only after a menu exists. An item met before any
                        // menu tag is dropped.
                        if(menu != null)
                            menu.addItem(itemLabel, value);
                    } else
                    if(html.startsWith("<style"))
                    {
                        for(int si = 0; si < vars.size(); si++)
                        {
                            String var = (String)vars.elementAt(si);
                            // This branch is reached only by tags starting with <style, so the
                            // plain style tag never gets here, since it is matched as an exact
                            // line earlier in the chain. A midletTheme attribute turns on theming,
                            // which switches the text colour to theme item 120 and makes paint
                            // draw the themed panel.
                            if(var.startsWith("midletTheme"))
                            {
                                themed = true;
                                textColor = AppUtil.getItemValue(120);
                                g.setColor(textColor);
                            }
                        }

                    } else
                    if(html.startsWith("<table"))
                    {
                        // A table starts on a fresh line, and tableEndY starts at that line's y so
                        // that rows begin there.
                        if(cursorX != this.xPos || lineStartX != this.xPos)
                        {
                            cursorX = lineStartX = inTable ? tableXPos : this.xPos;
                            cursorY = lastImageBottom > 0 && lastImageBottom > cursorY + lastLineHeight ? lastImageBottom : cursorY + lastLineHeight;
                            contentHeight = cursorY;
                            lastLineHeight = g.getFont().getHeight();
                            lastImageHeight = 0;
                            lastImageBottom = 0;
                        }
                        tableEndY = cursorY;
                        inTable = true;
                        addItem(centering, newTableItem());
                    } else
                    if(html.startsWith("<tr"))
                    {
                        // Each row starts at the margin, below the deepest cell of the previous
                        // row. The cell width defaults to the full page width and cols splits
                        // contentWidth evenly, so contentWidth 200 with cols 3 gives 66.
                        tableXPos = this.xPos;
                        tableRowY = tableEndY > cursorY ? tableEndY : cursorY;
                        tableCellWidth = PageManager.contentWidth;
                        for(int ti = 0; ti < vars.size(); ti++)
                        {
                            String var = (String)vars.elementAt(ti);
                            if(var.toLowerCase().startsWith("cols="))
                            {
                                int cols = Integer.parseInt(var.substring(6, var.length() - 1));
                                // A cols value of 0 or less is treated as 1, which avoids dividing
                                // by zero.
                                if(cols <= 0)
                                    cols = 1;
                                tableCellWidth = contentWidth / cols;
                            }
                        }

                    } else
                    if(html.startsWith("<td"))
                    {
                        // Every cell in a row starts at the row's top. The cell's width takes over
                        // contentWidth, and the cursor and line start move to its left edge.
                        cursorY = tableRowY;
                        contentWidth = tableCellWidth;
                        lineStartX = tableXPos;
                        cursorX = tableXPos;
                    }
                } else
                if(!inSelect)
                {
                    // Entity decoding runs only on text that contains an ampersand.
                    if(html.indexOf('&') >= 0)
                    {
                        int entityStart;
                        // Decodes decimal &#N; entities; &#65; becomes A. A value that does not
                        // parse becomes *, and an entity without a closing ; stops decoding.
                        while((entityStart = html.indexOf("&#")) != -1)
                        {
                            int entityEnd = entityStart;
                            int htmlLength = html.length();
                            for(int ti = entityStart; ti < htmlLength; ti++)
                            {
                                if(html.charAt(ti) == ';')
                                {
                                    entityEnd = ti;
                                    break;
                                }
                            }

                            if(entityEnd == entityStart)
                                break;
                            char entityChar = '*';
                            try
                            {
                                entityChar = (char)Integer.parseInt(html.substring(entityStart + 2, entityEnd));
                            }
                            catch(Exception ex) { }
                            html = html.substring(0, entityStart) + entityChar + html.substring(entityEnd + 1);
                        }

                        // Named entities are replaced after numeric ones. Because &amp; goes
                        // before &lt;, the text &amp;lt; ends up as <.
                        html = AppUtil.replaceAll(html, "&copy;", "(c)");
                        html = AppUtil.replaceAll(html, "&amp;", "&");
                        html = AppUtil.replaceAll(html, "&lt;", "<");
                        html = AppUtil.replaceAll(html, "&gt;", ">");
                        html = AppUtil.replaceAll(html, "&nbsp;", " ");
                    }
                    // The run is split on single spaces, so two spaces in a row give an empty
                    // word. A space in the first position gives a lone space word.
                    Vector wordList = new Vector();
                    int wordIndex = 0;
                    int index;
                    while((index = html.indexOf(" ", wordIndex)) != -1)
                    {
                        if(index > 0)
                            wordList.addElement(html.substring(wordIndex, index));
                        else
                            wordList.addElement(" ");
                        wordIndex = index + 1;
                    }
                    wordList.addElement(html.substring(wordIndex, html.length()));
                    // The line height is raised to the current font's height, so a line mixing
                    // fonts advances by its tallest run.
                    lastLineHeight = lastLineHeight > g.getFont().getHeight() ? lastLineHeight : g.getFont().getHeight();
                    if(highlighting)
                        highlightArea = new Area(divBgColor, cursorX == (inTable ? tableXPos : this.xPos) ? 0 : cursorX, cursorY);
                    for(int wi = 0; wi < wordList.size(); wi++)
                    {
                        int strWidth = g.getFont().stringWidth(wordList.elementAt(wi).toString());
                        // The room left is contentWidth minus the cursor's offset into the cell.
                        // For a cell at x 70 that is 66 wide, with cursorX 100, a word fits if it
                        // is at most 36 pixels including the space.
                        if(currentLine.length() > 0 && g.getFont().stringWidth(" ") + strWidth <= contentWidth - cursorX + (inTable ? tableXPos : 0))
                        {
                            currentLine = currentLine.concat(" " + wordList.elementAt(wi));
                            cursorX += g.getFont().stringWidth(" ") + strWidth;
                        } else
                        if(currentLine.length() == 0 && g.getFont().stringWidth(wordList.elementAt(wi).toString()) <= contentWidth - cursorX + (inTable ? tableXPos : 0))
                        {
                            currentLine = wordList.elementAt(wi).toString();
                            cursorX += strWidth;
                        } else
                        if(g.getFont().stringWidth(wordList.elementAt(wi).toString()) <= contentWidth - imageEndX)
                        {
                            // the word fits on a fresh line
                            if(wi != 0)
                            {
                                // The text so far is emitted as one item at lineStartX before the
                                // word moves down. While a link is open, the item extends the
                                // link, and in a highlighted div the band closes at the bottom of
                                // this line.
                                addItem(centering, newTextItem(currentLine, g, lineStartX, cursorY, 0, textKind, spanBgColor));
                                if(highlighting)
                                {
                                    highlightArea.right = MainCanvas.screenWidth;
                                    highlightArea.bottom = cursorY + g.getFont().getHeight();
                                    highlights.addElement(highlightArea);
                                }
                                if(linkHref != null)
                                    hyperlink.lastItem = items.size() - 1;
                            }
                            currentLine = wordList.elementAt(wi).toString();
                            // The next line is lastLineHeight lower, and its height resets to the
                            // current font's.
                            cursorY += lastLineHeight;
                            lastLineHeight = g.getFont().getHeight();
                            // A line that still lies beside a floated image starts at the image's
                            // right edge. Once past the image, it starts at the margin, and the
                            // float state is cleared.
                            if(cursorY < lastImageBottom)
                            {
                                lineStartX = imageEndX;
                                // cursorX is set just past the word that now begins the new line.
                                cursorX = strWidth + imageEndX;
                                if(highlighting)
                                    highlightArea = new Area(divBgColor, imageEndX, cursorY);
                            } else
                            {
                                lineStartX = inTable ? tableXPos : this.xPos;
                                cursorX = strWidth + (inTable ? tableXPos : this.xPos);
                                imageEndX = 0;
                                lastImageHeight = 0;
                                if(highlighting)
                                    highlightArea = new Area(divBgColor, 0, cursorY);
                            }
                        } else
                        {
                            // the word is wider than a line and is broken up
                            String word = wordList.elementAt(wi).toString();
                            do
                            {
                                int expectedLen;
                                // fitCharCount gives how many leading characters fit in the width
                                // left. When a line is pending, the width of that line and a space
                                // is taken off first.
                                if(currentLine.length() > 0)
                                    expectedLen = AppUtil.fitCharCount(word, contentWidth - imageEndX - g.getFont().stringWidth(currentLine + " "), g);
                                else
                                    expectedLen = AppUtil.fitCharCount(word, contentWidth - imageEndX, g);
                                if(currentLine.length() > 0)
                                {
                                    String lineText = currentLine + " " + word.substring(0, expectedLen);
                                    addItem(centering, newTextItem(lineText, g, lineStartX, cursorY, 0, textKind, spanBgColor));
                                } else
                                {
                                    String lineText = word.substring(0, expectedLen);
                                    addItem(centering, newTextItem(lineText, g, lineStartX, cursorY, 0, textKind, spanBgColor));
                                }
                                // Each piece fills and closes a line. The remainder of the word
                                // carries on until it fits within contentWidth minus imageEndX.
                                currentLine = "";
                                word = word.substring(expectedLen, word.length());
                                if(highlighting)
                                {
                                    highlightArea.right = MainCanvas.screenWidth;
                                    highlightArea.bottom = cursorY + lastLineHeight;
                                    highlights.addElement(highlightArea);
                                }
                                cursorY += lastLineHeight;
                                lastLineHeight = g.getFont().getHeight();
                                if(cursorY < lastImageBottom)
                                {
                                    lineStartX = imageEndX;
                                    cursorX = strWidth + imageEndX;
                                    if(highlighting)
                                        highlightArea = new Area(divBgColor, imageEndX, cursorY);
                                } else
                                {
                                    lineStartX = inTable ? tableXPos : this.xPos;
                                    cursorX = strWidth + (inTable ? tableXPos : this.xPos);
                                    imageEndX = 0;
                                    lastImageHeight = 0;
                                    if(highlighting)
                                        highlightArea = new Area(divBgColor, 0, cursorY);
                                }
                            } while(g.getFont().stringWidth(word) > contentWidth - imageEndX);
                            currentLine = word;
                            // The cursor ends after the piece left on the line, not the whole word.
                            cursorX = lineStartX + g.getFont().stringWidth(word);
                        }
                        // At the end of the run, any pending text becomes an item. The cursor then
                        // moves one space width on, and lineStartX follows it, so the next run,
                        // such as the text after a tag, continues on the same line.
                        if(currentLine != null && currentLine.length() > 0 && wi == wordList.size() - 1)
                        {
                            addItem(centering, newTextItem(currentLine, g, lineStartX, cursorY, 0, textKind, spanBgColor));
                            lineStartX = cursorX += g.getFont().stringWidth(" ");
                            currentLine = "";
                            if(linkHref != null)
                                hyperlink.lastItem = items.size() - 1;
                            if(highlighting)
                            {
                                highlightArea.right = MainCanvas.screenWidth;
                                highlightArea.bottom = cursorY + lastLineHeight;
                                highlights.addElement(highlightArea);
                            }
                        }
                    }

                } else
                {
                    // Inside a select, a text line becomes the label of the option being built.
                    optionTag.label = html;
                }
        }

        // The window starts as the first screen, from 0 to PageManager.contentHeight, with focus
        // on the first link if there is one.
        viewBottom = PageManager.contentHeight;
        if(links.size() > 0)
            focusIndex = 0;
        // loaded lets paint draw the items and makes the status logic move on from the loading
        // message.
        loaded = true;
    }

    /**
     * Moves the window back to the top and refocuses the first link without laying the page out
     * again.
     */
    public final void reset()
    {
        scrollY = 0;
        viewBottom = PageManager.contentHeight;
        if(links.size() > 0)
            focusIndex = 0;
    }

    /**
     * Returns true when an item of the focused link has a top at or above viewBottom, since
     * focusVisible is set before the check for items above scrollY.
     */
    public final synchronized boolean paint(Graphics g)
    {
        int linkStart = -1;
        int linkEnd = -1;
        boolean focusVisible = false;
        if(loaded)
        {
            // The panel covers the screen below the header. Themed pages use the themed panel, and
            // the others use bgColor with the stretched flag.
            if(themed)
                AppUtil.drawPanel(g, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight, false, false);
            else
                AppUtil.drawImagePanel(g, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight, null, bgColor, stretched);
            if(lines != null && lines.size() > 0)
            {
                if(focusIndex != -1)
                {
                    // The focused link covers the item indices from firstItem to lastItem
                    // inclusive, and those items are drawn highlighted.
                    linkStart = ((Hyperlink)links.elementAt(focusIndex)).firstItem;
                    linkEnd = ((Hyperlink)links.elementAt(focusIndex)).lastItem;
                }
                if(highlights.size() > 0)
                {
                    Area highlight;
                    // Bands are drawn first, under the items. The loop stops at the first band
                    // starting below viewBottom, which works because bands are recorded top-down.
                    for(int hi = 0; hi <= highlights.size() - 1 && (highlight = (Area)highlights.elementAt(hi)).y <= viewBottom; hi++)
                    {
                        if(highlight.bottom >= scrollY)
                        {
                            // Screen y is scrollOffset plus content y minus scrollY. With
                            // scrollOffset 22 and scrollY 100, content y 130 is drawn at 52.
                            int yPos = scrollOffset - scrollY;
                            if(highlight.color != -1)
                            {
                                g.setColor(highlight.color);
                                g.fillRect(highlight.x, highlight.y + yPos, highlight.right - highlight.x, highlight.bottom - highlight.y);
                            }
                        }
                    }

                }
                boolean inTable = false;
                for(int itemIndex = 0; itemIndex <= items.size() - 1; itemIndex++)
                {
                    FormItem currentItem = (FormItem)items.elementAt(itemIndex);
                    switch(currentItem.kind)
                    {
                    case 11:
                        inTable = true;
                        break;

                    case 12:
                        inTable = false;
                        break;

                    default:
                        break;
                    }
                    // inside a table later items may lie higher, so keep scanning
                    if(inTable)
                    {
                        // Outside a table, items come in increasing y, so the first one below the
                        // view ends the loop. Inside a table, later cells can sit higher, so only
                        // this item is skipped.
                        if(currentItem.top > viewBottom)
                            continue;
                    } else
                    if(currentItem.top > viewBottom)
                        break;
                    boolean highlighted = focusIndex != -1 && itemIndex >= linkStart && itemIndex <= linkEnd;
                    if(highlighted)
                        focusVisible = true;
                    // An item wholly above the window is skipped after it has still counted toward
                    // focusVisible.
                    if(currentItem.bottom < scrollY)
                        continue;
                    if(currentItem.kind == 1 || currentItem.kind == 7)
                        currentItem.textItem.paint(g, currentItem.left, scrollOffset + currentItem.top - scrollY, highlighted, themed, false);
                    else
                    if(currentItem.kind == 10)
                        currentItem.textItem.paint(g, currentItem.left, scrollOffset + currentItem.top - scrollY, highlighted, themed, true);
                    else
                    if(currentItem.kind == 5)
                    {
                        // The image is looked up in the browser's cache by url. Until it arrives,
                        // a sprite is drawn at the middle of its box, 37 once the page is ready
                        // and 33 before that.
                        TimedImage image = browser.getCachedImage(currentItem.label);
                        if(image != null && image.picture != null)
                            g.drawImage(image.picture, currentItem.left, scrollOffset + currentItem.top - scrollY, Graphics.TOP | Graphics.LEFT);
                        else
                            AppUtil.drawSprite(g, ready ? 37 : 33, currentItem.left + (currentItem.right - currentItem.left) / 2, (scrollOffset + currentItem.top + (currentItem.bottom - currentItem.top) / 2) - scrollY, Graphics.TOP | Graphics.LEFT);
                        if(highlighted)
                        {
                            if(themed)
                                g.setColor(AppUtil.getItemValue(121));
                            else
                                g.setColor(0);
                            g.drawRect(currentItem.left, scrollOffset + currentItem.top - scrollY, currentItem.right - currentItem.left, currentItem.bottom - currentItem.top);
                            // A focused image also replaces the status text with localized string
                            // 132.
                            statusText = AppUtil.getLocalizedString(132);
                        }
                    } else
                    if(currentItem.kind == 4)
                    {
                        FormField field = currentItem.inputField;
                        int left = currentItem.left;
                        int top = scrollOffset + currentItem.top - scrollY;
                        int right = currentItem.right;
                        int bottom = scrollOffset + currentItem.bottom - scrollY;
                        AppUtil.drawBevel(g, left, right, top, bottom, AppUtil.getItemValue(52), AppUtil.getItemValue(53));
                        if(highlighted)
                            AppUtil.drawFrame(g, left, right, top, bottom);
                        g.setColor(field.textColor);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        String shown = "";
                        // A password field shows one asterisk for each character of its value.
                        if(field.password)
                        {
                            for(int ci = 0; ci < field.value.length(); ci++)
                                shown = shown + "*";
                        } else
                        {
                            shown = field.value;
                        }
                        // The value is shortened with an ellipsis to the box width less 10,
                        // starting 2 pixels in and 1 pixel down.
                        g.drawString(AppUtil.ellipsize(shown, right - left - 10, g), left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
                    } else
                    if(currentItem.kind == 2)
                        currentItem.buttonItem.draw(g, currentItem.left, scrollOffset + currentItem.top - scrollY, scrollOffset + currentItem.bottom - scrollY, highlighted);
                    else
                    if(currentItem.kind == 6)
                    {
                        ScrollList select = currentItem.listItem;
                        int left = currentItem.left;
                        int top = scrollOffset + currentItem.top - scrollY;
                        int right = currentItem.right;
                        int bottom = scrollOffset + currentItem.bottom - scrollY;
                        // The list keeps the field's current screen y, so the open list is drawn
                        // from where the field appears.
                        select.anchorY = top;
                        AppUtil.drawBevel(g, left, right, top, bottom, AppUtil.getItemValue(52), AppUtil.getItemValue(53));
                        if(highlighted)
                            AppUtil.drawFrame(g, left, right, top, bottom);
                        AppUtil.drawSprite(g, 6, right - 2 - 12, top + PageManager.itemHeight / 2 - 6 + 1, Graphics.TOP | Graphics.LEFT);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(select.itemHeight);
                        // The closed select shows the label of the option at markIndex, ellipsized
                        // to leave room for the 12-pixel sprite drawn at the right edge.
                        g.drawString(AppUtil.ellipsize(((ChoiceItem)select.items.elementAt(select.markIndex)).label, right - left - 4 - 12, g), left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
                    } else
                    if(currentItem.kind == 8)
                        currentItem.textBox.paint(g, currentItem.left, scrollOffset + currentItem.top - scrollY, currentItem.right, scrollOffset + currentItem.bottom - scrollY, highlighted);
                    else
                    if(currentItem.kind == 3)
                    {
                        NamedFlag checkBox = currentItem.checkBox;
                        int top = scrollOffset + currentItem.top - scrollY;
                        if(highlighted)
                            AppUtil.drawSprite(g, checkBox.enabled ? 3 : 2, currentItem.left, top + 1, Graphics.TOP | Graphics.LEFT);
                        else
                            AppUtil.drawSprite(g, checkBox.enabled ? 1 : 0, currentItem.left, top + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // selectOpen means the focused select's list is open, so it is drawn over the page.
                if(browser.selectOpen)
                {
                    // With the list open, the focused link's first item is the select. Its list is
                    // painted after every item so it lies on top of them.
                    FormItem item = (FormItem)items.elementAt(((Hyperlink)links.elementAt(focusIndex)).firstItem);
                    item.listItem.paint(g);
                }
                // An up arrow shows when the window is below the top. A down arrow shows when
                // viewBottom is above contentHeight.
                if(scrollY > 0)
                    AppUtil.drawUpArrow(g, MainCanvas.screenWidth - 12 - 1, MainCanvas.headerHeight + 2);
                if(viewBottom < contentHeight)
                    AppUtil.drawDownArrow(g, MainCanvas.screenWidth - 12 - 1, MainCanvas.screenHeight - 12 - 2);
                // A right arrow shows when the widest image, with its spacing, is wider than the
                // content area.
                if(maxImageWidth > PageManager.contentWidth && maxImageWidth - PageManager.contentWidth > 0)
                    AppUtil.drawRightArrow(g, true, MainCanvas.screenWidth - 2, (MainCanvas.screenHeight - PageManager.lineHeight) + 6);
            }
            // When dirty is set, each paint of a loaded page also ticks the canvas.
            if(dirty)
                canvas.tick();
        } else
        {
            AppUtil.drawImagePanel(g, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight, null, bgColor, stretched);
        }
        // Until finished is set, the status is string 177 while unloaded and string 180 while
        // imageCount and images are both non-zero. Once neither holds, the status is cleared and
        // the page is marked ready and finished.
        if(!loaded || !finished)
            if(!loaded)
                statusText = AppUtil.getLocalizedString(177);
            else
            if(imageCount > 0 && images.size() > 0)
                statusText = AppUtil.getLocalizedString(180);
            else
            {
                statusText = null;
                ready = true;
                finished = true;
            }
        // Once the page is ready and finished, each paint that finds the browser idle for
        // prefetching starts loading the first queued url and removes it from the queue.
        if(ready && finished && browser.prefetchUrls.size() > 0 && browser.prefetchIdle)
        {
            browser.load((String)browser.prefetchUrls.firstElement(), null, true, true);
            browser.prefetchUrls.removeElementAt(0);
        }
        // The status bar is drawn along the bottom of the screen only while the page is
        // unfinished.
        if(!finished)
        {
            String msg = statusText;
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setClip(2, MainCanvas.screenHeight - PageManager.lineHeight - 2, MainCanvas.screenWidth - 4, PageManager.lineHeight);
            AppUtil.tileImage(g, 2, MainCanvas.screenHeight - PageManager.lineHeight - 2, MainCanvas.screenWidth - 4, PageManager.lineHeight);
            if(msg != null)
            {
                g.setColor(0xffffff);
                g.drawString(AppUtil.ellipsize(msg, PageManager.contentWidth - 8 - 12, g), 2 + xPos, MainCanvas.screenHeight - PageManager.lineHeight - 2, Graphics.TOP | Graphics.LEFT);
            }
            // loadingFrame is the loading sprite frame. It cycles from 28 to 31 on each paint while
            // the page is unfinished.
            if(PageManager.loadingFrame > 31)
                PageManager.loadingFrame = 28;
            // The loading sprite is drawn at the right end of the status bar, and the frame
            // advances on every paint.
            AppUtil.drawSprite(g, PageManager.loadingFrame, (MainCanvas.screenWidth - 2 - 2) - 12, (MainCanvas.screenHeight - 2 - PageManager.lineHeight / 2) - 6 - 1, Graphics.TOP | Graphics.LEFT);
            PageManager.loadingFrame++;
        }
        // The panel corners are drawn last, over everything else.
        AppUtil.drawCorners(g, 0, MainCanvas.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
        return focusVisible;
    }

    /**
     * Acts on the focused link's first item. It returns a request array for buttons and followed
     * links, and null when the action happens in place. focusIndex must not be -1, because
     * elementAt rejects a negative index.
     */
    public final synchronized String[] activate()
    {
        Hyperlink link = (Hyperlink)links.elementAt(focusIndex);
        FormItem formItem = (FormItem)items.elementAt(link.firstItem);
        switch(formItem.kind)
        {
        case 2:
        {
            RequestBuilder form = (RequestBuilder)forms.elementAt(formItem.formIndex);
            // The builder gets the whole item list so it can read the current values at the
            // parameter indices it recorded during layout.
            return form.buildRequest(items);
        }

        case 3:
            // A check box toggles in place. The next paint shows the other sprite, and submit
            // reads the new state.
            formItem.checkBox.enabled = !formItem.checkBox.enabled;
            break;

        case 4:
        {
            // Password fields open the input box in TextField.PASSWORD mode, with up to 320
            // characters. The result comes back through setInputValue.
            int style = formItem.inputField.password ? TextField.PASSWORD : TextField.ANY;
            canvas.showInputBox(formItem.inputField.label, formItem.inputField.value, 320, style, 47);
            break;
        }

        case 5:
        case 7:
        {
            if(link.player != null)
            {
                // Sound links start their player and return null instead of a request.
                link.player.start();
                break;
            }
            // The three-element result holds "0" in the first slot and the link's url in the
            // second, and leaves the third null.
            String result[] = new String[3];
            result[0] = (new StringBuffer()).append(0).toString();
            result[1] = ((Hyperlink)links.elementAt(focusIndex)).url;
            return result;
        }

        // Opens the select list; the move and paint methods then drive the list while selectOpen is set.
        case 6:
            browser.selectOpen = true;
            break;

        case 8:
            // A text area opens the same input box with its prompt, its current text and its
            // maxChars limit.
            canvas.showInputBox(formItem.textBox.prompt, formItem.textBox.text, formItem.textBox.maxChars, TextField.ANY, 47);
            break;

        default:
            break;
        }
        return null;
    }

    /**
     * Makes the option under the open list's cursor the selected one. The list's own lock is held
     * while markIndex is copied.
     */
    public final synchronized void commitSelect()
    {
        Hyperlink link = (Hyperlink)links.elementAt(focusIndex);
        FormItem formItem = (FormItem)items.elementAt(link.firstItem);
        if(formItem.kind == 6)
        {
            ScrollList select = formItem.listItem;
            synchronized(select)
            {
                select.markIndex = select.cursor;
            }
        }
    }

    /**
     * Stores text returned from the input box into the focused text field or text area. Any other
     * kind of item is left unchanged.
     */
    public final synchronized void setInputValue(String content)
    {
        Hyperlink link = (Hyperlink)links.elementAt(focusIndex);
        FormItem formItem = (FormItem)items.elementAt(link.firstItem);
        if(formItem.kind == 4)
            formItem.inputField.value = content;
        else
        if(formItem.kind == 8)
            formItem.textBox.text = content;
    }

    /**
     * Returns the kind of the focused link's first item, or 1, the plain text kind, when nothing
     * has focus.
     */
    public final synchronized int getFocusType()
    {
        if(focusIndex == -1)
            return 1;
        Hyperlink link = (Hyperlink)links.elementAt(focusIndex);
        FormItem formItem = (FormItem)items.elementAt(link.firstItem);
        return formItem.kind;
    }

    public final synchronized void pageUp()
    {
        // With a select list open, page up moves the list's cursor back by one instead of
        // scrolling.
        if(browser.selectOpen)
        {
            Hyperlink focusedLink = (Hyperlink)links.elementAt(focusIndex);
            FormItem focusedItem = (FormItem)items.elementAt(focusedLink.firstItem);
            focusedItem.listItem.movePrevious();
            return;
        }
        if(scrollY == 0)
            return;
        // The window moves up by one content height. For example, scrollY 300 with a content
        // height of 200 gives scrollY 100 and viewBottom 300, and a smaller scrollY snaps back to
        // the top.
        if(scrollY - PageManager.contentHeight > 0)
        {
            viewBottom = scrollY;
            scrollY -= PageManager.contentHeight;
        } else
        {
            scrollY = 0;
            viewBottom = contentHeight > PageManager.contentHeight ? PageManager.contentHeight : contentHeight;
        }
        boolean goingUp = false;
        int i = 0;
        int step = 0;
        // Links are scanned in order, skipping those whose first item is at or above scrollY. The
        // first link after them gets focus if it starts above viewBottom, otherwise the last one
        // skipped does. With tops 10, 150 and 400 and a window of 100 to 300, link 1 gets focus.
        while(i + 1 <= links.size() - 1)
        {
            step = i;
            Hyperlink nextLink = (Hyperlink)links.elementAt(i + 1);
            FormItem nextItem = (FormItem)items.elementAt(nextLink.firstItem);
            int nextTop = nextItem.top;
            if(nextTop <= scrollY)
            {
                i++;
                continue;
            }
            if(nextTop < viewBottom)
            {
                i++;
                goingUp = true;
            }
            break;
        }

        if(goingUp)
            focusIndex = i;
        else
            focusIndex = step;
        // A page with no links ends with no focus.
        if(links.size() == 0)
            focusIndex = -1;
        statusText = null;
        // The focus and window may both have changed, so every repaint flag is raised.
        canvas.addRepaintFlags(Integer.MAX_VALUE);
    }

    public final synchronized void pageDown()
    {
        // With a select list open, page down does not move anything and only triggers the repaint
        // below.
        if(!browser.selectOpen)
        {
            if(viewBottom == contentHeight)
                return;
            // The window moves down by one content height, clamped so that viewBottom ends at
            // contentHeight. For example, contentHeight 500, viewBottom 400 and a content height
            // of 200 give viewBottom 500 and scrollY 300.
            if(viewBottom + PageManager.contentHeight <= contentHeight)
            {
                scrollY = viewBottom;
                viewBottom += PageManager.contentHeight;
            } else
            {
                viewBottom = contentHeight;
                scrollY = contentHeight <= PageManager.contentHeight ? 0 : contentHeight - PageManager.contentHeight;
            }
            boolean goingDown = false;
            int i = 0;
            int step = 0;
            // The focus is chosen by the same scan as in pageUp, over the new window.
            while(i + 1 <= links.size() - 1)
            {
                step = i;
                Hyperlink nextLink = (Hyperlink)links.elementAt(i + 1);
                FormItem nextItem = (FormItem)items.elementAt(nextLink.firstItem);
                int nextTop = nextItem.top;
                if(nextTop <= scrollY)
                {
                    i++;
                    continue;
                }
                if(nextTop < viewBottom)
                {
                    i++;
                    goingDown = true;
                }
                break;
            }

            if(goingDown)
                focusIndex = i;
            else
                focusIndex = step;
            if(links.size() == 0)
                focusIndex = -1;
        }
        statusText = null;
        canvas.addRepaintFlags(Integer.MAX_VALUE);
    }

    public final synchronized void lineDown()
    {
        // With a select list open, line down moves the list's cursor forward.
        if(browser.selectOpen)
        {
            Hyperlink focusedLink = (Hyperlink)links.elementAt(focusIndex);
            FormItem focusedItem = (FormItem)items.elementAt(focusedLink.firstItem);
            focusedItem.listItem.moveNext();
        } else
        {
            if(focusIndex != -1 && focusIndex < links.size() - 1)
            {
                int i = focusIndex;
                int nextTop = 0;
                boolean goingDown = false;
                if(i + 1 < links.size())
                {
                    Hyperlink nextLink = (Hyperlink)links.elementAt(i + 1);
                    FormItem nextItem = (FormItem)items.elementAt(nextLink.firstItem);
                    nextTop = nextItem.top;
                    i++;
                    goingDown = true;
                }
                if(goingDown)
                {
                    // The next link takes focus when it starts within the top three fifths of the
                    // window, or when the page is already scrolled to the bottom. In the first
                    // case the page does not scroll.
                    if(viewBottom >= contentHeight || nextTop < PageManager.threeFifthsHeight + scrollY)
                    {
                        focusIndex = i;
                        if(links.size() == 0)
                            focusIndex = -1;
                    }
                    if(nextTop < PageManager.threeFifthsHeight + scrollY)
                    {
                        canvas.addRepaintFlags(Integer.MAX_VALUE);
                        return;
                    }
                }
            }
            if(viewBottom < contentHeight)
            {
                // Otherwise the page scrolls 20 pixels, with viewBottom stopping at contentHeight.
                if(contentHeight - viewBottom > 20)
                {
                    scrollY += 20;
                    viewBottom += 20;
                } else
                {
                    scrollY += 20;
                    viewBottom = contentHeight;
                }
            }
            // When nothing has focus, the first link takes it once its first item comes within the
            // top three fifths of the window.
            if(focusIndex == -1 && links.size() > 0 && ((FormItem)items.elementAt(((Hyperlink)links.elementAt(0)).firstItem)).top < scrollY + PageManager.threeFifthsHeight)
                focusIndex = 0;
            statusText = null;
        }
        canvas.addRepaintFlags(Integer.MAX_VALUE);
    }

    public final void lineUp()
    {
        synchronized(this)
        {
            // With a select list open, line up moves the list's cursor back.
            if(browser.selectOpen)
            {
                Hyperlink focusedLink = (Hyperlink)links.elementAt(focusIndex);
                FormItem focusedItem = (FormItem)items.elementAt(focusedLink.firstItem);
                focusedItem.listItem.movePrevious();
            } else
            {
                if(focusIndex > 0)
                {
                    int i = focusIndex;
                    int prevTop = 0;
                    boolean goingUp = false;
                    if(i - 1 >= 0)
                    {
                        Hyperlink prevLink = (Hyperlink)links.elementAt(i - 1);
                        FormItem prevItem = (FormItem)items.elementAt(prevLink.firstItem);
                        prevTop = prevItem.top;
                        i--;
                        goingUp = true;
                    }
                    // The previous link takes focus when it starts below the two-fifths mark of
                    // the window, or when the window is at the top. In the first case the page
                    // does not scroll.
                    if(goingUp && (scrollY == 0 || prevTop > PageManager.twoFifthsHeight + scrollY))
                    {
                        focusIndex = i;
                        if(prevTop > PageManager.twoFifthsHeight + scrollY)
                            return;
                    }
                }
                if(scrollY == 0)
                    return;
                // Otherwise the page scrolls up 20 pixels, or just far enough to reach the top.
                // With scrollY 12, both edges move up by 12 and scrollY becomes 0.
                if(scrollY > 20)
                {
                    scrollY -= 20;
                    viewBottom -= 20;
                } else
                {
                    viewBottom -= scrollY;
                    scrollY = 0;
                }
                statusText = null;
            }
        }
    }

    public String title;
    /**
     * Each entry is one tag or one text run, and layout trims it before use.
     */
    public Vector lines;
    /**
     * Distinct image urls in the order they were met. Each url also keys the image cache lookup in
     * paint.
     */
    public Vector images;
    public ListMenu3 menu;
    public long expiresAt;
    public String baseUrl;
    public String name;
    /**
     * loaded, finished and ready move the page from loading, to waiting for images, to done. The
     * prefetch queue is served only when finished and ready are both set.
     */
    public boolean loaded;
    public boolean finished;
    public boolean ready;
    public boolean dirty;
    /**
     * The kind given to each text item as it is created, switched by link and span tags.
     */
    private byte textKind = 1;
    /**
     * Index into links of the focused link, or -1 when nothing has focus.
     */
    private int focusIndex = -1;
    /**
     * Each Hyperlink covers a range of indices into items, and links are kept in focus order.
     */
    private Vector links;
    private Vector backgrounds;
    /**
     * Everything paint draws, in layout order, with boxes in content coordinates.
     */
    private Vector items;
    /**
     * The items of the centred group now open, shifted row by row when the group closes.
     */
    private Vector centerItems;
    private RequestBuilder currentForm;
    /**
     * Finished forms, indexed by the formIndex values of their buttons.
     */
    private Vector forms;
    /**
     * Area bands for divs with a background, in top-to-bottom order.
     */
    private Vector highlights;
    private String pageHost;
    private int xPos;
    private int scrollOffset;
    private int maxImageWidth;
    private int bgColor;
    /**
     * The y of the last line break, which is the lower limit for scrolling.
     */
    private int contentHeight;
    private boolean stretched;
    private boolean themed;
    /**
     * Fonts pushed by style and link tags. The closing tags pop them and restore the font left on
     * top.
     */
    private Vector fontStack;
    /**
     * scrollY and viewBottom bound the visible part of the page in content coordinates. paint
     * skips items outside that range.
     */
    private int scrollY;
    private int viewBottom;
    private PageManager browser;
    private MainCanvas canvas;
    /**
     * The count of images and backgrounds found during layout. paint keeps showing the loading
     * status while this and images are both non-zero.
     */
    private int imageCount;
    private String statusText;
}
