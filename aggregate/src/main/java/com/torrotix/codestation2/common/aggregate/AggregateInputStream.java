package com.torrotix.codestation2.common.aggregate;

import java.io.InputStream;

/**
 * The stream used when reading from an aggregate or an archive file.
 */
public abstract class AggregateInputStream
    extends InputStream
{
    /**
     * The item associated with this stream.
     */
    public abstract AggregateItem getItem();
}
