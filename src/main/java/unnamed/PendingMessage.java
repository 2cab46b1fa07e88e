package unnamed;

/**
 * One load of a named resource (a page, an image or a file), shared by everything that asks for
 * the same name. value is null while loading, then the bytes, an Image, or FAILED when the load
 * failed. The use count tells ScriptVm when nothing uses the load any longer.
 */
public final class PendingMessage {

	public static final Object FAILED = new Object();

	public final String name;

	/** Whether the bytes are decoded into a template or an image. */
	public final boolean persistent;

	public Object value;

	private int users = 0;

	public PendingMessage(String name, boolean persistent) {
		this.name = name;
		this.persistent = persistent;
	}

	/** The loaded value; null while loading or when the load failed. */
	public final Object getValue() {
		return value == FAILED ? null : value;
	}

	public final byte[] getBytes() {
		return value instanceof byte[] ? (byte[]) value : null;
	}

	/** Adds a user and returns the count before it. */
	public final synchronized int increment(boolean focus) {
		return users++;
	}

	/** Drops a user and returns the count after it. */
	public final synchronized int decrement(boolean focus) {
		if (users > 0) {
			--users;
		}
		return users;
	}

	public final synchronized boolean hasPending() {
		return users > 0;
	}

}
