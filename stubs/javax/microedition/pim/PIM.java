/*
 * Stand-in for the JSR 75 PIM entry point, the phone's contact store (no registry serves
 * javax.microedition.pim). Only the members that unnamed.ContactNameResolver calls; the
 * contacts come from the file that ContactList describes.
 */
package javax.microedition.pim;

public class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	private static final PIM instance = new PIM();

	private PIM() {
	}

	public static PIM getInstance() {
		return instance;
	}

	public ContactList openPIMList(int pimListType, int mode) throws PIMException {
		return new ContactList();
	}
}
