/*
 * Moves keyboard focus among the selectable children of one scrolled page, and scrolls that page
 * when focus would leave the visible area. One instance is built and registered when the class
 * loads. The constructor creates the page, loads it through HistoryStore, sizes it to the widget
 * less the scroller's insets and adds it as a child. dispatchKeyEvent drives the work: for two
 * accepted event indexes it finds the enclosing Frame once and reads its focused component. It
 * then combines findPrevious and findNext with the scroller's two gauges to either move focus or
 * change the gauge value, while findFirstVisible and findLastVisible pick the first or last
 * selectable child inside the vertical view.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class FocusNavigator extends PageWidget {

    /**
     * Holds what registerComponent returns for the shared instance; it is assigned once, in the
     * static block at the end of the class.
     */
    public static final int defaultId;
    private static FocusNavigator instance;
    /**
     * The enclosing Frame, found by walking parent containers on the first accepted key event and
     * reused afterwards; it stays null while no Frame ancestor exists.
     */
    private Frame rootPane;
    /**
     * Index into panes of the page that navigation and the visible-child searches use; it is set
     * to 0 in the constructor and never changed elsewhere in this class.
     */
    private int currentIndex;


    public int getTypeId() {
        return ComponentRegistry.TYPE_21;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the static
     * block makes the first call during class initialization.
     */
    public static FocusNavigator getInstance() {
        if (instance == null)
            instance = new FocusNavigator();

        return instance;
    }


    /**
     * With length 1, only index 0 is valid for getPane, and the constructor fills every slot
     * before anything reads it.
     */
    public WebPage[] panes = new WebPage[1];


    public FocusNavigator() {

      int count = this.panes.length;
      for (int i = 0; i < count; i++) {
          this.panes[i] = new WebPage(new FlowLayout());
          this.panes[i].setActive(false);
      }

      this.getLayout().setBounds(0, 0, 0, 0);
      // The pages must exist before the array is handed to load, which is why the creation loop
      // runs first.
      HistoryStore.load(this.panes);
      IntPoint dim = this.getDimensions();
      // shrink the pane size by the scroller's horizontal and vertical insets
      dim.column -= this.scroller.getBounds().left + this.scroller.getBounds().right;
      dim.row -= this.scroller.getBounds().top + this.scroller.getBounds().bottom;

      for (int i = 0; i < count; i++) {
          this.panes[i].applySize(dim);
          this.panes[i].counter = i;
      }

      this.currentIndex = 0;

      // Only page 0 is activated and added as a child, matching currentIndex.
      this.panes[0].setActive(true);
      this.add(this.panes[0]);
    }


    /**
     * Throws ArrayIndexOutOfBoundsException for indexes outside panes; it locks this instance, as
     * getCurrentIndex does.
     */
    public synchronized WebPage getPane(int paneIndex) {
        return this.panes[paneIndex];
    }


    public synchronized int getCurrentIndex() {
        return this.currentIndex;
    }


    /**
     * Walks backward from the child just before prev and returns the nearest selectable one, or
     * null if none lies before it; callers pass each result back in to keep stepping.
     */
    protected Component findPrevious(Component prev) {
        WebPage pane = this.getPane(this.currentIndex);

        int index = pane.indexOf(prev) - 1;
        while (index >= 0) {
            prev = pane.getChild(index);
            if (prev.isSelectable())
                return prev;

            --index;
        }

        return null;
    }


    /**
     * Walks forward from the child after next and returns the nearest selectable one, or null at
     * the end of the page.
     */
    protected Component findNext(Component next) {
        WebPage pane = this.getPane(this.currentIndex);
        int index = pane.indexOf(next) + 1;
        int count = pane.getChildCount();

        while (index < count) {
            next = pane.getChild(index);
            if (next.isSelectable())
                return next;

            ++index;
        }

        return null;
    }


    protected void dispatchKeyEvent(KeyEvent keyInput) {
        super.dispatchKeyEvent(keyInput);

        // Acts only when the superclass left the event undismissed and its index is 501 or 503;
        // any other event falls through to the dismiss at the end.
        if (!keyInput.isDismissed() && (keyInput.getIndex() == 501 || keyInput.getIndex() == 503)) {
            Component c = null;

            // The Frame lookup repeats until a Frame is found; if there is none, the method
            // returns without dismissing the event.
            if (this.rootPane == null) {
                for (c = this; c != null && !(c instanceof Frame); c = c.getParentContainer()) {
                }

                if (c == null)
                    return;

                this.rootPane = (Frame)c;
            }

            c = this.rootPane.getFocusedComponent();
            WebPage pane = this.getPane(this.getCurrentIndex());

            // Focus outside the current page is left alone, and this return also skips the final
            // dismiss.
            if (c.getParentContainer() != pane)
                return;

          Gauge bottomBar = this.scroller.getBottomBar();
          Gauge topBar = this.scroller.getTopBar();
          // The direction is read from getSize and compared with the Canvas game-action constants.
          int key = keyInput.getSize();
          // h is one text line plus 2 pixels and hw is twice the horizontal cell gap; their sum is
          // the overlap kept between the old and new view when LEFT or RIGHT pages.
          int h = AppState.getBrowserConfig().getFont().getHeight() + 2;
          int hw = PaintStyle.cellGapX * 2;

          int value;
          int curY;
          int bottomY;
          int nextY;
          Component nextComponent;
          Component previousComponent;
          int pageSize;
          switch(key) {
              case Canvas.UP:
                  previousComponent = this.findPrevious(c);
                  if (topBar != null) {
                      // The previous component counts as visible only if its top and bottom lie
                      // strictly inside value to value + pageSize; if it also falls outside the
                      // bottomBar window horizontally, the view scrolls instead of moving focus.
                      if (previousComponent != null && previousComponent.getTop() > topBar.getValue() && previousComponent.getTop() + previousComponent.getHeight() < topBar.getValue() + topBar.getPageSize()) {
                          if (bottomBar != null && (previousComponent.getLeft() < bottomBar.getValue() || previousComponent.getLeft() + previousComponent.getWidth() > bottomBar.getValue() + bottomBar.getPageSize())) {
                              topBar.handleKey(2, 2);
                          } else {
                              previousComponent.requestFocus();
                          }
                      } else if (topBar.getValue() > topBar.getMinimum()) {
                          // Otherwise the view scrolls up one step while it is above its minimum.
                          topBar.handleKey(2, 2);
                      } else if (previousComponent != null) {
                          // At the top of the scroll range, focus goes to c.findLast rather than
                          // the previous component.
                          c.findLast(true, true).requestFocus();
                      }
                  } else if (previousComponent != null) {
                      previousComponent.requestFocus();
                  }
                  break;
              case Canvas.LEFT:
                  if (topBar != null) {
                      value = topBar.getValue();
                      pageSize = topBar.getPageSize();
                      // Pages up by pageSize less the overlap: with value 300, pageSize 200, h 14
                      // and hw 4, curY is 300 - 200 + 18 = 118 and the target window runs from 118
                      // to 318; a negative result is clamped to 0.
                      curY = value - pageSize + h + hw;
                      if (curY < 0) {
                          curY = 0;
                      }

                      bottomY = curY + pageSize;
                      previousComponent = this.findPrevious(c);

                      // Steps backward, skipping components whose bottom lies below the window and
                      // stopping at the first whose bottom is above curY; the first visible one
                      // between those bounds takes focus.
                      while (previousComponent != null) {
                          nextY = previousComponent.getTop() + previousComponent.getHeight();
                          if (nextY < curY) {
                              break;
                          }

                          if (nextY > bottomY) {
                              previousComponent = this.findPrevious(previousComponent);
                              continue;
                          }

                          if (previousComponent.isVisible() && previousComponent.isSelectable()) {
                              previousComponent.requestFocus();
                              break;
                          }

                          previousComponent = this.findPrevious(previousComponent);
                      }

                      // The gauge moves to curY whether or not any component took focus.
                      topBar.changeValue(curY, 2);
                  } else {
                      // Without a vertical gauge, focus goes to the nearest earlier visible
                      // selectable component.
                      previousComponent = this.findPrevious(c);

                      while(previousComponent != null) {
                          if (previousComponent.isSelectable() && previousComponent.isVisible()) {
                              previousComponent.requestFocus();
                              break;
                          }

                          previousComponent = this.findPrevious(previousComponent);
                      }
                  }
                  break;
              case Canvas.RIGHT:
                  if (topBar != null) {
                      value = topBar.getValue();
                      pageSize = topBar.getPageSize();
                      // With value 100, pageSize 200 and an overlap of 18, curY is 282 and the
                      // window runs from 282 to 482; if curY equals the gauge maximum, the view
                      // instead advances only by the overlap, to value + 18.
                      curY = value + pageSize - (h + hw);
                      if (curY == topBar.getMaximum()) {
                          curY = value + h + hw;
                      }

                      bottomY = curY + pageSize;
                      nextComponent = this.findNext(c);

                      // Steps forward, skipping components whose top is above curY and stopping at
                      // the first whose top is below bottomY; the first visible one between them
                      // takes focus.
                      while (nextComponent != null) {
                          nextY = nextComponent.getTop();
                          if (nextY > bottomY) {
                              break;
                          }

                          if (nextY < curY) {
                              nextComponent = this.findNext(nextComponent);
                              continue;
                          }

                          if (nextComponent.isSelectable() && nextComponent.isVisible()) {
                              nextComponent.requestFocus();
                              break;
                          }

                          nextComponent = this.findNext(nextComponent);
                      }

                      topBar.changeValue(curY, 1);
                  } else {
                      nextComponent = this.findNext(c);

                      while(nextComponent != null) {
                          if (nextComponent.isSelectable() && nextComponent.isVisible()) {
                              nextComponent.requestFocus();
                              break;
                          }

                          nextComponent = this.findNext(nextComponent);
                      }
                  }
                  break;
              case Canvas.DOWN:
                  nextComponent = this.findNext(c);
                  if (topBar != null) {
                      // Mirrors UP: a next component inside the vertical window takes focus unless
                      // it lies outside the bottomBar window horizontally.
                      if (nextComponent != null && nextComponent.getTop() > topBar.getValue() && nextComponent.getTop() + nextComponent.getHeight() < topBar.getValue() + topBar.getPageSize()) {
                          if (bottomBar != null && (nextComponent.getLeft() < bottomBar.getValue() || nextComponent.getLeft() + nextComponent.getWidth() > bottomBar.getValue() + bottomBar.getPageSize())) {
                              topBar.handleKey(1, 2);
                          } else {
                              nextComponent.requestFocus();
                          }
                      } else if (topBar.getValue() + topBar.getPageSize() < topBar.getMaximum()) {
                          // Scrolls down one step while the window bottom, value + pageSize, is
                          // short of the maximum.
                          topBar.handleKey(1, 2);
                      } else if (nextComponent != null) {
                          // At the bottom of the scroll range, focus goes to c.findFirst.
                          c.findFirst(true, true).requestFocus();
                      }
                  } else if (nextComponent != null) {
                      nextComponent.requestFocus();
                  }
                  break;
              default:
                  break;
          }
        }

        // Reached by every event except the early returns above, so both handled and ignored
        // events end up dismissed.
        keyInput.dismiss();
    }

    /**
     * Exposes the scroller whose gauges drive paging and the visible-child searches.
     */
    public Scroller getContext() {
        return this.scroller;
    }

    public Component findFirstVisible() {
        WebPage pane = this.panes[this.currentIndex];
        Gauge topBar = this.scroller.getTopBar();
        int viewWidth = pane.getWidth();
        int index = 0;
        int count = pane.getChildCount();

        if (count != 0) {
            int viewTop;
            int viewHeight;

            if (topBar != null) {
                viewTop  = topBar.getValue();
                viewHeight = topBar.getPageSize();

                while (index < count) {
                    Component c = pane.getChild(index);
                    if (c.isSelectable()) {
                        int y = c.getTop();

                        // Children are scanned in order, so the first selectable child at or below
                        // viewTop decides the result: it is returned if its top is inside the
                        // window, otherwise the search ends with null.
                        if (y >= viewTop)
                            if (y <= viewTop + viewHeight)
                                return c;
                            else
                                return null;

                        // A selectable WrappedText whose top is above the window is still returned
                        // when isInRange reports that it overlaps the view.
                        if (c instanceof WrappedText && c.isInRange(0, viewTop, viewWidth, viewHeight))
                            return c;
                    }
                    ++index;
                }
            } else {
                // Without a vertical gauge, the whole page counts as visible and the first
                // selectable child wins.
                while (index < count) {
                    Component c = pane.getChild(index);
                    if (c.isSelectable())
                        return c;
                    ++index;
                }
            }
        }

        return null;
    }


    public Component findLastVisible() {
        WebPage pane = this.panes[this.currentIndex];
        Gauge topBar = this.scroller.getTopBar();
        int viewWidth = pane.getWidth();
        int index = pane.getChildCount() - 1;

        if (index != -1) {
            int viewTop;
            int viewHeight;

            if (topBar != null) {
                viewTop = topBar.getValue();
                viewHeight = topBar.getPageSize();

                while (index >= 0) {
                    Component c = pane.getChild(index);
                    if (c.isSelectable()) {
                        int y = c.getTop();

                        // Scanning from the end, the first selectable child whose top is at or
                        // above the window bottom decides: it is returned if it starts at or below
                        // viewTop, otherwise null.
                        if (y <= viewTop + viewHeight)
                            if (y >= viewTop)
                                return c;
                            else
                                return null;

                        if (c instanceof WrappedText && c.isInRange(0, viewTop, viewWidth, viewHeight))
                            return c;
                    }
                    --index;
                }
            } else {
                while (index >= 0) {
                    Component c = pane.getChild(index);
                    if (c.isSelectable())
                        return c;

                    --index;
                }
            }
        }

        return null;
    }

    static
    {
        // Runs when the class initializes, so the singleton is constructed then and its
        // registration result is stored.
        defaultId = registerComponent(getInstance());
    }
}
