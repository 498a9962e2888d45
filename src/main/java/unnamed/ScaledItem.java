package unnamed;

// Component with explicit size constraints.
// The top two bits of the expression give the constraint type
// (0x80000000 fixed, 0x40000000 percentage), the rest the amount.
//
public class ScaledItem extends Slot
{

    // Indicates the type of constraint used: 0x80000000 for fixed,
    // 0x40000000 for a percentage, or 0 for none.
    protected int kind;

    // A measure of the item size.
    protected int size;


    /**
     * Creates a new instance.
     */
    public ScaledItem(Component container, int id, int exp)
    {
        // Delegate to the base class and forward the
        // container and identifier values
        super(container, id);

        // Mask the size from the expression, this may or may not be a percentage
        size = exp & 0x3FFFFFFF;

        // Extract the constraint bits
        int type = exp & 0xC0000000;

        // The top two bits select the kind: 0x40000032 is a 50 percent item and 0x80000032 a fixed
        // 50. With both bits set, as in 0xC0000032, neither test matches and kind is 0, so isFixed
        // and isPercent are both false.
        if (type == 0x40000000)
        {
            // Percent value to calculate the size from
            kind = 0x40000000;
        }
        else if (type == 0x80000000)
        {
            // Fixed length value
            kind = 0x80000000; 
        }
        else
        {
            // No constraint
            kind = 0;
        }
    }


    /**
     * Gets the size in whatever units have been specified. This might
     * be a percentage or an absolute value.
     */
    public int getSize() { return this.size; }


    /**
     * Checks whether the item has a fixed constraint.
     */
    public boolean isFixed() { return this.kind == 0x80000000; }


    /**
     * Checks whether the item has a percentage constraint.
     */
    public boolean isPercent() { return this.kind == 0x40000000; }

}
