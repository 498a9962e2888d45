package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.fensator.gorilla.Main;

/**
 * Asks the update URL whether a newer MIDlet exists. A 200 answer carries the JAD URL of the newer
 * version and leads to the install prompt; 204, or 200 with an empty body, means up to date. The
 * time of the last answered check is kept in the "Gorilla.UpdateCheck" record.
 */
public class UpdateChecker extends HttpFetcher {
    private boolean userInitiated;

    public UpdateChecker(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    /**
     * True when no check time is stored, or the last check is more than ms milliseconds ago.
     */
    public static boolean isUpdateExpired(long ms) {
        byte[] data = RecordManager.getInstance().readEntry("Gorilla.UpdateCheck");
        if (data == null) {
            return true;
        }
        long last;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            last = in.readLong();
            in.close();
        } catch (IOException e) {
            return true;
        }
        return System.currentTimeMillis() - last > ms;
    }

    /**
     * Runs the whole check on the calling thread and always returns true.
     */
    public boolean execute() {
        checkForUpdate();
        return true;
    }

    public long getTimeout() {
        return 20000;
    }

    protected String rewriteProxyUrl(String url) {
        return url;
    }

    private void checkForUpdate() {
        close();
        Thread.yield();
        if (this.cancelled) {
            close();
            return;
        }
        // The request looks like <update url>?version=<UTF-8 encoded MIDlet-Version>.
        StringBuffer buffer = new StringBuffer();
        buffer.append(AppState.getUpdateUrl());
        buffer.append("?version=");
        buffer.append(UrlEncoder.encode(AppState.getMidletVersion(), "UTF-8"));
        String urlStr = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.setLength(0);
        buffer = null;
        boolean viaGateway = AppState.networkMode == 1;
        boolean answered = false;
        String jadUrl = null;
        try {
            connect(urlStr, viaGateway, false);
            if (this.connection == null) {
                close();
                return;
            }
            this.connection.setRequestMethod(Config.methodGet);
            setRequestHeaders(this.connection);
            Thread.yield();
            if (this.cancelled) {
                close();
                return;
            }
            int responseCode = this.connection.getResponseCode();
            if (responseCode == 200) {
                openInput();
                byte[] body = readBytes();
                if (body != null) {
                    jadUrl = new String(body, "UTF-8").trim();
                    answered = true;
                }
            } else if (responseCode == 204) {
                answered = true;
            }
        } catch (Throwable th) {
        } finally {
            close();
        }
        if (!answered || this.cancelled) {
            return;
        }
        saveCheckTime();
        if (jadUrl != null && jadUrl.length() > 0) {
            InstallPrompt prompt = InstallPrompt.getInstance();
            prompt.setUrl(jadUrl);
            prompt.confirmInstall();
        } else if (this.userInitiated) {
            Main.getInstance().showDialog(null, "It is already the latest version", null, 2000);
        }
    }

    private void saveCheckTime() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            dout.writeLong(System.currentTimeMillis());
            byte[] data = out.toByteArray();
            dout.close();
            out.close();
            RecordManager.getInstance().writeEntry("Gorilla.UpdateCheck", data);
        } catch (IOException e) {
        }
    }
}
