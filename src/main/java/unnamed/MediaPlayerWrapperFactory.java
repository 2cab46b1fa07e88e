/*
 * Creates a MediaPlayerModule peer for each engine object passed to create.
 */
package unnamed;

public final class MediaPlayerWrapperFactory implements ModuleFactory {

	public final BasePeer create(Object self) {
		return new MediaPlayerModule(self);
	}

}
