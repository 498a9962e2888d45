package unnamed;

import java.util.Calendar;
import java.util.Stack;

/**
 * Turns RSS tags into page records, counting items and pages in AppState.
 */
public class RssHandler extends BaseTagHandler {

	private Stack titleStack = new Stack();
	private Stack linkStack = new Stack();
	private Stack itemStack = new Stack();
	private Stack itemObjectStack = new Stack();
	private boolean inImage = false;
	private static int year, month, day, hour, minute;
	private String channelTitle;

	public Component startTag(String ns, String tag,
			StringPairCache attributes, WebPage page) {

		if ("title".equals(tag)) {
			return null;
		}

		if ("link".equals(tag)) {
			return null;
		}

		if ("image".equals(tag)) {
			// Store fact of processing an image. In an image, the link and
			// title entries should be ignored.
			inImage = true;
			return null;
		}

		if ("item".equals(tag)) {
			// Every ten items start a new page.
			if ((AppState.feedItemCount % 10 == 0) && (AppState.feedItemCount > 0)) {
				if (AppState.feedPageCount > 0) {
					PageCache.saveState();
				}
				PageCache.reservePage("#RSS" + channelTitle
						+ String.valueOf(AppState.feedPageCount + 1));
				AppState.feedPageCount++;
				String pageTitle = channelTitle + "  " + '\u7b2c'
						+ String.valueOf(AppState.feedPageCount) + '\u9875';
				TextItem titleLabel = new TextItem(pageTitle);
				titleLabel.setSelectable(false);
				PageCache.addRecord(titleLabel);
				PageCache.addRecord(LineBreak.getInstance());
			}
			AppState.feedItemCount++;

			itemStack.push("item");

			ButtonWidget expandButton = new ButtonWidget(">>");
			expandButton.setText("item" +
                              String.valueOf(AppState.feedItemCount));
			expandButton.setText4("RSSC");
			expandButton.setActionListener(ExpandToggleHandler.getInstance());
			// Item's details (eg. description) will clear it from stack later on.
			itemObjectStack.push(expandButton);
			return expandButton;
		}

		if ("pubDate".equals(tag)) {
			// A pubDate only counts inside an item.
			if (!itemStack.empty()) {   // To trap pubDates outside the item.
				return LineBreak.getInstance();
			} else {
				return null;
			}
		}

		if ("channel".equals(tag)) {
			java.util.Calendar c = java.util.Calendar.getInstance();
			year = c.get(java.util.Calendar.YEAR);
			month = c.get(java.util.Calendar.MONTH);
			day = c.get(java.util.Calendar.DAY_OF_MONTH);
			hour = c.get(java.util.Calendar.HOUR_OF_DAY);
			minute = c.get(java.util.Calendar.MINUTE);

			PageCache.reservePage("#RSS" + channelTitle
					+ String.valueOf(AppState.feedPageCount + 1));
			AppState.feedPageCount++;
			return null;
		}

		if ("description".equals(tag)) {
			return null;
		}

		return null;
	}

