/*
 * Draws the user interface widgets onto an LCDUI Graphics, with one paint overload per widget
 * type, plus a frame painter for border codes, a rule painter and two vertical gradient fills.
 * Painters draw relative to the widget's own origin. Most of them save the caller's color, and
 * usually the font, first and put them back at the end, so the Graphics state is handed on as
 * found. Colors come from numbered slots of ColorTable.getDefaultColor. Several painters also read
 * the enabled, dirty and highlighted flags inherited from PaintStyle to choose between a widget's
 * own color and a disabled one. horizontalOffset and verticalOffset turn alignment codes into text
 * positions, and paintGradient and paintGradientReverse step RGB channels row by row.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ComponentPainter extends PaintStyle {
    /**
     * Five greys running from black to a light grey, with index 0 the darkest. Border style 3
     * paints its drop shadow with them, one line per entry, darkest closest to the frame; the
     * gauge painter uses only their count.
     */
    private final int[] gradientColors = new int[] { 0x000000, 0x484D49, 0x8C8E8B, 0xCDCDCB, 0xE7E7E5 };

    /**
     * Returns the left x for a run of text plus icon inside a viewport of width viewportW. Code 1
     * puts it at 0, code 2 pushes it against the right edge, and 0 or any other code centres it.
     * The result is never negative, so content wider than the viewport starts at 0 and runs past
     * the right edge. Example: viewport 100, text 40 and icon 12 give (100-40-12)>>1 = 24 when
     * centred and 48 for code 2.
     */
    private static int horizontalOffset(int align, int viewportW, int textW, int iconW) {
        switch (align) {
            case 1:
                return 0;
            case 0: {
                // The shift by one halves the free space, rounding down when it is positive; a
                // negative remainder is clamped to 0 on the next line.
                int tx = (viewportW - textW - iconW) >> 1;
                return tx < 0 ? 0 : tx;
            }
            case 2: {
                int tx = (viewportW - textW - iconW);
                return tx < 0 ? 0 : tx;
            }
            default: {
                int tx = (viewportW - textW - iconW) >> 1;
                return tx < 0 ? 0 : tx;
            }
        }
    }

    /**
     * Vertical counterpart of horizontalOffset: code 3 puts the text at the top, code 4 at the
     * bottom, and 0 or anything else centres it, again clamped at 0. Example: height 30 with a 14
     * px font gives 8 when centred and 16 for code 4.
     */
    private static int verticalOffset(int align, int viewportH, int textH) {
        switch (align) {
            case 3:
                return 0;
            case 0: {
                int ty = (viewportH - textH) >> 1;
                return ty < 0 ? 0 : ty;
            }
            case 4: {
                int ty = (viewportH - textH);
                return ty < 0 ? 0 : ty;
            }
            default: {
                int ty = (viewportH - textH) >> 1;
                return ty < 0 ? 0 : ty;
            }
        }
    }

    /**
     * Paints a text item with an optional leading icon. The branch that paints the background also
     * leaves the text color set on graphics, and drawString uses that color later. iconW includes
     * a 2 px gap after the image.
     */
    public void paint(Graphics graphics, TextItem component) {
        int prevColor = graphics.getColor();
        Font prevFont = graphics.getFont();
        Font font = component.getFont();
        int fontHeight = font.getHeight();
        int w = component.getWidth();
        int h = component.getHeight();
        int verticalAlign = component.getStyle();
        int align = component.getAlign();
        int iconW = 0;
        Image iconImage = component.getImage();
        if (iconImage != null) {
            // The two extra pixels keep a gap between the icon and the text or the focus
            // background.
            iconW = iconImage.getWidth() + 2;
        }
        if (component.isFocused()) {
            // Plain items get a square highlight that starts after the icon; CommandButton
            // instances get a rounded one with an outline in slot 13.
            if (!(component instanceof CommandButton)) {
                graphics.setColor(ColorTable.getDefaultColor(12));
                graphics.fillRect(iconW, 0, w - iconW + 2, h);
            } else {
                // The corner arc is half the font height. It comes out 0 only for a font height of
                // 0 or 1, and is then raised to 2 so the corners stay rounded.
                int arc = fontHeight >> 1;
                if (arc == 0) {
                    arc = 2;
                }
                graphics.setColor(ColorTable.getDefaultColor(12));
                graphics.fillRoundRect(iconW, 0, w - iconW, h, arc, arc);
                graphics.setColor(ColorTable.getDefaultColor(13));
                graphics.drawRoundRect(iconW, 0, w - iconW, h, arc, arc);
            }
            // Text on a focused background always uses slot 11, whichever shape was drawn.
            graphics.setColor(ColorTable.getDefaultColor(11));
        } else {
            // Alignment modes 1 and 2 draw a full-height gradient behind the text and write in
            // slot 4. Other modes leave the background untouched and use the item's fill color, or
            // slot 5 while enabled is false or dirty is true.
            if (component.getAlignment() == 1) {
                // paintGradientReverse starts its rows at y 0, which here is the item's top.
                paintGradientReverse(ColorTable.getDefaultColor(1), ColorTable.getDefaultColor(0), graphics, 0,
                        w - 1, 0, h);
                graphics.setColor(ColorTable.getDefaultColor(4));
            } else if (component.getAlignment() == 2) {
                paintGradientReverse(ColorTable.getDefaultColor(24), ColorTable.getDefaultColor(23), graphics, 0, w, 0,
                        h);
                graphics.setColor(ColorTable.getDefaultColor(4));
            } else if (enabled && !dirty) {
                graphics.setColor(component.getFillStyle().getRgb());
            } else
                graphics.setColor(ColorTable.getDefaultColor(5));
        }

        // Text and icon are each placed against the item height by the same vertical code, so an
        // icon of a different height than the font still follows the same rule.
        int ty = verticalOffset(verticalAlign, h, fontHeight);
        String title = component.getText2();
        int textW = font.stringWidth(title);
        // Example: width 100, text 40, icon 10 (iconW 12), centred: tx is 24, the icon lands at x
        // 24 and the text at 36.
        int tx = horizontalOffset(align, w, textW, iconW);
        // Full-width items ignore horizontal alignment and start at the left edge.
        if (component.isFullWidth()) {
            tx = 0;
        }
        if (iconImage != null) {
            int yICO = verticalOffset(verticalAlign, h, iconImage.getHeight());
            // In mode 1 the icon is pinned one pixel inside the right edge and the text keeps tx.
            // In every other mode the icon sits at tx and the text moves past it by iconW.
            if (component.getAlignment() != 1)
                graphics.drawImage(iconImage, tx, yICO, Graphics.TOP | Graphics.LEFT);
            else
                graphics.drawImage(iconImage, w - iconW - 1, yICO, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(font);
        if (component.getAlignment() != 1)
            tx += iconW;
        graphics.drawString(title, tx, ty, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(prevFont);
        graphics.setColor(prevColor);
        title = null;
        font = null;
        prevFont = null;
    }

    /**
     * Paints a text input box: optional bevel rings from the binding, a filled inner box, an
     * optional icon, and the text. The text is masked with '*' in mode 1 and cut from the end when
     * it is wider than the box. The binding's step is the ring thickness off, and the inner box is
     * inset by off on every side, so a 100x24 field with step 2 gets an inner box at (2,2) of
     * 96x20. Without a binding off stays 0 and the inner box covers the whole field.
     */
    public void paint(Graphics graphics, InputField component) {
        Spacing binding = component.getBinding();
        int off = 0;
        int offsetWidth = 0;
        if (null != binding) {
            off = binding.getStep();
            offsetWidth = binding.getOffset();
        }
        int w = component.getWidth();
        int h = component.getHeight();
        Image image = component.getImage();
        int ty = off;
        int ulx = off;
        int bw = w - (off << 1);
        int bh = h - (off << 1);
        String title = component.getText2();
        boolean focused = component.isFocused();
        int prevColor = graphics.getColor();
        Font prevFont = graphics.getFont();
        Font font = component.getFont();
        int len = off;
        if (len > 0) {
            // The inherited interpolate supplies one color per ring, indexed by ring depth j. Ring
            // j is drawn j pixels in from each edge, so the rings nest from the outer edge inward.
            int[] colors = interpolate(offsetWidth + len, offsetWidth, len);

            for (int j = 0; j < len; j++) {
                graphics.setColor(colors[j]);
                graphics.drawRoundRect(j, j, w - (j << 1), h - (j << 1), 2, 2);
            }
            colors = null;
        }
        // The inner box is filled with slot 27 and outlined with slot 26; the text is then drawn
        // in slot 29.
        graphics.setColor(ColorTable.getDefaultColor(27));
        graphics.fillRect(ulx, ty, bw, bh);
        graphics.setColor(ColorTable.getDefaultColor(26));
        graphics.drawRoundRect(ulx, ty, bw, bh, 2, 2);
        graphics.setFont(font);
        graphics.setColor(ColorTable.getDefaultColor(29));
        int hAlign = component.getAlign();
        int vAlign = component.getStyle();
        // The text starts 3 px below the inner box top unless vAlign 4 or 0 replaces this below.
        ty += 3;
        String titleMask = title;

        int titleLen = titleMask.length();

        // Mode 1 replaces every character with '*' before measuring, so the width and the
        // truncation work on what is shown rather than on the hidden text.
        if (component.getAlignment() == 1) {
            StringBuffer sb = new StringBuffer();
            for (int l = 0; l < titleLen; l++) {
                sb.append('*');
            }
            titleMask = sb.toString();
            sb.delete(0, sb.length());
            sb.setLength(0);
            sb = null;
        }
        int txtSz = font.stringWidth(titleMask);
        int fontSz = font.getHeight();
        // The default start is 3 px inside the box, pushed past the icon plus a 1 px gap when
        // there is an icon.
        int tx = ulx + 3;
        int imgW = 0;
        if (image != null) {
            imgW = image.getWidth();
            tx += imgW + 1;
        }
        switch (hAlign) {
            case 2: {
                // Right alignment places the text so that it ends imgW pixels short of x = bw.
                tx = bw - imgW - txtSz;
                break;
            }
            case 0: {
                // Centring is relative to the inner box, but the result never moves left of the
                // default start, so the text cannot slide under the icon. Example: ulx 2, bw 96
                // and text 40 give ntx = 2 + 48 - 20 = 30.
                int ntx = ulx + ((bw >> 1) - (txtSz >> 1));
                if (ntx > tx) {
                    tx = ntx;
                }
                break;
            }
        }

        // vAlign 4 rests the text bottom on the inner box height, and 0 centres it starting from
        // ulx, which equals off. Other values keep the 3 px top offset.
        switch (vAlign) {
            case 4:
                ty = bh - fontSz;
                break;
            case 0: {
                ty = ulx + (bh >> 1) - (fontSz >> 1);
            }
        }

        if (image != null) {
            // The icon sits 3 px inside the inner box on both axes, matching the text's default
            // left start.
            graphics.drawImage(image, ulx + 3, off + 3, Graphics.TOP | Graphics.LEFT);
            image = null;
        }

        if (focused) {
            graphics.setColor(ColorTable.getDefaultColor(28));
            // The focus fill covers the inner box to the right of the icon, one pixel in from the
            // top and bottom. It is drawn before the text so the text stays on top.
            graphics.fillRoundRect(ulx + imgW + 2, off + 1, bw - 3 - imgW, bh - 2, 2, 2);
            graphics.setColor(ColorTable.getDefaultColor(29));
        }
        if (txtSz > bw) {
            // cut characters from the end while the cut tail still fits into the overflow
            int dx = txtSz - bw;
            char[] chars = titleMask.toCharArray();
            int i = chars.length - 1;
            int count = 1;
            // count grows by one as i moves back, so each call measures the whole tail from i to
            // the end. Example: an overflow dx of 10 with 6 px characters: the one-character tail
            // (6) fits, so i steps back; the two-character tail (12) does not, so the loop stops
            // at length-2 and the last two characters are dropped. If the walk reaches i 0, the
            // text becomes empty.
            while ((i > 0) && (font.charsWidth(chars, i, count++) <= dx)) {
                i--;
            }
            titleMask = titleMask.substring(0, i);
        }

        if (component.getAlignment() == 1) {

            // After the cut, mode 1 text is starred again before drawing.
            char[] str = titleMask.toCharArray();
            int l = str.length;
            for (int i = 0; i < l; i++)
                str[i] = '*';
            titleMask = new String(str);
        }

        graphics.drawString(titleMask, tx, ty, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(prevColor);
        graphics.setFont(prevFont);
    }

    /**
     * Paints a push button: a rounded face inset by one pixel in slot 31 when focused or slot 30
     * otherwise, a rounded outline in slot 32 over the full size, and centred text in slot 33.
     */
    public void paint(Graphics graphics, ButtonWidget button) {
        Image imageIcon = button.getImage();
        Font prevFont = graphics.getFont();
        int prevColor = graphics.getColor();
        int w = button.getWidth();
        int h = button.getHeight();
        graphics.setColor(ColorTable.getDefaultColor(32));
        graphics.setStrokeStyle(Graphics.SOLID);
        int x = 0;
        int y = 0;
        int colorr;
        String title = button.getText2();
        if (button.isFocused()) {
            colorr = ColorTable.getDefaultColor(31);
        } else
            colorr = ColorTable.getDefaultColor(30);
        graphics.setColor(colorr);
        graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 1, 1);
        graphics.setColor(ColorTable.getDefaultColor(32));
        graphics.drawRoundRect(x, y, w, h, 1, 1);
        graphics.setColor(ColorTable.getDefaultColor(33));
        Font font = button.getFont();
        graphics.setFont(font);
        // Centring uses the text width alone. With an icon, the icon takes the text's centred x
        // and the text moves right by the icon width plus 1. Example: width 80 and text 40 give tx
        // 20; a 16 px icon sits at 20 and the text at 37.
        int tx = (button.getWidth() - font.stringWidth(title)) >> 1;
        int ty = (button.getHeight() - font.getHeight()) >> 1;

        if (imageIcon != null) {
            int imgH = imageIcon.getHeight();
            // An icon shorter than the font lines up with the text top; a taller icon is centred
            // on its own height.
            int icoHeight = imgH > font.getHeight() ? imgH : font.getHeight();
            graphics.drawImage(imageIcon, tx, (button.getHeight() - icoHeight) >> 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(title, tx + imageIcon.getWidth() + 1, ty, Graphics.TOP | Graphics.LEFT);
            imageIcon = null;
        } else
            graphics.drawString(title, tx, ty, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(prevFont);
        graphics.setColor(prevColor);
    }

    /**
     * Paints a check box for variant 1, or a round mark for any other variant, followed by its
     * label. The inherited top and bottom margins serve as the mark's width cw and height ch.
     */
    public void paint(Graphics graphics, CheckItem checkBox) {
        Font prevFont = graphics.getFont();
        int prevColor = graphics.getColor();
        int w = checkBox.getWidth();
        int ty = (checkBox.getHeight() - checkBox.getFont().getHeight()) >> 1;
        int cw = getTopMargin();
        int ch = getBottomMargin();
        int x = 0;
        // The mark and label are centred as one group when they fit, and otherwise start at 0.
        // Example: width 100, cw 12 and label 48 give labelW 60 and x 20.
        int labelW = cw + checkBox.getFont().stringWidth(checkBox.getLabel());
        if (labelW < w) {
            x = (w - labelW) / 2;
        }
        int y = 0;
        // When the font is taller than the mark, the mark moves down to the middle of the text
        // line. Example: font 16 and ch 12 give y 2. h then adds the text's own offset ty, so the
        // mark's top follows the label.
        if (checkBox.getFont().getHeight() > ch) {
            y = (checkBox.getFont().getHeight() - ch) / 2;
        }

        int h = y + ty;
        graphics.setStrokeStyle(Graphics.SOLID);
        // Variant 1 fills a square with slot 16 when focused and slot 27 otherwise. When checked
        // it draws a black tick: two doubled strokes from the left middle down to the bottom
        // centre and up to the top right.
        if (checkBox.getVariant() == 1) {
            if (checkBox.isFocused()) {
                graphics.setColor(ColorTable.getDefaultColor(16));
            } else
                graphics.setColor(ColorTable.getDefaultColor(27));
            graphics.fillRect(x, h, cw, ch);
            if (checkBox.isChecked()) {
                graphics.setColor(0x0);
                graphics.drawLine(x + 1, h + (ch >> 1), x + (cw >> 1), ch + h - 1);
                graphics.drawLine(x + 1, h + (ch >> 1) + 1, x + (cw >> 1), ch + h - 2);
                graphics.drawLine(x + (cw >> 1), h + ch - 1, x + cw - 1, h + 1);
                graphics.drawLine(x + (cw >> 1), h + ch - 2, x + cw - 2, h + 1);
            }
            graphics.setColor(ColorTable.getDefaultColor(15));
            graphics.drawRect(x, h, cw, ch);
            graphics.setColor(ColorTable.getDefaultColor(5));
            graphics.setFont(checkBox.getFont());
            graphics.drawString(checkBox.getLabel(), x + cw + 1, ty, Graphics.TOP | Graphics.LEFT);
        } else {
            if (checkBox.isFocused()) {
                graphics.setColor(ColorTable.getDefaultColor(16));
            } else
                graphics.setColor(ColorTable.getDefaultColor(27));
            // The fill is inset 2 px and is 3 px smaller than the outline circle. When the item is
            // checked, the same disc is refilled in slot 15, which covers the focus color.
            graphics.fillArc(x + 2, h + 2, cw - 3, ch - 3, 0, 360);
            if (checkBox.isChecked()) {
                graphics.setColor(ColorTable.getDefaultColor(15));
                graphics.fillArc(x + 2, h + 2, cw - 3, ch - 3, 0, 360);
            }
            graphics.setColor(ColorTable.getDefaultColor(15));
            graphics.drawArc(x, h, cw, ch, 0, 360);
            graphics.setColor(ColorTable.getDefaultColor(5));
            graphics.setFont(checkBox.getFont());
            graphics.drawString(checkBox.getLabel(), x + cw + 1, ty, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(prevFont);
        graphics.setColor(prevColor);
    }

    /**
     * Paints a gauge: a slot 8 track over the whole area and a slot 9 thumb of thumbLength pixels
     * at barX. Orientation 1 lays the thumb along y, and any other value lays it along x.
     */
    public void paint(Graphics graphics, Gauge slider) {
        Font pFont = graphics.getFont();
        int pColor = graphics.getColor();
        int h = slider.getHeight();
        int w = slider.getWidth();
        int length = slider.thumbLength;
        int off1 = slider.barX;
        int off2 = slider.barX;
        if (slider.getOrientation() == 1) {
            if (w > 0) {
                graphics.setColor(ColorTable.getDefaultColor(8));
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.fillRect(0, 0, w, h);

                int len = 0;
                // The loop draws gradientColors.length - len track-colored lines from the start
                // edge, one pixel apart. len is the width when the width is below that count,
                // otherwise 0. Example: width 3 gives 2 lines, width 10 gives 5.
                if (w < gradientColors.length)
                    len = w;
                graphics.setStrokeStyle(Graphics.SOLID);
                int xStart = 0;
                for (int i = len; i < gradientColors.length; i++) {
                    graphics.setColor(ColorTable.getDefaultColor(8));
                    graphics.drawLine(xStart, 0, xStart, h);
                    xStart++;
                }

                graphics.setColor(ColorTable.getDefaultColor(9));
                // The thumb fill is one pixel wider than the track, while its outline spans w-1.
                // The two inner lines mark its left and top edges one pixel in.
                graphics.fillRect(0, off1, w + 1, length);
                graphics.setColor(ColorTable.getDefaultColor(9));
                graphics.drawRect(0, off1, w - 1, length);
                graphics.setColor(ColorTable.getDefaultColor(9));
                graphics.drawLine(1, off1 + 1, 1, off1 - 2 + length);
                graphics.drawLine(1, off1 + 1, w - 1, off1 + 1);
            }
        } else {
            if (h > 0) {
                graphics.setColor(ColorTable.getDefaultColor(8));
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.fillRect(0, 0, w, h);

                int len = 0;
                if (h < gradientColors.length)
                    len = h;
                graphics.setStrokeStyle(Graphics.SOLID);
                int yStart = 0;
                for (int i = len; i < gradientColors.length; i++) {
                    graphics.setColor(ColorTable.getDefaultColor(8));
                    graphics.drawLine(0, yStart, w, yStart);
                    yStart++;
                }
                graphics.setColor(ColorTable.getDefaultColor(9));
                // Horizontal gauges also get a slot 9 line along y = h, just below the track fill.
                graphics.drawLine(0, h, w, h);

                graphics.setColor(ColorTable.getDefaultColor(9));
                graphics.fillRect(off2, 0, length, h);
                graphics.setColor(ColorTable.getDefaultColor(9));
                graphics.drawRect(off2, 0, length, h);
                graphics.setColor(ColorTable.getDefaultColor(9));
                graphics.drawLine(off2 + 1, 1, off2 - 2 + length, 1);
                graphics.drawLine(off2 + 1, 1, off2 + 1, h - 1);

            }

        }
        graphics.setFont(pFont);
        graphics.setColor(pColor);
    }

    /**
     * Paints the visible rows of a menu list. Only rows that meet the layout's clip rectangle are
     * drawn: i is the first such row and sy is its top. Example: row height 20 and clip.y 45 give
     * i 2 and sy 40, and rows follow until sy reaches clip.y + clip.height. getItemHeight must not
     * return 0, or the division throws ArithmeticException.
     */
    public void paint(Graphics graphics, ItemList menu) {
        Scroller lay = menu.layout;
        ClipRect clip = lay.clipRect;
        Font prevFont = graphics.getFont();
        int prevColor = graphics.getColor();
        int item_h = menu.getItemHeight();
        int i = clip.y / item_h;
        int sy = i * item_h;
        // Rows start at the layout's bottomOffset on x and span lay.width.
        int ulx = lay.bottomOffset;
        Font itemFont = menu.getFont();
        graphics.setFont(itemFont);
        int baseline = itemFont.getBaselinePosition();
        while (sy < (clip.y + clip.height)) {
            boolean focused = i == menu.focusIndex;
            // The focused row is split into a top half in slot 0 and a bottom half in slot 1, with
            // a slot 20 frame. Other rows get a vertical gradient from slot 18 at the top toward
            // slot 19.
            if (focused) {
                int h1 = item_h >> 1;
                graphics.setColor(ColorTable.getDefaultColor(0));
                graphics.fillRect(ulx, sy, lay.width, h1);
                graphics.setColor(ColorTable.getDefaultColor(1));
                graphics.fillRect(ulx, sy + h1, lay.width, item_h - h1);

                graphics.setColor(ColorTable.getDefaultColor(20));
                graphics.drawRect(ulx, sy, lay.width - 1, item_h - 1);
            } else
                paintGradient(ColorTable.getDefaultColor(19), ColorTable.getDefaultColor(18), graphics, ulx, lay.width, sy,
                        item_h);

            // Rows past the last item still get their background but no text, so the whole clip
            // area is covered.
            if (i >= 0 && i < menu.items.size()) {
                MenuItem item = (MenuItem) menu.items.elementAt(i);
                if (focused) {
                    graphics.setColor(ColorTable.getDefaultColor(21));
                } else
                    graphics.setColor(ColorTable.getDefaultColor(17));
                // The title is anchored on its baseline, one pixel below the font's baseline
                // position within the row.
                graphics.drawString(item.getDisplayTitle(), ulx + 3, sy + baseline + 1, Graphics.LEFT | Graphics.BASELINE);

                // Folders get a small right-pointing triangle 4 to 7 px from the right edge, 6 px
                // tall around the row's middle.
                if (item instanceof Folder) {
                    if (focused) {
                        graphics.setColor(ColorTable.getDefaultColor(21));
                    } else
                        graphics.setColor(ColorTable.getDefaultColor(22));
                    int h1 = item_h >> 1;
                    graphics.fillTriangle(ulx + lay.width - 7, sy + h1 - 3, ulx + lay.width - 4, sy + h1,
                            ulx + lay.width - 7, sy + h1 + 3);
                }
                item = null;
            }
            sy += item_h;
            i++;
        }
        graphics.setFont(prevFont);
        graphics.setColor(prevColor);
    }

    /**
     * Paints the list with flat rows, using the same first-row arithmetic as paint(ItemList). The
     * focused row is filled in slot 28, one pixel short of the row height; other rows are filled
     * in slot 27. Each entry's image goes at the row's left, with the title right after it in slot
     * 29.
     */
    public void paintSelected(Graphics graphics, ItemList menu) {
        Font prevFont = graphics.getFont();
        int prevColor = graphics.getColor();
        Scroller lay = menu.layout;
        ClipRect clip = lay.clipRect;
        int item_h = menu.getItemHeight();
        int i = clip.y / item_h;
        int sy = i * item_h;
        int ulx = lay.bottomOffset;
        Font itemFont = menu.getFont();
        graphics.setFont(itemFont);
        int iw = 0;
        while (sy < (clip.y + clip.height)) {
            boolean focused = i == menu.focusIndex;

            if (focused) {
                graphics.setColor(ColorTable.getDefaultColor(28));
                graphics.fillRect(ulx, sy, lay.width, item_h - 1);

            } else {
                graphics.setColor(ColorTable.getDefaultColor(27));
                graphics.fillRect(ulx, sy, lay.width, item_h);

            }
            if (i >= 0 && i < menu.items.size()) {
                // getItem may return null, and then the row keeps only its background.
                Entry entry = menu.getItem(i);
                iw = 0;
                if ((entry != null) && (entry.image != null)) {
                    graphics.drawImage(entry.image, ulx, sy, Graphics.TOP | Graphics.LEFT);
                    iw = entry.image.getWidth();
                }
                graphics.setColor(ColorTable.getDefaultColor(29));
                if (entry != null) {
                    graphics.drawString(entry.getDisplayTitle(), ulx + iw, sy + itemFont.getBaselinePosition(),
                            Graphics.LEFT | Graphics.BASELINE);
                }
                entry = null;
            }
            sy += item_h;
            i++;
        }
        graphics.setFont(prevFont);
        prevFont = null;
        graphics.setColor(prevColor);
    }

    /**
     * Draws a frame for a component according to a border code, and codes other than 1, 3, 4 and 5
     * draw nothing. Codes 4 and 5 give a closed slot 26 rectangle that ends two pixels above the
     * bottom. Code 1 gives left, bottom and right edges with no top. Code 3 gives a framed box
     * with a drop shadow.
     */
    public void paint(Graphics graphics, Component component, int border) {
        int prevColor = graphics.getColor();
        int w = component.getWidth();
        int h = component.getHeight();
        if (border == 4 || border == 5) {
            graphics.setColor(ColorTable.getDefaultColor(26));
            graphics.drawRect(0, 0, w - 1, h - 2);
            graphics.setColor(ColorTable.getDefaultColor(26));
            graphics.drawLine(1, h - 2, w - 1, h - 2);
            graphics.drawLine(w - 1, h - 2, w - 1, 0);
        }
        if (border == 1) {
            graphics.setColor(ColorTable.getDefaultColor(26));
            graphics.drawLine(0, 0, 0, h);
            graphics.drawLine(0, h, w - 1, h);
            graphics.drawLine(w - 1, 0, w - 1, h);
        }
        if (border == 3) {

            // The insets for style 3 reserve room to the right and below for the shadow, and the
            // frame is drawn inside them starting at y 1.
            Bounds barderMargin = getBorderInsets(3);
            graphics.setColor(ColorTable.getDefaultColor(20));
            graphics.drawRect(0, 1, w - barderMargin.right, h - barderMargin.bottom);
            int len = gradientColors.length;
            // The vertical shadow lines start one pixel right of the frame's right edge and use
            // entries 1 to 4, darkest first. Each reaches i pixels further down, so the corner
            // steps diagonally.
            for (int i = 1; i < len; i++) {
                graphics.setColor(gradientColors[i]);
                graphics.drawLine(w - barderMargin.right + i, barderMargin.top + 2, w - barderMargin.right + i, h - barderMargin.bottom + i);
            }
            // The horizontal shadow lines sit below the frame, one per entry with the darkest on
            // top. Each extends i pixels further right to meet the vertical lines.
            for (int i = 0; i < len; i++) {
                graphics.setColor(gradientColors[i]);
                graphics.drawLine(barderMargin.left, h - barderMargin.bottom + i + 1, w - barderMargin.right + i,
                        h - barderMargin.bottom + i + 1);
            }

            barderMargin = null;
        }
        graphics.setColor(prevColor);
    }

    /**
     * Paints a progress bar: a flat background, a gradient bar from slot 24 toward slot 23 whose
     * width is value * width / max, and the caption centred over it in slot 4.
     */
    public void paint(Graphics graphics, IntRangeItem progress) {
        int prevColor = graphics.getColor();
        Font prevFont = graphics.getFont();
        int w = progress.getWidth();
        int h = progress.getHeight();
        int maxValue = progress.getMax();
        int xPos = progress.getValue();
        String strVal = progress.getCaption();

        // Equal start and end colors give zero steps, so this is a flat fill of the whole area.
        paintGradientReverse(0x889FBA, 0x889FBA, graphics, 0, w, 0, h);

        // A max of 0 draws no bar and skips the division below.
        if (maxValue == 0) {
            graphics.setColor(ColorTable.getDefaultColor(8));
        } else {
            // Example: value 30, max 120 and width 200 give 50. Values past max are held at the
            // full width, and the product is computed in int.
            int cooridnaX = (xPos * w) / maxValue;
            if (cooridnaX > w) {
                cooridnaX = w;
            }
            paintGradientReverse(ColorTable.getDefaultColor(24), ColorTable.getDefaultColor(23), graphics, 0, cooridnaX, 0, h);
        }

        if ((strVal != null) && (strVal.length() > 0)) {
            graphics.setColor(ColorTable.getDefaultColor(4));

            graphics.setFont(progress.getFont());
            graphics.drawString(strVal, (w - progress.getFont().stringWidth(strVal)) >> 1,
                    (h - progress.getFont().getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(prevColor);
        graphics.setFont(prevFont);
    }

    /**
     * Paints a text element: one line positioned by alignment codes or, for a WrappedText that has
     * lines, each line at its stored bounds. Focus draws rounded highlights in slot 12 and sets
     * the text color to slot 11. Otherwise the text uses the item's fill color, or slot 5 while
     * disabled or dirty.
     */
    public void paint(Graphics graphics, TextElement item) {
        Font prevFont = graphics.getFont();
        int prevColor = graphics.getColor();
        int fontHeight = item.getFont().getHeight();
        int w = item.getWidth();
        int h = item.getHeight();
        int verticalAlign = item.getStyle();
        int align = item.getAlign();
        if (item.isFocused()) {
            WrappedText wrapText = item instanceof WrappedText ? (WrappedText) item : null;

            graphics.setColor(ColorTable.getDefaultColor(12));

            if ((wrapText != null) && wrapText.hasLines()) {
                String[] lines = wrapText.getLines();
                final int left = wrapText.getLeft();
                final int top = wrapText.getTop();

                final Font wFont = wrapText.getFont();
                int wrHeight = wFont.getHeight();

                for (int i = 0, end = lines.length; i < end; i++) {
                    String line = lines[i];

                    // Stored line positions are shifted back by getLeft and getTop before use.
                    // Each highlight is as wide as its line's text and one font height tall, with
                    // corners of half that height.
                    graphics.fillRoundRect(wrapText.lineBounds[i][0] - left, wrapText.lineBounds[i][1] - top,
                            wFont.stringWidth(line), wrHeight, wrHeight / 2, wrHeight / 2);
                    line = null;
                }
                lines = null;
                wrapText = null;
            } else {
                graphics.setColor(ColorTable.getDefaultColor(12));
                graphics.fillRoundRect(0, 0, w, h, h / 2, h / 2);
            }

            graphics.setColor(ColorTable.getDefaultColor(11));
        } else {
            if (enabled && !dirty)
                graphics.setColor(item.getFillStyle().getRgb());
            else
                graphics.setColor(ColorTable.getDefaultColor(5));
        }
        // Uses the same codes as verticalOffset and horizontalOffset: 3 top, 4 bottom, 1 left, 2
        // right, and 0 or any other value centred, all clamped to 0. Example: height 20 and font
        // 14 centre at 3.
        int ty = verticalAlign == 3 ? 0
                : verticalAlign == 0 ? (h - fontHeight) >> 1
                : verticalAlign == 4 ? h - fontHeight : (h - fontHeight) >> 1;
        if (ty < 0)
            ty = 0;
        int tx = align == 1 ? 0
                : align == 2 ? w - item.getFont().stringWidth(item.getText2())
                : align == 0 ? (w - item.getFont().stringWidth(item.getText2())) >> 1
                : (w - item.getFont().stringWidth(item.getText2())) >> 1;
        if (tx < 0)
            tx = 0;
        graphics.setFont(item.getFont());
        WrappedText wText = item instanceof WrappedText ? (WrappedText) item : null;
        // Wrapped lines are drawn at their stored bounds; tx and ty apply only to the single-line
        // case.
        if ((wText != null) && wText.hasLines()) {
            String[] lines = wText.getLines();
            final int left = wText.getLeft();
            final int top = wText.getTop();

            for (int i = 0, end = lines.length; i < end; i++) {

                graphics.drawString(lines[i], wText.lineBounds[i][0] - left, wText.lineBounds[i][1] - top,
                        Graphics.TOP | Graphics.LEFT);
            }
            lines = null;
        } else
            graphics.drawString(item.getText2(), tx, ty, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(prevColor);
        graphics.setFont(prevFont);
        wText = null;
    }

    /**
     * Paints a drop-down selector: a box in slot 28 when focused or 27 otherwise, and the selected
     * option's title in slot 29. When the box is wider than tall, it also paints a square button
     * at the right end with a downward arrow in slot 0. With no selected option, or an empty
     * title, only the box and the button are drawn.
     */
    public void paint(Graphics graphics, MenuWidget combo) {
        Font prevFont = graphics.getFont();
        int prevColor = graphics.getColor();
        int w = combo.getWidth();
        int h = combo.getHeight();
        String title = null;
        Entry e = combo.getSelectedOption();
        if (e != null) {
            title = e.title;
        }
        Font itemFont = combo.getFont();
        graphics.setFont(itemFont);

        graphics.setStrokeStyle(Graphics.SOLID);

        if (combo.isFocused())
            graphics.setColor(ColorTable.getDefaultColor(28));
        else
            graphics.setColor(ColorTable.getDefaultColor(27));

        int x = 0;
        int y = 0;
        int ty = (h >> 1) - (itemFont.getHeight() >> 1);

        // The text top is the centred position, moved to 2 when it comes out exactly 0, as it does
        // when the font fills the height (height 16, font 16).
        if (ty == 0) {
            ty = 2;
        }
        // paintBox reads back from graphics the color chosen above.
        paintBox(graphics, graphics.getColor(), x, y, w, h);
        if (title != null && (title.length() > 0)) {
            graphics.setColor(ColorTable.getDefaultColor(29));
            graphics.drawString(title, x + 2, ty, Graphics.TOP | Graphics.LEFT);

        }
        title = null;

        if (h >= w) {
            return;// no sign for list selector
        }
        graphics.setColor(ColorTable.getDefaultColor(28));
        // The button takes the right-most square of side h, starting 2 px down.
        graphics.fillRect(w - h, 2, h - 2, h - 3);// list selection button
        // The arrow is 8 px wide, shrunk to h - 6 for boxes under 14 px high.
        int sq = 8;
        if (h < (sq + 6))
            sq = h - 6;
        graphics.setColor(ColorTable.getDefaultColor(0));
        // Apex (x_, y_) is at the bottom, and (x1, y1) and (x2, y2) are the top corners, sq/2-1 to
        // either side. Example: w 100, h 20 and sq 8 give the apex (89, 12) and corners (92, 9)
        // and (86, 9).
        int x_ = w - h + 2 + (h - 6 - sq) / 2 + sq / 2;
        int y_ = h - 3 - (h - 6 - sq / 2) / 2;
        int x1 = x_ + (sq / 2 - 1);
        int y1 = y_ - sq / 2 + 1;
        int x2 = x_ - (sq / 2 - 1);
        int y2 = y1;
        graphics.fillTriangle(x_, y_, x1, y1, x2, y2);

        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.setColor(ColorTable.getDefaultColor(0));

        graphics.drawLine(x_, y_, x1, y1);
        graphics.drawLine(x_, y_, x2, y2);
        graphics.drawLine(x2, y2, x1, y1);

        graphics.setColor(ColorTable.getDefaultColor(0));
        // A second set of edges, shifted one pixel outward, thickens the arrow.
        graphics.drawLine(x_ + 1, y_, x1 + 1, y1);
        graphics.drawLine(x_ - 1, y_, x2 - 1, y2);
        graphics.drawLine(x1 + 1, y1 - 1, x2 - 1, y2 - 1);
        graphics.setFont(prevFont);
        graphics.setColor(prevColor);
        prevFont = null;
    }

    /**
     * Fills the box inset by 2 in the given color, then outlines it in slot 26 out to x + w and y
     * + h, so the frame covers w + 1 by h + 1 pixels. The caller's color is restored afterwards.
     */
    private static void paintBox(Graphics graphics, int color, int x, int y, int w, int h) {
        int prevColor = graphics.getColor();
        graphics.setColor(color);
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
        graphics.setColor(ColorTable.getDefaultColor(26));
        graphics.drawRect(x, y, w, h);
        graphics.setColor(ColorTable.getDefaultColor(26));
        graphics.drawLine(x + 1, y + h, x + w - 1, y + h);
        graphics.drawLine(x + w, y + h, x + w, y);
        graphics.setColor(prevColor);
    }

    /**
     * Paints a label that may be broken into lines, with an optional icon before the first line.
     * The inherited static highlighted flag decides underlining, while the label's own
     * isHighlighted only picks the text color. Focus draws a rounded highlight in slot 12,
     * outlined in slot 13, behind text in slot 11.
     */
    public void paint(Graphics graphics, TextLabel label) {
        Font prevFont = graphics.getFont();
        int prevColor = graphics.getColor();
        Font font = label.getFont();
        int width = label.getWidth();
        int height = label.getHeight();
        boolean focused = label.isFocused();
        boolean highlighted = label.isHighlighted();

        int fontHeight = font.getHeight();
        int iconW = 0;
        if (label.image != null) {
            iconW = label.image.getWidth() + 2;
        }
        // A new font is fetched with Font.getFont and stored back on the label, so the change
        // persists across paints. Because the bit is tested first, the subtraction or addition
        // acts as a clear or a set of the underline bit.
        if (!PaintStyle.highlighted) {
            int face = font.getFace();
            int style = font.getStyle();
            int size = font.getSize();

            if ((style & Font.STYLE_UNDERLINED) != 0) {
                style -= Font.STYLE_UNDERLINED;
                font = null;
                font = Font.getFont(face, style, size);
                label.setFont(font);
            }

        } else {
            int face = font.getFace();
            int style = font.getStyle();
            int size = font.getSize();
            if ((style & Font.STYLE_UNDERLINED) == 0) {
                style += Font.STYLE_UNDERLINED;
                font = null;
                font = Font.getFont(face, style, size);
                label.setFont(font);
            }

        }
        graphics.setFont(font);

        // With lineBounds, every position is taken relative to the first line's position, so the
        // first line starts at the label's origin. lines and lineBounds are read in step, so
        // lineBounds needs at least as many entries as there are rows.
        if (label.lineBounds != null) {
            if (focused) {
                String[] rows = label.lines;
                int[][] positions = label.lineBounds;
                int ulx = positions[0][0];
                int uly = positions[0][1];
                for (int i = 0, end = rows.length; i < end; i++) {
                    String value = rows[i];

                    int sw = font.stringWidth(value);
                    int arc = fontHeight >> 1;
                    if (arc == 0) {
                        arc = 2;
                    }
                    int offset = 0;
                    // Only the first row carries the icon: its text and highlight start iconW to
                    // the right, and iconW is then zeroed so later rows start at their own x.
                    if (i == 0) {
                        offset = iconW;
                        iconW = 0;
                    }
                    if ((label.image != null) && (i == 0))
                        graphics.drawImage(label.image, positions[i][0] - ulx, positions[i][1] - uly + 1,
                                Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(ColorTable.getDefaultColor(12));
                    graphics.fillRoundRect(positions[i][0] - ulx + offset, positions[i][1] - uly, sw, fontHeight, arc, arc);
                    graphics.setColor(ColorTable.getDefaultColor(13));
                    graphics.drawRoundRect(positions[i][0] - ulx + offset, positions[i][1] - uly, sw, fontHeight, arc, arc);
                    graphics.setColor(ColorTable.getDefaultColor(11));
                    graphics.drawString(value, positions[i][0] - ulx + offset + 1, positions[i][1] - uly + 1,
                            Graphics.TOP | Graphics.LEFT);
                }
                rows = null;
                positions = null;
            } else {
                if (highlighted) {
                    // Highlighted labels use slot 14 when enabled and not dirty, and the label's
                    // own color otherwise. Other labels use their fill color, or slot 10.
                    graphics.setColor(
                            enabled && !dirty ? ColorTable.getDefaultColor(14) : label.getColor());
                } else
                    graphics.setColor(
                            enabled && !dirty ? label.getFillStyle().getRgb() : ColorTable.getDefaultColor(10));
                String[] rows = label.lines;
                int[][] positions = label.lineBounds;
                int ulx = positions[0][0];
                int uly = positions[0][1];
                for (int i = 0, end = rows.length; i < end; i++) {
                    int offset = 0;
                    if (i == 0) {
                        offset = iconW;
                        iconW = 0;
                    }
                    String r = rows[i];
                    if ((label.image != null) && (i == 0))
                        graphics.drawImage(label.image, positions[i][0] - ulx, positions[i][1] - uly, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(r, positions[i][0] - ulx + offset + 1, positions[i][1] - uly, Graphics.TOP | Graphics.LEFT);
                }
                rows = null;
                positions = null;
                label = null;
            }
        } else {
            String title = label.getText2();
            // Single-line focus: the highlight starts after the icon and spans the label width,
            // and the text is drawn one pixel lower than unfocused text.
            if (focused) {
                int arc = fontHeight >> 1;
                if (arc == 0) {
                    arc = 2;
                }

                graphics.setColor(ColorTable.getDefaultColor(12));
                graphics.fillRoundRect(iconW, 0, width, height, arc, arc);
                graphics.setColor(ColorTable.getDefaultColor(13));
                graphics.drawRoundRect(iconW, 0, width, height, arc, arc);

                graphics.setColor(ColorTable.getDefaultColor(11));
                if (label.image != null) {
                    graphics.drawImage(label.image, 0, 1, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawString(title, iconW, 1, Graphics.TOP | Graphics.LEFT);
            } else {
                if (highlighted) {
                    graphics.setColor(
                            enabled && !dirty ? ColorTable.getDefaultColor(14) : label.getColor());
                } else
                    graphics.setColor(
                            enabled && !dirty ? label.getFillStyle().getRgb() : ColorTable.getDefaultColor(10));
                if (label.image != null) {
                    graphics.drawImage(label.image, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                graphics.drawString(title, iconW, 0, Graphics.TOP | Graphics.LEFT);
            }
            title = null;
        }
        graphics.setColor(prevColor);
        graphics.setFont(prevFont);
        prevFont = null;
        font = null;
    }

    /**
     * Fills h rows of a vertical gradient starting with color2 on row y and stepping each channel
     * toward color1 by a fixed amount. Each step is the channel difference divided by h, and a
     * channel that differs but rounds to a step of 0 is forced to 1. Channels are clamped at 0.
     * Example: red 200 in color2 and 100 in color1 over 20 rows give a step of 5, so the rows run
     * 200, 195, 190. h must not be 0, because the division runs before the equal-colors check.
     */
    private static void paintGradient(int color1, int color2, Graphics graphics, int x, int w, int y, int h) {
        int prevColor = graphics.getColor();

        // color step per line, from color2 towards color1
        Color block = new Color(color2);
        int r = block.getRed();
        int g = block.getGreen();
        int b = block.getBlue();
        block = null;
        block = new Color(color1);
        int r2 = block.getRed();
        int g2 = block.getGreen();
        int b2 = block.getBlue();
        block = null;
        int rstep = (r - r2) / h;
        int gstep = (g - g2) / h;
        int bstep = (b - b2) / h;
        if (color1 == color2) {
            rstep = 0;
            gstep = 0;
            bstep = 0;
        } else {
            if ((r != r2) && (rstep == 0))
                rstep = 1;
            if ((g != g2) && (gstep == 0))
                gstep = 1;
            if ((b != b2) && (bstep == 0))
                bstep = 1;
        }
        int cgradient = color2;
        // drawing gradient
        for (int i = 0; i < h;) {
            graphics.setColor(cgradient);
            // Each line runs from x to x + w inclusive, so it is w + 1 pixels long.
            graphics.drawLine(x, y, x + w, y);
            r -= rstep;
            if (r < 0)
                r = 0;
            g -= gstep;
            if (g < 0)
                g = 0;
            b -= bstep;
            if (b < 0)
                b = 0;
            // The next row's color is repacked from the three channels as 0xRRGGBB.
            cgradient = (r << 16) | (g << 8) | b;
            i++;
            y++;
        }
        graphics.setColor(prevColor);
    }

    /**
     * Uses the same stepping as paintGradient, but starts from color1 and moves toward color2. h
     * must be nonzero here too.
     */
    public static void paintGradientReverse(int color1, int color2, Graphics graphics, int x, int w, int y, int h) {
        int prevColor = graphics.getColor();
        // color step per line
        int cgradient = color1;
        Color block = new Color(color1);
        int r = block.getRed();
        int g = block.getGreen();
        int b = block.getBlue();
        block = null;
        block = new Color(color2);
        int r2 = block.getRed();
        int g2 = block.getGreen();
        int b2 = block.getBlue();
        block = null;
        int rstep = (r - r2) / h;
        int gstep = (g - g2) / h;
        int bstep = (b - b2) / h;
        if (color1 == color2) {
            rstep = 0;
            gstep = 0;
            bstep = 0;
        } else {

            if ((r != r2) && (rstep == 0))
                rstep = 1;
            if ((g != g2) && (gstep == 0))
                gstep = 1;
            if ((b != b2) && (bstep == 0))
                bstep = 1;

        }
        // drawing gradient; rows start at the top edge, y is not used
        int lineY = 0;
        for (int i = 0; i < h;) {

            graphics.setColor(cgradient);
            graphics.drawLine(x, lineY, x + w, lineY);
            r -= rstep;
            if (r < 0)
                r = 0;
            g -= gstep;
            if (g < 0)
                g = 0;
            b -= bstep;
            if (b < 0)
                b = 0;
            cgradient = (r << 16) | (g << 8) | b;
            i++;
            lineY++;
        }

        graphics.setColor(prevColor);

    }

    /**
     * Paints a horizontal rule in the item's fill color, or slot 10 when disabled or dirty. It
     * spans the item width, or the parent's width when the item's is 0 and a parent exists. Mode 0
     * is solid, mode 1 dotted, modes 2 and 3 repeat dash patterns, and any other mode draws
     * nothing.
     */
    public void paint(Graphics g, HorizontalRule item) {
        int x = 0, y = 0;
        int height = item.height;
        int width = item.width;

        int prevColor = g.getColor();
        if (enabled && !dirty)
            g.setColor(item.fillStyle.value);
        else
            g.setColor(ColorTable.getDefaultColor(10));

        int w = item.width;
        if ((width) == 0 && (item.parent != null)) {
            w = item.parent.width;
        }
        switch (item.mode) {
            case 0:
                // A one-pixel rule is drawn as a line covering w + 1 pixels; thicker rules are
                // filled w wide.
                if (height == 1)
                    g.drawLine(x, y, x + w, y);
                else
                    g.fillRect(x, y, w, height);
                break;
            case 1: {
                int prevStroke = g.getStrokeStyle();
                g.setStrokeStyle(Graphics.DOTTED);

                // The dotted stroke is applied to one line per pixel row, and the caller's stroke
                // style is put back afterwards.
                for (int i = 0; i < height; i++) {
                    g.drawLine(x, y + i, x + w, y + i);
                }
                g.setStrokeStyle(prevStroke);
            }
                break;
            case 2: {
                // Each 7 px period holds a 4 px dash, a 1 px gap, a 1 px dot and a 1 px gap.
                // Because the loop runs to w + 7, the last period can start past w, so drawing may
                // reach beyond the width.
                for (int i = 0; i < (w + 7); i += 7) {
                    g.fillRect(x + i, y, 4, height);
                    g.fillRect(x + i + 5, y, 1, height);
                }
            }
                break;
            case 3: {
                // Each 9 px period holds a 4 px dash, a gap, a dot, a gap, a dot and a 1 px gap.
                for (int i = 0; i < (w + 9); i += 9) {
                    g.fillRect(x + i, y, 4, height);
                    g.fillRect(x + i + 5, y, 1, height);
                    g.fillRect(x + i + 7, y, 1, height);
                }
            }
        }
        g.setColor(prevColor);
    }

}
