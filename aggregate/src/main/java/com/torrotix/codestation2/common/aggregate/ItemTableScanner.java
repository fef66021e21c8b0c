/*
 * Streams item records one at a time, so a table does not have to be loaded whole. The constructor
 * reads and checks the header. Each read call then returns the next AggregateItem until the
 * header's record count has been used up.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ItemTableScanner {

    private final ObjectInputStream in;
    private int headerRecordCount;
    private int readRecordCount;
    private boolean metaOnly;

    public ItemTableScanner(InputStream in)
    throws IOException {
        // Buffering is added only if the caller has not supplied a buffered stream already.
        if (!(in instanceof BufferedInputStream))
            in = new BufferedInputStream(in);
        this.in = new ObjectInputStream(in);
        try {
            ItemTableHeader header = (ItemTableHeader) this.in.readObject();
            headerRecordCount = header.getRecordCount();
            if (headerRecordCount < 0)
                throw new IOException("invalid table stream: recordCount=" + headerRecordCount);
            metaOnly = header.isMetaOnly();
        } catch (ClassNotFoundException e) {
            throw (IOException) new IOException("invalid table header").initCause(e);
        } catch (ClassCastException e) {
            throw (IOException) new IOException("invalid table header").initCause(e);
        }
    }

    public boolean isMetaOnly() {
        return metaOnly;
    }

    public AggregateItem read()
    throws IOException {
        // Every record counts toward the header total, even one that is skipped because its class
        // is missing or it is not an AggregateItem. With a count of 2 and a bad first record, the
        // first call returns the second record and the next call returns null.
        while (readRecordCount < headerRecordCount) {
            Object obj;
            obj = null;
            try {
                obj = in.readObject();
            } catch (ClassNotFoundException swallow) {
                // nop
            }
            readRecordCount++;
            if (obj instanceof AggregateItem)
                return (AggregateItem) obj;
        }
        return null; // EOF
    }

}
