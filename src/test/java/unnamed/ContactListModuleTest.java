/*
 * Writes a contacts text file, points the PIM emulation at it through system properties, and runs
 * a page that loads the list through the uie_att_ContactList peer. For each row, the page appends
 * to one string attribute the next flag, the name, the counts and two numbers with their
 * attributes. The expected strings show contacts sorted by display name, and contacts with no
 * valid number left out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

/** The contact list module loads the phone's contacts and steps through them by name. */
public class ContactListModuleTest
{
	private final MidletHarness host = new MidletHarness();
	/**
	 * Created by run; close deletes it after the harness stops.
	 */
	private File contacts;

	@After
	public void close() throws Exception
	{
		host.close();
		contacts.delete();
	}

	/**
	 * Loads the contacts, then for each of rows: "|" next "," name "," count of names (105) ","
	 * count of numbers "," number 0 "/" its attributes "," number 1 "/" its attributes; then "|"
	 * next.
	 */
	private String run(String file, int rows) throws Exception
	{
		contacts = File.createTempFile("contacts", ".txt");
		FileOutputStream out = new FileOutputStream(contacts);
		out.write(file.getBytes("UTF-8"));
		out.close();
		// The page starts only after these are set, so the peer's load reads this file.
		System.setProperty("pim.contacts.file", contacts.getPath());
		System.setProperty("microedition.pim.version", "1.0");
		PageBuilder p = new PageBuilder();
		int list = p.attr(PageBuilder.OBJECT), text = p.attr(PageBuilder.STRING);
		int row = p.function(PageBuilder.VOID, new int[0], new int[0]);
		p.body(row);
		p.getAttr(list).callPeer(1).toStr(PageBuilder.BOOL).pushString("|").builtin(0, 2, PageBuilder.STRING);
		p.append(text);
		p.pushInt(0).pushInt(105).getAttr(list).callPeer(3).pushString(",").builtin(0, 2, PageBuilder.STRING);
		p.append(text);
		p.pushInt(105).getAttr(list).callPeer(2).toStr(PageBuilder.INT).pushString(",").builtin(0, 2, PageBuilder.STRING);
		p.append(text);
		p.pushInt(115).getAttr(list).callPeer(2).toStr(PageBuilder.INT).pushString(",").builtin(0, 2, PageBuilder.STRING);
		p.append(text);
		for (int i = 0; i < 2; ++i) {
			p.pushInt(i).pushInt(115).getAttr(list).callPeer(3).pushString(",").builtin(0, 2, PageBuilder.STRING);
			p.append(text);
			p.pushInt(i).pushInt(115).getAttr(list).callPeer(4).toStr(PageBuilder.INT).pushString("/").builtin(0, 2, PageBuilder.STRING);
			p.append(text);
		}
		p.end();
		p.head(p.here());
		p.peer("uie_att_ContactList", "uie_att_IContactList").setAttr(list);
		// Peer method 0 loads the contacts; its int result, here 0, begins the text, as the
		// leading 0 of each expected string shows.
		p.getAttr(list).callPeer(0).toStr(PageBuilder.INT).setAttr(text);
		for (int i = 0; i < rows; ++i)
			p.call(row);
		// After the last row, next is read once more; it is false once the rows run out.
		p.getAttr(list).callPeer(1).toStr(PageBuilder.BOOL).pushString("|").builtin(0, 2, PageBuilder.STRING);
		p.append(text);
		p.end();
		host.start(PlayerApp.class, host.serve("contacts.ujbc", p.build()));
		return (String) host.attr(text);
	}

	@Test
	public void loadsSortsAndMapsContactsWithNumbers() throws Exception
	{
		host.jad("UJinn-X-PIM-ContactAttributes", "1,2 16,4");
		// Traced: N:Adams;Bob shows as Bob Adams and sorts before Zed Young, No Phone has no
		// number and is left out, and each missing second number gives an empty value and
		// attributes 0.
		assertEquals("0|true,Bob Adams,1,1,3125550000/512,/0|true,Zed Young,1,1,+12125551234/8,/0|false",
			run("FN:Zed Young\nTEL;16:+12125551234\n\nN:Adams;Bob\nTEL;4:3125550000\n\nFN:No Phone\n", 2));
	}

	/** A number is an optional "+", an optional "1", then ten digits with no toll-free prefix. */
	@Test
	public void keepsOnlyValidNumbers() throws Exception
	{
		// Only Mixed remains: its lettered and over-long numbers are dropped, and Free and Short
		// keep no number; with no attribute mapping given, 1 and 4 come through unchanged.
		assertEquals("0|true,Mixed,1,2,12125551234/1,+13125550000/4|false",
			run("FN:Mixed\nTEL;1:12125551234\nTEL;2:212555123x\nTEL;4:+13125550000\nTEL:2125551234567\n\n"
				+ "FN:Free\nTEL:+18005551234\nTEL:8885551234\nTEL:18225551234\n\nFN:Short\nTEL:5551234\n", 1));
	}
}
