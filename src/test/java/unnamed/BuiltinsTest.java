/*
 * Each test builds a page with PageBuilder, serves it through MidletHarness, starts PlayerApp on
 * its URL and then reads back attribute values, platform requests or key-driven results. The
 * page's head code runs at start, so every assertion after host.start sees values written before
 * the first key press. A fresh harness per test is closed after it, and resolveUrlRules calls
 * ScriptVm.resolveUrl directly without starting anything.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Platform requests, builtins and release of unreachable script objects. */
public class BuiltinsTest
{
	/**
	 * One harness per test instance; close() after each test releases whatever start() opened.
	 */
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/**
	 * Type codes passed to attr, declare and builtin to say what kind of value an attribute holds
	 * or a builtin returns.
	 */
	private static final int I = PageBuilder.INT, S = PageBuilder.STRING, B = PageBuilder.BOOL;

	@Test
	public void builtinsWriteTheirResults() throws Exception
	{
		PageBuilder p = new PageBuilder();
		// Each attribute index names one builtin's result; array is declared with one dimension of
		// 2 cells, used below to check that builtin 90 changes its size.
		int text = p.attr(S), sum = p.attr(I), sub = p.attr(S), chr = p.attr(I), same = p.attr(B),
			rnd = p.attr(I), time = p.attr(I), day = p.attr(I), width = p.attr(I), kind = p.attr(S),
			textW = p.attr(I), fontH = p.attr(I), wrapH = p.attr(I), flags = p.attr(B), size = p.attr(I),
			array = p.declare(false, I, 0, null, new int[] { 2 });
		p.head(p.here());
		// "x" + urlEncode("a b/\u00e9")
		p.pushString("a b/\u00e9").builtin(5, 1, S).pushString("x").builtin(0, 2, S).setAttr(text);
		// parseInt("37") + length("hello"), substring("abcdef", 1, 4), charAt("abc", 2)
		p.pushString("hello").builtin(2, 1, I).pushString("37").builtin(14, 1, I).add().setAttr(sum);
		// Arguments are pushed last first, so the string is on top: substring("abcdef", 1, 4)
		// takes indexes 1 to 3, giving "bcd".
		p.pushInt(4).pushInt(1).pushString("abcdef").builtin(13, 3, S).setAttr(sub);
		p.pushInt(2).pushString("abc").builtin(81, 2, I).setAttr(chr);
		p.pushString("a").pushString("a").builtin(1, 2, B).setAttr(same);
		p.pushInt(0).builtin(4, 1, I).builtin(4, 1, I).setAttr(rnd);
		p.builtin(3, 0, I).setAttr(time).builtin(37, 0, I).setAttr(day);
		p.pushInt(0).builtin(15, 1, I).setAttr(width).pushInt(1).builtin(16, 1, S).setAttr(kind);
		p.pushInt(0).pushInt(0).pushInt(0).pushString("abc").builtin(17, 4, I).setAttr(textW);
		p.pushInt(0).pushInt(0).pushInt(0).builtin(18, 3, I).setAttr(fontH);
		p.pushInt(0).pushInt(0).pushInt(0).pushInt(1000).pushString("a\nb").builtin(76, 5, I).setAttr(wrapH);
		// capability 3, feature 8 (the VM's), not feature 99, not builtin 84
		p.pushInt(3).builtin(20, 1, B).pushInt(8).builtin(36, 1, B).and();
		p.pushInt(99).builtin(36, 1, B).not().and().pushString("x").builtin(84, 1, B).not().and().setAttr(flags);
		p.pushInt(5).pushInt(array).builtin(90, 2, 7).pushInt(0).pushInt(array).builtin(91, 2, I).setAttr(size);
		p.end();

		// Taken before start so the day and time-of-day results can be bounded from both sides.
		long before = System.currentTimeMillis();
		host.start(PlayerApp.class, host.serve("b.ujbc", p.build()));

		assertEquals("xa%20b%2F%C3%A9", host.attr(text));
		// parseInt("37") is 37 and length("hello") is 5, so the sum is 42.
		assertEquals(new Integer(42), host.attr(sum));
		assertEquals("bcd", host.attr(sub));
		assertEquals(new Integer('c'), host.attr(chr));
		assertEquals(ScriptVm.TRUE_VALUE, host.attr(same));
		assertEquals(new Integer(282475249), host.attr(rnd));   // the second of the seed 1 sequence
		int ms = ((Integer) host.attr(time)).intValue(), days = ((Integer) host.attr(day)).intValue();
		assertEquals(before / 86400000L, days);
		// The time builtin is read as milliseconds into the current day: the real time minus whole
		// days, with 1000 ms of slack below.
		assertTrue(ms >= before - days * 86400000L - 1000 && ms <= System.currentTimeMillis() - days * 86400000L);
		assertEquals(new Integer(host.current().getWidth()), host.attr(width));
		assertEquals("png", host.attr(kind));
		Font font = Font.getDefaultFont();
		assertEquals(new Integer(font.stringWidth("abc")), host.attr(textW));
		assertEquals(new Integer(font.getHeight()), host.attr(fontH));
		// The text "a\nb" breaks into two lines within width 1000, so the wrapped height is twice
		// the font height.
		assertEquals(new Integer(2 * font.getHeight()), host.attr(wrapH));
		assertEquals(ScriptVm.TRUE_VALUE, host.attr(flags));
		assertEquals(new Integer(5), host.attr(size));
	}

