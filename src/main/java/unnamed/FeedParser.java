/*
 * Handles parse events for a bookmark feed and builds folders and bookmarks in a BookmarkManager.
 * beginDocument must run first: it clears the manager and adds a root folder with id "0". A "b"
 * element pushes a new bookmark onto elementStack, and a "cat" element adds a folder at once. Any
 * other element except "bs" pushes its name onto tagStack, so the next characters call knows which
 * bookmark field the text fills. endElement for "b" pops the finished bookmark and hands it to the
 * manager.
 */
package unnamed;

import java.util.Stack;

public class FeedParser
{

    /**
     * Holds the bookmark being built; characters writes into the top one and endElement for "b"
     * removes it.
     */
    private Stack elementStack;
    /**
     * Names of field elements waiting for text; each characters call pops one, so one text chunk
     * fills one field.
     */
    private Stack tagStack;

    FeedParser()
    {
        elementStack = new Stack();
        tagStack = new Stack();
    }

    void beginDocument(BookmarkManager ct)
    {
        ct.clear();
        Category root = new Category();
        root.setId("0");
        root.setName(Config.collectionTitle);
        ct.addFolder(root);
        root = null;
    }

    void startElement(String uri, String localName, StringPairCache attrs, BookmarkManager ct)
    {
        if("b".equals(localName))
        {
            Bookmark item = new Bookmark();
            item.setMode(0);
            elementStack.push(item);
        } else
        if("cat".equals(localName))
        {
            Category category = new Category();
            String catId = attrs.get("id");
            String catName = attrs.get("name");
            category.setId(catId);
            category.setName(catName);
            ct.addFolder(category);
        } else
        if(!"bs".equals(localName))
            tagStack.push(localName);
    }

    void characters(char ch[], int start, int length, BookmarkManager ct)
    {
        String startTag = null;
        // Text outside a bookmark, or with no pending tag, is ignored; the tag is consumed here,
        // not in endElement.
        if(tagStack.isEmpty() || elementStack.isEmpty())
            return;
        startTag = (String)tagStack.pop();
        if("u".equals(startTag))
            ((Bookmark)elementStack.peek()).setTitle(new String(ch, start, length));
        else
        if("n".equals(startTag))
            ((Bookmark)elementStack.peek()).setName(new String(ch, start, length));
        else
        if("t".equals(startTag))
        {
            Bookmark item = (Bookmark)elementStack.peek();
            StringBuffer buffer = new StringBuffer();
            // This scans the given range and keeps only the digits 0-9, so "12:30" becomes 1230.
            // If no digits are found, parseLong throws.
            for(int i = start; i < start + length; i++)
                if(ch[i] > '/' && ch[i] < ':')
                    buffer.append(ch[i]);

            long time = Long.parseLong(buffer.toString());
            item.setTime(time);
        } else
        if("c".equals(startTag))
        {
            Bookmark item = (Bookmark)elementStack.peek();
            // Empty category text links the bookmark to the root folder "0"; the loop below then
            // does nothing.
            if(length == 0)
            {
                Category c = ct.getFolder("0");
                if(c != null)
                {
                    item.addItem(c);
                    c.addItem(item);
                }
            }
            // Splits the text on commas and links each named folder both ways: "3,5" looks up "3"
            // at the comma and "5" at the last character, which is appended before the lookup. Ids
            // with no folder are skipped.
            StringBuffer buffer = new StringBuffer();
            for(int i = start; i < start + length; i++)
                if(ch[i] != ',' && i != start + length - 1)
                {
                    buffer.append(ch[i]);
                } else
                {
                    if(i == start + length - 1)
                        buffer.append(ch[i]);
                    Category c = ct.getFolder(buffer.toString());
                    if(c != null)
                    {
                        item.addItem(c);
                        c.addItem(item);
                    }
                    buffer = new StringBuffer();
                }

        } else
        if(startTag.equals("s"))
        {
            Bookmark item = (Bookmark)elementStack.peek();
            // A level that is not an integer after trimming becomes 0.
            String s = String.valueOf(ch, start, length).trim();
            int level = 0;
            try
            {
                level = Integer.parseInt(s);
            }
            catch(Exception ex)
            {
                level = 0;
            }
            item.setLevel(level);
        }
    }

    void endElement(String uri, String localName, BookmarkManager ct)
    {
        if("b".equals(localName) && !elementStack.isEmpty())
            ct.addEntry((Bookmark)elementStack.pop());
    }

    void endDocument(BookmarkManager ct)
    {
    }
}
