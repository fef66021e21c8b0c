package com.torrotix.codestation2.common.aggregate;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An FileItem describes a single item in an aggregate. It contains access to meta data for the file including it's path, type, user, group,
 * charset, deployType and metadata.
 * <p>
 * For more information, see the {@linkplain Aggregate general aggregate documentation}.
 */
public class AggregateItem implements Comparable<AggregateItem>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String CLASSNAME = "com.torrotix.codestation2.common.aggregate.AggregateItem";

    /**
     * ObjectStreamClass test for Java de-serialization stability.
     */
    static {
        // NOTE: This class is serialized directly to Java binary format, so
        // its name must remain stable.
        final String name = AggregateItem.class.getName();
        if (!name.equals(CLASSNAME)) {
            throw new Error("Serialized class name changed: name=" + name + ", expected=" + CLASSNAME);
        }
    }

    /**
     * Holds the item type in the low 31 bits; the top bit (0x80000000) is the metadata-only flag.
     * Both are kept together so equality and serialization see the flags.
     */
    private final int type;

    private final String path;

    /**
     * Volatile because setDataFileName may change it after construction; equals, hashCode and
     * compareTo all read it, so changing it while the item sits in a hashed or sorted collection
     * loses the item there.
     */
    private volatile String dataFileName;

    private final long offset;

    private final long length;

    private long lastModified;

    private String hash;

    private Integer unixMode;

    private String unixUser;

    private String unixGroup;

    private String charset;

    private String zosDeployType;

    private String zosDeployAction;

    private String zosContainerType;

    /**
     * Held as JSON text rather than a JSONObject so the default serialized form stays plain
     * strings; it is parsed again on each read.
     */
    private String userAttributes; // JSON object data

    /**
     * Constructs a new AggregateItem.
     * <p>
     * The type and path are taken from the given meta data, and the remaining attributes are copied from it.
     *
     * @param meta The item meta data.
     * @param dataFileName The data file for the item.
     * @param offset The data offset in the file.
     * @param length The data length.
     */
    public AggregateItem(AggregateItemMeta meta, String dataFileName, long offset, long length) {
        // Only checked when assertions are enabled; the meta constructor has already sanitized and
        // validated the path, so this should always hold here.
        assert Aggregate.isPathValid(meta.getPath());
        this.type = meta.getTypeWithFlags();
        this.path = meta.getPath();
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;
        // Copies every optional attribute from the meta; type and path are final and taken above,
        // so they are not part of this step.
        updateFromMeta(meta);
    }

    /**
     * Constructs an {@link AggregateItem} directly.
     *
     * @param type The item type and flags.
     * @param path The item path.
     * @param dataFileName The data file name.
     * @param offset The data file offset.
     * @param length The data length.
     */
    AggregateItem(int type, String path, String dataFileName, long offset, long length) {
        // This constructor skips sanitizing, so callers must pass an already valid path;
        // readResolve relies on it after its own repair.
        assert Aggregate.isPathValid(path);
        this.type = type;
        this.path = path;
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Get the item type with flags masked off.
     *
     * @return The type.
     */
    public int getType() {
        int t = this.type;
        // Clears only the top flag bit. For example, 0x80000003 becomes 3, while getTypeWithFlags
        // still returns 0x80000003.
        t &= 0x7fffffff;
        return t;
    }

    /**
     * Get the item type with flags included.
     *
     * @return The type and flags.
     */
    public int getTypeWithFlags() {
        return type;
    }

    /**
     * Get the item path.
     *
     * @return The path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Get the item data offset.
     *
     * @return The file offset.
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Get the item data length.
     *
     * @return The data length.
     */
    public long getLength() {
        return length;
    }

    /**
     * Return true if this item is metadata-only.
     */
    public boolean isMetaOnly() {
        // The sign bit is the metadata-only flag, so any item with a negative type value is
        // metadata-only.
        return (this.type & Aggregate.META_ONLY_FLAG) != 0;
    }

    /**
     * Get the item hash.
     *
     * @return The hash.
     */
    public String getHash() {
        return hash;
    }

    /**
     * Set the item hash.
     *
     * @param hash The hash to set.
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Get the item lastModified.
     *
     * @return The last modified time.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Set the item lastModified.
     *
     * @param lastModified The last modified time.
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Get the item unixMode.
     *
     * @return The unix mode.
     */
    public Integer getUnixMode() {
        return unixMode;
    }

    /**
     * Set the item unixMode.
     *
     * @param unixMode The unix mode.
     */
    public void setUnixMode(Integer unixMode) {
        this.unixMode = unixMode;
    }

    /**
     * Get the item unixUser.
     *
     * @return The unix user.
     */
    public String getUnixUser() {
        return unixUser;
    }

    /**
     * Set the item unixUser.
     *
     * @param unixUser The unix user.
     */
    public void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }

    /**
     * Get the item unixGroup.
     *
     * @return The unix group.
     */
    public String getUnixGroup() {
        return unixGroup;
    }

    /**
     * Set the item unixGroup.
     *
     * @param unixGroup The unix group.
     */
    public void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    /**
     * Get the item charset.
     *
     * @return The charset.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Set the item charset.
     *
     * @param charset The charset.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Get the zosDeployType.
     *
     * @return The pds type.
     */
    public String getZosDeployType() {
        return zosDeployType;
    }

    /**
     * Set the zosDeployType.
     *
     * @param zosPdsType The pds type.
     */
    public void setZosDeployType(String zosPdsType) {
        this.zosDeployType = zosPdsType;
    }

    /**
     * Get the zosDeployAction.
     *
     * @return The zosDeployAction.
     */
    public String getZosDeployAction() {
        return zosDeployAction;
    }

    /**
     * Set the zosDeployAction.
     *
     * @param zosDeployAction The zosDeployAction.
     */
    public void setZosDeployAction(String zosDeployAction) {
        this.zosDeployAction = zosDeployAction;
    }

    /**
     * Get the zos container type.
     *
     * @return The container type.
     */
    public String getZosContainerType() {
        return zosContainerType;
    }

    /**
     * Set the zos container type.
     *
     * @param container The container type.
     */
    public void setZosContainerType(String container) {
        this.zosContainerType = container;
    }

    /**
     * Get the user attributes.
     *
     * @return The user attributes.
     */
    public JSONObject getUserAttributes() {
        String ua = getUserAttributes0();
        if (ua == null) {
            return null;
        }

        try {
            // Parses a fresh object on every call, so changes to the returned JSONObject are not
            // stored until setUserAttributes is called.
            return new JSONObject(ua);
        }
        catch (JSONException e) {
            // Stored text that is not valid JSON fails here as an unchecked exception instead of
            // returning null.
            throw new RuntimeException(e);
        }
    }

    /**
     * Set the user attributes.
     *
     * @param userAttributes The user attributes.
     */
    public void setUserAttributes(JSONObject userAttributes) {
        // Null clears the attributes, so getUserAttributes returns null afterwards rather than an
        // empty object.
        if (userAttributes == null) {
            setUserAttributes0(null);
            return;
        }

        setUserAttributes0(userAttributes.toString());
    }

    /**
     * Get a new metadata object corresponding to this item.
     *
     * @return The metadata object.
     */
    public AggregateItemMeta getMeta() {
        // The meta constructor sanitizes and validates the path again, so an item whose path is
        // invalid makes this throw IllegalArgumentException.
        AggregateItemMeta meta = new AggregateItemMeta(this.type, this.path);
        meta.setLastModified(this.lastModified);
        meta.setHash(this.hash);
        meta.setUnixMode(this.unixMode);
        meta.setUnixUser(this.unixUser);
        meta.setUnixGroup(this.unixGroup);
        meta.setCharset(this.charset);
        meta.setZosDeployType(this.zosDeployType);
        meta.setZosDeployAction(this.zosDeployAction);
        meta.setZosContainerType(this.zosContainerType);
        // Copies the raw JSON text, so the meta carries exactly the stored string without a parse
        // and re-serialize.
        meta.setUserAttributes0(this.userAttributes);
        return meta;
    }

    /**
     * Compare two objects for equality.
     * <p>
     * Compares the type, path, data file name, offset and length values and returns true if they are all equal.
     *
     * @param obj The object to compare.
     *
     * @return True if the tested object is an AggregateItem with the same type, path, data file name, offset and length.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AggregateItem)) {
            return false;
        }

        AggregateItem r = (AggregateItem)obj;
        // Only identity and location fields count; items that differ only in hash, mode or other
        // metadata are equal. dataFileName must not be null or this throws.
        return (this.type == r.type)
                && (this.path.equals(r.path))
                && (this.dataFileName.equals(r.dataFileName))
                && (this.offset == r.offset)
                && (this.length == r.length);
    }

    /**
     * Get the item hash value.
     * <p>
     * Combines the type, path, data file name, offset and length.
     *
     * @return The hash of the object.
     */
    @Override
    public int hashCode() {
        int hash = 13;
        hash = 31 * hash + this.type;
        hash = 31 * hash + this.path.hashCode();
        hash = 31 * hash + this.dataFileName.hashCode();
        // Folds the 64-bit value into 32 bits the same way Long.hashCode does, keeping hashCode
        // consistent with equals.
        hash = 31 * hash + (int)(offset ^ (offset >>> 32));
        hash = 31 * hash + (int)(length ^ (length >>> 32));
        return hash;
    }

    @Override
    public String toString() {
        return String.format("FileItem{"
            + "type=%s, "
            + "path=%s, "
            + "dataFileName=%s, "
            + "offset=%d, "
            + "length=%d"
            + "}",
            Aggregate.typeToString(type),
            path,
            dataFileName,
            offset,
            length);
    }

    public String toLongString() {
        String hash = "<undefined>";
        if (this.hash != null) {
            hash = this.hash;
        }
        String lastModified = "<undefined>";
        // Zero is treated as unset, so a real timestamp of 0 also prints as undefined.
        if (this.lastModified != 0) {
            lastModified = String.valueOf(this.lastModified);
        }
        String unixMode = "<undefined>";
        if (this.unixMode != null) {
            // Prints the mode as at least four octal digits, so 420 prints as 0644.
            unixMode = String.format("%04o", this.unixMode);
        }
        String unixUser = "<undefined>";
        if (this.unixUser != null) {
            unixUser = this.unixUser;
        }
        String unixGroup = "<undefined>";
        if (this.unixGroup != null) {
            unixGroup = this.unixGroup;
        }
        String charset = "<undefined>";
        if (this.charset != null) {
            charset = this.charset;
        }
        String zosDeployType = "<undefined>";
        if (this.zosDeployType != null) {
            zosDeployType = this.zosDeployType;
        }
        String zosDeployAction = "<undefined>";
        if (this.zosDeployAction != null) {
            zosDeployAction = this.zosDeployAction;
        }
        String zosContainerType = "<undefined>";
        if (this.zosContainerType != null) {
            zosContainerType = this.zosContainerType;
        }
        String userAttributes = "<undefined>";
        if (this.userAttributes != null) {
            userAttributes = this.userAttributes;
        }

        return String.format("FileItem{%n  "
            + "type=%s%n  "
            + "path=%s%n  "
            + "dataFileName=%s%n  "
            + "offset=%d%n  "
            + "length=%d%n  "
            + "lastModified=%s%n  "
            + "hash=%s%n  "
            + "unixMode=%s%n  "
            + "unixUser=%s%n  "
            + "unixGroup=%s%n  "
            + "charset=%s%n  "
            + "zosDeployType=%s%n  "
            + "zosDeployAction=%s%n  "
            + "zosContainerType=%s%n  "
            + "userAttributes=%s%n"
            + "}",
            Aggregate.typeToString(type),
            path,
            dataFileName,
            offset,
            length,
            lastModified,
            hash,
            unixMode,
            unixUser,
            unixGroup,
            charset,
            zosDeployType,
            zosDeployAction,
            zosContainerType,
            userAttributes);
    }

    /**
     * Compare this item with another for relative ordering.
     * <p>
     * This method imposes an ordering on AggregateItem objects based on the lexicographic order of the dataFileName, followed by the offset of
     * the items.
     */
    @Override
    public int compareTo(AggregateItem o) {
        // Orders by data file and then offset so items can be read in storage order. Type and path
        // are ignored, so two items at the same file and offset compare as 0 even when equals is
        // false.
        int cmp = dataFileName.compareTo(o.dataFileName);
        if (cmp < 0) {
            return -1;
        }
        if (cmp > 0) {
            return 1;
        }
        if (offset < o.offset) {
            return -1;
        }
        if (offset > o.offset) {
            return 1;
        }
        return 0;
    }

    public File toFile(File base) {
        String rel = path;
        // Strips all leading slashes so the path stays relative and resolves under base; "//a/b"
        // becomes "a/b".
        rel = rel.replaceFirst("^/+", "");
        // Converts the stored '/' separators to the platform separator for the File constructor.
        rel = rel.replace('/', File.separatorChar);
        return new File(base, rel);
    }

    /**
     * Get the data file name for the item.
     *
     * @return The data file name.
     */
    public String getDataFileName() {
        return dataFileName;
    }

    /**
     * Set the data file name for the item.
     *
     * @param dataFileName The data file name.
     */
    void setDataFileName(String dataFileName) {
        // Package-private so only aggregate code can re-point the data file; see the note on the
        // field about hashed or sorted collections.
        this.dataFileName = dataFileName;
    }

    /**
     * Set the user attributes.
     *
     * @param userAttributes The user attributes.
     */
    void setUserAttributes0(String userAttributes) {
        this.userAttributes = userAttributes;
    }

    /**
     * Get the user attributes.
     *
     * @return The user attributes.
     */
    String getUserAttributes0() {
        return userAttributes;
    }

    /**
     * Overwrites every optional attribute, including with null, so fields missing from the meta
     * are cleared and not kept.
     */
    void updateFromMeta(AggregateItemMeta meta) {
        this.lastModified = meta.getLastModified();
        this.hash = meta.getHash();
        this.unixMode = meta.getUnixMode();
        this.unixUser = meta.getUnixUser();
        this.unixGroup = meta.getUnixGroup();
        this.charset = meta.getCharset();
        this.zosDeployType = meta.getZosDeployType();
        this.zosDeployAction = meta.getZosDeployAction();
        this.zosContainerType = meta.getZosContainerType();
        this.userAttributes = meta.getUserAttributes0();
    }

    /**
     * Write the default serialized form.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Read the default serialized form.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * Repair invalid deserialized strings for {@code path} and {@code userAttributes}.
     *
     * @return An AggregateItem whose path and userAttributes components have been repaired.
     */
    private Object readResolve() throws ObjectStreamException {
        // Valid paths keep the deserialized object as it is; only invalid ones are rebuilt below.
        if (Aggregate.isPathValid(this.path)) {
            return this;
        }

        String ua = null;
        try {
            if (userAttributes != null) {
                // Parsing and re-serializing normalizes the JSON text; if the text does not parse,
                // ua stays null and the attributes are dropped.
                ua = new JSONObject(userAttributes).toString();
            }
        }
        catch (JSONException e) {
            // Ignore, we won't be able to use this.
        }

        // The repaired path goes through the package-private constructor, which does not validate
        // it; only the assertion there checks the result.
        String p = Aggregate.unsafeSanitize(this.path);
        AggregateItem r = new AggregateItem(type, p, dataFileName, offset, length);

        // The fields are copied directly because the constructor sets only the identity fields.
        r.lastModified = lastModified;
        r.hash = hash;
        r.unixMode = unixMode;
        r.unixUser = unixUser;
        r.unixGroup = unixGroup;
        r.charset = charset;
        r.zosDeployType = zosDeployType;
        r.zosDeployAction = zosDeployAction;
        r.zosContainerType = zosContainerType;
        r.userAttributes = ua;

        return r;
    }
}
