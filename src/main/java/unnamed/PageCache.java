/*
 * Keeps serialized pages in a static table keyed by string, with a key queue that gives eviction
 * order. Whole pages go in through cachePage/serializePage and come back through
 * getCachedPage/loadPage; per-child focus and PageView state travel through
 * serializeChanges/applyChanges. reservePage sets the current key and holds a one-byte placeholder
 * under it. saveState later overwrites that placeholder with the components gathered by addRecord
 * and the title from setCurrentTitle. Because those steps share the current key, title and
 * records, they must run in that order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static cache of serialized pages, capped at AppState.maxConnections entries and evicted
 * first-in first-out through keys. Every method that touches the tables is synchronized on the
 * class.
 */
public class PageCache {

    // transient: components recorded for the state saved under the current key
    private static final Vector records = new Vector();
    
    // transient, map cache keys to serialized pages
    private static final Hashtable cache = new Hashtable(7);
    
    // transient, remember keys in eviction order
    private static final Vector keys = new Vector();

    private static String currentKey;    // key under which saveState stores the records
    
    private static String currentTitle;  // card title saveState stores with them
    
    private static String pageKey;  // first reserved page key

    private PageCache() {}

    /**
     * Drops the key from both the queue and the table; an unknown key changes nothing.
     */
    public static synchronized void evict(String key) {
        keys.removeElement(key);
        cache.remove(key);
    }

    /**
     * Vector.removeElement drops the first equal entry, so if a component was recorded twice, its
     * earlier slot is the one removed.
     */
    public static synchronized void removeLastRecord() {
        if (!records.isEmpty()) {
            Object last = records.lastElement();
            if (last != null) {
                records.removeElement(last);
            }
        }
    }

    public static String getCurrentKey() {
        return currentKey;
    }

    public static void setCurrentKey(String key) {
        currentKey = key;
    }

    public static String getPageKey() {
        return pageKey;
    }

    public static void setPageKey(String key) {
        pageKey = key;
    }

    public static void setCurrentTitle(String title) {
        currentTitle = title;
    }

    /**
     * A null or already present key is ignored, including a key holding a reservePage placeholder.
     * Eviction runs before serializing. With a limit of 3 and 3 entries, the oldest queued key is
     * dropped even if this page then fails to serialize, and the new key stays queued.
     */
    public synchronized static void cachePage(String key, WebPage page) {
        if (key == null) {
            return;
        }
        
        if (cache.containsKey(key)) {
            return;
        }

        final int maxPages = AppState.maxConnections;

        if (cache.size() >= maxPages) {
            evictOldest();
        }

        // application pages are never queued for eviction
        if (!"#apps:1".equals(key) && 
            !"#apps:2".equals(key)) {
            
            if (!keys.contains(key)) {
                keys.addElement(key);
            }
        }
        
        // Null for a page with no children or when any child fails to write.
        byte[] pageData = serializePage(page); // may return null
        if (pageData == null) {
            return;
        }
        
        cache.put(key, pageData);
        pageData = null;
    }

    /**
     * Returns null for a null key, an empty table or a missing key. A reserved key yields its
     * one-byte placeholder.
     */
    public synchronized static byte[] getCachedPage(String key) {
        byte[] pageData = null;
        
        if (key == null) {
            return pageData;
        }
        if (cache.isEmpty()) {
            return pageData;
        }
        
        if (cache.containsKey(key)) {
            pageData = (byte[]) cache.get(key);
        }

        return pageData;
    }

