package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A script object ("peer"): a module, a template or the display. Pages find its interfaces by
 * name and call its methods through an ArgumentReader; the peer answers, raises events, loads
 * files and keeps child peers through the services of self().
 */
public class BasePeer {

	/** Argument type tags read by ArgumentReader.readArgs. */
	public static final Object STRING_TAG = new Object();
	public static final Object INT_TAG = new Object();
	public static final Object BOOLEAN_TAG = new Object();

	/** The engine that made this peer; null for root templates and the engine itself. */
	public final ScriptVm context;

	/** Mark of the engine's collection of unreachable peers. */
	public boolean marked = false;

	private final Vector children = new Vector();

	/** Loads started by startLoad: URL to { key, PendingMessage }. */
	private final Hashtable posted = new Hashtable();

	/** Event handlers bound by active tracks: { SceneNode, Integer iface, Integer event, ItemRange }. */
	private final Vector handlers = new Vector();

	public BasePeer(Object context) {
		this.context = (ScriptVm) context;
	}

	// -- script calls --------------------------------------------------------

	/** The index of the named interface, -1 when unknown. */
	public int findIndex(String name) {
		return -1;
	}

	public void dispatch(int iface, int method, ArgumentReader args) {
		args.unknownCall();
	}

	// -- collection of unreachable peers --------------------------------------

	public final void mark() {
		marked = true;
	}

	public final void unmark() {
		marked = false;
	}

	/** Marks the peers that this one keeps. */
	public void markChildren() {
		for (int i = children.size(); --i >= 0;) {
			context.markReachable((BasePeer) children.elementAt(i));
		}
	}

	/** Releases this peer once nothing reaches it. */
	public void reset() {
	}

	// -- display hooks -------------------------------------------------------

	public void show(int x, int y) {
	}

	public void hide() {
	}

	public void paint(CachingMidlet view) {
	}

	public boolean dispatchKey(int code) {
		return false;
	}

	public boolean dispatchPoint(int x, int y) {
		return false;
	}

	public boolean dispatchInput(int kind, Object value) {
		return false;
	}

	// -- deliveries from the engine ------------------------------------------

	/** A call queued by enqueueCall, run on the engine's thread. */
	public void handleMessage(Object payload) {
		handleEvent(5, payload);
	}

	public int handleEvent(int code, Object param) {
		return 0;
	}

	/** A load that this peer waits for is done. */
	public void loadFinished(PendingMessage message) {
		Object[] entry = (Object[]) posted.remove(message.name);
		if (entry != null) {
			context.releaseLoad(message, this);
			onLoaded(entry[0], message);
		}
	}

	public void onLoaded(Object key, PendingMessage message) {
	}

	// -- services ------------------------------------------------------------

	public final BasePeer self() {
		return this;
	}

	/**
	 * 21 puts the JAD property named by params[0] into params[1]; 23 puts the canvas into
	 * params[0]; 24 makes the URL in params[0] absolute; 5 has the engine's thread call
	 * handleEvent(5, params).
	 */
	public final void handleCommand(int cmd, Object[] params) {
		switch (cmd) {
		case 5:
			context.enqueueCall(this, params);
			break;
		case 21:
			params[1] = context.host.getAppProperty((String) params[0]);
			break;
		case 23:
			params[0] = context.host.getCanvas();
			break;
		case 24:
			Template page = context.currentContext;
			params[0] = ScriptVm.resolveUrl(page != null ? page.name : "", (String) params[0]);
			break;
		}
	}

	/** Raises event of interface iface; the page's handlers for it run on the engine's thread. */
	public final void fireEvent(int iface, int event, Object[] params) {
		synchronized (handlers) {
			for (int i = 0; i < handlers.size(); i++) {
				Object[] h = (Object[]) handlers.elementAt(i);
				if (((Integer) h[1]).intValue() == iface && ((Integer) h[2]).intValue() == event) {
					context.invokeWith((ItemRange) h[3], params);
				}
			}
		}
	}

	/** Binds a track's handler to an event of this peer while the track is active. */
	public final void bindHandler(SceneNode track, int iface, int event, ItemRange handler) {
		handlers.addElement(new Object[] { track, new Integer(iface), new Integer(event), handler });
	}

	/** The first handler bound to the event, or null. */
	public final ItemRange boundHandler(int iface, int event) {
		synchronized (handlers) {
			for (int i = 0; i < handlers.size(); i++) {
				Object[] h = (Object[]) handlers.elementAt(i);
				if (((Integer) h[1]).intValue() == iface && ((Integer) h[2]).intValue() == event) {
					return (ItemRange) h[3];
				}
			}
		}
		return null;
	}

	public final void unbindHandlers(SceneNode track) {
		synchronized (handlers) {
			for (int i = handlers.size(); --i >= 0;) {
				if (((Object[]) handlers.elementAt(i))[0] == track) {
					handlers.removeElementAt(i);
				}
			}
		}
	}

	/** A new peer of the named module, kept as a child of this one. */
	public final BasePeer lookupChild(String name) {
		BasePeer child = context.resolveItem(name);
		if (child != null) {
			addChild(child);
		}
		return child;
	}

	public final void addChild(BasePeer child) {
		children.addElement(child);
	}

	public final void removeChild(BasePeer child) {
		children.removeElement(child);
	}

	/** Starts loading the URL name; the result reaches onLoaded(key, message). */
	public final void startLoad(String name, Object key) {
		Object[] entry = new Object[] { key, null };
		posted.put(name, entry);
		entry[1] = context.requestLoad(name, this, false);
	}

	public final void cancelLoad(String name, Object key) {
		Object[] entry = (Object[]) posted.get(name);
		if (entry != null && entry[1] != null && key.equals(entry[0])) {
			posted.remove(name);
			context.releaseLoad((PendingMessage) entry[1], this);
		}
	}

}
