package unnamed;

import java.util.Hashtable;

/**
 * Peer that runs one HTTP fetch on a worker shared through sharedState. Slot 0 holds an Integer
 * count of live instances and slot 1 holds the shared HttpFetcher.
 */
public final class HttpRequest extends BasePeer {

	private static final int METHOD_open = 0;
	private static final int METHOD_cancel = 1;
	private static final int METHOD_getResponse = 2;
	private static final int METHOD_getStatus = 3;
	private static final int METHOD_getResponseValue = 4;

	public volatile String sessionId = null;

	private volatile String response = null;
	public volatile int status = 0;
	public volatile int code = -1;

	private Hashtable responseValues = new Hashtable();

	private HttpFetcher worker;
	private Object[] sharedState;


	private static final int MODULE_CLIENT_API = 0;

	/**
	 * Only module 0 is served. An unknown module or method index calls stream.unknownCall(). Checked
	 * exceptions are rethrown as RuntimeException, so callers only see unchecked ones.
	 */
	public void dispatch(final int module, final int idx, final ArgumentReader stream) {
		try {
			if (MODULE_CLIENT_API == module) {
				switch (idx) {
					case METHOD_open: {
						final Object[] args = new Object[] { STRING_TAG, STRING_TAG };
						Boolean result = new Boolean(true);
						if (stream.readArgs(args)) {
							// If the worker refuses this request, open answers false, and the
							// session id and URL stay untouched.
							if (!worker.execute(this)) {
								result = new Boolean(false);
							} else {
								String url = stream.resolveName((String) args[0]);
								sessionId = (String) args[1];
								worker.startFetch(url);
							}

							// A result is set only when the arguments were read; if readArgs
							// fails, nothing is returned.
							stream.setValue(result);
						}
						break;
					}
					case METHOD_cancel: {
						// Status 1 is treated as a fetch in progress, as in adjustRefCount; in any
						// other state cancel does nothing.
						if (this.status == 1) {
							worker.cancel();
						}
						break;
					}
					case METHOD_getResponse: {
						if (response == null) {
							// no response; text not available.
							stream.setValue("");
						} else {
							stream.setValue(response);
						}
						break;
					}
					case METHOD_getStatus: {
						// code stays -1 until something assigns it, and it is reported as is.
						stream.setValue(new Integer(code));
						break;
					}
					case METHOD_getResponseValue: {
						final Object[] args = new Object[] { STRING_TAG };
						if (stream.readArgs(args)) {
							// A missing key or missing value both answer "" rather than null.
							if (args[0] == null || responseValues == null) {
								stream.setValue("");
							} else {
								String val = (String) responseValues.get(args[0]);
								if (val == null) {
									stream.setValue("");
								} else {
									stream.setValue(val);
								}
							}
						}
						break;
					}
					default: {
						stream.unknownCall();
						break;
					}
				}
			} else {
				stream.unknownCall();
			}
		} catch (RuntimeException e) {
			System.err.println("[]caught runtime exception in httpReq.CALL(): " + e.toString());
			throw e;
		} catch (Exception e) {
			System.err.println("Unhandled exception in HttpReq.CALL: " + e.toString());
			throw new RuntimeException("re-thrown/re-cast from HttpReq.CALL");
		}
	}

	/**
	 * Only the one name compared here maps to module 0; every other name gives -1.
	 */
	public int findIndex(final String name) {
		if (0 == "MotricityClientAPI".compareTo(name)) {
			return MODULE_CLIENT_API;
		} else {
			return -1;
		}
	}

	/**
	 * Bytes are decoded with the platform default charset.
	 */
	public void onResponse(final byte[] data) {
		response = new String(data);
		parseResponses(response);
	}

