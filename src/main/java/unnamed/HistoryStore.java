/*
 * Keeps browsing history in two forms. Each instance has back and forward stacks of URIs: visit
 * pushes onto the back stack and normally clears the forward stack, back moves the top to the
 * forward stack, and forward moves it back. A titled history is static and shared by all
 * instances: entries maps anchor-free URLs to titles, keyOrder keeps those URLs oldest first, and
 * hosts lists each host seen. touchEntry evicts the oldest entry when the map grows past 30. save
 * and load turn each navigator's history strings into a length-prefixed byte record and back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class HistoryStore {
/* private members */    
    private static final Vector keyOrder = new Vector(); // List
    /**
     * Maps each stored URL to its title; keyOrder holds the same keys in order of addition or last
     * touch.
     */
    private static final Hashtable entries = new Hashtable(); // Map
    /**
     * Distinct hosts of URLs first added through touchEntry, in first-seen order.
     */
    private static final Vector hosts = new Vector();

/* +++ back/forward history +++ */
    
    private final Stack backStack = new Stack();
    /**
     * Pages left by back(), most recent on top. A visit that is not collapsed empties it.
     */
    private final Stack forwardStack = new Stack();
    
/* public operation */    
    
    public String back() {
        // With an empty history the fallback "#apps:1" is returned but not pushed.
        if (backStack.isEmpty()) {
            return "#apps:1";
        }
        String lastItem = (String)backStack.pop();
        // An entry with the apps prefix is never moved to the forward stack. It stays on top and
        // is returned again, so back cannot go past it.
        if (lastItem.startsWith( Config.appsPrefix )) {
            backStack.push(lastItem);
            return lastItem;
        }
        // Example: back stack [A, B] moves B to the forward stack and returns A. Back stack [B]
        // alone also moves B, then pushes and returns the fallback so the stack is not left empty.
        forwardStack.push(lastItem);
        if (!backStack.isEmpty()) {
            return (String)backStack.peek();
        } else {
            backStack.push("#apps:1");
            return "#apps:1";
        } 
    }
    
    public String forward() {
        // Returns null when there is nothing to go forward to; otherwise the returned URI becomes
        // the top of the back stack.
        if (forwardStack.isEmpty()) {
            return null;
        }
        String nextItem = (String)forwardStack.pop();
        backStack.push(nextItem);
        return nextItem;
    }
    
    public void visit(String uri) {
        if ( (uri == null)
            || (uri.trim().length() == 0) ) {
            return;
        }
        uri = uri.trim();
        // Set when an apps-prefixed URI replaces an apps-prefixed top; only then is the forward
        // stack kept.
        boolean collapsed = false;
        
        if (backStack.isEmpty()) {
            backStack.push(uri);
        } else {
            // Revisiting the current top pushes nothing, but the forward stack is still cleared
            // below.
            String top = (String)backStack.peek();
            if ((top != null)
                    && !uri.equals(top)) {
                // Example: back stack [x, apps1] and a visit to apps2, both carrying
                // Config.appsPrefix, leaves [x, apps2] and keeps the forward stack.
                if (uri.startsWith( Config.appsPrefix ) && top.startsWith( Config.appsPrefix )) {
                    backStack.pop();
                    collapsed = true;
                }    
                backStack.push(uri);
            }
        }
        if (!collapsed) {
            if (!forwardStack.isEmpty())
                forwardStack.removeAllElements();
        }
    }    
    
