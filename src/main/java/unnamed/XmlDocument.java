/*
 * Stores an XML document as a flat Vector of XmlNode records in document order, each tagged with a
 * depth. openElement, addAttribute, addText and closeElement build it and must be called in parse
 * order. A node's subtree is the run of following nodes with greater depth. Queries take a
 * slash-separated path with optional [n] or [name] predicates. selectIndex or selectNodeSet
 * resolve the path to node indices, which are then read as markup, text, integer or boolean.
 * dispatch exposes these queries to scripts by method number, with index -1 standing for the
 * document root.
 */
package unnamed;

import java.util.Vector;

public final class XmlDocument
extends BasePeer
{
	// -- fields --------------------------------------------------------------

	private Vector nodes = new Vector();

	/**
	 * Depth given to the next added node. openElement raises it and closeElement lowers it.
	 */
	private int depth= 0;

	/**
	 * Returned unchanged by script method 0; nothing in this class sets it.
	 */
	public String data;

	// -- default values ------------------------------------------------------

	private static Integer defaultInteger
		= new Integer(0);

	/**
	 * Shared instances, so selectBoolean allocates nothing per call.
	 */
	private static Boolean defaultFalse
		= new Boolean(false);

	private static Boolean defaultTrue
		= new Boolean(true);

	// -- construction --------------------------------------------------------

	public XmlDocument(Object key)
	{
		super(key);
	}

	// -- dispatch ------------------------------------------------------------

	final public void dispatch(int iface, int method, ArgumentReader ar)
	{
		// Each query case reads one string path argument and sets no value if readArgs fails.
		// Every path starts from the root, -1.
		switch (method)
		{
		case 0: // xmlData
			ar.setValue(this.data);
			break;

		case 1: // XmlDocument.getString()
			{
			Object a[] = new Object[1];
			a[0] = STRING_TAG;

			if (ar.readArgs(a) == true)
				ar.setValue(getString(-1, (String)a[0]));
			}
			break;

		case 2: // XmlDocument.selectInteger()
			{
			Object a[] = new Object[1];
			a[0] = STRING_TAG;

			if (ar.readArgs(a) == true)
				ar.setValue(selectInteger(-1, (String)a[0]));
			}
			break;

		case 3: // XmlDocument.selectBoolean()
			{
			Object a[] = new Object[1];
			a[0] = STRING_TAG;

			if (ar.readArgs(a) == true)
				ar.setValue(selectBoolean(-1, (String)a[0]));
			}
			break;

		case 4: // XmlDocument.selectText()
			{
			Object a[] = new Object[1];
			a[0] = STRING_TAG;

			if (ar.readArgs(a) == true)
				ar.setValue(selectText(-1, (String)a[0]));
			}
			break;

		case 5: // XmlDocument.selectNode()
			{
			Object a[] = new Object[1];
			a[0] = STRING_TAG;

			if (ar.readArgs(a) == true)
			{
				// Reports only whether the path matches anything, not which node.
				int index = selectIndex(-1, (String)a[0]);
				ar.setValue(new Boolean(index >= 0));
			}
			}
			break;

		case 6: // XmlDocument.selectNodeSet()
			{
			Object a[] = new Object[1];
			a[0] = STRING_TAG;

			if (ar.readArgs(a) == true)
			{
				XmlNodeSet nodeSet = selectNodeSet(-1, (String)a[0]);
				ar.setValue(new Slot(nodeSet, 0));
			}
			}
			break;

		case 7: // XmlDocument.nodeCount()
			ar.setValue(new Integer(this.nodes.size()));
			break;

		default:
			ar.unknownCall();
		}
	}

	// -- scripts -------------------------------------------------------------

	final public int findIndex(String name)
	{
		// This is the only name recognised; dispatch picks its case by the method alone.
		if ("XMLData".compareTo(name) == 0)
			return 0;

		return -1;
	}

	// -- loading -------------------------------------------------------------

	final public void trimToSize()
	{
		this.nodes.trimToSize();
	}

	final public void openElement(String tag)
	{
		// Opens an element at the current depth and goes one level deeper, so the nodes that
		// follow are its content until closeElement.
		this.nodes.addElement(new XmlNode(this, this.depth, tag, null));
		this.depth += 1;
	}

	final public void addAttribute(String tag, String text)
	{
		// Attributes get the depth that openElement already raised, the same depth as the
		// element's children. Only the '@' prefix tells them apart.
		String name = "@" + tag;
		this.nodes.addElement(new XmlNode(this, this.depth, name, text));
	}

	final public void addText(String text)
	{
		this.nodes.addElement(new XmlNode(this, this.depth, null, text));
	}

	final public void closeElement()
	{
		// Clamped at zero so that an unbalanced close cannot make depths negative.
		this.depth = Math.max(0, this.depth - 1);
	}

	// -- serialization -------------------------------------------------------

	private String markupBelow(int item)
	{
		// Rebuilds the markup of an element's content, not of the element itself. An attribute
		// yields its own value instead. inElement marks a start tag left open so its attributes
		// can still be appended. The item's own attributes are skipped because no start tag is
		// open for them. Example: a, @id="1", b, text "x" at depths 0, 1, 1, 2 gives "<b>x</b>".
		StringBuffer s = new StringBuffer();

		XmlNode n = this.nodeAt(item);
		if (n != null
			&& n.tag != null
			&& n.tag.startsWith("@") == true)
			return n.text;

		int pos = item + 1;

		if (pos < this.nodes.size())
		{
			Vector tagStack = new Vector();

			int inElement = 0;

			int baseDepth = n.depth;

			XmlNode next;

			for (; pos < this.nodes.size()
				&& (next = this.nodeAt(pos)).depth > n.depth; ++ pos )
			{
				if (next.tag == null)
				{
					if (inElement != 0)
					{
						inElement = 0;
						s.append(">");
					}

					s.append(next.text);
				}
				else if (next.tag.startsWith("@") == true)
				{
					if (inElement != 0)
						s.append(" " + next.tag.substring(1) + "=\"" + next.text + "\"");
				}
				else
				{
					// An element at relative depth r may have only r-1 open ancestors, so deeper
					// or sibling tags are closed first. A tag with no content closes as "/>", e.g.
					// two empty sibling b elements give "<b/><b/>".
					while (next.depth - baseDepth <= tagStack.size())
					{
						if (inElement != 0)
						{
							inElement = 0;
							s.append("/>");
						}
						else
						{
							s.append("</" + (String)tagStack.elementAt(tagStack.size() - 1) + ">");
						}

						tagStack.removeElementAt(tagStack.size() - 1);
					}

					if (inElement != 0)
					{
						inElement = 0;
						s.append(">");
					}

					inElement = 1;
					s.append("<" + next.tag);
					tagStack.addElement(next.tag);
				}
			}

			// Closes whatever tags are still open once the subtree ends.
			while (tagStack.size() > 0)
			{
				if (inElement != 0)
				{
					inElement = 0;
					s.append("/>");
				}
				else
				{
					s.append("</" + (String)tagStack.elementAt(tagStack.size() - 1) + ">");
				}

				tagStack.removeElementAt(tagStack.size() - 1);
			}

			tagStack.removeAllElements();
		}

		return s.toString();
	}

	final public String getString(int realm, String path)
	{
		// Returns "" when the path matches nothing, the same as for an empty match.
		String result = "";

		int index = this.selectIndex(realm, path);
		if (index >= 0)
			result = this.markupBelow(index);

		return result;
	}

	final public Integer selectInteger(int realm, String path)
	{
		Integer result = defaultInteger;

		String s = this.getString(realm, path);
		try
		{
			// A "0x" prefix parses the rest as hex, e.g. "0x1F" gives 31. Anything unparsable,
			// including "" when nothing matches, leaves the shared 0.
			if (s.startsWith("0x") == true)
				result = Integer.valueOf(s.substring(2), 16);
			else
				result = Integer.valueOf(s);
		}
		catch (NumberFormatException e)
		{
		}

		return result;
	}

	final public Boolean selectBoolean(int realm, String path)
	{
		Boolean result = defaultFalse;
		String text = this.getString(realm, path);
		// Only "" and exactly "false" count as false, e.g. "0" gives true.
		if (text != null
			&& text.equals("") == false
			&& text.equals("false") == false)
			result = defaultTrue;

		return result;
	}

	// -- matching ------------------------------------------------------------

	final public int selectIndex(int index, String selector)
	{
		if (selector == null)
			return -1;

		// A leading '/' restarts from the root. An empty selector means the context node itself.
		if (selector.startsWith("/") == true)
		{
			index = -1;
			selector = selector.substring(1);
		}
		else if (selector.equals("") == true)
		{
			selector = ".";
		}

		String[] name = splitPath(selector, "/");
		if (name == null || name.length == 0)
			return -1;

		int[] match = new int[1];
		match[0] = index;

		boolean descendants = false;
		// Each step maps the current set of context indices to the nodes they match. An empty
		// step, which comes from "//", makes the next step search all descendants and not only
		// children. The loop ends early once a step matches nothing. The first match in document
		// order is returned, or -1.
		for (int i = 0; i < name.length && match.length > 0; ++i)
		{
			int[] matchFrom = match;
			match = new int[0];

			Object predicate = parsePredicate(name[i]);

			if (name[i].indexOf('[') >= 0)
				name[i] = name[i].substring(0, name[i].indexOf('['));

			int predicateIndex = 0;
			if (predicate instanceof Integer)
				predicateIndex = ((Integer)predicate).intValue();

			if (name[i].equals("") == false)
			{
				for (int matchIter = 0; matchIter < matchFrom.length; ++matchIter)
				{
					match = mergeIndices(
						match,
						matchNodes(matchFrom[matchIter], name[i], predicateIndex, descendants));

					// Without a predicate, only the first match of the last step is used, so the
					// scan over contexts stops once one is found.
					if (predicate == null
						&& match.length > 0
						&& i == name.length - 1)
						break;
				}

				if (predicate != null)
					match = filterNodes(match, predicate, i == name.length - 1);

				descendants = false;
			}
			else
			{
				descendants = true;
				match = matchFrom;
			}
		}

		if (match.length == 0)
			return -1;

		return match[0];
	}

	final public XmlNodeSet selectNodeSet(int index, String selector)
	{
		XmlNodeSet nodeSet = (XmlNodeSet)this.self().lookupChild("XMLNodeSet");

		int match[] = new int[0];

		// Mirrors selectIndex, but keeps every match and filters predicates with no early stop.
		if (selector.startsWith("/") == true)
		{
			index = -1;
			selector = selector.substring(1);
		}

		String[] name = splitPath(selector, "/");
		if (name == null || name.length == 0)
		{
			nodeSet.setNodes(this, match);
			this.self().removeChild(nodeSet);

			return nodeSet;
		}

		match = new int[1];
		match[0] = index;

		boolean descendants = false;
		for (int i = 0; i < name.length && match.length > 0; ++i)
		{
			int[] matchFrom = match;
			match = new int[0];

			Object predicate = parsePredicate(name[i]);

			if (name[i].indexOf('[') >= 0)
				name[i] = name[i].substring(0, name[i].indexOf('['));

			int predicateIndex = 0;
			if (predicate instanceof Integer)
				predicateIndex = ((Integer)predicate).intValue();

			if (name[i].equals("") == true)
			{
				descendants = true;
				match = matchFrom;
			}
			else
			{
				for (int matchIter = 0; matchIter < matchFrom.length; ++matchIter)
				{
					match = mergeIndices(
						match,
						matchNodes(matchFrom[matchIter], name[i], predicateIndex, descendants));
				}

				if (predicate != null)
					match = filterNodes(match, predicate, false);

				descendants = false;
			}
		}

		nodeSet.setNodes(this, match);

		self().removeChild(nodeSet);

		return nodeSet;
	}

	final public String selectText(int index, String selector)
	{
		int first = this.selectIndex(index, selector);
		XmlNode node = this.nodeAt(first);
		if (node == null)
			return "";

		// An attribute yields its value and a text node its text. An element yields the text of the
		// nodes below it, without markup. Returns "" for no match.
		if (node.tag == null
			|| node.tag.startsWith("@") == true)
			return node.text;

		StringBuffer s = new StringBuffer();
		XmlNode next;
		// Only text nodes in the subtree are joined; attribute values are left out.
		for (int pos = first + 1; (next = this.nodeAt(pos)) != null && next.depth > node.depth; ++pos)
		{
			if (next.tag == null)
				s.append(next.text);
		}

		return s.toString();
	}

	// -- internal matching ---------------------------------------------------

	private XmlNode nodeAt(int index)
	{
		// Any out-of-range index, including the root's -1, gives null, so callers test for null
		// instead of checking bounds.
		if (index < 0 || index >= this.nodes.size())
			return null;

		return (XmlNode)this.nodes.elementAt(index);
	}

	private int[] matchNodes(int index, String step, int limit, boolean descendants)
	{
		// Resolves one step from one context. "." gives the context itself, with the root mapped
		// to node 0. ".." walks back to the nearest earlier node of smaller depth. Any other step
		// scans forward for an equal tag: "*" matches any element or attribute, "@*" matches any
		// attribute, and "@id" matches that attribute. Text nodes never match.
		int[] result = new int[0];
		XmlNode node = nodeAt(index);
		if (step != null)
		{
			if (step.equals(".") == true)
			{
				result = new int[1];
				result[0] = Math.max(index, 0);
			}
			else if (step.equals("..") == true)
			{
				// The root, node 0 and top-level nodes have no parent, so they give no match.
				if (index <= 0 || node.depth == 0)
					return result;

				int parent = index - 1;
				XmlNode next = nodeAt(parent);
				while (parent > 0 && next.depth >= node.depth)
				{
					--parent;
					next = nodeAt(parent);
				}

				result = new int[1];
				result[0] = parent;
			}
			else
			{
				// Scans only inside the context's subtree, or the whole list for the root. Stops
				// after limit results when limit is positive.
				for (int iter = index + 1;
					iter < this.nodes.size()
					&& (limit <= 0 || (limit > 0 && result.length < limit))
					&& (node = nodeAt(iter)) != null
					&& (index < 0 || node.depth > this.nodeAt(index).depth);
					++iter)
				{
					// Without "//", only direct children count: nodes one level deeper than the
					// context, or at depth 0 when the context is the root.
					if (descendants == false
						&& ((index >= 0
							&& node.depth == this.nodeAt(index).depth + 1) == false)
						&& (index >= 0
							|| node.depth != 0))
						continue;

					if (node.tag != null)
					{
						if (node.tag.equals(step) == true
							|| step.equals("*") == true)
							result = addIndex(result, iter);
						else if (step.equals("@*") == true
							&& node.tag.startsWith("@") == true)
							result = addIndex(result, iter);
					}
				}
			}
		}

		return result;
	}

	private int[] filterNodes(int[] match, Object predicate, boolean last)
	{
		// [n] keeps the n-th match counting from 1, or none when n is out of range. [*] keeps all
		// matches. [@*] keeps nodes whose next node is an attribute. [name] keeps nodes for which
		// selectIndex finds name below them. With last set, the two scanning cases stop at the
		// first kept node, because only that one is used.
		int[] result = new int[0];
		if (match == null || match.length == 0)
			return result;

		if (predicate == null)
			return match;

		if (predicate instanceof Integer)
		{
			int index = ((Integer)predicate).intValue() - 1;

			if (index >= 0 && index < match.length)
			{
				result = new int[1];
				result[0] = match[index];
			}
		}
		else if (predicate instanceof String)
		{
			String tag = (String)predicate;

			if (tag.equals("*") == true)
			{
				result = match;
			}
			else if (tag.equals("@*") == true)
			{
				for (int iter = 0; iter < match.length; ++iter)
				{
					XmlNode node = nodeAt(match[iter] + 1);
					if (node != null
						&& node.tag != null
						&& node.tag.startsWith("@") == true)
						result = addIndex(result, match[iter]);

					if (last == true
						&& result.length > 0)
						break;
				}
			}
			else
			{
				for (int iter = 0; iter < match.length; ++iter)
				{
					int childIndex = selectIndex(match[iter], tag);
					if (childIndex != -1)
						result = addIndex(result, match[iter]);

					if (last == true
						&& result.length > 0)
						break;
				}
			}
		}
		else
		{
			result = match;
		}

		return result;
	}

	private Object parsePredicate(String selector)
	{
		// Returns null unless a non-empty [...] follows the first character. A predicate of digits
		// only becomes an Integer. Any other predicate is a string cut at its first '/' or '[',
		// e.g. "item[title/x]" gives "title". A digit string too large for an int falls through
		// and is used as a string.
		Object result = null;

		String value = null;
		int beginPos = 0;
		int endPos = 0;

		if ((beginPos = selector.indexOf('[')) > 0)
		{
			endPos = selector.indexOf(']', beginPos);

			if (endPos > beginPos)
			{
				value = selector.substring(beginPos + 1, endPos);

				value = value.trim();
				if (value.length() == 0)
					value = null;
			}

			if (value == null)
				return null;

			if (isNumeric(value) == true)
			{
				try
				{
					result = Integer.valueOf(value);
					return result;
				}
				catch (NumberFormatException e)
				{
				}
			}

			if (value.indexOf('/') > 0)
				value = value.substring(0, value.indexOf('/'));

			if (value.indexOf('[') > 0)
				value = value.substring(0, value.indexOf('['));

			result = value;
		}

		return result;
	}

	// -- utilities -----------------------------------------------------------

	private static boolean isNumeric(String s)
	{
		if (s == null
			|| s.length() == 0)
			return false;

		boolean result = true;
		for (int iter = 0; result == true && iter < s.length(); ++iter)
			result = Character.isDigit(s.charAt(iter));

		return result;
	}

	private static String[] splitPath(String input, String delim)
	{
		// Splits on every delim. A trailing delim adds no empty part, but a doubled one does, and
		// selectIndex reads that empty part as "//". E.g. "a//b/" gives a, "", b, and "" gives one
		// empty part.
		String[] result = new String[0];
		for (;;)
		{
			int index = input.indexOf(delim);
			String first = input;
			if (index >= 0)
				first = input.substring(0, index);

			String[] next = new String[result.length + 1];
			for (int iter = 0; iter < result.length; ++iter)
				next[iter] = result[iter];

			next[next.length - 1] = first;

			result = next;

			input = input.substring(index + delim.length(), input.length());
			if (input.length() == 0
				|| index < 0)
				break;
		}

		return result;
	}

	// inserts index in sorted order; returns the array unchanged if already present
	private static int[] addIndex(int[] match, int index)
	{
		// Duplicates leave the array as it is.
		for (int i = 0; i < match.length; ++i)
		{
			if (match[i] == index)
				return match;
		}

		int[] next = new int[match.length + 1];

		// Each larger element is moved up one slot to make room, e.g. [2,5] plus 3 gives [2,3,5].
		for (int iter = 0; iter < match.length; ++iter)
		{
			if (index < match[iter])
			{
				int temp = index;
				index = match[iter];
				match[iter] = temp;
			}

			next[iter] = match[iter];
		}

		next[match.length] = index;
		return next;
	}

	// merges two sorted index arrays, dropping duplicates
	private static int[] mergeIndices(int[] left, int[] right)
	{
		int maxSize = left.length + right.length;

		int[] result = new int[maxSize];

		int iterLeft = 0;
		int iterRight = 0;

		// When both heads are equal, only the left copy is taken here and maxSize shrinks by one;
		// the right copy is still written later.
		for (int i = 0; i < result.length; ++i)
		{
			if (iterLeft >= left.length)
			{
				result[i] = right[iterRight];
				++iterRight;
			}
			else if (iterRight >= right.length)
			{
				result[i] = left[iterLeft];
				++iterLeft;
			}
			else if (left[iterLeft] < right[iterRight])
			{
				result[i] = left[iterLeft];
				++iterLeft;
			}
			else if (left[iterLeft] > right[iterRight])
			{
				result[i] = right[iterRight];
				++iterRight;
			}
			else
			{
				--maxSize;
				result[i] = left[iterLeft];
				++iterLeft;
			}
		}

		if (maxSize != result.length)
		{
			// The second pass collapses each run of equal values, e.g. [1,3] and [3,4] first fill
			// [1,3,3,4] and then become [1,3,4].
			int union = 0;
			int[] resultFixed = new int[maxSize];

			for (int i = 0; i < resultFixed.length && union < result.length; ++i)
			{
				resultFixed[i] = result[union];

				while (union < result.length
					&& resultFixed[i] == result[union])
					union += 1;
			}

			result = resultFixed;
		}

		return result;
	}
}
