/*
 * Scene node whose behaviour follows its type: types 18 and 21 reference or load a named resource,
 * type 5 holds a text value, and the rest pop a value and bind to a typed attribute. popFields
 * acquires a retained name, a load or focus, resolveFor completes a finished type 21 load, and
 * onRelease gives back what was acquired.
 */
package unnamed;

public final class InputElement extends SceneItem {

	public InputElement(final int type, final ItemRange span, final int flags, final int index, final Template owner) {
		super(type, span, flags, index);
		this.owner = owner;
	}

	private String name;

	public String value;

	public TypedArray resolved;

	private final Template owner;

	private String sourcePath;

	private boolean pending = false;

	private PendingMessage loader;

	public void popFields(final ScriptVm c, final int x, final int y) {
		int infoBits = 0, flags = this.flags;
		// Flag 2 supplies the name and flag 1 a source path resolved against the owner's name.
		if (type == 18 || type == 21) {
			name = (flags & 2) != 0 ? c.popString() : null;
			sourcePath = (flags & 1) != 0 ? ScriptVm.resolveUrl(owner.name, c.popString()) : null;
			// A type 21 node whose name retainObject accepts is queued with code 10 and starts no
			// load.
			if (21 == type && null != name && c.retainObject(name)) {
				this.pending = true;
				c.enqueueFocusItem(10, this);
			} else {
				if (null != sourcePath) {
					loader = c.requestLoad(sourcePath, this, true);
				} else {
					c.enqueueFocusItem(11, this);
				}
			}
		} else if (type == 5) {
			this.value = (flags & 1) != 0 ? c.popString() : "";
		} else {
			// The value bit is 0x10 for type 8 and 0x20 otherwise, and it is cleared so that it
			// does not reach popN.
			if (type == 8) {
				if ((flags & 0x10) != 0) {
					infoBits = 1;
					flags ^= 0x10;
				}
			} else if ((flags & 0x20) != 0) {
				infoBits = 1;
				flags ^= 0x20;
			}
			this.value = infoBits != 0 ? c.popString() : "";
			// Flags 0x23 on a node that is not type 8 pop the value and then call popN(2).
			c.popN(flags ^ 1);
			TypedArray attr;
			// The attribute index is popped last, and any attribute that has dimensions or is not
			// of type 1 throws.
			if (!(attr = style.owner.getAttribute(c.popInt())).hasDimensions() && attr.getType() == 1) {
				this.resolved = attr;
				c.setFocus(this);
			} else {
				throw new RuntimeException();
			}
		}
	}

	public ItemRange resolveFor(final ScriptVm c, final int type) {
		ItemRange span = null;
		Effect effect = this.getEffect(type);
		if (null != effect) {
			span = effect.handler;
		}
		// For a type 21 node with finished byte data (not FAILED), the bytes are stored under the
		// name and the load is released. loader becomes null, so this runs once.
		if (10 == type && 21 == this.type && null != this.loader
		        && this.loader.value instanceof byte[] && this.loader.value != PendingMessage.FAILED && null != this.name) {
			c.storeResource(this.name, this.sourcePath, (byte[]) this.loader.value);
			if (c.retainObject(this.name)) {
				this.pending = true;
			}

			c.releaseLoad(this.loader, this);
			this.loader = null;
		}
		return span;
	}

	/**
	 * Undoes, per type, what popFields acquired.
	 */
	public void onRelease(final ScriptVm c) {
		if (this.type == 18) {
			if (null != this.loader) {
				c.releaseLoad(this.loader, this);
				this.loader = null;
			}
		} else if (this.type == 21) {
			if (this.pending) {
				c.releaseObject(this.name);
				this.pending = false;
			}
			if (null != this.loader) {
				c.releaseLoad(this.loader, this);
				this.loader = null;
			}
		} else {
			value = null;
			// Only types other than 5 took a resolved attribute and focus in popFields.
			if (this.type != 5) {
				this.resolved = null;
				c.clearFocus(this);
			}
		}
	}

	public void applyEffects(final ScriptVm c) {
		super.applyEffects(c);
		if (this.type == 5) {
			this.applyFocusKeys(c);
		}
	}

	public void onFinish(final ScriptVm c) {
		if (this.type == 5) {
			this.applyFocusKeys(c);
		}
		super.onFinish(c);
	}

	private void applyFocusKeys(final ScriptVm c) {
		Effect effect;
		if ((effect = this.getEffect(0)) != null) {
			if (effect.containsKey(c.keyCode("F1"))) {
				c.invalidateSoftKeyLabel(0);
			}
			if (effect.containsKey(c.keyCode("F2"))) {
				c.invalidateSoftKeyLabel(1);
			}
		}
	}
}
