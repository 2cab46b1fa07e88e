package unnamed;

import static org.junit.Assert.assertEquals;


import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Open, replace, back, a child page in its parent, unloading it, exit; load events. */
public class NavigationTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/**
	 * Track 1 of mode shows a box at x, 0 in argb (on a background, item 1, when x is 0); key
	 * keys[i] runs builtin calls[i] on args[i]; the head code starts with mode = 1.
	 */
	private static PageBuilder.Track page(PageBuilder p, int mode, int x, int argb, String[] keys, int[] calls,
		String[] args)
	{
		PageBuilder.Track t = p.track(mode, 1);
		if (0 == x)   // a root page: its background, as the player draws nothing of its own
			t.item(PageBuilder.BOX, 0x3F, p.box(0, 0, 200, 200, 0xFFFFFFFF));
		t.item(PageBuilder.BOX, 0x3F, p.box(x, 0, 20, 20, argb));
		for (int i = 0; i < keys.length; ++i) {
			int code = p.here();
			p.pushString(args[i]).builtin(calls[i], 1, 7).end();
			// one key effect an item: an unseen box for each
			t.onKey(t.item(PageBuilder.BOX, 0x3F, p.box(0, 0, 1, 1, 0)), code, keys[i]);
		}
		p.head(p.here());
		p.pushInt(1).setAttr(mode);
		return t;
	}

	static byte[] plain(int x, int argb, String[] keys, int[] calls, String[] args)
	{
		PageBuilder p = new PageBuilder();
		page(p, p.trackAttr(PageBuilder.INT), x, argb, keys, calls, args);
		return p.end().build();
	}

	@Test
	public void pagesOpenReplaceGoBackAndExit() throws Exception
	{
		// a: a child page "slot" (c), a failing load; FIRE unloads the child, UP opens b, DOWN
		// replaces a by b; its background logs load started (2), finished (3) and failed (1)
		PageBuilder a = new PageBuilder();
		int mode = a.trackAttr(PageBuilder.INT), log = a.attr(PageBuilder.STRING), failed = a.attr(PageBuilder.STRING);
		int[] handlers = new int[4];
		for (int e = 1; e <= 3; ++e) {
			handlers[e] = a.here();
			a.pushString(String.valueOf(e)).getAttr(log).builtin(0, 2, PageBuilder.STRING).setAttr(log);
			if (1 == e)
				a.pushInt(0).builtin(74, 1, PageBuilder.STRING).setAttr(failed);
			a.end();
		}
		PageBuilder.Track t = page(a, mode, 0, 0xFFFF0000, new String[] { "FIRE", "UP", "DOWN" }, new int[] { 10, 6, 8 },
			new String[] { "slot", "b.ujbc", "b.ujbc" });
		for (int e = 1; e <= 3; ++e)
			t.effect(1, e, handlers[e], null);
		a.pushString("").setAttr(log).pushString("c.ujbc").pushString("slot").builtin(9, 2, 7);
		a.pushString("missing.ujbc").builtin(12, 1, 7).end();
		host.gateway();
		String url = host.serve("a.ujbc", a.build());
		host.serve("b.ujbc", plain(0, 0xFF0000FF, new String[] { "FIRE" }, new int[] { 7 }, new String[] { "" }));
		host.serve("c.ujbc", plain(30, 0xFF00FF00, new String[0], null, null));
		host.start(PlayerApp.class, url);
		int fire = host.gameKey(Canvas.FIRE);

		assertEquals("2321", host.attr(log));
		assertEquals(url.substring(0, url.lastIndexOf('/') + 1) + "missing.ujbc", host.attr(failed));
		assertEquals(0xFF0000, host.pixel(5, 5));
		assertEquals(0x00FF00, host.pixel(35, 5));
		host.press(fire);
		assertEquals(0xFFFFFF, host.pixel(35, 5));
		host.press(host.gameKey(Canvas.UP));
		assertEquals(0x0000FF, host.pixel(5, 5));
		host.press(fire);     // back to a, its child again
		assertEquals(0xFF0000, host.pixel(5, 5));
		assertEquals(0x00FF00, host.pixel(35, 5));
		host.press(host.gameKey(Canvas.DOWN));
		assertEquals(0x0000FF, host.pixel(5, 5));
		// replace left no history: back exits (the MIDlet tells the host it is destroyed)
		final CachingMidlet midlet = host.midlet();
		midlet.keyReleased(fire);
		host.waitUntil(new MidletHarness.Condition() {
			public boolean holds()
			{
				return null == MIDletBridge.getMIDletContext(midlet);
			}
		});
	}

}
