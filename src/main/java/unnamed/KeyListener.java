package unnamed;

/**
 * Receives key press, release and repeat events. Each arrives as a ScaledItem the listener can
 * consume.
 */
public interface KeyListener
{

    public abstract void onKeyPressed(ScaledItem event);

    public abstract void onKeyReleased(ScaledItem event);

    public abstract void onKeyRepeated(ScaledItem event);
		
}
