/*
 * Builds, navigates and paints a vertical form of rows for one screen, chosen by a mode number.
 * Setup fills items with ListRow objects whose style number decides each row's height, focus
 * behaviour and drawing: captions, fields, check rows, drop-downs, buttons, links, images and
 * spacers. The key handlers moveFocusDown, moveFocusUp, scrollDown and scrollUp keep focusIndex,
 * scrollOffset, lastVisible and scrollMode in step, measuring rows with remainingHeight. paint
 * then lays the rows out either downward from scrollOffset or upward from lastVisible. Screen
 * size, font and colours come from MainCanvas and AppUtil. Callers read and change row state
 * through index-based accessors, and updateValues refills the fields captioned with strings 328
 * and 227.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every public method except selectValue locks on this object; selectValue locks on the items
 * vector instead.
 */
public final class ListMenu2 {
    /**
     * Image drawn below the style 16 row. While it is null, paint skips that row entirely, and
     * drawImageRow refreshes imageHeight from it on every draw.
     */
    private Image icon = null;
    /**
     * Rows of the form as ListRow objects. A row's position in this vector is the index that every
     * accessor, focusIndex, scrollOffset and lastVisible refer to.
     */
    public Vector items;
    private String title;
    /**
     * Height of the title band at the top, MainCanvas.itemHeight + 6. Rows start at this y, and
     * headerColors holds one colour per pixel row of it.
     */
    private int headerHeight;
    /**
     * Height of a style 5 button, font height + 4. drawButton returns it plus 2 and fills
     * itemHeight - 1 coloured lines inside the bevel.
     */
    private int itemHeight;
    /**
     * Row height of captions (style 2) and links (style 10), and also the reference height that
     * drawImageItem centres its text in.
     */
    private int captionHeight;
    /**
     * Height of an input field or drop-down box. Those rows advance by lineHeight + 2, and an open
     * drop-down list is cut into entries of exactly this height.
     */
    private int lineHeight;
    /**
     * Height in which drawCheckItem centres its text. A check row is measured as labelHeight but
     * drawn as labelHeight + 2.
     */
    private int labelHeight;
    /**
     * Index of the focused row. scrollToItem will not put it on a caption or spacer that is the
     * last row, and moveFocusUp does not move it to row 0.
     */
    private int focusIndex;
    /**
     * First row drawn in top-down layout (scrollMode 0). paint shows an up arrow while it is above
     * zero.
     */
    private int scrollOffset;
    /**
     * Last row taken into the layout, and the row that bottom-up painting starts from. Setup sets
     * it to the first row that does not fully fit, or to the last index when all rows fit.
     * moveFocusDown sets it to the row that focus moved to.
     */
    private int lastVisible;
    // 0: rows are laid out downward from scrollOffset, 1: upward from lastVisible
    private int scrollMode;
    /**
     * Number of drop-down slots paint reserves per frame: 2 in mode 1 and 1 in modes 57 and 52,
     * matching their addSectionItem calls, and 0 in the other modes.
     */
    private int maxSections;
    /**
     * Colour per pixel row of the header band, indexed 0 to headerHeight - 1 by paint.
     */
    private int[] headerColors;
    /**
     * Per-line colours for the button being drawn, rebuilt on each drawButton call with one entry
     * per inner line.
     */
    private int[] bandColors;
    /**
     * Height of icon, added to the style 16 row's height. It is 0 when no icon exists at setup.
     */
    private int imageHeight;
    /**
     * Width that text is wrapped to: the screen width minus 6. Check rows wrap to 23 pixels less.
     */
    private int textWidth;
    /**
     * Width of input and drop-down boxes, textWidth - 20, so boxes span x 4 to 4 + itemWidth.
     */
    private int itemWidth;
    /**
     * Screen mode chosen at construction. Setup uses it to pick the rows and the first focused
     * row.
     */
    public int mode;
    /**
     * Text shown as the value of the style 9 row in mode 30 and wrapped as the body in mode 60.
     * updateValues replaces it.
     */
    private String subtitle = null;

    /**
     * Stores image and text before calling setup, because setup reads icon for imageHeight and
     * subtitle for row contents in modes 30 and 60. The choices and extra arguments are not passed
     * on: setup receives null for its choice vector.
     */
    public ListMenu2(String titleText, int menuMode, String selectedValue,
            Vector choices, Image image, String extra, String text) {
        icon = image;
        subtitle = text;
        setup(titleText, menuMode, selectedValue, null);
    }

    /**
     * Leaves icon and subtitle null, so in mode 30 imageHeight is 0 and paint skips the style 16
     * row.
     */
    public ListMenu2(String titleText, int menuMode, String selectedValue,
            Vector choices) {
        setup(titleText, menuMode, selectedValue, choices);
    }

