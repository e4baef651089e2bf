/*
 * A laid-out page item with its bounds; kind picks the content field, as 4 inputField, 6 listItem
 * or 3 checkBox.
 */
package unnamed;

final class FormItem {
    int kind;
    int formIndex, left, top, right, bottom;
    public String label;

    public TextLabel textItem; // TEXT
    public FormField inputField; // FORM
    public LabelRow buttonItem; // LINK
    public ScrollList listItem; // COMBO
    public WrappedText textBox; // TEXT
    public NamedFlag checkBox; // CHECK
}
