package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A builder class for ClientPathEntry.
 * @see ClientPathEntry
 */
public class ClientPathEntryBuilder {
    String path;
    Hash contentHash;
    FileType type;
    long length;
    Long lastModified;
    String linkPath;
    Set<?> permissionViews;
    /**
     * Additional hashes accumulate across calls rather than being replaced.
     */
    List<Hash> additionalHashes = new ArrayList<Hash>();
    int version;
    Charset charset;
    private String[] extensions;
    private String[] includes;
    private String[] excludes;
    private String pathPrefix;
    private FileListerBuilder.Symlinks symlinks;
    private FileListerBuilder.Permissions permissions;
    private FileListerBuilder.Directories directories;
    private String[] hashAlgorithms;
    private File baseFile;
    /**
     * Required. Sets the path for the ClientPathEntry.
     * @param path the path for the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder path(String path) {
        this.path = path;
        return this;
    }

    /**
     * Optional. Sets the base directory whose files are listed by buildEntries().
     * @param baseFile the base directory
     * @return this
     */
    public ClientPathEntryBuilder baseFile(File baseFile) {
        this.baseFile = baseFile;
        return this;
    }

    /**
     * Optional. Sets the required hash value for the Hash representing the entry path.
     * @param contentHash the hash for the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder hash(Hash contentHash) {
        this.contentHash = contentHash;
        return this;
    }

    /**
     * Required. Sets the FileType type of the entry path.
     * @param type the FileType of the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder type(FileType type) {
        this.type = type;
        return this;
    }

    /**
     * Optional. Sets the length of the ClientPathEntry.
     * @param length the length of the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder length(long length) {
        this.length = length;
        return this;
    }

    /**
     * Optional. Sets the lastModified timstamp of the ClientPathEntry.
     * @param lastModified the lastModified timestamp of the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder lastModified(Long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Optional. Sets the link path if the ClientPathEntry is a symlink.
     * @param linkPath the link path of the ClientPathEntry if it is a symlink
     * @return this
     */
    public ClientPathEntryBuilder linkPath(String linkPath) {
        this.linkPath = linkPath;
        return this;
    }

    /**
     * Optional. Sets the set of views implied by the ClientPathEntry.
     * @param permissionViews the permissionViews for the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder permissionsViews(Set<?> permissionViews) {
        this.permissionViews = permissionViews;
        return this;
    }

    /**
     * Optional. Sets the permissions policy used when listing files.
     * @param permissions the permissions for the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder permissions(FileListerBuilder.Permissions permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Optional. Sets the list of additional hashes for the ClientPathEntry.
     * @param additionalHashes additional hashes for the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder additionalHashes(List<Hash> additionalHashes) {
        // A null list is ignored and leaves the existing hashes unchanged.
        if (additionalHashes != null) {
            for (Hash hash : additionalHashes) {
                this.additionalHashes.add(hash);
            }
        }
        return this;
    }

    /**
     * Optional. Sets the version for the ClientPathEntry.
     * @param version the version for the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder version(int version) {
        this.version = version;
        return this;
    }

    /**
     * Optional. Sets the Charset for the ClientPathEntry.
     * @param charset the Charset for the ClientPathEntry
     * @return this
     */
    public ClientPathEntryBuilder charset(Charset charset) {
        this.charset = charset;
        return this;
    }

    /**
     * File extensions whose REGULAR entries get the charset in buildEntries().
     * @param extensions to be converted to regex for regexMatchers in buildEntries()
     * @return this builder
     */
    public ClientPathEntryBuilder extensions(String[] extensions) {
        this.extensions = extensions;
        return this;
    }
    
    public ClientPathEntry build() {
        return new ClientPathEntry(this);
    }

    /**
     * The file patterns which should be included in the file list.
     *
     * @param includes  glob filter patterns, may be null
     * @return this
     */
    public ClientPathEntryBuilder includes(String [] includes) {
        this.includes = includes;
        return this;
    }

    /**
     * The file patterns which should be excluded from the file list.
     *
     * @param excludes  glob filter patterns, may be null
     * @return this
     */
    public ClientPathEntryBuilder excludes(String [] excludes) {
        this.excludes = excludes;
        return this;
    }

