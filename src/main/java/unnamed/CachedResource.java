package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Represents a single cached resource.
 *
 */
public class CachedResource
{
    
    /**
     * The identifier of this resource.
     */
    private int id;

    /**
     * The index position of the resource.
     */
    private int index = -1;


    /**
     * The URL of the resource.
     */
    private String url;

    /**
     * The width of the resource.
     */
    private int width;


    /**
     * The size of the resource data in bytes.
     */
    private int dataSize;

    /**
     * The resource's data.
     */
    private byte[] data;

    /**
     * The resource's image.
     */
    private Image image;

    /**
     * The size of the resource image in bytes.
     */
    private int imageSize;

    /**
     * The byte-layout of the image for the resource.
     */
    private byte[] imageData;

    /**
     * The resource's alt text.
     */
    private String altText;

    /**
     * Whether the resource can be cached.
     */
    private boolean cacheable;


    /**
     * Creates a new instance.
     */
    public CachedResource() { }


    /**
     * Gets the resource's unique identifier.
     */
    public int getId() { return this.id; }


    /**
     * Sets the index position of the resource.
     */
    public void setIndex(int v) { this.index = v; }


    /**
     * Gets the index position of the resource.
     */
    public int getIndex() { return this.index; }


    /**
     * Gets the resource's remote URL.
     */
    public String getUrl() { return this.url; }


    /**
     * Gets the width of the resource.
     */
    public int getWidth() { return this.width; }


    /**
     * Gets the resource's alt text.
     */
    public String getAltText() { return this.altText; }


    /**
     * Gets the resource's image. This may be null if the image
     * data could not be decoded.
     */
    public Image getImage() { return this.image; }


    /**
     * Gets the resource's data.
     */
    public byte[] getData() { return this.data; }


    /**
     * Gets a value indicating whether the resource can be cached.
     */
    public boolean isCacheable() { return this.cacheable; }


    /**
     * Gets the byte-size of the resource's data.
     */
    int getDataSize() { return this.dataSize; }


    /**
     * Gets the byte-size of the resource's image data.
     */
    int getImageSize() { return this.imageSize; }


    /**
     * Gets the image data.
     */
    byte[] getImageData() { return this.imageData; }


    /**
     * Copies the state of the specified resource into this resource if it has the
     * same identifier and is a newer version. Returns true if the state was copied.
     */
    public boolean copyFrom(CachedResource request)
    {
        // Assume failure
        boolean result = false;

        // Do not process invalid inputs
        if (request == null || request.getId() != this.id)
            return result;

        // Check whether the resource is newer than the current one and has a valid width
        String url = request.getUrl();

        // This updates only when compareVersions returns exactly 1 and the new width is 0 or more.
        // The id must already match, and index is never copied.
        if (AppState.compareVersions(url, this.url) != 1 || (request.getWidth() <= -1))
            return result;

        // Attempt to use the resource
        this.url = url;
        this.width = request.getWidth();

        int prevLen = request.getImageSize();

        // When the source has no image bytes, this resource keeps its own image data and image.
        if (prevLen > 0)
        {
            // Allocate memory
            this.imageData = null;

            byte[] prev = request.getImageData();
            this.imageData = new byte[prevLen];
            // The bytes go into a new array, so later changes to the source's array don't reach
            // this one.
            System.arraycopy(prev, 0, this.imageData, 0, prevLen);
            this.imageSize = prevLen;
            prev = null;
            this.image = request.getImage();
        }

        // Alt text and the cacheable flag are always taken, even when the source's alt text is
        // null.
        this.altText = request.getAltText();
        this.cacheable = request.isCacheable();

        prevLen = request.getDataSize();

        if (prevLen > 0)
        {
            this.data = null;
            byte[] prev = request.getData();
            this.data = new byte[prevLen];
            System.arraycopy(prev, 0, this.data, 0, prevLen);
            this.dataSize = prevLen;
            prev = null;
        }

        // Indicate success.
        result = true;

        return result;
    }

    
    /**
     * Reads the state of this instance from the specified stream.
     */
    public final void readFields(DataInputStream in)
    {
        try
        {
            if (in == null)
                return;

            // Read the resource id
            this.id = in.readInt();

            // Read the resource url
            this.url = in.readUTF();

            // Read the asset width
            this.width = in.readInt();

            // Get the byte-layout for the asset and transform it into an image
            this.imageSize = in.readInt();
            // The field order must match writeFields exactly: id, url, width, image size and
            // bytes, alt text, cacheable, data size and bytes.
            this.imageData = readBytes(in, this.imageSize);

            // Check whether the image can be decoded
            try
            {
                // A decoding failure, including zero image bytes, leaves image null but keeps
                // imageData so writeFields can still store it.
                this.image = Image.createImage(this.imageData, 0, this.imageSize);
            }
            catch (Exception e)
            {
                this.image = null;
            }

            // Load the asset's alt text
            this.altText = in.readUTF();

            // Flag indicating whether this asset can be cached
            this.cacheable = in.readBoolean();

            // Read the byte-layout for the resource
            this.dataSize = in.readInt();
            this.data = readBytes(in, this.dataSize);
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked, so callers see it without a throws clause.
            // Fields read before the failure keep their new values.
            throw rethrow(e);
        }
    }


