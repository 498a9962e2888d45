package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;

/**
 * Implements a tag processor for font tags such as the 'font', 'strong', 'em', 
 * etc...
 */
public class FontTagHandler extends BaseTagHandler
{

    // Stack of saved font tag states, used to restore the layout
    // when a 'font' tag is closed.
    Stack fontStack = new Stack();

    // The colour/size flags of the font tag being processed.
    boolean[] savedState =  new boolean[2];

    // Records whether a font tag's color attribute has been applied.
    boolean colorSet;

    // Records whether a font tag's size attribute has been applied.
    boolean sizeSet;


    /**
     * End tag handler, called when a closing tag is found.
     */
    public Component endTag(String ns, String name, WebPage page)
    {
        // Get the first character in the name
        if (name.charAt(0) == 'h' && name.length() == 2)
        {
            // Handle heading
            page.popFont();
        }
        else
        {
            if ("b".equals(name))
            {
                page.popFont();
            }
            else if ("i".equals(name))
            {
                page.popFont();
            }
            else if ("u".equals(name))
            {
                page.popFont();
            }
            else if ("em".equals(name))
            {
                page.popFont();
            }
            else if ("strong".equals(name))
            {
                page.popFont();
            }
            else if ("small".equals(name))
            {
                page.popFont();
            }
            else if ("big".equals(name))
            {
                page.popFont();
            }
            else if ("code".equals(name))
            {
                page.popFont();
            }
            else if ("tt".equals(name))
            {
                page.popFont();
            }
            else if ("kbd".equals(name))
            {
                page.popFont();
            }
            else if ("font".equals(name))
            {
                // Font close tag. Update the content display if the
                // colour/font settings were changed by the opening tag.

                if ((fontStack != null) && (!fontStack.isEmpty()))
                    savedState = (boolean[])fontStack.peek();

                // Got the previous settings?
                if (savedState == null)
                {
                    // savedState is null after any applyFont call, so a closing font tag with an
                    // empty stack returns here. Before the first opening tag, the initial
                    // false/false array is used instead and nothing changes.
                    return null;
                }

                // Get the flags saved by the opening tag.
                this.colorSet = savedState[0];
                // The flags come from the innermost open font tag, so nested tags unwind in
                // reverse order.
                this.sizeSet = savedState[1];

                // Update the content based on whether the colour and font size have
                // changed.
                if (this.colorSet)
                {
                    // A colour change pops the page's colour; a size change pops its font
                    // below.
                    page.popColor();
                    this.colorSet = false;
                }

                if (this.sizeSet)
                {
                    page.popFont();
                    this.sizeSet = false;
                }

                // And discard the saved state
                if ((fontStack != null) && (!fontStack.isEmpty()))
                    fontStack.pop();

            }
        }

        // Nothing to add to the page
        return null;
    }


    /**
     * Content handler, called when a text block is found.
     */
    public Component text(char[] buf, int start, int len, WebPage page)
    {
        // Get the current string fragment from the buffer
        String text = new String(buf, start, len);
        // Leading and trailing whitespace is dropped, so spaces at the edges of a run are lost.
        text = text.trim();

        // Create a content block for the text.
        WrappedText box = new WrappedText(text);
        buf = null;

        // Apply the page's current colours to the block.
        Color color = page.peekColor();
        // A null colour leaves the block's own fill or border unchanged.
        if (color != null) box.setFillStyle(color);

        color = page.getTextColor();
        if (color != null) box.setBorderStyle(color);
        // The font set by the open heading and emphasis tags applies as well.
        box.setFont(page.getCurrentFont());

        // Return the object
        text = null;
        return box;
    }


    /**
     * Content handler, called when a start tag is found.
     */
    public Component startTag(String ns, String name, StringPairCache attr, WebPage page)
    {
        // The component to add to the page, if any.
        Component object = null;

        // The "hr" branch must stay ahead of the two-character 'h' heading test below, which "hr"
        // would also match.
        if ("font".equals(name)) applyFont(attr, page);
        else if ("hr".equals(name))
        {
            // Horizontal rule tag.
            object = new HorizontalRule();

            if (attr != null)
            {
                // Color to shade the rule
                String value = attr.get("color");

                if (value != null)
                {
                    // Parse the value
                    try
                    {
                        // An unparseable colour is ignored, and the rule keeps its default fill.
                        int def = ColorParser.parseColor(value);
                        object.setFillStyle(new Color(def)); 
                    }
                    catch (NumberFormatException pe) { }
                }

                // Height to display the rule
                value = attr.get("height");

                if (value != null)
                {
                    // Parse the value; a non-integer value, such as a percentage, is ignored.
                    try { object.setHeight(Integer.parseInt(value)); }
                    catch (NumberFormatException pe) { }
                }

                // Alternative size value
                value = attr.get("size");

                // This is read after height, so size wins when both attributes are present.
                if (value != null)
                {
                    // Parse the value; a non-integer value, such as a percentage, is ignored.
                    try { object.setHeight(Integer.parseInt(value)); }
                    catch (NumberFormatException pe) { }
                }

                // Rule width
                value = attr.get("width");

                if (value != null)
                {
                    // Parse the value; a non-integer value, such as a percentage, is ignored.
                    try { object.setWidth(Integer.parseInt(value)); }
                    catch (NumberFormatException pe) { }
                }
            }
        }
        else
        {
            // Get the first character in the name
            if (name.charAt(0) == 'h' && name.length() == 2)
            {
                // This is a heading; the second character gives its level.
                applyHeading(name.charAt(1), page);
            }
            else
            {
                // "small" and "big" reach applyEmphasis but match none of its branches, so they
                // leave the font as it is.
                if ("b".equals(name) || "i".equals(name) || "u".equals(name)
                    || "em".equals(name) || "strong".equals(name)
                    || "small".equals(name) || "big".equals(name)
                    || "code".equals(name) || "tt".equals(name) || "kbd".equals(name))
                {
                    applyEmphasis(name, page);
                }
                else
                {
                    if ("p".equals(name) || "br".equals(name))
                    {
                        object = LineBreak.getInstance();
                    }
                }
            }
        }

        // Returns an item (if there is one) to add to the page.
        return object;
    }


