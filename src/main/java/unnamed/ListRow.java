package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ListRow {    
    public boolean      enabled;
    
    public String       caption;
    public String       text;
    public String       hint;
    public Image        picture;
    public Vector       items;
    public int          columns;
    public int          rows;
    public int          style;
    
    public boolean      expanded;
    public int          alignment;
    public int          selection = -1;

    /**
     * Caption starts as a copy of text.
     */
    public ListRow(boolean enabled, String text, int style, String hint)
    {
        this.enabled = enabled;
        this.text = text;
        this.style = style;
        this.hint = hint;
        this.caption = text;
    }

    /**
     * Style is fixed at 6 and the rows argument is not stored.
     */
    public ListRow(boolean enabled, boolean expanded, String text, int rows, String hint)
    {
        this.enabled = enabled;
        this.text = text;
        this.style = 6;
        this.hint = hint;
        this.expanded = expanded;
        this.caption = text;
    }

    /**
     * Enabled is forced true and expanded false regardless of arguments; index is ignored, and
     * caption and text stay null.
     */
    public ListRow(boolean enabled, int index, int columns, int alignment, Vector items, boolean expanded, int rows, String hint)
    {
        this.enabled = true;
        this.style = 12;
        this.columns = columns;
        this.items = items;
        this.expanded = false;
        this.rows = rows;
        this.alignment = alignment;
        this.hint = hint;        
    }
    
}
