package unnamed;

/**
 * The arguments of one MessageList2.addEntry call, queued while the chat is not shown and replayed
 * in order by TabController.mergeOrAdd.
 */
public final class PendingCall {
    public int type;
    public String sender;
    public String text;
    public String link;
    public short flags;
    public int icon;
    public int color;
    public String tag;
    public boolean notify;
    public String messageId;
    /**
     * The last addEntry argument; the tests pass 0.
     */
    public int offset;

    /**
     * The list argument is accepted but not stored; the call is replayed into the tab's list.
     */
    public PendingCall(MessageList2 list, int type, String sender, String text, String link,
            short flags, int icon, int color, String tag, boolean notify, String messageId,
            int offset) {
        // Each field holds one addEntry argument, so the replay can pass them back unchanged.
        this.type = type;
        this.sender = sender;
        this.text = text;
        this.link = link;
        this.flags = flags;
        this.icon = icon;
        this.color = color;
        this.tag = tag;
        this.notify = notify;
        this.messageId = messageId;
        this.offset = offset;
    }
}
