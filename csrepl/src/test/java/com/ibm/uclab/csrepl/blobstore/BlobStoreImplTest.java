/*
 * Exercises the file-based blob store in temporary folders. It covers adding blobs from a stream
 * or by moving a file, reading them whole or after a seek, listing metadata and removal. It also
 * covers replication through the blob manager, which serves a blob while it is still arriving, and
 * replications that must report failure. The last test covers pruning by last use and the
 * behaviour after stop. Each test builds its own store and starts and stops it itself.
 */
package com.ibm.uclab.csrepl.blobstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.uclab.csrepl.blobstore.pruner.PruneResult;
import com.ibm.uclab.csrepl.blobstore.pruner.PrunerImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.bm.BmConnector;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleStoppedException;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlobStoreImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(IO.utf8()));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it in every case, even when reading fails.
     */
    private static String text(InputStream in) throws IOException {
        try {
            return IO.readText(in, IO.utf8());
        }
        finally {
            in.close();
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked for, as a pipe does when only part
     * of the data has arrived.
     */
    private static String read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n;) {
            off += in.read(b, off, n - off);
        }
        return new String(b, IO.utf8());
    }

    @Test
    public void addedBlobsReadBackWholeAndFromAnOffset() throws IOException {
        BlobStoreImpl store = new BlobStoreImpl(tmp.newFolder("store"));
        store.start();
        UUID a = store.addBlob(bytes("0123456789"));
        File src = tmp.newFile("moved");
        FileUtils.writeStringToFile(src, "moved data", IO.utf8());
        // A move source hands its file over: the source path is gone once the blob is added.
        UUID b = store.addBlob(new BlobInputSourceFileMove(src));
        assertFalse(src.exists());

        assertTrue(store.hasBlob(a));
        assertEquals("0123456789", text(store.openBlob(a)));
        assertEquals("moved data", text(store.openBlob(b)));
        // Blobs open as seekable streams; after seeking to byte 4 of 10, reading yields the last
        // six.
        SeekableInputStream in = (SeekableInputStream) store.openBlob(a);
        assertEquals(10, in.length());
        in.seek(4);
        assertEquals("456789", text(in));

        Map<UUID, Long> all = new HashMap<UUID, Long>();
        for (BlobMetadata m : store.getAllBlobMeta()) {
            all.put(m.getId(), m.getLength());
        }
        // Both blobs are 10 bytes long ("0123456789" and "moved data"). Taking them out of the map
        // and finding it empty shows that no other blob is listed.
        assertEquals(Long.valueOf(10), all.remove(a));
        assertEquals(Long.valueOf(10), all.remove(b));
        assertTrue(all.isEmpty());

        store.removeBlob(a);
        assertFalse(store.hasBlob(a));
        // A removed blob opens as null and has null metadata rather than throwing.
        assertNull(store.openBlob(a));
        assertNull(store.getBlobMeta(a));
        store.stop();
    }

    @Test(timeout = 30000)
    public void replicaServesAMissingBlobWhileItArrives() throws IOException {
        final UUID known = UUID.randomUUID();
        PipedOutputStream feed = new PipedOutputStream();
        // Bytes written to feed become readable from remote, which buffers at most 64 of them.
        final PipedInputStream remote = new PipedInputStream(feed, 64);
        BlobStoreImpl store = new BlobStoreImpl(tmp.newFolder("replica"));
        BlobManagerImpl bm = new BlobManagerImpl(UUID.randomUUID(), store);
        bm.setConnector(new BmConnector() {
            public void start() {
            }

            public void stop() {
            }

            // Any other ID answers FileNotFoundException, which the blob manager turns into a null
            // open. The known ID gets the pipe as a seekable stream that declares 11 bytes, the
            // length of "hello world".
            public InputStream openBlob(UUID localId, UUID blobId) throws IOException {
                if (!blobId.equals(known)) {
                    throw new FileNotFoundException("404");
                }
                return SeekableInputStreams.adapt(remote, 11);
            }
        });
        bm.start();

        assertNull(bm.openBlob(UUID.randomUUID()));
        InputStream in = bm.openBlob(known);
        // The declared length is known before any byte has arrived.
        assertEquals(11, ((SeekableInputStream) in).length());
        // Only half has arrived: the reader gets it before the source ends.
        feed.write("hello".getBytes(IO.utf8()));
        feed.flush();
        assertEquals("hello", read(in, 5));
        // The blob is not yet in the local store while it is only partly received.
        assertFalse(store.hasBlob(known));
        feed.write(" world".getBytes(IO.utf8()));
        feed.close();
        assertEquals(" world", text(in));

        // Once the reader has reached the end, the full copy is in the local store and opens from
        // it.
        assertTrue(store.hasBlob(known));
        assertEquals("hello world", text(bm.openBlobLocal(known)));
        bm.stop();
    }

    @Test(timeout = 30000)
    public void replicationThatGetsNoBlobIsNoSuccess() throws IOException {
        File dir = tmp.newFolder("failing");
        BlobStoreImpl store = new BlobStoreImpl(dir);
        store.start();
        // A caller interrupted while the source is still answering is not told the blob came.
        final CountDownLatch answer = new CountDownLatch(1);
        // The caller is interrupted before it starts, while the source is held on the latch and
        // has not answered, and startReplication must then return false.
        Thread.currentThread().interrupt();
        try {
            assertFalse(store.startReplication(UUID.randomUUID(), new BlobSource() {
                public InputStream get() throws IOException {
                    try {
                        answer.await();
                    }
                    catch (InterruptedException e) {
                    }
                    return null;
                }
            }));
        }
        finally {
            // Clears the interrupt flag so later code on this thread is not affected, and releases
            // the latch so the held source can return.
            Thread.interrupted();
            answer.countDown();
        }

        // A copy that cannot be committed into the store fails the replication.
        UUID id = UUID.randomUUID();
        // Puts a plain file at the data/xx path for this ID, the same two-character folder layout
        // the pruner test writes into, so the copy cannot be placed there.
        FileUtils.writeStringToFile(new File(dir, "data/" + id.toString().substring(0, 2)), "", IO.utf8());
        try {
            store.replicate(id, new BlobSource() {
                public InputStream get() {
                    return bytes("data");
                }
            });
            fail();
        }
        catch (IOException e) {
        }
        // The failed replication leaves no blob behind.
        assertFalse(store.hasBlob(id));
        store.stop();
    }

    @Test
    public void prunerKeepsTheMostRecentlyUsedBlobsWithinItsSize() throws IOException {
        File dir = tmp.newFolder("cache");
        BlobStoreImpl store = new BlobStoreImpl(dir);
        store.start();
        UUID[] ids = new UUID[3];
        long now = System.currentTimeMillis();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = store.addBlob(bytes("0123456789"));
            // The file's modification time is read back as the blob's last use; the three blobs
            // are set to 100, 90 and 80 seconds ago.
            String name = ids[i].toString();
            // ids[0] was used longest ago
            new File(dir, "data/" + name.substring(0, 2) + "/" + name).setLastModified(now - 100000 + i * 10000);
        }

        // The limit is 25 bytes against 30 stored. Dropping the least recently used 10-byte blob
        // leaves 20, which fits, so exactly one blob and 10 bytes are pruned.
        PruneResult r = new PrunerImpl(25).prune(store);
        assertEquals(1, r.getBlobsPruned());
        assertEquals(10, r.getBytesPruned());
        assertFalse(store.hasBlob(ids[0]));
        assertTrue(store.hasBlob(ids[1]));
        assertTrue(store.hasBlob(ids[2]));

        // A blob used after the scan is still hot.
        BlobMetadata scanned = store.getBlobMeta(ids[1]);
        // Opening the blob after its metadata was read makes its use newer than the scanned time,
        // so pruneBlob with that time refuses and returns false.
        store.openBlob(ids[1]).close();
        assertFalse(store.pruneBlob(ids[1], scanned.getLastAccessed()));
        assertTrue(store.hasBlob(ids[1]));

        store.stop();
        try {
            // After stop, an ordinary caller gets IllegalStateException.
            store.hasBlob(ids[1]);
            fail();
        }
        catch (IllegalStateException e) {
        }
        // A thread marked as a worker gets LifecycleStoppedException instead. The flag is reset in
        // finally so it does not carry over to later code on this thread.
        Lifecycle.setWorkerThread(true);
        try {
            store.openBlob(ids[1]);
            fail();
        }
        catch (LifecycleStoppedException e) {
        }
        finally {
            Lifecycle.setWorkerThread(false);
        }
    }
}
