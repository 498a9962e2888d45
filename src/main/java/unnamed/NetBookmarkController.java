/*
 * Screen for an online bookmark collection, driven by a state value: 1 shows the collection menu,
 * 3 the login form and 2 the registration form. initContent must run first because it creates the
 * form container. initSoftKeys then picks the menu or the login form depending on whether a stored
 * bookmark cookie record holds more than one byte. Key presses and command events are routed by
 * state to handlers that validate input and queue the shared AccountSync request on TaskQueue,
 * using mode 1 for login, 2 for registration and 0 for sync. Before each request, setLoginItem and
 * setBusy(false) disable the button that started it.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import net.fensator.gorilla.Main;

/**
 * Screen of the online bookmark collection: login, registration and
 * synchronisation of bookmarks.
 */
public class NetBookmarkController extends BaseScreen {

	// 1 = collection menu, 2 = registration form, 3 = login form
	private int state = 0;

	/**
	 * Single container that every show method clears through initTitle and refills.
	 */
	private ContentView form;

	/**
	 * The login fields are created on the first showLoginForm call, and the same instances are
	 * re-added each time the form is shown.
	 */
	private SearchScreen usernameField;

	private SearchScreen passwordField;

	/**
	 * The registration fields are created lazily in showRegisterForm and reused across visits.
	 */
	private SearchScreen registerUsernameField;

	private SearchScreen registerPasswordField;

	private SearchScreen confirmPasswordField;

	private SearchScreen nicknameField;

	private SearchScreen emailField;

	private SearchScreen mobileField;

	/**
	 * Set to true by the bk_userinfo action just before the user-info page is opened; nothing in
	 * this class resets it.
	 */
	public static boolean userInfoPending;

	/**
	 * Reused for the sync-success prompt; onEvent recognises it by its id "openbookmark".
	 */
	private Dialog syncDialog = new Dialog();

	private Dialog tipsDialog = new Dialog();

	/**
	 * The button whose enabled flag setBusy changes; setLoginItem replaces it before each request.
	 */
	private ButtonWidget loginItem = new ButtonWidget();

	private WebPage navigator;

	/**
	 * Captions indexed 0 to 3 for hot collection, hot sort, open collection and sync.
	 */
	private String sectionTitles[] = { "Top Favorites ", "Top Categories ", "Organize Favorites ", "Synchronous collection " };

	private TextLabel hotCollectionItem;

	private TextLabel hotSortItem;

	private ButtonWidget openCollectionItem;

	private ButtonWidget syncCollectionItem;

	private static NetBookmarkController instance;

	/**
	 * Layout created lazily by resetToMainMenu and reapplied to the navigator on later calls.
	 */
	private BaseRecord storage;

	/**
	 * Text of the stored cookie record after its first ';', attached to the user-info URL.
	 */
	private String bookmarkCookie;

	/**
	 * Titles of up to five leading bookmarks captured before a sync; clearRecentBookmarks consumes
	 * them.
	 */
	private Vector bookmarkNames = null;

	public NetBookmarkController() {

	}

	/**
	 * Lazily creates the shared instance on first use.
	 */
	public static NetBookmarkController getInstance() {
		if (instance == null)
			instance = new NetBookmarkController();
		return instance;
	}

	public void setNavigator(WebPage navigator) {

		this.navigator = navigator;
	}

	public CommandBar getCommandBar() {

		return commandBar;
	}

	/**
	 * Must run before any show method, because it creates form; the border colour comes from slot
	 * 6 of the currently selected ColorTable palette.
	 */
	public void initContent() {

		contentArea = new PageWidget();
		form = new ContentView(new FlowLayout());
		Color borderStyle = new Color(ColorTable.getDefaultColor(6));
		form.setBorderStyle(borderStyle);
		contentArea.setBorderStyle(borderStyle);
		contentArea.add(form);
		setContent(contentArea);
	}

