package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The image of one URL, shared by the ImageElements of a page (WebPage keeps url to holder). The
 * name is the URL. Serialized for the page cache as a byte array (int length, 0 when there is no
 * data, then the bytes), which size() counts.
 */
public class NamedImage {
    private String name;
    private Image image;
    private byte[] data;
    private boolean enabled;
    private Vector listeners;

    public NamedImage(String s) {
        name = s;
        enabled = true;
        listeners = new Vector();
    }

    public String getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Tells each listener. ImageElement.setImage stores the image back here, so the same image is
     * not passed on twice.
     */
    public void setImage(Image img) {
        if (img == image) {
            return;
        }
        image = img;
        for (int i = 0; i < listeners.size(); i++) {
            ((ImageElement) listeners.elementAt(i)).setImage(img);
        }
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Bytes that do not decode throw from Image.createImage and are not kept.
     */
    public void setData(byte[] b) {
        Image img = Image.createImage(b, 0, b.length);
        data = b;
        setImage(img);
    }

    /**
     * false marks a failed fetch.
     */
    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    public void addListener(ImageElement item) {
        listeners.addElement(item);
    }

    public void write(DataOutputStream dos) throws IOException {
        Component.writeByteArray(data, dos);
    }

    public void read(DataInputStream dis) throws IOException {
        byte[] b = Component.readByteArray(dis);
        if (b != null) {
            setData(b);
        }
    }

    public int size() {
        int i = 4;
        if (data != null) {
            i += data.length;
        }
        return i;
    }
}
