/*
 * Draws a one-line box whose width is the text width plus 10 pixels, with a bevel, a vertical
 * color gradient, a frame when selected, and the text inset 6 pixels.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LabelRow
{

	public LabelRow(String label, String text)
	{
		super();
		this.label = label;
		this.text = text;
	}

	public final void draw(Graphics g, int left, int top, int bottom, boolean isSelected)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int right = left + g.getFont().stringWidth(this.text) + 10;
		AppUtil.drawBevel(g, left, (right), top, bottom,
				AppUtil.getItemValue(52), AppUtil.getItemValue(53));

		int colorIndex = 0;
			// Asks for bottom - top - 1 colors, one per interior row from top + 1 to bottom - 1;
			// for example, top 10 and bottom 20 give 9 rows.
			int fillColors[] = AppUtil.interpolateColors(
					AppUtil.getItemValue(18),
					AppUtil.getItemValue(19), (bottom - top) - 1);
			for (int i = top + 1; i <= bottom - 1; i++)
			{
				g.setColor(fillColors[colorIndex++]);
				g.drawLine(left + 1, i, (right) - 1, i);
			}

		if (isSelected)
		{
			AppUtil.drawFrame(g, left, (right), top, bottom);
		}

		g.setColor(AppUtil.getItemValue(20));
		g.drawString(this.text, left + 6, (top) + 1, Graphics.TOP | Graphics.LEFT);
	}

	String label;
	String text;
}
