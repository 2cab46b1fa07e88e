package unnamed;

public final class XmlElement
extends TypedArray
{
	// -- most recently matched child; cleared when that child is removed

	public SceneNode lastMatch;

	// -- linked list of child nodes, chained through SceneNode.next

	private SceneNode firstChild;

	// -- construction --------------------------------------------------------

	public XmlElement(int dimensions[], String name, byte typeFlags, byte scope)
	{
		super(dimensions, name, typeFlags, scope, true);
	}

	public final TypedArray copy()
	{
		return new XmlElement(
			(this.dimensions == null) ? null : this.dimensions[0],
			this.name,
			this.typeFlags,
			this.elementType);
	}

	// -- utilities -----------------------------------------------------------

	public final boolean isNested()
	{
		return true;
	}

	public final void appendChild(SceneNode node)
	{
		// Inserts at the head, so the newest child is found first.
		node.next = this.firstChild;
		this.firstChild = node;
	}

	public final void removeChild(SceneNode node)
	{
		if (this.lastMatch == node)
			this.lastMatch = null;

		SceneNode current = null;
		SceneNode iter = this.firstChild;
		// Unlinks the node if it is present; its link is cleared either way.
		while (iter != null && iter != node)
		{
			current = iter;
			iter = iter.next;
		}

		if (iter != null)
		{
			SceneNode next = iter.next;
			if (current != null)
				current.next = next;
			else
				firstChild = next;
		}

		node.next = null;
	}

	public final SceneNode findChild()
	{
		SceneNode cursor = this.lastMatch;

		// The low three bits of typeFlags pick the key: 0 compares intValue to index, 2 compares
		// object identity, 1 uses equals. Other kinds throw. The result is null when no child has
		// the key.
		switch (7 & this.typeFlags)
		{
		case 0: // int indexed
			if (cursor == null
				|| this.intValue != cursor.index)
			{
				for (cursor = this.firstChild;
					cursor != null && this.intValue != cursor.index;
					cursor = cursor.next)
					;
			}
			break;

		case 2: // object indexed
			if (cursor == null
				|| this.value != cursor.target)
			{
				for (cursor = this.firstChild;
					cursor != null && this.value != cursor.target;
					cursor = cursor.next)
					;
			}
			break;

		case 1: // string indexed
			if (cursor == null
				|| this.value.equals(cursor.target) == false)
			{
				for (cursor = this.firstChild;
					cursor != null && this.value.equals(cursor.target) == false;
					cursor = cursor.next)
					;
			}
			break;

		default:
			throw new RuntimeException();
		}

		return cursor;
	}

	public final XmlElement childByKey(ScriptVm vm)
	{
		int index = this.readIndex(vm);
		return this.childAt(index);
	}

	public final XmlElement childAt(int index)
	{
		// value must hold an XmlElement array; a bad index throws.
		return ((XmlElement[]) this.value)[index];
	}
}
