/*
 * Builds a BasePeer module for the engine object passed to create().
 */
package unnamed;

public interface ModuleFactory {
    BasePeer create(Object engine);
}
