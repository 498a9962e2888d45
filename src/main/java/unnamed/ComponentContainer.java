/*
 * Keeps an ordered list of child components in a growable array, together with a layout record,
 * and serializes, sizes and paints that subtree. Children enter through insert and leave through
 * removeAt, and both reset the focus chain. markDirty applies the layout to the container before
 * recursing into the children, and paint calls it first when the container is clean, so bounds are
 * set before drawing. readFields rebuilds the children and the layout from records tagged with a
 * type id and a byte length, and computeDataSize adds up the sizes of those records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ComponentContainer extends Component {
  public static final int CONTAINER = registerComponent(new ComponentContainer());
  protected boolean focusable = true;
  /**
   * Number of used slots in children; entries from childCount to the end of the array are spare.
   */
  int childCount;
  Component[] children;
  /**
   * Replaced by setLayout or by the layout record that readFields reads.
   */
  BaseRecord layout = new RowLayout();
  /**
   * Non-null only while readFields adds children: a new empty table at the start, set back to null
   * at the end.
   */
  public Hashtable childrenById;
  
  public int getTypeId(){
    return ComponentRegistry.TYPE_25;
  }
  
  public ComponentContainer() {
  }
  
  public ComponentContainer(BaseRecord layout) {
    this();
    this.layout = layout;
  }
  
  /**
   * The four bytes hold the child count; the layout record and every child follow it, each with
   * its 8 bytes of type id and length.
   */
  protected int computeDataSize() {
    // Example: two children whose data sizes are 20 and 30, with a layout record of length 6, give
    // super's size + 4 + 8 + 6 + 28 + 38.
    int result = super.computeDataSize();
    result+= 4 + 8 + layout.getRecordLength();
    for(int index = 0; index < childCount; index++){
      result+= 8 + children[index].computeDataSize();
    }
    return result;
  }
  
  public synchronized void readFields( DataInputStream input ) throws IOException {
    super.readFields( input );
    int length = input.readInt();
    childrenById = new Hashtable();
    int index = 0;
    // Each child record is a type id, a byte length and the child's fields; when no component can
    // be made for the type, the length is used to skip the record so the next header is read from
    // the right place.
    for(int i = 0; i < length; i++ ){
      int childType = input.readInt();
      int len = input.readInt();
      Component child = null;
      try{
      child = createComponent( childType );
      }catch(Exception e){
        index++;
        input.skipBytes(len);
        continue;
      }
      child.readFields( input );
      add( child );
    }
    childrenById = null;
    // The layout record follows the children with the same header; if it can't be created, its
    // bytes are skipped and the current layout is kept.
    int type = input.readInt();
    int len = input.readInt();
    try{
      layout = BaseRecord.createInstance(type);
      layout.readFields( input );
    }catch(Exception e){
      input.skipBytes(len);
    }
  }
  
  public synchronized void writeTo( final DataOutputStream output ) throws IOException {
    super.writeTo( output );
    output.writeInt( childCount );
    // Before the children are written, each CheckItem's RadioGroup with a negative selectedIndex
    // is numbered 0, 1, 2 in order of first appearance, and put back to -1 afterwards. With
    // children in groups A, A, B, group A gets 0 and group B gets 1; the second A is passed over
    // because its index is already set. A group whose selectedIndex was already 0 or more, as
    // after RadioGroup.select, keeps it and is not reset.
    int selectedCount = 0;
    Vector groups = new Vector();
    for(int gi = 0; gi < childCount; gi++ ){
      if(children[gi] instanceof CheckItem && 
        ((CheckItem)children[gi]).group != null && ((CheckItem)children[gi]).group.selectedIndex < 0) {
        ((CheckItem)children[gi]).group.selectedIndex = selectedCount++;
        groups.addElement( ((CheckItem)children[gi]).group );
      }
    }
    for(int i = 0; i < childCount; i++ ){
      children[i].writeTo( output );
    }
    for(int gi = 0, cn = groups.size(); gi < cn; gi++ ){
      ((RadioGroup)groups.elementAt( gi )).selectedIndex = -1;
    }
    
    layout.writeFields( output ); 
  }
  
  public void add( Component child ) {
    insert( child, -1 );
  }
  
  /**
   * An index of -1 or above childCount appends; later children shift right by one. The array
   * starts with 5 slots and grows by 5 when full, so a sixth child is copied into a 10-slot array.
   */
  public synchronized void insert( Component child, int index ) {
    if( index == -1 || index > childCount ) {
      index = childCount;
    }
    if( children == null ) {
      children = new Component[ 5 ];
    }
    if( childCount >= children.length ) {
      Component[] newArray = new Component[ childCount + 5 ];
      System.arraycopy( children, 0, newArray, 0, childCount );
      children = newArray;
    }
    for( int i = childCount; i > index; i-- ) {
      children[ i ] = children[ i - 1 ];
    }
    children[ index ] = child;
    childCount++;
    // The parent link is set before the child's inheritStyles runs, and the focus chain is reset
    // because the child order changed.
    child.setParent( this );
    child.inheritStyles();
    clearFocusChain();
  }
  
  public int indexOf( Component child ) {
    for( int i = 0; i < childCount; i++ ) {
      if( child == children[ i ] ) {
        return i;
      }
    }
    return -1;
  }
  
  public void remove( final Component child ) {
    int index = indexOf( child );
    if( index != -1 ) {
      removeAt( index );
    }
  }
  
  /**
   * Expects an index in 0..childCount-1, such as remove gets from indexOf; the freed last slot is
   * nulled, and the removed child's parent link is left as it was.
   */
  public void removeAt( final int index ) {
    childCount--;
    for( int i = index; i < childCount; i++ ) {
      children[ i ] = children[ i + 1 ];
    }
    children[ childCount ] = null;
    clearFocusChain();
  }
  
  public void removeAll() {
    // Removing from the end means no entries need to shift.
    for( int i = childCount - 1; i >= 0; i-- ) {
      removeAt( i );
    }
  }
  
  public int getChildCount() {
    return childCount;
  }
  
  public Component getChild( int index ) {
    Component result = null;
    if( index >= 0 && index < childCount ) {
      result = children[ index ];
    }
    return result;
  }
  
  void inheritStyles() {
    super.inheritStyles();
    for( int i = 0; i < childCount; i++ ) {
      children[ i ].inheritStyles();
    }
  }
  
  public void paint( Graphics graphics ) {
    if( isVisible() && graphics != null ) {
      try{
      // Running markDirty applies the layout, so every child has its bounds before it is painted.
      if( !isDirty() ) {
        markDirty();
      }
      paintContent( graphics );
      // paint content of child components and set offsets + clipping
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipW = graphics.getClipWidth();
      int clipH = graphics.getClipHeight();
      for( int i = 0; i < childCount; i++ ) {
        Component child = children[ i ];
        // Each child draws in its own coordinates: the origin moves to its left and top, and the
        // saved clip is shifted by the same amount with its size unchanged; both are restored
        // after the child.
        graphics.translate( child.left, child.top );
        graphics.setClip( clipX - child.left, clipY - child.top, clipW, clipH );
        // A child whose borderStyle is a different object from this container's paints its own
        // background; otherwise only the child's fill colour is set before it paints.
        if( child.borderStyle != borderStyle ) {
          child.paintWithBackground( graphics );
        } else {
          graphics.setColor( child.fillStyle.getRgb() );
          child.paint( graphics );
        }
        graphics.translate( -child.left, -child.top );
        graphics.setClip( clipX, clipY, clipW, clipH );
      }
      }catch(Exception e){
      }
    }
  }
  
  public void paintWithBackground( Graphics graphics ) {
    // a visible child that covers the whole clip area paints itself,
    // so this container's background is not filled
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth();
    int clipH = graphics.getClipHeight();
    // Searched from the last child back; for example, a clip of (10,10,20,20) lies inside a
    // visible child at 0,0 that is 50x50, so that child paints and this container's fill is
    // skipped.
    for( int i = childCount - 1; i >= 0; i-- ) {
      Component child = children[ i ];
      if( child.isVisible()
          && clipX>=child.left 
          && clipY>=child.top
          && clipX+clipW<=child.left+child.width 
          && clipY+clipH<=child.top+child.height 
      ) {
        graphics.translate( child.left, child.top );
        graphics.setClip( clipX - child.left, clipY - child.top, clipW, clipH );
        child.paintWithBackground( graphics );
        graphics.translate( -child.left, -child.top );
        graphics.setClip( clipX, clipY, clipW, clipH );
        return;
      }
    }
    // normal case
    graphics.setColor( borderStyle.getRgb() );
    graphics.fillRect( 0, 0, width, height );
    graphics.setColor( fillStyle.getRgb() );
    paint( graphics );
  }
  
  /**
   * The layout places the children before each child is marked, so a child container lays out
   * inside bounds already set by its parent.
   */
  public void markDirty() {
    if( layout != null) {
      layout.applyTo( this );
    }
    for( int i = 0; i < childCount; i++ ) {
      children[ i ].markDirty();
    }
    dirty = true;
  }
  
  public void setLayout( BaseRecord layout ) {
    this.layout = layout;
  }
  
  public void revalidate() {
    // A container that is already dirty is left alone, so repeated calls repaint once until dirty
    // is cleared.
    if( !isDirty() ) {
      markDirty();
      repaint();
    }
  }
  
  public BaseRecord getLayout() {
    return layout;
  }
  
  public boolean isSelectable() {
    return false;
  }
  
  public IntPoint computeSize() {
    IntPoint result;
    if( layout != null ) {
      result = layout.createView( this );
    } else {
      result = getDimensions();
    }
    return result;
  }
  
  /**
   * Goes depth first into the first selectable child: a leaf is returned and a container is
   * searched in turn; with no selectable child, the container passed in is returned. Since
   * isSelectable here returns false, a child container is searched only if its class overrides it.
   */
  public Component findFocusTarget(ComponentContainer comp) {
    int cnt = comp.getChildCount();
    for(int i=0; i<cnt; i++) {
      Component c = comp.getChild(i);
      if(c.isSelectable()) {
        if(c instanceof ComponentContainer) {
          return findFocusTarget((ComponentContainer) c);
        } else {
          return c;
        }
      }
    }
    return comp;
  }
}
