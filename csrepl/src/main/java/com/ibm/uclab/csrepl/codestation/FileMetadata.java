/*
 * Holds the descriptive metadata of one directory, file or symlink entry and converts it between
 * three forms: a JSON object, the aggregate library's item types, and copies of itself. Type, path
 * and length are fixed at construction, where the path is sanitized and validated. Every other
 * attribute is optional and set through setters, and setHash requires 64 hex digits. fromJSON
 * passes the parsed values through that same constructor and those setters, so their checks apply
 * to JSON input too. toJSON writes back only the selected keys whose values are set. Hashes are
 * bare hex here but wrapped as SHA-256{...} on the aggregate side.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FileMetadata {
    public static final String JSON_TYPE_KEY = "type";
    public static final String JSON_PATH_KEY = "path";
    public static final String JSON_LENGTH_KEY = "length";
    public static final String JSON_HASH_KEY = "hash";
    public static final String JSON_LAST_MODIFIED_KEY = "lastModified";
    public static final String JSON_UNIX_USER_KEY = "unixUser";
    public static final String JSON_UNIX_GROUP_KEY = "unixGroup";
    public static final String JSON_UNIX_MODE_KEY = "unixMode";
    public static final String JSON_CHARSET_KEY = "charset";
    public static final String JSON_ZOS_DEPLOY_TYPE_KEY = "zosDeployType";
    public static final String JSON_ZOS_DEPLOY_ACTION_KEY = "zosDeployAction";
    public static final String JSON_ZOS_CONTAINER_TYPE_KEY = "zosContainerType";
    public static final String JSON_USER_ATTRIBUTES_KEY = "userAttributes";
    public static final String JSON_META_ONLY_KEY = "metaOnly";

    /**
     * Every JSON key this class reads or writes. The set is unmodifiable, so callers of
     * getAllJSONKeys cannot alter it, and toJSON() passes it to emit every set field.
     */
    private static final Set<String> allKeys;

    static {
        Set<String> set = new HashSet<String>();
        set.add(JSON_TYPE_KEY);
        set.add(JSON_PATH_KEY);
        set.add(JSON_LENGTH_KEY);
        set.add(JSON_HASH_KEY);
        set.add(JSON_LAST_MODIFIED_KEY);
        set.add(JSON_UNIX_USER_KEY);
        set.add(JSON_UNIX_GROUP_KEY);
        set.add(JSON_UNIX_MODE_KEY);
        set.add(JSON_CHARSET_KEY);
        set.add(JSON_ZOS_DEPLOY_TYPE_KEY);
        set.add(JSON_ZOS_DEPLOY_ACTION_KEY);
        set.add(JSON_ZOS_CONTAINER_TYPE_KEY);
        set.add(JSON_USER_ATTRIBUTES_KEY);
        set.add(JSON_META_ONLY_KEY);
        allKeys = Collections.unmodifiableSet(set);
    }

    /**
     * Entry kinds. The constant names are also the strings written and accepted under the "type"
     * JSON key, since toJSON uses toString and fromJSON uses valueOf.
     */
    public enum Type {
        //
        // If you change any of these values, you need to handle the
        // conversions to AggregateItemMeta, either here or in the caller.
        //

        DIRECTORY {
            @Override
            int toAggregateItemType() {
                return Aggregate.DIR;
            }
        },
        FILE {
            @Override
            int toAggregateItemType() {
                return Aggregate.FILE;
            }
        },
        SYMLINK {
            @Override
            int toAggregateItemType() {
                return Aggregate.SYMLINK;
            }
        };

        /**
         * Each constant maps to its aggregate type code; fromAggregateItemType below is the
         * inverse and must stay in step with these three mappings.
         */
        abstract int toAggregateItemType();

        static Type fromAggregateItemType(int t) {
            switch (t) {
                case Aggregate.FILE:
                    return FILE;
                case Aggregate.DIR:
                    return DIRECTORY;
                case Aggregate.SYMLINK:
                    return SYMLINK;
                default:
                    // A code other than the three known ones is rejected rather than mapped to a
                    // default kind.
                    throw new RuntimeException("Missing case: " + t);
            }
        }
    }

    public static String sanitizePath(String path) {
        return Aggregate.sanitizePath(path);
    }

    public static boolean isPathValid(String path) {
        return Aggregate.isPathValid(path);
    }

    /**
     * A valid hash is exactly SHA_256_DIGIT_COUNT (64) characters, each 0-9, a-f or A-F. For
     * example, 64 'f' characters pass, while 63 characters or a single 'g' fail. Null is never
     * valid.
     */
    public static boolean isValidHash(String hash) {
        if (hash == null)
            return false;
        if (hash.length() != SHA_256_DIGIT_COUNT)
            return false;
        return isHash(hash);
    }


    /**
     * Parses an object in the form toJSON writes. type, path and length are required, and the get
     * calls throw JSONException when they are absent. The other keys fall back to null, 0 or
     * false, and every validation failure surfaces as JSONException.
     */
    public static FileMetadata fromJSON(JSONObject obj) throws JSONException {
        String t = obj.getString(JSON_TYPE_KEY);
        Type type;
        try {
            // valueOf is case-sensitive and matches the enum names exactly, so "FILE" parses but
            // "file" does not.
            type = Type.valueOf(t);
        }
        catch (IllegalArgumentException e) {
            throw new JSONException("Parse error: invalid type: " + t);
        }

        String path = obj.getString(JSON_PATH_KEY);
        long length = obj.getLong(JSON_LENGTH_KEY);
        String hash = obj.optString(JSON_HASH_KEY, null);
        long lastModified = obj.optLong(JSON_LAST_MODIFIED_KEY, 0);
        String unixUser = obj.optString(JSON_UNIX_USER_KEY, null);
        String unixGroup = obj.optString(JSON_UNIX_GROUP_KEY, null);

        Integer unixMode = null;
        // The mode is an octal string, the form toJSON writes: "0755" parses in base 8 to 493,
        // while a non-octal value such as "0789" becomes a JSONException.
        String um = obj.optString(JSON_UNIX_MODE_KEY, null);
        if (um != null) {
            try {
                unixMode = Integer.parseInt(um, 8);
            }
            catch (NumberFormatException e) {
                // initCause returns Throwable, hence the cast; chaining keeps the original
                // NumberFormatException reachable from the JSONException.
                throw (JSONException) new JSONException("Parse error: invalid mode: " + e.getMessage()).initCause(e);
            }
        }

        String charset = obj.optString(JSON_CHARSET_KEY, null);
        String zosDeployType = obj.optString(JSON_ZOS_DEPLOY_TYPE_KEY, null);
        String zosDeployAction = obj.optString(JSON_ZOS_DEPLOY_ACTION_KEY, null);
        String zosContainerType = obj.optString(JSON_ZOS_CONTAINER_TYPE_KEY, null);

        Object ua = obj.opt(JSON_USER_ATTRIBUTES_KEY);

        // userAttributes, when present, must be a nested JSON object; a string or array is
        // rejected here, before the cast below.
        if ((ua != null) && (!(ua instanceof JSONObject)))
            throw new JSONException("Parse error: invalid userAttributes: " + ua);

        JSONObject userAttributes = (JSONObject) ua;

        boolean metaOnly = obj.optBoolean(JSON_META_ONLY_KEY, false);

        // The constructor and setHash report a bad length, path or hash as
        // IllegalArgumentException, and wrapping it keeps bad input reported only as
        // JSONException.
        try {
            FileMetadata m = new FileMetadata(type, path, length);
            m.setHash(hash);
            m.setLastModified(lastModified);
            m.setUnixUser(unixUser);
            m.setUnixGroup(unixGroup);
            m.setUnixMode(unixMode);
            m.setCharset(charset);
            m.setZosDeployType(zosDeployType);
            m.setZosDeployAction(zosDeployAction);
            m.setZosContainerType(zosContainerType);
            m.setUserAttributes(userAttributes);
            m.setMetaOnly(metaOnly);

            return m;
        }
        catch (IllegalArgumentException e) {
            throw (JSONException) new JSONException("Parse error: " + e.getMessage()).initCause(e);
        }
    }

    public static Set<String> getAllJSONKeys() {
        return allKeys;
    }

    /**
     * Checks only the characters, not the length, which isValidHash and
     * convertHashFromAggregateItem check themselves; an empty string passes here.
     */
    private static boolean isHash(String hash) {
        for (int i = 0; i < hash.length(); i++) {
            if (isHex(hash.charAt(i)) == false)
                return false;
        }
        return true;
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Order matters: the path is sanitized before it is validated, so validation sees the
     * normalized form and the stored path is the sanitized one. A length of zero is allowed; a
     * negative one is not.
     */
    public FileMetadata(Type type, String path, long length) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        if (path == null) {
            throw new NullPointerException("path");
        }
        if (length < 0) {
            throw new IllegalArgumentException("Invalid length: " + length);
        }

        path = sanitizePath(path);
        if (!isPathValid(path)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }

        this.type = type;
        this.path = path;
        this.length = length;
    }

    /**
     * Builds from an aggregate entry without re-sanitizing or re-validating the path. The item's
     * braced hash is unwrapped to bare lowercase hex, and an unknown type code or a malformed hash
     * throws RuntimeException.
     */
    FileMetadata(AggregateItem item) {
        this.type = Type.fromAggregateItemType(item.getType());
        this.path = item.getPath();
        this.length = item.getLength();
        this.hash = convertHashFromAggregateItem(item.getHash());
        this.lastModified = item.getLastModified();
        this.unixUser = item.getUnixUser();
        this.unixGroup = item.getUnixGroup();
        this.unixMode = item.getUnixMode();
        this.charset = item.getCharset();
        this.zosDeployType = item.getZosDeployType();
        this.zosDeployAction = item.getZosDeployAction();
        this.zosContainerType = item.getZosContainerType();
        this.userAttributes = item.getUserAttributes();
        this.metaOnly = item.isMetaOnly();
    }

    public Type getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getLength() {
        return length;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Null clears the hash; any other value is stored as given, so upper- or mixed-case hex keeps
     * its case.
     */
    public void setHash(String hash) {
        if (hash != null && !isValidHash(hash)) {
            throw new IllegalArgumentException("Invalid SHA-256 hash: " + hash);
        }
        this.hash = hash;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getUnixUser() {
        return unixUser;
    }

    public void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }

    public String getUnixGroup() {
        return unixGroup;
    }

    public void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    public Integer getUnixMode() {
        return unixMode;
    }

    public void setUnixMode(Integer unixMode) {
        this.unixMode = unixMode;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getZosDeployType() {
        return zosDeployType;
    }

    public void setZosDeployType(String zosDeployType) {
        this.zosDeployType = zosDeployType;
    }


    public JSONObject getUserAttributes() {
        return userAttributes;
    }

    public String getZosDeployAction() {
        return zosDeployAction;
    }

    public void setZosDeployAction(String zosDeployAction) {
        this.zosDeployAction = zosDeployAction;
    }

    public String getZosContainerType() {
        return zosContainerType;
    }

    public void setZosContainerType(String zosContainerType) {
        this.zosContainerType = zosContainerType;
    }

    public void setUserAttributes(JSONObject userAttributes) {
        this.userAttributes = userAttributes;
    }

    public boolean isMetaOnly() {
        return metaOnly;
    }

    public void setMetaOnly(boolean metaOnly) {
        this.metaOnly = metaOnly;
    }

    public JSONObject toJSON() {
        return toJSON(getAllJSONKeys());
    }

    /**
     * Writes only the requested keys. type, path, length and metaOnly are written whenever
     * selected, while the other fields are skipped when null, and lastModified when 0. This
     * matches the defaults fromJSON applies to absent keys.
     */
    public JSONObject toJSON(Set<String> keys) {
        try {
            JSONObject jo = new JSONObject();

            if (keys.contains(JSON_TYPE_KEY)) {
                jo.put(JSON_TYPE_KEY, type.toString());
            }
            if (keys.contains(JSON_PATH_KEY)) {
                jo.put(JSON_PATH_KEY, path);
            }
            if (keys.contains(JSON_LENGTH_KEY)) {
                jo.put(JSON_LENGTH_KEY, length);
            }
            if (keys.contains(JSON_META_ONLY_KEY)) {
                jo.put(JSON_META_ONLY_KEY, metaOnly);
            }
            if (hash != null && keys.contains(JSON_HASH_KEY)) {
                jo.put(JSON_HASH_KEY, hash);
            }
            if (lastModified != 0 && keys.contains(JSON_LAST_MODIFIED_KEY)) {
                jo.put(JSON_LAST_MODIFIED_KEY, lastModified);
            }
            if (unixUser != null && keys.contains(JSON_UNIX_USER_KEY)) {
                jo.put(JSON_UNIX_USER_KEY, unixUser);
            }
            if (unixGroup != null && keys.contains(JSON_UNIX_GROUP_KEY)) {
                jo.put(JSON_UNIX_GROUP_KEY, unixGroup);
            }
            if (unixMode != null && keys.contains(JSON_UNIX_MODE_KEY)) {
                // Zero-padded to at least four octal digits, e.g. 493 becomes "0755", the base-8
                // form fromJSON parses back.
                jo.put(JSON_UNIX_MODE_KEY, String.format("%04o", unixMode));
            }
            if (charset != null && keys.contains(JSON_CHARSET_KEY)) {
                jo.put(JSON_CHARSET_KEY, charset);
            }
            if (zosDeployType != null && keys.contains(JSON_ZOS_DEPLOY_TYPE_KEY)) {
                jo.put(JSON_ZOS_DEPLOY_TYPE_KEY, zosDeployType);
            }
            if (zosDeployAction != null && keys.contains(JSON_ZOS_DEPLOY_ACTION_KEY)) {
                jo.put(JSON_ZOS_DEPLOY_ACTION_KEY, zosDeployAction);
            }
            if (zosContainerType != null && keys.contains(JSON_ZOS_CONTAINER_TYPE_KEY)) {
                jo.put(JSON_ZOS_CONTAINER_TYPE_KEY, zosContainerType);
            }
            if (userAttributes != null && keys.contains(JSON_USER_ATTRIBUTES_KEY)) {
                jo.put(JSON_USER_ATTRIBUTES_KEY, userAttributes);
            }
            return jo;
        }
        catch (JSONException e) {
            // Rethrown unchecked so toJSON needs no checked throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only metadata is copied. Users of this method should determine whether
     * they are working with metadata-only or not. This method doesn't know.
     */
    public FileMetadata copy() {
        return copy0(type, path, length);
    }

    /**
     * Only metadata is copied. Users of this method should determine whether
     * they are working with metadata-only or not. This method doesn't know.
     */
    public FileMetadata withLength(long length) {
        // The given length replaces this entry's length and every other attribute is copied by
        // copy0. A negative length throws IllegalArgumentException from the constructor.
        return copy0(type, path, length);
    }

    /**
     * The metadataOnly argument, not this object's metaOnly field, decides whether META_ONLY_FLAG
     * is ORed into the type code, so the caller chooses how the entry is recorded. The hash is
     * rewrapped into the SHA-256{...} form that convertHashFromAggregateItem unwraps.
     */
    AggregateItemMeta toAggregateItemMeta(boolean metadataOnly) {
        int t = type.toAggregateItemType();
        if (metadataOnly)
            t |= Aggregate.META_ONLY_FLAG;

        AggregateItemMeta meta = new AggregateItemMeta(t, path);
        meta.setHash(convertHashFromFileMetadata(hash));
        meta.setLastModified(lastModified);
        meta.setUnixUser(unixUser);
        meta.setUnixGroup(unixGroup);
        meta.setUnixMode(unixMode);
        meta.setCharset(charset);
        meta.setZosDeployType(zosDeployType);
        meta.setZosDeployAction(zosDeployAction);
        meta.setZosContainerType(zosContainerType);
        meta.setUserAttributes(userAttributes);
        return meta;
    }

    /**
     * Takes the text between the first '{' and the first '}', which must be exactly 64 characters;
     * for "SHA-256{" plus 64 hex digits plus "}", the result is those digits in lowercase. A
     * missing brace, a wrong span, or a '}' before the '{' (which gives a negative span) throws
     * before substring is reached.
     */
    private String convertHashFromAggregateItem(String hash) {
        if (hash == null)
            return null;

        int leftBrace = hash.indexOf('{');
        int rightBrace = hash.indexOf('}');

        if ((leftBrace == -1) || (rightBrace == -1) || ((rightBrace - leftBrace - 1) != SHA_256_DIGIT_COUNT)) {
            throw new RuntimeException("Invalid SHA-256 hash: " + hash);
        }

        // Lowercasing with a fixed locale keeps the result independent of the default locale, so
        // hashes taken from the aggregate come out as lowercase hex.
        String h = hash.substring(leftBrace + 1, rightBrace).toLowerCase(Locale.US);
        if (!isHash(h)) {
            throw new RuntimeException("Invalid SHA-256 hash: " + hash);
        }

        return h;
    }

    private String convertHashFromFileMetadata(String hash) {
        if (hash == null) {
            return null;
        }
        return "SHA-256{" + hash + "}";
    }

    /**
     * Goes through the public constructor, so the path is sanitized and validated again and the
     * length is range-checked. The remaining fields are then assigned directly rather than through
     * the setters.
     */
    private FileMetadata copy0(Type type, String path, long length) {
        FileMetadata c = new FileMetadata(type, path, length);
        c.hash = hash;
        c.lastModified = lastModified;
        c.unixUser = unixUser;
        c.unixGroup = unixGroup;
        c.unixMode = unixMode;
        c.charset = charset;
        c.zosDeployType = zosDeployType;
        c.zosDeployAction = zosDeployAction;
        c.zosContainerType = zosContainerType;
        c.userAttributes = userAttributes;
        // userAttributes is deep-copied by serializing and reparsing it, so changing the copy's
        // attributes leaves this object's untouched; the other copied fields are strings, numbers
        // or an Integer, which are immutable.
        if (c.userAttributes != null) {
            try {
                c.userAttributes = new JSONObject(c.userAttributes.toString());
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return c;
    }

    /**
     * Fixed at construction; only the fields below have setters.
     */
    private final Type type;
    private final String path;
    private final long length;

    private String hash;
    private long lastModified;
    private String unixUser;
    private String unixGroup;
    private Integer unixMode;
    private String charset;
    private String zosDeployType;
    private String zosDeployAction;
    private String zosContainerType;
    private JSONObject userAttributes;
    private boolean metaOnly;

    /**
     * A SHA-256 digest is 32 bytes, which is 64 hex digits.
     */
    private static final int SHA_256_DIGIT_COUNT = 64;
}
