package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps the host's content area with an optional vertical Gauge bar (topBar, at the right edge) and
 * horizontal one (bottomBar, at the bottom) that take space from it.
 * layout() sizes the area and the bars, and paintClipped() draws the bars and returns the clip in
 * content coordinates.
 */
public class Scroller {

  Scroller(Component component,Bounds bounds) {
    this.host=component;
    this.bounds=bounds;	  
  }

  Component   host;
  Gauge       bottomBar;
  Gauge       topBar;
  ClipRect    clipRect = new ClipRect(0,0,0,0);
  Bounds      bounds;
  int         bottomOffset,topOffset;
  public int         width,height;
  boolean     backgroundNeeded;

  /**
   * Returns the shared clipRect field, so the next call overwrites the result; copy it if it must
   * outlive this paint.
   */
  ClipRect paintClipped(Graphics g,int viewMode) {    
    clipRect.x=g.getClipX();
    clipRect.y=g.getClipY();
    clipRect.width=g.getClipWidth();
    clipRect.height=g.getClipHeight();    
    // Only a clip reaching past the content area (bounds.left/top plus width/height) repaints the
    // bars; a clip inside it leaves them as they are and skips straight to the offset step.
    if (clipRect.x<bounds.left || clipRect.y<bounds.top || clipRect.x+clipRect.width>bounds.left+width || clipRect.y+clipRect.height>bounds.top+height) {
      // Clip rect outside of content area. Start from scratch and repaint
      // all bars, as well as set up the exact clip rect of the content.        
      AppState.getBrowserConfig().paint(g,host,viewMode);
      if (topBar!=null) {
        if (backgroundNeeded) 
        {
          // Clear background in case it is empty
          int oldColor=g.getColor();
          g.setColor(0xFFFFFF);
          g.fillRect(topBar.getLeft(),topBar.getTop(),
                     topBar.getWidth(),topBar.getHeight());
          g.setColor(oldColor);
        }
        // Render top bar
        g.translate(topBar.getLeft(),topBar.getTop());
        g.setClip(0,0,topBar.getWidth(),topBar.getHeight());
        topBar.paintContent(g);
        // Prepare clip rectangle for content.
        g.translate(-topBar.getLeft(),-topBar.getTop());
        // Restore the caller's clip, because the bar was drawn under its own clip and the next bar
        // and the content need the original one.
        g.setClip(clipRect.x,clipRect.y,clipRect.width,clipRect.height);        
        topOffset=topBar.value;
      } else {
        topOffset=0;
      }
      if (bottomBar!=null) {
        if (backgroundNeeded) 
        {
          // Clear background in case it is empty
          int oldColor=g.getColor();
          g.setColor(0xFFFFFF);
          g.fillRect(bottomBar.getLeft(),bottomBar.getTop(),
                     bottomBar.getWidth(),bottomBar.getHeight());
          g.setColor(oldColor);
        }
        // Render bottom bar
        g.translate(bottomBar.getLeft(),bottomBar.getTop());
        g.setClip(0,0,bottomBar.getWidth(),bottomBar.getHeight());
        bottomBar.paintContent(g);
        // Prepare clip rectangle for content.
        g.translate(-bottomBar.getLeft(),-bottomBar.getTop());
        g.setClip(clipRect.x,clipRect.y,clipRect.width,clipRect.height);        
        bottomOffset=bottomBar.value;
      } else {
        bottomOffset=0;
      }
      // The white fill runs only on the first full repaint after a bar was added or removed.
      backgroundNeeded=false;    
      // Set clipping to content bounds      
      g.clipRect(bounds.left,bounds.top,width,height);
    }    
    // Shift the clip into content coordinates: remove the content origin and add the scroll
    // values. Example: bounds.left 10, bottomOffset 30, clip x 15 gives 35.
    clipRect.x-=bounds.left-bottomOffset;
    clipRect.y-=bounds.top-topOffset;
    return clipRect;
  }
  