	/**
	 * Clears the form and drops the references to the collection items. It also replaces
	 * menuDialog with a fresh Folder, so menu items added by an earlier call do not pile up.
	 */
	public void initTitle() {

		form.removeAll();
		hotCollectionItem = null;
		hotSortItem = null;
		openCollectionItem = null;
		syncCollectionItem = null;
		menuDialog = null;
		menuDialog = new Folder("NetBookmarkWindow");
	}

	/**
	 * Entry point for the screen: it builds the two-item menu, then shows either the collection
	 * links or the login form.
	 */
	public void initSoftKeys() {

		state = 1;
		initTitle();
		setTitle("Collection Network");
		commandBar.getRightCommand().setText2("Back  ");
		commandBar.getRightCommand().setText("Back  ");
		commandBar.getMenu().setText2("Menu ");
		commandBar.getMenu().setText("Menu ");
		LineBreak separator = LineBreak.getInstance();
		form.add(separator);
		MenuItem logoutItem = new MenuItem("Write-off ");
		logoutItem.setListener(this);
		logoutItem.setCommand("bk_logout");
		MenuItem userInfoItem = new MenuItem("Modify data");
		userInfoItem.setListener(this);
		userInfoItem.setCommand("bk_userinfo");
		menuDialog.add(logoutItem);
		menuDialog.add(userInfoItem);
		RecordManager cookieStore = RecordManager.getInstance();
		byte[] bookmarkCookieEntry = cookieStore.readEntry("Gorilla.BookmarkCookie");
		// A missing record or a one-byte record counts as logged out; clearBookmarkCookie writes
		// exactly one byte, so logging out leads here.
		if (bookmarkCookieEntry == null || bookmarkCookieEntry.length <= 1) {
			showLoginForm();
		} else {
			try {
				bookmarkCookie = new String(bookmarkCookieEntry, "utf-8");
				// Keeps only the text after the first ';', for example "abc;sid=1" becomes
				// "sid=1"; without a ';' the index is -1 + 1 = 0 and the whole string is kept.
				bookmarkCookie = bookmarkCookie
						.substring(bookmarkCookie.indexOf(';') + 1);
			} catch (UnsupportedEncodingException _ex) {
			}
			hotCollectionItem = new TextLabel(sectionTitles[0]);
			// setText stores the key that handleCollectionEvent compares against through getText;
			// the caption is passed to the constructor.
			hotCollectionItem.setText("hotCollection");
			hotCollectionItem.setHref(AppState.getHotCollectionUrl());
			hotSortItem = new TextLabel(sectionTitles[1]);
			hotSortItem.setText("hotSort");
			hotSortItem.setHref(AppState.getHotSortUrl());

			openCollectionItem = new ButtonWidget(sectionTitles[2]);
			openCollectionItem.setText("openCollection");
			syncCollectionItem = new ButtonWidget(sectionTitles[3]);
			syncCollectionItem.setText("syncCollection");

			form.add(hotCollectionItem);
			form.add(separator);
			form.add(hotSortItem);
			form.add(separator);
			form.add(openCollectionItem);
			form.add(separator);
			form.add(syncCollectionItem);
			form.add(separator);
			hotCollectionItem.requestFocus();
			revalidate();
		}

	}

	/**
	 * Shows the progress text in the command bar while a request is queued.
	 */
	public void showMessage(String message) {

		commandBar.setInputText(message);
	}

