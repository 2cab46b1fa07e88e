package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** MotricityClientAPI posts a request through the gateway and reports its completion. */
public class ClientApiModuleTest
{
	private static final int S = PageBuilder.STRING;
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/**
	 * Opens "api.xml" relative to the page; the success event appends "ok" and the status and
	 * each response value of keys, the failure event "failed" and the status.
	 */
	private String run(String response, String[] keys) throws Exception
	{
		host.gateway();
		if (null != response)
			host.serveRemote("api.xml", response.getBytes("UTF-8"));
		PageBuilder p = new PageBuilder();
		int api = p.attr(PageBuilder.OBJECT), out = p.attr(S), state = p.trackAttr(PageBuilder.INT);
		int apiCode = p.here();
		p.getAttr(api).end();
		int ok = p.here();
		p.pushString("ok");
		p.append(out);
		p.getAttr(api).callPeer(3).toStr(PageBuilder.INT);
		p.append(out);
		for (int i = 0; i < keys.length; ++i) {
			p.pushString(keys[i]).getAttr(api).callPeer(4).pushString("|").builtin(0, 2, S);
			p.append(out);
		}
		p.end();
		int failed = p.here();
		p.pushString("failed");
		p.append(out);
		p.getAttr(api).callPeer(3).toStr(PageBuilder.INT);
		p.append(out);
		p.end();
		PageBuilder.Track t = p.track(state, 1);
		t.bind("MotricityClientAPI", 1, apiCode, ok, new int[0]);
		t.bind("MotricityClientAPI", 0, apiCode, failed, new int[0]);
		p.head(p.here());
		p.peer("MotricityClientAPI", "MotricityClientAPI").setAttr(api);
		p.pushInt(1).setAttr(state);
		p.pushString("<session/>").pushString("api.xml").getAttr(api).callPeer(0).toStr(PageBuilder.BOOL).setAttr(out);
		p.end();
		host.start(PlayerApp.class, host.serve("api.ujbc", p.build()));
		host.waitUntil(new MidletHarness.Condition() {
			public boolean holds()
			{
				return !"true".equals(host.attr(1));
			}
		});
		host.waitIdle();
		return (String) host.attr(1);
	}

	/** Each response element's type is "true", its other attributes are type-attribute. */
	@Test
	public void postsThroughTheGatewayAndReadsTheResponse() throws Exception
	{
		assertEquals("trueok200|true|7|1|2|", run("<responses><response code=\"1\" type=\"login\" code=\"7\"/>"
			+ "<response type=\"x\" b=\"2\"/></responses>", new String[] { "login", "login-code", "-code", "x-b", "y" }));
	}

	@Test
	public void aFailedRequestFiresTheFailureEvent() throws Exception
	{
		assertEquals("truefailed404", run(null, new String[0]));
	}
}
