/*
 * Holds an RGB colour packed into one int as 0xRRGGBB and serialises it as a 4-byte int.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Color {
    int value;

    public Color(int aValue) {
        this.value = aValue;
    }

    public Color(int red, int green, int blue) {
        // Each component must be 0–255, because the addition lets larger values spill into the
        // next byte; e.g. (255, 128, 0) packs to 16744448, and getRed gives 255 back.
        this.value = (red << 16) + (green << 8) + blue;
    }

    public void read(DataInputStream in) throws IOException {
        this.value = in.readInt();
    }

    public int getByteSize() {
        return 4;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(this.value);
    }

    public int getRed() {
        return (this.value >> 16) & 255;
    }

    public int getGreen() {
        return (this.value >> 8) & 255;
    }

    public int getBlue() {
        return this.value & 255;
    }

    public int getRgb() {
        return this.value;
    }

    public boolean equals(Object o) {
        boolean eq = false;
        if (o != null && (o instanceof Color)) {
            if (((Color) o).value == this.value) {
                eq = true;
            }
        }
        return eq;
    }
}
