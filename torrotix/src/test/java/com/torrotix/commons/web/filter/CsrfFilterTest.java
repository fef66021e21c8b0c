/*
 * Runs CsrfFilter in a FilterServer with an error page and a whitelist, and checks that a request
 * passes only when its Referer is from the server's own origin or its path is whitelisted. It also
 * checks that the origin follows the first X-Forwarded-Host when that header is present.
 */
package com.torrotix.commons.web.filter;

import static org.junit.Assert.assertEquals;

import com.torrotix.commons.web.filter.csrf.CsrfFilter;

import java.util.Arrays;

import org.junit.Test;

public class CsrfFilterTest {

    @Test
    public void onlySameOriginOrWhitelistedRequestsPass() throws Exception {
        // Whitelist lines may be comments starting with #, blank, or indented. "open.*" also
        // covers openSecure, which the "!" line excludes again.
        String whitelist = "# open pages, but not the secure one\n"
            + "  /app/tasks/FilterTasks/open.*\n\n  !/app/tasks/FilterTasks/openSecure\n";
        try (FilterServer s = new FilterServer(CsrfFilter.class, "errorPage", "/error", "whitelist", whitelist)) {
            String page = "/tasks/FilterTasks/page";
            assertEquals("page", s.get(page, "Referer", s.base + "/tasks/FilterTasks/open")[2]);
            assertEquals("open", s.get("/tasks/FilterTasks/open")[2]);
            // A foreign Referer and a missing Referer both get 403, no Location header and the
            // body "error". The error page is served in place, not by a redirect.
            for (String[] headers : new String[][] {{"Referer", "http://other.example/app"}, {}}) {
                assertEquals(Arrays.asList("403", null, "error"), Arrays.asList(s.get(page, headers)));
            }
            assertEquals("403", s.get("/tasks/FilterTasks/openSecure")[0]);
            // behind proxies: the first forwarded host, with or without a port, is the origin
            for (String host : new String[] {"proxy.example:8443", "proxy.example, inner.example:8080"}) {
                assertEquals("page", s.get(page, "X-Forwarded-Host", host, "Referer", "http://proxy.example:8443/a")[2]);
            }
            // The host in the Referer must match the forwarded host, even when the port matches.
            assertEquals("403", s.get(page, "X-Forwarded-Host", "proxy.example:8443",
                "Referer", "http://other.example:8443/a")[0]);
        }
    }
}
