/*
 * Keeps an id, a name and an ordered list of Bookmark entries, with reordering, lookup and stream
 * or XML output; save and load carry only id and name, never the entries.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

// utilities:
//     save, load, writeXml

public class Category  {
	private String name = null;
	private String id = "-1";
	/**
	 * Holds Bookmark objects; addItem keeps out null and duplicates, so indexOf finds the one
	 * position of an entry.
	 */
	private Vector items = new Vector();
	
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
	/**
	 * Swaps the entry with its predecessor: one at index 3 is removed and reinserted at 2; the
	 * first entry, or one not in the list (index -1), returns false.
	 */
	public boolean moveUp(Bookmark item) {
		int index = items.indexOf(item);
		
		if (index > 0) {
			items.removeElement(item);
			items.insertElementAt(item, index - 1);
			
			return true;
		}
		
		return false;
	}
	
	public boolean moveDown(Bookmark item) {
		int index = items.indexOf(item);
		
		if (index != -1 && index < items.size() - 1) {
			items.removeElement(item);
			items.insertElementAt(item, index + 1);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * size is taken before the removal, so a target of 9 in a list of 5 is clamped to 4, the end
	 * of the four remaining entries.
	 */
	public boolean moveTo(Bookmark item, int i) {
		int size = items.size();
		
		if (items.indexOf(item) < size) {
			items.removeElement(item);
			
			if (i > size - 1) {
				i = size - 1;
			}
			
			items.insertElementAt(item, i);
			
			return true;
		}
		
		return false;
	}
	
	public void addItem(Bookmark item) {
		if ((item != null) && !items.contains(item)) {
			items.addElement(item);
		}
	}
	
	public void removeItem(Bookmark
			item) {
		if ((item != null) && items.contains(item))
		{
			items.removeElement(item);
		}
	}
	
	public void clearItems() {
		items.removeAllElements();
	}
	
	public Bookmark[] getItems() {
		int size = items.size();
		Bookmark[] copy = new Bookmark[size];
		
		if (size > 0)
		{
			items.copyInto(copy);
		}
		
		return copy;
	}
	
	/**
	 * Compares the argument with each bookmark's title and returns the first match, or null.
	 */
	public Bookmark findItem(String url) {
		Bookmark rc = null;
		
		for (int i = 0, size = items.size(); i < size; i++)
		{
			Bookmark bookmarkItem = (Bookmark)items.elementAt(i);
			
			if (bookmarkItem.getTitle().equals(url)) {
				rc = bookmarkItem;
				break;
			}
		}
		
		return rc;
	}
	
	/**
	 * Writes id then name with writeUTF, the order load reads them back in; writeUTF needs a
	 * non-null name, and name starts as null.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeUTF(id);
		out.writeUTF(name);
	}
	
	public void load(DataInputStream in) throws IOException {
		id = in.readUTF();
		name = in.readUTF();
	}
	
	public void writeXml(Writer writer) throws IOException {
		writer.write("<cat id=\"" + id + "\" name=\"" + name + '"' + "/>");
	}
}
