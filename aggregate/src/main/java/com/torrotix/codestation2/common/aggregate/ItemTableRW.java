/*
 * Keeps items in memory keyed by path, in insertion order, and loads or saves them as one
 * Java-serialized stream: an ItemTableHeader followed by that many AggregateItem objects. Every
 * change to the map also sets the header's record count to the map size, so the header written by
 * write always states how many items follow it. read replaces the header and items only after the
 * whole stream has been read and checked. The newTable flag starts true and turns false after a
 * successful read or write.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable table of items.
 */
public class ItemTableRW 
implements ItemTable {
    
    private ItemTableHeader header;
    private Map<String, AggregateItem> items;
    private boolean newTable;
    
    public ItemTableRW() {
        this.header = new ItemTableHeader();
        this.items = new LinkedHashMap<String, AggregateItem>();
        this.newTable = true;
    }
    
    @Override
    public int size() {
        return items.size();
    }
    
    @Override
    public AggregateItem get(String path) {
        // Lookup and removal sanitize and validate the path first. An invalid path throws instead
        // of returning null, so null only means that no item exists at a valid path.
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path))
            throw new IllegalArgumentException("invalid path: " + path);
        return items.get(path);
    }
    
    @Override
    public boolean isMetaOnly() {
        return header.isMetaOnly();
    }
    
    public void setMetaOnly(boolean metaOnly) {
        header.setMetaOnly(metaOnly);
    }
    
    /**
     * Replacing an item with the same path keeps the map size unchanged, and the previous item is
     * returned. Otherwise the count grows by one.
     */
    public AggregateItem add(AggregateItem item) {
        assert Aggregate.isPathValid(item.getPath());
        AggregateItem prev = items.put(item.getPath(), item);
        header.setRecordCount(items.size());
        return prev;
    }
    
    public AggregateItem remove(String path) {
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path))
            throw new IllegalArgumentException("invalid path: " + path);
        AggregateItem item = items.remove(path);
        header.setRecordCount(items.size());
        return item;
    }
    
    @Override
    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> itr = items.values().iterator();
        return new Iterator<AggregateItem>() {
            @Override
            public boolean hasNext()
            {
                return itr.hasNext();
            }
            
            @Override
            public AggregateItem next()
            {
                return itr.next();
            }
            
            @Override
            public void remove()
            {
                // Removing through the iterator would otherwise leave the header count stale for
                // the next write.
                itr.remove();
                header.setRecordCount(items.size());
            }
        };
    }
    
    public void read(File file)
    throws IOException {
        BufferedInputStream in = null;
        // The loop covers the file appearing or vanishing while it is opened. If the open fails
        // while the file exists both before and after, the error is real and is rethrown. If the
        // file appears only after the check, the open is retried. If it is absent, the loop ends
        // with no stream.
        while (true) {
            boolean existsBeforeOpen = file.isFile();
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                break;
            } catch (FileNotFoundException e) {
                if (existsBeforeOpen && file.isFile())
                    throw e;
                if (file.isFile())
                    continue;
                break;
            }
        }
        // A missing file gives an empty table with a fresh header, and newTable is left unchanged.
        if (in == null) {
            header = new ItemTableHeader();
            items.clear();
        } else {
            try {
                read(in);
            } finally {
                in.close();
            }
        }
    }
    
    /**
     * The header and items go into locals first, so a failed read leaves the current table
     * untouched.
     */
    public void read(InputStream in)
    throws IOException {
        List<AggregateItem> temp = new ArrayList<AggregateItem>();
        ItemTableHeader header = null;
        ObjectInputStream oin = new ObjectInputStream(in);
        try {
            header = (ItemTableHeader) oin.readObject();
            int count = header.getRecordCount();
            AggregateItem item;
            for (int i = 0; i < count; i++) {
                item = null;
                try {
                    // A record whose class can't be loaded, or that is not an AggregateItem, is
                    // skipped here. The count check below then rejects the whole stream. For
                    // example, a header count of 3 with one bad record leaves 2 items, and the
                    // read throws.
                    Object obj = oin.readObject();
                    if (obj instanceof AggregateItem)
                        item = (AggregateItem) obj;
                } catch (ClassNotFoundException swallow) {
                    // nop
                }
                if (item != null)
                    temp.add(item);
            }
        } catch (ClassNotFoundException e) {
            // The header's class can't be loaded, or the first object is not an ItemTableHeader.
            throw (IOException) new IOException("invalid header").initCause(e);
        } catch (ClassCastException e) {
            throw (IOException) new IOException("invalid header").initCause(e);
        }
        if (header.getRecordCount() != temp.size())
            throw new IOException("invalid table: bad record count");
        newTable = false;
        this.header = header;
        items.clear();
        for (AggregateItem i : temp) {
            assert Aggregate.isPathValid(i.getPath());
            items.put(i.getPath(), i);
        }
    }
    
    public void write(File file)
    throws IOException {
       File parent = file.getParentFile();
       if (parent != null) {
           parent.mkdirs();
           if (!parent.isDirectory())
               throw new IOException("Can't create directory " + parent.getAbsolutePath());
       }
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Items are written in their natural sort order rather than insertion order. The
            // header goes first so that readers learn the record count before the items.
            List<AggregateItem> temp = new ArrayList<AggregateItem>(items.values());
            Collections.sort(temp);
            
            out.writeObject(header);
            for(AggregateItem i : temp) {
            	out.writeObject(i);
            }
                
        } finally {
            out.close();
        }
        newTable = false;
    }
    
    public boolean renameDataFiles(Map<String, String> renaming)
    throws IOException {
        // The map is copied before use. The values must be unique: {a→x, b→x} gives a set of 1
        // value for 2 keys and throws, because two files would end up with the same name.
        renaming = new HashMap<String, String>(renaming);
        if (new HashSet<String>(renaming.values()).size() != renaming.size())
            throw new IllegalArgumentException("renaming is not one-to-one");
        boolean tableModified = false;
        String oldName;
        String newName;
        for (AggregateItem item : this) {
            oldName = item.getDataFileName();
            newName = renaming.get(oldName);
            if (newName != null) {
                item.setDataFileName(newName);
                tableModified = true;
            }
        }
        // True if at least one item's data file name matched a key and was changed.
        return tableModified;
    }
    
    boolean isNewTable() {
        return newTable;
    }
    
    int getRecordCount() {
        return header.getRecordCount();
    }
    
}
