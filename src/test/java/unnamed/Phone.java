package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import net.fensator.gorilla.Main;

/**
 * Boots the browser once per test JVM the way a user starts it: MicroEmulator runs the MIDlet from
 * the project's descriptor, with every server property pointed at the stub server, which runs as
 * its own process on a free port of 127.0.0.1. Keys go in through the browser's own canvas.
 */
final class Phone {
    static int stubPort;
    /** MicroEmulator's record store: "memory", or "file" (kept under user.home). */
    static String rms = "memory";
    private static Process stub;

    private Phone() {
    }

    static synchronized void start() throws Exception {
        if (stub != null) {
            return;
        }
        File dir = new File("target/phone");
        dir.mkdirs();
        stubPort = freePort();
        stub = new ProcessBuilder("java", "-DforwardHosts=127.0.0.1,localhost", "stubs/GorillaStub.java",
                String.valueOf(stubPort)).redirectErrorStream(true)
                .redirectOutput(new File(dir, "stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        waitForPort(stubPort);

        String jad = new String(Files.readAllBytes(new File("gorilla.jad").toPath()), StandardCharsets.UTF_8)
                .replace("127.0.0.1:18080", "127.0.0.1:" + stubPort);
        File jadFile = new File(dir, "phone.jad");
        Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));

        System.setProperty("java.awt.headless", "true");
        // The MIDlet's classes come from the test class path, so the tests share them; the descriptor
        // gives the MIDlet its properties.
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "net.fensator.gorilla.Main",
                "--propertiesjad", jadFile.getPath()});
        waitFor("the main screen", () -> AppState.getCanvasHolder() != null
                && AppState.getCanvasHolder().getTopScreen() instanceof BrowserController);
    }

    /** Presses and releases a key of the phone (MicroEmulator's key codes), as the phone delivers it. */
    static void press(int keyCode) {
        ScreenCanvas canvas = (ScreenCanvas) AppState.getCanvasHolder().getHost();
        onEventThread(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
    }

    /** Runs a command of the browser's menu, as its menu entry does. */
    static void command(String name) {
        onEventThread(() -> BrowserMenuHandler.getInstance().handleCommand(name));
    }

    /**
     * Runs the step on the emulator's event thread, where the phone runs keys and commands, and
     * waits for it: from another thread it races the painting and MicroEmulator's paint queue.
     */
    static void onEventThread(Runnable step) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Main.display.callSerially(() -> {
            try {
                step.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            done.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("the step on the event thread", e);
        }
    }

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    /** Answers an lcdui screen (TextBox, Form, ...) with its command of that label, as the phone's soft key would. */
    static void answer(javax.microedition.lcdui.Displayable screen, String label) throws Exception {
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object command : (java.util.Vector<?>) commands.invoke(screen)) {
            if (((javax.microedition.lcdui.Command) command).getLabel().equals(label)) {
                javax.microedition.lcdui.CommandListener handler = (javax.microedition.lcdui.CommandListener) listener.invoke(screen);
                onEventThread(() -> handler.commandAction((javax.microedition.lcdui.Command) command, screen));
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** What the phone's display shows, as the emulator last painted it: width × height pixels, row by row. */
    static int[] screen(int width, int height) throws Exception {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        java.lang.reflect.Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        int[] pixels = new int[width * height];
        ((EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage()
                .getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the browser's canvas is the phone's screen again, after an lcdui screen or alert. */
    static void waitForBrowserScreen() throws Exception {
        waitFor("the browser screen", () -> Main.display.getCurrent() == AppState.getCanvasHolder().getHost());
    }

    /** Opens the address in the page and waits until its load has ended with the page's title. */
    static void open(WebPage page, String url, String title) throws Exception {
        page.open(url, null, false);
        waitFor(title, () -> url.equals(page.getTitle()) && title.equals(page.getDisplayTitle())
                && page.getDisplayMode() == 0);
    }

    /** What the stub server answers for a path, e.g. its state at /admin/state. */
    static String stub(String path) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + stubPort + path).openStream();
                Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void waitForPort(int port) throws Exception {
        waitFor("port " + port, () -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }
}
