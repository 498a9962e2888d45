/*
 * Shows or hides a block of wrapped text when its toggle button fires. The button's text is looked
 * up in keyToGroup to get a group name, and that name in groupByName to get the WrappedText. The
 * button's second label flips between ">>" and "<<", and the text's container is re-laid out.
 */
package unnamed;

import java.util.Hashtable;

public class ExpandToggleHandler
  implements Listener
{
  public static Hashtable keyToGroup = new Hashtable();
  public static Hashtable groupByName = new Hashtable();
  private static ExpandToggleHandler instance;

  public static ExpandToggleHandler getInstance() {
    if (instance == null) {
      instance = new ExpandToggleHandler();
    }
    return instance;
  }

  
  public void onEvent(CommandEvent event) {
    String group = (String)keyToGroup.get(event.getItem().getText());
    WrappedText wrappedText;
    if (group != null)
      wrappedText = (WrappedText)groupByName.get(group);
    else {
      wrappedText = null;
    }
    ButtonWidget button = (ButtonWidget)event.getItem();
    String label = button.getText2();
    // the button label toggles between expand and collapse
    if (">>".equals(label)) {
      button.setText2("<<");
      if (wrappedText != null) {
        wrappedText.setVisible(true);
        wrappedText.getParentContainer().markDirty();
        wrappedText.getParentContainer().refresh();
      }
    }
    // label was read before the first branch, so a ">>" just changed to "<<" does not fall through
    // here and collapse the text again.
    if ("<<".equals(label)) {
      button.setText2(">>");
      if (wrappedText != null) {
        wrappedText.setVisible(false);
        wrappedText.getParentContainer().markDirty();
        wrappedText.getParentContainer().refresh();
      }
    }
  }
}
