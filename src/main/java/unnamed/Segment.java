package unnamed;

/**
 * A text run of a given type; x and y are set elsewhere.
 */
public final class Segment {
	public int type;
	public String text;
	public int x, y;
	
	public Segment(int type, String text) {
		this.type = type;
		this.text = text;
	}
}
