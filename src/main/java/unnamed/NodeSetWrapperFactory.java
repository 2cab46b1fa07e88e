package unnamed;

/**
 * Wraps each object in a new NodeSetFunction peer.
 */
public final class NodeSetWrapperFactory implements ModuleFactory {

	public final BasePeer create(Object self) {
		return new NodeSetFunction(self);
	}

}
