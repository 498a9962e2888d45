package unnamed;

/**
 * Border insets of a style: the space kept free on each side.
 */
public class Bounds {
    public int left;
    public int right;
    public int top;
    public int bottom;

    public Bounds(int left, int right, int top, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
