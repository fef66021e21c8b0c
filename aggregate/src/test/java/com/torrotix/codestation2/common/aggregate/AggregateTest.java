/*
 * Tests an aggregate end to end inside a JUnit temporary folder. The tests write the four item
 * kinds in one writer session and read them back through the aggregate and through a reader. They
 * also check path filtering, the meta-only switch as it appears in the raw table file, deletes,
 * data-file renames, aborted writers, and the path and filter rules. Each test builds its own
 * aggregate through writeSample or newAggregate, so tests share no state.
 */
package com.torrotix.codestation2.common.aggregate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The expected hash of the item written from "hello" with a SHA-256 digester, in the
     * ALGORITHM{hex} form that the writer builds.
     */
    private static final String SHA_OF_HELLO =
            "SHA-256{2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824}";

    private Aggregate newAggregate() throws IOException {
        return Aggregate.createReadWrite(tmp.newFolder("perm"), tmp.newFolder("temp"));
    }

    private static AggregateItemMeta meta(int type, String path, int mode, long time) {
        AggregateItemMeta m = new AggregateItemMeta(type, path);
        m.setUnixMode(mode);
        m.setLastModified(time);
        return m;
    }

    private static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(IO.utf8()));
    }

    /**
     * A null stream gives null, so the result of reading a missing item can be compared directly;
     * the stream is closed either way.
     */
    private static String text(InputStream in) throws IOException {
        try {
            return in == null ? null : IO.readText(in, IO.utf8());
        }
        finally {
            IO.close(in);
        }
    }

    /** Writes the four kinds of item in one writer session. */
    private Aggregate writeSample() throws IOException {
        Aggregate agg = newAggregate();
        AggregateWriter w = agg.openWriter();
        try {
            // A directory has no content, so the stream is null; the path "/dir/" is stored as
            // "dir", as the sorted listing below shows.
            w.write(meta(Aggregate.DIR, "/dir/", 0755, 1000L), null, IO.sha256Digester());
            // The backslash path is stored as "dir/a.txt", and the digest gives this item the
            // SHA_OF_HELLO hash.
            w.write(meta(Aggregate.FILE, "dir\\a.txt", 0644, 2000L), bytes("hello"), IO.sha256Digester());
            // A symlink's content is its target text, 9 bytes here, and it goes into the same data
            // file.
            w.write(meta(Aggregate.SYMLINK, "link", 0777, 3000L), bytes("dir/a.txt"), null);
            // Empty content gives length 0, so the item keeps ZERO_FILE_NAME and adds no bytes.
            w.write(meta(Aggregate.FILE, "dir/empty", 0600, 4000L), bytes(""), null);
            w.write(meta(Aggregate.FILE, "dir/b.txt", 0644, 5000L), bytes("world"), null);
            w.close();
        }
        finally {
            // abort does nothing after a successful close, so this only cleans up when a write or
            // the close threw.
            w.abort();
        }
        return agg;
    }

    @Test
    public void writeThenReadBack() throws IOException {
        Aggregate agg = writeSample();
        assertTrue(agg.exists());
        // close moved the data file into the perm directory, so the temp directory is left empty.
        assertEquals(0, agg.getTempDir().list().length);

        assertEquals("hello", text(agg.read("dir/a.txt")));
        assertEquals("world", text(agg.read("/dir/b.txt")));
        assertNull(agg.read("missing"));

        // one data file holds the content, in rising byte ranges
        List<File> dataFiles = agg.getDataFiles();
        assertEquals(1, dataFiles.size());
        // The bytes are in write order: "hello" at 0–5, "dir/a.txt" at 5–14, "world" at 14–19; the
        // directory and the empty file add nothing.
        assertEquals("hellodir/a.txtworld", IO.readTextFile(dataFiles.get(0)));

        List<String> seen = new ArrayList<String>();
        AggregateReader reader = agg.openReader(null);
        try {
            assertEquals(5, reader.getTable().size());
            for (AggregateInputStream in; (in = reader.read()) != null;) {
                AggregateItem item = in.getItem();
                seen.add(item.getPath() + " " + Aggregate.typeToString(item.getType())
                        + " " + Integer.toOctalString(item.getUnixMode()) + " " + item.getLastModified()
                        + " " + item.getLength() + " [" + text(in) + "]");
                // Only zero-length items (here "dir" and "dir/empty") keep ZERO_FILE_NAME.
                assertEquals(item.getLength() == 0, Aggregate.ZERO_FILE_NAME.equals(item.getDataFileName()));
            }
            assertEquals(SHA_OF_HELLO, reader.getTable().get("dir/a.txt").getHash());
            // b.txt was written with no digest, so it has no hash.
            assertNull(reader.getTable().get("dir/b.txt").getHash());
            reader.rewind();
            // After rewind, the first item read again is the one that was read first, and its path
            // is the text before the first space.
            assertEquals(seen.get(0).substring(0, seen.get(0).indexOf(' ')), reader.read().getItem().getPath());
        }
        finally {
            reader.close();
        }
        // Sorting makes the comparison independent of the order in which the reader returns items.
        Collections.sort(seen);
        assertEquals("[dir dir 755 1000 0 [], "
                + "dir/a.txt file 644 2000 5 [hello], "
                + "dir/b.txt file 644 5000 5 [world], "
                + "dir/empty file 600 4000 0 [], "
                + "link symlink 777 3000 9 [dir/a.txt]]", seen.toString());
    }

    private static List<AggregateItem> toList(ItemTable table) {
        List<AggregateItem> list = new ArrayList<AggregateItem>();
        for (AggregateItem item : table) {
            list.add(item);
        }
        return list;
    }

    @Test
    public void filteredReaderSeesOnlyAcceptedPaths() throws IOException {
        Aggregate agg = writeSample();
        // The includes accept dir/a.txt, dir/b.txt and link, and the exclude then removes
        // dir/b.txt.
        PathFilter filter = PathFilter.compile(new String[] {"dir/*.txt", "link"}, new String[] {"dir/b.txt"}, false);
        AggregateReader reader = agg.openReader(filter);
        try {
            List<String> paths = new ArrayList<String>();
            for (AggregateItem item : reader.getTable()) {
                paths.add(item.getPath());
            }
            Collections.sort(paths);
            assertEquals("[dir/a.txt, link]", paths.toString());
            assertEquals(2, reader.getTable().size());
            assertNull(reader.read("dir/b.txt"));
            // "dir" matches neither include, so the filtered table reports it as absent.
            assertNull(reader.getTable().get("dir"));
            // read(item) asserts the item is the table's own instance
            assertEquals("dir/a.txt", text(reader.read(reader.getTable().get("link"))));
            assertEquals("hello", text(reader.read("dir/a.txt")));
            int count = 0;
            while (reader.read() != null) {
                count++;
            }
            // read() goes through only the two accepted items.
            assertEquals(2, count);
        }
        finally {
            reader.close();
        }
    }

    @Test
    public void scannerReadsTableAndMetaOnlyFlag() throws IOException {
        Aggregate agg = writeSample();
        // The table file holds exactly as many items as the unfiltered table, and its meta-only
        // flag is off.
        assertEquals(scan(agg, false), toList(agg.getTable(null)).size());

        agg.setMetaOnly(true);
        assertTrue(agg.isMetaOnly());
        assertEquals(5, scan(agg, true));
        // Switching to meta-only keeps each item's length, so a.txt still reports 5 bytes.
        assertEquals(5, agg.read("dir/a.txt").getItem().getLength());
        // every item of a meta-only aggregate is meta-only, new ones too
        agg.write(meta(Aggregate.FILE, "new", 0644, 1L), bytes("abc"), IO.sha256Digester());
        assertEquals(6, scan(agg, true));
        // The 3 bytes of "abc" are counted but not stored, and afterwards the aggregate lists no
        // data files.
        assertEquals(3, agg.read("new").getItem().getLength());
        assertEquals(0, agg.getDataFiles().size());
    }

    /** Scans the table file, checks the flags and returns the item count. */
    private static int scan(Aggregate agg, boolean metaOnly) throws IOException {
        InputStream in = new FileInputStream(agg.getTableFile());
        try {
            ItemTableScanner scanner = new ItemTableScanner(in);
            assertEquals(metaOnly, scanner.isMetaOnly());
            int count = 0;
            for (AggregateItem item; (item = scanner.read()) != null; count++) {
                assertEquals(item.getPath(), metaOnly, item.isMetaOnly());
                // Each scanned item must equal the table's item for the same path.
                assertEquals(item, agg.getTable(null).get(item.getPath()));
            }
            return count;
        }
        finally {
            in.close();
        }
    }

    @Test
    public void deleteRenameAndAbortTakeEffect() throws IOException {
        Aggregate agg = writeSample();
        assertEquals("link", agg.delete("link").getPath());
        assertNull(agg.read("link"));
        // Deleting again finds nothing and returns null; the count drops from 5 to 4.
        assertNull(agg.delete("link"));
        assertEquals(4, agg.getTable(null).size());

        String old = agg.getDataFiles().get(0).getName();
        agg.renameDataFiles(Collections.singletonMap(old, "renamed"));
        // The rename shows on disk and in the items, and the content can still be read under the
        // new name.
        assertEquals("renamed", agg.getDataFiles().get(0).getName());
        assertFalse(new File(agg.getPermDir(), old).exists());
        assertEquals("renamed", agg.read("dir/b.txt").getItem().getDataFileName());
        assertEquals("world", text(agg.read("dir/b.txt")));

        // an aborted writer leaves nothing behind and frees the aggregate for the next writer
        AggregateWriter w = agg.openWriter();
        try {
            // Only one writer may be open at a time, so a second openWriter fails while w is open.
            agg.openWriter();
            fail("second writer");
        }
        catch (IllegalStateException expected) {
        }
        w.write(meta(Aggregate.FILE, "dir/b.txt", 0644, 1L), bytes("changed"), null);
        w.abort();
        // Abort deleted the temp data file, and the old content "world" is still what gets read.
        assertEquals(0, agg.getTempDir().list().length);
        assertEquals("world", text(agg.read("dir/b.txt")));
        // a replaced item points at the new bytes
        agg.write(meta(Aggregate.FILE, "dir/b.txt", 0644, 1L), bytes("changed"), null);
        assertEquals("changed", text(agg.read("dir/b.txt")));
        assertEquals("hello", text(agg.read("dir/a.txt")));
    }

    @Test
    public void failedRenameWritesNoTable() throws IOException {
        Aggregate agg = newAggregate();
        try {
            // Two old names map to the same new name "x"; the rejection happens before any table
            // is written, so the aggregate still does not exist.
            agg.renameDataFiles(Map.of("a", "x", "b", "x"));
            fail("not one-to-one");
        }
        catch (IllegalArgumentException expected) {
        }
        assertFalse(agg.exists());
    }

    @Test
    public void pathRules() {
        // Backslashes become slashes, repeated separators collapse, and leading and trailing
        // separators are dropped.
        assertEquals("a/b", Aggregate.sanitizePath("\\a//b/"));
        assertEquals("a/b/c", Aggregate.sanitizePath("/a\\b\\\\c"));
        try {
            // Nothing but separators sanitizes to an empty path, which is rejected.
            Aggregate.sanitizePath("//");
            fail("empty path");
        }
        catch (IllegalArgumentException expected) {
        }
        // Dots inside a name are allowed; only whole "." or ".." segments, leading slashes, empty
        // segments, null and "" are invalid.
        assertTrue(Aggregate.isPathValid("a/b..c/.d"));
        for (String bad : new String[] {null, "", "..", ".", "../a", "a/..", "./a", "a/.", "a/../b", "a/./b", "/a", "a//b"}) {
            assertFalse(bad, Aggregate.isPathValid(bad));
        }
        try {
            new AggregateItemMeta(Aggregate.FILE, "a/../b");
            fail("invalid path");
        }
        catch (IllegalArgumentException expected) {
        }
        // unsafeSanitize drops the ".." segments instead of rejecting the path.
        assertEquals("a/b", Aggregate.unsafeSanitize("../../a/b"));
    }

    @Test
    public void pathFilterIncludesAndExcludes() {
        PathFilter f = PathFilter.compile(new String[] {"src/**", "/README"}, new String[] {"**/*.class", "src/gen/"}, true);
        assertEquals("++--+--", accepts(f, "src/a.java", "/README", "src/b/c.class", "src/gen", "src/gen/x.java", "doc/x", "READMEx"));
        assertTrue(PathFilter.compile(new String[] {"**/*"}, new String[0], false).isAcceptAll());
        // With null includes, every path is accepted except the excluded "a".
        assertEquals("+-", accepts(PathFilter.compile(null, new String[] {"a"}, false), "b", "a"));
    }

    private static String accepts(PathFilter f, String... paths) {
        StringBuilder sb = new StringBuilder();
        for (String p : paths) {
            sb.append(f.accept(p) ? '+' : '-');
        }
        return sb.toString();
    }
}
