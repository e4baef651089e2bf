/*
 * Draws a centred message dialog with a title header, an icon on the left and word-wrapped body
 * text that scrolls one line at a time. The constructors pick a default icon from style when none
 * is given and take their sizes from MainCanvas; setText wraps text into the line list and sizes
 * the body; scrollDown and scrollUp slide a fixed-size window over that list, and paint draws the
 * window with scroll arrows. setText and paint both lock the line list, so lines are never painted
 * half-added.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    
	/**
	 * scrollOffset and lastVisible are the first and last line indices drawn; scrollDown and
	 * scrollUp move both together, so the window keeps its size.
	 */
	private int boxWidth, boxHeight,
    maxLines, lineHeight, 
    lastVisible,
    headerHeight, 
    padding,
    scrollOffset, maxWidth,
    iconHeight, iconWidth;
    

	public int style;
    public int choice = -1;
    
    /** Title shown in the header */
	private String title;
    
    private Vector lines;
    private Image icon;
    
    
    public DialogBox(int style, String title) {
        this.style = style;
        this.title = title;
        layout();
    }
    
    public DialogBox(int style, String title, Image icon) {
        this.style = style;
        this.title = title;
        this.icon = icon;
        layout();
    }
    
    
    private void layout() {
    	// Style 2 uses image 137 and any other style image 136, unless an icon was passed to the
    	// constructor.
    	if (icon == null) {
	        if (style == 2) {
	            icon = AppUtil.getCachedImage(137);
	        } else {
	            icon = AppUtil.getCachedImage(136);
	        }
        }

        iconHeight = icon.getHeight();
        iconWidth = icon.getWidth();

        headerHeight = MainCanvas.itemHeight + MainCanvas.font.getHeight();
        lineHeight = MainCanvas.itemHeight + 6;
        padding = 12;
        int marginSide = 15;
        maxWidth = MainCanvas.screenWidth - marginSide;
        
        // Line count from 14/16 of the body height, minus one: for bodyHeight 256 and lineHeight
        // 26, 256 / 16 * 14 = 224, 224 / 26 = 8, giving 7.
        maxLines = MainCanvas.bodyHeight / 16 * 14 / lineHeight - 1;
        lines = new Vector();
        boxWidth = maxWidth;
    }
    
    
    public final void setText(String textBody) {
        Vector lines = this.lines; synchronized(lines) {
            
        if (textBody != null) {    
            // Text wraps into the box width left after the icon and padding.
            final int mainPartWidth = boxWidth - (iconWidth + padding);
            
            String breakChars = " ,.;?!";
            Vector wrappedLines = 
                        AppUtil.wrapText(textBody, MainCanvas.graphics.getFont(), mainPartWidth, breakChars, 0);
            
            // Lines are appended, so repeated calls add to the text already held, and the box
            // height is recomputed from the total count.
            for (int i = 0; i < wrappedLines.size(); i++) {
                this.lines.addElement((String)wrappedLines.elementAt(i));
            }
            
            if (lines.size() <= maxLines) {
                boxHeight = lines.size() * lineHeight;
                lastVisible = lines.size() - 1;
                
            } else {    
                boxHeight = maxLines * lineHeight;
                lastVisible = maxLines - 1;
            }
            
            // The body is never shorter than the icon plus 4 pixels, even for one line.
            if (boxHeight < iconHeight + 4) {
                boxHeight = iconHeight + 4;
            }
        }}
    }
    
    
    /** Scrolls down the text on screen */
    public final boolean scrollDown() {
        // Moves the window down one line unless the last line is already showing; the result tells
        // whether anything moved.
        if (lastVisible != lines.size() - 1) {
            scrollOffset++;
            lastVisible++;
            return true;
        } else {
            return false;
        }
    }

    public final boolean scrollUp() {
        // Mirror of scrollDown: moves up only while the first line is hidden.
        if (this.scrollOffset != 0) {
            scrollOffset--;
            lastVisible--;
            return true;
        } else {
            return false;
        }
    }

    public final void paint(Graphics g, int y) {
        synchronized (lines) {
            // Box and header are centred on the whole screen, not only the body area.
            int drawX = MainCanvas.screenWidth / 2 - boxWidth / 2,
                drawY = MainCanvas.screenHeight / 2 - (boxHeight + headerHeight) / 2;
            
            g.setClip(drawX - 1, drawY - 1, boxWidth + 2, boxHeight + headerHeight + 2);
            
            // Style 2 uses colours 38, 42, 39 and 40 for border, body, title and text; other
            // styles use 33, 37, 34 and 35.
            if (style == 2) {
                g.setColor(AppUtil.getItemValue(38));
            } else {
                g.setColor(AppUtil.getItemValue(33));
            }
            // Border outline with its corner pixels left out; the body fill below the header then
            // covers its inside.
            g.drawLine(drawX, drawY, 
                    drawX + boxWidth - 1, drawY);
            
            g.fillRect(drawX - 1, drawY + 1, 
                    boxWidth + 2, boxHeight + headerHeight - 1);
            
            g.drawLine(drawX, drawY + boxHeight + headerHeight, 
                drawX + boxWidth - 1, drawY + boxHeight + headerHeight);
            
            if (style == 2) {
                g.setColor(AppUtil.getItemValue(42));
            } else {
                g.setColor(AppUtil.getItemValue(37));
            }
            g.fillRect(drawX, drawY + headerHeight, boxWidth, boxHeight);
            
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (style == 2) {
                g.setColor(AppUtil.getItemValue(39));
            } else {
                g.setColor(AppUtil.getItemValue(34));
            }
            final String shownTitle = AppUtil.ellipsize(title, boxWidth - (6 + 6), g);
            g.drawString(shownTitle, drawX + boxWidth / 2, 
                drawY + headerHeight / 2 - MainCanvas.font.getHeight() / 2 + 1, 
                	Graphics.TOP | Graphics.HCENTER);
            
            // The y argument is overwritten here, so the dialog is centred vertically whatever
            // value the caller passes.
            y = MainCanvas.screenHeight / 2 - (boxHeight + headerHeight) / 2;
            
            g.drawImage(icon, drawX + 5, y + headerHeight + 1, 
                	(Graphics.TOP | Graphics.LEFT));
            
            // Text starts right of the icon, and each line is drawn 5 pixels further in.
            drawX += this.iconWidth + 5;
            y = MainCanvas.screenHeight / 2 - (boxHeight + headerHeight) / 2;
            drawY = y + headerHeight;
            for (int i = scrollOffset; i <= lastVisible; i++) {
                g.setFont(MainCanvas.font);
                String line = lines.elementAt(i)
                        		.toString();
                
                if (style == 2) {
                    g.setColor(AppUtil.getItemValue(40));
                } else {
                    g.setColor(AppUtil.getItemValue(35));
                }
                // A single visible line (lastVisible 0) is centred vertically in the body instead
                // of starting at its top.
                if (lastVisible == 0) {
                	//vCenter align string
                    drawY = drawY + boxHeight / 2 - MainCanvas.font.getHeight() / 2;
                }
                
                
                g.drawString(line, drawX + 5, drawY, Graphics.TOP | Graphics.LEFT);
                drawY += lineHeight;
            }
            //drawY is now below the last line drawn
            //x of the scroll arrows
            drawX += boxWidth - padding;
            // The up arrow sits at the top of the text area while lines are hidden above; the down
            // arrow is placed from drawY, one line below the last drawn line, while lines remain
            // below.
            if (scrollOffset > 0) {
                //top 'up' scroll arrow
                AppUtil.drawUpArrow(g, drawX, 
                		MainCanvas.screenHeight / 2 - (boxHeight + headerHeight) / 2 + headerHeight + 1);
            }
            if (lastVisible < lines.size() - 1) {
                //lower 'down' scroll arrow
                AppUtil.drawDownArrow(g, drawX, drawY - padding);
            }
        }
    }
}
