package com.torrotix.commons.web.filter;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.authentication.HttpAuthenticator;
import com.torrotix.commons.web.controller.ControllerServlet;
import com.torrotix.commons.web.util.RequestUtil;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.AuthenticationException;
import com.torrotix.security.authentication.CurrentUserHelper;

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

/**
 * Lets a request through only if it is static, public, a login, logout or recovery task, or comes
 * from an authenticated user. Any other request is redirected to the login form.
 */
public class AuthenticationFiler implements Filter {
    private static Logger logger =  Logger.getLogger(AuthenticationFiler.class);

    private List<String> ignoredServletPaths = new ArrayList<String>();
    
    /**
     * This is an empty constructor
     */
    public AuthenticationFiler() {}

    /** @see javax.servlet.Filter#doFilter() */
    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse,
                         FilterChain filterChain)
                   throws IOException, ServletException {
        // get the request and response from parameters
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        
        String loginTaskMethod = WebConfig.getInstance().getLoginFormTaskMethod();
        String loginProcessingTaskMethod = WebConfig.getInstance().getLoginTaskMethod();
        String logoutProcessingTaskMethod = WebConfig.getInstance().getLogoutTaskMethod();
        String passwordRecoveryTaskMethod = WebConfig.getInstance().getPasswordRecoveryTaskMethod();
        
        List<String> publicAreaPatterns = WebConfig.getInstance().getPublicAreaPatterns();

        // get servlet path
        String servletPath = request.getServletPath();
        
        // Paths are matched exactly against getServletPath(), with no prefixes or patterns.
        if (ignoredServletPaths.contains(servletPath)) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        else {
            String className = null;
            String methodName = null;
            
            // If the path cannot be resolved, both names stay null and the request is judged as a
            // plain page request.
            try {
                methodName = ControllerServlet.extractMethodName(request.getPathInfo());
                className = ControllerServlet.extractClassName(request.getPathInfo());
            } catch (Exception ex) {}
                    
            String requestPath = request.getServletPath()
                    + (request.getPathInfo() != null ? request.getPathInfo() : "");
            // The suffix test is case-sensitive, so ".PNG" does not count as static.
            boolean staticResourceCalled = requestPath.endsWith(".jpg")
                    || requestPath.endsWith(".jpeg")
                    || requestPath.endsWith(".gif")
                    || requestPath.endsWith(".png")
                    || requestPath.endsWith(".css")
                    || requestPath.endsWith(".js")
                    || requestPath.endsWith(".ico");
                    
            String requestedTaskMethod = null;  // initial state, assume a regular page request 

            if (!staticResourceCalled && className != null) {
                try {
                    // Passing false loads the class without running its static initialisers. An
                    // unknown class leaves requestedTaskMethod null.
                    Class<?> taskClass = Class.forName(className, false,
                            AuthenticationFiler.class.getClassLoader());
                    if (methodName != null) {
                        requestedTaskMethod = ControllerServlet.classMethodUrl(taskClass, methodName);
                    }
                }
                catch (ClassNotFoundException ex) {
                    // requestedTaskMethod not changed
                }
            }
            
            // special case, always let logout 
            if (logoutProcessingTaskMethod.equals(requestedTaskMethod)) {
                // Logout is let through before any authentication, so it works even when no user
                // can be resolved.
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
            
            boolean publicAreaRequested = false; 
            
            // && binds tighter than ||. The result is true for a non-static request with no
            // resolved task, or for any resolved task other than login, login processing, logout
            // or recovery.
            boolean regularTaskMethodCalled = requestedTaskMethod == null 
                            && staticResourceCalled == false
                            || (requestedTaskMethod != null 
                                    && !requestedTaskMethod.equals(loginTaskMethod)
                                    && !requestedTaskMethod.equals(loginProcessingTaskMethod)
                                    && !requestedTaskMethod.equals(logoutProcessingTaskMethod)
                                    && !requestedTaskMethod.equals(passwordRecoveryTaskMethod)); 

            // Public patterns are only tested once a task method has been resolved. Each pattern
            // must match the whole string, and it is compiled on every request.
            if (regularTaskMethodCalled && requestedTaskMethod != null) {
                // determine if the requested task is in the public area
                Iterator<String> publicAreaIterator = publicAreaPatterns.iterator();
    
                while (publicAreaIterator.hasNext()) {
                    String publicAreaPattern = publicAreaIterator.next();
                    Pattern pattern = Pattern.compile(publicAreaPattern);
                    Matcher matcher = pattern.matcher(requestedTaskMethod);
                    
                    publicAreaRequested = matcher.matches();
    
                    // a match, don't test any more patterns
                    if (publicAreaRequested) {
                        break;
                    }
                }
            }
           
            SecurityUser user = HttpAuthenticator.getAuthenticatedUser(request);
            if (user == null) {
                try {
                    // A failed authentication is swallowed and leaves user null, which leads to
                    // the redirect below.
                    user = HttpAuthenticator.authenticate(request, response, true, false);
                }
                catch (Exception ex) {
                }
            }
                
            // guards against person B being authenticated but person A is still in the thread as current thread
            // this would only happen when person A does not properly unbind the thread when finished
            if (CurrentUserHelper.hasCurrent()) {
                // Any user still bound to this pooled thread is removed before the current user is
                // bound.
                CurrentUserHelper.getCurrent().unbindThread();
            }
            
            // Safe guard the case where the thread does not get unbound properly
            // it will set the current inherited user just to be safe
            if (user != null) {
                try {
                    CurrentUserHelper currentUserHelper = new CurrentUserHelper(user);
                    currentUserHelper.bindCurrentThread();
                }
                catch (AuthenticationException ae) {
                    logger.warn("Binding authenticated user (" + user.getName()
                        + ") to current thread", ae);
                }
            }    
            
            // user may only access non-public pages after sign-in
            // set the last url from last request to the initial url final response when authenticator is executed later
            // and log the user in if the login was successful or redirect the user to a log in page again
            if (!publicAreaRequested && regularTaskMethodCalled && user == null) {
                // The URL is stored for after login only when a real task was requested.
                if (requestedTaskMethod != null) {
                    RequestUtil.setPreviousRequestedUrl(request);
                }
                else {
                    // requested task is not set, 
                    // user will be redirected to a default task
                    requestedTaskMethod = "/"; 
                }
                logger.debug("Attempt to access " + requestedTaskMethod + " by an unauthorized user.");
                logger.debug("Redirecting to the default task: " + loginTaskMethod);
                response.sendRedirect(request.getContextPath() + loginTaskMethod);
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
            // Entries are split on ";" and trimmed. An empty segment such as in "a;;b" adds "",
            // which matches an empty servlet path.
            String[] split = ignoredServletPaths.split(";");   
            for (String s : split) {
                s = s.trim();
                this.ignoredServletPaths.add(s);
            }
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
