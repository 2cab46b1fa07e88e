/*
 * Maps names to lists of integer codes, and each code back to one name, in two static tables that
 * every instance shares. parse fills them from message bytes read as UTF-8, falling back to the
 * default encoding, in lines of the form name=code,code. Each parsed name first loses its old
 * codes, so a later line for the same name replaces them. Lookups fall back to plain characters: a
 * one-character name stands for its own char code, and a code with no name is shown as its char.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class CharCodeTable
{
	private int lastChar;

	public final void parse(PendingMessage message)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(message.getBytes());

		InputStreamReader in = null;
		try
		{
			in = new InputStreamReader(bais, "UTF-8");
		} 
		catch(UnsupportedEncodingException ex)
		{
			in = new InputStreamReader(bais);
		}

		String name;
		while ((name = readToken(in, '=')) != null)
		{
			// A token that ended at a newline or at end of input instead of '=' is not a name line
			// and is skipped.
			if (lastChar != '=')
			{
				continue;
			}

			removeCode(name);

			String codeStr;
			// Codes are read up to the end of the line. A token that is not an integer is dropped
			// without ending the line, e.g. "a=65,x,66" gives a the codes 65 and 66.
			while ((codeStr = readToken(in, ',')) != null)
			{
				int code = -1;
				try
				{
					code = Integer.parseInt(codeStr);
					addCode(name, code);
				}
				catch (NumberFormatException e) 
				{
				}

				if (lastChar == '\n')
				{
					break;
				}
			}
		}
	}

	/**
	 * Reads up to endChar, a newline or end of input, dropping carriage returns. lastChar keeps
	 * the char that stopped the read so parse can tell a name from a line end. Returns null at end
	 * of input or on a read failure, but "" for an empty token.
	 */
	private String readToken(InputStreamReader in, int endChar)
	{
		try
		{
			lastChar = in.read();
			if (lastChar == -1)
			{
				return null;
			}

			StringBuffer value = new StringBuffer();
			while (lastChar != -1 &&
				lastChar != endChar &&
				lastChar != '\n')
			{
				if (lastChar != '\r')
				{
					value.append((char)lastChar);
				}

				lastChar = in.read();
			}
			return value.toString();
		}
		catch (IOException e) 
		{
			return null;
		}
	}

	private static final Hashtable codesByName = new Hashtable();
	private static final Hashtable namesByCode = new Hashtable();

	/**
	 * Adds code into code table. Codes are not limited to 16 bits.
	 *
	 * @param n name of code
	 * @param ucs4 unicode value of new code
	 */
	public static final void addCode(String n, int ucs4)
	{
		Integer c = new Integer(ucs4);

		Vector v = (Vector)codesByName.get(n);
		if (v == null)
		{
			v = new Vector();
			codesByName.put(n, v);
		}

		v.addElement(c);
		// A code added under a second name is mapped to that name here while it stays in the first
		// name's list.
		namesByCode.put(c, n);
	}

	private static void removeCode(String name)
	{
		Vector v = (Vector)codesByName.get(name);
		codesByName.remove(name);
		if (v == null)
		{
			return;
		}

		for (int i = 0; i < v.size(); ++i)
		{
			// A code that a later name added keeps that name.
			if (name.equals(namesByCode.get(v.elementAt(i))))
				namesByCode.remove(v.elementAt(i));
		}
	} 

	public static final String nameFor(int ucs4)
	{
		String result = (String)namesByCode.get(new Integer(ucs4));
		if (result == null)
		{
			// Negative codes have no char form, so their number is shown instead, e.g. -5 gives
			// "-5".
			if (ucs4 < 0)
				result = String.valueOf(ucs4);
			else
				result = String.valueOf( (char)ucs4 );
		}

		return result;
	}

	public static final int countCodes(String name)
	{
		Vector v = (Vector)codesByName.get(name);
		if (v != null)
		{
			return v.size();
		}

		// A one-character name counts as one code even with no table entry, which matches codeAt.
		if (name.length() == 1)
		{
			return 1;
		}

		return 0;
	}

	public static final int codeAt(String name, int index)
	{
		// A one-character name always yields its own char, even when the table holds codes for it.
		if (name.length() == 1)
			return name.charAt(0);
	
		Vector v = (Vector)codesByName.get(name);
		if (v != null && v.size() > index)
		{
			Integer c = (Integer)v.elementAt(index);
			if (c != null)
				return c.intValue();
		}

		// Integer.MIN_VALUE means there is no code at this index.
		return Integer.MIN_VALUE;
	}

	public static final int lastCode(String name)
	{
		Vector v = (Vector)codesByName.get(name);
		if (v != null)
			return ((Integer)v.lastElement()).intValue();

		return Integer.MIN_VALUE;
	}
}
