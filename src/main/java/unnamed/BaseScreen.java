/*
 * Builds a screen laid out in rows: a bold title bar with a shared icon, subclass content, a
 * soft-key command bar, and a popup menu folder that subclasses fill. The constructor runs the
 * init steps in a fixed order, so initContent and initMenu run during superclass construction,
 * before any subclass field initializers. The soft keys (codes 14 and 15) become CommandEvents
 * carrying the menu or right button's display text. These go to onEvent, which opens the popup or
 * handles "homepage" and "help" through the BrowserController singleton.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends Frame 
        implements KeyListener, Listener {

    protected TextItem titleBar;
    protected CommandBar commandBar;
    protected ComponentContainer contentArea;

    protected Folder menuDialog;
    protected Hashtable pendingTags;

    private static Image titleIcon;

    public BaseScreen() {
        focusable = false;

        setLayout(new RowLayout());

        setKeyListener(this);

        initTitle();
        initContent();

        initSoftKeys();

        // Created after initContent and initSoftKeys but before initExtras and initMenu, so only
        // the last two may use it; in initContent it is still null.
        menuDialog = new Folder("");

        initExtras();
        initMenu();
    }

    private void initTitle() {
        titleBar = new TextItem("");

        Color c = new Color(ColorTable.getDefaultColor(4));
        titleBar.setFillStyle(c);

        c = new Color(ColorTable.getDefaultColor(0));
        titleBar.setBorderStyle(c);

        titleBar.setSelectable(false);
        titleBar.setBold(true);

        // Static and loaded only while still null, so every screen shares one icon image.
        if (titleIcon == null) {
            // init once
            titleIcon = ImageLoader.loadResource("/appicon/titleicon.png");
        }
        titleBar.setImage(titleIcon);
        titleBar.ensureMargin().high = 1;

        titleBar.setAlignment(1);
        titleBar.repaint();

        add(titleBar);
    }

    /**
     * A null title clears the bar; any other title is shifted right by five spaces, so "Home" is
     * shown as "     Home".
     */
    public void setTitle(String s) {
        final String prefix = "     ";

        if (s == null) {
            titleBar.setText2("");
        } 
        else {
            titleBar.setText2(prefix + s);
        }

        titleBar.repaint();
    }

    public abstract void initContent();

    private void initSoftKeys() {

        commandBar = new CommandBar();
        // The right command may be absent here, so it is blanked only when present.
        CommandButton rightCommand = commandBar.getRightCommand();
        if (rightCommand != null) {
            rightCommand.setText2("");
        }
        commandBar.setListener(this);
        add(commandBar);
    }

    protected void initExtras() { }

    public abstract void initMenu();

    public void closeMenu() {
        if (menuDialog != null) { // dismiss popup window
            menuDialog.onHide();
        }
    }

    public void setMenuVisible(boolean visible) {
        setVisible(visible);
    }

    /**
     * While the popup is showing, the labels switch to "Choose" and "Cancel". Otherwise each
     * button's current label is set back, and only a null label falls back to "From" or "Menu".
     */
    public void updateSoftKeys() {
        CommandButton rightCommand = commandBar.getRightCommand();
        CommandButton menu = commandBar.getMenu();

        if (menuDialog.isPopupShowing()) {
            menu.setText2("Choose");
            rightCommand.setText2("Cancel");
        } 
        else {
            String rightLabel = rightCommand.getText2();
            if (rightLabel != null) {
                rightCommand.setText2(rightLabel);
            } else {
                rightCommand.setText2("From");
            }

            final String menuLabel = menu.getText2();
            if (menuLabel != null) {
                menu.setText2(menuLabel);
            } else {
                menu.setText2("Menu");
            }
        }

        commandBar.repaint();
    }

    /**
     * By default the popup's bottom sits one pixel above the screen's bottom edge. With a source
     * item, it opens just above that item: an item at row 200 with a 60-row menu gives y = 200 -
     * 60 - 1 = 139.
     */
    protected void showMenuAt(CommandEvent e) {
        int x = this.getLeft() + 1;
        int y = this.getTop() + (this.getHeight() - menuDialog.getSize().row) - 1;

        Component item = e.getItem();
        if (item != null) {
            Point location = item.getAbsolutePosition();
            x = location.col + 1;
            y = (location.row - menuDialog.getSize().row) - 1;
        }

        menuDialog.showAt(x, y, false);
        commandBar.showChooseMenu();
        e.dismiss();
    }

    public void onEvent(CommandEvent e) {
        CommandButton menu = commandBar.getMenu();
        String defaultLabel = (menu.getParam());
        CommandButton rightCommand = commandBar.getRightCommand();
        String rightCommandDef = (rightCommand.getParam());

        if (!menuDialog.isPopupShowing()) {
            menu.setParam(defaultLabel);
            rightCommand.setParam(rightCommandDef);
        }

        menu = null;

        final String action = e.getAction();

        // The action must be non-null. Key events use the button's display text, so only
        // "openmenu", "homepage" and "help" do anything; other actions are ignored.
        if (action.equals("openmenu")) {
            showMenuAt(e);
        } 
        else {
            final BrowserController controller = BrowserController.getInstance();

            if ("homepage".equals(action)) {
               
                closeMenu();

                // hide this screen unless it is the controller itself
                if (!(this instanceof BrowserController)) {
                    setVisible(false);
                }

                // Without bookmarks, nothing is shown, but the event is still dismissed.
                HomePage bookMarks = controller.getBookmarks();
                FocusNavigator tabs = controller.getTabs();
                int index = tabs.getCurrentIndex();
                WebPage page = tabs.getPane(index);
                if (bookMarks != null) {
                    bookMarks.showTabs(page);
                }
                
                page = null;
                bookMarks = null;
                tabs = null;
                
                e.dismiss();
            } 
            else if ("help".equals(action)) {
               
                closeMenu();

                // hide this screen unless it is the controller itself
                if (!(this instanceof BrowserController)) {
                    setVisible(false);
                }
                
                FocusNavigator tabs = controller.getTabs();
                int index = tabs.getCurrentIndex();
                WebPage page = tabs.getPane(index);
                // Assumes the current tab index maps to a page; the built-in help card opens in
                // that tab.
                page.open("#/wml/help.wml", null, false);

                page = null;
                e.dismiss();
            }
        }
    }

    /**
     * The key code is read through getSize. Code 14 is routed as a menu-button event and 15 as a
     * right-button event; other codes are ignored.
     */
    public void onKeyPressed(KeyEvent i) {
        final int code = i.getSize();
        if (code == 14) {
            // menu command action
            
            final CommandButton menu = commandBar.getMenu();
            String action = menu.getDisplayText();

            onEvent(new CommandEvent(menu, action));

            action = null;
        } 
        else if (code == 15) {
            // right command action
            
            final CommandButton rightCommand = commandBar.getRightCommand();
            String action = rightCommand.getDisplayText();

            onEvent(new CommandEvent(rightCommand, action));
            
            action = null;
        }
    }

    public void onKeyReleased(KeyEvent i) { }

    public void onKeyRepeated(KeyEvent i) { }
}
