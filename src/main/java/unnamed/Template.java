package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Template read from a binary stream: strings, typed attributes, variable ranges,
 * bindings, tracks and registered child templates.
 */
public final class Template
  extends BasePeer
{

  //~ Static fields/initializers -----------------------------------------------

  // Shared boolean values used for boolean track payloads.
  private static final Object FALSE_VALUE = ScriptVm.FALSE_VALUE;
  private static final Object TRUE_VALUE  = ScriptVm.TRUE_VALUE;

  // =========================================================================
  // Fields
  // =========================================================================

  /** The template's name. */
  public final String name;

  /** Enclosing template, or null for a root. */
  public final Template parent;

  /** Tag under which this template is registered as a child. */
  public final String tag;

  /** Index passed at construction. */
  public final int index;

  public boolean visible;

  public boolean enabled;

  /** Raw data block read from section 16. */
  public byte[] data;

  /** Per-template state arrays, populated by the template body. */
  private String[] strings = null;
  private java.util.Vector attributes = null;       // Vector of TypedArray attributes declared at template scope.
  private ItemRange[] variables = null;
  public SceneNode[] tracks = null;
  private boolean tracksReserved = false; // Whether tracks[0] holds the root node added by reserveTrack().
  private java.util.Hashtable attributeIndex = null;
  private java.util.Hashtable variableIndex = null;
  private java.util.Hashtable childTemplates = null;
  private java.util.Hashtable bindings = null;
  private String[] slotNames = null;
  private int[] slotIndexes = null;

  /** Code run when the template is shown as a page or made as an instance. */
  public ItemRange headCode;

  /** Offset last passed to show(); used when laying out tracks. */
  public int offsetX = 0;
  public int offsetY = 0;

  /** Active flag for this Template and its tracks. Set by show(), cleared by hide(). */
  public boolean active = true;

  /** Kind of Template this instance is, set at construction; copies are kind 3. */
  private int kind = -1;

  //~ Constructors -------------------------------------------------------------

  /** True for kind 3 only. */
  public final boolean isCopy ()
  {
    if (3 == this.kind)
      return true;
    return false;
  }

  /**
   * Create a root Template with the given name.
   */
  public Template (String name)
  {
    this (name, null, null, 0, 0);
  }

  /**
   * Create a Template from explicit fields.
   *
   * @param name    Template name.
   * @param parent  Parent Template, or null for the root.
   * @param tag     Tag identifier for the declaration.
   * @param index   Index of the template.
   * @param kind    Kind of the template; kinds 0 and 1 start active.
   */
  public Template (String name, Template parent, String tag, int index, int kind)
  {
    super(null);
    this.name = name;
    this.parent = parent;
    this.tag = tag;
    this.index = index;
    this.kind = kind;
    this.active = (0 == this.kind || 1 == this.kind);
  }

  public Template (ScriptVm context, Template source)
  {
    super(context);
    this.data = source.data;
    this.enabled = source.enabled;
    this.tag = source.tag;
    this.index = source.index;
    this.parent = source.parent;
    this.visible = source.visible;
    this.strings = source.strings;
    this.name = source.name;
    this.slotNames = source.slotNames;
    this.slotIndexes = source.slotIndexes;
    this.kind = 3;
    this.active = false;
    this.tracksReserved = source.tracksReserved;
    if (null != source.variables) {
      this.variables = new ItemRange[source.variables.length];
      for (int i = 0, m = source.variables.length; i < m; ++i) {
        ItemRange range = source.variables[i];
        this.variables[i] = ItemRange.copyOf(this, range);
      }
    }
    if (null != source.variableIndex) {
      this.variableIndex = new java.util.Hashtable();
      for (java.util.Enumeration e = source.variableIndex.keys(); e.hasMoreElements();) {
        Object key = e.nextElement();
        ItemRange range = (ItemRange) source.variableIndex.get(key);
        this.variableIndex.put(key, ItemRange.copyOf(this, range));
      }
    }
    this.headCode = ItemRange.copyOf(this, source.headCode);
    if (null != source.attributes) {
      int inc = source.attributes.size();
      this.attributes = new java.util.Vector(inc);
      for (int i = 0; i < inc; ++i) {
        TypedArray ele = ((TypedArray) source.attributes.elementAt(i)).copy();
        this.attributes.addElement(ele);
        if (ele.scope == 16) {
          if (null == this.attributeIndex)
            this.attributeIndex = new java.util.Hashtable();
          this.attributeIndex.put(ele.name, ele);
        }
      }
    }
    if (null != source.tracks) {
      this.tracks = new SceneNode[source.tracks.length];
      for (int i = 0, m = source.tracks.length; i < m; ++i) {
        SceneNode item = source.tracks[i];
        this.tracks[i] = item.copyFor(this);
      }
    }
    if (null != source.bindings) {
      this.bindings = new java.util.Hashtable();
      for (java.util.Enumeration e = source.bindings.keys(); e.hasMoreElements();) {
        String path = (String) e.nextElement();
        Object[] binding = (Object[]) source.bindings.get(path);
        Object[] newBinding = new Object[] { SceneItem.cloneAll(binding[0], this), this };
        this.bindings.put(path, newBinding);
      }
    }
  }

  /** Iterate child templates. */
  public final java.util.Enumeration getChildren ()
  {
    if (null != this.childTemplates)
      return this.childTemplates.elements();
    return null;
  }

  /** Register a child template. */
  public final void addChildTemplate (Template child)
  {
    if (null == this.childTemplates)
      this.childTemplates = new java.util.Hashtable();
    this.childTemplates.put(child.tag, child);
  }

  /** Remove and return the child template registered under the given tag. */
  public final Template takeChildTemplate (String tag)
  {
    if (null != this.childTemplates)
      return (Template) this.childTemplates.remove(tag);
    return null;
  }

  /** Resolve a string slot by index. */
  public final String getString (int index)
  {
    return this.strings[index];
  }

  /** Read the attribute at the given index. */
  public final TypedArray getAttribute (int index)
  {
    return (TypedArray) this.attributes.elementAt(index);
  }

  public final int getAttributeCount ()
  {
    if (null != this.attributes)
      return this.attributes.size();
    return 0;
  }

  private void ensureAttributeCapacity (int additional)
  {
    if (null == this.attributes)
      this.attributes = new java.util.Vector(additional);
    else
      this.attributes.ensureCapacity(this.attributes.size() + additional);
  }

  public final StateAttribute getStateAttribute (int index)
  {
    return (StateAttribute) this.attributes.elementAt(index);
  }

  public final ItemRange getVariable (int index)
  {
    return this.variables[index];
  }

  /**
   * Look up a binding by name.
   *
   * @param port  The binding name to look up.
   *
   * @return Object[]              The bound value and its owner Template, or null.
   */
  public final Object[] getBinding (String port)
  {
    if (null != this.bindings)
      return (Object[]) this.bindings.get(port);
    return null;
  }

  // Lazily prepend a root node to the tracks on first use.
  private SceneNode reserveTrack ()
  {
    SceneNode root;
    if (this.tracksReserved) {
      root = this.tracks[0];
    }
    else {
      root = SceneNode.create();
      if (null == this.tracks)
        this.tracks = new SceneNode[0];
      SceneNode newResults[] = new SceneNode[this.tracks.length + 1];
      newResults[0] = root;
      System.arraycopy(this.tracks, 0, newResults, 1, this.tracks.length);
      this.tracks = newResults;
      this.tracksReserved = true;
    }
    return root;
  }

  /** Wrap a client object and attach it to the reserved root track. */
  public final void addTrackPart (ScriptVm context, BasePeer object, int x, int y)
  {
    SceneNode root = this.reserveTrack();
    WrappedComponent part = WrappedComponent.create(object, x, y);
    root.addComponent(part);
    if (this.active)
      part.show(context, this.offsetX, this.offsetY, false, 0, 0, 0, 0);
  }

  /** Remove the tracks-list part attached to a client object. */
  public final void removeTrackPart (ScriptVm context, BasePeer object)
  {
    SceneNode root = this.reserveTrack();
    WrappedComponent part = root.removeComponent(object);
    if (null != part && this.active)
      part.hide(context, false, 0, 0, 0, 0);
  }

  /**
   * Find the index of a declared slot name.
   *
   * @param slotName  The declared-slot name to look up.
   *
   * @return int                   Zero-based declared-slot index, or -1 if not found.
   */
  public final int findIndex (String slotName)
  {
    int result = -1;
    if (null != this.slotNames) {
      for (int i = 0; i < this.slotNames.length; ++i) {
        if (slotName.equals(this.slotNames[i])) {
          result = i;
          break;
        }
      }
    }
    return result;
  }

  // =========================================================================
  // Layout
  // =========================================================================

  public final void attachTracks ()
  {
    SceneNode[] children = this.tracks;
    if (null != children) {
      for (int i = children.length; --i >= 0;) {
        SceneNode child = children[i];
        child.owner.addTrack(child);
      }
    }
  }

  // =========================================================================
  // Stream reader
  // =========================================================================

  /**
   * Check the stream header, then read the template sections into the given Template.
   *
   * @param t       The Template to fill.
   * @param stream  The stream to read from.
   */
  public static void readInto (Template t, DataInputStream stream)
    throws IOException
  {
    if (1969906275 != stream.readInt() || 3 != stream.readUnsignedByte() || 3 != stream.skipBytes(3) || !"Copyright Example Vendor".equals(stream.readUTF()))
      throw new IOException();
    // Dispatch loop: zero byte terminates, unknown tags are skipped.
    int tag = stream.readUnsignedByte();
    while (0 != tag) {
      switch (tag) {
      case 1:
      case 2:
        t.readSections(stream);
        break;
      case 12:
        stream.readUnsignedByte();
        Template.readPackedInt(stream);
        t.readSections(stream);
        break;
      default:
        Template.skipSection(stream);
        break;
      }
      tag = stream.readUnsignedByte();
    }
  }

  private static void skipSection (DataInputStream stream)
    throws IOException
  {
    // Length-prefixed: packed byte count, then the bytes are skipped.
    int n = Template.readPackedInt(stream);
    if (n != stream.skipBytes(n))
      throw new IOException();
  }

  /** Read tagged sections of the template body until a zero tag. */
  private void readSections (DataInputStream stream)
    throws IOException
  {
    ItemRange variable = new ItemRange(this, 0);
    int tag = stream.readUnsignedByte();
    while (0 != tag) {
      switch (tag) {
      case 4:
      case 5:
        int count = Template.readPackedInt(stream);
        this.ensureAttributeCapacity(count);
        for (int i = 0; i < count; ++i)
          this.readAttributeValue(stream, tag == 4);
        break;
      case 6:
        int variableCount = Template.readPackedInt(stream);
        this.variables = new ItemRange[variableCount];
        for (int i = 0; i < variableCount; ++i)
          this.variables[i] = this.readVariable(stream);
        break;
      case 8:
        this.headCode = new ItemRange(this, Template.readPackedInt(stream));
        break;
      case 7:
        int dataCount = Template.readPackedInt(stream);
        for (int i = 0; i < dataCount; ++i)
          this.readBinding(stream, variable);
        break;
      case 13:
        int tagCount = Template.readPackedInt(stream);
        this.slotNames = new String[tagCount];
        this.slotIndexes = new int[tagCount];
        for (int i = 0; i < tagCount; ++i)
          this.readSlot(stream, i);
        break;
      case 16:
        byte[] buf = new byte[Template.readPackedInt(stream)];
        stream.readFully(buf);
        this.data = buf;
        break;
      case 9:
        int trackCount = Template.readPackedInt(stream);
        this.tracks = new SceneNode[trackCount];
        for (int i = 0; i < trackCount; ++i)
          this.tracks[i] = this.readTrack(stream, variable);
        break;
      case 10:
        int stringCount = Template.readPackedInt(stream);
        this.strings = new String[stringCount];
        for (int i = 0; i < stringCount; ++i)
          this.strings[i] = stream.readUTF();
        break;
      default:
        Template.skipSection(stream);
        break;
      }
      tag = stream.readUnsignedByte();
    }
  }

  /** Parse one declared slot: (nameIndex, flag, optional index base). */
  private void readSlot (DataInputStream stream, int index)
    throws IOException
  {
    int nameIndex = Template.readPackedInt(stream);
    this.slotNames[index] = this.strings[nameIndex];
    // A positive flag is followed by the slot's index base; otherwise the base is 0.
    int indexFlag = Template.readPackedInt(stream);
    this.slotIndexes[index] = indexFlag > 0 ? Template.readPackedInt(stream) : 0;
  }

  /** Parse and register one attribute value payload. */
  private void readAttribute (DataInputStream stream)
    throws IOException
  {
    this.readAttributeValue(stream, false);
  }

  private void readAttributeValue (DataInputStream stream, boolean nested)
    throws IOException
  {
    TypedArray typedArray = null;
    String stringName = null;
    int pkt = stream.readUnsignedByte();
    byte scope = (byte) (pkt & 48);
    byte type = (byte) (pkt & 7);
    switch (type) {
    case 0:
    case 1:
    case 2:
    case 4:
      if (0 != scope) {
        int idx = Template.readPackedInt(stream);
        stringName = this.strings[idx];
      }
      if (32 == scope) {
        typedArray = this.findAttribute(stringName);
        if (typedArray.hasDimensions() || typedArray.getType() != type)
          throw new RuntimeException();
      }
      else {
        typedArray = TypedArray.create(stringName, type, scope, nested);
      }
      break;
    case 3:
      byte elementType = (byte) stream.readUnsignedByte();
      int[] dims = new int[Template.readPackedInt(stream)];
      for (int i = 0; i < dims.length; ++i)
        dims[i] = Template.readPackedInt(stream);
      if (0 != scope) {
        int idx = Template.readPackedInt(stream);
        stringName = this.strings[idx];
      }
      if (32 == scope) {
        typedArray = this.findAttribute(stringName);
        if (!typedArray.hasDimensions() || typedArray.getType() != elementType)
          throw new RuntimeException();
        int[] sizes = typedArray.getSizes();
        if (dims.length != sizes.length)
          throw new RuntimeException();
        for (int i = dims.length; --i >= 0;) {
          if (0 != dims[i] && dims[i] != sizes[i])
            throw new RuntimeException();
        }
      }
      else {
        typedArray = TypedArray.createDimensioned(dims, stringName, elementType, scope, nested);
      }
      break;
    default:
      throw new RuntimeException();
    }
    if (16 == scope) {
      if (null == this.attributeIndex)
        this.attributeIndex = new java.util.Hashtable();
      this.attributeIndex.put(stringName, typedArray);
    }
    this.attributes.addElement(typedArray);
  }

  private TypedArray findAttribute (String stringName)
  {
    Template source = this.parent;
    while (null != source) {
      if (null != source.attributeIndex) {
        TypedArray found = (TypedArray) source.attributeIndex.get(stringName);
        if (null != found)
          return found;
      }
      source = source.parent;
    }
    return null;
  }

  private ItemRange readVariable (DataInputStream stream)
    throws IOException
  {
    int pkt = stream.readUnsignedByte();
    int scope = pkt & 48;
    int kind = pkt & 7;
    switch (kind) {
    case 0:
    case 1:
    case 2:
    case 4:
    case 7:
      ItemRange result = null;
      String key = null;
      if (0 != scope) {
        int idx = Template.readPackedInt(stream);
        key = this.strings[idx];
      }
      if (32 == scope) {
        result = this.findVariable(key);
        int count = Template.readPackedInt(stream);
        if (null == result || result.resultType != kind || result.count != count)
          throw new RuntimeException();
        for (int i = 0; i < count; ++i) {
          pkt = stream.readUnsignedByte();
          int elementType = pkt & 7;
          if (result.getArgument(i).getType() != elementType)
            throw new RuntimeException();
        }
      }
      else {
        int offsetBase = this.getAttributeCount();
        int size1 = Template.readPackedInt(stream);
        this.ensureAttributeCapacity(size1);
        for (int i = 0; i < size1; ++i)
          this.readAttribute(stream);
        int size2 = Template.readPackedInt(stream);
        for (int i = 0; i < size2; ++i)
          this.readAttribute(stream);
        result = new ItemRange(this, Template.readPackedInt(stream), offsetBase, size1, size2, kind);
      }
      if (16 == scope) {
        if (null == this.variableIndex)
          this.variableIndex = new java.util.Hashtable();
        this.variableIndex.put(key, result);
      }
      return result;
    default:
      throw new RuntimeException();
    }
  }

  private ItemRange findVariable (String stringName)
  {
    Template template = this.parent;
    while (null != template) {
      if (null != template.variableIndex) {
        ItemRange range = (ItemRange) template.variableIndex.get(stringName);
        if (null != range)
          return range;
      }
      template = template.parent;
    }
    return null;
  }

  private ItemRange readVariableRef (DataInputStream stream)
    throws IOException
  {
    int offsetBase = this.getAttributeCount();
    int size = Template.readPackedInt(stream);
    this.ensureAttributeCapacity(size);
    for (int i = 0; i < size; ++i)
      this.readAttribute(stream);
    return new ItemRange(this, Template.readPackedInt(stream), offsetBase, 0, size, 7);
  }

  // Binding entry: scope 32 reuses a binding inherited from a parent, otherwise the value tree is read.
  private void readBinding (DataInputStream stream, ItemRange variable)
    throws IOException
  {
    int pkt = stream.readUnsignedByte() & 48;
    String stringName = null;
    if (0 != pkt) {
      int idx = Template.readPackedInt(stream);
      stringName = this.strings[idx];
    }
    Object[] data;
    if (32 == pkt) {
      data = this.findBinding(stringName);
      if (null == data)
        throw new RuntimeException();
    }
    else {
      data = new Object[] { this.readValueTree(stream, variable), this };
    }
    if (null == this.bindings)
      this.bindings = new java.util.Hashtable();
    this.bindings.put(stringName, data);
  }

  private Object[] findBinding (String stringName)
  {
    Template source = this.parent;
    while (null != source) {
      if (null != source.bindings) {
        Object[] data = (Object[]) source.bindings.get(stringName);
        if (null != data)
          return data;
      }
      source = source.parent;
    }
    return null;
  }

  // Track: attribute reference, scalar value, then tagged optional sections.
  private SceneNode readTrack (DataInputStream stream, ItemRange variable)
    throws IOException
  {
    int attrIndex = Template.readPackedInt(stream);
    int childIndex = 0;
    StateAttribute owner = this.getStateAttribute(attrIndex);
    if (owner.hasDimensions()) {
      childIndex = owner.readIndexFrom(stream);
      owner = owner.childAt(childIndex);
    }
    Object value = null;
    // Scalar payload: only types 0/1/2 are parsed; any other type is a hard error.
    int intKey = 0;
    switch (owner.getType()) {
    case 1:
      int stringIndex = Template.readPackedInt(stream);
      value = this.getString(stringIndex);
      break;
    case 0:
      intKey = Template.readInt(stream);
      break;
    case 2:
      value = (stream.readBoolean() ? Template.TRUE_VALUE : Template.FALSE_VALUE);
      break;
    default:
      throw new RuntimeException();
    }
    SceneNode result = new SceneNode(owner, value, intKey, attrIndex, childIndex);
    int tag = stream.readUnsignedByte();
    while (0 != tag) {
      switch (tag) {
      case 3:
        Template.skipEntries(stream);
        break;
      case 4:
        int delay = Template.readPackedInt(stream);
        result.setHandlers(0 != delay ? variable : null, delay, this.readVariableRef(stream));
        break;
      case 1:
        result.attached = this.readValueTree(stream, variable);
        break;
      case 5:
        this.readTrackLinks(stream, result);
        break;
      default:
        Template.skipSection(stream);
        break;
      }
      tag = stream.readUnsignedByte();
    }
    return result;
  }

  // Reads a tree of expressions stored as a flat list of (parent offset, node) entries.
  private Object readValueTree (DataInputStream stream, ItemRange variable)
    throws IOException
  {
    int count = Template.readPackedInt(stream);
    if (0 == count) {
      return null;
    }
    SceneItem[] results = null;
    int[] levels = null;
    int[] heads = null;
    int[] links = null;
    // Storage: small fixed budget covers simple bindings; overflow allocates.
    if (++count <= 12) {
      results = Template.scratchExprs;
      levels = Template.scratchCounts;
      heads = Template.scratchStarts;
      links = Template.scratchLinks;
    }
    else {
      results = new SceneItem[count];
      levels = new int[count];
      heads = new int[count];
      links = new int[count];
    }
    levels[0] = 0;
    int idx = 1;
    while (idx < count) {
      int indentPkt = stream.readUnsignedByte();
      int indentCount = Template.readPackedInt(stream);
      SceneItem expr = this.readExpr(stream, indentPkt, variable);
      results[idx] = expr;
      levels[idx] = 0;
      int level = (0 == indentCount ? 0 : idx - indentCount);
      ++levels[level];
      links[idx] = heads[level];
      heads[level] = idx;
      ++idx;
    }
    return this.buildTree(results, levels, heads, links, 0);
  }

  private Object buildTree (SceneItem[] results, int[] levels, int[] heads, int[] links, int index)
  {
    int expr = levels[index];
    Object[] childs = new Object[expr];
    index = heads[index];
    while (--expr >= 0) {
      SceneItem result = results[index];
      results[index] = null;
      childs[expr] = result;
      if (0 != levels[index]) {
        result.child = this.buildTree(results, levels, heads, links, index);
      }
      index = links[index];
    }
    return (1 == childs.length ? childs[0] : childs);
  }

  private SceneItem readExpr (DataInputStream stream, int type, ItemRange variable)
    throws IOException
  {
    int value = Template.readPackedInt(stream);
    int index = (0 != value ? Template.readPackedInt(stream) : 0);
    SceneItem result = ScriptVm.createItem(type, variable, value, index, this);
    int length = Template.readPackedInt(stream);
    if (0 != length) {
      result.effects = this.readChain(stream, length);
    }
    return result;
  }

  // Reads a chain of `length` linked entries.
  private Effect readChain (DataInputStream stream, int length)
    throws IOException
  {
    int type = stream.readUnsignedByte();
    int value = Template.readPackedInt(stream);
    int index = (0 != value ? Template.readPackedInt(stream) : 0);
    Effect result = Effect.create(type, value, index, this.readVariableRef(stream), length > 1 ? this.readChain(stream, length - 1) : null);
    return result;
  }

  private static Object skipEntries (DataInputStream stream)
    throws IOException
  {
    int count = Template.readPackedInt(stream);
    for (int i = count; --i >= 0;) {
      int pkt = stream.readUnsignedByte();
      int value = Template.readPackedInt(stream);
      if (0 != value)
        Template.readPackedInt(stream);
    }
    return null;
  }

  private void readTrackLinks (DataInputStream stream, SceneNode result)
    throws IOException
  {
    int linkCount = Template.readPackedInt(stream);
    for (int i = 0; i < linkCount; ++i) {
      // Link header: (stringIndex, linkFlags, argCount), followed by a frame reference.
      int stringIndex = Template.readPackedInt(stream);
      int flags = Template.readPackedInt(stream);
      int argCount = Template.readPackedInt(stream);
      ItemRange variable = new ItemRange(this, argCount, 0, 0, 0, 7);
      ItemRange ref = this.readFrameRef(stream);
      String slot = this.getString(stringIndex);
      result.addBinding(slot, flags, variable, ref);
    }
  }

  /** Inline frame reference: two attribute lists followed by the range value. */
  private ItemRange readFrameRef (DataInputStream stream)
    throws IOException
  {
    int offsetBase = this.getAttributeCount();
    int size1 = Template.readPackedInt(stream);
    this.ensureAttributeCapacity(size1);
    for (int i = 0; i < size1; ++i)
      this.readAttribute(stream);
    int size2 = Template.readPackedInt(stream);
    for (int i = 0; i < size2; ++i)
      this.readAttribute(stream);
    return new ItemRange(this, Template.readPackedInt(stream), offsetBase, size1, size2, 7);
  }

  private static int readInt (DataInputStream stream)
    throws IOException
  {
    int n = stream.readUnsignedByte();
    if (0 == n || n > 4)
      throw new RuntimeException();
    int result = stream.readByte();
    while (--n > 0)
      result = result << 8 | stream.readByte() & 255;
    return result;
  }

  /**
   * Read a packed (compressed) integer from the binary stream.
   *
   * @param stream  The data stream to read from.
   *
   * @return int                   The decoded integer value.
   */
  public static int readPackedInt (DataInputStream stream)
    throws IOException
  {
    byte b = stream.readByte();
    int chunk = b & 127;
    while ((b & 128) != 0) {
      b = stream.readByte();
      chunk = chunk << 7 | b & 127;
    }
    return chunk;
  }

  public final void dispatch (int slot, int method, ArgumentReader args)
  {
    int index = this.slotIndexes[slot] + method;
    ItemRange variable = this.getVariable(index);
    this.context.invoke(variable);
  }

  /**
   * Raises an event of this instance (ops 101 and 117): its arguments are popped first argument
   * first, typed by the handler that the page bound to it, and handed to that handler.
   */
  public final void readEvent (int iface, int event, int argc, ScriptVm vm)
  {
    ItemRange handler = this.boundHandler(iface, event);
    Object[] params = new Object[argc];
    for (int i = 0; i < argc; ++i) {
      if (null == handler) {
        vm.popAndClear();
        continue;
      }
      TypedArray arg = handler.getArgument(i);
      arg.readFrom(vm);
      params[i] = arg.getValue();
    }
    if (null != handler)
      this.fireEvent(iface, event, params);
  }

  public final void paint (CachingMidlet view)
  {
    for (int i = 0; null != this.tracks && i < this.tracks.length; ++i) {
      SceneNode item = this.tracks[i];
      if (item.active)
        item.paint(view);
    }
  }

  public final void show (int newX, int newY)
  {
    this.offsetX = newX;
    this.offsetY = newY;
    this.active = true;
    for (int i = 0; null != this.tracks && i < this.tracks.length; ++i) {
      SceneNode item = this.tracks[i];
      if (item.active)
        item.show(this.context, newX, newY, 0, 0, 65535, 65535);
    }
  }

  public final void hide ()
  {
    this.active = false;
    for (int i = 0; null != this.tracks && i < this.tracks.length; ++i) {
      SceneNode item = this.tracks[i];
      if (item.active)
        item.hide(this.context, 0, 0, 65535, 65535);
    }
  }

  public final boolean dispatchInput (int kind, Object text)
  {
    boolean result = false;
    switch (kind) {
    case 0:
      result = this.dispatchTo(12, text);
      break;
    case 1:
      result = this.dispatchTo(13, text);
      break;
    case 2:
      result = this.dispatchTo(2, text);
      break;
    case 3:
      result = this.dispatchTo(3, text);
      break;
    case 4:
      result = this.dispatchTo(1, text);
      break;
    case 7:
      result = this.dispatchTo(14, text);
      break;
    }
    return result;
  }

  /** Dispatches an (x, y) point to the tracks' listeners. */
  public final boolean dispatchPoint (int x, int y)
  {
    return this.dispatchTo(0, new int[] { x, y });
  }

  /** Dispatches an input code to the tracks' listeners. */
  public final boolean dispatchKey (int code)
  {
    return this.dispatchTo(0, new Integer(code));
  }

  private boolean dispatchTo (int code, Object payload)
  {
    return this.context.dispatchToListeners(this.tracks, code, payload);
  }

  /**
   * Reverse-iterate the active tracks and return the first non-null handler of type and value.
   *
   * @param type   Event type (effect) to look for.
   * @param value  Value that a type 0 effect must hold.
   *
   * @return SceneItem            The matching handler, or null.
   */
  public final SceneItem findHandler (int type, int value)
  {
    SceneNode[] children = this.tracks;
    if (null != children) {
      for (int i = children.length; --i >= 0;) {
        SceneNode subItem = children[i];
        if (subItem.active) {
          SceneItem result = subItem.findHandler(type, value);
          if (null != result)
            return result;
        }
      }
    }
    return null;
  }

  /**
   * Returns true if any track has a handler for the given input code.
   *
   * @param code  Input code to check.
   *
   * @return boolean               True if a matching handler exists.
   */
  public final boolean hasHandler (int code)
  {
    SceneNode[] children = this.tracks;
    if (null != children) {
      for (int i = children.length; --i >= 0;) {
        SceneNode child = children[i];
        if (child.hasHandler(code))
          return true;
      }
    }
    return false;
  }

  // ---- Scratch buffers for readValueTree; larger trees allocate their own ----
  private final static SceneItem[] scratchExprs = new SceneItem[12];
  private final static int[] scratchCounts = new int[12];
  private final static int[] scratchStarts = new int[12];
  private final static int[] scratchLinks = new int[12];

}
