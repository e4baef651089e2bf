/*
 * Describes one row with display text, value, caption, picture and style, built by three
 * constructors that set style to the given value, to 6, or to 12. The style-12 form carries a
 * Vector of items with columns, rows and alignment instead of a value.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ListRow {    
    public boolean      enabled;
    
    public String       displayText;
    public String       value;
    public String       caption;
    public Image        picture;
    public Vector       items;
    public int          columns;
    public int          rows;
    public int          style;
    
    public boolean      expanded;
    public int          alignment;
    /**
     * The initializer runs for every constructor, so every row starts with selection -1.
     */
    public int          selection = -1;

    /**
     * displayText starts as a copy of value.
     */
    public ListRow(boolean enabled, String value, int style, String caption)
    {
        this.enabled = enabled;
        this.value = value;
        this.style = style;
        this.caption = caption;
        this.displayText = value;
    }

    /**
     * Fixes style at 6 and copies value into displayText; rows and columns keep their default of
     * 0.
     */
    public ListRow(boolean enabled, boolean expanded, String value, int rows, String caption)
    {
        this.enabled = enabled;
        this.value = value;
        this.style = 6;
        this.caption = caption;
        this.expanded = expanded;
        this.displayText = value;
    }

    /**
     * Enabled is forced true and expanded false regardless of arguments; index is ignored, and
     * displayText and value stay null.
     */
    public ListRow(boolean enabled, int index, int columns, int alignment, Vector items, boolean expanded, int rows, String caption)
    {
        this.enabled = true;
        this.style = 12;
        this.columns = columns;
        this.items = items;
        this.expanded = false;
        this.rows = rows;
        this.alignment = alignment;
        this.caption = caption;        
    }
    
}
