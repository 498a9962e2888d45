/*
 * Two callbacks, onShow and onHide, each handed an ItemWrapper.
 */
package unnamed;

public interface LayoutListener {
   void onShow(ItemWrapper wrapper);

   void onHide(ItemWrapper wrapper);
}
