/*
 * Opens the device contact list through the PIM API once, read-only, and caches it in a lazily
 * created singleton. From that list it builds a contact's display name.
 */
package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactNameResolver {

	private static ContactNameResolver instance = null;

	private ContactList contactList;

	private ContactNameResolver() {
	}

	public static synchronized ContactNameResolver getInstance() {
		if (instance == null) {
			instance = new ContactNameResolver();
		}
		return instance;
	}

	public final ContactList openContactList() throws PIMException {
		if (contactList == null) {
			PIM pim = PIM.getInstance();
			contactList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		}
		return contactList;
	}

	public final String getDisplayName(Contact contact) throws PIMException {
		ContactList contactList = openContactList();
		String displayName = "";
		// The formatted name is used first. Otherwise the given and family parts are joined, with
		// a space only when both are non-empty, e.g. given "Ann" and no family part gives "Ann".
		// The result is "" when neither field has a value.
		if (contactList.isSupportedField(Contact.FORMATTED_NAME) && contact.countValues(Contact.FORMATTED_NAME) > 0) {
			displayName = contact.getString(Contact.FORMATTED_NAME, 0);
		} else if (contactList.isSupportedField(Contact.NAME) && contact.countValues(Contact.NAME) > 0) {
			String name[] = contact.getStringArray(Contact.NAME, 0);
			String firstName = null;
			String lastName = null;
			// A name part the list does not support is treated as empty and not read from the
			// array.
			if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) {
				firstName = name[Contact.NAME_GIVEN];
			}
			if (firstName == null) {
				firstName = "";
			}
			if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) {
				lastName = name[Contact.NAME_FAMILY];
			}
			if (lastName == null) {
				lastName = "";
			}

			displayName = firstName;
			if (firstName.length() > 0 && lastName.length() > 0) {
				displayName += ' ';
			}
			displayName += lastName;

		}
		return displayName;
	}

}
