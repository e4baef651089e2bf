package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Record filter that selects by parent id in mode 1 and by entry id in any other mode.
 */
public final class RecordMatcher
    implements RecordFilter
{

    private int mode;
    private int valueA;
    private int valueB;

    /**
     * j becomes the parent id in mode 1 and the entry id otherwise.
     */
    public RecordMatcher(int i, int j)
    {
        mode = i;
        if (i == 1)
        {
            valueA = j;
        }
        else
        {
            valueB = j;
        }
    }


    public final boolean matches(byte record[])
    {
        StoredEntry storedentry =  null;
        try
        {
            if (mode == 1)
            {
                storedentry = EntryList.readEntry(record);
            }
            else
            {
                storedentry = EntryList.deserializeKey(record);
            }
        }
        catch (Exception e)
        {
            storedentry = null;
        }
        if(mode == 1)
        {
            if (storedentry == null || storedentry.parentId != valueA)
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
            if (storedentry == null || storedentry.id != valueB)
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
