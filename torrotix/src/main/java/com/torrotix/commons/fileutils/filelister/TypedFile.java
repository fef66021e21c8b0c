/*
 * Describes one listed entry by its base-relative path, its kind and its permission views. The
 * static factories choose the subclass: create asks the file system whether the path is a link, a
 * directory or something else, and createNoSymlinks skips the link check. Paths are normalized to
 * forward slashes with no leading slash, so entries from any platform compare alike and can be
 * joined to any base again with translate.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class TypedFile {
    private static final Logger log = Logger.getLogger(TypedFile.class);

    /**
     * The path is resolved against the absolute base. A null result from readlink means the path
     * is not a link, and only then is isDirectory consulted, so a link to a directory still
     * becomes a SYMLINK entry with no permission views.
     */
    public static TypedFile create(File base, String path, Set<?> permissionViews) throws IOException {
        File actualFile = new File(base.getAbsoluteFile(), path);
        String linkPath = FileUtils.readlink(actualFile);

        if (linkPath == null) {
            if (actualFile.isDirectory()) {
                return createDirectory(path, permissionViews);
            }
            return createRegular(path, permissionViews);
        }
        return createSymlink(path, linkPath);
    }

    public static TypedFile createNoSymlinks(File base, String path, Set<?> permissionViews) throws IOException {
        // isDirectory follows links, so a link here is typed by its target.
        File file = new File(base, path);
        if (file.isDirectory()) {
            return createDirectory(path, permissionViews);
        }
        else {
            return createRegular(path, permissionViews);
        }
    }

    public static TypedFile createRegular(String path, Set<?> permissionViews) {
        if (log.isDebugEnabled()) {
            log.debug("Creating regular file for path " + path);
        }
        return new RegularFile(path, permissionViews);
    }

    public static TypedFile createRegular(String path) {
        return createRegular(path, Collections.emptySet());
    }

    public static TypedFile createDirectory(String path, Set<?> permissionViews) {
        if (log.isDebugEnabled()) {
            log.debug("Creating directory file for path " + path);
        }
        return new DirectoryFile(path, permissionViews);
    }

    public static TypedFile createDirectory(String path) {
        return createDirectory(path, Collections.emptySet());
    }

    public static TypedFile createSymlink(String path, String linkPath) {
        if (log.isDebugEnabled()) {
            log.debug("Creating symlink file for path " + path);
        }
        return new SymlinkFile(path, linkPath);
    }

    // static Comparator that sorts TypedFile objects by file path
    public static Comparator<TypedFile> PATH_ORDER = new Comparator<TypedFile>() {
        public int compare(TypedFile l, TypedFile r) {
            return l.path().compareTo(r.path());
        }

    };

    private final String path;
    private final PermissionViewMap permissionViews;

    protected TypedFile(String path, Set<?> permissionViews) {
        if (path == null) {
            throw new NullPointerException("path");
        }

        // paths are stored with forward slashes
        path = path.replace('\\', '/');
        path = path.replace(File.separatorChar, '/');

        // path components are relative to base
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        this.path = path;
        // PermissionViewMap rejects a null set, null members and two views of the same class, so
        // bad views fail when the entry is built.
        this.permissionViews = new PermissionViewMap(permissionViews);
    }

    /**
     * Return a File object whose path matches this entry within {@code base}.
     *
     * @param base the directory this entry is relative to
     * @return the file object
     */
    public File translate(File base) {
        if (base == null) {
            throw new NullPointerException("base");
        }
        return new File(base, path());
    }

    @Override
    public String toString() {
        return type() + " " + path();
    }

    public <T> T permissionView(Class<T> viewClass) {
        return permissionViews.get(viewClass);
    }

    public Set<?> permissionViews() {
        return permissionViews.all();
    }

    public String path() {
        return path;
    }

    public abstract String linkPath();

    public abstract FileType type();
}
