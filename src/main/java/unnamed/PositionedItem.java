/*
 * Adds x and y coordinates, kept for subclasses, to a Slot's component and id.
 */
package unnamed;

public class PositionedItem extends Slot {
    protected int x, y;

    public PositionedItem(Component component, int id, int x, int y) {
	super(component, id);
	this.x = x;
	this.y = y;

    }

}