/* +++ titled history +++ */
    
    public void addEntry( String url, String title ) {
        // Unlike touchEntry, this accepts an empty title. It never records a host, never reorders
        // an existing URL and does not check the 30-entry cap.
        if ((url == null) || (url.length() == 0) || (title == null) ) {
            return;
        }
        url = url.trim();
        if ((url.length() > 0) && (url.charAt(0) == '#')) {
            // refuse to save this url, this is local url
            return;
        }
        // Example: "page.html#top" is stored as "page.html". A URL already present keeps its first
        // title.
        int cut = url.indexOf('#');
        if (cut != -1) { // strip the anchor
            url = url.substring(0, cut);
        }
        if (!entries.containsKey(url)) {
            entries.put(url, title);
            keyOrder.addElement(url);
        }
    }
    
    /**
     * Adds (or updates) the given URL to the history 
     * 
     * @param  url    the URL to add to history
     * @param title   the page title to be displayed in the history
     */
    public void touchEntry( String url, String title ) {
        // Needs a non-empty title as well as a URL.
        if ((url != null) && (url.length() > 0) && (title != null) && (title.length() > 0)) {
            url = url.trim();
            // local urls are not saved
            if ((url.length() <= 0) || (url.charAt(0) != '#')) {
                int cut = url.indexOf('#');
                if (cut != -1) { // strip the anchor
                    url = url.substring(0, cut);
                }
                // A known URL moves to the end of keyOrder, making it the newest. Its stored title
                // is left unchanged.
                if (entries.containsKey(url)) {
                    int count = keyOrder.size();
                    if ( count > 0 ) {
                        for ( int i=0;i<count;i++ ) {
                            String lastUrl = (String)keyOrder.elementAt(i);
                            if (url.equals(lastUrl)) {
                                keyOrder.removeElementAt(i);
                                keyOrder.addElement(url);
                                break;
                            }        
                        }    
                    }
                } else {
                    // Only a newly added URL is passed to recordHost.
                    entries.put(url, title);
                    keyOrder.addElement(url);
                    recordHost(url); // record host info when adding new url
                }
            }
        }
        // Checked on every call, even when the input was rejected. Each call evicts at most one
        // entry.
        if ( entries.size() > 30 ) {
            evictOldest();   // remove the oldest
        }
    }
    
    /**
     * Removes the first element of keyOrder, the least recently added or touched URL, from both
     * structures.
     */
    private void evictOldest() {
        String entryName = null;
        if ( !keyOrder.isEmpty() ) {
            Object older = keyOrder.elementAt(0);
            if ( older != null ) {
                entryName = (String)older;    
                keyOrder.removeElement(older);    
            }
        }
        if ( entryName != null ) {
            entries.remove( entryName );
        }                   
    }
    
    private void addHost(String host) {
        // A linear scan keeps hosts free of duplicates.
        for (int i = 0; i < hosts.size(); i++) {
            String hostname = (String)hosts.elementAt(i);
            if ((hostname != null) && hostname.equals(host)) {
                return;
            }
        }
        hosts.addElement(host);
    }

    private void recordHost(String url) {
        if (url != null) {
            if ((url.length() > 0)
                    && (url.charAt(0) == '#')) {
                // refuse to save this url, this is local url
                return;
            }
            if ( UrlUtil.isAbsoluteUrl( url ) ) {
                url = UrlUtil.stripScheme( url );
            }
            // The host is the text before the first '/', after any scheme has been stripped. For
            // "a.com/x/y" that is "a.com".
            int offset = url.indexOf('/');
            if (offset == -1) {
                // no path in this url, just the host name before the first : or end of the url
                addHost(url);
            } else {
                addHost(url.substring(0, offset));
            }
        }
    }    
    
    /**
     * Deletes all visited pages information from the history.
     */
    public static synchronized void clearAll() {
        // Clears the shared entries, keyOrder and hosts, which affects every instance. The
        // per-instance back and forward stacks are untouched.
        if (!entries.isEmpty()) {
            entries.clear();
        }
        if (!keyOrder.isEmpty()) {
            keyOrder.removeAllElements();
        }
        if (!hosts.isEmpty()) {
            hosts.removeAllElements();
        }
    }
    
    /**
     * History in format[key1@title1, key2@title2, ..., keyN@titleN]
     * 
     * @return  history
     */
    public static String[] toStrings() {
        // The array is sized from entries and filled in keyOrder order, oldest first. Each element
        // joins URL and title with '@', e.g. "a.html@Home".
        String[] results = new String[entries.size()];
        for (int i = 0; i < keyOrder.size(); i++) {
            String url = (String)keyOrder.elementAt(i);
            String title = (String)entries.get(url);
            results[i] = url + '@' + title;
        }
        return results;
    }    
    
    /**
     * Restores the history of the navigators from the storage system.
     * 
     * @param  navs  the navigator instances
     */    
    public static void load(WebPage[] navs) {
        if ( navs != null ) {
            // A record of one byte or less is treated as empty, and nothing is restored.
            byte[] urls = RecordManager.getInstance().readEntry("Gorilla.History");
            if ( urls != null && urls.length > 1 ) {
                restore( navs, urls );    
            }
            navs = null;
        }
    }
    
    private static void restore( WebPage[] navs, byte[] urls ) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;    
        try {
            bais = new ByteArrayInputStream(urls);
            dis = new DataInputStream(bais);
            // The layout matches save: a navigator count, then for each navigator an entry count
            // followed by that many UTF strings.
            int count = dis.readInt();
            if ( dis.available() > 0 ) {
                // Navigators stored beyond navs.length are not read. If only the count was stored,
                // available() is 0 and the loop is skipped.
                for ( int i=0;i<count && i<navs.length;i++ ) {
                    int entryCount = dis.readInt();
                    for ( int k=0;k<entryCount;k++ ) {
                        String item = dis.readUTF();
                        String url;
                        String title;
                        // Each item is split at its first '@', so "a.html@News" gives URL "a.html"
                        // and title "News". With no '@', or only a trailing one, the whole item
                        // ('@' included) is the URL and the title comes from
                        // Config.getTitlePrefix().
                        int indexOfAt = item.indexOf('@');
                        if (indexOfAt == -1) {
                            url = item;
                            title = Config.getTitlePrefix();
                        } else if (indexOfAt == item.length() - 1) { // last character of the string
                            // no title specified
                            url = item;
                            title = Config.getTitlePrefix();
                        } else {
                            url = item.substring(0, indexOfAt);
                            title = item.substring(indexOfAt + 1);
                        }
                        navs[i].putLinkParameter(url, title);
                    }
                }    
            }
        }
        catch ( IOException e ) {
        }
        finally {
            // A read failure ends the restore silently; pairs already passed to putLinkParameter
            // stay.
            IoUtil.close(dis);
            dis = null;
            IoUtil.close(bais);
            bais = null;
        }        
    }   
    
    /**
     * Saves the URL history of the navigators for the storage system.
     * 
     * @param  navs  the navigator instances
     * @return the serialized history, or null
     */    
    public static byte[] save( WebPage[] navs ) {
        if ( navs != null && navs.length != 0 ) {
            // Returns null for a null or empty array, and also when writing fails, since data is
            // set only after every write succeeds.
            byte[] data = null;
            int count = navs.length;
            String[] visitedURLs = null;
            int visitedURLsCount = 0;            
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeInt(count);
                for ( int i=0;i<count;i++ ) {
                    visitedURLs = navs[i].getHistory();
                    visitedURLsCount = 0;
                    // A null history is written as a zero count, so restore stays aligned with the
                    // navigator order.
                    if ( visitedURLs != null ) {
                        visitedURLsCount = visitedURLs.length;    
                    }
                    dos.writeInt(visitedURLsCount);    
                    if ( visitedURLs != null ) {
                        for ( int k=0;k<visitedURLsCount;k++ ) {
                            dos.writeUTF(visitedURLs[k]);
                        }                        
                    }
                }
                data = baos.toByteArray();
            }
            catch ( IOException e ) {
            }
            finally {
                IoUtil.close(baos);
                baos = null;
                IoUtil.close(dos);
                dos = null;
            }
            return data;
        }            
        return null;
    }    
}
