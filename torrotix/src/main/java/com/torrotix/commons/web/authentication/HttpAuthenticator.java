package com.torrotix.commons.web.authentication;

import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.AuthenticationException;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Signs users in with the HTTP Basic credentials of a request, through the container's own
 * login, and keeps the signed-in user in the HTTP session.
 */
public class HttpAuthenticator {
    /**
     * Logger for sign-in messages; only a successful sign-in is logged, at debug level.
     */
    private static final Logger log = Logger.getLogger(HttpAuthenticator.class);

    /**
     * Session attribute key carries the class name so it cannot clash with attributes set
     * elsewhere.
     */
    private static final String USER = HttpAuthenticator.class.getName() + ".user";
    private static final String BASIC = "Basic ";

    /** The user kept in the request's session, or <code>null</code>. */
    public static SecurityUser getAuthenticatedUser(HttpServletRequest request) {
        // getSession(false) never creates a session, so a request without one simply has no user.
        HttpSession session = request.getSession(false);
        return session == null ? null : (SecurityUser) session.getAttribute(USER);
    }

    /**
     * Signs in with the request's HTTP Basic credentials.
     *
     * @param keepInSession whether to keep the user in the session for later requests
     * @param required whether a request without credentials fails instead of giving null
     * @return the user, or <code>null</code> if the request carries no credentials
     * @throws AuthenticationException if the container refuses the credentials
     */
    public static SecurityUser authenticate(HttpServletRequest request, HttpServletResponse response,
            boolean keepInSession, boolean required) {
        String header = request.getHeader("Authorization");
        // The scheme is matched case-insensitively, so "basic " and "BASIC " are accepted too; any
        // other scheme counts as no credentials.
        if (header == null || !header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            if (required) {
                throw new AuthenticationException("No credentials", null);
            }
            return null;
        }
        // Commons Codec skips characters outside the Base64 alphabet instead of failing, so a
        // malformed value decodes to some other string and reaches login.
        String credentials = new String(Base64.decodeBase64(header.substring(BASIC.length()).trim()),
                StandardCharsets.UTF_8);
        // Splits on the first colon only, so a password may itself contain colons; with no colon
        // the whole value is the name and the password is empty.
        int idx = credentials.indexOf(':');
        String name = idx < 0 ? credentials : credentials.substring(0, idx);
        try {
            request.login(name, idx < 0 ? "" : credentials.substring(idx + 1));
        }
        catch (ServletException e) {
            throw new AuthenticationException("Sign-in refused for " + name, e);
        }
        // The user is named from the container's principal, which may differ from the name that
        // was sent.
        SecurityUser user = new SecurityUser(request.getUserPrincipal().getName());
        if (keepInSession) {
            // getSession() creates a session when there is none.
            request.getSession().setAttribute(USER, user);
        }
        log.debug("Signed in " + user.getName());
        return user;
    }
}
