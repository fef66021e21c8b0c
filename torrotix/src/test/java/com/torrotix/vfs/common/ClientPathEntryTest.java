/*
 * Tests ClientPathEntry objects built both from a real directory tree and from factory methods,
 * checking each one through a JSON round trip. The tree holds files with explicit POSIX modes, a
 * directory and a relative symlink. Builder options choose which extensions get a charset, how
 * directories, permissions and symlinks are treated, and which hash algorithms to compute. Each
 * entry is serialized, parsed and serialized again, and the test requires identical text before
 * checking its fields. The test also covers listing with a path prefix and the rejection of a
 * malformed permissions value, and it needs a POSIX file system.
 */
package com.torrotix.vfs.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientPathEntryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** base/a.txt (0640), base/run.sh (0755), base/dir/b.bin, base/link -> a.txt */
    private File makeTree() throws Exception {
        File base = tmp.newFolder("base");
        Files.write(new File(base, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(base, "run.sh").toPath(), "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        new File(base, "dir").mkdir();
        Files.write(new File(base, "dir/b.bin").toPath(), new byte[] {1, 2, 3});
        // Explicit modes make the later getMode checks independent of the umask that applied when
        // the file was created.
        Files.setPosixFilePermissions(new File(base, "a.txt").toPath(), PosixFilePermissions.fromString("rw-r-----"));
        Files.setPosixFilePermissions(new File(base, "run.sh").toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        // The relative target "a.txt" is stored as given, and it is what getLinkPath reports
        // later.
        Files.createSymbolicLink(new File(base, "link").toPath(), new File("a.txt").toPath());
        return base;
    }

    @Test
    public void entriesFromFileSystemRoundTripThroughJson() throws Exception {
        File base = makeTree();
        // The charset is applied only to files with the listed extension. The check on run.sh
        // below shows it gets none.
        ClientPathEntry[] entries = new ClientPathEntryBuilder()
            .baseFile(base)
            .extensions(new String[] {"txt"})
            .charset(StandardCharsets.ISO_8859_1)
            .directories(FileListerBuilder.Directories.INCLUDE_ALL)
            .permissions(FileListerBuilder.Permissions.REQUIRED)
            .symlinks(FileListerBuilder.Symlinks.AS_LINK)
            .hashAlgorithms("SHA-256", "MD5")
            .buildEntries();

        Map<String, ClientPathEntry> byPath = new TreeMap<>();
        for (ClientPathEntry entry : entries) {
            // Comparing the JSON text means every field and value must come through parsing
            // unchanged.
            String json = entry.toJSON().toString();
            ClientPathEntry back = ClientPathEntry.fromJSON(new JSONObject(json));
            assertEquals(json, back.toJSON().toString());
            byPath.put(back.getPath(), back);
        }
        // Paths are relative to base. INCLUDE_ALL adds "dir", and AS_LINK keeps "link" as its own
        // entry instead of following it.
        assertEquals("[a.txt, dir, dir/b.bin, link, run.sh]", byPath.keySet().toString());

        ClientPathEntry a = byPath.get("a.txt");
        assertEquals(FileType.REGULAR, a.getType());
        // "hello" is 5 bytes.
        assertEquals(5, a.getLength());
        assertEquals(StandardCharsets.ISO_8859_1, a.getCharset());
        // Both hashes are compared as a list, in the order the algorithms were requested: SHA-256,
        // then MD5.
        assertEquals(Hash.hashesForFile(new File(base, "a.txt"), "SHA-256", "MD5").toString(), a.getAllHashes().toString());
        // 0640 is a Java octal literal and corresponds to rw-r-----.
        assertEquals(0640, a.getPermissionView(UnixPermissions.class).getMode());
        assertEquals(new File(base, "a.txt").lastModified(), (long) a.getLastModified());

        assertNull(byPath.get("run.sh").getCharset());
        assertEquals(0755, byPath.get("run.sh").getPermissionView(UnixPermissions.class).getMode());
        assertEquals(FileType.DIRECTORY, byPath.get("dir").getType());
        assertEquals(FileType.SYMLINK, byPath.get("link").getType());
        assertEquals("a.txt", byPath.get("link").getLinkPath());

        List<String> prefixed = new ArrayList<>();
        // With the prefix "/pre/", the output drops the leading and trailing slashes and adds a
        // DIRECTORY entry "pre". That entry appears even though Directories.EXCLUDE leaves out
        // "dir", so only the prefix and pre/dir/b.bin appear.
        for (ClientPathEntry entry : ClientPathEntry.createPathEntriesFromFileSystemWithPrefix(base, new String[] {"**/*.bin"},
                null, "/pre/", FileListerBuilder.Directories.EXCLUDE, FileListerBuilder.Permissions.NONE,
                FileListerBuilder.Symlinks.EXCLUDE, "SHA-256")) {
            prefixed.add(entry.getType() + " " + entry.getPath());
        }
        assertEquals("[DIRECTORY pre, REGULAR pre/dir/b.bin]", prefixed.toString());
    }

    @Test
    public void factoryEntriesSerialize() throws Exception {
        // Hash.hashForString parses the algorithm, the encoding and the value from this
        // colon-separated form.
        Hash hash = Hash.hashForString("SHA-256:Hex:00ff");
        ClientPathEntry file = ClientPathEntry.createFile("d/f.txt", StandardCharsets.UTF_8, hash, 7L, 1000L, null);
        ClientPathEntry back = ClientPathEntry.fromJSON(file.toJSON());
        assertEquals(FileType.REGULAR, back.getType());
        // getName returns the last path segment, so "d/f.txt" gives "f.txt".
        assertEquals("f.txt", back.getName());
        assertEquals(file.toJSON().toString(), back.toJSON().toString());

        // The put replaces unixPermissions in the directory's JSON with a malformed mode, and
        // fromJSON must reject it with JSONException.
        JSONObject bad = ClientPathEntry.createDirectory("d", null, null).toJSON().put("unixPermissions", "9z:u:g");
        try {
            ClientPathEntry.fromJSON(bad);
            fail("bad mode accepted");
        }
        catch (JSONException expected) {
        }
    }
}
