/*
 * A polyline (type 4) or polygon scene item whose points come from the script VM and whose
 * bounding box sets its offset and size. show adds the base position to every point before the
 * base class runs and hide subtracts it, so the two calls must alternate.
 */
package unnamed;

public final class PolygonNode extends SceneItem {

	private int lineColor;
	private int lineWidth;
	private int[] xs;
	private int[] ys;

	public PolygonNode(int type, ItemRange span, int flags, int index) {
		super(type, span, flags, index);
	}

	public final void popFields(ScriptVm ctx, int offX, int offY) {
		int fieldMask = this.flags;
		this.lineWidth = (fieldMask & 0x04) != 0 ? ctx.popInt() : 0;
		this.lineColor = (fieldMask & 0x02) != 0 ? ctx.popInt() : 0xFF000000;
		int n = (fieldMask & 0x01) != 0 ? ctx.popInt() : 0;
		// The arrays are allocated on the first call and again when the point count changes.
		if (xs == null || xs.length != n) {
			xs = new int[n];
			ys = new int[n];
		}

		int minY = Integer.MAX_VALUE;
		int minX = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int maxX = Integer.MIN_VALUE;
		// Points pop last to first, y before x. For example, offX 10, offY 0 and points
		// (0,0),(5,2) give offset (10,0), width 6 and height 3, since the bounds are inclusive.
		for (int i = n; --i >= 0;) {
			int y = ys[i] = offY + ctx.popInt();
			if (y < minY) {
				minY = y;
			}
			if (y > maxY) {
				maxY = y;
			}
			int x = xs[i] = offX + ctx.popInt();
			if (x < minX) {
				minX = x;
			}
			if (x > maxX) {
				maxX = x;
			}
		}

		this.offsetX = minX;
		this.offsetY = minY;
		this.width = maxX - minX + 1;
		this.height = maxY - minY + 1;
	}

	public final void show(ScriptVm vm, int baseX, int baseY, boolean visible,
			int clipX1, int clipY1, int clipX2, int clipY2) {
		// Shifts every point by the base before the base class paints.
		int i = xs.length;
		while (--i >= 0) {
			xs[i] += baseX;
			ys[i] += baseY;
		}

		super.show(vm, baseX, baseY, visible, clipX1, clipY1, clipX2, clipY2);
	}

	public final void hide(ScriptVm vm, boolean visible,
			int clipX1, int clipY1, int clipX2, int clipY2) {
		int i = xs.length;
		while (--i >= 0) {
			xs[i] -= baseX;
			ys[i] -= baseY;
		}

		super.hide(vm, visible, clipX1, clipY1, clipX2, clipY2);
	}

	public final void accept(CachingMidlet dev) {
		if (type == 4) {
			dev.drawPolyline(xs, ys, lineColor);
		} else {
			dev.drawPolygon(xs, ys, lineColor);
		}
		super.accept(dev);
	}

}
