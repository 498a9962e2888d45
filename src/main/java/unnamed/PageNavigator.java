/*
 * Tracks navigation for one WebPage and decides where each load comes from. load first records and
 * caches the page being left. It then shows the target from PageCache when no form data is sent;
 * otherwise loadStream sends '#' URLs to home-page entries or class-path resources (loadLocal) and
 * all others to a queued PageLoader request (loadRemote). targetUrl is shared state: load sets it,
 * and the later steps read it and may rewrite it, so load has to run before showContent or
 * loadStream(String, boolean). History entries drive goBack and goForward, and the tag, font and
 * colour stacks give null or a default instead of failing when empty.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Font;

/**
 * Navigation state for one WebPage: current and base URL, a stack of open tag names, font and colour
 * stacks, and routing of each load to the page cache, bundled resources (URLs starting with '#')
 * or the network.
 */
public class PageNavigator {
	/**
	 * The page this navigator drives; loaded content, titles, focus and display mode are all set
	 * on it.
	 */
	final private WebPage browser;
	public HistoryStore history;
	public ParameterMap pageState;
	private String url;
	private String baseUrl;
	private String title;
	/**
	 * URL of the load in progress; load overwrites it, and loadRemote may turn it into an absolute
	 * URL before the request is queued.
	 */
	private String targetUrl;
	private Stack tagStack;
	private MarkupLoader loader;
	private MarkupDispatcher loadListener;
	/**
	 * fontStack and colorStack are created lazily on first push or read.
	 */
	private Stack fontStack;
	private Stack colorStack;
	private Stack textColors;

	public PageNavigator(WebPage p) {
		super();
		this.browser = p;
		initialize();
	}

	/**
	 * Reuses an existing loader and dispatcher but always replaces the tag stack, page state and
	 * history, so calling it again drops all back/forward entries.
	 */
	public void initialize() {
		if (loader == null) {
			loader = new MarkupLoader();
		}
		loader.setOutput(this.browser);
		if (loadListener == null) {
			loadListener = new MarkupDispatcher();
		}
		tagStack = new Stack();
		loader.setHandlers(loadListener);
		targetUrl = "a";
		pageState = new ParameterMap();
		history = new HistoryStore();
	}

	/**
	 * @return url
	 */
	public String getUrl() {
		// Never returns null: an unset url is stored as "".
		if (url == null) {
			url = "";
		}
		return url;
	}

	/**
	 * @param url
	 *            位置を示すURL
	 */
	public void setUrl(String url) {
		String normalizedUrl = url.toLowerCase();
		if ((normalizedUrl.length() > 0 && normalizedUrl.charAt(0) == '#')
				|| UrlUtil.isAbsoluteUrl(normalizedUrl)) {
			// ドメイン名を省略してもいいようにする
		} else {
			url = "http://" + url;
		}
		baseUrl = UrlUtil.getOrigin(url);
		this.url = url;
	}

	/**
	 * @return baseUrl
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @param baseUrl
	 *            The baseUrl to set.
	 */
	public void setBaseUrl(String baseUrl) {
		// after "#"
		int hashIndex = baseUrl.indexOf('#');
		if (hashIndex != -1) {
			baseUrl = baseUrl.substring(0, hashIndex);
		}
		// after "?"
		int queryStartIndex = baseUrl.indexOf('?');
		if (queryStartIndex != -1) {
			baseUrl = baseUrl.substring(0, queryStartIndex);
		}
		this.baseUrl = baseUrl;
	}

	/** Pushes the name of an open tag. */
	public void pushTag(String tag) {
		tagStack.push(tag);
	}

	public String peekTag() {
		String result = null;
		// An empty stack gives null instead of an EmptyStackException.
		if (!tagStack.isEmpty()) {
			result = (String) tagStack.peek();
		}
		return result;
	}

	/** Pops the name of the most recent open tag. */
	public String popTag() {
		// Like peekTag, an empty stack gives null rather than an exception.
		String result = null;
		if (!tagStack.isEmpty()) {
			result = (String) tagStack.pop();
		}
		return result;
	}

