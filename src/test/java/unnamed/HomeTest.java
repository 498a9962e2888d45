/*
 * Tests the home page's channel tabs, the bookmark collection section, channel updates from a stub
 * server and the night theme. Most of it drives the emulated phone by key presses, with pick and
 * goHome as the shared navigation steps. tab, texts and nonBlank read the UI tree, and
 * storedChannels decodes what AppState keeps for the next start. The smaller tests call
 * ChannelCache, HomePage, CachedResource and PageView directly. channel builds channel records
 * from bundled resource files, and post and delete change the stub server's channels through its
 * admin paths. The long test alters the collection and the server's channels, and restores both in
 * its finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class HomeTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void homeTabsCollectionAndChannelUpdate() throws Exception {
        BrowserController browser = BrowserController.getInstance();
        HomePage tabBar = browser.getBookmarks();
        WebPage pane = browser.getCurrentTab();
        goHome(browser);

        // Six bookmarks of a local site in the collection, one of them first.
        Site site = new Site();
        // Folder "0" is the collection that channel 1 lists on the home page.
        Category collection = BookmarkManager.getInstance().getFolder("0");
        List<Bookmark> added = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            site.page("/b" + i, "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card title=\"Site " + i
                    + "\"><p>Site page " + i + "</p></card></wml>");
            Bookmark mark = new Bookmark();
            mark.setTitle(site.url("/b" + i));
            mark.setName("Site " + i);
            collection.addItem(mark);
            added.add(mark);
        }
        // Moving the first added bookmark to index 0 makes "Site 1" the collection's first entry,
        // which Quick 1 opens later.
        collection.moveTo(added.get(0), 0);
        // The finally block removes the added bookmarks, stops the site and returns home even when
        // a wait fails.
        try {
            // From the page, Switch puts the focus on the tab bar; there Right, Left and Switch
            // move between the channel tabs.
            Phone.press(Phone.DOWN);
            // DOWN moves the focus off the tab images and into the page body.
            Phone.waitFor("the focus in the page", () -> !(browser.getFocusedComponent() instanceof ImageItem));
            Phone.press(Phone.RIGHT_SOFT);
            // Position 1 is the Home tab, whose pane title reads "#apps:1".
            Phone.waitFor("the tab bar focused", () -> browser.getFocusedComponent() == tab(tabBar, 1));
            Phone.press(Phone.RIGHT);
            Phone.waitFor("My Gorilla", () -> "#apps:2".equals(pane.getTitle()) && pane.getDisplayMode() == 0
                    && texts(pane).contains("Your own start page."));
            assertEquals("My Gorilla", pane.getDisplayTitle());
            Phone.press(Phone.LEFT);
            Phone.waitFor("Home", () -> "#apps:1".equals(pane.getTitle()) && pane.getDisplayMode() == 0
                    && pane.getChild(pane.getChildCount() - 1) instanceof PageView);
            // While the tab bar has the focus, Switch (RIGHT_SOFT) also advances to the next tab,
            // as RIGHT does.
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("My Gorilla", () -> "#apps:2".equals(pane.getTitle()) && pane.getDisplayMode() == 0);
            Phone.press(Phone.LEFT);
            Phone.waitFor("Home", () -> "#apps:1".equals(pane.getTitle()) && pane.getDisplayMode() == 0
                    && pane.getChild(pane.getChildCount() - 1) instanceof PageView);

            // Channel 1: Search, www. and the first five bookmarks of the collection.
            assertEquals("Search", ((TextElement) pane.getChild(0)).getText2());
            assertEquals("www.", ((TextElement) pane.getChild(2)).getText2());
            Bookmark[] marks = collection.getItems();
            List<String> expected = new ArrayList<>();
            expected.add("My collection");
            // Channel 1 shows the first five bookmarks, each followed by its quick number row,
            // from "     (*1)" up to "     (*5)".
            for (int i = 0; i < 5; i++) {
                expected.add(marks[i].getName());
                expected.add("     (*" + (i + 1) + ")");
            }
            expected.add("More collections");
            // The last child of the pane is the PageView section; blank texts are dropped before
            // comparing.
            assertEquals(expected, nonBlank(texts(pane.getChild(pane.getChildCount() - 1))));

            // A new channel on the server reaches the phone with the first page load, that of
            // menu Bookmarks > Quick 1.
            post("/admin/channel", channel(3, "1.0", "News", "homepage.dat"));
            // Resetting the load count makes the next page load count as the first one since the
            // start, which is when the new channel is fetched.
            setPageLoads(0);
            // Menu 2, entry 4 is Bookmarks > Quick 1, which opens the first bookmark, /b1.
            pick('2', '4');
            Phone.waitFor("the bookmarked page", () -> site.url("/b1").equals(pane.getTitle()) && pane.getDisplayMode() == 0
                    && "Site 1".equals(pane.getDisplayTitle()));
            Phone.waitFor("the News tab", () -> tab(tabBar, 3) != null);
            assertEquals("News", tab(tabBar, 3).label);
            // Channel 3 is stored at version 1.0, the version the server was given.
            assertEquals("1.0", storedChannels().get("3"));

            // Menu Navigate > Home page: back home the tab bar keeps the focus; Right goes on to
            // the new tab.
            pick('1', '8');
            Phone.waitFor("Home", () -> "#apps:1".equals(pane.getTitle()) && pane.getDisplayMode() == 0
                    && browser.getFocusedComponent() == tab(tabBar, 1));
            Phone.press(Phone.RIGHT);
            Phone.waitFor("My Gorilla", () -> "#apps:2".equals(pane.getTitle()) && pane.getDisplayMode() == 0);
            Phone.press(Phone.RIGHT);
            Phone.waitFor("the News channel", () -> "#apps:3".equals(pane.getTitle()) && pane.getDisplayMode() == 0
                    && texts(pane).contains("Welcome to the browser."));

            // Menu Tools > Update home page: a newer version replaces the open channel, and the
            // history goes along.
            post("/admin/channel", channel(3, "1.1", "Sports", "mygorilla.dat"));
            // Menu 4, entry 5 is Tools > Update home page.
            pick('4', '5');
            Phone.waitFor("the Sports tab", () -> "Sports".equals(tab(tabBar, 3).label));
            Phone.waitFor("the new page", () -> "Sports".equals(pane.getDisplayTitle()) && pane.getDisplayMode() == 0
                    && texts(pane).contains("Your own start page."));
            assertEquals("1.1", storedChannels().get("3"));
            // The stub's state shows the earlier visit to /b1 as "url@title".
            assertTrue(Phone.stub("/admin/state").contains(site.url("/b1") + "@Site 1"));

            // With the proxy setting the update asks first; OK removes the channel the server
            // deleted, and the pane goes to the channel before it.
            assertEquals(200, delete("/admin/channel?id=3"));
            // Resetting useProxy in finally keeps the setting from leaking into other tests if the
            // confirm never appears.
            AppState.useProxy = true;
            try {
                pick('4', '5');
                Phone.waitFor("the confirm", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
                Phone.press(Phone.LEFT_SOFT);
            } finally {
                AppState.useProxy = false;
            }
            Phone.waitFor("the tab removed", () -> tab(tabBar, 3) == null);
            Phone.waitFor("the previous channel", () -> "My Gorilla".equals(pane.getDisplayTitle()) && pane.getDisplayMode() == 0);
            assertFalse(storedChannels().containsKey("3"));
            // Only the Home and My Gorilla tabs remain after channel 3 is removed.
            assertEquals(2, tabBar.getChildCount());

            // The night theme takes the night tab images.
            int day = AppState.getMode();
            int night = themeIndex("Night mode ");
            pickTheme(night);
            // The selected-tab image's top-left pixel changes with the theme, and going back to
            // the starting theme brings back its own colour.
            assertEquals(0x40586E, pixel(HomePage.selectImage));
            pickTheme(day);
            assertEquals(0xFFD080, pixel(HomePage.selectImage));
        } finally {
            for (Bookmark mark : added) {
                collection.removeItem(mark);
            }
            site.stop();
            goHome(browser);
        }
    }

    /** An update replaces a channel only with a newer version, and one of a channel not held is passed over. */
    @Test
    public void channelUpdateKeepsTheNewerPage() throws Exception {
        ByteArrayOutputStream update = new ByteArrayOutputStream();
        // The stream starts with the byte 2, and each channel record is preceded by a 0 byte, as
        // readPages reads them.
        update.write(2);
        update.write(0);
        update.write(channel(9, "1.0", "Unknown", "homepage.dat"));
        update.write(0);
        update.write(channel(2, "0.9", "Older", "homepage.dat"));
        assertEquals(1, ChannelCache.getInstance().readPages(new DataInputStream(new ByteArrayInputStream(update.toByteArray()))));
        // Channel 9 is not held, and 0.9 is older than the stored 1.0 of channel 2, so the label
        // and the stored version stay unchanged.
        assertEquals("My Gorilla", tab(BrowserController.getInstance().getBookmarks(), 2).label);
        assertEquals("1.0", storedChannels().get("2"));
    }

    /** A window switched to a position no tab has, then to a tab again, takes that tab. */
    @Test
    public void switchingToAMissingTabThenToATab() {
        HomePage tabBar = BrowserController.getInstance().getBookmarks();
        WebPage pane = BrowserController.getInstance().getCurrentTab();
        // Position 99 has no tab; the next switch to 2 must still show My Gorilla.
        tabBar.switchTab(pane, 99);
        tabBar.switchTab(pane, 2);
        assertEquals("My Gorilla", pane.getDisplayTitle());
        // Switching back to 1 leaves the pane on Home for the other tests.
        tabBar.switchTab(pane, 1);
    }

    /** LEFT on the collection's header moves the focus to the item just before the section. */
    @Test
    public void leftFromTheCollectionFocusesTheItemBeforeIt() throws Exception {
        BrowserController browser = BrowserController.getInstance();
        goHome(browser);
        // DOWN is pressed at most 20 times, until the focus lands inside the PageView section.
        for (int i = 0; i < 20 && !(browser.getFocusedComponent().getParentContainer() instanceof PageView); i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT);
        assertEquals("Help", ((TextElement) browser.getFocusedComponent()).getText2());
    }

    /**
     * A channel that took a newer one's bytes passes them all on, and a section's row emptied with
     * initContent takes items again.
     */
    @Test
    public void copiedChannelBytesAndRefilledSectionRow() throws Exception {
        CachedResource older = resource("1.0", 2);
        CachedResource newer = resource("1.1", 5);
        CachedResource oldest = resource("0.9", 1);
        // older (1.0, 2 bytes) takes newer's 5 bytes; oldest (0.9) then copies from older and gets
        // those same 5 bytes, which the length checks confirm.
        assertTrue(older.copyFrom(newer));
        assertTrue(oldest.copyFrom(older));
        assertEquals(5, oldest.getImageData().length);
        assertEquals(5, oldest.getData().length);

        PageView section = new PageView();
        for (int i = 0; i < 20; i++) {
            section.addItem(new TextLabel("Bookmark " + i));
        }
        // initContent empties the section of its 20 labels; the row must still accept new items
        // afterwards.
        section.initContent();
        section.addItem(new TextLabel("Again"));
        assertEquals(java.util.Arrays.asList("Again"), nonBlank(texts(section)));
    }

    /** A channel record of id 7 and that version, with image and data of that many bytes. */
    static CachedResource resource(String version, int size) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(7);
        out.writeUTF(version);
        out.writeInt(1);
        out.writeInt(size);
        out.write(new byte[size]);
        out.writeUTF("Seven");
        out.writeBoolean(true);
        out.writeInt(size);
        out.write(new byte[size]);
        CachedResource page = new CachedResource();
        page.fromBytes(bytes.toByteArray());
        return page;
    }

    /** Menu, then the number keys of the sub-menu and of its entry (menu.txt). */
    static void pick(char menu, char entry) throws Exception {
        // The wait for the popup makes sure the number keys reach the menu rather than the page.
        BrowserController browser = BrowserController.getInstance();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the menu", () -> browser.menuDialog.isPopupShowing());
        Phone.press(menu);
        Phone.press(entry);
        Phone.waitFor("the menu closed", () -> !browser.menuDialog.isPopupShowing());
    }

    /** The home page shown afresh, with its soft keys. */
    static void goHome(BrowserController browser) throws Exception {
        // refresh reloads Home. The wait also requires "Switch" on the right soft key, which the
        // tests press to move the focus to the tab bar.
        Phone.command("homepage");
        Phone.command("refresh");
        WebPage pane = browser.getCurrentTab();
        Phone.waitFor("the home page", () -> "#apps:1".equals(pane.getTitle()) && pane.getDisplayMode() == 0
                && pane.getChild(pane.getChildCount() - 1) instanceof PageView
                && "Switch".equals(browser.getCommandBar().getRightCommand().getText2()));
    }

    /**
     * Every child is cast to ImageItem. The last child with that position wins, and null means no
     * tab holds it.
     */
    static ImageItem tab(HomePage tabBar, int position) {
        ImageItem found = null;
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            ImageItem item = (ImageItem) tabBar.getChild(i);
            if (item.position == position) {
                found = item;
            }
        }
        return found;
    }

    /**
     * Walks the tree depth-first. A component that is both a TextElement and a container gives its
     * own text before its children's texts.
     */
    static List<String> texts(Component component) {
        List<String> texts = new ArrayList<>();
        if (component instanceof TextElement) {
            texts.add(((TextElement) component).getText2());
        }
        if (component instanceof ComponentContainer) {
            ComponentContainer container = (ComponentContainer) component;
            for (int i = 0; i < container.getChildCount(); i++) {
                texts.addAll(texts(container.getChild(i)));
            }
        }
        return texts;
    }

    static List<String> nonBlank(List<String> texts) {
        List<String> kept = new ArrayList<>();
        for (String text : texts) {
            if (text != null && text.trim().length() > 0) {
                kept.add(text);
            }
        }
        return kept;
    }

    /** Channel id -> version, as the "Channels" store holds them for the next start. */
    static java.util.Map<String, String> storedChannels() {
        // A TreeMap keeps the channel ids sorted, so comparisons do not depend on the order of the
        // records.
        java.util.Map<String, String> held = new java.util.TreeMap<>();
        Vector records = AppState.readChannels();
        // The records alternate, and only the odd indexes hold channel record bytes; getUrl gives
        // the version string written after the id.
        for (int i = 1; i < records.size(); i += 2) {
            CachedResource page = new CachedResource();
            page.fromBytes((byte[]) records.elementAt(i));
            held.put(String.valueOf(page.getId()), page.getUrl());
        }
        return held;
    }

    /** A channel record with a bundled page's icon and content under a new id, version and label. */
    static byte[] channel(int id, String version, String label, String bundled) throws Exception {
        // Only the bundled file's icon width, image, cacheable flag and data are kept; its id,
        // version and label are read and dropped.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                Files.readAllBytes(Paths.get("src/main/resources/config/" + bundled))));
        in.readInt();
        in.readUTF();
        int width = in.readInt();
        byte[] image = new byte[in.readInt()];
        in.readFully(image);
        in.readUTF();
        boolean cacheable = in.readBoolean();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        out.writeUTF(version);
        // The width is offset by the id; for example, id 3 turns a bundled width w into w + 3.
        out.writeInt(width + id);
        out.writeInt(image.length);
        out.write(image);
        out.writeUTF(label);
        out.writeBoolean(cacheable);
        out.writeInt(data.length);
        out.write(data);
        return bytes.toByteArray();
    }

    static void setPageLoads(int count) throws Exception {
        // The one-time tasks count page loads since the start, and the phone has been running.
        Field loads = PageLoader.class.getDeclaredField("loadCount");
        loads.setAccessible(true);
        loads.setInt(null, count);
    }

    static int themeIndex(String name) {
        for (int i = 0; i < ColorTable.colorNames.length; i++) {
            if (name.equals(ColorTable.colorNames[i])) {
                return i;
            }
        }
        // A missing theme name fails the test with the name in the message.
        throw new AssertionError("no theme " + name);
    }

    static void pickTheme(int index) throws Exception {
        // Menu 5, entry 2 opens the ThemeMenu.
        pick('5', '2');
        ThemeMenu menu = ThemeMenu.getInstance();
        Phone.waitFor("the theme menu", () -> AppState.getCanvasHolder().getTopScreen() == menu);
        String focused = ((TextElement) menu.getFocusedComponent()).getText2();
        // One key press moves one step from the focused theme's index toward the target; for
        // example, from 1 to 3 takes two DOWN presses.
        for (int i = themeIndex(focused); i != index; i += i < index ? 1 : -1) {
            Phone.press(i < index ? Phone.DOWN : Phone.UP);
        }
        Phone.waitFor("the theme chosen", () -> ColorTable.colorNames[index]
                .equals(((TextElement) menu.getFocusedComponent()).getText2()));
        // LEFT_SOFT applies the focused theme; the wait checks the new mode and the browser back
        // on top.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the theme applied", () -> AppState.getMode() == index
                && AppState.getCanvasHolder().getTopScreen() == BrowserController.getInstance());
    }

    static int pixel(javax.microedition.lcdui.Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Reads the pixel at (0, 0) and masks off the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static int post(String path, byte[] body) throws Exception {
        // The admin paths are served by the phone's stub on localhost at Phone.stubPort.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.stubPort + path)
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body stream is closed before the response code is read, which completes the request.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection.getResponseCode();
    }

    static int delete(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.stubPort + path)
                .openConnection();
        connection.setRequestMethod("DELETE");
        return connection.getResponseCode();
    }
}
