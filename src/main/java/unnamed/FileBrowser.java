/*
 * Browses the device file system on a worker thread and shows one picture file at a time. The UI
 * side calls activate() and the scroll methods, which change state under this object's lock, and
 * calls paint(). activate() records a task and a path and wakes run(). run() then lists the file
 * system roots or a directory into entries, or reads and decodes a picture into image, and asks
 * owner to repaint. pathStack holds the directories entered; the "..." entry at the head of each
 * listing pops it to go back, or returns to the roots.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends Thread
{
	// 0 = file list, 1 = image view
	public int mode;

	// message to display
	public String message;

	// image we're displaying
	public byte[] imageData;
	public Image image;

	/**
	 * Receives the error notices and the repaint requests.
	 */
	private MainCanvas owner;

	// listed entries and the path stack
	private Vector entries;
	/**
	 * Directory paths entered, newest last; the last one is the directory being listed, and the
	 * first one is a root.
	 */
	private Vector pathStack;

	// currently selected item
	private int selected;

	// offset where we start drawing
	private int listTop;

	/**
	 * Height of the default font. It is the pitch of the unselected list rows and the height of
	 * the gradient header strip.
	 */
	private int lineHeight;
	/**
	 * Height of the highlighted box around the selected row: the large font plus 4 pixels.
	 */
	private int rowHeight;
	/**
	 * Leaves a right margin of lineHeight pixels, where the scroll arrows are drawn.
	 */
	private int textWidth;
	/**
	 * Image pan offsets in pixels. The scroll methods keep them inside the image, and run() resets
	 * both after each load.
	 */
	private int scrollY;
	private int scrollX;

	// current task we're performing: 0 = list roots, 1 = list directory, 2 = load image, -1 = idle
	public int task;

	// path to load
	private String currentPath;

	/**
	 * Rebuilt on every drawMessage() call, with one colour per pixel row of the header.
	 */
	private int[] gradientColors;

	private Vector wrappedLines = new Vector();

	/**
	 * Reads its metrics from MainCanvas statics, so those must be set before construction. task
	 * keeps its default value 0, so once the thread is started, run() lists the roots first.
	 */
	public FileBrowser(MainCanvas canvas)
	{
		owner = canvas;
		lineHeight = MainCanvas.graphics.getFont().getHeight();
		listTop = MainCanvas.itemHeight + 6;
		rowHeight = MainCanvas.largeFont.getHeight() + 4;
		textWidth = MainCanvas.screenWidth - lineHeight;

		mode = 0;
		message = AppUtil.getLocalizedString(238);
		entries = new Vector();
		pathStack = new Vector();
	}

	/**
	 * Loads a whole file into memory. Every failure reaches the caller as a plain Exception that
	 * carries only a message.
	 */
	private static byte[] readFile(String path) throws Exception
	{
		FileConnection connection = null;
		InputStream stream = null;

		try
		{
			int size;
			// The size is checked before any buffer is allocated, so files over 512000 bytes never
			// reach the allocation.
			if ((size = (int)(connection = (FileConnection) Connector
					.open("file:///" + path, Connector.READ)).fileSize()) > 512000) // 500kb max
			{
				System.gc();

				// This exception is caught by the generic handler below and thrown again with the
				// same message.
				throw new Exception(AppUtil.getLocalizedString(125));
			}

			stream = connection
					.openInputStream();

			// fileSize() is read a second time, and that value sets the buffer length.
			byte[] data = new byte[size = (int)connection
					.fileSize()];
			// A single read call can return fewer bytes than requested, so reading goes on until
			// the buffer is full or the stream ends.
			for (int read = 0, n; read < size && (n = stream.read(data, read, size - read)) > 0; read += n);

			System.gc();

			return data;
		}
		catch (SecurityException e)
		{
			throw new Exception(AppUtil.getLocalizedString(384));
		}
		catch (OutOfMemoryError e)
		{
			throw new Exception(AppUtil.getLocalizedString(419));
		}
		catch (Exception e)
		{
			throw new Exception(e.getMessage());
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
				}
			}

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception e)
				{
				}
			}

			System.gc();
		}
	}

	/**
	 * Fills entries with a "..." entry followed by the directory's contents, and moves the
	 * selection back to the first row.
	 */
	private void listDirectory(String path)
	{
		selected = 0;

		FileConnection connection = null;

		try
		{
			connection = (FileConnection) Connector.open("file:///"
					+ path, Connector.READ);

			// entries is cleared only after list() succeeds, so a failed open or list leaves the
			// previous listing on screen.
			Enumeration names = connection.list();

			entries.removeAllElements();

			// With a single stacked path the listing is of a root, and the null path makes
			// activate() go back to the roots list. Otherwise activate() only checks that the path
			// is non-null, then pops the stack.
			if (pathStack.size() == 1)
			{
				entries.addElement(new Option(36, 0, null,
						"..."));
			}
			else
			{
				entries.addElement(new Option(
						36,
						0,
						pathStack.elementAt(pathStack.size() - 1)
								.toString(), "..."));
			}

			while (names.hasMoreElements())
			{
				String name = (String)names.nextElement();
				String lower = name.toLowerCase();

				// The kind code comes from the lowercased name. A trailing "/" gives 32, .mp3
				// gives 34, .gif/.jpeg/.jpg/.png give 33, a trailing "..." gives 36, and anything
				// else gives 35. The entry's path is the directory path followed directly by the
				// name.
				entries.addElement(new Option(lower.endsWith("/") ? 32
						: lower.endsWith(".mp3") ? 34
						: !lower.endsWith(".gif")
						&& !lower.endsWith(".jpeg")
						&& !lower.endsWith(".jpg")
						&& !lower.endsWith(".png") ? (lower
						.endsWith("...") ? 36 : 35)
						: 33, 0, path + name, name));
			}
		}
		catch (Exception e)
		{
			this.owner
					.pushNotice(e.toString(), MainCanvas.actionCode, AppUtil.getLocalizedString(120),
							MainCanvas.currentMode, 2, -1);
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Draws a vertical gradient across the top lineHeight pixel rows, one line per row, then
	 * centres text on it in the small proportional font.
	 */
	private void drawMessage(Graphics graphics, String text)
	{
		gradientColors = AppUtil.interpolateColors(AppUtil.getItemValue(62), AppUtil.getItemValue(63), lineHeight);

		for (int i = 0; i < lineHeight; i++)
		{
			graphics.setColor(gradientColors[i]);
			graphics.drawLine(0, i, MainCanvas.screenWidth + 1, i);
		}

		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(AppUtil.getItemValue(64));
		graphics.drawString(text, MainCanvas.screenWidth / 2, lineHeight / 2 - MainCanvas.measureFontHeight(graphics) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public final void paint(Graphics graphics)
	{
		AppUtil.drawPanel(graphics, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, false, false);

		graphics.setClip(2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4);

		graphics.setColor(AppUtil.getItemValue(47));

		int y;
		int top;
		
		if (mode == 0 && entries.size() > 0) // pick file mode
		{
			// The selected row is centred vertically. Example: screenHeight 160 and rowHeight 20
			// give top 70.
			y = top = (MainCanvas.screenHeight) / 2 - rowHeight / 2;
			
			AppUtil.fillRectWithBorder(graphics, 2, textWidth + 2,
					top, top + rowHeight, AppUtil.getItemValue(66), AppUtil
							.getItemValue(67), AppUtil
							.getItemValue(68));

			AppUtil.drawSprite(graphics,
					((Option)entries.elementAt(selected)).code, 4,
					MainCanvas.screenHeight / 2 - 6, Graphics.LEFT | Graphics.TOP);

			graphics.setFont(MainCanvas.largeFont);
			graphics.setColor(AppUtil.getItemValue(83));
			graphics.drawString(AppUtil.ellipsize(
					((Option)this.entries.elementAt(this.selected)).label,
					this.textWidth
							- (8 + 12), graphics), 20,
					MainCanvas.screenHeight / 2
							- graphics.getFont().getHeight() / 2,
					Graphics.LEFT | Graphics.TOP);

			graphics.setFont(MainCanvas.graphics.getFont());

			if (selected > 0)
			{
				// Rows above the selection are drawn upwards, one lineHeight apart, until one
				// reaches the header. Example: with top 70 and lineHeight 14, rows go at 56, 42,
				// 28 and 14, and the loop stops at 14.
				for (int i = this.selected - 1; i >= 0; i--)
				{
					y -= lineHeight;

					AppUtil.drawSprite(graphics,
							((Option)this.entries.elementAt(i)).code, 4, y,
							Graphics.LEFT | Graphics.TOP);

					graphics.setColor(AppUtil.getItemValue(84));
					graphics.drawString(AppUtil.ellipsize(
							((Option)this.entries.elementAt(i)).label,
									this.textWidth
											- (8 + 12), graphics), 20,
							y, Graphics.LEFT | Graphics.TOP);

					if (y <= lineHeight) {
						break;
					}
				}

				AppUtil.drawUpArrow(graphics, MainCanvas.screenWidth
						- lineHeight / 2 - 4, MainCanvas.screenHeight
						/ 2 - rowHeight / 2 - 4);
			}

			y = MainCanvas.screenHeight / 2 + rowHeight / 2;
			
			if (selected < (entries.size() - 1))
			{
				// Rows below the selection start just under the box. Example: y is 90, then 104,
				// and so on, until y reaches screenHeight - lineHeight, which is 146.
				for (int i = selected + 1; i < entries.size(); i++)
				{
					AppUtil.drawSprite(graphics,
							((Option)this.entries.elementAt(i)).code, 4,
							y, Graphics.LEFT | Graphics.TOP);

					graphics.setColor(AppUtil.getItemValue(84));
					graphics.drawString(AppUtil.ellipsize(
							((Option)this.entries.elementAt(i)).label,
									this.textWidth
											- (8 + 12), graphics), 20,
							y, Graphics.LEFT | Graphics.TOP);

					if (y >= (MainCanvas.screenHeight - lineHeight)) {
						break;
					}

					y += lineHeight;
				}

				AppUtil.drawDownArrow(graphics, MainCanvas.screenWidth
						- lineHeight / 2 - 4, MainCanvas.screenHeight
						/ 2 + rowHeight / 2 + 4);
			}

			drawMessage(graphics, AppUtil.getLocalizedString(280));
		}
		else if (mode == 1) // image mode
		{
			// image is null while a load is running and after a failed load, so message is shown
			// in both cases.
			if (this.image == null)
			{
				graphics.setColor(AppUtil
						.getItemValue(48));

				String text = message;
				int centerX = MainCanvas.screenWidth / 2;
				int textTop = MainCanvas.screenHeight / 2
						- (graphics.getFont().getHeight() + 4) / 2;
				
				Font font = MainCanvas.mediumFont;
				int anchor = Graphics.HCENTER | Graphics.TOP;

				synchronized (this.wrappedLines)
				{
					wrappedLines = new Vector();

					if (text != null)
					{
						Vector lines = AppUtil.wrapText(text,
								font, MainCanvas.screenWidth - 15 - 15,
								" ,.;?!", 0);

						for (int i = 0; i < lines.size(); i++) {
							wrappedLines
									.addElement((String)lines.elementAt(i));
						}
					}

					int spacing = font.getHeight() + 2;

					graphics.setFont(font);

					for (int i = 0; i < wrappedLines.size(); i++) {
						graphics.drawString(
								wrappedLines.elementAt(i).toString(), centerX,
								textTop + i * spacing, anchor);
					}
				}
			}
			else {
				// The image is shifted down by lineHeight so that its top edge sits under the
				// header strip at scroll offset 0.
				graphics.drawImage(this.image, -scrollX, lineHeight
						- scrollY, Graphics.LEFT | Graphics.TOP);
			}

			drawMessage(graphics, AppUtil.getLocalizedString(292));
			
			if (image != null)
			{
				if (scrollY != 0) {
					AppUtil.drawUpArrow(graphics, textWidth
							+ lineHeight / 2, lineHeight + 4);
				}

				// The visible height is the screen less two lineHeight strips. This matches the
				// bottom edge that scrollDown() computes.
				if (scrollY + MainCanvas.screenHeight - 2 * lineHeight < image.getHeight()) {
					AppUtil.drawDownArrow(graphics,
							MainCanvas.screenWidth - lineHeight / 2,
							MainCanvas.screenHeight - 2 * lineHeight);
				}

				if (scrollX > 0) {
					AppUtil.drawLeftArrow(graphics, true, 2,
							MainCanvas.screenHeight - 2 * lineHeight + 6);
				}

				if (scrollX + textWidth < image.getWidth()) {
					AppUtil.drawRightArrow(graphics, true, textWidth,
							MainCanvas.screenHeight - 2 * lineHeight + 6);
				}
			}
		}

		AppUtil.drawCorners(graphics, 0, listTop, 2,
				MainCanvas.screenWidth, MainCanvas.screenHeight
						- this.listTop);
	}

	public final void scrollDown()
	{
		synchronized (this)
		{
			if (mode == 0)
			{
				if (selected < (entries.size() - 1)) {
					selected += 1;
				}
			}
			else if (mode == 1)
			{
				// Scrolls in 20-pixel steps, with the last step cut short so the bottom edge meets
				// the image. Example: height 300, screenHeight 160 and lineHeight 14 give a span
				// of 132. At scrollY 150 the bottom is 282, and the remainder 18 moves scrollY to
				// 168.
				int bottom = scrollY + MainCanvas.screenHeight - 2 * lineHeight;

				if ((image != null) && (image.getHeight() > bottom))
				{
					if (image.getHeight() - bottom < 20) {
						scrollY += (image.getHeight() - bottom);
					}
					else
						scrollY += 20;
				}
			}
		}
	}

	public final void scrollUp()
	{
		synchronized (this)
		{
			if (mode == 0)
			{
				if (selected > 0) {
					selected -= 1;
				}
			}
			else if (mode == 1)
			{
				// Steps back by 20 pixels and clamps at 0.
				if (scrollY > 0)
				{
					if (scrollY > 20) {
						scrollY -= 20;
					}
					else
						scrollY = 0;
				}
			}
		}
	}

	/**
	 * Returns true only when scrollX changed. This can happen only in image mode.
	 */
	public final boolean scrollLeft()
	{
		synchronized (this)
		{
			if (mode == 1)
			{
				if (scrollX > 0)
				{
					if (scrollX > 20) {
						scrollX -= 20;
					}
					else
						scrollX = 0;

					return true;
				}

				return false;
			}
		}

		return false;
	}

	public final boolean scrollRight()
	{
		synchronized (this)
		{
			if (mode == 1)
			{
				if ((image != null) && (scrollX + textWidth < image.getWidth()))
				{
					// The last step is cut short. Example: image width 250, textWidth 162, scrollX
					// 80 leave 8 pixels, so scrollX becomes 88.
					if (image.getWidth() - scrollX - textWidth > 20) {
						scrollX += 20;
					}
					else {
						scrollX += image.getWidth() - scrollX - textWidth;
					}
					return true;
				}

				return false;
			}
		}

		return false;
	}

	public final void activate()
	{
		synchronized (this)
		{
			// With nothing listed, a notice is shown and run() is not woken.
			if (entries.size() == 0)
			{
				owner
						.pushNotice(
								AppUtil.getLocalizedString(316) + " ERR:01 ",
								43,
								AppUtil.getLocalizedString(152),
								MainCanvas.currentMode,
								1, -1);
				owner.addRepaintFlags(Integer.MAX_VALUE);
				
				return;
			}
			
			int code;

			if ((code = ((Option)entries.elementAt(selected)).code) == 32)
			{
				// The new directory is pushed before listing, so listDirectory() sees it as the
				// top of pathStack.
				currentPath = ((Option)entries.elementAt(selected)).path;
				pathStack.addElement(currentPath);
				task = 1;
			}
			else if (code == 36)
			{
				if (((Option)entries.elementAt(selected)).path == null)
				{
					// Task 0 makes run() clear pathStack and rebuild the roots list.
					task = 0;
				}
				else
				{

					// The top entry is the directory shown now. Popping it leaves its parent on
					// top, and the parent is listed next.
					pathStack.removeElementAt(pathStack.size() - 1);
					currentPath = pathStack
							.elementAt(pathStack.size() - 1).toString();
					task = 1;
				}
			}
			else if (code == 33)
			{
				mode = 1;
				task = 2;
				currentPath = ((Option)entries.elementAt(selected)).path;
			}

			// Codes other than 32, 33 and 36 leave task unchanged; run() is still woken. notify()
			// is legal here because the lock on this is held.
			try
			{
				notify();
			}
			catch (Exception e)
			{
			}
		}
	}

	/** Marks the task run() took as finished, unless activate() asked for another meanwhile. */
	private synchronized void done(int current, String path)
	{
		// Compares the currentPath reference with the one run() read, so storing any new path,
		// even for the same task, keeps the new task pending.
		if (task == current && currentPath == path)
			task = -1;
	}

	/**
	 * Worker loop: task 0 lists roots, 1 lists currentPath, 2 loads an image. When idle it waits
	 * up to 30 seconds for notify(). A task set while one runs is kept: task goes back to -1 only
	 * if neither it nor currentPath changed meanwhile.
	 */
	public final void run()
	{
		while (true)
		{
			// task and currentPath are read once at the top, and done() compares against these
			// copies.
			int current = task;
			String path = currentPath;

			if (current == 0)
			{
				pathStack.removeAllElements();

				Enumeration roots;

				try
				{
					String root;

					for (roots = FileSystemRegistry
							.listRoots(), entries.removeAllElements(); roots
							.hasMoreElements();)
					{
						// Only root names shorter than 5 characters are kept. Each becomes a code
						// 32 entry whose path is the root, so entering it puts one path on
						// pathStack.
						if ((root = (String)roots.nextElement()).length() < 5) {
							entries.addElement(new Option(32,
									0, root, root));
						}
					}
				}
				catch (SecurityException e)
				{
					owner.pushNotice(AppUtil.getLocalizedString(25),
							MainCanvas.actionCode, AppUtil
									.getLocalizedString(120),
							MainCanvas.currentMode, 2,
							-1);
				}
				catch (Exception e)
				{
					owner
							.pushNotice(AppUtil
									.getLocalizedString(316)
									+ " ERR02: "
									+ e.getMessage(),
									MainCanvas.actionCode,
									AppUtil
											.getLocalizedString(120),
									MainCanvas.currentMode,
									2, -1);
				}

				done(current, path);
			}
			else if (current == 1)
			{
				listDirectory(currentPath);

				done(current, path);
			}
			else if (current == 2)
			{
				try
				{
					// image is cleared first so that paint() shows message while the file loads.
					image = null;
					imageData = readFile(currentPath);
					// If reading or decoding fails, image stays null and message holds the error;
					// paint() shows message only while image is null.
					image = Image.createImage(imageData, 0,
							imageData.length);
				}

				catch (OutOfMemoryError e)
				{
					message = AppUtil.getLocalizedString(419);
				}
				catch (Exception e)
				{
					message = e.getMessage();
				}

				done(current, path);

				scrollY = 0;
				scrollX = 0;
			}
			else
			{
				synchronized (this)
				{
					try
					{
						// task is checked again while holding the lock. activate() sets task under
						// the same lock before it calls notify(), so a request made after the
						// top-of-loop check is not missed.
						if (task == -1)
							wait(30000L);
					}
					catch (Exception e)
					{
					}
				}
			}

			// This runs after every branch, including a wait that timed out. When idle, a repaint
			// is requested at least every 30 seconds.
			System.gc();
			this.owner.addRepaintFlags(Integer.MAX_VALUE);	
		}
	}
}
