/*
 * Routes parser events for html, wml and rss documents to tag handlers chosen by tag name, and
 * places the components they return into a WebPage. A static table filled once by the first
 * constructor maps each known tag to one of seven shared handlers, and unknown tags use the
 * default one. Start tags are pushed on the view's tag stack before their handler runs, text goes
 * to the handler of the top tag, and end tags are popped after theirs. For wml and rss, output
 * also depends on PageCache keys, and finishDocument lets each handler finish.
 */
package unnamed;

import java.util.Hashtable;

public class MarkupDispatcher {
    /**
     * These handler objects are static, so any state they hold is shared by every dispatcher and
     * every document; findHandler casts them to BaseTagHandler, so each must be one at runtime.
     */
    private static final ContextListener fontHandler = new FontTagHandler();
    private static final ContextListener imageHandler = new ImageTagHandler();
    private static final ContextListener formHandler = new FormTagHandler();
    private static final ContextListener linkHandler = new TagHandler();
    private static final ContextListener wmlHandler = new WmlTaskHandler();
    private static final ContextListener defaultHandler = new BaseTagHandler();
    private static final ContextListener rssHandler = new RssHandler();
    /**
     * Keys are compared case-sensitively, so a tag such as "H1" or "pubdate" falls through to the
     * default handler.
     */
    private static Hashtable tagHandlers = new Hashtable(90);

