/*
 * Runs pages in a MidletHarness to check how pausing, hiding the canvas and changing its size
 * affect drawing and timers. Each test builds one page whose head code sets state 1, which shows a
 * red box and, after a delay, moves to state 2, which adds a blue box at the top left. The tests
 * then read pixels: white where nothing is drawn, blue once the delayed step has run, and red low
 * on the screen once the canvas is tall enough. JAD settings given before start change how the
 * menu key, the canvas height and resizes are handled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Pause and resume, size changes, UJinn-X-NewCanvasOnResize and UJinn-X-Height. */
public class PauseResizeTest
{
	/**
	 * One harness per test instance; close() after each test shuts it down.
	 */
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/**
	 * A page whose state 1 (set by its head code) shows a red box at 0, 150 to 176, 190 and,
	 * delayMs after it begins, switches to state 2, which adds a blue one at 0, 0, 20, 20.
	 */
	private static byte[] page(int delayMs)
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		int later = p.here();
		// Code run by the delayed step: it sets the state to 2.
		p.pushInt(2).setAttr(state).end();
		int tall = p.here();
		// The red box spans rows 150 to 190, so it is only fully visible on a canvas taller than
		// 176.
		p.pushInt(0).pushInt(150).pushInt(176).pushInt(40).pushInt(0).pushInt(0xFFFF0000).end();
		int small = p.here();
		p.pushInt(0).pushInt(0).pushInt(20).pushInt(20).pushInt(0).pushInt(0xFF0000FF).end();
		// In state 1 the delay starts when the state begins; with delayMs of 0 state 2 follows at
		// once.
		p.track(state, 1).delayed(delayMs, later).item(PageBuilder.BOX, 0x3F, tall);
		PageBuilder.Track two = p.track(state, 2);
		two.item(PageBuilder.BOX, 0x3F, tall);
		two.item(PageBuilder.BOX, 0x3F, small);
		p.head(p.here());
		p.pushInt(1).setAttr(state).end();
		return p.build();
	}

	private void fullScreen() throws Exception
	{
		host.midlet().canvas.setFullScreenMode(true);
		host.waitIdle();
	}

	@Test
	public void pauseHoldsTheTimerAndAResizeDrawsTheNewArea() throws Exception
	{
		host.start(PlayerApp.class, host.serve("start.ujbc", page(1000)));
		host.pause();
		// Sleeping 1500 ms is longer than the 1000 ms delay, so a white pixel shows the timer did
		// not advance while paused.
		Thread.sleep(1500);
		assertEquals(0xFFFFFF, host.pixel(5, 5));
		host.resume();
		host.waitForPixel(5, 5, 0x0000FF);
		assertEquals(176, host.current().getHeight());

		fullScreen();
		assertTrue(host.current().getHeight() > 185);
		// Row 185 lies below the old height of 176, so red there shows the newly exposed area was
		// drawn.
		assertEquals(0xFF0000, host.pixel(5, 185));
		assertEquals(0x0000FF, host.pixel(5, 5));
	}

	@Test
	public void theMenuKeyPausesWhileTheCanvasIsHidden() throws Exception
	{
		host.jad("UJinn-X-Menu-Key", "-20");
		host.start(PlayerApp.class, host.serve("start.ujbc", page(1000)));
		Displayable canvas = host.current();
		// The JAD maps key code -20 to the menu key, so this press pauses the page before the
		// canvas is hidden.
		host.press(-20);
		host.midlet().display.setCurrent(new Form("menu"));
		host.waitIdle();
		Thread.sleep(1500);
		host.midlet().display.setCurrent(canvas);
		host.waitIdle();
		// Just after the canvas returns the delayed step has still not run, because the paused
		// time did not count.
		assertEquals(0xFFFFFF, host.pixel(5, 5));
		host.waitForPixel(5, 5, 0x0000FF);
	}

	@Test
	public void aResizeWhilePausedIsTakenAtResume() throws Exception
	{
		host.start(CachingMidlet.class, host.serve("start.ujbc", page(0)));
		host.pause();
		fullScreen();
		// The resize happened while paused, so the new rows stay white until resume redraws them.
		assertEquals(0xFFFFFF, host.pixel(5, 185));
		host.resume();
		assertEquals(0xFF0000, host.pixel(5, 185));
	}

	@Test
	public void heightSettingCutsTheCanvas() throws Exception
	{
		host.jad("UJinn-X-Height", "160");
		host.start(CachingMidlet.class, host.serve("start.ujbc", page(0)));

		assertEquals(0x0000FF, host.pixel(5, 5));
		assertEquals(0xFF0000, host.pixel(5, 155));
		// Row 165 is past the 160-pixel height set in the JAD, so the red box is cut there.
		assertEquals(0xFFFFFF, host.pixel(5, 165));
	}

	@Test
	public void newCanvasOnResizeShowsANewCanvasWithTheCommands() throws Exception
	{
		host.jad("UJinn-X-NewCanvasOnResize", "TRUE").jad("UJinn-X-FireCmdType", "4");
		host.start(CachingMidlet.class, host.serve("start.ujbc", page(0)));
		Canvas first = host.midlet().canvas;

		fullScreen();

		// With NewCanvasOnResize, going full screen replaces the shown canvas, and the midlet's
		// canvas field points to the new one.
		assertNotSame(first, host.current());
		assertTrue(host.current() == host.midlet().canvas);
		assertEquals(1, host.commands().size());
		assertEquals(0x0000FF, host.pixel(5, 5));
		assertEquals(0xFF0000, host.pixel(5, 155));
	}
}
