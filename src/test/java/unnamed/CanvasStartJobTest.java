package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 2: CachingMidlet, a MIDlet of its own, loads its start page on a CanvasScreen. */
public class CanvasStartJobTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	@Test
	public void startPageFetchedThroughTheGatewayIsDrawnOnTheCanvasScreen() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		int box = p.here();
		p.pushInt(10).pushInt(20).pushInt(40).pushInt(30).pushInt(0xFF0000FF).pushInt(0xFF00FF00).end();
		p.track(state, 1).item(PageBuilder.BOX, 0x3F, box);
		p.head(p.here());
		p.pushInt(1).setAttr(state).end();
		host.gateway();

		host.start(CachingMidlet.class, host.serveRemote("start.ujbc", p.build()));

		assertTrue(host.current() instanceof CanvasScreen);
		assertEquals(0x00FF00, host.pixel(30, 35));
		assertEquals(0x0000FF, host.pixel(49, 49));
		assertEquals(0xFFFFFF, host.pixel(50, 50));
	}
}
