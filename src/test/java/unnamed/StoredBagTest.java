package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Stored bags kept in the record store across runs, and their stored format. */
public class StoredBagTest
{
	private static final int I = PageBuilder.INT, S = PageBuilder.STRING, B = PageBuilder.BOOL;
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/** Builtin n on the bag (load 25, store 32, remove 34, forget 35), its result dropped. */
	private static PageBuilder bag(PageBuilder p, int n, String bag)
	{
		return p.pushString(bag).builtin(n, 1, B).pop(B);
	}

	/** Sets item index of the bag to the value pushed before (26 string, 27 int, 28 bool, 33 clear). */
	private static PageBuilder set(PageBuilder p, int n, int index, String bag)
	{
		return p.pushInt(index).pushString(bag).builtin(n, 33 == n ? 2 : 3, B).pop(B);
	}

	/** Gets item index of the bag (29 string, 30 int, 31 bool) with the fallback pushed before. */
	private static PageBuilder get(PageBuilder p, int n, int index, String bag, int type, int attr)
	{
		return p.pushInt(index).pushString(bag).builtin(n, 3, type).setAttr(attr);
	}

	@Test
	public void bagsAreKeptAcrossRuns() throws Exception
	{
		PageBuilder p = new PageBuilder();
		p.head(p.here());
		bag(p, 25, "bag");
		set(p.pushString("hi"), 26, 0, "bag");
		set(p.pushInt(1000), 27, 1, "bag");
		set(p.pushBool(true), 28, 3, "bag");
		set(p.pushInt(5), 27, 4, "bag");
		set(p, 33, 4, "bag");
		bag(p, 32, "bag");
		bag(p, 25, "gone");
		set(p.pushInt(5), 27, 0, "gone");
		bag(bag(p, 32, "gone"), 34, "gone").end();
		String url = host.serve("bag.ujbc", p.build());
		host.start(PlayerApp.class, url);

		p = new PageBuilder();
		int text = p.attr(S), number = p.attr(I), flag = p.attr(B), cleared = p.attr(I), forgotten = p.attr(S),
			removed = p.attr(I);
		p.head(p.here());
		bag(p, 25, "bag");
		get(p.pushString("-"), 29, 0, "bag", S, text);
		get(p.pushInt(-1), 30, 1, "bag", I, number);
		get(p.pushBool(false), 31, 3, "bag", B, flag);
		get(p.pushInt(9), 30, 4, "bag", I, cleared);
		bag(p, 35, "bag");
		get(p.pushString("x"), 29, 0, "bag", S, forgotten);
		bag(p, 25, "gone");
		get(p.pushInt(4), 30, 0, "gone", I, removed).end();
		host.serve("bag.ujbc", p.build());
		host.restart();

		assertEquals("hi", host.attr(text));
		assertEquals(new Integer(1000), host.attr(number));
		assertEquals(ScriptVm.TRUE_VALUE, host.attr(flag));
		assertEquals(new Integer(9), host.attr(cleared));
		assertEquals("x", host.attr(forgotten));
		assertEquals(new Integer(4), host.attr(removed));
	}

	/** Item tags N, F, T, I, S, and ints 0..63 as one byte; read back after the bag is forgotten. */
	@Test
	public void storedFormat() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int[] back = { p.attr(I), p.attr(I), p.attr(I) };
		p.head(p.here());
		bag(p, 25, "f");
		set(p.pushInt(63), 27, 0, "f");
		set(p.pushInt(64), 27, 1, "f");
		set(p.pushInt(-1), 27, 2, "f");
		set(p.pushString("s"), 26, 3, "f");
		set(p.pushBool(false), 28, 5, "f");
		bag(bag(bag(p, 32, "f"), 35, "f"), 25, "f");
		for (int i = 0; i < 3; ++i)
			get(p.pushInt(7), 30, i, "f", I, back[i]);
		host.start(PlayerApp.class, host.serve("f.ujbc", p.end().build()));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(105005383);
		out.writeShort(6);
		out.write(63);
		out.write('I');
		out.writeInt(64);
		out.write('I');
		out.writeInt(-1);
		out.write('S');
		out.writeUTF("s");
		out.write('N');
		out.write('F');
		assertArrayEquals(bytes.toByteArray(), host.midlet().loadStore("f"));
		assertEquals(new Integer(63), host.attr(back[0]));
		assertEquals(new Integer(64), host.attr(back[1]));
		assertEquals(new Integer(-1), host.attr(back[2]));
	}
}
