/*
 * Creates a new XmlDocument peer for each key passed to create.
 */
package unnamed;

public final class XmlDocumentFactory
implements ModuleFactory
{
	public final BasePeer create(Object key)
	{
		return new XmlDocument(key);
	}
}
