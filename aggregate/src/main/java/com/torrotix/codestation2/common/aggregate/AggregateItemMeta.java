package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An {@code AggregateItemMeta} container aggregate metadata for an item of a particular type and path.
 * <p>
 * For more information on metadata attributes, see {@linkplain Aggregate the main aggregate documentation}.
 * <p>
 * For more information on item types may be used, see {@linkplain Aggregate the main aggregate documentation}.
 */
public class AggregateItemMeta implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String CLASSNAME = "com.torrotix.codestation2.common.aggregate.AggregateItemMeta";

    /**
     * ObjectStreamClass test for Java de-serialization stability.
     */
    static {
        // NOTE: This class is serialized directly to Java binary format, so
        // its name must remain stable.
        final String name = AggregateItemMeta.class.getName();
        if (!name.equals(CLASSNAME)) {
            throw new Error("Serialized class name changed: name=" + name + ", expected=" + CLASSNAME);
        }
    }

    /**
     * The type with any flags.
     */
    private final int type;

    /**
     * The item path.
     */
    private final String path;

    /**
     * The item last modified time.
     */
    private long lastModified;

    /**
     * The item hash.
     */
    private String hash;

    /**
     * The item unixMode.
     */
    private Integer unixMode;

    /**
     * The item unixUser.
     */
    private String unixUser;

    /**
     * The item unixGroup.
     */
    private String unixGroup;

    /**
     * The item charset.
     */
    private String charset;

    /**
     * The zos type
     */
    private String zosDeployType;

    /**
     * The zos deploy action
     */
    private String zosDeployAction;

    /**
     * The zos container type
     */
    private String zosContainerType;

    /**
     * The item user attributes.
     * <p>
     * For more information about these semantics, see {@linkplain Aggregate the main aggregate documentation}.
     */
    private String userAttributes; // JSON object data

    /**
     * Construct an {@code AggregateMeta} object with the given type and path.
     * <p>
     * The remaining metadata, described in the main documentation, will be set to {@code null} or default values.
     *
     * @param typeWithFlags The type with any flags.
     * @param path The item path.
     */
    public AggregateItemMeta(int typeWithFlags, String path) {
        // Sanitize path as early as possible.
        path = Aggregate.sanitizePath(path);
        // Sanitizing happens first, so only paths that stay invalid after sanitizing are rejected;
        // every instance built this way holds a valid path.
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }

        this.type = typeWithFlags;
        this.path = path;
    }

    /**
     * Get the item type.
     *
     * @return The type.
     */
    public int getType() {
        int t = this.type;
        // Clears only the top flag bit, so 0x80000003 becomes 3, while getTypeWithFlags still
        // returns 0x80000003.
        t &= 0x7fffffff;
        return t;
    }

    /**
     * Get the item type with any flags.
     *
     * @return The type with any flags.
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
     * Return true if this item is metadata-only.
     */
    public boolean isMetaOnly() {
        // The sign bit is the metadata-only flag, so any negative type value marks a metadata-only
        // item.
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
     * Compare two objects for equality.
     * <p>
     * Compares the type and path values and returns true if they are equal.
     *
     * @param obj The object to compare.
     *
     * @return True if the tested object is an AggregateItemMeta with the same type and path.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AggregateItemMeta)) {
            return false;
        }

        AggregateItemMeta r = (AggregateItemMeta)obj;
        // Metadata is keyed on type and path alone; two metas with different hashes or modes
        // compare equal.
        return (this.type == r.type)
                && (this.path.equals(r.path));
    }

    /**
     * Get the item hash value.
     * <p>
     * Returns the hash of the type combined with the hash of the path.
     *
     * @return The hash of the object.
     */
    @Override
    public int hashCode() {
        int hash = 13;
        hash = 31 * hash + this.type;
        hash = 31 * hash + this.path.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return String.format("FileItem{type=%s, path=%s}", Aggregate.typeToString(type), path);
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
        String zosPdsType = "<undefined>";
        if (this.zosDeployType != null) {
            zosPdsType = this.zosDeployType;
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
            lastModified,
            hash,
            unixMode,
            unixUser,
            unixGroup,
            charset,
            zosPdsType,
            zosDeployAction,
            zosContainerType,
            userAttributes);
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
     * @return An AggregateMeta whose path and userAttributes components have been repaired.
     */
    private Object readResolve() throws ObjectStreamException {
        // A stream may carry a path that no longer passes validation; such objects are rebuilt
        // rather than kept as they are.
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

        String p = Aggregate.unsafeSanitize(this.path);
        // The public constructor sanitizes and validates again, so a path that unsafeSanitize
        // cannot repair makes deserialization fail with IllegalArgumentException.
        AggregateItemMeta r = new AggregateItemMeta(this.type, p);

        // The fields are copied directly because the constructor sets only type and path.
        r.lastModified = this.lastModified;
        r.hash = this.hash;
        r.unixMode = this.unixMode;
        r.unixUser = this.unixUser;
        r.unixGroup = this.unixGroup;
        r.charset = this.charset;
        r.zosDeployType = this.zosDeployType;
        r.zosDeployAction = this.zosDeployAction;
        r.zosContainerType = this.zosContainerType;
        r.userAttributes = ua;

        return r;
    }
}
