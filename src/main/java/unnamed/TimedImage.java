/*
 * Pairs an image with the long expiresAt value given at construction; both fields are public and
 * can change later.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TimedImage {
    public Image        picture;
    public long         expiresAt;
    
    public TimedImage(Image picture, long expiresAt)
    {
        this.picture = picture;
        this.expiresAt = expiresAt;        
    }
    
}
