/*
 * Draws a busy indicator with a message in one of several layouts chosen by mode, and keeps it
 * moving with a background thread. computeLayout derives the box geometry and cell count from the
 * static MainCanvas sizes, setMessage fits the text into that box, and paint draws the chosen
 * layout. start launches run, which asks the canvas to repaint with flag 16 every 200 ms, or every
 * 500 ms in mode 5, until stop clears the thread field. The frame counter advances only inside
 * paint, so the animation moves as fast as the canvas repaints.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated loading overlay with a message; a background thread triggers repaints.
 */
public final class AnimatedOverlay implements Runnable {
    
    /**
     * frame is the animation counter: in mode 5 it cycles over sprite indices 28 to 31, otherwise
     * it is the head position of a three-cell trail along the cell row, counting from 1.
     */
    private int box_x, box_y,
        frame = 1, box_w;
    
    public int box_h;
    
    /**
     * frame_w holds the number of 16-pixel cells in the animated row, not a width in pixels, and
     * frame_x is the x of the first cell.
     */
    private int message_y,
        frame_w, frame_x;

    public int mode;
    private String message;
    /**
     * Set once the mode 5 strip background and message have been drawn, so incremental repaints
     * redraw only the sprite; cleared by computeLayout and by setMessage in mode 5.
     */
    private boolean backgroundDrawn;
    
    private MainCanvas canvas;  

    
    private int lineHeight;
    /**
     * Read by run on the animation thread; volatile so the null written by stop is seen there and
     * ends the loop.
     */
    private volatile Thread thread;

    
    /**
     * @param canvas the canvas to repaint
     */
    public AnimatedOverlay(MainCanvas canvas, int mode, String message) {
        this.canvas = canvas;
        this.message = message;
        this.mode = mode;
        
        // computeLayout must run before setMessage, which ellipsizes against box_w; in mode 5
        // setMessage also calls canvas, so canvas is assigned first.
        computeLayout();
        setMessage(message);
    }
    
    
    /**
     * Recomputes geometry from the current MainCanvas sizes and mode and restarts the animation
     * from its first frame; the message text keeps its earlier value.
     */
    public final void reset() {
        computeLayout();
    }
    
    
    private void computeLayout() {
        frame = 1;
        backgroundDrawn  = false;
        lineHeight = MainCanvas.itemHeight + 6;
        
        // Modes 1, 2 and 4 fill the screen below the header less 4 pixels; mode 5 is a one-row
        // strip of full width whose counter starts at the first of its four sprites; any other
        // mode gets 7/8 of the width and 15/16 of the body height.
        if (mode == 2 || mode == 1 || mode == 4) {
            frame = 1;
            box_w = MainCanvas.screenWidth - 4;
            box_h = MainCanvas.screenHeight - MainCanvas.headerHeight - 4;
            
        } else if (mode == 5) {
            frame = 28;
            box_w = MainCanvas.screenWidth;
            box_h = MainCanvas.itemHeight + 6;
            
        } else {
            box_w = MainCanvas.screenWidth / 8 * 7;
            box_h = MainCanvas.bodyHeight / 16 * 15;
        }

        box_x = MainCanvas.screenWidth / 2 - box_w / 2;
        
        // Centres the box vertically within the body area below the header.
        box_y = MainCanvas.headerHeight + MainCanvas.bodyHeight / 2 - box_h / 2;
        
        message_y = box_y + box_h / 2;
        frame_w = 4;
        // The box width less 4 pixels each side and 2 more is split into 16-pixel cells. For box_w
        // 236: (236 - 10) / 16 = 14 cells, 224 pixels, and frame_x then leaves (236 - 224) / 2 = 6
        // pixels on each side.
        frame_w = (box_w - frame_w * 2 - 2) / 16;
        frame_x = box_x + (box_w - (frame_w << 4)) / 2;
    }
    
    public final void setMessage(String message) {
        // The strip reserves 24 pixels for the sprite and padding and repaints with
        // Integer.MAX_VALUE, setting every lower flag bit, since the background must be redrawn
        // under the new text; other modes reserve 36 pixels for the icon area plus 12 of margin.
        if (mode == 5) {
            message = AppUtil.ellipsize(message, box_w - 12 - 12, 
                    MainCanvas.graphics);
            this.message = message;
            backgroundDrawn = false;
            canvas.addRepaintFlags(Integer.MAX_VALUE);
            
        } else {
            this.message = AppUtil.ellipsize(message, box_w - 36 - 12, 
                MainCanvas.graphics);
        }
    }
    

