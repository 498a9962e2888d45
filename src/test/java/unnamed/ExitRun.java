package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;

import net.fensator.gorilla.Main;

/**
 * One start of the browser on MicroEmulator's file record store, for ExitTest (run in its own JVM,
 * user.home pointing at the store). "first" &lt;page url&gt;: adds a bookmark, a search, a visited
 * page, two clipboard entries, a setting and a cookie, then leaves through the menu's exit + Yes.
 * "second" &lt;page url&gt;: starts again, reports what it reads back and opens the page once more.
 * Reports are stdout lines "EXITRUN key=value" (line feeds in the value as \n).
 */
public final class ExitRun {
    public static void main(String[] args) throws Exception {
        Phone.rms = "file";
        Phone.start();
        String url = args[1];
        BrowserController browser = BrowserController.getInstance();
        WebPage page = browser.getCurrentTab();
        if ("first".equals(args[0])) {
            report("fresh", AppState.firstRun);
            report("bookmarks", names(BookmarkManager.getInstance().getFolder("0").getItems()));
            first(browser, page, url);
            // The emulator goes back to its launcher when the MIDlet has ended; the JVM stays.
            Phone.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
            report("ended", true);
            System.exit(0);
        } else {
            report("fresh", AppState.firstRun);
            report("bookmarks", names(BookmarkManager.getInstance().getFolder("0").getItems()));
            Phone.command("search");
            Phone.waitFor("the search form", () -> Main.display.getCurrent() instanceof Form);
            Form search = (Form) Main.display.getCurrent();
            ChoiceGroup searches = (ChoiceGroup) search.get(2);
            List<String> strings = new ArrayList<>();
            for (int i = 0; i < searches.size(); i++) {
                strings.add(searches.getString(i));
            }
            report("searches", strings);
            report("history", Arrays.asList(page.getHistory()));
            report("clipboard", Arrays.asList(Clipboard.getInstance().getItems()));
            report("lineSpacing", PaintStyle.cellGapX);
            open(page, url);
            System.exit(0);
        }
    }

    private static void first(BrowserController browser, WebPage page, String url) throws Exception {
        // A visited page, which sets a cookie.
        open(page, url);

        // A bookmark of it.
        Phone.command("bookMark");
        Phone.waitFor("the bookmark form", () -> Main.display.getCurrent() instanceof Form);
        Phone.answer(Main.display.getCurrent(), "OK");
        Phone.waitFor("the bookmark", () -> BookmarkManager.getInstance().findEntry(url) != null);
        Phone.press(Phone.RIGHT_SOFT);

        // A search: the page's own type field says "none", so no engine is asked.
        SearchScreen type = (SearchScreen) find(page, "stype");
        type.showInputBox();
        TextBox box = (TextBox) current(TextBox.class);
        box.setString("none");
        Phone.answer(box, "OK");
        SearchScreen searchField = (SearchScreen) find(page, "search");
        searchField.showSearchForm();
        Form search = (Form) current(Form.class);
        ((javax.microedition.lcdui.TextField) search.get(0)).setString("gorillas");
        Phone.answer(search, "Search ");

        // The clipboard: the page's text, then a link's text.
        Phone.command("pageText");
        answerCopy();
        find(page, null).requestFocus();
        Phone.command("currentLinkText");
        answerCopy();
        report("clipboard", Arrays.asList(Clipboard.getInstance().getItems()));
        report("history", Arrays.asList(page.getHistory()));

        // A setting: line spacing 1 in the network settings.
        Phone.command("netSetting");
        Phone.waitFor("the settings", () -> AppState.getCanvasHolder().getTopScreen() instanceof NetSettingScreen);
        Frame settings = AppState.getCanvasHolder().getTopScreen();
        for (MenuWidget choice : menus(settings)) {
            if ("1".equals(choice.getOptions()[0].getTitle())) {
                choice.selectIndex(0);
            }
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the page", () -> AppState.getCanvasHolder().getTopScreen() == browser);
        report("lineSpacing", PaintStyle.cellGapX);

        // Exit: No returns to the page, Yes ends the MIDlet.
        Phone.command("exit");
        Phone.waitFor("the exit question", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the page", () -> AppState.getCanvasHolder().getTopScreen() == browser);
        report("no", "page");
        Phone.command("exit");
        Phone.waitFor("the exit question", () -> AppState.getCanvasHolder().getTopScreen() instanceof Dialog);
        Phone.press(Phone.LEFT_SOFT);
    }

    private static void open(WebPage page, String url) throws Exception {
        Phone.open(page, url, "Kept page");
        report("opened", url);
    }

    private static void answerCopy() throws Exception {
        javax.microedition.lcdui.Displayable alert = current(javax.microedition.lcdui.Alert.class);
        Phone.answer(alert, "No ");
        Phone.waitFor("the page", () -> !(Main.display.getCurrent() instanceof javax.microedition.lcdui.Alert));
    }

    private static javax.microedition.lcdui.Displayable current(Class<?> type) throws Exception {
        Phone.waitFor(type.getSimpleName(), () -> type.isInstance(Main.display.getCurrent()));
        return Main.display.getCurrent();
    }

    /** The page's field with the name, or (null) its first link. */
    private static Component find(WebPage page, String name) {
        for (int i = 0; i < page.getChildCount(); i++) {
            Component c = page.getChild(i);
            if (name == null ? c instanceof TextLabel : name.equals(c.getText())) {
                return c;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static List<MenuWidget> menus(Component c) {
        List<MenuWidget> found = new ArrayList<>();
        if (c instanceof MenuWidget) {
            found.add((MenuWidget) c);
        } else if (c instanceof ComponentContainer) {
            ComponentContainer cc = (ComponentContainer) c;
            for (int i = 0; i < cc.getChildCount(); i++) {
                found.addAll(menus(cc.getChild(i)));
            }
        }
        return found;
    }

    private static List<String> names(Bookmark[] bookmarks) {
        List<String> names = new ArrayList<>();
        for (Bookmark b : bookmarks) {
            names.add(b.getName());
        }
        return names;
    }

    private static void report(String key, Object value) {
        System.out.println("EXITRUN " + key + "=" + String.valueOf(value).replace("\n", "\\n"));
    }
}
