/*
 * Text component that breaks its text into lines by character width to fit a given width, keeping
 * each line's start position for caret placement and visibility checks. wrapText fills lines and
 * lineBounds, and setText2 clears them, so new text has no lines until wrapText runs again.
 * computeSize, getCaretPosition and isInRange use the wrapped lines when present and otherwise
 * treat text2 as one line.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text that wraps by character into lines. text2 holds the whole text; when it fits on one line,
 * lines and lineBounds are null.
 */
public class WrappedText extends TextElement
{

    /**
     * One string per wrapped line; null when the text fits on one line.
     */
    String[] lines;

    /**
     * Per line {left, top}, parallel to lines.
     */
    int[][] lineBounds;

    public final static int typeId = registerComponent(new WrappedText());

    public int getTypeId()
    {
        return ComponentRegistry.TYPE_10;
    }

    /**
     * One int[2] reused by getCaretPosition, so every caller sees it change on the next call.
     */
    private int[] caretPosition;

    public WrappedText()
    {
        this("");
    }

    public WrappedText(String text)
    {
        super(text);
    }

    /**
     * Wrapped: width of the first line and height of line count times font height, e.g. three
     * lines at 12 px give 36. Unwrapped: width and height of text2 on one line.
     */
    public IntPoint computeSize()
    {
        IntPoint size;
        int w;
        int h;
        if (hasLines())
        {
            Font font = getFont();
            int lHeight = font.getHeight();
            int count = lines.length;
            w = font.stringWidth(lines[0]);
            h = lHeight * count;
        }
        else
        {
            w = getFont().stringWidth(text2);
            h = getFont().getHeight();
        }

        size = new IntPoint(w, h);

        return size;
    }

    /**
     * Never takes focus.
     */
    public boolean isSelectable()
    {
        return false;
    }

    public void markDirty()
    {
        dirty = true;
    }

    /**
     * A width of zero or less leaves the earlier wrapping untouched.
     */
    public void wrapText(int width, int startLeft, int startTop)
    {
        if (width <= 0)
        {
            return;
        }

        Font font = getFont();

        // getText2 gives the whole text, so rewrapping starts from it.
        String str = this.getText2();
        // Fits on one line from startLeft, so the wrapped form is dropped.
        if ((startLeft + font.stringWidth(str)) <= width)
        {
            text2 = str;
            lines = null;

            lineBounds = null;
            str = null;

            return;
        }
        lineBounds = null;

        caretPosition = null;

        char[] chars = str.toCharArray();
        str = null;

        StringBuffer buffer = new StringBuffer();
        int cnt = chars.length;

        int sumWidth = startLeft;

        // The break check runs before a char is added, so a line ends only once it has reached or
        // passed width, and the char that crossed stays on it: width 20, 6 px chars and startLeft
        // 0 give widths 6, 12, 18, 24, then a break. The first line counts from startLeft, later
        // lines from 0. A newline already in the text adds its charWidth here and also splits a
        // line in the second pass, but does not reset the count.
        for (int i = 0; i < cnt; i++)
        {
            char ch = chars[i];

            if (sumWidth >= width)
            {
                buffer.append('\n');
                sumWidth = 0;
            }

            sumWidth += font.charWidth(ch);
            buffer.append(ch);
        }

        str = buffer.toString();
        chars = null;
        chars = str.toCharArray();
        str = null;

        buffer.delete(0, buffer.length());
        buffer.setLength(0);

        // Splits at each newline; the trailing segment is always added, so there is at least one
        // line, possibly empty.
        Vector v = new Vector();
        for (char c : chars)
        {
            if (c == '\n')
            {
                v.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            else
            {
                buffer.append(c);
            }
        }

        v.addElement(buffer.toString());
        buffer = null;

        chars = null;

        lines = new String[v.size()];
        lineBounds = new int[v.size()][2];

        int left = startLeft;
        int top = startTop;
        int lHeight = font.getHeight();
        for (int i = 0, cn = lineBounds.length; i < cn; i++)
        {
            lines[i] = (String) v.elementAt(i);

            // only the first line starts at the given left offset
            lineBounds[i][0] = left;
            // Each line sits one font height plus PaintStyle.borderWidth below the previous, e.g.
            // height 12 and border 1 give startTop, +13, +26.
            lineBounds[i][1] = top + i * (lHeight + PaintStyle.borderWidth);
            left = 0;
        }
        // text2 keeps the whole text, line breaks included, for getText2 and the next wrap.
        v.removeAllElements();
        v = null;

        caretPosition = null;
    }

    public boolean hasLines()
    {
        return (lines != null) && (lines.length > 0);
    }

    public String[] getLines()
    {
        return lines;
    }

    /**
     * The caret goes 2 px past the end of the last line, or past text2 at the given left and top
     * when unwrapped.
     */
    public int[] getCaretPosition(int left, int top)
    {
        if (caretPosition == null)
        {
            caretPosition = new int[2];
        }
        int x;
        int y;

        if ((lineBounds == null) || (lineBounds.length == 0))
        {
            x = left + (getFont().stringWidth(text2) + 2);
            y = top;

        }
        else
        {
            int index = lineBounds.length;
            x = lineBounds[index - 1][0]
                    + (getFont().stringWidth(lines[index - 1]) + 2);
            y = lineBounds[index - 1][1];
            index = 0;
        }

        caretPosition[0] = x;
        caretPosition[1] = y;

        x = y = 0;

        return caretPosition;
    }

    public void readFields(DataInputStream in) throws IOException
    {
        super.readFields(in);
    }

    public void writeTo(DataOutputStream out) throws IOException
    {
        super.writeTo(out);
    }

    /**
     * Dropping the lines makes the component fall back to text2 until wrapText runs again.
     */
    public void setText2(String text)
    {
        super.setText2(text);
        lines = null;
        lineBounds = null;
    }

    /**
     * Visible when any line's top, or the component's top when unwrapped, lies strictly between
     * viewportTop and viewportTop + viewportBottom; viewportBottom acts as a height here, and
     * viewportLeft and viewportRight are not used.
     */
    public boolean isInRange(int viewportLeft, int viewportTop, int viewportRight,
            int viewportBottom)
    {
        boolean visible = false;

        int top = getTop();

        if (lineBounds != null)
        {
            for (int i = 0, len = lineBounds.length; i < len; i++)
            {
                int yLine = lineBounds[i][1];
                if ((yLine > viewportTop) && (yLine < viewportTop
                        + viewportBottom))
                {
                    visible = true;
                    break;
                }
            }

        }
        else if ((top > viewportTop) && (top < viewportTop + viewportBottom))
        {
            visible = true;

        }
        return visible;
    }

}
