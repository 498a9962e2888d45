/*
 * Renders a collapsible section: a header button above a row of items laid out by FlowLayout, with
 * the row hidden until onEvent toggles it open. Items enter through addItem, which keeps a running
 * row width and drops items past the device width, or through appendItem, which adds them
 * unchecked. readFields and writeTo share one binary record format, while saveState and loadState
 * store only expansion and focus, recursing into nested sections. requestFocus chooses the header
 * or a row item from the navigation direction reported by ScreenManager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PageView extends ContentView implements Listener {
   /**
    * Class loading registers a prototype instance and keeps the returned id; saveState writes it
    * to mark a section, and loadState compares against it.
    */
   public static final int TYPE_ID2 = registerComponent(new PageView());
  private NavButton rootItem;
   private ContentView items;
   /**
    * Holds the toggle state. setRowVisible changes the row's visibility without touching this
    * flag, so hasItems can differ from expanded.
    */
   private boolean expanded;
   /**
    * Running width of the current row in pixels, restarted at 1 by a LineBreak or by initContent.
    */
   private int usedWidth = 1;

   public PageView() {
     this.rootItem = new NavButton();
     this.rootItem.ensureMargin().low = 1;
     this.rootItem.ensureMargin().high = 2;
      this.rootItem.setActionListener(this);
     FlowLayout layout = new FlowLayout();
     layout.setHorizontalGap(PaintStyle.cellGapX + 4);
     layout.setVerticalGap(0);
     this.items = new ContentView(layout);
     this.items.ensureMargin().low = 2;
     this.items.ensureMargin().high = 2;
      this.setRowVisible(false);
     this.add(this.rootItem);
     this.add(this.items);
   }

   public boolean isSelectable() {
      return true;
   }

   /**
    * Climbs to the nearest Frame ancestor, sets its focus once and returns; with no Frame above,
    * nothing happens. Forward and other moves focus the header.
    */
   public void requestFocus() {
      for (Component node = this; node != null; node = node.parent) {
         if (node instanceof Frame) {
         // Moving backward lands on the previous sibling. If that is a section, focus goes to its
         // last non-LineBreak item when its row is shown, else to its header.
         if (ScreenManager.isBackward()) {
            int index = this.getParentContainer().indexOf(this);
            Component sibling = this.getParentContainer().getChild(index - 1);
            int step = 2;
            while (sibling instanceof LineBreak) {
               sibling = this.getParentContainer().getChild(index - step);
               ++step;
               if (!(sibling instanceof LineBreak)) {
                  break;
               }
            }
            if (sibling instanceof PageView) {
               PageView pv = (PageView)sibling;
               int count = pv.items.getChildCount();
               if (pv.hasItems()) {
                  Component cur = pv.items.getChild(--count);
                  // Stops at index 0; if even that is a LineBreak, the header takes focus.
                  while (cur instanceof LineBreak && count > 0) {
                     cur = pv.items.getChild(--count);
                  }
                  if (cur instanceof LineBreak) {
                     ((Frame)node).setFocus(pv.rootItem);
                  } else {
                     ((Frame)node).setFocus(cur);
                  }
               } else {
                  ((Frame)node).setFocus(pv.rootItem);
               }
            } else if (sibling != null) {
               ((Frame)node).setFocus(sibling);
            }
         } else if (ScreenManager.isUpward()) {
            // Moving up into an expanded, non-empty row focuses the second-to-last child; otherwise
            // the header.
            int count = this.items.getChildCount();
            // An empty row has nothing to land on, so the header takes focus even when the section
            // is expanded.
            if (count == 0) {
               ((Frame)node).setFocus(this.rootItem);
            } else if (this.expanded) {
               ((Frame)node).setFocus(this.items.getChild(count - 2));
            } else {
               ((Frame)node).setFocus(this.rootItem);
            }
         } else {
            ((Frame)node).setFocus(this.rootItem);
         }
         return;
         }
      }
   }

   public void setRowVisible(boolean z) {
      this.items.setVisible(z);
   }

   /**
    * Reads the body that writeTo emits after its type id and length, in the same field order. The
    * caller consumes those two ints first, as the child loop below does before each
    * item.readFields.
    */
   public void readFields(DataInputStream stream) throws IOException {
     byte flags = stream.readByte();
      this.enabled = (flags & 1) != 0;
      this.visible = (flags & 2) != 0;
      this.dirty = (flags & 4) != 0;
      this.opaque = (flags & 8) != 0;
     // left and width use a low byte plus a nibble, top and height a nibble plus a byte
     this.left = stream.readByte() & 255;
     byte leftTop = stream.readByte();
     this.left |= (leftTop & 15) << 8;
     this.top = leftTop >> 4 & 15;
     byte topHigh = stream.readByte();
     this.top |= (topHigh & 255) << 4;
     this.width = stream.readByte() & 255;
     byte widthHeight = stream.readByte();
     this.width |= (widthHeight & 15) << 8;
     this.height = widthHeight >> 4 & 15;
     byte heightHigh = stream.readByte();
     this.height |= (heightHigh & 255) << 4;
     // Bit 2 flags a font, bit 0 a fill style and bit 1 a border style, read in that order, which
     // writeTo matches.
     this.styleFlags = stream.readByte();
      if ((this.styleFlags & 4) != 0) {
         this.font = readFont(stream);
      }

      if ((this.styleFlags & 1) != 0) {
         this.fillStyle.read(stream);
      }

      if ((this.styleFlags & 2) != 0) {
         this.borderStyle.read(stream);
      }

     // -1 means no margin. Otherwise the high nibble is the high margin and the low nibble the low
     // one, each 0 to 15.
     byte marginByte = stream.readByte();
      if (marginByte != -1) {
         this.ensureMargin();
         this.margin.high = marginByte >> 4 & 15;
         this.margin.low = marginByte & 15;
      }

      this.text = readString(stream);
      if (stream.read() == 1) {
         this.binding = readBinding(stream);
      }

      // two int values that this view does not use
      stream.readInt();
      stream.readInt();
      this.rootItem.readFields(stream);
     int childCount = stream.readInt();

      for (int i = 0; i < childCount; ++i) {
        // Each child record starts with a class id and a byte length, the same header writeTo
        // emits. The length lets an unknown class be skipped so that the next child still lines
        // up.
        int classId = stream.readInt();
        int length = stream.readInt();

        Component item;
         try {
            item = createComponent(classId);
         } catch (Exception e) {
            stream.skipBytes(length);
            continue;
         }

         item.readFields(stream);
         // Goes through addItem, so a child read here can still be dropped when the row is full.
         this.addItem(item);
      }

   }

   /**
    * Writes the type id and computeDataSize's length, then the body readFields expects. Any change
    * to the field order must be made in both methods.
    */
   public void writeTo(DataOutputStream stream) throws IOException {
      stream.writeInt(this.getTypeId());
      stream.writeInt(this.computeDataSize());
     int flags = 0;
      if (this.enabled) {
         flags |= 1;
      }

      if (this.visible) {
         flags |= 2;
      }

      if (this.dirty) {
         flags |= 4;
      }

      if (this.opaque) {
         flags |= 8;
      }

      stream.writeByte(flags);
      // writeByte keeps only the low 8 bits, and bits 8 to 11 go into the next byte's low nibble,
      // so values above 4095 are cut to 12 bits.
      stream.writeByte(this.left);
      stream.writeByte(this.left >> 8 & 15 | (this.top & 15) << 4);
      stream.writeByte(this.top >> 4 & 255);
      stream.writeByte(this.width);
      stream.writeByte(this.width >> 8 & 15 | (this.height & 15) << 4);
      stream.writeByte(this.height >> 4 & 255);
      stream.writeByte(this.styleFlags);
      if ((this.styleFlags & 4) != 0) {
         writeFont(this.font, stream);
      }

      if ((this.styleFlags & 1) != 0) {
         this.fillStyle.write(stream);
      }

      if ((this.styleFlags & 2) != 0) {
         this.borderStyle.write(stream);
      }

      if (this.margin == null) {
         stream.writeByte(-1);
      } else {
         this.margin.writeTo(stream);
      }

      writeString(this.text, stream);
      if (this.binding == null) {
         stream.write(0);
      } else {
         stream.write(1);
         writeBinding(this.binding, stream);
      }

      this.rootItem.writeTo(stream);
      stream.writeInt(this.items.childCount);

      for (int i = 0; i < this.items.childCount; ++i) {
         this.items.children[i].writeTo(stream);
      }

   }

   /**
    * Writes TYPE_ID2, the row-visible flag and the header's focus, then one entry per nested
    * section and per focused plain child, ended by a short -2. Example: a focused item at 3 and a
    * nested section at 5 give TYPE_ID2, true, false, short 3, int -1, short 5, the nested record,
    * short -2.
    */
   public void saveState(DataOutputStream stream) throws IOException {
      stream.writeInt(TYPE_ID2);
      stream.writeBoolean(this.hasItems());
      stream.writeBoolean(this.rootItem.focused);
     int childCount = this.items.childCount;

      for (short i = 0; i < childCount; ++i) {
        Component child = this.items.getChild(i);
         if (child instanceof PageView) {
            stream.writeShort(i);
            ((PageView)child).saveState(stream);
         } else if (child.focused) {
            stream.writeShort(i);
            stream.writeInt(-1);
         }
      }

      stream.writeShort(-2);
   }

   /**
    * Starts after the leading TYPE_ID2, which the caller or the recursive branch below has already
    * read. Indices are applied to the current row, so it must hold the same children as when the
    * state was saved.
    */
   public void loadState(DataInputStream stream) throws IOException {
     boolean expanded = stream.readBoolean();
      this.setExpanded(expanded);
      if (expanded) {
         this.items.getParentContainer().markDirty();
      }

      if (stream.readBoolean()) {
         this.rootItem.requestFocus();
      }

      short index;
      while ((index = stream.readShort()) != -2) {
         // Plain entries carry -1 and nested ones start with TYPE_ID2, so this test tells them
         // apart only while TYPE_ID2 differs from -1.
         if (stream.readInt() != TYPE_ID2) {
            this.items.getChild(index).requestFocus();
         } else {
            ((PageView)this.items.getChild(index)).loadState(stream);
         }
      }

   }

   /**
    * Accepts only LineBreak, TextLabel or TextItem; anything else fails the TextItem cast. A
    * LineBreak starts a new row by resetting the width.
    */
   public void addItem(Component item) {
     Font font = this.items.getFont();
      if (item instanceof LineBreak) {
         this.usedWidth = 1;
      } else if (item instanceof TextLabel) {
         // A label costs one pixel more than a TextItem with the same text.
         this.usedWidth += font.stringWidth(((TextLabel)item).getText2()) + PaintStyle.cellGapY + 1;
      } else {
         this.usedWidth += font.stringWidth(((TextItem)item).getText4()) + PaintStyle.cellGapY;
      }

     // On a 240-pixel device the limit is 204. Width is counted even for dropped items, so once
     // full, everything up to the next LineBreak is dropped.
     int deviceWidth = AppState.getDeviceInfo().getCanvasWidth();
      // The test is strict, so an item that brings the width exactly to the limit is also dropped.
      if (this.usedWidth < deviceWidth - 36) {
         this.items.add(item);
      } else if (this.items.getChild(this.items.childCount - 1) instanceof TextItem && "|".equals(((TextItem)this.items.getChild(this.items.childCount - 1)).getText4())) {
         // the row is full: drop the trailing "|" separator
         this.items.removeAt(this.items.childCount - 1);
      }

   }

   /**
    * Width ignores content, so a 240-pixel canvas gives 222. Height adds the row only while the
    * row is visible.
    */
   public IntPoint computeSize() {
     int height;
      if (this.hasItems()) {
         height = this.rootItem.getHeight() + this.items.getHeight();
      } else {
         height = this.rootItem.getHeight();
      }

     int width = AppState.getDeviceInfo().getCanvasWidth() - 18;
      return new IntPoint(width, height);
   }

   public int getTypeId() {
      return ComponentRegistry.TYPE_23;
   }

   public void setTitle(String s) {
      this.rootItem.setText2(s);
   }

   public void setExpanded(boolean expanded) {
      this.expanded = expanded;
      this.items.setVisible(expanded);
   }

   /**
    * Reports visibility, not child count, so a hidden row that holds children returns false.
    */
   public boolean hasItems() {
      return this.items.isVisible();
   }

   public void paintContent(Graphics graphics) {
   }

   /**
    * Toggles the row. Opening it requires the parent to be a WebPage, whose resetLinkStates runs
    * before the row is shown.
    */
   public void onEvent(CommandEvent event) {
      if (this.expanded) {
         this.setExpanded(false);
      } else {
         ((WebPage)this.getParentContainer()).resetLinkStates();
         this.setExpanded(true);
      }

      this.items.getParentContainer().markDirty();
      this.getParentContainer().markDirty();
      this.getParentContainer().getParentContainer().repaint();
   }

   /**
    * After the normal dispatch, lines the nearest FocusNavigator's scroll bars up with the item's
    * rectangle. With no such ancestor, or with a null or unselectable item, nothing more happens.
    */
   protected void dispatchPointerEvent(ItemWrapper wrapper) {
      super.dispatchPointerEvent(wrapper);
     Component item = wrapper.getItem();
      // Gauges never move the scroll bars.
      if (item != null && item.isSelectable() && !(item instanceof Gauge)) {
        int left = item.getLeft() + this.getLeft();
        int top = item.getTop() + this.getTop() + this.items.getTop();
        int width = item.getWidth();
        int height = item.getHeight();
        Scroller scroller = null;

         for (Component node = this; node != null; node = node.parent) {
            if (node instanceof FocusNavigator) {
               scroller = ((FocusNavigator)node).getContext();
               break;
            }
         }

         if (scroller != null) {
            if (scroller.topBar != null) {
               Scroller.alignBar(scroller.topBar, left, top, width, height);
            }

            if (scroller.bottomBar != null) {
               Scroller.alignBar(scroller.bottomBar, left, top, width, height);
            }
         }

      }
   }

   public void initContent() {
      // Clears the row and starts the width counter afresh.
      this.items.removeAll();
      this.usedWidth = 1;
   }

   /**
    * Unlike addItem, adds the item without a width check and leaves usedWidth unchanged, so later
    * addItem calls do not count it.
    */
   public void appendItem(Component item) {
      this.items.add(item);
   }
}