    /**
     * Writes the state of this instance to the specified stream.
     */
    final void writeFields(DataOutputStream out) throws IOException
    {
        // Make sure the stream is initialised
        if (out == null)
            return;

        // Store the resource id
        out.writeInt(this.id);

        // Store the resource url
        out.writeUTF(this.url);

        // Indicate the width of the media resource
        out.writeInt(this.width);

        // Check that the image data has been populated.
        if (this.imageData == null || this.imageData.length == 0)
            this.imageSize = 0;
        else
            this.imageSize = this.imageData.length;

        // Size
        out.writeInt(this.imageSize);

        // Write the raw bytes, not the image but the image's data. The
        // image is recreated on deserialisation.
        if (this.imageSize > 0)
            out.write(this.imageData, 0, this.imageSize);

        // Some pictures don't include an alt tag so we'll store a default
        // value (writeUTF can't take null)
        if (this.altText == null) this.altText = " ";

        // Save the image's alt text
        out.writeUTF(altText);

        // This value indicates whether the resource should be cached.
        out.writeBoolean(cacheable);

        // Save the resource data, if there is any data for it
        if (this.data == null || this.data.length == 0) this.dataSize = 0;
        else this.dataSize = this.data.length;

        // Persist the resource data's size in bytes.
        out.writeInt(this.dataSize);

        // Both sizes are recomputed from the array lengths just above, so each written size always
        // matches the bytes that follow.
        if (this.dataSize > 0)
            out.write(data, 0, this.dataSize);
    }


    /**
     * Reads the state of the resource from a byte array. Errors are ignored.
     */
    public void fromBytes(byte[] bytes)
    {
        ByteArrayInputStream bytesIn = null;
        DataInputStream in = null;

        try
        {
            // A null array or a truncated stream ends up in the catch below, and the finally block
            // still closes both streams.
            bytesIn = new ByteArrayInputStream(bytes);
            in = new DataInputStream(bytesIn);

            // Fetch the resource's data from the stream
            readFields(in);
        }
        catch (Exception exp)
        {
            return;
        }
        finally
        {
            IoUtil.close(bytesIn);
            IoUtil.close(in);
            bytesIn = null;
            in = null;
        }
    }


    /**
     * Transforms the state of the resource into an array of bytes. Returns null
     * on failure.
     */
    public byte[] toBytes()
    {
        // Allocate result. This is used in the case of an error.
        byte[] bytes = null;

        ByteArrayOutputStream out = null;
        DataOutputStream dataOut = null;

        try
        {
            out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);

            // Write the resource's content to a buffer
            writeFields(dataOut);

            // Commit the save
            dataOut.flush();

            // Flushing first ensures toByteArray holds everything writeFields wrote.
            bytes = out.toByteArray();
        }
        catch (Exception exp)
        {
            // Return null on failure
        }
        finally
        {
            IoUtil.close(out);
            IoUtil.close(dataOut);
            out = null;
            dataOut = null;
        }

        return bytes;
    }


    // Reads the given number of bytes from the stream, growing the buffer
    // only as data actually arrives.
    private static byte[] readBytes(DataInputStream in, int size) throws IOException
    {
        if (size < 0)
            throw new IOException("Invalid length: " + size);

        // Memory grows only as bytes arrive, so a corrupt huge size can't force one large
        // allocation. For size 20000 the chunk is 8192 and the reads run 8192, 8192, 3616; size 0
        // returns an empty array.
        int step = Math.min(size, 8192);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(step);
        byte[] chunk = new byte[step];
        int remaining = size;

        while (remaining > 0)
        {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            // Reaching the end of the stream before size bytes have arrived throws EOFException.
            if (n < 0)
                throw new EOFException();
            buf.write(chunk, 0, n);
            remaining -= n;
        }

        return buf.toByteArray();
    }


    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as an unchecked type at the call site, so a checked exception escapes
        // undeclared. The return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }


}