  /**
   * bounds.right and bounds.bottom act as margins. Example: host width 240, left 4, right 4 gives
   * width 232 before any bar. topSize and bottomSize are the content's full height and width.
   */
  void layout(int bottomSize,int topSize) {
    int right = bounds.left+bounds.right;
    int bottom = bounds.top+bounds.bottom;
    int hostWidth=host.getWidth();
    width=hostWidth-right;
    int hostHeight=host.getHeight();
    height=hostHeight-bottom;    
    int stepSize=host.getFont().getHeight();    
    for (int round=0;round<2;round++) { // Two passes, since each bar reduces the space left for the other
      if (topSize>height) {
        if (topBar==null) {
          // Insert top bar
          backgroundNeeded = true;
          topBar=new Gauge(1);
          topBar.parent=host;
          topBar.deferRepaint=true;
          topBar.applySize(topBar.computeSize());
        }
        topBar.maxValue=topSize;
        topBar.pageSize=height;
        topBar.largeStep=height;
        topBar.step=stepSize;
        topBar.left=hostWidth-topBar.getWidth();        
        topBar.top=this.bounds.top;
        topBar.height=host.height-bottom;
        width=hostWidth-topBar.getWidth()-right;
        if (topBar.value>topBar.maxValue-topBar.pageSize)
          topBar.value=topBar.maxValue-topBar.pageSize;
      } else {
        // A removed bar leaves its old pixels behind, so the background must be cleared on the
        // next full paint.
        backgroundNeeded|=(topBar!=null);
        topBar=null;
      }
      if (bottomSize>width) {
        if (bottomBar==null) {
          // Insert bottom bar
          backgroundNeeded = true;
          bottomBar=new Gauge(0);
          bottomBar.parent=host;
          bottomBar.deferRepaint=true;
          bottomBar.applySize(bottomBar.computeSize());
        }
        bottomBar.maxValue=bottomSize;
        bottomBar.pageSize=width;
        bottomBar.largeStep=width;
        bottomBar.step=stepSize;
        bottomBar.left=bounds.left;
        bottomBar.top=hostHeight-bottomBar.getHeight();
        bottomBar.width=this.width;
        height=hostHeight-bottomBar.getHeight()-bottom;
        if (bottomBar.value>bottomBar.maxValue-bottomBar.pageSize)
          bottomBar.value=bottomBar.maxValue-bottomBar.pageSize;
      } else {
        backgroundNeeded|=(bottomBar!=null);
        bottomBar=null;
      }
    }
    host.dirty=true;
  }

  public Bounds getBounds() {
    return bounds;
  }

  public Gauge getBottomBar() {
    return bottomBar;
  }

  public Gauge getTopBar() {
    return topBar;
  }

  /**
   * Ensure that the whole element is visible on-screen.
   */
  public static void alignBar(Gauge gauge, int left, int top, int width, int height) {
    if (gauge != null) {
      int orient = gauge.getOrientation();
      int where = left;
      int depth = width;
      if (orient != 0) {
        where = top;
        depth = height;
      }
      int mode = -1;
      int repeat = 0;
      if (where < gauge.value) {
        mode = 2;
        repeat = 0;
        // The step count grows in twos until the jump covers the gap. Example: value 100, step 20,
        // where 55 stops at repeat 4, an 80-pixel jump.
        while (where < gauge.value - repeat * gauge.step) {
          repeat += 2;
        }
      } else if (where + depth > gauge.value + gauge.pageSize) {
        mode = 1;
        repeat = 0;
        while (where + depth > gauge.value + gauge.pageSize + repeat
            * gauge.step) {
          repeat += 2;
        }
      }
      // If the element already fits, mode stays -1 and repeat stays 0.
      gauge.handleKey(mode, repeat);
      // Scroll once more if the element is still outside the visible range
      if (where < gauge.value) {
        gauge.handleKey(2, 2);
      } else if (where + depth > gauge.value + gauge.pageSize) {
        gauge.handleKey(1, 2);
      }
    }
  }

}