    //
    //             Functional Methods

    /**
     * Applies the effects of the specified heading markup for runs of text.
     */
    private void applyHeading(char symbol, WebPage page)
    {
        // Get the existing font parameters
        Font font = page.getCurrentFont();
        // Face and style are kept; only the size changes.
        int family = font.getFace();
        int variant = font.getStyle();

        // Read the heading size information from the symbol
        if (symbol <= '2')
        {
            // This compares characters: '1' and '2' give large, '3' and '4' medium, '5' and '6'
            // small. Any character below '1', such as '0', also gives large, and one above '6'
            // keeps the current font.
            font = Font.getFont(family, variant, Font.SIZE_LARGE);
        }
        else if (symbol <= '4')
        {
            font = Font.getFont(family, variant, Font.SIZE_MEDIUM);
        }
        else if (symbol <= '6')
        {
            font = Font.getFont(family, variant, Font.SIZE_SMALL);
        }

        page.setFont(font);
    }


    /**
     * Applies the effects of the specified font markup for runs of text.
     */
    private void applyFont(StringPairCache pairs, WebPage page)
    {
        // Ignore font tags without attributes
        if (pairs == null)
            return;

        // If there's a color attribute for the font then apply it
        String value = pairs.get("color");

        if (value != null)
        {
            // An unparseable colour leaves clr at 0, yet the highlight is still set from it and
            // colorSet still becomes true.
            int clr = 0;

            try
            {
                clr = ColorParser.parseColor(value);
            }
            catch (NumberFormatException nfe) { }

            this.colorSet = true;
            page.pushColor(new Color(clr));
        }

        // If there's a size attribute for the font then adjust the font as necessary
        value = pairs.get("size");

        // Only the last character counts: "+3" gives medium, "-1" and "1" give large, and "7"
        // leaves the size unchanged.
        if (value != null)
        {
            // Font sizes might be 1, 2, 3, 4, -1, -2, +1, etc...
            value = value.trim();

            // Use the last character as the size level
            applyHeading(value.charAt((value.length() - 1)), page);
            this.sizeSet = true;
        }

        // Save the flags so the closing tag can restore the layout.
        if (savedState == null)
            savedState = new boolean[2];

        savedState[0] = this.colorSet;
        savedState[1] = this.sizeSet;

        if (fontStack == null)
            fontStack = new Stack();

        fontStack.push(savedState);
        // Clearing the field makes the next applyFont allocate a fresh array, so stack entries are
        // never shared.
        savedState = null;
    }


    /**
     * Applies the effects of the specified emphasis markup for runs of text.
     */
    private void applyEmphasis(String tag, WebPage page)
    {
        // Emphasis settings are combined into the font style using bit flags
        if ("b".equals(tag) || "strong".equals(tag))
        {
            applyStyle(Font.STYLE_BOLD, page);
        }
        else if ("i".equals(tag) || "em".equals(tag) || "tt".equals(tag)
            || "kbd".equals(tag) || "code".equals(tag))
        {
            applyStyle(Font.STYLE_ITALIC, page);
        }
        else if ("u".equals(tag))
        {
            applyStyle(Font.STYLE_UNDERLINED, page);
        }
    }


    /**
     * Applies the effects of the specified font style.
     */
    private void applyStyle(int flags, WebPage page)
    {
        // Change the font settings
        Font font = page.getCurrentFont();
        int family = font.getFace();
        int variant = font.getStyle();
        int size = font.getSize();
        // Flags are ORed into the current style, so nested emphasis accumulates: bold inside
        // italic gives bold italic. Nothing here clears a bit.
        page.setFont(Font.getFont(family, variant | flags, size));
    }


}
