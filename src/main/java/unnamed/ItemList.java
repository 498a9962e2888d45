/*
 * Scrollable list of Entry rows that works as a plain single-selection list, or as a popup menu
 * whose rows fire actions or open submenus when it is built with a Folder. Entries enter through
 * addItem or insertItem, which widen maxItemWidth and re-lay out the Scroller. computeSize,
 * setFocus, repaintRange and positionSubmenu all measure rows by font height and scroller offsets.
 * dispatchKeyEvent maps keypad and arrow keys onto focusIndex and activate, and in list mode
 * activate moves selectedIndex and notifies the ItemListener. State round-trips through readFields
 * and writeTo, whose byte count computeDataSize must match.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList
  extends Component
{
  /**
   * Registers a prototype instance with the component registry when the class is first
   * initialized.
   */
  public static final int typeId = registerComponent(new ItemList());
  public Vector items = new Vector();
  /**
   * Index of the chosen row, or -1 for none; it is separate from focusIndex, the highlighted row,
   * which also uses -1 for none.
   */
  int selectedIndex = -1;
  /**
   * When non-null the list acts as a menu: activating a row fires its action or opens its submenu,
   * and number keys jump straight to rows.
   */
  Folder menuBar;
  Scroller layout;
  ItemListener listener;
  public int focusIndex = -1;
  /**
   * Widest row seen so far in pixels; it only grows, even when rows are replaced.
   */
  int maxItemWidth;
  
  public int getTypeId() {
      return ComponentRegistry.TYPE_9;
  }
  
  public ItemList() {
    Bounds bounds = AppState.getBrowserConfig().getBorderInsets(4);
    layout = new Scroller(this, bounds);
  }

  public ItemList(Folder menuBar) {
    this.menuBar = menuBar;
    Bounds bounds = AppState.getBrowserConfig().getBorderInsets(3);
    layout = new Scroller(this, bounds);
  }

  /**
   * Adds 4 bytes for the selectedIndex and focusIndex shorts and 2 for the entry count short, then
   * each entry's stored size, mirroring writeTo.
   */
  protected int computeDataSize() {
    int dataSize = super.computeDataSize();
    dataSize += 4;
    dataSize += 2;
    int size = items.size();
    for (int i = 0; i < size; ++i) {
      dataSize += ((Entry)items.elementAt(i)).getStoredSize();
    }
    return dataSize;
  }

  /**
   * Reads in writeTo's order; entries go through append, so a stored selectedIndex of -1 becomes 0
   * as soon as one entry is read.
   */
  public void readFields(DataInputStream stream)
    throws IOException
  {
    super.readFields(stream);
    selectedIndex = stream.readShort();
    focusIndex = stream.readShort();

    short count = stream.readShort();
    for (int i = 0; i < count; ++i) {
      append(new Entry(stream));
    }
  }

  public void writeTo(DataOutputStream stream)
    throws IOException
  {
    super.writeTo(stream);
    stream.writeShort(selectedIndex);
    stream.writeShort(focusIndex);
    int size = items.size();
    stream.writeShort(size);
    for (int i = 0; i < size; ++i)
      ((Entry)items.elementAt(i)).write(stream);
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Replaces the entry at i only when 0 <= i < size; any other i changes no row but still widens
   * maxItemWidth and re-lays out. Row width is the title width, plus the icon width and a 1-pixel
   * gap, plus 6 in menu mode and 20 more for a Folder. For example, a 40-pixel title with a
   * 16-pixel icon in a menu gives 63, or 83 for a Folder.
   */
  public void insertItem(Entry entry, int i)
  {
    Image entryImage;
    int stringWidth = getFont().stringWidth(entry.getDisplayTitle());
    if ((entryImage = entry.getImage()) != null) {
      stringWidth += entryImage.getWidth() + 1;
    }

    if (menuBar != null) {
      stringWidth += 6;
      if (entry instanceof Folder)
      {
        stringWidth += 20;
      }
    }

    if (stringWidth > maxItemWidth) {
      maxItemWidth = stringWidth;
    }

    if ((i >= 0) && (i < items.size())) {
      items.removeElementAt(i);
      items.insertElementAt(entry, i);
    }

    if (selectedIndex == -1) {
      selectedIndex = 0;
    }

    markDirty();
    repaint();
  }

  public void addItem(Entry entry, int index) {
    int itemWidth = getFont().stringWidth(entry.getDisplayTitle());
    Image itemIcon = entry.getImage();
    if (itemIcon != null) {
      itemWidth += itemIcon.getWidth() + 1;
    }

    if (menuBar != null) {
      itemWidth += 6;
      if (entry instanceof Folder) {
        itemWidth += 20;
      }
    }

    if (itemWidth > maxItemWidth) {
      maxItemWidth = itemWidth;
    }
    
    // Negative or past-the-end indexes append; for example, index 5 in a three-row list adds the
    // entry as row 3.
    if (index <= -1) 
        items.addElement(entry); 
    else if (index >= items.size()) 
        items.addElement(entry);
    else 
        items.insertElementAt(entry, index);

    if (selectedIndex == -1) {
      selectedIndex = 0;
    }

    markDirty();
    repaint();
  }

  public void append(Entry entry) {
    addItem(entry, -1);
  }

  public void addLabel(String text) {
    addItem(new Entry(text), -1);
  }

  /**
   * Clears the selection instead of deleting a row. It acts only when index equals selectedIndex
   * and lies in range, keeps the entry in items, sends the listener event 901 with code 2 for it,
   * and repaints that row.
   */
  public void removeItem(int index)
  {
    if ((index != selectedIndex) || (index == -1) || (index >= items.size())) {
      return;
    }
    selectedIndex = -1;
    if (listener != null) {
      listener.handle(new IndexedItem(this, 901, items.elementAt(index), 2));
    }

    repaintRange(index, index);
  }

  public Entry getItem(int index) {
    if ((index >= 0) && (index < items.size())) {
      return (Entry)items.elementAt(index);
    }
    return null;
  }

  public int getItemCount() {
    return items.size();
  }

  int getItemHeight() {
    return getFont().getHeight();
  }

  /**
   * Scrolls topBar so the focused row is fully visible. With 20-pixel rows, focus 5 has top 100;
   * if value is 40 and pageSize 60, the row bottom 120 passes 100, so value becomes 60. A scroll
   * repaints everything; otherwise only the rows from old to new focus are redrawn.
   */
  public void setFocus(int index) {
    if (focusIndex == index) {
      return;
    }
    int oldFocus = focusIndex;
    focusIndex = index;

    int top = 0;
    boolean relayout = false;
    int itemHeight = getItemHeight();

    if (layout.topBar != null) {
      top = focusIndex * itemHeight;
      if (top < layout.topBar.value) {
        layout.topBar.value = top;
        relayout = true;
      } else if (top + itemHeight > layout.topBar.value + layout.topBar.pageSize) {
        layout.topBar.value = top + itemHeight - layout.topBar.pageSize;
        relayout = true;
      }

    }

    if (relayout)
      repaint();
    else
      repaintRange(focusIndex, oldFocus);
  }

  /**
   * Places the submenu at the list's right edge less 7 pixels, level with the middle of the
   * focused row after the scroll offset is taken off. On a 320-pixel canvas, a y above 160 shifts
   * the submenu up by its own height.
   */
  void positionSubmenu(Folder folder, boolean clearKeys) {
    int screenPos;
    int x;
    IntPoint size;
    Point position = getAbsolutePosition();
    int arrowAndBorder;
    arrowAndBorder = 7;
    x = position.col + width - arrowAndBorder;
    int y = position.row + focusIndex * getItemHeight() - layout.topOffset;
    y += (getItemHeight() >> 1);
    screenPos = AppState.getDeviceInfo().getCanvasHeight() / 2;

    // in the lower half of the screen the submenu opens upwards
    if (y > screenPos) {
      size = folder.getSize();
      y -= size.row;
    }
    folder.showAt(x, y, clearKeys);
  }

  public void selectItem(int index)
  {
    activate(index, false);
  }

  /**
   * In menu mode, an in-range non-Folder row fires its action if it is a MenuItem. It then hides
   * every popup from menuBar up the parent chain, refreshes both soft-key sets, and hides top
   * screens while they are marked autoClose. A Folder row instead toggles its popup. In list mode
   * only -1 is filtered, so index must be below items.size(). The rows spanning the old selection,
   * new index and focus are repainted. The old selection is cleared through removeItem (code 2),
   * and the new one is set, focused and reported with code 1.
   */
  public void activate(int index, boolean clearKeys) {
    int start;
    int end;
    if (menuBar != null) {
      if ((index != -1) && (index < items.size())) {
        Entry entry = (Entry)items.elementAt(index);
        if ((entry instanceof MenuItem) && !(entry instanceof Folder)) {
          ((MenuItem)entry).fireAction(this);
        }
        if (!(entry instanceof Folder)) {
          Folder current = menuBar;
          while (current != null) {
            current.hidePopup();
            current = current.parent;
          }
          BrowserController.getInstance().updateSoftKeys();
          ThemeMenu.getInstance().updateSoftKeys();
          ScreenManager manager = AppState.getCanvasHolder();
          while (true) {
            Frame top = manager.getTopScreen();
            if ((top != null) && (top.autoClose)) {
              top.setVisible(false);
            } else {
              return;
            }
          }
          
        }
        Folder folder = (Folder)entry;
        if (folder.isPopupShowing()) {
          folder.onHide();
        } else {
          positionSubmenu(folder, clearKeys);
        }
      }
    } else if (index != -1) {
      start = Math.min(selectedIndex, index);
      end = Math.max(selectedIndex, index);
      start = Math.min(start, focusIndex);
      end = Math.max(end, focusIndex);
      repaintRange(start, end);
      removeItem(selectedIndex);
      selectedIndex = index;
      focusIndex = selectedIndex;
      if (listener != null)
        listener.handle(new IndexedItem(this, 901, items.elementAt(index), 1));
    }
  }

  public void setListener(ItemListener listener)
  {
    this.listener = listener;
  }

  /**
   * Height is rows times row height plus the top and bottom insets; width is maxItemWidth plus the
   * side insets. Past the canvas bottom, height is cut to the space left and width grows by
   * spacing 1. For example, ten 20-pixel rows with 4 pixels of insets give 204, which at y 150 on
   * a 320-pixel canvas becomes 170. The result is never narrower than the current width.
   */
  public IntPoint computeSize() {
    int itemHeight = getItemHeight();
    int h = items.size() * itemHeight + layout.bounds.top + layout.bounds.bottom;
    int w = maxItemWidth + layout.bounds.left + layout.bounds.right;
    int y = getAbsolutePosition().row;

    int screenHeight = AppState.getDeviceInfo().getCanvasHeight();
    if (y + h > screenHeight) {
      int availableHeight = screenHeight - y;
      if (h > availableHeight) {
        h = availableHeight;
        w += AppState.getBrowserConfig().getSpacing(1);
      }

    }

    if (width > w)
      w = width;

    return new IntPoint(w, h);
  }

  public Entry getSelectedItem() {
    if ((selectedIndex >= 0) && (selectedIndex < items.size())) {
      return (Entry)items.elementAt(selectedIndex);
    }
    return null;
  }

  /**
   * Saves the clip, lets the scroller paint with style 3 for menus, 5 when focused with no focused
   * row, or 4 otherwise, and takes the visible rectangle. It then translates into scrolled content
   * coordinates so the config can draw the rows. The second translate must exactly undo the first,
   * and the clip is restored, because Graphics keeps both across calls.
   */
  public void paintContent(Graphics graphics)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    ClipRect scroll;
    int folderClip = (menuBar != null) ? 3 : (focused) && (focusIndex == -1) ? 5 : 4;
    
    scroll = layout.paintClipped(graphics, folderClip);

    graphics.translate(layout.bounds.left - layout.bottomOffset, layout.bounds.top - layout.topOffset);
    int totalHeight = items.size() * (getItemHeight() + 2);
    // Stops the visible rectangle at the last row, counting each row as its height plus 2.
    if (scroll.y + scroll.height > totalHeight)
      scroll.height = (totalHeight - scroll.y);
    PaintStyle borderStyle = AppState.getBrowserConfig();
    
    if (menuBar != null)
      borderStyle.paint(graphics, this);
    else {
      borderStyle.paintSelected(graphics, this);
    }

    graphics.translate(layout.bottomOffset - layout.bounds.left, layout.topOffset - layout.bounds.top);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public void paintWithBackground(Graphics graphics)
  {
    paintContent(graphics);
  }

  
  /**
   * Handles only events with index 501; in menu mode, an event for which menuBar.isVisible is
   * false is dismissed first. In menu mode, digits 1 to 8 focus and activate rows 0 to 7. In list
   * mode, 2 and 8 move the focus with wrap-around and 5 activates or takes focus. Arrow and fire
   * codes act as the matching digits when isNumericKey holds and navigate when isOtherKey holds.
   * Otherwise they leave the switch and close every open menu.
   */
  protected void dispatchKeyEvent(KeyEvent keyInput) {
    super.dispatchKeyEvent(keyInput);

    if ((menuBar != null) && (!menuBar.isVisible(keyInput.getSize()))) {
      keyInput.dismiss();
      return;
    }

    if (keyInput.getIndex() == 501) {
      int itemCount = items.size();

      if (menuBar != null) {
        // A showing popup with no focused row starts at row 0.
        if ((menuBar.isPopupShowing()) && (focusIndex == -1)) {
          focusIndex = 0;
        }
        repaint();
      }

      // number keys select the entry at their position; arrow keys move the focus
      switch (keyInput.getSize()) {
      case 15:
        break;
      case Canvas.KEY_NUM5:
        if (menuBar != null) {
          focusIndex = 4;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar.items.getItemCount() >= 5)
            activate(4, true);
          return;
        }

        if (focusIndex != -1) {
          activate(focusIndex, true);
          focusIndex = -1;
        } else {
          // Without focus, focus starts at the selection, or at row 0 when nothing is selected and
          // rows exist; an empty, unselected list keeps -1.
          focusIndex = (selectedIndex == -1) && (!items.isEmpty()) ? 0 : selectedIndex;
        }

        keyInput.dismiss();
        repaint();
        return;
      case Canvas.KEY_NUM1:
        if (menuBar != null) {
          focusIndex = 0;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar.items.getItemCount() >= 1)
            activate(0, true);
        }
        return;
      case Canvas.KEY_NUM2:
        if (menuBar != null) {
          focusIndex = 1;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar.items.getItemCount() >= 2)
            activate(1, true);
        }
        else {
          // Moves the focus up, wrapping from row 0 or from no focus to the last row; a one-row
          // list does not wrap because itemCount - 1 is 0.
          if (focusIndex > 0) {
            setFocus(focusIndex - 1);
            return;
          }if (itemCount - 1 > 0)
            setFocus(itemCount - 1);
        }
        return;
      case Canvas.KEY_NUM3:
        if (menuBar != null) {
          focusIndex = 2;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar.items.getItemCount() >= 3)
            activate(2, true);
        }
        return;
      case Canvas.KEY_NUM4:
        if (menuBar != null) {
          focusIndex = 3;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar.items.getItemCount() >= 4)
            activate(3, true);
        }
        return;
      case Canvas.KEY_NUM6:
        if (menuBar != null) {
          focusIndex = 5;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar.items.getItemCount() >= 6)
            activate(5, true);
        }
        return;
      case Canvas.KEY_NUM7:
        if (menuBar != null) {
          focusIndex = 6;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar.items.getItemCount() >= 7)
            activate(6, true);
        }
        return;
      case Canvas.KEY_NUM8:
        if (menuBar != null) {
          focusIndex = 7;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar.items.getItemCount() >= 8)
            activate(7, true);
        }
        else {
          // Moves focus down and wraps to row 0; an empty list takes no focus.
          int next = focusIndex + 1;
          if (next >= itemCount) {
            next = 0;
          }
          
          if (itemCount > 0)
            setFocus(next);
        }
        return;
      case Canvas.UP:
        if (keyInput.isNumericKey()) {
          focusIndex = 1;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar != null)
            activate(1, true);
        }
        else if (keyInput.isOtherKey())
        {
          // With no focus, the last row gets focus; row 0 wraps to the last row only in a showing
          // popup menu.
          if (focusIndex == -1) {
            setFocus(items.size() - 1);
          } else if (focusIndex > 0) {
            setFocus(focusIndex - 1);
          } else if ((menuBar != null) && (menuBar.isPopupShowing()) && (focusIndex == 0)) {
            setFocus(items.size() - 1);
          }
          keyInput.dismiss();
        }
        else
          break;
        return;
      case Canvas.LEFT:
        if (keyInput.isNumericKey()) {
          focusIndex = 3;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar != null)
            activate(3, true);
        }
        else if (keyInput.isOtherKey())
        {
          if (menuBar != null)
            menuBar.hidePopup();
        }
        else
          break;
        return;
      case Canvas.FIRE:
        if (keyInput.isNumericKey()) {
          focusIndex = 4;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar != null)
            activate(4, true);
        }
        else if (keyInput.isOtherKey())
        {
          if (focusIndex != -1)
            activate(focusIndex, true);
          else {
            focusIndex = (selectedIndex == -1) && (!items.isEmpty()) ? 0 : selectedIndex;
          }
          
          // Walks up the parents; the event is dismissed only when no ancestor is a ThemeMenu.
          Component container = this;
          while (!(container instanceof ThemeMenu)) {
            container = container.getParentContainer();
            if (container == null) break;
          }
          if (container == null) {
            keyInput.dismiss();
          }
          repaint();
        }
        else
          break;
        return;
      case Canvas.RIGHT:
        if (keyInput.isNumericKey()) {
          focusIndex = 5;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar != null)
            activate(5, true);
        }
        else if (keyInput.isOtherKey())
        {
          if ((menuBar != null) && (focusIndex != -1)) {
            Entry item = (Entry)items.elementAt(focusIndex);
            if ((item instanceof Folder)) {
              positionSubmenu((Folder)item, true);
            }
          }
        }
        else
          break;
        return;
      case 13:
        // Code 13 clears any row focus and consumes the event; with no focus the event is left
        // alone.
        if (focusIndex != -1) {
          focusIndex = -1;
          keyInput.dismiss();
          repaint();
        }return;
      case Canvas.DOWN:
        if (keyInput.isNumericKey()) {
          focusIndex = 7;
          if (focusIndex >= itemCount)
            return;
          repaint();
          if (menuBar != null)
            activate(7, true);
        }
        else if (keyInput.isOtherKey())
        {
          // With no focus, row 0 gets focus if any rows exist; the last row wraps to 0 only in a
          // showing popup menu.
          if (focusIndex == -1) {
            if (itemCount > 0)
              setFocus(0);
          } else if (focusIndex < items.size() - 1) {
            setFocus(focusIndex + 1);
          } else if ((menuBar != null) && (menuBar.isPopupShowing()) && (focusIndex == items.size() - 1)) {
            setFocus(0);
          }
          keyInput.dismiss();
        }
        else
          break;
        return;
      case 14:
        if (focusIndex != -1)
          activate(focusIndex, true);
        else {
          focusIndex = (selectedIndex == -1) && (!items.isEmpty()) ? 0 : selectedIndex;
        }
        
        keyInput.dismiss();
        repaint();
        return;
      default:
        return;
      }

      // any other key closes the whole chain of open menus
      Folder current = menuBar;
      while (current != null) {
        current.hidePopup();
        current = current.parent;
      }
      BrowserController.getInstance().updateSoftKeys();
    }
  }

  /**
   * Converts a row range, given in either order, into pixels in component space, and repaints it
   * unless it lies wholly outside the list. For example, with 20-pixel rows, topOffset 30 and top
   * inset 2, rows 1 to 3 give y0 -8 and y1 52.
   */
  void repaintRange(int start, int end) {
    int itemHeight = getItemHeight();

    if (end < start) {
      int temp = end;
      end = start;
      start = temp;
    }
    int y0 = start * itemHeight - layout.topOffset + layout.bounds.top;
    int y1 = (end + 1) * itemHeight - layout.topOffset + layout.bounds.top;
    if ((y1 >= 0) && (y0 < height))
      paintRegion(layout.bounds.left, y0, layout.width, y1 - y0);
  }

  /**
   * Hands the scroller the content size, maxItemWidth by rows times row height, so its offsets
   * stay in step with the rows.
   */
  public synchronized void markDirty()
  {
    layout.layout(maxItemWidth, items.size() * getItemHeight());
  }
}
