/*
 * Reads one aggregate item from a SharedFileReader that other streams may use at the same time. It
 * keeps its own absolute position and uses positional pread calls instead of a shared file
 * pointer. The constructor takes a reference on the reader, and close gives it back once.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;

class AggregateInputStreamSH
    extends AggregateInputStream
{
    private final AggregateItem item;

    private volatile SharedFileReader in;

    private long position;

    private long length;

    AggregateInputStreamSH(AggregateItem item, SharedFileReader in)
        throws IOException
    {
        this.item = item;
        this.in = in;
        this.position = item.getOffset();
        this.length = item.getLength();
        // Paired with the single decref in close; the reader's count tracks how many streams still
        // hold it.
        in.incref();
    }

    @Override
    public AggregateItem getItem()
    {
        return item;
    }

    @Override
    public synchronized int read()
        throws IOException
    {
        SharedFileReader reader = in;
        if (reader == null)
            throw new IOException("stream closed");
        if (length == 0)
            return -1;
        int b = reader.pread(position);
        if (b != -1) {
            --length;
            ++position;
        }
        // End of data releases the reader at once, then reports truncation if item bytes remain;
        // any later read throws stream closed.
        if (b == -1) {
            close();
            if (length > 0)
                throw new IOException("stream truncated");
        }
        return b;
    }

    @Override
    public int read(byte[] b)
        throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len)
        throws IOException
    {
        SharedFileReader reader = in;
        if (reader == null)
            throw new IOException("stream closed");
        if (length == 0)
            return -1;
        int count;
        // Clamps to the item's remaining bytes so a read never runs past this item, e.g. 10 left
        // and len 4096 asks for 10.
        len = (int) Math.min(length, len);
        count = reader.pread(b, off, len, position);
        if (count != -1) {
            length -= count;
            position += count;
        }
        if (count == -1) {
            close();
            if (length > 0)
                throw new IOException("stream truncated");
        }
        return count;
    }

    @Override
    public void close()
        throws IOException
    {
        // Nulling the field first makes decref run only once even if close is called again.
        SharedFileReader reader = in;
        in = null;
        if (reader != null)
            reader.decref();
    }
}
