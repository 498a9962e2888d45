/*
 * Drives the booted browser end to end against a local test site, checking loads made directly,
 * through the page gateway and through the WAP gateway, along with cookies, redirects, gzip,
 * picture placeholders, the page cache and error pages. The long test changes the shared AppState
 * settings step by step and, after each visit, waits on the page's text, title and display mode. A
 * finally block restores the settings and stops the site. A second test checks cookie matching and
 * the address helpers without the network, and the helpers at the end read the page's direct
 * children and the stub's forward log.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fensator.gorilla.Main;

public class LoadingTest {
    /**
     * Bytes served as /pic.gif; the test later expects the decoded picture's width to be 1.
     */
    static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    /**
     * Phone.start returns at once when the stub is already running, so test classes sharing the
     * JVM boot the phone only once.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void loadsPagesDirectAndThroughBothGateways() throws Exception {
        // Holds the /pic.gif answer until counted down (or until 30 seconds pass), so the test can
        // see page A shown while its pictures are still loading.
        CountDownLatch pictureHeld = new CountDownLatch(1);
        // No handler is registered for /bad.gif, and the test expects that picture to fail;
        // /b.html points at a bundled picture rather than at the site.
        Site site = new Site()
                .page("/a.html", "text/html", "<html><body><p>Page A</p><img src=\"/pic.gif\"/><img src=\"/bad.gif\"/></body></html>")
                .page("/b.html", "text/html", "<html><body><p>Page B</p><img src=\"#appicon/face.png\"/></body></html>")
                .page("/r6", "text/html", "<html><body><p>End of the chain</p></body></html>")
                .page("/broken.html", "text/html", "<html><body><p>Broken &#xZZ; page</p></body></html>")
                .handle("/pic.gif", (exchange, request) -> {
                    try {
                        pictureHeld.await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    Site.send(exchange, 200, "image/gif", GIF);
                })
                .handle("/in/set", (exchange, request) -> {
                    // The cookie's path=/ makes it apply to every path of the site, which the
                    // later visits to /b.html and /r1 check.
                    exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Max-Age=600; Secure; path=/");
                    // A protocol-relative Location, so the browser must take the scheme from the
                    // current address to follow it.
                    exchange.getResponseHeaders().add("Location", "//127.0.0.1:" + exchange.getLocalAddress().getPort() + "/a.html");
                    Site.send(exchange, 302, null, new byte[0]);
                })
                .handle("/gz.html", (exchange, request) -> {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    // The try-with-resources closes the gzip stream before the bytes are taken, so
                    // the gzip trailer is written.
                    try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                        out.write("<html><body><p>Zipped page</p></body></html>".getBytes(StandardCharsets.UTF_8));
                    }
                    // set rather than add, so the response carries a single Content-Encoding
                    // header.
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    Site.send(exchange, 200, "text/html", zipped.toByteArray());
                })
                .handle("/missing", (exchange, request) -> Site.send(exchange, 404, "text/html", new byte[0]));
        // Builds /r0 to /r5, each answering 302 to the next number; /r6 is the real page, so a
        // load from /r1 takes five redirects and a load from /r0 takes six.
        for (int i = 0; i < 6; i++) {
            // A fresh variable per pass, because the lambda can't capture the changing loop
            // counter.
            String next = "/r" + (i + 1);
            site.handle("/r" + i, (exchange, request) -> {
                exchange.getResponseHeaders().add("Location", next);
                Site.send(exchange, 302, null, new byte[0]);
            });
        }
        // Cuts the fixed scheme-and-host prefix off the site's base address; what remains is
        // matched against the stub's forward lines.
        String sitePort = site.url("").substring("http://127.0.0.1:".length());
        WebPage page = BrowserController.getInstance().getCurrentTab();
        // The first-run ping settles the gateway choice (through the stub, which the descriptor names as
        // the gateway); wait for its answer before switching the settings.
        Phone.waitFor("the first-run ping", () -> Phone.stub("/admin/state").contains("forward wap-gateway http://server.example/"));
        long pinged = System.currentTimeMillis();
        // The condition also passes two seconds after the ping, so a ping that leaves networkMode
        // alone does not time the test out.
        Phone.waitFor("the ping's answer", () -> AppState.networkMode == 1 || System.currentTimeMillis() > pinged + 2000);
        // Saved here and restored in the finally block, since other tests in the JVM share
        // AppState.
        int noc = AppState.maxConnections;
        int networkMode = AppState.networkMode;
        boolean usedPageGateway = AppState.usePageGateway;
        try {
            // The gateway address is the stub's, because Phone rewrote the descriptor's server
            // address to the stub port.
            assertEquals("127.0.0.1:" + Phone.stubPort, AppState.getWapGateway());
            // Room for both channel pages and two visited pages, as a descriptor NOC of 4 gives.
            AppState.maxConnections = 4;
            PageCache.clearKeepingApps(); // pages other tests left in the cache

            // Page gateway: a gzip body, shown under the page's own address.
            AppState.networkMode = 0;
            AppState.usePageGateway = true;
            visit(site.url("/gz.html"));
            // Display mode 0 is used throughout as the sign that loading has ended; mode 1 appears
            // while pictures are still loading.
            Phone.waitFor("the zipped page", () -> text(page).contains("Zipped page") && page.getDisplayMode() == 0);
            // The title is the site address, not the gateway address the request went through.
            assertEquals(site.url("/gz.html"), page.getTitle());
            // Exactly one forward line for this address, and it was taken by the page gateway.
            assertEquals("[forward page-gateway http://127.0.0.1:" + sitePort + "/gz.html = 1]", forwards(sitePort + "/gz.html"));

            // WAP gateway: a protocol-relative redirect that sets a cookie for the whole site, then a
            // page whose pictures follow it.
            AppState.networkMode = 1;
            AppState.usePageGateway = false;
            visit(site.url("/in/set"));
            // Two image elements together with display mode 1 mean the text is shown while
            // /pic.gif is still held.
            Phone.waitFor("page A with its pictures loading", () -> text(page).contains("Page A")
                    && images(page).size() == 2 && page.getDisplayMode() == 1);
            assertEquals(site.url("/a.html"), page.getTitle());
            for (ImageElement image : images(page)) {
                assertNull("a placeholder while loading", image.getImage());
            }
            // Releasing the latch lets /pic.gif answer; the wait below ends once loading is over
            // and /bad.gif has been asked.
            pictureHeld.countDown();
            Phone.waitFor("the pictures", () -> page.getDisplayMode() == 0 && site.last("/bad.gif") != null);
            // The first image element comes from /pic.gif and the second from /bad.gif, in the
            // page's order.
            assertEquals(1, images(page).get(0).getImage().getWidth());
            assertNull("a failed picture stays a placeholder", images(page).get(1).getImage());
            // The cookie set on the redirect from /in/set reaches the redirect target.
            assertEquals("sid=42", site.last("/a.html").headers.getFirst("Cookie"));
            assertEquals("[forward wap-gateway http://127.0.0.1:" + sitePort + "/in/set = 1]", forwards(sitePort + "/in/set"));

            // Direct, with a bundled picture, then Back serves page A from the page cache; only the
            // failed picture is asked again.
            AppState.networkMode = 0;
            visit(site.url("/b.html"));
            Phone.waitFor("page B", () -> text(page).contains("Page B") && page.getDisplayMode() == 0);
            assertNotNull("the bundled picture", images(page).get(0).getImage());
            // An empty list, because a direct load puts no forward line on the stub.
            assertEquals("[]", forwards(sitePort + "/b.html"));
            assertEquals("sid=42", site.last("/b.html").headers.getFirst("Cookie"));
            // Request count before Back; Back must add exactly one request.
            int requests = site.requests.size();
            Phone.command("back");
            Phone.waitFor("page A again", () -> text(page).contains("Page A") && site.requests.size() == requests + 1
                    && page.getDisplayMode() == 0);
            assertEquals(site.url("/a.html"), page.getTitle());
            // The only new request is for /bad.gif, so page A and /pic.gif came from the cache.
            assertEquals("/bad.gif", site.requests.get(requests).uri);
            assertEquals(1, images(page).get(0).getImage().getWidth());
            assertNull(images(page).get(1).getImage());

            // Five redirects in a row are followed (here through the page gateway, sending the cookie);
            // the sixth stops the load and the page stays.
            AppState.usePageGateway = true;
            visit(site.url("/r1"));
            Phone.waitFor("the end of the chain", () -> text(page).contains("End of the chain") && page.getDisplayMode() == 0);
            assertEquals(site.url("/r6"), page.getTitle());
            assertEquals("sid=42", site.last("/r1").headers.getFirst("Cookie"));
            visit(site.url("/r0"));
            // Traced: Back added 1 request, /r1 to /r6 added 6, and /r0 to /r5 add 6 more, giving
            // 13; /r6 is not asked the second time.
            Phone.waitFor("the sixth redirect", () -> site.requests.size() == requests + 13 && page.getDisplayMode() == 0);
            assertEquals("/r5", site.requests.get(site.requests.size() - 1).uri);
            // The title stays /r6 from the earlier chain, since the sixth redirect ends the load
            // without replacing the page.
            assertEquals(site.url("/r6"), page.getTitle());

            // Errors, direct: an HTTP error, a page that won't parse, a refused connection.
            AppState.usePageGateway = false;
            visit(site.url("/missing"));
            // An HTTP error is shown as a page titled #err: followed by HTTP and the status code.
            Phone.waitFor("the 404 page", () -> "#err:HTTP404".equals(page.getTitle()) && page.getDisplayMode() == 0);
            assertEquals("HTTP 404 Not found.  URL:" + site.url("/missing"), text(page));
            visit(site.url("/broken.html"));
            Phone.waitFor("the format error", () -> text(page).contains("Web content format error") && page.getDisplayMode() == 0);
            // freePort returns a port that was free when probed, so nothing listens there and the
            // connection is refused; the title then carries -1 in place of a status code.
            visit("http://127.0.0.1:" + Phone.freePort() + "/x");
            Phone.waitFor("the client's error", () -> "#err:HTTP-1".equals(page.getTitle()) && page.getDisplayMode() == 0);

            // Counts which of the visited pages are still cached; error pages are keyed by their
            // #err title, the others by their site address.
            int cached = 0;
            for (String path : new String[] {"/a.html", "/gz.html", "/b.html", "/r6", "#err:HTTP404", "/broken.html"}) {
                cached += PageCache.getCachedPage(path.startsWith("#") ? path : site.url(path)) != null ? 1 : 0;
            }
            // maxConnections is 4 here, so at most four of the six pages may remain.
            assertTrue("at most NOC pages cached, " + cached, cached <= AppState.maxConnections);
        } finally {
            // Counting down again frees a /pic.gif handler that is still waiting if a step above
            // failed before the first release.
            pictureHeld.countDown();
            AppState.maxConnections = noc;
            AppState.networkMode = networkMode;
            AppState.usePageGateway = usedPageGateway;
            site.stop();
        }
        // Leaves the browser on its home page for the tests that run next.
        Phone.command("homepage");
        Phone.waitFor("the home page", () -> "#apps:1".equals(page.getTitle()) && page.getDisplayMode() == 0);
    }

    @Test
    public void cookieMatchingAndGatewayAddresses() {
        CookieJar jar = CookieJar.getInstance();
        // With no Path attribute the cookie belongs to /shop/, so it matches /shop/item but, as
        // the next lines show, not /news/today.
        jar.storeCookie("http://rules.test:8/shop/cart", "cart=7");
        jar.storeCookie("http://rules.test:8/account/login", "sid=1; Path=/");
        assertEquals("cart=7", jar.getCookieFor("http://rules.test:8/shop/item?id=3").toHeaderValue());
        // Only sid=1 comes back: its Path=/ covers /news, while cart=7 is kept to /shop.
        assertEquals("sid=1", jar.getCookieFor("http://rules.test:8/news/today").toHeaderValue());
        // A different port on the same host gets no cookie.
        assertNull(jar.getCookieFor("http://rules.test:9/shop/item"));
        assertNull(IoUtil.readResource("/appicon/none.png"));

        // A gateway-style address, whose path holds the target after the marker, is turned back
        // into the target address with its query.
        assertEquals("http://127.0.0.1:8/a/b?c=d",
                UrlUtil.unwrapProxyUrl("http://127.0.0.1:1/httpecd_css127.0.0.1:8/a/b?c=d"));
        // An address without the marker comes back unchanged.
        assertEquals("http://host.test/x", UrlUtil.unwrapProxyUrl("http://host.test/x"));
        // A protocol-relative picture source takes http from the page address.
        assertEquals("http://img.test/p.gif", ImageTagHandler.resolveUrl("http://127.0.0.1:8/a/b", "//img.test/p.gif"));
    }

    /**
     * Types an address into the browser's address box and answers Visit. It returns as soon as the
     * command runs, so callers must wait for the load themselves.
     */
    static void visit(String url) throws Exception {
        Phone.command("pointURL");
        Phone.waitFor("the address box", () -> Main.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Main.display.getCurrent();
        box.setString(url);
        Phone.answer(box, "Visit");
    }

    /**
     * Joins the text of the page's direct TextElement children, one per line; nested elements are
     * not visited.
     */
    static String text(WebPage page) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChild(i) instanceof TextElement) {
                text.append(text.length() == 0 ? "" : "\n").append(((TextElement) page.getChild(i)).getText2());
            }
        }
        return text.toString();
    }

    /**
     * Direct ImageElement children in page order, so index 0 is the first img tag.
     */
    static List<ImageElement> images(WebPage page) {
        List<ImageElement> images = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChild(i) instanceof ImageElement) {
                images.add((ImageElement) page.getChild(i));
            }
        }
        return images;
    }

    /** The stub's forwarded requests for a site address (port and path), whichever gateway took them. */
    static String forwards(String portAndPath) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Phone.stub("/admin/state").split("\n")) {
            // The " =" after the address keeps a path from matching longer paths that start with
            // it; the list's toString gives "[]" when none match.
            if (line.startsWith("forward ") && line.contains("127.0.0.1:" + portAndPath + " =")) {
                lines.add(line);
            }
        }
        return lines.toString();
    }
}