    public MarkupDispatcher() {
        if (tagHandlers == null)
            tagHandlers = new Hashtable(7);

        // Filling only when empty means later constructions reuse the entries already present
        // instead of rebuilding them.
        if (tagHandlers.isEmpty()) {
            //html
            tagHandlers.put("h1", fontHandler);
            tagHandlers.put("h2", fontHandler);
            tagHandlers.put("h3", fontHandler);
            tagHandlers.put("h4", fontHandler);
            tagHandlers.put("h5", fontHandler);
            tagHandlers.put("h6", fontHandler);
            tagHandlers.put("h7", fontHandler);
            tagHandlers.put("p", fontHandler);
            tagHandlers.put("br", fontHandler);
            tagHandlers.put("b", fontHandler);
            tagHandlers.put("i", fontHandler);
            tagHandlers.put("font", fontHandler);
            // phrase / waptag
            tagHandlers.put("em", fontHandler);
            tagHandlers.put("big", fontHandler);
            tagHandlers.put("small", fontHandler);
            tagHandlers.put("sup", fontHandler);
            tagHandlers.put("sub", fontHandler);
            tagHandlers.put("u", fontHandler);
            tagHandlers.put("pre", fontHandler);
            tagHandlers.put("code", fontHandler);
            tagHandlers.put("tt", fontHandler);
            tagHandlers.put("kbd", fontHandler);
            tagHandlers.put("dfn", fontHandler);
            tagHandlers.put("var", fontHandler);
            tagHandlers.put("samp", fontHandler);
            tagHandlers.put("acronym", fontHandler);
            tagHandlers.put("abbr", fontHandler);
            tagHandlers.put("address", fontHandler);
            tagHandlers.put("blockquote", fontHandler);
            tagHandlers.put("center", fontHandler);
            tagHandlers.put("q", fontHandler);
            tagHandlers.put("cite", fontHandler);
            tagHandlers.put("ins", fontHandler);
            tagHandlers.put("del", fontHandler);
            tagHandlers.put("s", fontHandler);
            tagHandlers.put("strike", fontHandler);
            tagHandlers.put("hr", fontHandler);
            // wml
            tagHandlers.put("onevent", wmlHandler);
            tagHandlers.put("timer", wmlHandler);
            tagHandlers.put("do", wmlHandler);
            tagHandlers.put("prev", wmlHandler);
            tagHandlers.put("refresh", wmlHandler);
            tagHandlers.put("setvar", wmlHandler);
            // form
            tagHandlers.put("form", formHandler);
            tagHandlers.put("input", formHandler);
            tagHandlers.put("textarea", formHandler);
            tagHandlers.put("button", formHandler);
            tagHandlers.put("select", formHandler);
            tagHandlers.put("optgroup", formHandler);
            tagHandlers.put("option", formHandler);
            tagHandlers.put("label", formHandler);
            tagHandlers.put("fieldset", formHandler);
            tagHandlers.put("legend", formHandler);
            // ul/li and stuff // ol/li, dir, dl/dt/dd, menu
            tagHandlers.put("ul", formHandler);
            tagHandlers.put("ol", formHandler);
            tagHandlers.put("dir", formHandler);
            tagHandlers.put("dl", formHandler);
            tagHandlers.put("menu", formHandler);
            tagHandlers.put("dt", formHandler);
            tagHandlers.put("dd", formHandler);
            tagHandlers.put("li", formHandler);
            // post
            tagHandlers.put("postfield", formHandler);
            // go
            tagHandlers.put("go", formHandler);
            tagHandlers.put("commandlabel", formHandler);

            // Links
            tagHandlers.put("a", linkHandler);
            tagHandlers.put("anchor", linkHandler);

            /****************** RSS Documents Support *****************/
            tagHandlers.put("rss", rssHandler);
            tagHandlers.put("channel", rssHandler);
            tagHandlers.put("item", rssHandler);
            tagHandlers.put("link", rssHandler);
            tagHandlers.put("title", rssHandler);
            tagHandlers.put("description", rssHandler);
            tagHandlers.put("image", rssHandler);
            tagHandlers.put("url", rssHandler);
            tagHandlers.put("pubDate", rssHandler);

            tagHandlers.put("guid", rssHandler);
            tagHandlers.put("author", rssHandler);
            tagHandlers.put("language", rssHandler);
            tagHandlers.put("copyright", rssHandler);
            tagHandlers.put("managingEditor", rssHandler);
            tagHandlers.put("webMaster", rssHandler);
            tagHandlers.put("lastBuildDate", rssHandler);
            tagHandlers.put("category", rssHandler);
            tagHandlers.put("generator", rssHandler);
            tagHandlers.put("docs", rssHandler);
            tagHandlers.put("cloud", rssHandler);
            tagHandlers.put("ttl", rssHandler);
            tagHandlers.put("rating", rssHandler);
            tagHandlers.put("textInput", rssHandler);
            tagHandlers.put("skipHours", rssHandler);
            tagHandlers.put("skipDays", rssHandler);
            tagHandlers.put("source", rssHandler);
            tagHandlers.put("enclosure", rssHandler);

            tagHandlers.put("cloud", rssHandler);

            tagHandlers.put("comments", rssHandler);

            // structure
            tagHandlers.put("html", defaultHandler);
            tagHandlers.put("head", defaultHandler);
            tagHandlers.put("script", defaultHandler);
            tagHandlers.put("meta", defaultHandler);
            tagHandlers.put("base", defaultHandler);
            tagHandlers.put("basefont", defaultHandler);
            tagHandlers.put("style", defaultHandler);
            tagHandlers.put("applet", defaultHandler);
            tagHandlers.put("object", defaultHandler);
            tagHandlers.put("param", defaultHandler);
            tagHandlers.put("wml", defaultHandler);
            tagHandlers.put("template", defaultHandler);
            tagHandlers.put("card", defaultHandler);
            tagHandlers.put("noop", defaultHandler);
            // image
            tagHandlers.put("img", imageHandler);

        }
    }
    public void closeDocument(WebPage view) {
        if (view == null) return;
        view.removeAll();
        view.repaint();
    }

    public void handleElementStart(String dtd, String tagname, StringPairCache attrs, WebPage view) {
        // A null tag or view drops the event without touching the tag stack; handleElementEnd
        // makes the same check, so a dropped start has no pop either.
        if ((tagname == null) || (view == null)) return;

        // Pushing before the handler runs lets the text inside and the matching end tag find this
        // tag on top of the stack.
        view.pushTag(tagname);

        BaseTagHandler handler = findHandler(tagname);
        Component comp = handler.startTag(dtd, tagname, attrs, view);

        dispatchOutput(view, comp);
    }

    public void handleText(char[] ch, int start, int length, WebPage view) {
        if (view == null)
            return;
        // Text is given to the handler of the innermost open tag; text that arrives while the
        // stack is empty is dropped.
        String tag = view.peekTag();
        if (tag == null) {
            return;
        }
        BaseTagHandler def = findHandler(tag);
        Component comp = def.text(ch, start, length, view);
        if (comp != null) {
            dispatchOutput(view, comp);
        }
    }

