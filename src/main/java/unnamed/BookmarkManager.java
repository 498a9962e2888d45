/*
 * Keeps the single in-memory bookmark collection: a Vector of Bookmark entries in display order,
 * plus Category folders held both in a Hashtable keyed by folder id and in a Vector that keeps the
 * order they were added. Bookmarks and folders point at each other, so linking code calls addItem
 * or removeItem on both sides. readFrom and writeTo give a binary form with folders first, then
 * entries, and readFrom relinks each bookmark to its folders by id, so folders must be read before
 * entries. Removal is mostly soft: a bookmark stays in the list and gets mode 2, or 3 when its
 * folder links change, plus a fresh timestamp.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class BookmarkManager
{

    /**
     * Bookmarks in display order; moveEntry and moveEntryTo reorder this list, and writeTo saves
     * in this order.
     */
    private Vector entries = new Vector();

    /**
     * Maps folder id to Category; addFolder keeps ids unique, so the first folder added with a
     * given id wins.
     */
    private Hashtable folders = new Hashtable();
    /**
     * Same folders as the map, in the order added; writeTo and getFolderNames use this order,
     * while getFolders, getFolderByName and writeXml use Hashtable order.
     */
    private Vector folderList = new Vector();

    /**
     * Created lazily by getInstance, which has no synchronization.
     */
    private static BookmarkManager mgr;

    private BookmarkManager()
    {
    }

    public static BookmarkManager getInstance()
    {
        if (mgr == null)
            mgr = new BookmarkManager();
        return mgr;
    }

    /**
     * Seeds folder "0", titled from Config.collectionTitle, with one bookmark linked both ways.
     * readFrom expects folder "0" to exist when it meets a stored bookmark with no folder ids and
     * a mode other than 2.
     */
    public void addDefaults()
    {
        Category folder = new Category();
        folder.setId("0");
        folder.setName(Config.collectionTitle);
        addFolder(folder);
        Bookmark mark = new Bookmark();
        // The address is kept through setTitle; findEntry matches against getTitle.
        mark.setTitle("http://bbs.sample.example/wap/");

        mark.setName("Official Star Forum");
        mark.setTime(System.currentTimeMillis());
        mark.setLevel(0);
        mark.addItem(folder);
        folder.addItem(mark);
        addEntry(mark);
    }

    /**
     * Null folders and null ids are ignored; a duplicate id leaves the existing folder in place
     * and the new one unused.
     */
    public void addFolder(Category folder)
    {
        if (folder != null)
        {
            String id = folder.getId();
            if ((id != null) && (!folders.containsKey(id)))
            {
                folders.put(id, folder);
                folderList.addElement(folder);
            }
        }
    }

    /**
     * Returns null when no folder has the id; with a null id and a non-empty map, Hashtable.get
     * throws NullPointerException.
     */
    public Category getFolder(String folderId)
    {
        Category folder = null;
        if (!folders.isEmpty())
        {
            folder = (Category) folders.get(folderId);
        }
        return folder;
    }

    /**
     * Deletes the folder and detaches every bookmark in it; those bookmarks stay in entries.
     */
    public void removeFolder(String folderId)
    {
        if ((folderId != null) && (folders.containsKey(folderId)))
        {
            Category folder = (Category) folders.remove(folderId);
            folderList.removeElement(folder);

            Bookmark[] bts = folder.getItems();

            if ((bts != null) && (bts.length > 0))
            {
                for (int i = 0; i < bts.length; i++)
                {
                    Bookmark mark = bts[i];
                    mark.removeItem(folder);// remove old mapping

                    // A bookmark left with no folder gets mode 2; one still in another folder gets
                    // mode 3. Both get a new timestamp.
                    if ((mark.getCategoryIds() == null)
                            || (mark.getCategoryIds().length == 0))
                    {
                        mark.setMode(2);
                        mark.setTime(System.currentTimeMillis());
                    }
                    else
                    {
                        mark.setMode(3);
                        mark.setTime(System.currentTimeMillis()); // folder mapping changed
                    }
                }

            }
            // Clears the removed folder's own side of the links after each bookmark has dropped
            // it.
            folder.clearItems();
        }
    }

    /**
     * Drops every folder except id "0", which is kept but emptied, then unlinks all bookmarks and
     * gives each mode 2 with a new timestamp.
     */
    public void pruneFolders()
    {
        if ((folders != null) && (folderList != null))
        {
            for (Enumeration en = folders.elements(); en.hasMoreElements();)
            {
                Category folder = (Category) en.nextElement();
                if (!"0".equals(folder.getId()))
                {
                    folders.remove(folder.getId());
                    folderList.removeElement(folder);
                }
                else
                {
                    folder.clearItems();
                }
            }

        }

        if (entries != null)
        {
            for (Enumeration en = entries.elements(); en.hasMoreElements();)
            {
                Bookmark mark = (Bookmark) en.nextElement();
                mark.clearItems();
                mark.setMode(2);
                mark.setTime(System.currentTimeMillis());
            }
        }

    }

    /**
     * Names in folderList order; with no folders the array is empty, not null.
     */
    public String[] getFolderNames()
    {
        String[] names = null;
        int index = 0;
        if (folderList != null)
        {
            Enumeration en = folderList.elements();
            names = new String[folderList.size()];

            while (en.hasMoreElements())
            {
                Category folder = (Category) en.nextElement();
                names[index] = folder.getName();
                index++;
            }

        }
        return names;
    }

    /**
     * Exact, case-sensitive name match; the first hit in Hashtable order is returned, so with
     * duplicate names the choice is not fixed. A folder with a null name throws
     * NullPointerException here.
     */
    public Category getFolderByName(String folderName)
    {
        Category folder = null;
        if ((folderName != null) && (folders != null) && (!folders.isEmpty()))
        {
            Enumeration en = folders.elements();
            while (en.hasMoreElements())
            {
                Category cat = (Category) en.nextElement();
                if (cat.getName().equals(folderName))
                {
                    folder = cat;
                    break;
                }
            }
        }

        return folder;
    }

    /**
     * Copy of the folders in Hashtable order; an empty array, never null.
     */
    public Category[] getFolders()
    {
        Category[] result = new Category[0];
        if ((folders != null) && (!folders.isEmpty()))
        {
            result = new Category[folders.size()];
            Enumeration en = folders.elements();
            int index = 0;
            while (en.hasMoreElements())
            {
                Category cat = (Category) en.nextElement();
                result[index] = cat;
                index++;
            }
        }

        return result;
    }

    /**
     * One more than the largest numeric id: ids "0" and "4" give "5", and no folders gives "0".
     * Every id must parse as an int, or NumberFormatException is thrown.
     */
    public String nextFolderId()
    {
        int max = -1;
        if ((folders != null) && (!folders.isEmpty()))
        {
            Enumeration en = folders.elements();
            while (en.hasMoreElements())
            {
                Category folder = (Category) en.nextElement();
                int no = Integer.parseInt(folder.getId());
                if (max < no)
                {
                    max = no;
                }
            }
        }
        max++;
        return String.valueOf(max);
    }

    /**
     * Removes the bookmark from each folder its ids name, skipping ids with no folder, then clears
     * its links; the bookmark stays in entries.
     */
    public void unlinkFromFolders(Bookmark bookmark)
    {
        if (bookmark != null)
        {
            String[] oldFolders = bookmark.getCategoryIds();
            if ((oldFolders != null) && (oldFolders.length > 0))
            {
                for (int i = 0; i < oldFolders.length; i++)
                {
                    Category folder = getFolder(oldFolders[i]);
                    if (folder != null)
                        folder.removeItem(bookmark);
                }
                bookmark.clearItems();
            }
        }

    }

    /**
     * Soft delete: sets mode 2 and stamps the time but leaves the bookmark in entries and in its
     * folders.
     */
    public void markRemoved(Bookmark bookmark)
    {
        if (bookmark != null)
        {
            bookmark.setMode(2);
            bookmark.setTime(System.currentTimeMillis());
        }

    }

    /**
     * Ignores null and anything already present, compared with equals through Vector.contains.
     */
    public void addEntry(Bookmark bookmark)
    {
        if ((bookmark != null) && (!entries.contains(bookmark)))
            entries.addElement(bookmark);

    }

    /**
     * Exact match on getTitle; returns the first match, or null when none matches or url is null.
     */
    public Bookmark findEntry(String url)
    {
        Bookmark mark = null;
        if (url != null)
        {
            Enumeration e = entries.elements();
            while (e.hasMoreElements())
            {
                mark = ((Bookmark) e.nextElement());
                if (mark.getTitle().equals(url))
                    return mark;
            }
        }

        return null;
    }

    /**
     * Clears both sides of every link before emptying the collections, so no remaining object
     * still references the others.
     */
    public void clear()
    {
        Enumeration e = folders.elements();
        while (e.hasMoreElements())
            ((Category) e.nextElement()).clearItems();

        folders.clear();
        folderList.removeAllElements();
        Enumeration e1 = entries.elements();
        while (e1.hasMoreElements())
            ((Bookmark) e1.nextElement()).clearItems();

        entries.removeAllElements();
    }

    /**
     * Moves one step, e.g. loc 3 moving up is removed and reinserted at 2; the first entry cannot
     * move up and the last cannot move down.
     */
    public void moveEntry(Bookmark h, boolean up)
    {
        int loc = entries.indexOf(h);
        if (up)
        {
            if (loc > 0)
            {
                entries.removeElement(h);
                entries.insertElementAt(h, loc - 1);
            }

        }
        else if (loc < (entries.size() - 1))
        {
            entries.removeElement(h);
            entries.insertElementAt(h, loc + 1);
        }
    }

    /**
     * Reinserts at to, clamped to size - 1 taken before removal: with 5 entries, to 9 becomes 4,
     * the last slot. A negative to makes insertElementAt throw.
     */
    public void moveEntryTo(Bookmark entry, int to)
    {
        int size = entries.size();
        if (entries.indexOf(entry) < size)
        {
            entries.removeElement(entry);
            if (to > (size - 1))
                to = size - 1;
            entries.insertElementAt(entry, to);
        }
    }

    /**
     * Serializes through writeTo into memory; this is the form exit stores.
     */
    public byte[] toBytes() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeTo(bos);

        byte[] data = bos.toByteArray();
        IoUtil.close(bos);
        bos = null;
        return data;
    }

    /**
     * Layout: int folder count, each folder's save output, int entry count, each bookmark's
     * writeTo output. The wrapper is passed to IoUtil.close at the end.
     */
    public void writeTo(OutputStream os) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(os);
        int count = folderList.size();
        dos.writeInt(count);
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                Category f = (Category)folderList.elementAt(i);
                f.save(dos);
            }
        }
        int size = entries.size();
        dos.writeInt(size);
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                Bookmark mark = (Bookmark) entries.elementAt(i);
                mark.writeTo(dos);
            }
        }
        IoUtil.close(dos);
        dos = null;

    }

    /**
     * Mirrors writeTo. Folders go through addFolder, so a repeated id keeps the first, but
     * bookmarks are appended to entries directly without a duplicate check, so reading into a
     * non-empty manager appends.
     */
    public void readFrom(InputStream is) throws IOException
    {
        DataInputStream dis = new DataInputStream(is);
        int count = dis.readInt();
        for (int i = 0; i < count; i++)
        {
            Category fdr = new Category();
            fdr.load(dis);
            addFolder(fdr);
        }
        int size = dis.readInt();
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                Bookmark h = new Bookmark();
                h.readFrom(dis);
                String[] folderIds = h.getCategoryIds();
                if ((folderIds != null) && (folderIds.length > 0))
                {
                    for (String folderId : folderIds)
                    {
                        // Each stored id must name a folder read above; getFolder returns null
                        // otherwise.
                        Category cat = getFolder(folderId);
                        h.addItem(cat);
                        cat.addItem(h);
                    }
                    folderIds = null;
                }
                else
                {
                    // entries without a folder go to the default folder
                    if (h.getMode() != 2)
                    {
                        // Bookmarks with mode 2 and no folders stay unlinked.
                        h.addItem(getFolder("0"));
                        getFolder("0").addItem(h);
                    }
                }
                entries.addElement(h);
            }
        }
        IoUtil.close(dis);
        dis = null;
    }

    /**
     * Writes folders in Hashtable order, then bookmarks whose mode is not 0. The writer is left
     * open.
     */
    public void writeXml(Writer w) throws IOException
    {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        w.write("<bs>");

        for (Enumeration e = folders.elements(); e.hasMoreElements();)
        {
            ((Category) e.nextElement()).writeXml(w);
        }

        for (Enumeration e = entries.elements(); e.hasMoreElements();)
        {
            Bookmark entry = (Bookmark) e.nextElement();
            if (entry.getMode() != 0)
            {
                entry.writeXml(w);
            }
        }

        w.write("</bs>");
        w = null;
    }

}
