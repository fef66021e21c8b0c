package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.ModeParseException;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This class represents the content-related metadata for a
 * specific path in a workspace or a component.
 */
public class ClientPathEntry implements ClientObject, Comparable<ClientPathEntry> {
    /**
     * Matches exactly three colon-separated fields, each possibly empty, as written by
     * getStringPermissions, e.g. "755:root:wheel" gives mode "755", user "root", group "wheel". A
     * user or group containing ':' will not match.
     */
    private static final Pattern unixPermsPattern = Pattern.compile("([^:]*):([^:]*):([^:]*)");

    /**
     * Create a new client directory entry
     * @param path The entry path
     * @param lastModified Timestamp
     * @param permissionViews Permission views
     * @return ClientPathEntry
     */
    public static ClientPathEntry createDirectory(String path, Long lastModified, Set<?> permissionViews) {
        return new ClientPathEntryBuilder()
            .path(path)
            .type(FileType.DIRECTORY)
            .length(0L)
            .lastModified(lastModified)
            .permissionsViews(permissionViews)
            .version(1)
            .build();
    }

    /**
     * Create a new client file entry
     * @param path The entry path
     * @param hash ContentHash
     * @param length Content length
     * @param lastModified Timestamp
     * @param permissionViews Permission views
     * @return ClientPathEntry
     */
    public static ClientPathEntry createFile(String path, Hash hash, long length, Long lastModified, Set<?> permissionViews) {
        // No version is set here, so it keeps the builder's default instead of the 1 used by the
        // other factory methods.
        return new ClientPathEntryBuilder()
            .path(path)
            .hash(hash)
            .type(FileType.REGULAR)
            .length(length)
            .lastModified(lastModified)
            .permissionsViews(permissionViews)
            .build();

    }

    /**
     * Create a new client file entry
     * @param path The entry path
     * @param characterEncoding File charset
     * @param hash ContentHash
     * @param length Content length
     * @param lastModified Timestamp
     * @param permissionViews Permission views
     * @return ClientPathEntry
     */
    public static ClientPathEntry createFile(String path, Charset characterEncoding, Hash hash, long length, Long lastModified, Set<?> permissionViews) {
        // No version is set here, so it keeps the builder's default instead of the 1 used by the
        // other charset overload.
        return new ClientPathEntryBuilder()
            .path(path)
            .type(FileType.REGULAR)
            .charset(characterEncoding)
            .hash(hash)
            .length(length)
            .lastModified(lastModified)
            .permissionsViews(permissionViews)
            .build();

    }

    /**
     * Create a new client file entry
     * @param path The entry path
     * @param characterEncoding File charset
     * @param hash ContentHash
     * @param length Content length
     * @param lastModified Timestamp
     * @param permissionViews Permission views
     * @param additionalHashes additional hashes to represent the file
     * @return ClientPathEntry
     */
    public static ClientPathEntry createFile(String path, Charset characterEncoding, Hash hash, long length, Long lastModified, Set<?> permissionViews, List<Hash> additionalHashes) {
        return new ClientPathEntryBuilder()
            .path(path)
            .type(FileType.REGULAR)
            .charset(characterEncoding)
            .hash(hash)
            .length(length)
            .lastModified(lastModified)
            .permissionsViews(permissionViews)
            .additionalHashes(additionalHashes)
            .version(1)
            .build();

    }

    /**
     * Create a new client symlink entry
     * @param path The entry path
     * @param linkPath The symlink target
     * @param lastModified Timestamp
     * @param permissionViews Permission views
     * @return ClientPathEntry
     */
    public static ClientPathEntry createSymlink(String path, String linkPath, Long lastModified, Set<?> permissionViews) {
        return new ClientPathEntryBuilder()
                .path(path)
                .type(FileType.SYMLINK)
                .length(0L)
                .lastModified(lastModified)
                .linkPath(linkPath)
                .permissionsViews(permissionViews)
                .version(1)
                .build();
    }

