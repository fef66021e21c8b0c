/*
 * Writes every entry of an artifact set into a destination directory as a file, directory or
 * symlink. run takes entries from the reader one at a time. For each entry it removes the optional
 * stripped prefix from the path and rejects any path that resolves outside the destination. It
 * then deletes whatever is at the path, creates the parent directories and dispatches on the entry
 * type. File contents may be transcoded and hash-checked while they are copied. Directory metadata
 * is held back and applied after the last entry. The setters take effect only if they are called
 * before run.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.ModeBits;
import com.torrotix.commons.util.unix.Unix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

class ArtifactSetWriter {
    private static final Logger log = Logger.getLogger(ArtifactSetWriter.class);

    private Unix unix;
    private File destination;
    private ArtifactSetReader reader;
    private Charset outputCharset;
    private String strippedPrefix;
    private boolean setExecuteBits;
    private boolean verifyFiles;
    /**
     * Directories created during run, keyed by File, whose metadata is applied at the end of run;
     * a repeated directory entry keeps only the latest metadata.
     */
    private Map<File,FileMetadata> savedDirMeta;

    // This may be expensive so lazy-initialize and
    // reuse for all files.
    private MessageDigest dig;
    /**
     * Makes the platform warning appear once per writer, while each skipped link still logs its
     * own line.
     */
    private boolean warnedSymlinks;

    ArtifactSetWriter(File destination, ArtifactSetReader reader) {
        unix = new Unix();
        // Made absolute so checkInsideDestination compares normalized absolute paths against it.
        this.destination = destination.getAbsoluteFile();
        this.reader = reader;

        savedDirMeta = new HashMap<>();
    }

    /**
     * If the artifact set contains text files, then they are
     * transcoded to the given charset.  The input charset is
     * recorded in the metadata.  Input and output charsets can
     * be the same.  Caution: This is not applied to files whose
     * metadata has no charset header.
     * 
     * @param outputCharset  optional.
     */
    void setOutputCharset(Charset outputCharset) {
        this.outputCharset = outputCharset;
    }

    void setSetExecuteBits(boolean setExecuteBits) {
        this.setExecuteBits = setExecuteBits;
    }

    void setVerifyFiles(boolean verifyFiles) {
        this.verifyFiles = verifyFiles;
    }

    void setStrippedPrefix(String strippedPrefix) {
        if (strippedPrefix == null) {
            this.strippedPrefix = null;
            return;
        }

        // The trailing slash makes stripping match whole path components only: if the sanitized
        // prefix is "a", then "a/b" becomes "b" but "ab/c" is left as is.
        strippedPrefix = FileMetadata.sanitizePath(strippedPrefix) + "/";
        this.strippedPrefix = strippedPrefix;
    }

    void run() throws IOException {
        log.info("Downloading files to " + destination.getAbsolutePath() + ".");

        CodestationInputStream in;
        // A null from the reader marks the end of the set.
        while ((in = reader.read()) != null) {
            try {
                FileMetadata meta = in.getMeta();
                File dest = toFile(meta);
                checkInsideDestination(dest, meta.getPath());

                // Clears an existing file, symlink or empty directory so the new entry replaces
                // it; File.delete does nothing to a non-empty directory, which createFile then
                // reports as "path is a directory".
                dest.delete();
                createParentDirectory(dest);

                log.info("Downloading: " + meta.getPath());

                switch (meta.getType()) {
                    case FILE:
                        createFile(in, dest, meta);
                        break;
                    case DIRECTORY:
                        createDirectory(in, dest, meta);
                        break;
                    case SYMLINK:
                        createSymlink(in, dest, meta);
                        break;
                    default:
                        log.warn("Unsupported file type "
                                + meta.getType()
                                + ": "
                                + meta.getPath());
                        break;
                }

            }
            finally {
                // Closed even when writing fails; the exception still ends run before the saved
                // directory metadata is applied.
                in.close();
            }
        }

        // Delayed setMeta of directories guarantees we don't
        // modify them after we wrote children.
        for (Map.Entry<File,FileMetadata> e : savedDirMeta.entrySet()) {
            // setMeta touches only the modification time for directories, since execute bits are
            // limited to FILE entries; writing a child afterwards would have changed that time
            // again.
            setMeta(e.getKey(), e.getValue());
        }

        log.info("Download complete.");
    }

    private File toFile(FileMetadata m) {
        String path = m.getPath();
        // Returns the path unchanged when no prefix is set or the path doesn't start with it.
        path = DownloadBase.stripPathPrefix(path, strippedPrefix);
        return new File(destination, path);
    }

    /**
     * Two checks run. Lexical normalization catches ".." components, so "../x" normalizes outside
     * the base. The canonical parent check catches parent directories that are symlinks leading
     * elsewhere. The final component is not canonicalized, so an existing symlink at that spot
     * doesn't fail the check.
     */
    private void checkInsideDestination(File f, String path)
            throws IOException {
        Path base = destination.toPath().normalize();
        Path target = f.getAbsoluteFile().toPath().normalize();
        // An entry that resolves to the destination itself is accepted here, because its parent
        // would always fail the canonical check below.
        if (target.equals(base)) {
            return;
        }
        if (!target.startsWith(base)
                || !f.getAbsoluteFile().getParentFile().getCanonicalFile()
                    .toPath().startsWith(
                            destination.getCanonicalFile().toPath())) {
            throw new IOException(
                    "Path is outside the destination directory: " + path);
        }
    }

    private void createParentDirectory(File f) throws IOException {
        File parent = f.getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
    }

    private void createFile(InputStream in, File dest, FileMetadata meta)
            throws IOException {
        String hash = meta.getHash();
        // The digest wraps the raw input, so the hash covers the bytes as sent, before any
        // transcoding.
        if (verifyFiles && hash != null) {
            if (dig == null) {
                dig = IO.sha256Digester();
            }
            // Clears any state left in the reused digest by a previous file.
            dig.reset();
            in = new DigestInputStream(in, dig);
        }

        OutputStream out;
        try {
            out = new FileOutputStream(dest);
        }
        catch (FileNotFoundException e) {
            // Add possible reason if better explanation is available.
            if (dest.isDirectory()) {
                throw new IOException(
                        String.format(
                                "Cannot create file '%s': path is a directory",
                                dest.getAbsolutePath()),
                                e);
            }
            throw new IOException(
                    "Cannot create file " + dest.getAbsolutePath(), e);
        }

        try {
            // Transcoding happens only when both an output charset is set and the entry declares
            // its own charset; otherwise the bytes are copied unchanged.
            if (outputCharset != null && meta.getCharset() != null) {
                CharsetDecoder dec = Charset.forName(meta.getCharset())
                    .newDecoder();
                CharsetEncoder enc = outputCharset.newEncoder();
                out = IO.transcode(dec, enc, out);
            }

            IO.copy(in, out);
        }
        finally {
            // Closed before setMeta, so no later write can change the modification time that
            // setMeta applies.
            out.close();
        }

        setMeta(dest, meta);

        if (verifyFiles && hash != null) {
            // A stored hash that is not 64 hex characters throws a RuntimeException here rather
            // than an IOException.
            byte[] expected = toHashBytes(hash);
            byte[] actual = dig.digest();

            if (!Arrays.equals(expected, actual)) {
                throw new IOException(String.format(
                        "File failed hash check: expected=%s, actual=%s, path=%s",
                        hash,
                        toHashString(actual),
                        dest.getAbsolutePath()));
            }
        }
    }

    private void createDirectory(InputStream in, File dest, FileMetadata meta)
            throws IOException {
        // Directories carry no content, so the stream is left unread.
        mkdirs(dest);
        savedDirMeta.put(dest, meta);
    }

    private void createSymlink(InputStream in, File dest, FileMetadata meta)
            throws IOException {
        if (!unix.isUnix()) {
            if (!warnedSymlinks) {
                warnedSymlinks = true;
                log.warn("Creating symlinks not supported on this platform");
            }
            log.warn("Skipping symlink: " + dest.getAbsolutePath());
            return;
        }

        // The entry body holds the link target as UTF-8 text.
        String target = IO.readText(in, IO.utf8());
        unix.ln(Unix.LinkType.SYMBOLIC, target, dest.getAbsolutePath());
    }

    private void setMeta(File f, FileMetadata m) {
        if (f == null || m == null) {
            return;
        }

        // Mode bits are applied only with the option on and only to regular files; entries without
        // a mode are left alone.
        if (setExecuteBits && m.getType() == FileMetadata.Type.FILE) {
            Integer mo = m.getUnixMode();
            if (mo != null) {
                setExecuteBits(f, mo);
            }
        }

        long lm = m.getLastModified();
        // Reserve 0 as invalid, but watch out for the epoch!
        if (lm != 0) {
            f.setLastModified(lm);
        }
    }

    /**
     * Only adds execute permission, never removes it. Mode 0744 has only user execute, so it
     * becomes setExecutable(true, true), for the owner only. Mode 0755 becomes setExecutable(true,
     * false), for everyone.
     */
    private void setExecuteBits(File f, int bits) {
        if (ModeBits.isUserExecutable(bits)) {
            boolean ownerOnly = !ModeBits.isGroupExecutable(bits)
                && !ModeBits.isOtherExecutable(bits);
            f.setExecutable(true, ownerOnly);
        }
    }

    private byte[] toHashBytes(String h) {
        // A SHA-256 digest is 32 bytes, written as 64 hex characters; decodeHex also rejects
        // characters that are not hex.
        if (h.length() != 64) {
            throw new RuntimeException("Invalid SHA-256 hash: " + h);
        }

        try {
            return Hex.decodeHex(h.toCharArray());
        }
        catch (DecoderException e) {
            throw new RuntimeException("Invalid SHA-256 hash: " + h, e);
        }
    }

    private String toHashString(byte[] h) {
        return Hex.encodeHexString(h);
    }

    private void mkdirs(File dir) throws IOException {
        // The return value is ignored; success is judged by isDirectory, so a directory that
        // already exists also passes.
        dir.mkdirs();

        if (dir.isDirectory()) {
            return;
        }

        // Check what might have happened.
        if (dir.isFile()) {
            throw new IOException(
                    String.format(
                            "Cannot create directory '%s': path is a file",
                            dir.getAbsolutePath()));
        }

        // On failure, walks up the ancestors to name the nearest one that explains the failure.
        int counter = 0;
        File p = dir.getAbsoluteFile().getParentFile();
        while (p != null) {
            if (p.isFile()) {
                throw new IOException(
                        String.format(
                                "Cannot create directory '%s': parent"
                                + " component is a file: %s",
                                dir.getAbsolutePath(),
                                p.getAbsolutePath()));
            }

            // The nearest existing ancestor is a directory, so creating the levels below it failed
            // there, for example for lack of permission.
            if (p.isDirectory()) {
                throw new IOException(
                        String.format(
                                "Cannot create directory '%s': parent"
                                + " component may have denied file system"
                                + " access: %s",
                                dir.getAbsolutePath(),
                                p.getAbsolutePath()));
            }

            // We'll get to the root eventually. (Or maybe there's some
            // weird drive, like on Windows, failing to create directories,
            // which might lead to an infinite loop.)
            ++counter;
            // After 100 levels the walk stops and the generic error below is thrown.
            if (counter > 100) {
                break;
            }

            p = p.getParentFile();
        }

        throw new IOException("Cannot create directory: "
                + dir.getAbsolutePath());
    }
}
