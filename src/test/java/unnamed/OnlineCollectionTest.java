/*
 * Walks the online collection screen through registration, login, bookmark sync, top favorites,
 * user info and write-off against the stub's account and bookmark services. It presses phone keys
 * and types into input boxes as a user would. Each step waits on the screen's captions, the top
 * screen, the browser page's title or the stub's state. A record store entry holds the login: "1"
 * when logged out, otherwise the user name and session cookie, and both tests set it back to "1".
 * The second test swaps the login address for a local site to check a redirect that carries the
 * session id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fensator.gorilla.Main;

/** The online collection (menu "permanentBookmark") against the stub's account and bookmark services. */
public class OnlineCollectionTest {
    /**
     * Uses the phone already booted in this JVM if another test class started it.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void registersLogsInSyncsShowsTopFavoritesAndLogsOut() throws Exception {
        // Logged out, the way "Write-off" leaves the store.
        RecordManager.getInstance().writeEntry("Gorilla.BookmarkCookie", "1".getBytes());
        // A singleton, so the same screen object comes back each time the menu opens it, which
        // lets open() compare by identity.
        NetBookmarkController screen = NetBookmarkController.getInstance();
        WebPage page = BrowserController.getInstance().getCurrentTab();
        // While logged out, the screen shows the login form with its two links.
        open(screen);
        assertTrue(texts(screen).containsAll(Arrays.asList("User Name:", "Password:", "New user registration",
                "Forgot your password?")));
        // The field is found by its name text and focused with the arrow keys before FIRE
        // activates it.
        focus(screen, "lostpass", 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the find-password page", () -> page.getTitle().endsWith("/bm/findpass") && page.getDisplayMode() == 0
                && texts(page).contains("Send"));

        open(screen);
        // The first FIRE on register shows the registration form with two password fields; the
        // second FIRE, at the end, submits it.
        focus(screen, "register", 0);
        Phone.press(Phone.FIRE);
        type(screen, "username", 0, "walker7");
        type(screen, "password", 0, "secret77");
        // A different second password, so the form's mismatch check answers first.
        type(screen, "password", 1, "secret78");
        focus(screen, "register", 0);
        Phone.press(Phone.FIRE);
        assertEquals(Arrays.asList("Tips", "Enter two different passwords", "OK", "Cancel"), texts(top()));
        // The left soft key closes the tip so the second password can be corrected.
        Phone.press(Phone.LEFT_SOFT);
        type(screen, "password", 1, "secret77");
        type(screen, "fullname", 0, "Walker");
        focus(screen, "register", 0);
        Phone.press(Phone.FIRE);
        // Success shows a message and then the login form again; the left soft key below closes
        // the message.
        Phone.waitFor("the registration and the login form", () -> texts(top()).contains("Registration success! !")
                && texts(screen).contains("User Name:"));
        Phone.press(Phone.LEFT_SOFT);
        // The stub records the new account with the full name and with its other fields empty.
        assertTrue(Phone.stub("/admin/state").contains("account walker7 fullName=Walker email= mobile= "));

        type(screen, "username", 0, "walker7");
        type(screen, "password", 0, "wrongpass");
        Phone.press(Phone.LEFT_SOFT);
        // A wrong password shows a failure message that closes by itself, without a key press.
        Phone.waitFor("the login failure", () -> texts(top()).contains("Log in failed! !"));
        Phone.waitFor("the failure to close itself", () -> top() == screen);
        type(screen, "password", 0, "secret77");
        Phone.press(Phone.LEFT_SOFT);
        // After a good login the screen turns into the collection menu.
        Phone.waitFor("the login and the collection menu", () -> texts(top()).contains("Login successful! !")
                && texts(screen).contains("Top Favorites"));
        Phone.press(Phone.LEFT_SOFT);
        // The stored login is the user name, then JSESSIONID and its value from the stub.
        String stored = new String(RecordManager.getInstance().readEntry("Gorilla.BookmarkCookie"), "UTF-8");
        assertTrue(stored, stored.matches("walker7;JSESSIONID=\\w+"));

        // Local set: the default bookmark, one added in a folder of its own, one deleted.
        BookmarkManager manager = BookmarkManager.getInstance();
        // Clears and rebuilds the local bookmarks so the sync sees a known set.
        manager.clear();
        manager.addDefaults();
        Category news = new Category();
        news.setId("1");
        news.setName("News");
        manager.addFolder(news);
        Bookmark daily = new Bookmark();
        daily.setTitle("http://news.example/");
        daily.setName("Daily news");
        daily.setTime(1234567L);
        // The bookmark and the folder are linked both ways, since the folder's items are read back
        // after the sync.
        daily.addItem(news);
        news.addItem(daily);
        manager.addEntry(daily);
        Bookmark gone = new Bookmark();
        gone.setTitle("http://gone.example/");
        gone.setName("Gone");
        // The test expects this mode-2 entry to be gone from both the stub and the local store
        // after the sync.
        gone.setMode(2);
        manager.addEntry(gone);
        focus(screen, "syncCollection", 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sync prompt", () -> texts(top())
                .contains("Synchronize bookmarks have been successful!! Whether or not to enter my collection?"));
        // The prompt is closed with the right soft key; the screen then shows "In sync ... " on
        // the second command bar child.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("In sync ... ", ((IntRangeItem) screen.getCommandBar().getChild(1)).getCaption());
        String state = Phone.stub("/admin/state");
        // The stub got the folder, the added bookmark with its folder id and time, and the default
        // bookmark, but not the mode-2 entry.
        assertTrue(state, state.contains("  category 1 News\n")
                && state.contains("  bookmark http://news.example/ | Daily news | c=1 | t=1234567 | s=0\n")
                && state.contains("  bookmark http://bbs.sample.example/wap/ | Official Star Forum | c=0 |")
                && !state.contains("gone.example"));
        // After the merge the folder holds the one bookmark with mode 0, and the mode-2 entry is
        // gone locally.
        Bookmark[] merged = manager.getFolder("1").getItems();
        assertEquals(1, merged.length);
        assertEquals("Daily news", merged[0].getName());
        assertEquals(0, merged[0].getMode());
        assertNull(manager.findEntry("http://gone.example/"));

        // Top favorites opens in the browser page, which lists the synced bookmark.
        focus(screen, "hotCollection", 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the top favorites", () -> page.getTitle().endsWith("/bm/hot") && page.getDisplayMode() == 0
                && texts(page).contains("Daily news"));

        open(screen);
        // The left soft key opens the menu, and one step down selects the entry named in the
        // comment below.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // "Modify data"
        Phone.waitFor("the user info page", () -> page.getTitle().endsWith("/bm/userinfo") && page.getDisplayMode() == 0
                && texts(page).containsAll(Arrays.asList("User name: walker7", "Walker")));

        open(screen);
        Phone.press(Phone.LEFT_SOFT);
        // Here the menu's first entry is taken; it sets the login record back to "1" and brings
        // back the login form.
        Phone.press(Phone.FIRE); // "Write-off"
        assertEquals("1", new String(RecordManager.getInstance().readEntry("Gorilla.BookmarkCookie"), "UTF-8"));
        open(screen);
        assertTrue(texts(screen).contains("New user registration"));
        // Leaves the collection screen for the browser.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the browser", () -> top() instanceof BrowserController);
    }

    @Test
    public void logsInThroughARedirectCarryingTheSessionIdAndACookieWithoutAttributes() throws Exception {
        // /login redirects with the session id in the path, and the target answers with a
        // ClientStatus of 1 and a cookie without attributes.
        Site site = new Site().handle("/login", (exchange, request) -> {
            exchange.getResponseHeaders().add("Location", "/in;jsessionid=s1");
            Site.send(exchange, 302, null, new byte[0]);
        }).handle("/in;jsessionid=s1", (exchange, request) -> {
            exchange.getResponseHeaders().add("ClientStatus", "1");
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s2");
            Site.send(exchange, 200, "text/plain", new byte[0]);
        });
        // loginBookmarkUrl is a private static field, set by reflection to the site and restored
        // in the finally block.
        Field login = AppState.class.getDeclaredField("loginBookmarkUrl");
        login.setAccessible(true);
        Object stubLogin = login.get(null);
        // Starts logged out so the login form shows.
        RecordManager.getInstance().writeEntry("Gorilla.BookmarkCookie", "1".getBytes());
        NetBookmarkController screen = NetBookmarkController.getInstance();
        try {
            login.set(null, site.url("/login"));
            open(screen);
            type(screen, "username", 0, "walker8");
            type(screen, "password", 0, "secret88");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitFor("the login", () -> texts(top()).contains("Login successful! !"));
            Phone.press(Phone.LEFT_SOFT);
            // The follow-up request carries the path's session id as a cookie, and the stored
            // login takes the user name and the attribute-less cookie.
            assertEquals("jsessionid=s1", site.last("/in").headers.getFirst("Cookie"));
            assertEquals("walker8;JSESSIONID=s2", new String(RecordManager.getInstance().readEntry("Gorilla.BookmarkCookie"), "UTF-8"));
        } finally {
            login.set(null, stubLogin);
            // Leaves the record logged out for later tests, even when an assertion failed.
            RecordManager.getInstance().writeEntry("Gorilla.BookmarkCookie", "1".getBytes());
            site.stop();
        }
        // Runs after the finally block; the collection screen is still on top and is closed here.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the browser", () -> top() instanceof BrowserController);
    }

    private static void open(NetBookmarkController screen) throws Exception {
        Phone.command("permanentBookmark");
        // Ends when the singleton screen is on top, compared by identity.
        Phone.waitFor("the collection screen", () -> top() == screen);
    }

    /**
     * The top frame of the browser's canvas holder, which may be the collection screen or an alert
     * over it.
     */
    private static Frame top() {
        return AppState.getCanvasHolder().getTopScreen();
    }

