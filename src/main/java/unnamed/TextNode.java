package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextNode extends SceneItem {

	public TextNode(final int type, final ItemRange span, final int flags, final int index) {
		super(type, span, flags, index);
	}

	private String text;
	private int fontSize;
	private int fontStyle;
	private int fontFamily;
	private int color;
	private int anchor;
	private int lineHeight;

	/** Lines of a type 9 node, wrapped to its width; null for type 0. */
	private Vector lines;

	/**
	 * Each flag bit selects a popped value, taken from the highest bit down. Type 9: 0x200 text,
	 * 0x100 font size, 0x80 font style, 0x40 font family, 0x20 colour, 0x10 anchor, 8 height, 4
	 * width, 2 y offset, 1 x offset. Type 0 has no width and height bits, so its bits 4 to 0x80
	 * are type 9's 0x10 to 0x200. Unset bits give "", 0, 0, 0, 0xFF000000, 0 (top left), no height
	 * limit, width 0 and offset 0. Type 0 measures its text; type 9 wraps it to the width, and its
	 * height is the given one, else that of the wrapped lines.
	 */
	public void popFields(final ScriptVm c, final int x, final int y) {
		int bits = this.flags;
		if (type == 0) {
			bits = (bits & ~3) << 2 | (bits & 3);
		}
		text = (bits & 0x200) != 0 ? c.popString() : "";
		fontSize = (bits & 0x100) != 0 ? c.popInt() : 0;
		fontStyle = (bits & 0x80) != 0 ? c.popInt() : 0;
		fontFamily = (bits & 0x40) != 0 ? c.popInt() : 0;
		color = (bits & 0x20) != 0 ? c.popInt() : 0xFF000000;
		anchor = (bits & 0x10) != 0 ? c.popInt() : 0;
		int maxHeight = (bits & 8) != 0 ? c.popInt() : 0x7fffffff;
		width = (bits & 4) != 0 ? c.popInt() : 0;
		offsetY = y + ((bits & 2) != 0 ? c.popInt() : 0);
		offsetX = x + ((bits & 1) != 0 ? c.popInt() : 0);

		lineHeight = c.measureText(fontSize, fontStyle, fontFamily);
		if (type == 9) {
			lines = new Vector();
			height = c.host.wrapText(text, width, maxHeight, fontSize, fontStyle, fontFamily, lineHeight, lines);
			if ((bits & 8) != 0) {
				height = maxHeight;
			}
		} else {
			width = c.measureStringText(text, fontSize, fontStyle, fontFamily);
			height = lineHeight;
		}

		// The anchor is a Graphics anchor for the point (x, y), as in drawString: the node's box
		// is placed around it.
		offsetX -= width * alignment(anchor & (Graphics.HCENTER | Graphics.RIGHT)) / 2;
		offsetY -= height * alignment(anchor & (Graphics.VCENTER | Graphics.BOTTOM)) / 2;
	}

	/** 0 for left or top, 1 for centre, 2 for right or bottom. */
	private static int alignment(final int anchor) {
		return (anchor & (Graphics.HCENTER | Graphics.VCENTER)) != 0 ? 1 : anchor != 0 ? 2 : 0;
	}

	public void accept(final CachingMidlet dev) {
		final int x = this.getAbsoluteX();
		final int y = this.getAbsoluteY();
		if (lines == null) {
			dev.drawText(text, fontSize, fontStyle, fontFamily, x, y, color);
		} else {
			// Each wrapped line is aligned within the width as the anchor says.
			final int align = alignment(anchor & (Graphics.HCENTER | Graphics.RIGHT));
			for (int i = 0; i < lines.size(); i++) {
				final String line = (String) lines.elementAt(i);
				final int lineX = x + (width - dev.stringWidth(line, fontSize, fontStyle, fontFamily)) * align / 2;
				dev.drawText(line, fontSize, fontStyle, fontFamily, lineX, y + i * lineHeight, color);
			}
		}
		super.accept(dev);
	}

}
