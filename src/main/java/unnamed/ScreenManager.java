/*
 * Keeps a stack of Frame screens and sends device keys to the focused component of the top one,
 * moving focus or scrolling when that component leaves a key undismissed. Key codes are mapped
 * through the device info into KeyEvents of type 501 for presses, 502 for holds and 503 for
 * repeats. Screens are painted bottom to top within the clip and resized on layout, and repaint
 * requests go to the host, which receives this manager in the constructor.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScreenManager {
	Stack screens;

	private ScreenCallback host;

	/**
	 * Static, so one value is shared by every manager; handleKey sets it to whether the mapped
	 * code is Canvas.UP.
	 */
	private static boolean upward;

	/**
	 * Set with upward on each key press: whether the translated code is 2, a move backwards.
	 */
	private static boolean backward;

	public ScreenManager(ScreenCallback host) {
		screens = new Stack();

		this.host = host;
		host.onCallback(this);
	}

	public static boolean isUpward() {
		return upward;
	}

	public static boolean isBackward() {
		return backward;
	}

	public Frame getTopScreen() {
		if (screens.isEmpty()) {
			return null;
		}

		return (Frame) screens.peek();
	}

	Component getCurrentItem() {
		final Frame screen = getTopScreen();

		if (screen == null) {
			return null;
		}

		return screen.getFocusedComponent();
	}

	
	/**
	 * Does nothing without a focused component on the top screen; the direction flags are set
	 * before dispatch, so they are current while the event is handled.
	 */
	void handleKey(int code) {
		final Component item = getCurrentItem();

		if (item == null) {
			return;
		}

		final int keyCode = AppState.getDeviceInfo()
				.mapKey(code);
		final KeyEvent event = new KeyEvent(item, 501,
				keyCode);

		upward = (event.getSize() == Canvas.UP);
		backward = (event.getSize() == Canvas.LEFT);

		Component nextItem = item;

		if (nextItem instanceof Gauge)  {
			if (getTopScreen() instanceof BrowserController)
			{
				final Gauge gauge = (Gauge)nextItem;
				final BrowserController ctrl = BrowserController.getInstance();
				final FocusNavigator tabs = ctrl.getTabs();
                final String screenURL = tabs.getPane(tabs.getCurrentIndex()).getTitle();
                // True when the current tab's title is empty or does not start with '#'; then a
                // Right or Left press on the gauge is not consumed here and reaches the dispatch
                // below.
                final boolean userModifiedURL = (screenURL.length() <= 0 || screenURL.charAt(0) != '#');

                if (gauge.orientation == 1) {
                    // With orientation 1, Down or Right moves focus to the first visible tab's
                    // focus target and consumes the key, Up or Left to the last one's; a missing
                    // target just consumes it.
                    if ((event.getSize() == Canvas.DOWN || event.getSize() == Canvas.RIGHT)) {
                        nextItem = tabs.findFirstVisible();

                        if (nextItem instanceof ComponentContainer) {
                            nextItem = ((ComponentContainer) nextItem).findFocusTarget((ComponentContainer) nextItem);
                        }

                        if (nextItem == null) {
                            event.dismiss();
                            return;
                        } else if (!(event.getSize() == Canvas.RIGHT && userModifiedURL)) {
                            ctrl.setFocus(nextItem);
                            event.dismiss();
                            return;
                        }
                    }
                    else if ((event.getSize() == Canvas.UP || event.getSize() == Canvas.LEFT)) {
                        nextItem = tabs.findLastVisible();

                        if (nextItem instanceof ComponentContainer) {
                            nextItem = ((ComponentContainer) nextItem).findFocusTarget((ComponentContainer) nextItem);
                        }

                        if (nextItem == null) {
                            event.dismiss();
                            return;
                        } else if (!(event.getSize() == Canvas.LEFT && userModifiedURL)) {
                            ctrl.setFocus(nextItem);
                            event.dismiss();
                            return;
                        }
                    }
                }

                // Reached when the press was not consumed above; focus moves to nextItem, the
                // tab's focus target or the gauge itself, before it receives the event.
                ctrl.setFocus(nextItem);
            }
		}

		nextItem.dispatchKeyEvent(event);

		if (event.isDismissed())
		{
			return;
		}

		// An undismissed Up moves focus back through findLast; Down goes through activateItem,
		// which may scroll instead.
		switch (event.getSize()) {
		case Canvas.UP:
			nextItem = nextItem.findLast(true, true);
			nextItem.requestFocus();
			break;

		case Canvas.DOWN:
			activateItem(nextItem);
			break;

		default:
		}
	}

	private void activateItem(Component nextItem) {
		if (nextItem == null) {
			return;
		}

		// If no selectable item follows in the pane, scroll it down instead
		// of moving the focus.
		ComponentContainer parent = nextItem.getParentContainer();

		if (parent != null) {
			ComponentContainer owner = parent.getParentContainer();

			if (owner != null && owner instanceof PageWidget) {
				PageWidget pageWidget = (PageWidget) owner;
				Scroller scrollPane = pageWidget.scroller;
				int currentItemIndex = parent.indexOf(nextItem);
				Gauge scroll = scrollPane.getTopBar();
				Component theComponent = null;

				for (int i = currentItemIndex + 1, nChildrenCount = parent.childCount; i < nChildrenCount; ++i) {
					theComponent = parent.children[i];

					if (theComponent.isSelectable()) {
						break;
					}

					theComponent = null;
				}

				// With value 40, page size 20 and maximum 100 the bar is not at the end (60 <
				// 100), so the page scrolls and focus stays; at value 80 focus moves on through
				// findFirst.
				if (theComponent == null && scroll != null
						&& scroll.getValue() + scroll.getPageSize() < scroll.getMaximum()) {
					scroll.handleKey(1, 2);
					return;
				}
			}
		}

		nextItem = nextItem.findFirst(true, true);
		nextItem.requestFocus();
	}

	
	void handleKeyHold(int code) {
		final Component item = getCurrentItem();

		if (item == null) {
			return;
		}

		final int keyCode = AppState.getDeviceInfo().mapKey(
				code);
		final KeyEvent event = new KeyEvent(item, 502,
				keyCode);

		item.dispatchKeyEvent(event);
	}

	
	/**
	 * Unlike handleKey, a repeated Down moves focus with findFirst directly, without the scroll
	 * check, and the direction flags are left unchanged.
	 */
	void handleKeyRepeat(int code) {
		final Component item = getCurrentItem();

		if (item == null) {
			return;
		}

		final int keyCode = AppState.getDeviceInfo().mapKey(
				code);
		final KeyEvent event = new KeyEvent(item, 503,
				keyCode);

		item.dispatchKeyEvent(event);

		if (event.isDismissed()) {
			return;
		}

		Component nextItem = item;

		switch (event.getSize()) {
		case Canvas.UP:
			nextItem = nextItem.findLast(true, true);
			nextItem.requestFocus();
			break;

		case Canvas.DOWN:
			nextItem = nextItem.findFirst(true, true);
			nextItem.requestFocus();
			break;

		default:
		}
	}

	
	/**
	 * Screens are drawn in stack order from the bottom, so later ones cover earlier ones; a screen
	 * outside the saved clip, or one not visible, is skipped. Each draws in its own coordinates
	 * with the clip intersected, then translation and clip are restored for the next.
	 */
	void paintScreens(Graphics g) {
		final int oldClipX = g.getClipX();
		final int oldClipY = g.getClipY();
		final int oldClipWidth = g.getClipWidth();
		final int oldClipHeight = g.getClipHeight();
		final int screenCount = screens.size();

		// Render all screens.
		for (int i = 0; i < screenCount; i++) {
			final Frame screen = (Frame) screens
					.elementAt(i);
			final int screenX = screen.getLeft();

			// Should we render this screen?
			if (oldClipX > screenX + screen.getWidth()
					|| oldClipX + oldClipWidth <= screenX) {
				continue;
			}

			final int screenY = screen.getTop();

			// Should we render this screen?
			if (oldClipY > screenY + screen.getHeight()
					|| oldClipY + oldClipHeight < screenY) {
				continue;
			}

			if (!screen.isVisible()) {
				continue;
			}

			g.translate(screen.getLeft(), screen.getTop());
			g.clipRect(oldClipX - screen.getLeft(), oldClipY
					- screen.getTop(), oldClipWidth, oldClipHeight);

			screen.paintWithBackground(g);

			g.translate(-screen.getLeft(), -screen.getTop());
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
	}

	
	void repaintArea(int x, int y, int width, int height) {
		if (host == null) {
			return;
		}

		host.onRegion(x, y, width, height);
	}

	
	public ScreenCallback getHost() {
		return host;
	}

	
	public void refreshHost() {
		if (host == null) {
			return;
		}

		host.onDone();
	}

	
	public void layoutScreens(int width, int height) {
		// host is cast to Canvas here, and nothing is laid out while it is not shown; Dialogs and
		// screens with skipLayout keep their own bounds.
		if (!((Canvas)host).isShown()) {
			return;
		}

		final int screenCount = screens.size();

		for (int i = 0; i < screenCount; i++) {
			final Frame current = (Frame) screens
					.elementAt(i);

			if (!(current.skipLayout || current instanceof Dialog)) {
				current.setBounds(0, 0, width, height);
			}
		}
	}
}
