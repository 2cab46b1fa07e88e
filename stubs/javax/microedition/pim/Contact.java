/*
 * Stand-in for the JSR 75 contact: one entry of the phone's contact store (no registry serves
 * javax.microedition.pim). Only the members that unnamed.ContactNameResolver and
 * unnamed.PimContactList call; the constants keep their JSR 75 values, which pages pass on.
 * ContactList fills it from the contacts file.
 */
package javax.microedition.pim;

import java.util.Vector;

public class Contact {

	public static final int FORMATTED_NAME = 105;
	public static final int NAME = 106;
	public static final int TEL = 115;

	public static final int NAME_FAMILY = 0;
	public static final int NAME_GIVEN = 1;

	public static final int ATTR_HOME = 8;
	public static final int ATTR_MOBILE = 16;
	public static final int ATTR_WORK = 512;

	// One {field, attributes, value} triple a value, in the order the file gives them.
	private final Vector values = new Vector();

	Contact() {
	}

	void addValue(int field, int attributes, Object value) {
		values.addElement(new Object[] {
				new Integer(field), new Integer(attributes), value
		});
	}

	public int countValues(int field) {
		int n = 0;
		for (int i = 0; i < values.size(); i++) {
			if (((Integer) ((Object[]) values.elementAt(i))[0]).intValue() == field) {
				n++;
			}
		}
		return n;
	}

	private Object[] valueAt(int field, int index) {
		for (int i = 0; i < values.size(); i++) {
			Object[] v = (Object[]) values.elementAt(i);
			if (((Integer) v[0]).intValue() == field && index-- == 0) {
				return v;
			}
		}
		throw new IndexOutOfBoundsException("field " + field);
	}

	public String getString(int field, int index) {
		return (String) valueAt(field, index)[2];
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) valueAt(field, index)[2];
	}

	public int getAttributes(int field, int index) {
		return ((Integer) valueAt(field, index)[1]).intValue();
	}
}
