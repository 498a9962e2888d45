/*
 * Holds a titled entry with an optional image and URL, and reads and writes it on data streams.
 * read and write mirror each other field by field: a boolean flag, then either raw image bytes or
 * an encoded image, then title and URL, so the two must change together. When raw bytes are
 * stored, read rebuilds the image from them and write writes the same bytes back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Entry {
    Image image;
    String url;
    String title;

    /**
     * When true, rawData holds the image's source bytes, and those are written instead of the
     * decoded image.
     */
    protected boolean hasRawData;
    protected byte[] rawData;    

    public Entry(String s) {
        title = s;
    }

    public Entry(DataInputStream dis) throws IOException {
        read(dis);
    }    

    public void read(DataInputStream dis) throws IOException {
        hasRawData = dis.readBoolean();

        if (hasRawData) {
            rawData = Component.readByteArray(dis);
            image = ImageLoader.createFromBytes(rawData);
        } else {
            image = Component.readImage(dis);
        }
        
        title = Component.readString(dis);
        url = Component.readString(dis);
    }
    
    /**
     * Sums the sizes Component reports for the image and the title; url and the flag are not
     * counted here.
     */
    public int getStoredSize() {
        return Component.getImageSize(image) + Component.getStringSize(title);
    }
    
    public void write(DataOutputStream dos) throws IOException {
        dos.writeBoolean(hasRawData);

        if (hasRawData) {
            Component.writeByteArray(rawData, dos);
        } else {
            Component.writeImage(image, dos);
        }

        Component.writeString(title, dos);
        Component.writeString(url, dos);
    }

    public String getDisplayTitle() {
        String s = title;

        // Only MenuItem entries get an index prefix, and only when the index is 0 or more; e.g.
        // index 3 and title "Mail" give "3 Mail".
        if (this instanceof MenuItem) {
            int index = ((MenuItem)this).getIndex();

            if (index > -1) {
                s = index + " " + s;
            }
        }

        return s;
    }

    public Image getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String s) {
        title = s;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String s) {
        url = s;
    }
}
