/*
 * Drives the Codestation REST application end to end over real HTTP and checks every round trip
 * against the fixed payloads BIN and TXT. The primary is started once for the class with its own
 * data folder, while replica and relay servers are started inside single tests with the primary's
 * base URL as their upstream. Uploads are built by ArtifactSetReaderInputStream as a multipart
 * body with an MD5 digest appended by HashInjectingInputStream. Downloads go back through
 * HashCheckingInputStream and ArtifactSetReaders, so the digest trailer is verified before any
 * content is compared. call() and Res wrap HttpURLConnection for all requests.
 */
package com.ibm.uclab.csrepl.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReaders;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurity;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurityLookup;
import com.ibm.uclab.csrepl.codestation.security.ArtifactsResourceSecurityNoAccess;
import com.ibm.uclab.csrepl.streams.ArtifactSetReaderInputStream;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.ibm.uclab.csrepl.streams.HashInjectingInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the real web.xml in an embedded Jetty: a primary for all tests, a replica and a relay
 * against it in their own tests. Each server loads the classes in its own class loader, so each
 * has its own lookups.
 */
public class CodestationApplicationTest {

    /**
     * Prefix of the system property names handed to start(), as in APP + ".dataDir" or APP +
     * ".upstreamUrl".
     */
    private static final String APP = CodestationApplication.class.getName();

    /**
     * A class rule, so the folder exists before startPrimary runs and outlives every test; each
     * named folder such as "primary" or "replica" is asked for only once in this class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Server primary;
    private static String primaryBase;
    /**
     * API root ending in a slash, so tests append paths such as "artifacts/" directly.
     */
    private static String primaryUrl;

    @BeforeClass
    public static void startPrimary() throws Exception {
        // The data directory property is set only while the primary starts; start() clears it
        // again.
        primary = start(APP + ".dataDir", tmp.newFolder("primary").getPath());
        primaryUrl = url(primary);
        primaryBase = primaryUrl.substring(0, primaryUrl.indexOf("/codestation"));
    }

    @AfterClass
    public static void stopPrimary() throws Exception {
        primary.stop();
    }

    /** Starts the web application with the given system properties, which are cleared again. */
    public static Server start(String... props) throws Exception {
        // No port is set on the connector, so one is chosen when the server starts and url() reads
        // it back.
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // The webapp path is relative to the working directory, so the tests must run from the
        // directory that contains csrepl.
        WebAppContext ctx = new WebAppContext("csrepl/src/main/webapp", "/");
        // Adds the location the compiled application classes came from to the webapp's class path,
        // so the webapp's own loader loads them.
        ctx.setExtraClasspath(new File(CodestationApplication.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).getPath());
        server.setHandler(ctx);
        // props are name, value pairs; an odd count fails with an index out of bounds on the
        // missing value.
        for (int i = 0; i < props.length; i += 2) {
            System.setProperty(props[i], props[i + 1]);
        }
        // The properties are read while the server starts; clearing them in finally, even when
        // start fails, keeps them from leaking into the next server started in this JVM, such as a
        // replica's dataDir into the relay.
        try {
            server.start();
        }
        finally {
            for (int i = 0; i < props.length; i += 2) {
                System.clearProperty(props[i]);
            }
        }
        // Fails at once when the web application did not come up, instead of letting later
        // requests fail with unclear errors.
        assertTrue(ctx.isAvailable());
        return server;
    }

    public static String url(Server server) {
        // Valid only after start(), because the local port is known only then; the first connector
        // is the one start() added.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/codestation/v1/";
    }

    /** A response: status, headers and body. */
    static class Res {
        int status;
        /**
         * Header names mapped to their values as HttpURLConnection reports them.
         */
        Map<String, List<String>> headers;
        byte[] body;

        String header(String name) {
            // Returns the first value of a header, or null when the response has none.
            List<String> v = headers.get(name);
            return v == null ? null : v.get(0);
        }

        String text() {
            // Decodes the body as UTF-8, used both for checks and as assertion messages.
            return new String(body, IO.utf8());
        }
    }

