/*
 * Gives scripts a cursor over a list of XML node indices. dispatch maps a call number either to a
 * query evaluated relative to the current node or to moving, rewinding or reading the cursor.
 * setNodes supplies the source document and the node list and adds the document as a child of
 * self(); reset removes it again. Until setNodes runs, the source is an empty document and the
 * list is null, so the cursor cannot move and queries receive node -1.
 */
package unnamed;

public final class XmlNodeSet extends BasePeer {

    // fields

    private XmlDocument nodeSource = new XmlDocument(context);

    /**
     * Index into nodes. -1 means before the first node, which is also where call 7 puts it back.
     */
    private int position = -1;

    /**
     * This is null until setNodes, and an empty document is the source until then, so the queries
     * find nothing.
     */
    private int[] nodes = null;

    // constructor

    public XmlNodeSet(Object inst) {
        super(inst);
    }

    // methods

    public final void dispatch(int which, int peerIndex, ArgumentReader reader) {
        // peerIndex selects the call. Calls 0 to 5 each take one string query, and a result is set
        // only when readArgs succeeds.
        switch (peerIndex) {
            case 0x00:
                {
                    Object[] args = new Object[1];
                    // Holds the expected-type tag going into readArgs; after a successful read, it
                    // is used as the String query.
                    args[0] = STRING_TAG;

                    if (reader.readArgs(args)) {
                        reader.setValue(
                            nodeSource.getString(
                                currentNode(), (String) args[0]
                            )
                        );
                    }
                }
                break;

            case 0x01:
                {
                    Object[] args = new Object[1];
                    args[0] = STRING_TAG;

                    if (reader.readArgs(args)) {
                        reader.setValue(
                            nodeSource.selectInteger(
                                currentNode(), (String) args[0]
                            )
                        );
                    }
                }
                break;

            case 0x02:
                {
                    Object[] args = new Object[1];
                    args[0] = STRING_TAG;

                    if (reader.readArgs(args)) {
                        reader.setValue(
                            nodeSource.selectBoolean(
                                currentNode(), (String) args[0]
                            )
                        );
                    }
                }
                break;

            case 0x03:
                {
                    Object[] args = new Object[1];
                    args[0] = STRING_TAG;

                    if (reader.readArgs(args)) {
                        reader.setValue(
                            nodeSource.selectText(
                                currentNode(), (String) args[0]
                            )
                        );
                    }
                }
                break;

            case 0x04:
                {
                    Object[] args = new Object[1];
                    args[0] = STRING_TAG;

                    if (reader.readArgs(args)) {
                        // Existence test: any non-negative index from selectIndex counts as found.
                        int index = nodeSource.selectIndex(
                            currentNode(), (String) args[0]
                        );
                        reader.setValue(
                            new Boolean(index >= 0)
                        );
                    }
                }
                break;

            case 0x05:
                {
                    Object[] args = new Object[1];
                    args[0] = STRING_TAG;

                    if (reader.readArgs(args)) {
                        XmlNodeSet nodeSet = nodeSource.selectNodeSet(
                            currentNode(), (String) args[0]
                        );
                        // The selected node set goes back to the script wrapped in a new Slot.
                        reader.setValue(
                            new Slot(nodeSet, 0)
                        );
                    }
                }
                break;

            case 0x06:
                // Reuses the shared Boolean constants. On false, the position is unchanged.
                reader.setValue(
                    advance() ? TRUE : FALSE
                );
                break;

            case 0x07:
                position = -1;
                break;

            case 0x08:
                // The count is 0 while no list is set.
                reader.setValue(
                    new Integer(null != nodes ? nodes.length : 0)
                );
                break;

            case 0x09:
                // Reports -1 before the first advance or after a rewind.
                reader.setValue(
                    new Integer(position)
                );
                break;

            case 0x0a:
                {
                    Object[] args = new Object[1];
                    args[0] = INT_TAG;

                    if (reader.readArgs(args)) {
                        // With 3 nodes, seeking to 2 moves the cursor and returns true, while 3 or
                        // -1 returns false and leaves it where it was.
                        int seekTo = ((Integer) args[0]).intValue();
                        boolean result;

                        // The position moves only for a non-empty list and a target within it.
                        // The result tells whether it moved.
                        result = null != nodes
                            && nodes.length > 0
                            && seekTo >= 0
                            && seekTo < nodes.length;

                        if (result) {
                            position = seekTo;
                        }

                        reader.setValue(
                            new Boolean(result)
                        );
                    }
                }
                break;

            default:
                // Any other call number is reported back to the reader.
                reader.unknownCall();
        }
    }

    public final int findIndex(String peerName) {
        // Only the exact name XMLNodeSet maps to index 0; any other name gives -1.
        if (0 == "XMLNodeSet".compareTo(peerName)) return 0;
        return -1;
    }

    // methods

    private int currentNode() {
        // Returns -1 whenever no list is set or the cursor is outside it, so queries then run
        // against node -1.
        if (null != nodes && position < nodes.length && position >= 0) {
            return nodes[position];
        }

        return -1;
    }

    // management methods

    public final void setNodes(XmlDocument nodeSource, int[] nodes) {
        this.nodeSource = nodeSource;
        // The document stays a child of self() until reset removes it.
        self().addChild(this.nodeSource);

        this.nodes = nodes;
    }

    /**
     * Steps one node forward when a next node exists and reports whether it moved. Starting from
     * -1 over 3 nodes, calls return true three times, leaving position 2, then false.
     */
    private boolean advance() {
        boolean result;

        if (result = null != nodes
            && nodes.length > 0
            && (position + 1) < nodes.length
        ) {
            ++position;
        }

        return result;
    }

    public final void reset() {
        // Removes whichever document is current, which is the empty default one if setNodes was
        // never called.
        self().removeChild(nodeSource);
    }

    // constants

    private static Boolean FALSE = new Boolean(false);
    private static Boolean TRUE = new Boolean(true);

}
