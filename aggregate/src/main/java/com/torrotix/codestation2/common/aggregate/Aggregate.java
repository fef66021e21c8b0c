package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Facade over an aggregate stored as a table file plus data files in a perm directory, or read
 * through a stream factory. Writes go through a single AggregateWriter at a time.
 */
public class Aggregate
{
    public static final String FILE_TABLE_NAME = ".torrotix-file-table";

    public static final String ZERO_FILE_NAME = ".torrotix-zero";

    public static final int FILE = 1;

    public static final int DIR = 2;

    public static final int SYMLINK = 3;

    /**
     * If this flag is set, the file is stored only in the item-table, and
     * is not stored in the data file.
     */
    public static final int META_ONLY_FLAG = 0x80000000;

    private File permDir;

    private File tempDir;

    private File tableFile;

    private AggregateWriter writer;

    private StreamFactory factory;

    //
    // Static
    //

    /**
     * Creates a read-only aggregate to read in a perm dir.
     */
    public static Aggregate createReadOnly(File permDir)
    {
        if (permDir == null)
            throw new NullPointerException("permDir");
        // A null temp dir makes openWriter throw, which keeps this instance read-only.
        File tempDir = null;
        StreamFactory factory = null;
        return new Aggregate(permDir, tempDir, factory);
    }

    /**
     * Creates a full read-write aggregate to read/write in a perm dir.
     */
    public static Aggregate createReadWrite(File permDir, File tempDir)
    {
        if (permDir == null)
            throw new NullPointerException("permDir");
        if (tempDir == null)
            throw new NullPointerException("tempDir");
        StreamFactory factory = null;
        return new Aggregate(permDir, tempDir, factory);
    }

    /**
     * Creates a streaming (remote) aggregate for reading only.
     */
    public static Aggregate createReadOnlyStreaming(StreamFactory factory)
    {
        // With no perm dir, tableFile stays null and readTable fetches the table through the
        // factory instead.
        File permDir = null;
        File tempDir = null;
        return new Aggregate(permDir, tempDir, factory);
    }

    /**
     * Returns a string representation of an aggregate type.
     */
    public static String typeToString(int type)
    {
        int t = type;
        // Masks the flag off so a meta-only file still matches FILE, and the flag is reported as a
        // suffix instead.
        t &= ~META_ONLY_FLAG;
        String result;
        switch (t) {
            case FILE:
                result = "file";
                break;
            case DIR:
                result = "dir";
                break;
            case SYMLINK:
                result = "symlink";
                break;
            default:
                result = "<unknown>";
        }
        if ((type & META_ONLY_FLAG) != 0)
            result += " [meta-only]";
        return result;
    }

    /**
     * Returns true if the given name is a special metadata file and should not
     * be read by the user.
     */
    public static boolean isSpecialDataFile(String name)
    {
        // Covers both FILE_TABLE_NAME and ZERO_FILE_NAME, which share this prefix.
        return name.startsWith(".torrotix-");
    }

    static boolean isWindows()
    {
        return File.separatorChar == '\\';
    }

