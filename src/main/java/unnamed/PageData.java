package unnamed;

import java.util.Vector;

/**
 * Parsed page metadata, with images kept as a vector of pending URLs.
 */
public final class PageData {
    public String etag;
    public long expiry;
    public String title;
    public Vector lines;
    public int status;
    public int contentType;
    public int length;
    public Vector images;

    public PageData(String url, int secondsAgo, byte flags, int textWidth, int leftMargin) {
        this.images = new Vector();
        // secondsAgo is passed to MessageList to compute expiry; flags is not stored.
        this.expiry = MessageList.timestampSecondsAgo(secondsAgo);
        this.etag = url;
        this.contentType = textWidth;
        this.length = leftMargin;
    }
}
