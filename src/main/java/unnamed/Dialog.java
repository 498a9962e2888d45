/*
 * Shows a framed message with a bold title row, a bordered panel whose flow-layout container holds
 * an optional image and the message lines, and a command bar. init builds these items once and
 * sizes the frame from the canvas; setTitle, setText and setImage refill them. show makes the
 * frame visible and may schedule a one-shot task, and hide cancels that timer and empties the
 * container. Key presses become command events for onEvent, which passes them to the listener and
 * closes on two actions.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Dialog extends Frame implements KeyListener, Listener {

	private int              timeout;

	private TextItem         titleItem;

	// Message text split into lines at line feeds
	private String[]         lines;

	private WrappedText      textItem;

	private ImageElement     imageItem;

	private CommandBar       commandBar;

	private PageWidget       contentPanel;
	private ContentView      container;

	private Timer            timer;
	private TimerTask        timerTask;
	private Listener         listener;
	private String           id;

	private int              width  = AppState.getDeviceInfo().getCanvasWidth();
	private int              height = AppState.getDeviceInfo().getCanvasHeight();

	public Dialog() {
		this("Dialog ", "");
	}

	public Dialog(String title, String body) {
		this(title, body, null);
	}

	public Dialog(String title, String body, Image image) {
		init(title, body, image);
	}

	/**
	 * The null checks keep existing items. container must exist before setImage and setText run,
	 * because setText may rebuild the container around imageItem.
	 */
	private void init(String title, String body, Image image) {
		if (titleItem == null) {
			titleItem = new TextItem("Dialog ");
			titleItem.setFillStyle(new Color(ColorTable.getDefaultColor(4)));
			titleItem.setBorderStyle(new Color(ColorTable.getDefaultColor(0)));
			titleItem.setSelectable(false);
			titleItem.ensureMargin().high = 1;
			titleItem.setBold(true);
			add(titleItem);
		}
		setTitle(title);

		if (contentPanel == null) {
			contentPanel = new PageWidget();
			contentPanel.setBorderStyle(new Color(
					ColorTable.getDefaultColor(6)));
		}

		if (container == null) {
			container = new ContentView(
					new FlowLayout());
		}

		if (imageItem == null) {
			imageItem = new ImageElement();
			imageItem.setAltText("");
			container.add(imageItem);
		}
		setImage(image);

		if (textItem == null) {
			textItem = new WrappedText();
			textItem.setText2("");
			container.add(textItem);
		}
		setText(body);

		contentPanel.add(container);
		add(contentPanel);

		if (commandBar == null) {
			commandBar = new CommandBar();
			setCommandText("To determine");
			setCommandLabel("");
			commandBar.setListener(this);
			add(commandBar);
		}

		// For a 240 by 320 canvas this gives x 24, y 64, w 192 and h 160, with h raised to
		// getSize().row if that is larger.
		int x = width / 10;
		int y = height / 5;
		int w = width * 4 / 5;
		int h = height / 2;
		IntPoint minSize =
				getSize();
		if (h < minSize.row) {
			h = minSize.row;
		}
		setBounds(x, y, w, h);
		setKeyListener(this);
	}

	public void setTitle(String title) {
		titleItem.setText2(title);
	}

	/**
	 * Non-blank text rebuilds the container as imageItem followed by one WrappedText and one
	 * LineBreak per line. splitLines leaves lines untouched for null or blank text, so this branch
	 * reuses the previous lines until hide clears them.
	 */
	public void setText(String text) {
		splitLines(text);
		if (lines != null) {
			container.removeAll();
			container.add(imageItem);
			for (int i = 0; i < lines.length; i++) {
				container.add(new WrappedText(lines[i]));
				// The same shared LineBreak instance is added after every line.
				container.add(LineBreak.getInstance());
			}
		}
		else {
			if (textItem == null) {
				textItem = new WrappedText();
				container.add(textItem);
			}
			textItem.setText2(text);
		}
	}

	/**
	 * A null image only hides the item and keeps its slot. If the item was dropped, it is
	 * recreated at index 0 so it stays ahead of the text.
	 */
	public void setImage(Image image) {
		if (image != null) {
			if (imageItem == null) {
				imageItem = new ImageElement();
				imageItem.setAltText("");
				container.insert(imageItem, 0);
			}
			imageItem.setAltText("");
			imageItem.setImage(image);
			imageItem.setVisible(true);
		}
		else {
			imageItem.setVisible(false);
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void show() {
		setVisible(true);

		// A timeout of 0 or -1 means no automatic close. A DelayedTask is scheduled once, after
		// timeout ms, and only while this dialog's timer is null.
		if (timeout != 0 && timeout != -1) {
			if (timer == null) {
				timer = new Timer();
				timerTask = new DelayedTask(this);
				timer.schedule(timerTask, timeout);
			}
		}
		else {
			timer = null;
			timerTask = null;
		}
	}

	public void hide() {
		// Cancels the timer, then clears the timer fields and all content, so the next setText
		// rebuilds the container.
		setVisible(false);
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		timerTask = null;
		lines = null;
		textItem = null;
		container.removeAll();
	}

	public CommandButton getRightCommand() {
		return commandBar.getRightCommand();
	}

	public void setCommandLabel(String label) {
		commandBar.getRightCommand().setText2(label);
	}

	public CommandButton getCommandItem() {
		return commandBar.getMenu();
	}

	public void setCommandText(String text) {
		commandBar.getMenu().setText2(text);
	}

	/**
	 * The listener sees every event first; only openmenu and rightbutton close the dialog.
	 */
	public void onEvent(CommandEvent event) {
		String action = event.getAction();
		if (listener != null) {
			listener.onEvent(event);
		}

		if (action.equals("openmenu")
				|| "rightbutton".equals(action)) {
			if (timeout != 0 && timeout != -1) {
				timer.cancel();
			}
			hide();
		}
	}

	/**
	 * Dispatches on getSize(): 14 or FIRE sends the menu command, 15 the right command, and UP or
	 * DOWN scroll the panel's gauge when present.
	 */
	public void onKeyPressed(KeyEvent item) {
		if (item.getSize() == 14 || item.getSize() == Canvas.FIRE) {
			onEvent(new CommandEvent(commandBar.menuCommand,
					commandBar.menuCommand.getDisplayText()));
		}
		else if (item.getSize() == 15) {
			onEvent(new CommandEvent(commandBar.getRightCommand(),
					commandBar.getRightCommand().getDisplayText()));
		}
		else if (item.getSize() == Canvas.UP || item.getSize() == Canvas.DOWN) {
			Gauge scroller = contentPanel.scroller.topBar;
			if (scroller != null) {
				if (item.getSize() == Canvas.DOWN) {
					scroller.handleKey(4, 1);
				}
				else {
					scroller.handleKey(3, 1);
				}
			}
			item.dismiss();
		}
		else {
			item.dismiss();
		}
	}

	public void onKeyReleased(KeyEvent item) {
	}

	public void onKeyRepeated(KeyEvent item) {
	}

	// Splits the message text into separate lines at line-feed characters
	private void splitLines(String expr) {
		// Null or blank input returns before lines is assigned.
		if (expr == null) {
			return;
		}

		expr = expr.trim();
		int len = expr.length();
		if (len <= 0) {
			return;
		}

		// trim strips outer line feeds first, so "a\n\nb" gives count 3 and lines a, empty and b.
		int count = 1;
		char[] arr = expr.toCharArray();
		for (int i = 0; i < len; i++) {
			if (arr[i] == '\n') {
				count++;
			}
		}

		if (count > 0) {

			lines = new String[count];

			int pos = 0;
			int prev = 0;
			int index = 0;

			while (pos < len) {
				if (arr[pos] == '\n') {
					lines[index++] = expr.substring(prev, pos);
					prev = pos + 1;
				}
				pos++;
			}

			// Keeps the text after the last line feed; for "a\nb" prev is 2 and pos is 3, which
			// gives b.
			if (prev < pos) {
				lines[index++] = expr.substring(prev, pos);
			}

		}
		else {
			lines = new String[1];
			lines[0] = expr;
		}

	}
}
