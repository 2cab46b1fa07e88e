/*
 * A TypedArray that also keeps a singly linked list of SceneNode tracks. findTrack picks the track
 * whose index or target matches this attribute's current value. It tests the public lastTrack
 * first and walks the list only when that one does not match.
 */
package unnamed;

public final class StateAttribute
extends TypedArray
{
	// -- most recently matched track; cleared when that track is removed

	public SceneNode lastTrack;

	// -- linked list of tracks, chained through SceneNode.next

	private SceneNode firstTrack;

	// -- construction --------------------------------------------------------

	public StateAttribute(int dimensions[], String name, byte typeFlags, byte scope)
	{
		super(dimensions, name, typeFlags, scope, true);
	}

	public final TypedArray copy()
	{
		// The copy gets only the first dimension entry, with no tracks and no lastTrack.
		return new StateAttribute(
			(this.dimensions == null) ? null : this.dimensions[0],
			this.name,
			this.typeFlags,
			this.scope);
	}

	// -- utilities -----------------------------------------------------------

	public final boolean isNested()
	{
		return true;
	}

	public final void addTrack(SceneNode node)
	{
		// Pushes at the head, so the newest of two matching tracks is found first. The node must
		// not already be in the list, or the chain would loop back on itself.
		node.next = this.firstTrack;
		this.firstTrack = node;
	}

	public final void removeTrack(SceneNode node)
	{
		if (this.lastTrack == node)
			this.lastTrack = null;

		SceneNode current = null;
		SceneNode iter = this.firstTrack;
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
				firstTrack = next;
		}

		// next is cleared even when the node was not found in the list.
		node.next = null;
	}

	public final SceneNode findTrack()
	{
		SceneNode cursor = this.lastTrack;

		// The low three bits of typeFlags pick the key kind, and any other value throws. Returns
		// null when no track matches.
		switch (7 & this.typeFlags)
		{
		case 0: // int indexed
			if (cursor == null
				|| this.intValue != cursor.index)
			{
				for (cursor = this.firstTrack;
					cursor != null && this.intValue != cursor.index;
					cursor = cursor.next)
					;
			}
			break;

		case 2: // object indexed
			if (cursor == null
				|| this.value != cursor.target)
			{
				for (cursor = this.firstTrack;
					cursor != null && this.value != cursor.target;
					cursor = cursor.next)
					;
			}
			break;

		// String keys are compared with equals, so value must not be null here; object keys are
		// compared by identity.
		case 1: // string indexed
			if (cursor == null
				|| this.value.equals(cursor.target) == false)
			{
				for (cursor = this.firstTrack;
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

	public final StateAttribute childByKey(ScriptVm vm)
	{
		// The index comes from the VM and is then used the same way as in childAt.
		int index = this.readIndex(vm);
		return this.childAt(index);
	}

	public final StateAttribute childAt(int index)
	{
		// value must hold a StateAttribute array; a bad index throws.
		return ((StateAttribute[]) this.value)[index];
	}
}
