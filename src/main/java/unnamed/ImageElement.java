/*
 * A page component that shows an image, a shared placeholder image, or its alt text when neither
 * is available, and follows a link when the fire key is pressed on it. The image may come from a
 * NamedImage source, which is read again before each paint and size computation, so an image
 * loaded into the source later is picked up. writeTo and readFields define the stored form and
 * must stay in step, and computeDataSize counts the bytes they add after the base class fields.
 * When the class loads, the static block registers a prototype instance with the component
 * registry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageElement extends Component
{
    /**
     * Set from registerComponent in the static block; getTypeId returns a registry constant, not
     * this field.
     */
    public static final int typeId;
    private String altText;
    private String url;
    private Image image;
    private NamedImage source;
    private String linkTarget;
    private boolean scaled;
    /**
     * Shared by all instances and loaded by the first constructor that finds it null, so a failed
     * load is tried again on the next construction.
     */
    private static Image placeholderImage;

    public int getTypeId()
    {
        return ComponentRegistry.TYPE_5;
    }

    public NamedImage getSource()
    {
        return source;
    }

    public void setSource(NamedImage namedimage)
    {
        source = namedimage;
        // The source's name becomes the URL, and an image the source already holds also sets the
        // size.
        url = namedimage.getName();
        Image image1 = namedimage.getImage();
        if(image1 != null)
            setImage(image1);
    }

    public void setLinkTarget(String s)
    {
        linkTarget = s;
    }

    public String getLinkTarget()
    {
        return linkTarget;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String s)
    {
        url = s;
    }

    public ImageElement()
    {
        altText = "Image";
        image = null;
        if(placeholderImage == null)
            placeholderImage = ImageLoader.loadResource("/homepage/shdimg.png");
    }

    public void writeTo(DataOutputStream dataoutputstream)
        throws IOException
    {
        super.writeTo(dataoutputstream);
        writeString(altText, dataoutputstream);
        writeString(url, dataoutputstream);
        dataoutputstream.writeBoolean(scaled);
        // A 1 byte followed by the target marks a link; a null or empty target writes only a 0
        // byte, and readFields then leaves linkTarget untouched.
        if(linkTarget != null && linkTarget.length() != 0)
        {
            dataoutputstream.write(1);
            writeString(linkTarget, dataoutputstream);
        } else
        {
            dataoutputstream.write(0);
        }
        // A boolean tells readFields whether a NamedImage record follows.
        if(source != null)
        {
            dataoutputstream.writeBoolean(true);
            source.write(dataoutputstream);
        } else
        {
            dataoutputstream.writeBoolean(false);
        }
    }

    public void readFields(DataInputStream datainputstream)
        throws IOException
    {
        super.readFields(datainputstream);
        altText = readString(datainputstream);
        url = readString(datainputstream);
        scaled = datainputstream.readBoolean();
        int i = datainputstream.read();
        if(i == 1)
            linkTarget = readString(datainputstream);
        boolean flag = datainputstream.readBoolean();
        if(flag)
        {
            // The source is rebuilt with the URL just read as its name, so url must be read before
            // this point.
            source = new NamedImage(url);
            source.read(datainputstream);
        }
    }

    public int computeDataSize()
    {
        int i = getStringSize(altText) + getStringSize(url);
        // The 2 covers the scaled flag and the link marker byte, and the later 1 covers the source
        // flag, matching the three single values writeTo adds around the strings.
        i += 2;
        if(linkTarget != null)
            i += getStringSize(linkTarget);
        i++;
        return i += getSource().size();
    }

    public void paintContent(Graphics g)
    {
        // The caller's font is saved and restored after drawing, so the browser font does not
        // carry over to later drawing.
        Font font1 = g.getFont();
        g.setFont(AppState.getBrowserConfig().font);
        if(source != null)
            image = source.getImage();
        // Without a loaded image the placeholder is drawn, and the alt
        // text only when the placeholder resource did not load.
        if(image == null)
        {
            if(placeholderImage != null)
                g.drawImage(placeholderImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString(altText, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else
        {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font1);
        // The focus frame takes the drawn image's width and one pixel less than its height, in
        // default color 12; nothing is framed when only alt text was drawn.
        if(isFocused()) {
            g.setColor(ColorTable.getDefaultColor(12));
            if(image != null)
                g.drawRect(0, 0, image.getWidth(), image.getHeight() - 1);
            else if(placeholderImage != null)
                g.drawRect(0, 0, placeholderImage.getWidth(), placeholderImage.getHeight() - 1);
        }
    }

    public void setAltText(String s)
    {
        altText = s;
    }

    public Image getImage()
    {
        return image;
    }

    public void setImage(Image image1)
    {
        image = image1;
        // Width and height come from the image at once, and the image is stored back into the
        // source, so later paints that read the source again keep it.
        width = image1.getWidth();
        height = image1.getHeight();
        if(source != null)
            source.setImage(image1);
        // The focus chain is cleared and a repaint requested after the size change.
        clearFocusChain();
        repaint();
    }

    public IntPoint computeSize()
    {
        // Same choice as paintContent: the loaded image, else the placeholder, else the alt text
        // measured in the component font.
        if(source != null)
            image = source.getImage();
        int w;
        int h;
        if(image == null)
            if(placeholderImage != null)
            {
                w = placeholderImage.getWidth();
                h = placeholderImage.getHeight();
            } else
            {
                w = getFont().stringWidth(altText);
                h = getFont().getHeight();
            }
        else
        {
            w = image.getWidth();
            h = image.getHeight();
        }
        return new IntPoint(w, h);
    }

    public boolean isSelectable()
    {
        // Selectability follows the scaled flag set by setScaled or read from the stored form.
        return scaled;
    }

    public void setScaled(boolean flag)
    {
        scaled = flag;
    }

    /**
     * Only y, the start, and y2, the span, are used. The result is true when the top lies strictly
     * inside (y, y + y2) or the bottom reaches past y + y2. With y = 100 and y2 = 50, top 120 is in,
     * top 80 with height 30 is out, and top 80 with height 80 is in.
     */
    public boolean isInRange(int x, int y, int x2, int y2)
    {
        int top = getTop();
        int itemHeight = computeSize().row;
        boolean inRange = false;
        if(top > y && top < y + y2)
            inRange = true;
        else
        if(top + itemHeight > y + y2)
            inRange = true;
        return inRange;
    }

    protected void dispatchKeyEvent(KeyEvent keyinput)
    {
        // Event type 502 (released) is dropped before the base class sees it.
        if(keyinput.getIndex() == 502)
            return;
        super.dispatchKeyEvent(keyinput);
        Component component = keyinput.getItem();
        int keyCode = keyinput.getSize();
        if(!(component instanceof ImageElement))
            return;
        int eventType = keyinput.getIndex();
        ImageElement imageitem = (ImageElement)component;
        // Key 8 on event type 501 (pressed) follows the link of the event's target, which may be
        // another ImageElement. Failures during navigation are ignored.
        switch(keyCode)
        {
        case Canvas.FIRE:
            switch(eventType)
            {
            case 501:
                // The component is marked opaque before navigation starts.
                opaque = true;
                try
                {
                    LinkHandler.navigate(imageitem);
                }
                catch(Exception exception) { }
                break;
            }
        }
    }

    static 
    {
        // Runs once when the class loads; building the prototype also loads the placeholder image.
        typeId = registerComponent(new ImageElement());
    }
}
