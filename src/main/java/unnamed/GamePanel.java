/*
 * Takes one camera snapshot and shows it as a scaled preview under a gradient header. The
 * constructor picks a snapshot size from setting 8, builds the header colours, opens a capture
 * player and appends its viewfinder to the canvas camera form. Running the thread captures the
 * image, retrying with simpler parameters on some errors, scales it to three fifths of the screen,
 * and sets state to 2; it then closes the player and returns the display to the canvas. The
 * constructor must succeed before run is called, because run reads videoControl.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class GamePanel extends Thread
{
    private MainCanvas       canvas;
    private VideoControl     videoControl;
    private Player           player;

    /**
     * Encoded bytes from getSnapshot; null until a capture succeeds, and reset to null on most
     * failures.
     */
    public byte[]   snapshotData;
    /**
     * Suffix appended to "encoding=jpeg"; stays null when setting 8 is outside 0 to 8, and run
     * then asks for the device's default format.
     */
    private String   sizeParams;
    private int      sourceWidth;
    private int      sourceHeight;
    private Image    snapshot;
    public int       state = 1; //process state. 1: working 2: have photo

    /**
     * One colour per header row, gradientRows entries, interpolated between item values 62 and 63.
     */
    private int[]  gradientColors;
    private int      gradientRows;
    private int      previewWidth;
    private int      previewHeight;
    
    public GamePanel(MainCanvas canvas) throws Exception
    {
        this.canvas = canvas;
        // Header height is the item height plus 6 pixels.
        gradientRows = MainCanvas.itemHeight + 6;
	switch(SettingsStore.getSetting(8))
        {
            // Device class 0 gets landscape 320x240; any other class gets portrait 120x160.
            case 0:
                //自动，由系统决定
                if(MainCanvas.deviceClass == 0)
                    sizeParams = "&width=320&height=240";
                else
                    sizeParams = "&width=120&height=160";
                break;
            case 1:
                sizeParams = "&width=120&height=160";
                break;
            case 2:
                sizeParams = "&width=240&height=320";
                break;
            case 3:
                sizeParams = "&width=288&height=352";
                break;
            case 4:
                sizeParams = "&width=480&height=640";
                break;
            case 5:
                sizeParams = "&width=160&height=120";
                break;
            case 6:
                sizeParams = "&width=320&height=240";
                break;
            case 7:
                sizeParams = "&width=352&height=288";
                break;
            case 8:
                sizeParams = "&width=640&height=480";
                break;
        }

	gradientColors = AppUtil.interpolateColors(AppUtil.getItemValue(62), AppUtil.getItemValue(63), gradientRows);

        try
	{
            try
            {
                // Some devices accept only the video locator; if that also throws, the outer catch
                // closes and rethrows.
                player = Manager.createPlayer("capture://image");
            }
            catch(Exception err)
            {
                player = Manager.createPlayer("capture://video");
            }
            try
            {
                // Realize and prefetch failures are ignored; a player that is really unusable
                // fails later at getControl or start and reaches the outer catch.
                player.realize();
            }
	    catch(Exception err)
            {
            }
            try
            {
                player.prefetch();
            }
	    catch(Exception err)
            {
            }
            videoControl = (VideoControl)player.getControl("VideoControl");
            // With USE_GUI_PRIMITIVE on MIDP the returned object is an Item, so it can be appended
            // to the form as the viewfinder.
            canvas.cameraForm.append((Item)
            videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
	    // Device class 1 gets a fixed viewfinder size, with a smaller one for a single user agent.
	    if(MainCanvas.deviceClass == 1)
	    {
                if(MainCanvas.userAgent.indexOf("EricssonW300c") >= 0)
                    videoControl.setDisplaySize(116, 108);
                else
                    videoControl.setDisplaySize(120, 160);
            }
            player.start();
        }
	catch(Exception err)
        {
            // read the state before closing, which clears the player
            String playerState = player != null ? String.valueOf(player.getState()) : "null";
            try
            {
		closePlayer();
            }
	    catch(Exception ex)
            {
            }
            // The player state number, or "null" if no player was created, is appended so the
            // caller can tell how far setup got.
            throw new Exception(err.getMessage() + " " + playerState);
        }
    }

    /**
     * Fits the longer side to three fifths of the matching screen size and keeps the aspect ratio;
     * for a 640x480 source on a 240-wide screen, width is 144 and height 480*144/640 = 108.
     */
    private Image scaleImage(Image inputImage)
    {
        sourceWidth = inputImage.getWidth();
        sourceHeight = inputImage.getHeight();
        if(sourceWidth > sourceHeight)
        {
            previewWidth = 3 * MainCanvas.screenWidth / 5;
            previewHeight = sourceHeight * previewWidth / sourceWidth;
        }
        else
        {
            previewHeight = 3 * MainCanvas.screenHeight / 5;
            previewWidth = sourceWidth * previewHeight / sourceHeight;
        }
        Image outputImage = Image.createImage(previewWidth, previewHeight);
        Graphics outputGraphics = outputImage.getGraphics();
        // nearest-neighbour scaling, one clipped pixel at a time
        for(int y = 0; y < previewHeight; y++)
        {
            for (int x = 0; x < previewWidth; x++)
            {
                outputGraphics.setClip(x, y, 1, 1);
                // With a 1x1 clip, drawing the whole source at this offset puts source column
                // x*sourceWidth/previewWidth at column x; for x=10, 640 and 144 that is column 44,
                // so dx is -34.
                int dx = x - (x * sourceWidth / previewWidth);
                int dy = y - (y * sourceHeight / previewHeight);
                outputGraphics.drawImage(inputImage, dx, dy, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(outputImage);
    }

    /**
     * Each capture path that succeeds sets state to 2; a MediaException retries plain JPEG, and an
     * IllegalArgumentException retries the default format.
     */
    public final void run()
    {
        try
        {
            snapshotData = null;
            if(sizeParams == null)
                snapshotData = videoControl.getSnapshot(null);
	    else
                snapshotData = videoControl.getSnapshot("encoding=jpeg" + sizeParams);
            snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
            state = 2;
        }
	catch(SecurityException err)
        {
            // Permission refused: a notice is shown and state stays 1.
            canvas.pushNotice(AppUtil.getLocalizedString(353), 43, AppUtil.getLocalizedString(120), 10, 1, -1);
        }
	catch(MediaException err)
        {
            // Retry without the size parameters; only the generic catch below also sets state to 2
            // and clears the buffers.
            snapshotData = null;
            try
	    {
                snapshotData = videoControl.getSnapshot("encoding=jpeg");
                snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
                state = 2;
            }
	    catch(MediaException ex)
            {
                canvas.pushNotice(ex.toString(), MainCanvas.actionCode, AppUtil.getLocalizedString(120), 10, 2, -1);
            }
	    catch(IllegalArgumentException ex)
            {
                canvas.pushNotice(ex.toString(), MainCanvas.actionCode, AppUtil.getLocalizedString(120), 10, 2, -1);
            }
	    catch(Exception ex)
            {
                canvas.pushNotice(ex.toString(), MainCanvas.actionCode, AppUtil.getLocalizedString(120), 10, 2, -1);
                snapshotData = null;
		snapshot = null;
                state = 2;
            }
        }
	catch(IllegalArgumentException err)
        {
            // Retry with the default format; no catch on this path changes state.
            snapshotData = null;
            try
	    {
                snapshotData = videoControl.getSnapshot(null);
                snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
                state = 2;
            }
	    catch(SecurityException ex)
            {
                canvas.pushNotice("ERR06: " + AppUtil.getLocalizedString(353), 43, AppUtil.getLocalizedString(120), 10, 1, -1);
            }
	    catch(MediaException ex)
            {
                canvas.pushNotice("ERR05: " + ex.toString(), MainCanvas.actionCode, AppUtil.getLocalizedString(120), 10, 2, -1);
            }
	    catch(IllegalArgumentException ex)
            {
                canvas.pushNotice("ERR04: " + ex.toString(), MainCanvas.actionCode, AppUtil.getLocalizedString(120), 10, 2, -1);
            }
            catch (Exception ex)
            {
                canvas.pushNotice("ERR03: " + ex.toString(), MainCanvas.actionCode, AppUtil.getLocalizedString(120), 10, 2, -1);
            }
        }
        catch (OutOfMemoryError err)
        {
            // Dropping both buffers lets the gc call in finally reclaim them; the notice reports
            // total and free memory.
            snapshotData = null;
            snapshot = null;
            canvas.pushNotice("TotalMEM: " + Runtime.getRuntime().totalMemory() + " FreeMEM: " + Runtime.getRuntime().freeMemory(), 43, AppUtil.getLocalizedString(120), 10, 1, -1);
            state = 2;
        }
	catch(Exception err)
        {
            snapshotData = null;
            snapshot = null;
            canvas.pushNotice("ERR02: " + err.getMessage(), 43, AppUtil.getLocalizedString(120), 10, 1, -1);
            state = 2;
        }
	finally
        {
            // Runs on every path: frees memory, releases the camera, and shows the canvas again.
            System.gc();
            try
            {
		closePlayer();
            }
	    catch(Exception err)
            {
                canvas.pushNotice("ERR01: " + err.getMessage(), 43, AppUtil.getLocalizedString(120), 10, 1, -1);
            }
            canvas.display.setCurrent(canvas);
        }
        // Every flag bit except the sign bit is set, asking the canvas for a full repaint.
        canvas.addRepaintFlags(Integer.MAX_VALUE);
    }

    /**
     * After a successful close both fields are null, so a second call does nothing; errors are
     * swallowed.
     */
    public final void closePlayer()
    {
	try
        {
            if(player != null)
                player.close();
            player = null;
            videoControl = null;
        }
	catch(Exception err)
        {
        }
    }

    public final void paintPreview(Graphics g)
    {
        // The panel fills the area below the header; the clip is then reset to the full screen
        // before the header lines are drawn.
        AppUtil.drawPanel(g, 0, gradientRows, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - gradientRows, false, false);

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        for (int y = 0; y < gradientRows; y++)
        {
            g.setColor(gradientColors[y]);
            // Drawing to width plus 1 makes sure the rightmost column is covered.
            g.drawLine(0, y, MainCanvas.screenWidth + 1, y);
        }
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(AppUtil.getItemValue(64));
        // The title is centred in the header: y is half the header height minus half the font
        // height.
        g.drawString(AppUtil.getLocalizedString(292), MainCanvas.screenWidth / 2, gradientRows / 2 - MainCanvas.measureFontHeight(g) / 2, Graphics.TOP | Graphics.HCENTER);
        if(state == 1)
	{
                g.setColor(AppUtil.getItemValue(48));
                // Waiting text, shown while capture is still running or after a failure that left
                // state at 1.
                g.drawString(AppUtil.getLocalizedString(238), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
        }
	else if(state == 2 && snapshot != null)
        {
            // In state 2 the snapshot may be null after a failed capture; nothing is drawn then.
            g.drawImage(snapshot, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Corners are drawn last so they sit on top of the panel and the preview.
        AppUtil.drawCorners(g, 0, gradientRows, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - gradientRows);
    }
}
