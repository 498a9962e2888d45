package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.fensator.gorilla.Main;

/**
 * Singleton. Every screen it opens goes through showScreen, which pushes the current displayable
 * onto ScreenStack's stack. Each command handler pops entries to return.
 */
public class ClipboardController implements ValueListener, CommandListener {

	private final Clipboard clipboard = Clipboard.getInstance();

	private WebPage document;

	private String savedText;

	// 修改文档标识
	private Alert amendAlert;
	// 复制提示标识
	private Alert copyAlert;
	// 删除提示标识
	private Alert deleteAlert;
	// 帮助提示标识
	private Alert tipsAlert;

	// 编辑窗口
	private TextBox editBox;

	private static ClipboardController instance;

	public int saveIndex;

	private boolean restoringEdit;

	public static ClipboardController getInstance() {
		if (instance == null) {
			instance = new ClipboardController();
		}
		return instance;
	}

	public void onValuePair(String name, String value) {
	}

	public void onValue(String value) {
		BrowserController browser = BrowserController.getInstance();
		FocusNavigator tabs = browser.getTabs();
		// document is refreshed to the current tab on every value, so copyPageText works on the
		// tab active at the last onValue.
		document = tabs.getPane(tabs.getCurrentIndex());
		if ("Clipboard".equals(value)) {
			showClipboard();

		} else if ("currentLinkText".equals(value)) {
			copyLinkText(browser);

		} else if ("currentLinkURL".equals(value)) {
			Component focused = browser.getFocusedComponent();
			if (focused != null && focused.isEnabled()
					&& (focused instanceof TextLabel)) {
				TextLabel label = (TextLabel) focused;
				// The label's href is tried first as the URL, then the URL built from
				// its action. The result is resolved against the current page.
				String url = label.getHref();
				if (url == null) {
					// 构建地址
					UrlBuilder action = label.getAction();
					if (action != null) {
						url = action.buildUrl();
					}
				}
				if (url != null && url.length() > 0) {
					// 在粘贴板上创建一项内容
					copyToClipboard(new String[] { LinkHandler.resolveUrl(
							document, url) });
				}
			}

		} else if ("pageText".equals(value)) {
			// 复制整页文档
			copyPageText();
		}
	}

	/**
	 * 显示粘贴板
	 */
	public void showClipboard() {
		String[] allItems = clipboard.getItems();
		ClipboardScreen clip = ClipboardScreen.getInstance();
		clip.setBounds(0, 0, AppState.getDeviceInfo().getCanvasWidth(),
				AppState.getDeviceInfo().getCanvasHeight());
		clip.showItems("Clipboard ", allItems);
		clip.setVisible(true);
	}

	/**
	 * 复制超链接文本
	 */
	private void copyLinkText(BrowserController browser) {
		Component focused = browser.getFocusedComponent();
		if (focused != null && focused.isEnabled()) {
			copyToClipboard(new String[] { extractText(focused) });
		}
	}

	/**
	 * 复制整篇文档
	 */
	public void copyPageText() {
		// Before any onValue call document is still null and nothing is copied.
		if (document == null) {
			return;
		}
		int count = document.getChildCount();
		Vector buffer = new Vector();
		for (int i = 0; i < count; i++) {
			Component c = document.getChild(i);
			if (c != null) {
				buffer.addElement(extractText(c));
			}
		}
		copyItems(buffer);
		buffer = null;

	}

	/**
	 * 从组件中提取文本
	 */
	public String extractText(Component c) {
		// Unrecognised component types yield "", which is still added to the page text.
		String text = "";
		if (c instanceof LineBreak) {
			text = "\n";
		} else if (c instanceof TextItem) {
			String label = ((TextItem) c).getText2();
			if (!"br".equals(label)) {
				text = label.trim();
			}
		} else if (c instanceof CheckItem) {
			text = ((CheckItem) c).getLabel();
		} else if (c instanceof ItemList) {
			ItemList l = (ItemList) c;
			StringBuffer buffer = new StringBuffer();
			int size = l.items.size();
			for (int index = 0; index < size; index++) {
				Object o = l.items.elementAt(index);
				String segment = ((Entry) o)
						.getTitle();
				buffer.append(segment).append('\n');
				segment = null;
				o = null;
			}
			text = buffer.toString();
			buffer.delete(0, buffer.length());
			buffer = null;
		} else if (c instanceof TextElement) {
			String s = ((TextElement) c).getText2();
			if (s != null && s.trim().length() > 0) {
				text = s;
			}
		} else if (c instanceof MenuWidget) {
			MenuWidget menu = (MenuWidget) c;
			Entry currentOption = menu.getSelectedOption();
			if (currentOption != null) {
				text = currentOption.getTitle();
			}
		}
		return text;
	}

