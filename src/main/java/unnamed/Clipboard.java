/*
 * Keeps a bounded history of text entries in one stack shared through a lazily created single
 * instance, and stores it as a byte record. Creating the instance loads the stored record through
 * RecordManager into the stack. serialize and deserialize share one format: an int count, then
 * that many UTF strings, newest first. Index 0 holds the oldest entry and the top of the stack
 * holds the newest.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

public class Clipboard
{

    public String lastText;
    private static Clipboard instance;
    /**
     * Static, so every instance uses the same list; add, serialize and deserialize each apply
     * maxSize to it.
     */
    private static final Stack items = new Stack();
    public static int maxSize = 15;

    public static Clipboard getInstance()
    {
        if(instance == null)
            instance = new Clipboard();
        return instance;
    }

    private Clipboard()
    {
        // Loading runs before lastText is set, and a missing or empty record leaves the stack as
        // it was.
        deserialize(RecordManager.getInstance().readEntry("Gorilla.Clipboard"));
        lastText = "";
    }

    public int indexOf(String s)
    {
        return items.indexOf(s);
    }

    public void add(String s)
    {
        // Drops the oldest entries until there is room, so with maxSize 15 and 15 entries one is
        // removed before the push and the size stays 15.
        for(; items.size() >= maxSize; items.removeElementAt(0));
        items.push(s);
    }

    public void removeAt(int i)
    {
        // Indexes at or past the end are ignored rather than raising an error.
        if(i < items.size())
            items.removeElementAt(i);
    }

    public void remove(String s)
    {
        // Removes only the first entry equal to s.
        items.removeElement(s);
    }

    public void clear()
    {
        items.removeAllElements();
    }

    public void set(int i, String s)
    {
        // Replaces in place; i must be an existing index, as Vector raises
        // ArrayIndexOutOfBoundsException otherwise.
        items.setElementAt(s, i);
    }

    public String[] getItems()
    {
        // Returns a new array in stack order, oldest first, so callers can change it without
        // touching the stack.
        String copy[] = new String[items.size()];
        items.copyInto(copy);
        return copy;
    }

    public byte[] serialize()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        int i = items.size();
        // With 20 entries and maxSize 15 the count written is 15, covering the 15 newest.
        if(i > maxSize)
            i = maxSize;
        dataoutputstream.writeInt(i);
        // Writes from the top of the list, so the newest entry goes first; the list keeps its entries.
        for(int j = 0; j < i; j++)
            dataoutputstream.writeUTF((String)items.elementAt(items.size() - 1 - j));
        byte data[] = bytearrayoutputstream.toByteArray();
        IoUtil.close(dataoutputstream);
        IoUtil.close(bytearrayoutputstream);
        return data;
    }

    public void deserialize(byte data[])
    {
        if(data == null || data.length <= 0)
            return;
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try {
            // The count is capped at maxSize, and a truncated record keeps the entries read so
            // far. serialize wrote the newest first, so each entry goes under the ones read before.
            int i = datainputstream.readInt();
            if(i > maxSize)
                i = maxSize;
            // Entries are added to those already in the stack, which is not cleared first.
            for(int k = 0; k < i; k++)
            {
                String s = datainputstream.readUTF();
                items.insertElementAt(s, 0);
            }
        }
        catch(IOException ioexception) { }
        finally
        {
            IoUtil.close(datainputstream);
            IoUtil.close(bytearrayinputstream);
        }
    }

}
