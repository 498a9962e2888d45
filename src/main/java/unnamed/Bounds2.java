package unnamed;

/**
 * A mutable rectangle, used for the clip of a scrolled area.
 */
public class Bounds2 {
    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds2(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