    public final void paint(Graphics gfx, boolean incremental) {
        gfx.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (mode == 5) {
            // A full paint, or the first incremental one, redraws the strip background and
            // message; later incremental paints draw only the sprite on top.
            if (!incremental || !backgroundDrawn) {
                backgroundDrawn = true;
                gfx.setClip(0, MainCanvas.screenHeight - box_h, MainCanvas.screenWidth, box_h);
                AppUtil.tileImage(gfx, 0, MainCanvas.screenHeight - box_h, 
                        MainCanvas.screenWidth, box_h);
                
                gfx.setColor(0xffffff);
                gfx.drawString(message, 2 + 2, 
                        MainCanvas.screenHeight - box_h + 1, Graphics.TOP | Graphics.LEFT);
            }
            // The sprite cycles 28, 29, 30, 31 and back to 28, one step per paint.
            if (frame > 31) {
                frame = 28;
            }
            
            AppUtil.drawSprite(gfx, frame, 
                    MainCanvas.screenWidth - 2/*right padding*/ - (6 * 2), 
                    MainCanvas.screenHeight - MainCanvas.rowHeight / 2 - 6 - 1, 
                            Graphics.TOP | Graphics.LEFT);
            frame++;
            gfx.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            
        } else if (mode == 3 || mode == 2) {
            if (incremental) {
                gfx.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                AppUtil.tileImage(gfx, 0, 0, 
                        MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            // The border colour is drawn one pixel outside the box with the corner pixels left
            // out, and the inner fill covers all but that outline, giving rounded corners.
            gfx.setClip(box_x - 1, box_y - 1, box_w + 2, box_h + 2);
            gfx.setColor(AppUtil.getItemValue(44));
            gfx.drawLine(box_x, box_y - 1, box_x + box_w - 1, box_y - 1);
            gfx.fillRect(box_x - 1, box_y, box_w + 2, box_h);
            gfx.drawLine(box_x, box_y + box_h, box_x + box_w - 1, box_y + box_h);
            gfx.setColor(AppUtil.getItemValue(45));
            gfx.fillRect(box_x, box_y, box_w, box_h);
            int iconSpace = 36;
            // Centres the text plus the 36-pixel icon area across the screen: for screen width 240
            // and text width 100, lineX = (240 - 4 - 36 - 100 - 4) / 2 = 48, so the text starts at
            // 52 and image 131 at 154.
            int lineX = (MainCanvas.screenWidth - 4 - iconSpace - gfx.getFont().stringWidth(message) - 4) / 2;
            gfx.setColor(AppUtil.getItemValue(46));
            gfx.drawString(message, lineX + 4, message_y - 19 - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
            gfx.drawImage(AppUtil.getCachedImage(131), 
                    lineX + gfx.getFont().stringWidth(message) + 6, message_y - 39, Graphics.TOP | Graphics.LEFT);
            drawAnimatedFrame(gfx, message_y);
            
        } else if (mode == 1 || mode == 4) {
            int line_y;
            if (mode == 4) {
                AppUtil.drawPanel(gfx, 0, 0, 2, 
                        MainCanvas.screenWidth, MainCanvas.screenHeight, false, true);
                gfx.setClip(0 + 2, 0 + 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4);
                Image heart = AppUtil.getCachedImage(122);
                // If image 122 fits in the upper half, its bottom sits on the box centre and the
                // text starts there; otherwise it is drawn from the top and the text follows
                // directly below it.
                if (heart.getHeight() <= MainCanvas.screenHeight / 2 - 4) {
                    gfx.drawImage(heart, 
                            MainCanvas.screenWidth / 2 - heart.getWidth() / 2, message_y, 
                            Graphics.BOTTOM | Graphics.LEFT);
                    line_y = message_y;
                } else {
                    gfx.drawImage(heart, 
                            MainCanvas.screenWidth / 2 - heart.getWidth() / 2, 2, 
                            Graphics.TOP | Graphics.LEFT);
                    line_y = 2 + heart.getHeight();
                }

                int xLeft = (MainCanvas.screenWidth - 4 - gfx.getFont().stringWidth(message) - 4) / 2;
                gfx.setColor(AppUtil.getItemValue(46));
                gfx.drawString(message, xLeft + 4, line_y, Graphics.TOP | Graphics.LEFT);
                // Moves the cell row one line below the text.
                line_y += lineHeight;
                
            } else {
                AppUtil.drawPanel(gfx, 0, 0, 2, 
                        MainCanvas.screenWidth, MainCanvas.screenHeight, false, false);
                gfx.setClip(0 + 2, 0 + 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4);
                
                int iconSpace = 36;
                int xLeft = (MainCanvas.screenWidth - 4 - iconSpace - gfx.getFont().stringWidth(message) - 4) / 2;
                gfx.setColor(AppUtil.getItemValue(46));
                gfx.drawString(message, xLeft + 4, message_y - 19 - lineHeight / 2, Graphics.TOP | Graphics.LEFT);
                
                gfx.drawImage(AppUtil.getCachedImage(131), 
                        xLeft + gfx.getFont().stringWidth(message) + 6, message_y - 39, Graphics.TOP | Graphics.LEFT);
                line_y = message_y;
            }
            drawAnimatedFrame(gfx, line_y);
            AppUtil.drawCorners(gfx, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
    }
    
    private void drawAnimatedFrame(Graphics g, int y) {
        // Cells frame-2, frame-1 and frame get sprites 65, 66 and 67, forming a three-cell trail,
        // and all others sprite 64; trail positions outside 1..frame_w are not drawn, so the trail
        // enters and leaves the row gradually.
        for (int i = 1; i <= frame_w; i++) {
            if (frame - 2 == i || frame - 1 == i || frame == i) {
                AppUtil.drawSprite(g, (frame - 2 == i) ? 65 
                			: (frame - 1 == i) ? 66 : 67, 
                		    frame_x + 16 * (i - 1), y, Graphics.TOP | Graphics.LEFT);
            } else {
                AppUtil.drawSprite(g, 64, 
                		frame_x + 16 * (i - 1), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        // The counter restarts only once the whole trail has left the row: with 14 cells the last
        // step draws frame 16, where only cell 14 shows sprite 65, then 17 - 2 = 15 > 14 resets
        // frame to 1.
        if (++frame - 2 > frame_w) {
            frame = 1;
        }
    }
    
    /**
     * Each call makes a new thread the current one; an earlier thread no longer matches the field
     * and ends after its current sleep.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stop() {
        thread = null;
    }

    public final void run() {
        Thread current = Thread.currentThread();
        try {
            // The loop runs until stop or another start replaces the field; an interrupt or any
            // other exception ends it silently.
            while (current == thread) {
                if (mode == 5) {
                    Thread.sleep(500);
                } else {
                    Thread.sleep(200);
                }
                canvas.addRepaintFlags(16);
            }
        } catch (Exception e) {}
    }
}
