/*
 * Parses one display line into text plus metadata. An id between two µ marks sets tagId and
 * tagged, an "n/m" between two ▲ marks sets the page numbers, and a part between two ♣ marks is
 * dropped; each marked part is removed from the text. Example: "Hiµ7µ▲2/3▲" gives text "Hi", tagId
 * "7", page 2 of 3.
 */
package unnamed;

final class TextEntry
{
	/**
	 * "-1" when no tag is present or when the tag itself is "-1".
	 */
	String tagId;
	String text;
	boolean tagged;
	int pageNumber, pageCount;

    TextEntry(MessageList2 list, String line)
    {
        tagId = "-1";
        text = null;
        tagged = false;
        pageNumber = 1;
        pageCount = 1;
        String stripped = line;
        int tagStart = 0;
        int tagEnd = 0;
        // Tag id enclosed in µ markers
        if ((tagStart = stripped.indexOf("µ")) >= 0)
        {
            tagEnd = stripped.indexOf("µ", tagStart + 1);
            tagId = stripped.substring(tagStart + 1, tagEnd);
            if (!tagId.equals("-1"))
            {
                tagged = true;
            }
            stripped = new StringBuffer(String.valueOf(stripped.substring(0, tagStart))).append(stripped.substring(tagEnd + 1, stripped.length())).toString();
        }
        // Tagging is turned off whenever the owning list has chat icons disabled, whatever the tag
        // id.
        if (!MessageList2.getOwner(list).chatIcons)
        {
            tagged = false;
        }
        int pageStart = 0;
        int pageEnd = 0;
        // Page info "n/m" enclosed in ▲ markers
        if ((pageStart = stripped.indexOf("▲")) >= 0)
        {
            pageEnd = stripped.indexOf("▲", pageStart + 1);
            String pageInfo = stripped.substring(pageStart + 1, pageEnd);
            stripped = new StringBuffer(String.valueOf(stripped.substring(0, pageStart))).append(stripped.substring(pageEnd + 1, stripped.length())).toString();
            pageNumber = Integer.parseInt(pageInfo.substring(0, pageInfo.indexOf("/")));
            pageCount = Integer.parseInt(pageInfo.substring(pageInfo.indexOf("/") + 1, pageInfo.length()));
        }
        // Section enclosed in ♣ markers is stripped
        int sectionStart = stripped.indexOf("♣");
        int sectionEnd = stripped.indexOf("♣", sectionStart + 1);
        // Removed only when both ♣ marks are present; a single mark stays in the text.
        if (sectionStart >= 0 && sectionEnd >= 0)
        {
            stripped = new StringBuffer(String.valueOf(stripped.substring(0, sectionStart))).append(stripped.substring(sectionEnd + 1, stripped.length())).toString();
        }
        text = stripped;
    }
}
