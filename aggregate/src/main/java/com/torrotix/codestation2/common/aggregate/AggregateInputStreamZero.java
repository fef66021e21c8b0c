/*
 * Produces an item's content as a run of zero bytes without reading any data file, with
 * item.getLength() as the count. pos counts bytes delivered, and the value -1 marks the stream
 * closed, so every operation calls checkOpen first.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.util.Arrays;

class AggregateInputStreamZero
    extends AggregateInputStream
{
    private final AggregateItem item;

    private long pos;

    public AggregateInputStreamZero(AggregateItem item)
    {
        this.item = item;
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
        checkOpen();
        if (pos >= item.getLength())
            return -1;
        ++pos;
        return 0;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len)
        throws IOException
    {
        if (b == null)
            throw new NullPointerException();
        else if (off < 0 || len < 0 || b.length - off < len)
            throw new IndexOutOfBoundsException();

        checkOpen();
        if (pos >= item.getLength())
            return -1;

        // Bounded by the remaining bytes: length 5, pos 3 and len 10 give n = 2, and the next call
        // returns -1.
        int n = (int) Math.min(item.getLength() - pos, len);
        Arrays.fill(b, off, off + n, (byte) 0);
        pos += n;
        return n;
    }

    @Override
    public synchronized int available()
        throws IOException
    {
        checkOpen();
        if (pos >= item.getLength())
            return 0;
        // Capped at Integer.MAX_VALUE because the remaining count is a long.
        return (int) Math.min(item.getLength() - pos, Integer.MAX_VALUE);
    }

    @Override
    public synchronized long skip(long n)
        throws IOException
    {
        checkOpen();
        if (pos >= item.getLength())
            return 0L;
        // A negative n counts as 0, so pos never moves backwards.
        n = Math.max(0, Math.min(item.getLength() - pos, n));
        pos += n;
        return n;
    }

    @Override
    public synchronized void close()
        throws IOException
    {
        // -1 is the closed marker that checkOpen looks for; later reads throw, while close itself
        // can repeat.
        pos = -1;
    }

    private void checkOpen()
        throws IOException
    {
        if (pos == -1)
            throw new IOException("Stream closed");
    }
}
