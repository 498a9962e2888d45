package unnamed;

/**
 * A Slot that also carries a data object and a state: 1 when the item is selected or checked, 2
 * when it is deselected or unchecked.
 */
public class IndexedItem extends Slot {
    protected Object data;
    protected int state;

    public IndexedItem(Component parent, int index, Object data, int state) {
        super(parent, index);
        this.data = data;
        this.state = state;
    }

    public int getState() {
        return this.state;
    }
}
