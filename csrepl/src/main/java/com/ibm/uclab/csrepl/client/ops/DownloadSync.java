/*
 * Brings a destination directory in line with an artifact set by fetching only the entries that
 * are missing or differ. run fetches metadata for the new set, and for the previous set unless a
 * full clean is requested. It then deletes paths that are no longer wanted, verifies each new
 * entry on disk to fill downloadList, and finally downloads only those entries. Cleanup scans the
 * whole disk when fullClean is set, compares old and new metadata when previous metadata was
 * fetched, and is skipped otherwise.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DownloadSync extends Download {
    final static Logger log = Logger.getLogger(DownloadSync.class);

    private UUID prevArtifactSetId;
    private boolean fullClean;
    protected List<String> downloadList;
    protected List<FileMetadata> prevMeta;

    public DownloadSync(CodestationClient client,
            File destination,
            UUID artifactSetId,
            UUID prevArtifactSetId) {
        super(client, destination, artifactSetId);

        this.prevArtifactSetId = prevArtifactSetId;
        // Holds unstripped artifact paths, filled by buildDownloadList before downloadFiles reads
        // it.
        this.downloadList = new ArrayList<>();
    }

    public void setFullClean(boolean fullClean) {
        this.fullClean = fullClean;
    }

    @Override
    public void run() throws IOException {
        downloadMetadata();
        cleanup();
        buildDownloadList();
        downloadFiles();
    }

    @Override
    protected Filter getFileDownloadFilter() {
        // The list already comes from metadata filtered by the includes, excludes and offset, so
        // no prefix is added again here.
        return Filter.compile(downloadList, null);
    }

    @Override
    protected boolean skipFileDownload(Filter filter) {
        // When every entry verified as up to date, no artifact set is opened.
        return filter.getIncludes().isEmpty();
    }

    @Override
    protected void downloadMetadata() throws IOException {
        super.downloadMetadata();

        if (!fullClean && prevArtifactSetId != null) {
            log.info("Downloading metadata for artifact set "
                    + prevArtifactSetId + ".");

            try {
                Filter filter = getMetadataDownloadFilter();
                prevMeta = client.getMetadata(prevArtifactSetId, filter);
            }
            catch (FileNotFoundException e) {
                log.warn("Doing full clean: artifact set not found: "
                        + prevArtifactSetId);
            }

            log.info("Download complete.");
        }
    }

    private void cleanup() throws IOException {
        if (fullClean) {
            log.info("Running full cleanup of target directory.");
            cleanupFull();
            log.info("Cleanup complete.");
        }
        else if (prevMeta != null) {
            log.info("Running delta cleanup of target directory.");
            cleanupDelta();
            log.info("Cleanup complete.");
        }
        else {
            log.info("Skipping cleanup of target directory: no previous version"
                    + " found for delta cleanup and full cleanup not enabled");
        }
    }

    private void buildDownloadList() throws IOException {
        log.info("Scanning for out-of-date files.");
        long startValidation = System.currentTimeMillis();

        for (FileMetadata m : meta) {
            File f = toFile(m);
            // The containment check comes before verify reads the file system.
            checkInsideDestination(f, m.getPath());

            VerifyResult r = verify(f, m);
            if (r.isOK()) {
                log.info("Up-to-date: " + r.getPath());
                continue;
            }

            log.info("Out-of-date: " + r.getMessage() + ": " + r.getPath());

            String detail = r.getDetail();
            if (detail != null) {
                log.info("             " + detail);
            }

            // The full artifact path is kept, since the download filter matches the paths as the
            // server stores them.
            downloadList.add(m.getPath());
        }

        long validationDuration = System.currentTimeMillis() - startValidation;
        // Integer division truncates, so a scan under one second reports 0 seconds.
        log.info("Scan for " + meta.size() + " files complete in "
            + validationDuration / 1000 + " seconds.");
    }

    /**
     * Lists everything under the destination with the same includes and excludes, treating
     * symlinks as links rather than following them. A listed path is deleted when the new metadata
     * lacks it or its type differs. Lister paths are compared with metadata paths after the offset
     * is stripped.
     */
    private void cleanupFull() throws IOException {
        assert prevMeta == null;

        FileListerBuilder flb =
            new FileListerBuilder(destination);
        flb.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);

        if (includes != null) {
            flb.includes().addAll(includes);
        }

        if (excludes != null) {
            flb.excludes().addAll(excludes);
        }

        FileLister lister = flb.build();

        Map<String,FileMetadata> newPaths = mapByPath(meta);

        for (TypedFile tf : lister.list()) {
            File f = tf.translate(destination);

            if (!newPaths.keySet().contains(tf.path())) {
                log.info("Unneeded path: " + tf.path());

                // Skip keeping track of whether it's a directory,
                // it will be deleted recursively if so.
                delete(f);
            }
            else {
                FileMetadata m = newPaths.get(tf.path());
                if (!isSameType(tf, m)) {
                    log.info("Incorrect path type: " + tf.path());
                    delete(f);
                }
            }
        }
    }

    private void cleanupDelta() throws IOException {
        assert prevMeta != null;

        // Starts as all previous paths; after removing those still present, it holds the paths
        // that left the set.
        Map<String,FileMetadata> deletedPaths = mapByPath(prevMeta);
        Map<String,FileMetadata> newPaths = mapByPath(meta);

        deletedPaths.keySet().removeAll(newPaths.keySet());
        for (String p : deletedPaths.keySet()) {
            log.info("Unneeded path: " + p);
        }

        for (Map.Entry<String,FileMetadata> e : newPaths.entrySet()) {
            FileMetadata m = e.getValue();
            File f = new File(destination, e.getKey());
            checkInsideDestination(f, e.getKey());

            if (!f.exists()) {
                log.info("Path missing: " + e.getKey());
                continue;
            }

            // A local path of the wrong type is queued for deletion so the download can recreate
            // it.
            if (!isSameType(f, m)) {
                log.info("Incorrect path type: " + e.getKey());
                deletedPaths.put(e.getKey(), m);
            }
        }

        Iterator<String> pathIterator =
            new TreeSet<>(deletedPaths.keySet()).descendingIterator();

        while (pathIterator.hasNext()) {
            String p = pathIterator.next();
            File f = new File(destination, p);
            checkInsideDestination(f, p);
            f.delete();
            // Deletion is logged only when the path is really gone; failures stay silent.
            if (!f.exists()) {
                log.info("Deleted: " + f.getAbsolutePath());
            }
        }
    }

    private void checkInsideDestination(File f, String path)
            throws IOException {
        // The field may hold a relative path here, so it is made absolute before normalizing.
        Path base = destination.getAbsoluteFile().toPath().normalize();
        Path target = f.getAbsoluteFile().toPath().normalize();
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

    /**
     * Keys are paths relative to the destination; when two entries share a path, the later one
     * wins.
     */
    private Map<String,FileMetadata> mapByPath(List<FileMetadata> meta) {
        Map<String,FileMetadata> map = new HashMap<>();
        for (FileMetadata m : meta) {
            map.put(stripSourcePathOffset(m.getPath()), m);
        }
        return map;
    }
}
