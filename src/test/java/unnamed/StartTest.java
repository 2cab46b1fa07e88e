package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/**
 * PlayerApp, and CachingMidlet as a MIDlet of its own on a CanvasScreen, read their
 * JAD, load the start page, run its head code and draw its scene.
 */
public class StartTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/** A page whose head code sets the state that shows a framed box. */
	private static byte[] page()
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		int box = p.here();
		// x, y, width, height, frame colour, fill colour
		p.pushInt(10).pushInt(20).pushInt(40).pushInt(30).pushInt(0xFF0000FF).pushInt(0xFF00FF00).end();
		p.track(state, 1).item(PageBuilder.BOX, 0x3F, box);
		p.head(p.here());
		p.pushInt(1).setAttr(state).end();
		return p.build();
	}

	@Test
	public void headCodeShowsTheBoxOfItsState() throws Exception
	{
		host.start(PlayerApp.class, host.serve("start.ujbc", page()));

		assertEquals(0x00FF00, host.pixel(30, 35));
		assertEquals(0x0000FF, host.pixel(10, 20));
		assertEquals(0xFFFFFF, host.pixel(60, 60));
	}

	@Test
	public void startPageFetchedThroughTheGatewayIsDrawnOnTheCanvasScreen() throws Exception
	{
		host.gateway();

		host.start(CachingMidlet.class, host.serveRemote("start.ujbc", page()));

		assertTrue(host.current() instanceof CanvasScreen);
		assertEquals(0x00FF00, host.pixel(30, 35));
		assertEquals(0x0000FF, host.pixel(49, 49));
		assertEquals(0xFFFFFF, host.pixel(50, 50));
	}
}
