/*
 * Checks how labels on items bound to F1 and F2, and an item bound to FIRE, become MIDP commands
 * whose selection runs the bound code. Each test builds a page, starts PlayerApp and compares the
 * harness's current commands, written as label and type, then selects commands by label and reads
 * a log attribute that the bound code appends to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** Soft key labels from the items bound to F1/F2, their commands, the fire command. */
public class SoftKeysTest
{
	private final MidletHarness host = new MidletHarness();

	@After
	public void close() throws Exception
	{
		host.close();
	}

	/**
	 * Starts code that appends s to the log attribute and returns where it begins; it ends no
	 * code, so the caller either ends it or adds more steps.
	 */
	private int logs(PageBuilder p, int log, String s)
	{
		int at = p.here();
		p.pushString(s);
		p.append(log);
		return at;
	}

	private String commands() throws Exception
	{
		StringBuffer commands = new StringBuffer();
		for (Iterator i = host.commands().iterator(); i.hasNext();) {
			Command c = (Command) i.next();
			// The types are MIDP Command constants: 2 is BACK, 4 is OK and 8 is ITEM.
			commands.append('[').append(c.getLabel()).append(' ').append(c.getCommandType()).append(']');
		}
		return commands.toString();
	}

	@Test
	public void labelsBecomeCommandsThatRunTheirKeys() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		int log = p.attr(PageBuilder.STRING);
		int back = p.here();
		p.pushString("Back").end();
		int go = p.here();
		p.pushString("Go").end();
		PageBuilder.Track one = p.track(state, 1);
		int onBack = logs(p, log, "b");
		p.end();
		int onGo = logs(p, log, "g");
		// Selecting Go logs "g" and then moves to state 2, ending state 1.
		p.pushInt(2).setAttr(state).end();
		int onFire = logs(p, log, "f");
		p.end();
		one.onKey(one.item(PageBuilder.LABEL, 1, back), onBack, "F1");
		one.onKey(one.item(PageBuilder.LABEL, 1, go), onGo, "F2");
		one.onKey(one.item(PageBuilder.BOX, 0x3F, p.box(0, 0, 9, 9, -1)), onFire, "FIRE");
		p.head(p.here());
		p.pushString("").setAttr(log).pushInt(1).setAttr(state).end();

		host.jad("UJinn-X-MaintBackFLabel", "TRUE").jad("UJinn-X-F2CmdType", "8").jad("UJinn-X-FireCmdType", "4");
		host.start(PlayerApp.class, host.serve("soft.ujbc", p.build()));

		// Under these JAD settings the fire command gets a no-break space label and type 4, F2
		// takes type 8, and the F1 label is shown as "Back " with a trailing space.
		assertEquals("[\u00A0 4][Back  2][Go 8]", commands());
		host.command("Back ");
		host.command("\u00A0");
		host.command("Go");
		assertEquals("bfg", host.attr(log));
		// The labels leave with the items of the state that ended.
		assertEquals("[\u00A0 4]", commands());
	}

	@Test
	public void aLabelAndItsKeyWorkBesideAGroupThatSplicedInNothing() throws Exception
	{
		PageBuilder p = new PageBuilder();
		int state = p.trackAttr(PageBuilder.INT);
		int log = p.attr(PageBuilder.STRING);
		int back = p.here();
		p.pushString("Back").end();
		int none = p.here();
		p.pushString("none").end();
		int onBack = logs(p, log, "b");
		p.end();
		PageBuilder.Track one = p.track(state, 1);
		one.onKey(one.item(PageBuilder.LABEL, 1, back), onBack, "F1");
		// A group that splices in the binding "none", which has no items: its place is left empty.
		one.item(PageBuilder.GROUP, 1, none);
		p.binding("none");
		p.head(p.here());
		p.pushString("").setAttr(log).pushInt(1).setAttr(state).end();

		host.start(PlayerApp.class, host.serve("soft.ujbc", p.build()));
		// Without the JAD settings of the first test, the F1 label keeps its text and type BACK.
		assertEquals("[Back 2]", commands());
		host.command("Back");
		assertEquals("b", host.attr(log));
	}
}
