/*
 * Holds a named entry with byte id, code, state and level, plus online, busy, away and offline
 * images that stay null until assigned.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Style {

    public String    name;
    public byte      id;
    public byte      code;
    public byte      state;
    public byte      level = 0;

    public Image     onlineImage = null;
    public Image     busyImage = null;
    public Image     awayImage = null;
    public Image     offlineImage = null;

    public Style(String name, byte id, byte code, byte state, byte level)
    {
        this.name = name;
        this.id = id;
        this.code = code;
        this.state = state;
        this.level = level;        
    }

}
