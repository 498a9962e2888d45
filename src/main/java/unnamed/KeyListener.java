package unnamed;

/**
 * Receives key press, release and repeat events. Each arrives as a KeyInput the listener can
 * consume.
 */
public interface KeyListener
{

    public abstract void onKeyPressed(KeyInput event);

    public abstract void onKeyReleased(KeyInput event);

    public abstract void onKeyRepeated(KeyInput event);
		
}
