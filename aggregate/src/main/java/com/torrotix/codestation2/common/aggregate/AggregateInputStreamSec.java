/*
 * Adapts a SectionInputStream to AggregateInputStream by tagging it with its item and delegating
 * reads. Closing drops the section, so later reads throw and isOpen reports false.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;

class AggregateInputStreamSec
    extends AggregateInputStream
{
    private final AggregateItem item;

    private volatile SectionInputStream in;

    public AggregateInputStreamSec(AggregateItem item, SectionInputStream in)
    {
        this.item = item;
        this.in = in;
    }

    @Override
    public AggregateItem getItem()
    {
        return item;
    }

    public boolean isOpen()
    {
        return in != null;
    }

    /**
     * Total item length, unchanged by reading; getRemaining gives what is left.
     */
    public long getLength()
    {
        return item.getLength();
    }

    public long getRemaining()
    {
        // Copies the volatile field once so the check and the call see the same stream; a closed
        // stream reports 0 remaining.
        SectionInputStream in = this.in;
        if (in == null)
            return 0;
        else
            return in.getRemaining();
    }

    @Override
    public int read()
        throws IOException
    {
        SectionInputStream in = this.in;
        if (in == null)
            throw new IOException("stream closed");
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len)
        throws IOException
    {
        SectionInputStream in = this.in;
        if (in == null)
            throw new IOException("stream closed");
        return in.read(b, off, len);
    }

    @Override
    public void close()
        throws IOException
    {
        if (in != null) {
            SectionInputStream in = this.in;
            this.in = null;
            if (in != null)
                in.close();
        }
    }
}
