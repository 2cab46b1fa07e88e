package unnamed;

/**
 * Hands one script call (ops 232/248) to a peer: the peer reads its arguments off the VM stack
 * and sets its result back onto it.
 */
public final class ArgumentReader {

	private final ScriptVm vm;

	/** The template whose code makes the call. */
	public final Template scope;

	public ArgumentReader(ScriptVm vm, Template scope) {
		this.vm = vm;
		this.scope = scope;
	}

	/** Calls the method on the slot's interface; a null owner throws NullPointerException. */
	public final void apply(Slot slot, int method) {
		slot.owner.dispatch(slot.position, method, this);
	}

	/**
	 * Pops one value per tag, first argument first, and stores it in place of its tag. False when
	 * a tag is not known.
	 */
	public final boolean readArgs(Object[] tags) {
		for (int i = 0; i < tags.length; i++) {
			Object tag = tags[i];
			if (tag == BasePeer.STRING_TAG) {
				tags[i] = vm.popString();
			} else if (tag == BasePeer.INT_TAG) {
				tags[i] = new Integer(vm.popInt());
			} else if (tag == BasePeer.BOOLEAN_TAG) {
				tags[i] = vm.popBool() ? Boolean.TRUE : Boolean.FALSE;
			} else {
				return false;
			}
		}
		return true;
	}

	/** Pushes the call's result by its type. */
	public final void setValue(Object value) {
		if (value instanceof Integer) {
			vm.pushInt(((Integer) value).intValue());
		} else if (value instanceof String) {
			vm.pushString((String) value);
		} else if (value instanceof Boolean) {
			vm.pushBool(((Boolean) value).booleanValue());
		} else {
			vm.pushObject((Slot) value);
		}
	}

	/** The call names no known interface or method: the script stops, as for an unknown builtin. */
	public final void unknownCall() {
		throw new RuntimeException();
	}

	/** The URL resolved against the calling template's name. */
	public final String resolveName(String url) {
		return ScriptVm.resolveUrl(scope.name, url);
	}

}
