/*
 * Asks the repository server to fetch a URL. execute builds a request from the url, size and
 * session set beforehand, connects, and follows HTTP redirects by reconnecting, closing the
 * connection at the end. Only response codes are read here.
 */
package unnamed;

import java.io.IOException;

public class DownloadTask extends HttpFetcher {
    private long size;
    private String url;
    private int session;

    public boolean execute() {
        download(this.url, this.size, session);
        return true;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setSize(long value) {
        this.size = value;
    }

    public void setSession(int value) {
        this.session = value;
    }

    public long getTimeout() {
        return 10000;
    }

    protected String rewriteProxyUrl(String url) {
        return url;
    }

    private void download(String url, long size, int session) {
        close();
        System.gc();
        long availableSize = size;
        // A negative size is sent as 0; e.g. size -5 and session 3 give ...?url=<encoded
        // url>&size=0&T=3.
        if (availableSize < 0) {
            availableSize = 0;
        }
        String sizeStr = Long.toString(availableSize);
        StringBuffer buffer = new StringBuffer();
        buffer.append(AppState.getRepositoryUrl());
        buffer.append("?url=");
        buffer.append(UrlEncoder.encode(url, "UTF-8"));
        buffer.append("&size=");
        buffer.append(sizeStr);
        buffer.append("&T=");
        buffer.append(session);
        String urlStr = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.setLength(0);
        buffer = null;
        // The WAP gateway is used only when AppState.networkMode is 1.
        boolean viaGateway = AppState.networkMode == 1;
        int redirectCount = 0;
        try {
            connect(urlStr, viaGateway, false);
            // connect may leave no connection, in which case nothing is sent.
            if (this.connection == null) {
                close();
                close();
                return;
            }
            setRequestHeaders(this.connection);
            // follows at most 7 redirects
            while (true) {
                redirectCount++;
                int responseCode = this.connection.getResponseCode();
                // A 3xx status closes the connection and reconnects to the Location target when
                // one is given; any other status ends the loop.
                if (responseCode >= 300 && responseCode < 400) {
                    String location = getRedirectLocation();
                    close();
                    Thread.yield();
                    if (this.cancelled) {
                        close();
                    }
                    if (location != null) {
                        connect(location, viaGateway, false);
                        setRequestHeaders(this.connection);
                    }
                    // The seventh 3xx still reconnects, but its response is never read.
                    if (redirectCount < 7) {
                        continue;
                    }
                }
                close();
                break;
            }
        } catch (IOException e) {
        } catch (Throwable th) {
            close();
            return;
        }
        close();
    }
}
