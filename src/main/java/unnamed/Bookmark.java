package unnamed;

import javax.microedition.lcdui.Image;

public final class Bookmark {
    public String title;
    public String keyword;
    public Image icon;
    public int color = -1;
    
    public Bookmark(String title, String keyword, Image icon){
        this.title = title;
        this.keyword = keyword;
        this.icon = icon;
    }
    
    /**
     * Creates a colour swatch holding only a colour; title, keyword and icon stay null.
     */
    public Bookmark(int color){
        this.color = color;        
    }
    
}
