/*
 * A selectable text element that can carry an image, stored either as raw encoded bytes or as a
 * decoded Image. It derives its own size from the font, text, image and binding step, delegates
 * painting to the browser config, and serializes alignment and image after the parent's fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InputField extends TextElement {

	public static final int TYPE =
			registerComponent(new InputField());

	public int getTypeId() {
		return ComponentRegistry.TYPE_6;
	}

	protected byte[] imageData;

	protected Image image;

	private boolean isEncoded;

	public void setImageData(byte[] arr) {
		isEncoded = true;
		imageData = arr;
		image = ImageLoader.createFromBytes(arr);
	}

	public Image getImage() {
		return image;
	}

	protected int alignment = 0;

	public InputField() {
		this("");
	}

	public InputField(String text) {
		super(text);
	}

	/**
	 * A zero width becomes the text width plus 4, or the width of "wwwwww" if the text is blank.
	 * The image adds its width plus 2, and the binding adds twice its step. A zero height becomes
	 * the larger of font and image height plus twice the step, so 12, 16 and 3 give 22. A set
	 * height is raised to at least font height plus 2.
	 */
	public IntPoint computeSize() {
		int wx = getWidth();
		int hy = getHeight();

		final int w = 2;

		if (wx == 0) {
			if (text2 == null || text2.trim().length() == 0) {
				wx = getFont().stringWidth("wwwwww");
			}
			else {
				wx = getFont().stringWidth(text2) + (w << 1);
			}
			if (image != null) {
				wx += image.getWidth() + w;
			}
			if (binding != null) {
				wx += binding.getStep() << 1;
			}
		}

		if (hy == 0) {
			hy = getFont().getHeight();
			if (image != null) {
				int h = image.getHeight();
				if (hy < h) {
					hy = h;
				}
			}
			if (binding != null) {
				hy += binding.getStep() << 1;
			}
		}
		else {
			int h = font.getHeight();
			if (hy < h + w) {
				hy = h + w;
			}
		}
		return new IntPoint(wx, hy);
	}

	public void paintContent(Graphics g) {
		AppState.getBrowserConfig().paint(g, this);
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int align) {
		this.alignment = align;
	}

	/**
	 * Adds the alignment byte, the encoded flag and the byte array or image that writeTo emits.
	 */
	protected int computeDataSize() {
		return super.computeDataSize() + 2
				+ (isEncoded ? 4 + (imageData == null ? 0 : imageData.length) : getImageSize(image));
	}

	/**
	 * Reads the fields in the order writeTo writes them: alignment byte, encoded flag, then the
	 * byte array or the image. computeDataSize counts these same fields.
	 */
	public void readFields(DataInputStream dis) throws IOException {
		super.readFields(dis);
		alignment = dis.readByte();

		isEncoded = dis.readBoolean();
		if (isEncoded) {
			imageData = readByteArray(dis);
			image = ImageLoader.createFromBytes(imageData);
		}
		else {
			image = readImage(dis);
		}
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		super.writeTo(dos);
		dos.writeByte(alignment);

		dos.writeBoolean(isEncoded);
		if (isEncoded) {
			writeByteArray(imageData, dos);
		}
		else {
			writeImage(image, dos);
		}
	}

	public boolean isSelectable() {
		return true;
	}

}
