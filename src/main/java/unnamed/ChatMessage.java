package unnamed;

/**
 * One row of a ListMenu3. A row draws either rightLabel or, when that is null, hint in a small box
 * at its right; detail is kept for the caller and not drawn. kind 2 marks a special row.
 */
public final class ChatMessage {
    public int iconIndex;
    public String text;
    public byte kind;
    public String rightLabel;
    public int value;
    public String detail;
    public String hint;
    public boolean checked;
    public boolean separator;

    public ChatMessage(int iconIndex, String text, byte kind, String rightLabel, int value,
            String detail, String hint, boolean checked) {
        this.iconIndex = iconIndex;
        this.text = text;
        this.kind = kind;
        this.rightLabel = rightLabel;
        this.value = value;
        this.detail = detail;
        this.hint = hint;
        this.checked = checked;
    }

    /**
     * Leaves detail null. This and the plain text row are the only constructors that set
     * separator.
     */
    public ChatMessage(int iconIndex, String text, byte kind, String rightLabel, int value,
            String hint, boolean checked, boolean separator) {
        // The delegated call must come first, so separator is set after it.
        this(iconIndex, text, kind, rightLabel, value, null, hint, checked);
        this.separator = separator;
    }

    /**
     * Leaves hint null, so the right-hand box can only come from rightLabel.
     */
    public ChatMessage(int iconIndex, String text, byte kind, String rightLabel, int value,
            String detail, boolean checked) {
        this(iconIndex, text, kind, rightLabel, value, detail, null, checked);
    }

    /**
     * A plain text row with no icon and no value, e.g. a page menu item whose detail is its link.
     */
    public ChatMessage(String text, String detail, boolean separator) {
        // -1 marks no icon and no value. The row is kind 1, unchecked, with no right label or
        // hint.
        this(-1, text, (byte) 1, null, -1, detail, null, false);
        this.separator = separator;
    }
}
