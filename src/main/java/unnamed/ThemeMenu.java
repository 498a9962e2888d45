/*
 * A single shared screen for picking a color theme. initSoftKeys switches it into theme mode
 * (state 11), builds one label per ColorTable entry once and focuses the selected one. A label
 * reported to onHide is previewed through AppState without being saved. OK, by command or key,
 * commits the theme to ColorTable.defaultColors and savedTheme, while back restores savedTheme.
 * selectedTheme and savedTheme carry the choice between these calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import net.fensator.gorilla.Main;

public class ThemeMenu extends BaseScreen implements LayoutListener {
    private int state;
    private static ThemeMenu instance;
    private WebPage menuWindow;
    private ContentView choiceList;
    /**
     * The theme in force when the menu was created and after each commit; revertTheme returns to
     * it.
     */
    private int savedTheme = AppState.getMode();
    private Vector themeItems;
    /**
     * Index into the ColorTable arrays; set on the first initSoftKeys, changed by onHide and reset
     * by revertTheme.
     */
    private int selectedTheme;
    private Image iconImage;
    private BaseRecord model;

    public static ThemeMenu getInstance() {
	if (instance == null) {
	    instance = new ThemeMenu();
	}
	return instance;
    }

    /**
     * Private so getInstance is the only way to get the screen; state starts at 0, in which the
     * theme handlers do nothing.
     */
    private ThemeMenu() {
        setTitle("MenuWindow");

	loadIcon();

	state = 0;

	setPointerListener(this);
    }

   public void initContent() {
       contentArea = new PageWidget();
       contentArea.setBorderStyle(new Color(ColorTable
               .getDefaultColor(6)));
       contentArea.ensureMargin().high = 2;
       contentArea.ensureMargin().low = 2;

        choiceList = new ContentView(new FlowLayout());
        choiceList.setBorderStyle(new Color(ColorTable
                .getDefaultColor(6)));
        choiceList.ensureMargin().high = 2;
        choiceList.ensureMargin().low = 2;

	contentArea.add(choiceList);

	setContent(contentArea);
    }

    private void loadIcon() {
	if (iconImage == null) {
	    iconImage = ImageLoader.createFromPath("/appicon/face.png");
	}

    }

    @Override
    public void initMenu() {
    }

    /**
     * Empties the list and gives the screen a new menu Folder, which updateSoftKeys and showMenuAt
     * read.
     */
    public void initTitle() {
        choiceList.removeAll();
        menuDialog = null;
	menuDialog = new Folder("MenuWindow");
    }

    /**
     * Theme selection works only after this runs: state 11 is what onEvent, onKeyPressed, onHide,
     * onShow and revertTheme check.
     */
    public void initSoftKeys() {
	state = 11; 
	initTitle();
	setTitle("Theme skin ");
        commandBar.getRightCommand().setText("Back  ");
        CommandButton item = commandBar.getMenu();
        item.setText4("ok_theme");
        item.setText2("OK");
        item.setText("OK");
        item = null;

        LineBreak line = null;
        line = LineBreak.getInstance();

        // Labels are made only on the first call, and only then is selectedTheme taken from the
        // saved mode; later calls keep the current selection and reuse the labels.
        // colorDescriptions must have at least as many entries as colorNames.
        if (themeItems == null) {
            int mode = AppState.getMode();
            selectedTheme = mode;

            int themeCount = ColorTable.colorNames.length;
            themeItems = new Vector(7);
            for (int i = 0; i < themeCount; i++) {
                TextLabel label = new TextLabel(ColorTable.colorNames[i]);
                label.setDescription(ColorTable.colorDescriptions[i]);
                themeItems.addElement(label);
            }
        }

        int count = themeItems.size();
        for (int i = 0; i < count; i++) {
            TextLabel label = (TextLabel) themeItems.elementAt(i);
            label.setHighlighted(false);
            // Only the label at selectedTheme gets focus; the others are cleared so an earlier
            // focus does not remain.
            if (i != selectedTheme) {
                label.setFocused(false);
            }

            else {
                label.setFocused(true);
                setFocus(label);
            }

            // The same LineBreak instance is added before every label.
            choiceList.add(line);
            choiceList.add(label);
        }

	revalidate();
    }

    @Override
    public void updateSoftKeys() {
        CommandButton backButton = commandBar.getRightCommand();
        CommandButton menuButton = commandBar.getMenu();
        // With the popup open, the command bar switches to its choose menu. Otherwise blank texts
        // get defaults, e.g. "  " trims to empty and becomes "Back".
        if (menuDialog.isPopupShowing()) {
            commandBar.showChooseMenu();
        }

        else {
            String text = backButton.getText();
            if (text == null || text.trim().length() <= 0) {
                backButton.setText("Back");
            }

            else {
                backButton.setText(text);
            }

            text = menuButton.getText();
            if (text == null || text.trim().length() <= 0) {
                menuButton.setText("Menu");
            }

            else {
                menuButton.setText(text);
            }

        }

        backButton.refresh();

        backButton = null;
    }

    @Override
    public void onEvent(CommandEvent ce) {
        // "openmenu" and "rightbutton" are handled in any state. Other commands are routed by
        // state: 8 pops the screen stack on "Back", and 11 passes to applyTheme.
        String command = ce.getAction();
        if ("openmenu".equals(command)) {
            showMenuAt(ce);
        }

        else if ("rightbutton".equals(command)) {
            revertTheme();
            // initSoftKeys set the menu command to "ok_theme", so it is put back to "openmenu"
            // after leaving.
            commandBar.getMenu().setText4("openmenu");
        }

        else {
            commandBar.getRightCommand().setText("Back");
            if (state == 8) {
                if (command.equals("Back")) {
                    Main.display
                            .setCurrent(ScreenStack.pop());
                }
            } else if (state == 11) {
                applyTheme(command);
            }

        }

        command = null;
    }

    /**
     * Only "ok_theme" commits; any other command just resets the soft keys. Example: with
     * selectedTheme 2, colorTables[2] becomes the default colors, the mode and savedTheme become
     * 2, and a later back no longer undoes it. The night flag is set when the name equals "Night
     * mode " with its trailing space.
     */
    private void applyTheme(String command) {
        if ("ok_theme".equals(command)) {
            ColorTable.defaultColors = ColorTable.colorTables[selectedTheme];
            AppState.setMode(selectedTheme);
            savedTheme = selectedTheme;
            String name = ColorTable.colorNames[selectedTheme];
            if (name != null) {
                PaintStyle.dirty = "Night mode ".equals(name);
                HomePage.getInstance().setDark(PaintStyle.dirty);
            }
            BrowserController.getInstance().refresh();
            setVisible(false);
        }

        commandBar.getRightCommand().setText("Back");
        commandBar.getMenu().setText4("openmenu");
        command = null;
    }

    /**
     * Places the menu one column right of the screen's left edge with its bottom one row above the
     * screen's bottom, or above the event's item when it has one. Example: top 0, height 320 and a
     * menu 100 high give row 219.
     */
    public void showMenuAt(CommandEvent ce) {
	int left = getLeft() + 1;
	int top = getTop() + getHeight() - menuDialog.getSize().row
		- 1;
	Component c = ce.getItem();
	if (c != null) {
	    Point p = c.getAbsolutePosition();
            left = p.col + 1;
            top = p.row - menuDialog.getSize().row - 1;
	    c = null;
	}

	menuDialog.showAt(left, top, false);
        commandBar.getMenu().setText("Choose");
        commandBar.getRightCommand().setText2(commandBar.getRightCommand().getText2());

	if (menuDialog.getSize().row != 7) {
	    menuDialog.showAt(left, top, false);
            commandBar.getRightCommand().setText("Cancel ");
	    commandBar.showChooseMenu();
	}
    }

    /**
     * In theme mode this undoes a preview: selection and mode go back to savedTheme, and the night
     * flag follows that theme's name. Otherwise, with a menuWindow set, its layout is reset to a
     * FlowLayout built once and kept in model. Either way the screen hides and the controller is
     * marked dirty.
     */
    private void revertTheme() {
	if (state == 11) {
	    selectedTheme = savedTheme;

	    AppState.setMode(savedTheme);
	    PaintStyle.dirty = "Night mode ".equals(ColorTable.colorNames[selectedTheme]);
	}

	else if (menuWindow != null) {
	    if (model == null) {
		model = new FlowLayout();
	    }
	    menuWindow.setLayout(model);
	}

	setVisible(false);
	BrowserController.getInstance().setDirty(true);
    }

    public void onKeyRepeated(KeyEvent ke) {
    }

    public void onKeyReleased(KeyEvent ke) {
    }

    @Override
    public void onKeyPressed(KeyEvent ke) {
        // The key code is read from getSize().
        int keyCode = ke.getSize();
        // Key codes 14 and 15 replay the left and right commands as events.
        if (keyCode == 14) {
            onEvent(new CommandEvent(commandBar.getMenu(),
                    commandBar.getMenu().getDisplayText()));
        }

        else if (keyCode == 15) {
            onEvent(new CommandEvent(commandBar.getRightCommand(),
                    commandBar.getRightCommand().getDisplayText()));
        }

        else if (keyCode == 8) {
	    // Key 8 in theme mode commits like OK and is dismissed so it goes no further.
	    if (state == 11) {
                applyTheme("ok_theme");
		ke.dismiss();
	    }
	}

    }

    /**
     * Previews a theme: only the mode changes and the browser refreshes, leaving savedTheme for
     * revertTheme to restore.
     */
    private void applyThemeIndex(int mode) {
	BrowserController browerController = BrowserController
		.getInstance();

	AppState.setMode(mode);
	browerController.refresh();

    }

    /**
     * Matches by identity, not equality; returns -1 when the labels are not built or the item is
     * not among them.
     */
    private int indexOfItem(TextLabel item) {
	if (themeItems == null) {
            return -1;
        }

        int count = themeItems.size();
        for (int i = 0; i < count; i++) {
            if (themeItems.elementAt(i) == item) {
                return i;
            }
        }
	return -1;
    }

    /**
     * In theme mode a reported label becomes the selection and is previewed at once, with its
     * text2 deciding the night flag.
     */
    public void onHide(ItemWrapper wrapper) {
	if (state == 11) {
            Component source = wrapper.getItem();
            if (source instanceof TextLabel) {
                TextLabel item = (TextLabel) source;
                PaintStyle.dirty = "Night mode ".equals(item.getText2());
                item = null;
                selectedTheme = indexOfItem((TextLabel) source);
		applyThemeIndex(selectedTheme);
                source = null;
            }
	}
	wrapper = null;
    }

    /**
     * In theme mode a shown label has its highlight cleared.
     */
    public void onShow(ItemWrapper wrapper) {
	if (state == 11) {
            Component item = wrapper.getItem();
            if (item instanceof TextLabel) {
                ((TextLabel) item).setHighlighted(false);
	    }

	}

	wrapper = null;
    }

}
