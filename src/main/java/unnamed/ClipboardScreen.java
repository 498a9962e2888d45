/*
 * Shows clipboard strings as a focusable list and handles its menu: Remove and Empty open one
 * shared confirm dialog whose id tells onEvent which action a Yes answer applies to, while an edit
 * action or key value 8 opens the editor for the focused entry. ClipboardScreen is a lazily
 * created singleton, and showItems rebuilds the list from the strings it is given. The confirm and
 * editor paths push the current display onto ScreenStack so it can be restored later.
 */
package unnamed;

import javax.microedition.lcdui.Font;

import net.fensator.gorilla.Main;

public class ClipboardScreen extends BaseScreen {
	private ContentView clipList;
	private static ClipboardScreen instance;
	private Dialog confirmDialog;

	public static ClipboardScreen getInstance() {
		if (instance == null) {
			instance = new ClipboardScreen();
		}

		return instance;
	}

	public void initContent() {
		contentArea = new PageWidget();
		contentArea.setLayout(new RowLayout2());
		clipList = new ContentView(new FlowLayout());
		contentArea.setBorderStyle(new Color(ColorTable.getDefaultColor(6)));
		contentArea.add(clipList);
		setContent(contentArea);
	}

	public void initMenu() {
		menuDialog = new Folder("Clipboard");

		MenuItem item = new MenuItem("Remove");
		item.setCommand("delete");
		item.setListener(this);
		menuDialog.add(item);

		item = new MenuItem("Empty");
		item.setCommand("clear");
		item.setListener(this);
		menuDialog.add(item);

	}

	/**
	 * When a Dialog is on top, the event is its answer: the "openmenu" action counts as Yes,
	 * anything else as No, which restores the display pushed here. Otherwise the screen's own
	 * handling runs first, and only undismissed actions reach the menu code.
	 */
	public void onEvent(CommandEvent event) {
		// If there's a confirm dialog being shown when a MENU event comes, it's
		// obviously for the dialog instead of us.
		final boolean onDialog = AppState.getCanvasHolder().getTopScreen() instanceof Dialog;

		if (onDialog) {
			ScreenStack.push(Main.display.getCurrent());

			final String tag = ((Dialog) AppState.getCanvasHolder()
					.getTopScreen()).getId();
			final String action = event.getAction();
			final ClipboardController ctrl = ClipboardController
					.getInstance();

			// Yes.
			if ("dialog_dClip".equals(tag)) {
				if (action.equals("openmenu")) {
					// Removes the entry from the list and from Clipboard by its full text, then
					// has the controller show the clipboard again.
					Component nextItem = getFocusedComponent();

					if (nextItem.isFocused()) {
						if (nextItem instanceof TextItem) {
							TextItem ti = (TextItem) nextItem;
							clipList.remove(ti);
							Clipboard.getInstance().remove(ti.getText());
							ctrl.showClipboard();
						}
					}

				//No
				} else {
					Main.display.setCurrent(ScreenStack.pop());
				}
			} else if ("dialog_cClip".equals(tag)) {
				//Yes
				if (action.equals("openmenu")) {
					Clipboard.getInstance().clear();
					ctrl.showClipboard();

				//No
				} else {
					Main.display.setCurrent(ScreenStack.pop());
				}
			}
		} else {
			super.onEvent(event);

			if (event.isDismissed()) {
				return;
			}

			final String action = event.getAction();

			if (action.equals("rightbutton")) {
				setMenuVisible(false);
			} else {
				handleMenuAction(action, ClipboardController.getInstance());
			}
		}
	}

	public void onKeyPressed(KeyEvent event) {
		super.onKeyPressed(event);

		if (event.isDismissed()) {
			return;
		}

		// For key value 8 on a focused TextItem, opens the editor with the full text kept by
		// setText and records that text's Clipboard index in saveIndex; the event is then
		// dismissed so no later handler sees it.
		if (event.getSize() == 8) {
			Component nextItem = getFocusedComponent();

			if (nextItem.isFocused()) {
				if (nextItem instanceof TextItem) {
					TextItem ti = (TextItem) nextItem;
					String clipText = ti.getText();
					ScreenStack.push(Main.display.getCurrent());

					final ClipboardController clipCont = ClipboardController
							.getInstance();
					clipCont.openEditor(Config.editorTitle,
							clipText);
					clipCont.saveIndex = Clipboard
							.getInstance().indexOf(clipText);
					clipText = null;
				}

				setMenuVisible(false);
				event.dismiss();
				return;
			}
		}
	}

