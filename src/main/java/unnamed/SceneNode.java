package unnamed;

import java.util.Vector;

/**
 * A track: a piece of a page that is shown while its owner attribute holds the track's key
 * (index for int attributes, target for string and boolean ones). Its owner keeps its tracks in
 * a list linked through next. A track shows the items in attached, may run code when it
 * becomes active (delayedCode, after delay ms), and binds handlers to the events of peers.
 */
public final class SceneNode {

	public final StateAttribute owner;

	public final Object target;

	public final int index;

	private final int attrIndex;

	private final int childIndex;

	/** Next track in the owner's list. */
	public SceneNode next;

	public boolean active = false;

	/** Items shown while active: null, a SceneItem or an Object[] of them. */
	public Object attached;

	/** Code run when the track becomes active. */
	public ItemRange delayedCode;

	/** Delay in ms before delayedCode runs. */
	public int delay;

	/** The scheduled run of delayedCode; a run whose event is no longer here is dropped. */
	public Object scheduledRun;

	/** Bindings: { interface name, Integer event, code leaving the peer's Slot, handler }. */
	private Vector bindings;

	private final Vector boundPeers = new Vector();

	/** Whether the items are shown on screen. */
	private boolean shown = false;

	public SceneNode(StateAttribute owner, Object target, int index, int attrIndex, int childIndex) {
		this.owner = owner;
		this.target = target;
		this.index = index;
		this.attrIndex = attrIndex;
		this.childIndex = childIndex;
	}

	/** The root track of a template: always active, no owner; it holds added components. */
	public static SceneNode create() {
		SceneNode root = new SceneNode(null, null, 0, -1, 0);
		root.active = true;
		return root;
	}

	public final void setHandlers(ItemRange range, int delay, ItemRange code) {
		this.delay = delay;
		this.delayedCode = code;
	}

	public final void addBinding(String interfaceName, int event, ItemRange objectCode, ItemRange handler) {
		if (bindings == null) {
			bindings = new Vector();
		}
		bindings.addElement(new Object[] { interfaceName, new Integer(event), objectCode, handler });
	}

	/** Makes the track active: lays its items out, and shows them when visible. */
	public final void activate(ScriptVm vm, boolean visible, int x, int y, int x1, int y1, int x2, int y2) {
		active = true;
		if (attached != null) {
			if (SceneItem.layoutAll(attached, vm, 0, 0, visible, x1, y1, x2, y2)) {
				attached = ((SceneItem) attached).child;
			}
			if (visible && attached != null) {
				SceneItem.showAll(attached, vm, x, y, true, x1, y1, x2, y2);
			}
		}
		shown = visible;
		if (bindings != null) {
			for (int i = 0; i < bindings.size(); i++) {
				Object[] binding = (Object[]) bindings.elementAt(i);
				vm.executeCode((ItemRange) binding[2], 0);
				BasePeer peer = vm.popFrame().owner;
				int iface = peer != null ? peer.findIndex((String) binding[0]) : -1;
				if (iface >= 0) {
					peer.bindHandler(this, iface, ((Integer) binding[1]).intValue(), (ItemRange) binding[3]);
					boundPeers.addElement(peer);
				}
			}
		}
	}

	/** Ends the track: its area is redrawn, its items released and a pending delayed run dropped. */
	public final void leave(ScriptVm vm, int x1, int y1, int x2, int y2) {
		active = false;
		scheduledRun = null;
		if (attached != null) {
			SceneItem.hideAll(attached, vm, shown, x1, y1, x2, y2);
			SceneItem.releaseAll(attached, vm, shown, x1, y1, x2, y2);
		}
		shown = false;
		for (int i = boundPeers.size(); --i >= 0;) {
			((BasePeer) boundPeers.elementAt(i)).unbindHandlers(this);
		}
		boundPeers.removeAllElements();
	}

	/** Shows the items at x, y when the track's template is shown. */
	public final void show(ScriptVm vm, int x, int y, int x1, int y1, int x2, int y2) {
		if (attached != null) {
			SceneItem.showAll(attached, vm, x, y, true, x1, y1, x2, y2);
		}
		shown = true;
	}

	/** Hides the items when the track's template is hidden. */
	public final void hide(ScriptVm vm, int x1, int y1, int x2, int y2) {
		if (attached != null && shown) {
			SceneItem.hideAll(attached, vm, true, x1, y1, x2, y2);
		}
		shown = false;
	}

	public final void paint(CachingMidlet view) {
		if (attached != null) {
			SceneItem.acceptAll(attached, view);
		}
	}

	public final boolean dispatchValue(ScriptVm vm, int type, Object payload) {
		return attached != null && SceneItem.handleEventAll(attached, vm, type, payload);
	}

	public final SceneItem findHandler(int type, int value) {
		return attached != null ? SceneItem.findTargetAll(attached, type, value) : null;
	}

	public final boolean hasHandler(int code) {
		return attached != null && SceneItem.hasEffectAll(attached, code);
	}

	/** Marks what the items keep. */
	public final void markReachable(ScriptVm vm) {
		if (attached != null) {
			SceneItem.markReachableAll(vm, attached);
		}
	}

	/** The same track in a copy of its template. */
	public final SceneNode copyFor(Template copy) {
		if (owner == null) {
			return create();
		}
		StateAttribute element = copy.getStateAttribute(attrIndex);
		if (element.hasDimensions()) {
			element = element.childAt(childIndex);
		}
		SceneNode node = new SceneNode(element, target, index, attrIndex, childIndex);
		node.delay = delay;
		node.delayedCode = ItemRange.copyOf(copy, delayedCode);
		node.attached = SceneItem.cloneAll(attached, copy);
		if (bindings != null) {
			for (int i = 0; i < bindings.size(); i++) {
				Object[] binding = (Object[]) bindings.elementAt(i);
				node.addBinding((String) binding[0], ((Integer) binding[1]).intValue(),
						ItemRange.copyOf(copy, (ItemRange) binding[2]), ItemRange.copyOf(copy, (ItemRange) binding[3]));
			}
		}
		return node;
	}

	/** Adds a component that the display interface puts on the page. */
	public final void addComponent(WrappedComponent part) {
		Object[] parts = attached instanceof Object[] ? (Object[]) attached : new Object[0];
		Object[] grown = new Object[parts.length + 1];
		System.arraycopy(parts, 0, grown, 0, parts.length);
		grown[parts.length] = part;
		attached = grown;
	}

	/** Removes and returns the component that wraps peer, or null. */
	public final WrappedComponent removeComponent(BasePeer peer) {
		if (attached instanceof Object[]) {
			Object[] parts = (Object[]) attached;
			for (int i = 0; i < parts.length; i++) {
				WrappedComponent part = (WrappedComponent) parts[i];
				if (part.target == peer) {
					Object[] shrunk = new Object[parts.length - 1];
					System.arraycopy(parts, 0, shrunk, 0, i);
					System.arraycopy(parts, i + 1, shrunk, i, parts.length - i - 1);
					attached = shrunk;
					return part;
				}
			}
		}
		return null;
	}

}
