package unnamed;

public final class PropertiesExtension extends BasePeer {
    public PropertiesExtension(Object object) { super(object); }

    public final int findIndex(String name) {
        // Only this exact name maps to table 0; any other name gives -1.
        if ("com_dalvavan_Properties".compareTo(name) == 0)
            return 0;
        else
            return -1;
    }

    public final void dispatch(int table, int method, ArgumentReader reader) {
        switch (table) {
            case 0:
                switch (method) {
                    case 0: {
                            Object[] args;
                            (args = new Object[3])[0] = STRING_TAG;
                            args[1] = STRING_TAG;
                            args[2] = STRING_TAG;
                            // The reader fills three strings (scope, key, default) in order, and a
                            // value is set only when reading succeeds.
                            if (reader.readArgs(args))
                                reader.setValue(resolveProperty((String)args[0],
                                                                (String)args[1],
                                                                (String)args[2]));
                        }
                        break;
                }
                break;
            default:
                // Any table other than 0 is an unknown call, while an unknown method in table 0 does
                // nothing.
                reader.unknownCall();
                break;
        }
    }

    private String resolveProperty(String scope, String key, String default_value) {
        String value;

        value = null;
        // Scopes match exactly and case-sensitively. With "any", the first non-null result wins:
        // the JAD property, then the system property, then the muglet value.
        if (scope.equals("jad"))
            value = getJadProperty(key);
        else if (scope.equals("system"))
            value = getSystemProperty(key);
        else if (scope.equals("muglet"))
            value = getMugletProperty();
        else if (scope.equals("any")
        &&  (null   == (value = getJadProperty(key))
        &&  (null   == (value = getSystemProperty(key)))))
            value = getMugletProperty();
        // The default may itself be null.
        return value != null ? value : default_value;
    }

    private String getJadProperty(String key) {
        Object[] args;

        // The command fills args[1] with the looked-up value.
        (args = new Object[2])[0] = key;
        args[1] = null;
        this.self().handleCommand(21, args);
        // The cast throws ClassCastException if the command stored a non-String.
        return (String)args[1];
    }

    private static String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    private static String getMugletProperty() {
        return null;
    }
}
