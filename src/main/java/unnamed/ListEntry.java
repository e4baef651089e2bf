package unnamed;

/**
 * One row of ListMenu: type 1 is a group, 2 a room (its caption is drawn at the right), 3 the
 * group's follower line and 4 a header link (hint holds its url). Children carry their group's id.
 */
public final class ListEntry {
    public String text;
    public String caption;
    public String hint;
    public int type;
    public int icon;
    /** Number of rows that follow a group row and belong to it. */
    public int childCount;
    /**
     * A group row and the rows that follow it share this id.
     */
    public short id;
    public boolean marked;
    public boolean collapsed;
    /** A follower shows the placeholder text until it is set. */
    public boolean loaded;
    public boolean pinned;
    public boolean removable;

    /**
     * The flags start false and childCount starts at 0; callers set them after construction.
     */
    public ListEntry(String text, int type, short id, int icon, String caption, String hint) {
        this.text = text;
        this.type = type;
        this.id = id;
        this.icon = icon;
        this.caption = caption;
        this.hint = hint;
    }
}
