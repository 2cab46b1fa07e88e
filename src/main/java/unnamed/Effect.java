package unnamed;

import java.util.Vector;

/**
 * An effect of a scene item: the event type it handles, its handler, and the keys it takes
 * (from the nameCount key names that the code at namesOffset gives). Effects are linked in a
 * chain ending in an outer one. Only the keys list changes after creation.
 */
public final class Effect {

	public static Effect create(final int type, final int nameCount, final int namesOffset, final ItemRange handler, final Effect outer) {
		return new Effect(type, nameCount, namesOffset, handler, outer);
	}

	private Effect(final int type, final int nameCount, final int namesOffset, final ItemRange handler, final Effect outer) {
		this.type = type;
		this.nameCount = nameCount;
		this.keys = new Vector();
		this.namesOffset = namesOffset;
		this.handler = handler;
		this.next = outer;
	}

	public final int type;

	public final int nameCount;

	private Vector keys;
	
	public final int namesOffset;

	public final ItemRange handler;

	private final Effect next;

	/**
	 * The whole outer chain is copied recursively, with handlers remapped for the given Template.
	 * The copy starts with no keys.
	 */
	public Effect copyFor(final Template copy) {
		Effect outerCopy = null;
		if (this.next != null) {
			outerCopy = this.next.copyFor(copy);
		}
		return Effect.create(this.type, this.nameCount, this.namesOffset, ItemRange.copyOf(copy, this.handler), outerCopy);
	}

	public void addKey(final int value) {
		this.keys.addElement(new Integer(value));
	}

	public boolean containsKey(final int value) {
		final int size = this.keys.size();
		for (int i = 0; i < size; i++) {
			Integer current;
			// Null entries are skipped.
			if ((current = (Integer) this.keys.elementAt(i)) != null && value == current.intValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks this node, then the outer chain; null when no type matches.
	 */
	public Effect findByType(final int type) {
		if (type == this.type) {
			return this;
		}
		if (next != null) {
			return next.findByType(type);
		}
		return null;
	}
}
