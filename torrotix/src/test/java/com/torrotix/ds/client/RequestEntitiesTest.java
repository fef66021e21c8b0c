/*
 * Checks the byte layouts that the client request entities write. FileEntity writes its path as
 * modified UTF, then the length as a long, then the raw bytes, then the SHA-256 hash string, and
 * writing it a second time gives the same bytes. ZipRequestEntity zips the files a
 * FileListerBuilder selects, honouring its exclude patterns and keeping each file's modification
 * time. Each test writes into memory and parses the result back in the same order.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestEntitiesTest {

    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileEntityWritesPathLengthBytesAndHash() throws Exception {
        File file = tmp.newFile("data.bin");
        byte[] content = "some file content".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        // The first argument is the path sent on the wire, which can differ from the file's real
        // name.
        FileEntity entity = new FileEntity("dir/data.bin", file);

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        entity.writeTo(wire);
        // The reads follow the written order exactly (readUTF, readLong, readFully, readUTF), so
        // any change to the field order breaks this test.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        assertEquals("dir/data.bin", in.readUTF());
        assertEquals(content.length, in.readLong());
        byte[] read = new byte[content.length];
        in.readFully(read);
        assertArrayEquals(content, read);
        // The expected trailer is the string form of the first SHA-256 hash that Hash computes for
        // the file.
        assertEquals(Hash.hashesForFile(file, "SHA-256").get(0).toString(), in.readUTF());
        // A result of -1 shows that nothing follows the hash.
        assertEquals(-1, in.read());

        // repeatable: a second write gives the same bytes
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        entity.writeTo(again);
        assertArrayEquals(wire.toByteArray(), again.toByteArray());
    }

    @Test
    public void zipEntityZipsListedFiles() throws Exception {
        File base = tmp.newFolder("base");
        Files.write(new File(base, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
        new File(base, "sub").mkdir();
        Files.write(new File(base, "sub/b.txt").toPath(), "BB".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(base, "sub/skip.log").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // A fixed timestamp lets the zip entry time be compared exactly.
        new File(base, "sub/b.txt").setLastModified(1500000000000L);
        FileListerBuilder flb = new FileListerBuilder(base);
        // The pattern removes sub/skip.log, so only a.txt and sub/b.txt should reach the zip.
        flb.exclude("**/*.log");

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        new ZipRequestEntity(flb.build()).writeTo(wire);

        // The TreeMap sorts the names, so the toString comparison does not depend on entry order.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(wire.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // IO.readText stops at the end of the current entry, because ZipInputStream
                // reports end of stream there.
                entries.put(entry.getName(), IO.readText(zip, IO.utf8()));
                if (entry.getName().equals("sub/b.txt")) {
                    assertEquals(1500000000000L, entry.getTime());
                }
            }
        }
        // The names are relative to base with forward slashes, and there is no separate sub/
        // directory entry.
        assertEquals("{a.txt=A, sub/b.txt=BB}", entries.toString());
    }
}
