package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * An {@code AggregateReader} iterates over the items in an aggregate, and extract content as desired.
 * <p>
 * For more information, see the {@linkplain Aggregate general aggregate documentation}.
 * <p>
 * See also {@link AggregateWriter}
 */
public class AggregateReader implements Closeable {

    /**
     * The data file table.
     */
    private ItemTable table;

    /**
     * The data file name.
     */
    private String fileName;

    /**
     * The data input stream.
     */
    private SharedFileReader in;

    /**
     * The table iterator.
     */
    private Iterator<AggregateItem> iterator;

    /**
     * The factory.
     */
    private StreamFactory factory;


    /**
     * Construct the reader.
     *
     * @param dir The base directory for the default FS factory.
     * @param table The item table.
     * @param factory The factory, or null to use the default FS factory.
     */
    AggregateReader(File dir, ItemTable table, StreamFactory factory) {
        if (factory == null) {
            // A null factory falls back to reading data files from dir.
            factory = new StreamFactoryFS(dir);
        }

        this.table = table;
        this.factory = factory;
        // The iterator used by read() starts at the first item of the table; rewind restarts it.
        this.iterator = table.iterator();
    }

    /**
     * Get the item table.
     *
     * @return The table.
     *
     * @exception IllegalStateException if the reader has been closed.
     */
    public ItemTable getTable() {
        if (table == null) {
            throw new IllegalStateException("reader closed");
        }
        return table;
    }

    /**
     * Return true if this aggregate contains metadata-only entries.
     */
    public boolean isMetaOnly() {
        if (table == null) {
            throw new IllegalStateException("reader closed");
        }
        return table.isMetaOnly();
    }

    /**
     * Read a specific entry from the aggregate via an AggregateInputStream.
     * <p>
     * The data from AggregateInputStream is constrained for the given path. If no path matches, then null will be returned.
     *
     * @param path The path of the item to read.
     *
     * @return The reader, or null if the path is not found.
     *
     * @exception IllegalArgumentException if the path is invalid
     * @exception IOException if an I/O error occurs.
     */
    public AggregateInputStream read(String path) throws IOException {
        if (table == null) {
            // Closing sets table to null, so the null check is how every method detects a closed
            // reader.
            throw new IOException("reader closed");
        }

        // Sanitizing happens before validation and lookup so the key has the same form used when
        // the table was built.
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }

        AggregateItem item = table.get(path);
        if (item == null) {
            return null;
        }

        return read(item);
    }

    /**
     * Read a specific entry from the aggregate via an AggregateInputStream.
     * <p>
     * The data from AggregateInputStream is constrained for the given item.
     * <p>
     * The same item may be read more than once.
     *
     * @param item The item to read.
     *
     * @return The reader.
     *
     * @exception IOException if an I/O error occurs.
     */
    public AggregateInputStream read(AggregateItem item) throws IOException {
        // Only checked when assertions are enabled; the item must be the instance held in this
        // table. The closed check is missing here, so after close this method throws
        // NullPointerException only when assertions run.
        assert item == table.get(item.getPath());

        // Metadata-only items and the zero data file have no bytes to read, so a stream with no
        // content is returned instead of opening a file.
        if (item.isMetaOnly() || Aggregate.ZERO_FILE_NAME.equals(item.getDataFileName())) {
            return new AggregateInputStreamZero(item);
        }

        // Opens a separate reader for each call, so random reads do not disturb the shared
        // sequential reader used by read().
        SharedFileReader in = new SharedFileReader(factory.openInput(item.getDataFileName()));
        return new AggregateInputStreamSH(item, in);
    }

    /**
     * Read the next object from the aggregate via an AggregateInputStream.
     * <p>
     * Return null if reader is open, but there are no more elements to return.
     * <p>
     * For each specific path in the aggregate, {@link #read(String)} should be used instead.
     *
     * @return The stream to read the current entry, or null if no more entries exist.
     *
     * @exception IOException if an I/O error occurs.
     *
     * @see AggregateInputStream
     *
     * @see #read(String)
     */
    public AggregateInputStream read() throws IOException {
        if (table == null) {
            throw new IOException("reader closed");
        }

        if (iterator.hasNext()) {
            AggregateItem item = iterator.next();
            return open(item);
        }

        return null;
    }

    /**
     * Close the reader.
     * <p>
     * Invalidate the reader, and close any internal resources.
     *
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        // The shared reader is detached first so that it is released only once, even if close is
        // called again.
        SharedFileReader i = in;
        in = null;

        fileName = null;
        table = null;
        iterator = null;

        if (i != null) {
            i.decref();
        }
    }

    /**
     * Prepare for re-reading the aggregate from the beginning.
     * <p>
     * Restarts the iteration used by {@link #read()}.
     *
     * @exception IOException If an I/O error occurs.
     */
    public void rewind() throws IOException {
        if (table == null) {
            throw new IOException("reader closed");
        }

        iterator = table.iterator();
    }

    /**
     * Open an AggregateInputStream for reading.
     * <p>
     * Use a persistent shared AggregateInputStream to optimize access reading for sequential data.
     *
     * @param item The item stream to open.
     *
     * @return The input stream.
     *
     * @exception IOException if an I/O error occurs.
     */
    private AggregateInputStream open(AggregateItem item) throws IOException {
        if (item.isMetaOnly() || Aggregate.ZERO_FILE_NAME.equals(item.getDataFileName())) {
            return new AggregateInputStreamZero(item);
        }

        // The open data file is reused while items come from the same file; ordering items by file
        // and offset keeps these reopenings to a minimum.
        if ((fileName == null) || !fileName.equals(item.getDataFileName())) {
            SharedFileReader i = in;
            // The fields are cleared before the new open, so a failing openInput leaves the reader
            // with no stale file name tied to a released stream.
            fileName = null;
            in = null;
            if (i != null) {
                i.decref();
            }

            i = new SharedFileReader(factory.openInput(item.getDataFileName()));
            // This reference belongs to the reader and is released on a file switch or on close;
            // each stream built on the reader manages its own use of it.
            i.incref();

            this.in = i;
            this.fileName = item.getDataFileName();
        }

        return new AggregateInputStreamSH(item, in);
    }
}
