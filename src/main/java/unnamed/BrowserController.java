package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The main browser screen: the title bar, the home page's tab bar above the pane of pages, and
 * the soft keys with the clock. Its menu is read from /menu.txt; every menu and soft-key action
 * other than the ones BaseScreen takes goes to BrowserMenuHandler.
 */
public class BrowserController extends BaseScreen {
    private static BrowserController instance;

    // The panes of pages.
    public FocusNavigator tabs;
    private boolean clipboardMode;
    private boolean suspended;
    private boolean navigating;

    public static BrowserController getInstance() {
        if (instance == null) {
            instance = new BrowserController();
        }
        return instance;
    }

    private BrowserController() {
        setTitle(Config.getTitlePrefix());
        new Thread(commandBar).start();
    }

    public void initContent() {
        HomePage home = HomePage.getInstance();
        home.onShow();
        add(home);

        tabs = FocusNavigator.getInstance();
        setContent(tabs);
    }

    public void initMenu() {
        InputStream in = getClass().getResourceAsStream("/menu.txt");
        try {
            Folder menu = MenuLoader.load(in, this);
            if (menu != null) {
                menuDialog = menu;
            }
        } catch (IOException e) {
            // The browser keeps the empty menu.
        } finally {
            IoUtil.close(in);
        }
    }

    public void onEvent(CommandEvent e) {
        String action = e.getAction();

        if ("openmenu".equals(action) || "homepage".equals(action) || "help".equals(action)) {
            super.onEvent(e);
        } else if (action != null) {
            closeMenu();
            BrowserMenuHandler.getInstance().handleCommand(action);
            e.dismiss();
        }
    }

    /**
     * Once the menu is closed, the soft keys are the page's again: Menu, and Back or Switch.
     */
    public void updateSoftKeys() {
        if (menuDialog.isPopupShowing()) {
            super.updateSoftKeys();
        } else {
            commandBar.showMainMenu();
        }
    }

    public FocusNavigator getTabs() {
        return tabs;
    }

    public WebPage getCurrentTab() {
        return tabs.getPane(tabs.getCurrentIndex());
    }

    public HomePage getBookmarks() {
        return HomePage.getInstance();
    }

    public CommandBar getCommandBar() {
        return commandBar;
    }

    /**
     * The right soft key of the shown page says Back on a page and Switch on the home page.
     */
    public void updateBackMode(WebPage page, String url) {
        if (page == getCurrentTab() && url != null) {
            commandBar.setBackMode(!url.startsWith(Config.appsPrefix));
        }
    }

    public boolean isActive() {
        return AppState.getCanvasHolder().getTopScreen() == this;
    }

    public boolean isClipboardMode() {
        return clipboardMode;
    }

    public void setClipboardMode(boolean clipboardMode) {
        this.clipboardMode = clipboardMode;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }
}
