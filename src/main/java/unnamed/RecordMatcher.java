package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Record filter that selects by parent id in mode 1 and by entry id in any other mode.
 */
public final class RecordMatcher
    implements RecordFilter
{

    private int mode;
    private int parentId;
    private int entryId;

    /**
     * targetId becomes the parent id in mode 1 and the entry id otherwise.
     */
    public RecordMatcher(int matchMode, int targetId)
    {
        mode = matchMode;
        if (matchMode == 1)
        {
            parentId = targetId;
        }
        else
        {
            entryId = targetId;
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
            if (entry == null || entry.parentId != parentId)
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
            if (entry == null || entry.id != entryId)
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
