/*
 * Holds a piece of text with the font style, size and colour the graphics context had when it was
 * made, and paints it in one of three ways: highlighted, on its own background colour, or plain.
 * Later changes to that graphics context do not alter the label.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel {
    private int style;
    private String text;
    private int color;
    private int size;
    public int backgroundColor = -1;
    
    TextLabel(Graphics graphics, String text) {
        this.style = graphics.getFont().getStyle();
        this.text = text;
        this.color = graphics.getColor();
        this.size = graphics.getFont().getSize();
        this.backgroundColor = -1;
    }
		
    /**
     * highlighted draws the text highlighted, and themed chooses focused or unfocused colours.
     * backgroundColor applies only when it is 0 or more.
     */
    public final void paint(Graphics graphics, int x, int y, boolean highlighted, boolean themed, boolean useHighlight) {
        // Empty text draws nothing, not even a background.
        if (this.text.length() == 0) { return; }

        // The face is always proportional; only style and size come from construction.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, this.style, this.size));

        if (highlighted) {
            if (themed) {
                graphics.setColor(AppUtil.getItemValue(59)); // focused background
            } else {
                graphics.setColor(0xFF); // unfocused background
            }

            // The fill reaches one pixel left and one right of the text and is one font height
            // tall.
            graphics.fillRect(x - 1, y, graphics.getFont().stringWidth(this.text) + 2, graphics.getFont().getHeight());
            graphics.setStrokeStyle(Graphics.SOLID);
            
            // The highlight ignores the label's own colour.
            if (themed) {
                graphics.setColor(AppUtil.getItemValue(60));
            } else {
                graphics.setColor(0xFFFFFF);
            }
            
            graphics.drawString(this.text, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (useHighlight && this.backgroundColor >= 0) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(x - 1, y, graphics.getFont().stringWidth(this.text) + 2, graphics.getFont().getHeight());
            graphics.setStrokeStyle(Graphics.SOLID);
            graphics.setColor(this.color);
            graphics.drawString(this.text, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(this.color);
            graphics.drawString(this.text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