	/**
	 * 创建新的临时项
	 */
	public void copyToClipboard(String[] items) {
		// Items are joined with no separator, and nulls are skipped. The full text is stored,
		// while lastText is cut: 100 characters keep 69, 70 keep all 70.
		StringBuffer sb = new StringBuffer();
		for (int i = 0, end = items.length; i < end; i++) {
			if (items[i] != null) {
				sb.append(items[i]);
			}
		}
		String newItem = sb.toString();
		sb.delete(0, sb.length());
		sb.setLength(0);
		sb = null;
		clipboard.add(newItem);

		if (newItem.length() > 70)
			newItem = newItem.substring(0, 69);

		clipboard.lastText = newItem;

		// A new alert is built each time. commandAction matches by identity, so only the latest
		// copyAlert reaches handleConfirmCommand.
		copyAlert = new Alert("",
				"Have been successfully copied to the clipboard! Now you open the clipboard? ",
				null, AlertType.CONFIRMATION);

		showConfirm(copyAlert);
	}

	public void openEditor(String name, String initialValue) {
		editBox = null;
		// An initialValue longer than the size the device actually grants makes the TextBox
		// constructor throw IllegalArgumentException. savedText is the baseline for the "To
		// return" change check.
		editBox = new TextBox(name, initialValue, 33333, TextField.ANY);
		savedText = initialValue;

		editBox.addCommand(new Command("Save ", Command.SCREEN, 1));
		editBox.addCommand(new Command("To return", Command.STOP, 0));
		editBox.setCommandListener(this);
		showScreen(editBox);
	}

	/**
	 * 将多项文本合并复制到粘贴板
	 */
	private void copyItems(Vector buffer) {
		// An empty list copies nothing and shows no confirmation.
		if (!buffer.isEmpty()) {
			int size = buffer.size();
			String[] allItems = new String[size];
			for (int index = 0; index < size; index++) {
				allItems[index] = (String) buffer.elementAt(index);
			}
			copyToClipboard(allItems);
			allItems = null;
		}
		buffer.removeAllElements();
		buffer = null;
	}

	// Helpers

	private void showScreen(Displayable nextDisplayable) {
		ScreenStack.push(Main.display.getCurrent());
		Main.display.setCurrent(nextDisplayable);
	}

	private void showConfirm(Alert prompt) {
		prompt.addCommand(new Command("Is ", Command.OK, 1));
		prompt.addCommand(new Command("No ", Command.BACK, 1));
		prompt.setCommandListener(this);
		// FOREVER keeps the confirmation up until the user picks a command.
		prompt.setTimeout(Alert.FOREVER);
		showScreen(prompt);

	}

	/**
	 * 显示帮助窗口
	 */
	private void showTips() {
		if (tipsAlert == null) {
			tipsAlert = new Alert("Tips ",
					"Please copy the text and then paste operation ", null,
					AlertType.INFO);
			tipsAlert.setTimeout(2000);
			// Because a listener is set, the timeout delivers Alert.DISMISS_COMMAND to
			// commandAction, and the tipsAlert branch pops back.
			tipsAlert.setCommandListener(this);
		}
		showScreen(tipsAlert);
	}

