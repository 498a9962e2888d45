/*
 * Places a container's children side by side in one row, inside insets alpha on the left, beta on
 * the right, gamma on top and delta at the bottom, with epsilon between cells. applyTo first fixes
 * the widths of ordinary children and counts those with margin low 2, which split the width left
 * over; a second pass sets each child's bounds from left to right. createView returns the row's
 * preferred size, which ComponentContainer.computeSize uses.
 */
package unnamed;

public class RowLayout2 extends BaseRecord {
  
  public static final int CLASS_RECORD = BaseRecord.registerClass(new RowLayout2().getClass());
  
  public int getTypeId(){
    return CLASS_RECORD;
  }
  
  public void applyTo( ComponentContainer container ) {
    // setWidth child components and compute total fill children width
    int width = container.getWidth() - alpha - beta;
    int height = container.getHeight() - gamma - delta;
    int fillCount = 0;
    // Example: width 200, alpha and beta of 5, epsilon 4 and three children give an inner width of
    // 190 and a fillWidth of 190 - 2 * 4 = 182.
    int fillWidth = width - ( container.childCount - 1 ) * epsilon;
    int total = fillWidth;
    for( int i = 0; i < container.childCount; i++ ) {
      Component child = container.children[ i ];
      int w = child.getWidth();
      if( child.ensureMargin().low == 1 ) {
        w = child.getSize().column;
      }
      if( w < 0 ) {
        w = child.computeSize().column;
      }
      // Fill children take their preferred width from total but not from fillWidth, so fillWidth
      // ends as the space left over by the fixed children.
      if( child.ensureMargin().low == 2 ) {
        fillCount++;
        total -= child.computeSize().column;
      } else {
        if(i == 2){
          w = Math.max(w, container.children[0].getWidth());
        }
        child.setWidth( w );
        total -= w;
        fillWidth -= w;
        // Once the fixed widths overrun the space, the remaining children keep the widths they
        // already had.
        if( total < 0 ) {
          break;
        }
      }
    }
    // compute fill child width
    int fillChildWidth = 0;
    int rest = 0;
    // Example: a fillWidth of 100 over 3 fill children gives 33 each, and the last one also gets
    // the remainder 1, for 34; a share of 0 or less falls back to the child's preferred width.
    if( total > 0 && fillCount > 0 ) {
      fillChildWidth = fillWidth / fillCount;
      rest = fillWidth % fillCount;
    }
    // setup bounds for cell 0
    int left = alpha;
    int top = gamma;
    // loop over cells
    for( int i = 0; i < container.childCount; i++ ) {
      Component child = container.children[ i ];
      int h = child.getHeight();
      if(child.ensureMargin().high == 1){
        h = child.getSize().row;
      }
      if( h < 0 ) {
        h = child.computeSize().row;
      }
      // Children as tall as the inner height, or with margin high 2, stretch to it. Shorter ones
      // align by lowFlags: 4 bottom, 0 centre, 3 top; any other value keeps the previous top.
      if( h >= height || child.margin.high == 2 ){
        h = height;
      }
      if(h < height){
        switch( lowFlags ) {
          case 4:
            top = gamma + (height - h);
            break;
          case 0:
            top = gamma + (height - h)/2;
            break;
          case 3:
            top = gamma;
            break;
          default:
        }
      }
      int cellWidth = child.getWidth();
      if( child.ensureMargin().low == 2 ) {
        fillCount--;
        cellWidth = fillChildWidth;
        if( fillCount == 0 ) {
          cellWidth += rest;
        }
        if(cellWidth <=0){
          cellWidth = child.computeSize().column;
        }
      }
      // A cell that would pass the right inset is pulled left until its right edge meets it, which
      // can overlap the cell before.
      if( left + cellWidth > width + alpha ){
        left = width + alpha - cellWidth;
      }
      child.setBounds( left, top, cellWidth, h );
      left += cellWidth + epsilon;
    }
  }

  /**
   * Example: children of 30x10 and 40x20, every inset 2 and epsilon 4 give a width of 70 + 4 + 4 =
   * 78 and a height of 20 + 4 = 24.
   */
  public IntPoint createView( ComponentContainer container ) {
    int width = 0;
    int height = 0;
    for( int index = 0; index < container.childCount; index++ ) {
      IntPoint dimension = container.children[ index ].computeSize();
      width+= dimension.column;
      if( dimension.row > height ) {
        height = dimension.row;
      }
    }
    height+= gamma + delta;
    width+= alpha + beta + epsilon * ( container.childCount - 1 );
    IntPoint result = new IntPoint( width, height );
    return result;
  }
}
