package unnamed;

import java.util.Vector;

/**
 * One alert item: its age label, publish time, links and the text segments it is drawn from.
 */
public final class PageData {
    public String ageLabel;
    public long publishTime;
    public String iconUrl;
    public Vector links;
    public int height;
    public int textWidth;
    public int leftMargin;
    public Vector segments;

    public PageData(String url, int secondsAgo, byte flags, int textWidth, int leftMargin) {
        this.segments = new Vector();
        // secondsAgo is passed to MessageList to compute publishTime; flags is not stored.
        this.publishTime = MessageList.timestampSecondsAgo(secondsAgo);
        this.ageLabel = url;
        this.textWidth = textWidth;
        this.leftMargin = leftMargin;
    }
}
