/*
 * Presents the phone book to scripts as numbered commands. Command 0 starts a loader thread that
 * keeps contacts with a valid ten-digit number, sorts them by display name and opens an
 * enumeration. Command 1 steps to the next entry, commands 2 to 4 read its counts, numbers and
 * attributes, 5 empties the list and 6 rewinds it. Each command first joins any running loader,
 * and the entries vector is the lock both sides share.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;

public final class PimContactList extends BasePeer implements Runnable {

	private static final String[] INTERFACE_NAMES = {
			"uie_att_IContactList"
	};

	/**
	 * Area codes that isValidPhone rejects when they follow the optional + and 1.
	 */
	private static final String[] TOLL_FREE_PREFIXES = {
			"900", "800", "888", "877", "866", "855", "844", "833", "822"
	};

	/**
	 * Loader started by command 0; each later command joins it before running.
	 */
	private Thread worker;

	private Vector entries = new Vector();

	private Enumeration enumerator;
	/**
	 * Entry chosen by command 1 and read by commands 2 to 4; null before the first step and after
	 * the end.
	 */
	private ContactEntry current;

	/**
	 * Maps platform attribute codes to ATTR_MOBILE, ATTR_HOME or ATTR_WORK. It is null when the
	 * JAD property is missing or does not parse.
	 */
	private Hashtable attributeMap;

	// //////////////////////////////////////////////////////////////////////
	// Instance APIs

	public PimContactList(Object peer) {
		super(peer);
		buildAttributeMap();
	}

	public final void dispatch(int iface, int method, ArgumentReader in) {
		switch (iface) {
		case 0:
			handleRequest(method, in);
			break;

		default:
			in.unknownCall();
			break;
		}
	}

	private void handleRequest(int cmd, ArgumentReader in) {
		// An interrupt retries the join rather than going on, so no command runs while the loader
		// is alive.
		while (worker != null) {
			try {
				worker.join();
				worker = null;
			} catch (InterruptedException e) {
				continue;
			}
		}

		switch (cmd) {
		case 0: {
			int r = 0;
			// Without a PIM implementation the result is -2 and nothing loads. Otherwise 0 is
			// returned at once while loading runs in the background.
			if (System.getProperty("microedition.pim.version") == null) {
				r = -2;
			} else {
				worker = new Thread(this);
				worker.start();
			}

			in.setValue(new Integer(r));
			break;
		}

		case 1: {
			boolean r;
			synchronized (entries) {
				// Returns false and clears current once the list is used up or no enumeration
				// exists yet.
				if (r = (enumerator != null && enumerator.hasMoreElements())) {
					current = (ContactEntry) enumerator.nextElement();
				} else {
					current = null;
				}
			}
			in.setValue(new Boolean(r));
			break;
		}

		case 2: {
			Object[] args = new Object[] {
					BasePeer.INT_TAG
			};
			if (in.readArgs(args)) {
				int attribute = ((Integer) args[0]).intValue();
				int n = 0;
				if (current != null) {
					try {
						switch (attribute) {
						// Code 105 is answered from the display name, 1 if non-empty else 0. Other
						// codes go to the entry, which counts only Contact.TEL, and any exception
						// yields 0.
						case 105: {
							n = current.displayName.length() > 0 ? 1 : 0;
							break;
						}
						default:
							n = current.getCount(attribute);
							break;
						}
					} catch (Exception e) {
						n = 0;
					}
				}
				in.setValue(new Integer(n));
			}
			break;
		}

		case 3: {
			Object[] args = new Object[] {
					BasePeer.INT_TAG, BasePeer.INT_TAG
			};
			if (in.readArgs(args)) {
				int attribute = ((Integer) args[0]).intValue();
				int i = ((Integer) args[1]).intValue();
				String v = null;
				if (current != null) {
					try {
						switch (attribute) {
						case 105:
							v = current.displayName;
							break;
						default:
							v = current.getString(attribute, i);
							break;
						}
					} catch (Exception e) {
						v = null;
					}
				}
				// Missing values reach the script as an empty string, never null.
				if (v == null) {
					v = new String();
				}
				in.setValue(v);
			}
			break;
		}

		case 4: {
			Object[] args = new Object[] {
					BasePeer.INT_TAG, BasePeer.INT_TAG
			};

			if (in.readArgs(args)) {
				int attribute = ((Integer) args[0]).intValue();
				int i = ((Integer) args[1]).intValue();
				int a = 0;
				if (current != null) {
					try {
						switch (attribute) {
						case 105:
							break;
						default:
							a = current.getAttributes(attribute, i);
							break;
						}
					} catch (Exception e) {
					}
				}
				in.setValue(new Integer(a));
			}
			break;
		}

		// Empties the list, so command 1 returns false until command 0 loads again.
		case 5: {
			synchronized (entries) {
				enumerator = null;
				current = null;
				entries.removeAllElements();
			}
			break;
		}

		case 6: {
			synchronized (entries) {
				enumerator = entries.elements();
				current = null;
			}
			break;
		}

		default:
			in.unknownCall();
			break;
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Implementations

	public final int findIndex(String name) {
		for (int i = 0; i < PimContactList.INTERFACE_NAMES.length; i++) {
			if (PimContactList.INTERFACE_NAMES[i].compareTo(name) == 0) {
				return i;
			}
		}

		return -1;
	}

	private void buildAttributeMap() {
		// Needs exactly two commas. For example, "1 2,4,8 16" maps 1 and 2 to mobile, 4 to home,
		// and 8 and 16 to work. A missing comma or a non-number throws and leaves no map.
		String buffer = getJadProperty("UJinn-X-PIM-ContactAttributes");
		if (buffer != null) {
			attributeMap = new Hashtable();
			try {
				// Three comma-separated lists of attribute codes: mobile, home, work
				int b = 0;
				int e = buffer.indexOf(',', 0);
				parseAttributeList(buffer.substring(b, e), new Integer(
						Contact.ATTR_MOBILE));

				b = e + 1;
				e = buffer.indexOf(',', b);
				parseAttributeList(buffer.substring(b, e), new Integer(
						Contact.ATTR_HOME));

				parseAttributeList(buffer.substring(e + 1,
						buffer.length()), new Integer(Contact.ATTR_WORK));
			} catch (Exception e) {
				attributeMap = null;
				e.printStackTrace();
			}
		}
	}

	private String getJadProperty(String name) {
		Object[] arg = new Object[] {
				name, null
		};
		self().handleCommand(21, arg);
		return (String) arg[1];
	}

	private void parseAttributeList(String src, Integer v) {
		int b = 0;
		int e = 0;
		int n = src.length();
		while (b < n) {
			// Only spaces separate codes and runs of them are skipped. On the last code e is n, so
			// b passes the end and the loop stops.
			while (b < n && src.charAt(b) == ' ') {
				b++;
			}
			if (b < n) {
				if ((e = src.indexOf(' ', b)) < 0) {
					e = n;
				}
				Integer a = Integer.valueOf(src.substring(b, e));
				attributeMap.put(a, v);
				b = e + 1; // skip seperator
			}
		}
	}

	private int mapAttribute(int a) {
		Integer r = null;
		if (attributeMap != null) {
			r = (Integer) attributeMap.get(new Integer(a));
		}

		// Codes absent from the map, or all codes when there is no map, pass through unchanged.
		if (r == null) {
			return a;
		}
		return r;
	}

	public final void run() {
		// The lock is held across load, sort and enumeration, so commands 1, 5 and 6 never see a
		// partial list.
		synchronized (entries) {
			entries.removeAllElements();

			try {
				// A failure keeps the entries added so far; they are still sorted and enumerated.
				ContactList set = ContactNameResolver.getInstance()
						.openContactList();
				for (Enumeration i = set.items(); i.hasMoreElements();) {
					Contact contact = (Contact) i.nextElement();
					ContactEntry entry = new ContactEntry(contact);
					if (entry.getCount(Contact.TEL) > 0) {
						entries.addElement(entry);
					}
				}
			} catch (PIMException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Sorts the vector in place through these callbacks. String.compareTo orders by UTF-16
			// code units, so case matters.
			PartitionSorter.sort(new Sortable() {
				public final int size() {
					return entries.size();
				}

				public final boolean isLess(int a, int b) {
					ContactEntry A = (ContactEntry) entries.elementAt(a);
					ContactEntry B = (ContactEntry) entries.elementAt(b);
					return A.displayName.compareTo(B.displayName) < 0;
				}

				public final void swap(int a, int b) {
					Object t = entries.elementAt(a);
					entries.setElementAt(entries.elementAt(b), a);
					entries.setElementAt(t, b);
				}
			});

			enumerator = entries.elements();
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Contact entry

	private final class ContactEntry {

		public String displayName;

		private String[] phones;
		private int[] phoneAttributes;

		public ContactEntry(Contact contact) {
			try {
				ContactNameResolver resolver = ContactNameResolver.getInstance();
				displayName = resolver.getDisplayName(contact);

				// Numbers are compacted in place: each is written at slot k, and k moves on only
				// when that number is valid, so an invalid one is overwritten. For example, valid,
				// invalid, valid ends with k at 2, holding the first and third.
				int count = contact.countValues(Contact.TEL);
				phones = new String[count];
				phoneAttributes = new int[count];
				int k = 0;
				for (int i = 0; i < count; i++) {
					phones[k] = contact.getString(Contact.TEL, i);
					phoneAttributes[k] = mapAttributeOf(PimContactList.this,
							contact.getAttributes(Contact.TEL, i));
					if (isValidPhone(phones[k])) {
						k++;
					}
				}

				// No valid number leaves null arrays, which getCount reports as 0, so run skips
				// the entry. A partial result is trimmed to length k.
				if (0 == k) {
					phones = null;
					phoneAttributes = null;
				} else if (k < count) {
					String[] np = new String[k];
					int[] na = new int[k];
					for (int i = 0; i < k; i++) {
						np[i] = phones[i];
						na[i] = phoneAttributes[i];
					}
					phones = np;
					phoneAttributes = na;
				}
			} catch (PIMException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		public final int getCount(int attribute) {
			if (Contact.TEL == attribute && phones != null) {
				return phones.length;
			}
			return 0;
		}

		public final String getString(int attribute, int index) {
			if (Contact.TEL == attribute && phones != null && 0 <= index
					&& index < phones.length) {
				return phones[index];
			}
			return null;
		}

		public final int getAttributes(int attribute, int index) {
			if (Contact.TEL == attribute && phoneAttributes != null && 0 <= index
					&& index < phoneAttributes.length) {
				return phoneAttributes[index];
			}
			return 0;
		}

		private boolean isValidPhone(String value) {
			boolean r = false;

			int b = 0;
			// Strips a leading + and then a leading 1, then needs exactly ten ASCII digits. Ten
			// digits starting 800 are still refused, and spaced or dashed numbers always fail.
			if (value.length() > 0 && value.charAt(0) == '+') {
				b++;
			}
			if (b < value.length() && value.charAt(b) == '1') {
				b++;
			}
			int length = value.length() - b;
			if (length == 10) {
				r = true;
				for (int i = 0; i < length && r; i++) {
					char ch = value.charAt(i + b);
					if (ch < '0' || '9' < ch) {
						r = false;
					}
				}
				for (int i = 0; i < TOLL_FREE_PREFIXES.length && r; i++) {
					if (value.startsWith(TOLL_FREE_PREFIXES[i], b)) {
						r = false;
					}
				}
			}

			return r;
		}

	}

	public static int mapAttributeOf(PimContactList pimContactList, int jsr75Value) {
		return pimContactList.mapAttribute(jsr75Value);
	}

	public static String[] getTollFreePrefixes() {
		return TOLL_FREE_PREFIXES;
	}

	public static Vector entriesOf(PimContactList pimContactList) {
		return pimContactList.entries;
	}

}