    /**
     * The interrupt is swallowed and the interrupted status is not restored, so a retry loop keeps
     * going.
     */
    static void sleep(long timeout)
    {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException swallow) {
        }
    }

    /**
     * Sanitizes a path for use with an aggregate file.
     * @param path a path
     * @return the sanitized path, with segments separated by forward
     *          slashes.
     * @throws NullPointerException if path is null
     * @throws IllegalArgumentException if the given path collapses to an
     *          empty string
     */
    public static String sanitizePath(String path)
    {
        // The fast path returns the same string unchanged when it is already sanitized.
        if (isPathSanitized(path))
            return path;
        int len = path.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; ) {
            char ch = path.charAt(i);
            if (ch == '/' || ch == '\\') {
                int next = skipSlashes(path, i);
                // A slash run becomes one '/' only between segments, so leading and trailing runs
                // are dropped. For example "\\a//b/" gives "a/b".
                if (i > 0 && next < len)
                    sb.append('/');
                i = next;
            }
            else {
                sb.append(ch);
                ++i;
            }
        }
        path = sb.toString();
        // Only an all-slash input reaches this, for example "//".
        if (path.length() == 0)
            throw new IllegalArgumentException("Path empty");
        return path;
    }

    /**
     * Skips any forward and backslashes in the path starting at pos.
     *
     * @param path the path to check.
     * @param i the starting position to check, checked against path.length().
     * @return the first non-slash position in the string, or path.length()
     *          if every character is a slash.
     */
    private static int skipSlashes(String path, int i)
    {
        for ( ; i < path.length(); ++i) {
            char ch = path.charAt(i);
            if (ch != '/' && ch != '\\')
                break;
        }
        return i;
    }

    /**
     * Returns true if the given path appears to be already sanitized, see
     * {@link #sanitizePath(String)}.
     */
    public static boolean isPathSanitized(String path)
    {
        if (path == null)
            throw new NullPointerException("path");
        // Checks for a backslash, a doubled slash, and a leading or trailing slash. Dot segments
        // are not checked here.
        int end = path.length() - 1;
        boolean sawSlash = false;
        for (int i = 0; i < path.length(); ++i) {
            char ch = path.charAt(i);
            if (ch == '\\')
                return false;
            if (ch != '/') {
                sawSlash = false;
                continue;
            }
            if (ch == '/') {
                if (sawSlash)
                    return false;
                sawSlash = true;
                if (i == 0)
                    return false;
                else if (i == end)
                    return false;
            }
        }
        // The empty check comes after the loop, so "" throws rather than returning true or false.
        if (path.length() == 0)
            throw new IllegalArgumentException("Path empty");
        return true;
    }

    /**
     * Returns true if the given path is a well-formed zip path.  The rules
     * are:
     *  * Must not be null
     *  * Must not be empty
     *  * Must be sanitized
     *  * Must not start/end with ../ or ./
     *  * Must not have /../ or /./ internally
     *  * Must not be .. or .
     */
    public static boolean isPathValid(String path)
    {
        if (path == null)
            return false;
        if (path.length() == 0)
            return false;
        if (!isPathSanitized(path))
            return false;
        if (path.startsWith("../") || path.endsWith("/.."))
            return false;
        if (path.startsWith("./") || path.endsWith("/."))
            return false;
        if (path.contains("/../") || path.contains("/./"))
            return false;
        if (path.equals("..") || path.equals("."))
            return false;
        return true;
    }

    /**
     * Rewrites an invalid path into a valid one. When stripping cannot make progress, or leaves
     * nothing or only a dot segment, it falls back to a random "file-<uuid>" name.
     */
    static String unsafeSanitize(String path)
    {
        String prev = null;
        while (!isPathValid(path))
        {
            if (path == null)
                return "file-" + UUID.randomUUID();
            // No change since the last pass means further stripping cannot help, so the loop gives
            // up instead of spinning.
            if (path.equals(prev))
                return "file-" + UUID.randomUUID();
            prev = path;
            // Each pass removes one layer of leading, trailing and internal dot segments. Nested
            // cases such as "../../a" need several passes.
            path = path.replaceAll("^\\.\\./", "");
            path = path.replaceAll("^\\./", "");
            path = path.replaceAll("/\\.\\.$", "");
            path = path.replaceAll("/\\.$", "");
            path = path.replaceAll("/\\./", "/");
            path = path.replaceAll("/\\.\\./", "/");
            path = path.replaceAll("/+", "/");
            path = path.replaceAll("^/", "");
            path = path.replaceAll("/$", "");
            if (path.equals(".."))
                return "file-" + UUID.randomUUID();
            if (path.equals("."))
                return "file-" + UUID.randomUUID();
            if (path.length() == 0)
                return "file-" + UUID.randomUUID();
            // Called only after the empty checks above, so sanitizePath cannot throw for an empty
            // result here.
            path = sanitizePath(path);
        }
        return path;
    }

    //
    // Constructor
    //

    public Aggregate(File permDir, File tempDir)
    {
        this(permDir, tempDir, null);
    }

    public Aggregate(File permDir, File tempDir, StreamFactory factory)
    {
        // Paths are made absolute once, so later relative-path resolution does not depend on the
        // working directory.
        if (permDir != null)
            permDir = permDir.getAbsoluteFile();
        if (tempDir != null)
            tempDir = tempDir.getAbsoluteFile();
        this.permDir = permDir;
        this.tempDir = tempDir;
        this.factory = factory;
        if (permDir != null)
            this.tableFile = new File(permDir, FILE_TABLE_NAME);
    }

    //
    // Basic operations
    //

    /**
     * Gets the list of data files in this aggregate.
     *
     * @return the list of data files on disk
     */
    public List<File> getDataFiles()
        throws IOException
    {
        if (permDir == null)
            return new ArrayList<File>();
        // A set, because many items can share one data file. Names with no file on disk, such as
        // meta-only entries, are filtered out below.
        Set<String> names = new HashSet<String>();
        ItemTableRW table = readTable();
        for (AggregateItem item : table)
            names.add(item.getDataFileName());
        List<File> files = new ArrayList<File>();
        for (String name : names) {
            File f = new File(permDir, name);
            if (f.isFile())
                files.add(f);
        }
        return files;
    }

    /**
     * Gets the table file.
     *
     * @return the table file on the disk, or null when no perm directory
     */
    public File getTableFile()
    {
        return tableFile;
    }

    /**
     * Renames the data files in the aggregate to the given names.
     * 
     * @param renaming the data file renaming scheme
     * @throws IOException
     */
    public void renameDataFiles(Map<String, String> renaming)
        throws IOException
    {
        AggregateWriter writer = openWriter();
        try {
            writer.renameDataFiles(renaming);
            writer.close();
        } finally {
            writer.abort();
        }
    }

    /**
     * Checks if the aggregate exists.  This only returns true if a table
     * file has been written for this aggregate.
     */
    public boolean exists()
    {
        if (tableFile == null)
            return false;
        // On Windows a missing table is checked once more after 25 ms before reporting false.
        // Elsewhere it is checked only once.
        int timeout = 25;
        for (int tries = 1;; ++tries) {
            boolean isFile = tableFile.isFile();
            if (isFile || !isWindows() || tries >= 2)
                return isFile;
            sleep(timeout);
            timeout *= 2;
        }
    }

    public File getPermDir()
    {
        return permDir;
    }

    public File getTempDir()
    {
        return tempDir;
    }

    //
    // Read operations
    //

    /**
     * Returns the item table read from the aggregate.
     *
     * @param filter the path filter, or null for the unfiltered table.
     */
    public ItemTable getTable(PathFilter filter)
        throws IOException
    {
        if (filter == null)
            return new ItemTableRO(readTable());
        else
            return new ItemTableFiltered(readTable(), filter);
    }

    public AggregateInputStream read(String path)
        throws IOException
    {
        // The reader is closed before the returned stream is used. This depends on the reader's
        // streams staying valid after close.
        AggregateReader reader = openReader(null);
        try {
            return reader.read(path);
        } finally {
            reader.close();
        }
    }

    /**
     * Opens a reader to this aggregate.
     */
    public AggregateReader openReader(PathFilter filter)
        throws IOException
    {
        return new AggregateReader(permDir, getTable(filter), factory);
    }

    //
    // Write operations
    //

    /**
     * Checks if the entire aggregate is meta-only.  If true, then no files
     * are stored in the data file, and all are stored only in the tables.
     */
    public boolean isMetaOnly()
        throws IOException
    {
        return readTable().isMetaOnly();
    }

    /**
     * Sets the entire aggregate meta-only.  If true, then no files are
     * stored in the data file, and all are stored only in the tables.
     */
    public void setMetaOnly(boolean metaOnly)
        throws IOException
    {
        AggregateWriter aggWriter = openWriter();
        // close() commits the change. The later abort() always runs, so it must be harmless after
        // a successful close.
        try {
            aggWriter.setMetaOnly(metaOnly);
            aggWriter.close();
        } finally {
            aggWriter.abort();
        }
    }

    /**
     * Opens the writer.  Only one can be opened at a time.
     *
     * @see AggregateWriter
     */
    public AggregateWriter openWriter()
        throws IOException
    {
        // The writer field is cleared only through writerClosed, so a writer that is never closed
        // or aborted blocks all later writes.
        if (writer != null)
            throw new IllegalStateException("writer already open");
        if (permDir == null)
            throw new IllegalStateException("cannot write without a perm directory");
        if (tempDir == null)
            throw new IllegalStateException("cannot write without a temp directory");
        assert tableFile != null;
        ItemTableRW table = readTable();
        // Assigned before returning so a second openWriter call fails until this one reports that
        // it is closed.
        return writer = new AggregateWriter(this, table, permDir, tempDir, tableFile);
    }

    public AggregateItem write(AggregateItemMeta meta, InputStream in, MessageDigest digest)
        throws IOException
    {
        AggregateWriter aggWriter = openWriter();
        AggregateItem item;
        try {
            item = aggWriter.write(meta, in, digest);
            aggWriter.close();
        } finally {
            aggWriter.abort();
        }
        return item;
    }

    public AggregateItem delete(String path)
        throws IOException
    {
        AggregateItem item = null;
        AggregateWriter aggWriter = openWriter();
        try {
            item = aggWriter.delete(path);
            aggWriter.close();
        } finally {
            aggWriter.abort();
        }
        return item;
    }

    /**
     * Lets the aggregate know that the writer is closed.
     */
    void writerClosed()
    {
        this.writer = null;
    }

    /**
     * Reads the item table in the perm directory.
     *
     * @return the item table, never null
     */
    ItemTableRW readTable()
        throws IOException
    {
        if (tableFile == null && factory == null)
            throw new IOException("No perm directory or stream factory");
        ItemTableRW table = new ItemTableRW();
        int timeout = 25;
        // A local table on Windows is retried up to 5 times, sleeping 25, 50, 100 and 200 ms
        // between tries. Factory reads and other platforms fail on the first error.
        for (int tries = 0;; ) {
            try {
                ++tries;
                if (tableFile == null) {
                    // The factory path is taken only when there is no perm directory.
                    SeekableInputStream in = factory.openInput(FILE_TABLE_NAME);
                    try {
                        table.read(in);
                    }
                    finally {
                        in.close();
                    }
                }
                else {
                    table.read(tableFile);
                }
                break;
            } catch (IOException e) {
                if (tableFile != null && isWindows() && tries < 5) {
                    sleep(timeout);
                    timeout *= 2;
                    continue;
                }
                throw e;
            }
        }
        return table;
    }
}
