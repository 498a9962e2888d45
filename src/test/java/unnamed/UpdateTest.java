package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class UpdateTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void updateCheckAndBackgroundCalls() throws Exception {
        BrowserController browser = BrowserController.getInstance();
        WebPage pane = browser.getCurrentTab();
        String jad = "http://127.0.0.1:" + Phone.stubPort + "/gorilla.jad";

        // The first start probes through the gateway setting; it answers, so gateway mode stays
        // (the probe sets direct mode, 0, until the answer comes).
        Phone.waitFor("the gateway probe answered", () -> Phone.stub("/admin/state")
                .contains("forward wap-gateway http://server.example/") && AppState.networkMode == 1);

        // From here on as on a phone fresh from its first start (a record of one byte holds no id
        // and no check time), with a newer version on the server.
        HomeTest.setPageLoads(0);
        RecordManager.getInstance().getEntry("Gorilla.Update").setData(new byte[1]);
        RecordManager.getInstance().getEntry("Gorilla.UpdateCheck").setData(new byte[1]);
        AppState.storedClientId = null;
        AppState.upToDate = false;
        Phone.stub("/admin/update?version=9.9.9&jad=" + jad);
        Site site = new Site();
        try {
            for (int i = 1; i <= 6; i++) {
                if (i == 5) {
                    // An update build: its descriptor's Client_ID ends in "update".
                    setDescriptorProperty("Client_ID", "77update");
                }
                String url = site.url("/p" + i);
                site.page("/p" + i, "text/vnd.wap.wml", page(i));
                Phone.open(pane, url, "P" + i);
                if (i == 4) {
                    // The fourth load asks REG for a client id and keeps it.
                    Phone.waitFor("a client id", () -> AppState.storedClientId != null);
                }
            }

            // The sixth load checks for a newer version by itself and offers its install.
            InstallPrompt prompt = InstallPrompt.getInstance();
            Phone.waitFor("the install prompt", () -> AppState.getCanvasHolder().getTopScreen() == prompt.dialog);
            assertTrue(HomeTest.texts(prompt.dialog).contains("Are you sure you want to install this file?"));
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the prompt closed", () -> AppState.getCanvasHolder().getTopScreen() == browser);

            String id = AppState.storedClientId;
            DataInputStream stored = new DataInputStream(new ByteArrayInputStream(
                    RecordManager.getInstance().readEntry("Gorilla.Update")));
            assertEquals(id, stored.readUTF());
            Phone.waitFor("the version report", () -> Phone.stub("/admin/state")
                    .contains("version report 77update = 1"));
            String state = Phone.stub("/admin/state");
            assertTrue(state.contains("client id " + id + " (asked with " + AppState.configCode + ")"));
            for (int i = 1; i <= 6; i++) {
                Matcher view = Pattern.compile("page view " + Pattern.quote(site.url("/p" + i))
                        + " = 1 \\(last size (\\d+), T " + (i - 1) + "\\)").matcher(state);
                assertTrue(state, view.find());
                assertEquals(page(i).length(), Integer.parseInt(view.group(1)));
            }
            assertEquals("Unknown_ID", site.last("/p1").headers.getFirst("Client_ID"));
            assertEquals(id, site.last("/p5").headers.getFirst("Client_ID"));
            assertTrue(AppState.upToDate);
            DataInputStream version = new DataInputStream(new ByteArrayInputStream(
                    RecordManager.getInstance().readEntry("Gorilla.CurrentVersion")));
            assertEquals(AppState.getMidletVersion(), version.readUTF());
            assertTrue(version.readBoolean());

            // Menu "update": the newer version is offered; once there is none, it is up to date.
            HomeTest.pick('4', '6');
            Phone.waitFor("the install prompt", () -> AppState.getCanvasHolder().getTopScreen() == prompt.dialog);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the prompt closed", () -> AppState.getCanvasHolder().getTopScreen() == browser);
            Phone.stub("/admin/update");
            HomeTest.pick('4', '6');
            Phone.waitFor("the up-to-date notice", () -> HomeTest.texts(AppState.getCanvasHolder().getTopScreen())
                    .contains("It is already the latest version"));
            Phone.waitFor("the notice closed", () -> AppState.getCanvasHolder().getTopScreen() == browser);
        } finally {
            setDescriptorProperty("Client_ID", null);
            Phone.stub("/admin/update");
            site.stop();
            HomeTest.goHome(browser);
        }
    }

    static String page(int i) {
        return "<?xml version=\"1.0\"?><wml><card title=\"P" + i + "\"><p>Page " + i + "</p></card></wml>";
    }

    /** The rule every update decision rests on: dotted numbers, missing parts count as zero. */
    @Test
    public void comparesVersionsPartByPart() {
        assertEquals(1, AppState.compareVersions("3.10", "3.9"));
        assertEquals(-1, AppState.compareVersions("3.4", "3.4.1"));
        assertEquals(0, AppState.compareVersions("3.4", "3.4.0"));
    }

    /** The phone's descriptor as another build would have it (null removes the property). */
    static void setDescriptorProperty(String name, String value) throws Exception {
        Field emulator = MIDletBridge.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Field descriptor = Common.class.getDeclaredField("jad");
        descriptor.setAccessible(true);
        Attributes attributes = ((Manifest) descriptor.get(emulator.get(null))).getMainAttributes();
        if (value == null) {
            attributes.remove(new Attributes.Name(name));
        } else {
            attributes.putValue(name, value);
        }
    }
}
