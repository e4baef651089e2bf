/*
 * Holds one form input's name, value, label, text colour and password flag; a null label falls
 * back to the name.
 */
package unnamed;

public final class FormField {
    public String name;
    public String value;
    public boolean password;
    public String label;
    public int textColor;

    FormField (String name, String value, String label, boolean password, int textColor) {
        this.name = name;
        this.value = value;
        if (label != null) {
            this.label = label;
        } else {
            this.label = name;
        }
        this.password = password;
        this.textColor = textColor;
    }
}
