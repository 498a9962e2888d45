package unnamed;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser behind page and feed parsing: kXML2's parser, relaxed so that HTML's loose
 * markup still reads.
 */
public class XmlReader extends KXmlParser {
    public void parse(InputStream in, String encoding) throws XmlPullParserException {
        setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        setInput(in, encoding);
    }
}
