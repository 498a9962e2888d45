/*
 * Drives the emulated browser against a local Site to test typed addresses, WML decks and XHTML
 * pages, link following, history keys, stopping a load, the home page's address box, help pages,
 * the forum link, downloads and phone calls. Tests share the browser's current tab and end on the
 * home page so the next test starts from a known state. A listener set up once collects every URL
 * the emulator reports as handed to the phone, and tests clear it before counting. Helpers open
 * the address box, fire the first focusable component of a kind and wait for a page by its title;
 * requests counts the server's hits per path to tell cache hits from fetches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import net.fensator.gorilla.Main;

/** Browsing: typed addresses, WML/XHTML pages, links, history keys, help pages, downloads and calls. */
public class BrowseTest {
    /**
     * The local web server shared by all tests; its pages are added by each test and it is stopped
     * once after the class.
     */
    private static Site site;
    /** What the MIDlet handed to the phone (platformRequest), as the emulator reports it. */
    private static final List<String> handedToPhone = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        site = new Site();
        // The emulator reports each platformRequest as a message containing "device handle the
        // following URL: "; the text after "URL: ", five characters past its index, is the URL
        // stored.
        Message.addListener((level, title, text, throwable) -> {
            if (text != null && text.indexOf("device handle the following URL: ") != -1) {
                handedToPhone.add(text.substring(text.indexOf("URL: ") + 5));
            }
        });
    }

    @AfterClass
    public static void stop() {
        site.stop();
    }

    @Test
    public void opensTypedAddressShowsPagesAndFollowsLinksBackForwardStopReload() throws Exception {
        // The second card links with the page URL minus its first five characters, "http:", so the
        // link is protocol-relative and must resolve against the deck's scheme.
        site.page("/w/deck.wml", "text/vnd.wap.wml; charset=utf-8", "<?xml version=\"1.0\"?>"
                + "<wml><card id=\"one\" title=\"Deck one\"><timer value=\"1.5\"/><p>Hello <b>bold</b><br/>second line "
                + "<a href=\"#two\">Card two</a></p></card>"
                + "<card id=\"two\" title=\"Deck two\"><p><a href=\"" + site.url("/w/page.html").substring(5) + "\">Next page</a></p></card></wml>");
        site.page("/w/page.html", "text/html; charset=utf-8", "<html><head><title>XHTML page</title></head><body>"
                + "<p><font color=\"#ff0000\">Red</font><br/><a href=\"/w/pic.html\"><img src=\"dot.gif\" alt=\"dot\"/></a></p>"
                + "<hr color=\"#0f0\" width=\"50%\"/></body></html>");
        site.page("/w/pic.html", "text/html", "<html><head><title>Pic page</title></head><body>pic</body></html>");
        // The slow page's handler blocks on this latch until the finally below counts it down,
        // which keeps the load running while the stop key is pressed.
        CountDownLatch gate = new CountDownLatch(1);
        site.handle("/w/slow.html", (exchange, request) -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Site.send(exchange, 200, "text/html", "<html><body>slow</body></html>".getBytes("UTF-8"));
        });
        BrowserController browser = BrowserController.getInstance();
        WebPage page = browser.getCurrentTab();
        String deck = site.url("/w/deck.wml");

        // Menu "Enter site": the box, Visit with the address typed without http://
        TextBox box = openEnterSite();
        assertEquals("Enter site", box.getTitle());
        box.setString(deck.substring("http://".length()));
        Phone.answer(box, "Visit");
        waitForPage(page, deck);
        assertEquals("Deck one", browser.titleBar.getText2().trim());
        // The card body is one child per run: index 1 the plain text, 2 the bold run, 3 the shared
        // LineBreak instance and 4 the next line.
        assertEquals("Hello", text(page, 1));
        assertTrue(((TextElement) page.getChild(2)).getFont().isBold());
        assertTrue(page.getChild(3) == LineBreak.getInstance());
        assertEquals("second line", text(page, 4));
        // History entries are kept as "address@title", here the deck URL joined with Deck one.
        assertTrue(java.util.Arrays.asList(HistoryStore.toStrings()).contains(deck + "@Deck one"));

        // FIRE on the card link shows the deck's second card, on its protocol-relative link the XHTML page
        focusAndFire(TextLabel.class);
        waitForPage(page, deck + "#two");
        assertEquals("Next page", text(page, 1));
        focusAndFire(TextLabel.class);
        String html = site.url("/w/page.html");
        waitForPage(page, html);
        assertEquals("XHTML page", browser.titleBar.getText2().trim());
        assertEquals("Red", text(page, 1));
        // The font colour #ff0000 sets the fill colour of the red text run.
        assertEquals(0xff0000, page.getChild(1).getFillStyle().getRgb());
        // The rule after it: its percentage width is ignored, and its short colour form is green.
        assertEquals(0x00ff00, page.getChild(page.getChildCount() - 1).getFillStyle().getRgb());
        // The image is the only content of its link, so firing it follows the link to the picture
        // page.
        focusAndFire(ImageElement.class);
        String pic = site.url("/w/pic.html");
        waitForPage(page, pic);

        // Back and forward from the history, served from the cache; refresh fetches again
        Phone.command("back");
        waitForPage(page, html);
        Phone.command("forward");
        waitForPage(page, pic);
        // Each page was fetched only once although it was shown again, so Back and Forward came
        // from the cache; refresh must raise the picture page's count to 2.
        assertEquals(1, requests("/w/page.html"));
        assertEquals(1, requests("/w/pic.html"));
        Phone.command("refresh");
        Phone.waitFor("the reload", () -> requests("/w/pic.html") == 2 && page.getDisplayMode() == 0);

        // The right soft key stops a load, then goes back
        try {
            // The wait needs both the request reaching the server and the right command turning
            // into Stop, so the press below stops a load that is really under way.
            openEnterSite().setString(site.url("/w/slow.html"));
            Phone.answer(Main.display.getCurrent(), "Visit");
            Phone.waitFor("the slow load", () -> site.last("/w/slow.html") != null
                    && "Stop".equals(browser.getCommandBar().getRightCommand().getText2()));
            Phone.press(Phone.RIGHT_SOFT);
            // After stopping, the right command is Back again and the tab still shows the picture
            // page's address.
            assertEquals("Back", browser.getCommandBar().getRightCommand().getText2());
            assertEquals(pic, page.getTitle());
        } finally {
            // Releasing the latch in finally lets the blocked server thread finish even when an
            // assertion above fails.
            gate.countDown();
        }
        // This second press acts as Back and returns to the XHTML page.
        Phone.press(Phone.RIGHT_SOFT);
        waitForPage(page, html);

        // The home page's www. button: its box opens the address, and offers it again next time
        Phone.command("homepage");
        box = openWwwBox(page);
        box.setString(pic.substring("http://".length()));
        Phone.answer(box, "OK");
        waitForPage(page, pic);
        Phone.command("homepage");
        box = openWwwBox(page);
        assertEquals(pic.substring("http://".length()), box.getString());
        Phone.answer(box, "Cancel");
        Phone.waitForBrowserScreen();
    }

    @Test
    public void opensHelpPagesForumDownloadsAndCalls() throws Exception {
        BrowserController browser = BrowserController.getInstance();
        WebPage page = browser.getCurrentTab();
        // Each row holds a command, the help file it opens and the heading expected as the page's
        // second child.
        String[][] helpPages = {{"helpQuestion", "help.wml", "Help"}, {"about", "aboutsoft.wml", "About the browser"},
            {"shortkey", "keys.wml", "Keys"}, {"helper", "helper.wml", "Using the browser"}};
        for (String[] help : helpPages) {
            Phone.command(help[0]);
            waitForPage(page, "#/wml/" + help[1]);
            assertEquals(help[2], text(page, 1));
        }
        // A help CommandEvent sent from the command bar's menu opens the same help.wml as the
        // command.
        browser.onEvent(new CommandEvent(browser.getCommandBar().getMenu(), "help"));
        waitForPage(page, "#/wml/help.wml");

        Phone.command("gorillabbs");
        // The stub's gateways reach only 127.0.0.1, so the forum's address ends on an error page.
        Phone.waitFor("the forum address", () -> page.getDisplayMode() == 0 && page.getChildCount() == 1
                && text(page, 0).endsWith("URL:http://bbs.example/wap/"));

        site.page("/d/links.html", "text/html", "<html><head><title>Links</title></head><body>"
                + "<a href=\"app.jad\">Get app</a><br/><a href=\"song.zip\">Song</a><br/><a href=\"pic.png?v=2\">Picture</a>"
                + "<br/><a href=\"wtai://wp/mc;5551234\">Call</a><br/><a href=\"wtai://wp/mc;555-1234\">Call too</a>"
                + "</body></html>");
        // The descriptor is served with the JAD content type; the other links rely on their
        // endings (.zip, .png with a query) and the wtai scheme.
        site.page("/d/app.jad", "text/vnd.sun.j2me.app-descriptor", "MIDlet-Name: App\n");
        site.page("/d/song.zip", "application/zip", "PK");
        String links = site.url("/d/links.html");
        openEnterSite().setString(links);
        Phone.answer(Main.display.getCurrent(), "Visit");
        waitForPage(page, links);
        // Clearing here means only the links below count toward the later total of 4.
        handedToPhone.clear();

        Phone.press(Phone.FIRE);
        // Firing the first link, the descriptor, asks through a Dialog; the left soft key accepts
        // and the descriptor's URL is handed to the phone, leaving the browser on top.
        Phone.waitFor("the install question", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
        Dialog install = (Dialog) AppState.getCanvasHolder().getTopScreen();
        assertEquals("Installation", install.getCommandItem().getText2());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the descriptor handed to the phone", () -> handedToPhone.contains(site.url("/d/app.jad")));
        assertTrue(AppState.getCanvasHolder().getTopScreen() == browser);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The zip is handed over together with a notice Dialog that closes without a key press, as
        // the next wait shows.
        Phone.waitFor("the zip handed to the phone with the notice", () -> handedToPhone.contains(site.url("/d/song.zip"))
                && AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
        Phone.waitFor("the notice to close", () -> AppState.getCanvasHolder().getTopScreen() == browser);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the image link handed to the phone", () -> handedToPhone.contains(site.url("/d/pic.png?v=2")));
        Phone.waitFor("the notice to close", () -> AppState.getCanvasHolder().getTopScreen() == browser);
        // The site saw no request for the picture's path, so the image link went to the phone
        // without being fetched.
        assertEquals(null, site.last("/d/pic.png"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The wtai make-call link with plain digits becomes a tel: URL handed to the phone.
        Phone.waitFor("the call", () -> handedToPhone.contains("tel:5551234"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The number with a dash is not handed over: focus stays on Call too and the count stays
        // at 4, for the descriptor, the zip, the picture and the call.
        assertEquals("Call too", ((TextLabel) browser.getFocusedComponent()).getText2());
        assertEquals(4, handedToPhone.size());
        assertEquals(links, page.getTitle());
        Phone.command("homepage");
    }

    @Test
    public void cardsCachedPagesHelpAndErrorPagesShowTheirOwnTitleAndOnlyThemselves() throws Exception {
        site.page("/t/deck.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"first\" title=\"Page A\">"
                + "<p>One <a href=\"#second\">Card two</a></p></card><card id=\"second\" title=\"Card Two\"><p>Two "
                + "<a href=\"links.html\">Links</a></p></card></wml>");
        String deckLink = "<br/><br/><br/><a href=\"deck.wml\">Deck</a>";
        site.page("/t/links.html", "text/html", "<html><body><a href=\"gone.html\">Gone</a>" + deckLink + deckLink + deckLink
                + deckLink + deckLink + "</body></html>");
        BrowserController browser = BrowserController.getInstance();
        WebPage page = browser.getCurrentTab();
        String deck = site.url("/t/deck.wml");
        // The old limit is saved so the finally block puts it back for later tests.
        int noc = AppState.maxConnections;
        try {
            AppState.maxConnections = 8; // room in the page cache for every page here
            // The page cache is emptied before the deck loads, so Back later has to use what this
            // test put there.
            PageCache.clearKeepingApps();
            openEnterSite().setString(deck);
            Phone.answer(Main.display.getCurrent(), "Visit");
            waitForPage(page, deck);
            assertEquals("Page A", title());

            // A whole repaint covers what the address box left on the display, the lines between the bars too
            Image screen = Image.createImage(browser.getWidth(), browser.getHeight());
            Graphics g = screen.getGraphics();
            // Magenta is painted first so any pixel still magenta after paintScreens marks a spot
            // the repaint missed; the mask drops the alpha byte before comparing.
            g.setColor(0xff00ff);
            g.fillRect(0, 0, browser.getWidth(), browser.getHeight());
            AppState.getCanvasHolder().paintScreens(g);
            int[] pixels = new int[browser.getWidth() * browser.getHeight()];
            screen.getRGB(pixels, 0, browser.getWidth(), 0, 0, browser.getWidth(), browser.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                assertTrue("pixel " + i % browser.getWidth() + "," + i / browser.getWidth(), (pixels[i] & 0xffffff) != 0xff00ff);
            }

            // The deck's second card, then the same card from the page cache with Back
            focusAndFire(TextLabel.class);
            waitForPage(page, deck + "#second");
            assertEquals("Card Two", title());
            focusAndFire(TextLabel.class);
            waitForPage(page, site.url("/t/links.html"));
            Phone.command("back");
            waitForPage(page, deck + "#second");
            assertEquals("Card Two", title());

            // A 404 after the page with links: under the error's text the page area is blank
            Phone.command("forward");
            waitForPage(page, site.url("/t/links.html"));
            focusAndFire(TextLabel.class);
            // Firing the first link of the links page, Gone, ends on the error page titled
            // "#err:HTTP404".
            Phone.waitFor("the 404 page", () -> "#err:HTTP404".equals(page.getTitle()) && page.getDisplayMode() == 0);
            // A fixed half-second pause comes before the screen is captured, since the title and
            // mode are set before painting is seen.
            Thread.sleep(500);
            Component area = browser.getTabs();
            pixels = Phone.screen(browser.getWidth(), browser.getHeight());
            // The checked rectangle starts 40 pixels below the tab area's top to clear the error's
            // text and keeps 2 pixels off the left and bottom and 12 off the right, so only the
            // page area's inside must be white.
            for (int y = area.getTop() + 40; y < area.getTop() + area.getHeight() - 2; y++) {
                for (int x = area.getLeft() + 2; x < area.getLeft() + area.getWidth() - 12; x++) {
                    assertEquals("pixel " + x + "," + y, 0xffffff, pixels[y * browser.getWidth() + x] & 0xffffff);
                }
            }

            // A help page reached with Back
            Phone.command("helpQuestion");
            waitForPage(page, "#/wml/help.wml");
            Phone.command("shortkey");
            waitForPage(page, "#/wml/keys.wml");
            assertEquals("Keys", title());
            Phone.command("back");
            // Back from the keys page returns to the help page under the title "#help", not its
            // file address, while its heading still reads Help.
            waitForPage(page, "#help");
            assertEquals("Help", text(page, 1));
            assertEquals("Help", title());
        } finally {
            AppState.maxConnections = noc;
        }
        // Back to the home page, the state the next test expects.
        Phone.command("homepage");
    }

    private static String title() {
        return BrowserController.getInstance().titleBar.getText2().trim();
    }

    /**
     * Waits for the browser screen first so the pointURL command reaches it, then returns the
     * TextBox that opens.
     */
    private static TextBox openEnterSite() throws Exception {
        Phone.waitForBrowserScreen();
        Phone.command("pointURL");
        Phone.waitFor("the address box", () -> Main.display.getCurrent() instanceof TextBox);
        return (TextBox) Main.display.getCurrent();
    }

    /** Focuses the home page's www. button and presses FIRE on it: its box. */
    private static TextBox openWwwBox(WebPage page) throws Exception {
        Phone.waitFor("the home page", () -> "#apps:1".equals(page.getTitle()) && page.getDisplayMode() == 0);
        Phone.waitForBrowserScreen();
        BrowserController browser = BrowserController.getInstance();
        // Presses DOWN at most five times until the focused component's text is "to_url"; the
        // button must then be a SearchScreen.
        for (int i = 0; i < 5 && !"to_url".equals(browser.getFocusedComponent().getText()); i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue("the www. button", browser.getFocusedComponent() instanceof SearchScreen);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the www. box", () -> Main.display.getCurrent() instanceof TextBox);
        return (TextBox) Main.display.getCurrent();
    }

    /** Moves the focus down to the first component of that kind and presses FIRE. */
    private static void focusAndFire(Class<?> kind) {
        BrowserController browser = BrowserController.getInstance();
        // Presses DOWN at most ten times; cast fails if another kind of component has focus, and a
        // null focus fails the assertion.
        for (int i = 0; i < 10 && !kind.isInstance(browser.getFocusedComponent()); i++) {
            Phone.press(Phone.DOWN);
        }
        assertNotNull(kind.cast(browser.getFocusedComponent()));
        Phone.press(Phone.FIRE);
    }

    private static void waitForPage(WebPage page, String address) throws Exception {
        // A page counts as shown when its title is the address, its display mode is 0 and it has
        // at least one child.
        Phone.waitFor(address, () -> address.equals(page.getTitle()) && page.getDisplayMode() == 0
                && page.getChildCount() > 0);
    }

    /**
     * Counts the server's requests whose URI equals the path exactly, so a path with a query is
     * counted apart.
     */
    private static int requests(String path) {
        int count = 0;
        for (Site.Request request : site.requests) {
            if (request.uri.equals(path)) {
                count++;
            }
        }
        return count;
    }

    private static String text(WebPage page, int index) {
        // The child at this index must be a TextElement; its text is returned through getText2.
        return ((TextElement) page.getChild(index)).getText2();
    }
}