	/**
	 * Rebuilds the list from items, skipping null entries. Each entry is followed by the shared
	 * LineBreak instance.
	 */
	public void showItems(String title, String[] items) {
		clipList.removeAll();

		commandBar.getRightCommand().setText("To return");
		commandBar.getMenu().setValue("Menu ");
		commandBar.getMenu().setText("Menu ");
		setTitle(title);

		final int width = getWidth() - 13;
		final String SAMPLE = "Ah ";
		final Font font = getFont();
		// Rough count of characters that fit: a usable width of 227 and a sample width of 15
		// pixels give 15.
		int charWidth = width / font.stringWidth(SAMPLE);
		final int count = items.length;

		for (int i = 0; i < count; i++) {
			final String text = items[i];

			if (text == null) {
				continue;
			}

			String viewText = null;

			// Texts that are too wide are cut to charWidth characters plus "..."; a text with
			// fewer characters than charWidth is cut to its length minus one, and that reduced
			// value stays in effect for the following items.
			if (font.stringWidth(text) > width) {
				if (text.length() < charWidth)
				{
					charWidth = text.length() - 1;
				}

				viewText = text.substring(0, charWidth) + "...";
			} else {
				viewText = padText(text, width);
			}

			final TextItem item = new TextItem(viewText);

			item.setText(text); // used to actually get the value.
			item.setText2(viewText);
			item.setFullWidth(true);
			clipList.add(item);
			clipList.add(LineBreak.getInstance());

			// Only index 0 receives focus, so a null first string leaves no entry focused.
			if (i == 0)
			{
				setFocus(item);
			}
		}

		// The count includes the line breaks, so it is zero only when the array was empty or every
		// string was null; an unselectable placeholder is shown then.
		if (clipList.getChildCount() <= 0) {
			final TextItem item = new TextItem("No clipboard ");
			item.setSelectable(false);
			clipList.add(item);
		}

		clipList.repaint();
		refresh();
	}

	private void handleMenuAction(String action, ClipboardController ctrl) {
		if ("delete".equals(action)) {
			Component nextItem = getFocusedComponent();

			if (nextItem.isFocused()) {
				if (confirmDialog == null) {
					confirmDialog = new Dialog();
				}

				confirmDialog.setText("You sure you want to delete it? ");
				// This id makes a Yes answer remove the focused entry; the id set in the clear
				// branch makes it empty the whole clipboard instead.
				confirmDialog.setId("dialog_dClip");
				showConfirm(confirmDialog);
			}
		} else if ("clear".equals(action)) {
			Component nextItem = getFocusedComponent();

			if (nextItem.isFocused()) {
				if (confirmDialog == null) {
					confirmDialog = new Dialog();
				}

				confirmDialog.setText("You sure you want to delete it? ");
				confirmDialog.setId("dialog_cClip");
				showConfirm(confirmDialog);
			}
		} else if ("edit".equals(action)) {
			Component nextItem = getFocusedComponent();

			if (nextItem.isFocused()) {
				if (nextItem instanceof TextItem) {
					TextItem ti = (TextItem) nextItem;
					String clipText = ti.getText();
					ScreenStack.push(Main.display.getCurrent());

					ctrl.openEditor(Config.editorTitle, clipText);
					ctrl.saveIndex = Clipboard.getInstance()
							.indexOf(clipText);
					clipText = null;
				}

				setMenuVisible(false);
			}
		}
	}

	/**
	 * Appends spaces while the width stays below destWidth: text 100 pixels wide, space 4, target
	 * 110 reaches 104 and 108, then 112 stops the loop, so two spaces are added and the result is
	 * 108 wide. Newlines are turned into spaces first.
	 */
	private String padText(final String text, final int destWidth) {
		final String src = text.replace('\n', ' ');
		final StringBuffer buf = new StringBuffer(src);
		final Font font = getFont();
		int curWidth = font.stringWidth(src);
		final int spaceWidth = font.charWidth(' ');
		int attachCount = 0;

		while (curWidth < destWidth) {
			curWidth += spaceWidth;

			if (curWidth >= destWidth)
			{
				break;
			}

			attachCount++;
		}

		for (int i = 0; i < attachCount; i++) {
			buf.append(' ');
		}

		String rc = buf.toString();
		buf.delete(0, buf.length());
		buf.setLength(0);

		return rc;
	}

	/**
	 * Registers this screen as the dialog's listener, so both answers come back through onEvent.
	 */
	private void showConfirm(Dialog confirmDialog) {
		confirmDialog.setCommandText("Yes ");
		confirmDialog.setCommandLabel("No ");
		confirmDialog.setListener(this);
		confirmDialog.show();
	}
}
