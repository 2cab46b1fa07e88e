/*
 * Models a tree of scene nodes driven by a ScriptVm: layout runs each node's style code and sets
 * its position, show and hide report clipped node rectangles to the VM as dirty regions, and
 * handleEvent routes key and pointer events to children before the node's own effects. Static
 * helpers dispatch each operation over a child that is a single node or a nested Object[]. The VM
 * fields pressedItem, pointerItem and pointerEffect tie a press or hover to one node across
 * several events. show stores the parent origin that later absolute-position calls in hide and
 * pointer handling rely on.
 */
package unnamed;

/**
 * Node in a tree whose child is null, a single SceneItem, or an Object[] of such values; the
 * static *All helpers walk all three shapes.
 */
public class SceneItem
{
    /**
     * Selects this node's mask through getMask, so it must lie in -1..21, the range the 23-entry
     * mask table covers.
     */
    public final int type;
    /**
     * applyStyle passes the bits kept by the type's mask to popN, and bit 0 on type 7 makes layout
     * take the binding branch.
     */
    public final int flags;
    /**
     * Code offset run within style by applyStyle.
     */
    public final int index;
    /**
     * Position relative to baseX and baseY, set by popFields during layout.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Parent origin recorded by the last show call, which getAbsoluteX and getAbsoluteY add to the
     * offsets.
     */
    public int baseX = 0;
    public int baseY = 0;
    /**
     * Code range run by applyStyle and applyEffects, copied for the new template by cloneWith.
     */
    public final ItemRange style;

    public int width;
    public int height;

    /**
     * Effects looked up by type through getEffect and copied by cloneWith.
     */
    public Effect effects;

    /**
     * layout can replace this with a cloned binding or splice a nested node out of it.
     */
    public Object child;

    /* Flag masks indexed by type + 1. */
    public static final int[] masks = new int[] {
            0xffffffff, 0xffffff00, 0xffffff80, 0xffffff80,
            0xffffffc0, 0xfffffffc, 0xfffffffe, 0xfffffff8,
            0xfffffffe, 0xffffffe0, 0xfffffc00, 0xffffffc0,
            0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff,
            0xffffffff, 0xffffffff, 0xffffffff, 0xfffffffc,
            0xffffffff, 0xfffffffe, 0xfffffffc
    };

    /**
     * The offset of one maps type -1 to masks[0]; a type outside -1..21 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int getMask() { return masks[1 + type]; }
    public final int getAbsoluteX() { return baseX + offsetX; }
    public final int getAbsoluteY() { return baseY + offsetY; }

    public void show(ScriptVm vm, int baseX, int baseY, boolean visible, int clipX1, int clipY1, int clipX2, int clipY2)
    {
        // Stored first so the absolute position below, and later hide and pointer checks, use this
        // parent origin.
        this.baseX = baseX;
        this.baseY = baseY;

        final int absoluteX = getAbsoluteX();
        final int absoluteY = getAbsoluteY();
        if (visible)
        {
            // The clip here is still the incoming one; this node's own bounds narrow it only for
            // descendants.
            clipAndDraw(vm, absoluteX, absoluteY, width, height, clipX1, clipY1, clipX2, clipY2);
        }

        if (child != null)
        {
            // For example, an incoming clip of 0..100 on a node at x 20 with width 50 gives
            // children 20..70.
            if (isClipping())
            {
                if (clipX1 < absoluteX) clipX1 = absoluteX;
                if (clipY1 < absoluteY) clipY1 = absoluteY;
                if (clipX2 > absoluteX + width) clipX2 = absoluteX + width;
                if (clipY2 > absoluteY + height) clipY2 = absoluteY + height;
            }

            // Children receive the same baseX and baseY as this node, not its absolute position.
            showAll(child, vm, baseX, baseY, visible, clipX1, clipY1, clipX2, clipY2);
        }
    }

    public static void showAll(Object v, ScriptVm vm, int baseX, int baseY, boolean visible, int clipX1, int clipY1, int clipX2, int clipY2)
    {
        // Arrays are walked first to last; a null or any other value is ignored.
        if (v instanceof SceneItem)
        {
            ((SceneItem) v).show(vm, baseX, baseY, visible, clipX1, clipY1, clipX2, clipY2);
        } else if (v instanceof Object[])
        {
            final Object[] nodes = (Object[]) v;
            for (final Object o : nodes) showAll(o, vm, baseX, baseY, visible, clipX1, clipY1, clipX2, clipY2);
        }
    }

    /**
     * Children are handled before this node, the reverse of show. When clipping, this node's
     * own draw also uses the narrowed clip.
     */
    public void hide(ScriptVm vm, boolean visible, int clipX1, int clipY1, int clipX2, int clipY2)
    {
        if (child != null)
        {
            if (isClipping())
            {
                int absoluteX = getAbsoluteX();
                if (clipX1 < absoluteX) clipX1 = absoluteX;
                if (clipX2 > absoluteX + width) clipX2 = absoluteX + width;
                int absoluteY = getAbsoluteY();
                if (clipY1 < absoluteY) clipY1 = absoluteY;
                if (clipY2 > absoluteY + height) clipY2 = absoluteY + height;
            }

            hideAll(child, vm, visible, clipX1, clipY1, clipX2, clipY2);
        }

        if (visible)
        {
            // hide takes no base position, so this uses the baseX and baseY stored by the last
            // show.
            clipAndDraw(vm, getAbsoluteX(), getAbsoluteY(), width, height, clipX1, clipY1, clipX2, clipY2);
        }
    }

