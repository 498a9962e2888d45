package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Container that shows one content child through a scrolling viewport. scroller holds the viewport
 * bounds and the bottomOffset/topOffset scroll offset.
 */
public class PageWidget extends ComponentContainer {

	public static final int TYPE_ID2 = registerComponent(new PageWidget());
	protected Component content;

	public Scroller scroller;

	private Frame frame;

	public PageWidget() {
		scroller = new Scroller(this, AppState.getBrowserConfig()
				.getBorderInsets(2));
	}

	public int getTypeId() {
		return ComponentRegistry.TYPE_22;
	}

	/**
	 * Whatever child was inserted last becomes the scrolled content.
	 */
	public void insert(Component c, int index) {
		content = c;
		markDirty();
		super.insert(c, index);
	}

	public void paint(Graphics g2) {
		g2.setColor(fillStyle.getRgb());

		if (content == null || !isVisible())
			return;

		if (!isDirty())
			markDirty();

		// 保存旧的绘图区域
		int cx = g2.getClipX();
		int cy = g2.getClipY();
		int cw = g2.getClipWidth();
		int ch = g2.getClipHeight();

		scroller.paintClipped(g2, focused ? 2 : 1);

		// Content position is the viewport origin minus the scroll offset. For example, bounds.left
		// 4 and bottomOffset 30 give left -26.
		content.setLeft(-scroller.bottomOffset + scroller.bounds.left);
		content.setTop(-scroller.topOffset + scroller.bounds.top);

		// 修改绘图区域
		g2.translate(scroller.bounds.left - scroller.bottomOffset, scroller.bounds.top
				- scroller.topOffset);
		content.paintWithBackground(g2);
		// 恢复旧的绘图区域
		g2.translate(scroller.bottomOffset - scroller.bounds.left, scroller.topOffset
				- scroller.bounds.top);
		g2.setClip(cx, cy, cw, ch);

	}

	/**
	 * Background follows color table entry 6, so a colour-table switch shows on the next paint. A
	 * new Color is made only when the value differs.
	 */
	public void paintWithBackground(Graphics g2) {
		int oldColor = this.borderStyle.getRgb();
		int newColor = ColorTable.getDefaultColor(6);
		if (newColor != oldColor) {
			oldColor = newColor;
			this.setBorderStyle(new Color(newColor));
		}
		g2.setColor(oldColor);
		g2.fillRect(0, 0, width, height);
		paint(g2);
	}

	/**
	 * Layout runs twice. The first pass sizes the viewport from the natural content size, and the
	 * second runs after the content is stretched to fill it.
	 */
	public synchronized void markDirty() {
		if (content == null) {
			return;
		}
		IntPoint contentSize = content.getSize();

		scroller.layout(contentSize.column, contentSize.row);

		// 内容区域至少与可视区域一样大
		if (contentSize.column < scroller.width)
			contentSize.column = scroller.width;
		if (contentSize.row < scroller.height)
			contentSize.row = scroller.height;

		content.applySize(contentSize);

		// 按内容的实际大小重新布局滚动区域
		scroller.layout(content.getWidth(), content.getHeight());

		// 确保子类拥有有效的布局
		content.markDirty();

		// Clamps the offset so the viewport stops at the content end. For example, content 300
		// wide, viewport 200 and bottomOffset 150 give 100.
		if (scroller.bottomOffset > contentSize.column - scroller.width) {
			scroller.bottomOffset = contentSize.column - scroller.width;
		}

		if (scroller.topOffset > contentSize.row - scroller.height) {
			scroller.topOffset = contentSize.row - scroller.height;
		}

	}

	public IntPoint computeSize() {
		return new IntPoint(50, 50);
	}