	/** An index out of its dimension, the innermost as any other, stops the script and writes no cell. */
	@Test
	public void anIndexOutOfItsDimensionStopsTheScript() throws Exception
	{
		PageBuilder p = new PageBuilder();
		// A 2 by 3 grid is stored flat in 6 cells, row by row.
		int grid = p.declare(false, I, 0, null, new int[] { 2, 3 }), after = p.attr(I);
		p.head(p.here());
		// grid[1][0] = 5; grid[0][3] = 9; after = 1
		p.pushInt(5).pushInt(0).pushInt(1).pushInt(2).setAttr(grid);
		p.pushInt(9).pushInt(3).pushInt(0).pushInt(2).setAttr(grid);
		p.pushInt(1).setAttr(after).end();
		host.start(PlayerApp.class, host.serve("a.ujbc", p.build()));
		// grid[1][0] lands in cell 1 * 3 + 0 = 3; grid[0][3] is past the inner size 3, so it
		// writes nothing and stops the script before after is set.
		assertEquals("[0, 0, 0, 5, 0, 0]", Arrays.toString((int[]) host.attr(grid)));
		assertEquals(new Integer(0), host.attr(after));
	}

	@Test
	public void openUrlAndCallGoThroughPlatformRequest() throws Exception
	{
		PageBuilder p = new PageBuilder();
		p.head(p.here());
		p.pushString("help.html").builtin(21, 1, 7).pushString("5551234").builtin(22, 1, 7).end();
		String url = host.serve("p.ujbc", p.build());
		host.start(PlayerApp.class, url);
		// The relative name is resolved against the page's directory, while the bare number
		// becomes a tel: request.
		String base = url.substring(0, url.lastIndexOf('/') + 1);
		assertEquals(Arrays.asList(new String[] { base + "help.html", "tel:5551234" }), host.platformRequests());
	}

	/**
	 * Two peers are kept by attributes (one in an array); the one whose attribute is cleared is
	 * released when the VM sweeps after the head code; a key handler then counts the peers kept.
	 */
	@Test
	public void unreachablePeersAreReleased() throws Exception
	{
		PageBuilder p = new PageBuilder();
		// mode keys the track whose key handler counts peers; a, b and list[0] each hold one
		// created peer.
		int mode = p.trackAttr(I), a = p.attr(PageBuilder.OBJECT), b = p.attr(PageBuilder.OBJECT);
		int list = p.declare(false, PageBuilder.OBJECT, 0, null, new int[] { 1 });
		int made = p.attr(I), kept = p.attr(I);
		int onKey = p.here();
		p.pushInt(10000).builtin(15, 1, I).setAttr(kept).end();
		PageBuilder.Track t = p.track(mode, 1);
		t.onKey(t.item(PageBuilder.BOX, 0x3F, p.box(0, 0, 10, 10, 0xFFFF0000)), onKey, "FIRE");
		p.head(p.here());
		String module = "com_dalvavan_Properties";
		p.pushString(module).builtin(85, 1, PageBuilder.OBJECT).setAttr(a);
		p.pushString(module).builtin(85, 1, PageBuilder.OBJECT).setAttr(b);
		p.pushString(module).builtin(85, 1, PageBuilder.OBJECT).pushInt(0).pushInt(1).setAttr(list);
		p.pushInt(10000).builtin(15, 1, I).setAttr(made);
		// Clearing a leaves b and list[0] as the only holders, and setting mode to 1 activates the
		// track so FIRE reaches its handler.
		p.pushNull().setAttr(a).pushInt(1).setAttr(mode).end();
		host.start(PlayerApp.class, host.serve("g.ujbc", p.build()));
		assertEquals(new Integer(3), host.attr(made));
		host.press(host.gameKey(javax.microedition.lcdui.Canvas.FIRE));
		// Three peers were made and one lost its holder, so 2 remain.
		assertEquals(new Integer(2), host.attr(kept));
	}

	@Test
	public void resolveUrlRules()
	{
		String page = "http://h.example/a/b/page.ujbc";
		assertEquals("http://h.example/a/b/c.ujbc", ScriptVm.resolveUrl(page, "c.ujbc"));
		assertEquals("http://h.example/c/d.png", ScriptVm.resolveUrl(page, "/c/d.png"));
		assertEquals("res:x", ScriptVm.resolveUrl(page, "res:x"));
		// An empty reference gives the page itself; a base with no path gets a slash before the
		// name.
		assertEquals(page, ScriptVm.resolveUrl(page, ""));
		assertEquals("http://h.example/x", ScriptVm.resolveUrl("http://h.example", "x"));
		assertEquals("http://h.example/x", ScriptVm.resolveUrl("http://h.example", "/x"));
	}
}
