package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Miscellaneous utility methods for UI drawing and string manipulation.
 * All methods are static.
 */
public final class AppUtil {

    private static Image cachedImage131;
    private static Image cachedBackground;
    private static Image cachedImage132;
    private static Image cachedImage140;
    private static Image cachedImage74;
    private static Image cachedImage136;
    private static Image cachedImage137;
    private static Image cachedImage133;
    private static Image cachedImage130;

    /** Cursor used by nthToken. */
    private static int lastTokenIndex = -1;
    private static Image spriteSheet;

    /**
     * Formats a Calendar value as a 12-hour time string e.g. "3:05 PM".
     */
    public static String formatTime(Calendar cal) {
        int hour   = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        // Calendar.HOUR runs 0-11, so noon and midnight read as 0 and are shown as 12.
        if (hour == 0) hour = 12;
        return hour + ":"
                + (minute < 10 ? "0" + minute : "" + minute)
                + " "
                + (cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
    }

    /**
     * Splits a string on single-character delimiter, returning a Vector of substrings.
     */
    public static Vector splitString(String source, String delimiter) {
        Vector parts = new Vector();
        int pos = 0;
        // A delimiter at the very end adds no trailing empty part. "a,b," gives [a, b], and an
        // empty source gives an empty Vector.
        while (pos < source.length()) {
            int nextPos = source.indexOf(delimiter, pos);
            if (nextPos == -1) {
                nextPos = source.length();
            }
            parts.addElement(source.substring(pos, nextPos));
            // The step past the delimiter is one character, so only single-character delimiters
            // split cleanly.
            pos = nextPos + 1;
        }
        return parts;
    }

    /**
     * Returns how many characters of {@code text} fit within {@code maxWidth} pixels
     * using the current font in {@code g}. Returns -1 if text is null, 0 if maxWidth <= 0.
     */
    public static final int fitCharCount(String text, int maxWidth, Graphics g) {
        if (text == null) return -1;
        if (maxWidth <= 0) return 0;

        int charCount = text.length();
        int textWidth = g.getFont().stringWidth(text);
        // Text that fits in full returns its whole length with no probing.
        if (textWidth <= maxWidth) return charCount;

        // Estimate and then probe outward
        int guess = (maxWidth / textWidth) * text.length();
        // Probing moves one character at a time from the estimate until the width crosses
        // maxWidth, and returns the last count that fits.
        if (g.getFont().stringWidth(text.substring(0, guess)) <= maxWidth) {
            // Probe upward
            while (g.getFont().stringWidth(text.substring(0, ++guess)) <= maxWidth);
            return guess - 1;
        } else {
            // Probe downward
            while (g.getFont().stringWidth(text.substring(0, --guess)) <= maxWidth);
            return guess + 1;
        }
    }

    /**
     * Parses an HTML tag string into a Vector of individual attribute tokens.
     * Handles quoted values containing spaces.
     */
    public static Vector parseAttributes(String tag) {
        // The first token is the tag name and is added like any other attribute.
        Vector attributes = new Vector(1);
        int quoteCount = 0;

        // Normalise the tag string
        String clean = tag;
        // Removing the space after "=" keeps name= "value" as a single space-separated token.
        clean = replaceAll(clean, "= ", "=");
        clean = replaceAll(clean, "<",  "");
        // "/>" becomes ">" first, so the next line strips the self-closing marker along with the
        // bracket.
        clean = replaceAll(clean, "/>", ">");
        clean = replaceAll(clean, ">",  "");

        int tokenIndex = 1;
        // Token indexes must increase by one per call, because nthToken resumes from the shared
        // cursor left by the previous call.
        String token = AppUtil.nthToken(clean, tokenIndex++, ' ', true);
        String attr  = "";

        while (token != null) {
            // Tokens are joined until the running quote count is even. A quoted value containing
            // spaces, such as title="a b", therefore stays one attribute.
            quoteCount += countQuotes(token);
            attr = attr.length() > 0 ? attr + " " + token : token;

            // The quote count is cumulative and never reset. An attribute with an odd number of
            // quotes makes every later token join one attribute, until another odd count evens it
            // out.
            if (quoteCount % 2 == 0) {
                attributes.addElement(attr);
                attr = "";
            }
            token = AppUtil.nthToken(clean, tokenIndex++, ' ', true);
        }
        return attributes;
    }

    /**
     * Reads HTML/text data from an InputStreamReader and returns the content
     * as a Vector of tokens (tags and text segments).
     */
    public static Vector readTokens(InputStreamReader reader) {
        Vector tokens = new Vector();
        String pending = "";
        String line;

        while ((line = AppUtil.readLine(reader)) != null) {
            line = line.trim();
            if (line.length() == 0) continue;

            // Lines are trimmed and rejoined with a single space, so text and tags split across
            // lines keep one separating space.
            if (pending.length() > 0) {
                pending += " ";
            }

            // Each pass splits off text before a '<' and a tag ending at '>'. A tag with no
            // closing '>' on this line stays in pending and continues on the next line.
            do {
                int tagStart = line.indexOf("<");
                if (tagStart != -1) {
                    String text = pending + line.substring(0, tagStart);
                    if (text.length() > 0) {
                        tokens.addElement(text);
                    }
                    // pending keeps the '<' so the emitted tag includes both brackets, e.g. "<b>".
                    pending = "<";
                    line = line.substring(tagStart + 1);
                }
                int tagEnd = line.indexOf(">");
                if (tagEnd != -1) {
                    // A '>' with no '<' before it is emitted as the end of the tag held in
                    // pending.
                    String tag = pending + line.substring(0, tagEnd + 1);
                    if (tag.length() > 0) {
                        tokens.addElement(tag);
                    }
                    pending = "";
                    line = line.substring(tagEnd + 1);
                }
            } while (line.indexOf("<") != -1 || line.indexOf(">") != -1);

            // Text after the last tag on the line is carried over, joining the text or tag on the
            // next line.
            pending += line;
        }

        // Text left after the final line is flushed as a last token.
        if (pending.length() > 0) {
            tokens.addElement(pending);
        }
        return tokens;
    }

    /**
     * Reads a single line from the reader, stopping at '\n'.
     * Returns null when the stream ends.
     */
    private static synchronized String readLine(InputStreamReader reader) {
        StringBuffer buf = new StringBuffer();
        int ch = -1;
        try {
            // Characters are cast one at a time. '\r' is dropped, so CRLF and LF line endings give
            // the same lines.
            while ((ch = reader.read()) != -1) {
                char c = (char) ch;
                if (c == '\n') break;
                if (c != '\r') buf.append(c);
            }
        } catch (Exception ignored) {
        }
        // An empty buffer means end of stream only when the last read returned -1. A blank line
        // mid-stream returns "".
        if (buf.length() == 0) {
            return ch == -1 ? null : "";
        }
        return buf.toString();
    }

    /**
     * Returns the theme value for style index 6; the argument is ignored.
     */
    public static int getDefaultStyleColor(int index) {
        // The argument is ignored. This always yields item 112's value, or 0 when item 112 is
        // absent.
        return getStyleColor(6, null);
    }

    /**
     * Returns a theme color for the given style index. Index 6 returns the
     * value of item 112 (or 0); unknown indices fall back to the accent color.
     */
    public static int getStyleColor(int index, ThemeSettings localColors) {
        // A null theme means the shared instance.
        if (localColors == null) {
            localColors = ThemeSettings.getInstance();
        }
        int result;
        switch (index) {
            case 0:       result = localColors.getFocusColor(); break;
            case 1:       result = localColors.getTextColor(); break;
            case 2:       result = localColors.getAccentColor(); break;
            case 3:       result = localColors.getHintColor(); break;
            case 4:       result = localColors.getHighlightColor(); break;
            case 5:       result = localColors.getErrorColor(); break;
            case 6:
                // Style 6 reads item 112 from the page instead of the theme, and 0 means absent.
                result = hasItem(112) ? getItemValue(112) : 0;
                break;
            case 7:       result = localColors.getFrameColor(); break;
            default:      result = localColors.getAccentColor(); break;
        }
        return result;
    }

    /**
     * Returns an alternate theme color by style index. Indices other than
     * 0-5 and 7 return the value of item 112 (or 0).
     */
    public static int getAltStyleColor(int index, ThemeSettings localColors) {
        if (localColors == null) {
            localColors = ThemeSettings.getInstance();
        }
        int result;
        switch (index) {
            case 0:  result = localColors.getBorderColor(); break;
            case 1:  result = localColors.getShadowColor(); break;
            case 2:  result = localColors.getAccentColor(); break;
            case 3:  result = localColors.getDisabledColor(); break;
            case 4:  result = localColors.getLinkColor(); break;
            case 5:  result = localColors.getErrorColor(); break;
            case 7:  result = localColors.getFrameColor(); break;
            // Here item 112 is the fallback for every unlisted index, unlike getStyleColor, which falls
            // back to the accent color.
            default: result = hasItem(112) ? getItemValue(112) : 0; break;
        }
        return result;
    }

    /**
     * Truncates {@code text} to fit within {@code maxWidth} pixels with a "..." suffix
     * when it is too wide to display.
     */
    public static final String ellipsize(String text, int maxWidth, Graphics g) {
        if (text == null) return null;

        // Text that fits is returned unchanged, with no "...".
        int textWidth = g.getFont().stringWidth(text);
        if (textWidth <= maxWidth) return text;

        // Use bold ellipsis width when font is bold (style == 1)
        int ellipsisWidth = g.getFont().getStyle() == Font.STYLE_BOLD
                ? MainCanvas.boldEllipsisWidth : MainCanvas.ellipsisWidth;

        // Starting estimate scaled by the width left after the ellipsis. Example: 100px of text,
        // 60px max and a 10px ellipsis gives 50 characters from a text of length 100.
        int guess = ((maxWidth - ellipsisWidth) * text.length()) / textWidth;
        int textLen = text.length();

        if (g.getFont().stringWidth(text.substring(0, guess)) + ellipsisWidth <= maxWidth) {
            // Text substring fits — extend it
            try {
                // Grow until one more character overflows. Reaching the full length returns the
                // whole text plus "...".
                do {
                    if (++guess > textLen) {
                        if (textLen <= text.length()) {
                            return text.substring(0, textLen).concat("...");
                        }
                        return text.concat("...");
                    }
                } while (g.getFont().stringWidth(text.substring(0, guess)) + ellipsisWidth <= maxWidth);
            } catch (Exception ignored) {}
            try {
                return text.substring(0, --guess).concat("...");
            } catch (Exception ignored) {
                return text.concat("...");
            }
        } else {
            // Text substring too long — shorten it
            try {
                // Shrink until the prefix plus the ellipsis fits, stopping at length 0. The
                // ++guess below then returns the first length that overflows.
                while (--guess > 0
                        && g.getFont().stringWidth(text.substring(0, guess)) + ellipsisWidth > maxWidth);
            } catch (Exception ignored) {}
            try {
                return text.substring(0, ++guess).concat("...");
            } catch (Exception ignored) {
                return text.concat("...");
            }
        }
    }

    /**
     * Replaces the first occurrence of the two-character {@code target} in {@code source}
     * with {@code replacement}.
     * Returns {@code source} unchanged if {@code replacement} is null or {@code target} is absent.
     */
    public static String replaceFirst(String source, String replacement, String target) {
        if (replacement == null) return source;
        int pos = source.indexOf(target);
        if (pos >= 0) {
            // The cut always skips two characters after pos, so target must be two characters
            // long, as "%s" is for fillPlaceholder.
            return source.substring(0, pos) + replacement
                    + source.substring(pos + 2, source.length());
        }
        return source;
    }

    /**
     * Replaces the first {@code %s} placeholder in {@code template} with {@code value}.
     */
    public static String fillPlaceholder(String template, String value) {
        return replaceFirst(template, value, "%s");
    }

    /**
     * Persists {@code value} to the "47" RMS record store (record slot 1).
     */
    public static void saveToStore(String value) {
        RecordStore store = null;
        try {
            // Store "47" holds a single string in record 1. The first save adds that record and
            // later saves overwrite it.
            store = RecordStore.openRecordStore("47", true);
            // Platform default encoding both here and in loadFromStore, so the round trip matches
            // on the same device.
            byte[] data = value.getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            MainCanvas.closeStore(store);
        }
    }

    /**
     * Loads a previously-saved string from the "47" RMS record store.
     * @return the saved string, or null if not present / on error.
     */
    public static String loadFromStore() {
        RecordStore store = null;
        try {
            // Opened without create, so a missing store throws and returns null rather than
            // creating an empty one.
            store = RecordStore.openRecordStore("47", false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            return new String(store.getRecord(1));
        } catch (Exception ignored) {
            return null;
        } finally {
            MainCanvas.closeStore(store);
        }
    }

    /**
     * Draws a simple bordered panel at the left edge with a 2px border.
     * Delegates to {@link #drawBorderedPanel}.
     *
     * @param g        graphics context
     * @param x        ignored (panel starts at 0)
     * @param y        top edge
     * @param borderW  ignored (border is 2px)
     * @param w        panel width
     * @param h        panel height
     * @param dim      ignored
     * @param selected if true, fill with selection highlight color
     */
    public static void drawPanel(Graphics g, int x, int y, int borderW,
                                  int w, int h, boolean dim, boolean selected) {
        // x, borderW and dim are ignored. The panel always sits at x 0 with a 2px border and white
        // dim fill.
        drawBorderedPanel(g, 0, y, 2, w, h, false, selected, 0xFFFFFF, null, 0);
    }

    /**
     * Draws a panel with a border, interior fill and optional background image.
     *
     * @param g          graphics context
     * @param x          left clip origin
     * @param y          top clip origin
     * @param borderW    border thickness
     * @param w          panel width
     * @param h          panel height
     * @param dim        dim mode
     * @param selected   selected / highlighted mode
     * @param fillColor  explicit fill color (0xRRGGBB)
     * @param bgImage    optional background image
     * @param anchorHint optional Graphics anchor for image placement (0 = use theme settings)
     */
    public static void drawBorderedPanel(Graphics g, int x, int y, int borderW,
                                          int w, int h, boolean dim, boolean selected,
                                          int fillColor, Image bgImage, int anchorHint) {
        Image bgImg = null;

        // 1. Determine background image
        if (!dim && !selected) {
            // The theme background (126) applies only to a plain panel. A caller's bgImage
            // overrides it in every mode.
            bgImg = getCachedImage(126);
        }
        if (bgImage != null) {
            bgImg = bgImage;
        }

        // 2. Draw border rectangle (full bounds)
        g.setClip(x, y, w, h);
        g.setColor(AppUtil.getItemValue(124));
        g.fillRect(x, y, w, h);

        // 3. Draw interior fill (inset by border)
        g.setClip(x + borderW, y + borderW, w - borderW * 2, h - borderW * 2);
        // Selected wins over dim. Only dim uses the caller's fillColor; plain panels use item 123.
        if (selected) {
            g.setColor(AppUtil.getItemValue(43));
        } else if (dim) {
            g.setColor(fillColor);
        } else {
            g.setColor(AppUtil.getItemValue(123));
        }
        g.fillRect(x + borderW, y + borderW, w - borderW * 2, h - borderW * 2);

        int tileOrCorner = AppUtil.getItemValue(127);
        int anchorFlags  = AppUtil.getItemValue(128);

        // 4. Draw background image
        if (bgImg != null) {
            // A positive anchorHint positions the image by that anchor. Other anchor combinations
            // draw nothing.
            if (anchorHint > 0) {
                // Anchor-positioned drawing (center, corners, edges)
                switch (anchorHint) {
                    case Graphics.BOTTOM | Graphics.HCENTER:
                        g.drawImage(bgImg, x + (w >> 1), y + h - borderW, anchorHint);
                        break;
                    case Graphics.BOTTOM | Graphics.LEFT:
                        g.drawImage(bgImg, x + borderW, y + h - borderW, anchorHint);
                        break;
                    case Graphics.BOTTOM | Graphics.RIGHT:
                        g.drawImage(bgImg, x + w - borderW, y + h - borderW, anchorHint);
                        break;
                    case Graphics.VCENTER | Graphics.HCENTER:
                        g.drawImage(bgImg, x + (w >> 1), y + (h >> 1), anchorHint);
                        break;
                    case Graphics.VCENTER | Graphics.LEFT:
                        g.drawImage(bgImg, x + borderW, y + (h >> 1), anchorHint);
                        break;
                    case Graphics.VCENTER | Graphics.RIGHT:
                        g.drawImage(bgImg, x + w - borderW, y + (h >> 1), anchorHint);
                        break;
                    case Graphics.TOP | Graphics.HCENTER:
                        g.drawImage(bgImg, x + (w >> 1), y + borderW, anchorHint);
                        break;
                    case Graphics.TOP | Graphics.LEFT:
                        g.drawImage(bgImg, x + borderW, y + borderW, anchorHint);
                        break;
                    case Graphics.TOP | Graphics.RIGHT:
                        g.drawImage(bgImg, x + w - borderW, y + borderW, anchorHint);
                        break;
                }
            } else if (tileOrCorner != 0) {
                // Tile image across the panel
                try {
                    int row = 0;
                    // Columns reset to -1 after overflowing the width, which starts a new row. The
                    // 500-iteration cap bounds the whole tile loop, not one row.
                    for (int col = 0; col < 500; col++) {
                        g.drawImage(bgImg, x + borderW + col * bgImg.getWidth(),
                                    y + borderW + row * bgImg.getHeight(), Graphics.LEFT | Graphics.TOP);
                        if (col * bgImg.getWidth() > w - borderW * 2) {
                            col = -1;
                            row++;
                        }
                        if (row * bgImg.getHeight() > h - borderW * 2) break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Corner-anchored drawing
                switch (anchorFlags) {
                    case Graphics.BOTTOM | Graphics.LEFT:
                        g.drawImage(bgImg, x + borderW, y + h - borderW, anchorFlags);
                        break;
                    case Graphics.BOTTOM | Graphics.RIGHT:
                        g.drawImage(bgImg, x + w - borderW, y + h - borderW, anchorFlags);
                        break;
                    case Graphics.TOP | Graphics.LEFT:
                        g.drawImage(bgImg, x + borderW, y + borderW, anchorFlags);
                        break;
                    case Graphics.TOP | Graphics.RIGHT:
                        g.drawImage(bgImg, x + w - borderW, y + borderW, anchorFlags);
                        break;
                }
            }
        }
    }

    /**
     * Draws a small tick-mark (corner glyph) at the four corners of a panel of
     * the given dimensions that starts at the left edge. Uses color 124 (border color).
     *
     * @param g      graphics
     * @param clipX  unused (panel starts at 0)
     * @param y      top edge
     * @param clipW  unused
     * @param w      panel width
     * @param h      panel height
     */
    public static void drawCorners(Graphics g, int clipX, int y, int clipW, int w, int h) {
        // Dots sit 2px inside each corner, matching the 2px border from drawPanel.
        int clipRight  = w - 4;
        int clipBottom = y + h - 4;
        g.setColor(AppUtil.getItemValue(124));
        g.drawLine(2, y + 2, 2, y + 2);
        g.drawLine(2, clipBottom + 1, 2, clipBottom + 1);
        g.drawLine(clipRight + 1, y + 2, clipRight + 1, y + 2);
        g.drawLine(clipRight + 1, clipBottom + 1, clipRight + 1, clipBottom + 1);
    }

    /**
     * Draws a panel at the left edge with a border, interior fill and an optional image.
     *
     * @param g        graphics
     * @param x        unused (panel starts at 0)
     * @param y        top edge
     * @param borderW  border width (unused, inset is always 2)
     * @param w        panel width
     * @param h        panel height
     * @param img      image to draw in the interior
     * @param fillColor interior fill color
     * @param stretchToFit if true, stretch image to the interior; if false draw it as is
     */
    public static void drawImagePanel(Graphics g, int x, int y, int borderW,
                                       int w, int h, Image img, int fillColor,
                                       boolean stretchToFit) {
        int inset = 2;
        // The panel always starts at x 0, whatever x is passed.
        g.setClip(0, y, w, h);
        g.setColor(AppUtil.getItemValue(124));
        g.fillRect(0, y, w, h);

        g.setClip(inset, y + inset, w - inset * 2, h - inset * 2);
        g.setColor(fillColor);
        g.fillRect(inset, y + inset, w - inset * 2, h - inset * 2);

        if (img != null) {
            if (stretchToFit) {
                Image stretched = scaleImage(img, w - inset * 2, h - inset * 2);
                // The image is centred on a point offset by half the source image's size from the
                // interior's top-left corner.
                g.drawImage(stretched, inset + img.getWidth() / 2,
                            y + inset + img.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(img, inset + img.getWidth() / 2,
                            y + inset + img.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        // Draw corner ticks
        g.setColor(AppUtil.getItemValue(124));
        g.drawLine(inset, y + inset, inset, y + inset);
        g.drawLine(inset, y + h - inset * 2 + 1, inset, y + h - inset * 2 + 1);
        g.drawLine(w - inset * 2 + 1, y + inset, w - inset * 2 + 1, y + inset);
        g.drawLine(w - inset * 2 + 1, y + h - inset * 2 + 1, w - inset * 2 + 1, y + h - inset * 2 + 1);
    }

    /**
     * Draws a sprite from the shared sprite sheet (id 129).
     * The sprite sheet is a grid of 12×12 pixel tiles, four tiles per column.
     *
     * @param g      graphics
     * @param index  tile index (0-based, col = index/4, row = index%4)
     * @param x      x position
     * @param y      y position
     * @param anchor graphics anchor
     */
    public static void drawSprite(Graphics g, int index, int x, int y, int anchor) {
        if (spriteSheet == null) {
            spriteSheet = getCachedImage(129);
        }
        // Each tile is 12px wide, drawn from the sheet at (col*12, row*12)
        int srcX = (index / 4) * 12;
        int srcY = (index % 4) * 12;
        g.drawRegion(spriteSheet, srcX, srcY, 12, 12, Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * Draws an image from the resource store by image id, or a sprite by index.
     *
     * @param g       graphics
     * @param imgId   image content key (sprite is drawn when &le; 1)
     * @param index   sprite index, or image variant when imgId &gt; 1
     * @param x       x position
     * @param y       y position
     * @param anchor  unused; images are drawn with a TOP | LEFT anchor
     */
    public static void drawIconById(Graphics g, int imgId, int index, int x, int y, int anchor) {
        if (imgId <= 1) {
            // Anchor 20 is TOP | LEFT.
            drawSprite(g, index, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Style icon = MainCanvas.findEntryById(imgId);
        if (icon != null) {
            // index mode: 99 = offline, 1 = online, 4 = busy, 3 = away
            if (index <= 0 || index > 99) index = 99;
            Image offline  = icon.offlineImage;
            Image online   = icon.onlineImage;
            Image busy     = icon.busyImage;
            Image away     = icon.awayImage;
            Image toDraw = null;
            if (index == 99 && offline != null) toDraw = offline;
            else if (index == 1 && online   != null) toDraw = online;
            else if (index == 4 && busy     != null) toDraw = busy;
            else if (index == 3 && away     != null) toDraw = away;

            if (toDraw != null) {
                g.drawImage(toDraw, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws the "navigation arrow" sprite (tile 68). */
    public static void drawUpArrow(Graphics g, int x, int y) {
        drawSprite(g, 68, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the secondary-action sprite (tile 69). */
    public static void drawDownArrow(Graphics g, int x, int y) {
        drawSprite(g, 69, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the toggle sprite — tile 61 when selected, tile 60 when off. */
    public static void drawLeftArrow(Graphics g, boolean selected, int x, int y) {
        drawSprite(g, selected ? 61 : 60, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the checkbox sprite — tile 63 checked, tile 62 unchecked. */
    public static void drawRightArrow(Graphics g, boolean checked, int x, int y) {
        drawSprite(g, checked ? 63 : 62, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the info sprite (tile 59). */
    public static void drawInfoIcon(Graphics g, int x, int y) {
        drawSprite(g, 59, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tiles image 130 in 6px steps across a rectangular area.
     */
    public static void tileImage(Graphics g, int x, int y, int w, int h) {
        Image bgImg = getCachedImage(130);
        int row = 0;
        // Same row-wrapping tile loop, with a fixed 6px step and a cap of 100 draws.
        for (int col = 0; col < 100; col++) {
            g.drawImage(bgImg, col * 6 + x, row * 6 + y,
                        Graphics.LEFT | Graphics.TOP);
            if (col * 6 > w) { col = -1; row++; }
            if (row * 6 > h) break;
        }
    }

    /**
     * Draws a progress bar into a w×8 pixel band at (x, y).
     * Uses image 133 tiled, with a position indicator sprite at the midpoint.
     * startStop: 0 = shows start marker (tile 70),
     *            1 = shows stop marker (tile 71).
     */
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int startStop) {
        int barHeight = 8; // actual draw height (bar is 8px tall regardless of h)
        // The clip limits drawing to 8px high whatever h is, and it remains set for the caller.
        g.setClip(x, y, w, barHeight);
        Image barImg = getCachedImage(133);

        int iw = barImg.getWidth();
        int ih = barImg.getHeight();
        int row = 0;
        for (int col = 0; col < 1000; col++) {
            g.drawImage(barImg, col * iw + x, row * ih + y, Graphics.LEFT | Graphics.TOP);
            if (col * iw > w) { col = -1; row++; }
            if (row * ih > barHeight) break;
        }

        if (startStop == 0) {
            // Markers are 12px tiles centred on the band, so the left edge is w/2 - 6. The stop
            // marker sits 4px higher.
            drawSprite(g, 70, x + w / 2 - 6, y, Graphics.LEFT | Graphics.TOP);
        } else if (startStop == 1) {
            drawSprite(g, 71, x + w / 2 - 6, y - 4, Graphics.LEFT | Graphics.TOP);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Math / layout helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Produces {@code count} colors interpolated linearly between {@code colorStart}
     * and {@code colorEnd}. Uses fixed-point 8-bit arithmetic for ARGB components.
     *
     * @param colorStart starting ARGB color
     * @param colorEnd   ending ARGB color
     * @param count      number of entries to fill in the returned array
     * @return array of {@code count} interpolated colors, or null on bad input
     */
    public static final int[] interpolateColors(int colorStart, int colorEnd, int count) {
        // The array is allocated before the checks, so a negative count throws instead of
        // returning null.
        int[] result = new int[count];
        if (colorStart == -1) return null;
        if (count == 0) return null;
        if (count == 1) {
            result[0] = colorStart;
            return result;
        }

        // The unsigned shift keeps alpha in 0-255 for colors with the top bit set.
        int a1 = colorStart >>> 24;
        int r1 = (colorStart >>> 16) & 0xFF;
        int g1 = (colorStart >>> 8)  & 0xFF;
        int b1 = colorStart & 0xFF;

        int a2 = colorEnd >>> 24;
        int r2 = (colorEnd >>> 16) & 0xFF;
        int g2 = (colorEnd >>> 8)  & 0xFF;
        int b2 = colorEnd & 0xFF;

        // Steps are in 8.8 fixed point. Example: from 0 to 255 over 4 colors, the step is
        // (255<<8)/3 = 21760, giving 0, 85, 170, 255.
        int stepA = (a2 - a1 << 8) / (count - 1);
        int stepR = (r2 - r1 << 8) / (count - 1);
        int stepG = (g2 - g1 << 8) / (count - 1);
        int stepB = (b2 - b1 << 8) / (count - 1);

        int accA = a1 << 8;
        int accR = r1 << 8;
        int accG = g1 << 8;
        int accB = b1 << 8;

        result[0] = colorStart;
        for (int i = 1; i < count; i++) {
            accA += stepA;
            accR += stepR;
            accG += stepG;
            accB += stepB;
            // Shifting each accumulator into place drops its fraction. The masks keep only the
            // whole part of each channel.
            result[i] = (accA << 16 & 0xFF000000)
                      | (accR << 8  & 0x00FF0000)
                      | (accG       & 0x0000FF00)
                      | (accB >>> 8);
        }
        return result;
    }

    /** Integer ceiling division: ceil(total / perPage). */
    public static final int ceilDivide(int total, int perPage) {
        // Example: 10 items at 3 per page gives 4. perPage must not be 0.
        return total % perPage > 0 ? total / perPage + 1 : total / perPage;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Rendering primitives
    // ─────────────────────────────────────────────────────────────────────────

    /** Fills a rectangle then draws a beveled border around it. */
    public static void fillRectWithBorder(Graphics g, int left, int right,
                                           int top, int bottom, int fill, int hiLight, int shadow) {
        g.setColor(fill);
        // The fill starts one row below top and stops at bottom, leaving the bevel edges to
        // drawBevel.
        g.fillRect(left, top + 1, right - left, bottom - top - 1);
        drawBevel(g, left, right, top, bottom, hiLight, shadow);
    }

    /** Draws a 2-tone bevel rectangle (hiLight on top/left, shadow on bottom/right). */
    public static void drawBevel(Graphics g, int left, int right,
                                  int top, int bottom, int hiLight, int shadow) {
        g.setColor(hiLight);
        // Lines stop one pixel short of each corner, so the corners stay unpainted and look
        // rounded.
        g.drawLine(left, bottom - 1, left, top + 1);
        g.drawLine(left + 1, top, right - 1, top);
        g.setColor(shadow);
        g.drawLine(right, top + 1, right, bottom - 1);
        g.drawLine(right - 1, bottom, left + 1, bottom);
    }

    /** Draws a two-pixel-wide rectangle outline using theme frame colors 50/51. */
    public static void drawFrame(Graphics g, int left, int right, int top, int bottom) {
        g.setColor(AppUtil.getItemValue(51));
        // Two nested rectangles in item 51 make a 2px outline. Item 50 then repaints the top inner
        // edge.
        g.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
        g.drawRect(left + 2, top + 2, right - left - 4, bottom - top - 4);
        g.setColor(AppUtil.getItemValue(50));
        g.drawLine(left + 1, top + 1, right - 1, top + 1);
    }

    /**
     * Scales {@code img} to {@code newWidth} × {@code newHeight} using nearest-pixel
     * sampling. Reads all pixels via int[] and builds a new Image via RGB.
     */
    public static Image scaleImage(Image img, int newWidth, int newHeight) {
        int srcW = img.getWidth();
        int readWidth = img.getWidth();   // a second copy of the width, used as the row length read
        int srcH = img.getHeight();

        // Use the real height (getHeight) to read the source rows
        int[] srcPixels = new int[srcW * srcH];
        img.getRGB(srcPixels, 0, srcW, 0, 0, readWidth, srcH);

        int[] destPixels = new int[newWidth * newHeight];

        for (int destRow = 0; destRow < newHeight; destRow++) {
            int destRowOff    = destRow * newWidth;
            // Nearest-neighbour mapping: example, for a 10px-high source scaled to 5, dest row 2
            // reads source row 4.
            int srcRowOff     = (destRow * srcH / newHeight) * srcW;
            for (int destCol = 0; destCol < newWidth; destCol++) {
                int srcCol = destCol * readWidth / newWidth;
                destPixels[destRowOff + destCol] = srcPixels[srcRowOff + srcCol];
            }
        }
        // false drops alpha, so transparent pixels become opaque.
        return Image.createRGBImage(destPixels, newWidth, newHeight, false);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Platform capability checks (J2ME system properties)
    // ─────────────────────────────────────────────────────────────────────────

    /** Returns true if the JSR-75 FileConnection API is available. */
    public static boolean isFileConnectionSupported() {
        try {
            // Presence of the version property is the only test; its value is not checked.
            Object version = System.getProperty("microedition.io.file.FileConnection.version");
            return version != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Returns true if the JSR-135 video/camera capture API is available. */
    public static boolean isVideoCaptureSupported() {
        try {
            Object mediaVersion = System.getProperty("microedition.media.version");
            if (mediaVersion == null) return false;
            // Both the media version and supports.video.capture equal to "true" are required. An
            // absent property counts as false.
            Object supports = System.getProperty("supports.video.capture");
            if (supports == null) supports = "";
            return "true".equals(supports);
        } catch (Exception ignored) {
            return false;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Token and string helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns the nth space-separated token from {@code text}.
     * Uses the shared {@code lastTokenIndex} cursor so sequential calls advance.
     * {@code sep} and {@code trim} are ignored.
     */
    private static String nthToken(String text, int n, char sep, boolean trim) {
        // Token 1 starts scanning from -1, so its text begins at index 0.
        int prev  = -1;
        int count = 1;
        if (n > 1) {
            // Resume from the cursor
            prev  = lastTokenIndex;
            // Setting count to n-1 with the cursor on the previous token's separator means one
            // step forward reaches token n. Example: after token 2 of "a b c", the cursor is 1;
            // asking for 3 starts with count 2, steps to index 3 and returns "c".
            count = n - 1;
        }
        int cursor = prev;
        while (true) {
            // The cursor is saved before each step, so on return it points at the separator before
            // the returned token. That is the resume point the next sequential call needs.
            lastTokenIndex = cursor;
            // Only the space character separates tokens. Consecutive spaces give empty tokens.
            int next = text.indexOf(' ', cursor + 1);
            if (n == count) {
                if (next != -1) {
                    return text.substring(cursor + 1, next);
                } else {
                    return text.substring(cursor + 1, text.length());
                }
            }
            // Asking past the last token returns null and leaves the cursor on the last separator
            // found.
            if (next == -1) return null;
            cursor = next;
            count++;
        }
    }

    /**
     * Replaces every occurrence of {@code from} in {@code text} with {@code to}.
     */
    public static String replaceAll(String text, String from, String to) {
        String result = "";
        // Null text, from or to returns text unchanged.
        if (text == null || from == null || to == null) {
            return text;
        }
        int idx;
        while ((idx = text.indexOf(from)) != -1) {
            String before = text.substring(0, idx);
            // The matched text is consumed before the next search, so a replacement that contains
            // from is never matched again.
            text      = text.substring(idx + from.length());
            result += before + to;
        }
        result += text;
        return result;
    }

    /**
     * Counts the number of double-quote characters in {@code s}.
     */
    private static int countQuotes(String s) {
        int count = 0;
        int pos   = 0;
        // Each found quote moves the search one place past it, so adjacent quotes are each
        // counted.
        while ((pos = s.indexOf("\"", pos)) != -1) {
            count++;
            pos++;
            if (pos == s.length()) break;
        }
        return count;
    }

    /** Returns true if {@code s} is null or has length zero. */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Wraps {@code text} to lines of at most {@code maxWidth} px, preferring breaks
     * after any character in {@code breakChars}.
     */
    public static Vector wrapText(String text, Font font, int maxWidth,
                                   String breakChars, int maxLines) {
        Vector lines = new Vector();
        String remaining = text;
        int breakAt = 1;
        try {
            while (!remaining.equals("")) {
                int availWidth = lines.size() == 0 ? maxWidth : maxWidth;
                // A newline at index 0 is not taken as a break here, but it is removed after the
                // line is cut.
                int forceBreak = remaining.indexOf("\n");
                // A forced newline is dropped when the text before it is too wide, letting
                // width-based wrapping split the line instead.
                if (forceBreak > 0 && font.stringWidth(remaining.substring(0, forceBreak - 1)) >= availWidth) {
                    forceBreak = -1;
                }
                if (forceBreak == -1) {
                    int probe;
                    // breakAt starts from the previous line's length, so similar lines take few
                    // probing steps.
                    if (breakAt > remaining.length()) {
                        probe = remaining.length();
                    } else {
                        probe = breakAt;
                        int dir = font.stringWidth(remaining.substring(0, probe)) > availWidth ? -1 : 1;
                        if (probe < remaining.length()) {
                            // Move until the prefix fits and one more character would not. That
                            // gives the widest fit.
                            while (font.stringWidth(remaining.substring(0, probe)) > availWidth
                                || font.stringWidth(remaining.substring(0, probe + 1)) <= availWidth) {
                                probe += dir;
                                if (probe == remaining.length()) break;
                            }
                        }
                    }
                    // Try to break at an extra char boundary if provided
                    if (!breakChars.equals("") && probe < remaining.length()) {
                        int savedProbe = probe;
                        do {
                            // Back off to just after the nearest preferred break character.
                            // Without one, the line keeps the width-based cut.
                            if (breakChars.indexOf(remaining.substring(probe - 1, probe)) != -1) {
                                forceBreak = probe;
                                break;
                            }
                        } while (--probe != 0);
                        if (forceBreak == -1) probe = savedProbe;
                        forceBreak = probe;
                    } else {
                        forceBreak = probe;
                    }
                }
                breakAt = forceBreak;
                lines.addElement(remaining.substring(0, forceBreak));
                if (forceBreak == remaining.length()) {
                    remaining = "";
                } else {
                    remaining = remaining.substring(forceBreak);
                    // A newline at the break is consumed, so it never starts the next line.
                    if (remaining.substring(0, 1).equals("\n")) {
                        remaining = remaining.substring(1);
                    }
                }
            }
        } catch (Exception ignored) {}
        return lines;
    }

    /** Parses a CSS-style color string (named, #hex) to an {@code int} RGB value. */
    public static int parseColor(String colorStr) {
        // Null gives white. Names are matched case-insensitively after trimming.
        if (colorStr == null) return 0xFFFFFF;

        String lower = colorStr.toLowerCase().trim();
        if (lower.equals("black"))   return 0x000000;
        if (lower.equals("blue"))    return 0x0000FF;
        if (lower.equals("cyan"))    return 0x00FFFF;
        if (lower.equals("gray") || lower.equals("grey")) return 0x808080;
        if (lower.equals("green"))   return 0x00FF00;
        if (lower.equals("magenta")) return 0xFF00FF;
        if (lower.equals("red"))     return 0xFF0000;
        if (lower.equals("white"))   return 0xFFFFFF;
        if (lower.equals("yellow"))  return 0xFFFF00;

        // Handle '#' prefix
        if (lower.startsWith("#") && lower.length() > 1) {
            lower = lower.substring(1);
        }
        // Handle '0x' prefix
        if (lower.startsWith("0x") && lower.length() > 2) {
            lower = lower.substring(2);
        }
        // Text that is neither a known name nor hex makes parseInt throw NumberFormatException to
        // the caller.
        return Integer.parseInt(lower, 16);
    }

    /**
     * Joins {@code path} onto {@code base}, adding "http://" to the base when missing.
     * Paths that already start with "http" are returned as is.
     */
    public static String resolveUrl(String path, String base) {
        // Any path starting with "http" counts as absolute, including https.
        if (path.startsWith("http")) return path;
        if (!base.startsWith("http://")) {
            base = "http://" + base;
        }
        // The slash handling keeps exactly one '/' between base and path: "a/" + "/b" gives "a/b",
        // and "a" + "b" gives "a/b".
        if (base.endsWith("/")) {
            if (path.startsWith("/")) {
                return base + path.substring(1, path.length());
            }
            return base + path;
        } else if (path.startsWith("/")) {
            return base + path;
        } else {
            return base + "/" + path;
        }
    }

    /**
     * Returns the directory part of {@code url} (up to and including the last '/')
     * with its http/https scheme. When {@code MainCanvas.siteBaseUrl} is set and the
     * first 43 characters differ from it, that value is returned instead.
     */
    public static String getBaseUrl(String url) {
        boolean secure = false;
        if (url == null) {
            return "";
        }
        if (url.startsWith("http://")) {
            // The scheme is stripped before searching for '/', so the slashes of "//" are not
            // taken as the directory end.
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
            secure = true;
        }
        if (url.length() == 0) {
            return "";
        }
        int lastSlash = url.lastIndexOf('/');
        String dir;
        if (lastSlash != -1) {
            dir = url.substring(0, lastSlash + 1);
        } else {
            dir = url + "/";
        }
        String base;
        if (secure) {
            base = "https://" + dir;
        } else {
            base = "http://" + dir;
        }
        // The first 43 characters are compared case-sensitively. A base that differs from siteBaseUrl
        // within that prefix is replaced by siteBaseUrl. A base shorter than 43 characters also fails
        // the match, because regionMatches returns false when a region runs past the end.
        if (MainCanvas.siteBaseUrl != null && !base.regionMatches(false, 0, MainCanvas.siteBaseUrl, 0, 43)) {
            base = MainCanvas.siteBaseUrl;
        }
        return base;
    }

    /**
     * Resolves {@code relativeUrl} against {@code baseUrl}.
     * Handles query and fragment references, "//", absolute paths, "." and "..".
     */
    public static final String resolveRelativeUrl(String baseUrl, String relativeUrl) {
        if (relativeUrl == null) return baseUrl;
        if (baseUrl     == null) return baseUrl;
        // This compares references, not contents. Only the same "" instance returns here, and
        // other empty strings are caught by the trim check below.
        if (relativeUrl == "")   return baseUrl;

        // Absolute URL (contains ':') — return as-is
        if (relativeUrl.indexOf(":") != -1) return relativeUrl;

        // Blank strings
        if (baseUrl.trim().equals("")) return "";
        if (relativeUrl.trim().equals("")) return "";

        // Extract origin (scheme+host) from base
        String origin = extractOrigin(baseUrl, false);
        String rest   = baseUrl.substring(origin.length()); // path + query + fragment

        if (!origin.startsWith("http")) {
            // Check if the url already starts with this origin (without scheme)
            if (relativeUrl.startsWith(origin)) {
                return "http://" + relativeUrl;
            }
            origin = "http://" + origin;
        }

        String result = "";
        // With rest "/dir/page.html", parts is ["", "dir", "page.html"] and count is 2. The loop
        // below then copies parts[1] up to count-1, keeping the directory and dropping the last
        // segment.
        String[] parts = AppUtil.splitOn(rest, "/");
        int count = parts.length - 1;

        if (relativeUrl.startsWith("?")) {
            int qPos = rest.indexOf("?");
            // A new query replaces the base query but keeps its path.
            if (qPos != -1) return origin + rest.substring(0, qPos) + relativeUrl;
            return origin + rest + relativeUrl;

        } else if (relativeUrl.startsWith("#")) {
            int hPos = rest.indexOf("#");
            if (hPos != -1) return origin + rest.substring(0, hPos) + relativeUrl;
            return origin + rest + relativeUrl;

        } else if (relativeUrl.startsWith("//")) {
            // Protocol-relative references always become http, even when the base is https.
            return "http:" + relativeUrl;

        } else if (relativeUrl.startsWith("/")) {
            return origin + relativeUrl;

        } else if (relativeUrl.startsWith("..")) {
            if (!relativeUrl.equals("..")) {
                String[] segs = AppUtil.splitOn(relativeUrl, "/");
                int dotDotCount = 0;
                String relPart = "";
                for (int i = 0; i < segs.length; i++) {
                    if (segs[i].equals("..")) dotDotCount++;
                    else relPart += "/" + segs[i];
                }
                relativeUrl = relPart;
                // Each ".." drops one more directory segment. Example: base path "/a/b/c.html"
                // with "../x" gives count 2 and the result "/a/x".
                count -= dotDotCount;
            } else {
                relativeUrl = "/";
                count--;
            }

        } else if (relativeUrl.startsWith(".")) {
            if (!relativeUrl.equals(".")) {
                String[] segs = AppUtil.splitOn(relativeUrl, "/");
                // dotCount starts at -1, so a single "./" leaves count unchanged and resolves
                // beside the base page.
                int dotCount = -1;
                String relPart = "";
                for (int i = 0; i < segs.length; i++) {
                    if (segs[i].equals(".")) dotCount++;
                    else relPart += "/" + segs[i];
                }
                relativeUrl = relPart;
                count -= dotCount;
            } else {
                relativeUrl = "/";
            }

        } else {
            relativeUrl = "/" + relativeUrl;
        }

        for (int i = 1; i < count; i++) {
            result += "/" + parts[i];
        }
        result += relativeUrl;

        return origin + result;
    }

    /** Returns the origin (scheme + host) of a URL string. */
    public static final String getOrigin(String url) {
        return extractOrigin(url, true);
    }

    /**
     * Returns the scheme+host portion of {@code url}.
     * If {@code addScheme} is true, prefixes "http://" when no scheme is present.
     */
    private static String extractOrigin(String url, boolean addScheme) {
        int colonPos = url.indexOf(":");
        // len is one past the colon, or 0 without a colon, so afterScheme is the whole string for
        // scheme-less input.
        int len      = colonPos + 1;

        // Scheme-less paths starting with '/' or '.' have no origin.
        if (len <= 0 && (url.startsWith("/") || url.startsWith("."))) return "";

        String afterScheme = url.substring(len);
        String origin;

        if (afterScheme.startsWith("//")) {
            int slash = afterScheme.indexOf("/", 2);
            int endPos = slash + len;
            // "//" marks an authority. The origin ends before the first '/' after the host, or is
            // the whole URL when no path follows.
            origin = endPos > len ? url.substring(0, endPos) : url;
        } else {
            int slash = afterScheme.indexOf("/");
            int endPos = slash + len;
            origin = endPos > len ? url.substring(0, endPos) : url;
        }

        if (addScheme && origin.indexOf(":") == -1 && !origin.startsWith("http")) {
            origin = "http://" + origin;
        }
        return origin;
    }

    /**
     * Looks up a content item by id using the current page.
     * @return true if lookup succeeded, false otherwise.
     */
    public static boolean hasItem(int id) {
        // The id is narrowed to a short before lookup, so ids above 32767 wrap to negative keys.
        // Presence is judged only by a non-null lookup result.
        if (MainCanvas.theme.getValue((short) id) != null) return true;
        return false;
    }

    /**
     * Looks up a content item by id and returns its integer value, or 0 if not found.
     */
    public static int getItemValue(int id) {
        // The value is read only after lookup confirms the id exists, so a missing id yields 0
        // rather than whatever getInt returns for an absent key.
        if (MainCanvas.theme.getValue((short) id) != null) {
            return MainCanvas.theme.getInt((short) id).intValue();
        }
        return 0;
    }

    /** Clears the sprite sheet and all cached images. */
    public static void clearImageCache() {
        // Every slot must be cleared here, or getCachedImage keeps serving an image from the
        // previous page's data.
        spriteSheet        = null;
        cachedImage131     = null;
        cachedBackground   = null;
        cachedImage74      = null;
        cachedImage132     = null;
        cachedImage130     = null;
        cachedImage133     = null;
        cachedImage140     = null;
        cachedImage136     = null;
        cachedImage137     = null;
    }

    /** Returns a cached image, loading and caching it from the current page's data on first access. */
    public static Image getCachedImage(int id) {
        // Return from appropriate cache slot if already loaded
        switch (id) {
            case 74:  if (cachedImage74 != null)       return cachedImage74; break;
            case 126: if (cachedBackground != null)     return cachedBackground; break;
            case 130: if (cachedImage130 != null)       return cachedImage130; break;
            case 131: if (cachedImage131 != null)       return cachedImage131; break;
            case 132: if (cachedImage132 != null)       return cachedImage132; break;
            case 133: if (cachedImage133 != null)       return cachedImage133; break;
            case 136: if (cachedImage136 != null)       return cachedImage136; break;
            case 137: if (cachedImage137 != null)       return cachedImage137; break;
            case 140: if (cachedImage140 != null)       return cachedImage140; break;
        }

        Image loaded = null;
        // Image bytes come from the current page. A cached image stays in its slot until
        // clearImageCache runs, even when the page changes.
        byte[] data = MainCanvas.theme.getBytes((short) id);
        if (data != null) {
            try {
                loaded = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Store in appropriate cache slot
        switch (id) {
            case 74:  cachedImage74   = loaded; return loaded;
            case 126: cachedBackground = loaded; return loaded;
            case 130: cachedImage130  = loaded; return loaded;
            case 131: cachedImage131  = loaded; return loaded;
            case 132: cachedImage132  = loaded; return loaded;
            case 133: cachedImage133  = loaded; return loaded;
            // Ids 136 and 137 never return null: a 1x1 placeholder is cached instead. Callers of
            // these two can draw or measure without a null check, and a failed load is not
            // retried.
            case 136: cachedImage136  = loaded != null ? loaded : Image.createImage(1, 1); return cachedImage136;
            case 137: cachedImage137  = loaded != null ? loaded : Image.createImage(1, 1); return cachedImage137;
            case 140: cachedImage140  = loaded; return loaded;
            // Ids without a slot are decoded again on every call.
            default:  return loaded;
        }
    }

    /**
     * Returns a localized string for the given content key, or null when no
     * string table is loaded.
     */
    public static String getLocalizedString(int id) {
        String result = null;
        if (MainCanvas.languagePack != null) {
            // Strings come from MainCanvas.languagePack. Without it, every id gives null.
            result = MainCanvas.languagePack.getString((short) id);
        }
        return result;
    }

    /**
     * Builds a URL from a source template, optionally substituting a value for %s.
     */
    public static String buildUrl(String source, String value) {
        // Without siteBaseUrl no URL is built, and callers get null.
        if (MainCanvas.siteBaseUrl == null) return null;
        if (!source.startsWith("http")) {
            source = resolveUrl(source, MainCanvas.siteBaseUrl);
        }
        // With a null value the template is returned with its %s still in place.
        if (value == null) return source;
        return fillPlaceholder(source, value);
    }

    /** URL-encodes spaces in a string. */
    public static String encodeSpaces(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case ' ':
                    out.append("%20");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // RMS persistence helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Reads the first record from a named RMS store as a UTF String.
     * Returns null if nothing was stored.
     */
    public static synchronized String readRecordString(
            String storeName, boolean populateCache, String dummy) {
        RecordStore store = null;
        String result = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Only the first enumerated record is read, as a writeUTF string. Records in any other
            // format yield null through the catch.
            if (store.getNumRecords() <= 0) return null;
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                result = dis.readUTF();
            }
            return result;
        } catch (Exception ignored) {
            return result;
        } finally {
            // store is null if opening failed. The resulting exception is swallowed here.
            try { store.closeRecordStore(); } catch (Exception ignored) {}
        }
    }

    /**
     * Loads all records from the given RMS store and returns them as a Hashtable
     * keyed by title. Each record must have been saved with {@link #saveEntries}.
     */
    public static synchronized Hashtable loadEntries(String storeName) {
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // An empty store returns a fresh empty table. A store that cannot be read at all also
            // gives an empty table, never null.
            if (store.getSize() <= 0) {
                MainCanvas.closeStore(store);
                return new Hashtable();
            }
            Hashtable entries = new Hashtable();
            RecordEnumeration re = store.enumerateRecords(null, null, true);
            bais = null;
            dis  = null;
            while (re.hasNextElement()) {
                bais = null;
                dis  = null;
                bais = new ByteArrayInputStream(re.nextRecord());
                dis  = new DataInputStream(bais);
                Card card = new Card();
                int kind = dis.readInt();
                // Kind selects the record layout written by writeEntries: kind 0 has title and
                // key; kinds 1-4 add a description and a length-prefixed byte block.
                switch (kind) {
                    case 0: // text-only card
                        card.kind  = kind;
                        card.title = dis.readUTF();
                        card.key   = dis.readUTF();
                        break;
                    case 1:
                    case 2: { // simple icon card
                        card.kind        = kind;
                        card.title       = dis.readUTF();
                        card.key         = dis.readUTF();
                        card.description = dis.readUTF();
                        byte[] pngData = new byte[dis.readInt()];
                        dis.read(pngData, 0, pngData.length);
                        card.thumbnail = Image.createImage(pngData, 0, pngData.length);
                        card.rawData   = pngData;
                        break;
                    }
                    case 3: { // animated frame card
                        card.kind        = kind;
                        card.title       = dis.readUTF();
                        card.key         = dis.readUTF();
                        card.description = dis.readUTF();
                        byte[] frameData = new byte[dis.readInt()];
                        dis.read(frameData, 0, frameData.length);
                        card.frames  = MainCanvas.decodeImages(frameData);
                        card.rawData = frameData;
                        break;
                    }
                    case 4: { // full-image card
                        card.kind        = kind;
                        card.title       = dis.readUTF();
                        card.key         = dis.readUTF();
                        card.description = dis.readUTF();
                        byte[] fullData  = new byte[dis.readInt()];
                        dis.read(fullData, 0, fullData.length);
                        // Element 0 of the decoded result is taken as the card thumbnail.
                        card.thumbnail = (Image) MainCanvas.decodeImageAndStream(fullData)[0];
                        card.soundData     = fullData;
                        card.rawData   = fullData;
                        break;
                    }
                }
                // Entries are keyed by title, so a later record with the same title replaces an
                // earlier one.
                entries.put(card.title, card);
            }
            MainCanvas.closeStore(store);
            return entries;
        } catch (Exception ignored) {
            MainCanvas.closeStore(store);
            return new Hashtable();
        } finally {
            try { if (bais  != null) bais.close(); }  catch (Exception ignored) {}
            try { if (dis   != null) dis.close(); }   catch (Exception ignored) {}
        }
    }

    /**
     * Saves a Hashtable of Card objects to a new RMS store (deletes old "allemo" first).
     */
    public static synchronized boolean saveEntries(Hashtable entries) {
        return writeEntries(entries);
    }

    /**
     * Writes all entries from {@code hashtable} to the "allemo" RMS store.
     * Deletes and recreates the store first.
     */
    private static synchronized boolean writeEntries(Hashtable entries) {
        ByteArrayOutputStream baos = null;
        DataOutputStream      dos  = null;
        RecordStore           store = null;
        try {
            // The store is deleted, if there is one, and rebuilt so the records always match the table. An exception
            // here means the table is not (fully) written, and false is returned.
            SettingsStore.deleteStore("allemo");
            store = RecordStore.openRecordStore("allemo", true);
            if (entries != null && entries.size() > 0) {
                Enumeration elements = entries.elements();
                Object element = null;
                Card   card   = null;
                baos = new ByteArrayOutputStream();
                while (elements.hasMoreElements()) {
                    baos = new ByteArrayOutputStream();
                    dos  = new DataOutputStream(baos);
                    element = elements.nextElement();
                    // The enumeration holds values. A String is used as a key for a second lookup;
                    // otherwise the element is taken as the Card itself.
                    if (element instanceof String) {
                        card = (Card) entries.get(element);
                    } else {
                        card = (Card) element;
                    }
                    switch (card.kind) {
                        case 0:
                            dos.writeInt(card.kind);
                            dos.writeUTF(card.title);
                            dos.writeUTF(card.key);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            dos.writeInt(card.kind);
                            dos.writeUTF(card.title);
                            dos.writeUTF(card.key);
                            dos.writeUTF(card.description);
                            // Kinds 1-4 all store rawData with a length prefix, the layout
                            // loadEntries reads back. For kind 4 that same block is also reused as
                            // extra on load.
                            dos.writeInt(card.rawData.length);
                            dos.write(card.rawData);
                            break;
                    }
                    dos.flush();
                    byte[] recordBytes = baos.toByteArray();
                    store.addRecord(recordBytes, 0, recordBytes.length);
                }
            }
            return true;
        } catch (RecordStoreFullException e) {
            return false;
        } catch (Exception ignored) {
        } finally {
            try { if (baos  != null) baos.close(); }  catch (Exception ignored) {}
            try { if (dos   != null) dos.close(); }   catch (Exception ignored) {}
            MainCanvas.closeStore(store);
        }
        return false;
    }

    /**
     * Deletes every RMS store listed in MainCanvas.cache (key → record-store-name map).
     * Clears the cache hash table and re-saves the empty index.
     */
    public static boolean clearAllRecords() {
        // Holding the cache lock during deletion and saveRecordIndex keeps the on-disk index
        // consistent with the cleared table.
        synchronized (MainCanvas.cache) {
            Enumeration dbNames = MainCanvas.cache.keys();
            while (dbNames.hasMoreElements()) {
                Object dbName = dbNames.nextElement();
                try {
                    // Each cache value is a record store name. One failed delete does not stop the
                    // rest.
                    String storeName = MainCanvas.cache.get(dbName).toString();
                    RecordStore.deleteRecordStore(storeName);
                } catch (Exception ignored) {}
            }
            MainCanvas.cache.clear();
            saveRecordIndex();
            return true;
        }
    }

    /**
     * Persists the in-memory {@code MainCanvas.cache} hash table to the
     * "40" RMS index store (one record per key→storeName pair).
     */
    public static void saveRecordIndex() {
        synchronized (MainCanvas.cache) {
            RecordStore store = null;
            // Index store "40" is rebuilt from scratch, one record per key/name pair written as
            // two UTF strings.
            try { RecordStore.deleteRecordStore("40"); } catch (Exception ignored) {}
            try {
                store = RecordStore.openRecordStore("40", true);
                Enumeration dbNames = MainCanvas.cache.keys();
                while (dbNames.hasMoreElements()) {
                    Object dbName = dbNames.nextElement();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream      dos  = new DataOutputStream(baos);
                    dos.writeUTF(dbName.toString());
                    dos.writeUTF(MainCanvas.cache.get(dbName).toString());
                    dos.flush();
                    dos.close();
                    // One record is written per pair, so the index order follows Hashtable
                    // enumeration order, which is not fixed.
                    store.addRecord(baos.toByteArray(), 0, baos.size());
                }
            } catch (Exception ignored) {}
            MainCanvas.closeStore(store);
        }
    }

    /**
     * Splits a string on a delimiter, returning an array of substrings.
     * The original source is not modified.
     *
     * @param source    the string to split
     * @param delimiter the delimiter (may be multi-character)
     * @return array of token strings
     */
    public static String[] splitOn(String source, String delimiter) {
        Vector parts = new Vector();
        int start = 0;
        int next  = -1;
        next = source.indexOf(delimiter);
        // Parts are cut between delimiter matches. Adjacent delimiters give empty strings, e.g.
        // "/a//b" gives "", "a", "", "b".
        while (next < source.length() && next != -1) {
            parts.addElement(source.substring(start, next));
            start = next + delimiter.length();
            next  = source.indexOf(delimiter, start);
        }
        // Add the last (or only) part
        parts.addElement(source.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
