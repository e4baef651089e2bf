package unnamed;

/**
 * A position and text together with a player element.
 */
public final class Hyperlink {
    public int x, y;
    public String text;
    public SoundPlayer element;

    public Hyperlink(int firstItem, int lastItem) {
        this.x = firstItem;
        this.y = lastItem;
    }
}
