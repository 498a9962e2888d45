package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A style is used to layout and paint widgets on the screen: the margins, colors
 * to paint with, fonts and the individual paint operation of each widget type.
 */
public abstract class PaintStyle {
	public static boolean highlighted = false;
	
	public static boolean dirty = false;
	
	public static boolean enabled = true;
	
	protected int gap = 5;
	
	protected int topMargin = 9;
	
	protected int bottomMargin = 9;
	
	protected int unit;
	
	/**
	 * FlowLayout reads cellGapX and cellGapY when it is constructed. Changes only affect layouts
	 * created afterwards.
	 */
	public static int cellGapX = 2;
	
	public static int cellGapY = 2;

	public static int borderWidth = 2;
	
	/**
	 * Read only on the first getFont call. After that the cached font ignores changes.
	 */
	public static int fontSize = 8;
	
	protected Font font;
	
	public Font getFont() {
		if(font== null)
			font = Font.getFont(0,0,fontSize);
		return font;
	}
	/**
	 * This is the color to use when painting widgets such as labels (drawString)
	 * 
	 * @return the color to use to set the foreground color when drawing strings within this style
	 */
	public Color getForeground(){
		// A new Color is created on every call.
		return new Color(0,0,0);
	}
	
	/**
	 * This is the background color to fill components with
	 * 
	 * @return Returns the background.
	 */
	public Color getBackground(){
		return new Color(255,255,255);
	}
	
	/**
	 * Computes the spacing to add around a component based on the orientation
	 * 
	 * @param orientation the orientation along which the component should be spaced
	 * @return a number of pixels
	 */
	public int getSpacing(int orientation){
		// Orientation 1 gives gap, any other gives 3*unit. getOtherSpacing returns the opposite.
		if(orientation == 1)
			return gap;
		return 3*unit;
	}
	
	/**
	 * Steps are clamped to 2..200. The ends are exactly from and to, and the middle uses a
	 * truncated step. From 0 to 10 in 4 steps gives [0,2,4,10].
	 */
	public int [] interpolate(int from, int to, int steps){
		if(steps>200) steps = 200;
		if(steps<2) steps = 2;
		int[] ret = new int[steps];
		
		int dist = (from > to) ? from - to : to - from;
		int step = dist/steps;
		if(from > to)
			step = -step;
		ret[0] = from;
		for(int i = 1, length = ret.length;i < length-1 ;i++)
			ret[i] = from + step*i;
		
		ret[steps-1] = to;
		return ret;
	}
	
	/**
	 * Quick method to retreive the other spacing around a component
	 * 
	 * @param orientation the orientation along which the component should be spaced
	 * @return the other dimension of the component
	 * @see #getSpacing(int)
	 */	
	public int getOtherSpacing(int orientation){
		if(orientation == 1)
			return 3*unit;
		return gap;
	}
	
	/**
	 * Quick access to the current unit for layout purposes
	 */	
	public int getUnit(){
		return unit;
	}
	
	/**
	 * Quick access to the current gap for layout purposes
	 */	
	public int getGap(){
		return gap;
	}

	public int getTopMargin(){
		return topMargin;
	}
	
	public int getBottomMargin(){
		return bottomMargin;
	}
	
	/**
	 * Returns the border insets for the given style
	 * 
	 * @param style the border style
	 * @return the internal border around the border
	 */
	public Bounds getBorderInsets(int style){
		switch(style){
			case 1:{
				return new Bounds(1, 1, 1, 1);
			}			
	
			// Styles 2, 4 and 5 share 2-pixel insets. Unknown styles get zero insets.
			case 2:
			case 4:
			case 5:
				return new Bounds(2, 2, 2, 2);				
			case 3:
				return new Bounds(2, 4, 2, 5);
		}
		return new Bounds(0,0,0,0);
	}
	/**
	 * Paints a text item using the style
	 * 
	 * @param g the graphics object used to paint
	 * @param t the text item
	 */
	public abstract void paint(Graphics g, TextItem t);
	
	/**
	 * Paints an input field using the style
	 * 
	 * @param g the graphics object used to paint
	 * @param t the input field
	 */
	public abstract void paint(Graphics g, InputField t);
	
	/**
	 * Paints a button using the style
	 * 
	 * @param g the graphics object used to paint
	 * @param t the button
	 */
	public abstract void paint(Graphics g, ButtonWidget t);

	/**
	 * Paints a text element using the style
	 * 
	 * @param graph the graphics object used to paint
	 * @param el the text element
	 */
	public abstract void paint(Graphics graph, TextElement el);
	
	/**
	 * Paints a check item using the style
	 * 
	 * @param g the graphics object used to paint
	 * @param i the checkbox
	 */
	public abstract void paint(Graphics g, CheckItem i);

	/**
	 * Paints a gauge
	 * 
	 * @param g the graphics object used to paint
	 * @param i the gauge component
	 */
	public abstract void paint(Graphics g, Gauge i);
	
	/**
	 * Paints a single component
	 * 
	 * @param g the graphics object used to paint
	 * @param component the component to paint
	 * @param value an extra value passed by the caller
	 */
	public abstract void paint(Graphics g, Component component, int value);
	
	/**
	 * Paints a button
	 * 
	 * @param g the graphics object used to paint
	 * @param button the button to paint
	 */
	public abstract void paint(Graphics g, MenuWidget button);
	
	/**
	 * Paints a horizontal rule
	 * 
	 * @param g the graphics object used to paint
	 * @param rule the rule
	 */
	public abstract void paint(Graphics g, HorizontalRule rule);
	
	/**
	 * Paints a text label
	 * 
	 * @param g the graphics object used to paint
	 * @param title the label to paint to the screen
	 */
	public abstract void paint(Graphics g, TextLabel title);
	


	/**
	 * Paints the given list
	 * 
	 * @param g the graphics object to draw with
	 * @param l the list to paint
	 */
	public abstract void paint(Graphics g, ItemList l);
	


	/**
	 * Paints the selected state of the given list
	 * 
	 * @param g the graphics object to draw with
	 * @param l the list to paint
	 */
	public abstract void paintSelected(Graphics g, ItemList l);
	
	/**
	 * Paints the given int range item to the screen
	 * 
	 * @param g the graphics object used to paint
	 * @param p the int range component
	 */
	public abstract void paint(Graphics g, IntRangeItem p);
}
