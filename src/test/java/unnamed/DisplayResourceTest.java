package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/**
 * Job 18: a resource page is loaded, instantiated, called, raises an event to the page, is added to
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
}