	public Component text(char[] chars, int start, int len, WebPage page) {
		// The open tag's name comes from peekTag(); when it is null, the text is ignored.
		String currTag = page.peekTag();
		if (currTag == null) {
			return null;
		}
		String text = new String(chars, start, len);
		String pageClass = page.getLanguage();

		if ("title".equals(currTag)) {
			if ("html".equals(pageClass)) {
				page.setDisplayTitle(text);
				return null;
			}
			if ("rss".equals(pageClass)) {
				// Strip newline and carriage return characters from titles.
				text = text.replace('\n', ' ');
				text = text.replace('\r', ' ');
				text = text.trim();

				if (!inImage) {
					titleStack.push(text);
					// A title seen outside any item is the channel title, which is used in the
					// page keys.
					if (itemStack.empty()) {
						channelTitle = text;
					}

					// Link and title may come in either order. Whichever arrives second fills the
					// label's text from the title and returns it.
					if (!linkStack.isEmpty() && !titleStack.isEmpty()) {
						TextLabel label = (TextLabel) linkStack.peek();
						label.setText2((String) titleStack.peek());
						return label;
					}
				}
			}
		} else if ("link".equals(currTag)) {
			if ("rss".equals(pageClass)) {
				if (!inImage) {
					TextLabel link = new TextLabel("");
					// Check if an absolute link
					int pos;
					if ((pos = text.indexOf("http://")) == 0) {
						// Replace the http:// prefix with the server URL
						String serverUrl = AppState.getServerUrl();
						text = serverUrl + text.substring((pos + 7));
					}

					link.setHref(text);
					Color color = page.getForegroundColor();
					if (color == null) {
						// Fallback color value 255 when the page defines no link color.
						color = new Color(255);
					}
					link.setFillStyle(color);
					linkStack.push(link);

					if (!linkStack.isEmpty() && !titleStack.isEmpty()) {
						TextLabel label = (TextLabel) linkStack.peek();
						label.setText2((String) titleStack.peek());
						return label;
					}
				}
			}
		} else if ("pubDate".equals(currTag)) {
			String dateText = DateFormatter.relativeTimeText(text);
			TextItem dateLabel = new TextItem(dateText);
			dateLabel.setSelectable(false);
			dateLabel.setVisible(true);
			if (!itemStack.empty()) {
				return dateLabel;
			} else {
				return null;
			}
		} else if ("description".equals(currTag)) {

			WrappedText description = new WrappedText();
			description.setFillStyle(page.getTextColor());
			text = text.replace('\n', ' ');
			text = text.replace('\r', ' ');
			text = text.trim();
			description.setText2(text);
			// "mt" + item count pairs with the button name "item" + the same count through
			// keyToGroup.
			description.setText("mt" +
					          String.valueOf(AppState.feedItemCount));
			description.setVisible(false);

			if (!itemStack.empty()) {
				if (!itemObjectStack.isEmpty()) {
					ExpandToggleHandler.keyToGroup.put(((ButtonWidget) itemObjectStack.pop()).getText(), description.getText());
				}

				ExpandToggleHandler.groupByName.put(description.getText(), description);
				return description;
			} else {
				return null;
			}
		}

		return null;
	}

	public Component endTag(String ns, String tag, WebPage page) {

		String pageClass = page.getLanguage();

		if ("link".equals(tag)) {
			if (!inImage) {
				// Clearing both stacks after a complete pair lets the next item start empty.
				if ("rss".equals(pageClass) && !linkStack.isEmpty() && !titleStack.isEmpty()) {
					linkStack.removeAllElements();
					titleStack.removeAllElements();
					return LineBreak.getInstance();
				} else {
					return null;
				}
			}
			return null;
		} else if ("title".equals(tag)) {
			if (!inImage) {
				// Only handle this title if linkStack is active.
				if (!linkStack.isEmpty() && !titleStack.isEmpty()) {
					linkStack.removeAllElements();
					titleStack.removeAllElements();
					return LineBreak.getInstance();
				}
				return null;
			}
		} else if ("image".equals(tag)) {
			inImage = false;
			return null;
		} else if ("item".equals(tag)) {

			// Clear all per-item state so a leftover link, title or button can't pair with the
			// next item.
			if (!itemStack.isEmpty()) {
				itemStack.removeAllElements();
			}
			if (!titleStack.isEmpty()) {
				titleStack.removeAllElements();
			}
			if (!linkStack.isEmpty()) {
				linkStack.removeAllElements();
			}
			if (!itemObjectStack.isEmpty()) {
				itemObjectStack.removeAllElements();
			}
			// After every tenth item, link to the page the next item will reserve, numbered
			// feedPageCount + 1.
			if ((AppState.feedItemCount % 10 == 0) && (AppState.feedItemCount > 0)) {

				TextLabel pageLink = new TextLabel();
				pageLink.setText2("Next page");
				pageLink.setHref("#RSS" + channelTitle
						+ String.valueOf(AppState.feedPageCount + 1));
				return pageLink;
			} else {
				return LineBreak.getInstance();
			}
		} else if ("pubDate".equals(tag)) {
			return LineBreak.getInstance();
		} else if ("description".equals(tag)) {
			return LineBreak.getInstance();
		} else if ("channel".equals(tag)) {
			if (AppState.feedItemCount == 0) { // In the absence of any item, indicate it in main body
			TextItem notice = new TextItem("Update page, please visit later!");
			notice.setVisible(true);
			notice.setSelectable(false);
			return notice;
			} else {
			return null;
			}
		}

		return null;
	}
	// Store the page records to the cache.
	public void onContext(WebPage page) {

		// When the feed ends on a multiple of ten, the last item produced a "Next page" link, but
		// no later item reserves that page, so the last record is dropped before saving. A feed
		// without items ends on its notice, which is kept.
		if (((AppState.feedItemCount % 10) == 0) && (AppState.feedItemCount > 0) &&
				("rss".equals(page.getLanguage()))) {
			PageCache.removeLastRecord();
		}
		PageCache.saveState();
	}
}