    public static void hideAll(Object v, ScriptVm vm, boolean visible, int clipX1, int clipY1, int clipX2, int clipY2)
    {
        if (v instanceof SceneItem)
        {
            ((SceneItem) v).hide(vm, visible, clipX1, clipY1, clipX2, clipY2);
        } else if (v instanceof Object[])
        {
            final Object[] nodes = (Object[]) v;
            for (final Object o : nodes) hideAll(o, vm, visible, clipX1, clipY1, clipX2, clipY2);
        }
    }

    public SceneItem(int type, ItemRange style, int flags, int index)
    {
        this.type = type;
        this.style = style;
        this.flags = flags;
        this.index = index;
    }

    /**
     * Mirrors the child shape: a node is cloned through cloneWith, an array is copied element by
     * element, and an empty array or any other value, including null, becomes null.
     */
    public static Object cloneAll(Object v, Template template)
    {
        Object r = null;

        if (v instanceof SceneItem)
        {
            r = ((SceneItem) v).cloneWith(template);
        } else if (v instanceof Object[])
        {
            final Object[] array = (Object[]) v;
            final int length = array.length;
            if (length > 0)
            {
                final Object[] copies = new Object[length];

                for (int i = 0; i < length; i++)
                {
                    copies[i] = cloneAll(array[i], template);
                }

                r = copies;
            }
        }

        return r;
    }

    public final SceneItem cloneWith(Template template)
    {
        // Only type, style, flags, index, effects and child are carried over in this method.
        final SceneItem item = ScriptVm.createItem(type, ItemRange.copyOf(template, style), flags, index, template);
        if (effects != null) item.effects = effects.copyFor(template);
        item.child = cloneAll(child, template);
        return item;
    }

    public final boolean layout(ScriptVm vm, int baseX, int baseY, boolean visible, int clipX1, int clipY1, int clipX2, int clipY2)
    {
        // Runs before the branch below, whose popString or popFields may read what this code
        // leaves on the VM stack.
        applyStyle(vm);

        boolean hadChild;
        // Type 7 with flag bit 0 looks up a binding by a popped name: binding[0] is the subtree to
        // clone and binding[1] the Template to clone it against.
        if (7 == type && 0 != (flags & 1))
        {
            final Object[] binding = style.owner.getBinding(vm.popString());
            child = cloneAll(binding[0], (Template) binding[1]);
            hadChild = true;
        } else
        {
            popFields(vm, baseX, baseY);
            applyEffects(vm);
            hadChild = false;
            // Children are laid out from this node's offset rather than from the incoming base.
            baseX = offsetX;
            baseY = offsetY;
        }

        // A single child that reports true is spliced out and its own child takes its place; for
        // an Object[] child, layoutAll does the splice per element and returns false.
        if (child != null && layoutAll(child, vm, baseX, baseY, visible, clipX1, clipY1, clipX2, clipY2))
        {
            final SceneItem nested = (SceneItem) child;
            child = nested.child;
        }

        // True only for the binding branch, which tells the caller to replace this node with its
        // new child.
        return hadChild;
    }

