package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/**
 * A resource page is loaded, instantiated, called, raises an event to the page, is added to
 * the display and removed.
 */
public class DisplayResourceTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/** A pixel of the scene as the MIDlet paints it afresh (a page without a background leaves the screen as it was). */
	private int painted(int x, int y)
	{
		Image image = Image.createImage(host.midlet().canvasWidth, host.midlet().canvasHeight);
		host.midlet().paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void resourceInstanceIsCalledShownAndRemoved() throws Exception
	{
		// The resource: head sets base to 5; add(v) shows its green box, raises its event 0 with
		// v + base (op 101: event, argument count, interface) and returns v + base.
		PageBuilder r = new PageBuilder();
		int base = r.attr(PageBuilder.INT), shown = r.trackAttr(PageBuilder.INT);
		int add = r.function(PageBuilder.INT, new int[] { PageBuilder.INT }, new int[0]);
		int box = r.here();
		r.pushInt(0).pushInt(0).pushInt(20).pushInt(20).pushInt(0xFF00FF00).pushInt(0xFF00FF00).end();
		r.body(add);
		r.pushInt(1).setAttr(shown).getAttr(r.fnAttr(add, 0)).getAttr(base).add().op(101).op(0).op(1).op(0);
		r.getAttr(r.fnAttr(add, 0)).getAttr(base).add().end();
		r.track(shown, 1).item(PageBuilder.BOX, 0x3F, box);
		r.slot("card", add);
		r.head(r.here());
		r.pushInt(5).setAttr(base).end();
		String url = host.serve("card.ujbc", r.build());

		PageBuilder p = new PageBuilder();
		int res = p.attr(PageBuilder.OBJECT), got = p.attr(PageBuilder.INT), fired = p.attr(PageBuilder.INT);
		int state = p.trackAttr(PageBuilder.INT), phase = p.trackAttr(PageBuilder.INT);
		int item = p.here();
		p.pushString(url).pushString("Card").end();
		int ready = p.here();
		p.peer("Card", "card").setAttr(res);
		p.pushInt(1).setAttr(phase);   // its track binds the instance's event
		p.pushInt(2).getAttr(res).callPeer(0).setAttr(got);
		p.pushInt(50).pushInt(40).getAttr(res);
		p.peer("uie_Display", "uie_IDisplay").callPeer(0).end();
		int remove = p.here();
		p.getAttr(res);
		p.peer("uie_Display", "uie_IDisplay").callPeer(1).end();
		PageBuilder.Track t = p.track(state, 1);
		t.effect(t.item(PageBuilder.INSTANCE, 3, item), 10, ready, null);
		PageBuilder.Track shownPhase = p.track(phase, 1).delayed(1500, remove);
		int instance = p.here();
		p.getAttr(res).end();
		int onCard = p.here();
		p.getAttr(shownPhase.bind("card", 0, instance, onCard, new int[] { PageBuilder.INT })).setAttr(fired).end();
		p.head(p.here());
		p.pushInt(1).setAttr(state).end();

		host.start(PlayerApp.class, host.serve("main.ujbc", p.build()));
		assertEquals(new Integer(7), host.attr(got));
		assertEquals(new Integer(7), host.attr(fired));
		assertEquals(0x00FF00, painted(50, 60));
		assertEquals(0xFFFFFF, painted(30, 60));
		host.waitUntil(new MidletHarness.Condition() {
			public boolean holds()
			{
				return 0xFFFFFF == painted(50, 60);
			}
		});
	}

	/** Code pushing the URL and the name of a resource, for an INSTANCE item with flags 3. */
	private static int resource(PageBuilder p, String url, String name)
	{
		int at = p.here();
		p.pushString(url).pushString(name).end();
		return at;
	}

	@Test
	public void instancesWithoutTracksOrWithASplicedGroupAreShown() throws Exception
	{
		// Card shows its green 20 by 20 box beside a group that splices in nothing.
		PageBuilder r = new PageBuilder();
		int shown = r.trackAttr(PageBuilder.INT);
		int none = r.here();
		r.pushString("none").end();
		PageBuilder.Track t = r.track(shown, 1);
		t.item(PageBuilder.BOX, 0x3F, r.box(0, 0, 20, 20, 0xFF00FF00));
		t.item(PageBuilder.GROUP, 1, none);
		r.binding("none");
		r.head(r.here());
		r.pushInt(1).setAttr(shown).end();
		String card = host.serve("card.ujbc", r.build());
		// Lib has no tracks: put(card) adds the card to its own display at 40, 50.
		r = new PageBuilder();
		int put = r.function(PageBuilder.VOID, new int[] { PageBuilder.OBJECT }, new int[0]);
		r.body(put);
		r.pushInt(50).pushInt(40).getAttr(r.fnAttr(put, 0));
		r.peer("uie_Display", "uie_IDisplay").callPeer(0).end();
		r.slot("lib", put);
		r.head(r.here());
		r.end();
		String lib = host.serve("lib.ujbc", r.build());

		// A Card is an item of the page at 0, 0; Lib is added to the display and shows another.
		PageBuilder p = new PageBuilder();
		int libs = p.attr(PageBuilder.OBJECT), cards = p.attr(PageBuilder.OBJECT), done = p.attr(PageBuilder.INT);
		int state = p.trackAttr(PageBuilder.INT), second = p.trackAttr(PageBuilder.INT);
		int cardReady = p.here();
		p.pushString("Card").builtin(85, 1, PageBuilder.OBJECT).setAttr(cards).pushInt(1).setAttr(second).end();
		int component = p.here();
		p.getAttr(cards).end();
		int libReady = p.here();
		p.peer("Lib", "lib").setAttr(libs);
		p.pushInt(0).pushInt(0).getAttr(libs).peer("uie_Display", "uie_IDisplay").callPeer(0);
		p.pushString("Card").builtin(85, 1, PageBuilder.OBJECT).getAttr(libs).callPeer(0);
		p.pushInt(1).setAttr(done).end();
		t = p.track(state, 1);
		t.effect(t.item(PageBuilder.INSTANCE, 3, resource(p, card, "Card")), 10, cardReady, null);
		t = p.track(second, 1);
		t.item(PageBuilder.COMPONENT, 1, component);
		t.effect(t.item(PageBuilder.INSTANCE, 3, resource(p, lib, "Lib")), 10, libReady, null);
		p.head(p.here());
		p.pushInt(0).setAttr(done).pushInt(1).setAttr(state).end();

		host.start(PlayerApp.class, host.serve("main.ujbc", p.build()));
		assertEquals(new Integer(1), host.attr(done));
		assertEquals(0x00FF00, painted(10, 10));
		assertEquals(0x00FF00, painted(50, 60));
		assertEquals(0xFFFFFF, painted(30, 30));
	}

	@Test
	public void aResourceItemLeftBeforeItsLoadArrivesDropsIt() throws Exception
	{
		String url = host.serve("slow.ujbc", new PageBuilder().build());
		PageBuilder p = new PageBuilder();
		int log = p.attr(PageBuilder.STRING), first = p.trackAttr(PageBuilder.INT), second = p.trackAttr(PageBuilder.INT);
		int onFirst = p.here();
		p.pushString("1").append(log).end();
		int onSecond = p.here();
		p.pushString("2").append(log).end();
		PageBuilder.Track t = p.track(first, 1);
		t.effect(t.item(PageBuilder.INSTANCE, 3, resource(p, url, "One")), 10, onFirst, null);
		t = p.track(second, 1);
		t.effect(t.item(PageBuilder.INSTANCE, 3, resource(p, url, "Two")), 10, onSecond, null);
		// The first item is left by the code that shows it, before its load can arrive.
		p.head(p.here());
		p.pushString("").setAttr(log).pushInt(1).setAttr(first).leave(first).pushInt(1).setAttr(second).end();

		host.start(PlayerApp.class, host.serve("main.ujbc", p.build()));
		assertEquals("2", host.attr(log));
	}
}
