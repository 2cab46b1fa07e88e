package unnamed;

import java.util.Vector;

/**
 * Link in a chain of SubTrees ending in an outer one. Only the elements list changes after
 * creation.
 */
public final class SubTree {

	public static SubTree create(final int type, final int nameCount, final int namesOffset, final ItemRange handler, final SubTree outer) {
		return new SubTree(type, nameCount, namesOffset, handler, outer);
	}

	private SubTree(final int type, final int nameCount, final int namesOffset, final ItemRange handler, final SubTree outer) {
		this.index = type;
		this.startIndex = nameCount;
		this.elements = new Vector();
		this.endIndex = namesOffset;
		this.frame = handler;
		this.parent = outer;
	}

	public final int index;

	public final int startIndex;

	private Vector elements;
	
	public final int endIndex;

	public final ItemRange frame;

	private final SubTree parent;

	/**
	 * The whole outer chain is copied recursively, with frames remapped for the given Template.
	 * The copy starts with no elements.
	 */
	public SubTree copyFor(final Template copy) {
		SubTree outerCopy = null;
		if (this.parent != null) {
			outerCopy = this.parent.copyFor(copy);
		}
		return SubTree.create(this.index, this.startIndex, this.endIndex, ItemRange.copyOf(copy, this.frame), outerCopy);
	}

	public void addValue(final int value) {
		this.elements.addElement(new Integer(value));
	}

	public boolean containsValue(final int value) {
		final int size = this.elements.size();
		for (int i = 0; i < size; i++) {
			Integer current;
			// Null entries are skipped.
			if ((current = (Integer) this.elements.elementAt(i)) != null && value == current.intValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks this node, then the outer chain; null when no index matches.
	 */
	public SubTree findByIndex(final int index) {
		if (index == this.index) {
			return this;
		}
		if (parent != null) {
			return parent.findByIndex(index);
		}
		return null;
	}
}