    /**
     * Path prefix for the paths of all file entries.
     *
     * @param pathPrefix  all paths within the set are prefixed with
     * this value, may be null
     * @return this
     */
    public ClientPathEntryBuilder pathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        return this;
    }

    /**
     * Sets the policy for dealing with symlinks.
     *
     * @see FileListerBuilder.Symlinks
     *
     * @param symlinks  the symlink policy
     *
     * @return this
     */
    public ClientPathEntryBuilder symlinks(FileListerBuilder.Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }

    /**
     * Sets the policy for excluding empty directories.
     * @param directories  the directory policy
     * @return this
     */
    public ClientPathEntryBuilder directories(FileListerBuilder.Directories directories) {
        this.directories = directories;
        return this;
    }

    /**
     * Hash algorithm to use for each file entry in the file set.
     *
     * @param hashAlgorithms algorithms to use, first computed hash will be marked as the "contentHash" for the entry
     * @return this
     */
    public ClientPathEntryBuilder hashAlgorithms(String ... hashAlgorithms) {
        this.hashAlgorithms = hashAlgorithms;
        return this;
    }

    /**
     * Returns entries for the files listed in the baseFile.
     * @return the entries
     * @throws IOException if there are I/O problems
     * @throws NoSuchAlgorithmException if the hashAlgorithms were bogus
     */
    public ClientPathEntry[] buildEntries()
            throws NoSuchAlgorithmException, IOException {

        // baseFile must be set before buildEntries is called; it is the root for both listing and
        // reading file lengths.
        FileListerBuilder builder = new FileListerBuilder(baseFile);
        
        if (includes != null) {
            builder.include(includes);
        }
        if (excludes != null) {
            builder.exclude(excludes);
        }
        if (!StringUtil.isEmpty(pathPrefix)) {
            // The prefix is normalized to forward slashes with no leading or trailing slash, so
            // "\\a\\b\\" becomes "a/b" and paths join as "a/b/file".
            pathPrefix = pathPrefix.replace('\\', '/');
            while (pathPrefix.endsWith("/")) {
                pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);
            }
            while (pathPrefix.startsWith("/")) {
                pathPrefix = pathPrefix.substring(1);
            }
        }

        // A null extension list becomes empty so the charset loop below simply does nothing.
        if (extensions == null) {
            extensions = new String[0];
        }
        
        builder.permissions(this.permissions);
        builder.symlinks(this.symlinks);
        builder.directories(this.directories);

        FileLister lister = builder.build();
        List<TypedFile> entryList = lister.list();
        List<ClientPathEntry> pathEntryList = new ArrayList<ClientPathEntry>();
        
        // The prefix itself is added as a directory entry of its own, ahead of the listed files.
        if (!StringUtil.isEmpty(pathPrefix)) {
            pathEntryList.add(new ClientPathEntryBuilder().path(pathPrefix).type(FileType.DIRECTORY).build());
        }

        for (TypedFile typedFile : entryList) {
            String path = typedFile.path();
            File file = new File(baseFile, path);
            // Length and timestamp come from the file on disk, not from the lister.
            long length = file.length();
            long lastModified = file.lastModified();
            String linkPath = typedFile.linkPath();
            Set<?> permissionViews = typedFile.permissionViews();

            if (!StringUtil.isEmpty(pathPrefix)) {
                // The prefix is added after the file is located on disk, so the on-disk path stays
                // relative to baseFile.
                path = pathPrefix + "/" + path;
            }

            if (FileType.REGULAR.equals(typedFile.type())) {
                // The first algorithm's hash becomes the content hash and the rest stay as
                // additional hashes, so hashAlgorithms must yield at least one hash or remove(0)
                // throws.
                List<Hash> hashes = Hash.hashesForFile(file, hashAlgorithms);
                // Remove the first hash so it can be used as the content hash
                Hash hash = hashes.remove(0);
                pathEntryList.add(ClientPathEntry.createFile(path, null,
                        hash, length, lastModified, permissionViews, hashes));
            }
            else if (FileType.DIRECTORY.equals(typedFile.type())) {
                pathEntryList.add(ClientPathEntry.createDirectory(path, lastModified, permissionViews));
            }
            else if (FileType.SYMLINK.equals(typedFile.type())) {
                pathEntryList.add(ClientPathEntry.createSymlink(path, linkPath, lastModified, permissionViews));
            }
        }
        
        Matcher matcher = null;
        Pattern pattern = null;
        for (String extension : extensions) {
            // Each extension is inserted into the regex as given, so regex characters in it keep
            // their meaning; "txt" matches any name ending in ".txt".
            pattern = Pattern.compile(".*\\." + extension);
            for (ClientPathEntry pathEntry : pathEntryList) {
                if (pathEntry.getType().equals(FileType.REGULAR)) {
                    matcher = pattern.matcher(pathEntry.getName());
                    if (matcher.matches()) {
                        // Only regular files get the charset, and a null charset is applied just
                        // as given.
                        pathEntry.setCharset(charset);
                    }
                }
            }
        }

        return pathEntryList.toArray(new ClientPathEntry[pathEntryList.size()]);
    }
}
