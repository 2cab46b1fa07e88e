/*
 * Immutable pairing of a BasePeer with a position in which any negative position is stored as -1;
 * EMPTY has no owner.
 */
package unnamed;

public final class Slot
{
    public static final Slot EMPTY = new Slot(null, -1);

    public final BasePeer owner;
    public final int position;

    public Slot(final BasePeer owner, final int position)
    {
        this.owner = owner;
        this.position = position >= 0 ? position : -1;
    }
}