    /**
     * Reads what serializePage writes: a title, a short child count, then per child a type id int,
     * a second int that is read and ignored, and the child's fields.
     */
    public synchronized static void loadPage(WebPage page, byte[] pageData) {
        System.gc();
        if (page == null) {
            return;
        }
        if (pageData == null) {
            return;
        }
        if (pageData.length == 0) {
            return;
        }

        String title;
        short count = 0;

        ByteArrayInputStream bis = new ByteArrayInputStream(pageData);
        DataInputStream dis = new DataInputStream(bis);

        // A failure before the count leaves the page untouched. Later failures stop the loop but
        // keep the children already added, and still set the title and repaint.
        try {
            title = Component.readString(dis);
        } catch (IOException e) {
            return;
        }
        
        // ensure the table exists
        if (page.childrenById == null) {
            page.childrenById = new Hashtable();
        }
        
        // null-check
        if ((title == null) || (title.trim().length() == 0)) {
            // Same fallback serializePage uses when writing, so a blank title round-trips as the
            // title prefix.
            title = Config.getTitlePrefix();
        }

        try {
            count = dis.readShort();
        } catch (IOException e) {
            return;
        }

        // While AppState.pending is set, the components read here are appended to those
        // already on the page.
        final boolean pending = AppState.pending;
        if (!pending) {
            // clear page
            page.removeAll();
        }
        
        // A negative count gives no iterations. An unknown type, a null component or any read
        // error stops the whole load, because later bytes can no longer be aligned.
        for (int i = 0; i < count; i++) {
            Component component = null;
            
            int typeId = 0;

            try {
                typeId = dis.readInt();
                dis.readInt();
            } catch (IOException e) {
                break;
            }

            try {
                component = Component.createComponent(typeId);
            } catch (Exception e) {
                break;
            } 
            
            if (component == null) {
                break;
            }
            
            // Only CheckItem gets its parent before its fields are read; other types are attached
            // only by page.add below.
            if (component instanceof CheckItem) {
                component.setParent(page);
            }
            
            try {
                component.readFields(dis);
            } catch (IOException e) {
                break;
            }

            // Reuses the component's holder, else the page's holder for that URL, else a new one.
            // The holder is put on the page only when it has neither image nor data and the page
            // has nothing under that URL, so an existing entry is never replaced.
            if (component instanceof ImageElement) {
                ImageElement imageItem = (ImageElement) component;

                // bind image to this component
                String imageSource = imageItem.getUrl();

                NamedImage holder = imageItem.getSource();
                
                // re-bind to existing holder
                if (holder == null) {
                    holder = page.getImage(imageSource);
                }
                
                if (holder == null) { // create new holder
                    holder = new NamedImage(imageSource);
                }

                // register a holder that has no image data yet
                if ((holder.getImage() == null) &&
                    (holder.getData() == null) &&
                    (page.getImage(imageSource) == null)) {
                    // do not erase existing holder details
                    page.putImage(imageSource, holder);
                }

                imageItem.setSource(holder);
                holder.addListener(imageItem);
                
                Thread.yield();
                
                holder = null;
                imageSource = null;
            } 
            else if (component instanceof TextLabel) {
                // display widget: process content
                ((TextLabel) component).processContent(page);
            }
            else if (component instanceof ButtonWidget) {
                ((ButtonWidget) component).forwardEvent(page);
            }
            else if (component instanceof WrappedText) {
                // Registration happens only when the group table exists. Hashtable.put means a
                // later component with the same text replaces the earlier one.
                final String markerKey = component.getText();
                if ((markerKey != null) && (ExpandToggleHandler.groupByName != null)) {
                    // register this component by its text
                    ExpandToggleHandler.groupByName.put(markerKey, component);
                }
            }
            
            page.add(component);
        }
        
        page.setDisplayTitle(title);

        IoUtil.close(dis);
        dis = null;
        
        IoUtil.close(bis);
        bis = null;
        
        title = null;
        pageData = null;
        
        // Assumes the page has an active component to repaint.
        page.getActive().repaint();
    }

