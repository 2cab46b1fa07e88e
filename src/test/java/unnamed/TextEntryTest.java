/*
 * Builds a page whose state attribute, once set to 1, shows an input item titled by the "Name"
 * string, with its text in a second attribute seeded "Ann". Each test types "Bob" into the TextBox
 * that opens and presses OK, then checks that the text reached the attribute, that the OK code set
 * the state to 2, and that the canvas is shown again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** An input item opens a TextBox with its attribute's text; the text goes back to the page. */
public class TextEntryTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	private void edit(int type, int titleBit) throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		int name = p.attr(PageBuilder.STRING);
		int field = p.here();
		p.pushInt(name).pushString("Name").end();
		int ok = p.here();
		p.pushString("OK").end();
		int done = p.here();
		p.pushInt(2).setAttr(state).end();
		PageBuilder.Track one = p.track(state, 1);
		// titleBit marks which bit carries the title string: 0x10 for EDIT, 0x20 (bit 5) for
		// EDIT_ALT.
		one.item(type, titleBit | 1, field);
		one.onKey(one.item(PageBuilder.LABEL, 1, ok), done, "F1");
		p.head(p.here());
		// The name is set before the state, so the box opens already holding "Ann".
		p.pushString("Ann").setAttr(name).pushInt(1).setAttr(state).end();
		host.start(PlayerApp.class, host.serve("edit.ujbc", p.build()));

		TextBox box = (TextBox) host.current();
		assertEquals("Name", box.getTitle());
		assertEquals("Ann", box.getString());
		box.setString("Bob");
		host.command("OK");
		assertEquals("Bob", host.attr(name));
		assertEquals(new Integer(2), host.attr(state));
		assertSame(host.midlet().getCanvas(), host.current());
	}

	@Test
	public void editItemTakesTheTypedText() throws Exception
	{
		edit(PageBuilder.EDIT, 0x10);
	}

	@Test
	public void otherEditItemHasItsTitleInBit5() throws Exception
	{
		edit(PageBuilder.EDIT_ALT, 0x20);
	}
}
