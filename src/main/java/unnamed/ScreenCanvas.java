/*
 * A full-screen canvas that forwards resizing, painting, and key presses, releases and repeats to
 * the ScreenManager handed in through onCallback; until then, all of these are ignored. onRegion
 * and onDone let the manager request a partial repaint and then wait for it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends Canvas implements ScreenCallback {
    protected ScreenManager view;

    public ScreenCanvas() {
        setFullScreenMode(true);
    }

    public void sizeChanged(int width, int height) {
        if (this.view != null) {
            this.view.layoutScreens(width, height);
        }
    }

    public void paint(Graphics g) {
        if (this.view != null) {
            this.view.paintScreens(g);
        }
    }

    public void onCallback(ScreenManager view) {
        this.view = view;
    }

    protected void keyPressed(int keyCode) {
        if (this.view != null) {
            this.view.handleKey(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (this.view != null) {
            this.view.handleKeyHold(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
        if (this.view != null) {
            this.view.handleKeyRepeat(keyCode);
        }
    }

    public void onRegion(int x, int y, int width, int height) {
        setFullScreenMode(true);
        repaint(x, y, width, height);
    }

    public void onDone() {
        // serviceRepaints blocks until pending repaint requests have been painted.
        serviceRepaints();
    }
}
