/*
 * Serves one aggregate item's bytes from a RandomAccessFile: the constructor seeks to the item's
 * offset, and the reads then count down the item's length. Reading therefore stops at the item's
 * end rather than the file's end. The stream owns the file handle and closes it in close.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.RandomAccessFile;

class AggregateInputStreamRA
    extends AggregateInputStream
{
    private final AggregateItem item;

    private volatile RandomAccessFile in;

    /**
     * Bytes of the item still unread; once this reaches zero, reads return -1 without touching the
     * file.
     */
    private long length;

    AggregateInputStreamRA(AggregateItem item, RandomAccessFile in)
        throws IOException
    {
        this.item = item;
        this.in = in;
        this.length = item.getLength();
        in.seek(item.getOffset());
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
        RandomAccessFile raf = in;
        if (raf == null)
            throw new IOException("stream closed");
        if (length <= 0)
            return -1;
        int b = raf.read();
        if (b != -1)
            --length;
        // Reaching the end of the file while item bytes remain means the
        // data is truncated.
        if (b == -1 && length > 0)
            throw new IOException("stream truncated");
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
        RandomAccessFile raf = in;
        if (raf == null)
            throw new IOException("stream closed");
        if (length <= 0)
            return -1;
        // Clamps the request to the item's remaining bytes, so bytes of whatever follows in the
        // file are never returned; for example, 10 left and len 4096 reads at most 10.
        len = (int) Math.min(length, len);
        int r = raf.read(b, off, len);
        if (r != -1)
            length -= r;
        // Reaching the end of the file while item bytes remain means the
        // data is truncated.
        if (r == -1 && length > 0)
            throw new IOException("stream truncated");
        return r;
    }

    @Override
    public void close()
        throws IOException
    {
        // Clearing the field before closing makes a repeated close do nothing, and reads
        // afterwards throw stream closed.
        RandomAccessFile raf = in;
        in = null;
        if (raf != null)
            raf.close();
    }
}
