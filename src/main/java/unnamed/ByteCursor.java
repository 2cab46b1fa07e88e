/*
 * Abstract cursor over a byte array: subclasses decode one character at an offset into current and
 * set next past it.
 */
package unnamed;

// implements an internal char pointer into a byte array
public abstract class ByteCursor {
    public ByteCursor(final XmlLoader aParser, final byte[] aData, final int aOffset) {

        this.data = aData;
        this.start = aOffset;
    }

    public abstract boolean readChar(final int aOffset);

    /**
     * Checks only against data.length; start and decoding play no part.
     */
    public final boolean atEnd(final int aOffset) {

        if (aOffset >= data.length) {
             return true;
        }

        return false;
    }

    public byte[] data;
    public int current;
    public int next;
    public int start;
}