	/**
	 * Switches to state 2 and lays out the required fields, a submit button, then the optional
	 * e-mail, nickname and phone fields.
	 */
	void showRegisterForm() {

		initTitle();
		state = 2;
		setTitle("Collection network - Registration ");
		commandBar.getRightCommand().setText2("Back  ");
		commandBar.getRightCommand().setText("Back  ");
		commandBar.getMenu().setText2("OK");
		commandBar.getMenu().setText("OK");
		LineBreak separator = LineBreak.getInstance();
		form.add(separator);
		TextItem usernameLabel = new TextItem();
		TextItem usernamePrompt = new TextItem("Username: ");
		usernamePrompt.setSelectable(false);
		if (registerUsernameField == null) {
			registerUsernameField = new SearchScreen();
			registerUsernameField.setText("username");
		}
		WrappedText usernameHint = new WrappedText();
		usernameHint.setText2("6-12characters ");
		TextItem passwordPrompt = new TextItem("Password: ");
		passwordPrompt.setSelectable(false);
		if (registerPasswordField == null) {
			registerPasswordField = new SearchScreen();
			registerPasswordField.setText("password");
			registerPasswordField.setAlignment(1);
		}
		WrappedText passwordHint = new WrappedText();
		passwordHint.setText2("6-12characters ");
		TextItem confirmPrompt = new TextItem("Confirm Password:");
		confirmPrompt.setSelectable(false);
		if (confirmPasswordField == null) {
			confirmPasswordField = new SearchScreen();
			confirmPasswordField.setText("password");
			confirmPasswordField.setAlignment(1);
		}
		TextItem nicknamePrompt = new TextItem("Nickname: ");
		nicknamePrompt.setSelectable(false);
		if (nicknameField == null) {
			nicknameField = new SearchScreen();
			nicknameField.setText("fullname");
		}
		TextItem emailPrompt = new TextItem("E-mail: ");
		emailPrompt.setSelectable(false);
		if (emailField == null) {
			emailField = new SearchScreen();
			emailField.setText("emailaddress");
		}
		// Both submit buttons carry the key "register", so selecting either one runs
		// handleRegisterEvent.
		ButtonWidget submitButton = new ButtonWidget("Login ");
		submitButton.setText("register");
		HorizontalRule spacer = new HorizontalRule();
		TextItem optionalPrompt = new TextItem("Optional items ");
		optionalPrompt.setSelectable(false);
		WrappedText optionalHint = new WrappedText();
		optionalHint.setText2("If the forgotten password, you can retrieve e-mail. ");
		TextItem phonePrompt = new TextItem("Phone: ");
		phonePrompt.setSelectable(false);
		if (mobileField == null) {
			mobileField = new SearchScreen();
			mobileField.setText("mobile");
		}
		ButtonWidget submitButton2 = new ButtonWidget("Login ");
		submitButton2.setText("register");
		form.add(usernameLabel);
		form.add(usernamePrompt);
		form.add(separator);
		form.add(registerUsernameField);
		registerUsernameField.requestFocus();
		form.add(usernameHint);
		form.add(separator);
		form.add(passwordPrompt);
		form.add(separator);
		form.add(registerPasswordField);
		form.add(passwordHint);
		form.add(separator);
		form.add(confirmPrompt);
		form.add(separator);
		form.add(confirmPasswordField);
		form.add(separator);
		form.add(submitButton);
		form.add(separator);
		form.add(spacer);
		form.add(optionalPrompt);
		form.add(separator);
		form.add(emailPrompt);
		form.add(separator);
		form.add(emailField);
		form.add(separator);
		form.add(optionalHint);
		form.add(separator);
		form.add(nicknamePrompt);
		form.add(separator);
		form.add(nicknameField);
		form.add(separator);
		form.add(phonePrompt);
		form.add(separator);
		form.add(mobileField);
		form.add(separator);
		form.add(submitButton2);
		revalidate();
	}

