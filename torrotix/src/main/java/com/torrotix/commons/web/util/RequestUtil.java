/*
 * Remembers, in the HTTP session, the path of the latest ordinary page request so it can be read
 * back later, for example after login. Requests whose path contains "ajax", static files and the
 * configured login, logout and password-recovery paths are not recorded.
 */
package com.torrotix.commons.web.util;

import com.torrotix.commons.web.WebConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class RequestUtil {

    private static final String REQUESTED_PATH = "requestedPath";

    public static void setPreviousRequestedUrl(HttpServletRequest request) {
        String requestedPath = request.getRequestURI();
        String contextPath = request.getContextPath();
        // If it's deployed to a sub-context, strip the context path
        if (requestedPath.indexOf(contextPath) == 0) {
            // Example: "/app/orders/list" under context "/app" becomes "/orders/list"; the root
            // context "" leaves the path unchanged.
            requestedPath = requestedPath.replaceFirst(request.getContextPath(), "");
        }

        // STOP if it's ajax call
        boolean ajaxCall = requestedPath.toLowerCase().contains("ajax");
        
        // STOP if it's static resource call.
        boolean staticResourceCalled = request.getRequestURI().endsWith(".jpg")
        || request.getRequestURI().endsWith(".jpeg")
        || request.getRequestURI().endsWith(".gif")
        || request.getRequestURI().endsWith(".png")
        || request.getRequestURI().endsWith(".css")
        || request.getRequestURI().endsWith(".js")
        || request.getRequestURI().endsWith(".jsp")
        || request.getRequestURI().endsWith(".ico");

        // STOP if it's authMethod call.
        boolean authMethodCall = requestedPath.equals(WebConfig.getInstance().getLoginFormTaskMethod())
        || requestedPath.equals(WebConfig.getInstance().getLoginTaskMethod())
        || requestedPath.equals(WebConfig.getInstance().getLogoutTaskMethod())
        || requestedPath.equals(WebConfig.getInstance().getPasswordRecoveryTaskMethod());
        
        // Returning here leaves any earlier stored path in place.
        if (ajaxCall || authMethodCall || staticResourceCalled) {
            return;
        }

        // Add queryString to requestedPath if it's not null
        if (request.getQueryString() != null) {
            // Example: "/orders/list" with query "page=2" is stored as "/orders/list?page=2".
            requestedPath = requestedPath + "?" + request.getQueryString();
        }
        
        // getSession() creates a session if none exists yet.
        HttpSession session = request.getSession();
        session.setAttribute(REQUESTED_PATH, requestedPath);
    }

    public static String getPreviousRequestedUrl(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // Null until setPreviousRequestedUrl has stored a path in this session.
        return (String) session.getAttribute(REQUESTED_PATH);
    }
}
