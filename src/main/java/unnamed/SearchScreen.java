/*
 * Input field that, when activated, opens a text box for a value, masked in mode 1, or, when its
 * text is "search", a form for a web search. The form, its query field, the category and history
 * choice groups, the last query, the last URL and a five-slot history are static. They are shared
 * by every instance and kept between visits. Each screen pushes the current displayable onto
 * ScreenStack before it shows itself, and the command handlers pop it back. A search picks a query
 * template from AppState.zoom and the current page's "$(stype)" parameter, inserts the encoded
 * query and opens the result in the current tab. saveHistory and loadHistory convert the history
 * to and from bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.fensator.gorilla.Main;

public class SearchScreen extends InputField implements CommandListener, ItemCommandListener, ItemStateListener
{
    
    /**
     * Labels for the search categories; the index matches AppState.zoom, the choice group's index
     * and the cases in performSearch.
     */
    private static final String[] categoryNames;
    /**
     * Query prefilled into the search form; a search and a history pick both update it.
     */
    private static String lastQuery = "";
    /**
     * Last address entered in a "to_url" box; null until the first one is entered.
     */
    private static String lastUrl;
    private static TextField queryField;
    private static ChoiceGroup categoryGroup;
    private static ChoiceGroup historyGroup;
    /**
     * Five query slots, filled from index 0 up; an empty string marks an unused slot. It is null
     * until loadHistory or saveHistory runs, and showSearchForm and addToHistory need it set.
     */
    private static String history[];
    /**
     * Set when a history pick has already copied the entry into the query, so the Choose command
     * does not add it again.
     */
    private static boolean historyChosen;
    /**
     * Registered once, using a fresh instance, when the class is initialized.
     */
    public static final int screenId = registerComponent(new SearchScreen());
    
    public int getScreenId()
    {
        return ComponentRegistry.TYPE_17;
    }

    public SearchScreen()
    {
        this("");
    }

    public SearchScreen(String s)
    {
        super(s);
        align = 1;
    }

    protected void dispatchKeyEvent(KeyEvent k)
    {
        super.dispatchKeyEvent(k);
        // Only events of size 8 are handled: the one with index 501 opens the matching screen, and
        // focus is requested for any size 8 event.
        if(k.getSize() != 8)
            return;
        if(k.getIndex() == 501)
            if("search".equals(getText()))
                showSearchForm();
            else
                showInputBox();
        requestFocus();
    }

    public void showInputBox()
    {
        TextBox inputbox = null;
        int mode = super.getAlignment();
        String type = getText();
        String val = getValue();
        // Mode 1 opens a masked box with the PASSWORD constraint. A "to_url" box
        // starts from the last URL entered and offers Paste.
        if(mode == 1)
            inputbox = new TextBox("Input ", "", 1024, TextField.PASSWORD);
        else
        if("to_url".equals(type))
        {
            inputbox = new TextBox("Input ", lastUrl, 1024, TextField.ANY);
            inputbox.addCommand(new Command("Paste ", Command.ITEM, 1));
        } else
        {
            inputbox = new TextBox("Input ", "", 1024, TextField.ANY);
        }
        // A default text replaces that prefill for every type except "search", and for "to_url"
        // only until an address has been entered, so the box offers the last URL.
        if(type != null && !"search".equals(type) && !("to_url".equals(type) && lastUrl != null) && val != null)
            inputbox.setString(val);
        inputbox.addCommand(new Command("OK", Command.OK, 0));
        inputbox.addCommand(new Command("Cancel", Command.EXIT, 1));
        inputbox.setCommandListener(this);
        // The current screen is saved so commandAction can return to it on OK or Cancel.
        ScreenStack.push(Main.display.getCurrent());
        Main.display.setCurrent(inputbox);
    }

    /**
     * Sets the typed value and shows it in the field; the painter masks it when the mode
     * (alignment) is 1.
     */
    public void setInputValue(String s)
    {
        setValue(s);
        setText2(s);
    }

    public void showSearchForm()
    {
        Form form = new Form("Search page ");
        historyChosen = false;
        // AppState.zoom must be 0 to 2 here, because it indexes categoryNames for both the label
        // and the selection.
        queryField = new TextField((new StringBuffer()).append(categoryNames[AppState.zoom]).append(':').toString(), null, 100, TextField.ANY);
        queryField.setString(lastQuery);
        categoryGroup = new ChoiceGroup("Categories: ", ChoiceGroup.EXCLUSIVE, categoryNames, null);
        categoryGroup.setSelectedIndex(AppState.zoom, true);
        form.append(queryField);
        form.append(categoryGroup);
        // Slots fill from 0, so an empty slot 0 means there is no history and the popup is left
        // out. Entries are listed from slot 4 down, so later-added entries come first.
        if(history[0].length() != 0)
        {
            historyGroup = new ChoiceGroup("Search history:", ChoiceGroup.POPUP);
            for(int i = 4; i >= 0; i--)
                if(history[i].length() != 0)
                    historyGroup.append(history[i], null);

            form.append(historyGroup);
            historyGroup.addCommand(new Command("Choose", Command.OK, 0));
            historyGroup.addCommand(new Command("Cancel ", Command.EXIT, 0));
            historyGroup.setItemCommandListener(this);
        }
        // The labels end in a space, and commandAction matches them exactly, so "Search " and
        // "Paste " must keep that space.
        form.addCommand(new Command("Search ", Command.CANCEL, 0));
        form.addCommand(new Command("Paste ", Command.OK, 0));
        form.addCommand(new Command("Back", Command.EXIT, 0));
        form.setItemStateListener(this);
        form.setCommandListener(this);
        ScreenStack.push(Main.display.getCurrent());
        Main.display.setCurrent(form);
    }

    public void commandAction(Command cmd, Displayable d)
    {
label0:
        {
            String label = cmd.getLabel();
            if(d instanceof Form)
            {
                if("Search ".equals(label))
                {
                    String s = queryField.getString();
                    // An empty query shows an alert and leaves the form open.
                    if(s == null || s.length() == 0)
                    {
                        Main.getInstance().showAlert("Search for the content of the air ", null, true);
                        break label0;
                    }
                    // The chosen category is stored before performSearch runs, because
                    // performSearch reads it to pick the template.
                    AppState.zoom = categoryGroup.getSelectedIndex();
                    performSearch();
                    break label0;
                }
                if(label.equals("Back"))
                    Main.display.setCurrent(ScreenStack.pop());
                else
                if("Paste ".equals(label))
                    ClipboardController.getInstance().pasteInto(queryField);
                break label0;
            }
            if(d instanceof TextBox)
            {
                if(label.equals("OK"))
                {
                    String inputVal = ((TextBox)d).getString();
                    // An empty box clears the value and goes back without opening anything.
                    if(inputVal.length() == 0)
                    {
                        setInputValue("");
                        inputVal = null;
                        Main.display.setCurrent(ScreenStack.pop());
                        break label0;
                    }
                    setInputValue(inputVal);
                    requestFocus();
                    Main.display.setCurrent(ScreenStack.pop());
                    String type = getText();
                    if(type != null)
                    {
                        if("to_url".equals(type.trim().toLowerCase()))
                        {
                            String url = inputVal.trim();
                            if(url.length() == 0)
                                break label0;
                            lastUrl = inputVal;
                            if(!UrlUtil.isAbsoluteUrl(url))
                                url = (new StringBuffer()).append("http://").append(url).toString();
                            FocusNavigator tabs = BrowserController.getInstance().getTabs();
                            tabs.getPane(tabs.getCurrentIndex()).open(url, null, false);
                        }
                        inputVal = null;
                    }
                } else
                if(label.equals("Cancel"))
                    Main.display.setCurrent(ScreenStack.pop());
                else
                if("Paste ".equals(label))
                {
                    ClipboardController.getInstance().pasteInto((TextBox)d);
                }
            }
        }
    }

    public void itemStateChanged(Item item)
    {
        if(item instanceof ChoiceGroup)
        {
            // A new category relabels the query field to match it.
            if(item == categoryGroup)
                queryField.setLabel((new StringBuffer()).append(categoryNames[categoryGroup.getSelectedIndex()]).append(':').toString());
            if(item == historyGroup)
            {
                historyChosen = true;
                // The picked entry is appended after a space, so "cats" plus the history entry
                // "dogs" gives "cats dogs"; an empty field takes the entry alone.
                if(queryField.getString().length() != 0)
                {
                    lastQuery = (new StringBuffer()).append(queryField.getString()).append(' ').append(historyGroup.getString(historyGroup.getSelectedIndex())).toString();
                    queryField.setString(lastQuery);
                } else
                {
                    lastQuery = historyGroup.getString(historyGroup.getSelectedIndex());
                    queryField.setString(lastQuery);
                }
            }
            queryField.notifyStateChanged();
            requestFocus();
        }
    }

    private void performSearch()
    {
        // The form is closed first, so the previous screen shows even when no template applies.
        Main.display.setCurrent(ScreenStack.pop());
        FocusNavigator tabs = BrowserController.getInstance().getTabs();
        WebPage curPage = tabs.getPane(tabs.getCurrentIndex());
        String curType = curPage.resolveParameter("$(stype)");
        String queryRef = null;
        String q = queryField.getString();
        // The query is stored and added to history before a template is chosen, whether or not a
        // search is opened.
        lastQuery = q;
        setInputValue(q);
        addToHistory(q);
        StringBuffer url = null;
        // Categories 0 and 1 choose a picture, news or pages template from the page's "$(stype)"
        // value, and use the pages template when that value is unset. An unknown type or category
        // leaves queryRef null, and nothing is opened.
        switch(AppState.zoom)
        {
        default:
            break;

        case 0:
            if(curType != null)
            {
                if("picture".equals(curType))
                    queryRef = "http://wap.baidu.com/img??para=&pn=3&ct=1&ssid=0&pi=0&code=wml&word=$(search)&from=0";
                if("news".equals(curType))
                    queryRef = "http://wap.baidu.com/news??pn=10&bd_page_type=0&ct=1&ssid=0&pi=0&word=$(search)&from=0";
                if("pages".equals(curType))
                    queryRef = "http://wap.baidu.com/baidu?vit=tj&word=$(search)";
            } else
            {
                queryRef = "http://wap.baidu.com/baidu?vit=tj&word=$(search)";
            }
            break;

        case 1:
            if(curType != null)
            {
                if("picture".equals(curType))
                    queryRef = "http://www.google.com/m/search?mrestrict=xhtml&q=$(search)&btnG=%E6%90%9C%E7%B4%A2&site=images";
                if("news".equals(curType))
                    queryRef = "http://www.google.com/m/news?hl=en&output=wml&q=$(search)";
                if("pages".equals(curType))
                    queryRef = "http://www.google.com/m/search?mrestrict=xhtml&q=$(search)&btnG=%E6%90%9C%E7%B4%A2&site=search";
            } else
            {
                queryRef = "http://www.google.com/m/search?mrestrict=xhtml&q=$(search)&btnG=%E6%90%9C%E7%B4%A2&site=search";
            }
            break;

        case 2:
            queryRef = "http://roboo.com/Search.wml?q=$(search)";
            break;
        }
        if(queryRef != null && queryRef.trim().length() != 0)
        {
            // The first "$(search)" is replaced by the trimmed query encoded by encodeUtf8, so
            // "red car" becomes "red%20car".
            int paramIdx = queryRef.indexOf("$(search)");
            url = new StringBuffer();
            url.append(queryRef.substring(0, paramIdx));
            String queryParam = UrlEncoder.encodeUtf8(q.trim());
            url.append(queryParam);
            url.append(queryRef.substring(paramIdx + "$(search)".length()));
            String actualUrl = url.toString();
            url.delete(0, url.length() - 1);
            url.setLength(0);
            url = null;
            curPage.open(actualUrl, null, false);
        }
    }

    private void addToHistory(String query)
    {
        // Writes into the first slot that is empty or already holds the query, so a repeated query
        // keeps its place. With a full history a, b, c, d, e and the new query f, slots 1 to 4
        // shift down and f goes into slot 4, giving b, c, d, e, f.
        boolean noSlot = true;
        for(int i = 0; i < 5; i++)
        {
            if(history[i].length() != 0 && !history[i].equals(query))
                continue;
            noSlot = false;
            history[i] = query;
            break;
        }

        if(noSlot)
        {
            String updatedHistory[] = new String[5];
            updatedHistory[4] = query;
            System.arraycopy(history, 1, updatedHistory, 0, 4);
            System.arraycopy(updatedHistory, 0, history, 0, 5);
        }
    }

    public static byte[] saveHistory()
    {
        byte out[] = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try
        {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // A null history is first set to five empty strings, so the output always holds five
            // entries.
            if(history == null)
            {
                history = new String[5];
                for(int i = 0; i < history.length; i++)
                    history[i] = "";

            }
            // Each slot is written with writeUTF, a two-byte length followed by modified UTF-8,
            // the format loadHistory reads back.
            for(int i = 0; i < 5; i++)
                dos.writeUTF(history[i]);

            out = bos.toByteArray();
            IoUtil.close(dos);
            IoUtil.close(bos);
        }
        catch(IOException e)
        {
            // The IOException leaves this method unchecked through rethrow.
            throw rethrow(e);
        }
        return out;
    }

    public static void loadHistory(byte data[])
    {
        if(history == null)
        {
            history = new String[5];
            for(int i = 0; i < 5; i++)
                history[i] = "";

        }
        // Null or empty data leaves the history as it was, or as five blank slots on first use.
        if(data == null || data.length == 0)
            return;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try
        {
            // If the data ends early, slots read before the failure take the new values and the
            // rest keep their old ones.
            for(int i = 0; i < 5; i++)
                history[i] = dis.readUTF();

        }
        catch(IOException ignore) { }
        finally
        {
            IoUtil.close(dis);
            dis = null;
            IoUtil.close(bis);
            bis = null;
        }
    }

    public void commandAction(Command cmd, Item item)
    {
        // Runs only when itemStateChanged has not already copied a pick into the field since the
        // form opened, so the entry is not added twice.
        if(!historyChosen && item == historyGroup && cmd.getLabel().equals("Choose"))
        {
            if(queryField.getString().length() != 0)
            {
                lastQuery = (new StringBuffer()).append(queryField.getString()).append(' ').append(historyGroup.getString(historyGroup.getSelectedIndex())).toString();
                queryField.setString(lastQuery);
            } else
            {
                lastQuery = historyGroup.getString(historyGroup.getSelectedIndex());
                queryField.setString(lastQuery);
            }
            requestFocus();
        }
    }

    // Propagates a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    static 
    {
        categoryNames = (new String[] {
            "Baidu ", "google", "Confucianism leopard "
        });
    }
}
