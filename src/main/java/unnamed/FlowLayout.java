package unnamed;

/**
 * Lays children out left to right and starts a new line when the next component would reach
 * maxWidth. It then sets the container height to fit.
 */
public class FlowLayout extends BaseRecord{
	
	int vSpace=PaintStyle.cellGapX;
	int hSpace=PaintStyle.cellGapY;
	public static final int TYPE_ID=registerClass(new FlowLayout().getClass());

	// applyTo advances x by hSpace and y by vSpace.
	public void setHorizontalGap(int gap){
		hSpace=gap;
	}

	public void setVerticalGap(int gap){
		vSpace=gap;
	}
	public int getTypeId(){
		return TYPE_ID;
	}

	public void applyTo(ComponentContainer myContainer) {
	    // Usable width is the container width minus the config gap, beta, alpha and 10 more
	    // pixels.
	    maxWidth=myContainer.getWidth()-AppState.getBrowserConfig().getGap()-beta-alpha-10;
	    
		int width=maxWidth;
		int curX=alpha;
		int curY=gamma;
			
		Component[] children=myContainer.children;
		int count=myContainer.childCount;
			
		// An empty container returns here, so its height and totalHeight keep their previous
		// values.
		if(count==0) return;

		int LineHeight=0;
		for(int i=0;i<count;i++){				
			Component component=children[i];
			// A null slot ends the layout, and children after it are not positioned.
			if(component == null)break;
			try{
				boolean rePos=false;
				if(component instanceof LineBreak){
				    rePos=true;
				}
				if(rePos){
					curX=alpha;
					// The vertical step uses vSpace, plus 2 extra pixels.
					curY+=LineHeight+vSpace+2;
					LineHeight=0;
				}else{
					// A TextLabel always starts its own line. The check at the end also pushes
					// whatever follows it onto a new line.
					if(component instanceof TextLabel){
						curX=alpha;
						curY=curY+LineHeight+vSpace+2;
						LineHeight=0;
					}
					IntPoint componentSize=component.getSize();
						
					if(!component.isVisible()){
						// Hidden components get a position but do not advance curX or the line
						// height.
						component.setLeft(curX);
						component.setTop(curY);
					}else{
						int height=0;
						if(component instanceof WrappedText){
							height=component.getFont().getHeight();							
						}
						// This is the right edge after this component plus its gap. With curX 10,
						// a width of 50 and hSpace 2 it is 62.
						int rightEdge=curX+componentSize.column+hSpace;
						// an "stype" button is never moved to the next line
						boolean noWrap=false;
						if(component instanceof MenuWidget&&component.getText()!=null&&"stype".equals(component.getText()))
						{
							noWrap=true;
						}
						if(rightEdge>=width&&!noWrap){
							if(curX>=width){
								if(width>0){
									if(curX==alpha){
										curY+=LineHeight;
									}
									else{
										curX=alpha;
										curY+=LineHeight+vSpace;
									}
								}
							}
							else if(!(component instanceof WrappedText))
							{
								curX=alpha;
								curY=curY+LineHeight+vSpace;
							}
							else
							{
								// WrappedText is not moved down a line. It is lowered to the
								// bottom of a taller line and wraps from there.
								if(LineHeight>height)
								{
								    curY+=(LineHeight-height);
								}
							}
							component.setBounds(curX, curY,componentSize.column, componentSize.row);
							if(component instanceof WrappedText){
								WrappedText element=(WrappedText)component;
								element.wrapText(width-5, curX, curY);
								int[] caret=null;
								// The caret position after wrapping is where the next component
								// starts.
								caret=element.getCaretPosition(curX, curY);
								curX=caret[0]+hSpace;
								curY=caret[1];
								LineHeight=height;
								caret = null;
							}else{
								curX=curX+componentSize.column+hSpace;
								LineHeight=componentSize.row;
							}
						}else {
							component.setBounds(curX, curY, componentSize.column, componentSize.row);
							if(component instanceof WrappedText){
								WrappedText element=(WrappedText)component;
								element.wrapText(width-5, curX, curY);
								int preY=curY;
								int[] caret=null;
								caret=element.getCaretPosition(curX, curY);
								curX=caret[0]+hSpace;
								curY=caret[1];
								// If the text wrapped onto a lower line, only one font line counts
								// as the current line height.
								if(curY>preY)
								{
									LineHeight=height;	
								}
								else
								{
									LineHeight=componentSize.row>LineHeight?componentSize.row:LineHeight;
								}
								caret = null;
							}
							else{
								curX=curX+componentSize.column+hSpace;
								LineHeight=componentSize.row>LineHeight?componentSize.row:LineHeight;
							}
						}
						if(component instanceof TextLabel)
						{
							curX=alpha;
							curY=curY+LineHeight+vSpace+2;
							LineHeight=0;
						}
						else if(component instanceof PageView&&(((PageView)component).hasItems()==true)){
							// A PageView that has items pulls the next position up by twice
							// vSpace.
							curY=curY-vSpace*2;
						}
					}
				}
			}catch(Throwable t){
				// Any failure stops the layout, and the height is taken from what was placed so
				// far.
				break;
			}
		}
		// Height is the last curY plus delta plus the last child's getHeight(). If that last call
		// fails, the child's height is left out.
		this.totalHeight =curY+delta;
		try{
		if(count>0){
			this.totalHeight+=children[count-1].getHeight();
		}
		}catch(Throwable t){
			
		}
		myContainer.setHeight(totalHeight);
	}

	private int maxWidth;
	private int totalHeight;

	public IntPoint createView(ComponentContainer forContent) {
		return new IntPoint(maxWidth,totalHeight);
	}
}
