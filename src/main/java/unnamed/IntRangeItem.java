/*
 * Holds an integer kept inside a min/max range and leaves its painting to the browser
 * configuration. It never takes focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class IntRangeItem extends Component {
    /**
     * Registers a prototype instance with the component registry when the class loads.
     */
    public static final int TYPE_ID = registerComponent(new IntRangeItem());
    int min;
    int minValue;
    int maxValue;
    int value;
    int step;
    int precision;
    String caption;

    public IntRangeItem() {
        this.min = 0;
        this.step = 0;
        this.precision = 0;
    }

    public int getTypeId() {
        return ComponentRegistry.TYPE_11;
    }

    public int getMax() {
        return this.maxValue;
    }

    /**
     * Keeps the current minimum, so a new max below it collapses the range to that max.
     */
    public void setMax(final int n) {
        this.setRange(this.minValue, n);
    }

    /**
     * A minimum above the maximum collapses to the maximum, so setRange(10, 5) gives 5..5. The
     * current value is not re-clamped.
     */
    public void setRange(int minValue, final int maxValue) {
        if (minValue > maxValue) {
            minValue = maxValue;
        }
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getValue() {
        return this.value;
    }

    public IntPoint getRange() {
        return new IntPoint(minValue, maxValue);
    }

    /**
     * Clamps into the range and repaints: with range 0..10, setValue(15) stores 10.
     */
    public void setValue(int value) {
        if (value < this.minValue) {
            value = this.minValue;
        } else if (value > this.maxValue) {
            value = this.maxValue;
        }
        this.value = value;
        this.repaint();
    }

    public String getCaption() {
        return this.caption;
    }

    public void setCaption(final String caption) {
        this.caption = caption;
    }

    @Override
    public void paintContent(final Graphics graphics) {
        AppState.getBrowserConfig().paint(graphics, this);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
