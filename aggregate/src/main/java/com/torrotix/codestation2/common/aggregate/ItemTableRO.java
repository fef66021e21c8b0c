/*
 * Gives a read-only view of another ItemTable. Size, lookup and the meta-only flag are forwarded
 * to the delegate, and iteration walks the delegate's items but refuses removal. The delegate is
 * held by reference, so later changes to it show through this view.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;

public class ItemTableRO 
implements ItemTable {
    
    private ItemTable delegate;
    
    public ItemTableRO(ItemTable delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public int size() {
        return delegate.size();
    }
    
    @Override
    public AggregateItem get(String path) {
        return delegate.get(path);
    }
    
    @Override
    public boolean isMetaOnly() {
        return delegate.isMetaOnly();
    }
    
    @Override
    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> itr = delegate.iterator();
        return new Iterator<AggregateItem>() {
            // Removal is refused so that iterating cannot change the wrapped table.
            @Override public void remove() { throw new UnsupportedOperationException(); }
            
            @Override
            public AggregateItem next()
            {
                return itr.next();
            }
            
            @Override
            public boolean hasNext()
            {
                return itr.hasNext();
            }
        };
    }
    
}
