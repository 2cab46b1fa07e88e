/*
 * Checks two format rules directly, with no midlet running: Template.readInto must refuse a page
 * once one of its header bytes is changed, and TypedArray.resize must keep only the cells that lie
 * inside both the old shape and the new one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Rules under the start and drawing jobs: the page header check and array resizing. */
public class PageFormatRulesTest
{
	private static void read(byte[] page) throws IOException
	{
		// Each call parses into a fresh template named "t", so reads share no parsed state.
		Template.readInto(new Template("t"), new DataInputStream(new ByteArrayInputStream(page)));
	}

	@Test
	public void aPageWithABadHeaderIsRefused() throws Exception
	{
		PageBuilder p = new PageBuilder();
		p.head(p.here());
		p.pushInt(1).end();
		byte[] good = p.build();
		// Reading the unchanged page first shows that any IOException below comes from the changed
		// byte.
		read(good);
		// magic, version, a letter of the vendor string (after its two length bytes)
		int[] places = { 0, 4, 11 };
		for (int i = 0; i < places.length; ++i) {
			// Each try clones the good page, so exactly one byte differs from it.
			byte[] bad = (byte[]) good.clone();
			bad[places[i]]++;
			try {
				read(bad);
				fail("byte " + places[i]);
			}
			catch (IOException expected) {
			}
		}
	}

	@Test
	public void resizeKeepsTheCellsThatFitBothShapes() throws Exception
	{
		TypedArray a = new TypedArray(new int[] { 2, 3 }, "a", (byte) 0, (byte) 0, false);
		a.value = new int[] { 1, 2, 3, 4, 5, 6 };
		// Row-major trace: rows {1,2,3} and {4,5,6} become three rows of two; the first two keep
		// {1,2} and {4,5}, and the new third row is zeros.
		a.resize(new int[] { 3, 2 });
		assertArrayEquals(new int[] { 1, 2, 4, 5, 0, 0 }, (int[]) a.value);
		a.resize(new int[] { 1, 1 });
		assertArrayEquals(new int[] { 1 }, (int[]) a.value);
		assertArrayEquals(new int[] { 1, 1 }, a.getSizes());

		TypedArray s = new TypedArray(new int[] { 2 }, "s", (byte) 1, (byte) 1, false);
		s.value = new String[] { "x", "y" };
		s.resize(new int[] { 4 });
		assertArrayEquals(new String[] { "x", "y", "", "" }, (String[]) s.value);
		// Shrinking to zero drops "x" and "y", so growing back fills both cells with "" rather
		// than the old strings.
		s.resize(new int[] { 0 });
		s.resize(new int[] { 2 });
		assertEquals("", ((String[]) s.value)[1]);
	}
}
