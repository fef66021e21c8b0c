/*
 * Exercises the artifact-set service over a real blob manager, pointer store and staging folder in
 * per-test temporary directories. It covers building a set, updating it, reading it back whole or
 * filtered, metadata-only sets, deletion, single-file reads, export to zip and geo tags. It also
 * covers the multipart wire form with an MD5 trailer, parsed back and checked. Builders stage
 * their data in stageDir, and several tests check that it is empty once a commit or abort is done.
 */
package com.ibm.uclab.csrepl.codestation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.exceptions.CorruptStreamException;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreFS;
import com.ibm.uclab.csrepl.streams.ArtifactSetReaderInputStream;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.zip.UnixStat;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodestationServiceImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File stageDir;
    private CodestationServiceImpl cs;

    @Before
    public void startService() throws IOException {
        stageDir = tmp.newFolder("stage");
        BlobManagerImpl bm = new BlobManagerImpl(UUID.randomUUID(), new BlobStoreImpl(tmp.newFolder("blobs")));
        ArtifactSetManagerImpl asm = new ArtifactSetManagerImpl(UUID.randomUUID(),
                new PtrStoreFS(tmp.newFolder("ptr"), null), bm);
        cs = new CodestationServiceImpl(asm, bm, stageDir);
        cs.start();
    }

    @After
    public void stopService() {
        cs.stop();
    }

    /**
     * Fixed time 1500000001234 ms, with a non-zero millisecond part, and mode 0750 for directories
     * or 0640 for the rest, so reads and zip entries can be compared with exact values.
     */
    private static FileMetadata meta(FileMetadata.Type type, String path, long length) {
        FileMetadata m = new FileMetadata(type, path, length);
        m.setLastModified(1500000001234L);
        m.setUnixMode(type == FileMetadata.Type.DIRECTORY ? 0750 : 0640);
        return m;
    }

    private static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(IO.utf8()));
    }

    /** Builds a set of a directory, a file and a symlink as a data upload sends them (length 0, no hash). */
    private UUID buildSet(String fileContent) throws IOException {
        UUID id = UUID.randomUUID();
        ArtifactSetBuilder b = cs.createBuilder(id);
        try {
            // A directory item carries no content stream.
            b.addItem(meta(FileMetadata.Type.DIRECTORY, "a", 0), null);
            b.addItem(meta(FileMetadata.Type.FILE, "a/f.txt", 0), bytes(fileContent));
            // A symlink's content is its target path.
            b.addItem(meta(FileMetadata.Type.SYMLINK, "link", 0), bytes("a/f.txt"));
            b.commit();
        }
        finally {
            // Abort also runs after a successful commit, which leaves the committed set as it was;
            // an uncommitted build it discards, as the update test shows.
            b.abort();
        }
        return id;
    }

    /** Reads a set as path to "TYPE length hash metaOnly: content". */
    private static Map<String, String> readAll(ArtifactSetReader reader) throws IOException {
        // Keeps the reader's order so tests can check it.
        Map<String, String> all = new LinkedHashMap<String, String>();
        try {
            for (CodestationInputStream in; (in = reader.read()) != null;) {
                try {
                    FileMetadata m = in.getMeta();
                    // Each entry is type, length, hash and metadata-only flag, then the content
                    // read as UTF-8.
                    all.put(m.getPath(), m.getType() + " " + m.getLength() + " " + m.getHash() + " "
                            + m.isMetaOnly() + ": " + IO.readText(in, IO.utf8()));
                }
                finally {
                    // Each item stream is closed before the next read, and the reader is closed
                    // even if one fails.
                    in.close();
                }
            }
        }
        finally {
            reader.close();
        }
        return all;
    }

    private static String sha256(String s) {
        return DigestUtils.sha256Hex(s);
    }

    @Test
    public void builtSetReadsBackWithComputedLengthsAndHashes() throws IOException {
        UUID id = buildSet("hello");
        // Commit leaves nothing in the staging folder.
        assertEquals(0, stageDir.list().length);

        Map<String, String> all = readAll(cs.openArtifactSet(id, null));
        assertEquals(Arrays.asList("a", "a/f.txt", "link"), Arrays.asList(all.keySet().toArray()));
        // Directories get length 0 and no hash.
        assertEquals("DIRECTORY 0 null false: ", all.get("a"));
        // Length and hash are computed from the content when the set is built: "hello" gives 5
        // bytes and its SHA-256, though the item was declared with length 0.
        assertEquals("FILE 5 " + sha256("hello") + " false: hello", all.get("a/f.txt"));
        // For the link, the target text a/f.txt is the content: 7 bytes, hashed the same way.
        assertEquals("SYMLINK 7 " + sha256("a/f.txt") + " false: a/f.txt", all.get("link"));

        // Index 1 is a/f.txt in the order a, a/f.txt, link; its fixed time and file mode come back
        // unchanged.
        FileMetadata f = cs.getMetadata(id, null).get(1);
        assertEquals(1500000001234L, f.getLastModified());
        assertEquals(Integer.valueOf(0640), f.getUnixMode());
        assertFalse(cs.isMetadataOnly(id));
        assertTrue(cs.estimateDiskUsage(id) > 0);
    }

    @Test
    public void updateReplacesGivenItemsKeepsTheRestAndReadsFiltered() throws IOException {
        UUID id = buildSet("first");
        ArtifactSetBuilder b = cs.createBuilder(id);
        // A builder on an existing ID updates the set: the given items replace or add to it, and
        // the rest is kept.
        b.addItem(meta(FileMetadata.Type.FILE, "a/f.txt", 0), bytes("second version"));
        b.addItem(meta(FileMetadata.Type.FILE, "b.txt", 0), bytes(""));
        b.commit();

        Map<String, String> all = readAll(cs.openArtifactSet(id, null));
        // The three original items plus b.txt.
        assertEquals(4, all.size());
        assertEquals("DIRECTORY 0 null false: ", all.get("a"));
        assertEquals("FILE 14 " + sha256("second version") + " false: second version", all.get("a/f.txt"));
        assertEquals("SYMLINK 7 " + sha256("a/f.txt") + " false: a/f.txt", all.get("link"));
        // An empty file still has a hash, that of empty input.
        assertEquals("FILE 0 " + sha256("") + " false: ", all.get("b.txt"));

        // The ** pattern also matches the top-level b.txt, not only files in subfolders.
        Filter filter = Filter.compile("**/*.txt");
        assertEquals(new HashSet<String>(Arrays.asList("a/f.txt", "b.txt")),
                readAll(cs.openArtifactSet(id, filter)).keySet());

        // An aborted builder changes nothing.
        b = cs.createBuilder(id);
        b.addItem(meta(FileMetadata.Type.FILE, "a/f.txt", 0), bytes("dropped"));
        b.abort();
        // The aborted update left every item as before and the staging folder empty.
        assertEquals(all, readAll(cs.openArtifactSet(id, null)));
        assertEquals(0, stageDir.list().length);
    }

    @Test
    public void metadataOnlySetKeepsGivenLengthAndHash() throws IOException {
        UUID id = UUID.randomUUID();
        ArtifactSetBuilder b = cs.createMetadataOnlyBuilder(id);
        assertTrue(b.isMetadataOnly());
        FileMetadata m = meta(FileMetadata.Type.FILE, "big.bin", 123456);
        m.setHash(sha256("x"));
        // No content is given: the declared length 123456 and the set hash are stored as they are.
        b.addItem(m, null);
        b.addItem(meta(FileMetadata.Type.DIRECTORY, "d", 0), null);
        b.commit();

        assertTrue(cs.isMetadataOnly(id));
        Map<String, String> all = readAll(cs.openArtifactSet(id, null));
        // Only the prefix is checked: the stored length and hash come back, and the item is marked
        // metadata only.
        assertTrue(all.get("big.bin").startsWith("FILE 123456 " + sha256("x") + " true: "));
        // Directory items in such a set are also flagged metadata only.
        assertEquals("DIRECTORY 0 null true: ", all.get("d"));
        assertEquals(123456, cs.getMetadata(id, null).get(0).getLength());
    }

    @Test
    public void unknownOrDeletedSetIsNotFound() throws IOException {
        UUID id = buildSet("x");
        cs.deleteArtifactSet(id);
        // A deleted set and one never created behave the same.
        for (UUID unknown : Arrays.asList(id, UUID.randomUUID())) {
            try {
                cs.openArtifactSet(unknown, null);
                fail();
            }
            catch (FileNotFoundException expected) {
            }
            try {
                cs.isMetadataOnly(unknown);
                fail();
            }
            catch (FileNotFoundException expected) {
            }
        }
        // Disk usage of an unknown set is 0, not an error.
        assertEquals(0, cs.estimateDiskUsage(UUID.randomUUID()));
    }

    @Test
    public void openFileAddToZipAndGeoTags() throws IOException {
        UUID id = buildSet("zip me");
        // A leading slash in the path is accepted.
        CodestationInputStream in = cs.openFile(id, "/a/f.txt");
        try {
            assertEquals("zip me", IO.readText(in, IO.utf8()));
            // Length 6 is computed from the content "zip me".
            assertEquals(6, in.getMeta().getLength());
        }
        finally {
            in.close();
        }
        try {
            cs.openFile(id, "a/none");
            fail();
        }
        catch (FileNotFoundException expected) {
        }

        File zipFile = tmp.newFile("set.zip");
        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(zipFile);
        // Entries are written under the prefix p, and directory names end in a slash.
        cs.addToZip(id, zip, "p");
        zip.close();
        ZipFile z = new ZipFile(zipFile);
        try {
            ZipArchiveEntry dir = z.getEntry("p/a/");
            assertTrue(dir.isDirectory());
            // A zip unix mode holds the file-type flag together with the item's permission bits.
            assertEquals(UnixStat.DIR_FLAG | 0750, dir.getUnixMode());
            ZipArchiveEntry file = z.getEntry("p/a/f.txt");
            assertEquals(UnixStat.FILE_FLAG | 0640, file.getUnixMode());
            // The extended timestamp keeps the odd second that a DOS time cannot hold.
            assertEquals(1500000001000L, file.getTime());
            assertEquals("zip me", IOUtils.toString(z.getInputStream(file), IO.utf8()));
            ZipArchiveEntry link = z.getEntry("p/link");
            // Links are stored as unix symlink entries whose data is the target.
            assertTrue(link.isUnixSymlink());
            assertEquals("a/f.txt", z.getUnixSymlink(link));
        }
        finally {
            z.close();
        }

        assertTrue(cs.getGeoTags(id).isEmpty());
        // Tags come back in the order they were set.
        cs.setGeoTags(id, Arrays.asList("eu", "us-east"));
        assertEquals(Arrays.asList("eu", "us-east"), Arrays.asList(cs.getGeoTags(id).toArray()));
    }

    /**
     * A set of the given binary file plus a small text file, so the multipart body has two parts.
     */
    private UUID fileSet(byte[] content) throws IOException {
        UUID id = UUID.randomUUID();
        ArtifactSetBuilder b = cs.createBuilder(id);
        b.addItem(meta(FileMetadata.Type.FILE, "big.bin", 0), new ByteArrayInputStream(content));
        b.addItem(meta(FileMetadata.Type.FILE, "small.txt", 0), bytes("small"));
        b.commit();
        return id;
    }

    /** The body the server sends: the set as multipart, with an MD5 trailer after it. */
    private byte[] wire(UUID id, String[] boundary) throws IOException {
        // The reader's boundary goes out through the one-element array, because the multipart
        // parser needs it.
        ArtifactSetReaderInputStream body = new ArtifactSetReaderInputStream(cs.openArtifactSet(id, null));
        boundary[0] = body.getBoundary();
        return IOUtils.toByteArray(new HashInjectingInputStream(body, IO.md5Digester()));
    }

    @Test
    public void multipartBodyWithDigestTrailerIsReadAndAWrongDigestRejected() throws IOException {
        byte[] big = new byte[100000];
        new Random(7).nextBytes(big);
        String[] boundary = new String[1];
        // Sized so that the checking stream's last full buffer (8192 bytes, then 8192 - 16 more
        // each) ends the body: its end, and so the trailer check, is only reached by reading past
        // the closing boundary.
        int pad = (8176 - (wire(fileSet(big), boundary).length - 8192) % 8176) % 8176;
        big = Arrays.copyOf(big, big.length + pad);
        // A new set with the padded content; its body is the one parsed below.
        byte[] wire = wire(fileSet(big), boundary);

        ArtifactSetReader r = ArtifactSetReaders.fromMultipart(
                new HashCheckingInputStream(new ByteArrayInputStream(wire), IO.md5Digester()), boundary[0]);
        CodestationInputStream in = r.read();
        assertEquals("big.bin", in.getMeta().getPath());
        // The hash in the metadata is the SHA-256 of the content received.
        assertEquals(DigestUtils.sha256Hex(big), in.getMeta().getHash());
        assertArrayEquals(big, IOUtils.toByteArray(in));
        in.close();
        in = r.read();
        assertEquals("small.txt", in.getMeta().getPath());
        // The reader moves on to the next part even though this one was not read.
        in.close(); // unread content is skipped
        // Once the parts are used up, read keeps returning null.
        assertNull(r.read());
        assertNull(r.read());
        r.close();

        // The last byte lies in the MD5 trailer, so changing it must make the digest check fail.
        wire[wire.length - 1]++;
        r = ArtifactSetReaders.fromMultipart(
                new HashCheckingInputStream(new ByteArrayInputStream(wire), IO.md5Digester()), boundary[0]);
        try {
            // Every item is drained so the stream is read to its end, where the trailer is
            // checked; the exception may come from any read or close in the loop.
            while ((in = r.read()) != null) {
                IO.discard(in);
                in.close();
            }
            fail();
        }
        catch (CorruptStreamException expected) {
        }
    }
}
