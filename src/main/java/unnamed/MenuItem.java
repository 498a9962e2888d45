/*
 * A menu entry that, once given a listener, reports activation as a CommandEvent whose action is
 * its command or, when none is set, its title; index stays -1 until numbered.
 */
package unnamed;

public class MenuItem extends Entry {
	
	public String command;

	String key;

	Listener listener;
	int index = -1;

	public MenuItem(String title) {
		super(title);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setParam(String key) {
		this.key = key;
	}

	void fireAction(final Component item) {
		if (listener != null) {
			listener.onEvent(new CommandEvent(item, (command == null
					? title
					: command)));
		}
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