    /** Calls url with a body (if not null) and headers given as name, value pairs. */
    private static Res call(String method, String url, byte[] body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // headers are name, value pairs, like the props of start().
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // Output is enabled only when there is a body, so a GET stays a bare request.
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        Res res = new Res();
        // Asking for the response code sends the request and reads the status line.
        res.status = c.getResponseCode();
        res.headers = c.getHeaderFields();
        // For statuses of 400 and above getInputStream throws, so the error stream is read; it can
        // be null when there is no body, which gives an empty array.
        InputStream in = res.status < 400 ? c.getInputStream() : c.getErrorStream();
        res.body = in == null ? new byte[0] : IOUtils.toByteArray(in);
        return res;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(IO.utf8());
    }

    /** Every byte value, so that any re-encoding shows. */
    private static byte[] binary(int length) {
        // Because 7 is odd, any 256 consecutive indexes give all 256 byte values; for example i =
        // 37 gives 259, stored as byte 3.
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    private static final byte[] BIN = binary(100000);
    /**
     * The two-byte UTF-8 character, the CRLF and a line starting with "--" check that text and
     * boundary-like lines pass through multipart unchanged.
     */
    private static final byte[] TXT = utf8("h\u00e9llo\r\n--not a boundary\r\n");

    /** Uploads a directory and two files as a multipart body with an MD5 trailer. */
    private static UUID upload(String url) throws IOException {
        // Order matters: the empty directory "d", then the file inside it, then a top-level file;
        // assertWholeSet expects exactly this order back.
        final Iterator<CodestationInputStream> items = Arrays.asList(
                item(FileMetadata.Type.DIRECTORY, "d", new byte[0]),
                item(FileMetadata.Type.FILE, "d/bin.dat", BIN),
                item(FileMetadata.Type.FILE, "t.txt", TXT)).iterator();
        // The reader returns the items in turn and then null, which ends the set; close has
        // nothing to release for in-memory data.
        ArtifactSetReaderInputStream set = new ArtifactSetReaderInputStream(new ArtifactSetReader() {
            public CodestationInputStream read() {
                return items.hasNext() ? items.next() : null;
            }

            public void close() {
            }
        });
        // The whole multipart body followed by its MD5, which the digest algorithm header tells
        // the server to check.
        byte[] body = IOUtils.toByteArray(new HashInjectingInputStream(set, IO.md5Digester()));
        // The client picks the set ID, and the server must echo it in
        // X-Codestation-Artifact-Set-ID.
        UUID id = UUID.randomUUID();
        Res res = call("POST", url + "artifacts/" + id + "/update", body,
                "Content-Type", "multipart/mixed; boundary=" + set.getBoundary(),
                "X-Codestation-Digest-Algorithm", "MD5");
        // The response text is the assertion message, so a failure shows the server's error body.
        assertEquals(res.text(), 204, res.status);
        assertEquals(id.toString(), res.header("X-Codestation-Artifact-Set-ID"));
        return id;
    }

    private static CodestationInputStream item(FileMetadata.Type type, String path, byte[] data) {
        return new CodestationInputStream(new ByteArrayInputStream(data), new FileMetadata(type, path, 0));
    }

    /** The body followed by its MD5, as a digest header asks. */
    private static byte[] withMD5(String body) throws IOException {
        // The filter body of a POST download carries the MD5 trailer too, because the request
        // announces the MD5 algorithm.
        return IOUtils.toByteArray(new HashInjectingInputStream(new ByteArrayInputStream(utf8(body)), IO.md5Digester()));
    }

    /** Reads a set (filtered when filter is not null) as path to content, checking the MD5 trailers. */
    private static Map<String, byte[]> download(String url, UUID id, String filter) throws Exception {
        // Without a filter the set is fetched by GET; with one the JSON filter is POSTed to the
        // same URL.
        Res res = filter == null
                ? call("GET", url + "artifacts/" + id, null, "X-Codestation-Digest-Algorithm", "MD5")
                : call("POST", url + "artifacts/" + id, withMD5(filter), "Content-Type", "application/json",
                        "X-Codestation-Digest-Algorithm", "MD5");
        assertEquals(res.text(), 200, res.status);
        String type = res.header("Content-Type");
        assertTrue(type, type.startsWith("multipart/mixed; boundary="));
        // The digest algorithm is taken from the response header, so the trailer is checked with
        // whatever algorithm the server names.
        InputStream in = new HashCheckingInputStream(new ByteArrayInputStream(res.body),
                MessageDigest.getInstance(res.header("X-Codestation-Digest-Algorithm")));
        // The boundary is everything after the first '=', e.g. "abc" from "multipart/mixed;
        // boundary=abc".
        ArtifactSetReader reader = ArtifactSetReaders.fromMultipart(in, type.substring(type.indexOf('=') + 1));
        // A LinkedHashMap keeps the order in which items arrive, so callers can compare that
        // order.
        Map<String, byte[]> all = new LinkedHashMap<String, byte[]>();
        // Each item is read to its end before the next read; the loop stops when the reader
        // returns null.
        for (CodestationInputStream item; (item = reader.read()) != null;) {
            all.put(item.getMeta().getPath(), IOUtils.toByteArray(item));
        }
        reader.close();
        return all;
    }

    private static void assertWholeSet(Map<String, byte[]> all) {
        // Only the presence and position of the directory "d" are checked, not its content.
        assertEquals(Arrays.asList("d", "d/bin.dat", "t.txt"), new ArrayList<String>(all.keySet()));
        assertArrayEquals(BIN, all.get("d/bin.dat"));
        assertArrayEquals(TXT, all.get("t.txt"));
    }

    @Test
    public void statusOfTheThreeResources() throws Exception {
        // Each of the three resources answers its status path with plain "OK".
        for (String r : new String[] {"artifacts", "asm", "bm"}) {
            Res res = call("GET", primaryUrl + r + "/status", null);
            assertEquals(200, res.status);
            assertEquals("OK", res.text());
        }
    }

    @Test
    public void uploadedSetDownloadsByteForByteWholeAndFiltered() throws Exception {
        UUID id = upload(primaryUrl);
        assertWholeSet(download(primaryUrl, id, null));

        // "*.txt" matches only t.txt, so both the directory and d/bin.dat drop out of the filtered
        // set.
        Map<String, byte[]> txt = download(primaryUrl, id, "{\"includes\":[\"*.txt\"]}");
        assertEquals(Arrays.asList("t.txt"), new ArrayList<String>(txt.keySet()));
        assertArrayEquals(TXT, txt.get("t.txt"));
    }

    @Test
    public void metadataReadWithKeysAndFiltered() throws Exception {
        UUID id = upload(primaryUrl);
        // keys=path,length asks for just these two fields of each entry.
        Res res = call("GET", primaryUrl + "artifacts/" + id + "/meta?keys=path,length", null);
        assertEquals(200, res.status);
        JSONArray all = new JSONArray(res.text());
        assertEquals(3, all.length());
        // Index 1 is the binary file because entries come back in upload order.
        assertEquals("d/bin.dat", all.getJSONObject(1).getString("path"));
        assertEquals(BIN.length, all.getJSONObject(1).getLong("length"));
        assertEquals(TXT.length, all.getJSONObject(2).getLong("length"));
        // Exactly two fields in the object shows that keys not asked for are left out.
        assertEquals(2, all.getJSONObject(2).length());

        res = call("POST", primaryUrl + "artifacts/" + id + "/meta",
                utf8("{\"includes\":[\"d/*\"],\"keys\":[\"hash\"]}"), "Content-Type", "application/json");
        assertEquals(200, res.status);
        // The stored hash is the SHA-256 of the content, independent of the MD5 used in transfer.
        assertEquals("[{\"hash\":\"" + DigestUtils.sha256Hex(BIN) + "\"}]", res.text());
    }

    @Test
    public void metadataOnlyUpdate() throws Exception {
        // A fresh ID with no content behind it: only the metadata entry is stored.
        UUID id = UUID.randomUUID();
        Res res = call("POST", primaryUrl + "artifacts/" + id + "/meta/update",
                utf8("[{\"type\":\"FILE\",\"path\":\"m.txt\",\"length\":5}]"), "Content-Type", "application/json");
        assertEquals(res.text(), 204, res.status);
        JSONObject m = new JSONArray(call("GET", primaryUrl + "artifacts/" + id + "/meta", null).text()).getJSONObject(0);
        assertEquals("m.txt", m.getString("path"));
        assertEquals(5, m.getLong("length"));
        // An entry stored without content is marked metaOnly.
        assertTrue(m.getBoolean("metaOnly"));
    }

    @Test
    public void asmMappingsGetPutAndCompareAndSet() throws Exception {
        String as = UUID.randomUUID().toString();
        String b1 = UUID.randomUUID().toString();
        String b2 = UUID.randomUUID().toString();
        // The mapping from set to blob is sent as a plain-text blob ID.
        assertEquals(204, call("PUT", primaryUrl + "asm/artifactSet/" + as, utf8(b1), "Content-Type", "text/plain").status);
        assertEquals(b1, call("GET", primaryUrl + "asm/artifactSet/" + as, null).text());

        byte[] form = utf8("artifactSetId=" + as + "&oldBlobId=" + b1 + "&newBlobId=" + b2);
        String type = "application/x-www-form-urlencoded";
        // The first compare-and-set succeeds because the current blob is b1.
        assertEquals(204, call("POST", primaryUrl + "asm/compareAndSet", form, "Content-Type", type).status);
        // The identical request now sees b2, not b1, so it gets 409 with the current blob ID as
        // body.
        Res stale = call("POST", primaryUrl + "asm/compareAndSet", form, "Content-Type", type);
        assertEquals(409, stale.status);
        assertEquals(b2, stale.text());

        // The mapping list has one "set=blob" line per set, each ending in CRLF.
        assertTrue(call("GET", primaryUrl + "asm/mappings", null).text().contains(as + "=" + b2 + "\r\n"));
    }

    @Test
    public void blobAddedReadsSingleByteRange() throws Exception {
        byte[] data = binary(1000);
        Res added = call("POST", primaryUrl + "bm/addBlob", data, "Content-Type", "application/octet-stream");
        // 201 with the new ID in X-Codestation-Blob-ID and a Location pointing at the blob
        // resource.
        assertEquals(201, added.status);
        String id = added.header("X-Codestation-Blob-ID");
        assertEquals(primaryUrl + "bm/blob/" + id, added.header("Location"));

        // Both range ends are inclusive: 10-19 is ten bytes, the same as copyOfRange from 10 to
        // the exclusive end 20.
        Res range = call("GET", primaryUrl + "bm/blob/" + id, null, "Range", "bytes=10-19");
        assertEquals(206, range.status);
        assertEquals("bytes 10-19/1000", range.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), range.body);

        Res past = call("GET", primaryUrl + "bm/localBlob/" + id, null, "Range", "bytes=1000-");
        assertEquals(416, past.status);
        assertEquals("bytes */1000", past.header("Content-Range"));
    }