    /**
     * Nodes with zero flags run no style code. Otherwise the type's mask filters the flags; for
     * example, type 0 uses 0xffffff00, so flags 0x105 give popN(0x100), while flags 0x05 give 0
     * and nothing is popped.
     */
    public final void applyStyle(ScriptVm vm)
    {
        if (0 != flags)
        {
            vm.executeCode(style, index);

            final int mask = flags & getMask();
            if (0 != mask) vm.popN(mask);
        }
    }

    /**
     * The default ignores the VM and stores the given position, which layout takes from the
     * parent's offset.
     */
    public void popFields(ScriptVm vm, int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    public void applyEffects(ScriptVm vm)
    {
        // Effect 0 supplies the key set: the code at namesOffset runs, then nameCount names are
        // popped.
        final Effect effectTree = getEffect(0);
        if (effectTree != null)
        {
            vm.executeCode(style, effectTree.namesOffset);
            for (int i = effectTree.nameCount; --i >= 0; )
            {
                final String name = vm.popString();
                // countKeyCodes is called again on every pass of this loop.
                for (int j = 0; j < vm.countKeyCodes(name); j++)
                {
                    // A name can map to several key codes; all go into effect 0's key set, which
                    // hasEffect and findTarget later test.
                    effectTree.addKey(vm.keyCodeAt(name, j));
                }
            }
        }
    }

    /**
     * Children are released first, in reverse order, then onRelease and then onFinish run on this
     * node.
     */
    public final void release(ScriptVm vm, boolean visible, int clipX1, int clipY1, int clipX2, int clipY2)
    {
        if (child != null) releaseAll(child, vm, visible, clipX1, clipY1, clipX2, clipY2);
        onRelease(vm);
        onFinish(vm);
    }

    /**
     * Hook with no default action; release calls it before onFinish.
     */
    public void onRelease(ScriptVm vm)
    {
    }

    public void onFinish(ScriptVm vm)
    {
    }

    /**
     * Default false, so children keep the parent's clip; returning true makes show and hide narrow
     * the clip to this node's rectangle.
     */
    public boolean isClipping()
    {
        return false;
    }

    /**
     * Intersects the rectangle with the clip and reports only a non-empty result, with right and
     * bottom edges exclusive. For example, x 10 with width 30 and a clip of 0..25 becomes 10..25,
     * while a rectangle wholly outside leaves x1 >= x2 and nothing is reported.
     */
    private static void clipAndDraw(ScriptVm vm, int x1, int y1, int w, int h, int clipX1, int clipY1, int clipX2, int clipY2)
    {
        int x2 = x1 + w;
        if (x1 < clipX1) x1 = clipX1;
        if (x2 > clipX2) x2 = clipX2;
        if (x1 < x2)
        {
            int y2 = y1 + h;
            if (y1 < clipY1) y1 = clipY1;
            if (y2 > clipY2) y2 = clipY2;
            if (y1 < y2) vm.expandDirty(x1, y1, x2, y2);
        }
    }

    /**
     * Visits only descendants; this node itself is not handed to the visitor here.
     */
    public void accept(CachingMidlet v)
    {
        if (child != null) acceptAll(child, v);
    }

    public boolean handleEvent(ScriptVm vm, int eventType, Object eventData)
    {
        // Children see the event first, so a descendant that handles it hides it from this node.
        if (child != null)
        {
            if (handleEventAll(child, vm, eventType, eventData)) return true;
        }

        if (eventType == 14)
        {
            // The array holds x, y and an action code in event[2].
            final int[] event = (int[]) eventData;
            // Actions 3 and 4 use effect 0. Action 4 runs the code only when the same node
            // received action 3, and it always clears pressedItem.
            if (event[2] == 3 || event[2] == 4)
            {
                final Effect tree = getEffect(0);
                if (tree == null) return false;
                if (!containsPoint(event[0], event[1]))
                {
                    // A release outside the pressed node ends its press.
                    if (event[2] == 4 && equals(vm.pressedItem)) vm.pressedItem = null;
                    return false;
                }

                if (event[2] == 3)
                {
                    vm.pressedItem = this;
                } else if (event[2] == 4)
                {
                    final SceneItem pressedItem = vm.pressedItem;
                    if (pressedItem != null && equals(pressedItem))
                    {
                        // Passes the point and its position relative to this node; for example, a
                        // tap at 50,30 on a node at 40,20 gives 10,10.
                        vm.setBounds(event[0], event[1], event[0] - getAbsoluteX(), event[1] - getAbsoluteY());
                        vm.executeCode(tree.handler, 0);
                    }
                    vm.pressedItem = null;
                }

                // Actions 3 and 4 inside the node are consumed even when no code runs.
                return true;
            }

            // All other actions need effect 14.
            final Effect pointerEffect = getEffect(14);
            if (pointerEffect == null) return false;

            if (containsPoint(event[0], event[1]))
            {
                final int relativeX = event[0] - getAbsoluteX();

                // Action 2 tracks the node under the pointer. Entering with none set runs this
                // handler with value 2. Coming from another node first runs that node's saved
                // handler with value 3 and its own relative x, then this one with value 2. Staying
                // on the same node only moves the cursor.
                if (event[2] == 2)
                {
                    final SceneItem pointerItem = vm.pointerItem;
                    if (pointerItem == null)
                    {
                        vm.setValue(2);
                        vm.setCursor(event[0], event[1], relativeX);
                        vm.executeCode(pointerEffect.handler, 0);
                        vm.pointerItem = this;
                        vm.pointerEffect = pointerEffect;
                    } else if (!equals(pointerItem))
                    {
                        vm.setValue(3);

                        final ItemRange handler = vm.pointerEffect.handler;
                        if (handler != null)
                        {
                            final int previousRelativeX = event[0] - pointerItem.getAbsoluteX();
                            vm.setCursor(event[0], event[1], previousRelativeX);
                            vm.executeCode(handler, 0);
                        }

                        vm.setValue(2);
                        vm.setCursor(event[0], event[1], relativeX);
                        vm.executeCode(pointerEffect.handler, 0);
                        vm.pointerItem = this;
                        vm.pointerEffect = pointerEffect;
                    } else
                    {
                        vm.setCursor(event[0], event[1], relativeX);
                    }

                    return true;
                }

                // Any other action runs the handler with value 0 for action 0, or 1 otherwise, and
                // makes this the pointer node.
                if (event[2] == 0)
                {
                    vm.setValue(0);
                } else
                {
                    vm.setValue(1);
                }

                vm.pointerItem = this;
                vm.pointerEffect = pointerEffect;
                vm.setCursor(event[0], event[1], relativeX);
                vm.executeCode(pointerEffect.handler, 0);

                return true;
            } else
            {
                final SceneItem pointerItem = vm.pointerItem;
                // Action 2 outside the current pointer node runs its handler with value 3 and
                // clears the pointer state, but returns false so another node can claim the move.
                if (event[2] == 2 && pointerItem != null && equals(pointerItem))
                {
                    final int relativeX = event[0] - getAbsoluteX();

                    vm.setValue(3);
                    vm.setCursor(event[0], event[1], relativeX);
                    vm.executeCode(pointerEffect.handler, 0);

                    vm.pointerItem = null;
                    vm.pointerEffect = null;

                    return false;
                }
            }
        } else
        {
            // Other event types run the handler of the effect with that type when matches accepts
            // the data.
            final Effect tree = getEffect(eventType);
            if (matches(tree, eventData))
            {
                vm.executeCode(tree.handler, 0);
                return true;
            }
        }

        return false;
    }

    public static boolean handleEventAll(Object v, ScriptVm vm, int eventType, Object eventData)
    {
        if (v instanceof SceneItem)
        {
            return ((SceneItem) v).handleEvent(vm, eventType, eventData);
        } else if (v instanceof Object[])
        {
            final Object[] nodes = (Object[]) v;
            // Arrays are searched last to first and stop at the first node that handles the event,
            // the reverse of the order showAll uses.
            for (int i = nodes.length; --i >= 0; ) if (handleEventAll(nodes[i], vm, eventType, eventData)) return true;
        }

        return false;
    }

    /**
     * Consults only effect 0's key set; effects of other types are not checked.
     */
    public final boolean hasEffect(int index)
    {
        final Effect tree = getEffect(0);
        return tree != null && tree.containsKey(index);
    }

    public static boolean hasEffectAll(Object v, int index)
    {
        if (v instanceof SceneItem)
        {
            return ((SceneItem) v).hasEffect(index);
        } else if (v instanceof Object[])
        {
            final Object[] nodes = (Object[]) v;
            for (int i = nodes.length; --i >= 0; ) if (hasEffectAll(nodes[i], index)) return true;
        }

        return false;
    }

    /**
     * A null effect never matches, a type-0 effect matches only Integer data found in its keys,
     * and any other type matches any data.
     */
    private static boolean matches(Effect effect, Object eventData)
    {
        boolean match = false;

        if (null != effect)
        {
            int effectIndex = effect.type;
            if (effectIndex == 0)
            {
                if (eventData instanceof Integer)
                {
                    match = effect.containsKey((Integer) eventData);
                }
            } else
            {
                match = true;
            }
        }

        return match;
    }

    /**
     * Descendants are searched first, so the deepest match wins. This node matches when it has an
     * effect of the type and, for type 0, that effect's keys contain value.
     */
    public SceneItem findTarget(int type, int value)
    {
        if (child != null)
        {
            final SceneItem r = findTargetAll(child, type, value);
            if (r != null) return r;
        }

        final Effect effect = getEffect(type);
        if (effect != null)
        {
            if (type != 0 || effect.containsKey(value)) return this;
        }

        return null;
    }

    /**
     * Half-open test; for example, a node at x 40 with width 20 contains x 40 to 59 but not 60.
     */
    private boolean containsPoint(int x, int y)
    {
        if ((x = x - getAbsoluteX()) >= 0 && x < width)
        {
            if ((y = y - getAbsoluteY()) >= 0 && y < height)
            {
                return true;
            }
        }

        return false;
    }

    public final Effect getEffect(int type)
    {
        return effects != null ? effects.findByType(type) : null;
    }

    public static boolean layoutAll(Object target, ScriptVm vm, int baseX, int baseY, boolean visible, int clipX1, int clipY1, int clipX2, int clipY2)
    {
        if (target instanceof SceneItem)
        {
            return ((SceneItem) target).layout(vm, baseX, baseY, visible, clipX1, clipY1, clipX2, clipY2);
        } else if (target instanceof Object[])
        {
            final Object[] target2 = (Object[]) target;
            final int targetLen = target2.length;

            for (int i = 0; i < targetLen; i++)
            {
                if (layoutAll(target2[i], vm, baseX, baseY, visible, clipX1, clipY1, clipX2, clipY2))
                {
                    // Overwrites the array element in place with the node's child, which may be
                    // null or another Object[].
                    target2[i] = ((SceneItem) target2[i]).child;
                }
            }
        }

        // Arrays always report false because their splicing is already done above.
        return false;
    }

    public static void releaseAll(Object v, ScriptVm vm, boolean visible, int clipX1, int clipY1, int clipX2, int clipY2)
    {
        if (v instanceof SceneItem)
        {
            ((SceneItem) v).release(vm, visible, clipX1, clipY1, clipX2, clipY2);
        } else if (v instanceof Object[])
        {
            final Object[] nodes = (Object[]) v;
            for (int n = nodes.length; --n >= 0; ) releaseAll(nodes[n], vm, visible, clipX1, clipY1, clipX2, clipY2);
        }
    }

    public static void acceptAll(Object v, CachingMidlet visitor)
    {
        if (v instanceof SceneItem)
        {
            ((SceneItem) v).accept(visitor);
        } else if (v instanceof Object[])
        {
            final Object[] nodes = (Object[]) v;
            for (final Object node : nodes) acceptAll(node, visitor);
        }
    }

    public static SceneItem findTargetAll(Object target, int type, int value)
    {
        if (target instanceof SceneItem)
        {
            return ((SceneItem) target).findTarget(type, value);
        } else if (target instanceof Object[])
        {
            final Object[] nodes = (Object[]) target;
            for (int i = nodes.length; --i >= 0; )
            {
                final SceneItem found = findTargetAll(nodes[i], type, value);
                if (found != null) return found;
            }
        }

        return null;
    }

    public void markReachable(ScriptVm vm)
    {
    }

    /**
     * Visits the whole child structure in order; the default markReachable does nothing, so only
     * overriding classes act.
     */
    public static void markReachableAll(ScriptVm vm, Object v)
    {
        if (v instanceof SceneItem)
        {
            ((SceneItem) v).markReachable(vm);
        } else if (v instanceof Object[])
        {
            final Object[] nodes = (Object[]) v;
            for (final Object node : nodes) markReachableAll(vm, node);
        }
    }
}
