package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slider-like widget whose value lies in minValue..maxValue - pageSize, so the thumb's far end
 * never passes the maximum.
 */
public class Gauge
    extends Component {    
    /**
     * Registers an instance as this component's prototype when the class loads.
     */
    public static final int TYPE_ID = registerComponent(new Gauge());
    
    /** 
     * Returns the browser item identifier of this component.
     *
     * @return the browser item identifier.
     */    
    public int getTypeId() {
        return ComponentRegistry.TYPE_12;
    }
    
    /**
     * An orientation of 1 lays the track along the width, and any other value along the height
     * (see paintContent).
     */
    int orientation = 1;
    int minValue = 0;
    int maxValue = 100;
    int value;
    int pageSize = 10;
    int barX; // bar X offset relative to the left of the widget
    int thumbLength; // the length of the thumb in pixels
    int trackLength; // the length of the track in pixels
    /** Remembers the first key of a keyEvent in order to differentiate keyPressed from keyReleased */
    int lastKey = -1;    
    int step = 1;
    int largeStep = 10;
    Callback listener;
    boolean deferRepaint = true;
    
/*+++ Constructors ++++++++++++++++++++++++++++++++++++++++++*/
    
    
    public Gauge() {
        this(1);
    }
    
    public Gauge( int orientation ) {
        this(orientation, 0, 100, 0, 10);
    }
    
    public Gauge( int orientation, int min, int max, int value, int pageSize ) {
        this.orientation = orientation;
        this.minValue = min;
        this.maxValue = max;
        this.value = value;
        this.pageSize = pageSize;
        // largeStep always starts equal to the page size.
        this.largeStep = this.pageSize;
    }
/*=== Constructor ===*/    

/*+++ getting/setting methods ++++++++++++++++++++++++++++++*/
    
    public int getOrientation() {
        return orientation;
    }
/*=== getting/setting methods ===*/        
    
    public void paintContent( Graphics g ) {      
        // The track is the widget's extent minus one unit at each end. For example, width 120 and
        // unit 5 give a 110 px track.
        trackLength = (( orientation == 1 ) ? width : height) - (AppState.getBrowserConfig().getUnit() << 1);
        // the required number of units to represent an item on the gauge 
        thumbLength = (trackLength * pageSize) / (maxValue - minValue);
        // For example, value 50 over 0..100 on a 110 px track gives 55 + 5 = 60 px.
        barX = (trackLength * (value - minValue)) / (maxValue - minValue) + AppState.getBrowserConfig().getUnit();        
        AppState.getBrowserConfig().paint(g, this);
    }

    /** 
     * {@inheritDoc}
     *
     */   
    public void handleKey(int state, int times) {
        // States outside 1..4 keep the value, so changeValue does nothing.
        int newValue = value;
        // 1 and 2 move by a single step, 3 and 4 by a large step
        switch ( state ) {     
        case 1:
            newValue = value + step * times;
            break;
        case 2:
            newValue = value - step * times;
            break;            
        case 3:
            newValue = value - largeStep * times;
            break;
        case 4:
            newValue = value + largeStep * times;
            break;           
        }
        changeValue( newValue, state );
    }   

    public void changeValue( int v, int state ) {
        // The upper bound is checked first, so when pageSize exceeds the range, minValue wins.
        if ( v > maxValue - pageSize ) 
            v = maxValue - pageSize;
        if ( v < minValue )
            v = minValue;
        // A repaint and listener notification happen only on an actual change.
        if ( value != v ) {
            value = v;
            if ( deferRepaint ) {
                // With deferRepaint the parent is repainted instead of just this widget.
                parent.repaint();
            }
            else {
                repaint();
            }
            if ( listener != null ) {
                PositionedItem pos = new PositionedItem( this, 1001, state, value );
                listener.handle(pos);
            }
        }        
    }
    
    public IntPoint computeSize() {
        return new IntPoint( AppState.getBrowserConfig().getSpacing(orientation), 
                              AppState.getBrowserConfig().getOtherSpacing(orientation));
    }  
    
    public int getMinimum() {
        return minValue;
    }
    
    public int getMaximum() {
        return maxValue;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * Clamps like changeValue but neither repaints nor notifies the listener.
     */
    public void setValue( int value ) {
        if ( value > maxValue - pageSize ) 
            value = maxValue - pageSize;
        if ( value < minValue )
            value = minValue;
        this.value = value;
    }
    
    public int getPageSize() {
        return pageSize;
    }    

}
