/*
 * Lays out Bookmark items in a centred grid of square cells sized from the emoticon size. Each
 * item is drawn as its icon, as a colour swatch, or as a dotted empty cell. The navigation methods
 * move selectedIndex and topRow under this object's lock. Changes to the item list and drawing
 * synchronise on items instead. drawGrid() reports a keyword whose bookmark has no icon yet, and
 * setThumbnail() later stores an icon and title on the first bookmark with that keyword.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paged grid of bookmark icons or colour swatches. selectedIndex is 1-based across all items; topRow
 * is the 1-based item row shown at the top, so it moves one row at a time, not a whole screen.
 */
public final class ThumbnailGrid
{
	private int columns;
	private int rows;
	private int cellSize;
	
	/**
	 * Starts at 5 and is lowered by drawGrid() when fewer than 5 items remain past the caller's
	 * offset.
	 */
	private int visibleCount;
	
	private Vector items;
	
	private int selectedIndex = 1;
	private int topRow = 1;
	
	/**
	 * Two cells of margin are left on each axis. Example: screenWidth 176 and emoticonSize 16 give
	 * cellSize 19, and 176 / 19 - 2 gives 7 columns.
	 */
	public ThumbnailGrid()
	{
		cellSize = MainCanvas.emoticonSize + 3;
	
		columns = MainCanvas.screenWidth / cellSize - 2;
		rows = MainCanvas.screenHeight / cellSize - 2;
		
		items = new Vector();
		
		visibleCount = 5;
	}
	
	public final int getVisibleCount()
	{
		return visibleCount;
	}
	
	public final void addItem(Bookmark bookmark)
	{
		synchronized (items)
		{
			items.addElement(bookmark);
		}
	}
	
	public final void clear()
	{
		synchronized (items)
		{
			if (items != null)
			{
				items.removeAllElements();
			}
		}
	}
	
	/**
	 * Recomputes only the cell metrics. selectedIndex and topRow keep their values.
	 */
	public final void updateLayout()
	{
		cellSize = MainCanvas.emoticonSize + 3;
		
		columns = MainCanvas.screenWidth / cellSize - 2;
		rows = MainCanvas.screenHeight / cellSize - 2;
	}
	
