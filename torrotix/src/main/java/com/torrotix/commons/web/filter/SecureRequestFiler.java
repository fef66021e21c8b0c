/*
 * Moves requests between HTTP and HTTPS as a servlet filter. It turns the path info into a
 * controller task URL through ControllerServlet and matches that URL against the public and secure
 * area regular expressions from WebConfig. It combines the result with whether HttpAuthenticator
 * reports an authenticated user. Anonymous requests outside the public area, and all secure area
 * requests, go to HTTPS; authenticated or public requests outside the secure area go to HTTP;
 * anything else, plus favicon requests and ignored servlet paths, continues down the chain.
 */
package com.torrotix.commons.web.filter;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.authentication.HttpAuthenticator;
import com.torrotix.commons.web.controller.ControllerServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SecureRequestFiler implements Filter {
    private static Logger logger =  Logger.getLogger(SecureRequestFiler.class);

    private List<String> ignoredServletPaths = new ArrayList<String>();
    /**
     * These defaults are used in redirect URLs when the http-port or https-port init parameter is
     * missing or not a number.
     */
    private int httpPort = 8080;
    private int httpsPort = 8443;
    
    /**
     * This is an empty constructor
     */
    public SecureRequestFiler() {
    }

    /** @see javax.servlet.Filter#doFilter() */
    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse,
                         FilterChain filterChain)
                   throws IOException, ServletException {
        // get the request and response from parameters
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String servletPath = request.getServletPath();
        
        // The servlet path must equal a listed entry exactly; a listed path passes straight to the
        // chain with no redirect.
        if (ignoredServletPaths.contains(servletPath)) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        else {
            boolean authenticated = HttpAuthenticator.getAuthenticatedUser(request) != null;
            // get request parameters
            String uri = request.getRequestURI();
            String query = request.getQueryString();
            String server = request.getServerName();
            
            List<String> publicAreaPatterns = WebConfig.getInstance().getPublicAreaPatterns();
            List<String> secureAreaPatterns = WebConfig.getInstance().getSecureAreaPatterns();
    
            String className = null;
            String methodName = null;
            
            try {
                methodName = ControllerServlet.extractMethodName(request.getPathInfo());
                className = ControllerServlet.extractClassName(request.getPathInfo());
            } catch (Exception ex) {}
                    
            // Static files, .jsp pages included, get no task URL. Both area flags then stay false,
            // and only the authentication state decides the redirect.
            boolean staticResourceCalled = request.getRequestURI().endsWith(".jpg")             
                    || request.getRequestURI().endsWith(".jpeg")
                    || request.getRequestURI().endsWith(".gif") 
                    || request.getRequestURI().endsWith(".png")
                    || request.getRequestURI().endsWith(".css")
                    || request.getRequestURI().endsWith(".js")
                    || request.getRequestURI().endsWith(".jsp")
                    || request.getRequestURI().endsWith(".ico");
                    
            String requestedTaskMethod = null;

            if (!staticResourceCalled && className != null) {
                try {
                    // Passing false loads the class without running its static initializers. An
                    // unknown class name leaves the task URL unresolved.
                    Class<?> taskClass = Class.forName(className, false,
                            SecureRequestFiler.class.getClassLoader());
                    if (methodName != null) {
                        requestedTaskMethod = ControllerServlet.classMethodUrl(taskClass, methodName);
                    }
                } catch (ClassNotFoundException ex) {}
            }
            
            if (requestedTaskMethod == null && !staticResourceCalled) {
                // A non-static request whose task cannot be resolved is treated as the root task
                // "/", so a pattern matching "/" can make it public or secure.
                requestedTaskMethod = "/"; 
            }

            boolean publicAreaRequested = false; 
            boolean secureAreaRequested = false; 
            
            // determine if the requested task is in the public or secure area
            if (requestedTaskMethod != null) {
                for (String publicAreaPattern : publicAreaPatterns) {
                    // matches() requires the whole task URL to match, and each pattern is compiled
                    // again on every request. The public and secure flags are computed separately,
                    // so a URL can be both.
                    Pattern pattern = Pattern.compile(publicAreaPattern);
                    Matcher matcher = pattern.matcher(requestedTaskMethod);
                    
                    publicAreaRequested = matcher.matches();
    
                    // a match, don't test any more patterns
                    if (publicAreaRequested) {
                        break;
                    }
                }
                Iterator<String> secureAreaIterator = secureAreaPatterns.iterator();
                while (secureAreaIterator.hasNext()) {
                    String secureAreaPattern = secureAreaIterator.next();
                    Pattern pattern = Pattern.compile(secureAreaPattern);
                    Matcher matcher = pattern.matcher(requestedTaskMethod);
                    
                    secureAreaRequested = matcher.matches();
    
                    // a match, don't test any more patterns
                    if (secureAreaRequested) {
                        break;
                    }
                }
            }
            
            // if the request for favicon.ico, just proceed to the next filter
            if (uri.endsWith("favicon.ico")) {
                filterChain.doFilter(servletRequest, servletResponse);
            }
            
            // redirect non-authorized users outside the public area, and every secure area request,
            // over HTTP to HTTPS
            else if ((!authenticated && !publicAreaRequested || secureAreaRequested)
                    && !request.getScheme().toLowerCase().equals("https")) {
                // Because && binds tighter than ||, this branch is taken for (anonymous and not
                // public) or secure. For example, an anonymous user requesting a .css file over
                // HTTP has both flags false and is sent here.
                logger.debug("Redirecting " + uri + " to HTTPS");
    
                String scheme = "https";
    
                // The redirect keeps the server name, the request URI (which includes the context
                // path) and the query string, but uses the configured port instead of the
                // request's.
                String redirect = scheme + "://" + server + ":" + httpsPort + uri;
    
                if (query != null) {
                    redirect += "?" + query;
                }
    
                response.sendRedirect(redirect);
            }
            
            // redirect authenticated users / public area requests to HTTP to save time on encryption 
            // but not for requests that have access to regions that require HTTPS
            else if ((authenticated || publicAreaRequested) && !request.getScheme().toLowerCase().equals("http") 
                    && !secureAreaRequested) {
                // Reached only when the HTTPS branch did not apply. For example, an authenticated
                // user asking over HTTPS for a page outside the secure area is sent back to HTTP.
                logger.debug("Redirecting " + uri + " to HTTP");
    
                String scheme = "http";
    
                String redirect = scheme + "://" + server + ":" + httpPort + uri;
    
                if (query != null) {
                    redirect += "?" + query;
                }
    
                response.sendRedirect(redirect);
            }
            else {
                filterChain.doFilter(servletRequest, servletResponse);
            }
            
        }  
    }

    /** @see javax.servlet.Filter#init() */
    public void init(FilterConfig config) {
        String ignoredServletPaths = config.getInitParameter("ignored-servlet-paths");
        if (ignoredServletPaths != null) {
            // Entries are separated by semicolons and trimmed, so "/a ; /b" gives "/a" and "/b".
            String[] split = ignoredServletPaths.split(";");   
            for (String s : split) {
                s = s.trim();
                this.ignoredServletPaths.add(s);
            }
        }
        
        try {
            // Integer.parseInt throws NumberFormatException both for a missing (null) parameter
            // and for non-numeric text. Either case keeps the default and logs a warning.
            httpPort = Integer.parseInt(config.getInitParameter("http-port"));
        }
        catch (Exception e) {
            logger.warn("Incorrect HTTP port value: " + config.getInitParameter("http-port")
                    + ", using default " + httpPort);
        }

        try {
            httpsPort = Integer.parseInt(config.getInitParameter("https-port"));
        }
        catch (Exception e) {
            logger.warn("Incorrect HTTPS port value: " + config.getInitParameter("https-port")
                    + ", using default " + httpsPort);
        }
        
        logger.info("Filter initialized");
        
        if (!this.ignoredServletPaths.isEmpty()) {
            logger.info("    ignored servlet paths: " + this.ignoredServletPaths);
        }
    }

    /** @see javax.servlet.Filter#destroy() */
    public void destroy() {
        logger.info("Filter destroyed");
    }
}
