/*
 * Writes every entry of one artifact set into a caller-supplied zip stream, keeping Unix modes and
 * modification times. An Aggregate over a StreamFactoryArtifactSet supplies a reader, which is
 * used in two passes. First, directories are taken from the item table and written as empty
 * entries. Then the reader's file and symlink streams are each copied into an entry of their own.
 * An optional path prefix goes before every entry name. The zip is neither finished nor closed
 * here, so it stays with the caller.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateReader;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.zipwriter.InfoZipUtil;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

class CodestationServiceImplAddToZip {
    
    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final UUID id;
    private final ZipArchiveOutputStream zip;
    private final String pathPrefix;
    
    CodestationServiceImplAddToZip(
        ArtifactSetManager asm, BlobManager bm, 
        UUID id, ZipArchiveOutputStream zip, String pathPrefix)
    {
        // The prefix is sanitized and validated once here, so a bad prefix fails with
        // IllegalArgumentException before any data is read.
        if (pathPrefix != null) {
            pathPrefix = Aggregate.sanitizePath(pathPrefix);
            if (!Aggregate.isPathValid(pathPrefix)) {
                throw new IllegalArgumentException("invalid path");
            }
        }
        
        this.asm = asm;
        this.bm = bm;
        this.id = id;
        this.zip = zip;
        this.pathPrefix = pathPrefix;
    }
            
    void run()
    throws IOException {
        
        StreamFactory factory = 
            new StreamFactoryArtifactSet(asm, bm, id);
        
        Aggregate aggr = new Aggregate(null, null, factory);
        // The reader is closed in the outer finally even if writing a zip entry fails.
        AggregateReader reader = aggr.openReader(null);
        
        try {          
            //  dirs  //
            
            for (AggregateItem item : reader.getTable()) {
                switch (item.getType()) {
                case Aggregate.DIR: // directory
                    InfoZipUtil.Type type = 
                        InfoZipUtil.Type.DIRECTORY;
                    
                    // Octal 0755 (rwxr-xr-x) is the default when the item carries no Unix mode.
                    int mode = 0755;
                    if (item.getUnixMode() != null) { 
                        mode = item.getUnixMode(); 
                    }
                    
                    String path = item.getPath();
                    if (pathPrefix != null) {
                        // With prefix "out" and item path "a/b" the name becomes "out/a/b", and
                        // the entry below is "out/a/b/".
                        path = pathPrefix + "/" + path;
                    }
                    
                    // The trailing slash is what marks the entry as a directory in the zip.
                    ZipArchiveEntry entry = new ZipArchiveEntry(
                        path + "/");
                    entry.setUnixMode(InfoZipUtil.createUnixMode(type, mode));
                    // setTime drops an extended timestamp field, so it goes before the field.
                    entry.setTime(item.getLastModified());
                    entry.addExtraField(InfoZipUtil.createTimestampField(
                        item.getLastModified()));
                    zip.putArchiveEntry(entry);
                    // Directory entries carry no data, so each is closed right after being put.
                    zip.closeArchiveEntry();
                }
            }
            
            //  files  //
            
            AggregateInputStream in;
            while ((in = reader.read()) != null) {
                try {
                    AggregateItem item = in.getItem();
                    
                    InfoZipUtil.Type type = null;
                    // Only files and symlinks get entries here; any other type is skipped,
                    // directories having been written in the first pass.
                    switch (item.getType()) {
                    case Aggregate.FILE: // file
                        type = InfoZipUtil.Type.FILE;
                        break;
                    case Aggregate.SYMLINK: // symlink
                        type = InfoZipUtil.Type.SYMLINK;
                        break;
                    }
                    if (type == null) {
                        // continue still runs the finally block, so the skipped item's stream is
                        // closed.
                        continue;
                    }
                    
                    // Files and symlinks default to octal 0644 (rw-r--r--) when no mode is
                    // recorded.
                    int mode = 0644;
                    if (item.getUnixMode() != null) {
                        mode = item.getUnixMode();
                    }
                    
                    String path = item.getPath();
                    if (pathPrefix != null) {
                        path = pathPrefix + "/" + path;
                    }
                    
                    ZipArchiveEntry entry = 
                        new ZipArchiveEntry(path);
                    entry.setUnixMode(InfoZipUtil.createUnixMode(type, mode));
                    entry.setTime(item.getLastModified());                
                    entry.addExtraField(InfoZipUtil.createTimestampField(
                        item.getLastModified()));
                    zip.putArchiveEntry(entry);
                    // Copies the item's content into the entry, which is opened just before and
                    // closed just after.
                    IO.copy(in, zip);
                    zip.closeArchiveEntry();
                }
                finally {
                    in.close();
                }
            }
        }
        finally {
            reader.close();
        }
    }
}