	/**
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            The title to set.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public ParameterMap getPageState() {
		return pageState;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	public void goBack() {
		String title = history.back();
		if (title != null) {
			if (title.startsWith("appwin://")) {
				String bookmarkItem = title.substring("appwin://".length());
				if ("netbookmark".equals(bookmarkItem)) {
					BrowserMenuHandler.getInstance().handleAction(
							"permanentBookmark", "nav");// 戻り
				}
			} else {
				// Back Error view and nothing
				if (!"#apps:1".equals(browser.getTitle())) {
					browser.open(title, null, true);
				}
			}
		}
	}

	// advance 前進
	public void goForward() {
		// "bookmark" and "netbookmark" entries map to menu commands; entries starting with "#err:"
		// are skipped so error pages are not reopened.
		String title = history.forward();
		if (title != null) {
			if (title.startsWith("appwin://")) {
				String bookmarkItem = title.substring("appwin://".length());
				if ("bookmark".equals(bookmarkItem)) {
					BrowserMenuHandler.getInstance()
							.handleCommand("myBookMark");
				} else if ("netbookmark".equals(bookmarkItem)) {
					BrowserMenuHandler.getInstance().handleCommand(
							"permanentBookmark");
				}
			} else {
				if (!title.startsWith("#err:")) {
					browser.open(title, null, true);
				}
			}
		}
	}

	/** history にsrcに対する位置を記録する */
	public void recordVisit(String src) {
		if (src == null || src.length() == 0) {
			return;
		}
		history.visit(src);
		if (src.startsWith("appwin://")) {
		} else {
			history.touchEntry(src, browser.getDisplayTitle());
		}
	}

	/** 現在のページをhistory に記録し、キャッシュする */
	public void prepareCurrentPage() {
		// The page title is the page's key. History gets it only when it is non-empty, does not
		// start with '#', and the page has no base URL; the page is cached whenever the title is
		// non-empty.
		String title = browser.getTitle();
		if (title.length() > 0 && title.charAt(0) != '#'
				&& browser.getBaseUrl() == null) {
			history.touchEntry(title, browser.getDisplayTitle());
		}
		if (title.length() > 0) {
			PageCache.cachePage(title, browser);
		}
	}

	/**
	 * ページを読み込む
	 * 
	 * @param url
	 *            相対的でもよい
	 */
	public void load(String url, String formData, boolean prevPage) {
		this.targetUrl = url;
		if (this.targetUrl.startsWith("#apps:1")) {
			HomePage homePage = BrowserController.getInstance().getBookmarks();
			if (homePage != null) {
				homePage.switchTab(browser, 1);
			}
		}
		// ページ取得のKey をクリアする
		PageCache.setPageKey(null);
		// Runs before the cache lookup, so reloading the same URL finds the copy just cached.
		prepareCurrentPage();
		// Cache Deal
		byte[] bytes = PageCache.getCachedPage(url);
		browser.setLanguage(null);
		// A cached copy is used only when no form data is sent; a form submission always goes to
		// loadStream even if a copy exists.
		if (bytes != null && formData == null) {
			if (browser.getTimer() != null) {
				browser.getTimer().cancel();
			}
			BrowserController.getInstance().updateBackMode(browser, url);
			showContent(bytes, prevPage);
		} else {
			loadStream(formData, prevPage);
		}
		// Runs whenever a cached copy existed, including the form-data case that went through
		// loadStream.
		if (bytes != null) {
			this.browser.setTitle(this.targetUrl);
			this.browser.changePauseState((byte) 1);
		}
	}

