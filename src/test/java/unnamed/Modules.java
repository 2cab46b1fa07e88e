package unnamed;

/** Test helper: page code that reaches a module the way pages do (builtins 85 and 88). */
final class Modules
{
	/** Pushes the Slot of interface iface of a new peer of module. */
	static PageBuilder peer(PageBuilder p, String module, String iface)
	{
		return p.pushString(iface).pushString(module).builtin(85, 1, PageBuilder.OBJECT).builtin(88, 2, PageBuilder.OBJECT);
	}

	/** Appends the string on top of the stack to the string attribute. */
	static PageBuilder append(PageBuilder p, int attr)
	{
		return p.getAttr(attr).builtin(0, 2, PageBuilder.STRING).setAttr(attr);
	}

	static Object value(MidletHarness host, int attr)
	{
		return host.vm().currentContext.getAttribute(attr).getValue();
	}
}
