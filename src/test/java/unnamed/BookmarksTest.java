/*
 * Drives the running MIDlet through the Phone helpers to test bookmarks: adding the open page, the
 * My collection window with its categories, editing, moving, removing and opening bookmarks, and
 * the saved bookmark record. A class-wide Site serves one WML page, and the window tests act on
 * the browser's current tab; the long test ends back on the home page. The form, ok, rows and
 * focus helpers wait for an LCDUI form by its title, answer it, read the captions shown in the
 * window and step the focus key by key until a caption matches. The record test snapshots the
 * store first and restores it in a finally block, so its clearing does not reach the other tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fensator.gorilla.Main;

public class BookmarksTest {
    private static Site site;

    /**
     * Phone.start boots the emulated MIDlet once for the class; the Site is built right after so
     * every test can make absolute URLs with site.url.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
        site = new Site().page("/marked.wml", "text/vnd.wap.wml",
                "<wml><card title=\"Marked page\"><p>Hello</p></card></wml>");
    }

    @Test
    public void addsThePageAndManagesBookmarksAndCategories() throws Exception {
        BrowserController browser = BrowserController.getInstance();
        WebPage page = browser.getCurrentTab();
        String url = site.url("/marked.wml");
        // Loading the page first matters because the add form is prefilled from the tab: its title
        // becomes the name and its address the URL.
        Phone.open(page, url, "Marked page");

        // Add this page: the form holds the page's title and address; an empty name gives its tip.
        Phone.command("bookMark");
        // The asserts below read the form by position: item 0 is the category choice, 1 the name,
        // 2 the address and 3 the visibility choice, with the collection preselected as the first
        // category.
        Form added = form("Add collection");
        ChoiceGroup categories = (ChoiceGroup) added.get(0);
        TextField name = (TextField) added.get(1);
        assertEquals("Marked page", name.getString());
        assertEquals(url, ((TextField) added.get(2)).getString());
        assertEquals(Config.collectionTitle, categories.getString(0));
        assertTrue(categories.isSelected(0));
        assertEquals("Public", ((ChoiceGroup) added.get(3)).getString(0));
        // With an empty name the form shows an Alert with the tip and then the same Form again, so
        // the test waits for both before it types a real name.
        name.setString("");
        ok(added);
        Phone.waitFor("the tip", () -> Main.display.getCurrent() instanceof Alert);
        assertEquals("Bookmark name can not be empty ", ((Alert) Main.display.getCurrent()).getString());
        Phone.waitFor("the form again", () -> Main.display.getCurrent() == added);
        name.setString("My page");
        ok(added);
        // Saving shows a Dialog on the canvas holder; the bookmark is then found by its address
        // with the typed name, and the right soft key press that follows leaves the dialog.
        Phone.waitFor("the saved tip", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
        assertEquals("My page", BookmarkManager.getInstance().findEntry(url).getName());
        Phone.press(Phone.RIGHT_SOFT);
        // The addBookmark action takes one string holding the name and the address joined by
        // "_:_", so here the form shows "Other page" and url?other; Cancel closes it without
        // saving.
        BrowserMenuHandler.getInstance().handleAction("addBookmark", "Other page_:_" + url + "?other");
        Form other = form("Add collection");
        assertEquals("Other page", ((TextField) other.get(1)).getString());
        assertEquals(url + "?other", ((TextField) other.get(2)).getString());
        Phone.answer(other, "Cancel");

        // "More collections" on the home page opens My collection: categories, then the collection's bookmarks.
        Phone.command("homepage");
        // The home page is recognised by the title "#apps:1" together with display mode 0, the
        // same ready condition the other page waits use.
        Phone.waitFor("the home page", () -> "#apps:1".equals(page.getTitle()) && page.getDisplayMode() == 0);
        // The section is taken as the page's last child; it is focused and fired before focus
        // steps down to its More collections row.
        PageView section = (PageView) page.getChild(page.getChildCount() - 1);
        section.requestFocus();
        Phone.press(Phone.FIRE);
        focus(browser, "More collections", Phone.DOWN);
        Phone.press(Phone.FIRE);
        BookmarkScreen screen = BookmarkScreen.getInstance();
        Phone.waitFor("my collection", () -> AppState.getCanvasHolder().getTopScreen() == screen);
        assertTrue(rows(screen).contains("My page"));

        // Menu New > New classification, New > New bookmark.
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key opens the window's menu and digit keys pick entries by number: 1 then
        // 1 is New classification, 1 then 2 New bookmark, while the later single digits 2, 3 and 4
        // edit, remove and move up.
        Phone.press('1');
        Phone.press('1');
        Form category = form("New classification");
        ((TextField) category.get(0)).setString("News");
        ok(category);
        assertTrue(rows(screen).contains("News"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press('1');
        Phone.press('2');
        Form created = form("Add collection");
        // A bookmark made from the menu starts with the name "Unnamed " (with its trailing space)
        // and an empty address for the test to fill in.
        assertEquals("Unnamed ", ((TextField) created.get(1)).getString());
        ((TextField) created.get(1)).setString("Extra");
        ((TextField) created.get(2)).setString(url + "?extra");
        ok(created);
        Phone.waitFor("the created tip", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(rows(screen).contains("Extra"));

        // Editor on the bookmark: rename it and file it under News too (it goes last).
        focus(screen, "My page", Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press('2');
        Form edit = form("Add collection");
        assertEquals("My page", ((TextField) edit.get(1)).getString());
        ((ChoiceGroup) edit.get(0)).setSelectedIndex(1, true);
        ((TextField) edit.get(1)).setString("Renamed");
        // Index 1 of the category choice is News, created above after the collection at index 0;
        // the rename then shows in the row list right after Extra.
        ok(edit);
        assertEquals(rows(screen).indexOf("Extra") + 1, rows(screen).indexOf("Renamed"));

        // Move Up puts it before the bookmark above it.
        focus(screen, "Renamed", Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press('4');
        // Move Up swaps Renamed with the row above it, so the order becomes Renamed then Extra.
        assertEquals(rows(screen).indexOf("Renamed") + 1, rows(screen).indexOf("Extra"));

        // FIRE on a category lists its bookmarks; Back returns to the categories.
        focus(screen, "News", Phone.UP);
        Phone.press(Phone.FIRE);
        // Inside News only the bookmark filed there is listed; the right soft key acts as Back and
        // shows the categories and the collection's bookmarks together again.
        assertEquals(Arrays.asList("Renamed"), rows(screen));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(rows(screen).containsAll(Arrays.asList("News", "Renamed", "Extra")));

        // Remove the category, after its confirm.
        focus(screen, "News", Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press('3');
        // Removing a category asks first through a Dialog; the left soft key accepts, and the News
        // row is gone.
        Phone.waitFor("the confirm", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(rows(screen).contains("News"));

        // Editor on Extra: a new address with every category unchecked goes to the collection.
        focus(screen, "Extra", Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press('2');
        Form moved = form("Add collection");
        ((ChoiceGroup) moved.get(0)).setSelectedFlags(new boolean[((ChoiceGroup) moved.get(0)).size()]);
        ((TextField) moved.get(2)).setString(url + "?moved");
        // All categories are unchecked with a fresh all-false array of the choice's size; the
        // bookmark still lands in the collection, folder "0", under its new address.
        ok(moved);
        assertTrue(rows(screen).contains("Extra"));
        Bookmark[] collected = BookmarkManager.getInstance().getFolder("0").getItems();
        assertTrue(Arrays.asList(collected).contains(BookmarkManager.getInstance().findEntry(url + "?moved")));

        // FIRE on a bookmark opens it and closes the window.
        focus(screen, "Renamed", Phone.UP);
        Phone.press(Phone.FIRE);
        // Opening a bookmark loads its address into the tab, so the tab title becomes url, and the
        // browser itself is back on top, meaning the window closed.
        Phone.waitFor("the bookmarked page", () -> url.equals(page.getTitle()) && page.getDisplayMode() == 0
                && AppState.getCanvasHolder().getTopScreen() == browser);
        Phone.command("homepage");
        Phone.waitFor("the home page", () -> "#apps:1".equals(page.getTitle()));
    }

    @Test
    public void forwardReturnsToMyBookmarks() throws Exception {
        WebPage page = BrowserController.getInstance().getCurrentTab();
        Phone.open(page, site.url("/marked.wml"), "Marked page");
        // The recorded visit sits after the page in the tab's history, so Back returns to the page
        // and Forward reopens BookmarkScreen instead of fetching; its right soft key then returns
        // to the browser.
        page.recordVisit("appwin://bookmark"); // as My bookmarks records its window
        Phone.command("back");
        Phone.waitFor("the page again", () -> page.getDisplayMode() == 0);
        Phone.command("forward");
        Phone.waitFor("my bookmarks", () -> AppState.getCanvasHolder().getTopScreen() == BookmarkScreen.getInstance());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the page", () -> AppState.getCanvasHolder().getTopScreen() instanceof BrowserController);
    }

    @Test
    public void bookmarkRecordKeepsCategoryLinksAndRemovedMarks() throws Exception {
        BookmarkManager store = BookmarkManager.getInstance();
        // The serialized store is kept so the finally block can clear it and read it back,
        // whatever the assertions do.
        byte[] saved = store.toBytes();
        try {
            store.clear();
            // The defaults must include the forum address removed below, since its entry is read
            // back after the round trip.
            store.addDefaults();
            BookmarkScreen screen = BookmarkScreen.getInstance();
            assertTrue(screen.createCategory("Work"));
            String both = "http://127.0.0.1/both";
            // saveNewBookmark takes a name, an address, the category names to file it under and a
            // level, here 1, which must come back unchanged.
            assertTrue(screen.saveNewBookmark("Both", both, new String[] {Config.collectionTitle, "Work"}, 1));
            String forum = "http://bbs.sample.example/wap/";
            // Removing a default bookmark from the collection leaves an entry whose mode is 2,
            // which the record must keep.
            screen.removeBookmark(Config.collectionTitle, forum);

            // Round trip: the store is written to bytes, cleared and read back, so each assert
            // checks only what the record carries.
            byte[] record = store.toBytes();
            store.clear();
            store.readFrom(new ByteArrayInputStream(record));

            // Categories come back by name in the order they were made, the collection first.
            assertEquals(Arrays.asList(Config.collectionTitle, "Work"), Arrays.asList(store.getFolderNames()));
            Bookmark read = store.findEntry(both);
            assertEquals("Both", read.getName());
            assertEquals(1, read.getLevel());
            // Both folders hold the very same Bookmark object that findEntry returns, so category
            // links are rebuilt to one shared entry.
            assertEquals(Arrays.asList(read), Arrays.asList(store.getFolderByName("Work").getItems()));
            assertEquals(Arrays.asList(read), Arrays.asList(store.getFolder("0").getItems()));
            assertEquals(2, store.findEntry(forum).getMode());
        } finally {
            store.clear();
            store.readFrom(new ByteArrayInputStream(saved));
        }
    }

    /**
     * Waits until the display shows a Form with exactly this title and returns it, so the fields
     * are read only after the form is up.
     */
    private static Form form(String title) throws Exception {
        Phone.waitFor(title, () -> Main.display.getCurrent() instanceof Form
                && title.equals(((Form) Main.display.getCurrent()).getTitle()));
        return (Form) Main.display.getCurrent();
    }

    private static void ok(Form form) throws Exception {
        Phone.answer(form, "OK");
    }

    /** The visible captions of the window's rows. */
    private static List<String> rows(BookmarkScreen screen) {
        // The window's content area holds the list as its first child; only TextItem and TextLabel
        // rows give captions, and any other kind of child is skipped.
        ComponentContainer list = (ComponentContainer) ((ComponentContainer) screen.contentArea).getChild(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Component row = list.getChild(i);
            if (row instanceof TextItem || row instanceof TextLabel) {
                rows.add(((TextElement) row).getText2());
            }
        }
        return rows;
    }

    /** Moves the focus (with the key, down or up) to the row with the caption. */
    private static void focus(Frame frame, String caption, int key) {
        // The caption is checked before each press, so no key is sent when the row already has
        // focus; after 30 presses without a match the test fails.
        for (int i = 0; i < 30; i++) {
            Component focused = frame.getFocusedComponent();
            if (focused instanceof TextElement && caption.equals(((TextElement) focused).getText2())) {
                return;
            }
            Phone.press(key);
        }
        throw new AssertionError("no row " + caption);
    }

    /** A row with an icon and no name is as wide as the icon and its one-pixel gap. */
    @Test
    public void aRowWithOnlyAnIconIsMeasuredOnce() throws Exception {
        // A 16 by 16 image with a null name measures 16 plus the one-pixel gap, 17 columns, so the
        // icon is counted once and the empty name adds nothing.
        assertEquals(17, new TextItem(javax.microedition.lcdui.Image.createImage(16, 16), null).computeSize().column);
    }
}
