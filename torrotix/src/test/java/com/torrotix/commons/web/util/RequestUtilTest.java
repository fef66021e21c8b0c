/*
 * Checks that RequestUtil remembers the last ordinary page a session asked for and keeps it when
 * later requests are for static files, Ajax tasks or the login form and login.
 */
package com.torrotix.commons.web.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RequestUtilTest {

    @Test
    public void thePreviousPageIsKeptPastStaticAjaxAndLoginRequests() {
        // One map serves as the session of all five requests, so what the first request stores is
        // seen by the rest.
        Map<String, Object> session = new HashMap<String, Object>();
        for (String uri : new String[] {"/app/tasks/Items/view", "/app/images/logo.png", "/app/tasks/AjaxItems/list",
                "/app/tasks/FilterTasks/loginForm", "/app/tasks/FilterTasks/login"}) {
            HttpServletRequest request = Requests.request(session,
                "getRequestURI", uri, "getContextPath", "/app", "getQueryString", "id=3");
            RequestUtil.setPreviousRequestedUrl(request);
            // The first pass stores its own URL; every later URI is one to skip, so each pass
            // still reads the first page, without the /app context path and with its query string.
            assertEquals(uri, "/tasks/Items/view?id=3", RequestUtil.getPreviousRequestedUrl(request));
        }
    }
}
