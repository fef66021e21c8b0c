/*
 * Uploads the tree under source into one artifact set, either with file contents or as metadata
 * only. Setters configure filters, text-file charset tagging and permission capture before run.
 * run lists the tree and turns each directory, regular file and symlink into a FileMetadata with a
 * content stream. It adds them all to one builder and commits once. print sends progress to
 * messageStream when one is set and to the logger otherwise.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/*
 * Primary operation for uploading files.
 */
public class Upload {

    /*----------------------------------------------------------------
     * STATIC
     *--------------------------------------------------------------*/
    private static final Logger log
            = Logger.getLogger(DownloadBase.class);
    
    
    
    /*----------------------------------------------------------------
     * INSTANCE
     *--------------------------------------------------------------*/
    // in
    protected PrintStream messageStream;
    protected CodestationClient client;
    protected File source;
    protected UUID artifactSetId;
    protected List<String> includes;
    protected List<String> excludes;
    /**
     * Normalized by setTextFileExtensions to start with exactly one dot; setCharset tags paths
     * ending in any of them with textFileCharset.
     */
    protected List<String> textFileExtensions;
    protected Charset textFileCharset;
    /**
     * Decides both whether the lister reads permissions and whether setPerms copies user, group
     * and mode.
     */
    protected boolean saveExecuteBits;
    protected boolean metadataOnly;

    
    /*----------------------------------------------------------------
     * BEAN METHODS
     *--------------------------------------------------------------*/
    public Upload(CodestationClient client, File source, UUID artifactSetId) {
        this.client = client;
        this.source = source;
        this.artifactSetId = artifactSetId;
    }
    
    public void setMessageStream(PrintStream messageStream) {
        this.messageStream = messageStream;
    }

    public void setIncludes(List<String> includes) {
        // The list is copied, so later changes to the caller's list do not affect this upload;
        // null leaves no include filter.
        if (includes != null) {
            includes = new ArrayList<String>(includes);
        }
        this.includes = includes;
    }

    public void setExcludes(List<String> excludes) {
        // Copied like includes; null adds no excludes.
        if (excludes != null) {
            excludes = new ArrayList<String>(excludes);
        }
        this.excludes = excludes;
    }

    public void setTextFileExtensions(List<String> textFileExtensions) {
        if (textFileExtensions != null) {
            List<String> exts = new ArrayList<String>(textFileExtensions
                    .size());
            for (String ext : textFileExtensions) {
                // Each entry is trimmed, loses all leading dots, is trimmed again and gets exactly
                // one dot, so ' ..txt ' and '. txt' both become '.txt'. Entries that are empty
                // after this, such as '.', are dropped.
                ext = ext.trim();
                while (ext.startsWith(".")) {
                    ext = ext.substring(1);
                }
                ext = ext.trim();
                if (ext.length() > 0) {
                    ext = "." + ext;
                    exts.add(ext);
                }
            }
            textFileExtensions = exts;
        }
        this.textFileExtensions = textFileExtensions;
    }
    
    public void setTextFileCharset(Charset textFileCharset) {
        this.textFileCharset = textFileCharset;
    }

    public void setSaveExecuteBits(boolean saveExecuteBits) {
        this.saveExecuteBits = saveExecuteBits;
    }

    public void setMetadataOnly(boolean metadataOnly) {
        this.metadataOnly = metadataOnly;
    }

