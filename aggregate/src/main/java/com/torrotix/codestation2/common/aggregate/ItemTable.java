package com.torrotix.codestation2.common.aggregate;

/**
 * A table of the items of an aggregate, keyed by path.
 */
public interface ItemTable
extends Iterable<AggregateItem> {

    int size();

    /**
     * Returns the item of the given path, or null.
     */
    AggregateItem get(String path);

    /**
     * Filtered views pass this straight through from the table they wrap.
     */
    boolean isMetaOnly();

}
