/*
 * Holds the outcome of comparing one local path with its recorded metadata. Static factories fix
 * the kind of result and, for the changed kinds, the expected and actual values. Callers test isOK
 * and log getMessage and getDetail, as Sync and Verify do.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class VerifyResult {
    // -- FACTORIES ----------------------------------------------------------
    
    static VerifyResult ok(String path) {
        // OK and the missing kinds carry no values, so getDetail returns null for them.
        return new VerifyResult(path, VRType.OK, null, null);
    }

    static VerifyResult pathMissing(String path) {
        return new VerifyResult(path, VRType.PATH_MISSING, null, null);
    }

    static VerifyResult hashMissing(String path) {
        return new VerifyResult(path, VRType.HASH_MISSING, null, null);
    }

    static VerifyResult lengthChanged(String path, long expected, long actual) {
        // Lengths are boxed to Long to fit the Object fields.
        return new VerifyResult(
                path, VRType.LENGTH_CHANGED, expected, actual);
    }

    static VerifyResult lastModifiedChanged(String path, long expected, long actual) {
        // The times are stored as boxed longs and formatted as dates only in getDetail.
        return new VerifyResult(
                path, VRType.LAST_MODIFIED_CHANGED, expected, actual);
    }

    static VerifyResult hashChanged(String path, String expected, String actual) {
        return new VerifyResult(
                path, VRType.HASH_CHANGED, expected, actual);
    }

    static VerifyResult typeChanged(String path, FileMetadata.Type expected, FileMetadata.Type actual) {
        return new VerifyResult(
                path, VRType.TYPE_CHANGED, expected, actual);
    }


    // -- STATIC -------------------------------------------------------------
    private enum VRType {
        OK,
        PATH_MISSING,
        HASH_MISSING,
        LENGTH_CHANGED,
        LAST_MODIFIED_CHANGED,
        HASH_CHANGED,
        TYPE_CHANGED
    }
    
    
    // -- INSTANCE -----------------------------------------------------------
    final private String path;
    final private VRType type;
    /**
     * Typed Object so one class can hold lengths, times, hashes or file types; getDetail formats
     * them by kind.
     */
    final private Object expected;
    final private Object actual;
    
    private VerifyResult(
            String path,
            VRType type,
            Object expected,
            Object actual) {
        this.path = path;
        this.type = type;
        this.expected = expected;
        this.actual = actual;
    }

    boolean isOK() {
        return type == VRType.OK;
    }

    String getPath() {
        return path;
    }

    String getMessage() {
        switch (type) {
        case OK: return "No change";
        case PATH_MISSING: return "Path missing";
        case HASH_CHANGED: return "Hash changed";
        case HASH_MISSING: return "No hash recorded";
        case LAST_MODIFIED_CHANGED: return "Last modified date changed";
        case LENGTH_CHANGED: return "Length changed";
        case TYPE_CHANGED: return "File type changed";
        // Every VRType constant has its own case, so default is reached only if a constant is
        // added without one.
        default:
            return "Cannot verify: missing result case " + type;
        }
    }

    String getDetail() {
        switch (type) {
        case OK: return null;
        case PATH_MISSING: return null;
        case HASH_MISSING: return null;

        case HASH_CHANGED:
        case LENGTH_CHANGED:
        case TYPE_CHANGED:
            // String.format uses each value's toString, so expected 1024 and actual 2048 give
            // 'expected: 1024; actual: 2048'.
            return String.format("expected: %s; actual: %s", expected, actual);
                
        case LAST_MODIFIED_CHANGED:
            // DateFormat.format accepts the boxed longs as milliseconds since the epoch and prints
            // them in the default time zone with its offset.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
            return String.format("expected: %s; actual: %s",
                    df.format(expected), df.format(actual));

        // As in getMessage, reached only for a constant without a case.
        default:
            return "Cannot verify: missing result case " + type;
        }
    }
}
