/*
 * Static string helpers for page URLs: resolving a link against the page URL, taking a URL's
 * origin or directory, testing whether a URL is absolute, and removing the gateway prefix or the
 * scheme. Inputs are trimmed first. getOrigin and getBaseUrl treat input without "://" as http.
 */
package unnamed;

public class UrlUtil {
    private UrlUtil() {
    }

    public static String resolveUrl(String baseUrl, String href) {
        String resolved = "";
        if (baseUrl != null && href != null) {
            baseUrl = baseUrl.trim();
            href = href.trim();
            if (href.length() > 0) {
                if (href.startsWith("//")) {
                    // A protocol-relative href keeps only the base's scheme.
                    resolved = getOrigin(baseUrl);
                    resolved = resolved.substring(0, resolved.indexOf(':') + 1) + href;
                } else if (href.charAt(0) == '/') {
                    resolved = new StringBuffer().append(getOrigin(baseUrl)).append(href).toString();
                } else if (href.indexOf("://") != -1) {
                    resolved = href;
                } else {
                    resolved = new StringBuffer().append(getBaseUrl(baseUrl)).append(href).toString();
                }
            }
        }
        return resolved;
    }

    public static String getOrigin(String url) {
        String origin = "";
        if (url != null) {
            url = url.trim();
            if (url.length() > 0 && url.charAt(0) != '#') {
                StringBuffer buffer = new StringBuffer();
                if (url.indexOf("://") == -1) {
                    buffer.append("http://");
                }
                buffer.append(url);
                url = buffer.toString();
                int schemeIndex = url.indexOf("://");
                int queryIndex = url.indexOf('?');
                if (queryIndex != -1) {
                    buffer.setLength(queryIndex);
                }
                int fragmentIndex = buffer.toString().indexOf('#');
                if (fragmentIndex != -1) {
                    buffer.setLength(fragmentIndex);
                }
                int pathIndex = buffer.toString().indexOf('/', schemeIndex + 3);
                if (pathIndex != -1) {
                    buffer.setLength(pathIndex);
                }
                origin = buffer.toString();
                buffer = null;
            }
        }
        return origin;
    }

    public static String getBaseUrl(String url) {
        String baseUrl = "";
        if (url != null) {
            url = url.trim();
            if (url.length() > 0) {
                StringBuffer buffer = new StringBuffer();
                if (url.indexOf("://") == -1) {
                    buffer.append("http://");
                }
                buffer.append(url);
                url = buffer.toString();
                int schemeIndex = url.indexOf("://");
                int queryIndex = url.indexOf('?');
                if (queryIndex != -1) {
                    buffer.setLength(queryIndex);
                }
                int fragmentIndex = buffer.toString().indexOf('#');
                if (fragmentIndex != -1) {
                    buffer.setLength(fragmentIndex);
                }
                int lastSlash = buffer.toString().lastIndexOf('/');
                if (lastSlash > schemeIndex + 3) {
                    buffer.setLength(lastSlash);
                }
                if (buffer.charAt(buffer.length() - 1) != '/') {
                    buffer.append('/');
                }
                baseUrl = buffer.toString();
                buffer = null;
            }
        }
        return baseUrl;
    }

    /**
     * True when "://" appears anywhere or the URL starts with "sms:", ignoring case. "mailto:x" is
     * false.
     */
    public static boolean isAbsoluteUrl(String url) {
        boolean absolute = false;
        if (url != null) {
            url = url.trim();
            if (url.length() > 0) {
                url = url.toLowerCase();
                absolute = url.indexOf("://") != -1 || url.startsWith("sms:");
            }
        }
        return absolute;
    }

    public static String unwrapProxyUrl(String url) {
        String unwrapped = null;
        String marker = "httpecd_css";
        if (url != null) {
            url = url.trim();
            if (url.length() > 0) {
                int index = url.indexOf(marker);
                if (index != -1) {
                    // Drop everything up to the proxy marker and restore the scheme
                    StringBuffer buffer = new StringBuffer(url);
                    buffer.delete(0, index + marker.length());
                    buffer.insert(0, "http://");
                    unwrapped = buffer.toString();
                    buffer.delete(0, buffer.length());
                    buffer.setLength(0);
                    buffer = null;
                } else {
                    unwrapped = url;
                }
            }
        }
        return unwrapped;
    }

    public static String stripScheme(String url) {
        String stripped = null;
        if (url != null) {
            url = url.trim();
            if (url.length() > 0) {
                stripped = url;
                if (isAbsoluteUrl(url)) {
                    int index = -1;
                    if (url.toLowerCase().startsWith("sms:")) {
                        index = url.indexOf(':') + 1;
                    } else {
                        index = url.indexOf("://") + 3;
                    }
                    stripped = url.substring(index);
                }
            }
        }
        return stripped;
    }
}
