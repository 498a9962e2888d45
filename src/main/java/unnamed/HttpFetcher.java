/*
 * Runs one HTTP exchange over the MIDP connection framework for BackgroundTask subclasses. connect
 * opens the connection directly, through the page gateway URL, or through a WAP gateway. While the
 * connection is still in setup, setRequestHeaders, sendCookies and writeBody add headers and a
 * body. openInput then sends the request, and header reads, storeCookies, getRedirectLocation and
 * readBytes or getContentStream work on the response. The connection, input and output fields
 * carry state between these steps, and failures are swallowed and leave fields null, so callers
 * test them rather than catch errors.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.jcraft.jzlib.GZIPInputStream;

/**
 * Base for HTTP fetches. The cancelled flag from BackgroundTask acts as an abort signal: steps yield,
 * recheck it, and close everything once it is set.
 */
public abstract class HttpFetcher extends BackgroundTask {
    /**
     * Null until connect succeeds and again after close. connect leaves it unset for non-http URLs
     * and on any error, so later steps test it before use.
     */
    protected HttpConnection connection;
    protected InputStream input;
    protected OutputStream output;

    /**
     * Closes output, then input, then the connection, ignoring close errors and nulling each
     * field, so repeated calls do nothing and any cancelled step can call it at any point.
     * System.gc is only a hint to the VM.
     */
    @Override
    public void close() {
        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException ex) {
            }
            this.output = null;
        }
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException ex2) {
            }
            this.input = null;
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException ex3) {
            }
            this.connection = null;
        }
        System.gc();
    }

    protected void connect(final String url, final boolean viaGateway, final boolean readWrite) {
        int mode = Connector.READ;
        if (readWrite) {
            mode = Connector.READ_WRITE;
        }
        if (url != null && url.toLowerCase().startsWith("http://")) {
            // Only spaces are escaped here. With the page gateway on, the request is then routed
            // through the server URL.
            String encodeSpaces = this.encodeSpaces(url);
            try {
                if (AppState.usePageGateway) {
                    encodeSpaces = this.rewriteProxyUrl(encodeSpaces);
                }
                if (viaGateway) {
                    this.connectViaGateway(encodeSpaces, readWrite);
                } else {
                    this.connection = (HttpConnection) Connector.open(encodeSpaces, mode, true);

                }
            } catch (IOException ex) {
                Thread.yield();
            } catch (SecurityException ex) {
                Thread.yield();
            } catch (Throwable thr2) {
            }
        }
    }

    /**
     * Reads the Set-Cookie header and files it under the URL with the proxy prefix removed, so a
     * routed request and sendCookies use the same key. Reading a header sends the request if it
     * was not yet sent. Blank values are ignored and errors are dropped.
     */
    protected void storeCookies(final String url) {
        if (this.connection != null) {
            try {
                final String headerField = this.connection.getHeaderField("Set-Cookie");
                Thread.yield();
                if (!this.cancelled) {
                    if (headerField != null && headerField.trim().length() > 0) {
                        CookieJar.getInstance().storeCookie(unwrapProxyUrl(url), headerField);
                    }
                } else {
                    this.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Looks the cookie up by the unwrapped URL and sets it as the Cookie request header.
     * HttpConnection takes request properties only in setup state, so this must run before
     * openInput or any header read, or the IOException is dropped and no cookie is sent.
     */
    protected void sendCookies(final String s) {
        final String url = HttpFetcher.unwrapProxyUrl(s);
        final Cookie cookieFor = CookieJar.getInstance().getCookieFor(url);
        if (cookieFor != null) {
            final String string = cookieFor.toHeaderValue();
            try {
                Thread.yield();
                if (!this.cancelled) {
                    this.connection.setRequestProperty("Cookie", string);
                } else {
                    this.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Tries the header name Location, then location, then getHeaderValue's case-insensitive scan
     * of the first header keys. Returns null with no connection, on any error, or when the task
     * was cancelled, in which case the fetch is also closed.
     */
    protected String getRedirectLocation() {
        String headerField = null;
        if (this.connection != null) {
            try {
                headerField = this.connection.getHeaderField("Location");
                Thread.yield();
                if (this.cancelled) {
                    this.close();
                    headerField = null;
                } else if (headerField == null) {
                    headerField = this.connection.getHeaderField("location");
                    if (headerField == null) {
                        headerField = this.getHeaderValue("location");
                    }
                }
            } catch (Throwable thr) {
                headerField = null;
            }
        }
        return headerField;
    }

    /**
     * Sends s as a form-encoded body and returns true only when the bytes were written.
     * Content-Length counts encoded bytes, not characters: "a=é" has 3 characters but 4 UTF-8
     * bytes. It runs only with a connection and no output stream yet. The finally block closes the
     * stream but keeps the field set, so a second call on the same connection returns false.
     */
    protected boolean writeBody(final String s) {
        boolean b = false;
        if (this.connection != null && this.output == null) {
            byte[] bytes = null;
            try {
                // When UTF-8 is unsupported, the platform default encoding is used instead, so
                // bytes is set either way.
                bytes = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                bytes = s.getBytes();
            }
            Thread.yield();
            if (this.cancelled) {
                this.close();
            } else {
                try {
                    this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    this.connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                    Thread.yield();
                    // Unlike the earlier check, a cancel here returns false without closing, so
                    // releasing the connection is left to close or checkAborted.
                    if (this.cancelled) {
                        b = false;
                    } else {
                        this.output = this.connection.openOutputStream();
                        Thread.yield();
                        this.output.write(bytes, 0, bytes.length);
                        b = true;
                    }
                } catch (IOException ex2) {
                    b = false;
                } finally {
                    IoUtil.close(this.output);
                }
            }
        }
        return b;
    }

    /**
     * Reads input to end of stream, at most 256 bytes per read, and returns all the bytes. It
     * returns null with no connection or input, and a read error discards any partial data. The
     * input stream stays open until close.
     */
    public byte[] readBytes() {
        byte[] byteArray = null;
        if (this.connection != null && this.input != null) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] array = new byte[256];
            int n;
            try {
                while ((n = this.input.read(array, 0, array.length)) != -1) {
                    byteArrayOutputStream.write(array, 0, n);
                }
                byteArray = byteArrayOutputStream.toByteArray();
            } catch (IOException ex) {
            } finally {
                IoUtil.close(byteArrayOutputStream);
            }
        }
        return byteArray;
    }

    /**
     * Must run while the connection is in setup state, otherwise the IOException reaches the
     * caller. Accept-Encoding gzip pairs with getContentStream, which unwraps gzip bodies.
     * Connection: close asks the server not to keep the connection open.
     */
    protected void setRequestHeaders(final HttpConnection httpConnection) throws IOException {
        httpConnection.setRequestProperty("Accept", "text/html;q=0.9,application/xhtml+xml;q=0.9,text/vnd.wap.wml;q=0.9,image/*;q=0.6,*/*;q=0.1;");
        httpConnection.setRequestProperty("Accept-Charset", "utf-8,gb2312,iso8859-1,*;q=0.7");
        httpConnection.setRequestProperty("Accept-Encoding", "gzip");
        if (AppState.clientInfo != null) {
            httpConnection.setRequestProperty("GORILLA_PARA", AppState.clientInfo);
        }
        if (AppState.userAgent != null) {
            httpConnection.setRequestProperty("User-Agent", AppState.userAgent);
        } else {

            httpConnection.setRequestProperty("User-Agent","Gorilla");
        }
        String clientIdHeader;
        // Client_ID is storedClientId when that is non-blank. Otherwise a client id ending in
        // "update" is cut before its first "update" ("abcupdate" gives "abc"). Anything else gives
        // "Unknown_ID".
        if ((clientIdHeader = AppState.storedClientId) == null || clientIdHeader.trim().length() == 0) {
            String clientId;
            if ((clientId = AppState.getClientId()) != null) {
                if (clientId.endsWith("update")) {
                    clientId = clientId.substring(0, clientId.indexOf("update"));
                } else {
                    clientId = "Unknown_ID";
                }
                clientIdHeader=clientId;
            } else {
                clientIdHeader = "Unknown_ID";
            }
        }
        httpConnection.setRequestProperty("Client_ID", clientIdHeader);
        httpConnection.setRequestProperty("Connection", "close");
    }

    /**
     * Splits a Content-Type value into {media type, upper-cased charset}. For "text/html;
     * charset=utf-8" the split at the semicolon gives "text/html" and "charset=utf-8", and the
     * text after '=' gives "UTF-8". Without a semicolon the charset defaults to UTF-8, so
     * "text/plain" gives {"text/plain", "UTF-8"}. A parameter without '=' is upper-cased whole.
     * Null or blank input returns null.
     */
    protected String[] parseContentType(final String s) {
        if (s == null || s.trim().length() < 1) {
            return null;
        }
        final int index = s.indexOf(59);
        final String[] array = {
                null,  null
        };
        if (index == -1) {
            array[1] = "UTF-8";
            array[0] = s.trim();
        } else {
            array[0] = s.substring(0, index).trim();
            String trim = s.substring(index + 1).trim();
            final int index2 = trim.indexOf(61);
            if (index2 != -1) {
                trim = trim.substring(index2 + 1);
            }
            array[1] = trim.toUpperCase();
        }

        return array;
    }

    protected String rewriteProxyUrl(final String s) {
        String s2 = null;
        if (s != null) {
            if (s.indexOf("/httpecd_css") == -1) {
                final StringBuffer sb = new StringBuffer();
                sb.append(AppState.getServerUrl());
                final int index = s.indexOf("http://");
                if (index != -1) {
                    sb.append(s.substring(index + "http://".length()));
                } else {
                    sb.append(s);
                }
                s2 = sb.toString();
                sb.delete(0, sb.length());
                sb.setLength(0);
            } else {
                s2 = s;
            }
        }
        return s2;
    }

    /**
     * Returns true after releasing everything when the task was cancelled, so callers can stop
     * right away.
     */
    protected boolean checkAborted() {
        if (this.cancelled) {
            this.close();
            return true;
        }
        return false;
    }

    /**
     * Opens the response stream once. In MIDP this moves the connection out of setup, so headers,
     * cookies and the body must be set before. Any failure leaves input null, which readBytes
     * treats as no data.
     */
    protected void openInput() {
        if (this.connection != null) {
            Thread.yield();
            if (this.checkAborted()) {
                return;
            }
            if (this.input == null) {
                try {
                    Thread.yield();
                    if (!this.cancelled) {
                        if (this.connection != null) {
                            try {
                                this.input = this.connection.openDataInputStream();
                            } catch (Exception ex) {
                            }
                        }
                    } else {
                        this.close();
                    }
                } catch (Exception ex2) {
                    this.input = null;
                }
            }
        }
    }

    /**
     * Trims the name and asks the connection directly. If that finds nothing, it scans keys 0 to
     * 15 comparing lowercase trimmed names, so "LOCATION" still matches, but a header at index 16
     * or later is not found. The scan stops at the first null key. Cancellation closes the fetch
     * and gives null, and a null or blank name gives null. connection must be non-null.
     */
    protected String getHeaderValue(final String s) throws IOException {
        String value = null;
        if (s != null) {
            final String trim = s.trim();
            if (trim.length() > 0) {
                value = this.connection.getHeaderField(trim);
                Thread.yield();
                if (this.cancelled) {
                    this.close();
                    value = null;
                } else if (value == null) {
                    value = this.connection.getHeaderField(trim);
                    if (value == null) {
                        // Fall back to a case-insensitive scan of the first header keys
                        for (int i = 0; i < 16; ++i) {
                            final String headerFieldKey = this.connection.getHeaderFieldKey(i);
                            Thread.yield();
                            if (this.cancelled) {
                                this.close();
                                break;
                            }
                            if (headerFieldKey == null) {
                                break;
                            }
                            if (headerFieldKey.toLowerCase().trim().equals(trim.toLowerCase())) {
                                value = this.connection.getHeaderField(i);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Wraps the response input in a CountingInputStream, and adds a GZIPInputStream on top when
     * the reported Content-Encoding is exactly "gzip". If building the GZIPInputStream throws, the
     * counting stream is returned unwrapped. connection must be non-null.
     */
    public InputStream getContentStream() {
        final String encoding = this.connection.getEncoding();
        InputStream inputStream = new CountingInputStream(this.input);
        try {
            inputStream.close();
        } catch (Exception ex) {
        }
        try {
            if (encoding != null && "gzip".equals(encoding)) {
                inputStream = new GZIPInputStream(inputStream);
            }
        } catch (IOException ex2) {
        }
        return inputStream;
    }

    /**
     * The JAD descriptor type is excluded even though it starts with "text/". Anything containing
     * text/, xml, html or wml counts as text: "application/xhtml+xml" and "text/vnd.wap.wml" are
     * true, and "image/png" is false.
     */
    public static boolean isTextType(final String s) {
        String type = s.toLowerCase();
        if("text/vnd.sun.j2me.app-descriptor".equals(type)){
            return false;
        }
        return type.indexOf("text/") != -1 || "application/xml".equals(type) || type.indexOf("xml") != -1 || type.indexOf("xhtml") != -1 || type.indexOf("wml") != -1 || type.indexOf("html") != -1;
    }

    public static String unwrapProxyUrl(final String s) {
        return UrlUtil.unwrapProxyUrl(s);
    }

    /**
     * Replaces each space with %20 and copies every other character, % included, so "a b" becomes
     * "a%20b". No other character is percent-encoded.
     */
    private String encodeSpaces(final String s) {
        final StringBuffer sb = new StringBuffer();
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            final char c = charArray[i];
            if (c == ' ') {
                sb.append("%20");
            } else {
                sb.append(c);
            }
        }
        final String string = sb.toString();
        sb.delete(0, sb.length());
        return string;
    }

    // Connects through the WAP gateway, passing the real host in X-Online-Host
    private void connectViaGateway(final String s, final boolean b) {
        int mode = Connector.READ;
        if (b) {
            mode = Connector.READ_WRITE;
        }
        int n2;
        if ((n2 = s.indexOf(47, "http://".length())) < 0) {
            n2 = s.indexOf('?');
        }
        String path = "/";
        String host;
        if (n2 > 0) {
            host = s.substring("http://".length(), n2);
            if (n2 < s.length() - 1) {
                path = s.substring(n2);
            }
        } else {
            host = s.substring("http://".length());
        }
        // The request goes to the gateway host with the original path, and the real host travels
        // in X-Online-Host. Errors are swallowed, so connection may remain null.
        final StringBuffer sb = new StringBuffer();
        sb.append("http://");
        sb.append(AppState.getWapGateway());
        if (path.charAt(0) != '/') {
            sb.append('/');
        }
        sb.append(path);
        final String string = sb.toString();
        try {
            (this.connection = (HttpConnection) Connector.open(string, mode, true)).setRequestProperty("X-Online-Host", host);
        } catch (Throwable thr) {
        }
    }
}