	/**
	 * Flat scan rather than a full XML parser, and earlier values are cleared first. In each
	 * response element, type="x" stores x -> "true", and every other attribute a="v" stores "x-a"
	 * -> "v". Example: <responses><response type="login" code="7"/></responses> gives
	 * "login"="true" and "login-code"="7". An attribute before type gets the prefix "-", because
	 * the name is reset per element.
	 */
	private void parseResponses(final String xml) {
		responseValues.clear();
		System.out.println(xml);
		boolean inResponses = false;
		boolean inResponse = false;
		String name = "";
		int i = 0;
		try {
			while (i < xml.length()) {
				char c = xml.charAt(i);

				if (!inResponses) {
					// Looking for the responses tag
					if (c == '<' && i + 9 < xml.length() && "responses".equals(xml.substring(i + 1, i + 10))) {
						inResponses = true;
						// Advance to the end of the tag
						i = xml.indexOf('>', i);
						if (i == -1) {
							return;
						}
					}
				} else {
					// Inside the responses tag
					if (!inResponse) {
						// Looking for the next response element
						if (c == '<') {
							// See if this is the start of a response element
							if (i + 1 >= xml.length()) {
								return;
							}
							// Finish if the end of the responses element is reached
							if ('/' == xml.charAt(i + 1)) {
								return;
							}
							if (i + 8 >= xml.length()) {
								return;
							}
							if ("response".equals(xml.substring(i + 1, i + 9))) {
								name = "";
								inResponse = true;
								// With the loop's i++, i lands just after "response".
								i += 8;
							}
						}
					} else {
						// Inside a response element
						if (c == ' ' || c == '\n' || c == '\r') {
							// Skip spaces
						} else if (c == '/' && i + 1 < xml.length() && xml.charAt(i + 1) == '>') {
							// Got the end of a response element
							name = "";
							inResponse = false;
							// Together with the loop's i++, this skips both '/' and '>'.
							++i;
						} else if (c == 't' && i + 5 < xml.length() && "type=\"".equals(xml.substring(i, i + 6))) {
							// Read the type name
							name = "";
							// Advance to the value
							i += 6;
							// Begin reading the name, up to the closing "
							while (i < xml.length() && xml.charAt(i) != '"') {
								name += xml.charAt(i);
								i++;
							}
							// Mark the type as present
							responseValues.put(name, "true");
						} else {
							// All other cases
							// Read in the attribute name, prefixed by the type name
							String key = name + "-";
							
							while (i < xml.length() && (xml.charAt(i) != '=' && xml.charAt(i) != '>')) {
								key += xml.charAt(i);
								i++;
							}
							// Advance to the next attribute value; skip the '=' and '"
							i++;
							String value = "";
							i++;
							// Go to the next "
							while (i < xml.length() && xml.charAt(i) != '"') {
								value += xml.charAt(i);
								i++;
							}
							responseValues.put(key, value);
						}
					}
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.toString());
		}
	}

	/**
	 * The first instance creates the worker and starts its thread; the last release stops it. Each
	 * increment must be matched by one decrement. Callers hold the lock of sharedState, which all
	 * instances sharing the worker have in common.
	 */
	private void adjustRefCount(final boolean increment) {
		if (null == sharedState[0]) {
			sharedState[0] = new Integer(0);
		}
		if (increment) {
			sharedState[0] = new Integer(((Integer) sharedState[0]).intValue() + 1);
			if (((Integer) sharedState[0]).intValue() == 1) {
				// allocate resources
				sharedState[1] = new HttpFetcher();
				// keep a direct reference to the shared worker
				worker = (HttpFetcher) sharedState[1];
				new Thread(worker).start();
			}
		} else {
			sharedState[0] = new Integer(((Integer) sharedState[0]).intValue() - 1);
			// cancel an in-progress request associated with this request
			if (status == 1) {
				worker.cancel();
			}
			if (((Integer) sharedState[0]).intValue() == 0) {
				// Stop the worker on its own thread.
				final HttpFetcher fetcher = this.worker;
				this.worker = null;
				sharedState[1] = null;
				new Thread(new Runnable() {

					public void run() {
						fetcher.stop();
					}

				}).start();
			}
		}
	}

	public HttpRequest(final Object context, final Object[] sharedState) {
		super(context);
		this.sharedState = sharedState;
		// Read before counting, so later instances reuse the existing worker; the first one gets
		// its worker inside adjustRefCount.
		synchronized (sharedState) {
			this.worker = (HttpFetcher) this.sharedState[1];
			adjustRefCount(true);
		}
	}

	/**
	 * Releases this instance's hold on the shared worker. Call it once per construction.
	 */
	public void reset() {
		this.sessionId = null;
		this.response = null;
		synchronized (sharedState) {
			adjustRefCount(false);
		}
	}

	/**
	 * Ids 0 and 1 fire an event with the same id and return 0; any other id returns 1 without
	 * firing.
	 */
	public int fireResult(int messageId) {
		int result = 0;
		switch (messageId) {
			case 0:
			case 1: {
				self().fireEvent(0, messageId, null);
				break;
			}
			default: {
				result = 1;
				break;
			}
		}
		return result;
	}

}
