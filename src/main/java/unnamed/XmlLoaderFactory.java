/*
 * Supplies a new XmlLoader peer built around the given instance object.
 */
package unnamed;

public final class XmlLoaderFactory implements ModuleFactory {

    public final BasePeer create(Object inst) {
        return new XmlLoader(inst);
    }

}
