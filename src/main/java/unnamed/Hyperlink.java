package unnamed;

/**
 * The first and last item of a link, its url and, for an audio link, its player.
 */
public final class Hyperlink {
    public int firstItem, lastItem;
    public String url;
    public SoundPlayer player;

    public Hyperlink(int firstItem, int lastItem) {
        this.firstItem = firstItem;
        this.lastItem = lastItem;
    }
}