	/**
	 * Switches to state 3; the menu soft key submits the credentials through onEvent.
	 */
	public void showLoginForm() {

		initTitle();
		state = 3;
		setTitle("Collection network - Log ");
		commandBar.getRightCommand().setText2("Back  ");
		commandBar.getRightCommand().setText("Back  ");
		commandBar.getMenu().setText2("Log in ");
		commandBar.getMenu().setText("Log in ");
		LineBreak separator = LineBreak.getInstance();
		form.add(separator);
		TextItem userNameLabel = new TextItem("User Name: ");
		userNameLabel.setSelectable(false);
		if (usernameField == null) {
			usernameField = new SearchScreen();
			usernameField.setText("username");
		}
		TextItem passwordLabel = new TextItem("Password: ");
		passwordLabel.setSelectable(false);
		if (passwordField == null) {
			passwordField = new SearchScreen();
			passwordField.setText("password");
			passwordField.setAlignment(1);
		}

		// In state 3, onKeyPressed opens the registration form for any ButtonWidget, and this is
		// the only button this form adds.
		ButtonWidget registerItem = new ButtonWidget("New user registration");
		registerItem.setText("register");

		TextLabel lostPassword = new TextLabel("Forgot your password? ");
		// A TextLabel, so selecting it in state 3 hides this screen; its href points at the
		// password-recovery page.
		lostPassword.setHref(AppState.getFindPasswordUrl());
		lostPassword.setText("lostpass");
		form.add(userNameLabel);
		form.add(usernameField);
		usernameField.requestFocus();
		form.add(separator);
		form.add(passwordLabel);
		form.add(passwordField);
		form.add(separator);
		form.add(separator);
		form.add(separator);
		form.add(separator);
		form.add(separator);
		form.add(registerItem);
		form.add(separator);
		form.add(lostPassword);
		form.add(separator);
		revalidate();
	}

