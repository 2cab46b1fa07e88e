/*
 * Builds a page whose state attribute shows a red or green box track, serves it with a keymap, and
 * drives keys through the harness; the log string and a pixel show which handlers ran.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Key press, release and repeat reach the page's handlers; key names; states switch. */
public class KeysTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	@Test
	public void keysReachHandlersByNameAndSwitchTheState() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		int log = p.attr(PageBuilder.STRING);
		int red = p.box(0, 0, 50, 50, 0xFFFF0000), green = p.box(0, 0, 50, 50, 0xFF00FF00);
		// press: "d" and the key's name (builtin 74); repeat (the physical release): "u"
		int onPress = p.here();
		p.pushInt(0).builtin(74, 1, PageBuilder.STRING).pushString("d").builtin(0, 2, PageBuilder.STRING);
		p.append(log);
		p.end();
		int onRepeat = p.here();
		p.pushString("u");
		p.append(log);
		p.end();
		int onJump = p.here();
		p.pushInt(2).setAttr(state).end();
		PageBuilder.Track one = p.track(state, 1);
		int item = one.item(PageBuilder.BOX, 0x3F, red);
		// Types 12 and 13 are press and repeat; onKey fires only for the key named JUMP.
		one.effect(item, 12, onPress, null).effect(item, 13, onRepeat, null).onKey(item, onJump, "JUMP");
		p.track(state, 2).item(PageBuilder.BOX, 0x3F, green);
		p.head(p.here());
		p.pushString("").setAttr(log).pushInt(1).setAttr(state).end();

		// Maps JUMP to code 49, the character '1' pressed below.
		host.jad("UJinn-X-Keymap", host.serve("keys.txt", "JUMP=49\n".getBytes("UTF-8")));
		host.start(PlayerApp.class, host.serve("keys.ujbc", p.build()));
		assertEquals(0xFF0000, host.pixel(10, 10));

		host.press('2');
		host.release('2');
		// '2' has no mapped name, so the state stays 1.
		assertEquals("d2u", host.attr(log));
		assertEquals(0xFF0000, host.pixel(10, 10));
		host.press('1');
		// '1' logs its mapped name and onJump sets state 2, the green track.
		assertEquals("d2udJUMP", host.attr(log));
		assertEquals(0x00FF00, host.pixel(10, 10));
	}
}