    /**
     * Builds the rows for the mode, measures them to set lastVisible, then picks the first focused
     * row. Sizes are read from MainCanvas once here, so a later font or screen change only takes
     * effect when a new menu is built.
     */
    private void setup(String titleText, int menuMode, String selectedValue,
            Vector choices) {
        int firstFocus = 0;
        items = new Vector();
        int newTextWidth;
        // Example: on a 176-pixel-wide screen, textWidth is 170 and itemWidth is 150, so boxes end
        // at x 154.
        textWidth = newTextWidth = MainCanvas.screenWidth - 6;
        itemWidth = newTextWidth - 20;
        headerHeight = MainCanvas.itemHeight + 6;
        int newLabelHeight;
        // labelHeight, lineHeight and captionHeight all start at the font height + 2, and button rows
        // (itemHeight) at the font height + 4.
        labelHeight = newLabelHeight = MainCanvas.graphics.getFont()
                .getHeight() + 2;
        lineHeight = newLabelHeight;
        captionHeight = newLabelHeight;
        itemHeight = MainCanvas.graphics.getFont().getHeight() + 4;
        title = titleText;
        mode = menuMode;
        // One colour per header pixel row, built from two colours read through
        // AppUtil.getItemValue. paint draws the header line by line from this array.
        headerColors = AppUtil.interpolateColors(
                AppUtil.getItemValue(62),
                AppUtil.getItemValue(63),
                headerHeight);

        // Each case appends rows from top to bottom. A label above a field is a separate style 2
        // row, and a style 4 row adds 3 pixels of space. updateValues later finds fields by
        // comparing captions with getLocalizedString(328) and (227), so those field captions must
        // keep coming from the same lookups.
        switch (mode) {
            case 1:
                maxSections = 2;
                // Mode 1 rows: a caption and a drop-down of entries from collectEntries, a caption
                // and a field prefilled with selectedValue, a caption and a drop-down built from
                // choices, then a spacer and a button.
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(188)));
                addSectionItem(0, collectEntries(), 0,
                        AppUtil.getLocalizedString(188));
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(328)));
                items.addElement(new ListRow(false, selectedValue, 0, AppUtil
                        .getLocalizedString(328)));
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(17)));
                addSectionItem(0, buildChoiceItems(choices), 0, AppUtil
                        .getLocalizedString(134));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(10)));

                break;
            case 57:
                // Mode 57 rows: the same field and choice drop-down as mode 1 without the first
                // drop-down, plus one unchecked check row from addWrappedTextItem.
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(197)));
                items.addElement(new ListRow(false, selectedValue, 0, AppUtil
                        .getLocalizedString(328)));
                maxSections = 1;
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(17)));
                addSectionItem(0, buildChoiceItems(choices), 0, AppUtil
                        .getLocalizedString(134));
                addWrappedTextItem(AppUtil
                        .getLocalizedString(290), false,
                        AppUtil.getLocalizedString(289));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(10)));

                break;
            case 40:
                // Mode 40 rows: a message, then a style 9 row prefilled with MainCanvas.lastUrl,
                // then a button. After measuring, focus goes to the button rather than to the
                // field.
                addWrappedText(AppUtil.getLocalizedString(310));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(true, MainCanvas.lastUrl, 9,
                        AppUtil.getLocalizedString(199)));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(88)));

                break;
            case 15:
                // Mode 15 rows: a field, a masked style 1 field, four check rows that are checked
                // when their stored setting equals 1, then a button and four style 10 rows
                // separated by spacers. Setup returns before choosing focus for this mode, so
                // focusIndex stays 0, which is a caption row.
                addLabeledRow(AppUtil.getLocalizedString(328), null);
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(227)));
                items.addElement(new ListRow(false, null, 1, AppUtil
                        .getLocalizedString(227)));
                addWrappedTextItem(
                        AppUtil.getLocalizedString(252),
                        SettingsStore.config
                                .getInt((short) 8).intValue() == 1,
                        AppUtil.getLocalizedString(252));
                addWrappedTextItem(
                        AppUtil.getLocalizedString(27),
                        SettingsStore.config
                                .getInt((short) 5).intValue() == 1,
                        AppUtil.getLocalizedString(27));
                addWrappedTextItem(
                        AppUtil.getLocalizedString(184),
                        SettingsStore.config
                                .getInt((short) 7).intValue() == 1,
                        AppUtil.getLocalizedString(184));
                addWrappedTextItem(AppUtil
                        .getLocalizedString(417), SettingsStore
                        .getSetting(25) == 1,
                        AppUtil.getLocalizedString(416));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(183)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 10, AppUtil
                        .getLocalizedString(127)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 10, AppUtil
                        .getLocalizedString(247)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 10, AppUtil
                        .getLocalizedString(86)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 10, AppUtil
                        .getLocalizedString(56)));

                break;
            case 9:
                // Mode 9 rows: two empty fields, text and a style 9 row, then one field per name
                // from MainCanvas.getNames and a closing button. A null or empty name array adds
                // no fields.
                addLabeledRow(AppUtil.getLocalizedString(104), null);
                addLabeledRow(AppUtil.getLocalizedString(197), null);
                addWrappedText(AppUtil.getLocalizedString(199));
                items.addElement(new ListRow(false, null, 9,
                        AppUtil.getLocalizedString(199)));
                String[] names = MainCanvas.getNames();
                if (names != null && names.length > 0) {
                    for (int i = 0; i < names.length; i++) {
                        addLabeledRow(names[i], null);
                    }
                }

                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(322)));

                break;
            case 13:
                // Mode 13 rows: fields prefilled from ServerConnection's gateway host and port,
                // then two check rows. Only the one matching MainCanvas.connectionType (2 or 1) is
                // checked.
                addLabeledRow(AppUtil
                        .getLocalizedString(285), ServerConnection.gatewayHost);
                addLabeledRow(AppUtil.getLocalizedString(233),
                        ServerConnection.gatewayPort);
                addWrappedTextItem(AppUtil.getLocalizedString(306),
                        MainCanvas.connectionType == 2, AppUtil.getLocalizedString(306));
                addWrappedTextItem(AppUtil
                        .getLocalizedString(148), MainCanvas.connectionType == 1,
                        AppUtil.getLocalizedString(148));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(82)));

                break;
            case 14:
                // Mode 14 has the same rows as mode 40 with a different message. Focus here goes
                // through the default search, which stops on the style 9 field.
                addWrappedText(AppUtil.getLocalizedString(355));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(true, MainCanvas.lastUrl, 9,
                        AppUtil.getLocalizedString(199)));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(88)));

                break;
            case 23:
                addWrappedText(AppUtil.getLocalizedString(161));
                addWrappedText(AppUtil.getLocalizedString(199));
                items.addElement(new ListRow(false, null, 9,
                        AppUtil.getLocalizedString(199)));
                // Field prefilled from stored string setting 1.
                addLabeledRow(AppUtil.getLocalizedString(357),
                        SettingsStore.config
                                .getString((short) 1));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(156)));

                break;
            case 30:
                // Mode 30 rows: a style 17 line, the name field (or read-only text when
                // selectedValue is given), a masked field, a style 9 row holding subtitle, the
                // style 16 image row, a check row that starts checked, then links and a button.
                addFormattedLine("2", "3");
                if (selectedValue != null) {
                    // the given value is shown as plain text, not as an editable field
                    items.addElement(new ListRow(false, null, 2, AppUtil
                            .getLocalizedString(328)));
                    items.addElement(new ListRow(false, selectedValue, 2,
                            selectedValue));
                    items.addElement(new ListRow(false, null, 4, null));
                } else {
                    addLabeledRow(AppUtil.getLocalizedString(328), null);
                }

                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(227)));
                items.addElement(new ListRow(false, null, 1, AppUtil
                        .getLocalizedString(227)));
                // This caption gets a trailing asterisk; the style 9 row below keeps the plain
                // caption.
                items.addElement(new ListRow(
                        false,
                        null,
                        2,
                        (new StringBuffer(String.valueOf(AppUtil
                                .getLocalizedString(199)))).append("*")
                                .toString()));
                items.addElement(new ListRow(true, subtitle, 9, AppUtil
                        .getLocalizedString(199)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(116)));
                items.addElement(new ListRow(false, null, 16, AppUtil
                        .getLocalizedString(268)));
                // imageHeight must be set before measuring, since remainingHeight adds it to the
                // style 16 row's height.
                if (icon != null) {
                    imageHeight = icon.getHeight();
                } else {
                    imageHeight = 0;
                }
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 4, null));
                addWrappedTextItem(AppUtil.getLocalizedString(150),
                        true, "TC");
                items.addElement(new ListRow(false, null, 10, AppUtil
                        .getLocalizedString(307)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(304)));
                items.addElement(new ListRow(false, null, 10, AppUtil
                        .getLocalizedString(145)));
                addWrappedText(AppUtil.getLocalizedString(229));

                break;
            case 36: {
                // one wrapped paragraph per line; empty lines become spacers
                int lineEnd;
                // Example: "a\n\nb" gives a wrapped row for "a", a spacer for the empty line, then
                // a wrapped row for "b". A trailing newline ends the loop with no extra row.
                for (int lineStart = 0; lineStart < selectedValue.length(); lineStart = lineEnd + 1) {
                    if ((lineEnd = selectedValue.indexOf("\n", lineStart)) == -1) {
                        addWrappedText(selectedValue.substring(lineStart,
                                selectedValue.length()));
                        break;
                    }
                    if (selectedValue.substring(lineStart, lineEnd) != null
                            && selectedValue.substring(lineStart, lineEnd).length() != 0) {
                        addWrappedText(selectedValue.substring(lineStart, lineEnd));
                    } else {
                        items.addElement(new ListRow(false, null, 4, null));
                    }
                }
                break;
            }
            case 41:
                // Mode 41 rows: a style 17 line, a labelled field, a button and two links
                // separated by spacers.
                addFormattedLine("3", "3");
                items.addElement(new ListRow(false, null, 4, null));
                addLabeledRow(AppUtil.getLocalizedString(387),
                        null);
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(412)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 10, AppUtil
                        .getLocalizedString(262)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 10, AppUtil
                        .getLocalizedString(410)));

                break;
            case 62:
                // Caption 394, the field and the button are always added. When choices is not
                // null, a caption is added before and after the field, and each element's toString
                // becomes a style 10 row.
                addFormattedLine("1", "3");
                if (choices != null) {
                    items.addElement(new ListRow(false, null, 2, AppUtil
                            .getLocalizedString(392)));
                }
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(394)));
                if (selectedValue != null) {
                    addLabeledRow(AppUtil.getLocalizedString(328),
                            selectedValue);
                } else {
                    addLabeledRow(AppUtil.getLocalizedString(328), null);
                }
                if (choices != null) {
                    items.addElement(new ListRow(false, null, 2, AppUtil
                            .getLocalizedString(393)));
                    for (int index = 0; index < choices.size(); index++) {
                        items.addElement(new ListRow(false, null, 10,
                                choices.elementAt(index).toString()));
                    }
                }
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(391)));
                break;
            case 49:
                // Mode 49 holds wrapped text only. Focus is set to scrollOffset, which is 0 at
                // this point.
                addWrappedText(AppUtil.getLocalizedString(341));
                break;
            case 52:
                // Mode 52 rows: a caption with an empty style 9 row, a labelled field, the choice
                // drop-down and a button.
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(228)));
                items.addElement(new ListRow(false, null, 9,
                        AppUtil.getLocalizedString(199)));
                maxSections = 1;
                addLabeledRow(AppUtil.getLocalizedString(212),
                        null);
                items.addElement(new ListRow(false, null, 2, AppUtil
                        .getLocalizedString(17)));
                addSectionItem(0, buildChoiceItems(choices), 0, AppUtil
                        .getLocalizedString(134));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(10)));
                break;
            case 54:
                // Mode 54 rows: a message followed by three buttons, each preceded by a spacer.
                addWrappedText(AppUtil.getLocalizedString(414));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(306)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(148)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(189)));
                break;
            case 60:
                // Mode 60 rows: subtitle wrapped as text, the image row between pairs of spacers,
                // and a button.
                addWrappedText(subtitle);
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 16, AppUtil
                        .getLocalizedString(268)));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 4, null));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(281)));
                break;
            case 43:
                // Style 15 row with an empty caption and cached image 122. Its selection field
                // holds the anchor that drawCenteredImage uses, so the picture is centred
                // horizontally at its top.
                ListRow listRow = new ListRow(false, null, 15, "");
                listRow.picture = AppUtil
                        .getCachedImage(122);
                listRow.selection = Graphics.TOP | Graphics.HCENTER;
                items.addElement(listRow);
                addWrappedText(AppUtil
                        .getLocalizedString(408));
                items
                        .addElement(new ListRow(false, null, 5, AppUtil
                                .getLocalizedString(183)));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(248)));
                items.addElement(new ListRow(false, null, 5, AppUtil
                        .getLocalizedString(56)));
        }

        // Measures from row 0 with the space below the header. The loop stops either after the
        // last row or at the first row whose height drives the remaining space below zero.
        scrollOffset = 0;
        int height = MainCanvas.screenHeight - headerHeight;
        int i;
        for (i = 0; i < items.size()
                && (height = remainingHeight(i, height)) >= 0; i++) {
            ;
        }
        // Example: with 100 pixels free and rows of 40, 40 and 40, the third row leaves -20, so i
        // stops at 2 and lastVisible is 2, the partly visible row. If all rows fit, i equals the
        // row count and lastVisible is the last index.
        lastVisible = height < 0 ? i : i - 1;

        // Picks which row gets focus first. Each case except 15 ends in scrollToItem, which also
        // shifts the view when that row lies beyond lastVisible.
        switch (mode) {
            case 15:
                return;

            case 40:
                // The search has no bound; it relies on mode 40 having added a style 5 button.
                for (firstFocus = 0; getItemType(firstFocus) != 5; firstFocus++) {
                    ;
                }
                break;
            case 36:
            case 49:
                firstFocus = scrollOffset;
                break;
            default:
                // Stops at the first row of a focusable style: a field, drop-down, image row,
                // button or link. The row count is tested after getItemType, so such a row has to
                // exist in the list.
                for (firstFocus = 0; getItemType(firstFocus) != 5
                        && getItemType(firstFocus) != 0
                        && getItemType(firstFocus) != 1
                        && getItemType(firstFocus) != 12
                        && getItemType(firstFocus) != 9
                        && getItemType(firstFocus) != 16
                        && getItemType(firstFocus) != 3
                        && getItemType(firstFocus) != 10
                        && firstFocus < items.size(); firstFocus++) {
                    ;
                }
                break;
        }

        scrollToItem(firstFocus);
    }

    /**
     * Appends a style 17 row whose text is localized string 407 passed through
     * AppUtil.replaceFirst with first against the %a marker and second against %b, shown beside
     * cached image 136. drawImageItem right-aligns the image and ends the text at the image's left
     * edge.
     */
    private void addFormattedLine(String first, String second) {
        String text = AppUtil.getLocalizedString(407);
        text = AppUtil.replaceFirst(text, first, "%a");
        text = AppUtil.replaceFirst(text, second, "%b");
        ListRow listRow = new ListRow(false, null, 17, text);
        listRow.picture = AppUtil
                .getCachedImage(136);
        items.addElement(listRow);
    }

    /**
     * Builds drop-down entries: string 218 first, then string 90, then one entry per StoredEntry,
     * labelled with its text and valued with its id as a string. String 90 gets true as its third
     * argument only when stored entries follow it. Both leading entries carry a null value.
     * entries must not be null, since its size is read.
     */
    private static Vector buildChoiceItems(Vector entries) {
        Vector choiceItems = new Vector();
        choiceItems.addElement(new ChoiceItem(AppUtil
                .getLocalizedString(218), null, false));
        if (entries.size() > 0) {
            choiceItems.addElement(new ChoiceItem(AppUtil
                    .getLocalizedString(90), null, true));
            for (int j = 0; j < entries.size(); j++) {
                StoredEntry entry = (StoredEntry) entries.elementAt(j);
                choiceItems.addElement(new ChoiceItem(entry.text, String
                        .valueOf(entry.id), false));
            }

        } else {
            choiceItems.addElement(new ChoiceItem(AppUtil
                    .getLocalizedString(90), null, false));
        }
        return choiceItems;
    }

    /**
     * Turns MainCanvas.imServices into drop-down entries for mode 1, in the order its enumeration
     * yields them. A null or empty collection gives an empty vector.
     */
    private static Vector collectEntries() {
        Vector choices = new Vector();
        if (MainCanvas.imServices != null
                && !MainCanvas.imServices.isEmpty()) {
            Enumeration enums = MainCanvas.imServices.elements();
            while (enums.hasMoreElements()) {
                Style style = (Style) enums.nextElement();
                // Only styles with state 2 are listed. Their id is used as the value.
                if (style.state == 2) {
                    choices
                            .addElement(new ChoiceItem(
                                    style.name,
                                    (new StringBuffer())
                                            .append(style.id).toString(),
                                    false));
                }
            }
        }
        return choices;
    }

    /**
     * Selects, in the first drop-down row, the entry whose value equals value, by storing that
     * entry's index in the row's columns field. paint passes columns to drawChoiceItem as the
     * selected index. Only the first style 12 row is searched, and without a match columns stays
     * as it was.
     */
    public final void selectValue(String value) {
        synchronized (items) {
            int i;
            for (i = 0; getItemType(i) != 12
                    && i < items.size(); i++) {
                ;
            }

            if (i < items.size()) {
                ListRow listRow = (ListRow) items.elementAt(i);
                Vector choices = listRow.items;
                for (int j = 0; j < choices.size(); j++) {
                    ChoiceItem choiceItem = (ChoiceItem) choices
                            .elementAt(j);
                    if (choiceItem.value.equals(value)) {
                        listRow.columns = j;
                        break;
                    }
                }

            }
        }
    }

    /**
     * Appends the three-row group used for a labelled input: a style 2 caption, a style 0 field
     * with the same caption and the given starting value (null for empty), and a style 4 spacer.
     */
    private void addLabeledRow(String label, String value) {
        items.addElement(new ListRow(false, null, 2, label));
        items.addElement(new ListRow(false, value != null ? value : null, 0, label));
        items.addElement(new ListRow(false, null, 4, null));
    }

    public final void scrollDown() {
        synchronized (this) {
            // Scrolls only when the rows are estimated to overflow, each counted as captionHeight + 1
            // high. It then switches to bottom-up layout anchored at lastVisible.
            if (lastVisible <= getItemCount() - 1
                    && (MainCanvas.screenHeight
                            - headerHeight - getItemCount()
                            * (captionHeight + 1)) < 0) {
                // Example: with screenHeight 160, headerHeight 20 and captionHeight 14, ten rows
                // give 160 - 20 - 150 = -10, so the list counts as overflowing. When lastVisible
                // is already the last row, lastVisible and scrollOffset stay put and only the
                // layout switches to bottom-up.
                if (lastVisible != getItemCount() - 1) {
                    lastVisible++;
                    scrollOffset++;
                }
                scrollMode = 1;
            }
        }
    }

    /**
     * Handles the down key. Inside an open drop-down it moves the highlighted entry. Otherwise it
     * moves focus to the next focusable row and, when that row is at or past lastVisible,
     * recomputes the window so that it ends on that row. Focusable rows are styles 0, 1, 3, 5, 9,
     * 10, 12 and 16, plus style 6 rows marked checkable.
     */
    public final void moveFocusDown() {
        synchronized (this) {
            int target;
            if (getFocusIndex() < getItemCount() - 1) {
                // An open drop-down takes the key: columns moves one entry down and is held at the
                // last entry, so with 5 entries it stops at 4.
                if (getItemType(getFocusIndex()) == 12) {
                    ListRow listRow = (ListRow) items
                            .elementAt(getFocusIndex());
                    if (listRow.style == 12
                            && listRow.expanded) {
                        listRow.columns++;
                        if (listRow.columns > listRow.items
                                .size() - 1) {
                            listRow.columns--;
                        }
                        return;
                    }

                }
                // Walks forward past captions, spacers, images and check rows that are not
                // checkable.
                for (target = getFocusIndex() + 1; target <= getItemCount() - 1
                        && getItemType(target) != 0
                        && getItemType(target) != 9
                        && getItemType(target) != 12
                        && getItemType(target) != 16
                        && getItemType(target) != 1
                        && getItemType(target) != 3
                        && getItemType(target) != 5
                        && getItemType(target) != 10
                        && (getItemType(target) != 6
                                || getItemType(target) == 6 && !isCheckable(target)); target++) {
                    ;
                }
                // If no focusable row follows, target becomes the last row. scrollToItem then
                // focuses it unless it is a caption or spacer.
                if (target > getItemCount() - 1) {
                    target = getItemCount() - 1;
                }
                if (target > getItemCount() - 1) {
                    return;
                }
                // The target is at or below the bottom of the window, so the view is rebuilt to
                // end on it.
                if (target >= lastVisible) {
                    scrollToItem(target);
                    // Style 6 rows directly after the target that are not checkable are brought
                    // into view with it, so the bottom of the window lands after them.
                    if (getItemType(target) == 6) {
                        while (target + 1 <= getItemCount() - 1
                                && getItemType(target + 1) == 6
                                && !isCheckable(target + 1)) {
                            target++;
                        }
                    }
                    lastVisible = target;
                    // Measures backward from lastVisible. scrollPos stops on the first row above
                    // that does not fit, or at -1 when every row up to 0 fits.
                    int space = MainCanvas.screenHeight - headerHeight;
                    int scrollPos;
                    for (scrollPos = lastVisible; scrollPos >= 0
                            && (space = remainingHeight(scrollPos, space)) >= 0; scrollPos--) {
                        ;
                    }
                    // Space left over means every row from 0 to lastVisible fits, so top-down
                    // layout from scrollOffset 0 is used; otherwise the layout is bottom-up,
                    // anchored at lastVisible. Example: with 140 pixels, rows 16 high and
                    // lastVisible 10, rows 10 down to 3 use 128 pixels, row 2 drives the space to
                    // -4, and scrollOffset becomes 3.
                    if (space > 0) {
                        scrollOffset = scrollPos + 1;
                        scrollMode = 0;
                    } else {
                        scrollOffset = scrollPos + 1;
                        scrollMode = 1;
                    }
                } else {
                    // The target is still inside the window, so only focus moves, through
                    // scrollToItem.
                    ListRow listRow = (ListRow) items
                            .elementAt(getFocusIndex());
                    if (listRow.style == 12
                            && listRow.expanded) {
                        listRow.columns++;
                        if (listRow.columns > listRow.items
                                .size() - 1) {
                            listRow.columns--;
                        }
                    } else {
                        scrollToItem(target);
                    }
                }
            } else if (getFocusIndex() < items.size()) {
                // Focus is already on the last row. Only an open drop-down there reacts, and the
                // window moves down when that row lies below lastVisible.
                ListRow listRow = (ListRow) items
                        .elementAt(getFocusIndex());
                if (listRow.style == 12
                        && listRow.expanded) {
                    listRow.columns++;
                    if (listRow.columns > listRow.items
                            .size() - 1) {
                        listRow.columns--;
                    }
                }
                if (getFocusIndex() > lastVisible) {
                    scrollOffset += getFocusIndex()
                            - lastVisible;
                    lastVisible = getFocusIndex();
                    scrollMode = 1;
                }
            }
        }
    }

    /**
     * Scrolls up without moving focus. When the whole list does not fit, the window moves up one
     * row while scrollOffset is above 0, and the layout switches to top-down. When everything
     * fits, nothing changes.
     */
    public final void scrollUp() {
        int height;
        synchronized (this) {
            if (scrollOffset >= 0) {
                height = MainCanvas.screenHeight - headerHeight;
                for (int i = 0; i < getItemCount()
                        && (height = remainingHeight(i, height)) >= 0; i++) {
                    ;
                }
                if (height < 0) {
                    if (scrollOffset > 0) {
                        lastVisible--;
                        scrollOffset--;
                    }
                    scrollMode = 0;
                }
            }
        }
    }

    /**
     * Handles the up key. It steps an open drop-down's highlight up, or it moves focus to the
     * previous focusable row and scrolls so that the caption above that row shows too.
     */
    public final void moveFocusUp() {
        synchronized (this) {
            if (getFocusIndex() > 0) {
                int target;
                // Walks back over spacers, captions, style 15 images and style 6 rows that are not
                // checkable; && binds tighter than ||, so isCheckable applies to style 6 only. Row
                // 0 is never tested, so the walk ends at 0 when nothing focusable lies between.
                for (target = getFocusIndex() - 1; target > 0
                        && (getItemType(target) == 4
                                || getItemType(target) == 2
                                || getItemType(target) == 15 || getItemType(target) == 6
                                && !isCheckable(target)); target--) {
                    ;
                }
                // Open drop-down: the highlighted entry moves up and is held at 0.
                ListRow listRow = (ListRow) items
                        .elementAt(getFocusIndex());
                if (listRow.style == 12
                        && listRow.expanded) {
                    listRow.columns--;
                    if (listRow.columns < 0) {
                        listRow.columns = 0;
                    }
                } else if (target > 0) {
                    // Focus moves only to rows above 0. When the search ended at row 0, the view
                    // scrolls up one row instead and focus stays where it was.
                    scrollToItem(target);
                    // Extends the view upward over the captions and spacers directly above the new
                    // focus, so a field's label shows with it.
                    while (target - 1 >= 0
                            && (getItemType(target - 1) == 4 || getItemType(target - 1) == 2)) {
                        target--;
                    }

                    // If that group starts at or above the top of the window, the window is
                    // rebuilt top-down from it. lastVisible becomes the first row below that does
                    // not fully fit, or the row count when all rows fit.
                    if (target <= scrollOffset) {
                        scrollOffset = target;
                        int space = MainCanvas.screenHeight - headerHeight;
                        int scrollPos;
                        for (scrollPos = scrollOffset; scrollPos < getItemCount()
                                && (space = remainingHeight(scrollPos, space)) >= 0; scrollPos++) {
                            ;
                        }
                        lastVisible = scrollPos;
                        scrollMode = 0;
                    }
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                    lastVisible--;
                    scrollMode = 0;
                }
            }
        }
    }

    /**
     * Takes space, the free vertical space, and returns what is left once row i is placed. Heights
     * here match what the draw methods return, except for style 6 (drawCheckItem returns
     * labelHeight + 2) and style 10 (drawHighlightItem returns captionHeight + 2). Unknown styles return
     * 0, so they end measuring.
     */
    private int remainingHeight(int i, int space) {
        switch (getItemType(i)) {
            default:
                return 0;

            case 9: // '\t'
            case 12: // '\f'
            case 0: // '\0'
            case 1: // '\001'
            case 3: // '\003'
                return space - (lineHeight + 2);

            case 6: // '\006'
                return space - labelHeight;

            case 5: // '\005'
                return space - (itemHeight + 2);

            case 10: // '\n'
            case 2: // '\002'
                return space - (captionHeight + 1);

            case 4: // '\004'
                return space - 3;

            case 16: // '\020'
                return space - (lineHeight + 3 + imageHeight);

            case 15: // '\017'
                return space - getItemImage(i).getHeight();

            // Style 17 takes the taller of its image and a caption row. With space 100, an image
            // 20 high and captionHeight 14, 80 is below 85, so 80 is returned.
            case 17: // '\021'
                int afterImage;
                if ((afterImage = space - getItemImage(i).getHeight()) < space
                        - (captionHeight + 1)) {
                    return afterImage;
                }
                return space - (captionHeight + 1);
        }
    }

    /**
     * Refills the form with new values. The style 16 row is rebuilt and icon and subtitle are
     * replaced; the field captioned with string 328 gets username, and the field captioned with
     * string 227 gets password as style 1. imageHeight picks up the new icon the next time
     * drawImageRow runs.
     */
    public final synchronized void updateValues(String username, String password,
            Image image, String extra, String statusText) {
        int emptyField = -1;
        for (int index = 0; index < getItemCount(); index++) {
            if (getItemType(index) == 16) {
                icon = image;
                subtitle = statusText;
                items
                        .setElementAt(new ListRow(false, null,
                                getItemType(index), AppUtil
                                        .getLocalizedString(268)), index);
            } else if (getItemType(index) == 0
                    || getItemType(index) == 1) {
                if (getItemCaption(index).equals(AppUtil.getLocalizedString(328))) {
                    items.setElementAt(
                            new ListRow(false, username, 0, AppUtil
                                    .getLocalizedString(328)), index);
                    // A username of only whitespace counts as empty, and it replaces any earlier
                    // empty field. The password field only records itself when no empty field was
                    // found before it, and its emptiness is tested without trimming.
                    if (username == null || username.trim().length() == 0) {
                        emptyField = index;
                    }
                } else if (getItemCaption(index).equals(AppUtil.getLocalizedString(227))) {
                    items.setElementAt(new ListRow(false, password, 1,
                            AppUtil.getLocalizedString(227)), index);
                    if ((password == null || password.length() == 0)
                            && emptyField == -1) {
                        emptyField = index;
                    }
                }
            } else if (getItemType(index) == 5) {
                // On reaching a button row: if the first empty field is row 1, focus is set there
                // directly and a scrollOffset of 1 drops to 0, bringing row 0 back into view. Any
                // other empty field is brought into view by scrollToItem. With no empty field, the
                // button gets focus and, if it lies past lastVisible, becomes the bottom of a
                // bottom-up layout.
                if (emptyField == 1) {
                    if (scrollOffset == 1) {
                        scrollOffset = 0;
                    }
                    this.focusIndex = 1;
                } else if (emptyField != -1) {
                    scrollToItem(emptyField);
                } else {
                    if (index > lastVisible) {
                        scrollMode = 1;
                        lastVisible = index;
                    }
                    this.focusIndex = index;
                }
            }
        }

    }

    public final synchronized int getItemCount() {
        return items.size();
    }

    public final synchronized int getFocusIndex() {
        return focusIndex;
    }

    /**
     * The style number that drives measuring, painting and focus. index must name an existing row,
     * since Vector.elementAt throws otherwise.
     */
    public final synchronized int getItemType(int index) {
        return ((ListRow) items.elementAt(index)).style;
    }

    private synchronized Image getItemImage(int index) {
        return ((ListRow) items.elementAt(index)).picture;
    }

    /**
     * The row's enabled flag. For style 6 it decides whether the check sprite is drawn and whether
     * focus can stop on the row.
     */
    private synchronized boolean isCheckable(int index) {
        return ((ListRow) items.elementAt(index)).enabled;
    }

    /**
     * The expanded flag means checked for a style 6 row and open for a style 12 drop-down; the
     * same accessor serves both.
     */
    public final synchronized boolean isItemChecked(int index) {
        return ((ListRow) items.elementAt(index)).expanded;
    }

    public final synchronized void setItemChecked(int index, boolean checked) {
        ((ListRow) items.elementAt(index)).expanded = checked;
    }

    public final synchronized String getItemValue(int index) {
        return ((ListRow) items.elementAt(index)).value;
    }

    public final synchronized void setItemValue(int index, String value) {
        ((ListRow) items.elementAt(index)).value = value;
    }

    /**
     * displayText is drawn by style 3 fields in place of the value, but only while the value
     * itself is non-empty.
     */
    public final synchronized void setItemDisplayText(int index, String value) {
        ((ListRow) items.elementAt(index)).displayText = value;
    }

    public final synchronized String getItemCaption(int index) {
        return ((ListRow) items.elementAt(index)).caption;
    }

    /**
     * Restores the drop-down selection (columns) from the copy that saveItemSelection keeps in
     * alignment.
     */
    public final synchronized void resetItemSelection(int index) {
        ListRow listRow = (ListRow) items.elementAt(index);
        listRow.columns = listRow.alignment;
    }

    /**
     * Copies the current selection index into alignment, so that resetItemSelection can return to
     * it.
     */
    public final synchronized void saveItemSelection(int index) {
        ((ListRow) items.elementAt(index)).alignment = ((ListRow) items
                .elementAt(index)).columns;
    }

    /**
     * Draws the list area first and the header over it. In both layouts the drop-downs go in a
     * second pass: closed ones first, then the focused open one. The small plain font is set first
     * because the draw methods measure text with the current font.
     */
    public final synchronized void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        AppUtil.drawPanel(g, 0, headerHeight, 2,
                MainCanvas.screenWidth, MainCanvas.screenHeight
                        - headerHeight, false, false);
        // The clip keeps rows inside the panel border, 2 pixels in from each edge below the
        // header.
        g.setClip(2, headerHeight + 2, MainCanvas.screenWidth - 4,
                MainCanvas.screenHeight - headerHeight - 4);
        // Top-down layout: rows from scrollOffset are drawn at increasing y until y passes the
        // screen bottom. Each case advances rowY by the height that its draw method returns.
        if (scrollMode == 0) {
            int rowY = headerHeight;
            int index;
            // One slot per drop-down. maxSections must cover every style 12 row that can be
            // reached, or storing into these arrays fails.
            int choiceRows[] = new int[maxSections];
            int choiceYs[] = new int[maxSections];
            int choiceCount = 0;
            for (index = scrollOffset; rowY <= MainCanvas.screenHeight
                    && index <= getItemCount() - 1; index++) {
                g.setStrokeStyle(Graphics.SOLID);
                ListRow listRow = (ListRow) items
                        .elementAt(index);
                switch (listRow.style) {
                    case 2:
                        rowY += drawPlainItem(g, listRow.caption,
                                rowY);
                        break;

                    case 10:
                        rowY += drawHighlightItem(g, listRow.caption, 6,
                                rowY, index == getFocusIndex());
                        break;

                    case 6:
                        rowY += drawCheckItem(g, listRow.caption, 6,
                                rowY, index == getFocusIndex(),
                                listRow.enabled, listRow.expanded);
                        break;

                    case 5:
                        rowY += drawButton(g, listRow.caption, 6,
                                rowY, index == getFocusIndex());
                        break;

                    case 12:
                        // drop-downs are drawn after the other rows so an open list stays on top
                        choiceYs[choiceCount] = rowY;
                        rowY += lineHeight + 2;
                        choiceRows[choiceCount] = index;
                        choiceCount++;
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                    case 3: // '\003'
                    case 9: // '\t'
                        rowY += drawFieldItem(g, listRow.style,
                                listRow.value, listRow.displayText, rowY,
                                index == getFocusIndex());
                        break;

                    // With no icon, the style 16 row is skipped and takes no height here.
                    case 16: // '\020'
                        if (icon != null) {
                            rowY += drawImageRow(g, listRow.value,
                                    rowY,
                                    index == getFocusIndex());
                        }
                        break;

                    case 15: // '\017'
                        rowY += 5;
                        rowY += drawCenteredImage(g,
                                listRow.picture, 6, rowY,
                                listRow.selection);
                        break;

                    case 17: // '\021'
                        rowY += 5;
                        rowY += drawImageItem(g, listRow.caption,
                                rowY, listRow.picture);
                        break;

                    case 4: // '\004'
                        rowY += 3;
                        break;
                }
            }

            // Second pass over the recorded drop-downs. A slot still holding 0 marks the end;
            // setup places each drop-down after a caption row, so none sits at index 0.
            int openChoice = -1;
            for (int c = 0; c < choiceRows.length
                    && choiceRows[c] != 0; c++) {
                ListRow choiceRow = (ListRow) items
                        .elementAt(choiceRows[c]);
                if (choiceRows[c] == getFocusIndex()
                        && choiceRow.expanded) {
                    openChoice = c;
                } else {
                    drawChoiceItem(g, 4, choiceYs[c], choiceRows[c] == getFocusIndex(),
                            choiceRow.items, choiceRow.columns,
                            choiceRow.expanded, choiceRow.rows);
                }
            }

            if (openChoice != -1) {
                ListRow choiceRow = (ListRow) items
                        .elementAt(choiceRows[openChoice]);
                drawChoiceItem(g, 4, choiceYs[openChoice], choiceRows[openChoice] == getFocusIndex(),
                        choiceRow.items, choiceRow.columns,
                        choiceRow.expanded, choiceRow.rows);
            }
            // Up arrow while rows above scrollOffset are hidden; down arrow when the last drawn
            // row ran past the screen bottom.
            if (scrollOffset > 0) {
                AppUtil.drawUpArrow(g, MainCanvas.screenWidth - 2 - 12,
                        headerHeight + 2);
            }
            if (rowY > MainCanvas.screenHeight) {
                AppUtil.drawDownArrow(g,
                        MainCanvas.screenWidth - 2 - 12,
                        MainCanvas.screenHeight - 2 - 12);
            }
        } else {
            // Bottom-up layout: y starts itemHeight + 4 above the bottom edge and the walk goes
            // from lastVisible toward row 0. Each draw call uses rowBottom as the row's top y,
            // then subtracts that row's height, so the earlier row is placed that many pixels
            // higher. Example: screenHeight 160 and itemHeight 16 start at y 140.
            int rowBottom = MainCanvas.screenHeight - itemHeight - 4;
            int index = lastVisible;
            int choiceRows[] = new int[maxSections];
            int choiceYs[] = new int[maxSections];
            int choiceCount = 0;
            while (rowBottom >= 0
                    && index >= 0) {
                ListRow listRow = (ListRow) items
                        .elementAt(index);
                switch (listRow.style) {
                    case 2:
                        rowBottom -= drawPlainItem(g, listRow.caption, rowBottom);
                        break;

                    case 10:
                        rowBottom -= drawHighlightItem(g, listRow.caption, 6,
                                rowBottom, index == getFocusIndex());
                        break;

                    case 6:
                        rowBottom -= drawCheckItem(g, listRow.caption, 6,
                                rowBottom, index == getFocusIndex(),
                                listRow.enabled, listRow.expanded);
                        break;

                    case 5:
                        rowBottom -= drawButton(g, listRow.caption, 6, rowBottom,
                                index == getFocusIndex());
                        break;

                    case 12:
                        choiceYs[choiceCount] = rowBottom;
                        rowBottom -= lineHeight + 2;
                        choiceRows[choiceCount] = index;
                        choiceCount++;
                        break;

                    case 0: // '\0'
                    case 1: // '\001'
                    case 3: // '\003'
                    case 9: // '\t'
                        rowBottom -= drawFieldItem(g, listRow.style,
                                listRow.value, listRow.displayText, rowBottom,
                                index == getFocusIndex());
                        break;

                    // The image row's field box is drawn imageHeight above the current y, and y
                    // then moves up a further lineHeight.
                    case 16: // '\020'
                        if (icon != null) {
                            int rowTop = rowBottom - imageHeight;
                            drawImageRow(g, listRow.value, rowTop,
                                    index == getFocusIndex());
                            rowBottom = rowTop - lineHeight;
                        }
                        break;

                    // Style 15 leaves a 5-pixel gap and places the picture so that it ends at the
                    // current y, then moves up by the picture height plus 2.
                    case 15: // '\017'
                        rowBottom -= 5;
                        int imageTop = rowBottom - listRow.picture.getHeight();
                        rowBottom = imageTop
                                - drawCenteredImage(g, listRow.picture, 6, imageTop,
                                        listRow.selection);
                        break;

                    // A picture taller than a caption row lifts the row by the picture height plus
                    // a 5-pixel gap before the text is drawn.
                    case 17: // '\021'
                        if (listRow.picture.getHeight() > captionHeight) {
                            rowBottom -= 5;
                            rowBottom -= listRow.picture.getHeight();
                        }
                        rowBottom -= drawImageItem(g, listRow.caption, rowBottom,
                                listRow.picture);
                        break;

                    case 4: // '\004'
                        rowBottom -= 3;
                        break;
                }
                index--;
            }
            int openChoice = -1;
            for (int c = 0; c < choiceRows.length; c++) {
                ListRow choiceRow = (ListRow) items
                        .elementAt(choiceRows[c]);
                if (choiceRows[c] == 0) {
                    break;
                }
                if (choiceRows[c] == getFocusIndex()
                        && choiceRow.expanded) {
                    openChoice = c;
                } else {
                    drawChoiceItem(g, 4, choiceYs[c], choiceRows[c] == getFocusIndex(),
                            choiceRow.items, choiceRow.columns,
                            choiceRow.expanded, choiceRow.rows);
                }
            }

            if (openChoice != -1) {
                ListRow choiceRow = (ListRow) items
                        .elementAt(choiceRows[openChoice]);
                drawChoiceItem(g, 4, choiceYs[openChoice], choiceRows[openChoice] == getFocusIndex(),
                        choiceRow.items, choiceRow.columns,
                        choiceRow.expanded, choiceRow.rows);
            }
            // Arrows show only when rows ran past the top. Sprites 68 and 69 sit where the
            // top-down branch puts its arrows, and the lower one only appears while lastVisible is
            // not the last row.
            if (rowBottom < 0) {
                if (scrollOffset >= 0) {
                    AppUtil.drawSprite(g, 68, MainCanvas.screenWidth
                            - 2 - 12, headerHeight
                            + 2, Graphics.TOP | Graphics.LEFT);
                }
                if (lastVisible != getItemCount() - 1) {
                    AppUtil.drawSprite(g, 69,
                            MainCanvas.screenWidth - 2 - 12,
                            MainCanvas.screenHeight - 2
                                    - 12, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The header is drawn last, within its own clip: one line per pixel row from headerColors,
        // then the title centred at the top and the panel corners.
        g.setClip(0, 0, MainCanvas.screenWidth, headerHeight);
        for (int row = 0; row < headerHeight; row++) {
            g.setColor(headerColors[row]);
            g.drawLine(0, row, MainCanvas.screenWidth + 1, row);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(AppUtil.getItemValue(64));
        g.drawString(title, MainCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        AppUtil.drawCorners(g, 0, headerHeight, 2,
                MainCanvas.screenWidth, MainCanvas.screenHeight
                        - headerHeight);
    }

    /**
     * Draws a row picture and returns its height plus 2. A negative anchor puts it left-aligned at
     * x 6; otherwise the anchor is applied at the horizontal centre of the screen, as with TOP |
     * HCENTER in mode 43.
     */
    private static int drawCenteredImage(Graphics g, Image image, int x, int y,
            int anchor) {
        if (anchor < 0) {
            g.drawImage(image, 6, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, MainCanvas.screenWidth / 2, y, anchor);
        }
        return image.getHeight() + 2;
    }

    /**
     * Draws a picture right-aligned 4 pixels from the screen edge, with the text ending at its
     * left edge. Returns the larger of picture height + 2 and captionHeight + 1. The text width is
     * measured with MainCanvas.graphics' font, not with g.
     */
    private int drawImageItem(Graphics g, String text, int y, Image image) {
        int x = MainCanvas.screenWidth - 4 - image.getWidth();
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(AppUtil.getItemValue(48));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int textX = x - MainCanvas.graphics.getFont().stringWidth(text);
        // The text is lowered 5 pixels, centred in a caption row, then lowered again by half the
        // difference between picture and caption height. Example: captionHeight 14, font height 12
        // and a 20-pixel picture give y + 5 + 7 - 6 + 3 = y + 9.
        int textY = y + 5 + captionHeight / 2 - MainCanvas.measureFontHeight(g)
                / 2
                + (image.getHeight() > captionHeight ? (image
                        .getHeight() - captionHeight) / 2
                        : (captionHeight - image.getHeight()) / 2);
        g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
        if (image.getHeight() > captionHeight) {
            return image.getHeight() + 2;
        } else {
            return captionHeight + 1;
        }
    }

    /**
     * Draws a check row: the sprite at x 6 only when the row is checkable, and the text at x 22,
     * centred in labelHeight. Returns labelHeight + 2.
     */
    private int drawCheckItem(Graphics g, String text, int x, int y,
            boolean isFocused, boolean checkable, boolean isChecked) {
        g.setColor(AppUtil.getItemValue(48));
        // The sprite number pairs focus with state: 0 and 1 when unfocused, 2 and 3 when focused,
        // the odd one when checked.
        if (checkable) {
            if (isFocused) {
                AppUtil.drawSprite(g, isChecked ? 3 : 2, 6,
                        y + 2, Graphics.TOP | Graphics.LEFT);
            } else {
                AppUtil.drawSprite(g, isChecked ? 1 : 0, 6, y + 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawString(text, 22,
                y + labelHeight / 2 - MainCanvas.measureFontHeight(g) / 2,
                Graphics.TOP | Graphics.LEFT);
        return labelHeight + 2;
    }

    /**
     * Draws a drop-down box at y and, when it is focused and open, its entry list. paint passes
     * the row's columns as selectedIndex and its rows value as boxWidth. Returns lineHeight + 2,
     * the same step that paint and remainingHeight use for style 12.
     */
    private int drawChoiceItem(Graphics g, int x, int y, boolean isFocused,
            Vector choices, int selectedIndex, boolean isOpen, int boxWidth) {
        // A non-zero boxWidth value is used as the box width instead of itemWidth.
        int right = 4 + (boxWidth == 0 ? itemWidth : boxWidth);
        AppUtil.fillRectWithBorder(g, 4, right, y,
                y + lineHeight, AppUtil.getItemValue(49),
                AppUtil.getItemValue(52), AppUtil.getItemValue(53));
        // The focus frame and the label width use itemWidth even when boxWidth is set.
        if (isFocused && !isOpen) {
            AppUtil.drawFrame(g, 4, 4 + itemWidth, y,
                    y + lineHeight);
        }
        if (!isOpen || !isFocused) {
            AppUtil.drawSprite(g, 69,
                    right - 12, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(AppUtil.getItemValue(47));
        // A negative selectedIndex value means nothing is selected, so no label is drawn.
        if (selectedIndex >= 0) {
            g.drawString(
                    AppUtil.ellipsize(
                            ((ChoiceItem) choices.elementAt(selectedIndex)).label,
                            itemWidth, g), 8,
                    y + 2, Graphics.TOP | Graphics.LEFT);
        }

        if (isOpen && isFocused) {
            // the open list goes above the row in the lower half of the screen, below it otherwise
            int offsetY;
            int listTop = offsetY = y + lineHeight;
            int visibleCount;
            // Opening upward: visibleCount is how many entries fit between MainCanvas.headerHeight
            // and the box. Example: y 120, MainCanvas.headerHeight 20 and lineHeight 14 give 7
            // entries and listTop 22. After the decrement below, selectedIndex 10 shows entries 4
            // to 10, ending just above the box.
            if (y > MainCanvas.screenHeight / 2) {
                visibleCount = (y - MainCanvas.headerHeight) / lineHeight;
                listTop = offsetY = y - visibleCount * lineHeight;
            } else {
                // Opening downward: entries fit between the bottom of the box and the bottom of
                // the screen.
                visibleCount = (MainCanvas.screenHeight - lineHeight - y)
                        / lineHeight;
            }
            int startIndex = 0;
            int endIndex;

            if (y > MainCanvas.screenHeight / 2) {
                visibleCount--;
                if ((startIndex = selectedIndex - visibleCount) < 0) {
                    startIndex = 0;
                }
                if ((endIndex = startIndex + visibleCount) > choices.size() - 1) {
                    endIndex = choices.size() - 1;
                }

            } else if (selectedIndex + 1 > (MainCanvas.screenHeight - listTop)
                    / lineHeight) {
                // The selection would fall below the visible part, so the window is moved to end
                // on it. Example: screenHeight 160, y 40 and lineHeight 14 give listTop 54 and 7
                // visible entries, and selectedIndex 9 shows entries 3 to 9.
                startIndex = selectedIndex + 1 - visibleCount;
                if ((endIndex = startIndex + visibleCount - 1) > choices.size() - 1) {
                    endIndex = choices.size() - 1;
                }
            } else {
                // The selection fits, so the list shows from the first entry.
                startIndex = 0;
                if ((endIndex = visibleCount - 1) > choices.size() - 1) {
                    endIndex = choices.size() - 1;
                }
            }
            // Height of the drawn list, used for its border and for placing the down arrow.
            int listHeight = lineHeight * (endIndex - startIndex + 1);
            for (int index = startIndex; index <= endIndex; index++) {
                if (index == selectedIndex) {
                    g.setColor(AppUtil.getItemValue(55));
                } else {
                    g.setColor(AppUtil.getItemValue(54));
                }
                g.fillRect(4, offsetY,
                        boxWidth == 0 ? itemWidth : boxWidth, lineHeight);
                if (index == selectedIndex) {
                    g.setColor(AppUtil.getItemValue(56));
                } else {
                    g.setColor(AppUtil.getItemValue(57));
                }
                g.drawString(
                    AppUtil.ellipsize(((ChoiceItem) choices.elementAt(index)).label, itemWidth - 4 - 12,
                            g),20,
                    offsetY + 2, Graphics.TOP | Graphics.LEFT);
                // Separator entries get a dashed line along their bottom edge: 3-pixel dashes
                // every 5 pixels from x 4, while a dash fits within itemWidth + 4, up to 100
                // dashes.
                if (((ChoiceItem) choices.elementAt(index)).separator) {
                    for (int dashX = 4, dashCount = 0; dashCount < 100
                            && dashX + 3 <= (itemWidth + 4); dashX += 5) {
                        g.setColor(AppUtil.getItemValue(58));
                        g.drawLine(dashX, (offsetY + lineHeight) - 1,
                                (dashX + 3), (offsetY + lineHeight) - 1);
                        dashCount++;
                    }

                }
                offsetY += lineHeight;
            }

            g.setColor(AppUtil.getItemValue(55));
            g.drawRect(4, listTop,
                    boxWidth == 0 ? itemWidth : boxWidth, listHeight);
            // Arrows mark entries hidden above or below the window. Their y depends on whether the
            // list opens upward.
            if (startIndex > 0) {
                AppUtil.drawUpArrow(g, (boxWidth == 0 ? itemWidth
                        : boxWidth) - 10,
                        y > MainCanvas.screenHeight / 2 ? listTop + 2 : y + 18);
            }

            if (endIndex < choices.size() - 1) {
                AppUtil
                        .drawDownArrow(
                                g,
                                (boxWidth == 0 ? itemWidth : boxWidth)
                                        - 10,
                                y > MainCanvas.screenHeight / 2 ? y - 12
                                        : listTop + listHeight - 12);
            }
        }
        return lineHeight + 2;
    }

    /**
     * Draws a caption at x 4, centred in captionHeight, and returns captionHeight + 1, the same
     * height remainingHeight uses for style 2.
     */
    private int drawPlainItem(Graphics g, String text, int y) {
        g.setColor(AppUtil.getItemValue(48));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int textY = y + captionHeight / 2 - MainCanvas.measureFontHeight(g) / 2;
        g.drawString(text, 4, textY, Graphics.TOP | Graphics.LEFT);
        return captionHeight + 1;
    }

    /**
     * Draws input rows of styles 0, 1, 3 and 9 as a bordered box from x 4 to 4 + itemWidth, framed
     * when focused. For style 9 the box starts at x 16, with a plus sign at x 6. Text is centred
     * in lineHeight and cut by AppUtil.ellipsize to the room each style leaves. Returns lineHeight
     * + 2.
     */
    private int drawFieldItem(Graphics g, int style, String text, String displayText,
            int y, boolean isFocused) {
        if (style == 9) {
            AppUtil.fillRectWithBorder(g, 16, 4 + itemWidth,
                    y, y + lineHeight,
                    AppUtil.getItemValue(49), AppUtil.getItemValue(52), AppUtil.getItemValue(53));

            g.setColor(AppUtil.getItemValue(48));
            g.drawString("+", 6, y + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            AppUtil.fillRectWithBorder(g, 4, 4 + itemWidth, y,
                    y + lineHeight,
                    AppUtil.getItemValue(49), AppUtil.getItemValue(52), AppUtil.getItemValue(53));
        }
        if (isFocused) {
            if (style == 9) {
                AppUtil.drawFrame(g, 16, 4 + itemWidth, y, y
                        + lineHeight);
            } else {
                AppUtil.drawFrame(g, 4, 4 + itemWidth, y, y
                        + lineHeight);
            }
        }

        if (text != null && text.length() > 0) {
            g.setColor(AppUtil.getItemValue(47));
            // Style 1 shows one asterisk per character, so only the length of the value is
            // visible.
            if (style == 1) {
                StringBuffer stringBuffer = new StringBuffer();
                for (int index = 0; index < text.length(); index++) {
                    stringBuffer.append('*');
                }

                text = stringBuffer.toString();
            }
            // Style 3 shows its displayText in place of the value when there is one, and draws a
            // sprite at the right end.
            if (style == 3) {
                g.drawString(AppUtil.ellipsize(
                    !AppUtil.isEmpty(displayText) ? displayText : text, itemWidth - 12 - 6, g),6, y +
                        (lineHeight / 2 - MainCanvas.measureFontHeight(g)
                                / 2), Graphics.TOP | Graphics.LEFT);
            } else if (style == 9) {
                g.drawString(
                        AppUtil.ellipsize(text, itemWidth - 12 - 4, g),18, y + (lineHeight / 2 - MainCanvas
                                .measureFontHeight(g) / 2),
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(AppUtil.ellipsize(text, itemWidth - 4, g),6, y +
                        (lineHeight / 2 - MainCanvas.measureFontHeight(g)
                                / 2), Graphics.TOP | Graphics.LEFT);
            }
        }
        // The style 3 sprite sits 12 + 2 pixels in from the right edge of the box, vertically
        // centred. It is drawn even when the field is empty.
        if (style == 3) {
            AppUtil.drawSprite(g, 6,
                    4 + itemWidth - 12 - 2,
                    (y + lineHeight / 2) - 6 + 1,
                    Graphics.TOP | Graphics.LEFT);
        }
        return lineHeight + 2;
    }

    /**
     * Draws the style 16 row: a half-width field box with the value text, and the icon 3 pixels
     * below it. Refreshing imageHeight here lets measuring pick up an icon replaced by
     * updateValues. Returns lineHeight + imageHeight + 3, the height remainingHeight counts.
     */
    private int drawImageRow(Graphics g, String text, int y, boolean isFocused) {
        imageHeight = icon.getHeight();
        AppUtil.fillRectWithBorder(g, 4, (4 + itemWidth) / 2,
                y + 1, y + 1 + lineHeight,
                AppUtil.getItemValue(49), AppUtil.getItemValue(52), AppUtil.getItemValue(53));

        if (isFocused) {
            AppUtil.drawFrame(g, 4, (4 + itemWidth) / 2, y + 1,
                    y + lineHeight);
        }
        if (text != null && text.length() > 0) {
            g.setColor(AppUtil.getItemValue(47));
            g.drawString(AppUtil.ellipsize(text, itemWidth - 4, g), 6, y + 1,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(icon, 4, (y + lineHeight) + 3,
                Graphics.TOP | Graphics.LEFT);
        return lineHeight + imageHeight + 3;
    }

    /**
     * Draws a button from x 6 whose right edge lies 16 pixels past the text width, filled with
     * colour lines and framed when focused. Example: text 40 pixels wide gives a right edge of 56.
     * Returns itemHeight + 2.
     */
    private int drawButton(Graphics g, String text, int x, int y, boolean isFocused) {
        int right = 6 + g.getFont().stringWidth(text) + 10;
        int bottom = y + itemHeight;
        AppUtil.drawBevel(g, 6, right, y, bottom,
                AppUtil.getItemValue(52), AppUtil.getItemValue(53));
        // bottom - y - 1 gives itemHeight - 1 colours. The loop below draws lines y + 1 through
        // bottom - 1, which is exactly that many.
        bandColors = AppUtil.interpolateColors(AppUtil.getItemValue(18),
                AppUtil.getItemValue(19), bottom - y - 1);
        for (int index = 0, lineY = y + 1; lineY <= bottom - 1; index++, lineY++) {
            g.setColor(bandColors[index]);
            g.drawLine(7, lineY, right - 1, lineY);
        }

        if (isFocused) {
            AppUtil.drawFrame(g, 6, right, y, bottom);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(AppUtil.getItemValue(20));
        g.drawString(text, 12, y
                + (bottom - y - MainCanvas.measureFontHeight(g)) / 2,
                Graphics.TOP | Graphics.LEFT);
        return itemHeight + 2;
    }

    /**
     * Draws a link-style caption in underlined small font at (7, y + 3). When focused, it sits on
     * a filled box as wide as the text plus 3. Returns captionHeight + 2.
     */
    private int drawHighlightItem(Graphics g, String text, int x, int y,
            boolean isFocused) {
        if (isFocused) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(AppUtil.getItemValue(59));
            g.fillRect(6, y + 2,
                    g.getFont().stringWidth(text) + 3, captionHeight - 2);
            g.setColor(AppUtil.getItemValue(60));
            g.drawString(text, 7, y + 3,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(AppUtil.getItemValue(61));
            g.drawString(text, 7, y + 3,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Restores the plain font, so later rows, such as drawButton measuring its text with the
        // current font, are not measured in the underlined font.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        return captionHeight + 2;
    }

    /**
     * Moves focus to index and shifts the window by at most one step. Past the bottom, the window
     * scrolls one row and index becomes the bottom of a bottom-up layout. Above the top, index
     * becomes the first row and lastVisible moves up by one. moveFocusDown and moveFocusUp correct
     * scrollOffset and lastVisible themselves when they jump further.
     */
    private synchronized void scrollToItem(int index) {
        if (index > lastVisible) {
            scrollOffset++;
            lastVisible = index;
            scrollMode = 1;
        } else if (index < scrollOffset) {
            scrollOffset = index;
            lastVisible--;
        }
        // Focus is not given to a caption or spacer that is the last row. Any other row is
        // accepted, focusable or not.
        if ((getItemType(index) != 2 && getItemType(index) != 4)
                || index != getItemCount() - 1) {
            focusIndex = index;
        }
    }

    /**
     * Appends text as style 2 caption rows no wider than textWidth. With the zh-CN language
     * setting, wrapText breaks by width. Otherwise words are packed greedily and never split, so a
     * word wider than textWidth gets a row of its own.
     */
    private synchronized void addWrappedText(String text) {
        int pos = 0;
        int wordCount = 0;
        String line = "";
        if (text != null && text.length() > 0) {
            // Counts words as spaces + 1, so "a b  c" has 4 words, one of them empty. Null or
            // empty text counts 0 and adds no rows on this path.
            do {
                wordCount++;
            } while ((pos = text.indexOf(" ", pos)) >= 0 && ++pos > 0);
        }
        int wordStart = 0;
        String language = SettingsStore.config
                .getString((short) 6);

        if (language.equals("zh-CN")) {
            Vector lines = wrapText(text, MainCanvas.graphics
                    .getFont(), textWidth);
            for (int x = 0; x < lines.size(); x++) {
                items.addElement(new ListRow(false, null, 2,
                        lines.elementAt(x).toString()));
            }
            return;
        }

        for (int w = 0; w < wordCount; w++) {
            String word;
            if (w < wordCount - 1) {
                word = text.substring(wordStart, text
                        .indexOf(" ", wordStart));
                wordStart = text.indexOf(" ", wordStart) + 1;
            } else {
                word = text.substring(wordStart);
            }
            // Example: with textWidth 100 and words 40, 50 and 30 pixels wide, the first two share
            // a row only if their joined width, including the space, is at most 100. The third
            // word starts a new row, which is flushed because it is the last word.
            if (line.length() > 0
                    && MainCanvas.graphics.getFont()
                            .stringWidth((new StringBuffer(String.valueOf(line)))
                                    .append(" ").append(word).toString()) <= textWidth) {
                line = line.concat((new StringBuffer(" ")).append(word).toString());
            } else if (line.length() == 0
                    && MainCanvas.graphics.getFont().stringWidth(word) <= textWidth) {
                line = line.concat(word);
            } else {
                if (line.length() > 0) {
                    items.addElement(new ListRow(false, null, 2, line));
                }
                line = word;
            }
            if (w + 1 == wordCount) {
                items.addElement(new ListRow(false, null, 2, line));
            }
        }

    }

    /**
     * Splits text into lines that fit maxWidth by testing one more character at a time. At CJK
     * characters, or when no space lies after lineStart, the cut is made at the width limit;
     * otherwise it moves back to the nearest space.
     */
    private static Vector wrapText(String text, Font font,
            int maxWidth) {
        Vector lines = new Vector();
        int length = text.length();
        int lineStart = 0;

        // Runs to k == length so the last partial line, from lineStart to the end, is added when k reaches
        // the text length.
        for (int k = 0; k <= length; k++) {
            if (k >= text.length()) {
                lines.addElement(text.substring(lineStart, k));
                break;
            }

            // A line is cut at k, the first index where the text from lineStart no longer fits in
            // maxWidth.
            if ((font.stringWidth(text.substring(lineStart, k)) <= maxWidth)
                    && (font.stringWidth(text.substring(lineStart, k + 1)) > maxWidth)) {
                // CJK text, or a word wider than the line, may break anywhere, other text only at
                // spaces
                if ((text.charAt(k - 1) >= '\u4e00')
                        && (text.charAt(k - 1) <= 171941) || text.lastIndexOf(' ', k) < lineStart) {
                    lines.addElement(text.substring(lineStart, k));
                    lineStart = k;
                } else {
                    while ((text.charAt(k) != ' ') && (text.charAt(k - 1) != ' ')) { k--;
 }
                    // Example, with ten equal-width characters per line: in "hello world again"
                    // the limit hits at k 10 and k backs up to 6, where the previous character is
                    // a space. "hello " becomes the first line, with its space, and the next line
                    // starts at "world". A space found at k itself is dropped, and the next line
                    // starts after it.
                    if (text.charAt(k) == ' ') { 
                        lines.addElement(text.substring(lineStart, k));
                        k++;
                        lineStart = k;
                    } else {
                        if (text.charAt(k - 1) == ' ') {
                            lines.addElement(text.substring(lineStart, k));
                            lineStart = k;
                        }
                    }
                }
            }
        }
        return lines;
    }

    /**
     * Appends a check row: the first line as a style 6 row built with isChecked and extra, and any
     * further lines as style 2 captions. Lines wrap to textWidth - 23, leaving room left of the
     * text for the sprite that drawCheckItem draws. text must not be null.
     */
    private synchronized void addWrappedTextItem(String text, boolean isChecked,
            String extra) {
        String language = SettingsStore.config
                .getString((short) 6);

        if (language.equals("zh-CN")) {
            Vector lines = wrapText(text, MainCanvas.graphics
                    .getFont(), textWidth - 6 - 13 - 4);
            for (int k = 0; k < lines.size(); k++) {
                if (k == 0) {
                    items.addElement(new ListRow(true, isChecked, extra, 6,
                            lines.elementAt(k).toString()));
                } else {
                    items.addElement(new ListRow(false, null, 2, lines
                            .elementAt(k).toString()));
                }
            }

            return;
        }

        int pos = 0;
        int wordCount = 0;
        String line = "";
        boolean firstLine = true;
        if (text.length() > 0) {
            do {
                wordCount++;
            } while ((pos = text.indexOf(" ", pos)) >= 0 && ++pos > 0);
        }
        int wordStart = 0;
        for (int w = 0; w < wordCount; w++) {
            String word;
            if (w < wordCount - 1) {
                word = text.substring(wordStart, text
                        .indexOf(" ", wordStart));
                wordStart = text.indexOf(" ", wordStart) + 1;
            } else {
                word = text.substring(wordStart);
            }
            if (line.length() > 0
                    && MainCanvas.graphics.getFont().stringWidth(
                            (new StringBuffer(String.valueOf(line))).append(" ")
                                    .append(word).toString()) <= textWidth
                    - 6
                    - 13
                    - 4) {
                line = line.concat((new StringBuffer(" ")).append(word).toString());
            } else if (line.length() == 0
                    && MainCanvas.graphics.getFont().stringWidth(word) <= textWidth
                    - 6
                    - 13
                    - 4) {
                line = line.concat(word);
            } else {
                // On the first flush the finished line becomes the check row, and later flushes
                // give captions. If the first word alone is wider than the limit, the line is
                // still empty here, and the check row gets an empty caption.
                if (firstLine) {
                    items.addElement(new ListRow(firstLine, isChecked, extra,
                            6, line));
                } else {
                    items.addElement(new ListRow(false, null, 2, line));
                }
                firstLine = false;
                line = word;
            }
            if (w + 1 == wordCount) {
                // If the text never needed a second line, that single line becomes the check row.
                // When the joined line differs from the trimmed text, the rest of text from the
                // line's length onward is added as a caption row.
                if (firstLine) {
                    items
                            .addElement(new ListRow(firstLine, isChecked, extra,
                                    6, line));
                    if (!line.trim().equals(text.trim())) {
                        items.addElement(new ListRow(false, null, 2, text
                                .substring(line.length())));
                    }
                } else {
                    items.addElement(new ListRow(false, null, 2, line));
                    firstLine = false;
                }
            }
        }
    }

    /**
     * Appends one drop-down row holding choices, with hint as its text. Each call needs a slot in
     * maxSections, which paint uses to size its drop-down arrays.
     */
    private synchronized void addSectionItem(int value, Vector choices,
            int columns, String hint) {
        items.addElement(new ListRow(true, 12, 0, 0, choices,
                false, 0, hint));
    }

}