    /**
     * For wml and rss a component is recorded in PageCache only while both the current key and the
     * page key are set, and is added to the view only when the two keys are equal; with current
     * key "a" and page key "b" it is cached but not shown. Any other language adds it straight to
     * the view, and a null component is ignored.
     */
    private void dispatchOutput(WebPage view, Component comp) {
        if (comp != null) {
            if ("wml".equals(view.getLanguage())) {
                if (PageCache.getCurrentKey() != null && PageCache.getPageKey() != null) {
                    PageCache.addRecord(comp);
                    if (PageCache.getCurrentKey().equals(PageCache.getPageKey())) {
                        view.add(comp);
                    }
                }
            } else if ("rss".equals(view.getLanguage())) {
                if (PageCache.getCurrentKey() != null && PageCache.getPageKey() != null) {
                    PageCache.addRecord(comp);
                    if (PageCache.getCurrentKey().equals(PageCache.getPageKey())) {
                        view.add(comp);
                    }
                }
            } else {
                view.add(comp);
            }
        }
    }

    public void handleElementEnd
            (
                    String dtd, String tagname, WebPage view) {
        if ((tagname == null) || (view == null))
            return;

        BaseTagHandler def = findHandler(tagname);

        // endTag runs before popTag, so while the handler works the closing tag is still on top of
        // the stack.
        Component comp = def.endTag(dtd, tagname, view);
        view.popTag();

        if (comp != null) {
            // Follows the same key rules as dispatchOutput, except that for wml the component is
            // added to the view before it is recorded.
            if ("wml".equals(view.getLanguage())) {
                if (PageCache.getCurrentKey() == null || PageCache.getPageKey() == null)
                    return;

                if (PageCache.getCurrentKey() != null && PageCache.getCurrentKey().equals(PageCache.getPageKey()))
                    view.add(comp);
                PageCache.addRecord(comp);
            } else if ("rss".equals(view.getLanguage())) {
                if (PageCache.getCurrentKey() == null || PageCache.getPageKey() == null)
                    return;
                PageCache.addRecord(comp);
                if (PageCache.getCurrentKey().equals(PageCache.getPageKey())) {
                    view.add(comp);
                }

            } else {
                view.add(comp);
            }
        }

    }

    /**
     * Shows the message as red wrapped text in the configured browser font, appended after
     * whatever the view already holds; the loader uses it to report a parse error.
     */
    public void showMessage(String msg, WebPage view) {
        WrappedText text = new WrappedText(msg);
        text.setFillStyle(new Color(0xff0000));
        text.setFont(AppState.getBrowserConfig().getFont());
        view.add(text);

    }

    /**
     * Called after the document is completely loaded.
     */
    public synchronized void finishDocument(WebPage view) {

        //  finish renderer.
        rssHandler.onContext(view);

        // Each shared handler receives the finished view, with the rss handler going first, before
        // the reset below.
        fontHandler.onContext(view);
        linkHandler.onContext(view);
        imageHandler.onContext(view);
        formHandler.onContext(view);
        wmlHandler.onContext(view);

        // For rss the feed counters are reset to 0 and the page key cleared. Until a key is
        // set again, dispatchOutput places no wml or rss components.
        if ("rss".equals(view.getLanguage())) {
            AppState.feedItemCount = 0;
            AppState.feedPageCount = 0;
            PageCache.setPageKey(null);
        }

        // When a base URL is known and differs from the page title, the view opens that base URL
        // again through view.open; when the title equals the URL or no base URL is set, nothing
        // more happens.
        String currentUrl = view.getBaseUrl();

        if (currentUrl != null) {
            String title = view.getTitle();
            if (!currentUrl.equals(title)) {
                view.open(view.getBaseUrl(), null, false);
            }
        }
    }

    /**
     * Null or unregistered names get the default handler, so callers never receive null.
     */
    private BaseTagHandler findHandler(String name) {
        BaseTagHandler result = (BaseTagHandler) defaultHandler;
        if ((name != null) && (tagHandlers != null))
            if (tagHandlers.containsKey(name))
                result = (BaseTagHandler) (tagHandlers.get(name));

        return result;
    }
}
