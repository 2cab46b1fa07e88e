package unnamed;

/**
 * Builds a script module bound to the given engine object.
 */
public interface ModuleFactory {
    ScriptModule create(Object engine);
}
