/*
 * Brings a destination directory into line with one or more artifact sets by comparing local files
 * with the sets' file metadata and downloading only what differs. run calls four steps in a fixed
 * order. collectMeta fills path2meta and path2version, and clean deletes local entries that have
 * no metadata. scan verifies each expected file and queues failures in downloadList, and
 * downloadFiles fetches each queue through the inherited download logic. downloadId and
 * downloadFilter are set for each artifact set just before the inherited download runs, and the
 * overridden getters hand them back to it.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Sync
extends Download {

    /*----------------------------------------------------------------
     * STATIC
     *--------------------------------------------------------------*/
    private static final Logger log
            = Logger.getLogger(Sync.class);


    /*----------------------------------------------------------------
     * INSTANCE
     *--------------------------------------------------------------*/
    
    /*
     * constructed
     */
    protected Map<String,FileMetadata> path2meta
            = new HashMap<String,FileMetadata>();
    /**
     * Records which artifact set supplies each stripped path; scan uses it to group failed files
     * by set, so each set is downloaded in one pass.
     */
    protected Map<String,UUID> path2version
            = new HashMap<String,UUID>();
    /**
     * Failed files grouped by artifact set id, filled by queueDownload; an empty map means nothing
     * needs downloading.
     */
    protected Map<UUID,List<FileMetadata>> downloadList
            = new HashMap<UUID,List<FileMetadata>>();
    
    
    /*
     * in-process
     */
    protected UUID downloadId;
    /**
     * Current set's id and file filter; downloadFiles overwrites both before each inherited
     * download call, which reads them back through the overridden getters.
     */
    protected Filter downloadFilter;

   
    /*----------------------------------------------------------------
     * main
     *--------------------------------------------------------------*/
    public Sync(CodestationClient client, File destination, List<UUID> artifactSetIds) {
        super(client, destination, artifactSetIds);
    }
    
    
    public void run() throws IOException {
        // The order matters: clean and scan read the maps collectMeta fills, and downloadFiles
        // reads the queue scan builds.
        collectMeta();
        clean();
        scan();
        downloadFiles();
    }
    
    
    /*----------------------------------------------------------------
     * collect metadata
     *--------------------------------------------------------------*/
    protected void collectMeta() throws IOException {
        Filter filter = getMetadataDownloadFilter();
        for (UUID id : artifactSetIds) {
            log.info("Downloading metadata for artifact set " + id + ".");
            List<FileMetadata> meta = client.getMetadata(id, filter);
            for (FileMetadata m : meta) {
                // Keys are the stripped paths, so they can match the paths the lister returns in
                // clean. When two sets hold the same path, the set later in artifactSetIds
                // overwrites both maps, so its version wins.
                String p = stripSourcePathOffset(m.getPath());
                path2meta.put(p, m);
                path2version.put(p, id);
            }
        }
    }
    
    
    /*----------------------------------------------------------------
     * find files in destination which are not part of the sync and
     * delete
     *--------------------------------------------------------------*/
    protected void clean() throws IOException {
        log.info("Removing unnecessary files.");
        FileListerBuilder flb = new FileListerBuilder(destination);
        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        flb.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        flb.permissions(FileListerBuilder.Permissions.NONE);
        List<TypedFile> files = flb.build().list();
        
        for (TypedFile f : files) {
            File file = f.translate(destination);
            // Directories and symlinks are listed too, so any listed entry whose path is not a
            // key, including an unexpected directory, is deleted.
            FileMetadata meta = path2meta.get(f.path());
            if (meta == null) {
                delete(file);
            }
        }
    }
    
    
    /*----------------------------------------------------------------
     * verify existing files against metadata and queue failed files
     * for download
     *--------------------------------------------------------------*/
    protected void scan() throws IOException {
        log.info("Scanning for differences.");
        for (Map.Entry<String,FileMetadata> e : path2meta.entrySet()) {
            String path = e.getKey();
            FileMetadata meta = e.getValue();
            UUID id = path2version.get(path);
            // The local file is located from the metadata itself rather than from the stripped
            // key.
            File file = toFile(meta);
            
            VerifyResult r = verify(file, meta);
            if (r.isOK()) {
                log.info("Success: " + r.getPath());
            }
            else {
                log.info("Fail: " + r.getMessage() + ": " + r.getPath());
                
                if (r.getDetail() != null) {
                    log.info("      " + r.getDetail());
                }
                
                log.info("      queueing for download");
                // Queued under the set that supplied this path, so it is downloaded from that set.
                queueDownload(id, meta);
            }
        }
        
        // Queued files that still exist locally are deleted first, so each queued path is absent
        // when downloadFiles runs.
        if (!downloadList.isEmpty()) {
            log.info("Removing different files.");
            for (List<FileMetadata> ms : downloadList.values()) {
                for (FileMetadata m : ms) {
                    File f = toFile(m);
                    if (f.exists()) {
                        delete(f);
                    }
                }
            }
        }
    }
    
    
    /*----------------------------------------------------------------
     * download the necessary files
     *--------------------------------------------------------------*/
    @Override
    protected void downloadFiles() throws IOException {
        System.out.println();
        
        if (downloadList.isEmpty()) {
            log.info("File download not required.");
            return;
        }

        
        for (Map.Entry<UUID,List<FileMetadata>> e : downloadList.entrySet()) {            
            UUID id = e.getKey();
            List<String> paths = new ArrayList<String>();
            for (FileMetadata m : e.getValue()) {
                // The filter uses the metadata's original path, not the stripped key used in
                // path2meta.
                paths.add(m.getPath());
            }
            
            log.info("Downloading files from artifact set " + id);
            // Both fields must be set before super.downloadFiles, which reads them through
            // getFileDownloadFilter and getFileDownloadArtifactSetId.
            downloadId = id;
            downloadFilter = Filter.compile(paths, null);
            // A set whose compiled filter ends up with no includes is skipped without a download.
            if (!downloadFilter.getIncludes().isEmpty()) {
                super.downloadFiles();
                System.out.println();
            }
        }
        
        log.info("All files downloaded.");
    }
    
    @Override
    protected Filter getFileDownloadFilter() {
        return downloadFilter;
    }
    
    @Override
    protected UUID getFileDownloadArtifactSetId() {
        return downloadId;
    }
    
    
    /*----------------------------------------------------------------
     * UTILITY
     *--------------------------------------------------------------*/
    protected void queueDownload(UUID versionId, FileMetadata meta) {
        // Creates the list for a set on its first failed file and appends later failures to it.
        List<FileMetadata> metas = downloadList.get(versionId);
        if (metas == null) {
            metas = new ArrayList<FileMetadata>();
            downloadList.put(versionId, metas);
        }
        metas.add(meta);
    }
}
