/*
 * A menu item that owns a child ItemList and shows it in a modal pop-up Frame built on first use.
 * Children are appended or inserted into the list, and Folder children get this folder as their
 * parent. showAt places the pop-up at a point and keeps it inside the canvas, and hiding the item
 * hides the pop-up. applyLabels walks the folder tree and rewrites leaf titles with a bracketed
 * label looked up by each item's key.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class Folder extends MenuItem {
    ItemList items;
    Frame popup;
    Folder parent;

    /**
     * Integer values accepted by isVisible; a null or empty vector makes every value visible.
     */
    Vector filter;    

    public Folder(String s) {
        super(s);
        items = new ItemList(this);
        // Sets both margin flags of the list to 2, the value RowLayout reads as stretching in
        // height and width.
        items.ensureMargin().high = 2;
        items.ensureMargin().low = 2;
    }        
    
    public void add(MenuItem v) {
        items.append(v);

        if (v instanceof Folder) {
            ((Folder)v).parent = this;
        }
    }

    public boolean isVisible(int n) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        if (filter.indexOf(new Integer(n)) != -1) {
            return true;
        }
        return false;
    }

    public void showAt(int x, int y, boolean animated) {
        // The frame is created and packed only once and reused afterwards, so its size comes from
        // the items present at the first show.
        if (popup == null) {
            popup = new Frame();

            popup.modal = true;
            popup.autoClose = true;
            popup.animated = false;
            popup.setContent(items);
            popup.pack();
        }

        items.requestFocus();
        items.focusIndex = 0;
        
        int maxWidth = AppState.getDeviceInfo().getCanvasWidth();
        int maxHeight = AppState.getDeviceInfo().getCanvasHeight();
        // Puts the corner one pixel up and left of the point, then shifts it back inside the
        // canvas; e.g. canvas 240 wide, pop-up 100 wide and x 200 give left 199, then 140. The
        // last two checks pin it to 0 when the pop-up is larger than the canvas.
        popup.left = x - 1;
        popup.top = y - 1;
        if (popup.left + popup.width > maxWidth) {
            popup.left = maxWidth - popup.width;
        }
        if (popup.top + popup.height > maxHeight) {
            popup.top = maxHeight - popup.height;
        }
        if (popup.left < 0) {
            popup.left = 0;
        }
        if (popup.top < 0) {
            popup.top = 0;
        }

        popup.show();        
    }

    void hidePopup() {
        if (popup != null) {
            popup.setVisible(false);            
        }
    }    

    public void onHide() {
        hidePopup();
    }

    public boolean isPopupShowing() {
        if (popup != null) {
            return popup.isVisible();
        }
        return false;
    }

    public IntPoint getSize() {
        return items.getSize();
    }

    /**
     * Returns null rather than an empty array when there are no items.
     */
    public Object[] getChildren() {
        Object[] v = null;
        if (items != null) {
            int n = items.getItemCount();
            if (n > 0) {
                v = new Object[n];
                for (int i=n-1; i >= 0; i--) {
                    v[i] = items.getItem(i);
                }
            }
        }
        return v;        
    }

    /**
     * Any exception thrown by insertItem is caught and ignored.
     */
    public void insertAt(Entry e, int n) {
        try {
            synchronized(this) {
                items.insertItem(e, n);
            }
        } catch (Exception ex) {
        }
    }

    public void applyLabels(Hashtable labels) {
        if (labels == null || labels.isEmpty()) {
            return;
        }
        int n = items.getItemCount();
        
        if (n > 0) {
            for (int i = n-1; i >= 0; --i) {
                // Walks from the last item to the first; every child is cast to MenuItem.
                MenuItem item = (MenuItem)items.getItem(i);
                if (item instanceof Folder) {
                    ((Folder)item).applyLabels(labels);
                } else {
                    // Removes a previous " (label)" suffix first, so repeated calls don't stack
                    // suffixes; e.g. "Inbox (3)" becomes "Inbox", then "Inbox (5)" when labels
                    // maps the key to 5.
                    int p = item.title.indexOf(" (");
                    if (p != -1) {
                        item.title = item.title.substring(0, p);
                    }            
                    Object o = labels.get(item.key);

                    if (o != null) {
                        item.setTitle(item.title + " (" + o + ')');
                        insertAt(item, i);
                    }
                }
            }
        }
    }    
}