	protected void dispatchKeyEvent(KeyEvent te) {
		super.dispatchKeyEvent(te);

		if (te.isDismissed())
			return;

		// Any event type other than 501 (pressed) or 503 (repeated) that children left unconsumed
		// is consumed here, so it goes no further up.
		if (te.getIndex() != 501
				&& te.getIndex() != 503) {
			// 键值未被消耗，现在予以消耗
			te.dismiss();
			return;
		}

		// The enclosing Frame is found once and cached. With no Frame ancestor the key is left
		// unconsumed.
		if (frame == null) {
			Component c;
			for (c = this; (c != null) && !(c instanceof Frame); c = c
					.getParentContainer()) {
				;
			}

			if (c == null) {
				// 如果判断空值则让控制权还给父级组件
				return;
			}

			frame = (Frame) c;
		}

		Component focusComp = frame.getFocusedComponent();
		Component firstComp = getChild(0);
		// Focus navigation applies only when the first child is a WebPage whose title starts with
		// "#".
		if (!(firstComp instanceof WebPage)
				|| !((WebPage) firstComp).getTitle().startsWith("#")) {
			// 如果子组件不是网页则让控制权还给父级组件
			return;
		}

		Gauge topBar = scroller.getTopBar();

		switch (te.getSize()) {
		case Canvas.RIGHT:
			focusComp.findNextFrom(focusComp, true, true).requestFocus();
			break;
		case Canvas.LEFT:
			focusComp.findPreviousFrom(focusComp, true, true).requestFocus();
			break;
		case Canvas.UP: {
			Component a = focusComp.findAbove(focusComp, true, true);
			if ((a != null)
					|| ((topBar != null) && (topBar != null && topBar.getValue() != 0))) {

				// delta is the target's top summed over its containers up to the WebPage, i.e. its
				// offset within the page. The loop assumes a WebPage ancestor.
				int delta = 0;
				if (a != null) {
					delta = a.getTop();
					for (Component c = a.getParentContainer(); !(c instanceof WebPage); c = c
							.getParentContainer()) {
						delta += c.getTop();
					}
				}

				if (topBar != null) {
					// The component above is focused if it is still below the scroll position.
					// Otherwise the page scrolls up one step, and at the top focus wraps to the
					// last component.
					if ((a != null) && (delta - topBar.getValue() > 0)) {
						a.requestFocus();
					} else if (topBar.getValue() > topBar.getMinimum()) { // scrollable
						topBar.handleKey(2, 2);
					} else if (a != null) {
						focusComp.findLast(true, true).requestFocus();
					}
				} else if (a != null) {
					a.requestFocus();
				}
			} else {
				// With nothing above and nothing to scroll, focus moves up to the bookmarks if
				// they have tabs and are not already focused.
				HomePage bk = BrowserController.getInstance().getBookmarks();
				if (bk.isVisible() && bk.childCount > 0 && !bk.focused)
					bk.requestFocus();
			}
		}
			break;
		case Canvas.DOWN: {
			Component b = focusComp.findBelow(focusComp, true, true);
			int delta = 0;
			if (b != null) {
				delta = b.getTop();
				for (Component c = b.getParentContainer(); !(c instanceof WebPage); c = c
						.getParentContainer())
					delta += c.getTop();
			}
			if (topBar != null) {
				// A target within one viewport height of the scroll position is focused directly.
				// Otherwise the page scrolls, and at the bottom focus wraps to the first
				// component.
				if ((b != null) && (delta - topBar.getValue() <= scroller.height)) {
					b.requestFocus();
				} else if (topBar.getValue() + topBar.getPageSize() < topBar
						.getMaximum()) {
					topBar.handleKey(1, 2);
				} else if (b != null) { // not scrollable
					focusComp.findFirst(true, true).requestFocus();
				}
			} else if (b != null) {
				b.requestFocus();
			}
		}
			break;
		}

		// 键值已被消耗
		te.dismiss();

	}

	protected void dispatchPointerEvent(ItemWrapper pe) {
		super.dispatchPointerEvent(pe);
		Component c = pe.getItem();
		// Gauges are excluded so that dragging a scroll bar does not realign the bars to itself.
		if (c == null || !c.isSelectable() || (c instanceof Gauge)) {
			return;
		}
		int left = c.getLeft();
		int top = c.getTop();
		int width = c.getWidth();
		int height = c.getHeight();
		if (scroller.topBar != null)
			Scroller.alignBar(scroller.topBar, left, top, width, height);
		if (scroller.bottomBar != null)
			Scroller.alignBar(scroller.bottomBar, left, top, width, height);
	}

}
