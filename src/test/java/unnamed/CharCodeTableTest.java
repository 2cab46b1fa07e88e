/*
 * Feeds a small keymap text to CharCodeTable.parse, then checks name-to-codes lookups and the
 * reverse code-to-name lookup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The keymap file's rules: name=code,code lines; bad codes skipped; redefinition replaces. */
public class CharCodeTableTest
{
	private static String codes(String name)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < CharCodeTable.countCodes(name); ++i)
			b.append(CharCodeTable.codeAt(name, i)).append(';');
		return b.toString();
	}

	@Test
	public void parsesLinesOfNamedCodes() throws Exception
	{
		PendingMessage file = new PendingMessage("keys", false);
		// Traced: the second AA line replaces 9 with 7 and -2, junk has no '=', BB keeps only 4
		// because x and the spaced 3 are dropped, and the \r before CC is not part of a code.
		file.value = "AA=9\njunk\nBB=x, 3,4\nAA=7,-2\r\nCC=5".getBytes("UTF-8");
		new CharCodeTable().parse(file);
		assertEquals("7;-2;", codes("AA"));
		assertEquals("4;", codes("BB"));
		assertEquals("5;", codes("CC"));
		assertEquals("", codes("junk"));
		assertEquals("AA", CharCodeTable.nameFor(-2));
		assertEquals("\t", CharCodeTable.nameFor(9));
	}
}