    /** Moves the focus with the arrow keys to the n-th field of that name on the screen. */
    private static void focus(Frame screen, String name, int nth) {
        List<Component> fields = new ArrayList<>();
        // The depth-first order of the matching fields decides which one nth picks.
        named(screen, name, fields);
        Component target = fields.get(nth);
        // Up to 20 DOWN presses, then up to 40 UP, stopping as soon as the target has focus, so
        // fields above the starting point are reached on the way back.
        for (int i = 0; i < 60 && screen.getFocusedComponent() != target; i++) {
            Phone.press(i < 20 ? Phone.DOWN : Phone.UP);
        }
        assertTrue("focus on " + name, screen.getFocusedComponent() == target);
    }

    /** Opens the field's input box with FIRE, types the value and answers OK. */
    private static void type(Frame screen, String name, int nth, String value) throws Exception {
        focus(screen, name, nth);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the input box", () -> Main.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Main.display.getCurrent();
        box.setString(value);
        Phone.answer(box, "OK");
        // Waiting until the box is gone keeps the next key or input from reaching the old box.
        Phone.waitFor("the input box to close", () -> Main.display.getCurrent() != box);
    }

    private static void named(Component component, String name, List<Component> found) {
        // Fields are found by their getText value, such as "username", not by a visible caption.
        if (name.equals(component.getText())) {
            found.add(component);
        }
        if (component instanceof ComponentContainer) {
            ComponentContainer container = (ComponentContainer) component;
            for (int i = 0; i < container.getChildCount(); i++) {
                named(container.getChild(i), name, found);
            }
        }
    }

    /** The visible captions on a component and its children, trimmed, in order. */
    private static List<String> texts(Component component) {
        List<String> found = new ArrayList<>();
        // Null and blank captions are skipped.
        if (component instanceof TextElement && ((TextElement) component).getText2() != null
                && ((TextElement) component).getText2().trim().length() > 0) {
            found.add(((TextElement) component).getText2().trim());
        }
        if (component instanceof ComponentContainer) {
            ComponentContainer container = (ComponentContainer) component;
            for (int i = 0; i < container.getChildCount(); i++) {
                found.addAll(texts(container.getChild(i)));
            }
        }
        return found;
    }
}
