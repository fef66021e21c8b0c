/*
 * Reads and changes the POSIX permissions, owner and group of files and creates symbolic links
 * through java.nio.file. Permission sets convert to and from integer modes by the PERMISSIONS
 * table: the constant at ordinal i stands for bit 0400 >> i, so toMode and the numeric chmod map
 * the nine bits of 0777 both ways. The symbolic chmod reads the current mode, applies each clause
 * in turn and writes the result through the numeric chmod. Operations that go through view fail
 * with UnixCommandUnavailableException when a file has no POSIX attribute view.
 */
package com.torrotix.commons.util.unix;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.EnumSet;
import java.util.Set;

/**
 * Unix file operations, done through java.nio.file's POSIX attribute views.
 */
public class Unix {

    public enum LinkType {
        SYMBOLIC
    }

    /** PosixFilePermission constants in ordinal order map to mode bits 0400 down to 01. */
    private static final PosixFilePermission[] PERMISSIONS = PosixFilePermission.values();

    public boolean isUnix() {
        return FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    }

    public UnixPermissions getPermissions(File file) throws IOException {
        PosixFileAttributes attrs = view(file).readAttributes();
        return UnixPermissions.createFromNumeric(toMode(attrs.permissions()),
                attrs.owner().getName(), attrs.group().getName());
    }

    public void chmod(File file, int mode) throws IOException {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < PERMISSIONS.length; i++) {
            // Index i tests bit 0400 >> i: i=0 tests 0400 (OWNER_READ) and i=8 tests 01
            // (OTHERS_EXECUTE); bits above 0777, such as 04000, are dropped.
            if ((mode & (0400 >> i)) != 0) {
                perms.add(PERMISSIONS[i]);
            }
        }
        view(file).setPermissions(perms);
    }

    /**
     * Changes the mode the way chmod(1) reads a symbolic mode such as "go-wrx" or "u+x,g=r":
     * comma-separated clauses of who (ugoa, none meaning all), an operator (+, - or =) and the
     * permissions (rwx).
     */
    public void chmod(File file, String symbolicMode) throws IOException {
        // Starting from the current mode lets + and - touch only the named bits; e.g. 0755 with
        // "go-wx" gives who 077, bits 033 and mode 0744.
        int mode = toMode(view(file).readAttributes().permissions());
        for (String clause : symbolicMode.split(",")) {
            int i = 0;
            int who = 0;
            for (; i < clause.length() && "ugoa".indexOf(clause.charAt(i)) >= 0; i++) {
                // Each who letter adds its class mask; a clause with no who letters leaves who at
                // 0 and is then treated as a, 0777.
                who |= new int[] {0700, 070, 07, 0777}["ugoa".indexOf(clause.charAt(i))];
            }
            if (who == 0) {
                who = 0777;
            }
            if (i == clause.length() || "+-=".indexOf(clause.charAt(i)) < 0) {
                throw new IOException("Invalid symbolic mode: " + symbolicMode);
            }
            char op = clause.charAt(i++);
            int bits = 0;
            for (; i < clause.length(); i++) {
                int index = "rwx".indexOf(clause.charAt(i));
                if (index < 0) {
                    throw new IOException("Invalid symbolic mode: " + symbolicMode);
                }
                // r, w and x give 0444, 0222 and 0111, one bit in every class, which bits &= who
                // then narrows to the chosen classes.
                bits |= 0111 << (2 - index);
            }
            bits &= who;
            if (op == '+') {
                mode |= bits;
            }
            else if (op == '-') {
                mode &= ~bits;
            }
            else {
                // = clears the chosen classes and sets exactly the given bits, so "u=" leaves the
                // user no permissions and the other classes unchanged.
                mode = (mode & ~who) | bits;
            }
        }
        // The mode is written once after all clauses, so a malformed clause anywhere throws before
        // the file is changed.
        chmod(file, mode);
    }

    public void chown(File file, String user, String group) throws IOException {
        chown(file, user);
        chgrp(file, group);
    }

    public void chown(File file, String user) throws IOException {
        view(file).setOwner(lookup().lookupPrincipalByName(user));
    }

    public void chgrp(File file, String group) throws IOException {
        GroupPrincipal principal = lookup().lookupPrincipalByGroupName(group);
        view(file).setGroup(principal);
    }

    /**
     * Makes link point at target, as "ln -s target link" does.
     */
    public void ln(LinkType type, String target, String link) throws IOException {
        Files.createSymbolicLink(Paths.get(link), Paths.get(target));
    }

    private static int toMode(Set<PosixFilePermission> perms) {
        int mode = 0;
        for (PosixFilePermission perm : perms) {
            // E.g. OWNER_READ, OWNER_WRITE, GROUP_READ and OTHERS_READ (ordinals 0, 1, 3, 6) give
            // 0400 | 0200 | 040 | 04 = 0644.
            mode |= 0400 >> perm.ordinal();
        }
        return mode;
    }

    private static PosixFileAttributeView view(File file) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class);
        if (view == null) {
            throw new UnixCommandUnavailableException("No POSIX file attributes for " + file, null);
        }
        return view;
    }

    private static UserPrincipalLookupService lookup() {
        return FileSystems.getDefault().getUserPrincipalLookupService();
    }
}
