package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Every kind of scene item is drawn where its fields put it, on PlayerApp. */
public class DrawingTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/** A size by size image in the format (png, gif, jpg) of rgb, its bottom right quarter corner. */
	static byte[] image(String format, int size, int rgb, int corner) throws Exception
	{
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, size, size);
		g.setColor(new Color(corner));
		g.fillRect(size / 2, size / 2, size / 2, size / 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** An 8 by 8 image item at (x, y) of the URL. */
	static int imageItem(PageBuilder p, PageBuilder.Track t, String url, int x, int y)
	{
		int code = p.here();
		p.pushInt(x).pushInt(y).pushInt(8).pushInt(8).pushString(url).end();
		return t.item(PageBuilder.IMAGE, 0x4F, code);
	}

	/** Starts PlayerApp on the page, with head code that sets state to 1; returns the screen. */
	private int[] show(PageBuilder p, int state) throws Exception
	{
		p.head(p.here());
		p.pushInt(1).setAttr(state).end();
		host.start(PlayerApp.class, host.serve("start.ujbc", p.build()));
		return host.screen();
	}

	/** {minX, minY, maxX, maxY} of the pixels of that RGB, or null. */
	private int[] bounds(int[] screen, int rgb)
	{
		return bounds(screen, rgb, 0xFFFFFF);
	}

	/** The same for the pixels but white whose bits in mask are those of rgb. */
	private int[] bounds(int[] screen, int rgb, int mask)
	{
		int w = host.current().getWidth();
		int[] b = null;
		for (int i = 0; i < screen.length; ++i) {
			if ((screen[i] & mask) != rgb || (screen[i] & 0xFFFFFF) == 0xFFFFFF)
				continue;
			int x = i % w, y = i / w;
			if (null == b)
				b = new int[] { x, y, x, y };
			b[0] = Math.min(b[0], x);
			b[1] = Math.min(b[1], y);
			b[2] = Math.max(b[2], x);
			b[3] = Math.max(b[3], y);
		}
		return b;
	}

	@Test
	public void itemsAreDrawnWhereThePagePutsThem() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		PageBuilder.Track t = p.track(state, 1);
		// A white background first, as the screen is drawn again over what it shows.
		int code = p.here();
		p.pushInt(0).pushInt(0).pushInt(176).pushInt(176).pushInt(0).pushInt(0xFFFFFFFF).end();
		t.item(PageBuilder.BOX, 0x3F, code);
		// A clipping box (x, y, w, h, frame, fill, clips) whose child box reaches past it.
		code = p.here();
		p.pushInt(10).pushInt(10).pushInt(50).pushInt(30).pushInt(0xFF0000FF).pushInt(0xFFFFFF00).pushBool(true).end();
		int clip = t.item(PageBuilder.BOX, 0x7F, code);
		code = p.here();
		p.pushInt(30).pushInt(20).pushInt(60).pushInt(40).pushInt(0).pushInt(0xFF00FF00).end();
		t.child(clip, PageBuilder.BOX, 0x3F, code);
		// An ellipse (x, y, w, h, outline, fill) drawn after the clipping box.
		code = p.here();
		p.pushInt(70).pushInt(10).pushInt(40).pushInt(30).pushInt(0xFF000000).pushInt(0xFFFF0000).end();
		t.item(PageBuilder.ELLIPSE, 0x3F, code);
		// A polygon and a polyline: points, count, colour.
		code = p.here();
		p.pushInt(10).pushInt(60).pushInt(50).pushInt(60).pushInt(30).pushInt(90).pushInt(3).pushInt(0xFF0000FF).end();
		t.item(PageBuilder.POLYGON, 0x03, code);
		code = p.here();
		p.pushInt(60).pushInt(60).pushInt(100).pushInt(60).pushInt(80).pushInt(90).pushInt(3).pushInt(0xFF000000).end();
		t.item(PageBuilder.POLYLINE, 0x03, code);
		// Text (x, y, colour, text) and wrapped text (x, y, width, colour, text).
		code = p.here();
		p.pushInt(10).pushInt(100).pushInt(0xFF008000).pushString("Hi").end();
		t.item(PageBuilder.TEXT, 0x8B, code);
		code = p.here();
		p.pushInt(60).pushInt(100).pushInt(20).pushInt(0xFF808000).pushString("ab cd ef").end();
		t.item(PageBuilder.WRAPPED_TEXT, 0x227, code);
		// Images, and translucent colours: a box fill and a vertical polyline.
		imageItem(p, t, "a.png", 120, 100);
		imageItem(p, t, "b.gif", 130, 100);
		imageItem(p, t, "c.jpg", 140, 100);
		code = p.here();
		p.pushInt(120).pushInt(10).pushInt(30).pushInt(20).pushInt(0).pushInt(0x80FF0000).end();
		t.item(PageBuilder.BOX, 0x3F, code);
		code = p.here();
		p.pushInt(160).pushInt(10).pushInt(160).pushInt(40).pushInt(2).pushInt(0x800000FF).end();
		t.item(PageBuilder.POLYLINE, 0x03, code);
		// A translucent triangle, whose edges run right, left and down, and left and up.
		code = p.here();
		p.pushInt(100).pushInt(120).pushInt(140).pushInt(120).pushInt(120).pushInt(160).pushInt(3).pushInt(0x800000FF).end();
		t.item(PageBuilder.POLYGON, 0x03, code);
		host.serve("a.png", image("png", 8, 0xFF00FF, 0xFF00FF));
		host.serve("b.gif", image("gif", 8, 0x00FFFF, 0x00FFFF));
		host.serve("c.jpg", image("jpg", 8, 0x000080, 0x000080));
		show(p, state);
		host.waitUntil(new MidletHarness.Condition() {
			public boolean holds()
			{
				return (host.pixel(144, 104) & 0xFF) > 0x60;
			}
		});
		int[] s = host.screen();

		// The clipping box: frame, fill, and its child cut at its bounds.
		assertEquals(0x0000FF, host.pixel(10, 10));
		assertEquals(0xFFFF00, host.pixel(20, 20));
		assertEquals(0x00FF00, host.pixel(50, 35));
		assertEquals(0xFFFFFF, host.pixel(65, 35));
		assertEquals(0xFFFFFF, host.pixel(50, 45));
		// The ellipse: filled inside, not at the corners of its box.
		assertEquals(0xFF0000, host.pixel(90, 25));
		assertEquals(0xFFFFFF, host.pixel(71, 11));
		// The polygon is closed and not filled; the polyline is open.
		assertEquals(0x0000FF, host.pixel(30, 60));
		assertEquals(0x000000, host.pixel(80, 60));
		int blue = 0, black = 0;
		for (int x = 0; x < 100; ++x) {
			blue += s[75 * 176 + x] == 0xFF0000FF ? 1 : 0;
			black += s[75 * 176 + x] == 0xFF000000 ? 1 : 0;
		}
		assertEquals(2, blue);
		assertEquals(1, black);
		// The text in its line; the wrapped text in three lines within its width.
		int line = host.midlet().getFontHeight(0, 0, 0);
		int[] b = bounds(s, 0x008000);
		assertTrue(b[0] >= 10 && b[1] >= 100 && b[3] < 100 + line && b[2] < 10 + host.midlet().stringWidth("Hi", 0, 0, 0));
		b = bounds(s, 0x808000);
		assertTrue(b[0] >= 60 && b[2] < 80 && b[3] >= 100 + 2 * line && b[3] < 100 + 3 * line);
		// The images where they were put.
		assertEquals(0xFF00FF, host.pixel(123, 103));
		assertEquals(0x00FFFF, host.pixel(133, 103));
		assertEquals(0xFFFFFF, host.pixel(123, 109));
		// Translucent colours blend with the white below.
		int c = host.pixel(130, 20);
		assertTrue(Integer.toHexString(c), (c >> 16) == 0xFF && Math.abs((c & 0xFF) - 0x7F) < 4);
		c = host.pixel(160, 20);
		assertTrue(Integer.toHexString(c), (c & 0xFF) == 0xFF && Math.abs((c >> 16) - 0x7F) < 4);
		// The triangle's two sloping edges cross row 140 near x 110 and x 130.
		int edges = 0, left = 0, right = 0;
		for (int x = 95; x < 146; ++x) {
			if ((s[140 * 176 + x] & 0xFF) == 0xFF && Math.abs((s[140 * 176 + x] >> 16 & 0xFF) - 0x7F) < 4) {
				++edges;
				if (x < 120)
					left = x;
				else
					right = x;
			}
		}
		assertTrue(edges + " " + left + " " + right, 2 == edges && Math.abs(left - 110) <= 1 && Math.abs(right - 130) <= 1);
	}

	/** A translucent level line is drawn on its own row, as an opaque one is. */
	@Test
	public void translucentLevelLineIsOnItsRow() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		PageBuilder.Track t = p.track(state, 1);
		int code = p.here();
		p.pushInt(20).pushInt(50).pushInt(60).pushInt(50).pushInt(2).pushInt(0x800000FF).end();
		t.item(PageBuilder.POLYLINE, 0x03, code);
		int[] s = show(p, state);

		int[] b = bounds(s, 0x0000FF, 0x0000FF);
		assertTrue(java.util.Arrays.toString(b), null != b && b[0] == 20 && b[1] == 50 && b[2] == 59 && b[3] == 50);
	}

	@Test
	public void imagePointIsShownAtTheCornerAndJpegOnlyWhenPermitted() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		PageBuilder.Track t = p.track(state, 1);
		int code = p.here();
		// x, y, width, height, the image's x and y shown at the corner, URL
		p.pushInt(20).pushInt(20).pushInt(8).pushInt(8).pushInt(8).pushInt(8).pushString("q.png").end();
		t.item(PageBuilder.IMAGE, 0x7F, code);
		imageItem(p, t, "c.jpg", 40, 20);
		host.serve("q.png", image("png", 16, 0xFF00FF, 0x00FFFF));
		host.serve("c.jpg", image("jpg", 8, 0x000080, 0x000080));
		host.jad("UJinn-X-PermitJPG", "FALSE");
		int[] s = show(p, state);

		assertEquals(0x00FFFF, host.pixel(20, 20));
		assertEquals(0x00FFFF, host.pixel(27, 27));
		assertEquals(0xFFFFFF, host.pixel(28, 28));
		assertEquals(null, bounds(s, 0xFF00FF));
		assertEquals(0xFFFFFF, host.pixel(44, 24));
	}

	@Test
	public void textIsPlacedAroundItsAnchor() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		PageBuilder.Track t = p.track(state, 1);
		int code = p.here();
		// x, y, anchor (right, bottom), colour, text
		p.pushInt(100).pushInt(60).pushInt(8 | 32).pushInt(0xFFFF0000).pushString("Hi").end();
		t.item(PageBuilder.TEXT, 0x8F, code);
		code = p.here();
		// x, y, width, anchor (centre, top), colour, text
		p.pushInt(88).pushInt(100).pushInt(60).pushInt(1 | 16).pushInt(0xFF0000FF).pushString("ab").end();
		t.item(PageBuilder.WRAPPED_TEXT, 0x237, code);
		int[] s = show(p, state);

		// Edges of letters are blends with the white below: red is any pixel with full red.
		int line = host.midlet().getFontHeight(0, 0, 0);
		int[] b = bounds(s, 0xFF0000, 0xFF0000);
		assertTrue(java.util.Arrays.toString(b) + line, b[2] < 100 && b[2] > 100 - 4 && b[3] < 60 && b[1] >= 60 - line);
		b = bounds(s, 0x0000FF, 0x0000FF);
		assertTrue(java.util.Arrays.toString(b), Math.abs(b[0] + b[2] - 2 * 88) <= 2 && b[1] >= 100);
	}

	@Test
	public void aPolygonShownAgainTakesItsNewPointCount() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT), n = p.attr(PageBuilder.INT);
		PageBuilder.Track t = p.track(state, 1);
		int background = t.item(PageBuilder.BOX, 0x3F, p.box(0, 0, 176, 176, 0xFFFFFFFF));
		// Points (20, 20), (60, 20), (60, 60) and, when n is 4, (20, 60); n; colour.
		int code = p.here();
		p.pushInt(20).pushInt(20).pushInt(60).pushInt(20).pushInt(60).pushInt(60);
		int three = p.getAttr(n).pushInt(4).eq().jumpIfFalseFwd();
		p.pushInt(20).pushInt(60).land(three);
		p.getAttr(n).pushInt(0xFF0000FF).end();
		t.item(PageBuilder.POLYGON, 0x03, code);
		// The state is shown with 3 points, then again with 4; FIRE shows it again with 3.
		int again = p.here();
		p.leave(state).pushInt(3).setAttr(n).pushInt(1).setAttr(state).end();
		t.onKey(background, again, "FIRE");
		p.head(p.here());
		p.pushInt(3).setAttr(n).pushInt(1).setAttr(state);
		p.leave(state).pushInt(4).setAttr(n).pushInt(1).setAttr(state).end();
		host.start(PlayerApp.class, host.serve("start.ujbc", p.build()));

		// The square's left side, not the triangle's diagonal.
		assertEquals(0x0000FF, host.pixel(20, 40));
		assertEquals(0xFFFFFF, host.pixel(40, 40));
		host.press(host.gameKey(javax.microedition.lcdui.Canvas.FIRE));
		assertEquals(0xFFFFFF, host.pixel(20, 40));
		assertEquals(0x0000FF, host.pixel(40, 40));
	}
}
