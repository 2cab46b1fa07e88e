/*
 * Runs scripted templates. A loader thread fetches and decodes named resources, a time-ordered
 * event queue feeds the results back, and a bytecode interpreter runs template code in response.
 * start queues the first loads and launches the loader thread (run) and the host thread. run takes
 * name/entry pairs from messageQueue and posts completion events, while drainEvents takes due
 * events and dispatchEvent handles each one under the VM lock. Script code runs through
 * executeCode on one shared typed stack; it can load, unload or replace templates, read host
 * attributes and keep small persistent bags of values. After each event the dirty rectangle is
 * repainted, soft-key labels and text focus are pushed to the host, and a mark-and-sweep pass
 * frees peers that are no longer reachable.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ScriptVm extends BasePeer implements Runnable {
	/**
	 * Identity markers for booleans stored in bags; getBagItem readers and serializeBag compare
	 * against them with ==, so no other Object stands for true or false.
	 */
	public static final Object FALSE_VALUE = new Object();
	public static final Object TRUE_VALUE = new Object();
	/**
	 * Whole UTC day number at construction; built-in call 3 returns the milliseconds elapsed since
	 * the start of this day.
	 */
	private final int startDay = currentDay();
	
	public final CachingMidlet host;
	/**
	 * Back stack of top-level template names, pushed when a non-visible top-level template
	 * replaces the current one and popped by loadPrevious.
	 */
	private final Vector recentNames = new Vector();
	/**
	 * Active templates kept in ascending index order; dispatch and lookup walk it from the end, so
	 * higher-index templates see events first.
	 */
	private final Vector contexts = new Vector();
	public Template currentContext;
	/**
	 * 0 before start, 1 running, 2 paused, 3 stopped; volatile because the loader thread reads it
	 * outside the queue lock.
	 */
	private volatile int runState = 0;
	/**
	 * Dirty area as {left, top, right, bottom}; it starts as the full canvas so the first dispatch
	 * repaints everything.
	 */
	private int[] dirtyRect;
	/**
	 * Bounds set through setBounds, cleared by every key-release event and read by scripts through
	 * query modes 3 to 6.
	 */
	private int rectX = 0;
	private int rectY = 0;
	private int rectW = 0;
	private int rectH = 0;
	/**
	 * False while a focus change has not yet been shown on the host; flushFocus resets it after a
	 * dispatch that changed something.
	 */
	private boolean focusSynced = true;
	private InputElement focusedItem;
	/**
	 * Per soft key (0 for F1, 1 for F2): a flag that its label must be looked up again, and the
	 * last label sent to the host.
	 */
	private final boolean[] softKeyLabelDirty = new boolean[2];
	private final String[] softKeyLabels = new String[2];
	public SceneItem pointerItem = null;
	public Effect pointerEffect = null;
	public SceneItem pressedItem = null;
	private int cursorX;
	private int cursorY;
	private int cursorIndex;
	private int cursorCount;
	/**
	 * Set by a pointer press and cleared by a pointer release; drags and clicks leave it
	 * unchanged. Scripts read it as query mode 15.
	 */
	private boolean inputEnabled = false;
	/**
	 * Payload of the event being handled, exposed to scripts through query mode 10 and call 74,
	 * and cleared after each executed range.
	 */
	private Object lastValue;
	/**
	 * Maps each PendingMessage to the Vector of objects waiting for its value; notifyWaiters
	 * removes the whole entry when it delivers.
	 */
	private final Hashtable listenersByKey = new Hashtable();
	/**
	 * Load cache by name; one PendingMessage per name, shared by every requester.
	 */
	private final Hashtable pendingByName2 = new Hashtable();
	/**
	 * Names of loads no one currently counts on, newest at index 0; trimTo drops names from the
	 * tail so at most cacheLimit stay cached.
	 */
	private final Vector loadOrder = new Vector();
	private final int cacheLimit;
	// Sentinel of a circular list of pending events, kept ordered by due time.
	private final ScheduledEvent eventQueue;
	private int epochOffset = millisSinceDay(0);
	/**
	 * Four parallel arrays share one stackTop: each slot is read from the array matching the type
	 * of the value pushed there, and growStacks resizes all four together.
	 */
	private String[] stringStack = new String[16];
	private int[] intStack = new int[16];
	private boolean[] boolStack = new boolean[16];
	private Object[] objectStack = new Object[16];
	private int stackTop = 0;
	private int stackCapacity = 16;
	/**
	 * Holds name and entry pairs that are added, taken and removed two elements at a time; run
	 * consumes it.
	 */
	private final Vector messageQueue = new Vector();
	private static final Object INVALIDATE_MARKER = new Object();
	private final Hashtable bagTables = new Hashtable();
	private Hashtable resourceCache = new Hashtable();
	/**
	 * May contain one object several times; each retainObject adds an entry and each releaseObject
	 * removes one.
	 */
	private Vector retainedObjects = new Vector();
	private boolean collectionRequested = false;
	/**
	 * Peers created by resolveItem; collectGarbage sweeps the unmarked ones.
	 */
	private final Vector pendingItems = new Vector();

	/**
	 * Whole days since the epoch in UTC, with 86400000 ms per day.
	 */
	private static int currentDay() {
		return (int) (System.currentTimeMillis() / 86400000L);
	}

	/**
	 * Milliseconds since the start of the given day, truncated to int; with 0 it yields a wrapping
	 * clock that is only used in differences.
	 */
	private static int millisSinceDay(int days) {
		return (int) (System.currentTimeMillis() - days * 86400000L);
	}

	/**
	 * A sentinel of kind -1 whose next points to itself marks an empty circular queue.
	 */
	public ScriptVm(CachingMidlet host, int cacheLimit) {
		super(null);
		this.host = host;
		this.cacheLimit = cacheLimit;
		this.dirtyRect = new int[]{0, 0, this.host.canvasWidth, this.host.canvasHeight};
		this.eventQueue = new ScheduledEvent(-1, null, 0);
		this.eventQueue.next = this.eventQueue;
	}

	/**
	 * runState is set first so queued events get real times. The invalidation request is queued
	 * before the main load so the loader handles it first, and the keymap load comes before the
	 * main template.
	 */
	public final void start(String url, String invalidatedUrl, String keymapUrl) {
		this.runState = 1;
		if (invalidatedUrl != null) {
			this.queueForLoader(invalidatedUrl, INVALIDATE_MARKER);
		}

		Template template;
		(template = new Template(url)).visible = true;
		if (keymapUrl != null && keymapUrl.length() > 0) {
			this.requestLoad(keymapUrl, new CharCodeTable(), false);
		}

		this.requestLoad(url, template, true);
		new Thread(this).start();
		new Thread(this.host).start();
	}

	public final void pause() {
		this.pauseQueue();
	}

	public final void resume() {
		this.resumeQueue();
	}

	/**
	 * Empties the whole unused part of the load cache when forced or when free memory drops below
	 * 51200 bytes.
	 */
	private void maybeCollect(boolean force) {
		if (force || Runtime.getRuntime().freeMemory() < 51200L) {
			this.trimCache();
		}
	}

	/**
	 * Only codes 8 through 11 report support; any other code returns false.
	 */
	public static boolean supportsFeature(int code) {
		switch (code) {
			case 8:
			case 9:
			case 10:
			case 11:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only a real change marks focus unsynced, so repeated calls with the same item cause no host
	 * update.
	 */
	public final void setFocus(InputElement item) {
		if (item != this.focusedItem) {
			this.focusedItem = item;
			this.focusSynced = false;
		}

	}

	public final void clearFocus(InputElement item) {
		if (item == this.focusedItem) {
			this.focusedItem = null;
			this.focusSynced = false;
		}

	}

	/**
	 * With an item focused, the host shows a text box with the item's value and resolved string;
	 * with focus cleared, the host is resumed.
	 */
	private synchronized void flushFocus() {
		if (!this.focusSynced) {
			if (this.focusedItem != null) {
				String value = this.focusedItem.value;
				TypedArray resolved = this.focusedItem.resolved;
				this.host.showTextBox(value, resolved.getString());
			} else {
				this.host.resume();
			}

			this.focusSynced = true;
		}

	}

	/**
	 * Maps a type code to a node class; type codes that share a class pass their code on, and
	 * unknown codes become a plain SceneItem of type -1.
	 */
	public static SceneItem createItem(int type, ItemRange range, int first, int second, Template owner) {
		switch(type) {
			case 0:
			case 9:
				return new TextNode(type, range, first, second);
			case 1:
				return new ImageNode(range, first, second, owner.name);
			case 2:
				return new ClippedNode(range, first, second);
			case 3:
				return new Background(range, first, second);
			case 4:
			case 6:
				return new PolygonNode(type, range, first, second);
			case 5:
			case 8:
			case 10:
			case 18:
			case 21:
				return new InputElement(type, range, first, second, owner);
			case 7:
				return new SceneItem(type, range, first, second);
			case 20:
				return new WrappedComponent(type, range, first, second);
			default:
				return new SceneItem(-1, range, first, second);
		}
	}

	/**
	 * For a top-level template an UNLOAD key release is queued first, so running scripts see it
	 * before the replacement activates.
	 */
	private void enqueueContext(Template ctx) {
		if (ctx.parent == null) {
			this.enqueueKeyReleased(this.keyCode("UNLOAD"));
		}

		this.enqueueEvent(new ScheduledEvent(0, ctx, 0));
	}

	private void enqueueLoad(PendingMessage msg, Object value) {
		this.enqueueEvent(new ScheduledEvent(8, new Object[]{msg, value}, 0));
	}

	public final void enqueueFocusItem(int arg, InputElement item) {
		this.enqueueEvent(new ScheduledEvent(7, item, arg));
	}

	/**
	 * Both steps are queued; unloadAllNow below runs them at once on the caller's thread.
	 */
	public final void unloadAll() {
		this.enqueueKeyReleased(this.keyCode("UNLOAD"));
		this.enqueueEvent(new ScheduledEvent(10, null, 0));
	}

	public final void unloadAllNow() {
		this.dispatchKeyReleased(this.keyCode("UNLOAD"));
		this.dispatchEvent(new ScheduledEvent(10, null, 0));
	}

	public final void enqueueKeyReleased(int keyCode) {
        this.enqueueEvent(new ScheduledEvent(3, null, keyCode));
	}

	public final void enqueueKeyPressed(int keyCode) {
        this.enqueueEvent(new ScheduledEvent(12, CachingMidlet.lookupKeyName(keyCode), keyCode));
	}

	public final void enqueueKeyRepeated(int keyCode) {
        this.enqueueEvent(new ScheduledEvent(13, CachingMidlet.lookupKeyName(keyCode), keyCode));
	}

	private void dispatchKeyReleased(int keyCode) {
        this.dispatchEvent(new ScheduledEvent(3, CachingMidlet.lookupKeyName(keyCode), keyCode));
	}

	public final void enqueueTextEntered(int keyCode, String text) {
		this.enqueueEvent(new ScheduledEvent(4, text, keyCode));
	}

	private void enqueueObject(int arg, Object o) {
		this.enqueueEvent(new ScheduledEvent(6, o, arg));
	}

	/**
	 * Packs x into the low 16 bits and y into the high 16; e.g. x=10, y=20 gives 10 | 20<<16 =
	 * 1310730. The (short) casts in dispatchEvent unpack them, so coordinates must fit
	 * -32768..32767. The payload 0..4 tells press, release, drag, click press and click release
	 * apart.
	 */
	public final void enqueuePointerReleased(int x, int y) {
		this.enqueueEvent(new ScheduledEvent(16, new Integer(1), x & 0xFFFF | y << 16));
	}

	public final void enqueuePointerPressed(int x, int y) {
		this.enqueueEvent(new ScheduledEvent(16, new Integer(0), x & 0xFFFF | y << 16));
	}

	public final void enqueuePointerDragged(int x, int y) {
		this.enqueueEvent(new ScheduledEvent(16, new Integer(2), x & 0xFFFF | y << 16));
	}

	public final void enqueueClickPressed(int x, int y) {
		this.enqueueEvent(new ScheduledEvent(16, new Integer(3), x & 0xFFFF | y << 16));
	}

	public final void enqueueClickReleased(int x, int y) {
		this.enqueueEvent(new ScheduledEvent(16, new Integer(4), x & 0xFFFF | y << 16));
	}

	/**
	 * Marks the whole canvas dirty and queues the empty kind-9 event, whose dispatch runs the
	 * repaint step.
	 */
	public final void flushCanvas() {
		this.expandDirty(0, 0, this.host.canvasWidth, this.host.canvasHeight);
		this.enqueueEvent(new ScheduledEvent(9, null, 0));
	}

	/**
	 * Paints only active tracks, in the order of the contexts list, so higher-index templates
	 * paint later.
	 */
	public final void paintTracks(CachingMidlet display) {
		int size = this.contexts.size();

		for(int i1 = 0; i1 < size; ++i1) {
			Template ctx;
			SceneNode[] tracks;
			if ((tracks = (ctx = (Template)this.contexts.elementAt(i1)).tracks) != null) {
				SceneNode[] nodes = tracks;
				int length = tracks.length;

				for(int i2 = 0; i2 < length; ++i2) {
					SceneNode node;
					if ((node = nodes[i2]).active) {
						node.paint(display);
					}
				}
			}
		}

	}

	public final int keyCode(String name) {
        return CachingMidlet.lookupKeyCode(name);
	}

	public final int countKeyCodes(String name) {
        return CachingMidlet.countKeyCodes(name);
	}

	public final int keyCodeAt(String name, int index) {
        return CachingMidlet.lookupKeyCodeAt(name, index);
	}

	/**
	 * Searches from the highest-index context down and returns the first handler found, or null.
	 */
	private SceneItem findItem(int key, int index) {
		int size = this.contexts.size();

		while(--size >= 0) {
			Template ctx;
			SceneItem found;
			if ((found = (ctx = (Template)this.contexts.elementAt(size)).findHandler(key, index)) != null) {
				return found;
			}
		}

		return null;
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.rectX = x;
		this.rectY = y;
		this.rectW = w;
		this.rectH = h;
	}

	public final void invalidateSoftKeyLabel(int index) {
		this.softKeyLabelDirty[index] = true;
	}

	/**
	 * Looks up the handler bound to F1 or F2 and takes its value as the label if it is an
	 * InputElement, or null otherwise. Returns true only when some label differs from the stored
	 * one, by identity or by equals.
	 */
	private synchronized boolean refreshSoftKeyLabels() {
		boolean changed = false;
		int length = this.softKeyLabelDirty.length;

		for(int i1 = 0; i1 < length; ++i1) {
			if (this.softKeyLabelDirty[i1]) {
				int focusKey;
				if (i1 == 0) {
					focusKey = this.keyCode("F1");
				} else {
					focusKey = this.keyCode("F2");
				}

				SceneItem found;
				String name = (found = this.findItem(0, focusKey)) instanceof InputElement ? ((InputElement)found).value : null;
				String previous;
				if ((previous = this.softKeyLabels[i1]) != name && (previous == null || !previous.equals(name))) {
					this.softKeyLabels[i1] = name;
					changed = true;
				}

				this.softKeyLabelDirty[i1] = false;
			}
		}

		return changed;
	}

	private void pushSoftKeyLabels() {
		this.host.setSoftKeyLabels(this.softKeyLabels);
	}

	/**
	 * Only grows the rectangle; width and height are taken later as right minus left and bottom
	 * minus top.
	 */
	public final void expandDirty(int x1, int y1, int x2, int y2) {
		int[] rect = this.dirtyRect;
		if (x1 < rect[0]) {
			rect[0] = x1;
		}

		if (y1 < rect[1]) {
			rect[1] = y1;
		}

		if (x2 > rect[2]) {
			rect[2] = x2;
		}

		if (y2 > rect[3]) {
			rect[3] = y2;
		}

	}

	/**
	 * Handles one event in two phases. Under the VM lock it updates state, picks code to run and
	 * snapshots the dirty area; outside the lock it refreshes soft keys and focus, repaints and
	 * may collect.
	 */
	private void dispatchEvent(ScheduledEvent event) {
		try {
			int offsetX = 0;
			int offsetY = 0;
			boolean changed = false;
			int left;
			int top;
			int dirtyW;
			int dirtyH;
			synchronized(this) {
				ItemRange range = null;
				int arg = event.arg;
				switch(event.kind) {
					// A loaded template runs its head code only if activation succeeded, which
					// fails when its parent is disabled.
					case 0:
						Template ctx = (Template)event.payload;
						if (this.activateContext(ctx)) {
							range = ctx.headCode;
						}
						break;
					case 1:
						SceneNode node;
						// Only the most recent scheduled run of a node counts; an older event
						// whose node was rescheduled is ignored.
						if ((node = (SceneNode)event.payload).scheduledRun == event) {
							range = node.delayedCode;
						}
						break;
					case 3:
						// A key release clears the script-set bounds. If no track consumes the key
						// and it is F1, the previous template is loaded.
						rectX = rectY = rectW = rectH = 0;
						this.lastValue = event.payload;
						if (!this.dispatchToContexts(0, new Integer(arg))) {
							if (arg == this.keyCode("F1")) {
								this.loadPrevious();
							}
							break;
						}
						changed = true;
						break;
					case 4:
						// Entered text goes into the focused item's resolved value, focus is
						// cleared, and the key is then offered to the tracks.
						if (this.focusedItem != null) {
							TypedArray resolved;
							(resolved = this.focusedItem.resolved).value = (String)event.payload;
							this.clearFocus(this.focusedItem);
							this.dispatchToContexts(0, new Integer(arg));
							changed = true;
						}
						break;
					case 6:
						this.lastValue = event.payload;
						changed = this.dispatchToContexts(arg, this.lastValue);
						break;
					case 7:
						InputElement item;
						range = (item = (InputElement)event.payload).resolveFor(this, arg);
						break;
					// Load completion: the value is stored, waiters are notified, and the host is
					// told when the message still has pending users.
					case 8: {
						Object[] args;
						PendingMessage msg = (PendingMessage)(args = (Object[])event.payload)[0];
						Object value = args[1];
						msg.value = value;
						this.notifyWaiters(msg);
						if (value != PendingMessage.FAILED && msg.hasPending()) {
							this.host.onImageLoaded(msg);
						}
						break;
					}
					case 9:
						break;
					// Stops the queue, wakes the loader so run can return, then exits the host;
					// returning here skips the repaint step.
					case 10:
						this.stopQueue();
						this.wakeQueue();
						this.host.exit();
						return;
					case 12:
						this.lastValue = event.payload;
						changed = this.dispatchToContexts(12, new Integer(arg));
						break;
					case 13:
						this.lastValue = event.payload;
						changed = this.dispatchToContexts(13, new Integer(arg));
						break;
					// Assigns queued values to the range's arguments; the count must equal the
					// range's argument count, and an empty values array counts as zero.
					case 14: {
						Object[] args;
						range = (ItemRange)(args = (Object[])event.payload)[0];
						Object[] values = (Object[])args[1];
						if (range != null) {
							int count = range.count;
							int valueCount = null != values ? values.length : 0;
							if (count != valueCount) {
								throw new RuntimeException();
							}

							for(int index = 0; index < valueCount; ++index) {
								TypedArray typed;
								(typed = range.getArgument(index)).setValue(values[index]);
							}
						}
						break;
					}
					case 15: {
						Object[] args;
						((BasePeer)(args = (Object[])event.payload)[0]).handleMessage(args[1]);
						changed = true;
						break;
					}
					case 16:
						// Unpacks the coordinates from the argument and the pointer action from
						// the payload before offering them to tracks as type 14.
						int packed = arg;
						int[] parts;
						(parts = new int[3])[0] = (short)packed;
						parts[1] = (short)(packed >> 16);
						parts[2] = (Integer)event.payload;
						if (parts[2] == 0) {
							this.inputEnabled = true;
						} else if (parts[2] == 1) {
							this.inputEnabled = false;
						}

						this.cursorX = parts[0];
						this.cursorY = parts[1];
						changed = this.dispatchToContexts(14, parts);
						break;
					default:
						throw new RuntimeException();
				}

				// The finally step clears lastValue and the stacks even when script execution
				// throws, so no values from a failed run are left behind.
				if (range != null) {
					try {
						this.executeCode(range, 0);
					} finally {
						this.lastValue = null;
						this.clearStacks();
					}

					changed = true;
				}

				// Snapshots the dirty area, then resets it to an inverted rectangle (canvas size,
				// 0, 0) so the next expandDirty calls build it from scratch.
				int[] rect;
				left = (rect = this.dirtyRect)[0];
				top = rect[1];
				dirtyW = rect[2] - left;
				dirtyH = rect[3] - top;
				rect[0] = this.host.canvasWidth;
				rect[1] = this.host.canvasHeight;
				rect[2] = 0;
				rect[3] = 0;
			}

			// Done outside the lock because these steps call into the host.
			if (changed) {
				boolean namesChanged;
				if (namesChanged = this.refreshSoftKeyLabels()) {
					this.pushSoftKeyLabels();
				}

				this.flushFocus();
			}

			if (dirtyW > 0 && dirtyH > 0) {
				this.host.repaintRegion(left, top, dirtyW, dirtyH);
			}

			this.flushIfDirty();
		} catch (Throwable ex) {
			;
		}
	}

	/**
	 * Walks the listeners from last to first, skips inactive ones and stops at the first that
	 * consumes the value.
	 */
	public final boolean dispatchToListeners(SceneNode[] listeners, int type, Object payload) {
		if (listeners != null) {
			int length = listeners.length;

			while(--length >= 0) {
				SceneNode node;
				if ((node = listeners[length]).active && node.dispatchValue(this, type, payload)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Highest-index context first; returns true as soon as any track consumes the value.
	 */
	private boolean dispatchToContexts(int type, Object payload) {
		int size = this.contexts.size();

		while(--size >= 0) {
			if (this.dispatchToListeners(((Template)this.contexts.elementAt(size)).tracks, type, payload)) {
				return true;
			}
		}

		return false;
	}

	public final void setValue(int value) {
		this.lastValue = new Integer(value);
	}

	/**
	 * Both index and count start at the given index.
	 */
	public final void setCursor(int cx, int cy, int index) {
		this.cursorX = cx;
		this.cursorY = cy;
		this.cursorCount = this.cursorIndex = index;
	}

	/**
	 * The range pulls its arguments off the stack before its code starts.
	 */
	public final void invoke(ItemRange range) {
		range.readArguments(this);
		this.executeCode(range, 0);
	}

	// Interprets the script bytecode of the range's template, starting at the range start plus offset.
	public final ScriptVm executeCode(ItemRange range, int offset) {
		Template ctx;
		byte[] code = (ctx = range.owner).data;
		int pc = offset + range.start;

		while(true) {
			byte op;
			int low;
			int high;
			// Opcodes with bit 3 clear are decoded as a whole. The others split into a value type
			// in the low three bits (0 int, 1 string, 2 boolean, 4 object, as the pop and convert
			// cases use them) and an operation in the high five bits.
			if (((op = code[pc++]) & 8) == 0) {
				switch(op) {
					case 0:
						range.resetAttributes(this);
						return this;
					case 1:
						if (this.stackTop == this.stackCapacity) {
							this.growStacks();
						}

						// Reads four operand bytes big-endian; e.g. 00 00 01 02 gives 258.
						this.intStack[this.stackTop++] = ((code[pc++] & 255) << 24) + ((code[pc++] & 255) << 16) + ((code[pc++] & 255) << 8) + (code[pc++] & 255);
						break;
					case 2:
						if (this.stackTop == this.stackCapacity) {
							this.growStacks();
						}

						// The operand byte is sign-extended, so 0xFF pushes -1.
						this.intStack[this.stackTop++] = code[pc++];
						break;
					case 3:
						if (this.stackTop == this.stackCapacity) {
							this.growStacks();
						}

						this.boolStack[this.stackTop++] = true;
						break;
					case 4:
						if (this.stackTop == this.stackCapacity) {
							this.growStacks();
						}

						this.boolStack[this.stackTop++] = false;
						break;
					case 5:
						this.pushRaw((Object)null);
						break;
					case 16:
						// Binary operators take the top value as the left operand; e.g. pushing 10
						// then 3 and running subtract (17) gives 3 - 10 = -7.
						int sum = this.intStack[--this.stackTop] + this.intStack[--this.stackTop];
						this.intStack[this.stackTop++] = sum;
						break;
					case 17:
						int diff = this.intStack[--this.stackTop] - this.intStack[--this.stackTop];
						this.intStack[this.stackTop++] = diff;
						break;
					case 18:
						int product = this.intStack[--this.stackTop] * this.intStack[--this.stackTop];
						this.intStack[this.stackTop++] = product;
						break;
					case 19:
						// A zero divisor throws ArithmeticException, which ends the run and is
						// dropped by dispatchEvent.
						int quotient = this.intStack[--this.stackTop] / this.intStack[--this.stackTop];
						this.intStack[this.stackTop++] = quotient;
						break;
					case 20:
						int remainder = this.intStack[--this.stackTop] % this.intStack[--this.stackTop];
						this.intStack[this.stackTop++] = remainder;
						break;
					case 21:
						int first = this.intStack[--this.stackTop];
						int second = this.intStack[--this.stackTop];
						this.intStack[this.stackTop++] = first < second ? first : second;
						break;
					case 22:
						first = this.intStack[--this.stackTop];
						second = this.intStack[--this.stackTop];
						this.intStack[this.stackTop++] = first > second ? first : second;
						break;
					case 32:
						boolean result = this.intStack[--this.stackTop] == this.intStack[--this.stackTop];
						this.boolStack[this.stackTop++] = result;
						break;
					case 33:
						result = this.intStack[--this.stackTop] < this.intStack[--this.stackTop];
						this.boolStack[this.stackTop++] = result;
						break;
					case 34:
						result = this.intStack[--this.stackTop] > this.intStack[--this.stackTop];
						this.boolStack[this.stackTop++] = result;
						break;
					case 35:
						result = this.boolStack[--this.stackTop] & this.boolStack[--this.stackTop];
						this.boolStack[this.stackTop++] = result;
						break;
					case 36:
						result = this.boolStack[--this.stackTop] | this.boolStack[--this.stackTop];
						this.boolStack[this.stackTop++] = result;
						break;
					case 37:
						result = !this.boolStack[--this.stackTop];
						this.boolStack[this.stackTop++] = result;
						break;
					case 38:
						Slot slot = (Slot)this.popObject();
						if (null == slot) {
							slot = Slot.EMPTY;
						}

						result = null == slot || null == slot.owner;
						this.boolStack[this.stackTop++] = result;
						break;
					case 96:
						if (this.stackTop == this.stackCapacity) {
							this.growStacks();
						}

						// The next byte, read as 0..255, indexes the template's string table.
						this.stringStack[this.stackTop++] = ctx.getString(code[pc++] & 255);
						break;
					case 97:
						// Jump offsets are signed and counted from the byte after the operand.
						byte delta = code[pc++];
						pc += delta;
						break;
					case 98:
						delta = code[pc++];
						// Conditional jumps branch when the popped boolean is false.
						if (!this.popBool()) {
							pc += delta;
						}
						break;
					case 101:
						delta = code[pc++];
						byte second2 = code[pc++];
						byte third = code[pc++];
						// Layout opcodes 101 and 117 are allowed only in a template copy.
						if (!ctx.isCopy()) {
							throw new RuntimeException();
						}

						this.layoutContext(ctx, third, delta, second2);
						break;
					case 112:
						int index = this.intStack[--this.stackTop];
						this.stringStack[this.stackTop++] = ctx.getString(index);
						break;
					case 113:
						// Same as 97 and 98 but with the offset taken from the int stack.
						pc += this.intStack[--this.stackTop];
						break;
					case 114:
						int delta2 = this.intStack[--this.stackTop];
						if (!this.popBool()) {
							pc += delta2;
						}
						break;
					case 117:
						int argTop = this.intStack[--this.stackTop];
						int argMid = this.intStack[--this.stackTop];
						int argBottom = this.intStack[--this.stackTop];
						if (!ctx.isCopy()) {
							throw new RuntimeException();
						}

						this.layoutContext(ctx, argBottom, argTop, argMid);
						break;
					case -128:
						break;
					default:
						throw new RuntimeException();
				}
			} else {
				low = op & 7;
				switch(high = op & 248) {
					case 8:
						// Discards the top value; string slots are also nulled.
						if (low == 0) {
							--this.stackTop;
						} else if (low == 1) {
							--this.stackTop;
							this.stringStack[this.stackTop] = null;
						} else if (low == 2) {
							--this.stackTop;
						} else {
							if (low != 4) {
								throw new RuntimeException();
							}

							this.popObject();
						}
						break;
					// Converts the top value to a string: ints in decimal, booleans as true or
					// false, objects as owner, a colon and the position. A string (type 1) is left
					// as it is.
					case 24:
						if (low == 0) {
							int value = this.intStack[--this.stackTop];
							this.stringStack[this.stackTop++] = String.valueOf(value);
						} else if (low != 1) {
							int k;
							boolean flag;
							if (low == 2) {
								flag = this.boolStack[--this.stackTop];
								this.stringStack[this.stackTop++] = String.valueOf(flag);
							} else {
								if (low != 4) {
									throw new RuntimeException();
								}

								Slot slot2 = (Slot)this.popObject();
								if (null == slot2) {
									slot2 = Slot.EMPTY;
								}

								BasePeer owner = slot2.owner;
								k = slot2.position;
								if (this.stackTop == this.stackCapacity) {
									this.growStacks();
								}

								this.stringStack[this.stackTop++] = String.valueOf(owner) + ":" + k;
							}
						}
						break;
					// Attribute access. A high value with bit 4 set (56, 88, 120) takes the
					// attribute index from the int stack instead of a code byte, and clearing that
					// bit gives the base: 40 leaves a track, 72 stores, 104 loads. The type in the
					// low bits must match the attribute type.
					case 40:
					case 56:
					case 72:
					case 88:
					case 104:
					case 120:
						int base = high & -17;
						TypedArray typed = ctx.getAttribute(high == base ? code[pc++] & 255 : this.popInt());
						if (low != typed.getType()) {
							throw new RuntimeException();
						}

						if (!typed.isNested()) {
							// For a plain attribute, base 104 calls writeTo and base 72 calls
							// readFrom; base 40 is rejected.
							if (base == 104) {
								typed.writeTo(this);
								continue;
							}

							if (base != 72) {
								throw new RuntimeException();
							}

							// Replacing an object value that is not null requests a collection,
							// since the old referent may now be unreachable.
							if (typed.getType() == 4 && typed.getValue() != null) {
								this.requestCollection();
							}

							typed.readFrom(this);
							continue;
						}

						StateAttribute element;
						// A dimensioned attribute first picks its element through childByKey,
						// which draws on the VM.
						if ((element = (StateAttribute)typed).hasDimensions()) {
							element = element.childByKey(this);
						}

						if (base == 104) {
							element.writeTo(this);
							continue;
						}

						if (base == 40) {
							SceneNode prev;
							if ((prev = element.lastTrack) != null) {
								element.lastTrack = null;
								prev.leave(this, 0, 0, 65535, 65535);
							}
							continue;
						}

						// After the store, the element's track may change. A new track's delayed
						// code runs at once when its delay is 0 or less; otherwise a kind-1 event
						// is scheduled and recorded in scheduledRun so only that run counts.
						element.readFrom(this);
						SceneNode node;
						ItemRange delayedCode;
						if ((node = this.switchTrack(ctx, element)) != null && (delayedCode = node.delayedCode) != null) {
							int delay;
							if ((delay = node.delay) > 0) {
								ScheduledEvent event = new ScheduledEvent(1, node, 0);
								this.scheduleEvent(event, delay);
								node.scheduledRun = event;
							} else {
								this.executeCode(delayedCode, 0);
							}
						}
						continue;
					// Calls. Base 136 (or 152) calls a template function by variable index; bases
					// 168 and 184 run the built-in numbered sub. With bit 4 set, sub and then argc
					// come from the int stack instead of two code bytes.
					case 136:
					case 152:
					case 168:
					case 184:
						base = high & -17;
						int sub;
						int argc;
						if (high == base) {
							sub = code[pc++] & 255;
							argc = code[pc++] & 255;
						} else {
							sub = this.popInt();
							argc = this.popInt();
						}

						if (base == 136) {
							ItemRange callee;
							// The callee's result type and argument count must match the call
							// site.
							if ((callee = ctx.getVariable(sub)).resultType != low || callee.count != argc) {
								throw new RuntimeException();
							}

							callee.readArguments(this);
							this.executeCode(callee, 0);
						} else {
							switch(sub) {
								case 0:
									StringBuffer buffer = new StringBuffer();

									// Pops argc strings and appends them in pop order; e.g.
									// pushing "a" then "b" with argc 2 gives "ba".
									for(int k = 0; k < argc; ++k) {
										buffer.append(this.popString());
									}

									this.pushString(buffer.toString());
									continue;
								case 1:
									this.pushBool(this.popString().equals(this.popString()));
									continue;
								case 2:
									this.pushInt(this.popString().length());
									continue;
								case 3:
									this.pushInt(millisSinceDay(this.startDay));
									continue;
								case 4:
									this.pushInt(lcgNext(this.popInt()));
									continue;
								case 5:
									this.pushString(CachingMidlet.urlEncode(this.popString()));
									continue;
								case 6:
									// Relative to this template's name. The new template is not
									// marked visible, so activating it pushes the current name
									// onto the back stack.
									String name = resolveUrl(ctx.name, this.popString());
									this.requestLoad(name, new Template(name), true);
									continue;
								case 7:
									this.loadPrevious();
									continue;
								// Same load, but marked visible so no back-stack entry is made.
								case 8:
									name = resolveUrl(ctx.name, this.popString());
									Template template;
									(template = new Template(name)).visible = true;
									this.requestLoad(name, template, true);
									continue;
								case 9:
									String tag = this.popString();
									name = resolveUrl(ctx.name, this.popString());
									// Loads a child template under a tag; a third argument gives
									// its index, which defaults to 0.
									int index = argc > 2 ? this.popInt() : 0;
									this.requestLoad(name, new Template(name, ctx, tag, index, 1), true);
									continue;
								case 10:
									this.unloadByName(ctx, this.popString());
									continue;
								case 11:
									Template parent;
									if ((parent = ctx.parent) == null) {
										this.loadPrevious();
									} else {
										this.unloadByName(parent, ctx.tag);
									}
									continue;
								case 12:
									// Preloads a resource without counting a user, so it goes
									// straight into the trimmable recency list.
									this.getOrCreateLoad(resolveUrl(ctx.name, this.popString()), false, (Object)null, true);
									continue;
								case 13:
									// The first int popped is the begin index and the second is
									// the end.
									this.pushString(this.popString().substring(this.popInt(), this.popInt()));
									continue;
								case 14:
									String text = this.popString();

									try {
										// Text that is not a valid number yields 0.
										this.pushInt(Integer.valueOf(text).intValue());
										continue;
									} catch (NumberFormatException ex) {
										this.pushInt(0);
										continue;
									}
								case 15:
									int mode;
									// Modes handled here return VM state; mode 10000 returns the
									// number of peers awaiting collection, and any other mode is
									// passed to the host.
									switch(mode = this.popInt()) {
										case 3:
											this.pushInt(this.rectX);
											continue;
										case 4:
											this.pushInt(this.rectY);
											continue;
										case 5:
											this.pushInt(this.rectW);
											continue;
										case 6:
											this.pushInt(this.rectH);
											continue;
										case 10:
											this.pushInt(this.lastValue instanceof Integer ? ((Integer)this.lastValue).intValue() : -1);
											continue;
										case 11:
											this.pushInt(this.cursorX);
											continue;
										case 12:
											this.pushInt(this.cursorY);
											continue;
										case 13:
											this.pushInt(this.cursorIndex);
											continue;
										case 14:
											this.pushInt(this.cursorCount);
											continue;
										case 15:
											this.pushInt(this.inputEnabled ? 1 : 0);
											continue;
										case 10000:
											this.pushInt(this.pendingItems.size());
											continue;
										default:
											this.pushInt(this.host.getIntAttribute(mode));
											continue;
									}
								case 16:
									this.pushString(this.host.getStringAttribute(this.popInt()));
									continue;
								case 17: {
									String s = this.popString();
									int arg1 = this.popInt();
									int arg2 = this.popInt();
									int arg3 = this.popInt();
									this.pushInt(this.host.stringWidth(s, arg1, arg2, arg3));
									continue;
								}
								case 18: {
									int arg1 = this.popInt();
									int arg2 = this.popInt();
									int arg3 = this.popInt();
									this.pushInt(this.host.getFontHeight(arg1, arg2, arg3));
									continue;
								}
								case 20:
									this.pushBool(this.host.checkCapability(this.popInt()));
									continue;
								case 21:
									name = resolveUrl(ctx.name, this.popString());
									this.host.openUrl(name);
									continue;
								case 22:
									this.host.callNumber(this.popString());
									continue;
								case 23:
									name = this.popString();
									if ("/*".equals(name)) {
										this.clearAll();
									} else {
										name = resolveUrl(ctx.name, name);
										this.unloadName(name);
									}

									this.queueForLoader(name, INVALIDATE_MARKER);
									continue;
								case 24:
									this.popString();
									continue;
								case 25:
									this.pushBool(this.loadBag(this.popString()));
									continue;
								case 26:
									// The bag name is popped first, then the index, then the
									// value. All setters fail when the bag is not loaded or the
									// index is negative, and they grow the bag as needed.
									this.pushBool(this.setBagItem(this.popString(), this.popInt(), this.popString()));
									continue;
								case 27:
									this.pushBool(this.setBagItem(this.popString(), this.popInt(), new Integer(this.popInt())));
									continue;
								case 28:
									this.pushBool(this.setBagItem(this.popString(), this.popInt(), this.popBool() ? TRUE_VALUE : FALSE_VALUE));
									continue;
								case 29:
									Object value = this.getBagItem(this.popString(), this.popInt());
									// A third argument supplies the fallback used when the item is
									// missing or of another type; without it the fallback is "", 0
									// or false.
									String fallback = argc == 3 ? this.popString() : "";
									this.pushString(value instanceof String ? (String)value : fallback);
									continue;
								case 30:
									value = this.getBagItem(this.popString(), this.popInt());
									int fallback2 = argc == 3 ? this.popInt() : 0;
									this.pushInt(value instanceof Integer ? ((Integer)value).intValue() : fallback2);
									continue;
								case 31:
									value = this.getBagItem(this.popString(), this.popInt());
									boolean fallback3 = argc == 3 ? this.popBool() : false;
									this.pushBool(value == TRUE_VALUE ? true : (value == FALSE_VALUE ? false : fallback3));
									continue;
								case 32:
									this.pushBool(this.storeBag(this.popString()));
									continue;
								case 33:
									this.pushBool(this.clearBagItem(this.popString(), this.popInt()));
									continue;
								case 34:
									this.pushBool(this.removeBag(this.popString()));
									continue;
								case 35:
									this.pushBool(this.forgetBag(this.popString()));
									continue;
								case 36:
									this.pushBool(this.host.supportsFeature(this.popInt()));
									continue;
								case 37:
									this.pushInt(currentDay());
									continue;
								case 74:
									int flag = this.popInt();
									// With flag 0 or 1, pushes the current event payload as a
									// string, or "" when there is none.
									this.pushString(this.lastValue != null && (flag == 0 || flag == 1) ? (String)this.lastValue : "");
									continue;
								case 76: {
									String s = this.popString();
									int arg1 = this.popInt();
									int arg2 = this.popInt();
									int arg3 = this.popInt();
									int arg4 = this.popInt();
									this.pushInt(this.host.getWrappedTextHeight(s, arg1, arg2, arg3, arg4));
									continue;
								}
								case 81:
									this.pushInt(this.popString().charAt(this.popInt()));
									continue;
								case 84:
									this.popString();
									this.pushBool(false);
									continue;
								case 85:
									// Wraps the resolved peer in a slot with position -1; an
									// unknown name gives an empty owner.
									BasePeer peer = this.resolveItem(this.popString());
									this.pushObject(new Slot(peer, -1));
									continue;
								case 86:
									Template target = ctx.isCopy() ? ctx : (Template)null;
									this.pushObject(new Slot(target, -1));
									continue;
								case 87:
									Slot holder = this.popFrame();
									name = this.popString();
									BasePeer owner = holder.owner;
									this.pushBool(null != owner && owner.findIndex(name) >= 0);
									continue;
								case 88:
									holder = this.popFrame();
									String name2 = this.popString();
									BasePeer owner2;
									// An owner that lacks the named interface gives a slot with
									// null owner and position -1.
									int index2 = (owner2 = holder.owner) != null ? owner2.findIndex(name2) : -1;
									if (-1 == index2) {
										owner2 = null;
									}

									this.pushObject(new Slot(owner2, index2));
									continue;
								case 89:
									Slot first = this.popFrame();
									Slot second = this.popFrame();
									this.pushBool(first.owner == second.owner);
									continue;
								case 90:
									typed = ctx.getAttribute(this.popInt());
									// Pops the attribute index, then argc - 1 sizes, and resizes;
									// object arrays request a collection.
									int[] sizes = new int[argc - 1];

									for(int k = 0; k < argc - 1; ++k) {
										sizes[k] = this.popInt();
									}

									typed.resize(sizes);
									if (typed.getType() == 4) {
										this.requestCollection();
									}
									continue;
								case 91:
									typed = ctx.getAttribute(this.popInt());
									int dim = this.popInt();
									this.pushInt(typed.getSizes()[dim]);
									continue;
								default:
									// An unknown built-in discards its arguments and pushes a
									// placeholder of the result type, but then throws.
									int k = argc;

									while(--k >= 0) {
										this.popAndClear();
									}

									switch(low) {
										case 0:
											this.pushInt(0);
											break;
										case 1:
											this.pushString("");
											break;
										case 2:
											this.pushBool(false);
									}

									throw new RuntimeException();
							}
						}
						continue;
					case 232:
					case 248:
						int arg;
						// With bit 4 set, the method number comes from the int stack and the next
						// int is discarded; otherwise it comes from one code byte and the
						// following byte is skipped. The target slot is popped next.
						if ((op & 16) != 0) {
							arg = this.popInt();
							this.popInt();
						} else {
							arg = code[pc++] & 255;
							++pc;
						}

						Slot slot2 = this.popFrame();
						ArgumentReader reader = new ArgumentReader(this, range.owner);

						try {
							reader.apply(slot2, arg);
							continue;
						} catch (NullPointerException ex) {
							throw new RuntimeException();
						}
					default:
						throw new RuntimeException();
				}
			}
		}
	}

	/**
	 * Queued so the values are assigned under the VM lock at dispatch time; until then
	 * markQueuedArguments keeps any Slot values in them reachable.
	 */
	public final void invokeWith(ItemRange range, Object[] values) {
		Object[] pair = new Object[]{range, values};
		this.enqueueEvent(new ScheduledEvent(14, pair, 0));
	}

	/**
	 * Delivered as kind 15, whose dispatch calls the peer's handleMessage and always counts as a
	 * change.
	 */
	public final void enqueueCall(BasePeer peer, Object payload) {
		Object[] pair;
		(pair = new Object[2])[0] = peer;
		pair[1] = payload;
		this.enqueueEvent(new ScheduledEvent(15, pair, 0));
	}

	/**
	 * Returns null when the selected track is unchanged. Otherwise it leaves the old track,
	 * activates the new one at the template's offset and returns it.
	 */
	private SceneNode switchTrack(Template ctx, StateAttribute element) {
		SceneNode prev = element.lastTrack;
		SceneNode next = element.findTrack();
		if (prev == next) {
			return null;
		} else {
			element.lastTrack = next;
			if (prev != null) {
				prev.leave(this, 0, 0, 65535, 65535);
			}

			if (next != null) {
				next.activate(this, ctx.active, ctx.offsetX, ctx.offsetY, 0, 0, 65535, 65535);
			}

			return next;
		}
	}

	/**
	 * A top-level template replaces the current one, deactivated with its track links kept. A
	 * child needs an enabled parent and replaces any sibling with the same tag. The loop below
	 * finds the insert position: for indices [0, 2, 5] and a new index 3 it stops at 2 and inserts
	 * after it, giving [0, 2, 3, 5]; equal indices go after the existing ones.
	 */
	private boolean activateContext(Template ctx) {
		Template parent;
		if ((parent = ctx.parent) == null) {
			if (this.currentContext != null) {
				this.deactivateContext(this.currentContext, true);
				if (!ctx.visible) {
					this.recentNames.addElement(this.currentContext.name);
				}
			}

			this.currentContext = ctx;
		} else {
			if (!parent.enabled) {
				return false;
			}

			this.unloadByName(parent, ctx.tag);
			parent.addChildTemplate(ctx);
		}

		ctx.attachTracks();
		ctx.enabled = true;
		int size = this.contexts.size();

		while(--size >= 0 && ctx.index < ((Template)this.contexts.elementAt(size)).index) {
			;
		}

		this.contexts.insertElementAt(ctx, ++size);
		return true;
	}

	private void unloadByName(Template ctx, String name) {
		Template child;
		if ((child = ctx.takeChildTemplate(name)) != null) {
			this.deactivateContext(child, false);
		}

	}

	/**
	 * Children are deactivated first. When z is false each track is also detached from its owning
	 * attribute; when true those links stay.
	 */
	private void deactivateContext(Template ctx, boolean z) {
		Enumeration enumeration;
		if (null != (enumeration = ctx.getChildren())) {
			while(enumeration.hasMoreElements()) {
				this.deactivateContext((Template)enumeration.nextElement(), z);
			}
		}

		SceneNode[] tracks;
		if ((tracks = ctx.tracks) != null) {
			SceneNode[] nodes = tracks;
			int length = tracks.length;

			for(int i1 = 0; i1 < length; ++i1) {
				SceneNode node;
				StateAttribute owner = (node = nodes[i1]).owner;
				if (!z && null != owner) {
					owner.removeTrack(node);
				}

				if (node.active) {
					node.leave(this, 0, 0, 65535, 65535);
				}
			}
		}

		this.contexts.removeElement(ctx);
		ctx.enabled = false;
		this.requestCollection();
	}

	/**
	 * With no history left, the whole application is unloaded.
	 */
	private void loadPrevious() {
		int i1;
		if ((i1 = this.recentNames.size() - 1) >= 0) {
			String name = (String)this.recentNames.elementAt(i1);
			this.recentNames.removeElementAt(i1);
			Template template;
			(template = new Template(name)).visible = true;
			this.requestLoad(name, template, true);
		} else {
			this.unloadAll();
		}

		this.requestCollection();
	}

	public final PendingMessage requestLoad(String s1, Object o, boolean z) {
		return this.getOrCreateLoad(s1, true, o, z);
	}

	/**
	 * Drops one user of a load. When the count reaches zero and the cache still holds this
	 * message, InputElement loads are taken out of the loader queue and the cache entirely. Other
	 * loads go to the front of the recency list, which is then trimmed.
	 */
	public final void releaseLoad(PendingMessage msg, Object o) {
		if (o != null) {
			this.removeWaiter(msg, o);
		}

		boolean isFocus = o instanceof InputElement;
		if (msg.decrement(isFocus) == 0) {
			String name = msg.name;
			if (isFocus) {
				this.dropFromLoader(msg);
			}

			if (this.pendingByName2.get(name) == msg) {
				if (isFocus) {
					this.pendingByName2.remove(name);
					return;
				}

				this.loadOrder.insertElementAt(name, 0);
				this.trimTo(this.cacheLimit);
			}
		}

	}

	/**
	 * Finds or creates the shared load for a name. Counted requests on an existing load that make
	 * increment return 0 take the name off the recency list so it cannot be trimmed. If a value is
	 * already present it is delivered at once; otherwise the requester waits.
	 */
	private PendingMessage getOrCreateLoad(String name, boolean counted, Object o, boolean persistent) {
		boolean isFocus = o instanceof InputElement;
		PendingMessage msg;
		if ((msg = (PendingMessage)this.pendingByName2.get(name)) != null) {
			if (counted && msg.increment(isFocus) == 0) {
				this.loadOrder.removeElement(name);
			}
		} else {
			msg = new PendingMessage(name, persistent);
			this.pendingByName2.put(name, msg);
			if (counted) {
				msg.increment(isFocus);
			} else {
				// An uncounted new load is trimmable from the start.
				this.loadOrder.insertElementAt(name, 0);
				this.trimTo(this.cacheLimit);
			}

			this.queueForLoader(name, msg);
		}

		if (o != null) {
			Object cached;
			if ((cached = msg.value) != null) {
				if (o instanceof Template) {
					Template ctx = (Template)o;
					this.releaseLoad(msg, ctx);
					if (cached == PendingMessage.FAILED) {
						;
					} else {
						this.loadContextBytes(ctx, (byte[])cached);
					}
				} else if (isFocus) {
					InputElement focus = (InputElement)o;
					this.enqueueFocusItem(cached == PendingMessage.FAILED ? 11 : 10, focus);
				} else if (o instanceof BasePeer) {
					((BasePeer)o).loadFinished(msg);
				}
			} else {
				this.addWaiter(msg, o);
			}
		}

		return msg;
	}

	/**
	 * Name and entry are added together in one lock so run always finds complete pairs.
	 */
	private void queueForLoader(String s1, Object o) {
		synchronized(this.messageQueue) {
			this.messageQueue.addElement(s1);
			this.messageQueue.addElement(o);
			this.messageQueue.notifyAll();
		}
	}

	/**
	 * Removes the last queued occurrence of the entry together with the name just before it.
	 */
	private void dropFromLoader(Object o) {
		synchronized(this.messageQueue) {
			int index;
			if ((index = this.messageQueue.lastIndexOf(o)) != -1) {
				this.messageQueue.removeElementAt(index);
				this.messageQueue.removeElementAt(index - 1);
			}

		}
	}

	private void addWaiter(PendingMessage msg, Object o) {
		Vector waiters;
		if ((waiters = (Vector)this.listenersByKey.get(msg)) == null) {
			waiters = new Vector(1);
			this.listenersByKey.put(msg, waiters);
		}

		waiters.addElement(o);
	}

	private void removeWaiter(PendingMessage msg, Object o) {
		Vector waiters;
		if ((waiters = (Vector)this.listenersByKey.get(msg)) != null) {
			waiters.removeElement(o);
			if (waiters.size() == 0) {
				this.listenersByKey.remove(msg);
			}
		}

	}

	/**
	 * The waiter list is removed before delivery, so each waiter is notified once. Templates are
	 * released and parsed (skipped on failure), input elements get a focus event with code 10 or
	 * 11, and other kinds get their own callbacks.
	 */
	private void notifyWaiters(PendingMessage msg) {
		Vector waiters;
		if ((waiters = (Vector)this.listenersByKey.remove(msg)) != null) {
			Object cached = msg.value;
			int size = waiters.size();

			for(int i1 = 0; i1 < size; ++i1) {
				Object o;
				if ((o = waiters.elementAt(i1)) instanceof Template) {
					Template ctx = (Template)o;
					this.releaseLoad(msg, ctx);
					if (cached != PendingMessage.FAILED) {
						this.loadContextBytes(ctx, (byte[])cached);
					}
				} else if (o instanceof InputElement) {
					InputElement focus = (InputElement)o;
					this.enqueueFocusItem(cached == PendingMessage.FAILED ? 11 : 10, focus);
				} else if (o instanceof BasePeer) {
					((BasePeer)o).loadFinished(msg);
				} else if (o instanceof CharCodeTable) {
					((CharCodeTable)o).parse(msg);
				}
			}

		}
	}

	/**
	 * Parses the bytes into a detached template and caches it under the name only if nothing, not
	 * even a built-in factory, already answers to that name.
	 */
	public final void storeResource(String s1, String s2, byte[] bs) {
		Template template;
		if (parseContext(template = new Template(s2, (Template)null, s1, 0, 2), (byte[])bs) && null == this.getCachedObject(s1)) {
			this.resourceCache.put(s1, template);
		}

	}

	private void loadContextBytes(Template ctx, byte[] bs) {
		if (parseContext(ctx, bs)) {
			this.enqueueContext(ctx);
		}
	}

	/**
	 * Returns false when reading fails with an IOException; the template may then be partly
	 * filled.
	 */
	private static boolean parseContext(Template ctx, byte[] bs) {
		boolean z = false;
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));

		try {
			Template.readInto(ctx, stream);
			z = true;
		} catch (IOException ex) {
			;
		}

		return z;
	}

	private void clearAll() {
		this.pendingByName2.clear();
		this.trimTo(0);
	}

	private void unloadName(String s1) {
		this.pendingByName2.remove(s1);
		this.loadOrder.removeElement(s1);
	}

	private void trimCache() {
		this.trimTo(0);
	}

	/**
	 * Removes names from the tail until the list size equals the limit; e.g. size 5 and limit 3
	 * removes positions 4 and 3 along with their cache entries.
	 */
	private void trimTo(int index) {
		int size = this.loadOrder.size();

		while(--size >= index) {
			this.pendingByName2.remove(this.loadOrder.elementAt(size));
			this.loadOrder.removeElementAt(size);
		}

	}

	/**
	 * Blocks until the queue is stopped, handling events one by one as they fall due.
	 */
	public final void drainEvents() {
		ScheduledEvent event;
		while((event = this.takeEvent()) != null) {
			this.dispatchEvent(event);
		}

	}

	private void enqueueEvent(ScheduledEvent event) {
		this.scheduleEvent(event, 0);
	}

	/**
	 * While running, the due time is now relative to epochOffset plus the delay; otherwise it is
	 * just the delay. The event goes after every event with time less than or equal to it, so
	 * equal times keep FIFO order. Waiters are woken only when the new event becomes the head.
	 */
	private void scheduleEvent(ScheduledEvent event, int delay) {
		ScheduledEvent head = this.eventQueue;
		synchronized(head) {
			event.time = (this.runState == 1 ? millisSinceDay(0) - this.epochOffset : 0) + delay;
			ScheduledEvent cur = head;

			ScheduledEvent next;
			for(next = head.next; next != head && next.time <= event.time; next = next.next) {
				cur = next;
			}

			event.next = cur.next;
			cur.next = event;
			if (cur == head) {
				head.notifyAll();
			}

		}
	}

	/**
	 * Returns the head once it is due within 1 ms, otherwise waits for the remaining time. While
	 * paused or empty it waits in long slices; it returns null once stopped or when interrupted.
	 */
	private ScheduledEvent takeEvent() {
		ScheduledEvent head = this.eventQueue;
		synchronized(head) {
			try {
				while(this.runState != 3) {
					if (this.runState != 2 && head.next != head) {
						ScheduledEvent next = head.next;
						int now = millisSinceDay(0) - this.epochOffset;
						int remaining;
						if ((remaining = next.time - now) <= 1) {
							head.next = next.next;
							next.next = null;
							return next;
						}

						head.wait((long)remaining);
					} else {
						head.wait(1000000L);
					}
				}

				return null;
			} catch (InterruptedException ex) {
				return null;
			}
		}
	}

	/**
	 * Turns due times into remaining delays. E.g. an event due at 5000 paused at 4200 keeps 800,
	 * and since resume resets epochOffset it fires 800 ms after resuming.
	 */
	private void pauseQueue() {
		ScheduledEvent head = this.eventQueue;
		synchronized(head) {
			if (this.runState == 1) {
				this.runState = 2;
				int now = millisSinceDay(0) - this.epochOffset;

				for(ScheduledEvent cur = head.next; cur != head; cur = cur.next) {
					cur.time -= now;
				}

				head.notifyAll();
			}

		}
	}

	private void resumeQueue() {
		synchronized(this.eventQueue) {
			if (this.runState == 2) {
				this.epochOffset = millisSinceDay(0);
				this.runState = 1;
				this.eventQueue.notifyAll();
			}

		}
	}

	private void stopQueue() {
		synchronized(this.eventQueue) {
			this.runState = 3;
			this.eventQueue.notifyAll();
		}
	}

	public final void pushInt(int value) {
		if (this.stackTop == this.stackCapacity) {
			this.growStacks();
		}

		this.intStack[this.stackTop++] = value;
	}

	public final int popInt() {
		return this.intStack[--this.stackTop];
	}

	public final void pushBool(boolean value) {
		if (this.stackTop == this.stackCapacity) {
			this.growStacks();
		}

		this.boolStack[this.stackTop++] = value;
	}

	public final boolean popBool() {
		return this.boolStack[--this.stackTop];
	}

	public final void pushString(String value) {
		if (this.stackTop == this.stackCapacity) {
			this.growStacks();
		}

		this.stringStack[this.stackTop++] = value;
	}

	public final String popString() {
		String value = this.stringStack[--this.stackTop];
		this.stringStack[this.stackTop] = null;
		return value;
	}

	/**
	 * Called only when stackTop equals capacity, so it doubles the capacity, e.g. 16 to 32, and
	 * copies the live part of all four arrays.
	 */
	private void growStacks() {
		int capacity;
		String[] strings = new String[capacity = this.stackTop * 2];
		System.arraycopy(this.stringStack, 0, strings, 0, this.stackTop);
		this.stringStack = strings;
		int[] ints;
		System.arraycopy(this.intStack, 0, ints = new int[capacity], 0, this.stackTop);
		this.intStack = ints;
		boolean[] bools;
		System.arraycopy(this.boolStack, 0, bools = new boolean[capacity], 0, this.stackTop);
		this.boolStack = bools;
		Object[] objects;
		System.arraycopy(this.objectStack, 0, objects = new Object[capacity], 0, this.stackTop);
		this.objectStack = objects;
		this.stackCapacity = capacity;
	}

	public final void pushObject(Slot slot) {
		this.pushRaw(slot);
	}

	/**
	 * A null object slot is read as Slot.EMPTY, so callers always get a slot.
	 */
	public final Slot popFrame() {
		Slot slot = (Slot)this.popObject();
		if (null == slot) {
			slot = Slot.EMPTY;
		}

		return slot;
	}

	private void pushRaw(Object value) {
		if (this.stackTop == this.stackCapacity) {
			this.growStacks();
		}

		this.objectStack[this.stackTop++] = value;
	}

	private Object popObject() {
		return this.objectStack[--this.stackTop];
	}

	/**
	 * Nulls the object and string slots so no references linger after a run.
	 */
	private void clearStacks() {
		int top = this.stackTop;

		while(--top >= 0) {
			this.objectStack[top] = null;
			this.stringStack[top] = null;
		}

		this.stackTop = 0;
	}

	public final void popAndClear() {
		this.objectStack[--this.stackTop] = null;
		this.stringStack[this.stackTop] = null;
	}

	public final void popN(int count) {
		// count is a mask of flags, each with one value on the stack: one pop for each set bit.
		while(count != 0) {
			this.popAndClear();
			count &= count - 1;
		}

	}

	// Park-Miller minimal standard generator, computed with Schrage's method.
	private static int lcgNext(int seed) {
		// A zero seed is treated as 1.
		if (seed == 0) {
			seed = 1;
		}

		int quotient = seed / 127773;
		int next;
		if ((next = 16807 * (seed % 127773) - 2836 * quotient) >= 0) {
			return next;
		} else {
			return next + Integer.MAX_VALUE;
		}
	}

	public static String resolveUrl(String s1, String s2) {
		if (s2 != null && s2.length() != 0) {
			if (s2.indexOf(58) != -1) {
				return s2;
			} else {
				StringBuffer buffer = new StringBuffer(s1);
				boolean relative = s2.charAt(0) != '/';
				int pathStart;
				if ((pathStart = s1.indexOf(58) + 1) > 0 && s1.startsWith("//", pathStart)) {
					pathStart += 2;
				}

				if (relative) {
					int lastIndexOf;
					if ((lastIndexOf = s1.lastIndexOf(47)) >= pathStart) {
						buffer.setLength(lastIndexOf);
					}

					buffer.append('/');
				} else {
					int indexOf;
					if ((indexOf = s1.indexOf(47, pathStart)) != -1) {
						buffer.setLength(indexOf);
					}
				}

				buffer.append(s2);
				return buffer.toString();
			}
		} else {
			return s1;
		}
	}

	public static boolean matchesSuffix(String s1, String s2) {
		return matchesSuffixChar(s1, s2, '?');
	}

	/**
	 * True when the part before the last c1 (or the whole string) ends in '.' plus s2, ignoring
	 * case, with at least one character before the dot; e.g. "a.PNG?x=1" matches "png".
	 */
	private static boolean matchesSuffixChar(String s1, String s2, char c1) {
		int lastIndexOf;
		if ((lastIndexOf = s1.lastIndexOf(c1)) == -1) {
			lastIndexOf = s1.length();
		}

		int length = s2.length();
		int start;
		return (start = lastIndexOf - length) > 0 && s1.charAt(start - 1) == '.' && s1.regionMatches(true, start, s2, 0, length);
	}

	/**
	 * False when either array is null or shorter than count.
	 */
	private static boolean startsWithBytes(byte[] data, byte[] prefix, int count) {
		boolean matches = false;
		if (data != null && prefix != null) {
			if (data.length >= count && prefix.length >= count) {
				matches = true;

				for(int i = 0; i < count && matches; ++i) {
					if (data[i] != prefix[i]) {
						matches = false;
					}
				}
			}

			return matches;
		} else {
			return false;
		}
	}

	public static boolean isPng(byte[] data) {
		byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
		boolean matched;
		return matched = startsWithBytes(data, signature, signature.length);
	}

	public static boolean isGif(byte[] data) {
		byte[] signature = new byte[]{71, 73, 70};
		boolean matched;
		return matched = startsWithBytes(data, signature, signature.length);
	}

	public static boolean isJpeg(byte[] data) {
		byte[] signature = new byte[]{-1, -40};
		boolean matched;
		return matched = startsWithBytes(data, signature, signature.length);
	}

	private static String httpPath(String s1) {
		int start;
		if ((start = s1.indexOf(58) + 1) == 0) {
			return s1;
		} else if (!s1.startsWith("http")) {
			return null;
		} else {
			if (s1.startsWith("//", start)) {
				start += 2;
			}

			int slash;
			if ((slash = s1.indexOf(47, start)) == -1) {
				return null;
			} else {
				int query;
				if ((query = s1.indexOf(63, slash)) == -1) {
					query = s1.length();
				}

				return s1.substring(slash, query);
			}
		}
	}

	/**
	 * Copies in 128-byte chunks until read returns 0 or less.
	 */
	private static byte[] readAll(InputStream input) throws IOException {
		byte[] chunk = new byte[128];
		ByteArrayOutputStream out = new ByteArrayOutputStream(512);

		int read;
		while((read = input.read(chunk)) > 0) {
			out.write(chunk, 0, read);
		}

		return out.toByteArray();
	}

	/**
	 * Loader loop. For each queued name it announces the start (type 2) and success (type 3) to
	 * scripts as kind-6 events, or failure (type 1) when anything throws. The finally step always
	 * posts a completion, with FAILED when no result was produced, so waiters are never left
	 * hanging. Invalidation entries only tell the host to drop its cached copy.
	 */
	public final void run() {
		while(true) {
			String name;
			Object entry;
			try {
				synchronized(this.messageQueue) {
					while(this.runState != 3 && this.messageQueue.isEmpty()) {
						this.messageQueue.wait();
					}

					if (this.runState == 3) {
						return;
					}

					name = (String)this.messageQueue.elementAt(0);
					this.messageQueue.removeElementAt(0);
					entry = this.messageQueue.elementAt(0);
					this.messageQueue.removeElementAt(0);
				}
			} catch (InterruptedException ex) {
				break;
			}

			PendingMessage msg = null;
			if (entry instanceof PendingMessage) {
				msg = (PendingMessage)entry;
			}

			try {
				if (entry != INVALIDATE_MARKER) {
					this.enqueueObject(2, name);
					this.maybeCollect(false);
					Object result = null;

					try {
						// Persistent loads are decoded into script bytes or an image; others keep
						// the raw bytes.
						result = msg.persistent ? this.decodeBytes(name, this.loadBytes(name)) : this.loadBytes(name);
						this.enqueueObject(3, name);
					} finally {
						this.enqueueLoad(msg, result != null ? result : PendingMessage.FAILED);
					}
				} else {
					this.host.invalidateCached(name);
				}
			} catch (Throwable ex) {
				this.enqueueObject(1, name);
			}
		}

	}

	private void wakeQueue() {
		synchronized(this.messageQueue) {
			this.messageQueue.notifyAll();
		}
	}

	/**
	 * A bundled class resource at the URL's path is tried first, then the host cache, then the
	 * network. Fetched data is cached unless the name contains "_nocache", and compressed bundles
	 * are unpacked instead.
	 */
	private byte[] loadBytes(String s1) throws Exception {
		String path;
		InputStream resource;
		if ((path = httpPath(s1)) != null && (resource = this.getClass().getResourceAsStream(path)) != null) {
			try {
				return readAll(resource);
			} finally {
				resource.close();
			}
		} else {
			byte[] raw;
			if ((raw = this.host.getCached(s1)) == null) {
				raw = this.host.fetchUrl(s1);
				if (s1.indexOf("_nocache") == -1) {
					if (isCompressed(raw)) {
						raw = this.readPacked(s1, new DataInputStream(new ByteArrayInputStream(raw)));
					} else {
						this.host.putCached(s1, raw);
					}
				}
			}

			return raw;
		}
	}

	/**
	 * Data that starts with the four-byte script signature is returned raw; anything else goes to
	 * the host as an image.
	 */
	private Object decodeBytes(String s1, byte[] bs) throws Exception {
		return bs.length >= 4 && bs[0] == 117 && bs[1] == 106 && bs[2] == 98 && bs[3] == 99 ? bs : this.host.createImage(bs);
	}

	/**
	 * Big-endian groups of seven bits, with the high bit marking that more bytes follow; e.g.
	 * bytes 0x81 0x00 give 128.
	 */
	private static int readVarInt(DataInputStream stream) throws IOException {
		byte current;
		int value = (current = stream.readByte()) & 127;

		while((current & 128) != 0) {
			current = stream.readByte();
			value = value << 7 | current & 127;
		}

		return value;
	}

	private static boolean isCompressed(byte[] bs) {
		return bs != null && bs.length >= 4 && bs[0] == -126 && bs[1] == -6 && bs[2] == 89 && bs[3] == -77;
	}

	// Unpacks a bundle: every entry except the main one is cached under its resolved name; the main entry is returned.
	private byte[] readPacked(String s1, DataInputStream stream) throws Exception {
		// The header must match, and the count must not exceed the bytes left. Each entry's offset
		// and length must fit in the remaining data, which is marked so each entry can be read by
		// seeking from its start. Entries already in the host cache are not overwritten.
		if (-2097522253 != stream.readInt()) {
			throw new IOException();
		} else {
			readVarInt(stream);
			if (65536 != readVarInt(stream)) {
				throw new IOException();
			} else {
				readVarInt(stream);
				int mainIndex = readVarInt(stream);
				stream.readUTF();
				readVarInt(stream);
				int count;
				if ((count = readVarInt(stream)) < 0 || count > stream.available()) {
					throw new IOException();
				}

				String[] names = new String[count];
				int[] offsets = new int[count];
				int[] lengths = new int[count];
				int total = 0;

				for(int i = 0; i < count; ++i) {
					readVarInt(stream);
					names[i] = stream.readUTF();
					offsets[i] = readVarInt(stream);
					lengths[i] = readVarInt(stream);
					if (offsets[i] < 0 || lengths[i] < 0) {
						throw new IOException();
					}

					total += lengths[i];
					readVarInt(stream);
				}

				int available = stream.available();
				for(int i = 0; i < count; ++i) {
					if (offsets[i] > available || lengths[i] > available - offsets[i]) {
						throw new IOException();
					}
				}

				stream.mark(total);
				String mainName = null;
				byte[] mainBytes = null;

				for(int i = 0; i < count; ++i) {
					stream.reset();
					if (stream.skipBytes(offsets[i]) != offsets[i]) {
						throw new IOException();
					}

					byte[] chunk = new byte[lengths[i]];
					stream.readFully(chunk);
					String key = resolveUrl(s1, names[i]);
					if (i != mainIndex) {
						if (this.host.getCached(key) == null) {
							this.host.putCached(key, chunk);
						}
					} else {
						mainBytes = chunk;
						mainName = s1;
					}
				}

				if (mainBytes != null && this.host.getCached(mainName) == null) {
					this.host.putCached(mainName, mainBytes);
				}

				return mainBytes;
			}
		}
	}

	/**
	 * Replaces any in-memory bag of that name with the stored one; a failed read returns false and
	 * leaves the old bag.
	 */
	private boolean loadBag(String s1) {
		try {
			this.bagTables.put(s1, deserializeBag(this.host.loadStore(s1)));
			return true;
		} catch (Exception ex) {
			(new StringBuffer()).append("bagLoad").append(" ").append(s1).toString();
			return false;
		}
	}

	private Object getBagItem(String s1, int i1) {
		Vector bag;
		if ((bag = (Vector)this.bagTables.get(s1)) != null && i1 >= 0 && i1 < bag.size()) {
			return bag.elementAt(i1);
		} else {
			return null;
		}
	}

	/**
	 * Needs a loaded bag and a non-negative index; the bag grows to fit the index.
	 */
	private boolean setBagItem(String s1, int i1, Object o) {
		Vector bag;
		if ((bag = (Vector)this.bagTables.get(s1)) != null && i1 >= 0) {
			if (i1 >= bag.size()) {
				bag.setSize(i1 + 1);
			}

			bag.setElementAt(o, i1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An index past the end still reports success without changing anything.
	 */
	private boolean clearBagItem(String s1, int i1) {
		Vector bag;
		if ((bag = (Vector)this.bagTables.get(s1)) != null && i1 >= 0) {
			if (i1 < bag.size()) {
				bag.setElementAt((Object)null, i1);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes the in-memory bag to the host store; false when it is not loaded or the write fails.
	 */
	private synchronized boolean storeBag(String s1) {
		Vector bag;
		if ((bag = (Vector)this.bagTables.get(s1)) != null) {
			try {
				this.host.saveStore(s1, serializeBag(bag));
				return true;
			} catch (Exception ex) {
				(new StringBuffer()).append("bagStore").append(" ").append(s1).toString();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Drops the bag from memory and deletes its store; false only if deleting throws.
	 */
	private boolean removeBag(String s1) {
		try {
			this.forgetBag(s1);
			CachingMidlet.deleteStore(s1);
			return true;
		} catch (Exception ex) {
			(new StringBuffer()).append("bagRemove").append(" ").append(s1).toString();
			return false;
		}
	}

	private boolean forgetBag(String s1) {
		this.bagTables.remove(s1);
		return true;
	}

	// Item tags: 'N' null, 'F' false, 'T' true, 'I' int, 'S' string; ints 0..63 are written as a single byte.
	private static byte[] serializeBag(Vector bag) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out;
		(out = new DataOutputStream(bytes)).writeInt(105005383);
		int size = bag.size();
		out.writeShort(size);

		for(int i1 = 0; i1 < size; ++i1) {
			int intValue;
			Object item;
			if ((item = bag.elementAt(i1)) == null) {
				out.write(78);
			} else if (item == FALSE_VALUE) {
				out.write(70);
			} else if (item == TRUE_VALUE) {
				out.write(84);
			} else if (item instanceof Integer) {
				// The mask keeps only values 0..63, which fit in one byte below every tag letter.
				if (((intValue = ((Integer)item).intValue()) & -64) == 0) {
					out.write(intValue);
				} else {
					out.write(73);
					out.writeInt(intValue);
				}
			} else {
				out.write(83);
				out.writeUTF((String)item);
			}
		}

		return bytes.toByteArray();
	}

	/**
	 * Null input or a wrong header gives an empty bag. Byte values 0..63 are read back as ints,
	 * and tag 'N' or any unknown tag leaves the item null.
	 */
	private static Vector deserializeBag(byte[] bs) throws IOException {
		Vector bag = new Vector();
		DataInputStream stream;
		if (bs != null && (stream = new DataInputStream(new ByteArrayInputStream(bs))).readInt() == 105005383) {
			short count = stream.readShort();
			bag.setSize(count);

			for(int i1 = 0; i1 < count; ++i1) {
				Object o = null;
				int tag;
				if (((tag = stream.readUnsignedByte()) & -64) == 0) {
					o = new Integer(tag);
				} else {
					switch(tag) {
						case 70:
							o = FALSE_VALUE;
							break;
						case 73:
							o = new Integer(stream.readInt());
							break;
						case 83:
							o = stream.readUTF();
							break;
						case 84:
							o = TRUE_VALUE;
					}
				}

				bag.setElementAt(o, i1);
			}
		}

		return bag;
	}

	public final int getScreenMode() {
		return this.host.defaultFontSize;
	}

	/**
	 * Falls back to a built-in factory and caches it under the name when one exists.
	 */
	private Object getCachedObject(String s1) {
		Object cached;
		if (null == (cached = this.resourceCache.get(s1))) {
			cached = createBuiltin(s1);
			if (null != cached) {
				this.resourceCache.put(s1, cached);
			}
		}

		return cached;
	}

	/**
	 * Maps a fixed set of names to module factories; any other name gives null.
	 */
	private static Object createBuiltin(String s1) {
		if (s1.equals("com_dalvavan_Properties")) {
			return new PropertiesWrapperFactory();
		} else if (s1.equals("uie_att_ContactList")) {
			return new ContactListWrapperFactory();
		} else if (s1.equals("uie_Media")) {
			return new MediaPlayerWrapperFactory();
		} else if (s1.equals("XMLParser")) {
			return new XmlLoaderFactory();
		} else if (s1.equals("XMLData")) {
			return new XmlDocumentFactory();
		} else if (s1.equals("XMLNodeSet")) {
			return new NodeSetWrapperFactory();
		} else {
			return s1.equals("MotricityClientAPI") ? new HttpRequestFactory() : null;
		}
	}

	public final boolean retainObject(String s1) {
		Object o;
		if (null != (o = this.getCachedObject(s1))) {
			this.retainedObjects.addElement(o);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops one retained entry and evicts the cached object once no entries remain.
	 */
	public final void releaseObject(String s1) {
		Object o;
		if (null != (o = this.getCachedObject(s1))) {
			this.retainedObjects.removeElement(o);
			if (!this.retainedObjects.contains(o)) {
				this.resourceCache.remove(s1);
			}
		}

	}

	/**
	 * "uie_Display" returns the VM itself. A cached template yields a fresh enabled copy whose
	 * head code is run, and a factory yields a new module. Each such new peer is registered for
	 * collection.
	 */
	public final BasePeer resolveItem(String s1) {
		BasePeer peer = null;
		if (s1.equals("uie_Display")) {
			peer = this;
		} else {
			Object cached;
			if (null != (cached = this.getCachedObject(s1))) {
				if (cached instanceof Template) {
					Template template;
					(template = new Template(this, (Template)cached)).attachTracks();
					template.enabled = true;
					this.invoke(template.headCode);
					peer = template;
				} else {
					peer = ((ModuleFactory)cached).create(this);
				}

				this.addPending((BasePeer)peer);
			}
		}

		return (BasePeer)peer;
	}

	private void layoutContext(Template ctx, int first, int second, int third) {
		ctx.readEvent(first, second, third, this);
	}

	public final int measureText(int i1, int i2, int i3) {
		return this.host.getFontHeight(i1, i2, i3);
	}

	public final int measureStringText(String s1, int i1, int i2, int i3) {
		return this.host.stringWidth(s1, i1, i2, i3);
	}

	/**
	 * The VM exposes one interface at index 0.
	 */
	public final int findIndex(String s1) {
		return s1.equals("uie_IDisplay") ? 0 : -1;
	}

	/**
	 * On interface 0, method 0 pops a slot and two ints to add a track part to the caller's scope,
	 * and method 1 removes the part for the popped slot's owner.
	 */
	public final void dispatch(int i1, int i2, ArgumentReader args) {
		ArgumentReader reader;
		if (0 != i1) {
			args.unknownCall();
		} else if (0 == i2) {
			Slot slot = this.popFrame();
			int arg1 = this.popInt();
			int arg2 = this.popInt();
			(reader = (ArgumentReader)args).scope.addTrackPart(this, slot.owner, arg1, arg2);
		} else if (1 == i2) {
			Slot slot2 = this.popFrame();
			(reader = (ArgumentReader)args).scope.removeTrackPart(this, slot2.owner);
		} else {
			args.unknownCall();
		}
	}

	private void markReachable(Slot slot) {
		BasePeer item;
		if ((item = slot.owner) != null) {
			this.markReachable(item);
		}

	}

	/**
	 * A peer is visited only once per pass; its mark stops cycles.
	 */
	public final void markReachable(BasePeer peer) {
		if (!peer.marked) {
			peer.mark();
			if (peer instanceof Template) {
				this.markTemplate((Template)peer);
			} else {
				peer.markChildren();
			}
		}

	}

	/**
	 * Marks objects held by kind-14 events still in the queue, which no template references yet.
	 */
	private void markQueuedArguments() {
		ScheduledEvent head = this.eventQueue;
		synchronized(head) {
			ScheduledEvent cur = head.next;

			while(cur != head) {
				Object[] args;
				if (cur.kind == 14 && (args = (Object[])cur.payload) != null) {
					Object[] values = (Object[])args[1];

					for(int i = 0; null != values && i < values.length; ++i) {
						if (values[i] instanceof Slot) {
							this.markReachable((Slot)values[i]);
						}
					}
				}

				cur = cur.next;
			}

		}
	}

	/**
	 * Marks objects reachable from a template: its children, the values of its object-typed
	 * attributes (single or array), and whatever its active tracks mark.
	 */
	private void markTemplate(Template ctx) {
		ctx.mark();
		Enumeration enumeration;
		if (null != (enumeration = ctx.getChildren())) {
			while(enumeration.hasMoreElements()) {
				Template child = (Template)enumeration.nextElement();
				this.markTemplate(child);
				child.unmark();
			}
		}

		int attributeCount = ctx.getAttributeCount();

		for(int i1 = 0; i1 < attributeCount; ++i1) {
			TypedArray typed;
			if ((typed = ctx.getAttribute(i1)).getType() == 4) {
				if (!typed.hasDimensions()) {
					Slot slot;
					if ((slot = (Slot)typed.getValue()) != null) {
						this.markReachable(slot);
					}
				} else {
					Slot[] slots;
					if ((slots = (Slot[])typed.getValue()) != null) {
						for(int i2 = 0; i2 < slots.length; ++i2) {
							if (slots[i2] != null) {
								this.markReachable(slots[i2]);
							}
						}
					}
				}
			}
		}

		SceneNode[] tracks;
		if ((tracks = ctx.tracks) != null) {
			SceneNode[] nodes = tracks;
			int length = tracks.length;

			for(int i1 = 0; i1 < length; ++i1) {
				SceneNode node;
				if ((node = nodes[i1]).active) {
					node.markReachable(this);
				}
			}
		}

	}

	/**
	 * Mark and sweep over pendingItems, marking from the current template and queued arguments.
	 * With nothing pending it returns early and leaves the request flag set. The sweep runs from
	 * the end so removals do not shift entries still to visit; unmarked templates are deactivated,
	 * other unmarked peers reset, and survivors unmarked.
	 */
	private void collectGarbage() {
		int i1;
		if ((i1 = this.pendingItems.size()) <= 0) {
			return;
		} else {
			this.collectionRequested = false;
			if (this.currentContext != null) {
				this.currentContext.unmark();
				this.markTemplate(this.currentContext);
				this.markQueuedArguments();
			}

			for(int i2 = i1 - 1; i2 >= 0; --i2) {
				BasePeer item;
				if ((item = (BasePeer)this.pendingItems.elementAt(i2)) instanceof Template) {
					Template ctx = (Template)item;
					if (!item.marked) {
						this.deactivateContext(ctx, false);
						this.pendingItems.removeElementAt(i2);
					} else {
						ctx.unmark();
					}
				} else if (!item.marked) {
					item.reset();
					this.pendingItems.removeElementAt(i2);
				} else {
					item.unmark();
				}
			}

		}
	}

	/**
	 * Collection runs only at the end of a dispatch in which something requested it.
	 */
	private void flushIfDirty() {
		if (this.collectionRequested) {
			this.collectGarbage();
		}

	}

	public final void requestCollection() {
		this.collectionRequested = true;
	}

	private void addPending(BasePeer item) {
		this.pendingItems.addElement(item);
	}
}
