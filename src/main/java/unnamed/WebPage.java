/*
 * Browser page component that owns a PageNavigator for loading, history and style stacks, and
 * keeps its own table of images keyed by URL. It tracks the page's loader and display state.
 * Title, menu, clock and status changes reach the BrowserController's command bar only while the
 * page is active. The prototype constructor builds a bare instance for component registration, and
 * the BaseRecord constructor builds a working page.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Page component that holds a PageNavigator. Many accessors forward to it under other names.
 * getTitle/setTitle read and write its URL, getKeywords/setKeywords its base URL, and the colour,
 * font and tag methods push, pop or peek its stacks.
 */
public class WebPage extends ContentView {
    public static final int TYPE_ID4;
    private Hashtable images;
    public int counter;
    private String title;
    private Color foregroundColor;
    private Color backgroundColor;
    private String encoding;
    private boolean active;
    private PageNavigator content;
    private int displayMode;
    private String baseUrl;
    private String timerUrl;
    private int timerDelay;
    private boolean fullScreen;
    private Timer timer;
    private int hint;
    private String statusText;
    private boolean paused;
    private boolean focusable2;
    private boolean visible2;
    private PageLoader loader;
    private String language;

    static {
        // Registers a prototype built with the bare constructor, so no navigator or tables are
        // created at class load.
        TYPE_ID4 = registerComponent(new WebPage(false));
    }

    /**
     * Prototype form: content, images and childrenById stay null, so methods that forward to
     * them cannot run on such an instance.
     */
    public WebPage(boolean prototype) {
        this.hint = -1;
        this.encoding = "UTF-8";
        this.statusText = "";
        this.visible2 = true;
    }

    public WebPage() {
        this(new FlowLayout());
    }

    /**
     * The navigator and both hash tables are created here. Forwarding methods, putImage and
     * getImage depend on them and fail on a prototype instance.
     */
    public WebPage(BaseRecord model) {
        super(model);
        this.hint = -1;
        this.encoding = "UTF-8";
        this.statusText = "";
        this.visible2 = true;
        this.content = new PageNavigator(this);
        this.setForegroundColor(new Color(255));
        this.setBackgroundColor(new Color(3355596));
        this.childrenById = new Hashtable();
        this.images = new Hashtable();
    }

    @Override
    public int getTypeId() {
        return ComponentRegistry.TYPE_20;
    }

