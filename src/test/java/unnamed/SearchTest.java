/*
 * Checks the search form opened from the home page. An empty query raises an alert, and a
 * non-ASCII query with the third engine selected is sent as a percent-encoded UTF-8 address, which
 * the local stub records as refused. Opening the form again with the search command restores the
 * query, the engine and a list of earlier queries. Gateway mode and the page gateway are switched
 * on first, so the load reaches the stub, whose /admin/state report the test reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fensator.gorilla.Main;

public class SearchTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    /**
     * Always returns false, so it can sit inside a waitFor condition and press UP on each poll
     * until the condition holds.
     */
    private static boolean pressUp() {
        Phone.press(Phone.UP);
        return false;
    }

    @Test
    public void searchFormOpensTheEngineAddressThroughTheStubAndKeepsTheQuery() throws Exception {
        // Gateway connection with the page gateway: every load goes to the stub, which refuses
        // (without contacting) any host but 127.0.0.1.
        AppState.networkMode = 1;
        AppState.usePageGateway = true;
        BrowserController browser = BrowserController.getInstance();
        Phone.command("homepage");
        WebPage home = browser.getCurrentTab();
        Phone.waitFor("the home channel", () -> "#apps:1".equals(home.getTitle()) && home.getDisplayMode() == 0
                && home.getChild(home.getChildCount() - 1) instanceof PageView);
        // Presses UP once per poll until the first child of the home page, the Search button, has
        // focus.
        Phone.waitFor("the Search button focused", () -> browser.getFocusedComponent() == home.getChild(0)
                || pressUp());

        Phone.press(Phone.FIRE); // the home page's Search button
        Phone.waitFor("the search form", () -> Main.display.getCurrent() instanceof Form);
        Form form = (Form) Main.display.getCurrent();
        TextField query = (TextField) form.get(0);
        ChoiceGroup engines = (ChoiceGroup) form.get(1);
        query.setString("");
        Phone.answer(form, "Search ");
        Phone.waitFor("the empty-query alert", () -> Main.display.getCurrent() instanceof Alert);

        // The space is encoded as %20 and "é" as its two UTF-8 bytes %C3%A9, giving the
        // q=a%20b%C3%A9 that is awaited below.
        query.setString("a b\u00e9");
        // Index 2 picks the third engine; the test then expects zoom 2 and the same index when the
        // form is opened again.
        engines.setSelectedIndex(2, true);
        Phone.answer(form, "Search ");
        Phone.waitFor("the engine's address at the stub", () -> Phone.stub("/admin/state").contains("/Search.wml?q=a%20b%C3%A9\n"));
        assertTrue(Phone.stub("/admin/state").matches("(?s).*\nrefused http://[a-z.]+/Search.wml\\?q=a%20b%C3%A9\n.*"));
        assertEquals(2, AppState.zoom);

        Phone.command("search");
        Phone.waitFor("the search form again", () -> Main.display.getCurrent() instanceof Form);
        Form again = (Form) Main.display.getCurrent();
        assertEquals("a b\u00e9", ((TextField) again.get(0)).getString());
        assertEquals(2, ((ChoiceGroup) again.get(1)).getSelectedIndex());
        // The third form item lists earlier queries, with the last one first.
        assertEquals("a b\u00e9", ((ChoiceGroup) again.get(2)).getString(0));
        Phone.answer(again, "Back");
        // The Back command returns to the browser screen, leaving the display as the next test
        // expects.
        Phone.waitForBrowserScreen();
    }
}
