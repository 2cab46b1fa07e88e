/*
 * The tests exercise the midlet's page cache: pages fetched from a served bundle survive a restart
 * through the _Cache record store, keys invalidate one URL or all, and putCached evicts the least
 * recently used entries to stay within MIDlet-Data-Size. bundle() writes the packed format that
 * ScriptVm.readPacked reads, and its deltas let badBundlesAreRefused corrupt the entry count or
 * the last length. Reflection swaps in small record stores before start and reaches the private
 * readPacked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import dalvavan.player.midp2.PlayerApp;

/** Fetched pages cached in memory and in _Cache across runs; invalidation; bundles. */
public class CacheTest
{
	/**
	 * Each test gets a new harness; close() releases it after the test.
	 */
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/** A packed bundle (ScriptVm.readPacked); count and the last length are written plus the deltas. */
	static byte[] bundle(int version, int countDelta, int lengthDelta, String[] names, byte[][] data)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		try {
			// The leading int is checked by readPacked; badBundlesAreRefused zeroes its first byte
			// to make the read fail.
			out.writeInt(0x82FA59B3);
			PageBuilder.packed(b, 0);
			PageBuilder.packed(b, version);
			PageBuilder.packed(b, 0);
			PageBuilder.packed(b, 0);     // the main entry
			out.writeUTF("");
			PageBuilder.packed(b, 0);
			PageBuilder.packed(b, names.length + countDelta);
			// Entries are laid out back to back, so with lengths 3 and 4 the offsets are 0 and 3.
			int offset = 0;
			for (int i = 0; i < names.length; ++i) {
				PageBuilder.packed(b, 0);
				out.writeUTF(names[i]);
				PageBuilder.packed(b, offset);
				// Only the last entry's length is skewed, so a positive lengthDelta claims bytes
				// past the end of the data.
				PageBuilder.packed(b, data[i].length + (i == names.length - 1 ? lengthDelta : 0));
				PageBuilder.packed(b, 0);
				offset += data[i].length;
			}
			for (int i = 0; i < names.length; ++i)
				out.write(data[i]);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b.toByteArray();
	}

	@Test
	public void bundledPagesAreCachedAcrossRunsUntilInvalidated() throws Exception
	{
		// s, fetched as a bundle that also holds d; FIRE on s replaces it by d; UP on d
		// invalidates s, DOWN all
		byte[] s = NavigationTest.plain(0, 0xFFFF0000, new String[] { "FIRE" }, new int[] { 8 }, new String[] { "d.ujbc" });
		byte[] d = NavigationTest.plain(0, 0xFF0000FF, new String[] { "UP", "DOWN" }, new int[] { 23, 23 }, new String[] { "s.ujbc", "/*" });
		host.gateway();
		// Serving the bundle under s.ujbc puts both s and d in the cache from one fetch, so dUrl
		// is cached without being fetched itself.
		String url = host.serveRemote("s.ujbc", bundle(65536, 0, 0, new String[] { "s.ujbc", "d.ujbc" }, new byte[][] { s, d }));
		String dUrl = url.replace("s.ujbc", "d.ujbc");
		host.start(PlayerApp.class, url);
		assertEquals(0xFF0000, host.pixel(5, 5));

		// The server now returns junk for s, so the red page after restart can only come from the
		// stored cache.
		host.serveRemote("s.ujbc", "gone".getBytes());
		host.restart();
		assertEquals(0xFF0000, host.pixel(5, 5));
		host.press(host.gameKey(Canvas.FIRE));
		assertEquals(0x0000FF, host.pixel(5, 5));
		CachingMidlet midlet = host.midlet();
		assertNotNull(midlet.getCached(url));
		host.press(host.gameKey(Canvas.UP));
		assertNull(midlet.getCached(url));
		assertNotNull(midlet.getCached(dUrl));
		host.press(host.gameKey(Canvas.DOWN));
		assertNull(midlet.getCached(dUrl));
	}

	/** A page opened again while its load is kept is let go after UJinn-X-CacheLen (1) others, and fetched anew. */
	@Test
	public void aPageOpenedAgainIsReleased() throws Exception
	{
		host.jad("MIDlet-Data-Size", "1");   // no page kept in memory
		host.gateway();
		String url = host.serveRemote("p1.ujbc", NavigationTest.plain(0, 0xFFFF0000, new String[] { "FIRE", "UP" },
			new int[] { 6, 6 }, new String[] { "p1.ujbc", "p2.ujbc" }));
		host.serveRemote("p2.ujbc", NavigationTest.plain(0, 0xFF0000FF, new String[] { "FIRE" }, new int[] { 6 },
			new String[] { "p1.ujbc" }));
		host.start(PlayerApp.class, url);
		// FIRE reopens p1 and UP then moves to p2, so p1 has been opened twice before the server
		// copy changes.
		host.press(host.gameKey(Canvas.FIRE));
		host.press(host.gameKey(Canvas.UP));
		assertEquals(0x0000FF, host.pixel(5, 5));
		host.serveRemote("p1.ujbc", NavigationTest.plain(0, 0xFF00FF00, new String[0], null, null));
		host.press(host.gameKey(Canvas.FIRE));
		// Green shows that p1 was fetched again from the server rather than served from a kept
		// load.
		assertEquals(0x00FF00, host.pixel(5, 5));
	}

