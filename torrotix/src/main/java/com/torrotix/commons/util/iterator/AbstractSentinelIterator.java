package com.torrotix.commons.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the items that {@link #nextItem()} gives until it gives null, the sentinel.
 * Each item is fetched at most once, when hasNext or next first needs it.
 */
public abstract class AbstractSentinelIterator<T> implements Iterator<T> {

    /**
     * The item that has been fetched but not yet returned; null means none is held.
     */
    private T next;
    private boolean ended;

    /**
     * Returns the next item, or null when there are no more.
     */
    protected abstract T nextItem();

    @Override
    public boolean hasNext() {
        if (next == null && !ended) {
            next = nextItem();
            // Once nextItem has given null it is never called again, however often hasNext is
            // asked.
            ended = (next == null);
        }
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T result = next;
        // Clearing next makes the following hasNext fetch a fresh item.
        next = null;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
