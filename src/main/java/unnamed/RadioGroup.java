/*
 * Keeps CheckItems mutually exclusive: select checks the given item, unchecks every other one, and
 * stores the checked item's position in selectedIndex.
 */
package unnamed;

import java.util.Vector;

public class RadioGroup {
  int selectedIndex = -1;
  public String name;
  Vector items = new Vector();
  public RadioGroup() {
  }
  public void select( CheckItem item ) {
    for( int i = 0, cnt = items.size(); i < cnt; i++ ) {
      CheckItem checkItem = ( CheckItem )items.elementAt( i );
      // Items already in the right state are skipped, so only changed items repaint and fire
      // events.
      if( checkItem.checked == ( item == checkItem ) ) {
        continue;
      }
      checkItem.checked = !checkItem.checked;
      checkItem.repaint();
      checkItem.fireEvent( new IndexedItem( item, 901
      , checkItem
      , checkItem.checked ? 1 : 2
      ) );
      if( checkItem.checked ) {
        selectedIndex = i;
      }
    }
  }
}