    /**
     * Creates ClientPathEntryBuilder build output from the filesystem.
     * @param baseFile
     * @param includes
     * @param excludes
     * @param includeDirs
     * @param createUnixPermissions
     * @param followSymlinks
     * @param hashAlgorithm
     * @return ClientPathEntry[]
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static ClientPathEntry[] createPathEntriesFromFileSystem(
            File baseFile,
            String[] includes,
            String[] excludes,
            FileListerBuilder.Directories includeDirs,
            FileListerBuilder.Permissions createUnixPermissions,
            FileListerBuilder.Symlinks followSymlinks,
            String hashAlgorithm) throws IOException, NoSuchAlgorithmException {
        return new ClientPathEntryBuilder()
            .baseFile(baseFile)
            .includes(includes)
            .excludes(excludes)
            .directories(includeDirs)
            .permissions(createUnixPermissions)
            .symlinks(followSymlinks)
            .hashAlgorithms(hashAlgorithm)
            .buildEntries();
    }

    /**
     * Creates ClientPathEntryBuilder build output from the filesystem,
     * prefixing each entry path with the given prefix.
     * @param baseFile
     * @param includes
     * @param excludes
     * @param prefix
     * @param includeDirs
     * @param createUnixPermissions
     * @param followSymlinks
     * @param hashAlgorithm
     * @return ClientPathEntry[]
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static ClientPathEntry[] createPathEntriesFromFileSystemWithPrefix(
            File baseFile,
            String[] includes,
            String[] excludes,
            String prefix,
            FileListerBuilder.Directories includeDirs,
            FileListerBuilder.Permissions createUnixPermissions,
            FileListerBuilder.Symlinks followSymlinks,
            String... hashAlgorithm) throws IOException, NoSuchAlgorithmException {
        return new ClientPathEntryBuilder()
            .baseFile(baseFile)
            .includes(includes)
            .excludes(excludes)
            .pathPrefix(prefix)
            .directories(includeDirs)
            .permissions(createUnixPermissions)
            .symlinks(followSymlinks)
            .hashAlgorithms(hashAlgorithm)
            .buildEntries();
    }

    /**
     * Parses JSON representation into a ClientPathEntry
     * @param json
     * @return ClientPathEntry
     * @throws JSONException upon JSON parsing failure
     */
    public static ClientPathEntry fromJSON(JSONObject json) throws JSONException {
        ClientPathEntry entry = null;

        try {
            String path = json.getString("path");

            Hash contentHash = null;
            if (json.has("contentHash")) {
                contentHash = Hash.hashForString(json.getString("contentHash"));
            }

            // "path", "version", "type" and "length" are required and throw JSONException when
            // absent; the other keys are optional and map to null.
            int version = json.getInt("version");

            // The type name must equal a FileType constant exactly, as written by toJSON via
            // name(); any other value throws IllegalArgumentException, not JSONException.
            FileType type = FileType.valueOf(json.getString("type"));
            long length = json.getLong("length");

            Charset charset = null;
            if (json.has("charset")) {
                // An unknown or malformed charset name throws an unchecked exception from
                // Charset.forName rather than JSONException.
                charset = Charset.forName(json.getString("charset"));
            }

            Long lastModified = null;
            if (json.has("modified")) {
                lastModified = json.getLong("modified");
            }

            String linkPath = null;
            // linkPath is read only for symlinks, mirroring toJSON; a symlink without "linkPath"
            // makes getString throw JSONException.
            if (FileType.SYMLINK.equals(type)) {
                linkPath = json.getString("linkPath");
            }

            // A present "unixPermissions" value that does not match mode:user:group leaves an
            // empty view set rather than failing; a matching value with a bad mode surfaces as
            // ModeParseException and is rethrown below as JSONException.
            Set<Object> permissionViews = null;
            if (json.has("unixPermissions")) {
                permissionViews = new HashSet<>();
                Matcher matcher = unixPermsPattern.matcher(json.getString("unixPermissions"));
                if (matcher.matches()) {
                    String mode = matcher.group(1);
                    String user = matcher.group(2);
                    String group = matcher.group(3);
                    permissionViews.add(UnixPermissions.createFromOctal(mode, user, group));
                }
            }

            List<Hash> additionalHashes = null;
            if (json.has("additionalHashes")) {
                additionalHashes = new ArrayList<>();
                JSONArray jsonHashes = json.getJSONArray("additionalHashes");
                for (int i = 0; i < jsonHashes.length(); i++) {
                    additionalHashes.add(Hash.hashForString(jsonHashes.getString(i)));
                }
            }

            entry = new ClientPathEntryBuilder()
                .path(path)
                .type(type)
                .charset(charset)
                .hash(contentHash)
                .length(length)
                .lastModified(lastModified)
                .linkPath(linkPath)
                .permissionsViews(permissionViews)
                .additionalHashes(additionalHashes)
                .version(version)
                .build();

        }
        catch (ModeParseException e) {
            // Mode parse failures are reported as JSONException so callers handle one checked
            // exception type for bad input.
            throw new JSONException("Unable to parse permissions from JSON: " + e.getMessage());
        }

        return entry;
    }

