package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.blobstore.BlobInputSourceFileMove;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateWriter;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.log4j.Logger;

/**
 * Builds the next version of an artifact set as an aggregate in its own temp directory. It starts
 * from the set's current table, so entries that are not added again stay. commit() stores each
 * new data file and then the table as blobs and points the set at the new table.
 */
class ArtifactSetBuilderImpl
implements ArtifactSetBuilder {

    private static final Logger log =
        Logger.getLogger(ArtifactSetBuilderImpl.class);

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final UUID id;
    private final File tempDir;
    private final boolean metadataOnly;

    private final Aggregate aggr;
    private final AggregateWriter writer;
    private final MessageDigest dig = IO.sha256Digester();

    // The table the set pointed at when the builder was made; null for a new set.
    private final UUID oldTableId;

    /**
     * Set at the very start of commit() and abort(). Once set, adds and commit() throw and abort()
     * returns at once, even if the commit failed partway.
     */
    private boolean closed;

    ArtifactSetBuilderImpl(
        ArtifactSetManager asm, BlobManager bm, UUID id, File tempDir, boolean metadataOnly)
    throws IOException {
        this.asm = asm;
        this.bm = bm;
        this.id = id;
        this.tempDir = tempDir;
        this.metadataOnly = metadataOnly;

        // The whole aggregate, including its table and data files, lives under tempDir. Deleting
        // that directory therefore discards everything staged.
        IO.mkdirs(tempDir);
        aggr = Aggregate.createReadWrite(tempDir, new File(tempDir, "temp"));
        try {
            // Kept as the expected value for the compare-and-set in commit(). A null here means
            // the commit expects the set to have no table yet.
            oldTableId = asm.getBlobId(id);
            if (oldTableId != null) {
                InputStream table = bm.openBlob(oldTableId);
                // If the set names a table blob that cannot be opened, the build fails. It is not
                // treated as an empty set.
                if (table == null) {
                    throw new FileNotFoundException(String.format(
                        "No table for artifact set: artifactSetId=%s tableId=%s",
                        id, oldTableId));
                }
                // Seeding the new table with the old one is what keeps the entries that are not
                // added again.
                FileUtils.copyInputStreamToFile(table, aggr.getTableFile());
            }
            writer = aggr.openWriter();
        }
        catch (IOException e) {
            // No builder is returned on failure, so nothing else could abort it. The staging
            // directory is removed here instead.
            FileUtils.deleteQuietly(tempDir);
            throw e;
        }

        // A new metadata-only set is marked so as a whole. A data build clears the mark, or the
        // writer would drop the content it is given.
        if (oldTableId == null || !metadataOnly) {
            writer.setMetaOnly(metadataOnly);
        }
    }

    @Override
    public void addFromLister(FileLister lister)
    throws IOException {
        for (TypedFile f : lister.list()) {
            // The on-disk file is resolved against the lister's base. The stored path stays
            // relative.
            File file = f.translate(lister.base());
            try {
                FileMetadata.Type type;
                InputStream data = null;
                switch (f.type()) {
                case DIRECTORY:
                    type = FileMetadata.Type.DIRECTORY;
                    break;
                case REGULAR:
                    type = FileMetadata.Type.FILE;
                    data = new FileInputStream(file);
                    break;
                case SYMLINK:
                    type = FileMetadata.Type.SYMLINK;
                    data = new ByteArrayInputStream(f.linkPath().getBytes(IO.utf8()));
                    break;
                default:
                    throw new RuntimeException("Missing case: " + f.type());
                }

                try {
                    // Length 0 is passed for every type, and the file's size is not read here.
                    FileMetadata meta = new FileMetadata(type, f.path(), 0);
                    meta.setLastModified(file.lastModified());
                    UnixPermissions perms = f.permissionView(UnixPermissions.class);
                    if (perms != null) {
                        // Empty names are stored as null, as the client builders do.
                        String user = perms.getUser();
                        String group = perms.getGroup();
                        meta.setUnixUser(user == null || user.length() == 0 ? null : user);
                        meta.setUnixGroup(group == null || group.length() == 0 ? null : group);
                        meta.setUnixMode(perms.getMode());
                    }
                    // addItem consumes the stream before the finally block closes it.
                    addItem(meta, data);
                }
                finally {
                    if (data != null) { data.close(); }
                }
            }
            catch (FileNotFoundException swallow) {
                // Apparently it vanished.
            }
        }
    }

    @Override
    public void addItem(FileMetadata meta, InputStream content)
    throws IOException {
        checkOpen();

        // Length and hash come from the content, since a data upload sends length 0 and no hash.
        MessageDigest d = dig;
        // In a data build, null content, as for a directory, goes to the writer unchanged.
        if (content == null && metadataOnly) {
            // Stands in for the content the metadata describes, so the entry keeps its length.
            content = new NullInputStream(meta.getLength());
            d = null;
        }
        // In a metadata-only build, every item carries the meta-only flag on its type code.
        writer.write(meta.toAggregateItemMeta(metadataOnly), content, d);
    }

    @Override
    public void commit()
    throws IOException {
        checkOpen();
        closed = true;
        try {
            // The writer is closed first, so the data files and the table are final before any of
            // them is stored.
            writer.close();

            // The items name their data file, and every name but the table's is read as a blob
            // ID, so the data files are renamed to the IDs they are stored under.
            Map<String, String> renaming = new HashMap<String, String>();
            for (File f : aggr.getDataFiles()) {
                // Each data file is stored under a fresh blob ID, which is recorded against its
                // temp file name.
                UUID blobId = bm.addBlob(new BlobInputSourceFileMove(f));
                renaming.put(f.getName(), blobId.toString());
            }
            aggr.renameDataFiles(renaming);

            // The table is stored last, after every data blob it names already exists.
            UUID tableId = bm.addBlob(new BlobInputSourceFileMove(aggr.getTableFile()));
            // A non-null result means the set no longer pointed at oldTableId. The set is then
            // left unchanged and the commit fails.
            UUID current = asm.compareAndSetBlobId(id, oldTableId, tableId);
            if (current != null) {
                throw new IOException(String.format(
                    "Artifact set changed during update: artifactSetId=%s", id));
            }

            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "Committed: artifactSetId=%s tableId=%s", id, tableId));
            }
        }
        finally {
            // Runs even when a blob store or the swap fails, so the staging directory does not
            // outlive commit().
            FileUtils.deleteQuietly(tempDir);
        }
    }

    @Override
    public void abort()
    throws IOException {
        if (closed) { return; }
        closed = true;
        writer.abort();
        FileUtils.deleteQuietly(tempDir);
    }

    @Override
    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    private void checkOpen()
    throws IOException {
        if (closed) { throw new IOException("Closed"); }
    }
}
