package unnamed;

public final class ArrayWrapperFactory implements ModuleFactory {

	/**
	 * One two-slot array is handed to every HttpRequest this factory creates, so they all share
	 * it.
	 */
	private Object[] sharedArgs = new Object[2];

	public ArrayWrapperFactory() {
		sharedArgs[0] = null;
		sharedArgs[1] = null;
	}

	public final BasePeer create(Object self) {
		return new HttpRequest(self, sharedArgs);
	}

}
