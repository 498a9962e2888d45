/*
 * Builds a screen with a bordered panel that shows the given text followed by a line break, above
 * a command bar labelled OK and Cancel. Commands and two key codes both go through onEvent. An
 * "openmenu" action passes openUrl to the platform and then ends the application. A "rightbutton"
 * action hides the form and returns to the main screen.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import net.fensator.gorilla.Main;

public class MenuForm extends Frame implements KeyListener, Listener
{

    public PageWidget menu;
    public ContentView inputField;
    public WrappedText urlItem;
    public CommandBar buttonBar;
    /**
     * Must be set before an "openmenu" action, since onEvent passes it to platformRequest as it
     * is.
     */
    public String openUrl;

	public MenuForm(String s)
	{
		setLayout(new RowLayout());
		menu=new PageWidget();
		menu.setBorderStyle(new Color(ColorTable.getDefaultColor(6)));
		menu.ensureMargin().low = 2;
		menu.setLayout(new RowLayout());
		inputField=new ContentView(new FlowLayout());
		inputField.ensureMargin().high = 2;
		menu.add(inputField);
		urlItem=new WrappedText(s);
		inputField.add(urlItem);
		LineBreak o = LineBreak.getInstance();
		{
			inputField.setBorderStyle(new Color(0));
			inputField.setFillStyle(new Color(255));
			inputField.add(o);
		}
		buttonBar =new CommandBar();
		buttonBar.getMenu().setText("OK");
		buttonBar.getRightCommand().setText("Cancel");
		add(menu);
		add(buttonBar);
		setKeyListener(this);
	}
 
	public void onEvent(CommandEvent commandevent)
	{
        String s = commandevent.getAction();
        if(s.equals("openmenu"))
        {
            // A ConnectionNotFoundException leaves the form showing; any other failure returns to
            // the main screen.
            try
            {
                Main.getInstance().platformRequest(openUrl);
                Main.getInstance().destroyApp(true);
                Main.getInstance().notifyDestroyed();
            }
            catch(ConnectionNotFoundException ioe)
            {
            }
            catch(Exception e)
            {
                Main.getInstance().showMainScreen();
            }
        }
        if("rightbutton".equals(s))
        {
            setVisible(false);
            Main.getInstance().showMainScreen();
        }
	}
 
	public void onKeyPressed(KeyEvent inputevent)
	{
		// Key codes 14 and 15 replay the menu and right commands through onEvent, so keys and
		// commands share one path.
		if(inputevent.getSize()==14)
		{
            onEvent(new CommandEvent(buttonBar.menuCommand, buttonBar.menuCommand.getDisplayText()));
		} else if(inputevent.getSize()==15)
		{
			onEvent(new CommandEvent(buttonBar.getRightCommand(), buttonBar.getRightCommand().getDisplayText()));
		}
	}
 
	public void onKeyReleased(KeyEvent inputevent)
	{
	}
 
	public void onKeyRepeated(KeyEvent inputevent)
	{
	}

}
