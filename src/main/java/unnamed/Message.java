/*
 * Holds a message in one of two shapes: type 1 carries a category, URL, hint, tag, size and
 * sequence code; type 2 carries a priority, title, flags and text.
 */
package unnamed;

public final class Message {
    public byte category;
    public byte type;
    public byte priority;
    public byte flags;
    
    public String url;
    public String title;
    public String text;
    public String hint;        
    public String tag;
    
    public int size;
    public short sequence;

    public Message(byte type, byte category, String url, String hint, String tag, int size, short code)
    {
            // type records which constructor built the object (1 here, 2 in the other), whatever
            // the type argument holds.
            this.type = 1;
            this.category = category;
            this.url = url;
            this.hint = hint;
            this.tag = tag;
            this.size = size;
        	this.sequence = code;
    }

    public Message(byte category, byte priority, String title, byte flags, String text)
    {
            this.type = 2;
            this.priority = priority;
            this.title = title;
            this.flags = flags;
            this.text = text;
    }

}