    @Test
    public void unsatisfiableRangeClosesTheOpenedBlob() throws Exception {
        // An array so the anonymous stream below can record the close.
        final boolean[] closed = new boolean[1];
        // Overrides local opening with a 10-byte stream whose close sets the flag, so no real blob
        // is needed.
        BlobManagerImpl bm = new BlobManagerImpl(UUID.randomUUID(), new BlobStoreImpl(tmp.newFolder())) {
            @Override
            public InputStream openBlobLocal(UUID blobId) {
                return SeekableInputStreams.adapt(new ByteArrayInputStream(new byte[10]) {
                    @Override
                    public void close() {
                        closed[0] = true;
                    }
                }, 10);
            }
        };
        try {
            // Calls the resource method directly with a range starting at 10 on a 10-byte blob,
            // which must fail with 416.
            new BmResource(bm, null).doGetBlob(new UUIDParam(UUID.randomUUID().toString()), null,
                    new ByteRangeHeaderParam("bytes=10-"), true);
            fail();
        }
        catch (WebApplicationException e) {
            assertEquals(416, e.getResponse().getStatus());
        }
        // The blob was already open when the range was rejected, and it must still be closed.
        assertTrue(closed[0]);
    }

    @Test
    public void replicaServesSetOfPrimaryAndSyncsMappings() throws Exception {
        // Uploaded before the replica exists, so the replica can serve it only through its
        // upstream.
        UUID read = upload(primaryUrl);
        // The replica gets its own data folder, the primary as upstream and a short
        // synchronizeInterval so the mappings arrive quickly.
        Server replica = start(APP + ".dataDir", tmp.newFolder("replica").getPath(), APP + ".upstreamUrl", primaryBase,
                "com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl.synchronizeInterval", "200");
        try {
            String url = url(replica);
            assertWholeSet(download(url, read, null));

            UUID synced = upload(primaryUrl);
            // The expected mapping line, built from the blob ID the primary holds for the newly
            // uploaded set.
            String line = synced + "=" + call("GET", primaryUrl + "asm/artifactSet/" + synced, null).text();
            // Polls up to 100 times with 100 ms pauses, about ten seconds, until the replica lists
            // the line.
            for (int i = 0; i < 100 && !call("GET", url + "asm/mappings", null).text().contains(line); i++) {
                Thread.sleep(100);
            }
            // Checked once more after the loop, so a sync that never came fails here.
            assertTrue(call("GET", url + "asm/mappings", null).text().contains(line));

            // A replica takes no changes of its own.
            assertEquals(403, call("PUT", url + "asm/artifactSet/" + synced, utf8(UUID.randomUUID().toString()),
                    "Content-Type", "text/plain").status);
        }
        finally {
            // Stopped in finally so a failed test leaves no server running.
            replica.stop();
        }
    }