	/**
	 * Acts only on a focused button whose key is "register". The optional fields are trimmed, but
	 * the username and password are passed as entered.
	 */
	private void handleRegisterEvent(Component component) {

		if (component instanceof ButtonWidget
				&& component.isFocused()) {
			String label = component.getText();
			ButtonWidget button = (ButtonWidget) component;
			if (label.equals("register")) {
				String username = registerUsernameField.getValue();
				String password = registerPasswordField.getValue();
				String enteredPassword = confirmPasswordField.getValue();
				String fullname = nicknameField.getValue().trim();
				String emailaddress = emailField.getValue().trim();
				String mobile = mobileField.getValue().trim();
				if (validateRegistration(username, password, enteredPassword, fullname,
						emailaddress, mobile)) {
					// Disables the pressed button before the request is queued, so a second press
					// cannot queue it again.
					setLoginItem(button);
					setBusy(false);
					showMessage("Registered in ... ");
					AccountSync request = AccountSync.getInstance();
					request.setMode(2);
					request.setMethod(Config.methodPost);
					request.setRegistrationFields(username, password, enteredPassword, fullname,
							emailaddress, mobile);
					TaskQueue.getInstance().enqueue(request);
				}
			}
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure shows its tip and returns false. Username
	 * and password must each be 6 to 12 characters inclusive, so "abcdef" passes and "abc" shows
	 * the length tip. The e-mail is checked only when it is non-empty.
	 */
	private boolean validateRegistration(String username, String password,
			String confirmPassword, String fullname, String emailaddress,
			String mobile) {

		int usernameLength = 0;
		int passwordLength = 0;
		int confirmPasswordLength = 0;
		if (username != null)
			usernameLength = username.length();
		if (password != null)
			passwordLength = password.length();
		if (confirmPassword != null)
			confirmPasswordLength = confirmPassword.length();
		if (mobileField == null || usernameLength == 0) {
			showTip("Please enter a user name ");
			return false;
		} else if (usernameLength < 6 || usernameLength > 12) {
			showTip("User name should be 6-12 characters ");
			return false;
		} else if (password == null || passwordLength == 0) {
			showTip("Please enter your password ");
			return false;
		} else if (passwordLength < 6 || passwordLength > 12) {
			showTip("Password should be 6-12 characters ");
			return false;
		} else if (confirmPassword == null
				|| confirmPasswordLength == 0) {
			showTip("Please enter your password to confirm ");
			return false;
		} else {
			if (!password.equals(confirmPassword)) {
				showTip("Enter two different passwords ");
				return false;
			}
			if (emailaddress != null && emailaddress.length() != 0
					&& !isValidEmail(emailaddress)) {
				showTip("Please enter the correct e-mail address");
				return false;
			}
			return true;
		}
	}

	private boolean isValidEmail(String email) {

		email = email.trim();
		int marker = email.indexOf('@');
		if (marker == -1)
			return false;
		email = email.substring(marker);
		marker = email.indexOf('.');
		if (marker == -1)
			return false;
		int region = email.substring(marker).length();
		if (marker == 1 || region == 1)
			return false;
		return true;
	}

	/**
	 * The component argument is not used; the length rules match validateRegistration, and the
	 * request is queued with mode 1.
	 */
	private void handleLoginEvent(Component component) {

		String username = usernameField.getValue();
		String password = passwordField.getValue();
		int usernameLength = 0;
		int passwordLength = 0;
		if (username != null)
			usernameLength = username.length();
		if (password != null)
			passwordLength = password.length();
		if (username == null || usernameLength == 0)
			showTip("Please enter a user name ");
		else if (usernameLength < 6 || usernameLength > 12)
			showTip("User name should be 6-12 characters ");
		else if (password == null || passwordLength == 0)
			showTip("Please enter your password ");
		else if (passwordLength < 6 || passwordLength > 12) {
			showTip("Password should be 6-12 characters ");
		} else {
			// Passes the current loginItem back in, so the button that gets disabled is whichever
			// one was last set.
			setLoginItem(loginItem);
			setBusy(false);
			showMessage("Log in ... ");
			AccountSync request = AccountSync.getInstance();
			request.setMode(1);
			request.setMethod(Config.methodPost);
			request.setCredentials(username, password);
			TaskQueue.getInstance().enqueue(request);
		}
	}

	/**
	 * Captures the titles of the navigator's first five bookmarks, or all of them if there are
	 * fewer; for example, 8 bookmarks give 5 titles and 3 give 3.
	 */
	private void loadRecentBookmarks() {

		if (bookmarkNames == null) {
			bookmarkNames = new Vector();
		} else {
			bookmarkNames.removeAllElements();
		}
		if (navigator != null) {
			Bookmark allBookmarks[] = navigator.getBookmarks();

			if (allBookmarks != null) {
				int length = allBookmarks.length;
				if (length > 0) {
					int count = length < 5 ? length : 5;
					for (int i = 0; i < count; i++)
						bookmarkNames.addElement(allBookmarks[i].getTitle());
				}
			}
		}
	}

	/**
	 * Walks the captured titles backwards and moves each match in folder "0" to position 0, so the
	 * first title ends on top. For example, [A, B, C] moves C, then B, then A, leaving A, B, C.
	 * BookmarkManager is updated only when the folder move succeeds, and the snapshot is dropped
	 * afterwards.
	 */
	public void clearRecentBookmarks() {

		if (bookmarkNames != null) {

			int size = bookmarkNames.size();
			Bookmark mark = null;
			if (size > 0) {
				Category category = BookmarkManager.getInstance().getFolder("0");
				for (int i = size - 1; i >= 0; i--) {
					mark = category.findItem(bookmarkNames.elementAt(i).toString());
					if (mark != null) {
						if (category.moveTo(mark, 0))
							BookmarkManager.getInstance().moveEntryTo(mark, 0);
					}
				}
			}
			bookmarkNames.removeAllElements();
			bookmarkNames = null;
		}
	}

	/**
	 * Runs when the select key is pressed in state 1. Open collection issues the "myBookMark"
	 * command and hides the screen. Sync disables the button, snapshots the bookmarks and queues
	 * mode 0. A focused hot link only hides the screen.
	 */
	private void handleCollectionEvent(Component component) {

		if (component instanceof ButtonWidget) {
			if (component.isFocused()) {
				String label = component.getText();
				ButtonWidget button = (ButtonWidget) component;

				if (label.equals("openCollection")
						&& button.isEnabled()) {
					BrowserMenuHandler.getInstance().handleCommand(
							"myBookMark");
					setVisible(false);
				} else if (label.equals("syncCollection")
						&& button.isEnabled()) {
					setLoginItem(button);
					setBusy(false);
					loadRecentBookmarks();
					showMessage("In sync ... ");
					AccountSync request = AccountSync.getInstance();
					request.setMode(0);
					request.setMethod(Config.methodPost);
					TaskQueue.getInstance().enqueue(request);
				}
			}
		} else if (component instanceof TextLabel) {
			if (component.isFocused()) {
				setVisible(false);
			}
		}
	}

	/**
	 * Places the menu from the screen bounds by default, or just beside the item that raised the
	 * event. The menu is shown a second time, with the right command relabelled, unless its row
	 * size is 7.
	 */
	public void showMenuAt(CommandEvent event) {

		int iCol = getTop() + 1;
		int iRow = getLeft() + getWidth() - menuDialog.getSize().row - 1;
		Component source = event.getItem();
		if (source != null) {
			Point ptLoc = source.getAbsolutePosition();
			iCol = ptLoc.col + 1;
			iRow = ptLoc.row - menuDialog.getSize().row - 1;
		}
		menuDialog.showAt(iCol, iRow, false);
		commandBar.getMenu().setText("Choose");
		commandBar.getRightCommand().setText2(commandBar.getRightCommand().getText2());
		if (menuDialog.getSize().row != 7) {
			menuDialog.showAt(iCol, iRow, false);
			commandBar.getRightCommand().setText("Cancel ");
			commandBar.refresh();
		}

	}

	/**
	 * Writing a single byte makes initSoftKeys treat the user as logged out the next time the
	 * screen opens.
	 */
	private void clearBookmarkCookie() {

		RecordManager.getInstance().writeEntry("Gorilla.BookmarkCookie", "1".getBytes());
		setVisible(false);
	}

	/**
	 * Synchronized on the same monitor as setBusy, so swapping the item and changing its enabled
	 * flag cannot interleave.
	 */
	synchronized ButtonWidget setLoginItem(ButtonWidget item) {

		loginItem = item;
		return loginItem;
	}

	/**
	 * Passes the flag straight to setEnabled, so setBusy(false), as every caller here uses it,
	 * disables the button.
	 */
	public synchronized void setBusy(boolean busy) {

		if (loginItem != null)
			loginItem.setEnabled(busy);
	}

	/**
	 * The "openbookmark" id lets onEvent react to this dialog's openmenu action by opening the
	 * collection.
	 */
	public void showSyncPrompt() {

		syncDialog.setText("Synchronize bookmarks have been successful!! Whether or not to enter my collection? ");
		syncDialog.setId("openbookmark");
		syncDialog.setCommandText("Yes ");
		syncDialog.setCommandLabel("No");
		syncDialog.setListener(this);
		syncDialog.show();
	}

	/**
	 * Reuses one dialog for every validation message, with a timeout of 4000.
	 */
	private void showTip(String tip) {

		tipsDialog.setTitle("Tips ");
		tipsDialog.setText(tip);
		tipsDialog.setTimeout(4000);
		tipsDialog.setCommandText("OK");
		tipsDialog.setCommandLabel("Cancel ");
		tipsDialog.show();
	}

	public void initMenu() {

	}

	/**
	 * Leaves the screen: applies the stored layout to the navigator, goes back in the current tab
	 * and sets clipboard mode on.
	 */
	private void resetToMainMenu() {

		if (navigator != null) {
			if (storage == null)
				storage = new FlowLayout();
			navigator.setLayout(storage);
		}
		setVisible(false);
		BrowserController browserController = BrowserController.getInstance();
		browserController.getCurrentTab().goBack();
		browserController.setClipboardMode(true);
	}

	/**
	 * When a dialog is on top, only the sync prompt's openmenu action is handled. Otherwise the
	 * action is routed by state: openmenu shows the menu in state 1, submits the login in 3 and
	 * submits the registration in 2. The right button returns from registration to login, or
	 * leaves the screen from any other state.
	 */
	public void onEvent(CommandEvent event) {

		if (AppState.getCanvasHolder().getTopScreen() instanceof Dialog) {
			ScreenStack.push(Main.display.getCurrent());
			String dialogType = (((Dialog) AppState.getCanvasHolder().getTopScreen()).getId());
			String eventAction = event.getAction();

			if (dialogType.equals("openbookmark") && eventAction.equals("openmenu")) {

				BrowserMenuHandler.getInstance().handleCommand("myBookMark");

				setVisible(false);
			}

		} else if (!event.isDismissed()) {
			String action = event.getAction();
			Component component = getFocusedComponent();
			if (action.equals("openmenu")) {
				if (state == 1)
					showMenuAt(event);
				else if (state == 3) {
					handleLoginEvent(component);
				} else if (state == 2) {
					handleRegisterEvent(component);
				}
				if (state == 2 || state == 3 || state == 1)
					event.dismiss();
			} else if ("rightbutton".equals(action)) {
				if (state == 2)
					showLoginForm();
				else {
					resetToMainMenu();
					commandBar.getMenu().setText4("openmenu");
				}
			} else if ("bk_logout".equals(action)) {
				clearBookmarkCookie();
			} else if ("bk_userinfo".equals(action)) {
				if (bookmarkCookie != null
						&& bookmarkCookie.length() != 0) {
					setVisible(false);
					userInfoPending = true;
					// The stored cookie is registered for the user-info URL before the page is
					// opened, so the request carries the session.
					String url = AppState.getUserInfoUrl();
					CookieJar.getInstance().storeCookie(url, bookmarkCookie);
					navigator.open(url, null, false);
				} else
					showTip("Users have not log on or log on failure ");
				// Clears the screen stack whether or not the page was opened.
				ScreenStack.clear();
			} else {
				// Any other action only relabels the right command.
				commandBar.getRightCommand().setText("Back");
			}
			event.dismiss();
		}

	}

	/**
	 * The code from getSize selects the behaviour. 8 acts on the item by state, and 2 and 5 move
	 * focus to the last or first focusable component. 14 submits the login or registration in
	 * states 3 and 2, and otherwise sends a menu command event. 15 sends a right-command event.
	 */
	public void onKeyPressed(KeyEvent key) {

		if (!key.isDismissed()) {
			int kc = key.getSize();
			if (kc == 8) {
				Component component = key.getItem();
				if (state == 1)
					handleCollectionEvent(component);
				else if (state == 3) {
					if (component instanceof TextLabel) {
						setVisible(false);
					} else if (component instanceof ButtonWidget) {
						showRegisterForm();
					}
				} else if (state == 2) {
					handleRegisterEvent(component);
				}
			} else if (kc == 2) {
				if (state == 1 || state == 2 || state == 3)
					getFocusedComponent().findLast(true, true).requestFocus();
			} else if (kc == 5) {
				if (state == 1 || state == 2 || state == 3)
					getFocusedComponent().findFirst(true, true).requestFocus();
			} else if (kc == 14) {
				if (state == 2 || state == 3) {
					Component component = key.getItem();
					if (state == 3)
						handleLoginEvent(component);
					else if (state == 2)
						handleRegisterEvent(component);
					// Returns early so that no synthetic menu event is also sent for the same key.
					key.dismiss();
					return;
				}
				onEvent(new CommandEvent(commandBar.menuCommand, commandBar
						.menuCommand.getDisplayText()));
			} else if (kc == 15)
				onEvent(new CommandEvent(commandBar.getRightCommand(), commandBar
						.getRightCommand().getDisplayText()));
		}
	}
}
