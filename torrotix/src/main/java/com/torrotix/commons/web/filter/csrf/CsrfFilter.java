/*
 * Guards state-changing requests by comparing the Referer origin against the request's own origin,
 * or against extra origins from a system property, and forwards failures to an error page with
 * status 403. A static block parses the extra origins once per class load. init reads the error
 * page and builds the path whitelist. doFilter tries the whitelist, then the same-origin check,
 * then the extra origins, and continues the chain only if one succeeds. While disabled, init
 * configures nothing and doFilter passes every request through.
 */
package com.torrotix.commons.web.filter.csrf;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Rejects requests whose "Referer" header does not match the origin of the request.
 * <p>
 * It is configured with a whitelist on startup so that request URIs which need no
 * check can be determined on each request. A request to a path that is not whitelisted
 * and has no "Referer" header is rejected.
 * <p>
 * This filter may be disabled on startup by defining the system property
 * com.torrotix.commons.web.filter.csrf.CsrfFilter.disabled as follows:
 * <pre>
 *   -Dcom.torrotix.commons.web.filter.csrf.CsrfFilter.disabled=true
 * </pre>
 * <p>
 * Additional legitimate origins may be configured with the following system property
 * (origins are case insensitive):
 * <pre>
 *   -Dcom.torrotix.commons.web.filter.csrf.CsrfFilter.allowedOrigins=https://example.com,http://10.1.1.1
 * </pre>
 * <p>
 * If the request carries an X-Forwarded-Host header, the host of the request is replaced
 * with that header's first host, and the port with the port of the "Referer", before the origins
 * are compared.
 * <p>
 * See {@link WhitelistBuilder} for details on how to write the whitelist.
 */
public class CsrfFilter implements Filter {
    private static final Logger log = Logger.getLogger(CsrfFilter.class);

    /**
     * Read once at class load. Any of the three property names set to "true" disables the filter,
     * and later changes to them have no effect.
     */
    private static final boolean disabled = Boolean
        .getBoolean("com.torrotix.commons.web.filter.csrf.CsrfFilter.disabled")
            || Boolean.getBoolean("com.torrotix.anthill3.web.csrf.CsrfFilter.disabled")
            || Boolean.getBoolean("com.torrotix.ubuild.web.csrf.CsrfFilter.disabled");

    public static final String ALLOWED_ORIGIN_PROP =
            "com.torrotix.commons.web.filter.csrf.CsrfFilter.allowedOrigins";
    private static final List<URI> allowedOrigins;
    static {
        String allowedOriginProp = System.getProperty(ALLOWED_ORIGIN_PROP);
        List<URI> allowedOriginList = new ArrayList<URI>();
        if (allowedOriginProp != null && !allowedOriginProp.isEmpty()) {
            // Splits on any mix of commas and whitespace, so "a, b" yields two tokens. A token
            // that fails to parse is logged and skipped without failing startup.
            for (String token : allowedOriginProp.split("[,\\s]+")) {
                token = token.trim();
                if (!token.isEmpty()) {
                    try {
                        URI element = new URI(token);
                        allowedOriginList.add(element);
                    }
                    catch (URISyntaxException e) {
                        log.warn("Could not parse allowed origin from " + token, e);
                    }
                }
            }
        }
        // Made unmodifiable because this static list is shared by every filter instance and every
        // request thread.
        allowedOrigins = Collections.unmodifiableList(allowedOriginList);
    }

    /**
     * Both stay null while the filter is disabled. doFilter reads them only when it is not
     * disabled.
     */
    Whitelist whitelist;
    String csrfErrorPage;

