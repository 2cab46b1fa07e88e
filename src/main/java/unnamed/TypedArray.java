/*
 * Holds one script variable: a scalar or a row-major multi-dimensional array of one of four types
 * (integer, string, boolean, object slot), and moves its values to and from a ScriptVm stack. The
 * low three bits of typeFlags pick the type, and dimensions keeps the sizes together with their
 * strides. An array element is addressed by popping a dimension count and one index per dimension.
 * Scalar integers live in intValue rather than value, so getValue, setValue, writeTo, readFrom and
 * reset each branch on that case. resize rebuilds the storage but keeps the overlapping block of
 * elements, and reset returns the contents to their defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TypedArray {

    // fields

    public int[][] dimensions;

    /**
     * The low three bits hold the type code: 0 is integer, 1 string, 2 boolean and 4 object. The
     * constructor sets bit 0x80 when an array is built with zero elements.
     */
    public byte typeFlags;

    public Object value;

    /**
     * Holds a scalar integer, whose value field then stays unused.
     */
    public int intValue;

    // factory methods

    public static TypedArray create(
        String name,
        byte typeFlags,
        byte scope,
        boolean isNested)
    {
        // Null sizes make a scalar.
        return createDimensioned(
            null, name, typeFlags, scope, isNested
        );
    }

    public static TypedArray createDimensioned(
        int[] sizes,
        String name,
        byte typeFlags,
        byte scope,
        boolean isNested)
    {
        // StateAttribute must be a TypedArray subtype, or this expression could not be returned.
        return isNested
            ? new StateAttribute(sizes, name, typeFlags, scope)
            : new TypedArray(sizes, name, typeFlags, scope, false);
    }

    /**
     * Builds a fresh, non-nested instance with the same name, type, scope and current sizes, but
     * with default contents. Element values are not carried over.
     */
    public TypedArray copy() {
        return new TypedArray(
            null == dimensions ? null : dimensions[0],
            name, typeFlags, scope, false
        );
    }

    // constructor

    public TypedArray(
        int[] sizes,
        String name,
        byte typeFlags,
        byte scope,
        boolean isNested)
    {
        // For scalars, dimensions stays null, and every other method uses that to tell scalars
        // from arrays.
        if (null != sizes) {
            dimensions = computeStrides(sizes);
        } else {
            dimensions = null;
        }

        this.name = name;
        this.typeFlags = typeFlags;
        this.scope = scope;

        if (null == dimensions) {
            // Type codes 3, 5, 6 and 7 are rejected here. For type 0, intValue keeps its default
            // of 0.
            switch (7 & typeFlags) {
                case 0x00: // Integer
                    break;

                case 0x01: // String
                    value = "";
                    break;

                case 0x02: // Boolean
                    value = FALSE_VALUE;
                    break;

                case 0x04: // Object
                    value = null;
                    break;

                default:
                    throw new RuntimeException();
            }

            // Scalars have no element count, so the zero-size mark below does not apply to them.
            return;
        }

        if (isNested) {
            // One scalar StateAttribute is created per element; dimensions[1][0] is the total
            // element count.
            StateAttribute[] children = new StateAttribute[
                dimensions[1][0]
            ];
            value = children;

            int i = children.length;
            while (--i >= 0) {
                children[i] = new StateAttribute(
                    null, name, typeFlags, scope
                );
            }
        } else {
            switch (7 & typeFlags) {
                case 0x00: // Number
                    value = new int[dimensions[1][0]];
                    break;

                case 0x01: // String
                    // String elements start as "" rather than null, matching the scalar default.
                    String[] strings = new String[dimensions[1][0]];
                    value = strings;

                    int i = strings.length;
                    while (--i >= 0) {
                        strings[i] = "";
                    }
                    break;

                case 0x02: // Boolean
                    value = new boolean[dimensions[1][0]];
                    break;

                case 0x04: // Object
                    value = new Slot[dimensions[1][0]];
                    break;

                default:
                    throw new RuntimeException();
            }
        }

        // Marks an array with no elements, for example sizes {0} or {3, 0}. reset relies on this
        // mark.
        if (0 == dimensions[1][0]) {
            this.typeFlags |= 0x80;
        }
    }

    // accessors

    public final boolean hasDimensions() {
        return null != dimensions;
    }

    /**
     * Returns the sizes row itself, not a copy.
     */
    public final int[] getSizes() { return dimensions[0]; }
    /**
     * The mask drops the 0x80 zero-size mark.
     */
    public final int getType() { return 7 & typeFlags; }
    public boolean isNested() { return false; }

    public final String getString() {
        return (String) value;
    }

    /**
     * Boxes a scalar integer on each call. Anything else, arrays included, is returned by
     * reference.
     */
    public final Object getValue() {
        if (null == dimensions && 0 == (7 & typeFlags)) {
            return new Integer(intValue);
        } else {
            return value;
        }
    }

    /**
     * A scalar integer needs an Integer argument, which is unboxed. In every other case the
     * reference is stored as given, with no type check.
     */
    public final void setValue(Object toCopy) {
        if (null == dimensions && 0 == (7 & typeFlags)) {
            intValue = ((Integer) toCopy).intValue();
            return;
        }

        value = toCopy;
    }

    // VM methods

    public final void writeTo(ScriptVm vm) {
        // Pushes the scalar. For an array, it first pops the element's index and then pushes that
        // element.
        if (null == dimensions) {
            switch (7 & typeFlags) {
                case 0x00: vm.pushInt(intValue); break;
                case 0x01: vm.pushString((String) value); break;
                // The test is identity with TRUE_VALUE, so any other object is pushed as false.
                case 0x02: vm.pushBool(value == TRUE_VALUE); break;
                case 0x04: vm.pushObject((Slot) value); break;
            }

            return;
        }

        writeElement(vm, readIndex(vm));
    }

    public final void readFrom(ScriptVm vm) {
        if (null == dimensions) {
            switch (7 & typeFlags) {
                case 0x00: intValue = vm.popInt(); break;
                case 0x01: value = vm.popString(); break;
                case 0x02: value = (vm.popBool()) ? TRUE_VALUE : FALSE_VALUE; break;
                case 0x04: value = vm.popFrame(); break;
            }

            return;
        }

        // readIndex runs before readElement, so the index words are popped before the element's
        // new value.
        readElement(vm, readIndex(vm));
    }

    /**
     * which is the flat row-major index produced by readIndex.
     */
    private void writeElement(ScriptVm vm, int which) {
        switch (7 & typeFlags) {
            case 0x00: vm.pushInt(((int[]) value)[which]); break;
            case 0x01: vm.pushString(((String[]) value)[which]); break;
            case 0x02: vm.pushBool(((boolean[]) value)[which]); break;
            case 0x04: vm.pushObject(((Slot[]) value)[which]); break;
        }
    }

    private void readElement(ScriptVm vm, int which) {
        switch (7 & typeFlags) {
            case 0x00: ((int[]) value)[which] = vm.popInt(); break;
            case 0x01: ((String[]) value)[which] = vm.popString(); break;
            case 0x02: ((boolean[]) value)[which] = vm.popBool(); break;
            case 0x04: ((Slot[]) value)[which] = vm.popFrame(); break;
        }
    }

    /**
     * Pops a count that must equal the number of dimensions, then one index per dimension from
     * outermost to innermost, each checked against its extent. For sizes {2, 3, 4} the strides are
     * {24, 12, 4}, so indices (1, 2, 3) give 1*12 + 2*4 + 3 = 23, the last element.
     */
    public final int readIndex(ScriptVm vm) {
        int dimCount;
        if ((dimCount = vm.popInt()) != dimensions[0].length) {
            throw new RuntimeException();
        }

        int index = 0;

        for (int which = 1; which < dimCount; ++which) {
            int next;
            if ((next = vm.popInt()) < 0
                || next >= dimensions[0][which - 1]
            ) {
                throw new ArrayIndexOutOfBoundsException(next);
            }

            // The index for dimension which-1 is scaled by the product of all the extents after
            // it.
            index += next * dimensions[1][which];
        }

        // The innermost index has stride 1, so it is added without scaling.
        int next;
        if ((next = vm.popInt()) < 0
            || next >= dimensions[0][dimCount - 1]
        ) {
            throw new ArrayIndexOutOfBoundsException(next);
        }

        return index + next;
    }

    // stream methods

    public final int readIndexFrom(DataInputStream stream) throws IOException
    {
        // Does the same computation as readIndex, but reads packed integers from the stream
        // instead of the VM stack.
        int dimCount;
        if ((dimCount = Template.readPackedInt(stream))
                != dimensions[0].length
        ) {
            throw new RuntimeException();
        }

        int index = 0;

        for (int which = 1; which < dimCount; ++which) {
            int next;
            if ((next = Template.readPackedInt(stream)) < 0
                || next >= dimensions[0][which - 1]
            ) {
                throw new ArrayIndexOutOfBoundsException(next);
            }

            index += next * dimensions[1][which];
        }

        int next;
        if ((next = Template.readPackedInt(stream)) < 0
            || next >= dimensions[0][dimCount - 1]
        ) {
            throw new ArrayIndexOutOfBoundsException(next);
        }

        return index + next;
    }

    // management methods

    public final void reset(ScriptVm vm) {
        if (null == dimensions) {
            switch (7 & typeFlags) {
                case 0x00: intValue = 0; break;
                case 0x01: value = ""; break;
                case 0x02: value = FALSE_VALUE; break;
                // A collection of unreachable peers is asked for only when a non-null slot is actually dropped.
                case 0x04:
                    if (null != value) {
                        vm.requestCollection();
                    }
                    value = null;
                    break;
            }

            return;
        }

        // Each nested element resets itself.
        if (isNested()) {
            TypedArray[] array = (TypedArray[]) value;

            int i = array.length;
            while (--i >= 0) {
                array[i].reset(vm);
            }
        } else if (0 != (0xffffff80 & typeFlags)) {
            resize(new int[dimensions[0].length]);
        } else {
            switch (7 & typeFlags) {
                case 0x00: // Integer
                    int[] ints = (int[]) value;

                    int i = ints.length;
                    while (--i >= 0) {
                        ints[i] = 0;
                    }
                    break;

                case 0x01: // String
                    String[] strings = (String[]) value;

                    i = strings.length;
                    while (--i >= 0) {
                        strings[i] = "";
                    }
                    break;

                case 0x02: // Boolean
                    boolean[] bools = (boolean[]) value;

                    i = bools.length;
                    while (--i >= 0) {
                        bools[i] = false;
                    }
                    break;

                case 0x04: // Object
                    Slot[] slots = (Slot[]) value;

                    i = slots.length;
                    while (--i >= 0) {
                        if (null != slots[i]) {
                            // A collection is requested once for each non-null slot that is
                            // cleared.
                            vm.requestCollection();
                        }
                        slots[i] = null;
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the storage for new sizes and keeps each element whose indices fit within both the
     * old and new extents, at the same indices. When the old array has elements, toSizes must have
     * as many dimensions as the current shape, because both are indexed in step.
     */
    public final void resize(int[] toSizes) {
        if (isNested()) {
            throw new RuntimeException();
        }

        int dimCount = toSizes.length;

        int[][] newDimensions = computeStrides(toSizes);
        // opCount is the index of the innermost dimension.
        int opCount = dimCount - 1;

        Object newValue;
        Object oldValue = value;

        int oldOpCount, newOpCount = newDimensions[1][0];

        switch (7 & typeFlags) {
            case 0x00: // Integer
                oldOpCount = ((int[]) value).length;
                newValue = new int[newOpCount];
                break;

            case 0x01: // String
                oldOpCount = ((String[]) value).length;

                String[] strings = new String[newOpCount];

                // With no old elements the copy loop below never runs, so the strings get their ""
                // here. Otherwise the padding step writes them.
                if (0 == oldOpCount) {
                    int i = 0;
                    while (i < newOpCount) {
                        strings[i++] = "";
                    }
                }

                newValue = strings;
                break;

            case 0x02: // Boolean
                oldOpCount = ((boolean[]) value).length;
                newValue = new boolean[newOpCount];
                break;

            case 0x04: // Object
                oldOpCount = ((Slot[]) value).length;
                newValue = new Slot[newOpCount];
                break;

            default:
                newValue = null;
                oldOpCount = 0;
        }

        if (0 != oldOpCount) {
            int oldIndex, newIndex;

            // For each dimension, copySizes holds the overlap, pad1Sizes the new-array positions
            // to skip after a copied block at that level, and pad2Sizes the old-array positions to
            // skip. Outer dimensions multiply these by the stride of the next dimension.
            int[] copySizes = new int[dimCount];
            int[] pad1Sizes = new int[dimCount];
            int[] pad2Sizes = new int[dimCount];

            copySizes[opCount] = Math.min(
                toSizes[opCount], dimensions[0][opCount]
            );
            pad1Sizes[opCount] = Math.max(
                0, newDimensions[0][opCount] - copySizes[opCount]
            );
            pad2Sizes[opCount] = Math.max(
                0, dimensions[0][opCount] - copySizes[opCount]
            );

            for (int i = opCount; i-- > 0;) {
                copySizes[i] = Math.min(
                    newDimensions[0][i], dimensions[0][i]
                );
                pad1Sizes[i] = newDimensions[1][i + 1] * Math.max(
                    0, newDimensions[0][i] - copySizes[i]
                );
                pad2Sizes[i] = dimensions[1][i + 1] * Math.max(
                    0, dimensions[0][i] - copySizes[i]
                );
            }

            // Counts the copied rows at each outer dimension, like an odometer.
            int[] iterators = new int[dimCount];

            // Example, {2, 3} to {3, 2}: runs of 2 are copied from old indices 0 and 3 to new
            // indices 0 and 2, skipping one old element after each run. After the second run, the
            // outer carry skips new positions 4 and 5, which keep their defaults, and the loop
            // ends at newIndex 6.
            for (oldIndex = newIndex = 0; newIndex < newOpCount;) {
                // Copies references, so Slot objects end up shared between the old and new arrays.
                System.arraycopy(oldValue, oldIndex, newValue, newIndex, (copySizes[opCount]));

                newIndex += copySizes[opCount];
                oldIndex += copySizes[opCount];

                // Carry loop: pads at this level, then steps the next outer counter. It stops when
                // that counter is still within its overlap or when no outer level is left.
                for (int which = opCount; true;) {
                    // Strings need "" in the skipped new positions; the other types already hold
                    // their defaults there.
                    if (1 == (7 & typeFlags)) { // expand strings
                        String[] strings = (String[]) newValue;
                        int i = pad1Sizes[which];

                        while (i-- > 0) {
                            strings[newIndex++] = "";
                        }
                    } else {
                        newIndex += pad1Sizes[which];
                    }

                    oldIndex += pad2Sizes[which];
                    iterators[which] = 0;

                    if (--which >= 0) ++iterators[which];

                    if (which < 0) break;
                    if (iterators[which] < copySizes[which]) break;
                }
            }
        }

        // value and dimensions are replaced together, and the 0x80 mark is left as it was.
        value = newValue;
        dimensions = newDimensions;
    }

    /**
     * Row 0 copies the sizes. Row 1 holds, at each position, the product of that size and all
     * later ones, so row 1 at 0 is the element count and row 1 at i + 1 is the stride of dimension
     * i. Sizes {2, 3, 4} give {{2, 3, 4}, {24, 12, 4}}.
     */
    private static final int[][] computeStrides(int[] toSizes) {
        int[][] sizes = new int[2][toSizes.length];

        for (int i = toSizes.length; i-- > 0;) {
            sizes[0][i] = toSizes[i];
        }

        int totalElements = toSizes[toSizes.length - 1];
        sizes[1][toSizes.length - 1] = totalElements;

        for (int i = toSizes.length - 1; i-- > 0;) {
            totalElements *= toSizes[i];
            sizes[1][i] = totalElements;
        }

        return sizes;
    }

    public final String name;

    /** The declaration's scope bits; 16 marks an attribute that nested templates may share. */
    public final byte scope;

    // constants

    public static final Object FALSE_VALUE = ScriptVm.FALSE_VALUE;
    /**
     * readFrom and reset store only these two objects in boolean scalars, and writeTo compares
     * against TRUE_VALUE by identity.
     */
    public static final Object TRUE_VALUE = ScriptVm.TRUE_VALUE;

}
