/*
 * Handles leaving the application: shows a yes/no dialog, and exit() writes the persistent state
 * to RecordManager entries before ending the MIDlet. The order is bookmarks, search history, tab
 * history, settings, cookies, clipboard, then saveAll, stopping the memory watchdog and
 * notifyDestroyed. The save steps for bookmarks, search history, settings and clipboard catch
 * their own exceptions, so their failure does not stop the rest. An exception from the history or
 * cookie step reaches exit's own catch, which silently skips every remaining step.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDletStateChangeException;

import net.fensator.gorilla.Main;

public class ExitHandler implements Listener
{
    private static ExitHandler instance;
    /**
     * Shared dialog; onEvent sets it to null on any action other than "openmenu", so the next
     * showExitDialog builds a fresh one.
     */
    private static Dialog dialog;

    private ExitHandler()
    {

    }

    public static ExitHandler getInstance()
    {
        if (instance == null)
        {
            instance = new ExitHandler();
        }
        return instance;
    }

    /**
     * Reuses an existing dialog, and registers this handler as listener so button presses reach
     * onEvent.
     */
    void buildExitDialog()
    {
        if (dialog == null)
        {
            dialog = new Dialog();
        }

        dialog.setCommandText("Yes ");

        dialog.setCommandLabel("No");

        dialog.setTitle("From the");
        dialog.setText("Sure To Exit? You are using Gorilla Browser Translated by ~kimlee~");

        dialog.setListener(this);
    }

    private static void saveBookmarks(BookmarkManager mgr)
    {
        try
        {
            byte[] data = mgr.toBytes();
            RecordManager.getInstance().writeEntry("Gorilla.Bookmark", data);
        }
        catch (IOException ex)
        {
        }
    }

    private static void saveClipboard(Clipboard clipboard)
    {
        try
        {
            byte[] data = clipboard.serialize();
            RecordManager.getInstance().writeEntry("Gorilla.Clipboard", data);
        }
        catch (IOException ex)
        {
        }
    }

    private static void saveSettings()
    {
        try
        {
            byte[] sdata = AppState.serializeSettings();
            RecordManager.getInstance().writeEntry("Gorilla.Settings", sdata);
            // Set only when the settings write succeeds.
            AppState.loaded = true;
        }
        catch (Exception ex)
        {

        }

    }

    private static void saveCookies(CookieJar jar)
    {
        byte[] cookiedata = jar.serializeCookies();
        RecordManager.getInstance().writeEntry("Gorilla.Cookies", cookiedata);
    }

    public void showExitDialog()
    {
        if (dialog == null)
        {
            buildExitDialog();
        }

        dialog.show();
    }

    /**
     * saveAll runs after every writeEntry call; any exception ends the sequence silently, and
     * notifyDestroyed is then not reached.
     */
    public static void exit()
    {

        try
        {

            saveBookmarks(BookmarkManager.getInstance());

            saveSearchHistory();

            saveHistory();

            saveSettings();

            saveCookies(CookieJar.getInstance());

            System.gc();

            // Set again here because saveSettings sets it only when its write succeeds.
            AppState.loaded = true;

            saveClipboard(Clipboard.getInstance());

            RecordManager.getInstance().saveAll();

            MemoryWatchdog.getInstance().stop();

            Main.getInstance().notifyDestroyed();

        }
        catch (Exception ex)
        {
        }
    }

    private static void saveHistory()
    {
        BrowserController ctl = BrowserController.getInstance();

        // Stores the panes of the current tabs.
        byte[] data = HistoryStore.save(ctl.getTabs().panes);
        RecordManager.getInstance().writeEntry("Gorilla.History", data);

    }

    /**
     * The "openmenu" action (Yes) ends the MIDlet through destroyApp, which saves everything
     * through exit().
     */
    public void onEvent(CommandEvent ce)
    {
        if (ce.getAction().equals("openmenu"))
        {
            try
            {
                // A RuntimeException from destroyApp is swallowed so notifyDestroyed still runs.
                Main.getInstance().destroyApp(true);
            }
            catch (RuntimeException mex)
            {
            }

            Main.getInstance().notifyDestroyed();
        }
        else
        {
            // Any other action hides and drops the dialog.
            dialog.hide();
            dialog = null;
        }
    }

    private static void saveSearchHistory()
    {
        try
        {
            byte[] data = SearchScreen.saveHistory();
            RecordManager.getInstance().writeEntry("Gorilla.OldSearch", data);
        }
        catch (Exception ex)
        {
        }
    }
}
