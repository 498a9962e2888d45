package unnamed;

/**
 * A slot holding a component together with its constraints.
 */
public class ItemWrapper extends Slot {
    /**
     * Adds no behaviour. The item and constraints go straight to Slot.
     */
    public ItemWrapper(Component item, int constraints) {
        super(item, constraints);
    }
}
