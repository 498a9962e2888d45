/*
 * A text element that can carry an image, a selectable flag and an alignment value, and that can
 * be written to and read back from a data stream. writeTo and readFields must keep the same order:
 * superclass fields, one byte packing selectable and alignment, the embedded flag, then either raw
 * image bytes or an image. computeSize measures text and image side by side and caches the result
 * until setImage clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends TextElement {
    /**
     * When set, the item spans the full display width.
     */
    private boolean fullWidth;
    /**
     * Optional image shown with the text.
     */
    protected Image image;
    protected byte[] imageData;
    /**
     * Whether the item can be selected.
     */
    protected boolean selectable;
    /**
     * Written as 7 bits. setBold(true) sets it to 1, and setBold(false) leaves it unchanged.
     */
    protected int alignment = 0;

    /**
     * When true, the image is stored as its raw imageData bytes and rebuilt from them on read;
     * otherwise the Image itself is written. The Image constructor and setImage set it to false.
     */
    protected boolean embedded;

    public int getTypeId() {
        return ComponentRegistry.TYPE_7;
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }
    public boolean isFullWidth() {

        return fullWidth;
    }
    public void setBold(boolean bold) {
        if (bold) {
            alignment = 1;
        }
    }
    public int getAlignment() {
        return alignment;
    }
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }


    /**
     * Registers a prototype instance when the class loads and keeps the returned id.
     */
    public final static int TYPE_ID5 = Component.registerComponent(new TextItem());

    public TextItem() {
        this("");
    }
    public TextItem(String text) {
        super(text);
        // New items are selectable by default.
        selectable = true;
    }
    public TextItem(Image image, String text) {
        this(text);
        this.image = image;
        embedded = false;
    }
    public String getText4() {
        return text2;
    }
    protected int computeDataSize() {
        // Two bytes cover the packed bits and the embedded flag; the image size is added to them.
        return super.computeDataSize() + 2 + getImageSize(image);
    }

    public void readFields(DataInputStream in) throws IOException {
        super.readFields(in);
        // Bit 0 holds selectable and bits 1 to 7 hold alignment. The order of reads must match
        // writeTo.
        byte bits = in.readByte();
        selectable = (bits & 1) != 0;
        alignment = (bits >> 1) & 0x7f;
        embedded = in.readBoolean();
        if (embedded) {
            imageData = readByteArray(in);
            image = ImageLoader.createFromBytes(imageData);
        } else {
            image = readImage(in);
        }
    }

    public void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);
        // Alignment keeps only 7 bits. For example, alignment 3 with selectable set writes 0x07, and
        // values above 127 lose their high bits.
        int bits = (alignment << 1) & 0xfe;
        if (selectable) {
            bits |= 1;
        }
        out.writeByte(bits);
        out.writeBoolean(embedded);
        if (embedded) {
            writeByteArray(imageData, out);
        } else {
            writeImage(image, out);
        }
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean enabled) {
        selectable = enabled;
    }

    public void paintContent(Graphics graphics) {
        AppState.getBrowserConfig().paint(graphics, this);
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        embedded = false;
        this.image = image;
        cachedSize = null;
    }
    /**
     * A full-width item takes the canvas width and one font height. Otherwise the width is the
     * text width plus the image width and one pixel, and the height is the larger of font height
     * and image height. For example, text 40 wide, a 16 by 20 image and font height 12 give 57 by
     * 20. An item with neither text nor image is 0 by 0.
     */
    public IntPoint computeSize() {
        if (cachedSize == null) {
            int width = 0;
            int height = 0;
            if (fullWidth) {
                width = AppState.getDeviceInfo().getCanvasWidth();
                height = getFont().getHeight();
            } else {
                if (text2 != null) {
                    width += getFont().stringWidth(text2);
                    height = getFont().getHeight();
                } else if (image != null) {
                    width += image.getWidth()+1;
                    if (image.getHeight() > height) {
                        height = image.getHeight();
                    }
                }
                if (text2 != null && image != null) {
                    width += image.getWidth()+1;
                    if (image.getHeight() > height) {
                        height = image.getHeight();
                    }
                }
            }
            cachedSize = new IntPoint(width, height);
        }
        return cachedSize;
    }
}
