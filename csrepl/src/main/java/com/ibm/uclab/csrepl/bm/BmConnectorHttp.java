/*
 * Fetches blobs from a peer by HTTP GET at peerUrl plus /bm/blob/ and the blob id, sending the
 * requester's id and asking for an MD5 digest. A 200 response with a body becomes a stream wrapped
 * in AbortingInputStream tied to the request, then in HashCheckingInputStream when the response
 * names a digest algorithm, then in a seekable adapter over the known length. Only in that case is
 * the HTTP entity left open for the caller; other outcomes drain it and return null or throw.
 * start and stop pass through a Lifecycle to the HttpClientWrapper.
 */
package com.ibm.uclab.csrepl.bm;

import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.streams.AbortingInputStream;
import com.ibm.uclab.csrepl.streams.HashCheckingInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class BmConnectorHttp implements BmConnector {

    private static final Logger log = Logger.getLogger(BmConnectorHttp.class);

    private static final String CLIENT_ID_HEADER = "X-Codestation-Client-ID";

    private static final String DIGEST_HEADER = "X-Codestation-Digest-Algorithm";

    private final Lifecycle lifecycle;

    private final HttpClientWrapper client;

    private final String peerUrl;

    public BmConnectorHttp(HttpClientWrapper client, String peerUrl) {
        // Trailing slashes are stripped so the path join below gives a single slash; for example
        // "base//" becomes "base".
        while (peerUrl.endsWith("/"))
            peerUrl = peerUrl.substring(0, peerUrl.length() - 1);

        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }

            @Override
            public void onStop() {
                stop0();
            }
        });
        this.peerUrl = peerUrl;
        this.client = client;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + peerUrl +"]";
    }

    @Override
    public void start() {
        lifecycle.start();
    }

    @Override
    public void stop() {
        lifecycle.stop();
    }

    @Override
    public InputStream openBlob(UUID localId, UUID blobId) throws IOException {
        String path = peerUrl + "/bm/blob/" + blobId.toString();
        try {
            final HttpGet req = new HttpGet(path);
            req.setHeader(CLIENT_ID_HEADER, localId.toString());
            // Asks the peer for an MD5 digest. What gets checked depends on the algorithm named in
            // the response header, not on this request.
            req.setHeader(DIGEST_HEADER, "MD5");

            InputStream stream;
            // Stays true on every path except a successful stream return. That lets the finally
            // block drain the entity and release the connection after errors, empty bodies and
            // thrown exceptions.
            boolean consumeEntity = true;
            HttpResponse res = client.execute(req);
            try {
                StatusLine status = res.getStatusLine();
                switch (status.getStatusCode()) {
                case HttpStatus.SC_OK:
                    HttpEntity ent = res.getEntity();
                    long length = -1L;
                    InputStream in = null;
                    // A 200 with no entity or no content stream returns null, the same as a
                    // missing blob, and the finally block still consumes the entity.
                    if (ent == null || (in = ent.getContent()) == null) {
                        if (log.isDebugEnabled())
                            log.debug(String.format(
                                "Request succeeded without content: %s: %03d %s",
                                req.getURI(), status.getStatusCode(),
                                status.getReasonPhrase()));
                        return null;
                    }
                    // A value of -1 means the length is unknown and is passed on unchanged.
                    length = ent.getContentLength();

                    if (log.isDebugEnabled())
                        log.debug(String.format(
                            "Request succeeded with content: %s: %03d %s",
                            req.getURI(), status.getStatusCode(),
                            status.getReasonPhrase()));

                    in = new AbortingInputStream(req, in);

                    // An algorithm name MessageDigest cannot supply makes getResponseDigest throw
                    // IOException. consumeEntity is still true then, so the entity is drained.
                    MessageDigest dig = getResponseDigest(res);
                    if (dig != null) {
                        // The length is reduced by the digest size, so the seekable stream reports
                        // the blob length alone; MD5 is 16 bytes, so 1040 becomes 1024.
                        if (length != -1L)
                            length -= dig.getDigestLength();

                        in = new HashCheckingInputStream(in, dig);
                    }

                    in = SeekableInputStreams.adapt(in, length);

                    // The caller now owns the open entity stream. Consuming it in finally would
                    // empty the stream being returned.
                    consumeEntity = false;
                    return in;

                // A 401 becomes AuthenticationException naming the peer URL, and the entity is
                // still drained.
                case HttpStatus.SC_UNAUTHORIZED:
                    if (log.isDebugEnabled())
                        log.debug(String
                            .format(
                                "Requested failed with unacceptable response: %s: %03d %s",
                                req.getURI(), status.getStatusCode(),
                                status.getReasonPhrase()));
                    throw new AuthenticationException(
                        "Cannot authenticate with server: " + peerUrl);

                default:
                    // Errors.defaultErrorSwitch may return an IOException to throw. When it
                    // returns null, the status is treated as a miss and null is returned.
                    IOException e = Errors.defaultErrorSwitch(blobId,
                        new Errors.CallResult("GET", path, req, res));
                    if (e != null)
                        throw e;
                    if (log.isDebugEnabled())
                        log.debug(String
                            .format(
                                "Request failed with unacceptable response: %s: %03d %s",
                                req.getURI(), status.getStatusCode(),
                                status.getReasonPhrase()));
                    stream = null;
                    break;
                }
            }
            finally {
                if (consumeEntity) {
                    EntityUtils.consumeQuietly(res.getEntity());
                }
            }

            return stream;
        }
        catch (IOException e) {
            // IOExceptions, including those built above, pass through unchanged. Any other
            // exception, such as a runtime error from the client, is wrapped in IOException so
            // callers see one checked type.
            throw e;
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void start0() {
        // Ties the wrapped client's lifetime to this connector's Lifecycle.
        client.start();

        if (log.isDebugEnabled())
            log.debug(this + ": started");
    }

    private void stop0() {
        client.stop();

        if (log.isDebugEnabled())
            log.debug(this + ": stopped");
    }

    /**
     * Returns null when the response has no digest header or value, leaving the stream unchecked.
     * An unknown algorithm name becomes an IOException naming that name.
     */
    private MessageDigest getResponseDigest(HttpResponse res)
        throws IOException {
        Header h = res.getFirstHeader(DIGEST_HEADER);
        if (h == null)
            return null;

        String v = h.getValue();
        if (v == null)
            return null;

        try {
            return MessageDigest.getInstance(v);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException("Unsupported digest: " + v);
        }
    }
}