	private void handleEditCommand(Command cmd) {
		String label = cmd.getLabel();
		// Labels are matched by exact text, trailing space included. They must stay identical to
		// the ones passed to new Command.
		if ("Save ".equals(label)) {
			savedText = editBox.getString();
			if (savedText == null || savedText.length() == 0) {
				Main.getInstance()
						.showAlert(
								"For the content of the air! Please enter your content you want to save",
								null, true);
				return;
			}
			saveClipboardItem();
			// Returns to the screen that was under the edit box, shown after the success alert.
			Displayable nextDisplayable = ScreenStack.pop();
			Main.getInstance().showAlert("Save success, saved to clipboard ",
					nextDisplayable, false);
			editBox = null;
			showClipboard();
			return;
		}
		if (label.equals("To return") || cmd.getCommandType() == Command.STOP) {

			// Unchanged text leaves without asking.
			if (savedText != null && savedText.equals(editBox.getString())) {
				editBox = null;
				Main.display.setCurrent(ScreenStack.pop());
				showClipboard();
			} else {
				if (editBox.getString().length() == 0) {
					Main.getInstance().showAlert(
							"For the content of the air! ".concat("\n")
									.concat("Please enter you want to save the contents of "),
							null, true);
					return;
				}
				amendAlert = new Alert("", "Save to amend it? ", null,
						AlertType.CONFIRMATION);
				showConfirm(amendAlert);
			}
		} else if (label.equals("Remove ")) {
			deleteAlert = new Alert("", "You sure you want to delete it? ",
					null, AlertType.CONFIRMATION);
			showConfirm(deleteAlert);
		}

	}

	// CommandListener

	public void commandAction(Command cmd, Displayable disp) {
		String label = cmd.getLabel();
		if (disp == editBox) {
			handleEditCommand(cmd);
		} else if (disp == copyAlert) {
			handleConfirmCommand(cmd);
		} else if (disp == deleteAlert) {
			// The first pop drops the entry pushed when the alert was shown (the edit box). The
			// second returns to the screen before the editor.
			ScreenStack.pop();
			if (label.equals("No ")) {
				Main.display.setCurrent(ScreenStack.pop());
				showClipboard();
			} else {
				clipboard.removeAt(saveIndex);
				editBox = null;
				Main.display.setCurrent(ScreenStack.pop());
				showClipboard();
			}

		} else if (disp == amendAlert) {
			ScreenStack.pop();
			if (label.equals("No ")) {
				Main.display.setCurrent(ScreenStack.pop());
				showClipboard();
			} else {
				// 修改
				savedText = editBox.getString();
				saveClipboardItem();
				Main.display.setCurrent(ScreenStack.pop());
				showClipboard();
			}
		} else if (disp == tipsAlert) {
			Main.display.setCurrent(ScreenStack.pop());
		}
	}

	private void handleConfirmCommand(Command cmd) {
		String label = cmd.getLabel();
		if (label.equals("Is ")) {
			if (restoringEdit) {
				// Swaps out the entry under the top of the stack while keeping the top one.
				Displayable popped = ScreenStack.pop();
				ScreenStack.pop(); // parent
				ScreenStack.push(popped);
				restoringEdit = false;
			}
			Displayable nextDisplayable = ScreenStack.pop();
			Main.display.setCurrent(nextDisplayable);
			showClipboard();
		}
		if (label.equals("No ")) {
			Main.display.setCurrent(ScreenStack.pop());
		}

	}

	private void saveClipboardItem() {
		// -1 means append a new item, any other value overwrites that index. The field starts at
		// 0, so callers must set -1 to append.
		if (saveIndex != -1)
			clipboard.set(saveIndex, savedText);
		else
			clipboard.add(savedText);
	}

	/**
	 * 粘贴到文本域
	 */
	public void pasteInto(TextBox input) {
		// Only lastText is pasted, which is at most 69 characters once longer than 70, inserted at
		// the caret. Nothing to paste shows the tips alert.
		String text = Clipboard.getInstance().lastText;
		if (text != null && text.length() > 0) {
			input.insert(text, input.getCaretPosition());
		} else {
			showTips();
		}
	}

	/**
	 * 粘贴到文本框
	 */
	public void pasteInto(TextField input) {
		String text = Clipboard.getInstance().lastText;
		if (text != null && text.length() > 0) {
			input.insert(text, input.getCaretPosition());
		} else {
			showTips();
		}
	}
}
