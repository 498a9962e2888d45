package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class HorizontalRule extends Component
{
    byte mode;
    /**
     * Registers a prototype instance when the class is initialised.
     */
    public static final int typeId = registerComponent(new HorizontalRule());

    public HorizontalRule()
    {
        width = 0;
        height = 1;
        mode = 0;
    }

    public int getTypeId()
    {
        return ComponentRegistry.TYPE_42;
    }

    protected int computeDataSize()
    {
        // One extra byte for mode, matching the single byte that writeTo writes.
        return super.computeDataSize() + 1;
    }

    public void readFields(DataInputStream in) throws IOException
    {
        super.readFields(in);
        // Read after the base fields, in the same order that writeTo writes them.
        mode = in.readByte();
    }

    public void writeTo(DataOutputStream out) throws IOException
    {
        super.writeTo(out);
        out.writeByte(mode);
    }

    public boolean isSelectable()
    {
        return false;
    }

    public void paintContent(Graphics g)
    {
        PaintStyle config = AppState.getBrowserConfig();
        config.paint(g, this);
    }

    public IntPoint computeSize()
    {
        // Built once, then returned as long as cachedSize stays set.
        if (cachedSize == null)
        {
            // a zero width falls back to the default width
            cachedSize = new IntPoint((width != 0 ? width : AppState.getDeviceInfo().getCanvasWidth()), height);
        }
        return cachedSize;
    }
}
