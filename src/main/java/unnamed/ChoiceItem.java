package unnamed;

/**
 * One option of a drop-down list: the label shown and the value sent. A separator option draws a
 * line under itself.
 */
public final class ChoiceItem {
    public String label;
    public String value;
    public boolean separator;

    /**
     * value is what gets sent, so it may differ from the label shown.
     */
    public ChoiceItem(String label, String value, boolean separator) {
        this.label = label;
        this.value = value;
        this.separator = separator;
    }
}
