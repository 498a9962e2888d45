/*
 * A single tab bar of ImageItem tabs built from ChannelCache pages, painted over a cached
 * background, that decides which page each WebPage window shows. onShow loads the pages, builds
 * the tabs, loads the themed images and adjusts the side inset; after that, key and pointer events
 * move the selection, move tabs that scroll off the front into a history stack, and open the
 * matching page in the current window. The tabs array keeps one chosen tab per window counter, and
 * switchTab and activateTab keep it in step with the marked flag. loadEntry inflates and loads
 * cached page data, adding search fields and bookmarks for page 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Stack;

import com.jcraft.jzlib.InflaterInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class HomePage extends ContentView {
    private static HomePage instance;
    
    /**
     * The marked tab; code that uses it casts it to ImageItem.
     */
    private Component selected;
    /**
     * lastSelected, savedBytes and restorePending let toggleSelection reapply the page changes
     * saved when a tab was left; key code 6 clears all three.
     */
    private Component lastSelected;
    private byte[] savedBytes;
    private boolean restorePending;

    /**
     * Static highlight image drawn at the selected tab, so loadImages replaces it for every
     * instance.
     */
    public static Image selectImage;
    private Image leftImage;
    /**
     * Built once from tabImage and leftImage on the first paint, after which those two images are
     * dropped.
     */
    private Image background;
    private Image tabImage;
    private int gap = 10;
    
    /**
     * Chosen tab per window, indexed by WebPage.counter; with three slots the counter has to be 0
     * to 2.
     */
    private ImageItem[] tabs;

    /**
     * Tabs removed from the front while scrolling; goNext and taps near the left edge reinsert
     * them.
     */
    private Stack history;

    private boolean darkTheme;
    /**
     * One PageView shared by every window and refilled by fillBookmarks.
     */
    private static PageView bookmarks;

    public HomePage() {
        super(new RowLayout2());

        // Initial layout bounds; layoutTabs replaces the first two values when the tabs overflow
        // the canvas.
        getLayout().setBounds(9, 9, 0, 0);
        getLayout().setMargin(gap);

        ensureMargin().low = 2;
        ensureMargin().high = 0;

        setHeight(22);

        history = new Stack();

        tabs = new ImageItem[3];
    }

    public static HomePage getInstance() {
        if (instance == null) {
            instance = new HomePage();
        }
        return instance;
    }
    
    public void onShow() {
        ChannelCache.getInstance().loadPages();
        loadTabs();        

        // PaintStyle.dirty picks the theme: image set 1 when true, 0 otherwise.
        darkTheme = PaintStyle.dirty;
        loadImages(darkTheme ? 1 : 0);        

        layoutTabs();
    }

    private void layoutTabs() {
        int left = 0;
        
        if (leftImage != null) {
            left = leftImage.getWidth();
            setHeight(leftImage.getHeight() + 1);
        }

        PlatformInfo dinfo =
            AppState.getDeviceInfo();
        // Each tab is counted as 24 pixels plus the gap, i.e. 34 with the default gap of 10.
        int w = 0, itemw = 48 / 2;
        
        // Without device info w stays 0; a canvas width of 0 or less stops the layout.
        if (dinfo != null) {
            w = dinfo.getCanvasWidth();
            if (w <= 0) return;
        }
        
        itemw += gap;
        
        // When the tabs don't fit, centres a whole number of tab slots between the side images;
        // e.g. width 240 and left 8 give dw 224, pdw 204 (6 slots of 34) and offw 8 + 10 = 18.
        if (childCount * itemw > w) {
            int dw = w - left*2;
            int pdw = dw / itemw * itemw;
            int offw = left + ((dw - pdw) >> 1);

            getLayout().setBounds(offw, offw, 0, 0);
        }
    }
    
    private void loadTabs() {
        int n = ChannelCache.getInstance().getPageCount();
        if (n <= 0) {
            return;
        }

        ImageItem sel = null;

        for (int i = 0; i < n; i++) {
            CachedResource p = ChannelCache.getInstance().getPage(i);
            // Pages lacking an image or alt text get no tab.
            if (p != null && p.getImage() != null && p.getAltText() != null)
            {
                ImageItem b = new ImageItem();
                b.setImage(p.getImage());
                b.label = p.getAltText();
                b.position = p.getId();
                add(b);
                // The first tab with id 1 becomes the default selection and sets the bar height to
                // its image height plus 4.
                if (b.position == 1 && sel == null) {
                    sel = b;

                    setHeight(p.getImage().getHeight() + 4);
                }
            }
        }

        // Falls back to the first child when no page has id 1.
        if (sel == null) {
            sel = (ImageItem)children[0];
        }
        
        if (sel != null) {
            sel.marked = true;
            selected = sel;
            
            // All three window slots start on the same tab.
            tabs[0] = tabs[1] = tabs[2] = sel;
        }
    }

    public void showTabs(WebPage p) {
        if (p == null) {
            return;
        }

        // Selects the tab with position 1 for this window, then opens "#apps:1" in it and uses
        // that string as its title.
        switchTab(p, 1);

        ImageItem sel = (ImageItem)selected;

        if (sel != null) {
            String s = "#apps:1";
            p.open(s, null, false);
            p.setTitle(s);
        }
    }    

    public void setEnabled(boolean b) {
        int n = childCount;
        for (int i=0; i < n; i++) {
            // Passes the flag to each tab's setDark before the base class applies it.
            ImageItem it = (ImageItem)children[i];
            it.setDark(b);
        }

        super.setEnabled(b);
    }    

    public void activateTab(WebPage p) {
        try {
            if (p == null) return;

            // Makes the window's stored tab the selected, marked one and, when its label is
            // non-empty, the window's display title; any exception, such as a counter outside 0 to
            // 2, is swallowed.
            ImageItem b = tabs[p.counter];

            if (selected == b) {
                return;
            }

            if (b != null) {
                String title = b.label;
                ((ImageItem)selected).marked = false;
                selected = b;
                b.marked = true;

                if (title != null && title.length() > 0) {
                    p.setDisplayTitle(title);
                }
            }
        } catch (Exception e) {
        }        
    }
    
    public void switchTab(WebPage p, int n) {
        if (p == null) {
            return;
        }
        
        // When no tab has position n, b is null, which clears the window's slot and leaves the
        // selection as it was in activateTab.
        ImageItem b = findTab(n);

        if (b == tabs[p.counter]) {
            return;
        }
        
        // Unmarks the window's previous tab before replacing it, so activateTab's choice is the
        // one left marked.
        if (tabs[p.counter] != null) {
            tabs[p.counter].marked = false;
        }
        tabs[p.counter] = b;
        activateTab(p);
    }
    
    public ImageItem findTab(int n) {
        int cnt = childCount;
        Component[] list = children;
        
        if (cnt == 0 || list == null) {
            return null;
        }
        
        for (int i = 0; i < cnt; i++) {
            // Returns the first tab whose position equals n; every child is cast to ImageItem.
            ImageItem b = (ImageItem)list[i];
            
            if (b.position == n) {
                return b;
            }
        }
        
        return null;
    }
    
    public boolean loadEntry(WebPage p, int i) {
        try {
            CachedResource pe;

            // Fails unless a window is given and the cache holds a page for i whose id is i; any
            // later exception also yields false.
            if ((pe = ChannelCache.getInstance().findPage(i)) == null
                || p == null || i != pe.getId()) {
                return false;
            }

            byte[] bytes = pe.getData();

            // For cacheable pages the stored bytes are inflated with jzlib in 128-byte reads
            // before loading.
            if (pe.isCacheable()) {
                ByteArrayInputStream bais =
                    new ByteArrayInputStream(bytes);
                InflaterInputStream iis = new InflaterInputStream(bais);
                ByteArrayOutputStream baos =
                    new ByteArrayOutputStream();
                byte[] buf = new byte[128];

                int k;

                while ((k = iis.read(buf)) != -1) {
                    baos.write(buf, 0, k);
                }

                bytes = baos.toByteArray();

                baos.close();
                iis.close();
                bais.close();

                baos = null;
                bais = null;
                iis = null;
            }

            // For page 1 the window is cleared and given the two search fields, the data is loaded
            // while AppState.pending is true, and the bookmark panel is appended last.
            if (i == 1) {
                addSearchButtons(p);
                AppState.pending = true;
                PageCache.loadPage(p, bytes);
                AppState.pending = false;
                addBookmarks(p);
            } else {
                PageCache.loadPage(p, bytes);
            }

            bytes = null;

            String altText = pe.getAltText();

            if (altText != null && altText.length() > 0) {
                p.setDisplayTitle(pe.getAltText());
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
    
    private void goPrevious() {
        WebPage p = currentWindow();

        // changePauseState(0) is asked first; when it returns false nothing moves, and paths that
        // can't move set state 1 again.
        if (!p.changePauseState((byte) 0)) {
            return;
        }

        int idx = indexOf(selected);

        // Moves focus to the tab left of the selected one.
        if (--idx >= 0) {
            if (children[idx] != null) {
                children[idx].requestFocus();
            } else {
                p.changePauseState((byte) 1);
            }
        } else {
            // At the first tab, wraps to the end: finds the last non-null child, then, while the
            // tab at idx extends past the canvas width, pushes the first tab onto history, removes
            // it and steps idx down; it then focuses that tab, or sets pause state 1 when none is
            // left.
            int s = AppState.getDeviceInfo().getCanvasWidth();

            idx = childCount;
            while (idx >= 1 && children[--idx] == null) {
            };

            if (idx > 0) {
                Component it;
                for (it = children[idx]; idx > 0
                         && it.getLeft() + it.getWidth() > s;
                     it = children[--idx])
                {
                        history.push(children[0]);
                        removeAt(0);
                        markDirty();
                }
                if (idx > 0) {
                    it.requestFocus();
                } else {
                    p.changePauseState((byte) 1);
                }
            } else {
                p.changePauseState((byte) 1);
            }
        }

        p = null;
    }

    private void goNext() {
        WebPage p = currentWindow();

        if (!p.changePauseState((byte) 0)) {
            return;
        }

        int idx = indexOf(selected);
        idx++;

        // Focuses the tab to the right; past the end, every tab in history is reinserted at the
        // front, and popping puts them back in their original order, e.g. pushes A then B come
        // back as A, B.
        if (idx < childCount) {
            children[idx].requestFocus();
        } else {
            while (!history.isEmpty()) {
                insert((Component)history.pop(), 0);
            }

            // Wrapping needs more than one tab; otherwise pause state 1 is set again.
            if (childCount > 1 && children[0] != null) {
                children[0].requestFocus();
            } else {
                p.changePauseState((byte) 1);
            }
        }

        p = null;
    }
    
    private WebPage currentWindow() {
        FocusNavigator tc = BrowserController.getInstance().getTabs();
        return tc.getPane(tc.getCurrentIndex());
    }    

    protected void dispatchKeyEvent(KeyEvent e) {
        if (e.isDismissed() || !isVisible() || !isEnabled()) {
            e.dismiss();
            return;
        }
        try {
            // e.getSize() is used as the key code: 2 moves left, 5 moves right, 6 resets the
            // window title and drops the saved toggle state.
            switch (e.getSize()) {
            case 2:
                goPrevious();
                break;
            case 5:
                goNext();
                break;
            case 6:
                {
                    currentWindow().initTitle();

                    restorePending = false;
                    lastSelected = null;
                    savedBytes = null;
                }
                break;
            default:
                super.dispatchKeyEvent(e);
                break;
            }
        } catch (Exception ex) {
            currentWindow().changePauseState((byte) 1);
        }
        e.dismiss();
    }

    protected void dispatchPointerEvent(ItemWrapper e) {
        // Index 802, or a disabled or hidden bar, only dismisses the event.
        if (e.getIndex() != 802 && isEnabled()
            && isVisible())
        {
            FocusNavigator tc = 
                BrowserController.getInstance().getTabs();
            WebPage p = null;
            Component item = null;
            
            p = tc.getPane(tc.getCurrentIndex());
            item = e.getItem();
        
            try {
                // Tapping the tab that is already selected, or having no item or no selection,
                // only dismisses and sets pause state 1.
                if (item == selected || item == null || selected == null) {
                    e.dismiss();
                    p.changePauseState((byte) 1);
                    return;
                }
            
                repaint();

                ((ImageItem)selected).marked = false;
                selected = item;
                ((ImageItem)selected).marked = true;

                int s = AppState.getDeviceInfo().getCanvasWidth();
                int gap = 10;
            
                // Scrolls by one tab: a tab within the gap of the right edge pushes the first tab
                // into history when the last tab overflows the canvas, and one within the gap of
                // the left edge brings back the latest history tab; e.g. on a 240-wide canvas, a
                // tab ending at 235 passes 230.
                if (item.getLeft() + item.getWidth() > s - gap) {
                    Component last =
                        children[childCount - 1];
                
                    if (children[0] != null
                        && last != null && last.getLeft()
                        + last.getWidth() > s)
                    {
                        history.push(children[0]);
                        removeAt(0);
                    }
                } else if (item.getLeft() < gap) {
                    if (!history.isEmpty()) {
                        insert((Component)history.pop(), 0);
                    }
                }
            
                // Stores the tab for this window and opens Config.appsPrefix followed by the tab
                // position, e.g. position 3 appends "3".
                ImageItem ti = (ImageItem)selected;
                tabs[p.counter] = ti;
                p.open(Config.appsPrefix + ti.position, null,
                       false);
            } catch (Exception ex) {
                p.changePauseState((byte) 1);
            }
        } else {
            e.dismiss();
        }
    }

    /**
     * Only the selected tab is focused.
     */
    public void requestFocus() {        
        if (selected != null && isEnabled() && isVisible()) {
            selected.requestFocus();
        }
    }    
    
    public void toggleSelection(Component it) {
        // Choosing the current tab again advances to the next tab and arms a restore, unless a
        // restore is already armed for this same tab with saved bytes; in that case it reapplies
        // the saved page changes and disarms.
        if (selected == it) {
            if (!restorePending || it != lastSelected || savedBytes == null)
            {
                goNext();
                restorePending = true;
            } else {
                PageCache.applyChanges(currentWindow(), savedBytes);
                restorePending = false;
            }
        } else {
            // Choosing another tab saves the current window's changes and remembers the old tab;
            // with one tab or none, the restore is armed at once.
            savedBytes = PageCache.serializeChanges(currentWindow());
            lastSelected = selected;
            restorePending = childCount > 1 ? false : true;
            requestFocus();
        }
    }
    
    public void paintContent(Graphics g) {
        int i = 0;
        
        // The first paint renders the background once: tabImage tiled across, a bottom line in the
        // theme colour, leftImage at the left and its 180-degree rotation at width - 9; the source
        // images are then dropped and the background keeps the width - 2 by height size of that
        // paint.
        if (background == null) {
            background = Image.createImage(width - 2, height);
            
            Graphics bg = background.getGraphics();

            if (tabImage != null) {
                int co = tabImage.getWidth();
                int m = background.getWidth();
                // Tiles while i <= the background width, so the last tile may pass the edge; e.g.
                // tile 20 and width 238 draw at 0 through 220.
                for (; i <= m; i += co) {
                    bg.drawImage(tabImage, i, 0, Graphics.LEFT | Graphics.TOP);
                }
                tabImage = null;
            }

            if (darkTheme) {
                bg.setColor(0x567C94);
            } else {
                bg.setColor(0xDDDDDC);
            }
            bg.drawLine(1, height-1, width-1, height-1);
            
            if (leftImage != null) {
                bg.drawImage(leftImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                
                bg.drawRegion(leftImage, 0, 0, leftImage.getWidth(),
                              leftImage.getHeight(), Sprite.TRANS_ROT180,
                              width-9, 0, Graphics.LEFT | Graphics.TOP);
            }

            g.drawImage(background, 1, 0, Graphics.LEFT | Graphics.TOP);
            leftImage = null;
        } else {
            g.drawImage(background, 1, 0, Graphics.LEFT | Graphics.TOP);
        }
        
        // The highlight is drawn at the selected tab's x and at y 2, over the background.
        if (selectImage != null && selected != null) {            
            g.drawImage(selectImage, selected.getLeft(), 2, Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * Clears the page, then adds two buttons, each followed by the shared LineBreak instance.
     * A missing icon leaves that button without one.
     */
    private static void addSearchButtons(WebPage p) {
        p.removeAll();

        LineBreak separator = LineBreak.getInstance();
        SearchScreen field =
            new SearchScreen("Search");

        field.setText("search");
        // Each field is 18 pixels narrower than the canvas.
        field.setWidth(AppState.getDeviceInfo().getCanvasWidth() - 18);
        try {
            field.setImageData(IoUtil.readResource("/homepage/search.png"));
        } catch (Exception e) {
        }

        p.add(field);
        p.add(separator);

        field = new SearchScreen("www.");
        field.setText("to_url");
        field.setWidth(AppState.getDeviceInfo().getCanvasWidth() - 18);
        try {
            field.setImageData(IoUtil.readResource("/homepage/web.png"));
        } catch (Exception e) {
        }

        p.add(field);
        p.add(separator);
    }    

    public static void removeBookmarkItem(WebPage p) {
        int idx = p.getChildCount();

        // Only the last child is checked, which is where addBookmarks places the panel.
        if (p.getChild(idx - 1) instanceof PageView) {
            p.removeAt(idx - 1);
        }
    }

    public static void addBookmarks(WebPage p) {
        // Removing first keeps a single copy of the shared panel at the end of the page across
        // repeated calls.
        removeBookmarkItem(p);

        if (bookmarks == null) {
            bookmarks = new PageView();
            bookmarks.setTitle("My collection");
        }
        
        fillBookmarks(p);
        p.add(bookmarks);
    }

    private static void fillBookmarks(WebPage p) {
        Bookmark[] bmarks = p.getBookmarks();

        // A null array returns before initContent, so the panel keeps what it held.
        if (bmarks == null) {
            return;
        }

        int len = bmarks.length;

        bookmarks.initContent();

        if (len > 0) {
            Image img = null;

            try {
                img = Image.createImage("/appicon/bookmark.png");
            } catch (IOException e) {
            }

            LineBreak separator = LineBreak.getInstance();
            String text, cap;
            // At most the first five bookmarks are listed.
            int limit = (len >= 5) ? 5 : len;

            for (int i = 0; i < limit; i++) {
                text = bmarks[i].getName();

                cap = bmarks[i].getTitle();

                // Each entry is a link label with the bookmark's name and icon whose href is the
                // bookmark's getTitle value, then a non-selectable marker such as "     (*1)",
                // then the separator.
                String s = new StringBuffer()
                    .append("     (*").append(i + 1).append(')')
                    .toString();

                TextItem c = new TextItem();

                c.setSelectable(false);
                c.setText2(s);

                TextLabel lb = new TextLabel(text);

                if (img != null) {
                    lb.setImage(img);
                }

                lb.setHref(cap);
                lb.setFont(Font.getFont(Font.FACE_SYSTEM,
                                        Font.STYLE_UNDERLINED,
                                        Font.SIZE_SMALL));
                bookmarks.appendItem(lb);
                bookmarks.appendItem(c);
                bookmarks.appendItem(separator);
            }

            // The "More collections" button is added only when there is at least one bookmark, and
            // BrowserController receives its action.
            CommandButton cmd =
                new CommandButton("More collections");

            cmd.setText4("myBookMark");
            cmd.setActionListener(BrowserController.getInstance());
            bookmarks.appendItem(cmd);
            bookmarks.appendItem(separator);
        }

        // The panel starts collapsed whenever it has items.
        if (bookmarks.hasItems()) {
            bookmarks.setExpanded(false);
        }

        bookmarks.repaint();
    }    
    
    /**
     * Loads the select, left and tab background images for set t from /config; a failed load keeps
     * the field's previous value, which setDark has just set to null.
     */
    private void loadImages(int t) {
        try {            
            selectImage = 
                Image.createImage("/config/select" + t + ".png");
        } catch (Exception e) {}
        
        try {            
            leftImage =
                Image.createImage("/config/left" + t + ".png");
        } catch (Exception e) {}
        
        try {
            tabImage =
                Image.createImage("/config/tabbg" + t + ".png");
        } catch (Exception e) {}
    }

    public void setDark(boolean b) {
        if (darkTheme == b) {
            return;
        }
        
        darkTheme = b;
        
        // Clearing background makes paintContent rebuild it from the new images on the next paint.
        selectImage = leftImage = tabImage = background = null;
        
        if (b) {
            loadImages(1);
        } else {
            loadImages(0);
        }
    }
}
