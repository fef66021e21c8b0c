/*
 * Gives the filter tests simple tasks whose bodies show what the filters let through or put on the
 * request. Each method returns text(...), whose response prints one string, so the tests compare
 * bodies only.
 */
package com.torrotix.commons.web.filter;

import com.torrotix.commons.web.authentication.HttpAuthenticator;
import com.torrotix.commons.web.controller.ControllerServletNGTasks;
import com.torrotix.commons.web.controller.DynamicResponse;
import com.torrotix.commons.web.util.RequestUtil;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.CurrentUserHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tasks behind the filters of the filter tests, at /tasks/FilterTasks/&lt;method&gt;; "open" and
 * "openSecure" are in the public area, "openSecure" in the secure one (web-config.properties).
 */
public class FilterTasks extends ControllerServletNGTasks {

    /**
     * The returned response writes the text when it runs, not when the task method returns it.
     */
    static DynamicResponse text(String text) {
        return (request, response) -> response.getWriter().print(text);
    }

    public DynamicResponse open(HttpServletRequest request, HttpServletResponse response) {
        return text("open");
    }

    public DynamicResponse openSecure(HttpServletRequest request, HttpServletResponse response) {
        return text("secure");
    }

    public DynamicResponse page(HttpServletRequest request, HttpServletResponse response) {
        // Prints "page" for an anonymous request. Otherwise it prints the user's name and whether
        // CurrentUserHelper has a current user, for example "alice true".
        SecurityUser user = HttpAuthenticator.getAuthenticatedUser(request);
        return text(user == null ? "page" : user.getName() + " " + CurrentUserHelper.hasCurrent());
    }

    public DynamicResponse loginForm(HttpServletRequest request, HttpServletResponse response) {
        // Echoes the URL remembered before the redirect to the login form, which FiltersTest
        // expects to include the query string.
        return text(RequestUtil.getPreviousRequestedUrl(request));
    }

    public DynamicResponse attrs(HttpServletRequest request, HttpServletResponse response) {
        // Joins three attributes with '|'. For a release request FiltersTest expects "7.1|v" plus
        // the JVM start time plus "|false".
        return text(request.getAttribute("serverVersion") + "|" + request.getAttribute("cacheBust")
            + "|" + request.getAttribute("serverVersionIsDev"));
    }
}
