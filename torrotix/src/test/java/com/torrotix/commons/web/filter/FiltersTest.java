/*
 * Runs the authentication, secure-request and cache-bust filters, each in its own FilterServer in
 * front of FilterTasks, and checks statuses, redirect targets and bodies. Calls within a test
 * share one client, so cookies and session state carry from one assertion to the next.
 */
package com.torrotix.commons.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class FiltersTest {

    private static final String TASKS = "/tasks/FilterTasks/";

    /**
     * Builds a Basic Authorization value from "user:password".
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void privateTasksNeedASignInThatTheSessionKeeps() throws Exception {
        try (FilterServer s = new FilterServer(AuthenticationFiler.class)) {
            // A private task without a login gets a 302 to the login form with an empty body. Its
            // path with query is remembered for the form.
            assertEquals(Arrays.asList("302", s.base + TASKS + "loginForm", ""),
                Arrays.asList(s.get(TASKS + "page?x=1")));
            // .jsp pages are private as well.
            assertEquals("302", s.get("/report.jsp")[0]);
            // the login form is open and finds the remembered URL
            assertEquals(TASKS + "page?x=1", s.get(TASKS + "loginForm")[2]);
            assertEquals("open", s.get(TASKS + "open")[2]);
            // A wrong password still redirects.
            assertEquals("302", s.get(TASKS + "page", "Authorization", basic("alice:wrong"))[0]);
            assertEquals("alice true", s.get(TASKS + "page", "Authorization", basic("alice:secret"))[2]);
            // No header is sent here, so "alice true" shows that the session kept the login.
            assertEquals("alice true", s.get(TASKS + "page")[2]);
        }
    }

    @Test
    public void secureRequestsMoveBetweenHttpAndHttps() throws Exception {
        // The ports 81 and 444 appear only in the redirect URLs. The server itself listens on its
        // own ephemeral port.
        try (FilterServer s = new FilterServer(SecureRequestFiler.class, "http-port", "81", "https-port", "444")) {
            // A private page over plain HTTP is redirected to HTTPS on 444, keeping the query.
            assertEquals("https://127.0.0.1:444/app" + TASKS + "page?q=1", s.get(TASKS + "page?q=1")[1]);
            // An open page reached over HTTPS is redirected back to HTTP on 81, while over plain
            // HTTP it is served.
            assertEquals("http://127.0.0.1:81/app" + TASKS + "open",
                s.get(TASKS + "open", "X-Forwarded-Proto", "https")[1]);
            assertEquals("open", s.get(TASKS + "open")[2]);
            assertEquals("https://127.0.0.1:444/app" + TASKS + "openSecure", s.get(TASKS + "openSecure")[1]);
            // openSecure is served once the request arrives as HTTPS.
            assertEquals("secure", s.get(TASKS + "openSecure", "X-Forwarded-Proto", "https")[2]);
            assertEquals("page", s.get(TASKS + "page", "X-Forwarded-Proto", "https")[2]);
        }
    }

    @Test
    public void cacheBustFollowsDevModeFromParameterOrCookie() throws Exception {
        try (FilterServer s = new FilterServer(CacheBustFilter.class)) {
            // A release request gets "7.1", then "v" plus the JVM start time in milliseconds, then
            // false for dev mode.
            String release = "7.1|v" + ManagementFactory.getRuntimeMXBean().getStartTime() + "|false";
            assertEquals(release, s.get(TASKS + "attrs")[2]);
            // The dev parameter wins over the dev cookie.
            assertEquals(release, s.get(TASKS + "attrs?dev=false", "Cookie", "dev=true")[2]);
            // The dev value is percent-encoded and comes after a parameter holding an encoded
            // ampersand, so the filter must read decoded parameters. In dev mode the cache-bust
            // value is digits only.
            String[] dev = s.get(TASKS + "attrs?x=a%26b&dev=%74rue")[2].split("\\|");
            assertEquals("true", dev[2]);
            assertTrue(dev[1], dev[1].matches("\\d+"));
            // The cookie alone turns dev mode on.
            assertEquals("true", s.get(TASKS + "attrs", "Cookie", "dev=true")[2].split("\\|")[2]);
        }
    }
}
