/*
 * Tests shared VFS types. It covers the JSON round trip of ClientChangeSet and ClientRepository,
 * and how a change set adds and removes entries. It checks the FileTransferCodec stream of frames:
 * several blobs written back to back, a not-found frame, a declared length that is too long and a
 * server error code. It checks hex and Base64 in EncodingUtil. It also checks that
 * FileMetadataHelper applies permissions, modification times, symlinks and charset conversion to
 * files on disk.
 */
package com.torrotix.vfs.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.codec.DecoderException;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VfsCommonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One hash is shared by the test entries; only its string form is compared.
     */
    private static final Hash HASH = Hash.hashForString("SHA-256:Hex:0a1b");

    @Test
    public void changeSetAndRepositoryRoundTripThroughJson() throws Exception {
        ClientPathEntry[] entries = {
            ClientPathEntry.createFile("a.txt", HASH, 3L, 1000L, null),
            ClientPathEntry.createDirectory("d", 2000L, null),
        };
        // A newly built change set has no hash, as the check below confirms.
        ClientChangeSet sent = ClientChangeSet.newChangeSet("repo1", "me", "first", entries);
        // The round trip goes through the JSON text, so the parser sees exactly what a peer would
        // receive.
        ClientChangeSet back = ClientChangeSet.fromJSON(new JSONObject(sent.toJSON().toString()));
        assertEquals(sent.toJSON().toString(), back.toJSON().toString());
        assertEquals("repo1 me first 2", back.getRepositoryId() + " " + back.getCreator() + " "
                + back.getComment() + " " + back.getEntries().length);
        assertNull(back.getHash());

        // as the server returns it: with hash, parent and created date
        JSONObject reply = sent.toJSON().put("hash", "SHA-256:Hex:01").put("parent", HASH.toString()).put("createdDate", 5L);
        // The hash, parent and createdDate keys are read back through getHash, getParentHash and
        // getCreatedDate.
        ClientChangeSet saved = ClientChangeSet.fromJSON(reply);
        assertEquals("SHA-256:Hex:01 " + HASH + " 5", saved.getHash() + " " + saved.getParentHash() + " " + saved.getCreatedDate());

        // With true, the new a.txt replaces the existing one, so the count stays at 2. The result
        // is an unsaved change set with a null hash.
        ClientChangeSet merged = saved.addEntries("you", "second", true, ClientPathEntry.createFile("a.txt", HASH, 9L, null, null));
        assertNull(merged.getHash());
        assertEquals(2, merged.getEntries().length);
        // removeEntries drops a.txt and ignores the unknown path "missing", which leaves only [d].
        assertEquals("[d]", Arrays.toString(paths(merged.removeEntries("a.txt", "missing"))));
        ClientChangeSet kept = saved.addEntries("you", "second", false, ClientPathEntry.createFile("a.txt", HASH, 9L, null, null));
        // With false, the existing a.txt is kept, so its length stays 3 instead of 9.
        assertEquals(3L, Arrays.stream(kept.getEntries()).filter(e -> e.getPath().equals("a.txt")).findFirst().get().getLength());

        ClientRepository repo = ClientRepository.fromJSON(new JSONObject("{\"repoId\":\"r\",\"latestChangeSet\":\"c\"}"));
        assertEquals("{\"repoId\":\"r\",\"latestChangeSet\":\"c\"}", repo.toJSON().toString());
        // When latestChangeSet is absent on input, it stays absent on output and is not written as
        // null.
        assertEquals("{\"repoId\":\"r\"}", ClientRepository.fromJSON(new JSONObject("{\"repoId\":\"r\"}")).toJSON().toString());
    }

    private static String[] paths(ClientChangeSet changeSet) {
        // Sorting keeps the comparison independent of the order of entries in the change set.
        return Arrays.stream(changeSet.getEntries()).map(ClientPathEntry::getPath).sorted().toArray(String[]::new);
    }

    @Test
    public void fileTransferCodecDecodesWhatItEncodes() throws Exception {
        byte[] one = "first file".getBytes(StandardCharsets.UTF_8);
        byte[] two = new byte[200000];
        // The fixed seed makes the random bytes the same on every run.
        new java.util.Random(1).nextBytes(two);
        FileTransferCodec codec = new FileTransferCodec();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        codec.encode(wire, new ByteArrayInputStream(one), one.length);
        codec.encode(wire, new ByteArrayInputStream(two), two.length);
        // A null stream with length 0 writes a not-found frame. Decoding that frame later raises
        // FileNotFoundException.
        codec.encode(wire, null, 0);

        InputStream in = new ByteArrayInputStream(wire.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each decode call reads exactly one frame from the shared stream and leaves the next
        // frame unread. A null digester skips hashing.
        codec.decode(out, in, null);
        assertArrayEquals(one, out.toByteArray());
        out.reset();
        MessageDigest md = IO.sha256Digester();
        // The digester is fed the decoded bytes, so its result must equal the SHA-256 of two.
        codec.decode(out, in, md);
        assertArrayEquals(two, out.toByteArray());
        assertArrayEquals(IO.sha256Digester().digest(two), md.digest());
        try {
            codec.decode(out, in, null);
            fail("not found decoded");
        }
        catch (FileNotFoundException expected) {
            assertEquals("Blob not found: Not found", expected.getMessage());
        }
        // All three frames have been consumed, so the stream is exhausted.
        assertEquals(-1, in.read());

        try {
            // Declaring more bytes than the stream holds must fail with IOException.
            codec.encode(new ByteArrayOutputStream(), new ByteArrayInputStream(one), one.length + 1);
            fail("short input encoded");
        }
        catch (IOException expected) {
        }
        try {
            // The frame begins with code 500, which must be raised as an IOException naming the
            // code, not decoded as data.
            codec.decode(out, new ByteArrayInputStream("500:2\r\nxx\r\n".getBytes(StandardCharsets.UTF_8)), null);
            fail("error code decoded");
        }
        catch (IOException expected) {
            assertEquals("Unexpected error code from server: 500", expected.getMessage());
        }
    }

    @Test
    public void encodingUtilBothWays() throws Exception {
        EncodingUtil util = new EncodingUtil();
        byte[] bytes = {0, (byte) 0xF0, 0x7F, (byte) 0xFF};
        // Hex output is lowercase, and Base64 output keeps its padding.
        assertEquals("00f07fff", util.encode(Encoding.Hex, bytes));
        assertEquals("APB//w==", util.encode(Encoding.Base64, bytes));
        // Hex decoding also accepts uppercase digits.
        assertArrayEquals(bytes, util.decode(Encoding.Hex, "00F07FFF"));
        assertArrayEquals(bytes, util.decode(Encoding.Base64, "APB//w=="));
        // decode(Hash) uses the encoding named in the hash's string form, here Base64.
        assertArrayEquals(bytes, util.decode(Hash.hashForString("MD5:Base64:APB//w==")));
        try {
            // An odd number of hex digits cannot be decoded, so commons-codec raises
            // DecoderException.
            util.decode(Encoding.Hex, "abc");
            fail("odd hex decoded");
        }
        catch (DecoderException expected) {
        }
        try {
            // A null encoding is refused with IllegalArgumentException.
            util.encode(null, bytes);
            fail("null encoding accepted");
        }
        catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void metadataHelperAppliesReadPermissionsAndTimes() throws Exception {
        File src = tmp.newFolder("src");
        File script = new File(src, "run.sh");
        Files.write(script.toPath(), "echo".getBytes(StandardCharsets.UTF_8));
        Files.setPosixFilePermissions(script.toPath(), PosixFilePermissions.fromString("rwxr-----"));
        script.setLastModified(1500000000000L);
        // Permissions.REQUIRED records the mode. Index 0 is run.sh, the only file in src.
        ClientPathEntry entry = ClientPathEntry.createPathEntriesFromFileSystem(src, null, null,
                FileListerBuilder.Directories.EXCLUDE, FileListerBuilder.Permissions.REQUIRED,
                FileListerBuilder.Symlinks.EXCLUDE, "SHA-256")[0];

        File dest = tmp.newFile("dest.sh");
        Files.setPosixFilePermissions(dest.toPath(), PosixFilePermissions.fromString("rw-rw-rw-"));
        // The no-argument helper leaves permissions alone, so dest keeps rw-rw-rw-.
        new FileMetadataHelper().applyEntryPermissions(entry, dest);
        assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(dest.toPath())));

        new FileMetadataHelper(true, false).applyEntryPermissions(entry, dest);
        // After both calls, dest has the full source mode, which replaces rw-rw-rw-, and the
        // source's last-modified time.
        new FileMetadataHelper(true, false).applyEntryMetadata(entry, dest);
        assertEquals("rwxr-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(dest.toPath())));
        assertEquals(1500000000000L, dest.lastModified());

        // execute only: 0740 has no group or other execute, so only the owner gets it
        File other = tmp.newFile("other.sh");
        Files.setPosixFilePermissions(other.toPath(), PosixFilePermissions.fromString("rw-rw-r--"));
        // The target's existing read and write bits are kept as they were.
        new FileMetadataHelper(true, true).applyEntryPermissions(entry, other);
        assertEquals("rwxrw-r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(other.toPath())));

        File link = new File(tmp.getRoot(), "link");
        // The link target is stored as the given relative string.
        new FileMetadataHelper().createSymlink(link, "dest.sh");
        assertEquals("dest.sh", Files.readSymbolicLink(link.toPath()).toString());

        File latin = tmp.newFile("latin.txt");
        Files.write(latin.toPath(), "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1));
        ClientPathEntry latinEntry = ClientPathEntry.createFile("latin.txt", StandardCharsets.ISO_8859_1, HASH, 4L, null, Collections.emptySet());
        // The file is re-encoded from the entry's ISO-8859-1 to UTF-8, so the single-byte é
        // becomes two bytes on disk.
        new FileMetadataHelper(false, false, StandardCharsets.UTF_8).applyCharsetMetadata(latinEntry, latin);
        assertEquals("caf\u00e9", new String(Files.readAllBytes(latin.toPath()), StandardCharsets.UTF_8));
    }
}
