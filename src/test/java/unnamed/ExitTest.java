/*
 * Runs ExitRun twice, each time in a fresh JVM, against one temporary user.home, so both runs
 * share MicroEmulator's file record store. The first run fills the browser's state and exits
 * through the menu; the second must read every item back. Each run's EXITRUN lines are parsed into
 * a map, and the two maps are compared. The local Site sets a cookie on every answer, so the
 * second run's request shows whether cookies survived the exit. The runs must happen in this order
 * on the same directory, which is deleted afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitWritesEverythingAndTheNextStartReadsItBack() throws Exception {
        // Every answer sets the cookie. The page's inputs are named stype and search, the field
        // texts ExitRun looks up.
        Site site = new Site().handle("/kept.wml", (exchange, request) -> {
            exchange.getResponseHeaders().set("Set-Cookie", "visit=yes; path=/");
            Site.send(exchange, 200, "text/vnd.wap.wml", ("<wml><card title=\"Kept page\"><p>Kept text"
                    + "<a href=\"#top\">Link words</a><input type=\"text\" name=\"stype\"/><input name=\"search\"/>"
                    + "</p></card></wml>").getBytes(StandardCharsets.UTF_8));
        });
        String url = site.url("/kept.wml");
        // An empty store makes the first run report firstRun as true.
        File home = Files.createTempDirectory("exit-home").toFile();
        try {
            Map<String, String> first = run(home, "first", url);
            assertEquals("true", first.get("fresh"));
            // At this point only the preinstalled bookmark exists.
            assertEquals("[Official Star Forum]", first.get("bookmarks"));
            assertEquals("page", first.get("no"));
            assertEquals("true", first.get("ended"));
            assertEquals("1", first.get("lineSpacing"));
            // History entries take the form url@title; the full report is the failure message.
            assertTrue(first.get("history"), first.get("history").contains(url + "@Kept page"));
            assertTrue(first.get("clipboard"), first.get("clipboard").matches("\\[.*Kept text.*, Link words\\]"));

            // Started again on the same store, the browser reads it all back, and sends the cookie.

            Map<String, String> second = run(home, "second", url);
            // The second run sees the first run's bookmark, search, history, clipboard and line
            // spacing.
            assertEquals("false", second.get("fresh"));
            assertEquals("[Official Star Forum, Kept page]", second.get("bookmarks"));
            assertEquals("[gorillas]", second.get("searches"));
            assertEquals(first.get("history"), second.get("history"));
            assertEquals(first.get("clipboard"), second.get("clipboard"));
            assertEquals("1", second.get("lineSpacing"));
            // The cookie the first run received comes back on the second run's request.
            assertEquals("visit=yes", site.last("/kept.wml").headers.getFirst("Cookie"));
        } finally {
            site.stop();
            // Reverse order puts deeper paths before their parents, so files are deleted before
            // their directories.
            try (Stream<Path> files = Files.walk(home.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Starts the browser in a JVM of its own and returns its reports. */
    private static Map<String, String> run(File home, String step, String url) throws Exception {
        List<String> command = new ArrayList<>();
        // Uses the same Java binary and classpath as the test, plus the pom's JVM options.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(argLine());
        command.add("-Djava.awt.headless=true");
        command.add("-Duser.home=" + home.getAbsolutePath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ExitRun.class.getName());
        command.add(step);
        command.add(url);
        // stderr is merged into a per-step log file, which is kept after the run.
        File log = new File("target/phone/exit-" + step + ".log");
        Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // After 120 seconds the child is destroyed and given 10 more seconds before the test
        // fails.
        if (!child.waitFor(120, TimeUnit.SECONDS)) {
            child.destroy();
            child.waitFor(10, TimeUnit.SECONDS);
            throw new AssertionError("the " + step + " run did not end");
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertEquals(output, 0, child.exitValue());
        Map<String, String> reports = new HashMap<>();
        // Multiline mode matches one report per line. A key reported twice keeps its last value.
        Matcher m = Pattern.compile("(?m)^EXITRUN (\\w+)=(.*)$").matcher(output);
        while (m.find()) {
            reports.put(m.group(1), m.group(2));
        }
        return reports;
    }

    /** The JVM options of the pom's surefire argLine. */
    private static List<String> argLine() throws Exception {
        // Reads pom.xml from the working directory and takes the first argLine. ${project.basedir}
        // becomes the working directory, and each whitespace-separated token becomes one argument.
        String pom = new String(Files.readAllBytes(new File("pom.xml").toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<argLine>(.*?)</argLine>", Pattern.DOTALL).matcher(pom);
        assertTrue(m.find());
        String line = m.group(1).replace("${project.basedir}", new File("").getAbsolutePath());
        return Arrays.asList(line.trim().split("\\s+"));
    }
}
