package unnamed;

import java.io.DataInputStream;

/**
 * Fetches the home-page channel updates from the update-channel URL, naming the pages the client
 * holds, and hands them to ChannelCache.readPages, which applies them to the home tabs and writes
 * them to the "Channels" store. With sendHistory set, the browsing history goes along as a form
 * POST.
 */
public class ChannelReporter extends HttpFetcher {
    /**
     * When set, the request is a POST with the body "history=" followed by the UTF-8 encoded
     * history lines "url@title", joined by '\n'.
     */
    public boolean sendHistory;

    // Every caller passes true: the update is one the user sees on the home tabs.
    private boolean userVisible;

    public ChannelReporter(boolean userVisible) {
        this.userVisible = userVisible;
    }

    /**
     * Runs the whole update on the calling thread and always returns true.
     */
    public boolean execute() {
        update();
        return true;
    }

    public long getTimeout() {
        return 60000;
    }

    protected String rewriteProxyUrl(String url) {
        return url;
    }

    private void update() {
        close();
        Thread.yield();
        if (this.cancelled) {
            close();
            return;
        }
        boolean viaGateway = AppState.networkMode == 1;
        DataInputStream in = null;
        try {
            connect(buildUrl(), viaGateway, this.sendHistory);
            if (this.connection == null) {
                close();
                return;
            }
            if (this.sendHistory) {
                this.connection.setRequestMethod(Config.methodPost);
            } else {
                this.connection.setRequestMethod(Config.methodGet);
            }
            setRequestHeaders(this.connection);
            if (this.sendHistory) {
                if (!writeBody(buildHistoryBody())) {
                    close();
                    return;
                }
            }
            Thread.yield();
            if (this.cancelled) {
                close();
                return;
            }
            // Any status but 200, and any failure while reading, leaves the home tabs as they are.
            if (this.connection.getResponseCode() == 200) {
                openInput();
                if (this.input != null) {
                    in = new DataInputStream(getContentStream());
                    ChannelCache.getInstance().readPages(in);
                }
            }
        } catch (Throwable th) {
        } finally {
            IoUtil.close(in);
            close();
        }
    }

    /**
     * The update-channel URL with "?have=id:version,..." naming every page the client holds, so
     * the server sends only pages it lacks or holds in an older version.
     */
    private String buildUrl() {
        StringBuffer buffer = new StringBuffer(AppState.getUpdateChannelUrl());
        buffer.append("?have=");
        ChannelCache cache = ChannelCache.getInstance();
        int count = cache.getPageCount();
        for (int i = 0; i < count; i++) {
            CachedResource page = cache.getPage(i);
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(page.getId()).append(':').append(page.getUrl());
        }
        return buffer.toString();
    }

    private String buildHistoryBody() {
        String[] lines = HistoryStore.toStrings();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                buffer.append('\n');
            }
            buffer.append(lines[i]);
        }
        String body = "history=" + UrlEncoder.encode(buffer.toString(), "UTF-8");
        buffer.delete(0, buffer.length());
        buffer.setLength(0);
        buffer = null;
        return body;
    }
}