    @Test
    public void relayServesSetOfPrimaryAndOnlyArtifacts() throws Exception {
        UUID id = upload(primaryUrl);
        // A relay has upstreamUrl and relay=true but no data folder.
        Server relay = start(APP + ".upstreamUrl", primaryBase, APP + ".relay", "true");
        try {
            String url = url(relay);
            assertWholeSet(download(url, id, null));
            // The relay serves only artifacts: the asm resource is absent, so even its status path
            // is 404.
            assertEquals(404, call("GET", url + "asm/status", null).status);
        }
        finally {
            relay.stop();
        }
    }

    @Test
    public void noAccessSecurityAnswers403() throws Exception {
        UUID id = upload(primaryUrl);
        // The security lookup the server uses lives in the webapp's class loader, so it must be
        // reached through that loader; setting the test's own copy would not reach the server.
        ClassLoader cl = ((WebAppContext) primary.getHandler()).getClassLoader();
        Method set = cl.loadClass(ArtifactsResourceSecurityLookup.class.getName())
                .getMethod("set", cl.loadClass(ArtifactsResourceSecurity.class.getName()));
        // Installs a no-access security object in the primary for the request below.
        set.invoke(null, cl.loadClass(ArtifactsResourceSecurityNoAccess.class.getName()).newInstance());
        try {
            Res res = call("GET", primaryUrl + "artifacts/" + id + "/meta", null);
            assertEquals(403, res.status);
            // The denial names the operation and the set, ending in CRLF.
            assertEquals("Access denied: readArtifactSet: " + id + "\r\n", res.text());
        }
        finally {
            // Reset in finally so later tests on the shared primary are not denied; the cast
            // passes null as the one argument, not as a null varargs array.
            set.invoke(null, (Object) null);
        }
    }

    @Test
    public void unknownSetAnswers404() throws Exception {
        UUID id = UUID.randomUUID();
        // A random ID is unknown, so all three lookups of it answer 404.
        assertEquals(404, call("GET", primaryUrl + "artifacts/" + id, null).status);
        assertEquals(404, call("GET", primaryUrl + "artifacts/" + id + "/meta", null).status);
        assertEquals(404, call("GET", primaryUrl + "asm/artifactSet/" + id, null).status);
    }
}
