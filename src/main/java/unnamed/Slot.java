/*
 * Pairs a component with an index and a dismissed flag that dismiss sets to true and nothing in
 * this class clears.
 */
package unnamed;

public class Slot {
    protected Component item;
    protected int index;
    protected boolean dismissed;

    public Slot(Component i, int n) {
        item = i;
        index = n;

        dismissed = false;
    }

    public Component getItem() {
        return item;
    }

    public int getIndex() {
        return index;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void dismiss() {
        dismissed = true;
    }
}
