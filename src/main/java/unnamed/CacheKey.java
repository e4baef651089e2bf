package unnamed;

/**
 * A cached image's key with the name of the record store that holds it and that store's
 * timestamp, used to find the oldest entries.
 */
public final class CacheKey {
    public String key;
    public String recordName;
    /**
     * Compared across entries to find the oldest ones.
     */
    public long timestamp;

    /**
     * No checks: a null key or record name is stored as given.
     */
    public CacheKey(String key, String recordName, long timestamp) {
        this.key = key;
        this.recordName = recordName;
        this.timestamp = timestamp;
    }
}
