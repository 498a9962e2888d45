package unnamed;

/**
 * Receives the events fired by action components such as commands.
 */
public interface Listener {
	/**
	 * CommandButton.setActionListener installs the listener that receives these events.
	 */
	public void onEvent(CommandEvent action);
}
