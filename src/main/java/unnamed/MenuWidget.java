/*
 * A drop-down choice: an ItemList of entries that opens in a popup Frame next to the widget when
 * the fire key is pressed, and closes when the list reports a selection. The constructor registers
 * the widget as the list's key and item listener, so the list's events arrive in handle. The list
 * is serialized after the widget's own fields and also sets the widget's width.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuWidget extends Component implements KeyListener, ItemListener {
  private static final int TYPE_ID = registerComponent(new MenuWidget());

  final ItemList items = new ItemList();

  Frame popup;

  private int minWidth;
  private int maxHeight;

  public int getTypeId(){
    return ComponentRegistry.TYPE_4;
  }

  public MenuWidget() {
    items.ensureMargin().high = 2;
    items.ensureMargin().low = 2;
    items.setKeyListener( this );
    items.setListener( this );
    this.minWidth = 60;
    this.maxHeight = 100;
  }

  protected int computeDataSize() {
    return super.computeDataSize()
    + 8 + items.computeDataSize();
  }

  public void readFields( DataInputStream input ) throws IOException {
    super.readFields( input );
    // The list's type id and length are read and dropped; the list is always read as an ItemList.
    input.readInt();
    input.readInt();
    items.readFields( input );
    // The list is placed only when its popup opens. Its stored top cannot hold a new list's -20,
    // which reads back as 4076, and a list that low sizes itself to no height in the popup.
    items.setTop( -20 );
  }

  public void writeTo( DataOutputStream output ) throws IOException {
    super.writeTo( output );
    items.writeTo( output );
  }

  /**
   * Returns null, not an empty array, when the list has no entries.
   */
  public Entry[] getOptions() {
    Entry[] options = null;
    int itemCount = items.getItemCount();
    if( itemCount != 0 ) {
      options = new Entry[ itemCount ];
      for( int i = 0; i < itemCount; i++ ) {
        options[ i ] = items.getItem( i );
      }
    }
    return options;
  }

  public void addOption( Entry entry ) {
    items.append( entry );
  }

  public void insertOption( Entry entry, int index ) {
    // Any exception from insertItem is caught and dropped.
    try {
      synchronized( items ) {
        items.insertItem( entry, index );
      }
    } catch( Exception exception ) {
    }
  }

  public void openMenu() {
      // the option list is shown in a popup frame below (or above) this widget
      if( popup == null ) {
        // Built on the first open only, using the widget's width at that moment; later opens reuse
        // the frame without resizing the list.
        popup = new Frame();
        popup.scrollable = true;
        popup.sizeToFit = true;
        items.setWidth( width - 2 );
        popup.setContent( items );
        popup.pack();
      }
      // The popup goes one pixel below the widget, or above it if its bottom would pass the
      // canvas. Example: a widget at row 200 that is 16 high, with an 80-high popup on a 240-high
      // canvas: 217 + 80 > 240, so top becomes 200 - 80 - 1 = 119.
      int dHeight = AppState.getDeviceInfo().getCanvasHeight(  );
      Point p = getAbsolutePosition(  );
      popup.left = p.col;
      popup.top = p. row + getHeight(  ) + 1;
      if(popup.top + popup.height > dHeight){
        popup.top = p.row - popup.height -1;
      }

      popup.clearFocusChain(  );
      // The list takes the keys while the popup shows.
      items.requestFocus();
      int h = items.getSize().row;
      // A list taller than maxHeight (100) is cut to it; a shorter list keeps its height.
      if( h > maxHeight ) {
        items.setHeight( maxHeight );
      }
      items.markDirty();
      popup.show();
  }

  public void closeMenu() {
    if( popup != null ) {
      popup.setVisible( false );
    }
  }

  public IntPoint computeSize() {
    // Width is the list's width plus a square as wide as the row height. Example: font height 12
    // gives height 14; a list 50 wide gives 64 by 14, an empty list (width 0) gives minWidth 60 by
    // 14, and a current width above the result is kept.
    int height = getFont().getHeight(  ) + 2 ;
    int width = items.getSize().column;
    IntPoint result = new IntPoint( width + height
      , height
    );
    if( width == 0 ) {
      result = new IntPoint( minWidth, height );
    }
    if( this.width > result.column ) {
      result = new IntPoint( this.width, height );
    }
    return result;
  }

  public void paintContent( Graphics g ) {
    AppState.getBrowserConfig().paint( g, this );
  }

  protected void dispatchKeyEvent( KeyEvent event ) {
    super.dispatchKeyEvent( event );
    // The menu opens only for event type 501 with key 8.
    if( event.getIndex( ) == 501 ) {
      switch( event.getSize(  ) ) {
        case Canvas.FIRE:
          openMenu();
          event.dismiss();
          break;
      }
    }
  }

  public void selectIndex( int index ) {
    items.selectItem( index );
  }

  public Entry getSelectedOption() {
    return items.getSelectedItem();
  }

  public void onKeyPressed( KeyEvent keyEvent ) {
  }

  public void onKeyRepeated( KeyEvent keyEvent ) {
  }

  public void onKeyReleased( KeyEvent keyEvent ) {
  }

  public void handle( IndexedItem ev ) {
    // Closes only for event 901 from this widget's own list with state 1; RadioGroup sends the
    // same code with state 1 to an item that became checked, and state 2 on uncheck.
    if( ev.getItem() == items
        && ev.getIndex() == 901
        && ev.getState() == 1
      ) {
      closeMenu();
      repaint();
    }
  }
}
