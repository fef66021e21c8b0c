/*
 * Checks ReverseProxyCache storing, reading and expiring responses under a key made from a
 * request. Two instances see each other's entries. A response being read holds a per-key lock in
 * its own cache's KeyedLockManager until it is closed, and a truncated entry fails to read without
 * leaving that lock held. Every cache is shut down in a finally block.
 */
package com.torrotix.commons.web.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;

public class ReverseProxyCacheTest {

    /**
     * Builds a response with status, reason "Reason <status>", headers from name/value pairs and a
     * UTF-8 body stream.
     */
    private static ProxyResponse response(int status, String body, String... headers) {
        ProxyResponse response = new ProxyResponse();
        response.setStatusCode(status);
        response.setStatusReason("Reason " + status);
        List<ProxyResponseHeader> list = new ArrayList<ProxyResponseHeader>();
        for (int i = 0; i < headers.length; i += 2) {
            list.add(new ProxyResponseHeader(headers[i], headers[i + 1]));
        }
        response.setHeaders(list);
        response.setEntity(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return response;
    }

    /** Reads the body and closes the response. */
    private static String body(ProxyResponse response) throws IOException {
        try {
            return IOUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
        finally {
            response.close();
        }
    }

    @Test
    public void storedResponsesComeBackFromEveryCacheUntilExpired() throws Exception {
        ReverseProxyCache first = new ReverseProxyCache();
        ReverseProxyCache second = new ReverseProxyCache();
        try {
            // A random id makes each run's key unique, so entries from earlier runs cannot
            // interfere.
            String key = first.getCacheKey(new BasicHttpRequest("GET", "/app/page?id=" + UUID.randomUUID()));
            // A miss yields null.
            assertNull(first.getCachedResponseForRequest(key));
            first.storeCachedResponseForRequest(key, response(200, "Grüße",
                "Content-Type", "text/plain; charset=UTF-8", "Last-Modified", "Wed, 21 Oct 2015 07:28:00 GMT"));

            ProxyResponse cached = second.getCachedResponseForRequest(key);
            assertEquals(200, cached.getStatusCode());
            assertEquals("Reason 200", cached.getStatusReason());
            // Mime type and charset are split out of the Content-Type header.
            assertEquals("text/plain", cached.getMimeType());
            assertEquals(StandardCharsets.UTF_8, cached.getCharset());
            // 1445412480000 ms after the epoch is 21 Oct 2015 07:28:00 GMT, the stored
            // Last-Modified value.
            assertEquals(new Date(1445412480000L), cached.getLastModified());
            // while read, the entry is locked against its cache's writers; another cache may
            // replace it, and the open body still reads as it was
            assertNull(second.lockManager.tryLock(key, KeyedLockManager.Mode.EXCLUSIVE));
            // first has its own lock manager, so this overwrite does not wait for second's open
            // read.
            first.storeCachedResponseForRequest(key, response(404, "gone"));
            assertEquals("Grüße", body(cached));
            // After body() has closed the response, the exclusive lock can be taken, and it is
            // released at once.
            second.lockManager.tryLock(key, KeyedLockManager.Mode.EXCLUSIVE).release();

            cached = second.getCachedResponseForRequest(key);
            assertEquals(404, cached.getStatusCode());
            // The replacement entry has no headers, so nothing is carried over from the old one.
            assertEquals(0, cached.getHeaders().size());
            assertEquals("gone", body(cached));

            // Expiring through one cache removes the entry for the other as well.
            second.expireCachedResponse(key);
            assertNull(first.getCachedResponseForRequest(key));
        }
        finally {
            first.shutdown();
            second.shutdown();
        }
    }

    @Test
    public void truncatedEntryLeavesItsKeyUnlocked() throws Exception {
        ReverseProxyCache cache = new ReverseProxyCache();
        try {
            String key = cache.getCacheKey(new BasicHttpRequest("GET", "/app/cut?id=" + UUID.randomUUID()));
            cache.storeCachedResponseForRequest(key, response(200, "body"));
            // The entry file is named by the key and is overwritten with two bytes, which makes
            // the read below end early.
            Files.write(new File(cache.storageDir, key).toPath(), new byte[] {0, 0});
            try {
                cache.getCachedResponseForRequest(key);
                fail("read a truncated entry");
            }
            catch (EOFException expected) {
            }
            // The lock must be free after the failed read.
            assertNotNull(cache.lockManager.tryLock(key, KeyedLockManager.Mode.EXCLUSIVE));
        }
        finally {
            cache.shutdown();
        }
    }
}
