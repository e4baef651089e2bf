package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image fields start null and are assigned after construction.
 */
public final class Style {

    public String    name;
    public byte      padding;
    public byte      spacing;
    public byte      alignment;
    /**
     * Level defaults to 0 but the constructor always overwrites it.
     */
    public byte      level = 0;

    public Image     normalImage = null;
    public Image     focusImage = null;
    public Image     pressedImage = null;
    public Image     disabledImage = null;

    public Style(String name, byte id, byte code, byte state, byte level)
    {
        this.name = name;
        this.padding = id;
        this.spacing = code;
        this.alignment = state;
        this.level = level;        
    }

}
