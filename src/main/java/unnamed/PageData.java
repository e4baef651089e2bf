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

    public PageData(String etag, int maxAge, byte encoding, int contentType, int length) {
        this.images = new Vector();
        // maxAge is passed to MessageList to compute expiry; encoding is not stored.
        this.expiry = MessageList.timestampSecondsAgo(maxAge);
        this.etag = etag;
        this.contentType = contentType;
        this.length = length;
    }
}
