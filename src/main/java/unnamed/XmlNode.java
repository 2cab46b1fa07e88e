package unnamed;

public final class XmlNode {

	public int depth;

	public String tag;
	
	public String text;

	public XmlNode(XmlDocument xml, int id, String tag, String text) {
		// The id argument is stored as the nesting depth.
		this.depth = id;
		this.tag = tag;
		this.text = text;
	}

}