    /*--------------------------------------------------------------------
     * MAIN
     *------------------------------------------------------------------*/
    public void run() throws IOException {
        print("Uploading files in " + source.getAbsolutePath());
        
        FileListerBuilder flb = new FileListerBuilder(source);
        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        flb.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        
        // Permissions are requested from the lister only when execute bits are to be saved.
        if (saveExecuteBits) {
            flb.permissions(FileListerBuilder.Permissions.FILE_EXECUTE_ONLY);
        }
        
        if (includes != null) {
            flb.includes().addAll(includes);
        }
        
        if (excludes != null) {
            flb.excludes().addAll(excludes);
        }

        List<TypedFile> files = flb.build().list();
        // Returns before any builder is created, so an empty listing creates no upload.
        if (files.isEmpty()) {
            print("Found no files");
            return;
        }



        // Set only after commit succeeds; the finally block uses it to decide whether to report an
        // abort.
        boolean committed = false;

        ArtifactSetBuilder builder;
        if (metadataOnly) {
            builder = client.createMetadataOnlyBuilder(artifactSetId);
        }
        else {
            builder = client.createBuilder(artifactSetId);
        }

        try {
            for (TypedFile f : files) {
                File file = f.translate(source);

                // A FileNotFoundException anywhere in this block, such as for a file removed after
                // listing, skips only that entry; other IOExceptions end the whole upload.
                try {
                    FileMetadata.Type type;
                    InputStream content;

                    switch (f.type()) {
                    case DIRECTORY:
                        type = FileMetadata.Type.DIRECTORY;
                        content = null;
                        break;

                    case REGULAR:
                        type = FileMetadata.Type.FILE;
                        content = new FileInputStream(file);
                        break;

                    case SYMLINK:
                        type = FileMetadata.Type.SYMLINK;
                        String linkTarget = f.linkPath();
                        // A symlink's content is its target path as UTF-8 bytes, not the content
                        // of what it points to.
                        content = new ByteArrayInputStream(
                                linkTarget.getBytes(IO.utf8()));
                        break;

                    // Any other listed type stops the whole upload, and the outer finally aborts
                    // the builder.
                    default: throw new RuntimeException(
                            "Missing case: " + f.type());
                    }

                    try {
                        // Type and path come from the listing entry, while the last-modified time
                        // is read from the translated file on disk.
                        FileMetadata meta = new FileMetadata(type, f.path(), 0);
                        meta.setLastModified(file.lastModified());
                        setCharset(meta);
                        setPerms(meta, f.permissionView(UnixPermissions.class));

                        print("Uploading: " + meta.getPath());
                        builder.addItem(meta, content);
                    }
                    finally {
                        // Directories have no stream; a file or link stream is closed after
                        // addItem whether or not addItem succeeds.
                        if (content != null) {
                            content.close();
                        }
                    }
                }
                catch (FileNotFoundException swallow) {
                    // skip files that can no longer be opened
                }
            }

            // Commit happens once, after every entry has been added.
            builder.commit();
            committed = true;
            print("Files committed");
        }
        finally {
            builder.abort();
            // The abort message appears only when an exception left commit unreached.
            if (!committed) {
                print("Upload aborted due to error");
            }
        }
    }


    private void setCharset(FileMetadata meta) {
        // No tagging unless both a charset and at least one extension are set.
        if (textFileCharset == null || textFileExtensions == null
                || textFileExtensions.isEmpty()) {
            return;
        }
        // The first extension that ends the path wins; matching is a case-sensitive suffix test,
        // so '.txt' tags 'a.txt' but not 'a.TXT'.
        for (String ext : textFileExtensions) {
            if (meta.getPath().endsWith(ext)) {
                meta.setCharset(textFileCharset.name());
                break;
            }
        }
    }

    private void setPerms(FileMetadata meta, UnixPermissions perms) {
        // Nothing is recorded unless execute bits are being saved and the entry has a permission
        // view.
        if (!saveExecuteBits || perms == null) {
            return;
        }
        String user = perms.getUser();
        String group = perms.getGroup();
        int mode = perms.getMode();

        // Empty user or group names are stored as null, while the mode is copied as is.
        if (user != null && user.length() == 0) {
            user = null;
        }

        if (group != null && group.length() == 0) {
            group = null;
        }

        meta.setUnixUser(user);
        meta.setUnixGroup(group);
        meta.setUnixMode(mode);
    }


    private void print(String msg) {
        if (messageStream == null) {
            log.info(msg);
        }
        else {
            messageStream.println(msg);
        }
    }
}
