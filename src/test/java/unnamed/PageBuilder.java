package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes a compiled page in the format Template.readInto reads, and assembles the
 * bytecode ScriptVm.executeCode runs. Declare in this order, as the reader numbers attributes in
 * stream order: attributes, then functions, then tracks (each one's links before the next track),
 * then bindings. Code goes into one data block at any time; here() is the offset of the next op.
 *
 * <pre>
 * PageBuilder p = new PageBuilder();
 * int mode = p.trackAttr(PageBuilder.INT);
 * int box = p.here(); p.pushInt(10).pushInt(20).pushInt(30).pushInt(40).end();
 * p.track(mode, 1).item(PageBuilder.BOX, 0x0F, box);
 * p.head(p.here()); p.pushInt(1).setAttr(mode).end();
 * byte[] page = p.build();
 * </pre>
 */
public final class PageBuilder
{
	public static final int INT = 0, STRING = 1, BOOL = 2, OBJECT = 4, VOID = 7;
	/** Scene item types of ScriptVm.createItem. */
	public static final int TEXT = 0, IMAGE = 1, BOX = 2, ELLIPSE = 3, POLYLINE = 4, LABEL = 5,
		POLYGON = 6, GROUP = 7, EDIT = 8, WRAPPED_TEXT = 9, EDIT_ALT = 10, RESOURCE = 18, COMPONENT = 20,
		INSTANCE = 21;

	private final List strings = new ArrayList();
	private final Bytes code = new Bytes();
	private final List attrTypes = new ArrayList();        // type of each attribute index
	private final List attrSections = new ArrayList();     // {tag 4 or 5, count}
	private final List attrEntries = new ArrayList();      // bytes of each declared attribute
	private int lastAttrTag = -1;
	private final List functions = new ArrayList();
	private final List tracks = new ArrayList();
	private final List bindings = new ArrayList();
	private final ByteArrayOutputStream slots = new ByteArrayOutputStream();
	private int slotCount = 0;
	private int head = -1;
	private int phase = 0;  // 0 attributes, 1 functions, 2+i track i, MAX bindings

	// ---- strings and attributes ----

	/** Index of s in the string table, added on first use. */
	public int string(String s)
	{
		int i = strings.indexOf(s);
		if (i < 0) {
			strings.add(s);
			i = strings.size() - 1;
		}
		return i;
	}

	/** A plain scalar attribute (section 5); returns its index. */
	public int attr(int type)
	{
		return declare(false, type, 0, null, null);
	}

	/** A track-keyed scalar attribute: a StateAttribute (section 4) whose value picks the shown track. */
	public int trackAttr(int type)
	{
		return declare(true, type, 0, null, null);
	}

	/**
	 * Any attribute: nested selects section 4 (StateAttribute), scope is 0, 16 (exported under name)
	 * or 32 (the parent's attribute of that name); dims non-null makes an array of type elements.
	 */
	public int declare(boolean nested, int type, int scope, String name, int[] dims)
	{
		alloc(0, 1);
		int tag = nested ? 4 : 5;
		if (tag != lastAttrTag) {
			lastAttrTag = tag;
			attrSections.add(new int[] { tag, 0 });
		}
		((int[]) attrSections.get(attrSections.size() - 1))[1]++;
		attrEntries.add(attributeBytes(type, scope, name, dims));
		attrTypes.add(new Integer(type));
		return attrTypes.size() - 1;
	}

	private byte[] attributeBytes(int type, int scope, String name, int[] dims)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (null == dims) {
			b.write(scope | type);
		}
		else {
			b.write(scope | 3);
			b.write(type);
			packed(b, dims.length);
			for (int i = 0; i < dims.length; ++i)
				packed(b, dims[i]);
		}
		if (0 != scope)
			packed(b, string(name));
		return b.toByteArray();
	}

	/** Attributes read inside a function, track or link frame get the next indexes. */
	private int frameAttrs(int phase, int[] types)
	{
		alloc(phase, types.length);
		int first = attrTypes.size();
		for (int i = 0; i < types.length; ++i)
			attrTypes.add(new Integer(types[i]));
		return first;
	}

	private void alloc(int at, int n)
	{
		if (at < phase && n > 0)
			throw new IllegalStateException("declare attributes, functions, tracks, bindings in this order");
		if (at > phase)
			phase = at;
	}

	// ---- functions, head, slots ----

	/**
	 * A function (section 6 variable) returning type (VOID for none) with argument and local
	 * attributes; returns its variable index. Its body starts where body(fn) is called.
	 */
	public int function(int type, int[] args, int[] locals)
	{
		int first = frameAttrs(1, args);
		frameAttrs(1, locals);
		functions.add(new int[] { type, args.length, locals.length, first, -1 });
		return functions.size() - 1;
	}

	/** Attribute index of argument (or, past the arguments, local) i of function fn. */
	public int fnAttr(int fn, int i)
	{
		return ((int[]) functions.get(fn))[3] + i;
	}

	/** The function's code starts here. */
	public PageBuilder body(int fn)
	{
		((int[]) functions.get(fn))[4] = here();
		return this;
	}

	/** The head code (section 8), run when the page is shown. */
	public PageBuilder head(int codeOffset)
	{
		head = codeOffset;
		return this;
	}

	/** A slot (section 13): interface name whose methods are the functions from base on. */
	public PageBuilder slot(String name, int base)
	{
		packed(slots, string(name));
		packed(slots, base > 0 ? 1 : 0);
		if (base > 0)
			packed(slots, base);
		slotCount++;
		return this;
	}

	// ---- tracks, items, bindings ----

	/** A track shown while attribute attr holds key (Integer, String or Boolean). */
	public Track track(int attr, Object key, int[] index)
	{
		Track t = new Track(tracks.size(), attr, key, index);
		tracks.add(t);
		return t;
	}

	public Track track(int attr, Object key)
	{
		return track(attr, key, null);
	}

	public Track track(int attr, int key)
	{
		return track(attr, new Integer(key), null);
	}

	/** A named binding (section 7): an item tree that GROUP items with flag 1 splice in by name. */
	public Items binding(String name)
	{
		alloc(Integer.MAX_VALUE, 0);
		Items items = new Items();
		bindings.add(new Object[] { name, items });
		return items;
	}

	/** A tree of scene items; ids are 1-based, parent 0 is the top level. */
	public class Items
	{
		final List entries = new ArrayList();   // {type, parent, flags, code, effects(List)}

		/** A top-level item whose fields the code at codeOffset pushes (one per flag bit). */
		public int item(int type, int flags, int codeOffset)
		{
			return child(0, type, flags, codeOffset);
		}

		public int child(int parent, int type, int flags, int codeOffset)
		{
			entries.add(new Object[] { new int[] { type, parent, flags, codeOffset }, new ArrayList() });
			return entries.size();
		}

		/**
		 * Effect (handler, no locals) of an item: type 0 keys named by keyNames (pushed by generated
		 * code; also clicks on the item), 12/13 key press/repeat, 14 pointer; handlerCode runs.
		 */
		public Items effect(int item, int type, int handlerCode, String[] keyNames)
		{
			int namesCode = 0;
			int count = null == keyNames ? 0 : keyNames.length;
			if (count > 0) {
				namesCode = here();
				for (int i = 0; i < count; ++i)
					pushString(keyNames[i]);
				end();
			}
			((List) ((Object[]) entries.get(item - 1))[1]).add(new int[] { type, count, namesCode, handlerCode });
			return this;
		}

		public Items onKey(int item, int handlerCode, String key)
		{
			return effect(item, 0, handlerCode, new String[] { key });
		}

		void write(ByteArrayOutputStream b)
		{
			packed(b, entries.size());
			for (int i = 0; i < entries.size(); ++i) {
				Object[] e = (Object[]) entries.get(i);
				int[] f = (int[]) e[0];
				b.write(f[0]);
				packed(b, 0 == f[1] ? 0 : i + 1 - f[1]);
				packed(b, f[2]);
				if (0 != f[2])
					packed(b, f[3]);
				List effects = (List) e[1];
				packed(b, effects.size());
				for (int k = 0; k < effects.size(); ++k) {
					int[] x = (int[]) effects.get(k);
					b.write(x[0]);
					packed(b, x[1]);
					if (0 != x[1])
						packed(b, x[2]);
					packed(b, 0);       // no frame attributes
					packed(b, x[3]);
				}
			}
		}
	}

	public final class Track extends Items
	{
		final int number, attr;
		final Object key;
		final int[] index;
		int delay = -1, delayCode;
		final ByteArrayOutputStream links = new ByteArrayOutputStream();
		int linkCount;

		Track(int number, int attr, Object key, int[] index)
		{
			this.number = number;
			this.attr = attr;
			this.key = key;
			this.index = index;
			alloc(2 + number, 0);
		}

		/** Code run when the track becomes active, after delay ms (0: at once). */
		public Track delayed(int ms, int codeOffset)
		{
			delay = ms;
			delayCode = codeOffset;
			return this;
		}

		/**
		 * Binds handlerCode to event of the peer (interface iface) whose Slot the code at objectCode
		 * leaves on the stack; returns the index of the first of the handler's parameters.
		 */
		public int bind(String iface, int event, int objectCode, int handlerCode, int[] paramTypes)
		{
			int first = frameAttrs(2 + number, paramTypes);
			packed(links, string(iface));
			packed(links, event);
			packed(links, objectCode);
			packed(links, paramTypes.length);
			for (int i = 0; i < paramTypes.length; ++i)
				links.write(paramTypes[i]);
			packed(links, 0);
			packed(links, handlerCode);
			linkCount++;
			return first;
		}

		void writeTrack(ByteArrayOutputStream b)
		{
			packed(b, attr);
			if (null != index) {
				packed(b, index.length);
				for (int i = 0; i < index.length; ++i)
					packed(b, index[i]);
			}
			if (key instanceof Integer) {
				b.write(4);
				int v = ((Integer) key).intValue();
				b.write(v >>> 24);
				b.write(v >>> 16);
				b.write(v >>> 8);
				b.write(v);
			}
			else if (key instanceof Boolean)
				b.write(((Boolean) key).booleanValue() ? 1 : 0);
			else
				packed(b, string((String) key));
			if (delay >= 0) {
				b.write(4);
				packed(b, delay);
				packed(b, 0);
				packed(b, delayCode);
			}
			if (!entries.isEmpty()) {
				b.write(1);
				write(b);
			}
			if (linkCount > 0) {
				b.write(5);
				packed(b, linkCount);
				byte[] l = links.toByteArray();
				b.write(l, 0, l.length);
			}
			b.write(0);
		}
	}

	// ---- bytecode ----

	/** Offset of the next op in the data block. */
	public int here()
	{
		return code.size();
	}

	public PageBuilder op(int op)
	{
		code.write(op);
		return this;
	}

	public PageBuilder end()
	{
		return op(0);
	}

	public PageBuilder pushInt(int v)
	{
		if (v >= -128 && v <= 127)
			return op(2).op(v);
		return op(1).op(v >>> 24).op(v >>> 16).op(v >>> 8).op(v);
	}

	public PageBuilder pushBool(boolean b)
	{
		return op(b ? 3 : 4);
	}

	public PageBuilder pushNull()
	{
		return op(5);
	}

	public PageBuilder pushString(String s)
	{
		return op(96).op(string(s));
	}

	/** The ops take the top of the stack as their first operand (sub: top - next). */
	public PageBuilder add() { return op(16); }
	public PageBuilder sub() { return op(17); }
	public PageBuilder mul() { return op(18); }
	public PageBuilder div() { return op(19); }
	public PageBuilder mod() { return op(20); }
	public PageBuilder min() { return op(21); }
	public PageBuilder max() { return op(22); }
	public PageBuilder eq() { return op(32); }
	public PageBuilder lt() { return op(33); }
	public PageBuilder gt() { return op(34); }
	public PageBuilder and() { return op(35); }
	public PageBuilder or() { return op(36); }
	public PageBuilder not() { return op(37); }
	public PageBuilder isNull() { return op(38); }

	/** Drops the top value of the type. */
	public PageBuilder pop(int type) { return op(8 | type); }

	/** Converts the top value of the type to a string. */
	public PageBuilder toStr(int type) { return op(24 | type); }

	/** Jump to a known (earlier) offset. */
	public PageBuilder jump(int target)
	{
		op(97);
		return op(target - here() - 1);
	}

	public PageBuilder jumpIfFalse(int target)
	{
		op(98);
		return op(target - here() - 1);
	}

	/** Forward jumps: returns the place to patch with land(). */
	public int jumpFwd()
	{
		op(97).op(0);
		return here() - 1;
	}

	public int jumpIfFalseFwd()
	{
		op(98).op(0);
		return here() - 1;
	}

	/** Makes the forward jump at place land here. */
	public PageBuilder land(int place)
	{
		code.set(place, here() - place - 1);
		return this;
	}

	private int type(int attr)
	{
		return ((Integer) attrTypes.get(attr)).intValue();
	}

	/** Pops a value into the attribute (a track-keyed one switches its tracks). */
	public PageBuilder setAttr(int attr) { return op(72 | type(attr)).op(attr); }

	/** Pushes the attribute's value. */
	public PageBuilder getAttr(int attr) { return op(104 | type(attr)).op(attr); }

	/** Ends the shown track of a track-keyed attribute. */
	public PageBuilder leave(int attr) { return op(40 | type(attr)).op(attr); }

	/** The same with the attribute index popped from the stack. */
	public PageBuilder setAttrAt(int type) { return op(88 | type); }
	public PageBuilder getAttrAt(int type) { return op(120 | type); }

	/** Calls a function; its arguments are on the stack. */
	public PageBuilder call(int fn)
	{
		int[] f = (int[]) functions.get(fn);
		return op(136 | f[0]).op(fn).op(f[1]);
	}

	/** Builtin number n of executeCode with argc arguments, returning type. */
	public PageBuilder builtin(int n, int argc, int type)
	{
		return op(168 | type).op(n).op(argc);
	}

	/** Calls method of the peer whose Slot is on top of the stack (ArgumentReader.apply). */
	public PageBuilder callPeer(int method)
	{
		return op(232).op(method).op(0);
	}

	// ---- output ----

	/** Code pushing the Slot of interface iface of a new peer of module (builtins 85 and 88). */
	public PageBuilder peer(String module, String iface)
	{
		return pushString(iface).pushString(module).builtin(85, 1, OBJECT).builtin(88, 2, OBJECT);
	}

	/** Code pushing a box at x, y of size w, h in colour argb (frame and fill); returns its offset. */
	public int box(int x, int y, int w, int h, int argb)
	{
		int at = here();
		pushInt(x).pushInt(y).pushInt(w).pushInt(h).pushInt(argb).pushInt(argb).end();
		return at;
	}

	/** Code that appends the string on top of the stack to the string attribute attr. */
	public PageBuilder append(int attr)
	{
		return getAttr(attr).builtin(0, 2, STRING).setAttr(attr);
	}

	public byte[] build()
	{
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeInt(1969906275);
			out.write(new byte[] { 3, 0, 0, 0 });
			out.writeUTF("Copyright Example Vendor");
			out.write(1);
			// Bodies first, so that every string is interned before the string table is written.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int a = 0;
			for (int s = 0; s < attrSections.size(); ++s) {
				int[] sec = (int[]) attrSections.get(s);
				body.write(sec[0]);
				packed(body, sec[1]);
				for (int i = 0; i < sec[1]; ++i)
					write(body, (byte[]) attrEntries.get(a++));
			}
			if (!functions.isEmpty()) {
				body.write(6);
				packed(body, functions.size());
				for (int i = 0; i < functions.size(); ++i) {
					int[] f = (int[]) functions.get(i);
					body.write(f[0]);
					packed(body, f[1]);
					for (int k = 0; k < f[1]; ++k)
						body.write(type(f[3] + k));
					packed(body, f[2]);
					for (int k = 0; k < f[2]; ++k)
						body.write(type(f[3] + f[1] + k));
					packed(body, f[4]);
				}
			}
			if (slotCount > 0) {
				body.write(13);
				packed(body, slotCount);
				write(body, slots.toByteArray());
			}
			if (!tracks.isEmpty()) {
				body.write(9);
				packed(body, tracks.size());
				for (int i = 0; i < tracks.size(); ++i)
					((Track) tracks.get(i)).writeTrack(body);
			}
			if (!bindings.isEmpty()) {
				body.write(7);
				packed(body, bindings.size());
				for (int i = 0; i < bindings.size(); ++i) {
					Object[] e = (Object[]) bindings.get(i);
					body.write(16);
					packed(body, string((String) e[0]));
					((Items) e[1]).write(body);
				}
			}
			if (head >= 0) {
				body.write(8);
				packed(body, head);
			}
			body.write(16);
			packed(body, code.size());
			write(body, code.toByteArray());
			body.write(0);
			out.write(10);
			ByteArrayOutputStream strs = new ByteArrayOutputStream();
			packed(strs, strings.size());
			DataOutputStream so = new DataOutputStream(strs);
			for (int i = 0; i < strings.size(); ++i)
				so.writeUTF((String) strings.get(i));
			out.write(strs.toByteArray());
			out.write(body.toByteArray());
			out.write(0);
			return b.toByteArray();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static final class Bytes extends ByteArrayOutputStream
	{
		void set(int i, int v)
		{
			buf[i] = (byte) v;
		}
	}

	private static void write(ByteArrayOutputStream b, byte[] bytes)
	{
		b.write(bytes, 0, bytes.length);
	}

	/** Template.readPackedInt's format: 7-bit groups, most significant first, high bit = more. */
	static void packed(ByteArrayOutputStream b, int v)
	{
		int n = 1;
		while (n < 5 && 0 != (v >>> (7 * n)))
			n++;
		for (int i = n - 1; i > 0; --i)
			b.write(0x80 | (v >>> (7 * i)) & 0x7F);
		b.write(v & 0x7F);
	}
}
