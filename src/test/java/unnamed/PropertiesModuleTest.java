package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** The properties module reads JAD, system and muglet properties, with a default. */
public class PropertiesModuleTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/** A page that joins, after "|", get(scope, key, "-") for each {scope, key}. */
	private String run(String[][] calls) throws Exception
	{
		PageBuilder p = new PageBuilder();
		int out = p.attr(PageBuilder.STRING);
		p.head(p.here());
		for (int i = 0; i < calls.length; ++i) {
			p.pushString("-").pushString(calls[i][1]).pushString(calls[i][0]);
			p.peer("com_dalvavan_Properties", "com_dalvavan_Properties").callPeer(0);
			p.pushString("|").builtin(0, 2, PageBuilder.STRING);
			p.append(out);
		}
		p.end();
		host.start(PlayerApp.class, host.serve("props.ujbc", p.build()));
		return (String) host.attr(out);
	}

	@Test
	public void eachScopeReadsItsSource() throws Exception
	{
		System.setProperty("props.test", "sys");
		host.jad("X-Test", "jad");
		assertEquals("|jad|sys|-|-|-", run(new String[][] { { "jad", "X-Test" }, { "system", "props.test" },
			{ "muglet", "X-Test" }, { "jad", "props.test" }, { "system", "X-Test" } }));
	}

	/** "any" tries the JAD, then the system properties, then the default; scopes match exactly. */
	@Test
	public void anyScopeTriesJadThenSystem() throws Exception
	{
		System.setProperty("X-Both", "sys");
		System.setProperty("props.sys", "sys2");
		host.jad("X-Both", "jad");
		assertEquals("|jad|sys2|-|-", run(new String[][] { { "any", "X-Both" }, { "any", "props.sys" },
			{ "any", "props.none" }, { "JAD", "X-Both" } }));
	}
}
