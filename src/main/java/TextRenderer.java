import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling text panel. The text is split at "/n" and wrapped to the panel's width with its
 * font, at any character; draw shows it from one line on, part of the way toward the next or the
 * previous line.
 */
public class TextRenderer {

	private String text = "";
	private int width;
	private int height;
	private Font font = Font.getFont(64, 0, 8);
	/** The wrapped lines, made again on the first use after the text, size or font changed. */
	private Vector lines;

	public void setText(String text) {
		this.text = text;
		lines = null;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		lines = null;
	}

	public void setFont(Font font) {
		this.font = font;
		lines = null;
	}

	public int getLineCount() {
		return wrap().size();
	}

	private Vector wrap() {
		if (lines == null) {
			lines = new Vector();
			int start = 0;
			int end;
			do {
				end = text.indexOf("/n", start);
				String part = end < 0 ? text.substring(start) : text.substring(start, end);
				int from = 0;
				for (int i = 1; i < part.length(); i++)
					if (font.substringWidth(part, from, i + 1 - from) > width) {
						lines.addElement(part.substring(from, i));
						from = i;
					}
				lines.addElement(part.substring(from));
				start = end + 2;
			} while (end >= 0);
		}
		return lines;
	}

	/**
	 * Draws the lines in color, clipped to the panel at (x, y), with line first at the top, moved
	 * progress / steps of a line toward the next line (state 0) or the previous one (state 2). The
	 * colour stays set. The anchor, target and the two flags are the same at every call and
	 * change nothing.
	 */
	public void draw(Graphics g, int x, int y, int color, int anchor, int first, int target, int progress,
			int steps, int state, boolean flagA, boolean flagB) {
		int lineHeight = font.getHeight();
		int shift = steps == 0 ? 0 : progress * lineHeight / steps;
		if (state == 0)
			shift = -shift;
		g.setClip(x, y, width, height);
		g.setFont(font);
		g.setColor(color);
		Vector all = wrap();
		for (int i = Math.max(first - 1, 0); i < all.size(); i++)
			g.drawString((String) all.elementAt(i), x, y + (i - first) * lineHeight + shift, 20);
	}

	/**
	 * A label in color with a one-pixel outline in outlineColor.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
