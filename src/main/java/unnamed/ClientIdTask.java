/*
 * Obtains a client ID and stores it in the record "Gorilla.Update". fetchClientId reads that
 * record, or derives an ID from a configured value ending in "update". It calls requestClientId
 * when no ID results, or when the configured value is blank or ends in ten zeros. requestClientId
 * sends the configured value as a Client_ID request header and saves a returned Client_ID header
 * to AppState and to the record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.fensator.gorilla.Main;

public class ClientIdTask extends HttpFetcher {
    public boolean execute() {
        fetchClientId();
        return true;
    }

    public long getTimeout() {
        return 10000;
    }

    public static boolean isFirstRun() {
        byte[] data = RecordManager.getInstance().readEntry("Gorilla.Update");
        boolean result = true;
        // Records from saveClientId hold at least 10 bytes, a 2-byte length plus an 8-byte
        // timestamp, so only a missing or 0–1 byte record counts as a first run.
        if (data == null || data.length <= 1) {
            result = true;
        } else {
            result = false;
        }
        data = null;
        return result;
    }

    protected String rewriteProxyUrl(String url) {
        return url;
    }

    private void fetchClientId() {
        String configuredId = Main.getInstance().getAppProperty("Client_ID");
        if (configuredId == null) {
            configuredId = AppState.configCode;
        }
        String clientId = null;
        byte[] data = null;
        try {
            data = RecordManager.getInstance().readEntry("Gorilla.Update");
            if (data != null) {
                // The record holds a writeUTF string followed by a long timestamp, as written by
                // saveClientId.
                if (data.length > 1) {
                    clientId = loadClientId(data);
                } else if (configuredId.endsWith("update")) {
                    clientId = configuredId.substring(0, configuredId.indexOf("update"));
                    if (clientId == null || clientId.trim().length() <= 0) {
                        clientId = null;
                    } else {
                        saveClientId(clientId);
                    }
                }
            }
            data = null;
        } catch (Exception e) {
        } finally {
            close();
        }
        // A loaded ID is only tested for presence here; AppState.storedClientId is set only in
        // requestClientId.
        if (clientId == null || configuredId.endsWith("0000000000") || configuredId.trim().length() == 0) {
            requestClientId(configuredId);
        }

    }

    private void requestClientId(String configuredId) {
        close();
        Thread.yield();
        // Returns early if the task was cancelled in the meantime.
        if (this.cancelled) {
            close();
            return;
        }
        boolean viaGateway = AppState.networkMode == 1;
        try {
            connect(AppState.getRegisterUrl(), viaGateway, false);
            this.connection.setRequestMethod("GET");
            this.connection.setRequestProperty("Client_ID", configuredId);
            String newId = this.connection.getHeaderField("Client_ID");
            // Only a non-blank header replaces the stored ID; errors are swallowed and the
            // connection is closed either way.
            if (newId != null && newId.trim().length() > 0) {
                AppState.storedClientId = newId;
                saveClientId(newId);
            }
        } catch (Exception ex) {

        } finally {
            close();
        }

    }

    private void saveClientId(String value) throws IOException {
        long timestamp = System.currentTimeMillis();
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // Null is stored as one space, which loadClientId reads back as null.
        if (value == null) {
            out.writeUTF(" ");
        } else {
            out.writeUTF(value);
        }
        out.writeLong(timestamp);
        byte[] data = bytes.toByteArray();
        out.close();
        bytes.close();
        out = null;
        bytes = null;
        RecordManager.getInstance().writeEntry("Gorilla.Update", data);
        data = null;
    }

    private String loadClientId(byte[] data) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        // Reads only the string; the trailing timestamp is ignored.
        String str = in.readUTF();
        if (str.trim().length() == 0) {
            str = null;
        }
        in.close();
        bytes.close();
        in = null;
        bytes = null;
        return str;
    }
}
