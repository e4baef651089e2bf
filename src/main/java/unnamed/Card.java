/*
 * Holds one content item: a title, a trimmed key, a description, a thumbnail, an array of frame
 * images, sound bytes and raw bytes, tagged by kind and carrying an offset.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Card {
    public String     title;
    public String     key;
    public String     description;
    public Image      thumbnail;
    public Image []   frames;
    public byte []    soundData;
    public byte []    rawData;
    public int        offset = 0;
    public int        kind = 1;
    
    public Card() {
    }
    
    public Card(int kind, String title, String key, String descr, Image thumbnail, 
                                    Image [] frames, byte [] sound, byte [] rawData){
        this.kind = kind;
        this.title = title;
        // A null key is stored as null; otherwise surrounding whitespace is removed, so " abc "
        // becomes "abc".
        this.key = (key != null) ? key.trim() : null;
        this.description = descr;
        this.thumbnail = thumbnail;
        this.frames = frames;
        // The sound argument is stored in soundData.
        this.soundData = sound;
        this.rawData = rawData;
    }
    
}
