/*
 * A rectangular scene item, read from the script VM, that draws a box in its color and tint. When
 * clipped, it limits its children's painting to that box.
 */
package unnamed;

public final class ClippedNode extends SceneItem {

	private int color;
	private int tint;
	private boolean clipped;

	public ClippedNode(ItemRange span, int flags, int index) {
		super(2, span, flags, index);
	}

	public final void popFields(ScriptVm ctx, int offX, int offY) {
		int fieldMask = this.flags;
		// Fields are popped from the highest flag bit down, so the script pushed them in the
		// opposite order. An absent field takes its default.
		this.clipped = (fieldMask & 0x40) != 0 ? ctx.popBool() : false;
		this.tint = (fieldMask & 0x20) != 0 ? ctx.popInt() : 0xFFFFFFFF;
		this.color = (fieldMask & 0x10) != 0 ? ctx.popInt() : 0xFF000000;
		this.height = (fieldMask & 0x08) != 0 ? ctx.popInt() : 0;
		this.width = (fieldMask & 0x04) != 0 ? ctx.popInt() : 0;
		this.offsetY = offY + ((fieldMask & 0x02) != 0 ? ctx.popInt() : 0);
		this.offsetX = offX + ((fieldMask & 0x01) != 0 ? ctx.popInt() : 0);
	}

	public final boolean isClipping() {
		return clipped;
	}

	public final void accept(CachingMidlet dev) {
		int w = width;
		int h = height;
		if (w > 0 && h > 0) {
			int x = getAbsoluteX();
			int y = getAbsoluteY();
			dev.drawBoxOrFrame(x, y, w, h, color, tint);

			if (clipped) {
				Object saved = CachingMidlet.saveClip(dev);
				dev.setClipRect(x, y, w, h);
				super.accept(dev);
				CachingMidlet.restoreClip(dev, saved);
				return;
			}
		}

		// A clipping node with a zero or negative side paints neither itself nor its children.
		if (!clipped) {
			super.accept(dev);
		}
	}

}