	/**
	 * Draws one screen of cells and returns the keyword of the last bookmark drawn without an icon, or
	 * null if there is none.
	 */
	public final String drawGrid(Graphics graphics, Vector pickedKeywords, int offset)
	{
		synchronized (items)
		{
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			// Centres the grid horizontally on the screen, and vertically within the body height.
			int left = (MainCanvas.screenWidth - columns * cellSize) / 2;
			int top = (MainCanvas.bodyHeight - rows * cellSize) / 2;
			
			AppUtil.drawPanel(graphics, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, false, false);
			
			int x = left;
			int y = top;
			
			boolean empty = true;
			
			Bookmark bookmark = null;
			
			int row = topRow;
			
			Image icon = null;
			
			String unloadedKeyword = null;
			
			// set once a bookmark without a loaded icon stops further lookups
			int stop = 0;
			
			for (int line = 1; line <= rows; line++)
			{
				for (int col = 1; col <= columns; col++)
				{
					int index = (row - 1) * columns + col;
					
					if (index - 1 < items.size())
					{
						// After the first icon-less keyword not in pickedKeywords, or any icon-less keyword
						// when pickedKeywords is null, lookups stop, and the remaining cells draw as empty.
						if (stop == 0)
						{
							bookmark = (Bookmark)items.elementAt(index - 1);
							// An item with a keyword and colour -1 is drawn as an icon. An item
							// with colour 0 or above is drawn as a filled swatch.
							if ((bookmark.keyword != null) && (bookmark.color == -1))
							{
								if (bookmark.icon != null)
								{
									icon = bookmark.icon;
									
									graphics.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
									
									empty = false;
								}
								else
								{
									unloadedKeyword = bookmark.keyword;
									if (pickedKeywords == null)
									{
										stop = 1;
									}
									else if (pickedKeywords.size() <= 5)
									{
										String keyword = bookmark.keyword;
										boolean found = false;
										for (int i = 0; i < pickedKeywords.size(); i++)
										{
											if (pickedKeywords.elementAt(i).toString() == keyword)
											{
												found = true;
												break;
											}
										}
										if (!found) {
											stop = 1;
										}
									}
								}
							}
							else if (bookmark.color >= 0)
							{
								if (index - 1 < items.size())
								{
									graphics.setColor(bookmark.color);
									graphics.fillRect(x, y, cellSize - 3, cellSize - 3);
									graphics.setColor(AppUtil.getDefaultStyleColor(6));
									graphics.drawRect(x, y, MainCanvas.emoticonSize - 1, MainCanvas.emoticonSize - 1);
									empty = false;
								}
								else
								{
									bookmark = null;
								}
							}
						}
					}
					// Example: with 12 items and offset 9, visibleCount becomes 3.
					if ((empty) && (items.size() - offset < 5)) {
						visibleCount = (items.size() - offset);
					}
					if (empty)
					{
						graphics.setColor(AppUtil.getItemValue(70));
						graphics.setStrokeStyle(Graphics.DOTTED);
						graphics.drawRect(x, y, MainCanvas.emoticonSize - 1, MainCanvas.emoticonSize - 1);
						graphics.setStrokeStyle(Graphics.SOLID);
					}
					empty = true;
					
					if (selectedIndex == index)
					{
						graphics.setColor(AppUtil.getItemValue(71));
						graphics.drawRect(x - 1, y - 1, cellSize - 2, cellSize - 2);
						graphics.drawRect(x - 2, y - 2, cellSize, cellSize);
						// icon is set only when this cell drew an icon. In that case the icon is
						// drawn again below the grid, next to a caption of the form "[title]
						// keyword".
						if (icon != null)
						{
							graphics.drawImage(icon, left, cellSize * rows + 12, Graphics.LEFT | Graphics.TOP);
							
							String caption;
							
							if ((caption = "[" + AppUtil.ellipsize(bookmark.title, MainCanvas.screenWidth / 2, graphics) + "] " + bookmark.keyword) != null)
							{
								graphics.setColor(AppUtil.getItemValue(69));
								graphics.drawString(AppUtil.ellipsize(caption, MainCanvas.screenWidth - left - cellSize - 2, graphics), left + cellSize, cellSize * rows + 12, Graphics.LEFT | Graphics.TOP);
							}
						}
					}
					icon = null;
					
					x += cellSize;
					
					bookmark = null;
				}
				row++;
				y += cellSize;
				x = left;
			}
			if (topRow > 1)
			{
				AppUtil.drawUpArrow(graphics, left + columns * cellSize, (MainCanvas.bodyHeight - rows * cellSize) / 2);
			}
			// The down arrow appears while items lie past the last visible row. Example: topRow 1
			// with 7 columns and 6 rows needs more than 42 items.
			if ((topRow - 1) * columns + rows * columns < items.size()) {
				AppUtil.drawDownArrow(graphics, left + columns * cellSize, cellSize * rows);
			}
			AppUtil.drawCorners(graphics, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight);
			
			return unloadedKeyword;
		}
	}
	
	public final synchronized String getSelectedName()
	{
		synchronized (items)
		{
			// The cursor can rest on an empty cell past the last item. In that case an empty name
			// is returned, and getSelectedColor() returns -1.
			if (selectedIndex > items.size()) {
				return "";
			}
			return ((Bookmark)items.elementAt(selectedIndex - 1)).keyword;
		}
	}
	
	public final synchronized int getSelectedColor()
	{
		synchronized (items)
		{
			if (selectedIndex > items.size()) {
				return -1;
			}
			return ((Bookmark)items.elementAt(selectedIndex - 1)).color;
		}
	}
	
