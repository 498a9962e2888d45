/*
 * Handles bookmark commands by opening bookmark screens tied to the page in the current browser
 * tab. onValue forwards to onValuePair with an empty value, and onValuePair picks a screen by the
 * command name. The firstVisit flag is shared by the folder list path and the permanent bookmarks
 * path, and it decides when a visit is recorded on the page.
 */
package unnamed;

public class BookmarkCommandHandler implements ValueListener {

	private boolean firstVisit = true;
	private void showBookmarkPage() {
		BookmarkScreen screen = BookmarkScreen.getInstance();
		screen.initSoftKeys();
		screen = null;
	}

	private void showMyBookmarks() {
		Category[] entries = BookmarkManager.getInstance().getFolders();
		// When no folder list is returned, nothing is shown.
		if (entries != null) {
			PlatformInfo dev = AppState.getDeviceInfo();
			BookmarkScreen screen = BookmarkScreen.getInstance();
			screen.setBounds(0, 0, dev.getCanvasWidth(), dev.getCanvasHeight());
			dev = null;
			BrowserController browser = BrowserController.getInstance();
			FocusNavigator tabBar = browser.getTabs();
			WebPage navigator = tabBar.getPane(tabBar.getCurrentIndex());
			screen.showCategories(entries);
			screen.handleEvent(navigator);
			// Records the visit only the first time folders are shown, unless a permanentBookmark
			// command has already cleared the flag.
			if(firstVisit){
				navigator.recordVisit("appwin://bookmark");
				firstVisit = false;
			}
			screen.setVisible(true);
			navigator = null;
			screen = null;
			browser = null;
			tabBar = null;
		}
		entries = null;
	}

	/**
	 * Shows the permanent bookmarks screen
	 */
	private void showPermanentBookmarks(){
		NetBookmarkController dialog = NetBookmarkController.getInstance();
		dialog.setBounds(0,0,AppState.getDeviceInfo().getCanvasWidth(),AppState.getDeviceInfo().getCanvasHeight());
		dialog.initSoftKeys();
		BrowserController controller = BrowserController.getInstance();
		FocusNavigator tabBar = controller.getTabs();
		WebPage pane = tabBar.getPane(tabBar.getCurrentIndex());
		dialog.setNavigator(pane);
		dialog.setVisible(true);
		controller = null;
		tabBar = null;
		pane = null;
		dialog = null;
	}

	public void onValuePair(String command, String value) {
		BrowserController controller = BrowserController.getInstance();
		FocusNavigator tabBar = controller.getTabs();
		WebPage pane = tabBar.getPane(tabBar.getCurrentIndex());
		if ("myBookMark".equals(command)) {
			showMyBookmarks();
		} else if ("bookMark".equals(command)) {
			BookmarkScreen screen = BookmarkScreen.getInstance();
			// Fills the edit fields from the current page before the edit screen is shown.
			screen.setEditName(pane.getDisplayTitle());
			screen.setEditAddress(pane.getTitle());
			showBookmarkPage();
			screen = null;
		} else if("permanentBookmark".equals(command)){
			// A value of "nav" skips recording the visit; onValue passes an empty value, so that
			// path records it. Either way, firstVisit ends up false.
			firstVisit = !("nav".equals(value));
			if(firstVisit){
				pane.recordVisit("appwin://netbookmark");
				firstVisit = false;
			}
			showPermanentBookmarks();
		}
		controller = null;
		tabBar = null;
		pane = null;
	}

	public void onValue(String command) {
		onValuePair(command, "");
	}
}
