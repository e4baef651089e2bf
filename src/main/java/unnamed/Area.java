package unnamed;

/**
 * The right and bottom fields are never set here, so they stay 0 unless a caller assigns them.
 */
public final class Area {
	public int x, y, right, bottom;
	public int color = -1;
	Area(int color, int x, int y) {
		this.color = color;
		this.x = x;
		this.y = y;
	}
	
}