	/**
	 * Shows already-fetched bytes. The visit is recorded unless this is a back/forward move, and
	 * app pages are made unfocusable.
	 */
	public void showContent(byte[] content, boolean prevPage) {
		PageCache.loadPage(browser, content);
		if (!prevPage) {
			recordVisit(targetUrl);
		}
		if (targetUrl.startsWith(Config.appsPrefix)) {
			if ("#apps:1".equals(targetUrl)) {
				HomePage.addBookmarks(browser);
			}
			browser.setFocusable(false);
		} else {
			browser.setFocusable(true);
		}

		browser.setDisplayMode(0);
		// For '#' URLs, text after a second '#' is a fragment: "#help.html#top" gives
		// getFragment("help.html#top") = "top", which is activated. Without one, the title is
		// reset unless an ImageItem has focus.
		if (targetUrl.charAt(0) == '#') {
			String fragment = getFragment(targetUrl.substring(1));// URI
																	// に対する位置
			if (fragment != null) {
				browser.activateByText(fragment);
			} else {
				resetProgress();
				Component curScreen = BrowserController.getInstance()
						.getFocusedComponent();
				boolean imageItem = (curScreen instanceof ImageItem);
				if (!imageItem) {
					browser.initTitle();
				}
			}
		} else {
			resetProgress();
			browser.initTitle();
		}
		// A pictures-only PageLoader is queued so images are fetched after the cached content is
		// shown.
		PageLoader loader = new PageLoader(browser);
		loader.setPicturesOnly(true);
		TaskQueue.getInstance().enqueue(loader);
	}

	/**
	 * Does nothing for a null or blank targetUrl.
	 */
	public void loadStream(String formData, boolean prevPage) {
		// load web Page
		if (targetUrl != null && targetUrl.trim().length() > 0) {
			if (targetUrl.charAt(0) == '#') {
				browser.setFocusable(false);
				HomePage homePage = BrowserController.getInstance()
						.getBookmarks();
				if ("#apps:1".equals(targetUrl)) {
					if (homePage != null) {
						homePage.loadEntry(browser, 1);
					}
				} else if (targetUrl.startsWith(Config.appsPrefix)) {
					if (homePage != null) {
						try {
							// substring(6) skips the six characters of "#apps:", so "#apps:3"
							// loads entry 3. A non-numeric suffix or a failing loadEntry is
							// silently ignored.
							int index = Integer.parseInt(targetUrl.substring(6));
							homePage.loadEntry(browser, index);
						} catch (Exception ex) {
						}
					}

				} else {
					loadLocal(formData, prevPage);
				}

				// load bookmark website
				if (targetUrl.startsWith(Config.appsPrefix)) {
					if (!prevPage) {
						recordVisit(targetUrl);
					}
					browser.setTitle(targetUrl);
					BrowserController.getInstance().updateBackMode(browser,
							targetUrl);
					browser.changePauseState((byte) 1);
				}
			} else {
				loadRemote(formData);
			}
		}
	}

