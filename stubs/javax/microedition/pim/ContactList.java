/*
 * Stand-in for the JSR 75 contact list: the phone's contact store, read from a plain text file
 * (no registry serves javax.microedition.pim). Only the members that unnamed.ContactNameResolver
 * and unnamed.PimContactList call.
 *
 * The system property pim.contacts.file names the file (UTF-8); without it the store is empty.
 * items() reads it again on every call. One line a field, a blank line ends a contact, lines
 * starting with '#' are comments:
 *
 *   FN:Ann Lee               Contact.FORMATTED_NAME
 *   N:Lee;Ann                Contact.NAME, family name then given name
 *   TEL;16:+12125551234      Contact.TEL; the number after ';' is the attribute bits
 *                            (8 ATTR_HOME, 16 ATTR_MOBILE, 512 ATTR_WORK), 0 when left out
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class ContactList {

	ContactList() {
	}

	public boolean isSupportedField(int field) {
		return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL;
	}

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
		return stringArrayField == Contact.NAME
				&& (arrayElement == Contact.NAME_FAMILY || arrayElement == Contact.NAME_GIVEN);
	}

	public Enumeration items() throws PIMException {
		Vector contacts = new Vector();
		String path = System.getProperty("pim.contacts.file");
		if (path == null) {
			return contacts.elements();
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				Contact contact = null;
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0) {
						contact = null;
						continue;
					}
					int colon = line.indexOf(':');
					if (line.startsWith("#") || colon < 0) {
						continue;
					}
					if (contact == null) {
						contact = new Contact();
						contacts.addElement(contact);
					}
					String key = line.substring(0, colon);
					String value = line.substring(colon + 1);
					int semi = key.indexOf(';');
					int attributes = semi < 0 ? 0 : Integer.parseInt(key.substring(semi + 1));
					key = semi < 0 ? key : key.substring(0, semi);
					if (key.equals("FN")) {
						contact.addValue(Contact.FORMATTED_NAME, attributes, value);
					} else if (key.equals("N")) {
						int split = value.indexOf(';');
						String[] name = new String[2];
						name[Contact.NAME_FAMILY] = split < 0 ? value : value.substring(0, split);
						name[Contact.NAME_GIVEN] = split < 0 ? null : value.substring(split + 1);
						contact.addValue(Contact.NAME, attributes, name);
					} else if (key.equals("TEL")) {
						contact.addValue(Contact.TEL, attributes, value);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PIMException(e.toString());
		} catch (NumberFormatException e) {
			throw new PIMException(e.toString());
		}
		return contacts.elements();
	}
}
