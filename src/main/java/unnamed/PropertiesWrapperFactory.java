package unnamed;

/**
 * Creates a PropertiesExtension peer for each engine object passed to create.
 */
public final class PropertiesWrapperFactory implements ModuleFactory {

	public final BasePeer create(Object self) {
		return new PropertiesExtension(self);
	}

}
