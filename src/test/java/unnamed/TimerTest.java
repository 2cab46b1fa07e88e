package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** A state's code runs after its delay, and is dropped when the state ends first. */
public class TimerTest
{
	private final MidletHarness host = new MidletHarness();
	private int state;

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/** State 1 (red) goes to 2 (green) after 400 ms; any key in state 1 goes to 3. */
	private void start() throws Exception
	{
		PageBuilder p = new PageBuilder();
		state = p.trackAttr(PageBuilder.INT);
		int later = p.here();
		p.pushInt(2).setAttr(state).end();
		int key = p.here();
		p.pushInt(3).setAttr(state).end();
		PageBuilder.Track one = p.track(state, 1).delayed(400, later);
		one.effect(one.item(PageBuilder.BOX, 0x3F, p.box(0, 0, 50, 50, 0xFFFF0000)), 12, key, null);
		p.track(state, 2).item(PageBuilder.BOX, 0x3F, p.box(0, 0, 50, 50, 0xFF00FF00));
		p.head(p.here());
		p.pushInt(1).setAttr(state).end();
		host.start(PlayerApp.class, host.serve("timer.ujbc", p.build()));
	}

	@Test
	public void delayedCodeRunsAfterItsDelay() throws Exception
	{
		start();
		assertEquals(0xFF0000, host.pixel(10, 10));
		host.waitForPixel(10, 10, 0x00FF00);
	}

	@Test
	public void delayedCodeIsDroppedWhenTheStateEnds() throws Exception
	{
		start();
		host.key('5');
		Thread.sleep(700);
		host.waitIdle();
		assertEquals(new Integer(3), host.attr(state));
	}
}
