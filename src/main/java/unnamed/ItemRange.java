/*
 * Names a window in a template's attribute table: count argument slots starting at offset, then
 * tail more slots. readArguments fills only the count arguments from the script VM, while
 * resetAttributes resets those and the tail as well.
 */
package unnamed;

public final class ItemRange {

	public final Template owner;
	public final int start;

	private final int offset;
	public final int count;
	private final int tail;
	public final int resultType;

	/**
	 * Defaults: count 0, tail 0, resultType 7.
	 */
	public ItemRange(Template owner, int start) {
		this(owner, start, 0, 0, 0, 7);
	}

	public ItemRange(Template owner, int start, int offset, int count, int tail,
			int resultType) {
		this.owner = owner;
		this.start = start;
		this.offset = offset;
		this.count = count;
		this.tail = tail;
		this.resultType = resultType;
	}

	/**
	 * A null range copies to null; otherwise every value is kept and only the owner changes.
	 */
	public static ItemRange copyOf(Template owner, ItemRange range) {
		if (range != null) {
			return new ItemRange(owner, range.start, range.offset, range.count, range.tail, range.resultType);
		}
		return null;
	}

	/**
	 * The index counts from offset, so offset 3 and index 1 read attribute 4.
	 */
	public final TypedArray getArgument(int index) {
		return owner.getAttribute(offset + index);
	}

	public final void readArguments(ScriptVm ctx) {
		int limit = offset + count;
		for (int i = offset; i < limit; i++) {
			owner.getAttribute(i).readFrom(ctx);
		}
	}

	public final void resetAttributes(ScriptVm ctx) {
		int limit = offset + count + tail;
		for (int i = offset; i < limit; i++) {
			owner.getAttribute(i).reset(ctx);
		}
	}

}
