package unnamed;

/**
 * The host of a ScreenManager: it is handed the manager, repaints a region of the screen and
 * flushes pending repaints.
 */
public interface ScreenCallback {
    void onCallback(ScreenManager manager);

    void onRegion(int x, int y, int width, int height);

    void onDone();
}
