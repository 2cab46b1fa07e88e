package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/**
 * Pointer press, drag and release reach pointer handlers (effect 14) and clicks (effect 0),
 * and the branches of SceneItem.handleEvent that they rest on.
 */
public class PointerTest
{
	private final MidletHarness host = new MidletHarness();
	private int log;

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/** Code logging "name value/x " with the pointer's value and x in the item (click: bounds). */
	private int logs(PageBuilder p, String name, int valueMode, int xMode)
	{
		int at = p.here();
		p.pushString(" ").pushInt(xMode).builtin(15, 1, PageBuilder.INT).toStr(PageBuilder.INT).pushString("/");
		p.pushInt(valueMode).builtin(15, 1, PageBuilder.INT).toStr(PageBuilder.INT).pushString(name);
		p.builtin(0, 5, PageBuilder.STRING);
		p.append(log);
		p.end();
		return at;
	}

	/** Boxes A (0,0) and B (50,0) with pointer handlers, C (0,50) with a click; each 40 by 40. */
	private void start() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		log = p.attr(PageBuilder.STRING);
		PageBuilder.Track one = p.track(state, 1);
		one.effect(one.item(PageBuilder.BOX, 0x3F, p.box(0, 0, 40, 40, 0xFFFF0000)), 14, logs(p, "A", 10, 13), null);
		one.effect(one.item(PageBuilder.BOX, 0x3F, p.box(50, 0, 40, 40, 0xFF00FF00)), 14, logs(p, "B", 10, 13), null);
		one.onKey(one.item(PageBuilder.BOX, 0x3F, p.box(0, 50, 40, 40, 0xFF0000FF)), logs(p, "C", 6, 5), "FIRE");
		p.head(p.here());
		p.pushString("").setAttr(log).pushInt(1).setAttr(state).end();
		host.start(PlayerApp.class, host.serve("pointer.ujbc", p.build()));
	}

	@Test
	public void pressDragReleaseAndClickRunTheirHandlers() throws Exception
	{
		start();
		host.pointerPress(5, 5);
		host.pointerDrag(10, 5);
		host.pointerDrag(55, 5);
		host.pointerRelease(60, 5);
		host.pointerPress(5, 55);
		host.pointerRelease(7, 58);
		assertEquals("A0/5 A3/55 B2/5 B1/10 C8/7 ", host.attr(log));
	}

	@Test
	public void pointerRules() throws Exception
	{
		start();
		// Leaving the holder for no item sends it 3; x = 40 is outside A (bounds are half-open).
		host.pointerPress(39, 5);
		host.pointerDrag(40, 5);
		host.pointerDrag(45, 5);
		host.pointerRelease(45, 5);
		// A click needs the release inside the pressed item.
		host.pointerPress(5, 55);
		host.pointerRelease(45, 55);
		assertEquals("A0/39 A3/40 ", host.attr(log));
	}
}