    public void init(FilterConfig config) throws ServletException {
        if (!disabled) {
            csrfErrorPage = config.getInitParameter("errorPage");
            if (csrfErrorPage == null) {
                // A missing or blank error page stops initialization, because rejected requests
                // are forwarded there.
                throw new ServletException("CSRF filter init: no errorPage specified");
            }
            csrfErrorPage = csrfErrorPage.trim();
            if (csrfErrorPage.isEmpty()) {
                throw new ServletException("CSRF filter init: empty errorPage specified");
            }

            String whitelistStr = config.getInitParameter("whitelist");
            if (whitelistStr == null) {
                throw new ServletException("CSRF filter init: no whitelist");
            }
            WhitelistBuilder builder = new WhitelistBuilder();
            try {
                // The whitelist text is read as buffered lines. Any IOException from parsing
                // becomes a ServletException with that exception as its cause.
                whitelist = builder.build(
                    IO.buffer(IO.reader(whitelistStr)));
            } catch (IOException e) {
                throw new ServletException("CSRF filter init: invalid whitelist", e);
            }
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Starts true so that requests pass straight to the chain when the filter is disabled or
        // the request is not HTTP.
        boolean accepted = true;
        if (!disabled && request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            String path = httpRequest.getRequestURI();
            String referer = httpRequest.getHeader("Referer"); 

            boolean proxied = false; 
            String proxyHost = null;
            // Whitelisted paths are accepted without looking at the Referer. For any other path, a
            // missing Referer leaves accepted false.
            accepted = whitelist.isAccepted(path);
            if (!accepted && referer != null) {
                try {
                    URI refererUri = new URI(referer);
                    // getRequestURL gives the scheme, host, port and path as the client addressed
                    // this server, without the query string.
                    URI requestUri = new URI(httpRequest.getRequestURL().toString());

                    String forwardHost = httpRequest.getHeader("X-Forwarded-Host");
                    if (StringUtils.isNotEmpty(forwardHost)) {
                        proxied = true;
                        // Keeps the host the server itself saw, which is used only in the warning
                        // log.
                        proxyHost = requestUri.getHost();
                        int refererPort = refererUri.getPort();
                        // the first host of a proxy chain's list, without its port
                        forwardHost = StringUtils.substringBefore(forwardHost, ",").trim()
                            .replaceFirst("^([^:]+|\\[.*\\]):\\d*$", "$1");
                        requestUri = replaceHost(requestUri, forwardHost, refererPort);
                    }

                    accepted = isSameOrigin(requestUri, refererUri);
                    if (!accepted) {
                        for (URI allowedOrigin : allowedOrigins) {
                            if (accepted) {
                                break;
                            }
                            // Only scheme, host and port of each allowed origin are compared, so a
                            // path in the property is ignored. The loop stops at the first match.
                            accepted = isSameOrigin(allowedOrigin, refererUri);
                        }
                    }
                }
                catch (URISyntaxException e) {
                    log.error("Unable to parse request or referer URIs", e);
                    // An unparseable Referer, request URL or forwarded host rejects the request.
                    accepted = false;
                }
            }

            if (!accepted) {
                if (referer == null) {
                    referer = "none";
                }
                if (proxyHost == null) {
                    proxyHost = "none";
                }
                log.warn(String.format("Possible CSRF attack:%n"
                            + "  path=%s%n"
                            + "  referer=%s%n"
                            + "  proxied=%s%n"
                            + "  proxyHost=%s", path, referer, proxied, proxyHost));
                StringBuilder uri = new StringBuilder();
                uri.append(request.getScheme());
                uri.append("://");
                uri.append(request.getServerName());
                uri.append(":");
                uri.append(httpRequest.getServerPort());
                String baseUri = uri.toString() + httpRequest.getContextPath();
                uri.append(httpRequest.getRequestURI());
                if (StringUtils.isNotEmpty(httpRequest.getQueryString())) {
                    uri.append("?");
                    uri.append(httpRequest.getQueryString());
                }
                request.setAttribute("baseUri", baseUri);
                request.setAttribute("requestedUri", uri.toString());
                HttpServletResponse httpResponse = (HttpServletResponse)response;
                // The chain is skipped after this forward because accepted stays false.
                httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN, "Possible CSRF attack");
                request.getRequestDispatcher(csrfErrorPage).forward(request, response);
            }
        }

        // Only accepted requests continue. Rejected ones have already been answered by the
        // forward.
        if (accepted) {
            chain.doFilter(request, response);
        }
    }


    public void destroy() {
    }

    private boolean isSameOrigin(URI x, URI y) {
        String xScheme = toLowerCase(x.getScheme());
        String xHost = toLowerCase(x.getHost());
        int xPort = getPort(x);
        String yScheme = toLowerCase(y.getScheme());
        String yHost = toLowerCase(y.getHost());
        int yPort = getPort(y);
        return equals(xScheme, yScheme) && equals(xHost, yHost) && (xPort == yPort);
    }

    private String toLowerCase(String s) {
        // Locale.US keeps lowercasing independent of the server's default locale.
        return s == null ? s : s.toLowerCase(Locale.US);
    }

    private boolean equals(Object x, Object y) {
        // Null-tolerant equality: two nulls are equal, while null and non-null are not.
        return x == y || (x != null && x.equals(y));
    }

    /**
     * A missing port becomes 80 for http and 443 for https. Any other scheme without a port keeps
     * -1.
     */
    private int getPort(URI u) {
        int result = u.getPort();
        if (result == -1) {
            String scheme = toLowerCase(u.getScheme());
            if ("http".equals(scheme)) {
                result = 80;
            }
            else if ("https".equals(scheme)) {
                result = 443;
            }
        }
        return result;
    }

    private URI replaceHost(URI u, String host, int port) throws URISyntaxException {
        return new URI(u.getScheme(), null, host, port, null, null, null);
    }
}
