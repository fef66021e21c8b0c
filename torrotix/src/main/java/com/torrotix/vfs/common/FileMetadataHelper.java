/*
 * Applies metadata carried by a ClientPathEntry to a local file: modification time, Unix mode and
 * ownership, and text charset; it can also create symbolic links. The constructor flags and target
 * charset set one policy that each call on the instance follows. applyEntryMetadata sets only the
 * modification time, so callers invoke applyEntryPermissions and applyCharsetMetadata separately.
 * Unix work goes through one shared static Unix helper and is skipped or refused on other
 * platforms.
 */
package com.torrotix.vfs.common;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.logging.LogUtil;
import com.torrotix.commons.util.unix.Unix;
import com.torrotix.commons.util.unix.UnixCommandUnavailableException;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A helper class to apply file metadata. 
 * 
 */
public class FileMetadataHelper {

    private static final Logger log = Logger.getLogger(FileMetadataHelper.class);
    
    /**
     * Shared by all instances; its isUnix check decides whether permission and symlink calls do
     * anything.
     */
    private static final Unix unix = new Unix();
    
    private final boolean setPermissions;
    /**
     * When true it takes precedence over setPermissions in setUnixPermissions: only execute bits
     * are added, and mode and ownership stay untouched.
     */
    private final boolean setExecuteOnly;
    /**
     * Target encoding for applyCharsetMetadata; the two-argument constructor leaves it null, which
     * turns charset conversion off.
     */
    private Charset charset;
    
    public FileMetadataHelper(boolean setPermissions, boolean setExecuteOnly, Charset charset) {
    	this.setPermissions = setPermissions;
        this.setExecuteOnly = setExecuteOnly;
        this.charset = charset;
    }
    
    public FileMetadataHelper(boolean setPermissions, boolean setExecuteOnly) {
        this.setPermissions = setPermissions;
        this.setExecuteOnly = setExecuteOnly;
    }

    /**
     * Both flags are false, so applyEntryPermissions does nothing, and no charset is set.
     */
    public FileMetadataHelper() {
    	this(false, false);
    }

    public void applyEntryMetadata(ClientPathEntry pathEntry, File file) {

        applyEntryLastModified(pathEntry, file);
    }
    
    public void applyEntryLastModified(ClientPathEntry pathEntry, File file) {
        // A null time means the entry carries none, and the file keeps its current time.
        if (pathEntry.getLastModified() != null) {
            LogUtil.logTrace(log, "Setting " + file + " last modified to " + pathEntry.getLastModified());
            file.setLastModified(pathEntry.getLastModified());
        }
        else {
            LogUtil.logTrace(log, file + " does not have a last modified metadata.");
        }
    }
    
    public void applyEntryPermissions(ClientPathEntry pathEntry, File file) {

        Set<?> permissionViews = pathEntry.getPermissionViews();
    	// With neither flag set, the views are ignored without any logging.
    	if (setPermissions || setExecuteOnly) { 
    	    if (!permissionViews.isEmpty()) {
                // Each view is handled on its own; only UnixPermissions is understood, and any
                // other type is warned about and skipped.
                for (Object permissionView : permissionViews) {
                    if (permissionView instanceof UnixPermissions) {
                        UnixPermissions srcPerms = (UnixPermissions) permissionView;
                        if (unix.isUnix()) {
                            try {
                                setUnixPermissions(file, srcPerms);
                            }
                            catch (UnixCommandUnavailableException e) {
                                // A missing Unix command is not recovered here and escapes as an
                                // unchecked exception, whereas per-file chmod or chown failures
                                // are only logged inside setUnixPermissions.
                                throw new RuntimeException("Error occurred setting Unix permissions/ownership", e);
                            }
                        }
                        else {
                            LogUtil.logTrace(log, "Ignoring Unix permissions/ownership on non-Unix platform for " + file);
                        }
                    }
                    else {
                        log.warn(file + " has unrecognized permissions of type " + permissionView.getClass());
                    }
                }
    	    }
    	    else {
    	        LogUtil.logTrace(log, file + " does not have permission metadata.");
    	    }
    	}
    }
    
