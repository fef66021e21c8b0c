/*
 * Tests the file lister that FileListerBuilder builds, against a small tree made fresh in a
 * temporary folder before each test. Each test sets include and exclude patterns or the symlink,
 * directory and permission policies on the builder, builds a lister, and compares the listed
 * relative paths, types, link targets and Unix modes with expected values. The expected strings
 * show the entries sorted by path. The paths helper also checks that iterating a lister gives the
 * same sequence as its list method.
 */
package com.torrotix.commons.fileutils.filelister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileListerBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File base;

    /**
     * base/a.txt, base/run.sh (0755), base/sub/b.txt, base/sub/deep/c.log, base/empty/,
     * base/link -> sub (a symlink to a directory)
     */
    @Before
    public void makeTree() throws IOException {
        base = tmp.newFolder("base");
        write("a.txt");
        write("run.sh");
        // run.sh is made 0755 so the execute-bit tests have one executable file; the other files
        // keep the default mode, which listsIncludedFilesWithExecuteBits expects to read back as
        // 0644.
        Files.setPosixFilePermissions(new File(base, "run.sh").toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        write("sub/b.txt");
        write("sub/deep/c.log");
        new File(base, "empty").mkdir();
        // The link target is the relative path sub, so it resolves against base; symlinkPolicies
        // expects linkPath to report sub exactly as written here.
        Files.createSymbolicLink(new File(base, "link").toPath(), new File("sub").toPath());
    }

    @Test
    public void listsIncludedFilesWithExecuteBits() throws IOException {
        FileListerBuilder flb = new FileListerBuilder(base);
        flb.include("**/*.txt", "*.sh");
        flb.exclude("link/**");
        // With FILE_EXECUTE_ONLY the test still expects a mode on each file: 0755 for run.sh at
        // index 1 and 0644 for a.txt at index 0.
        flb.permissions(FileListerBuilder.Permissions.FILE_EXECUTE_ONLY);

        List<TypedFile> files = flb.build().list();

        assertEquals("[REGULAR a.txt, REGULAR run.sh, REGULAR sub/b.txt]", files.toString());
        assertEquals(0755, files.get(1).permissionView(UnixPermissions.class).getMode());
        assertEquals(0644, files.get(0).permissionView(UnixPermissions.class).getMode());
    }

    @Test
    public void symlinkPolicies() throws IOException {
        FileListerBuilder flb = new FileListerBuilder(base);

        flb.symlinks(FileListerBuilder.Symlinks.FOLLOW);
        // FOLLOW descends into link as if it were a directory, so sub's files show up a second
        // time under link/.
        assertEquals("[a.txt, link/b.txt, link/deep/c.log, run.sh, sub/b.txt, sub/deep/c.log]", paths(flb));

        flb.symlinks(FileListerBuilder.Symlinks.EXCLUDE);
        assertEquals("[a.txt, run.sh, sub/b.txt, sub/deep/c.log]", paths(flb));

        // AS_LINK lists link once as a SYMLINK entry, at index 1 between a.txt and run.sh, without
        // descending into it.
        flb.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        List<TypedFile> files = flb.build().list();
        assertEquals("[a.txt, link, run.sh, sub/b.txt, sub/deep/c.log]", paths(files));
        assertEquals(FileType.SYMLINK, files.get(1).type());
        assertEquals("sub", files.get(1).linkPath());
    }

    @Test
    public void directoryPolicies() throws IOException {
        FileListerBuilder flb = new FileListerBuilder(base);
        flb.symlinks(FileListerBuilder.Symlinks.EXCLUDE);
        flb.exclude("**/*.log");

        flb.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        assertEquals("[a.txt, empty, run.sh, sub, sub/b.txt, sub/deep]", paths(flb));

        // The empty directory has no entries at all, so this policy drops it.
        flb.directories(FileListerBuilder.Directories.INCLUDE_NON_EMPTY);
        // deep holds c.log: the directory is not empty, though its file is excluded
        assertEquals("[a.txt, run.sh, sub, sub/b.txt, sub/deep]", paths(flb));
    }

    @Test
    public void permissionsReadBack() throws IOException {
        FileListerBuilder flb = new FileListerBuilder(base);
        flb.include("run.sh", "a.txt");
        flb.permissions(FileListerBuilder.Permissions.REQUIRED);
        List<TypedFile> files = flb.build().list();

        // Index 1 is run.sh because the list is sorted by path, not kept in include order.
        UnixPermissions perms = files.get(1).permissionView(UnixPermissions.class);
        assertEquals(0755, perms.getMode());
        // The owner is compared with base's owner, since the same process created every file in
        // the tree.
        assertEquals(Files.getOwner(base.toPath()).getName(), perms.getUser());
        assertTrue(perms.isOtherExecutable());
        assertTrue(!files.get(0).permissionView(UnixPermissions.class).isUserExecutable());

        flb.permissions(FileListerBuilder.Permissions.NONE);
        // The test expects the NONE policy to give no permission view, so permissionView returns
        // null.
        assertNull(flb.build().list().get(0).permissionView(UnixPermissions.class));
    }

    @Test
    public void baseFileIsTheOnlyEntry() throws IOException {
        // When the base is a regular file, the lister yields that one file with an empty relative
        // path.
        List<TypedFile> files = new FileListerBuilder(new File(base, "a.txt")).build().list();
        assertEquals(1, files.size());
        assertEquals("", files.get(0).path());
        assertEquals(FileType.REGULAR, files.get(0).type());
    }

    private String paths(FileListerBuilder flb) throws IOException {
        List<String> fromIterator = new ArrayList<String>();
        // Builds two listers from the same builder, iterating one and listing the other; both path
        // sequences must match before the listed form is returned.
        for (TypedFile f : flb.build()) {
            fromIterator.add(f.path());
        }
        String listed = paths(flb.build().list());
        assertEquals(listed, fromIterator.toString());
        return listed;
    }

    private static String paths(List<TypedFile> files) {
        List<String> result = new ArrayList<String>();
        for (TypedFile f : files) {
            result.add(f.path());
        }
        return result.toString();
    }

    private void write(String path) throws IOException {
        File f = new File(base, path);
        // Creates the parent directories first so that paths like sub/deep/c.log can be written;
        // each file holds its own path as its content.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), path.getBytes("UTF-8"));
    }
}
