package com.torrotix.commons.util.zipwriter;

import java.util.Date;

import org.apache.commons.compress.archivers.zip.UnixStat;
import org.apache.commons.compress.archivers.zip.X5455_ExtendedTimestamp;

/**
 * Zip entry fields in the form Info-ZIP's zip and unzip read: Unix file type and mode, and the
 * extended timestamp.
 */
public final class InfoZipUtil {

    public enum Type {
        FILE(UnixStat.FILE_FLAG),
        DIRECTORY(UnixStat.DIR_FLAG),
        SYMLINK(UnixStat.LINK_FLAG);

        private final int flag;

        Type(int flag) {
            this.flag = flag;
        }
    }

    /**
     * The Unix mode of an entry of the given type with the given permission bits, e.g. FILE and
     * 0644 give 0100644.
     */
    public static int createUnixMode(Type type, int mode) {
        // Bits outside PERM_MASK are dropped before the type flag is added, so the mode argument
        // cannot change the type.
        return type.flag | (mode & UnixStat.PERM_MASK);
    }

    /**
     * An extended timestamp field holding the modification time in milliseconds since the epoch.
     */
    public static X5455_ExtendedTimestamp createTimestampField(long time) {
        X5455_ExtendedTimestamp field = new X5455_ExtendedTimestamp();
        // Only the modification time is set. The field holds whole seconds, so milliseconds are
        // lost.
        field.setModifyJavaTime(new Date(time));
        return field;
    }

    private InfoZipUtil() {
        // Throws even when reached through reflection.
        throw new UnsupportedOperationException();
    }
}
