package unnamed;

/**
 * The width and height fields are never set here, so they stay 0 unless a caller assigns them.
 */
public final class Area {
	public int x, y, width, height;
	public int id = -1;
	Area(int color, int x, int y) {
		this.id = color;
		this.x = x;
		this.y = y;
	}
	
}
