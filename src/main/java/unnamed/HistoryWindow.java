/*
 * Shows the current tab's history as a list of labels, newest first, and lets the user clear it.
 * initContent builds the page and calls initTitle, which reads the history from the focused tab
 * and fills one reused list view, or shows a notice when there is nothing. The menu command opens
 * a confirmation dialog, and on yes the stored history is cleared and the notice shown. The back
 * command, or the fire key on a label, hides the window.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class HistoryWindow extends BaseScreen {
    private ContentView list;
    private Dialog confirmDialog;
    /**
     * History read by the last initTitle call; the clear command opens its dialog only when this
     * was non-empty.
     */
    private String[] historyEntries;
    private TextItem emptyNotice;
    private Image historyIcon;

    public HistoryWindow() {
        setTitle(Config.historyTitle);
        buildSoftKeys();
    }

    @Override
    public void initContent() {
        contentArea = new PageWidget();
        contentArea
                .setBorderStyle(new Color(ColorTable.getDefaultColor(6)));
        // initTitle adds the list to contentArea, so contentArea must be set first.
        initTitle();
        setContent(contentArea);
    }

    @Override
    public void initMenu() {
    }

    public void initTitle() {
        FocusNavigator tabPane = BrowserController.getInstance().getTabs();
        WebPage tab = tabPane.getPane(tabPane.getCurrentIndex());
        historyEntries = tab.getHistory();
        // The list is built and added to the page only once; later calls refill the same view.
        if (list == null) {
            list = new ContentView(new FlowLayout());
            list.setBorderStyle(new Color(ColorTable
                    .getDefaultColor(6)));
            contentArea.add(list);
        }

        if (historyEntries != null && historyEntries.length > 0) {
            // Emptied first so a repeated initTitle does not add the entries twice.
            list.removeAll();
            LineBreak separator = LineBreak.getInstance();
            int size = historyEntries.length;
            // The icon is loaded once; if loading throws, it stays null and labels are shown
            // without an image.
            if (historyIcon == null) {
                try {
                    historyIcon = Image.createImage("/appicon/history.png");
                } catch (IOException ioe) {

                }
            }

            // Entries are stored as "url@title"; newest last
            for (int i = size - 1; i >= 0; i--) {
                String url = null;
                String entry = historyEntries[i];
                int index = entry.indexOf('@');
                String title = null;
                if (index == -1) {
                    url = entry;
                    title = "";
                } else if (index != entry.length() - 1) {
                    url = entry.substring(0, index);
                    title = entry.substring(index + 1);
                    if (title == null || title.length() == 0) {
                        title = url;
                    }

                    if (title.equals(Config.getTitlePrefix())) {
                        title = url;
                    }
                }

                TextLabel label = new TextLabel(title);
                if (historyIcon != null) {
                    label.setImage(historyIcon);
                }

                label.setHref(url);
                list.add(label);
                // Only the newest entry, shown first, requests focus.
                if (i == size - 1) {
                    label.requestFocus();
                }

                // One LineBreak instance follows every label.
                list.add(separator);
            }

        } else {
            showEmptyNotice();
        }

    }

    /**
     * The notice is created once and made non-selectable; it replaces whatever the list held.
     */
    private void showEmptyNotice() {
	if (emptyNotice == null) {
            emptyNotice = new TextItem(Config.airContentTitle);
	    emptyNotice.setSelectable(false);
	}

	list.removeAll();
	list.add(emptyNotice);
    }

    /**
     * The menu button's "clear_history" value is the command onEvent tests for to open the
     * confirmation dialog.
     */
    private void buildSoftKeys() {
        commandBar.getRightCommand().setText2("Back");
        CommandButton item = commandBar.getMenu();
        item.setText2("Empty ");
        item.setText("Empty ");
        item.setText4("clear_history");
        item = null;
    }

    @Override
    public void onEvent(CommandEvent ce) {
        // The superclass sees the event first; if it dismisses it, none of the commands below run.
        super.onEvent(ce);
        if (!ce.isDismissed()) {
            String command = ce.getAction();
            if ("clear_history".equals(command)) {
                if (historyEntries != null && historyEntries.length > 0) {
                    // The dialog is built once, with this window as its listener so "YES" and "NO"
                    // come back to onEvent; later calls only reset its title and text.
                    if (confirmDialog == null) {
                        confirmDialog = new Dialog(
                                "Clear history",
                                "Clear whether all of history? ");
                        confirmDialog.setListener(this);
                        CommandButton okCommand = confirmDialog
                                .getCommandItem();
                        CommandButton cancelCommand = confirmDialog
                                .getRightCommand();
                        okCommand.setText("Yes ");
                        okCommand.setText4("YES");
                        cancelCommand.setText("No ");
                        cancelCommand.setText4("NO");
                        confirmDialog
                                .setTimeout(-1);
                    } else {
                        confirmDialog.setTitle("Clear history");
                        confirmDialog
                                .setText("Clear whether all of history? ");
                    }
                    confirmDialog.show();
                }

            } else if ("YES".equals(command)) {
                confirmDialog.hide();
                // The stored history is cleared and the list switches to the notice at once,
                // without waiting for initTitle.
                HistoryStore.clearAll();
                showEmptyNotice();
                list.refresh();
            } else if ("NO".equals(command)) {
                if (confirmDialog != null) {
                    confirmDialog.hide();
                }
            } else if ("rightbutton".equals(command)) {
                setVisible(false);
            }

        }

    }

    @Override
    public void onKeyPressed(KeyEvent ke) {
	super.onKeyPressed(ke);
	if (!ke.isDismissed()) {
	    int keyCode = ke.getSize();
            // The fire key on a history label closes the window.
            if (keyCode == Canvas.FIRE) {
                // Only labels close the window; the fire key on the empty notice does nothing
                // here.
                Component source = ke.getItem();
		if (source instanceof TextLabel) {
		    setVisible(false);
		}
	    }

	}
    }
}
