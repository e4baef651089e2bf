package unnamed;

import javax.microedition.lcdui.Image;

public final class Bookmark {
    public String title;
    public String url;
    public Image icon;
    public int index = -1;
    
    public Bookmark(String title, String url, Image icon){
        this.title = title;
        this.url = url;
        this.icon = icon;
    }
    
    /**
     * Creates a placeholder holding only an index; title, url and icon stay null.
     */
    public Bookmark(int index){
        this.index = index;        
    }
    
}
