/*
 * Drives the browser through RSS feeds served by a local Site: a twelve-item feed shown ten items
 * per page, an item link followed through the page gateway, a channel with no items, and dates
 * that carry no time. The test registers the pages, loads them with FormsTest.visit, and then
 * reads the current tab's flat list of children. The find and next helpers locate widgets by type
 * and by a fixed offset from a known widget, so the assertions depend on the order in which the
 * page lays out each item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RssTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void readsAFeedPageByPage() throws Exception {
        Site site = new Site();
        String host = site.url("").substring("http://".length());
        // Every pubDate falls on 1 January two years before the current year, which is why the
        // item's date text is expected to end with "2Years ago".
        int year = Calendar.getInstance().get(Calendar.YEAR) - 2;
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
                + "<link>" + site.url("/") + "</link><description>All the news</description>");
        // Twelve items make the first page hold ten and the second page hold items 11 and 12,
        // which is why two buttons are awaited after "Next page".
        for (int i = 1; i <= 12; i++) {
            feed.append("<item><title>Item ").append(i).append("</title><link>").append(site.url("/item" + i + ".html"))
                    .append("</link><description>Body ").append(i).append("</description><pubDate>Mon, 01 Jan ")
                    .append(year).append(" 10:00:00 GMT</pubDate></item>");
        }
        // Among the item links, only /item11.html is served, and it is the only item page the test
        // follows.
        site.page("/feed.xml", "application/rss+xml", feed.append("</channel></rss>").toString())
                .page("/item11.html", "text/html", "<html><body><p>Eleven</p></body></html>")
                .page("/empty.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                        + "<title>Quiet</title><description>Nothing yet</description></channel></rss>")
                .page("/dates.xml", "application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Dates</title>"
                        + "<item><title>A</title><pubDate>Tue, 10 Mar 2015</pubDate></item>"
                        + "<item><title>B</title><pubDate>2015-03-10</pubDate></item></channel></rss>");
        WebPage page = BrowserController.getInstance().getCurrentTab();
        FormsTest.visit(site.url("/feed.xml"), page);

        // Page one: ten items, each a ">>" button, its title linked through the page gateway, the
        // hidden description and the date as relative time; then the link to the next page.
        List<ButtonWidget> buttons = find(page, ButtonWidget.class);
        assertEquals(10, buttons.size());
        ButtonWidget expand = buttons.get(0);
        // Offsets from an item's ">>" button: +1 is the title label, +3 the description, and +6
        // the date; a change to the per-item layout breaks all three.
        TextLabel title = (TextLabel) next(page, expand, 1);
        WrappedText body = (WrappedText) next(page, expand, 3);
        assertEquals(">>", expand.getText2());
        assertEquals("Item 1", title.getText2());
        // The link does not name the site directly; it is the server URL with host and path
        // appended, so a visit goes through the page gateway.
        assertEquals(AppState.getServerUrl() + host + "/item1.html", title.getHref());
        assertEquals("Body 1", body.getText2());
        assertFalse(body.isVisible());
        assertTrue(((TextItem) next(page, expand, 6)).getText2().endsWith("2Years ago"));
        // The last child of the page is the link to the next page.
        TextLabel nextPage = (TextLabel) page.getChild(page.getChildCount() - 1);
        assertEquals("Next page", nextPage.getText2());

        // FIRE on the focused button toggles its label from ">>" to "<<" and shows the hidden
        // description.
        FormsTest.focus(expand);
        Phone.press(Phone.FIRE);
        assertEquals("<<", expand.getText2());
        assertTrue(body.isVisible());

        // The next page comes from the cache.
        FormsTest.focus(nextPage);
        Phone.press(Phone.FIRE);
        // The tab title follows "#RSS" plus the channel title plus the page number ("#RSSNews2"
        // here, "#RSSNews1" for page one), and display mode 0 is awaited before widgets are read.
        Phone.waitFor("page two", () -> page.getTitle().equals("#RSSNews2") && find(page, ButtonWidget.class).size() == 2
                && page.getDisplayMode() == 0);
        ButtonWidget eleven = find(page, ButtonWidget.class).get(0);
        assertEquals("Item 11", ((TextLabel) next(page, eleven, 1)).getText2());

        // An item link is fetched through the page gateway.
        FormsTest.focus(next(page, eleven, 1));
        Phone.press(Phone.FIRE);
        // A non-null last("/item11.html") proves the item page was actually requested from the
        // Site, not only opened from a cached copy.
        Phone.waitFor("the item page", () -> site.last("/item11.html") != null && page.getDisplayMode() == 0
                && "Eleven".equals(((TextElement) page.getChild(page.getChildCount() - 1)).getText2()));

        FormsTest.visit(site.url("/empty.xml"), page);
        Phone.waitFor("the empty feed's notice", () -> "Update page, please visit later!".equals(
                ((TextElement) page.getChild(page.getChildCount() - 1)).getText2()));
        // Its page in the cache (named by the channel read before it) keeps the notice.
        assertTrue(new String(PageCache.getCachedPage("#RSSNews1"), "UTF-8").contains("visit later"));

        // Dates without a time are shown as given.
        FormsTest.visit(site.url("/dates.xml"), page);
        List<String> dates = new ArrayList<>();
        for (TextItem item : find(page, TextItem.class)) {
            // The exact class check skips every subclass of TextItem, so only plain text items
            // such as the two dates are collected.
            if (item.getClass() == TextItem.class) {
                dates.add(item.getText2());
            }
        }
        // List.toString separates entries with ", ", so both dates appear exactly as written in
        // the feed.
        assertEquals("[Tue, 10 Mar 2015, 2015-03-10]", dates.toString());
    }

    /**
     * Scans only the page's direct children, in order, and returns an empty list when none match.
     */
    static <T> List<T> find(WebPage page, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (type.isInstance(page.getChild(i))) {
                found.add(type.cast(page.getChild(i)));
            }
        }
        return found;
    }

    /**
     * Returns the child that lies steps positions after from in the page's child order.
     */
    static Component next(WebPage page, Component from, int steps) {
        return page.getChild(page.indexOf(from) + steps);
    }
}