    /**
     * Writes, for each PageView child, its short index followed by its saveState output. For each
     * other focused child it writes its index and -1, and a short -2 ends the list. For example, a
     * focused button at 1 and a PageView at 2 give (1, -1), (2, state), -2. Returns null for a
     * null or childless page, or on any exception.
     */
    public synchronized static byte[] serializeChanges(WebPage page) {
        byte[] data = null;
        
        if (page == null) {
            return data;
        }
        final int count = page.getChildCount();
        if (count == 0) {
            return data;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(output);
        
        try {
            // save states of all PageView components
            for (int i = 0; i < count; i++) {
                Component component = page.getChild(i);

                if (component instanceof PageView) {
                    dos.writeShort(i);

                    ((PageView) component).saveState(dos);
                } 
                else if (component.isFocused()) {
                    // store standalone focus
                    dos.writeShort(i);
                    // applyChanges treats any type int other than PageView.TYPE_ID2 as focus only
                    // and just focuses that child.
                    dos.writeInt(-1); // no saved state
                }
            }
    
            dos.writeShort(-2); // end of list
            data = output.toByteArray();
        } 
        catch (Exception e) {
            return data;
        }
        finally {
            IoUtil.close(dos);
            dos = null;

            IoUtil.close(output);
            output = null;
        }

        return data;
    }

    /**
     * Indices are child positions from serialization time, so the page must hold the same children
     * in the same order. A PageView record is passed to loadState only when its type int equals
     * PageView.TYPE_ID2, so saveState output must begin with that int. Reading stops at -2 or at
     * the first read error.
     */
    public synchronized static void applyChanges(WebPage page, byte[] pageData) {
        if (page == null) {
            return;
        }
        if (pageData == null) {
            return;
        }
        if (pageData.length == 0) {
            return;
        }

        final ByteArrayInputStream bis = new ByteArrayInputStream(pageData);
        final DataInputStream dis = new DataInputStream(bis);
        
        try {
            for (;;) {
                short index = dis.readShort();
                if (index == -2) {
                    break;
                }

                int typeId = dis.readInt();

                Component component = page.getChild(index);
                if (component == null) {
                    continue;
                }
                
                if (typeId != PageView.TYPE_ID2) {
                    component.requestFocus();
                    continue;
                }

                if (component instanceof PageView) {
                    ((PageView) component).loadState(dis);
                }
            }
        } 
        catch (IOException e) {
        }

        IoUtil.close(dis);
        IoUtil.close(bis);

        page.getActive().repaint();
    }

    /**
     * Only "#apps:1" survives; "#apps:2" is dropped. The queue is emptied, as application pages
     * are never queued.
     */
    public synchronized static void clearKeepingApps() {
        // preserve the 1st application page
        Object appKey = cache.get("#apps:1");

        byte[] appCache = null;
        Vector vect = new Vector();

        if (appKey != null) {
            appCache = (byte[]) appKey;
            
            vect.addElement(appCache);
        }
        
        // The kept entry was copied out first so it can be put back after the clear.
        cache.clear();
        if (appCache != null) {
            cache.put("#apps:1", appCache);
        }

        // recreate queue of applications pages
        vect.removeAllElements();
        vect = null;
        
        keys.removeAllElements();
        
        appKey = null;
        appCache = null;
    }

    /**
     * Removes the head of the queue from both structures; keys [a, b, c] lose a. With an empty
     * queue nothing is removed, so the table can hold more entries than the limit.
     */
    private synchronized static void evictOldest() {
        // evict the oldest item in the queue
        String oldest = null;

        if (!keys.isEmpty()) {
            Object first = keys.elementAt(0); // page cache key
            if (first != null) {
                oldest = (String) first;

                keys.removeElement(first);
            }
        }
        
        if (oldest != null) {
            cache.remove(oldest);
        }
    }

    /**
     * Writes the title (blank becomes the title prefix), a short child count, then each child's
     * writeTo output, which is the layout loadPage reads.
     */
    private synchronized static byte[] serializePage(WebPage page) {
        System.gc();
        
        byte[] pageData = null;
        if (page == null) {
            return pageData;
        }
        
        final int count = page.getChildCount();
        if (count == 0) {
            return pageData;
        }

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(output);

        try {
            String title = page.getDisplayTitle();
            if ((title == null) || (title.trim().length() == 0)) {
                title = Config.getTitlePrefix();
            }
            Component.writeString(title, dos);

            dos.writeShort(count);

            for (int i = 0; i < count; i++) {
                // store this item
                page.getChild(i).writeTo(dos);
            }
            
            pageData = output.toByteArray();
        } 
        catch (Exception e) {
            return pageData;
        }
        finally {                 
            IoUtil.close(dos);
            IoUtil.close(output);
        }

        return pageData;
    }

    /**
     * The page key is replaced only while it is null or "#page", so the first real URL reserved
     * stays. The current key is always moved to the URL for the next saveState. The one-byte
     * placeholder is added without a capacity check, and it blocks cachePage for that key until it
     * is evicted or overwritten by saveState.
     */
    public synchronized static void reservePage(String url) {
        if ((url == null) || (url.length() == 0)) {
            return;
        }

        if ((getPageKey() == null) || "#page".equals(getPageKey())) {
            setPageKey(url);
        }
        
        // request cache action
        setCurrentKey(url);
        
        if (cache.containsKey(url)) {
            return;
        }

        byte[] fakeData = new byte[1];
        cache.put(url, fakeData);
       
        if (!keys.contains(url)) {
            keys.addElement(url);
        }
        
        fakeData = null;        
    }

    /**
     * Null is ignored; the same component may be added more than once.
     */
    public synchronized static void addRecord(Component item) {
        // do nothing on null
        if (item == null) {
            return;
        }
        
        records.addElement(item);
    }

    /**
     * Writes the card title (none reads back as the title prefix) and, only when records exist, a
     * short count followed by each record. Afterwards the current key, the title and the records
     * are cleared; an exception leaves them as they were.
     */
    public synchronized static void saveState() {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(output);
            
            Component.writeString(currentTitle, dos);
            
            if ((records != null) && !records.isEmpty()) {
                int count = records.size();

                dos.writeShort(count);

                for (int i = 0; i < count; i++) {
                    // store this item
                    ((Component) records.elementAt(i)).writeTo(dos);
                }
            }

            IoUtil.close(dos);
            dos = null;
            
            byte[] pageData = output.toByteArray();
            
            IoUtil.close(output);
            output = null;
            
            // store serialized state
            if ((pageData != null) && (getCurrentKey() != null)) {
                cache.put(getCurrentKey(), pageData);                
            }
            setCurrentKey(null);
            currentTitle = null;
            
            if (records != null) {
                records.removeAllElements();
            }
            
            pageData = null;
        } 
        catch (Exception e) {
        }
    }
}
