/*
 * Scene node of type 3 that takes optional colours, size and offsets from the script stack and
 * draws a filled ellipse under its base drawing.
 */
package unnamed;

public final class Background extends SceneItem {

	public Background(final ItemRange span, final int flags, final int index) {
		super(3, span, flags, index);
	}

	private int shadowColor;
	private int outlineColor;

	/**
	 * Pops from the highest flag bit down (0x20, 0x10, 8, 4, 2, 1), and absent fields keep
	 * defaults; flags 0x05 pops width, then the x offset.
	 */
	public void popFields(final ScriptVm c, final int x, final int y) {
		int depth = this.flags;
		shadowColor = (depth & 0x20) != 0 ? c.popInt() : -1;
		outlineColor = (depth & 0x10) != 0 ? c.popInt() : 0xFF000000;
		height = (depth & 8) != 0 ? c.popInt() : 0;
		width = (depth & 4) != 0 ? c.popInt() : 0;
		offsetY = y + ((depth & 2) != 0 ? c.popInt() : 0);
		offsetX = x + ((depth & 1) != 0 ? c.popInt() : 0);
	}

	public void accept(final CachingMidlet dev) {
		final int w = this.width;
		final int h = this.height;
		if (w > 0 && h > 0) {
			dev.drawEllipse(this.getAbsoluteX(), this.getAbsoluteY(), w, h, this.outlineColor, this.shadowColor);
		}
		super.accept(dev);
	}

}
