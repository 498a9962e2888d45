package net.fensator.gorilla;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.BrowserController;
import unnamed.Color;
import unnamed.ColorTable;
import unnamed.Dialog;
import unnamed.ExitHandler;
import unnamed.ScreenManager;
import unnamed.SplashCanvas;
import unnamed.WebPage;

/**
 * MIDlet entry point. The constructor publishes this instance and the Display through static
 * fields, and starts the splash, which also starts its animation and loading threads.
 */
public class Main extends MIDlet {

	private static Main instance;

	private static boolean started;
	private SplashCanvas splash;

	private Dialog dialog;
	private Alert alert;

	public static Display display;

	public static Main getInstance() {
		return instance;
	}

	public Main() {
		instance = this;

		display = Display.getDisplay(this);

		/* 显示启动动画 */
		splash = SplashCanvas.getInstance();
	}

	public void destroyApp(boolean unconditional) {
		ExitHandler.exit();
		Main.display.setCurrent(null);
	}

	protected void pauseApp() {
	}

	/**
	 * startApp is called again after every resume from pauseApp. Only the splash is shown here,
	 * and only until showMainScreen has set started.
	 */
	protected void startApp() {
		if (!started) {
			showSplash();
		}
	}

	public void showSplash() {
		display.setCurrent(splash);
	}

	public void showMainScreen() {
		ColorTable.loadColorTables();
		ColorTable.selectColorTable(AppState.getMode());

		BrowserController browser = BrowserController.getInstance();
		WebPage activePage = browser.getTabs().getPane(0);
		activePage.setActive(true);
		browser.getTabs().setBorderStyle(
				new Color(ColorTable.getDefaultColor(6)));

		activePage.setKeywords("");
		browser.getBookmarks().showTabs(activePage);
		activePage.initTitle();
		// Set before the display switches, so a later resume leaves the main screen in place
		// instead of bringing back the splash.
		started = true;

		ScreenManager canvasHolder = AppState.getCanvasHolder();
		display.setCurrent((Displayable) canvasHolder.getHost());
		// The splash canvas is in full-screen mode, so its size is used as the full screen area
		// for the browser.
		browser.setBounds(0, 0, splash.getWidth(), splash.getHeight());
		browser.setVisible(true);

		// Ends the splash animation loop, which then releases the splash image and its static
		// instance.
		splash.stop();

	}

	public final synchronized void showDialog(String title, String message,
			Image icon, int timeout) {
		if (dialog == null) {
			dialog = new Dialog();
		}
		dialog.setCommandText("OK");
		dialog.setCommandLabel("Cancel");
		if (title != null)
			dialog.setTitle(title);
		if (icon != null)
			dialog.setImage(icon);
		dialog.setText(message);
		dialog.setTimeout(timeout);
		dialog.show();
	}

	public final synchronized void showAlert(String text,
			Displayable nextDisplayable, boolean error) {
		if (alert == null) {
			alert = new Alert(null, text, null,
					(error ? AlertType.ERROR : AlertType.INFO));
		} else {
			alert.setString(text);
			alert.setType((error ? AlertType.ERROR : AlertType.INFO));
		}
		alert.setTimeout(2000);
		// MIDP rejects an Alert as the next displayable of setCurrent(alert, next). In that case,
		// and for null, the one-argument form is used, which returns to the previous screen.
		if (nextDisplayable == null || nextDisplayable instanceof Alert) {
			display.setCurrent(alert);
		} else {
			// The next screen is made current first. setCurrent(alert, next) shows the alert
			// without hiding a current TextBox, whose input method then keeps every key but up and
			// down.
			display.setCurrent(nextDisplayable);
			display.setCurrent(alert);
		}
	}

	public void dial(String numStr) {
		if (numStr == null)
			return;

		numStr = numStr.trim();

		if (numStr.length() == 0)
			return;

		// Only "tel:" URIs reach platformRequest. Anything else is ignored without feedback.
		if (numStr.startsWith("tel:")) {
			try {
				platformRequest(numStr);
			} catch (ConnectionNotFoundException e) {
				showAlert("Your phone does not support the broadcast feature phone", null, true);
			}
		}
	}

	public static void dialWtai(String numStr) {
		numStr = numStr.substring("wtai://wp/mc;".length());
		String trimmed = numStr.trim();

		if (trimmed.length() == 0)
			return;

		char[] a = trimmed.toCharArray();
		for (int i = 0, len = a.length; i < len; i++) {
			if (a[i] < '0' || a[i] > '9')
				return;
		}

		Main.getInstance().dial("tel:" + trimmed);
	}

}