    public Timer getTimer() {
        return this.timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    /**
     * State 0 pauses and reports true only on a real change, so a second 0 returns false. State 1
     * always unpauses and returns true. Any other value returns false and changes nothing.
     */
    public synchronized boolean changePauseState(final byte state) {
        switch (state) {
            case 0: {
                if (!this.paused) {
                    this.paused = true;
                    return true;
                }
                break;
            }
            case 1: {
                this.paused = false;
                return true;
            }
        }
        return false;
    }

    public String getTimerUrl() {
        return this.timerUrl;
    }

    public void setTimerUrl(final String timerUrl) {
        this.timerUrl = timerUrl;
    }

    public int getTimerDelay() {
        return this.timerDelay;
    }

    public void setTimerDelay(final int timerDelay) {
        this.timerDelay = timerDelay;
    }

    public void setFullScreen(final boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return this.fullScreen;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Stores the URL with any gateway prefix removed, so relative links resolve against the real
     * site.
     */
    public void setBaseUrl(String baseUrl) {
        if (baseUrl != null) {
            baseUrl = UrlUtil.unwrapProxyUrl(baseUrl);
        }
        this.baseUrl = baseUrl;
    }

    @Override
    public void readFields(final DataInputStream input) throws IOException {
        super.readFields(input);
        this.setDisplayTitle(readString(input));
        this.setTitle(readString(input));
    }

    @Override
    public void writeTo(final DataOutputStream output) throws IOException {
        // Writes the stored, already truncated display title, then the navigator's current URL.
        super.writeTo(output);
        writeString(this.title, output);
        writeString(this.getTitle(), output);
    }

    public Color getBackgroundColor() {
        return this.backgroundColor;
    }

    void setBackgroundColor(final Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getForegroundColor() {
        return this.foregroundColor;
    }

    public void setForegroundColor(final Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public String getTitle() {
        return this.content.getUrl();
    }

    public void setTitle(final String s) {
        this.content.setUrl(s);
    }

    public String getKeywords() {
        return this.content.getBaseUrl();
    }

    public void setKeywords(final String s) {
        this.content.setBaseUrl(s);
    }

    public void clearContent() {
        this.content.prepareCurrentPage();
    }

    /**
     * Ignores null or empty URLs and restores the UTF-8 encoding when it was cleared, then passes
     * all arguments on to the navigator.
     */
    public void open(final String s, final String s2, final boolean b) {
        if (s == null || s.length() == 0) {
            return;
        }
        if (this.getEncoding() == null) {
            this.setEncoding("UTF-8");
        }
        this.content.load(s, s2, b);
    }

    public void pushColor(final Color color) {
        this.content.pushColor(color);
    }

    public void popColor() {
        this.content.popColor();
    }

    public Color peekColor() {
        return this.content.peekColor();
    }

    public Color getTextColor() {
        return this.content.peekTextColor();
    }

    public Font getCurrentFont() {
        return this.content.getFont();
    }

    /**
     * Pushes onto the navigator's font stack rather than replacing a font, so each call should be
     * matched by popFont.
     */
    public void setFont(final Font font) {
        this.content.pushFont(font);
    }

    public void popFont() {
        this.content.popFont();
    }

    public void pushTag(final String s) {
        this.content.pushTag(s);
    }

    public String peekTag() {
        return this.content.peekTag();
    }

    public String popTag() {
        return this.content.popTag();
    }

    /**
     * Writes straight into the navigator's pageState map.
     */
    public void setParameter(final String s, final String s2) {
        this.content.pageState.put(s, s2);
    }

    public void addGroup(final RadioGroup radioGroup) {
        this.content.addGroup(radioGroup);
    }

    public RadioGroup getGroup(final String s) {
        return this.content.getGroup(s);
    }

    public void load(final InputStream inputStream) {
        this.content.loadStream(inputStream);
    }

    public String getContentTitle() {
        return this.content.getTitle();
    }

    public void setContentTitle(final String s) {
        this.content.setTitle(s);
    }

    public ParameterMap getPageState() {
        return this.content.getPageState();
    }

    public void goBack() {
        this.content.goBack();
    }

    public void goForward() {
        this.content.goForward();
    }

    public String[] getHistory() {
        return HistoryStore.toStrings();
    }

    /**
     * Returns the items of the bookmark folder with id "0".
     */
    public Bookmark[] getBookmarks() {
        return BookmarkManager.getInstance().getFolder("0").getItems();
    }

    public String getDisplayTitle() {
        return this.title;
    }

    /**
     * Null falls back to Config.getTitlePrefix(). Titles over 13 characters keep 11 and gain "..":
     * "Example Domain Page" becomes "Example Dom..". The controller's title is updated only when
     * this page is active.
     */
    public void setDisplayTitle(String title) {
        if (title == null) {
            title = Config.getTitlePrefix();
        }
        title = title.trim();
        int length = title.length();
        int maxLength = 13;
        if (length > maxLength) {
            title = new StringBuffer().append(title.substring(0, maxLength - 2)).append("..").toString();
        }
        this.title = title;
        if (this.isActive()) {
            BrowserController.getInstance().setTitle(title);
        }
    }

    public void cancelLoading() {
        this.content.cancelLoading();
    }

    public void paintWithBackground(final Graphics graphics) {
        this.paint(graphics);
    }

    public String resolveParameter(final String s) {
        return ParameterMap.resolveVariable(s, this);
    }

    public void putLinkParameter(final String s, final String s2) {
        this.content.history.addEntry(s, s2);
    }

    public int getDisplayMode() {
        return this.displayMode;
    }

    /**
     * Mode 1 hides the menu and shows the stop menu, and mode 0 shows the menu and the main menu.
     * The command bar menus change only while active. Other values are stored with no further
     * effect.
     */
    public void setDisplayMode(final int displayMode) {
        this.displayMode = displayMode;
        final CommandBar worker = BrowserController.getInstance().getCommandBar();
        final boolean active = this.isActive();
        if (displayMode == 1) {
            this.setVisible2(false);
            if (active) {
                worker.showStopMenu();
            }
        } else if (displayMode == 0) {
            this.setVisible2(true);
            if (active) {
                worker.showMainMenu();
            }
        }
    }

    public void setVisible2(final boolean visible2) {
        this.visible2 = visible2;
        if (this.isActive()) {
            BrowserController.getInstance().getCommandBar().setMenuVisible(this.visible2);
        }
    }

    public boolean isFocusable() {
        return this.focusable2;
    }

    /**
     * Same-value calls return early. The command bar clock follows this flag only when the page is
     * active and in display mode 0.
     */
    public void setFocusable(final boolean focusable2) {
        if (this.focusable2 == focusable2) {
            return;
        }
        this.focusable2 = focusable2;
        if (this.isActive() && this.displayMode == 0) {
            BrowserController.getInstance().getCommandBar().setClockEnabled(this.focusable2);
        }
    }

    /**
     * The text is kept even when inactive, but the command bar shows it only when this page is
     * active at the time of the call.
     */
    public void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.isActive()) {
            BrowserController.getInstance().getCommandBar().setInputText(this.statusText);
        }
    }

    public synchronized boolean isActive() {
        return this.active;
    }

    public synchronized void setActive(final boolean active) {
        this.active = active;
    }

    public void recordVisit(final String s) {
        this.content.recordVisit(s);
    }

    /**
     * Acts only inside a PageWidget. With both a scroller and content, it focuses the first
     * visible selectable child even if it is already focused. Otherwise focusFirstSelectable does
     * the same but skips children that already have focus.
     */
    public void initTitle() {
        final ComponentContainer parentContainer = this.getParentContainer();
        if (parentContainer != null && parentContainer instanceof PageWidget) {
            final PageWidget pageWidget = (PageWidget) parentContainer;
            if (pageWidget.scroller != null) {
                if (pageWidget.content != null) {
                    final int childCount = this.getChildCount();
                    if (childCount > 0) {
                        for (int i = 0; i < childCount; ++i) {
                            final Component child = this.getChild(i);
                            if (child != null && child.isVisible() && child.isSelectable()) {
                                child.requestFocus();
                                return;
                            }
                        }
                    }
                } else {
                    this.focusFirstSelectable();
                }
            } else {
                this.focusFirstSelectable();
            }
        }
    }

    /**
     * The vertical scroll bar of the enclosing PageWidget, or null when there is none.
     */
    public Gauge getProgressGauge() {
        final ComponentContainer parentContainer = this.getParentContainer();
        if (parentContainer instanceof PageWidget) {
            return ((PageWidget) parentContainer).scroller.getTopBar();
        }
        return null;
    }

    /**
     * The enclosing PageWidget, so its bars are repainted with the page; this page without one.
     */
    public Component getActive() {
        final ComponentContainer parentContainer = this.getParentContainer();
        if (parentContainer instanceof PageWidget) {
            return parentContainer;
        }
        return this;
    }

    /**
     * Only the first visible selectable child is considered. If it already has focus, nothing is
     * requested.
     */
    private void focusFirstSelectable() {
        final int childCount = this.getChildCount();
        if (childCount > 0) {
            boolean focused;
            for (int i = 0; i < childCount; ++i) {
                final Component child = this.getChild(i);
                if (child != null && child.isVisible() && child.isSelectable()) {
                    focused = child.isFocused();
                    if (!focused) {
                        child.requestFocus();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Focuses the first child whose getText equals targetText exactly, with case counting. Without
     * a match nothing changes.
     */
    public void activateByText(final String targetText) {
        final int childCount = this.getChildCount();
        if (childCount > 0) {
            Component child = null;
            String text = null;
            for (int i = 0; i < childCount; ++i) {
                child = this.getChild(i);
                if (child != null) {
                    text = child.getText();
                    if (text != null && text.equals(targetText)) {
                        child.requestFocus();
                        return;
                    }
                }
            }
        }
    }

    /**
     * The first image stored under a URL wins, and later calls with the same key are ignored. Null
     * keys or images are skipped.
     */
    public synchronized void putImage(final String s, final NamedImage namedImage) {
        if (s != null && namedImage != null && !this.images.containsKey(s)) {
            this.images.put(s, namedImage);
        }
    }

    public synchronized NamedImage getImage(final String s) {
        NamedImage namedImage = null;
        if (s != null && this.images.containsKey(s)) {
            namedImage = (NamedImage) this.images.get(s);
        }
        return namedImage;
    }

    private synchronized void clearImages() {
        this.images.clear();
    }

    /**
     * Returns null, not an empty array, when there are no images. URLs come in Hashtable
     * enumeration order, which is unspecified.
     */
    public synchronized String[] getImageUrls() {
        String[] array = null;
        if (this.images != null && !this.images.isEmpty()) {
            final Enumeration keys = this.images.keys();
            final Vector vector = new Vector();
            while (keys.hasMoreElements()) {
                vector.addElement(keys.nextElement());
            }
            if (!vector.isEmpty()) {
                array = new String[vector.size()];
                vector.copyInto(array);
                vector.removeAllElements();
            }
        }
        return array;
    }

    /**
     * Images are cleared along with the children, so no name outlives removeAll.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        this.clearImages();
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * The outgoing loader is cancelled and the thread yields before the field is replaced. The new
     * loader is stored as given, null included.
     */
    public void setLoader(final PageLoader loader) {
        if (this.loader != null) {
            this.loader.cancel();
            Thread.yield();
        }
        this.loader = loader;
    }

    public PageLoader getLoader() {
        return this.loader;
    }

    /**
     * Same cancel-then-yield order as setLoader, but leaves no loader behind. Without a loader it
     * does nothing.
     */
    public synchronized void releaseLoader() {
        if (this.loader != null) {
            this.loader.cancel();
            Thread.yield();
            this.loader = null;
        }
    }

    /**
     * Collapses each direct child PageView that has items. Nested views are not visited.
     */
    public void resetLinkStates() {
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            final Component child = this.getChild(i);
            if (child instanceof PageView && ((PageView) child).hasItems()) {
                ((PageView) child).setExpanded(false);
            }
        }
    }
}
