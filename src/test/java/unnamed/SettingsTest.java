/*
 * Exercises the theme menu, the network and display settings screen, clearing cookies, history and
 * cache, and the closing of notice dialogs. The helpers watch the canvas holder's top screen. pick
 * opens a choice list with FIRE, moves its focusIndex to the wanted option, takes it, and waits
 * until the original screen is back on top. shows searches a component tree for a TextElement with
 * exactly the given text, and noticeShown waits for a Dialog showing that text, then closes it
 * with the left soft key. The first test changes global AppState and PaintStyle fields and puts
 * them back in a finally block; its later cookie, history and cache checks rely on the /set page
 * it loads there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    private static Frame top() {
        return AppState.getCanvasHolder().getTopScreen();
    }

    /**
     * Polls until this exact screen instance is on top; the screen's class name labels the wait.
     */
    private static void waitForTop(Frame screen) throws Exception {
        Phone.waitFor(screen.getClass().getSimpleName() + " on top", () -> top() == screen);
    }

    /** Opens the focused choice's list, moves to the option and takes it. */
    private static void pick(int option) throws Exception {
        Frame screen = top();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the option list", () -> top() != screen);
        // After one DOWN press, the focused component of the new top screen is cast to ItemList.
        Phone.press(Phone.DOWN);
        ItemList list = (ItemList) top().getFocusedComponent();
        // Each poll either finds the wanted index or presses one step toward it and returns false;
        // from focusIndex 0 to option 2 this takes two DOWN presses on successive polls.
        Phone.waitFor("option " + option, () -> list.focusIndex == option
                || press(list.focusIndex < option ? Phone.DOWN : Phone.UP));
        Phone.press(Phone.FIRE);
        waitForTop(screen);
    }

    private static boolean press(int key) {
        Phone.press(key);
        return false;
    }

    /**
     * Searches depth-first and stops at the first match; the comparison is exact, so trailing
     * spaces in labels such as "Clear Cookie " must match.
     */
    private static boolean shows(Component component, String text) {
        if (component instanceof TextElement && text.equals(((TextElement) component).getText2())) {
            return true;
        }
        if (component instanceof ComponentContainer) {
            for (int i = 0; i < ((ComponentContainer) component).getChildCount(); i++) {
                if (shows(((ComponentContainer) component).getChild(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void noticeShown(String text) throws Exception {
        Phone.waitFor("the notice " + text, () -> top() instanceof Dialog && shows(top(), text));
        // The left soft key answers the notice; the wait below confirms that no Dialog is left on
        // top.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the notice closed", () -> !(top() instanceof Dialog));
    }

    @Test
    public void themesNetworkSettingsAndCleanup() throws Exception {
        BrowserController browser = BrowserController.getInstance();
        // The test starts from mode 0, the first theme.
        assertEquals(0, AppState.getMode());

        // Themes: moving the focus previews, the right soft key restores, OK or FIRE keeps.
        Phone.command("displaySkin");
        ThemeMenu themes = ThemeMenu.getInstance();
        waitForTop(themes);
        // Moving the focus applies theme 1 straight away, both the mode and the colour table,
        // before anything is confirmed.
        Phone.press(Phone.DOWN);
        assertEquals(1, AppState.getMode());
        assertSame(ColorTable.colorTables[1], ColorTable.defaultColors);
        // The right soft key leaves the menu and restores mode 0.
        Phone.press(Phone.RIGHT_SOFT);
        waitForTop(browser);
        assertEquals(0, AppState.getMode());
        Phone.command("displaySkin");
        waitForTop(themes);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWN presses reach mode 2, whose name carries a trailing space; PaintStyle.dirty
        // stays true while the previewed theme has not been settled.
        assertEquals("Night mode ", ColorTable.colorNames[AppState.getMode()]);
        assertTrue(PaintStyle.dirty);
        Phone.press(Phone.LEFT_SOFT);
        waitForTop(browser);
        assertEquals(2, AppState.getMode());
        assertSame(ColorTable.colorTables[2], ColorTable.defaultColors);
        // The first byte of the serialized settings holds the theme mode.
        assertEquals(2, AppState.serializeSettings()[0]);
        HomePage tabs = browser.getBookmarks();
        Image strip = Image.createImage(tabs.getWidth(), tabs.getHeight());
        tabs.paintContent(strip.getGraphics());
        int[] pixel = new int[1];
        // Paints the bookmarks strip into an offscreen image and reads the pixel at its horizontal
        // centre on the bottom row; the mask drops alpha before comparing with the theme-2 colour.
        strip.getRGB(pixel, 0, 1, tabs.getWidth() / 2, tabs.getHeight() - 1, 1, 1);
        assertEquals(0x567C94, pixel[0] & 0xffffff);
        Phone.command("displaySkin");
        waitForTop(themes);
        // Two UP presses return to mode 0, and FIRE keeps it without loading a page, so the tab's
        // display mode stays 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("FIRE on a theme loads no page", 0, browser.getCurrentTab().getDisplayMode());
        waitForTop(browser);
        assertEquals(0, AppState.getMode());
        assertFalse(PaintStyle.dirty);

        // Network and display settings: the right soft key discards, OK stores.
        Phone.command("netSetting");
        Frame settings = top();
        assertTrue(settings instanceof NetSettingScreen);
        pick(0); // underline links: Yes
        // Yes is chosen and then discarded with the right soft key, so highlighted must still be
        // false.
        Phone.press(Phone.RIGHT_SOFT);
        waitForTop(browser);
        assertFalse(PaintStyle.highlighted);
        Phone.command("netSetting");
        waitForTop(settings);
        // One option per field, in field order; the DOWN press after each pick moves the focus to
        // the next field.
        int[] options = {0, 1, 2, 0, 1}; // underline links: Yes, colour pages: No, line spacing: 3, direct, no page gateway
        for (int option : options) {
            pick(option);
            Phone.press(Phone.DOWN);
        }
        // /set answers with the cookie k=v, so the cookie jar holds one for the site when clearing
        // is checked later.
        Site site = new Site().handle("/set", (exchange, request) -> {
            exchange.getResponseHeaders().add("Set-Cookie", "k=v; path=/");
            Site.send(exchange, 200, "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card title=\"Set\"><p>Set</p></card></wml>".getBytes("UTF-8"));
        });
        try {
            Phone.press(Phone.LEFT_SOFT);
            waitForTop(browser);
            assertTrue(PaintStyle.highlighted);
            assertFalse(PaintStyle.enabled);
            assertEquals(3, PaintStyle.cellGapX);
            // With direct mode (0) and no page gateway, the request should reach the site without
            // a gateway header, as checked below.
            assertEquals(0, AppState.networkMode);
            assertFalse(AppState.usePageGateway);
            WebPage page = browser.getCurrentTab();
            page.open(site.url("/set"), null, false);
            Phone.waitFor("the page", () -> page.getTitle().equals(site.url("/set")) && page.getChildCount() > 1
                    && page.getDisplayMode() == 0);
            Site.Request request = site.last("/set");
            assertNull(request.headers.getFirst("X-Online-Host")); // straight to the site
        } finally {
            site.stop();
            AppState.networkMode = 1;
            AppState.usePageGateway = true;
            PaintStyle.highlighted = false;
            PaintStyle.enabled = true;
            PaintStyle.cellGapX = 2;
        }

        // Clearing stored data: the settings screen's buttons and the menu commands.
        assertTrue(CookieJar.getInstance().getCookieFor(site.url("/set")) != null);
        Phone.command("netSetting");
        waitForTop(settings);
        // Presses UP until the focused component shows the Clear Cookie label.
        Phone.waitFor("the Clear Cookie button", () -> shows(settings.getFocusedComponent(), "Clear Cookie ")
                || press(Phone.UP));
        Phone.press(Phone.FIRE);
        noticeShown("Cookie Cleared");
        assertNull(CookieJar.getInstance().getCookieFor(site.url("/set")));
        assertTrue(HistoryStore.toStrings().length > 0);
        Phone.command("cleanHistory");
        noticeShown("History has been cleared to visit");
        assertEquals(0, HistoryStore.toStrings().length);
        assertTrue(PageCache.getCachedPage(site.url("/set")) != null);
        Phone.command("cleanCache");
        noticeShown("Cache cleared");
        assertNull(PageCache.getCachedPage(site.url("/set")));
        // After the cache notice closes, the settings screen is on top again, and the right soft
        // key leaves it.
        waitForTop(settings);
        Phone.press(Phone.RIGHT_SOFT);
        waitForTop(browser);
    }

    /**
     * A notice answered while a question has come and gone closes; one shown later closes by itself
     * and ends its timer; a picture stays above the notice's lines.
     */
    @Test
    public void noticesCloseByThemselvesAndKeepTheirPicture() throws Exception {
        // The dialog's body is child 0 of its child 1, and the picture is the body's first child,
        // placed above the text lines.
        Dialog notice = new Dialog("Notice", "one\ntwo", Image.createImage(6, 6));
        ComponentContainer body = (ComponentContainer) ((ComponentContainer) notice.getChild(1)).getChild(0);
        assertTrue(body.getChild(0) instanceof ImageElement && body.getChild(0).isVisible());
        notice.setTimeout(60000);
        Dialog question = new Dialog();
        // The notice gets a 60-second timeout and the question gets -1; all three calls run on the
        // event thread, so the question covers the notice and then leaves before the key press.
        question.setTimeout(-1);
        Phone.onEventThread(() -> {
            notice.show();
            question.show();
            question.hide();
        });
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the notice closed", () -> !(top() instanceof Dialog));

        // A snapshot of the live threads, so that a "Timer-" thread (the default name
        // java.util.Timer gives its thread) started by the notice can be told apart from older
        // ones.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Phone.command("cleanCache");
        Phone.waitFor("the notice", () -> top() instanceof Dialog);
        Phone.waitFor("the notice to close by itself", () -> !(top() instanceof Dialog));
        // Allows up to 30 waits of 100 ms, about 3 seconds, for the timer thread to end.
        for (int i = 0; i < 30 && newTimer(before); i++) {
            Thread.sleep(100);
        }
        assertFalse("the notice's timer has ended", newTimer(before));
    }

    private static boolean newTimer(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t));
    }
}
