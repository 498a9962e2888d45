/*
 * Tests the browser history both through the phone's menus and directly through HistoryStore. boot
 * starts the emulated phone once and serves two WML pages from a local Site for both tests. The
 * first test opens both pages in the current tab, then opens the history window. It checks the
 * rows and soft keys, reopens an entry, empties the history through a confirmation dialog and
 * returns to the home page. The second test fills the store past its limit and round-trips it
 * through the "Gorilla.History" record. rows flattens the window's list into the strings the
 * assertions compare.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HistoryTest {
    private static Site site;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        site = new Site().page("/first.wml", "text/vnd.wap.wml",
                "<wml><card title=\"First\"><p>One</p></card></wml>")
                .page("/second.wml", "text/vnd.wap.wml",
                "<wml><card title=\"Second\"><p>Two</p></card></wml>");
    }

    @Test
    public void listsReopensAndEmptiesTheVisitedPages() throws Exception {
        // The test drives the current tab, and the history window shows what that tab visited.
        BrowserController browser = BrowserController.getInstance();
        WebPage page = browser.getCurrentTab();
        String first = site.url("/first.wml");
        String second = site.url("/second.wml");
        Phone.open(page, first, "First");
        Phone.open(page, second, "Second");

        // Menu 4, entry 8 opens the history; the wait below checks that a HistoryWindow comes on
        // top.
        HomeTest.pick('4', '8');
        Phone.waitFor("the history", () -> AppState.getCanvasHolder().getTopScreen() instanceof HistoryWindow);
        HistoryWindow window = (HistoryWindow) AppState.getCanvasHolder().getTopScreen();
        // Newest first, "title url" as the rows show "url@title".
        assertEquals(Arrays.asList("Second " + second, "First " + first), rows(window).subList(0, 2));
        // The left soft key reads "Empty " with a trailing space, and the right one reads "Back".
        assertEquals("Empty ", window.commandBar.getMenu().getText2());
        assertEquals("Back", window.commandBar.getRightCommand().getText2());

        // FIRE on a row reopens that page and closes the window.
        Phone.press(Phone.DOWN);
        // DOWN moves from the newest row, Second, to the First row before FIRE opens it.
        Phone.press(Phone.FIRE);
        // getTitle holds the page's URL, so reopening First is seen as the title equal to its URL,
        // with the browser back on top.
        Phone.waitFor("the first page again", () -> first.equals(page.getTitle()) && page.getDisplayMode() == 0
                && AppState.getCanvasHolder().getTopScreen() == browser);

        // "Empty" asks, Yes clears the history.
        HomeTest.pick('4', '8');
        // The wait checks identity with the earlier window, so the same HistoryWindow instance
        // must be shown again.
        Phone.waitFor("the history", () -> AppState.getCanvasHolder().getTopScreen() == window);
        // Reopening First made it the newest visit, so it now heads the list.
        assertEquals("First " + first, rows(window).get(0));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the confirm", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
        // The first LEFT_SOFT opened the dialog; this second one answers it with Yes.
        Phone.press(Phone.LEFT_SOFT);
        // After clearing, the list holds a single row, a TextItem whose text is
        // Config.airContentTitle and to which no href is added.
        assertEquals(Arrays.asList(Config.airContentTitle), rows(window));
        // Clearing the window also empties the tab's own history array.
        assertEquals(0, page.getHistory().length);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(AppState.getCanvasHolder().getTopScreen() == browser);
        // Going back to the home page leaves the tab where the other tests expect it.
        Phone.command("homepage");
        Phone.waitFor("the home page", () -> "#apps:1".equals(page.getTitle()));
    }

    @Test
    public void historyKeepsTheNewestThirtyAndReadsBackItsRecord() {
        WebPage[] panes = BrowserController.getInstance().getTabs().panes;
        // Clearing first keeps visits from the UI test out of the count of 30.
        HistoryStore.clearAll();
        HistoryStore visits = new HistoryStore();
        for (int i = 1; i <= 31; i++) {
            // The "#top" fragment does not appear in the stored strings, and a title that contains
            // '@' is kept whole after the url@ prefix.
            visits.touchEntry("http://127.0.0.1/p" + i + "#top", "Page@" + i);
        }
        // toStrings lists oldest first, so 31 visits keep p2 through p31, and p1 is the one
        // dropped.
        String[] kept = HistoryStore.toStrings();
        assertEquals(30, kept.length);
        assertEquals("http://127.0.0.1/p2@Page@2", kept[0]);
        assertEquals("http://127.0.0.1/p31@Page@31", kept[29]);

        // save writes one record for the given panes, and load reads that record back into the
        // store.
        RecordManager.getInstance().writeEntry("Gorilla.History", HistoryStore.save(panes));
        HistoryStore.clearAll();
        HistoryStore.load(panes);
        assertArrayEquals(kept, HistoryStore.toStrings());
        // A record of more navigators than the browser has reads back those it has.
        RecordManager.getInstance().writeEntry("Gorilla.History", HistoryStore.save(new WebPage[] {panes[0], panes[0]}));
        HistoryStore.clearAll();
        HistoryStore.load(panes);
        assertArrayEquals(kept, HistoryStore.toStrings());
        // Clearing again leaves no history behind for other tests.
        HistoryStore.clearAll();
    }

    private static List<String> rows(HistoryWindow window) {
        // The window's content area holds the list as its first child.
        ComponentContainer list = (ComponentContainer) ((ComponentContainer) window.contentArea).getChild(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Component row = list.getChild(i);
            if (row instanceof TextLabel) {
                // A TextLabel row yields "text href", so a visited page reads as "title url"; a
                // TextItem row yields its text alone.
                rows.add(((TextLabel) row).getText2() + " " + ((TextLabel) row).getHref());
            } else if (row instanceof TextItem) {
                rows.add(((TextItem) row).getText2());
            }
        }
        return rows;
    }
}
