/*
 * Turns an activated link component into navigation. navigate takes the href from a TextLabel,
 * either building it from the label's UrlBuilder or expanding $( templates in its href, or from an
 * ImageElement's link target. It resolves the href against the current tab's page with resolveUrl.
 * The URL is then opened in that page, or, when its extension is in MimeTypes.extensionToMime, a
 * notice is shown and the URL is passed to platformRequest. Null or empty hrefs and unresolved
 * URLs end navigation with no page opened.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import net.fensator.gorilla.Main;

public class LinkHandler
{
  private LinkHandler()
  {
  }

  public static void navigate(Component component)
  {
    String href = "";
    UrlBuilder urlBuilder = null;
    BrowserController browserController = BrowserController.getInstance();
    browserController.setNavigating(true);
    FocusNavigator tabs = browserController.getTabs();
    WebPage currentPage = tabs.getPane(tabs.getCurrentIndex());
    if ((component instanceof TextLabel)) {
      TextLabel item = (TextLabel)component;
      String target = item.getHref();
      urlBuilder = item.getAction();
      // A blank href with an action takes its URL from the builder; otherwise the href is trimmed
      // and any $( template expanded.
      href = ((target == null) || (target.trim().length() == 0)) && (urlBuilder != null) ? urlBuilder.buildUrl() : expandVariables(target, currentPage);
      
      if (href == null) {
        return;
      }
      
      if (href.length() == 0)
      {
        return;
      }
      
    }
    else if ((component instanceof ImageElement)) {
      href = ((ImageElement)component).getLinkTarget();
      
      if ((href == null) || (href.length() == 0))
      {
        return;
      }
      
    }

    
    String targetUrl = resolveUrl(currentPage, href);
    if ((targetUrl == null) || (targetUrl.length() == 0)) {
      return;
    }

    if (urlBuilder != null) {
      String method = urlBuilder.getMethod().toLowerCase();
      // A non-POST request for the page's own URL is dropped, so only a POST resubmits the current
      // page.
      if ((targetUrl.equals(currentPage.getTitle())) && (!"post".equals(method)))
      {
        return;
      }
    }

    targetUrl = targetUrl.trim();
    Thread.yield();
    String encodedTarget = null;
    // Only a POST from a TextLabel carries an encoded target to open.
    if ((component instanceof TextLabel)) {
      if (urlBuilder != null)
        if ("post".equals(urlBuilder.getMethod().toLowerCase()))
          encodedTarget = urlBuilder.getEncodedTarget();

    }

    String lowercaseUrl = targetUrl.toLowerCase();
    int dotIndex = lowercaseUrl.lastIndexOf('.');
    if (dotIndex == -1)
    {
      currentPage.open(targetUrl, encodedTarget, false);
      
      return;
    }
    String extension = lowercaseUrl.substring(dotIndex);
    int slashIndex = extension.lastIndexOf('/');
    if (slashIndex > -1) {
      extension = extension.substring(slashIndex);
    }
    // Path parameters and the query after the extension are not part of it.
    int semicolonIndex = extension.indexOf(';');
    if (semicolonIndex > -1) {
      extension = extension.substring(0, semicolonIndex);
    }
    int questionIndex = extension.indexOf('?');
    if (questionIndex > -1) {
      extension = extension.substring(0, questionIndex);
    }

    String mimeType = null;
    if (MimeTypes.extensionToMime.containsKey(extension)) {
      mimeType = (String)MimeTypes.extensionToMime.get(extension);
    }
    if (mimeType != null) {
      // known download types are handed to the platform
      InstallPrompt.getInstance().showLocalNotice();
      try {
        Main.getInstance().platformRequest(targetUrl);
      }
      catch (ConnectionNotFoundException e) {
      }

    }
    else
    {
      currentPage.open(targetUrl, encodedTarget, false);
    }
  }

  /**
   * Only the first "$(" and first ')' are checked. The text before "$(" becomes the base URL and
   * the rest the template, built as GET in the page's encoding. The trimmed text is returned when
   * nothing is expanded or the builder returns null.
   */
  private static String expandVariables(String targetUrl, WebPage page) {
    if ((targetUrl != null) && (((targetUrl = targetUrl.trim()).length() > 0)) && (page != null)) {
      int startIndex = targetUrl.indexOf("$(");
      int endIndex = targetUrl.indexOf(')');
      if ((startIndex != -1) && (endIndex != -1)) {
        UrlBuilder builder = new UrlBuilder();
        builder.setBaseUrl(targetUrl.substring(0, startIndex));
        builder.setTemplate(targetUrl.substring(startIndex));
        builder.setMethod("get");
        builder.setCharset(page.getEncoding());
        builder.setContext(page);

        String builtUrl = builder.buildUrl();
        if (builtUrl != null)
          return builtUrl;
      }
    }
    return targetUrl;
  }

  public static String resolveUrl(WebPage currentPage, String href)
  {
    String root = currentPage.getKeywords();
    String pageUrl = currentPage.getTitle();
    String resolvedUrl = null;
    if (href != null) {
      if (UrlUtil.isAbsoluteUrl(href)) {
        if ((href.startsWith("http://")) || (href.startsWith("https://")))
          resolvedUrl = href;
        else if (href.startsWith("wtai://wp/mc;")) {
          Main.dialWtai(href);
        }
      }
      else if (pageUrl == null) {
        resolvedUrl = href;
      } else {
        if (root == null) {
          root = UrlUtil.getOrigin(pageUrl);
        }
        char firstChar = href.charAt(0);
        if (firstChar == '/') {
          resolvedUrl = href.startsWith("//") ? UrlUtil.resolveUrl(root, href) : root + href;
        } else if (firstChar == '#') {
          if (pageUrl.charAt(0) == '#') {
            resolvedUrl = href;
          } else if (PageCache.getCachedPage(href) != null) {
            resolvedUrl = href;
          } else {
            int hashIndex = pageUrl.indexOf('#');
            if (hashIndex != -1) {
              pageUrl = pageUrl.substring(0, hashIndex);
              resolvedUrl = pageUrl + href;
            } else {
              resolvedUrl = pageUrl + href;
            }
          }
        }
        else if (pageUrl.charAt(0) == '#') {
          resolvedUrl = "http://" + href;
        } else {
          String base = UrlUtil.getBaseUrl(pageUrl);
          resolvedUrl = base + href;
        }
      }
    }
    return resolvedUrl;
  }
}
