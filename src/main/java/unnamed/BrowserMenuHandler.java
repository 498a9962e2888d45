/*
 * Routes menu and soft-key command names to actions on the current browser tab. handleCommand and
 * handleAction first ask findHandler, which lazily fills a name-to-ValueListener table with one
 * shared listener per command group. handleCommand then discards that table, so each call rebuilds
 * only the group it needs. Names without a listener fall through to string comparisons that open
 * local pages, show setting and history windows, or queue work on TaskQueue. Screens shown through
 * showScreen push the previous Displayable on ScreenStack, and the text box and dialog paths pop
 * it to return.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.fensator.gorilla.Main;

public class BrowserMenuHandler implements Listener, CommandListener {
  private final BrowserController app;
  private final FocusNavigator tabs;
  /**
   * Page the commands act on; handleCommand reassigns it from the focused tab on every call, so a
   * value given to setBrowser only lasts until the next command.
   */
  private WebPage browser;
  private HistoryWindow historyScreen;
  private NetSettingScreen netSettingScreen;
  /**
   * Name-to-listener table. handleCommand clears it and sets it to null after each lookup, while
   * handleAction leaves it filled for later calls.
   */
  private Hashtable handlers = null;
  /**
   * These three fields hold a listener only while registerHandlers fills its group. They are reset
   * to null afterwards, so the table keeps the only reference.
   */
  private ValueListener pageHandler = null;
  private ValueListener cleanupHandler = null;
  private ValueListener bookmarkHandler = null;
  private TextBox urlTextBox;
  private Dialog confirmDialog;
  private static BrowserMenuHandler INSTANCE = null;

  // Lazily registers the handler group that serves the given command
  private void registerHandlers(String name) {
    // Created on first use and again after handleCommand has dropped it.
    if(handlers == null) {
      handlers = new Hashtable(10);
    }
    // Any name of a group registers every key of that group to one shared listener, so later
    // lookups in the same group need no new object. The containsKey checks keep entries that are
    // already present.
    if("currentLinkText".equals(name) || "currentLinkURL".equals(name) || "pageText".equals(name)
        || "Clipboard".equals(name) || "SMS".equals(name) || "user".equals(name) || "calling".equals(name)) {
      if(pageHandler == null) {
        // The ClipboardController singleton serves the link text, link URL, page text and
        // clipboard keys.
        pageHandler = ClipboardController.getInstance();
      }
      if(!handlers.containsKey("currentLinkText")) {
        handlers.put("currentLinkText", pageHandler);
      }
      if(!handlers.containsKey("currentLinkURL")) {
        handlers.put("currentLinkURL", pageHandler);
      }
      if(!handlers.containsKey("pageText")) {
        handlers.put("pageText", pageHandler);
      }
      if(!handlers.containsKey("Clipboard")) {
        handlers.put("Clipboard", pageHandler);
      }
      pageHandler = null;
    }
    // Cleanup group; a new CleanupListener is made each time the table is rebuilt.
    if("cleanHistory".equals(name) || "cleanCache".equals(name) || "cleanCookie".equals(name)
        || "closeImage".equals(name)) {
      if(cleanupHandler == null) {
        cleanupHandler = new CleanupListener();
      }
      if(!handlers.containsKey("cleanHistory")) {
        handlers.put("cleanHistory", cleanupHandler);
      }
      if(!handlers.containsKey("cleanCache")) {
        handlers.put("cleanCache", cleanupHandler);
      }
      if(!handlers.containsKey("cleanCookie")) {
        handlers.put("cleanCookie", cleanupHandler);
      }
      if(!handlers.containsKey("closeImage")) {
        handlers.put("closeImage", cleanupHandler);
      }
      cleanupHandler = null;
    }
    // Bookmark group, served by one BookmarkCommandHandler for all three keys.
    if("myBookMark".equals(name) || "bookMark".equals(name) || "permanentBookmark".equals(name)) {
      if(bookmarkHandler == null) {
        bookmarkHandler = new BookmarkCommandHandler();
      }
      if(!handlers.containsKey("myBookMark")) {
        handlers.put("myBookMark", bookmarkHandler);
      }
      if(!handlers.containsKey("bookMark")) {
        handlers.put("bookMark", bookmarkHandler);
      }
      if(!handlers.containsKey("permanentBookmark")) {
        handlers.put("permanentBookmark", bookmarkHandler);
      }
      bookmarkHandler = null;
    }
    // Asks for a collection once the temporary references have been dropped.
    System.gc();
  }

  /**
   * Registration runs before the lookup, so the entry exists for any covered name; a null name or
   * an uncovered name yields null.
   */
  private ValueListener findHandler(String name) {
    if(name != null) {
      registerHandlers(name);
      if(handlers != null && handlers.containsKey(name)) {
        return (ValueListener) handlers.get(name);
      }
    }
    return null;
  }

  public static BrowserMenuHandler getInstance() {
    // Lazily creates the single shared instance on first call.
    if(INSTANCE == null) {
      INSTANCE = new BrowserMenuHandler();
    }
    return INSTANCE;
  }

  private BrowserMenuHandler() {
    // The controller and its tab navigator are fetched once and kept for the instance's life.
    app = BrowserController.getInstance();
    tabs = app.getTabs();
  }

  public WebPage setBrowser(WebPage view) {
    return browser = view;
  }

  public void handleCommand(String command) {
    // Rebinds to the current tab first, so every branch below acts on the page the user sees.
    browser = tabs.getPane(tabs.getCurrentIndex());
    // Try to find a registered handler
    ValueListener l = findHandler(command);
    // The table is dropped right after lookup, so the found listener stays reachable only through
    // l for this call.
    if(handlers != null) {
      handlers.clear();
      handlers = null;
    }
    if(l != null) {
      l.onValue(command);
    } else {
      if("exit".equals(command)) {
        ExitHandler.getInstance().showExitDialog();
      } else if("pointURL".equals(command)) {
        // The text box is built once and shared by pointURL and toURL. This instance receives its
        // Visit, Back and Paste commands through commandAction.
        if(urlTextBox == null) {
          urlTextBox = new TextBox("Enter site", "", 1000, TextField.ANY);
          urlTextBox.addCommand(new Command("Visit", Command.OK, 0));
          urlTextBox.addCommand(new Command("Back", Command.EXIT, 0));
          urlTextBox.addCommand(new Command("Paste", Command.ITEM, 0));
          urlTextBox.setCommandListener(this);
        }
        // The current screen is pushed first so that Back can pop back to it.
        showScreen(urlTextBox);
      } else if("rightbutton".equals(command)) {
        // On a focusable page the right key stops loading. In display mode 1 the loader is
        // released, loading is cancelled, the mode is set to 0 and the pause state changes. In
        // mode 0 loading is cancelled and the page goes back one step.
        if(browser.isFocusable()) {
          if(browser.getDisplayMode() == 1) {
            // Stop loading in any case
            browser.releaseLoader();
            Thread.yield();
            browser.cancelLoading();
            browser.setDisplayMode(0);
            browser.changePauseState((byte) 1);
            // Pages whose title starts with Config.appsPrefix lose focus, so the next right key
            // takes the non-focusable branch.
            if(browser.getTitle().startsWith(Config.appsPrefix)) {
              browser.setFocusable(false);
            }
          } else if(browser.getDisplayMode() == 0) {
            // Stop loading in any case
            Thread.yield();
            browser.cancelLoading();
            browser.goBack();
          }
        } else {
          // When the page is not focusable, the right command's text decides: "Switch" toggles the
          // selection of the focused component on the bookmark home page.
          String clText = app.getCommandBar().getRightCommand().getText2();

          if("Switch".equals(clText)) {
            HomePage ah = app.getBookmarks();
            if(ah != null) {
              ah.toggleSelection(app.getFocusedComponent());
            }
            l = null;
          }
          l = null;
        }
      } else if("toURL".equals(command)) {
        if(urlTextBox == null) {
          urlTextBox = new TextBox("Enter site", "", 1000, TextField.ANY);
          urlTextBox.addCommand(new Command("Visit", Command.OK, 0));
          urlTextBox.addCommand(new Command("Back", Command.EXIT, 0));
          urlTextBox.addCommand(new Command("Paste", Command.ITEM, 0));
          urlTextBox.setCommandListener(this);
        }
        showScreen(urlTextBox);
      } else if("search".equals(command)) {
        SearchScreen searchScreen = new SearchScreen();
        searchScreen.setText("search");
        searchScreen.showSearchForm();
      } else if("back".equals(command)) {
        if(browser != null) {
          browser.goBack();
        }
      } else if("forward".equals(command)) {
        if(browser != null) {
          browser.goForward();
        }
      } else if("refresh".equals(command)) {
        reloadPage();
      } else if("homepage".equals(command)) {
        goHomepage();
      } else if("channelUpdate".equals(command)) {
        // With proxy use on, the user confirms first and the answer arrives in onEvent. Otherwise
        // a channel report that includes history is queued at once.
        if(AppState.useProxy) {
          // The dialog is created once, with this instance as its listener.
          if(confirmDialog == null) {
            confirmDialog = new Dialog(null, "Home has updated content, whether or not to update, click \"OK\" or \"cancel\" Chinese   \u00bb English   Translate");
            confirmDialog.setCommandText("OK");
            confirmDialog.setCommandLabel("Cancel");
            confirmDialog.setListener(this);
          }
          confirmDialog.show();
        } else {
          ChannelReporter update = new ChannelReporter(true);
          update.sendHistory=true;
          TaskQueue.getInstance().enqueue(update);
        }
      } else if("update".equals(command)) {
        // The update check runs from the task queue, not on the calling thread.
        UpdateChecker checker = new UpdateChecker(true);
        TaskQueue.getInstance().enqueue(checker);
      } else {
        // The canvas size is used to size the full-screen windows below.
        PlatformInfo deviceInfo = AppState.getDeviceInfo();
        if("history".equals(command)) {
          if(browser != null) {
            // Records the history page as visited before its window opens.
            browser.recordVisit("appwin://history");
          }
          // The history window is created once at full canvas size; initTitle runs on every show.
          if(historyScreen == null) {
            historyScreen = new HistoryWindow();
            historyScreen.setBounds(0, 0, deviceInfo.getCanvasWidth(), deviceInfo.getCanvasHeight());
          }
          historyScreen.initTitle();
          historyScreen.setVisible(true);
        } else if("netSetting".equals(command)) {
          if(netSettingScreen == null) {
            netSettingScreen = new NetSettingScreen();
            netSettingScreen.setBounds(0, 0, deviceInfo.getCanvasWidth(), deviceInfo.getCanvasHeight());
          }

          netSettingScreen.setVisible(true);
        } else if("displaySkin".equals(command)) {
          ThemeMenu menu = ThemeMenu.getInstance();
          menu.setBounds(0, 0, deviceInfo.getCanvasWidth(), deviceInfo.getCanvasHeight());
          menu.initSoftKeys();
          menu.setVisible(true);
        } else if("helpQuestion".equals(command)) {
          // The help, about, key and helper pages open local paths that start with "#".
          browser.open("#/wml/help.wml", null, true);
        } else if("about".equals(command)) {
          browser.open("#/wml/aboutsoft.wml", null, true);
        } else if("shortkey".equals(command)) {
          browser.open("#/wml/keys.wml", null, true);
        } else if("helper".equals(command)) {
          browser.open("#/wml/helper.wml", null, true);
        } else if("bookmark1".equals(command)) {
          // bookmark1 to bookmark5 map to indices 0 to 4.
          openBookmark(0);
        } else if("bookmark2".equals(command)) {
          openBookmark(1);
        } else if("bookmark3".equals(command)) {
          openBookmark(2);
        } else if("bookmark4".equals(command)) {
          openBookmark(3);
        } else if("bookmark5".equals(command)) {
          openBookmark(4);
        } else if("gorillabbs".equals(command)) {
          // Suspends the controller before opening the fixed address.
          app.setSuspended(true);
          browser.open("http://bbs.example/wap/", null, false);
        }
      }
    }

  }

  private void openBookmark(int num) {
    // Opens only one of the first five bookmarks, using its title as the URL. Example: with three
    // bookmarks and num 3, the limit is min(3, 5) = 3, so it returns. A null list does nothing.
    final Bookmark[] bookmarks = browser.getBookmarks();
    if(bookmarks != null) {
      final int count = bookmarks.length;
      if(num >= (count > 5 ? 5 : count)) {
        return;
      }
      String url = bookmarks[num].getTitle();
      browser.open(url, null, false);
    }
  }

  private void reloadPage() {
    // Reloads by page title. A title starting with '#' is a local page opened again directly; any
    // other title is queued as a GET through PageLoader. A null or empty title does nothing.
    final String pref = browser.getTitle();
    if(pref != null && pref.length() > 0) {
      if(pref.charAt(0) == '#') {
        if("#apps:1".equals(pref)) {
          browser.open(pref, null, true);
        }
        // Local app
        browser.open(pref, null, false);
      } else {
        PageLoader ul = new PageLoader(browser);
        ul.setRequest(pref, Config.methodGet, null);
        TaskQueue.getInstance().enqueue(ul);
      }
    }
  }

  private void goHomepage() {
    // Does nothing on the "#apps:1" page; otherwise the bookmark home page, if present, shows its
    // tabs for the current page.
    if("#apps:1".equals(browser.getTitle())) {
      return;
    }
    final HomePage ah = BrowserController.getInstance().getBookmarks();
    if(ah != null) {
      ah.showTabs(browser);
    }
  }

  /********** Listener methods **********/
  public void onEvent(CommandEvent event) {
    // Acts only while a Dialog is the top screen. An "openmenu" action queues a channel report
    // with history, and any other action pops ScreenStack back onto the display.
    if(AppState.getCanvasHolder().getTopScreen() instanceof Dialog) {
      if(event.getAction().equals("openmenu")) {
        ChannelReporter update = new ChannelReporter(true);
        update.sendHistory=true;
        TaskQueue.getInstance().enqueue(update);
      } else {
        Main.display.setCurrent(ScreenStack.pop());
      }
    }
  }

  /********** CommandListener methods **********/
  public void commandAction(Command cmd, Displayable d) {
    // Both branches share one handler, so any TextBox this instance listens to is handled by
    // command label.
    if(d == urlTextBox) {
      handleTextBoxCommand(cmd, d);
    } else if(d instanceof TextBox) {
      handleTextBoxCommand(cmd, d);
    }
  }

  private void showScreen(Displayable screen) {
    // Push before setCurrent so that a later pop restores the screen shown now.
    ScreenStack.push(Main.display.getCurrent());
    Main.display.setCurrent(screen);
  }

  private void handleTextBoxCommand(Command cmd, Displayable d) {
    // Dispatch is by label text, so these strings must match the Command labels created in
    // handleCommand.
    String cl = cmd.getLabel();
    if("Visit".equals(cl)) {
      String url = ((TextBox) d).getString();
      if(url != null && url.length() > 0) {
        if(!UrlUtil.isAbsoluteUrl(url)) {
          url = "http://" + url;
        }

        // The origin of the address is stored as the page keywords before it opens.
        String keywords = UrlUtil.getOrigin(url);
        browser.setKeywords(keywords);
        Thread.yield();
        browser.open(url, null, false);
      }
      url = null;
      // Visit returns straight to the canvas host in full-screen mode instead of popping
      // ScreenStack.
      Canvas holder = (Canvas) AppState.getCanvasHolder().getHost();
      holder.setFullScreenMode(true);
      Main.display.setCurrent(holder);
      holder = null;
      cl = null;
    } else if(cl.equals("Cancel")) {
      // Cancel and OK pop the stack and show the command bar input; Back only pops.
      app.setSuspended(true);
      Main.display.setCurrent(ScreenStack.pop());
      app.getCommandBar().showInput();
    } else if(cl.equals("Back")) {
      app.setSuspended(true);
      Main.display.setCurrent(ScreenStack.pop());
    } else if(cl.equals("OK")) {
      app.setSuspended(true);
      Main.display.setCurrent(ScreenStack.pop());
      app.getCommandBar().showInput();
    } else if("Paste".equals(cl)) {
      TextBox tb = (TextBox) d;
      // Paste fills the box from the clipboard controller.
      ClipboardController.getInstance().pasteInto(tb);
      tb = null;
    }
  }

  public void handleAction(String name, String param) {
    // A listener found in the table gets onValue when param is empty and onValuePair otherwise.
    // Unlike handleCommand, the table is kept afterwards.
    if(name == null) {
      return;
    }

    // Try to find a registered handler
    ValueListener l = findHandler(name);
    if(l != null) {
      if(param == null || param.length() == 0) {
        l.onValue(name);
      } else {
        l.onValuePair(name, param);
      }
      return;
    }
    if("addBookmark".equals(name)) {
      // param has the form "title_:_url", split at the first "_:_"; the skip of three characters
      // matches the separator length. Example: "Home_:_abc" gives title "Home" and url "abc".
      // Without the separator nothing happens.
      int div = param.indexOf("_:_");
      if(div != -1) {
        String title = param.substring(0, div);
        String url =
            param.substring(div + " : "
                .length());

        // The bookmark screen is sized to the full canvas and filled with both fields.
        BookmarkScreen bm = BookmarkScreen.getInstance();
        PlatformInfo deviceInfo = AppState.getDeviceInfo();
        bm.setBounds(0, 0, deviceInfo.getCanvasWidth(), deviceInfo.getCanvasHeight());
        bm.setEditName(title);
        bm.setEditAddress(url);
        bm.initSoftKeys();
      }
    }
  }
}
