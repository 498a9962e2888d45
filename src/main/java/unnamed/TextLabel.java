package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the basic building block for text URLs.
 * In the link navigation mode it will be shown in a different color
 * and with a different background.
 *
 */

public class TextLabel extends WrappedText {
    /**
     * Computed by constructing a TextLabel during class initialisation, so the constructor must
     * not depend on CLASS_ID.
     */
    public static final int CLASS_ID = registerComponent(new TextLabel());
    private UrlBuilder action;
    private int color;
    protected Image image;
    private String href;
    private String description;

    public int getTypeId() {
        return ComponentRegistry.TYPE_8;
    }

    /**
     * Determines whether the label is highlighted.
     */
    public boolean isHighlighted() {
        // Highlighting and the opaque flag are one and the same state.
        return this.opaque;
    }

    /**
     * Switches the highlight state of the label.
     */
    public void setHighlighted(boolean aHighlight) {
        this.opaque = aHighlight;
    }

    public TextLabel() {
        this("", null, null);
    }

    /**
     * Create a text URL with the given text.
     *
     * @param aText the label text
     */
    public TextLabel(String aText) {
        this(aText, null, null);
    }

    /**
     * Create an image URL.
     *
     * @param aText        the text for the link
     * @param anImage      the image for the link
     * @param aHref        the link target
     */
    public TextLabel(String aText, Image anImage,
                     String aHref) {
        super(aText);
        image = anImage;
        href = aHref;
        fillStyle = new Color(0x0000ff);
        borderStyle = new Color(0xff6400);
        color = 0x3333cc;
        // Every label starts unhighlighted with these default link colours and an underlined small
        // system font.
        opaque = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED,
                Font.SIZE_SMALL);
    }

    public int computeDataSize() {
        int size = super.computeDataSize();
        size += getStringSize(href);
        size += getActionSize(action);
        return size;
    }

    /**
     * Order must mirror writeTo: superclass fields, href, then a boolean telling whether an
     * action follows.
     */
    public void readFields(DataInputStream in) throws java.io.IOException {
        super.readFields(in);
        href = readString(in);
        boolean hasObject = in.readBoolean();
        if (hasObject) {
            action = new UrlBuilder();
            action.readFrom(in);
        }
    }

    public void writeTo(DataOutputStream out) throws java.io.IOException {
        super.writeTo(out);
        writeString(href, out);
        if (action == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            action.writeTo(out);
        }
    }

    public IntPoint computeSize() {
        // Measured once from getText2() and cached; later text or font changes do not alter it
        // while cachedSize is set.
        if (cachedSize == null) {
            Font f = getFont();
            int txtwidth = f.stringWidth(getText2());
            int txtheight = f.getHeight();
            cachedSize = new IntPoint(txtwidth, txtheight);

        }
        return cachedSize;
    }

    public void paintContent(Graphics g) {
        AppState.getBrowserConfig().paint(g, this);

    }

    /**
     * Returns the link target.
     */
    public String getHref() {
        return href;
    }

    /**
     * Set the link target.
     */
    public void setHref(String aHref) {
        href = aHref;
    }

    /**
     * Set the description shown for a choice, such as a theme; it is not the link target.
     */
    public void setDescription(String aDescription) {
        description = aDescription;
    }

    /**
     * Handle key events.
     *
     * @param keyEvent the key event to handle
     */
    protected void dispatchKeyEvent(KeyEvent keyEvent) {
        int keyCode = keyEvent.getSize();
        int eventType = keyEvent.getIndex();

        // Event 502 (released) is dropped before the superclass sees it.
        if (eventType == 502) {
            return;
        }

        super.dispatchKeyEvent(keyEvent);
        Component source = keyEvent.getItem();
        // Only key 8 (fire) from a TextLabel source goes on, so the switch below has a single
        // case.
        if (keyCode != Canvas.FIRE) {
            return;
        }

        if (!(source instanceof TextLabel)) {
            return;
        }

        switch (keyCode) {
            case Canvas.FIRE: {
                // Event 501 (pressed) hides the theme menu if visible, highlights the label and
                // navigates; exceptions from navigation are swallowed. Any key-8 event is consumed,
                // not just 501.
                if (eventType == 501) {
                    if (ThemeMenu.getInstance().isVisible()) {
                        ThemeMenu.getInstance().setVisible(false);
                    }
                    opaque = true;

                    try {
                        LinkHandler.navigate(this);
                    } catch (Exception e) {

                    }
                }
                keyEvent.dismiss();
                break;
            }
        }

    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * @return Link
     */
    public UrlBuilder getAction() {
        return action;
    }

    /**
     * Sets the link.
     *
     * @param link The link to set
     */
    public void setAction(UrlBuilder link) {
        action = link;
    }

    public void processContent(WebPage view) {
        if (action != null) {
            action.setContext(view);
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int aColor) {
        color = aColor;
    }

    public void setImage(Image anImage) {
        image = anImage;
    }
}
