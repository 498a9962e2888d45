/*
 * Default handler for markup parse events. Text inside a tag becomes a wrapped text component
 * sized to the page. Start tags for body, meta, template, base and card set page properties and
 * register cards in PageCache, and div and span return a line break. The end of a card saves the
 * PageCache state.
 */
package unnamed;

public class BaseTagHandler implements ContextListener {

    public void onContext(WebPage doc) {
    }

    /**
     * Every end tag returns null; only card has a side effect.
     */
    public Component endTag(String ns, String type, WebPage doc) {
        if ("card".equals(type)) {
            PageCache.saveState();
        }

        return null;
    }

    public Component text(char[] buffer, int offset, int length, WebPage doc) {
        WrappedText text;
        String tag;
        String newText;

        // Text is dropped when the page has no open tag.
        tag = doc.peekTag();
        if (tag == null) {
            return null;
        }

        //return if script or style tag
        if ("script".equals(tag) || "style".equals(tag)) {
            return null;
        }

        // The chars are copied into a new string, which takes the page width and the browser font.
        newText = new String(buffer, offset, length);
        text = new WrappedText(newText);
        text.setWidth(doc.getWidth());
        text.setFont(AppState.getBrowserConfig().getFont());

        return text;
    }

    public Component startTag(String ns, String type,
            StringPairCache attrs, WebPage doc) {
        String value;
        int color;

        if ("body".equals(type)) {
            if (attrs != null) {
                // The body text attribute becomes the page's foreground colour.
                if ((value = attrs.get("text")) != null) {
                    color = ColorParser.parseColor(value);
                    doc.setForegroundColor(new Color(color));
                }
            }
            return null;

        } else if ("meta".equals(type)) {
            if (attrs != null) {
                value = attrs.get("content");
                if (value != null) {
                    // Everything after "charset=" becomes the encoding: "text/html; charset=utf-8"
                    // sets "UTF-8", while an empty remainder leaves the encoding unchanged.
                    int index = value.indexOf("charset=");
                    if (index != -1) {
                        String charset = value.substring(index + "charset=".length());
                        if (charset != null) {
                            charset = charset.trim();
                            if (charset.length() == 0) {
                                return null;
                            }

                            doc.setEncoding(charset.toUpperCase());
                        }
                    }
                }
            }
            return null;

        } else if ("template".equals(type)) {

            String str;

            if (attrs != null) {
                // A non-blank onenterforward wins; onenterbackward is used only when it is absent
                // or blank.
                str = attrs.get("onenterforward");
                if (str != null && str.trim().length() != 0) {
                    doc.setBaseUrl(str);
                    return null;
                }
                str = attrs.get("onenterbackward");
                if (str != null && str.trim().length() != 0) {
                    doc.setBaseUrl(str);
                    return null;
                }
            }
            return null;

        } else if ("base".equals(type)) {
            String temp;

            if (attrs != null) {
                temp = attrs.get("href");
                if (temp != null && temp.length() > 0) {
                    doc.setKeywords(temp);
                    temp = null;
                }
            }
            return null;
        } else if ("card".equals(type)) {

            if (attrs != null) {
                value = attrs.get("ontimer");
                // A non-blank ontimer switches the page to full screen and keeps the timer value
                // as its timer URL.
                if (value != null && value.trim().length() != 0) {
                    doc.setFullScreen(true);
                    doc.setTimerUrl(value);
                }

                // An onenterforward equal to the page title is skipped, so onenterbackward and the
                // id handling still run.
                String str = attrs.get("onenterforward");
                if (str != null && str.trim().length() != 0) {
                    if (!str.equals(doc.getTitle())) {
                        doc.setBaseUrl(str);
                        return null;
                    }
                }

                str = attrs.get("onenterbackward");
                if (str != null && str.trim().length() != 0) {
                    doc.setBaseUrl(str);
                    return null;
                }

                str = attrs.get("id");
                if (str != null && str.trim().length() != 0) {

                    //only an http title is kept in front of the card id
                    String keyT = doc.getTitle();
                    if (keyT != null && keyT.trim().length() > 0) {
                        if (keyT.toLowerCase().startsWith("http://")) {
                            PageCache.reservePage(keyT + '#' + str);
                        } else {
                            PageCache.reservePage('#' + str);
                        }
                    } else {
                        PageCache.reservePage('#' + str);
                    }

                    // Only the first card with an id sets the page key.
                    if (PageCache.getPageKey() == null) {
                        PageCache.setPageKey(str);
                    }
                    str = null;
                } else {
                    // A card without an id is reserved and keyed under the page title.
                    str = doc.getTitle();

                    PageCache.reservePage(str);
                    PageCache.setPageKey(str);
                }
                PageCache.setCurrentTitle(attrs.get("title"));
                // Only the card that is shown (the page key) gives the page its title.
                if (PageCache.getCurrentKey() != null && PageCache.getCurrentKey().equals(PageCache.getPageKey())) {
                    doc.setDisplayTitle(attrs.get("title"));
                }
            } else {
                // A card with no attributes reserves the page title and leaves the page key as it
                // is.
                PageCache.reservePage(doc.getTitle());
            }

            return null;
        } else if ("div".equals(type) || "span".equals(type)) {
            return LineBreak.getInstance();
        }

        return null;
    }
}
