package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;

public class TagHandler extends BaseTagHandler {

	/**
	 * Static, so it is shared by every handler and page. onContext empties it between documents.
	 */
	public static final Stack openElements = new Stack();

	// 通用标签器

	public Component endTag(String ns, String tagName, WebPage document) {
		// Any end tag pops the most recent open element, whatever its name.
		Object o = null;
		if (!openElements.isEmpty()) {
			o = openElements.pop();
		}

		TextLabel tag = null;
		if (o != null) {
			if (o instanceof TextLabel) {
				tag = (TextLabel) o;
				String text2 = tag.getText2();
				// Links with no visible text are dropped.
				if (text2 == null || text2.trim().length() == 0) {
					return null;
				}
			} else if (o instanceof CommandButton)
				return (CommandButton) o;
		}

		return tag;
	}

	public Component text(char[] chars, int offset, int length,
			WebPage document) {

		if (chars == null || chars.length == 0 || length == 0 || offset < 0) {
			return null;
		}

		// offset plus length must lie inside chars, or the String constructor throws.
		String text = new String(chars, offset, length).trim();

		if (text.length() == 0) {
			return null;
		}
		// Newlines become spaces. Text is applied only to the innermost open element, and this
		// method always returns null.
		String condense = text.replace('\n', ' ').trim();
		if (!openElements.isEmpty()) {
			Object o = openElements.peek();
			if (o instanceof TextLabel) {
				TextLabel tag = (TextLabel) o;
				tag.setText2(condense);
				Color foregroundColor = document.getForegroundColor();
				if (foregroundColor == null) {
					// 255 is 0x0000FF, blue.
					foregroundColor = new Color(255);
				}
				tag.setFillStyle(foregroundColor);
				// Face 0, style 4 and size 8 are FACE_SYSTEM, STYLE_UNDERLINED and SIZE_SMALL.
				tag.setFont(Font.getFont(0, 4, 8));
				tag.setColor(document.getBackgroundColor().getRgb());

				tag.setBorderStyle(new Color(ColorTable
						.getDefaultColor(12)));

				foregroundColor = null;
				tag = null;
			} else if (o instanceof CommandButton) {
				CommandButton item = (CommandButton) o;
				item.setParam(condense);
			}
		}
		return null;
	}

	/* 解析基础标签 */
	public Component startTag(String ns, String tagName, StringPairCache p,
			WebPage document) {

		if ("a".equals(tagName)) {
			TextLabel tag = new TextLabel("");
			if (p != null) {
				String href = p.get("href");
				tag.setHref(href);
				String anchor = p.get("name");
				if (anchor != null) {
					tag.setText(anchor);
				}
			}
			openElements.push(tag);
		} else if ("anchor".equals(tagName)) {
			TextLabel tag = new TextLabel("");
			openElements.push(tag);
		}

		return null;
	}

	/**
	 * 清空元素
	 */
	public void onContext(WebPage document) {
		if (!openElements.isEmpty()) {
			openElements.removeAllElements();
		}
	}

}
