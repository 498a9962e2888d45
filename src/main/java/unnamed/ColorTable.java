/*
 * Holds palettes of 41 colour slots: a built-in default array plus up to 11 alternative tables
 * loaded from the /config/Color.dat resource. loadColorTables reads the tables, decodeColorTable
 * turns each encoded block into an int array, and selectColorTable swaps one of them into
 * defaultColors, which getDefaultColor then reads. Before loading, each alternative slot holds 41
 * zeros.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ColorTable {

	public static String colorNames[];

	public static String colorDescriptions[];

	public static int defaultColors[] = { 0, 0x666666, 0, 0xffffff,
			0xffffff, 0, 0x3366, 0xffffff, 0x333333, 0xff6600, 0xffffff,
			0xffffff, 0xff6600, 0xff6600, 0x339933, 0, 0xff6600, 0xffffff, 0,
			0x666666, 0xffffff, 0xffffff, 0xff6600, 0, 0x666666, 0xffffff, 0,
			0xffffff, 0xff6600, 0, 0x666666, 0xff6600, 0xffffff, 0xffffff,
			0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xfffff, 0xffffff, 0xffffff };

	public static int colorTables[][] = new int[11][41];

	private ColorTable() {

	}

	/**
	 * The bounds are fixed at 0..40 whichever table is selected, so getDefaultColor(41) returns
	 * -1.
	 */
	public static int getDefaultColor(int i) {

		if (i < 41 && i >= 0)
			return defaultColors[i];
		else
			return -1;
	}

	/**
	 * Unmasks the caller's array in place by XORing each byte with a fixed value. It then reads a
	 * big-endian short count, followed by count pairs of one unsigned byte index and one
	 * big-endian int colour. A null input, or data that ends before the fields are read, yields
	 * null.
	 */
	public static int[] decodeColorTable(byte data[]) {

		int colors[] = null;
		if (data != null) {
			int length = data.length;
			for (int i = 0; i < length; i++)
				data[i] ^= 0x3c;

			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
			try {
				short count = dataStream.readShort();
				colors = new int[count];
				// each entry is a one-byte index followed by its colour
				for (int i = 0; i < count; i++)
					colors[dataStream.read()] = dataStream.readInt();

			} catch (IOException _ex) {
				colors = null;
			} finally {
				IoUtil.close(dataStream);
				IoUtil.close(byteStream);
				dataStream = null;
				byteStream = null;
			}
		}
		return colors;
	}

	public static void loadColorTables() {

		try {
			// If the resource is missing, nothing is read: colorNames stays unset and colorTables
			// is unchanged.
			InputStream inputstream = Runtime.getRuntime().getClass().getResourceAsStream("/config/Color.dat");
			if (inputstream != null) {
				DataInputStream dataStream = new DataInputStream(inputstream);
				int tableCount = inputstream.read();
				colorNames = new String[tableCount];
				colorDescriptions = new String[tableCount];
				for (int k = 0; k < tableCount; k++) {
					colorNames[k] = dataStream.readUTF();
					colorDescriptions[k] = dataStream.readUTF();
					// Each block's length is a single unsigned byte, so a block holds at most 255
					// bytes; the loop keeps reading until the buffer is full.
					byte data[] = new byte[inputstream.read()];
					int offset = 0;
					int count;
					do
						offset += count = inputstream.read(data, offset, data.length - offset);
					while (offset != -1 && offset != data.length);
					int colors[] = decodeColorTable(data);
					colorTables[k] = colors;
				}

			}
		} catch (IOException _ex) {
		}
	}

	/**
	 * Out-of-range indices are ignored; the chosen array itself becomes defaultColors.
	 */
	public static void selectColorTable(int i) {

		if (i < 0 || i >= colorTables.length)
			return;
		else {
			defaultColors = colorTables[i];
			return;
		}
	}
}
