package unnamed;

/**
 * A list that PartitionSorter sorts in place through its indexes.
 */
public interface Sortable
{
    int size();

    boolean isLess(int a, int b);

    void swap(int a, int b);
}
