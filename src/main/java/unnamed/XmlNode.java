/*
 * One document node: its depth, a tag that is null for text or '@'-prefixed for attributes, and
 * its text.
 */
package unnamed;

public final class XmlNode {

	public int depth;

	public String tag;
	
	public String text;

	public XmlNode(XmlDocument xml, int depth, String tag, String text) {
		this.depth = depth;
		this.tag = tag;
		this.text = text;
	}

}