	public final boolean moveUp()
	{
		synchronized (this)
		{
			// When the cursor is in the top visible row, the view scrolls up one row first. With
			// topRow 1 the move is refused.
			if (topRow * columns >= selectedIndex)
			{
				if (topRow != 1) {
					topRow -= 1;
				} else {
					return false;
				}
			}
			selectedIndex -= columns;
		}
		return true;
	}
	
	public final boolean moveDown()
	{
		synchronized (this)
		{
			// Inside the view, the cursor moves down one row without scrolling. On the last
			// visible row, the view scrolls only if the item count reaches the end of that row.
			// Example: with 7 columns, 6 rows and topRow 1, the cursor moves freely up to index
			// 35. From 36 to 42 it needs at least 42 items.
			if ((topRow + rows - 2) * columns >= selectedIndex) {
				selectedIndex += columns;
			} else if ((topRow + rows - 1) * columns <= items.size())
			{
				topRow += 1;
				selectedIndex += columns;
			}
			else
			{
				return false;
			}
		}
		return true;
	}
	
	public final boolean moveRight()
	{
		synchronized (this)
		{
			// At the right edge, the cursor wraps to the first cell of the next row if more items
			// exist. It scrolls one row when that row is below the view.
			if (selectedIndex % columns == 0)
			{
				if (selectedIndex < items.size())
				{
					selectedIndex += 1;
					if ((topRow + rows - 1) * columns < selectedIndex) {
						topRow += 1;
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				selectedIndex += 1;
			}
		}
		return true;
	}
	
	public final boolean moveLeft()
	{
		synchronized (this)
		{
			// At the left edge, the cursor wraps to the last cell of the previous row. It scrolls
			// up when that row is above the view.
			if (selectedIndex % columns == 1)
			{
				if (selectedIndex > 1)
				{
					selectedIndex -= 1;
					if ((topRow - 1) * columns >= selectedIndex) {
						topRow -= 1;
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				selectedIndex -= 1;
			}
		}
		return true;
	}
	
	public final boolean pageDown()
	{
		synchronized (this)
		{
			// Refused when the last visible row already reaches past the last item.
			if ((topRow + rows - 1) * columns > items.size()) {
				return false;
			}
			// Pages by rows - 1, keeping one row of overlap, while a full further screen exists.
			// Otherwise the last item row is aligned to the bottom. Example: 60 items, 7 columns,
			// 6 rows and topRow 1 give ceilDivide 9 - 6 + 1, so topRow 4 and selectedIndex 22.
			if ((topRow + 2 * rows - 1) * columns < items.size())
			{
				topRow = (topRow + rows - 1);
				selectedIndex = ((topRow - 1) * columns + 1);
			}
			else
			{
				topRow = (AppUtil.ceilDivide(items.size(), columns) - rows + 1);
				selectedIndex = ((topRow - 1) * columns + 1);
			}
		}
		return true;
	}
	
	public final boolean pageUp()
	{
		synchronized (this)
		{
			if (topRow == 1) {
				return false;
			}
			// Goes back by rows - 1 and clamps to the first row. Example: topRow 4 with 6 rows
			// gives -1, so topRow becomes 1 and selectedIndex becomes 1.
			if (topRow - rows + 1 <= 1)
			{
				topRow = 1;
				selectedIndex = 1;
			}
			else
			{
				topRow = (topRow - rows + 1);
				selectedIndex = ((topRow - 1) * columns + 1);
			}
		}
		return true;
	}
	
	public final void setThumbnail(String title, Image icon, String keyword)
	{
		synchronized (items)
		{
			for (int i = 0; i < items.size(); i++)
			{
				Bookmark bookmark;
				// Each bookmark checked before the match must have a non-null keyword. Only the
				// first match is updated.
				if ((bookmark = (Bookmark)items.elementAt(i)).keyword.equals(keyword))
				{
					bookmark.icon = icon;
					bookmark.title = title;
					break;
				}
			}
		}
	}
}
