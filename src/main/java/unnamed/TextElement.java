/*
 * A text component that sizes itself to its text2 in the current font, leaves painting to the
 * browser configuration, and cannot be selected. Its serial form puts one byte of style and
 * alignment and then the text after the superclass fields, and computeDataSize counts the same
 * bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * text2 is what is sized, painted and serialised. value is kept separately; both start as the
 * constructor text, and readFields sets both from the stored text2.
 */
public class TextElement extends Component {
    public static final int TYPE_ID = registerComponent(new TextElement());
    protected int style = 0;
    protected int align = 0;
    protected String text2;
    protected String value;

    public int getTypeId() {
        return ComponentRegistry.TYPE_13;
    }

    public TextElement() {
        this("");
    }

    public TextElement(String text) {
        this.text2 = text;
        this.value = text;
    }

    public IntPoint computeSize() {
        Font font = getFont();
        int width = font.stringWidth(this.text2);
        return new IntPoint(width, font.getHeight());
    }

    protected int computeDataSize() {
        return (super.computeDataSize() + 1) + getStringSize(this.text2);
    }

    public boolean isSelectable() {
        return false;
    }

    public void readFields(DataInputStream in) throws IOException {
        super.readFields(in);
        int b = in.readByte();
        // The low nibble is style and the high nibble is align. The & 15 also strips sign
        // extension from the signed byte, e.g. byte 0x25 gives style 5 and align 2.
        this.style = b & 15;
        this.align = (b >> 4) & 15;
        this.text2 = readString(in);
        this.value = this.text2;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);
        // Values above 15 lose their upper bits here.
        out.writeByte(((this.align & 15) << 4) | (this.style & 15));
        writeString(getText2(), out);
    }

    public void paintContent(Graphics g) {
        AppState.getBrowserConfig().paint(g, this);
    }

    public int getStyle() {
        return this.style;
    }

    public int getAlign() {
        return this.align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public String getText2() {
        return this.text2;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String text) {
        this.value = text;
    }

    public void setText2(String text) {
        this.text2 = text;
        // Clearing cachedSize makes the size be computed again from the new text.
        this.cachedSize = null;
    }
}
