package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Record filter that selects by contact id in mode 1 and by group id in any other mode.
 */
public final class RecordMatcher
    implements RecordFilter
{

    private int mode;
    private int contactId;
    private int groupId;

    /**
     * targetId becomes the contact id in mode 1 and the group id otherwise.
     */
    public RecordMatcher(int matchMode, int targetId)
    {
        mode = matchMode;
        if (matchMode == 1)
        {
            contactId = targetId;
        }
        else
        {
            groupId = targetId;
        }
    }


    public final boolean matches(byte record[])
    {
        StoredEntry entry =  null;
        try
        {
            if (mode == 1)
            {
                entry = EntryList.readEntry(record);
            }
            else
            {
                entry = EntryList.deserializeGroup(record);
            }
        }
        catch (Exception e)
        {
            entry = null;
        }
        if(mode == 1)
        {
            if (entry == null || entry.contactId != contactId)
            {
                return false;
            }
            else
            {
                return true;
            }    
        }
        else
        {
            if (entry == null || entry.id != groupId)
            {
                return false;
            }
            else
            {
                return true;
            }    
        }
    }
}
