package unnamed;

/**
 * A top-level window on the canvas. ScreenManager keeps the visible frames on its stack and
 * paints them from bottom to top; the top one gets the keys. A frame starts hidden, and
 * setVisible puts it on that stack and takes it off again.
 *
 * The frame keeps its focused component. On a focus change the component that gains the focus
 * gets pointer event 801 and the one that loses it 802.
 */
public class Frame extends ComponentContainer {
    public boolean scrollable;
    public boolean sizeToFit;
    public boolean modal;
    // Popups that close when an entry of a menu is chosen.
    public boolean autoClose;
    public boolean animated;
    // ScreenManager.layoutScreens leaves the bounds of such a frame alone.
    public boolean skipLayout;

    protected Component focusedComponent;

    public Frame() {
        visible = false;
    }

    public int getTypeId() {
        return ComponentRegistry.TYPE_27;
    }

    public void setVisible(boolean b) {
        if (visible == b) {
            return;
        }
        visible = b;

        ScreenManager manager = AppState.getCanvasHolder();

        if (b) {
            manager.screens.removeElement(this);
            manager.screens.push(this);
            markDirty();
            repaint();
        } else {
            manager.screens.removeElement(this);
            manager.repaintArea(left, top, width, height);
        }
    }

    public void show() {
        setVisible(true);
    }

    /**
     * The body of the frame, laid out by the frame's layout after what was added before.
     */
    public void setContent(Component content) {
        add(content);
    }

    /**
     * Sizes the frame to what its content asks for.
     */
    public void pack() {
        IntPoint size = computeSize();
        setBounds(left, top, size.column, size.row);
    }

    public Component getFocusedComponent() {
        if (focusedComponent == null) {
            return this;
        }
        return focusedComponent;
    }

    public void setFocus(Component c) {
        Component old = focusedComponent;

        if (old == c) {
            return;
        }
        focusedComponent = c;

        if (old != null) {
            old.setFocused(false);
            old.dispatchPointerEvent(new ItemWrapper(old, 802));
        }
        if (c != null) {
            c.setFocused(true);
            c.dispatchPointerEvent(new ItemWrapper(c, 801));
        }
    }

    public void repaintRegion(int x, int y, int width, int height) {
        AppState.getCanvasHolder().repaintArea(left + x, top + y, width, height);
    }
}
