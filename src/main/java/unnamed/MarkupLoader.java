package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/* A small and simple loader for wml, html and rss documents.
 * It feeds the parsed tags and text to the markup handlers. */

public class MarkupLoader {

    /**
     * Static, so every loader shares one parser and its position in the stream.
     */
    private static final KXmlParser parser = new KXmlParser();
    private WebPage output;
    private String contentType;
    private String encoding = "utf-8";

    private MarkupDispatcher handlers;

    private boolean stopped;

    public void stop() {
        stopped = true;
    }

    public void setHandlers(MarkupDispatcher handler) {
        this.handlers = handler;
    }

    public void load(InputStream in) {
        load(in, null);
    }

    /**
     * Failures are swallowed; contentType and encoding then keep their earlier values.
     */
    public void load(InputStream in, String inputEncoding) {
        try {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(in, inputEncoding);
            contentType = parser.getNamespace();
            encoding = parser.getInputEncoding();
        } catch (Exception e) {
            // initialisation failed, ignore it.
        }
    }

    public void run() {
        stopped = false;
        // The output page is finished and repainted first, unless AppState.pending is set.
        if (!AppState.pending) {
            handlers.closeDocument(output);
        }

        int event = 0;
        String tagName = null;
        String namespace = null;
        StringPairCache attributes = null;

        // A failure reading the first event is ignored; the root name is whatever the parser then
        // reports.
        try {
            event = parser.next();
        } catch (Exception e) {

        }

        // Determine the content type:
        tagName = parser.getName();
        // The first tag name decides the content type, and no name at all defaults to "wml".
        if (tagName != null) {
            if ("html".equals(tagName)) {
                contentType = "html";
            } else if ("wml".equals(tagName)) {
                contentType = "wml";
            } else if ("rss".equals(tagName)) {
                contentType = "rss";
            } else {
                // could be xml or invalid
                contentType = "xml";
            }
        } else {
            // no tag found on document. so let's try notify
            // with any undetermined document type.
            contentType = "wml";
        }
        output.setLanguage(contentType);

        encoding = parser.getInputEncoding();
        namespace = parser.getNamespace();

        // The root tag is dispatched without attributes, even if it has some.
        handlers.handleElementStart(namespace, tagName, null, output);

        int counter = 0;
        // The page is repainted once, after the 30th event, so part of a long document shows
        // early.
        int showAfterTags = 30;

        try {
            for (; ; ) {

                // 如果stop,跳出循环
                if (stopped) {
                    // A stop request still runs finishDocument before the loop ends.
                    handlers.finishDocument(output);
                    break;
                }

                event = parser.next();

                // Reset for every event.
                attributes = null;
                tagName = parser.getName();

                if (++counter == showAfterTags) {
                    // now show at least something
                    output.repaint();
                }

                // Events handled: end of document, start tag, end tag and text; any other event is
                // skipped.
                if (event == XmlPullParser.START_TAG) {
                    // start tag
                    int attrCount = parser.getAttributeCount();
                    if (attrCount != 0) {
                        attributes = new StringPairCache(attrCount);
                        for (int i = 0; i < attrCount; i++) {
                            attributes.put(parser.getAttributeName(i),
                                    parser.getAttributeValue(i));
                        }
                        handlers.handleElementStart(namespace, tagName, attributes, output);
                        // Attributes are cleared as soon as the handler returns, so handlers must
                        // copy any value they keep.
                        attributes.clear();
                        attributes = null;
                    } else {
                        handlers.handleElementStart(namespace, tagName, null, output);
                    }

                } else if (event == XmlPullParser.END_TAG) {
                    // end tag
                    handlers.handleElementEnd(namespace, tagName, output);
                } else if (event == XmlPullParser.TEXT) {
                    // text
                    String text = parser.getText();
                    if (text != null) {
                        text = text.trim();
                        int len = text.length();
                        // Whitespace-only text is dropped; other text is compacted before it
                        // reaches the handlers.
                        if (len != 0) {
                            text = compactWhitespace(text);
                            char[] ch = text.toCharArray();
                            handlers.handleText(ch, 0, ch.length, output);
                        }
                    }
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    // end of document
                    handlers.finishDocument(output);
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception while parsing shows this message on the page and still finishes the
            // document.
            handlers.showMessage("You visit the Web content format error: The page may contain errors or JavaScript tags, please re-visit. If you visit the WWW site, please check your settings in \"visit to the validity of the Internet\"", output);
            handlers.finishDocument(output);
        }
        // Reset so the next run starts unstopped.
        this.stopped = false;
    }

    public void setOutput(WebPage view) {
        this.output = view;
    }

    /**
     * Drops line breaks, tabs and form feeds and collapses runs of
     * spaces into a single space. May generate an empty string.
     *
     * @param str     the string to strip
     * @return the stripped string
     */
    public static String compactWhitespace(String str) {
        boolean space = false;

        StringBuffer sb = new StringBuffer();
        int len = str != null ? str.length() : 0;
        String retVal = "";

        if (len != 0) {
            for (int i = 0; i < len; i++) {
                char c = str.charAt(i);
                // A space is kept only if the previous kept character was not one. Line breaks,
                // tabs and form feeds vanish without becoming a space, e.g. "a  b\nc" gives "a
                // bc".
                if ((c != ' ' || !space) &&
                        c != '\n' && c != '\r' && c != '\f' && c != '\t') {
                    sb.append(c);

                    if (c == ' ') {
                        space = true;
                    } else {
                        space = false;
                    }
                }
            }

            retVal = sb.toString();
            sb.delete(0, sb.length());
        }

        return retVal;
    }
}
