package unnamed;

/**
 * Wraps each object in a new PimContactList peer.
 */
public final class ContactListWrapperFactory implements ModuleFactory {

	public final BasePeer create(Object self) {
		return new PimContactList(self);
	}

}
