/*
 * Exercises the artifact-set manager against a real pointer store and blob store in per-test
 * temporary folders. It covers mappings from set IDs to blob IDs, their compare-and-set and
 * removal rules, geo tags kept with a mapping, persistence across a restart, and the background
 * cleanup of blobs when a mapping moves to another table. startManagers builds and starts a fresh
 * manager before each test. restart builds a second manager over the same directories, so only
 * what was written to disk survives.
 */
package com.ibm.uclab.csrepl.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.uclab.csrepl.blobstore.BlobInputSourceFileCopy;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.ibm.uclab.csrepl.ptrstore.ParseException;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreFS;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArtifactSetManagerImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File ptrDir;
    private File blobDir;
    private BlobStoreImpl store;
    private BlobManagerImpl bm;
    private ArtifactSetManagerImpl asm;

    @Before
    public void startManagers() throws IOException {
        ptrDir = tmp.newFolder("ptr");
        blobDir = tmp.newFolder("blobs");
        store = new BlobStoreImpl(blobDir);
        bm = new BlobManagerImpl(UUID.randomUUID(), store);
        asm = new ArtifactSetManagerImpl(UUID.randomUUID(), new PtrStoreFS(ptrDir, null), bm);
        asm.start();
    }

    @After
    public void stopManagers() {
        if (asm != null) {
            asm.stop();
        }
    }

    /** Restarts the pointer store on the same directory, as after a server restart. */
    private ArtifactSetManagerImpl restart() {
        asm.stop();
        // Cleared before the new manager is built so that, if building or starting it throws,
        // stopManagers does not stop the already stopped manager a second time.
        asm = null;
        // The new blob manager and store read the same blob directory, but the store and bm fields
        // still hold the first instances.
        ArtifactSetManagerImpl again = new ArtifactSetManagerImpl(UUID.randomUUID(),
                new PtrStoreFS(ptrDir, null), new BlobManagerImpl(UUID.randomUUID(), new BlobStoreImpl(blobDir)));
        again.start();
        return again;
    }

    @Test
    public void mappingsAreSetComparedRemovedAndPersisted() throws IOException {
        UUID a = UUID.randomUUID(), c = UUID.randomUUID();
        UUID b1 = UUID.randomUUID(), b2 = UUID.randomUUID(), b3 = UUID.randomUUID();
        asm.setBlobId(a, b1);
        assertEquals(b1, asm.getBlobId(a));
        // A failed compare-and-set returns the current value and changes nothing: b3 is expected
        // but b1 is held, so b1 comes back. The next call expects b1, succeeds and returns null.
        assertEquals(b1, asm.compareAndSetBlobId(a, b3, b2));
        assertNull(asm.compareAndSetBlobId(a, b1, b2));
        asm.setBlobId(c, b3);
        // Likewise, a compare-and-remove whose expected ID (b1) differs from the held one (b3)
        // returns b3 and keeps the mapping.
        assertEquals(b3, asm.compareAndRemoveBlobId(c, b1));
        assertEquals(b3, asm.getBlobId(c));
        asm.removeBlobId(c);
        assertNull(asm.getBlobId(c));

        asm = restart();
        assertEquals(b2, asm.getBlobId(a));
        assertNull(asm.getBlobId(c));
        List<IDMapping> all = new ArrayList<IDMapping>();
        IDMappingReader reader = asm.getMappingReader();
        try {
            for (IDMapping m; (m = reader.read()) != null;) {
                all.add(m);
            }
        }
        finally {
            reader.close();
        }
        // After the restart the reader yields only the one surviving mapping, a to b2; the removed
        // mapping for c is not listed.
        assertEquals(Arrays.asList(new IDMapping(a, b2)), all);
    }

    @Test
    public void geoTagsRoundTripAndBadTextIsRejected() throws IOException {
        UUID a = UUID.randomUUID();
        // The tags hold commas, a semicolon, a colon, a backslash, a non-ASCII letter and edge
        // spaces, and all must come back unchanged and in order.
        List<String> tags = Arrays.asList("eu-west", "a,b;c:d\\", " \u00fcber 100% ");
        asm.setGeoTags(a, tags);
        // Tags set for an ID with no blob mapping are not kept, so a mapping is created and the
        // tags are set again.
        assertTrue(asm.getGeoTags(a).isEmpty());
        asm.setBlobId(a, UUID.randomUUID());
        asm.setGeoTags(a, tags);

        asm = restart();
        assertEquals(tags, new ArrayList<String>(asm.getGeoTags(a)));

        try {
            // Text after a geo property that does not belong to it is a parse error.
            new IDMapping(a + "=" + a + ";geo:x; other");
            fail();
        }
        catch (ParseException e) {
        }
        try {
            // An empty tag between two commas is refused, with the parse failure as the cause of
            // an IllegalArgumentException.
            new IDMapping(a, a).withExtraProperty("geo", "x,,y");
            fail();
        }
        catch (IllegalArgumentException e) {
            assertTrue(e.getCause() instanceof ParseException);
        }
    }

    /** Stores a file table whose items refer to the given data blobs. */
    private UUID table(UUID... dataIds) throws IOException {
        // Each item gets one byte of content. Only the names of its data files matter, since
        // renaming them to the given blob IDs is what makes the table refer to those blobs.
        Aggregate agg = Aggregate.createReadWrite(tmp.newFolder(), tmp.newFolder());
        for (int i = 0; i < dataIds.length; i++) {
            agg.write(new AggregateItemMeta(Aggregate.FILE, "f" + i), new ByteArrayInputStream(new byte[] {1}), null);
        }
        Map<String, String> names = new HashMap<String, String>();
        List<File> files = agg.getDataFiles();
        for (int i = 0; i < dataIds.length; i++) {
            names.put(files.get(i).getName(), dataIds[i].toString());
        }
        agg.renameDataFiles(names);
        // Only the table file itself is stored as a blob, through the blob manager.
        return bm.addBlob(new BlobInputSourceFileCopy(agg.getTableFile()));
    }

    @Test(timeout = 30000)
    public void changedMappingCleansUpTheOldTablesUnreferencedBlobs() throws Exception {
        // Table t1 will refer to d1 and d2, and table t2 to d2 and d3. Replacing t1 by t2 must
        // delete t1 and d1 but keep d2, which t2 still uses.
        UUID d1 = store.addBlob(new ByteArrayInputStream(new byte[] {1}));
        UUID d2 = store.addBlob(new ByteArrayInputStream(new byte[] {2}));
        UUID d3 = store.addBlob(new ByteArrayInputStream(new byte[] {3}));
        UUID t1 = table(d1, d2);
        UUID t2 = table(d2, d3);
        UUID asid = UUID.randomUUID();
        asm.setBlobId(asid, t1);
        assertNull(asm.compareAndSetBlobId(asid, t1, t2));

        // Cleanup runs in the background, so the test polls until the old table is gone; the
        // timeout bounds the wait if it never goes.
        while (store.hasBlob(t1)) {
            Thread.sleep(10);
        }
        assertFalse(store.hasBlob(d1));
        assertTrue(store.hasBlob(d2));
        assertTrue(store.hasBlob(d3));
        assertTrue(store.hasBlob(t2));

        // A new table that cannot be read leaves the old table's data blobs in place.
        assertNull(asm.compareAndSetBlobId(asid, t2, UUID.randomUUID()));
        while (store.hasBlob(t2)) {
            Thread.sleep(10);
        }
        // t2 is still deleted, but its data blobs d2 and d3 stay.
        assertTrue(store.hasBlob(d2));
        assertTrue(store.hasBlob(d3));
    }
}
