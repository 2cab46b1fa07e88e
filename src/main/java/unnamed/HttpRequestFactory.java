/*
 * Builds HttpRequest peers, and every peer from one factory gets the same two-slot array.
 */
package unnamed;

public final class HttpRequestFactory implements ModuleFactory {

	private Object[] sharedState = new Object[2];

	public HttpRequestFactory() {
		sharedState[0] = null;
		sharedState[1] = null;
	}

	public final BasePeer create(Object engine) {
		return new HttpRequest(engine, sharedState);
	}

}
