/*
 * A checkbox or radio-button component: with no RadioGroup it toggles on its own and fires an
 * event, and with a group the group's select decides the state. readFields and writeTo carry
 * label, hint, the checked flag and an optional group name. On read, items that share a name under
 * the same parent container are joined to one RadioGroup stored in that container's childrenById
 * map. setGroup keeps the group's items list in step with the group field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CheckItem extends Component
{
    String label;

    String hint;
    boolean checked;
    RadioGroup group;

    /**
     * Registers a prototype instance when the class loads, built with the no-arg constructor.
     */
    public static final int typeId = registerComponent(new CheckItem());

    public int getTypeId()
    {
        return ComponentRegistry.TYPE_2;
    }

    /**
     * Adds the label's size, one byte for the checked flag and two bytes for the group field to
     * the base size.
     */
    protected int computeDataSize()
    {
        int size = super.computeDataSize();

        size += getStringSize(label);
        size += 1; // checked
        size += 2; // group
        return size;
    }

    public void readFields(DataInputStream in) throws IOException
    {
        super.readFields(in);

        label = readString(in);
        hint = readString(in);
        // Any nonzero byte reads as checked.
        checked = (in.readByte() != 0);
        // A value of 1 means a group name follows; any other value, including -1 at end of stream,
        // leaves the item ungrouped.
        final int groupFlag = in.read();

        ComponentContainer container = getParentContainer();

        if (groupFlag == 1)
        {
            String groupName = readString(in);
            if (container != null)
            {
                // The first item read with a name creates the group and registers it under that
                // name; later items with the same name join it.
                if (!container.childrenById.containsKey(groupName))
                {
                    {
                        RadioGroup group1 = new RadioGroup();
                        group1.name = groupName;
                        container.childrenById.put(groupName, group1);
                        setGroup(group1);
                    }
                }
                else
                {
                    setGroup((RadioGroup) container.childrenById.get(groupName));
                }
            }
            else
            {
                // Without a parent container the group cannot be shared, so each such item gets a
                // group of its own.
                final RadioGroup group1 = new RadioGroup();
                group1.name = groupName;
                setGroup(group1);
            }

        }
        else
        {
            setGroup(null);
        }
    }

    public void writeTo(DataOutputStream out) throws IOException
    {
        super.writeTo(out);
        writeString(label, out);
        writeString(hint, out);

        if (checked)
        {
            out.writeByte(1);
        }
        else
        {
            out.writeByte(0);
        }

        if (group == null)
        {
            out.write(0);// no group
        }
        else
        {
            out.write(1);
            // A null or blank group name gets a name generated from the current time and stored on
            // the group, so later items in that group write the same name and rejoin it on read.
            if ((group.name == null) || (group.name.trim().length() <= 0))
            {
            	group.name = "GroupNameTemp"+System.currentTimeMillis();
            	writeString(group.name, out);
            	
            }else{
            
            writeString(group.name, out);
            }
        }

    }

    public CheckItem()
    {
        this("");
    }

    public CheckItem(String text)
    {
        this(text, false, null);
    }

    /**
     * setGroup runs before setChecked, so a checked item in a group is selected through the group.
     */
    public CheckItem(String text, boolean checked, RadioGroup group)
    {

        setLabel(text);
        setGroup(group);
        setChecked(checked);
    }

    public void fireEvent(IndexedItem event)
    {

        if (listener != null)
        {
            listener.handle(event);
        }

    }

    ItemListener listener;

    /**
     * 1 for a standalone checkbox, 2 for a grouped radio item.
     */
    public int getVariant()
    {
        return ((group == null) ? 1 : 2);
    }

    /**
     * Leaving the old group before joining the new one keeps an item in at most one group's list.
     */
    public void setGroup(RadioGroup group)
    {
        if (this.group != null)
        {
            this.group.items.removeElement(this);
        }
        this.group = group;

        if (this.group != null)
        {
            this.group.items.addElement(this);
        }
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String text)
    {
        this.label = text;
    }

    public boolean isChecked()
    {
        return checked;
    }

    /**
     * Does nothing when the state is unchanged. Standalone items flip, repaint and fire event 901
     * with 1 for checked or 2 for unchecked; grouped items defer to group.select, even for
     * unchecking.
     */
    public void setChecked(boolean checked)
    {
        if (this.checked != checked)
        {
            if (group == null)
            {
                this.checked = !this.checked;
                repaint();
                fireEvent(new IndexedItem(this, 901, this,
                        this.checked ? 1 : 2));
            }
            else
            {

                group.select(this);

            }

        }
    }

    public void paintContent(Graphics g)
    {
        PaintStyle config = AppState.getBrowserConfig();
        config.paint(g, this);
    }

    /**
     * Width is the top margin plus text width plus 2; height is the larger of the bottom margin
     * and the font height.
     */
    public IntPoint computeSize()
    {
        return new IntPoint(
                AppState.getBrowserConfig().getTopMargin() + (getFont().stringWidth(label) + 2), Math.max(
                        AppState.getBrowserConfig().getBottomMargin(), getFont().getHeight()));
    }

    /**
     * Grouped items can only be turned on, so activating an already selected radio item changes
     * nothing.
     */
    void toggle()
    {
        if (group == null)
            setChecked((!checked));
        else
            setChecked(true);
    }

    protected void dispatchKeyEvent(KeyEvent input)
    {
        super.dispatchKeyEvent(input);
        // Toggles on key event index 501 whose size field equals Canvas.FIRE.
        if ((input.getIndex() == 501)
                && (input.getSize() == Canvas.FIRE))
        {
            toggle();
        }
    }

    public String getHint()
    {
        return hint;
    }

    public void setHint(String hint)
    {
        this.hint = hint;
    }

    public RadioGroup getGroup()
    {
        return group;
    }
}
