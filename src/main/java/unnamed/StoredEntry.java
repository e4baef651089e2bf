/*
 * Holds one record, built either as a named entry (mode 1) or as a text entry (mode 0), whose
 * fields are filled through setEntry by numeric key. Unrecognised keys go into the attributes
 * table, and null values become status codes in the codes table, both keyed by attributeId.
 * setValue is a shortcut into setEntry; getAttribute and getCode read the two tables back, and
 * keys enumerates whichever table exists, preferring codes. toBytes serialises both ids, five
 * strings and the attributes table into a byte array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class StoredEntry {
    
    public byte         type;
    public byte         hidden;
    public byte         state;
    /**
     * id and contactId start at -1 to mean unset; inGroup treats any other id as set.
     */
    public int          id = -1;
    public int          contactId = -1;    
    public String       name;
    public String       title;
    public String       url;
    public String       subtitle;
    public String       avatarUrl;
    /**
     * attributes maps attributeId strings to String values, and codes maps attributeId strings to
     * Integer codes (1, 3, 4 or 99); setEntry creates each table on first use, so both can be
     * null.
     */
    public Hashtable    attributes;
    public Hashtable    codes;
    public int          icon;
    public int          networkId;

    public boolean      collapsed;
    public int          childCount;
    
    public String       text;
    
    public int          mode;

    public int          labelSplit = -1;
    public String       tag;
    public String       label;
    
    /**
     * The state argument lands in state, id becomes id, and code is unused; hidden is reset to 0.
     */
    public StoredEntry(String name, int state, int id, int code)
    {
        this.mode = 1;
        this.name = name;
        this.id = id;
        this.state = (byte) state;
        this.hidden = 0;                                
    }
    
    /**
     * Sets mode 0 and clears collapsed and childCount; the visible and childCount arguments are
     * not stored, so the count starts at 0 and changes only through adjustCount.
     */
    public StoredEntry(String text, int id, boolean visible, int childCount)
    {
        this.mode = 0;
        this.text = text;
        this.collapsed = false;
        this.id = id;
        this.childCount = 0;                                
    }
    
    public StoredEntry()
    {
    }

    /**
     * Passes attributeId 0 and code 0, so a null value here stores code 99 under key "0" in codes.
     */
    public final void setValue(int key, String value)
    {
        setEntry(
                key,
                value,
                0,
                0
        );        
    }

    /**
     * When codes exists its keys are returned even if attributes has entries; null comes back when
     * neither table exists, so callers must check for null.
     */
    public final Enumeration keys(){
        if (this.codes != null)
        {
            return this.codes.keys();
        }
        else if (this.attributes != null)
        {
            return this.attributes.keys();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the stored value's toString. Null comes back when the table is missing, the name is
     * absent, or any exception occurs, for example when a null name makes Hashtable.get throw.
     */
    public final String getAttribute(String name)
    {
        String value = null;
        try
        {
            if (attributes != null && attributes.get(name) != null)
            {
                value = attributes.get(name).toString();
            }
        }
        catch(Exception e)
        {
            value = null;
        }
        return value;
    }
    
    /**
     * Returns -1 when codes is null (the get throws and is caught), when the key is absent, or
     * when the value isn't a decimal integer. Because setEntry stores only 1, 3, 4 or 99, -1
     * cannot be mistaken for a stored code; an Integer 4 round-trips through toString and parseInt
     * as 4.
     */
    public final int getCode(String key)
    {
        try
        {
            if (codes.get(key) == null) return -1;
            else
            {
                return Integer.parseInt( codes.get(key).toString());
            }
        } 
        catch(Exception e)
        {
            return -1;
        }
    }
    
    /**
     * A null value records a status code under attributeId and ignores key; a non-null value is
     * routed by key, unknown keys going to attributes under attributeId.
     */
    public final void setEntry(int key, String value, int attributeId, int code)
    {
        if (value == null)
        {
            if (this.codes == null) this.codes = new Hashtable();
            // only codes 1, 3, 4 and 99 are kept, anything else becomes 99
            if (
                    (code != 1) &&
                    (code != 4) &&
                    (code != 3) &&
                    (code != 99)
                )
            {
                    code = 99;
            }
            // Removing before put keeps one entry per attributeId; the put alone would also replace
            // it.
            codes.remove(String.valueOf(attributeId));
            codes.put(String.valueOf(attributeId), new Integer(code));            
            return;
        }
        
        // Keys 92, 93, 53, 54, 58, 69 and 70 parse value with Integer.parseInt, which throws
        // NumberFormatException on text such as "abc"; that exception reaches the caller.
        switch (key)
        {
            case 1:                {  title = value;  break;  }
            case 57:               {  url = value;    break;  }
            case 4:                {  name = value;   break;  }
            case 91:               {  avatarUrl = value;   break;  }
            case 92:               {  icon = Integer.parseInt(value); break; }
            case 93:               {  networkId= Integer.parseInt(value); break; }
            
            case 53:               {  this.contactId = Integer.parseInt(value); break; }
            case 54:               {  this.id = Integer.parseInt(value);  break;  }
            case 55:               {  this.text = value;       break;  }
            // The parsed int is narrowed to a byte, so "300" stores 44.
            case 58:               {  this.type = (byte) Integer.parseInt(value); break; }
            // After narrowing, state is normalised the same way as codes: "2" first stores 2,
            // which is not 1, 3, 4 or 99, so state becomes 99.
            case 69:               {  this.state = ((byte) Integer.parseInt(value)); 
                    if (
                            (state != 1) && 
                            (state != 4) &&
                            (state != 3) &&
                            (state != 99)
                        )
                        {
                            state = 99;
                        }
                        break; 
                    }
                // hidden is only narrowed to a byte, with no normalisation.
                case 70:                {  this.hidden = ((byte) Integer.parseInt(value)); break; }
                case 2:                 {  subtitle = value;  break;  }            
                default:
                {
                    // The value is stored under attributeId, not under key: setEntry(5, "x", 7, 0)
                    // stores "x" under "7", and a later value for attributeId 7 replaces it.
                    if (attributes == null) attributes = new Hashtable();
                    if (attributes != null)
                    {
                        attributes.remove(String.valueOf(attributeId));
                        attributes.put(String.valueOf(attributeId), value);
                    }
                }
            }                
    }

    /*
     * Функция увеличения и уменьшения счетчика текстов файла
     */
    public final void adjustCount(int action, int count)
    {
        // Action 0 increments; every other action decrements, with no lower bound, so childCount
        // can go below zero.
        if (action == 0)
        {
            this.childCount++;
        }
        else
        {
            this.childCount--;
        }
    }

    /**
     * True when url is set or attributes has at least one entry; codes and the other fields are
     * not consulted.
     */
    public final boolean hasContent(){
        if (url != null) return true;
        if ((attributes != null) && (!attributes.isEmpty()) ) return true;
        return false;
    }

    public static final byte [] toBytes(StoredEntry stored){
        ByteArrayOutputStream bout = null;
        DataOutputStream dout = null;
        try
        {
            bout = new ByteArrayOutputStream();
            dout = new DataOutputStream(bout);

            dout.writeInt(stored.contactId);
            dout.writeInt(stored.id);
            
            dout.writeUTF(stored.name == null ? "\u00a4" : stored.name);
            dout.writeUTF(stored.title == null ? "\u00a4" : stored.title);
            dout.writeUTF(stored.url == null ? "\u00a4" : stored.url);
            dout.writeUTF(stored.avatarUrl == null ? "\u00a4" : stored.avatarUrl);                        
            dout.writeUTF(stored.subtitle == null ? "\u00a4" : stored.subtitle);
            
            if (stored.attributes != null)
            {
                dout.writeInt(stored.attributes.size());
                Enumeration keys = stored.attributes.keys();
                String key, value;
                while (keys.hasMoreElements())
                {
                    // The casts assume String keys and values, which is all setEntry puts there;
                    // any other object makes the cast throw, and the method returns null.
                    key = (String) keys.nextElement();
                    value = (String) stored.attributes.get(key);
                    // Each pair is written value first, then key, so a reader has to take them in
                    // that order.
                    dout.writeUTF(value == null ? "\u00a4" : value);
                    dout.writeUTF(key);
                }
            }
            else
            {
                dout.writeInt(0);
            }
            
            // Flushing passes any bytes still held by dout on to bout before they are copied out.
            dout.flush();
        }
        catch(Exception e){
            // Any failure returns null, including a null stored argument, which throws at the
            // first field access; the finally block still closes the streams.
            return null;
        }
        finally
        {
            try
            {
                if (bout != null) bout.close();
                if (dout != null) dout.close();
            }
            catch (IOException e)
            {
                // in-memory streams do not fail on close
            }
        }
        // Closing a ByteArrayOutputStream keeps its buffer, so the bytes can still be copied after
        // the finally block.
        return bout.toByteArray();
    }

    /**
     * Tests id, not contactId, so any entry with a set id reports true.
     */
    public final boolean inGroup(){
        return (this.id != -1);
    }

}
