/*
 * Application-wide static stack of displayables that cannot be instantiated. Null pushes are
 * ignored, so a null from pop means the stack was empty.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Displayable;

public class ScreenStack {
    private static Stack screens = new Stack();

    private ScreenStack() {
    }

    public static Displayable pop() {
        Displayable d = null;
        if (!screens.isEmpty()) {
            d = (Displayable) screens.pop();
        }
        return d;
    }

    public static void push(Displayable screen) {
        if (screen == null) {
            return;
        }
        screens.push(screen);
    }

    public static void clear() {
        screens.removeAllElements();
    }
}
