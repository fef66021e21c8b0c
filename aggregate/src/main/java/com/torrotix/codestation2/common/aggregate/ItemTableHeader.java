/*
 * Holds the header that is serialized first in a table stream: the number of item records that
 * follow it and the meta-only flag. Readers use recordCount to decide how many objects to read
 * after the header, so it has to match the items written.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class ItemTableHeader
implements Serializable {

    private static final long serialVersionUID = 1L;

    static {
        StringBuilder b = new StringBuilder();
        b.append("com." + "torrotix.");
        b.append("codestation2.");
        b.append("common.");
        b.append("aggregate.");
        b.append("ItemTableHeader");
        String expected = b.toString();
        String name = ItemTableHeader.class.getName();
        if (!name.equals(expected))
            throw new Error("Serialized class name changed: name=" + name + ", expected=" + expected);
    }

    private int recordCount;
    private boolean metaOnly;

    ItemTableHeader() {
    }

    int getRecordCount() {
        return recordCount;
    }

    void setRecordCount(int recordCount) {
        // A negative count is rejected here, so a header can never describe fewer than zero
        // records.
        if (recordCount < 0)
            throw new IllegalArgumentException();
        this.recordCount = recordCount;
    }

    boolean isMetaOnly() {
        return metaOnly;
    }

    void setMetaOnly(boolean metaOnly) {
        this.metaOnly = metaOnly;
    }

    private void writeObject(ObjectOutputStream out)
    throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

}
