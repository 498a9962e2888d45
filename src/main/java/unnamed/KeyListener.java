package unnamed;

/**
 * Receives key press, release and repeat events. Each arrives as a KeyEvent the listener can
 * consume.
 */
public interface KeyListener
{

    public abstract void onKeyPressed(KeyEvent event);

    public abstract void onKeyReleased(KeyEvent event);

    public abstract void onKeyRepeated(KeyEvent event);
		
}