    private String path;
    private Hash contentHash;
    private List<Hash> additionalHashes = new ArrayList<>();
    private int version;
    private FileType type;
    private long length;
    private Long lastModified;
    private String linkPath;
    private Charset charset;
    private Map<Class<?>, Object> permissionMap;


    /**
     * This constructor never sets charset, so entries built through it report a null charset until
     * setCharset is called.
     */
    protected ClientPathEntry(String path, FileType type, Hash contentHash, long length, Long lastModified, String linkPath, Set<?> permissionViews, List<Hash> additionalHashes, int version) {
        super();
        this.path = path;
        this.contentHash = contentHash;
        this.type = type;
        this.length = length;
        this.lastModified = lastModified;
        this.linkPath = linkPath;
        this.version = version;

        if (additionalHashes != null) {
            this.additionalHashes.addAll(additionalHashes);
        }

        // Permission views are keyed by their runtime class, so at most one view of each class is
        // kept; a second instance of the same class throws IllegalArgumentException. A null set
        // yields an empty, unmodifiable map.
        Map<Class<?>, Object> map = new HashMap<>();
        if (permissionViews != null) {
            for (Object permissionView : permissionViews) {
                Class<?> permissionViewClass = permissionView.getClass();
                if (map.containsKey(permissionViewClass)) {
                    throw new IllegalArgumentException("Found multiple instances of the same permission view, " +
                        permissionViewClass + ", for a manifest ");
                }
                map.put(permissionViewClass, permissionView);
            }
        }
        this.permissionMap = Collections.unmodifiableMap(map);
    }