    public void createSymlink(File file, String targetPath) throws IOException, UnsupportedOperationException {
        if (unix.isUnix()) {
            // Creates the link at the file's absolute path; targetPath is passed on unchanged as
            // the link's target.
            unix.ln(Unix.LinkType.SYMBOLIC, targetPath, file.getAbsolutePath());
        }
        else {
            throw new UnsupportedOperationException("Symlink creation not supported on this platform.");
        }
    }
    
    private void setUnixPermissions(File file, UnixPermissions srcPerms) 
    throws UnixCommandUnavailableException {
        // A null permission set or a file that does not exist leaves the file unchanged.
        if (srcPerms == null || !file.exists()) {
            return;
        }
        if (this.setExecuteOnly) {
            // Only set execute permissions
            if (file.isFile() && (srcPerms.isUserExecutable() || srcPerms.isGroupExecutable() || srcPerms.isOtherExecutable())) {
                // Example: source rwxr--r-- has only the user bit, so ownerOnly is true and only
                // the owner gains execute; rwxr-xr-x gives false, granting execute to everyone.
                // Execute is only ever added here, and directories are skipped.
                boolean ownerOnly = !srcPerms.isGroupExecutable() && !srcPerms.isOtherExecutable();
                file.setExecutable(true, ownerOnly);
            }
        }
        else if (setPermissions) {
            LogUtil.logTrace(log, "Setting Unix permissions/ownership on " + file.getAbsolutePath() + " to " + srcPerms);
            try {
                // A mode failure is logged and ownership is still attempted afterwards.
                unix.chmod(file, srcPerms.getMode());
            }
            catch (UnixCommandUnavailableException e) {
                // Rethrown rather than logged so applyEntryPermissions can turn it into a
                // RuntimeException.
                throw e;
            }
            catch (IOException e) {
                String message = "Unable to set file mode of " + file + ": " + e.getMessage();
                log.warn(message);
                LogUtil.logTrace(log, message, e);
            }
            try {
                // Blank or whitespace-only names count as absent, so an empty name never reaches
                // chown or chgrp.
                String user = trimToNull(srcPerms.getUser());
                String group = trimToNull(srcPerms.getGroup());
                // Both names set use chown with a group, a lone user uses chown, a lone group uses
                // chgrp, and neither changes nothing.
                if (user != null && group != null) {
                    unix.chown(file, user, group);
                }
                else if (user != null) {
                    unix.chown(file, user);
                }
                else if (group != null) {
                    unix.chgrp(file, group);
                }
            }
            catch (UnixCommandUnavailableException e) {
                throw e;
            }
            catch (IOException e) {
                String message = "Unable to set ownership of " + file + ": " + e.getMessage();
                log.warn(message);
                LogUtil.logTrace(log, message, e);
            }
        }
    }
    
    /**
     * Returns the trimmed string, or null for null or whitespace-only input; for example " staff "
     * gives "staff" and "  " gives null.
     */
    private String trimToNull(String str) {
        String res = null;
        if (str != null) {
            str = str.trim();
            if (str.length() != 0) {
                res = str;
            }
        }
        
        return res;
    }

    /**
     * Re-encodes the file's text in place from the entry's charset into the configured one.
     */
    public void applyCharsetMetadata(ClientPathEntry pathEntry, File file) {
        File originalFile = null;

        // figure out if we need to do anything at all
        if (pathEntry.getCharset() != null && null != charset && !pathEntry.getCharset().equals(charset)) {
            try {
                log.info("Changing Charset of " + file.getName() + " from: " + pathEntry.getCharset().name() + " to: " +charset.name());

                // The current bytes are kept in a temporary copy so the file itself can be
                // overwritten while its old content is read from the copy; the charset name serves
                // only as the temp file suffix.
                originalFile = File.createTempFile("temp", pathEntry.getCharset().name());

                IO.copy(file, originalFile);
                Reader input = IO.reader(originalFile, pathEntry.getCharset());
                // Decodes the copy with the source charset and writes the text back over the file
                // in the target charset.
                IO.copy(input, file , charset);

            }
            catch (IOException e){
                // Failures are logged, not thrown, so the caller carries on.
                log.error("Failed to change character coding of: " + file.getName(), e);
            } finally {
                if(originalFile != null) {
                    // The temporary copy is removed on success and on failure alike.
                    originalFile.delete();
                }
            }
        }else{
            log.debug("No Charset conversion necessary source: " + pathEntry.getCharset() + " dest: " +charset);
        }
    }

}
