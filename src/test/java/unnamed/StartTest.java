package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        Phone.waitFor("the home channel", () -> "#apps:1".equals(home.getTitle()) && home.getDisplayMode() == 0
                && home.getChild(home.getChildCount() - 1) instanceof PageView);
        assertEquals("search", home.getChild(0).getText());
        assertEquals("to_url", home.getChild(2).getText());
        assertEquals(2, browser.getBookmarks().getChildCount());
        assertEquals("Switch", browser.getWorker().getRightCommand().getText2());
        softKeysFit(browser.getWorker());
        assertTrue(AppState.firstRun);
        assertTrue(RecordManager.getInstance().getStore("Gorilla") != null);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the menu", () -> browser.menuDialog.isPopupShowing());
        Frame menu = AppState.getCanvasHolder().getTopScreen();
        assertTrue("the menu has its size", menu.getWidth() > 0 && menu.getHeight2() > 0);
        assertEquals("Choose", browser.getWorker().getMenu().getText2());
        softKeysFit(browser.getWorker());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu to close", () -> !browser.menuDialog.isPopupShowing());
        assertEquals("Menu", browser.getWorker().getMenu().getText2());
        assertEquals("Switch", browser.getWorker().getRightCommand().getText2());
    }

    /** Both soft keys are as wide as their labels and lie inside the bar. */
    static void softKeysFit(MainScreen bar) throws Exception {
        for (Command2 key : new Command2[] {bar.getMenu(), bar.getRightCommand()}) {
            Phone.waitFor(key.getText2() + " laid out", () -> key.getWidth() >= key.getFont().stringWidth(key.getText2())
                    && key.getLeft() >= 0 && key.getLeft() + key.getWidth() <= bar.getWidth());
        }
    }
}
