/*
 * Draws a scaled image element with one-pixel low and high margins, centred against
 * HomePage.selectImage's width, and overlays a small cross while focused. Label, position, marker
 * and dark flag are stored here but not used in painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends ImageElement {

    public int position;
    public String label;

    public boolean marked;
    public boolean dark;

    public ImageItem() {
        // Default item: empty label, position -1, not marked.
        this("", -1, false);
    }

    public ImageItem(String labelText, int pos, boolean marker) {
        position = pos;
        label = labelText;
        marked = marker;

        ensureMargin().low = 1;
        ensureMargin().high = 1;

        setScaled(true);
    }

    public void setDark(boolean b) {
        dark = b;
    }

    public void paintContent(Graphics gc) {
        NamedImage source = getSource();
        
        Image image = null;
        int w = 0;
        int h = 0;

        // The source holder's image wins; the element's own image is used only when there is no
        // holder.
        if (source != null) {
            image = source.getImage();
        } 
        else {
            image = getImage();
        }
        
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
        }
        
        int left = 0;
        if (image != null) {
            if (HomePage.selectImage != null) {
                // Centres the image in the selection image's width. A 40-wide selection image and
                // a 24-wide image give an offset of 16 and left 8. A wider image gives a negative
                // offset, which is clamped to 0.
                final int offset = HomePage.selectImage.getWidth() - image.getWidth();
                left = Math.max(0, offset >> 1);
            }
            gc.drawImage(image, left, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        // paint focus marker
        if (isFocused() && (image != null)) {
            // Centre of the drawn image. The white lines sit two pixels off-centre beneath the
            // black cross, whose arms reach three pixels each way.
            int x = left + (w >> 1);
            int y = h >> 1;

            // white lines
            gc.setColor(0xffffff);

            gc.drawLine(x - 3, y - 2, x + 3, y - 2);
            gc.drawLine(x + 2, y - 3, x + 2, y + 3);

            // black cross
            gc.setColor(0x000000);

            gc.drawLine(x - 3, y, x + 3, y);
            gc.drawLine(x, y - 3, x, y + 3);
        }
    }
}
