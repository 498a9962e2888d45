package unnamed;

// A key event: the event type (501 pressed, 502 released, 503 repeated)
// and the mapped key code, whose top two bits flag a numeric key
// (0x80000000) or another key (0x40000000).
//
public class KeyEvent extends Slot
{

    // Indicates the kind of key: 0x80000000 for a numeric key,
    // 0x40000000 for another key, or 0 for none.
    protected int kind;

    // The key code without the flag bits.
    protected int size;


    /**
     * Creates a new instance.
     */
    public KeyEvent(Component container, int id, int code)
    {
        // Delegate to the base class and forward the
        // container and identifier values
        super(container, id);

        // Mask the key code from the flag bits
        size = code & 0x3FFFFFFF;

        // Extract the flag bits
        int type = code & 0xC0000000;

        // The top two bits select the kind: 0x40000032 is another key with code 50 and 0x80000032
        // the numeric key 50. With both bits set, as in 0xC0000032, neither test matches and kind
        // is 0, so isNumericKey and isOtherKey are both false.
        if (type == 0x40000000)
        {
            // Another key
            kind = 0x40000000;
        }
        else if (type == 0x80000000)
        {
            // Numeric key
            kind = 0x80000000; 
        }
        else
        {
            // Neither flag
            kind = 0;
        }
    }


    /**
     * Gets the key code.
     */
    public int getSize() { return this.size; }


    /**
     * Checks whether the key is a numeric key.
     */
    public boolean isNumericKey() { return this.kind == 0x80000000; }


    /**
     * Checks whether the key is another, not numeric, key.
     */
    public boolean isOtherKey() { return this.kind == 0x40000000; }

}
