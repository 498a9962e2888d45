/*
 * Base for records that can be registered by class, created again from an integer type id, and
 * read or written as seven bytes of layout data: one packed flag byte followed by six values set
 * through the bounds and margin setters. Subclasses supply applyTo and createView and report their
 * own type id, which is what writeFields puts first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public abstract class BaseRecord {

    private static Hashtable classRegistry = new Hashtable();
    protected int highFlags = 0;
    protected int lowFlags = 0;
    protected int alpha = 1;
    protected int beta = 1;
    protected int gamma = 1;
    protected int delta = 1;
    protected int epsilon = 1;
    protected int zeta = 1;
    public static int registerClass(Class clazz) {
        if (classRegistry == null) {
            classRegistry = new Hashtable();
        }
        int type = computeClassId(clazz);
        classRegistry.put(new Long(type), clazz);

        return type;

    }

    /**
     * Sums each character times its 1-based position; for a name "ab" that is 97*1 + 98*2 = 293,
     * and a later class with the same sum replaces the earlier registry entry.
     */
    private static int computeClassId(Class clazz) {
        String name = clazz.getName();
        int id = 0;
        int stop = name.length();
        for (int i = 0; i < stop; i++) {
            id += name.charAt(i) * (i + 1);
        }
        return id;
    }

    /**
     * Returns null when no class was registered under the id; otherwise newInstance needs an
     * accessible no-argument constructor.
     */
    public static BaseRecord createInstance(int type) throws java.lang.IllegalAccessException, java.lang.InstantiationException {
        Class clazz = (Class) classRegistry.get(new Long(type));
        if (clazz == null) {
            return null;
        }
        return (BaseRecord) clazz.newInstance();
    }

    public abstract void applyTo(ComponentContainer parent);

    public int getTypeId() {
        return -1;	// unknown
    }

    /**
     * Reads only the seven layout bytes, not the type id and length ints that writeFields puts
     * first, so a reader must consume those before calling this; each value comes back signed,
     * from -128 to 127.
     */
    public void readFields(DataInputStream in) throws java.io.IOException {
        // flags are packed into one byte, 4 bits each
        byte a = in.readByte();
        lowFlags = (a & 0xf);
        highFlags = ((a >> 4) & 0xf);
        alpha = in.readByte();
        beta = in.readByte();
        gamma = in.readByte();
        delta = in.readByte();
        epsilon = in.readByte();
        zeta = in.readByte();
    }

    public int getRecordLength() {
        return 7;
    }

    /**
     * The flag byte keeps only the low four bits of each flag field, and each value keeps only its
     * low eight bits.
     */
    public void writeFields(DataOutputStream out) throws java.io.IOException {
        out.writeInt(getTypeId());
        out.writeInt(getRecordLength());
        out.writeByte((  ((highFlags & 0xf) << 4) | (lowFlags & 0xf) ));
        out.writeByte(alpha);
        out.writeByte(beta);
        out.writeByte(gamma);
        out.writeByte(delta);
        out.writeByte(epsilon);
        out.writeByte(zeta);
    }

    public abstract IntPoint createView(ComponentContainer parent);

    public void setMargin(int width) {
        epsilon = width;
    }

    public void setBounds(int left, int top,
                          int right, int bottom) {
        setLeft(left);
        setTop(top);
        setRight(right);
        setBottom(bottom);
    }

    public void setLeft(int aLeft) {
        alpha = aLeft;
    }

    public void setTop(int aTop) {
        beta = aTop;
    }

    public void setRight(int aRight) {
        gamma = aRight;
    }

    public void setBottom(int aBottom) {
        delta = aBottom;
    }

}
