package com.torrotix.codestation2.common.aggregate;

import com.torrotix.commons.util.IO;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * An {@code AggregateWriter} changes the items of an aggregate. New content is appended to one
 * data file in the temp directory; {@link #close()} moves it into the perm directory and writes
 * the table, {@link #abort()} drops it. Only one writer is open per aggregate at a time.
 * <p>
 * See also {@link AggregateReader}
 */
public class AggregateWriter implements Closeable {

    private static final Logger log = Logger.getLogger(AggregateWriter.class);

    private final Aggregate agg;

    private final ItemTableRW table;

    private final File permDir;

    private final File tempDir;

    private final File tableFile;

    /**
     * The name of this writer's data file, the same in the temp and the perm directory.
     */
    private final String dataFileName = UUID.randomUUID().toString();

    /**
     * The data file while it is written, then in the perm directory until the table is written.
     */
    private File dataFile;

    private FileOutputStream dataOut;

    private OutputStream out;

    /**
     * Data file renames, done on disk when the writer is closed.
     */
    private final Map<String, String> renaming = new HashMap<String, String>();

    private boolean closed;

    AggregateWriter(Aggregate agg, ItemTableRW table, File permDir, File tempDir, File tableFile) {
        this.agg = agg;
        this.table = table;
        this.permDir = permDir;
        this.tempDir = tempDir;
        this.tableFile = tableFile;
    }

    /**
     * Adds or replaces the item of the meta's path. The content is read from {@code in} (null for
     * none, as for a directory); a meta-only item, or any item of a meta-only table, keeps only
     * its length. When a digest is given the item's hash becomes "ALGORITHM{hex}" of the content.
     *
     * @return the new item
     */
    public AggregateItem write(AggregateItemMeta meta, InputStream in, MessageDigest digest) throws IOException {
        checkOpen();
        int type = meta.getTypeWithFlags();
        // A meta-only table forces the flag on every written item, whatever the caller's meta
        // says.
        if (table.isMetaOnly()) {
            type |= Aggregate.META_ONLY_FLAG;
        }
        if (in != null && digest != null) {
            // Clears state from an earlier use so the hash covers only this content.
            digest.reset();
            in = new DigestInputStream(in, digest);
        }

        String name = Aggregate.ZERO_FILE_NAME;
        long offset = 0;
        long length = 0;
        if (in != null && (type & Aggregate.META_ONLY_FLAG) != 0) {
            // Content is still read to the end so its length and digest are known; nothing is
            // stored.
            length = IO.discard(in);
        }
        else if (in != null) {
            openData();
            // Flushing first is required; bytes still in the buffer would make start too small.
            out.flush();
            long start = dataOut.getChannel().position();
            IO.copy(in, out);
            // Flushed again so the end position counts every copied byte.
            out.flush();
            length = dataOut.getChannel().position() - start;
            // Empty content keeps the zero file name and offset 0, so readers open no file for it.
            if (length > 0) {
                name = dataFileName;
                offset = start;
            }
        }

        AggregateItem item = new AggregateItem(type, meta.getPath(), name, offset, length);
        item.updateFromMeta(meta);
        if (in != null && digest != null) {
            // Set after updateFromMeta so the computed hash replaces any hash in the meta; bytes
            // 0x0a 0xff give "0aff".
            item.setHash(digest.getAlgorithm() + "{" + Hex.encodeHexString(digest.digest()) + "}");
        }
        // Removed first so a replaced item moves to the end, after the bytes written before it.
        table.remove(item.getPath());
        table.add(item);
        return item;
    }

    /**
     * Removes the item of the given path.
     *
     * @return the removed item, or null if there was none
     */
    public AggregateItem delete(String path) throws IOException {
        checkOpen();
        // Only the table entry goes; the item's bytes stay in the data file.
        return table.remove(path);
    }

    /**
     * Sets the entire aggregate meta-only. Turning it on makes every item meta-only, keeping only
     * its length and metadata.
     */
    public void setMetaOnly(boolean metaOnly) {
        checkOpen();
        // Turning it off only clears the table flag; items already meta-only stay so.
        table.setMetaOnly(metaOnly);
        if (!metaOnly) {
            return;
        }
        for (AggregateItem item : table) {
            if (!item.isMetaOnly()) {
                AggregateItem m = new AggregateItem(item.getTypeWithFlags() | Aggregate.META_ONLY_FLAG,
                        item.getPath(), Aggregate.ZERO_FILE_NAME, 0, item.getLength());
                m.updateFromMeta(item.getMeta());
                // Replacing the value of a present key keeps the table's order.
                table.add(m);
            }
        }
    }

    /**
     * Renames data files: the items point at the new names at once, and the files in the perm
     * directory are renamed when the writer is closed.
     */
    public void renameDataFiles(Map<String, String> renaming) throws IOException {
        checkOpen();
        table.renameDataFiles(renaming);
        // Later renames of the same name replace earlier ones.
        this.renaming.putAll(renaming);
    }

    /**
     * Moves the new data into the perm directory, renames data files, writes the table and ends
     * the writer.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        if (out != null) {
            out.close();
            out = null;
            // Nothing was written: the empty temp file is dropped and no perm file is made.
            if (dataFile.length() == 0) {
                delete(dataFile);
                dataFile = null;
            }
            else {
                // This writer's own file is renamed on the move, and its entry is removed so the
                // loop below does not try it again.
                String name = renaming.containsKey(dataFileName) ? renaming.remove(dataFileName) : dataFileName;
                File perm = new File(permDir, name);
                FileUtils.moveFile(dataFile, perm);
                dataFile = perm;
            }
        }
        for (Map.Entry<String, String> e : renaming.entrySet()) {
            File from = new File(permDir, e.getKey());
            // Names with no file in the perm directory are skipped.
            if (from.isFile()) {
                // Without REPLACE_EXISTING this throws if the new name is already taken.
                Files.move(from.toPath(), new File(permDir, e.getValue()).toPath());
            }
        }
        // Written beside the table and moved over it, so readers never see half a table.
        File temp = new File(permDir, tableFile.getName() + ".tmp");
        table.write(temp);
        Files.move(temp.toPath(), tableFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        dataFile = null;
        // If any step above throws, closed stays false, so abort() can still run and delete
        // dataFile wherever it then lies.
        closed = true;
        agg.writerClosed();
    }

    /**
     * Drops everything written since the writer was opened and ends the writer. Does nothing after
     * a successful close.
     */
    public void abort() {
        if (closed) {
            return;
        }
        // Set first so a second abort or close returns at once.
        closed = true;
        IO.closeNoThrow(out);
        out = null;
        if (dataFile != null) {
            delete(dataFile);
            dataFile = null;
        }
        agg.writerClosed();
    }

    private void openData() throws IOException {
        // Opened only on the first write with content, so a writer with no content creates no temp
        // file.
        if (out == null) {
            IO.mkdirs(tempDir);
            dataFile = new File(tempDir, dataFileName);
            dataOut = new FileOutputStream(dataFile);
            out = new BufferedOutputStream(dataOut);
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("writer closed");
        }
    }

    private static void delete(File file) {
        // A file that is already gone is not reported.
        if (!file.delete() && file.exists()) {
            log.warn("Could not delete " + file.getAbsolutePath());
        }
    }
}
