/*
 * Sorts a Sortable in place by recursive quicksort with Hoare partitioning, reading and moving
 * elements only through its isLess and swap by index. sort wraps the value in a one-use instance
 * so the recursive helpers share it through a field.
 */
package unnamed;

public final class PartitionSorter
{
    private Sortable source;

    private PartitionSorter(Sortable o)
    {
        source = o;
    }

    public static void sort(Sortable v)
    {
        new PartitionSorter(v).sortAll();
    }

    private void sortAll()
    {
        // An empty Sortable gives hi of -1, so quickSort returns at once.
        quickSort(0, source.size() - 1);
    }

    private void quickSort(int lo, int hi)
    {
        if (lo < hi)
        {
            final int pivot = partition(lo, hi);
            // The left half keeps pivot because a Hoare split point ends the left part rather than
            // marking a settled element.
            quickSort(lo, pivot);
            quickSort(pivot + 1, hi);
        }
    }

    /* Hoare partition around the element at lo. */
    private int partition(int lo, int hi)
    {
        int left = lo - 1;
        int right = hi + 1;

        while (true)
        {
            do left += 1; while(source.isLess(left, lo));
            do right -= 1; while(source.isLess(lo, right));
            if (left < right)
            {
                source.swap(left, right);
            } else
                return right;
        }
    }
}