    /**
     * Get the full path for the entry
     * @return String path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * Get the last part of the path
     * @return The part of this entry's path after the last "/"
     */
    public String getName() {
        String path = getPath();
        // With no "/" in the path, lastIndexOf returns -1 and the whole path is returned; a path
        // ending in "/" gives an empty name. E.g. "a/b/c.txt" gives "c.txt".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Get the content hash for this entry
     * @return Hash
     */
    public Hash getContentHash() {
        return this.contentHash;
    }

    /**
     * Get all additional hashes for this entry
     * @return List<Hash>
     */
    public List<Hash> getAdditionalHashes() {
        // Returns a copy so callers cannot change this entry's hashes.
        return new ArrayList<>(this.additionalHashes);
    }

    /**
     * The content hash, when set, always comes first, followed by the additional hashes in their
     * stored order.
     */
    public List<Hash> getAllHashes() {
        List<Hash> hashes = new ArrayList<>();
        if (contentHash != null) {
            hashes.add(this.contentHash);
        }
        hashes.addAll(this.additionalHashes);
        return hashes;
    }

    /**
     * Version of the underlying data structure of this object.
     * It should be inspected to ensure the correct operation is performed.
     *
     * @return {@link #version}
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * Get the entry type
     * @return FileType
     */
    public FileType getType() {
        return this.type;
    }

    /**
     * Get the path entry content length
     * @return long
     */
    public long getLength() {
        return this.length;
    }

    /**
     * Get the last modified date for this entry
     * @return Long
     */
    public Long getLastModified() {
        return this.lastModified;
    }

    /**
     * Get the link path of this entry, if one exists
     * @return String
     */
    public String getLinkPath() {
        return this.linkPath;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPermissionView(Class<T> viewClass) {
        // Lookup is by exact class, so asking for a supertype or interface of the stored view
        // returns null.
        return (T) this.permissionMap.get(viewClass);
    }

    public Set<?> getPermissionViews() {
        // A fresh set from the map's values; it is unmodifiable and later changes to this entry
        // cannot affect it.
        return Collections.unmodifiableSet(new HashSet<>(this.permissionMap.values()));
    }

    /**
     * Returns a JSON representation of this entry
     * @return JSONObject
     * @throws JSONException upon serialization failure
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("path", getPath());
        if (getContentHash() != null) {
            json.put("contentHash", getContentHash().toString());
        }

        json.put("version", getVersion());
        json.put("type", getType().name());

        if (getCharset() != null) {
            json.put("charset", getCharset().name());
        }

        json.put("length", getLength());

        if (getLastModified() != null) {
            json.put("modified", getLastModified());
        }

        // Written only for symlinks so that fromJSON, which reads it only for symlinks, stays
        // symmetric.
        if (FileType.SYMLINK.equals(getType())) {
            json.put("linkPath", getLinkPath());
        }

        // Only UnixPermissions can be serialized; any other view class makes the whole entry fail
        // with JSONException. At most one UnixPermissions exists per entry, so the
        // "unixPermissions" key is written at most once.
        for (Object permissionView : this.getPermissionViews()) {
            if (permissionView instanceof UnixPermissions) {
                UnixPermissions unixPermissions = (UnixPermissions) permissionView;
                json.put("unixPermissions", getStringPermissions(unixPermissions));
            }
            else {
                throw new JSONException("Unrecognized entry permission on entry " +
                        getPath() + ", permission class " + permissionView.getClass());
            }
        }

        List<Hash> additionalHashes = getAdditionalHashes();
        // The key is omitted when the list is empty, so an entry with no additional hashes
        // round-trips to an empty list, not null.
        if (additionalHashes != null && !additionalHashes.isEmpty()) {
            JSONArray jsonHashes = new JSONArray();
            for(Hash hash : additionalHashes) {
                jsonHashes.put(hash.toString());
            }
            json.put("additionalHashes", jsonHashes);
        }

        return json;
    }

    private String getStringPermissions(UnixPermissions permissions) {
        // Format must stay in step with unixPermsPattern, which fromJSON uses to split it back
        // into three fields.
        return permissions.getOctalMode() + ":" + permissions.getUser() + ":" + permissions.getGroup();
    }

    @Override
    public int compareTo(ClientPathEntry pathEntry) {
        // Ordering uses the path alone, by String.compareTo, so two entries with equal paths
        // compare as 0 whatever their other fields.
        return (this.getPath().compareTo(pathEntry.getPath()));
    }

    /**
     * Charset under which the source file was encoded.
     * @return Charset, or null if none is set
     */
    public Charset getCharset() {
        return this.charset;
    }

    protected void setCharset(Charset charset) {
        this.charset = charset;
    }

    public ClientPathEntry(ClientPathEntryBuilder builder) {
        super();
        this.path = builder.path;
        this.contentHash = builder.contentHash;
        this.type = builder.type;
        this.length = builder.length;
        this.lastModified = builder.lastModified;
        this.linkPath = builder.linkPath;
        // The builder's list is taken as is rather than copied, unlike the other constructor,
        // which copies into its own list.
        this.additionalHashes = builder.additionalHashes;
        this.version = builder.version;
        this.charset = builder.charset;

        // Same rule as the other constructor: one permission view per runtime class, a duplicate
        // class throws, and a null set yields an empty unmodifiable map.
        Map<Class<?>, Object> map = new HashMap<>();
        if (builder.permissionViews != null) {
            for (Object permissionView : builder.permissionViews) {
                Class<?> permissionViewClass = permissionView.getClass();
                if (map.containsKey(permissionViewClass)) {
                    throw new IllegalArgumentException("Found multiple instances of the same permission view, " +
                        permissionViewClass + ", for a manifest ");
                }
                map.put(permissionViewClass, permissionView);
            }
        }
        this.permissionMap = Collections.unmodifiableMap(map);
    }
}
