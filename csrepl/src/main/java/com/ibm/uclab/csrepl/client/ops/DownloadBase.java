/*
 * Holds the state and helpers shared by download operations: the client, the destination, the
 * artifact set ids and the path filter options. downloadMetadata collects metadata for every set
 * into meta. toFile maps an artifact path to a local file by removing the source path offset.
 * verify compares a local file with its metadata, running the cheaper checks before the costlier
 * ones. There are also helpers for recursive deletion and for comparing file types.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

abstract class DownloadBase {
    private static final Logger log = Logger.getLogger(DownloadBase.class);

    protected CodestationClient client;
    protected File destination;
    protected List<UUID> artifactSetIds;
    protected List<String> includes;
    protected List<String> excludes;
    protected String sourcePathOffset;
    /**
     * Null until downloadMetadata runs; then holds the entries of all sets in id order.
     */
    protected List<FileMetadata> meta;

    // Some things we don't need to do more than once.
    protected MessageDigest dig;
    protected boolean slowVerification;
    /**
     * Derived from sourcePathOffset by setSourcePathOffset, with a trailing slash; null when no
     * offset is set.
     */
    protected String strippingPrefix;

    /**
     * Returns the path unchanged when either argument is null or the prefix doesn't match. A slash
     * is appended first, so prefix "a/b" turns "a/b/c" into "c", leaves "a/bc" alone and leaves
     * "a/b" itself unchanged.
     */
    static String stripPathPrefix(String path, String prefix) {
        if (path == null || prefix == null) {
            return path;
        }

        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }

        if (!path.startsWith(prefix)) {
            return path;
        }

        return path.substring(prefix.length());
    }

    DownloadBase(CodestationClient client,
            File destination,
            List<UUID> artifactSetIds) {
        if (client == null) {
            throw new NullPointerException();
        }

        if (destination == null) {
            throw new NullPointerException();
        }

        // A null list fails here with a NullPointerException.
        if (artifactSetIds.isEmpty()) {
            throw new IllegalArgumentException();
        }

        this.client = client;
        this.destination = destination;
        this.artifactSetIds = artifactSetIds;
    }

    public void setIncludes(List<String> includes) {
        if (includes != null) {
            // Copied so later changes to the caller's list have no effect; null means no list.
            includes = new ArrayList<>(includes);
        }
        this.includes = includes;
    }

    public void setExcludes(List<String> excludes) {
        if (excludes != null) {
            excludes = new ArrayList<>(excludes);
        }
        this.excludes = excludes;
    }

    public void setSourcePathOffset(String sourcePathOffset) {
        if (sourcePathOffset != null) {
            sourcePathOffset = sourcePathOffset.trim();
            // A whitespace-only offset such as "  " is treated as no offset at all.
            if (sourcePathOffset.length() == 0) {
                sourcePathOffset = null;
            }
        }
        this.sourcePathOffset = sourcePathOffset;

        // strippingPrefix is cleared with the offset.
        strippingPrefix = null;
        if (this.sourcePathOffset != null) {
            strippingPrefix =
                FileMetadata.sanitizePath(sourcePathOffset) + "/";
        }
    }

    public void setSlowVerification(boolean slowVerification) {
        this.slowVerification = slowVerification;
    }

    public abstract void run() throws IOException;

    protected Filter getMetadataDownloadFilter() {
        return Filter.compile(includes, excludes).withPrefix(sourcePathOffset);
    }

    protected void downloadMetadata() throws IOException {
        Filter filter = getMetadataDownloadFilter();

        meta = new ArrayList<>();
        for (UUID id : artifactSetIds) {
            log.info("Downloading metadata for artifact set " + id + ".");
            // Results are appended, so the same path may appear once for each set that contains
            // it.
            meta.addAll(client.getMetadata(id, filter));
            log.info("Download complete.");
        }
    }

    protected boolean isSameType(File f, FileMetadata m) throws IOException {
        FileMetadata.Type ft = getMetadataType(f);
        return m.getType() == ft;
    }

    /**
     * Returns the first mismatch found. The order is existence, then length for files only, then
     * modification time in fast mode, then type. In slow mode the time check is skipped and
     * regular files are hashed instead.
     */
    protected VerifyResult verify(File f, FileMetadata m)
            throws IOException {
        String path = stripSourcePathOffset(m.getPath());

        if (!f.exists()) {
            return VerifyResult.pathMissing(path);
        }

        long len = f.length();
        if (m.getType() == FileMetadata.Type.FILE && len != m.getLength()) {
            return VerifyResult.lengthChanged(path, m.getLength(), len);
        }

        if (!slowVerification) {
            long lm = f.lastModified();
            // A recorded time of 0 means unknown, so the time check is skipped.
            if (m.getLastModified() != 0
                    && lm != m.getLastModified()) {
                return VerifyResult.lastModifiedChanged(
                        path, m.getLastModified(), lm);
            }
        }

        FileMetadata.Type ft = getMetadataType(f);
        if (ft != m.getType()) {
            return VerifyResult.typeChanged(path, m.getType(), ft);
        }

        // Fast mode ends here: matching length, time and type count as up to date.
        if (!slowVerification) {
            return VerifyResult.ok(path);
        }

        // Only regular files that are not symlinks are hashed.
        if (!f.isFile() || FileUtils.isSymlink(f)) {
            return VerifyResult.ok(path);
        }

        if (m.getHash() == null) {
            return VerifyResult.hashMissing(path);
        }

        byte[] expected = hashToBytes(m.getHash());
        // Reads the whole file, which is why hashing happens only in slow mode.
        byte[] actual = hashFile(f);

        if (!Arrays.equals(expected, actual)) {
            String hash =
                    Hex.encodeHexString(actual);
            return VerifyResult.hashChanged(
                    path, m.getHash(), hash);
        }

        return VerifyResult.ok(path);
    }

    /**
     * No containment check is made here; callers must run checkInsideDestination on the result.
     */
    protected File toFile(FileMetadata m) {
        String p = m.getPath();
        p = stripSourcePathOffset(p);
        return new File(destination, p);
    }

    protected String stripSourcePathOffset(String path) {
        return stripPathPrefix(path, strippingPrefix);
    }

    private byte[] hashToBytes(String hash) {
        if (hash.length() != 64) {
            throw new RuntimeException("Invalid SHA-256 hash: " + hash);
        }

        try {
            return Hex.decodeHex(hash.toCharArray());
        }
        catch (DecoderException e) {
            throw new RuntimeException(
                    "Invalid SHA-256 hash: " + hash, e);
        }
    }

    private byte[] hashFile(File f) throws IOException {
        if (dig == null) {
            dig = IO.sha256Digester();
        }
        // Clears any state left in the reused digest by a previous use.
        dig.reset();
        IO.digest(f, dig);
        return dig.digest();
    }

    /**
     * The symlink test comes first because isDirectory follows links; any path that is neither a
     * symlink nor a directory counts as FILE, even one that does not exist.
     */
    private FileMetadata.Type getMetadataType(File f) throws IOException {
        if (FileUtils.isSymlink(f)) {
            return FileMetadata.Type.SYMLINK;
        }

        if (f.isDirectory()) {
            return FileMetadata.Type.DIRECTORY;
        }

        return FileMetadata.Type.FILE;
    }

    /**
     * The first delete removes a file, a symlink (without following it) or an empty directory.
     * listFiles then returns null for that path and nothing more happens. Otherwise the children
     * are deleted recursively and the now-empty directory is deleted again. Failures are not
     * reported.
     */
    protected void delete(File file) throws IOException {
        log.info("Deleting: " + file.getAbsolutePath());
        file.delete();

        File[] list = file.listFiles();
        if (list != null) {
            for (File f : list) {
                delete(f);
            }
            file.delete();
        }
    }

    protected boolean isSameType(TypedFile f, FileMetadata m) {
        switch (f.type()) {
            case REGULAR:
                if (m.getType() != FileMetadata.Type.FILE) {
                    return false;
                }
                break;

            case DIRECTORY:
                if (m.getType() != FileMetadata.Type.DIRECTORY) {
                    return false;
                }
                break;

            case SYMLINK:
                if (m.getType() != FileMetadata.Type.SYMLINK) {
                    return false;
                }
                break;

            default:
                // Any lister type other than these three cannot be compared and aborts the
                // operation.
                throw new RuntimeException("Missing case: " + f.type());
        }

        return true;
    }
}
