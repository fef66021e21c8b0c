/*
 * Runs HttpClientBuilder and CloseableHttpClientBuilder against local JDK HttpServer instances. It
 * covers Basic authentication after a 401 challenge and preemptively, credentials across a
 * redirect to another port, routing through a proxy, a read timeout, and trusting a self-signed
 * certificate. Each test starts one server through start(), which stores it in server so stop()
 * shuts it down after the test. The handler appends each request's Authorization header, or the
 * request URI in proxy mode, to seen, which the tests compare with the expected sequence.
 */
package com.torrotix.commons.httpcomponentsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpClientBuilderTest {

    /**
     * The only Authorization value the handler accepts; any other or missing value gets a 401
     * challenge.
     */
    private static final String AUTH = "Basic dXNlcjpzZWNyZXQ="; // user:secret

    /**
     * A fresh folder for each test, used for the generated keystore.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /** Authorization header (or request URI for the proxy) of each request the server saw */
    private final List<String> seen = new ArrayList<>();

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * In server mode a request without exactly AUTH gets 401 and a Basic challenge, so the client
     * can retry with credentials; in proxy mode every request gets 200 and its URI is recorded.
     */
    private HttpHandler handler(boolean proxy) {
        return ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            seen.add(proxy ? ex.getRequestURI().toString() : auth);
            int status = 200;
            if (!proxy && !AUTH.equals(auth)) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                status = 401;
            }
            // Length 2 matches the two bytes of "ok" written next.
            ex.sendResponseHeaders(status, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        };
    }

    private String start(HttpServer s, boolean proxy) {
        server = s;
        server.createContext("/", handler(proxy));
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private String start(boolean proxy) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        return "http://" + start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), proxy);
    }

    private static int get(CloseableHttpClient client, String url) throws Exception {
        try (org.apache.http.client.methods.CloseableHttpResponse r = client.execute(new HttpGet(url))) {
            // Consumes the entity so the connection is released before the response is closed.
            EntityUtils.consume(r.getEntity());
            return r.getStatusLine().getStatusCode();
        }
    }

    private static HttpClientBuilder builder(boolean preemptive) {
        HttpClientBuilder b = new HttpClientBuilder();
        b.setUsername("user");
        b.setPassword("secret");
        b.setPreemptiveAuthentication(preemptive);
        return b;
    }

    @Test
    public void sendsBasicCredentialsAfterChallengeOrPreemptively() throws Exception {
        String url = start(false) + "/x";

        // Without preemption the first request goes without credentials, gets 401 and is sent
        // again with AUTH: two recorded requests, null then AUTH.
        assertEquals(200, get(builder(false).buildClient(), url));
        assertEquals(2, seen.size());
        assertNull(seen.get(0));
        assertEquals(AUTH, seen.get(1));

        seen.clear();
        HttpClientBuilder b = builder(true);
        b.setUseSharedIdleConnectionCleaner(false);
        // With preemption the credentials go with the first request, so the server sees one
        // request.
        assertEquals(200, get(b.buildClient(), url));
        assertEquals(1, seen.size());
        assertEquals(AUTH, seen.get(0));

        // the other builder does the same with its interceptor
        seen.clear();
        CloseableHttpClientBuilder cb = new CloseableHttpClientBuilder();
        cb.setUsername("user");
        cb.setPassword("secret");
        cb.setPreemptiveAuthentication(true);
        assertEquals(200, get(cb.buildClient(), url));
        assertEquals(1, seen.size());
        assertEquals(AUTH, seen.get(0));
    }

    @Test
    public void preemptiveCredentialsGoOnlyToTheRequestedHost() throws Exception {
        // The target demands credentials; the second server only answers 302 to it and records
        // nothing.
        String target = start(false) + "/x";
        HttpServer redirecting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        redirecting.createContext("/", ex -> {
            ex.getResponseHeaders().add("Location", target);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        redirecting.start();
        try {
            CloseableHttpClientBuilder cb = new CloseableHttpClientBuilder();
            cb.setUsername("user");
            cb.setPassword("secret");
            cb.setPreemptiveAuthentication(true);
            String url = "http://127.0.0.1:" + redirecting.getAddress().getPort() + "/r";
            // For each client the request to the redirecting port carries no credentials, and the
            // redirected request to the target gets them only after the target's 401, so seen
            // holds null then AUTH per client.
            for (CloseableHttpClient client : new CloseableHttpClient[] {builder(true).buildClient(), cb.buildClient()}) {
                assertEquals(200, get(client, url));
            }
            // the other host gets them only when it asks
            assertEquals(Arrays.asList(null, AUTH, null, AUTH), seen);
        }
        finally {
            redirecting.stop(0);
        }
    }

    @Test
    public void requestGoesThroughTheProxy() throws Exception {
        start(true);
        HttpClientBuilder b = new HttpClientBuilder();
        b.setProxyHost("127.0.0.1");
        b.setProxyPort(server.getAddress().getPort());
        // A .invalid host cannot resolve, so a 200 shows the request went to the proxy, which sees
        // the absolute URI.
        assertEquals(200, get(b.buildClient(), "http://target.invalid/x"));
        assertEquals("[http://target.invalid/x]", seen.toString());
    }

    /**
     * The JUnit timeout bounds the test if the client timeout does not work.
     */
    @Test(timeout = 10_000)
    public void serverThatNeverAnswersTimesOut() throws Exception {
        // The socket never accepts, but with a backlog of 1 the system still takes the connection,
        // so the connect succeeds and only the read waits.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpClientBuilder b = new HttpClientBuilder();
            b.setTimeoutMillis(500);
            long start = System.currentTimeMillis();
            try {
                get(b.buildClient(), "http://127.0.0.1:" + silent.getLocalPort() + "/");
                fail();
            }
            catch (SocketTimeoutException e) {
                long took = System.currentTimeMillis() - start;
                // Allows for scheduling slack around the 500 ms timeout: at least 450 ms and well
                // under five seconds.
                assertTrue(String.valueOf(took), took >= 450 && took < 5000);
            }
        }
    }

    @Test
    public void trustAllAcceptsSelfSignedCertificateAndDefaultRefusesIt() throws Exception {
        File ks = new File(tmp.getRoot(), "ks.p12");
        // keytool creates a self-signed RSA key pair in a PKCS12 store; exit code 0 shows it
        // succeeded.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "t", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents the self-signed certificate.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Proxy mode, so the handler answers 200 without demanding credentials.
        String url = "https://" + start(https, true) + "/";

        HttpClientBuilder b = new HttpClientBuilder();
        CloseableHttpClientBuilder cb = new CloseableHttpClientBuilder();
        // false comes first: both clients must then fail the handshake with SSLException, and with
        // true both must get 200.
        for (boolean trustAll : new boolean[] {false, true}) {
            b.setTrustAllCerts(trustAll);
            cb.setTrustAllCerts(trustAll);
            for (CloseableHttpClient client : new CloseableHttpClient[] {b.buildClient(), cb.buildClient()}) {
                try {
                    assertEquals(200, get(client, url));
                    assertTrue(trustAll);
                }
                catch (SSLException e) {
                    assertTrue(!trustAll);
                }
            }
        }
        // Only the two trust-all requests reach the handler, because a failed handshake sends no
        // HTTP request.
        assertEquals(2, seen.size());
    }
}
