package unnamed;

/**
 * One message line with its inline markers parsed out: the tag id, page position and a stripped
 * section.
 */
final class TextEntry
{
	String tagId;
	String text;
	boolean tagged;
	int pageNumber, pageCount;

    /**
     * Each pair of markers is removed from the text. For example "hiµ7µ▲2/5▲" gives text "hi",
     * tagId "7", page 2 of 5.
     */
    TextEntry(MessageList2 messagelist2, String s)
    {
        tagId = "-1";
        text = null;
        tagged = false;
        pageNumber = 1;
        pageCount = 1;
        String s1 = s;
        int i = 0;
        int j = 0;
        // Tag id enclosed in µ markers
        if ((i = s1.indexOf("µ")) >= 0)
        {
            j = s1.indexOf("µ", i + 1);
            tagId = s1.substring(i + 1, j);
            if (!tagId.equals("-1"))
            {
                tagged = true;
            }
            s1 = new StringBuffer(String.valueOf(s1.substring(0, i))).append(s1.substring(j + 1, s1.length())).toString();
        }
        // Entries are never tagged while the owning list is inactive, whatever tag id they carry.
        if (!MessageList2.getOwner(messagelist2).active)
        {
            tagged = false;
        }
        int k = 0;
        int l = 0;
        // Page info "n/m" enclosed in ▲ markers
        if ((k = s1.indexOf("▲")) >= 0)
        {
            l = s1.indexOf("▲", k + 1);
            String s2 = s1.substring(k + 1, l);
            s1 = new StringBuffer(String.valueOf(s1.substring(0, k))).append(s1.substring(l + 1, s1.length())).toString();
            pageNumber = Integer.parseInt(s2.substring(0, s2.indexOf("/")));
            pageCount = Integer.parseInt(s2.substring(s2.indexOf("/") + 1, s2.length()));
        }
        // Section enclosed in ♣ markers is stripped
        int i1 = s1.indexOf("♣");
        int j1 = s1.indexOf("♣", i1 + 1);
        if (i1 >= 0 && j1 >= 0)
        {
            s1.substring(i1 + 1, j1);
            s1 = new StringBuffer(String.valueOf(s1.substring(0, i1))).append(s1.substring(j1 + 1, s1.length())).toString();
        }
        text = s1;
    }
}
