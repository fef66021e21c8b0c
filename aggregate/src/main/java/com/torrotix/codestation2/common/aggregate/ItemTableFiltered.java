/*
 * Builds a read-only view of an item table that holds only the paths a filter accepts. The
 * constructor walks the delegate once and keeps the accepted items in the delegate's order, so
 * size and iteration show that snapshot. get asks the delegate each time and checks the filter
 * again.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of the items of a table that a path filter accepts. The items are the very
 * instances of the underlying table.
 */
public class ItemTableFiltered
implements ItemTable {

    private final ItemTable delegate;
    private final PathFilter filter;
    private final List<AggregateItem> items;

    public ItemTableFiltered(ItemTable delegate, PathFilter filter) {
        this.delegate = delegate;
        this.filter = filter;
        List<AggregateItem> items = new ArrayList<AggregateItem>();
        for (AggregateItem item : delegate) {
            if (filter.accept(item.getPath()))
                items.add(item);
        }
        this.items = Collections.unmodifiableList(items);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public AggregateItem get(String path) {
        // A rejected path must look absent even though the delegate still holds it, so the filter
        // is checked again after the lookup.
        AggregateItem item = delegate.get(path);
        if (item == null || !filter.accept(item.getPath()))
            return null;
        return item;
    }

    @Override
    public boolean isMetaOnly() {
        return delegate.isMetaOnly();
    }

    @Override
    public Iterator<AggregateItem> iterator() {
        return items.iterator();
    }

}
