/*
 * Paints a text input box: a bevel, a frame when focused, and the text drawn one character at a
 * time, wrapping onto new lines within maxWidth for at most maxLines lines. Characters past the
 * last line are not drawn.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class WrappedText {
    public String name;
    public String text;
    public String prompt;
    public int maxLines;
    public int maxWidth;
    public int maxChars;

    WrappedText() {
        this.maxLines = 1;
        this.maxWidth = 5;
        this.maxChars = 320;
    }

    public final void paint(Graphics graphics, int x, int y, int width, int height, boolean focused) {
        AppUtil.drawBevel(graphics, x, width, y, height, AppUtil.getItemValue(52), AppUtil.getItemValue(53));
        // The frame spans maxWidth from x, not the width argument.
        if (focused) { AppUtil.drawFrame(graphics, x, x + this.maxWidth, y, height); }
        if (this.text == null || this.text.length() <= 0) { return; }

        // Draw text content
        graphics.setColor(AppUtil.getItemValue(47)); // Text color
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Font font = graphics.getFont();

        char[] chars = new char[this.text.length()];
        this.text.getChars(0, this.text.length(), chars, 0);

        int totalWidth = 0;
        int adjustmentX = 0;
        int lineCount = 1;

        int currentY = y + 1;
        int currentX = x + 2;

        // totalWidth is the running width of the current line: with maxWidth 20 and 6-pixel
        // characters the fourth reaches 24, starts a new line and restarts the count at 6; on the
        // last allowed line it ends the drawing instead.
        for (int i = 0; i < chars.length; i++) {
            int charWidth = font.charWidth(chars[i]);
            totalWidth += charWidth;

            if (totalWidth > this.maxWidth) {
                if (lineCount >= this.maxLines) break;

                lineCount++;
                currentY += font.getHeight() + 1;
                totalWidth = charWidth;
                currentX = x + 2;
            }

            graphics.drawChar(chars[i], currentX, currentY, Graphics.TOP | Graphics.LEFT);
            // The next x comes from the running width, so after a wrap it sits one character past
            // the left padding.
            currentX = totalWidth + x + 2;
        }
    }
}
