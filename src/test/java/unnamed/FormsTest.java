/*
 * Drives the running browser against a local Site to fill in and submit HTML GET and POST forms
 * and WML decks with postfields, setvar, $(var) links, a prev command and a timer. It checks that
 * a page brought back from the cache by Back still submits its fields. It also covers radio sets,
 * option and list parsing, the binary records the page cache writes, and empty or restored
 * drop-downs. UrlBuilder substitution is tested without the network. The static helpers visit,
 * focus, type, pick, send and back press keys and then wait for the screen or request that proves
 * each step finished; other test classes reuse them. query decodes into a TreeMap, so submitted
 * fields compare in sorted order, independent of the order they were sent in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.fensator.gorilla.Main;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormsTest {
    @BeforeClass
    public static void boot() throws Exception {
        // One emulator start serves all tests; they share the current tab.
        Phone.start();
    }

    @Test
    public void fillsInAndSubmitsHtmlAndWmlForms() throws Exception {
        // The GET form on /form.html sends to /find, whose answer holds a POST form to /save.
        Site site = new Site()
                .page("/form.html", "text/html", htmlForm("/find"))
                .page("/find", "text/html", "<html><body><form action=\"/save\" method=\"post\">"
                        + "<input type=\"text\" name=\"note\"/><input type=\"text\" name=\"tag\"/>"
                        + "<input type=\"hidden\" name=\"id\" value=\"7\"/>"
                        + "<input type=\"submit\"/></form></body></html>")
                .page("/save", "text/html", "<html><body><p>Saved</p></body></html>");
        WebPage page = BrowserController.getInstance().getCurrentTab();
        visit(site.url("/form.html"), page);

        // Children follow the form's order: q 0, pw 1, news 2, the Small radio 3, Large 4, color
        // 5, submit 6.
        SearchScreen q = (SearchScreen) page.getChild(0);
        SearchScreen pw = (SearchScreen) page.getChild(1);
        CheckItem news = (CheckItem) page.getChild(2);
        CheckItem large = (CheckItem) page.getChild(4);
        MenuWidget color = (MenuWidget) page.getChild(5);
        // type returns the box's prefill: q's value attribute is "old", and the password field
        // starts empty.
        assertEquals("old", type(q, "C# & más"));
        assertEquals("", type(pw, "s3cret"));
        // lastBox is the password field's box, set by the previous type call.
        assertEquals(TextField.PASSWORD, lastBox.getConstraints() & TextField.PASSWORD);
        assertEquals("s3cret", pw.getValue());
        List<String> drawn = new ArrayList<>();
        // A Graphics stub that records every drawString; the password field paints six stars for
        // the six characters of "s3cret".
        pw.paintContent(new Graphics() {
            @Override
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }

            @Override
            public int getColor() {
                return 0;
            }

            @Override
            public void setColor(int rgb) {
            }

            @Override
            public Font getFont() {
                return Font.getDefaultFont();
            }

            @Override
            public void setFont(Font font) {
            }

            @Override
            public void fillRect(int x, int y, int w, int h) {
            }

            @Override
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
            }

            @Override
            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
            }
        });
        assertEquals("[******]", drawn.toString());
        focus(news);
        Phone.press(Phone.FIRE);
        focus(large);
        Phone.press(Phone.FIRE);
        // Checking Large unchecks Small, the other radio of the size set.
        assertTrue(large.isChecked() && !((CheckItem) page.getChild(3)).isChecked());
        // Two DOWNs choose Green, the second option, so color=g.
        pick(color, 2);
        focus(page.getChild(6));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the GET submission", () -> site.last("/find") != null);
        // The value "C# & más" arrives intact after decoding, so the browser percent-encoded '#',
        // '&' and 'á' instead of letting them split or end the query.
        assertEquals("{color=g, news=yes, pw=s3cret, q=C# & más, size=l}",
                query(site.last("/find").uri.substring("/find?".length())).toString());

        // The answer holds a POST form; an empty entry clears the field.
        Phone.waitFor("the POST form", () -> page.getTitle().contains("/find?") && page.getChildCount() == 3
                && page.getDisplayMode() == 0);
        SearchScreen note = (SearchScreen) page.getChild(0);
        SearchScreen tag = (SearchScreen) page.getChild(1);
        // Decoding turns '+' into a space, so "a+b=c" coming back unchanged shows the '+' was sent
        // encoded; query splits only at the first '='.
        type(note, "a+b=c");
        type(tag, "x");
        // Typing an empty string after "x" clears the value, and tag is still sent, empty.
        type(tag, "");
        assertEquals("", tag.getValue());
        focus(page.getChild(2));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the POST submission", () -> site.last("/save") != null);
        Site.Request post = site.last("/save");
        assertEquals("POST", post.method);
        assertEquals("application/x-www-form-urlencoded", post.headers.getFirst("Content-Type"));
        assertEquals("{id=7, note=a+b=c, tag=}", query(post.body).toString());
        // Child 1 of the answer page is the "Saved" paragraph.
        Phone.waitFor("the saved page", () -> "Saved".equals(((TextElement) page.getChild(1)).getText2())
                && page.getDisplayMode() == 0);

        // WML: a field, a select, an anchor posting with postfields, a link with $(var), a Back
        // command, and a card that moves on by its timer.
        String wml = "text/vnd.wap.wml";
        // The deck's children are the user field 1, the kind select 2, the Send anchor 3 and the
        // Find link 4. Sent via=deck shows the setvar inside the go is applied before its
        // postfields are filled in.
        site.page("/deck.wml", wml, "<?xml version=\"1.0\"?><wml><card id=\"order\" title=\"Order\"><p>"
                + "<input name=\"user\"/><select name=\"kind\"><option value=\"tea\">Tea</option>"
                + "<option value=\"milk\">Milk</option></select>"
                + "<anchor>Send<go href=\"/wml/send\" method=\"post\"><postfield name=\"who\" value=\"$(user)\"/>"
                + "<postfield name=\"what\" value=\"$(kind)\"/><postfield name=\"via\" value=\"$(via)\"/>"
                + "<setvar name=\"via\" value=\"deck\"/></go></anchor>"
                + "<a href=\"/wml/find?who=$(user)&amp;what=$(kind)\">Find</a></p></card></wml>")
                .page("/wml/send", wml, "<?xml version=\"1.0\"?><wml><card id=\"sent\" title=\"Sent\"><p>Sent</p>"
                        + "<do type=\"prev\" label=\"Back\"><prev/></do></card></wml>")
                .page("/wml/find", wml, "<?xml version=\"1.0\"?><wml><card id=\"wait\" title=\"Wait\" ontimer=\"/wml/next\">"
                        + "<timer value=\"20\"/><p>Wait</p></card></wml>")
                .page("/wml/next", wml, "<?xml version=\"1.0\"?><wml><card id=\"next\" title=\"Next\"><p>Done</p></card></wml>");
        visit(site.url("/deck.wml"), page);
        type((SearchScreen) page.getChild(1), "Ann & Bob");
        pick((MenuWidget) page.getChild(2), 2);
        focus(page.getChild(3));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the WML post", () -> site.last("/wml/send") != null);
        assertEquals("POST", site.last("/wml/send").method);
        assertEquals("{via=deck, what=milk, who=Ann & Bob}", query(site.last("/wml/send").body).toString());
        // On the sent card, child 2 is the button built from the prev do.
        Phone.waitFor("the sent card", () -> page.getTitle().endsWith("/wml/send") && page.getChildCount() == 3
                && page.getDisplayMode() == 0);
        assertEquals("Back", ((CommandButton) page.getChild(2)).getText2());
        focus(page.getChild(2));
        Phone.press(Phone.FIRE);
        // After prev, the deck is shown again with its five children, and the field still holds
        // the typed value.
        Phone.waitFor("the deck again", () -> page.getTitle().endsWith("/deck.wml") && page.getChildCount() == 5
                && page.getDisplayMode() == 0);
        assertEquals("Ann & Bob", ((SearchScreen) page.getChild(1)).getText2());
        type((SearchScreen) page.getChild(1), "Zoë #1");
        focus(page.getChild(4));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the WML link", () -> site.last("/wml/find") != null);
        // The link's $(user) and $(kind) take the current values; "Zoë #1" decodes intact, so '#'
        // and 'ë' were encoded in the URL.
        assertEquals("{what=milk, who=Zoë #1}", query(site.last("/wml/find").uri.substring("/wml/find?".length())).toString());
        Phone.waitFor("the timed card", () -> page.getTitle().contains("/wml/find?"));
        // With no key pressed, the card's timer moves the tab on to its ontimer target.
        Phone.waitFor("the card the timer moves on to", () -> page.getTitle().endsWith("/wml/next")
                && "Done".equals(((TextElement) page.getChild(1)).getText2()));
    }

    @Test
    public void fieldsOfAPageBroughtBackFromTheCacheAreSubmitted() throws Exception {
        String wml = "text/vnd.wap.wml";
        // The Get link ends in a '$' with no "(", which stays literal: the request below is
        // /echo?v=seal&c=$.
        Site site = new Site()
                .page("/f.wml", wml, "<?xml version=\"1.0\"?><wml><card id=\"f\" title=\"WML Form\"><p>"
                        + "<input name=\"who\"/><select name=\"col\"><option value=\"red\">Red</option>"
                        + "<option value=\"blue\">Blue</option></select>"
                        + "<anchor>Send<go href=\"/echo\" method=\"post\"><postfield name=\"who\" value=\"$(who)\"/>"
                        + "<postfield name=\"col\" value=\"$(col)\"/></go></anchor>"
                        + "<a href=\"/echo?v=$(who)&amp;c=$\">Get</a></p></card></wml>")
                .page("/f.html", "text/html", htmlForm("/echo"))
                .page("/echo", "text/html", "<html><body><p>Echo</p></body></html>");
        WebPage page = BrowserController.getInstance().getCurrentTab();

        // WML: the postfields and the $(who) link after Back.
        visit(site.url("/f.wml"), page);
        type((SearchScreen) page.getChild(1), "seal");
        pick((MenuWidget) page.getChild(2), 2);
        // The anchor is sent once, the page is restored by Back, and it is sent again; the second
        // post must still carry seal and blue.
        send(site, page, 3);
        back(page, "/f.wml", 5);
        send(site, page, 3);
        assertEquals("{col=blue, who=seal}", query(site.last("/echo").body).toString());
        back(page, "/f.wml", 5);
        send(site, page, 4);
        assertEquals("/echo?v=seal&c=$", site.last("/echo").uri);

        // HTML: the form submitted again after Back sends what it sent the first time.
        visit(site.url("/f.html"), page);
        // Same HTML form, same child indexes as in the first test. After Back the page has seven
        // children, and the second GET must repeat the first one's fields.
        type((SearchScreen) page.getChild(0), "seal");
        type((SearchScreen) page.getChild(1), "s3cret");
        focus(page.getChild(2));
        Phone.press(Phone.FIRE);
        focus(page.getChild(4));
        Phone.press(Phone.FIRE);
        pick((MenuWidget) page.getChild(5), 2);
        send(site, page, 6);
        back(page, "/f.html", 7);
        send(site, page, 6);
        assertEquals("{color=g, news=yes, pw=s3cret, q=seal, size=l}",
                query(site.last("/echo").uri.substring("/echo?".length())).toString());
    }

    @Test
    public void keepsRadioSetsOptionsAndListsApart() throws Exception {
        // Two radios with different names, an option whose text continues after a <br/>, and a
        // text field inside a list item.
        Site site = new Site().page("/sets.html", "text/html", "<html><body><form action=\"/x\">"
                + "<input type=\"radio\" name=\"size\" value=\"s\">Small</input><input type=\"radio\" name=\"pay\" value=\"c\">Card</input>"
                + "<select name=\"tea\"><option value=\"g\">Green<br/>tea</option><option value=\"b\">Black</option></select>"
                + "<ul><li>Note <input type=\"text\" name=\"n\"/></li></ul></form></body></html>");
        WebPage page = BrowserController.getInstance().getCurrentTab();
        visit(site.url("/sets.html"), page);

        // Checking the radio of one set leaves the other set's radio checked.
        List<CheckItem> radios = RssTest.find(page, CheckItem.class);
        // FIRE on each radio in turn; both stay checked because they belong to different sets.
        for (CheckItem radio : radios) {
            focus(radio);
            Phone.press(Phone.FIRE);
        }
        assertTrue(radios.get(0).isChecked() && radios.get(1).isChecked());
        // Text after a tag inside an option titles no option; a field inside a list leaves it open.
        assertEquals("Black", RssTest.find(page, MenuWidget.class).get(0).getOptions()[1].getTitle());
        assertEquals("Note", RssTest.find(page, ItemList.class).get(0).getItem(0).getTitle());
    }

    /**
     * The records the page cache keeps of a laid-out page read back as written, also from a stream
     * that yields one byte a read: each length header counts its record, tops and texts return.
     */
    @Test
    public void pageRecordsReadBackAsWritten() throws Exception {
        // Text, a field, an anchor, a line break, a link and a prev do. Line breaks are skipped
        // below.
        Site site = new Site().page("/r.wml", "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card title=\"R\"><p>"
                + "Text<input name=\"who\"/><anchor>Send<go href=\"/echo\"/></anchor><br/><a href=\"/x\">Get</a></p>"
                + "<do type=\"prev\" label=\"Back\"><prev/></do></card></wml>");
        WebPage page = BrowserController.getInstance().getCurrentTab();
        visit(site.url("/r.wml"), page);
        // The site is stopped here; the records are taken from the page already laid out.
        site.stop();
        List<Component> records = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (!(page.getChild(i) instanceof LineBreak)) {
                records.add(page.getChild(i));
            }
        }
        // A wrapped text and a section with tops set by hand join the records, so their tops are
        // checked too.
        WrappedText lines = new WrappedText("One\ntwo three four five six seven eight nine ten");
        lines.wrapText(60, 0, 0);
        lines.setTop(20);
        records.add(lines);
        PageView section = new PageView();
        section.setTop(40);
        records.add(section);
        for (Component record : records) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            record.writeTo(new DataOutputStream(bytes));
            // This stream returns at most one byte from each bulk read, so readFields must not
            // depend on a single read filling its buffer.
            DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 1));
                }
            });
            // A record starts with a type int and a length int; the length counts the bytes after
            // these two headers, hence size - 8. The section's length is not checked.
            Component copy = Component.createComponent(in.readInt());
            int length = in.readInt();
            copy.readFields(in);
            String name = record.getClass().getSimpleName();
            if (record != section) {
                assertEquals(name, bytes.size() - 8, length);
            }
            assertEquals(name, record.getTop(), copy.getTop());
            if (record instanceof TextElement) {
                assertEquals(name, ((TextElement) record).getText2(), ((TextElement) copy).getText2());
            }
        }
        // Wrapping does not alter the text; its line feed is still there.
        assertEquals("One\ntwo three four five six seven eight nine ten", lines.getText2());
    }

    /** In a drop-down without options, Down (arrow or 8) and FIRE neither focus nor choose a row. */
    @Test
    public void anEmptyDropDownTakesKeysWithoutARow() throws Exception {
        Site site = new Site().page("/none.html", "text/html",
                "<html><body><form action=\"/x\"><select name=\"e\"></select></form></body></html>");
        WebPage page = BrowserController.getInstance().getCurrentTab();
        visit(site.url("/none.html"), page);
        MenuWidget empty = (MenuWidget) page.getChild(0);
        focus(empty);
        Phone.press(Phone.FIRE);
        // FIRE opens the empty drop-down as a screen above the browser.
        Phone.waitFor("the drop-down", () -> AppState.getCanvasHolder().getTopScreen() != BrowserController.getInstance());
        try {
            for (int down : new int[] {Phone.DOWN, '8'}) {
                Phone.press(down);
                Phone.press(Phone.FIRE);
                // focusIndex stays -1: no row gets focus and none is chosen.
                assertEquals(-1, empty.items.focusIndex);
            }
            // Putting an entry in at the end of the list leaves it alone.
            empty.items.insertItem(new Entry("x"), 0);
            // The count stays 0.
            assertEquals(0, empty.items.getItemCount());
        } finally {
            // Closed on the event thread in finally, so later tests find the browser on top even
            // if an assertion fails.
            Phone.onEventThread(empty::closeMenu);
        }
    }

    /** A drop-down on a page brought back from the cache opens with all its rows, as on a new page. */
    @Test
    public void aDropDownBroughtBackFromTheCacheShowsItsRows() throws Exception {
        Site site = new Site().page("/s.html", "text/html", "<html><body><form action=\"/x\"><select name=\"t\">"
                + "<option value=\"g\">Green</option><option value=\"b\">Black</option></select></form></body></html>")
                .page("/x", "text/html", "<html><body><p>X</p></body></html>");
        WebPage page = BrowserController.getInstance().getCurrentTab();
        visit(site.url("/s.html"), page);
        visit(site.url("/x"), page);
        // Back brings /s.html from the page cache; its drop-down is child 0.
        back(page, "/s.html", 1);
        MenuWidget tea = (MenuWidget) page.getChild(0);
        pick(tea, 1);
        // The opened list must be at least two rows tall, so both options are laid out.
        assertTrue("list height " + tea.items.getHeight(), tea.items.getHeight() >= 2 * tea.items.getItemHeight());
    }

    /** A GET form with a text, password, checkbox, two radios, a select and a submit button. */
    static String htmlForm(String action) {
        // Child indexes on the page: q 0, pw 1, news 2, radios 3 and 4, color 5, submit 6.
        return "<html><body><form action=\"" + action + "\" method=\"get\">"
                + "<input type=\"text\" name=\"q\" value=\"old\"/><input type=\"password\" name=\"pw\"/>"
                + "<input type=\"checkbox\" name=\"news\" value=\"yes\"/>"
                + "<input type=\"radio\" name=\"size\" value=\"s\">Small</input>"
                + "<input type=\"radio\" name=\"size\" value=\"l\">Large</input>"
                + "<select name=\"color\"><option value=\"r\">Red</option><option value=\"g\">Green</option></select>"
                + "<input type=\"submit\" value=\"Go\"/></form></body></html>";
    }

    /** Fires the page's child at index and waits for the request and the answer. */
    static void send(Site site, WebPage page, int index) throws Exception {
        focus(page.getChild(index));
        // The request count is taken before FIRE because site.last would already be non-null from
        // an earlier submission to the same path.
        int before = site.requests.size();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the answer", () -> site.requests.size() > before
                && page.getTitle().contains("/echo") && page.getDisplayMode() == 0);
    }

    /** Goes Back to the page, which comes from the page cache. */
    static void back(WebPage page, String path, int children) throws Exception {
        Phone.command("back");
        // Child count and display mode 0 together show that the restored page is laid out.
        Phone.waitFor("the page again", () -> page.getTitle().endsWith(path) && page.getChildCount() == children
                && page.getDisplayMode() == 0);
    }

    @Test
    public void substitutesVariablesFromFieldsAndSetvar() throws Exception {
        // A field on the page; "q" registered by a field no longer there, as FormTagHandler
        // registers it; "via" stored by setvar.
        WebPage page = new WebPage();
        SearchScreen who = new SearchScreen();
        who.setText("who");
        who.setInputValue("Ann & Bob");
        page.add(who);
        page.setParameter("q", "$(q)");
        page.getPageState().put("via", "a b#c");
        UrlBuilder go = new UrlBuilder();
        go.setBaseUrl("/s");
        go.setContext(page);
        go.addParam("w", "$(who)");
        go.addParam("q", "$(q)");
        go.addParam("v", "$(via)");
        // The values are substituted and then encoded: q resolves to empty, and w decodes back to
        // "Ann & Bob".
        assertEquals("{q=, v=a b#c, w=Ann & Bob}", query(go.buildUrl().substring("/s?".length())).toString());
        UrlBuilder link = new UrlBuilder();
        link.setBaseUrl("/f?v=");
        link.setTemplate("$(via)&w=$(who)&x=$(none)");
        link.setContext(page);
        // The template is appended to the base. Substituted values are percent-encoded (space %20,
        // '#' %23, '&' %26), and an unknown $(none) becomes empty.
        assertEquals("/f?v=a%20b%23c&w=Ann%20%26%20Bob&x=", link.buildUrl());
    }

    /** Opens the drop-down with FIRE and chooses the n-th option (from 1) with DOWN and FIRE. */
    static void pick(MenuWidget menu, int n) throws Exception {
        focus(menu);
        Phone.press(Phone.FIRE);
        // The drop-down counts as open once the browser is no longer the top screen.
        Phone.waitFor("the drop-down", () -> AppState.getCanvasHolder().getTopScreen() != BrowserController.getInstance());
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the drop-down to close", () -> AppState.getCanvasHolder().getTopScreen() == BrowserController.getInstance());
    }

    /**
     * Holds the box from the most recent type call, so a test can inspect it, for example its
     * constraints.
     */
    static TextBox lastBox;

    /** Opens the field's input box with FIRE, types the text and presses OK; returns the box's prefill. */
    static String type(SearchScreen field, String text) throws Exception {
        focus(field);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the input box", () -> Main.display.getCurrent() instanceof TextBox);
        lastBox = (TextBox) Main.display.getCurrent();
        // Read before setString, so the return value is the prefill.
        String before = lastBox.getString();
        lastBox.setString(text);
        Phone.answer(lastBox, "OK");
        Phone.waitFor("the page again", () -> !(Main.display.getCurrent() instanceof TextBox));
        return before;
    }

    static void focus(Component target) throws Exception {
        BrowserController browser = BrowserController.getInstance();
        // Presses DOWN up to 50 times until the target has focus; a target not reached by then
        // fails the assertion.
        for (int i = 0; i < 50 && browser.getFocusedComponent() != target; i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue("focus on " + target, browser.getFocusedComponent() == target);
    }

    static void visit(String url, WebPage page) throws Exception {
        // The toURL command opens the address box. The wait ends when the tab's title equals the
        // URL and display mode 0 is reached.
        Phone.command("toURL");
        Phone.waitFor("the address box", () -> Main.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Main.display.getCurrent();
        box.setString(url);
        Phone.answer(box, "Visit");
        Phone.waitFor("the page again", () -> !(Main.display.getCurrent() instanceof TextBox));
        Phone.waitFor(url, () -> url.equals(page.getTitle()) && page.getDisplayMode() == 0);
    }

    static Map<String, String> query(String encoded) throws Exception {
        Map<String, String> fields = new TreeMap<>();
        // Splits each pair at its first '=' only, so values may contain '=', and decodes both
        // sides as UTF-8, turning '+' into a space.
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }
}