	/** The least recently used entries leave first; nothing over the data size is kept. */
	@Test
	public void evictionWithinTheDataSize() throws Exception
	{
		host.jad("MIDlet-Data-Size", "100");
		host.start(PlayerApp.class, host.serve("e.ujbc", new PageBuilder().build()));
		CachingMidlet m = host.midlet();
		assertTrue(m.putCached("a", new byte[40]));
		assertTrue(m.putCached("b", new byte[40]));
		assertNotNull(m.getCached("a"));
		// Reading a made it the most recently used, so adding c (a total of 120 over the limit of
		// 100) evicts b.
		assertTrue(m.putCached("c", new byte[40]));
		assertNull(m.getCached("b"));
		assertNotNull(m.getCached("a"));
		// An entry larger than the whole data size is refused and does not evict c.
		assertFalse(m.putCached("big", new byte[101]));
		assertNotNull(m.getCached("c"));
		// An entry of exactly 100 fills the limit, so both older entries leave.
		assertTrue(m.putCached("all", new byte[100]));
		assertNull(m.getCached("a"));
		assertNull(m.getCached("c"));
		m.invalidateCached("all");
		assertNull(m.getCached("all"));
	}

	/** Storing a URL again replaces its entry; eviction later finds every key it counts. */
	@Test
	public void aUrlStoredAgainIsReplaced() throws Exception
	{
		host.jad("MIDlet-Data-Size", "100");
		host.start(PlayerApp.class, host.serve("e.ujbc", new PageBuilder().build()));
		CachingMidlet m = host.midlet();
		assertTrue(m.putCached("a", new byte[40]));
		// If the second put counted 40 more bytes, b would already push the total over 100;
		// instead c is what evicts a.
		assertTrue(m.putCached("a", new byte[40]));
		assertTrue(m.putCached("b", new byte[40]));
		assertTrue(m.putCached("c", new byte[40]));
		assertNull(m.getCached("a"));
		assertNotNull(m.getCached("b"));
	}

	/** A phone whose record stores have 4096 bytes free. */
	public static final class SmallStores extends MemoryRecordStoreManager
	{
		public int getSizeAvailable(RecordStoreImpl store)
		{
			return 4096;
		}
	}

	/** An entry with no room in _Cache is left out at exit; the entries after it keep their data. */
	@Test
	public void anEntryWithNoRoomIsLeftOutOfTheStore() throws Exception
	{
		Field records = MidletHarness.class.getDeclaredField("records");
		records.setAccessible(true);
		// The field is set before start so the midlet opens its stores from SmallStores.
		records.set(host, new SmallStores());
		host.jad("MIDlet-Data-Size", "5000");
		host.start(PlayerApp.class, host.serve("e.ujbc", new PageBuilder().build()));
		CachingMidlet m = host.midlet();
		assertNull(m.getCached("b"));
		assertTrue(m.putCached("b", new byte[] { 2 }));
		// 3001 bytes fit within the data size of 5000 in memory, but the 3000-byte entry is too
		// large for the 4096 bytes the store reports.
		assertTrue(m.putCached("a", new byte[3000]));
		host.restart();
		m = host.midlet();
		assertNull(m.getCached("a"));
		assertEquals(2, m.getCached("b")[0]);
	}

	@Test
	public void badBundlesAreRefused() throws Exception
	{
		host.start(PlayerApp.class, host.serve("r.ujbc", new PageBuilder().build()));
		Method read = ScriptVm.class.getDeclaredMethod("readPacked", new Class[] { String.class, DataInputStream.class });
		read.setAccessible(true);
		String[] names = { "a", "b" };
		byte[][] data = { new byte[3], new byte[4] };
		byte[] good = bundle(65536, 0, 0, names, data);
		// Four bad copies follow: a broken leading int, version 65535, an entry count raised by
		// 100 and a last length raised by 1.
		good[0] = 0;
		byte[][] bad = { good, bundle(65535, 0, 0, names, data), bundle(65536, 100, 0, names, data),
			bundle(65536, 0, 1, names, data) };
		for (int i = 0; i < bad.length; ++i) {
			try {
				read.invoke(host.vm(), new Object[] { "http://h.example/x", new DataInputStream(new ByteArrayInputStream(bad[i])) });
				fail("bundle " + i);
			}
			catch (InvocationTargetException e) {
				// Method.invoke wraps what readPacked throws, so the cause must be an IOException
				// for each bad copy.
				assertTrue(e.getCause() instanceof IOException);
			}
		}
		// None of the refused bundles may leave its entry b in the cache.
		assertNull(host.midlet().getCached("http://h.example/b"));
	}
}
