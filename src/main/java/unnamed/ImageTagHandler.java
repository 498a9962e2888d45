/*
 * Turns img tags into image components whose source URL is resolved against the page title. An
 * image already held by the page is reused; otherwise a new named image is created, and the
 * component listens for its load. An image inside an anchor takes the anchor's href as its link
 * target. Text and end tags produce nothing here.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageTagHandler extends BaseTagHandler {

    /**
     * Returns null when the page, its open tag, the tag enclosing it or the attributes are missing.
     */
    public Component startTag(String ns, String type,
            StringPairCache attrs, WebPage doc) {
        String tag;
        String current;
        String alt;
        String src;
        String url;
        String name;
        String parented;
        NamedImage inimg;
        ImageElement img = null;
        TextLabel parent;

        if (doc == null) {
            return null;
        }
        // Popping and then peeking reads the tag just below the img before it is pushed back.
        tag = doc.popTag();
        if (tag == null) {
            return null;
        }

        // The enclosing tag is kept before the popped tag is pushed back, because the link check
        // below needs it.
        current = doc.peekTag();
        if (current == null) {
            return null;
        }

        doc.pushTag(tag);

        if (attrs == null) {
            return null;
        }

        // A missing src becomes "", which resolveUrl returns unchanged; a blank one yields a "No
        // image" text item.
        src = attrs.get("src");
        if (src == null) {
            src = "";
        } else if (src.trim().length() == 0) {
            return new TextItem("No image");
        }

        alt = attrs.get("alt");
        if (alt == null) {
            alt = "Image";
        }

        url = resolveUrl(doc.getTitle(), src);

        // Falls back to the id attribute, and becomes the image text only when it is non-empty.
        name = attrs.get("name");

        if (name == null) {
            name = attrs.get("id");
        }

        inimg = doc.getImage(url);
        img = new ImageElement();
        img.setAltText(alt);
        img.setUrl(url);

        // Only when the enclosing tag is "a" is the top open element read, as a TextLabel, for its
        // href.
        if ("a".equals(current) && TagHandler.openElements != null && !TagHandler.openElements.isEmpty()) {

            parent = (TextLabel) TagHandler.openElements.peek();

            if (parent.getHref() != null && parent.getHref().trim() != null) {
                parented = parent.getHref().trim();
                img.setScaled(true);
                img.setLinkTarget(parented);
            }
        }

        // A cached image copies its loaded width and height. An uncached one gets a new
        // NamedImage, with the element registered as its listener.
        if (inimg != null) {
            img.setSource(inimg);
            Image src_img = inimg.getImage();

            if (src_img != null) {
                img.setWidth(src_img.getWidth());
                img.setHeight(src_img.getHeight());
            }
        } else {
            inimg = new NamedImage(url);
            img.setSource(inimg);
            inimg.addListener(img);

            //wml pages only cache the image while the current card is the loaded page
            String language = doc.getLanguage();
            if (language != null && "wml".equals(language)) {
                if (PageCache.getPageKey() != null && PageCache.getCurrentKey() != null && PageCache.getPageKey().equals(PageCache.getCurrentKey())) {
                    doc.putImage(url, inimg);
                }

            } else {
                doc.putImage(url, inimg);
            }

        }

        if (name != null && name.length() > 0) {
            img.setText(name);
        }

        return img;
    }

    //url to load image from
    public static String resolveUrl(String current_url, String url) {
        String host;
        char chr;

        // An empty url is returned as is. One starting with a single slash is appended to the
        // origin of current_url, "//" goes through UrlUtil.resolveUrl, and one starting with '#'
        // or containing "://" is unchanged. Any other is appended to the base URL.
        if (url.length() > 0) {
            chr = url.charAt(0);
            host = UrlUtil.getOrigin(current_url);
            if (chr == '/') {
                if (host.length() > 0) {
                    url = url.startsWith("//") ? UrlUtil.resolveUrl(host, url) : host + url;
                }
            } else if (chr != '#' && url.indexOf("://") == -1) {
                host = UrlUtil.getBaseUrl(current_url);
                url = host + url;
            }
        }

        return url;
    }

    /**
     * Returning null for text and end tags means an img contributes only its start-tag component.
     */
    public Component text(char[] buffer, int offset, int length, WebPage doc) {
        return null;
    }

    public Component endTag(String ns, String type, WebPage doc) {
        return null;
    }
}
