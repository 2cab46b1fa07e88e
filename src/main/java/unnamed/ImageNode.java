package unnamed;

public final class ImageNode extends SceneItem {

	public ImageNode(final ItemRange span, final int flags, final int index, final String templateName) {
		super(1, span, flags, index);
		this.templateName = templateName;
	}

	/** Name of the template whose page holds this node; image URLs are resolved against it. */
	private final String templateName;

	private int imageX;
	private int imageY;

	/** The image's load, decoded into an Image; null when the node names no URL. */
	private PendingMessage image;

	/**
	 * Each flag bit selects a popped value, taken from bit 0x40 down to bit 1: 0x40 URL, 0x20 y
	 * and 0x10 x of the image's point shown at the node's corner, 8 height, 4 width, 2 y offset, 1
	 * x offset. Unset bits give no image, and 0 for the rest.
	 */
	public void popFields(final ScriptVm c, final int x, final int y) {
		int bits = this.flags;
		String url = (bits & 0x40) != 0 ? ScriptVm.resolveUrl(templateName, c.popString()) : null;
		imageY = (bits & 0x20) != 0 ? c.popInt() : 0;
		imageX = (bits & 0x10) != 0 ? c.popInt() : 0;
		height = (bits & 8) != 0 ? c.popInt() : 0;
		width = (bits & 4) != 0 ? c.popInt() : 0;
		offsetY = y + ((bits & 2) != 0 ? c.popInt() : 0);
		offsetX = x + ((bits & 1) != 0 ? c.popInt() : 0);

		// The new load is taken before the previous one is released, so a node laid out again
		// with the same URL keeps its image.
		PendingMessage previous = image;
		image = null != url ? c.requestLoad(url, this, true) : null;
		if (null != previous) {
			c.releaseLoad(previous, this);
		}
	}

	public void onRelease(final ScriptVm c) {
		if (null != this.image) {
			c.releaseLoad(this.image, this);
			this.image = null;
		}
	}

	public void accept(final CachingMidlet dev) {
		// drawImage draws nothing until the load holds an image.
		if (null != this.image) {
			dev.drawImage(this.image, imageX, imageY, this.getAbsoluteX(), this.getAbsoluteY(), this.width, this.height);
		}
		super.accept(dev);
	}

}
