/*
 * Tests three client parts. The first is the Cache staging cycle: stage, write, close, then commit
 * or abort. The second is include and exclude matching in PatternPathFilter. The third is the
 * HashingInputStreamRequestEntity layout: a long length, then the body, then a UTF hash string. A
 * staged blob becomes visible only after commit. Commit is refused while the stream is open or
 * after an abort, and an aborted blob leaves nothing in the cache's temp directory.
 */
package com.torrotix.vfs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.client.cache.Cache;
import com.torrotix.vfs.client.cache.CacheStagingFile;
import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VfsClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cacheStoresStagedBlobAndDropsAbortedOne() throws Exception {
        File dir = new File(tmp.getRoot(), "cache");
        // The cache directory does not exist yet, and the test later expects a temp subdirectory
        // inside it.
        Cache cache = new Cache(dir);
        byte[] content = "blob content".getBytes(StandardCharsets.UTF_8);
        // The key is the UTF-8 bytes of the content's SHA-256 hash string.
        byte[] id = Hash.hashForMessageDigest(digest(content)).toString().getBytes(StandardCharsets.UTF_8);
        assertFalse(cache.isCached(id));
        // A missing blob gives null rather than an exception.
        assertNull(cache.get(id));

        CacheStagingFile staged = cache.stage(id);
        OutputStream out = staged.getStream();
        out.write(content);
        // Committing while the stream from getStream is still open must throw
        // IllegalStateException.
        try {
            staged.commit();
            fail("committed an open stream");
        }
        catch (IllegalStateException expected) {
        }
        out.close();
        staged.commit();
        assertTrue(cache.isCached(id));
        try (InputStream in = cache.get(id)) {
            // The comparison goes through a UTF-8 text round trip, which holds because the content
            // is plain ASCII.
            assertArrayEquals(content, IO.readText(in, IO.utf8()).getBytes(StandardCharsets.UTF_8));
        }

        byte[] other = "other".getBytes(StandardCharsets.UTF_8);
        // This id is not a content hash, and staging still accepts it.
        CacheStagingFile aborted = cache.stage(other);
        aborted.getStream().write(other);
        // The stream is not closed before abort, yet the checks below show that the staged file is
        // discarded.
        aborted.abort();
        try {
            aborted.commit();
            fail("committed an aborted file");
        }
        catch (IllegalStateException expected) {
        }
        assertFalse(cache.isCached(other));
        // An empty temp directory shows that no staging file remains after commit or abort.
        assertEquals(0, new File(dir, "temp").list().length);
    }

    /**
     * The digest is returned still unfinished, so Hash.hashForMessageDigest can produce the final
     * value.
     */
    private static MessageDigest digest(byte[] content) {
        MessageDigest digest = IO.sha256Digester();
        digest.update(content);
        return digest;
    }

    @Test
    public void patternPathFilterIncludesAndExcludes() {
        PatternPathFilter filter = new PatternPathFilter(new String[] {"**/*.txt", "bin/*"}, new String[] {"tmp/**"});
        assertTrue(filter.includes("a.txt"));
        assertTrue(filter.includes("x/y/a.txt"));
        assertTrue(filter.includes("bin/run"));
        assertFalse(filter.includes("bin/sub/run"));
        assertFalse(filter.includes("tmp/a.txt"));
        assertFalse(filter.includes("a.log"));

        // An empty include list admits every path, and only excludes remove paths.
        PatternPathFilter all = new PatternPathFilter(Collections.<String>emptyList(), Arrays.asList("*.log"));
        assertTrue(all.includes("any/thing"));
        assertFalse(all.includes("a.log"));
        // decomposed and composed forms of the same name match each other
        assertTrue(new PatternPathFilter(new String[] {"caf\u00e9.txt"}, null).includes("cafe\u0301.txt"));
    }

    @Test
    public void hashingEntityWritesLengthBodyAndHash() throws Exception {
        byte[] body = "request body".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The length is given explicitly and is written before the body.
        new HashingInputStreamRequestEntity(new ByteArrayInputStream(body), body.length, IO.sha256Digester()).writeTo(wire);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        assertEquals(body.length, in.readLong());
        byte[] read = new byte[body.length];
        in.readFully(read);
        assertArrayEquals(body, read);
        // The trailer is the SHA-256 of the body in Hash string form.
        assertEquals(Hash.hashForMessageDigest(digest(body)).toString(), in.readUTF());
        assertEquals(-1, in.read());

        try {
            // The declared length is one byte more than the stream holds, so writeTo must fail
            // with EOFException rather than send a short body.
            new HashingInputStreamRequestEntity(new ByteArrayInputStream(body), body.length + 1, IO.sha256Digester())
                .writeTo(new ByteArrayOutputStream());
            fail("short input written");
        }
        catch (EOFException expected) {
        }
    }
}