	/**
	 * Loads a page from a binary input stream.
	 * 
	 * @param in
	 *            the stream
	 */
	public void loadStream(InputStream in) {
		// load must come before run; the finally block closes the stream even if parsing throws.
		loader.load(in);
		try {
			loader.run();
		} finally {
			IoUtil.close(in);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * loader を停止する
	 */
	public void cancelLoading() {
		loader.stop();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	public Color peekColor() {
		Color result = null;
		// Null when no colour was ever pushed or all were popped.
		if (colorStack != null && !colorStack.isEmpty()) {
			result = (Color) colorStack.peek();
		}
		return result;
	}

	public void popColor() {
		if (colorStack != null && !colorStack.isEmpty()) {
			colorStack.pop();
		}
	}

	public void pushColor(Color color) {
		if (colorStack == null) {
			colorStack = new Stack();
		}
		colorStack.push(color);
	}

	/**
	 * Null when textColors is unset or empty.
	 */
	public Color peekTextColor() {
		Color result = null;
		if (textColors != null && !textColors.isEmpty()) {
			result = (Color) textColors.peek();
		}
		return result;
	}

	// Font
	// ////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 現在のフォントを取得
	 */
	public Font getFont() {
		// An empty stack is seeded with the default font's face and style at SIZE_SMALL, so
		// popping every font only makes the next call seed it again.
		if (fontStack == null) {
			fontStack = new Stack();
		}
		if (fontStack.isEmpty()) {
			Font curFont = Font.getDefaultFont();
			curFont = Font.getFont(curFont.getFace(), curFont.getStyle(),
					Font.SIZE_SMALL);
			fontStack.push(curFont);
		}
		return (Font) fontStack.peek();
	}

	/**
	 * フォントを変更
	 */
	public void pushFont(Font font) {
		if (fontStack == null) {
			fontStack = new Stack();
		}
		fontStack.push(font);
	}

	/**
	 * フォントを戻す
	 */
	public void popFont() {
		if (fontStack != null && !fontStack.isEmpty()) {
			fontStack.pop();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	public void addGroup(RadioGroup g) {
		// Ignored when the group is null or the page has no childrenById map. An unnamed group is
		// given a name built from the current time, and that name is written back to the group.
		// Two unnamed groups added in the same millisecond share a key, so the later one replaces
		// the earlier.
		if (g != null && browser.childrenById != null) {
			String name = g.name;
			if (name == null) {
				g.name = "GroupNameTemp" + System.currentTimeMillis();
				name = g.name;
			}
			browser.childrenById.put(name, g);
		}
	}

	/**
	 * 名前からGroup を取得
	 */
	public RadioGroup getGroup(String name) {
		RadioGroup result = null;
		// Null for a null or unknown name; the entry found is cast to RadioGroup.
		if (name != null && browser.childrenById.containsKey(name)) {
			result = (RadioGroup) browser.childrenById.get(name);
		}
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 指定されたURLより、ページ読み込みを開始
	 */
	private void loadRemote(String formData) {
		// The lowercased copy only drives the checks; targetUrl keeps its case.
		String title = targetUrl.toLowerCase();
		browser.setFocusable(true);
		browser.setDisplayMode(1);
		if (!UrlUtil.isAbsoluteUrl(title)) {
			if ("http://a".equals(baseUrl)) {
				baseUrl = "http://";
			}
			if (title.length() <= 0 || title.charAt(0) != '/') {
				// resolve targetUrl relative to the current page URL
				String currentTitle = browser.getTitle();
				if (currentTitle != null) {
					int queryStart = currentTitle.indexOf('?');
					if (queryStart != -1) {
						currentTitle = currentTitle.substring(0, queryStart);
					}
					int pathStart = currentTitle.lastIndexOf('/');
					if (pathStart != -1) {
						targetUrl = currentTitle.substring(0, pathStart) + '/'
								+ targetUrl;
					}
					currentTitle = null;
				}
			} else {
				if (title.length() < 2 || title.charAt(1) != '?') {
					targetUrl = baseUrl + targetUrl;
				} else {
					targetUrl = baseUrl + targetUrl.substring(1);
				}
			}
		}
		try {
			String method = Config.methodGet;
			if (formData != null) {
				method = Config.methodPost;
			}
			// The fetch is only queued here; PageLoader performs it later from the TaskQueue.
			PageLoader loader = new PageLoader(browser);
			loader.setRequest(targetUrl, method, formData);
			TaskQueue.getInstance().enqueue(loader);
			title = null;
		} catch (Exception caughtException) {
		}
	}

	/**
	 * ページをアプリケーションのResourceから読み込む
	 * 
	 */
	private void loadLocal(String formData, boolean prevPage) {
		// The leading '#' is removed and the fragment split off, and the path is made absolute:
		// "#help.html#top" gives url "/help.html" and fragment "top". title keeps "help.html#top"
		// as the cache key for the fallback.
		String url = targetUrl.substring(1);
		String title = url;
		browser.setTitle(targetUrl);
		String fragmentId = getFragment(url);
		if (fragmentId != null) {
			url = stripFragment(url);
		}
		if (url.length() == 0 || url.charAt(0) != '/') {
			// turn it into a abs path
			url = "/" + url;
		}
		try {
			Runtime r = Runtime.getRuntime();
			Class clz = r.getClass();
			// Read through the Runtime class's getResourceAsStream, so the absolute path is
			// resolved on the class path. A missing resource throws to reach the cache fallback.
			InputStream in = clz.getResourceAsStream(url);
			if (in == null) {
				throw new IOException("Not Found To local Card");
			}
			loader.load(in);
			// Parses synchronously on the calling thread, unlike remote loads.
			loader.run();
			BrowserController.getInstance().updateBackMode(browser,
					browser.getTitle());
			IoUtil.close(in);
			// ページに関連付けられた画像などのリソースを読み込む
			loadLinkedResources();
			// load cleared the page key beforehand, so a non-null key here was set while this WML
			// page was handled. That key is recorded in history instead of targetUrl, and the
			// title is then set back.
			if ("wml".equals(browser.getLanguage())//
					&& PageCache.getPageKey() != null) {
				recordVisit(PageCache.getPageKey());
				history.touchEntry(PageCache.getPageKey(), browser
						.getDisplayTitle());
				browser.setTitle(targetUrl);
			}
			title = null;
		} catch (Exception ex) {
			// キャッシュから表示する
			byte[] content = PageCache.getCachedPage(title);
			if (content != null) {
				PageCache.loadPage(browser, content);
				if (!prevPage) {
					recordVisit(targetUrl);
				}
				history.touchEntry(targetUrl, browser.getDisplayTitle());
				resetProgress();
				browser.getActive().refresh();
			}
		}
		// WML 以外のページはキャッシュに保存する
		if (browser.getLanguage() != null
				&& !"wml".equals(browser.getLanguage()) && formData == null) {
			PageCache.cachePage(targetUrl, browser);
		}
		if (targetUrl.startsWith(Config.appsPrefix)) {
			browser.setFocusable(false);
		} else {
			browser.setFocusable(true);
		}
		browser.setDisplayMode(0);
		if (fragmentId != null) {
			browser.activateByText(fragmentId);
		} else {
			browser.initTitle();
			resetProgress();
		}
	}

	/**
	 * Loads resources that are linked to the page that has just been loaded.
	 */
	private void loadLinkedResources() {
		// load any resources which are linked to
		String[] imageUrls = browser.getImageUrls();
		if (imageUrls != null) {
			for (int i = 0; i < imageUrls.length; i++) {
				String name = imageUrls[i];
				if (name.charAt(0) != '#') {
					continue;
				}
				NamedImage resource = browser.getImage(name);
				if (resource == null) {
					continue;// no image for this resource
				}
				Thread.yield();// give others a chance
				String url = name.substring(1);
				if (url.charAt(0) != '/') {
					// turn it into a abs path
					url = "/" + url;
				}
				try {
					byte[] bytes;
					bytes = IoUtil.readResource(url);
					resource.setData(bytes);
				} catch (Exception ex) {
					// ignore the failed resource;
				}
			}
		}
	}

	/**
	 * Returns the fragment id of given url or null if there is no fragment id
	 * in the given url.
	 */
	private static String getFragment(String url) {
		// Returns the text after the first '#': "" when '#' is last, and null when there is none.
		String fragmentId = null;
		int index = url.indexOf('#');
		if (index != -1) {
			fragmentId = url.substring(index + 1, url.length());
		}
		return fragmentId;
	}

	/**
	 * Strips the fragment part of the given url and returns the url without the
	 * fragment part.
	 */
	private static String stripFragment(String url) {
		// Keeps everything before the first '#', or the whole string when there is none.
		String path = url;
		int index = url.indexOf('#');
		if (index != -1) {
			path = url.substring(0, index);
		}
		return path;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	void resetProgress() {
		// Resets the gauge of the currently selected tab's page, which may differ from this
		// navigator's page.
		BrowserController controller = BrowserController.getInstance();
		FocusNavigator tabs = controller.getTabs();
		WebPage win = tabs.getPane(tabs.getCurrentIndex());
		Gauge gauge = win.getProgressGauge();
		if (gauge != null) {
			gauge.changeValue(0, 2);
		}
	}
}
