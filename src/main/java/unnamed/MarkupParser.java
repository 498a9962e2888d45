package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

// Markup/XML parsing coordinator.
// Wraps KXmlParser and feeds parsed tokens to the feed parser.
// Parsing errors are ignored.
//
public class MarkupParser
{

    /**
     * The reader is static, so every MarkupParser instance shares it; calling parse on any
     * instance rebinds the reader that every readAll uses.
     */
    private static final KXmlParser parser = new KXmlParser();

    /**
     * The namespace read from the document.
     */
    public String namespace;

    /**
     * The input encoding read from the document.
     */
    public String encoding;

    /**
     * Binds the parser to an InputStream using the default encoding.
     */
    public void parse(InputStream io)
    {
        parse(io, null);
    }

    /**
     * Binds the parser to an InputStream using the specified encoding.
     */
    public void parse(InputStream io, String enc)
    {
        // Any exception leaves namespace and encoding as they were; if only getInputEncoding fails,
        // namespace has already been updated.
        try
        {
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(io, enc);

            // Read the namespace and encoding once the stream has been bound
            namespace = parser.getNamespace();
            encoding = parser.getInputEncoding();
        }
        catch (Exception e)
        {
            // Ignore failed XML parsing
        }
    }


    /**
     * Reads the XML document.
     */
    public void readAll()
    {
        final BookmarkManager bookmarks = BookmarkManager.getInstance();
        FeedParser feed = new FeedParser();

        // Signal the start of the document to the feed parser
        feed.beginDocument(bookmarks);

        // Advance past the first event
        try
        {
            // A failure here is swallowed and the loop below still starts.
            parser.next();
        }
        catch (Exception e)
        {
            // Ignore failed parsing
        }

        // Keep track of the parser's event type (start tag, end tag, text, etc...)
        int event;
        String name;
        String text;
        String node;


        parser.getName();
        encoding = parser.getInputEncoding();
        // Read once before the loop, so every start and end callback receives the same node value.
        node = parser.getNamespace();

        // Any exception ends parsing silently, and endDocument is then not called.
        try
        {
            while (true)
            {
                // Get the next event
                event = parser.next();

                name = parser.getName();


                // Start tag?
                if (event == XmlPullParser.START_TAG)
                {
                    // Copy any attributes of this element into a cache of
                    // name/value pairs so they can be passed on.
                    int cnt = parser.getAttributeCount();

                    // With no attributes the feed parser receives null, not an empty cache.
                    if (cnt != 0)
                    {
                        StringPairCache attributes = new StringPairCache(cnt);

                        // And now move the attributes
                        for (int i = 0; i < cnt; i++)
                            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));

                        // Pass the call onwards.
                        feed.startElement(node, name, attributes, bookmarks);

                        // Clean the cache when done.
                        attributes.clear();
                        // The cache is emptied right after the call, so startElement must not keep
                        // the reference.
                        attributes = null;
                    }
                    else
                    {
                        // No attributes given
                        feed.startElement(node, name, null, bookmarks);
                    }
                }
                // End tag?
                else if (event == XmlPullParser.END_TAG)
                {
                    // Pass the "end tag" event to the callback.
                    feed.endElement(node, name, bookmarks);
                }
                // Text?
                else if (event == XmlPullParser.TEXT)
                {
                    // Get the current text buffer (as a string)
                    text = parser.getText();

                    if (text == null)
                    {
                        continue;
                    }

                    // Whitespace-only text is dropped, so the feed parser never receives an empty
                    // run.
                    text = text.trim();

                    // Ignore empty text fields
                    if (text.length() == 0)
                    {
                        text = null;
                        continue;
                    }

                    // Remove excess whitespace before passing the text on
                    text = MarkupLoader.compactWhitespace(text);

                    char[] chars = text.toCharArray();
                    text = null;

                    // Pass the call onwards.
                    feed.characters(chars, 0, chars.length, bookmarks);

                    chars = null;
                }
                // End of document?
                else if (event == XmlPullParser.END_DOCUMENT)
                {
                    // Finished parsing the document
                    feed.endDocument(bookmarks);
                    break;
                }
            }

        }
        catch (Exception e)
        {
            // Ignore any failure
        }
    }
}
