package unnamed;

/**
 * Node hosting a BasePeer, forwarding layout, drawing, painting, input and handler searches to it.
 */
public final class WrappedComponent extends SceneItem {

	public static WrappedComponent create(final BasePeer target, final int x, final int y) {
		WrappedComponent comp;
		(comp = new WrappedComponent(20, null, 0, 0)).offsetX = x;
		comp.offsetY = y;
		comp.target = target;
		return comp;
	}

	public WrappedComponent(final int type, final ItemRange span, final int flags, final int index) {
		super(type, span, flags, index);
	}

	/** Peer wrapped by this node. */
	public BasePeer target = null;

	/** Set when the node is shown; cleared when it is hidden. */
	private boolean shown = false;

	public void popFields(final ScriptVm c, final int x, final int y) {
		// The peer comes from the popped frame's context, before base positioning.
		this.target = c.popFrame().owner;
		super.popFields(c, x, y);
	}

	public void show(final ScriptVm c, final int baseX, final int baseY, final boolean visible, final int clipX1, final int clipY1, final int clipX2, final int clipY2) {
		// shown is true from a show until the next hide. A second show without a hide
		// first runs hide, so the peer is hidden before it is shown again.
		if (this.shown) {
			hide(c, visible, clipX1, clipY1, clipX2, clipY2);
		}
		super.show(c, baseX, baseY, visible, clipX1, clipY1, clipX2, clipY2);
		if (null != this.target) {
			// Absolute coordinates are read after the base layout has updated them.
			this.target.show(this.getAbsoluteX(), this.getAbsoluteY());
		}
		this.shown = true;
	}

	public void hide(final ScriptVm c, final boolean visible, final int clipX1, final int clipY1, final int clipX2, final int clipY2) {
		if (null != this.target) {
			this.target.hide();
		}
		super.hide(c, visible, clipX1, clipY1, clipX2, clipY2);
		this.shown = false;
	}

	/**
	 * A collection of unreachable peers is asked for only when a peer was actually dropped.
	 */
	public void onRelease(final ScriptVm c) {
		if (null != this.target) {
			this.target = null;
			c.requestCollection();
		}
	}

	public void accept(final CachingMidlet dev) {
		if (null != this.target) {
			// The clip is restored, so the peer's clip changes do not reach the children painted
			// by super.accept.
			Object save = CachingMidlet.saveClip(dev);
			this.target.paint(dev);
			CachingMidlet.restoreClip(dev, save);
		}
		super.accept(dev);
	}

	public boolean handleEvent(final ScriptVm c, final int event, final Object arg) {
		// Unhandled events, or any event without a peer, fall to the base class. Event 0 carries
		// either an Integer key or an int[] of at least two coordinates.
		boolean result = false;
		if (null != target) {
			switch (event) {
				case 0: {
					if (arg instanceof Integer) {
						result = target.dispatchKey(((Integer) arg).intValue());
					} else if (arg instanceof int[]) {
						int[] args = (int[]) arg;
						result = this.target.dispatchPoint(args[0], args[1]);
					}
					break;
				}
				case 1: {
					result = this.target.dispatchInput(4, arg);
					break;
				}
				case 2: {
					result = this.target.dispatchInput(2, arg);
					break;
				}
				case 3: {
					result = this.target.dispatchInput(3, arg);
					break;
				}
				case 12: {
					result = this.target.dispatchInput(0, arg);
					break;
				}
				case 13: {
					result = this.target.dispatchInput(1, arg);
					break;
				}
				case 14: {
					result = this.target.dispatchInput(7, arg);
					break;
				}
				default: {
					break;
				}
			}
		}
		if (!result) {
			result = super.handleEvent(c, event, arg);
		}
		return result;
	}

	public void applyEffects(final ScriptVm c) {
		super.applyEffects(c);
		if (this.target instanceof Template) {
			Template template;
			// Pending F1 and F2 values matched by a template track mark dirty slots 0 and 1.
			if ((template = (Template) this.target).hasHandler(c.keyCode("F1"))) {
				c.invalidateSoftKeyLabel(0);
			}
			if (template.hasHandler(c.keyCode("F2"))) {
				c.invalidateSoftKeyLabel(1);
			}
		}
	}

	public SceneItem findTarget(final int type, final int value) {
		SceneItem hit = null;
		// A handler found in the Template's tracks takes priority over the base search.
		if (target instanceof Template) {
			hit = ((Template) target).findHandler(type, value);
		}
		if (null == hit) {
			hit = super.findTarget(type, value);
		}
		return hit;
	}

	public void markReachable(final ScriptVm c) {
		if (this.target != null) {
			c.markReachable(this.target);
		}
	}
}
