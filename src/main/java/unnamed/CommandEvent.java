/*
 * A Slot of kind 701 that pairs a source component with an action string.
 */
package unnamed;

public class CommandEvent extends Slot {
    protected String action;

    public CommandEvent(Component item, String actionName) {
        super(item, 701);
        action = actionName;
    }

    public String getAction() {
        return action;
    }
}
