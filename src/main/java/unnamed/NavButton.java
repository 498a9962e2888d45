/*
 * Paints a two-tone navigation button with an optional icon, its text2 label and a right-aligned
 * "<<" or ">>" marker, choosing colours by focus. The Graphics font and colour are saved first and
 * restored at the end, so later painting is unaffected.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NavButton extends ButtonWidget {
    /**
     * Registers an instance when the class loads.
     */
    public static final int TYPE_ID9 = registerComponent(new NavButton());

    public int getTypeId() {
        return ComponentRegistry.TYPE_15;
    }

    public void paintContent(Graphics g) {
        Font currentFont = g.getFont();
        int currentColor = g.getColor();
        int width = getWidth();
        int height = getHeight();
        Font font = getFont();
        g.setFont(font);
        // Centres the text vertically; e.g. height 21 and font height 15 give y 3, and the text is
        // drawn one pixel lower.
        int y = (getHeight() - font.getHeight()) / 2;
        g.setStrokeStyle(Graphics.SOLID);
        int boxTop = 0;
        int boxLeft = 0;
        int midColor;
        int bottomColor;
        if (isFocused()) {
            midColor = ColorTable.getDefaultColor(39);
            bottomColor = ColorTable.getDefaultColor(40);
        } else {
            midColor = ColorTable.getDefaultColor(0);
            bottomColor = ColorTable.getDefaultColor(1);
        }
        g.setColor(midColor);
        // The upper half gets midColor and the rest gets bottomColor; e.g. height 21 gives rows
        // 0–9 and 10–20.
        int halfHeight = height >> 1;
        g.fillRect(boxLeft, boxTop, width, halfHeight);
        g.setColor(bottomColor);
        g.fillRect(boxLeft, boxTop + halfHeight, width, height - halfHeight);

        if (isFocused()) {
            g.setColor(ColorTable.getDefaultColor(16));
        } else {
            g.setColor(ColorTable.getDefaultColor(15));
        }
        // Subtracting one from width and height keeps the outline inside the button's bounds.
        g.drawRect(boxLeft, boxTop, width - 1, height - 1);
        g.setColor(16777215);
        Image binder = getImage();
        if (binder != null) {
            // The icon is vertically centred at x 1, and the label starts 3 pixels past its width;
            // without an icon the label starts at x 3.
            g.drawImage(binder, 1, getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
            g.drawString(this.text2, binder.getWidth() + 3, y + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(this.text2, 3, y + 1, Graphics.TOP | Graphics.LEFT);
        }

        // The parent must be a PageView, or the cast throws. The marker is right-aligned 2 pixels
        // in from width.
        PageView pageView = (PageView) getParentContainer();
        if (pageView.hasItems()) {
            g.drawString("<<", this.width - font.stringWidth("<<") - 2, y + 1, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(">>", this.width - font.stringWidth(">>") - 2, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(currentFont);
        g.setColor(currentColor);
    }
}
