package unnamed;

/**
 * A Slot that also carries a data object and a second id, which is separate from the slot index.
 */
public class IndexedItem extends Slot {
    protected Object data;
    protected int index2;

    public IndexedItem(Component parent, int index, Object data, int id) {
        super(parent, index);
        this.data = data;
        this.index2 = id;
    }

    public int getIndex2() {
        return this.index2;
    }
}
