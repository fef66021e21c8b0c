/*
 * Drives the upload, download, sync, download-sync, verify and metadata calls end to end against
 * the REST application in an embedded Jetty server. All tests of the class share one server, with
 * a temporary data directory, and one client over a pooled HTTP connection manager. startServer
 * must run before any test; stopServer stops the client before the server. Tests keep apart by
 * uploading under fresh random set IDs and writing into fresh folders.
 */
package com.ibm.uclab.csrepl.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.uclab.csrepl.client.ops.Download;
import com.ibm.uclab.csrepl.client.ops.DownloadSync;
import com.ibm.uclab.csrepl.client.ops.Sync;
import com.ibm.uclab.csrepl.client.ops.Upload;
import com.ibm.uclab.csrepl.client.ops.Verify;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.rest.CodestationApplication;
import com.ibm.uclab.csrepl.rest.CodestationApplicationTest;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client library and its operations against the real server in an embedded Jetty.
 */
public class CodestationClientTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Server server;
    private static CodestationClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        // The data directory is passed as a property named after the application class plus
        // ".dataDir".
        server = CodestationApplicationTest.start(CodestationApplication.class.getName() + ".dataDir",
                tmp.newFolder().getPath());
        client = new CodestationClient(CodestationApplicationTest.url(server),
                new HttpClientWrapper(new DefaultHttpClient(new PoolingClientConnectionManager())));
        client.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        client.stop();
        server.stop();
    }

    /**
     * 70000 bytes of i * 7 cut to a byte, a repeating non-text pattern, so a byte lost or shifted
     * anywhere shows in the comparisons.
     */
    private static final byte[] BIN = new byte[70000];
    static {
        for (int i = 0; i < BIN.length; i++) {
            BIN[i] = (byte) (i * 7);
        }
    }

    /** A tree: sub/a.txt, sub/run.sh (executable), top.bin and link to sub/a.txt. */
    private static File source() throws IOException {
        File dir = tmp.newFolder();
        FileUtils.writeStringToFile(new File(dir, "sub/a.txt"), "alpha", IO.utf8());
        FileUtils.writeStringToFile(new File(dir, "sub/run.sh"), "#!/bin/sh\necho hi\n", IO.utf8());
        // Executable for every user, so the download must restore the mode bits.
        new File(dir, "sub/run.sh").setExecutable(true, false);
        FileUtils.writeByteArrayToFile(new File(dir, "top.bin"), BIN);
        // A relative link; the download must recreate the same relative target, not a resolved
        // path.
        Files.createSymbolicLink(new File(dir, "link").toPath(), Paths.get("sub/a.txt"));
        return dir;
    }

    private static UUID upload(File dir) throws IOException {
        UUID id = UUID.randomUUID();
        Upload up = new Upload(client, dir, id);
        // Execute bits are saved on upload and set on download; the mode comparisons rely on both
        // flags.
        up.setSaveExecuteBits(true);
        up.run();
        return id;
    }

    private static File download(UUID id) throws IOException {
        File dest = tmp.newFolder();
        Download d = new Download(client, dest, id);
        d.setSetExecuteBits(true);
        d.run();
        return dest;
    }

    private static String text(File dir, String path) throws IOException {
        return FileUtils.readFileToString(new File(dir, path), IO.utf8());
    }

    /**
     * Sorted by path so the assertions do not depend on the order in which the server lists items.
     */
    private static TreeMap<String, FileMetadata> byPath(List<FileMetadata> meta) {
        TreeMap<String, FileMetadata> map = new TreeMap<String, FileMetadata>();
        for (FileMetadata m : meta) {
            map.put(m.getPath(), m);
        }
        return map;
    }

    @Test
    public void uploadedDirectoryDownloadsWithSameBytesModesAndLink() throws Exception {
        File src = source();
        File dest = download(upload(src));

        for (String p : new String[] {"sub/a.txt", "sub/run.sh", "top.bin"}) {
            Path s = new File(src, p).toPath();
            Path d = new File(dest, p).toPath();
            assertArrayEquals(p, Files.readAllBytes(s), Files.readAllBytes(d));
            // The full POSIX permissions must match, not only the execute bit.
            assertEquals(p, Files.getPosixFilePermissions(s), Files.getPosixFilePermissions(d));
        }
        assertTrue(new File(dest, "sub/run.sh").canExecute());
        assertEquals(Paths.get("sub/a.txt"), Files.readSymbolicLink(new File(dest, "link").toPath()));
    }

    @Test
    public void metadataWholeAndFiltered() throws Exception {
        UUID id = upload(source());

        TreeMap<String, FileMetadata> all = byPath(client.getMetadata(id, null));
        // The directory sub is listed as an item of its own, alongside the files and the link.
        assertEquals(Arrays.asList("link", "sub", "sub/a.txt", "sub/run.sh", "top.bin"),
                Arrays.asList(all.keySet().toArray()));
        assertEquals(FileMetadata.Type.SYMLINK, all.get("link").getType());
        assertEquals(BIN.length, all.get("top.bin").getLength());
        // The hash is the SHA-256 of the file's bytes in lower-case hex.
        assertEquals(DigestUtils.sha256Hex(BIN), all.get("top.bin").getHash());

        assertEquals(Arrays.asList("sub/a.txt", "sub/run.sh"),
                Arrays.asList(byPath(client.getMetadata(id, Filter.compile("sub/*"))).keySet().toArray()));
    }

    @Test
    public void metadataOnlyBuilderRecordsLengthAndHash() throws Exception {
        UUID id = UUID.randomUUID();
        ArtifactSetBuilder b = client.createMetadataOnlyBuilder(id);
        assertTrue(b.isMetadataOnly());
        // The declared length is 0; the stored length and hash come from the 70000 bytes read from
        // the stream.
        b.addItem(new FileMetadata(FileMetadata.Type.FILE, "m.txt", 0), new ByteArrayInputStream(BIN));
        b.commit();
        // Abort after a commit leaves the committed set in place, as the later read shows.
        b.abort();

        List<FileMetadata> meta = client.getMetadata(id, null);
        assertEquals(1, meta.size());
        assertEquals(BIN.length, meta.get(0).getLength());
        assertEquals(DigestUtils.sha256Hex(BIN), meta.get(0).getHash());
        assertTrue(meta.get(0).isMetaOnly());
    }

    @Test
    public void downloadSyncFetchesChangedAndRemovesDeleted() throws Exception {
        File src = source();
        UUID v1 = upload(src);
        File dest = download(v1);

        // The second version changes sub/a.txt and drops top.bin, while sub/run.sh and the link
        // stay the same.
        FileUtils.writeStringToFile(new File(src, "sub/a.txt"), "alpha, changed", IO.utf8());
        new File(src, "top.bin").delete();
        UUID v2 = upload(src);

        // Same length and time, other bytes: only a fetch of this file would undo it.
        File run = new File(dest, "sub/run.sh");
        long time = run.lastModified();
        FileUtils.writeStringToFile(run, "#!/bin/sh\necho ho\n", IO.utf8());
        run.setLastModified(time);

        // Given the new and the old set, the sync fetches the changed file and removes the deleted
        // one. It leaves run.sh, which is the same in both versions, with its local edit.
        new DownloadSync(client, dest, v2, v1).run();
        assertEquals("alpha, changed", text(dest, "sub/a.txt"));
        assertFalse(new File(dest, "top.bin").exists());
        assertEquals("#!/bin/sh\necho ho\n", text(dest, "sub/run.sh"));
    }

    @Test
    public void syncOfTwoSetsIntoOneFolder() throws Exception {
        UUID a = upload(source());
        File other = tmp.newFolder();
        FileUtils.writeStringToFile(new File(other, "b.txt"), "beta", IO.utf8());
        UUID b = upload(other);
        File dest = tmp.newFolder();
        // A file in the target folder that neither set contains.
        FileUtils.writeStringToFile(new File(dest, "stale.txt"), "old", IO.utf8());

        // Both sets are written into the one folder, and the stale file is removed.
        new Sync(client, dest, Arrays.asList(a, b)).run();
        assertEquals("alpha", text(dest, "sub/a.txt"));
        assertArrayEquals(BIN, FileUtils.readFileToByteArray(new File(dest, "top.bin")));
        assertEquals("beta", text(dest, "b.txt"));
        assertFalse(new File(dest, "stale.txt").exists());
    }

    @Test
    public void verifyReportsChangedFileWithExpectedAndActual() throws Exception {
        UUID id = upload(source());
        File dest = download(id);
        Verify v = new Verify(client, dest, id);
        v.run();
        // A fresh download matches its set, so nothing fails.
        assertEquals(0, v.getFailureCount());

        File f = new File(dest, "top.bin");
        long recorded = f.lastModified();
        // Moving the time back 60 seconds changes no bytes, yet the second run counts it as one
        // failure.
        f.setLastModified(recorded - 60000);
        StringWriter log = new StringWriter();
        // Captures Verify's log in memory; the appender is removed in finally so it does not stay
        // on the logger for other tests.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(Verify.class).addAppender(appender);
        try {
            v = new Verify(client, dest, id);
            v.run();
        }
        finally {
            Logger.getLogger(Verify.class).removeAppender(appender);
        }
        assertEquals(1, v.getFailureCount());
        // The pattern for both times in the message: local time zone, millisecond precision.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
        assertTrue(log.toString(), log.toString().contains("Fail: Last modified date changed: top.bin"));
        assertTrue(log.toString(), log.toString().contains(
                "expected: " + df.format(recorded) + "; actual: " + df.format(recorded - 60000)));
    }

    @Test
    public void unknownSetIsFileNotFound() throws Exception {
        try {
            // An unknown set ID surfaces as FileNotFoundException, both from a metadata request
            // and from a download.
            client.getMetadata(UUID.randomUUID(), null);
            fail();
        }
        catch (FileNotFoundException expected) {
        }
        try {
            new Download(client, tmp.newFolder(), UUID.randomUUID()).run();
            fail();
        }
        catch (FileNotFoundException expected) {
        }
    }
}
