package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * CommandButton implements a button widget with its own type id and an optional
 * parameter.
 */
public class CommandButton extends ButtonWidget {
    public static final int TYPE_ID7 = registerComponent(new CommandButton());

	public int getTypeId() {
		return ComponentRegistry.TYPE_14;
	}

	public CommandButton() {
		this("");
	}
	
	public CommandButton(String label) {
		super(label);
	}

    public void paintContent(Graphics g) {
        // The cast selects the TextItem paint overload instead of the ButtonWidget one.
        AppState.getBrowserConfig().paint(g, (TextItem) this);
    }

    /**
	 * Installs the listener notified by this command
	 * 
	 * @param actionListener
	 */
	public void setActionListener(Listener actionListener){
		this.actionListener = actionListener;
	}

	public boolean isSelectable(){
		return this.selectable;
	}
	
	public boolean fireAction(){
		// Reports only whether a parameter holder exists, which is true once setParam has been
		// called.
		if(null != command)
			return true;
		return false;
	}
	
	public void setParam(String param){
		// The holder is created lazily. The value is stored under the key "Param".
		if(command == null)
			command = new UrlBuilder();
		command.addParam("Param",param);
	}
	
	public String  getParam(){
		String param = null;
		if(command != null)
			param = command.getParam("Param");
		return param;
	}
}
