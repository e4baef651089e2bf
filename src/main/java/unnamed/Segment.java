package unnamed;

/**
 * A text run of a given type; start and end are set elsewhere.
 */
public final class Segment {
	public int type;
	public String text;
	public int start, end;
	
	public Segment(int type, String text) {
		this.type = type;
		this.text = text;
	}
}
