package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Job 1: PlayerApp reads its JAD, loads the start page, runs its head code and draws its scene. */
public class StartJobTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	@Test
	public void headCodeShowsTheBoxOfItsState() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		int box = p.here();
		// x, y, width, height, frame colour, fill colour
		p.pushInt(10).pushInt(20).pushInt(40).pushInt(30).pushInt(0xFF0000FF).pushInt(0xFF00FF00).end();
		p.track(state, 1).item(PageBuilder.BOX, 0x3F, box);
		p.head(p.here());
		p.pushInt(1).setAttr(state).end();

		host.start(PlayerApp.class, host.serve("start.ujbc", p.build()));

		assertEquals(0x00FF00, host.pixel(30, 35));
		assertEquals(0x0000FF, host.pixel(10, 20));
		assertEquals(0xFFFFFF, host.pixel(60, 60));
	}
}
