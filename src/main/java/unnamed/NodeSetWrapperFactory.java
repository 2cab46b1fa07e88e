package unnamed;

/**
 * Wraps each object in a new XmlNodeSet peer.
 */
public final class NodeSetWrapperFactory implements ModuleFactory {

	public final BasePeer create(Object self) {
		return new XmlNodeSet(self);
	}

}
