/*
 * Drives the running emulated browser with key presses, menu commands and screen answers to copy a
 * link's text, the page's text and a link's address into the clipboard. It then edits, removes and
 * empties entries and pastes into the address box, the search form and a form field. It also
 * checks that a serialized clipboard record reads back in order. All tests share one started
 * phone, the current tab and the Clipboard singleton, so each test clears the clipboard before it
 * begins. The page-driven tests serve their WML from a local Site and stop it in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

import net.fensator.gorilla.Main;

public class ClipboardTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Starts the emulator once for the whole class; every test then drives that same running
        // browser.
        Phone.start();
    }

    private static Displayable shown(Class<?> type) throws Exception {
        // Polls until the display's current Displayable has the given type and returns it; the
        // type's simple name is the description the wait reports.
        Phone.waitFor("a " + type.getSimpleName(), () -> type.isInstance(Main.display.getCurrent()));
        return Main.display.getCurrent();
    }

    /**
     * Answers first and then waits for the browser's canvas, so the next simulated key reaches the
     * browser and not the LCDUI screen the answer closed.
     */
    private static void answerAndReturn(Displayable screen, String label) throws Exception {
        Phone.answer(screen, label);
        Phone.waitForBrowserScreen();
    }

    /** Saves the edit box and waits out its success alert, as a user does before the next key. */
    private static void save(TextBox editor) throws Exception {
        // Waiting for the Alert before the canvas means the canvas wait only starts once the alert
        // has taken over, so it is satisfied by the screen that follows the alert.
        Phone.answer(editor, "Save ");
        shown(Alert.class);
        Phone.waitForBrowserScreen();
    }

    /**
     * Used on the right of || inside a wait condition: each poll that has not yet reached the
     * wanted focus presses DOWN once and reports not done, so focus walks forward until the left
     * side holds.
     */
    private static boolean pressDown() {
        Phone.press(Phone.DOWN);
        return false;
    }

    /** Presses a button of the phone the way its window does, through the device's input method. */
    private static void button(ButtonName name) {
        // Calls the device's own input method with a press and release of the same button, the
        // path a real window's key events take rather than Phone.press.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = J2SEDeviceButtonsHelper.getButton(name);
        input.buttonPressed(button, '\0');
        input.buttonReleased(button, '\0');
    }

    /**
     * Entries come back in the order they were added: in the first test the link text, then the
     * page text, then the address.
     */
    private static String[] items() {
        return Clipboard.getInstance().getItems();
    }

    @Test
    public void copiesManagesAndPastesClipboardEntries() throws Exception {
        // A card holding a text, a line break and a link; once laid out, the link is child 3.
        Site site = new Site().page("/clip", "text/vnd.wap.wml; charset=utf-8", "<?xml version=\"1.0\"?><wml><card title=\"Clip\">"
                + "<p>Some words<br/><a href=\"/next?x=1\">Go here</a></p></card></wml>");
        try {
            // These static settings are not reset in the finally block, so they stay in force for
            // later tests in the same JVM.
            AppState.networkMode = 1;
            AppState.usePageGateway = true;
            Clipboard.getInstance().clear();
            BrowserController browser = BrowserController.getInstance();
            WebPage page = browser.getCurrentTab();
            page.open(site.url("/clip"), null, false);
            // The wait ends when the title is the URL, four children exist and display mode 0 is
            // reached; only then is the layout ready for key presses.
            Phone.waitFor("the page", () -> page.getTitle().equals(site.url("/clip")) && page.getChildCount() == 4
                    && page.getDisplayMode() == 0);
            // One DOWN moves focus from the top to the link.
            Phone.press(Phone.DOWN);
            Phone.waitFor("the link focused", () -> browser.getFocusedComponent() == page.getChild(3));

            // The first two copies are answered with "No " and return to the page; the third is
            // answered with "Is ", which leaves the clipboard screen on top, as asserted below.
            Phone.command("currentLinkText");
            answerAndReturn(shown(Alert.class), "No ");
            Phone.command("pageText");
            answerAndReturn(shown(Alert.class), "No ");
            Phone.command("currentLinkURL");
            answerAndReturn(shown(Alert.class), "Is ");
            String url = site.url("/next?x=1");
            // The page text starts with a line feed, and the <br/> becomes the line feed between
            // "Some words" and "Go here".
            assertArrayEquals(new String[] {"Go here", "\nSome words\nGo here", url}, items());
            ClipboardScreen clipboard = ClipboardScreen.getInstance();
            assertSame(clipboard, AppState.getCanvasHolder().getTopScreen());
            assertEquals("Go here", clipboard.getFocusedComponent().getText());

            // FIRE on the focused first entry opens it in a TextBox prefilled with its text.
            Phone.press(Phone.FIRE);
            TextBox editor = (TextBox) shown(TextBox.class);
            assertEquals("Go here", editor.getString());
            editor.setString("Went here");
            save(editor);
            Phone.waitFor("the clipboard again", () -> AppState.getCanvasHolder().getTopScreen() == clipboard);
            assertEquals("Went here", items()[0]);

            // The menu opens with its first item focused, so FIRE picks Remove, and LEFT_SOFT
            // confirms the Dialog.
            Phone.press(Phone.LEFT_SOFT); // Menu > Remove, Yes
            Phone.press(Phone.FIRE);
            Phone.waitFor("the confirm", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("the entry removed", () -> items().length == 2);
            assertEquals("\nSome words\nGo here", items()[0]);
            // One DOWN from the first menu item reaches Empty.
            Phone.press(Phone.LEFT_SOFT); // Menu > Empty, Yes
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the confirm", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("the clipboard emptied", () -> items().length == 0);
            // RIGHT_SOFT leaves the clipboard screen for the browser.
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the browser", () -> AppState.getCanvasHolder().getTopScreen() == browser);

            // Paste: the address box, the search form, a form's input box (the home page's address field).
            Phone.command("pointURL");
            // The box is cleared first, so the assertion sees only the pasted text. items() is
            // empty at this point, yet Paste still puts the copied address in the box.
            TextBox address = (TextBox) shown(TextBox.class);
            address.setString("");
            Phone.answer(address, "Paste");
            assertEquals(url, address.getString());
            answerAndReturn(address, "Back");
            Phone.command("search");
            Form search = (Form) shown(Form.class);
            ((TextField) search.get(0)).setString("");
            Phone.answer(search, "Paste ");
            assertEquals(url, ((TextField) search.get(0)).getString());
            answerAndReturn(search, "Back");
            Phone.command("homepage");
            WebPage home = browser.getCurrentTab();
            // The home command loads the channel page, whose title is "#apps:1"; its address field
            // is child 2.
            Phone.waitFor("the home channel", () -> "#apps:1".equals(home.getTitle()) && home.getDisplayMode() == 0);
            Phone.waitFor("the address field focused", () -> browser.getFocusedComponent() == home.getChild(2)
                    || pressDown());
            Phone.press(Phone.FIRE);
            TextBox input = (TextBox) shown(TextBox.class);
            input.setString("");
            Phone.answer(input, "Paste ");
            assertEquals(url, input.getString());
            // Cancel leaves the input box without keeping the pasted text.
            answerAndReturn(input, "Cancel");
        } finally {
            site.stop();
        }
    }

    // Rule: No on the copy prompt goes back to the page, and after Save the list still answers the
    // phone's soft keys.
    @Test
    public void noGoesBackToThePageAndTheListAnswersAfterSave() throws Exception {
        // Same page as the first test. Here focus is reached by polling with pressDown rather than
        // by assuming one DOWN is enough.
        Site site = new Site().page("/clip", "text/vnd.wap.wml; charset=utf-8", "<?xml version=\"1.0\"?><wml><card title=\"Clip\">"
                + "<p>Some words<br/><a href=\"/next?x=1\">Go here</a></p></card></wml>");
        try {
            Clipboard.getInstance().clear();
            BrowserController browser = BrowserController.getInstance();
            WebPage page = browser.getCurrentTab();
            page.open(site.url("/clip"), null, false);
            Phone.waitFor("the page", () -> page.getTitle().equals(site.url("/clip")) && page.getChildCount() == 4
                    && page.getDisplayMode() == 0);
            Phone.waitFor("the link focused", () -> browser.getFocusedComponent() == page.getChild(3) || pressDown());
            // Each pass copies through the key menu instead of a command; after "No " the browser,
            // not the clipboard, must be on top.
            for (char entry : new char[] {'2', '3', '4'}) { // Clipboard > Copy link text, link address, page text
                HomeTest.pick('3', entry);
                answerAndReturn(shown(Alert.class), "No ");
                assertSame(browser, AppState.getCanvasHolder().getTopScreen());
            }
            assertEquals(3, items().length);

            // The clipboard opens with its first entry, the copied link text, focused.
            HomeTest.pick('3', '1'); // Open clipboard, FIRE on the first entry, Save
            ClipboardScreen clipboard = ClipboardScreen.getInstance();
            Phone.waitFor("the clipboard", () -> AppState.getCanvasHolder().getTopScreen() == clipboard);
            Phone.press(Phone.FIRE);
            TextBox editor = (TextBox) shown(TextBox.class);
            editor.setString("Went here");
            save(editor);
            assertEquals("Went here", items()[0]);
            // The soft keys go through the device's input method: SOFT1 opens the list's menu, the
            // first SOFT2 closes it, and the second SOFT2 leaves the list for the page.
            button(ButtonName.SOFT1);
            Phone.waitFor("the list's menu", () -> clipboard.menuDialog.isPopupShowing());
            button(ButtonName.SOFT2);
            Phone.waitFor("the menu closed", () -> !clipboard.menuDialog.isPopupShowing());
            button(ButtonName.SOFT2);
            Phone.waitFor("the page", () -> AppState.getCanvasHolder().getTopScreen() == browser);
        } finally {
            site.stop();
        }
    }

    // Rule: text typed into an entry copied empty (a link that is only an image) is offered for saving.
    @Test
    public void textTypedIntoAnEmptyEntryIsOfferedForSaving() throws Exception {
        // The link holds only an image with an empty alt, so its copied text is the empty string.
        Site site = new Site().page("/img", "text/vnd.wap.wml", "<wml><card title=\"Img\"><p>"
                + "<a href=\"/next\"><img src=\"/none.png\" alt=\"\"/></a></p></card></wml>");
        try {
            Clipboard.getInstance().clear();
            Phone.open(BrowserController.getInstance().getCurrentTab(), site.url("/img"), "Img");
            Phone.command("currentLinkText");
            // "Is " opens the clipboard screen with the single empty entry.
            Phone.answer(shown(Alert.class), "Is ");
            Phone.waitFor("the clipboard", () -> AppState.getCanvasHolder().getTopScreen() == ClipboardScreen.getInstance());
            assertArrayEquals(new String[] {""}, items());
            Phone.press(Phone.FIRE);
            TextBox editor = (TextBox) shown(TextBox.class);
            editor.setString("typed");
            // Leaving the editor with changed text raises an Alert asking whether to save; "Is "
            // on that Alert replaces the entry with the typed text.
            Phone.answer(editor, "To return");
            Alert amend = (Alert) shown(Alert.class);
            assertEquals("Save to amend it? ", amend.getString());
            answerAndReturn(amend, "Is ");
            assertArrayEquals(new String[] {"typed"}, items());
        } finally {
            site.stop();
        }
    }

    // Rule: the record written at exit (Clipboard.serialize) leaves the list as it was, and reads
    // back (deserialize, at start) in the same order.
    @Test
    public void theClipboardRecordReadsBackInItsOrder() throws Exception {
        Clipboard clipboard = Clipboard.getInstance();
        clipboard.clear();
        clipboard.add("old");
        clipboard.add("mid");
        clipboard.add("new");
        // serialize must leave the list untouched, and deserialize after a clear must restore the
        // same three entries in insertion order.
        byte[] record = clipboard.serialize();
        assertArrayEquals(new String[] {"old", "mid", "new"}, items());
        clipboard.clear();
        clipboard.deserialize(record);
        assertArrayEquals(new String[] {"old", "mid", "new"}, items());
        // Cleared again so later tests start with an empty clipboard.
        clipboard.clear();
    }
}
