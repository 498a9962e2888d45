/*
 * Checks the state right after start: the "#apps:1" home channel and its entries, two bookmarks,
 * the soft key labels, the first-run flag and the "Gorilla" record store. It then opens and closes
 * the menu and loads a menu file whose last line has no newline. softKeysFit polls until each soft
 * key is at least as wide as its label and lies inside the bar. The second test paints the menu
 * list with theme colours 18 and 19 set to known values, restored in a finally block, and checks
 * that a row's pixels move steadily toward colour 19.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void opensOnTheHomeChannelWithItsMenu() throws Exception {
        BrowserController browser = BrowserController.getInstance();
        WebPage home = browser.getCurrentTab();
        // Display mode 0 and a PageView as the last child mark the home channel as fully loaded
        // before its children are read.
        Phone.waitFor("the home channel", () -> "#apps:1".equals(home.getTitle()) && home.getDisplayMode() == 0
                && home.getChild(home.getChildCount() - 1) instanceof PageView);
        assertEquals("search", home.getChild(0).getText());
        assertEquals("to_url", home.getChild(2).getText());
        assertEquals(2, browser.getBookmarks().getChildCount());
        assertEquals("Switch", browser.getCommandBar().getRightCommand().getText2());
        softKeysFit(browser.getCommandBar());
        assertTrue(AppState.firstRun);
        assertTrue(RecordManager.getInstance().getStore("Gorilla") != null);

        Phone.press(Phone.LEFT_SOFT);
        // While the menu is open, the left key reads "Choose" instead of "Menu"; the right soft
        // key closes the menu and brings back "Menu" and "Switch".
        Phone.waitFor("the menu", () -> browser.menuDialog.isPopupShowing());
        Frame menu = AppState.getCanvasHolder().getTopScreen();
        assertTrue("the menu has its size", menu.getWidth() > 0 && menu.getHeight() > 0);
        assertEquals("Choose", browser.getCommandBar().getMenu().getText2());
        softKeysFit(browser.getCommandBar());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu to close", () -> !browser.menuDialog.isPopupShowing());
        assertEquals("Menu", browser.getCommandBar().getMenu().getText2());
        assertEquals("Switch", browser.getCommandBar().getRightCommand().getText2());

        // A menu file whose last line has no newline keeps that line.
        Folder read = MenuLoader.load(new ByteArrayInputStream("menuitem text=\"A\" command=\"a\"\nmenuitem text=\"B\" command=\"b\""
                .getBytes("UTF-8")), browser);
        // Two children show that the second line was read even though no newline ends it.
        assertEquals(2, read.getChildren().length);
    }

    /** Both soft keys are as wide as their labels and lie inside the bar. */
    static void softKeysFit(CommandBar bar) throws Exception {
        for (CommandButton key : new CommandButton[] {bar.getMenu(), bar.getRightCommand()}) {
            // The label width comes from the key's own font, and the key must sit between 0 and
            // the bar's width.
            Phone.waitFor(key.getText2() + " laid out", () -> key.getWidth() >= key.getFont().stringWidth(key.getText2())
                    && key.getLeft() >= 0 && key.getLeft() + key.getWidth() <= bar.getWidth());
        }
    }

    /** An unfocused menu row shades from theme colour 18 at its top towards colour 19. */
    @Test
    public void menuRowsShadeFromOneThemeColourToTheOther() throws Exception {
        BrowserController browser = BrowserController.getInstance();
        // Opens and closes the menu first, so the list painted below has been shown once.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the menu", () -> browser.menuDialog.isPopupShowing());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu to close", () -> !browser.menuDialog.isPopupShowing());
        // The colour table is changed in place; the finally block puts both entries back even if
        // an assertion fails.
        int[] theme = ColorTable.defaultColors;
        int top = theme[18];
        int bottom = theme[19];
        theme[18] = 0x2040f0;
        theme[19] = 0xe0c010;
        try {
            ItemList rows = browser.menuDialog.items;
            Image image = Image.createImage(rows.getWidth(), rows.getHeight());
            rows.paintContent(image.getGraphics());
            int h = rows.getItemHeight();
            int[] line = new int[h];
            // Reads a column 12 pixels inside the right edge, h pixels tall, for one unfocused
            // row: row 1, or row 2 when row 1 has focus. For example, with top 5, h 20 and
            // focusIndex 0, it reads from y 25.
            image.getRGB(line, 0, 1, rows.getWidth() - 12, rows.layout.bounds.top + (rows.focusIndex == 1 ? 2 : 1) * h, 1, h);
            // The row's top line must be colour 18 exactly.
            assertEquals(0x2040f0, line[0] & 0xffffff);
            for (int y = 1; y < h; y++) {
                // Shifts 0, 8 and 16 pick the blue, green and red channels; no channel may move
                // further from colour 19 from one line to the next, though it may stay level.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int was = line[y - 1] >> shift & 0xff;
                    int now = line[y] >> shift & 0xff;
                    int end = 0xe0c010 >> shift & 0xff;
                    assertTrue("line " + y, Math.abs(end - now) <= Math.abs(end - was));
                }
            }
        } finally {
            theme[18] = top;
            theme[19] = bottom;
        }
    }
}
