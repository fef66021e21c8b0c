/*
 * Implements a random-access List of BlobMetadata backed by one long array, with four consecutive
 * longs per element (id high, id low, last access, length). Element i occupies raw slots 4i to
 * 4i+3; index 2, for example, uses slots 8 to 11. Reads rebuild a new BlobMetadata from those
 * slots, and writes copy the fields in, so stored elements are never the caller's objects.
 * Structural changes shift whole slots and bump modCount so that AbstractList's iterators can
 * detect them. Sublists are views that forward to the parent.
 */
package com.ibm.uclab.csrepl.blobstore;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

/**
 * A {@code List} that stores {@link BlobMetadata} objects into a single long
 * array.  This saves a lot of space, especially for large lists.
 */
public class BlobMetadataList
extends AbstractList<BlobMetadata>
implements RandomAccess {
    
    /**
     * This must match the number of fields written by set0 and read by get0.
     */
    static final int WIDTH = 4;
    
    private long[] array;
    private int size;
    
    public BlobMetadataList() {
        super();
        
        // The initial capacity is 16 elements, which is 64 longs.
        this.array = new long[16 * WIDTH];
    }
    
    public BlobMetadataList(Collection<BlobMetadata> c) {
        super();
        
        if (c instanceof BlobMetadataList) {
            BlobMetadataList bml = (BlobMetadataList) c;
            
            // Only the used prefix is copied, so the new array starts exactly full and the next
            // add grows it.
            int rawSize = (bml.size * WIDTH);
            array = Arrays.copyOf(bml.array, rawSize);
            size = bml.size;
        }
        else if (c instanceof BlobMetadataList.SubList) {
            BlobMetadataList.SubList sl = (BlobMetadataList.SubList) c;
            
            int from = sl.offset * WIDTH;
            int to = from + (sl.size * WIDTH);
            // Copies only the view's window of the parent's array. Example: offset 2 and size 3
            // copy raw slots 8 to 19.
            array = Arrays.copyOfRange(sl.parent().array, from, to);
            size = sl.size;
        }
        else {
            // Exact presizing lets addAll append through add(size, e) without regrowing, provided
            // c.size() is accurate.
            this.array = new long[c.size() * WIDTH];
            
            this.addAll(c);
        }
    }
    
    public BlobMetadata get(int index) {
        try {
            // The index is converted to a raw slot; an array bound error is rethrown as
            // IndexOutOfBoundsException with the original as cause.
            return get0(index * WIDTH);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw outOfBounds(index, e);
        }
    }
    
    public int size() {
        return size;
    }
    
    public BlobMetadata set(int index, BlobMetadata element) {
        // A null element is rejected before the array is touched, so no slot is half written.
        if (element == null) {
            throw new NullPointerException();
        }
        
        try {
            int i = index * WIDTH;
            BlobMetadata old = get0(i);
            set0(i, element);
            return old;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw outOfBounds(index, e);
        }
    }
    
    public void add(int index, BlobMetadata element) {
        if (element == null) {
            throw new NullPointerException();
        }
        
        try {
            // The explicit check is needed because the array may have spare capacity, so an index
            // past size would not hit an array bound.
            if (index > size) {
                throw outOfBounds(index, null);
            }
            
            // Capacity must be ensured before insertSlot shifts the tail into the next slot.
            ensureCapacity(size + 1);
            
            int i = index * WIDTH;
            insertSlot(i);
            set0(i, element);
            modCount++;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw outOfBounds(index, e);
        }
    }
    
    public BlobMetadata remove(int index) {
        try {
            // This is checked against size for the same reason as in add: slots beyond size may
            // still exist in the array.
            if (index >= size) {
                throw outOfBounds(index, null);
            }
            
            int i = index * WIDTH;
            BlobMetadata old = get0(i);
            removeSlot(i);
            modCount++;
            return old;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw outOfBounds(index, e);
        }
    }
    
    public List<BlobMetadata> subList(int fromIndex, int toIndex) {
        return new SubList(fromIndex, toIndex);
    }
    
    private BlobMetadata get0(int rawIndex) {
        long idMsb = array[rawIndex + 0];
        long idLsb = array[rawIndex + 1];
        long lastAccessed = array[rawIndex + 2];
        long size = array[rawIndex + 3];
        
        return new BlobMetadata(idMsb, idLsb, lastAccessed, size);
    }
    
    private void set0(int rawIndex, BlobMetadata lm) {
        array[rawIndex + 0] = lm.getIdMsb();
        array[rawIndex + 1] = lm.getIdLsb();
        array[rawIndex + 2] = lm.getLastAccessed();
        array[rawIndex + 3] = lm.getLength();
    }
    
    private void ensureCapacity(int neededSize) {
        // Guards against int overflow in WIDTH times neededSize.
        if (neededSize > Integer.MAX_VALUE / WIDTH) {
            throw new IllegalArgumentException("list too long: " + size);
        }
        
        int rawNeededSize = WIDTH * neededSize;
        
        if (rawNeededSize > array.length) {
            // The array grows by 1.5 times or to the needed size, whichever is larger. Example: 64
            // longs with a 17th element needed gives max(68, 96) = 96 longs.
            int len = Math.max(rawNeededSize, (3 * array.length) / 2);
            
            long[] t = new long[len];
            System.arraycopy(array, 0, t, 0, array.length);
            array = t;
        }
    }
    
    private void insertSlot(int rawIndex) {
        // Moves every long from rawIndex to the end of the used part one slot right. Example: size
        // 3 with rawIndex 4 moves 8 longs from 4 to 8. size is raised only after the copy
        // succeeds.
        System.arraycopy(
                array,
                rawIndex,
                array,
                rawIndex + WIDTH,
                (WIDTH * size) - rawIndex);
        
        size++;
    }
    
    private void removeSlot(int rawIndex) {
        // Shifts the tail left over the removed slot; the old last slot is left in the array
        // beyond size.
        System.arraycopy(
                array,
                rawIndex + WIDTH,
                array,
                rawIndex,
                (WIDTH * size) - rawIndex - WIDTH);
        
        size--;
    }
    
    /**
     * Returns rather than throws, so callers can write throw outOfBounds(...) and the compiler
     * sees the branch end.
     */
    private IndexOutOfBoundsException outOfBounds(int index,
                                                  ArrayIndexOutOfBoundsException e) {
        IndexOutOfBoundsException r = 
            new IndexOutOfBoundsException("index: " + index);
        
        if (e != null) {
            r.initCause(e);
        }
        
        return r;
    }
    
    
    /**
     * Keeps only an offset and size into the parent; reads and writes go straight to the parent's
     * array through the index shift.
     */
    private class SubList
    extends AbstractList<BlobMetadata>
    implements RandomAccess {
        
        private int offset;
        private int size;
        
        SubList(int fromIndex, int toIndex) {
            if (fromIndex < 0) {
                throw new IndexOutOfBoundsException(
                        "fromIndex: " + fromIndex + ", toIndex: " + toIndex);
            }
            
            // The end is checked against the parent's size, not against any enclosing view.
            if (toIndex > parent().size()) {
                throw new IndexOutOfBoundsException(
                        "fromIndex: " + fromIndex + ", toIndex: " + toIndex);
            }
            
            if (fromIndex > toIndex) {
                throw new IllegalArgumentException(
                        "fromIndex: " + fromIndex + ", toIndex: " + toIndex);
            }
            
            this.offset = fromIndex;
            this.size = toIndex - fromIndex;
        }
        
        public BlobMetadata get(int index) {
            return parent().get(offset + index);
        }
        
        public BlobMetadata set(int index, BlobMetadata element) {
            return parent().set(offset + index, element);
        }
        
        public int size() {
            return size;
        }
        
        public void add(int index, BlobMetadata element) {
            parent().add(offset + index, element);
            // The view's own size is adjusted after the parent changes, so its window follows the
            // insertion.
            size++;
        }
        
        public BlobMetadata remove(int index) {
            BlobMetadata old = parent().remove(offset + index);
            size--;
            return old;
        }
        
        public List<BlobMetadata> subList(int fromIndex, int toIndex) {
            // A nested view is created directly on the parent with combined offsets, rather than
            // as a chain of views.
            return new SubList(offset + fromIndex, offset + toIndex);
        }
        
        BlobMetadataList parent() {
            return BlobMetadataList.this;
        }
    }
}
