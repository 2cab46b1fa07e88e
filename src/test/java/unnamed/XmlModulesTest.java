package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** XMLParser parses a fetched file into XMLData, queried by path and through XMLNodeSet. */
public class XmlModulesTest
{
	private static final String XML = "<?xml version=\"1.0\"?><list n=\"2\"><title>Fruits</title><item id=\"a\">Apple</item>"
		+ "<item id=\"b\">Banana<x y=\"1\"/></item><box><item id=\"c\">Cherry &amp; co</item></box></list>";
	private static final int S = PageBuilder.STRING, O = PageBuilder.OBJECT;
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/**
	 * Parses the file; on success appends "|" + the document's string at each path, then, when
	 * nodeSet, steps through the node set "//item" appending "|" id ":" text, and its count; on
	 * failure the text is "failed".
	 */
	private String run(String file, String[] paths, boolean nodeSet) throws Exception
	{
		return run(null == file ? null : file.getBytes("UTF-8"), 1, paths, nodeSet);
	}

	/** The same with the document's method (a string query) at each path. */
	private String run(byte[] file, int method, String[] paths, boolean nodeSet) throws Exception
	{
		String url = null == file ? "http://test.invalid/none.xml" : host.serve("data.xml", file);
		PageBuilder p = new PageBuilder();
		int parser = p.attr(O), set = p.attr(O), out = p.attr(S), state = p.trackAttr(PageBuilder.INT);
		int doc = state + 2;   // the success handler's second parameter
		int parserCode = p.here();
		p.getAttr(parser).end();
		int ok = p.here();
		for (int i = 0; i < paths.length; ++i) {
			p.pushString(paths[i]).op(104 | O).op(doc).callPeer(method).pushString("|").builtin(0, 2, S);
			p.append(out);
		}
		if (nodeSet) {
			p.pushString("//item").op(104 | O).op(doc).callPeer(6).setAttr(set);
			for (int i = 0; i < 4; ++i) {
				p.pushString("|").getAttr(set).callPeer(6).toStr(PageBuilder.BOOL).builtin(0, 2, S);
				p.append(out);
				p.pushString(".").getAttr(set).callPeer(0).pushString(":").pushString("@id").getAttr(set).callPeer(0).builtin(0, 3, S);
				p.append(out);
			}
			p.getAttr(set).callPeer(8).toStr(PageBuilder.INT);
			p.append(out);
		}
		p.end();
		int failed = p.here();
		p.pushString("failed").setAttr(out).end();
		PageBuilder.Track t = p.track(state, 1);
		t.bind("XMLParser", 0, parserCode, ok, new int[] { S, O });
		t.bind("XMLParser", 1, parserCode, failed, new int[] { S, PageBuilder.INT });
		p.head(p.here());
		p.peer("XMLParser", "XMLParser").setAttr(parser);
		p.pushInt(1).setAttr(state);
		p.pushString(url).getAttr(parser).callPeer(0).end();
		host.start(PlayerApp.class, host.serve("xml.ujbc", p.build()));
		return (String) host.attr(out);
	}

	@Test
	public void parsesAFetchedFileAndStepsThroughANodeSet() throws Exception
	{
		assertEquals("|Fruitstrue|a:Appletrue|b:Banana<x y=\"1\"/>true|c:Cherry & cofalse|c:Cherry & co3",
			run(XML, new String[] { "list/title" }, true));
	}

	@Test
	public void aMissingOrBadFileFiresTheFailureEvent() throws Exception
	{
		host.gateway();   // the missing file: 404 from the stand-in
		assertEquals("failed", run(null, new String[0], false));
		assertEquals("failed", run("<a><b></a", new String[0], false));
		assertEquals("failed", run("<a>x</a> <", new String[0], false));
	}

	/** selectText: an attribute's value, an element's text. */
	@Test
	public void selectTextGivesTheText() throws Exception
	{
		assertEquals("|b|Fruits|Banana|Cherry & co|", run(XML.getBytes("UTF-8"), 4, new String[] { "list/item[2]/@id",
			"list/title", "list/item[2]", "list/box", "list/nothing" }, false));
	}

	/** A file that is not UTF-8 is read a byte a character: Latin-1 letters in names, values and text. */
	@Test
	public void readsLatin1Letters() throws Exception
	{
		byte[] xml = "<liste><n\u00e9 m=\"\u00fc\">caf\u00e9</n\u00e9></liste>".getBytes("ISO-8859-1");
		assertEquals("|caf\u00e9|\u00fc", run(xml, 1, new String[] { "liste/n\u00e9", "liste/n\u00e9/@m" }, false));
	}

	/** Absolute and relative steps, "//", positions, child and attribute predicates, "..", "*". */
	@Test
	public void pathsSelectNodes() throws Exception
	{
		assertEquals("|2|b|Cherry & co|b|b|Banana<x y=\"1\"/>||", run(XML, new String[] { "/list/@n", "list/item[2]/@id",
			"list//item[3]", "list/item[x]/@id", "//x/../@id", "list/*[4]", "list/nothing", "list/item[9]" }, false));
	}
}
