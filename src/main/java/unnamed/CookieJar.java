package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the global cookie store of the system. It manages getting
 * and setting cookies by the URLs. It also is responsible for parsing
 * cookie strings as received from the server.
 */
public class CookieJar {
    /**
     * Keyed by the URL prefix a cookie was stored under, one cookie per key. A new cookie for the
     * same prefix replaces the old one whatever its name.
     */
    private static final Hashtable cookies = new Hashtable();
    private static CookieJar instance;

    /**
     * Created lazily without synchronisation; the first call also loads the stored cookies.
     */
    public static CookieJar getInstance() {
        if (instance == null) {
            instance = new CookieJar();
        }

        return instance;
    }

    private CookieJar() {
        RecordManager store = RecordManager.getInstance();
        byte[] data = store.readEntry("Gorilla.Cookies");
        // A stored entry of one byte or less is treated as empty.
        if (data != null && data.length > 1) {
            loadCookies(data);
        }
    }

    /**
     * Store the cookie based on current request URL and
     * a server set cookie header.
     */
    public void storeCookie(String urlString, String cookieString) {
        if (cookieString == null || cookieString.trim().length() == 0) {
            // There is no cookie to be stored.
            return;
        }

        Cookie cookie = new Cookie();

        // First assume the order of components. Walk the items by splitting
        // them on semicolon.
        int start = 0, end = 0;
        Vector elements = new Vector();
        // Splits on every ';', e.g. "id=7; path=/a" gives "id=7" and " path=/a". A trailing ';'
        // adds no empty element because the loop stops at the string length.
        for (start = 0; start < cookieString.length(); start = end + 1) {
            end = cookieString.indexOf(';', start);
            if (end != -1) {
                elements.addElement(cookieString.substring(start, end));
            } else {
                if (start != -1) {
                    elements.addElement(cookieString.substring(start));
                }

                break;
            }
        }

        int endIndex = elements.size();
        for (int i = 0; i < endIndex; i++) {
            String element = (String) elements.elementAt(i);
            element = element.trim();
            int equalsIndex = element.indexOf('=');
            // An element without '=' is a flag such as secure, read as a key with an empty value.
            if (equalsIndex == -1) {
                element += "=";
                equalsIndex = element.length() - 1;
            }

            String key = element.substring(0, equalsIndex);
            String value = element.substring(equalsIndex + 1);

            // Attribute names are compared ignoring case.
            String cmpElem = key.toLowerCase();
            if ("path".equals(cmpElem)) {
                cookie.path = value;
            } else if ("domain".equals(cmpElem)) {
                cookie.domain = value;
            } else if ("expires".equals(cmpElem)) {
                cookie.expires = value;
            } else if ("secure".equals(cmpElem)) {
                cookie.secure = true;
            } else if (i == 0) {
                // The first element, when it is not a predefined attribute, is taken as
                // the cookie's name and value; other attributes are skipped.
                cookie.name = key;
                cookie.value = value;
            }

        }

        // Now that the cookie was reassembled, place it into the store.
        // If no path was specified, use the parent of the directory in the URL.
        String urlStorePath = cookie.path != null && cookie.path.length() > 0 ? trimToDomain(urlString, cookie.path) : parentUrl(urlString);

        if (urlStorePath != null && urlStorePath.length() > 0) {
            cookie.host = urlStorePath;
            cookies.put(urlStorePath, cookie);
        } else {
            // Could not determine the host part, just use the whole
            // URL for storing.
            cookie.host = urlString;
            cookies.put(urlString, cookie);
        }
    }

    /**
     * Search for a cookie valid for the given path.
     */
    public Cookie getCookieFor(String urlString) {
        Cookie retVal = null;

        if (cookies == null || cookies.isEmpty() || urlString == null) {
            return retVal;
        }

        for (; ; ) {
            if (cookies.containsKey(urlString)) {
                retVal = (Cookie) cookies.get(urlString);
                break;
            } else {
                urlString = parentUrl(urlString);
                if (urlString == null) {
                    break;
                } else if (cookies.containsKey(urlString)) {
                    retVal = (Cookie) cookies.get(urlString);
                    break;
                }

                if (urlString.endsWith("/")) {
                    // Strip of the trailing slash for a new query.
                    urlString = urlString.substring(0, urlString.length() - 1);
                }
            }
        }

        return retVal;
    }

    public void loadCookies(byte[] data) {
        if (data == null) {
            return;
        }
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            // The count is a short, as written by serializeCookies. A read failure part way keeps
            // the cookies already loaded.
            int count = dis.readShort();
            for (int i = 0; i < count; i++) {
                Cookie cookie = new Cookie();
                cookie.readFrom(dis);
                cookies.put(cookie.host, cookie);
            }
        } catch (IOException e) {
            // Just forget about it.
        } finally {
            IoUtil.close(dis);
            IoUtil.close(bais);
        }
    }

    public byte[] serializeCookies() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        byte[] retVal = null;
        try {
            int count = cookies.size();
            dos.writeShort(count);
            if (count != 0) {
                Enumeration elements = cookies.elements();
                while (elements.hasMoreElements()) {
                    ((Cookie) elements.nextElement()).writeTo(dos);
                }
            }

            // Stays null when writing fails.
            retVal = baos.toByteArray();
        } catch (Exception e) {
            // Just forget about it.
        } finally {
            IoUtil.close(dos);
            IoUtil.close(baos);
        }

        return retVal;
    }

    /**
     * Clear all cookies.
     */
    public synchronized void clearCookies() {
        cookies.clear();
    }

    /**
     * Returns the URL up to and including its last slash. Returns null when there is no slash, or
     * none beyond the one directly after "://".
     */
    private String parentUrl(String urlString) {
        int hostPos = urlString.indexOf("://");
        int lastSlash = urlString.lastIndexOf('/');
        int endIndex = -1;

        if (hostPos != -1) {
            if (lastSlash > hostPos + 3) {
                endIndex = lastSlash;
            }
        } else {
            if (lastSlash != -1) {
                endIndex = lastSlash;
            }
        }

        return endIndex != -1 ? urlString.substring(0, endIndex + 1) : null;
    }

    /**
     * Cuts the URL right after the first occurrence of the given text past "://"; null when it
     * does not occur.
     */
    private String trimToDomain(String urlString, String domain) {
        String retVal = null;

        if (domain == null || urlString == null) {
            return retVal;
        }

        int hostStart = urlString.indexOf("://");
        int domainNameStart = -1;
        if (hostStart != -1) {
            domainNameStart = urlString.indexOf(domain, hostStart + 3);
        } else {
            domainNameStart = urlString.indexOf(domain);
        }

        if (domainNameStart != -1) {
            retVal = urlString.substring(0, domainNameStart + domain.length());
        }

        return retVal;
    }

}
