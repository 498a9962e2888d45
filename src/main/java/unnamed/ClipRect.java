package unnamed;

/**
 * A mutable rectangle, used for the clip of a scrolled area.
 */
public class ClipRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public ClipRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
