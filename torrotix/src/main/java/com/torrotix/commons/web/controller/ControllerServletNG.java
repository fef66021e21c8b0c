package com.torrotix.commons.web.controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class ControllerServletNG
extends HttpServlet {

    private static final long serialVersionUID = 3367486394602412984L;

    private static final Logger log = Logger.getLogger(ControllerServletNG.class);
    
    private static final String JSP = ".jsp";
    private static final String SLASH = "/";
    private static final String PACKAGE_SEPARATOR = ".";
    
    private static final Class<?>[] REQUIRED_PARAM_TYPES = new Class<?>[] {
        HttpServletRequest.class,
        HttpServletResponse.class
    };
    
    protected static final String TASK_PACKAGE_PREFIX_PARAM = "TASK_PACKAGE_PREFIX";
    protected static final String TASK_URL_BASE_PARAM = "TASK_URL_BASE";
    protected static final String JSP_URL_BASE_PARAM = "JSP_URL_BASE";
    
    private String taskUrlBase = "/tasks"; // leading slash, no trailing slash
    private String jspUrlBase = "/WEB-INF/jsps"; // leading slash, no trailing slash
    private Set<String> taskPackages = new LinkedHashSet<String>(); // e.g. com.company.app

    /** The servlet initialised last, whose rules {@link ControllerServlet} answers from. */
    static volatile ControllerServletNG running;
    
    @Override
    public void init(ServletConfig config)
    throws ServletException {
        super.init(config);
        
        String packagePrefix = config.getInitParameter(TASK_PACKAGE_PREFIX_PARAM);
        if (StringUtils.isNotEmpty(packagePrefix)) {
            this.taskPackages.clear();
            // Prefixes may be separated by either ':' or ';'; empty entries from doubled or
            // trailing separators are removed after the split.
            Collections.addAll(this.taskPackages, packagePrefix.split("[:;]"));
            this.taskPackages.remove("");
        }
        // With no init parameter the default set is empty, so init fails unless
        // TASK_PACKAGE_PREFIX is configured.
        Validate.notEmpty(this.taskPackages, "One or more Task packages must be specified");
        
        String taskUrlBase = config.getInitParameter(TASK_URL_BASE_PARAM);
        if (StringUtils.isNotEmpty(taskUrlBase)) {
            // Trailing slashes are stripped to keep the base in the form "/x" with no trailing
            // slash, which classUrl and classJspUrl rely on when joining.
            this.taskUrlBase = taskUrlBase.replaceAll("/+$", "");
        }
        
        String jspUrlBase = config.getInitParameter(JSP_URL_BASE_PARAM);
        if (StringUtils.isNotEmpty(jspUrlBase)) {
            this.jspUrlBase = jspUrlBase.replaceAll("/+$", "");
        }
        running = this;
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        try {
            // parse out class name and method name from path info
            // An included task's path info is in the include attribute; the request's own path
            // info is then the including one's.
            String pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
            if (pathInfo == null) {
                pathInfo = request.getPathInfo();
            }
            String fullPath = 
                request.getContextPath() 
                + request.getServletPath() 
                + pathInfo;
            log.debug("path: " + fullPath);
            int idx = pathInfo.lastIndexOf("/");
            // Rejects paths too short to hold both a class segment and a method name. For "/a/b"
            // idx is 2 and length is 4, which passes; "/ab" has idx 0 and is refused. A null
            // pathInfo from both sources throws NullPointerException here, which the outer catch
            // turns into a ServletException.
            if (pathInfo.length() < 3 || idx < 2) {
                log.debug("Insane pathInfo " + pathInfo);
                throw new NoSuchDestinationException(fullPath);
            }
            else {
                // Everything between the first character and the last slash becomes a dotted class
                // name, so "/admin/Users/list" maps to class "admin.Users" and method "list".
                String relativeClassName = extractRelativeClassName(pathInfo);
                String methodName = this.extractMethodName(pathInfo);
                
                log.debug("REQUESTING: " + relativeClassName + " - " + methodName);
                
                // find the class
                Class<? extends ControllerServletNGTasks> cls = findTaskClass(relativeClassName);
                // make sure we found the class
                if (cls == null) {
                    log.debug("Unable to find class " + relativeClassName);
                    throw new NoSuchDestinationException(fullPath);
                }
                
                // find the method
                Method method;
                try {
                    method =
                        cls.getMethod(methodName, REQUIRED_PARAM_TYPES);
                }
                catch (NoSuchMethodException e) {
                    log.debug("Method " + methodName 
                            + "(HttpServletRequest, HttpServletResponse) does not exist "
                            + "for class " + cls.getName());
                    throw new NoSuchDestinationException(fullPath, e);
                }

                // now inspect the class and method
                if (cls.isAnnotationPresent(Deprecated.class)
                        || method.isAnnotationPresent(Deprecated.class)) {
                    log.warn("Accessing deprecated url " + pathInfo);
                }
                
                // Only methods declared to return a DynamicResponse or a subtype are dispatchable;
                // anything else is reported as a missing destination.
                if (!DynamicResponse.class.isAssignableFrom(method.getReturnType())) {
                    log.debug("Method " + methodName 
                            + "(HttpServletRequest, HttpServletResponse) "
                            + "for class " + cls.getName()
                            + " has inappropriate return type "
                            + method.getReturnType().getName());
                    throw new NoSuchDestinationException(fullPath);
                }
                
                if (!Modifier.isPublic(method.getModifiers())) {
                    log.debug("Method " + methodName 
                            + "(HttpServletRequest, HttpServletResponse) "
                            + "for class " + cls.getName()
                            + " is not public");
                    throw new NoSuchDestinationException(fullPath);
                }
                
                // set up for the call
                try {
                    ControllerServletNGTasks taskObject = null;
                    try {
                        // A new task object is created for every request, so task classes need a
                        // public no-argument constructor and carry no state between requests.
                        taskObject = cls.newInstance();
                    }
                    catch (InstantiationException e) {
                        throw new NoSuchDestinationException(fullPath, e);
                    }
                    log.trace("At " + pathInfo);
                    
                    taskObject.setControllerServlet(this);
                    
                    // invoke the method
                    DynamicResponse result =
                        (DynamicResponse) method.invoke(taskObject, request, response);
                    // A null result means the task method wrote the response itself, so nothing
                    // more is sent.
                    if (result != null) {
                        result.respond(request, response);
                    }
                    log.trace("response sent");
                }
                catch (DynamicResponseException dre) {
                    DynamicResponse dynamicResponse = dre.getResponse();
                    try {
                        dynamicResponse.respond(request, response);
                    } catch (Exception e) {
                        log.error(e, e);
                    }
                }
                catch (IllegalAccessException e) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    throw new ServletException("Cannot access " + relativeClassName + "." + methodName + "()", e);
                }
                catch (InvocationTargetException e) {
                    // SNAFU
                    log.error("Error occurred invoking " + relativeClassName + "." + methodName + "()");
                    // log the cause
                    Throwable cause = e.getCause();
                    // When there is no cause, cause.getMessage() below throws
                    // NullPointerException, which the outer catch wraps.
                    if (cause == null) {
                        log.error(e.getMessage(), e);
                    }
                    if (cause instanceof DynamicResponseException) {
                        DynamicResponseException dre = (DynamicResponseException) cause;
                        DynamicResponse dynamicResponse = dre.getResponse();
                        try {
                            dynamicResponse.respond(request, response);
                        } catch (Exception e1) {
                            log.error(e1, e1);
                        }
                    }
                    else {
                        // The status is set before rethrowing so a container error page sees 404
                        // for missing destinations or files and 500 otherwise.
                        if (cause instanceof NoSuchDestinationException) {
                            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        }
                        else if (cause instanceof FileNotFoundException) {
                            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        }
                        else {
                            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        }
                        log.error(cause.getMessage(), cause);
                        throw new ServletException(cause);
                    }
                }
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            request.setAttribute("exception", e);
            throw new ServletException(e);
        }
    }

    /**
     * Find the task class for a relative class name in the task packages.
     *
     * @return the class, or <code>null</code> if no task package holds it
     */
    Class<? extends ControllerServletNGTasks> findTaskClass(String relativeClassName) {
        Class<? extends ControllerServletNGTasks> cls = null;
        // Packages are tried in configuration order because the set is a LinkedHashSet, so
        // the first package holding a matching class wins.
        for (String pack : this.taskPackages) {
            try {
                // asSubclass throws ClassCastException for a class that exists but is not
                // a ControllerServletNGTasks; that is not caught here and ends in the
                // outer handler as a ServletException rather than a not-found.
                cls = Class.forName(pack + PACKAGE_SEPARATOR + relativeClassName)
                           .asSubclass(ControllerServletNGTasks.class);
                break; // we found the class
            }
            catch (ClassNotFoundException e) {
                log.trace("Unable to find class " + relativeClassName);
            }
        }
        return cls;
    }

    static String extractRelativeClassName(String pathInfo) {
        int idx = pathInfo.lastIndexOf("/");
        String path = pathInfo.substring(1, idx);
        return path.replaceAll("/", ".");
    }
    
    static String extractMethodName(String pathInfo) {
        int idx = pathInfo.lastIndexOf("/");
        return pathInfo.substring(idx + 1);
    }
    
    /**
     * Get the base URL for a class based on the taskUrlBase
     * 
     * @param cls Class to get URL for
     * @return the base URL, with leading slash, for a class
     */
    protected String classUrl(Class<? extends ControllerServletNGTasks> cls) {
        if (cls == null) {
            throw new NullPointerException("cls is null");
        }
        String clsName = cls.getName();
        
        // strip a task package prefix from the class name
        String foundPrefix = null;
        // The first configured package that prefixes the class name is stripped, so with packages
        // "a" and "a.b" the class "a.b.C" maps to "/b/C", not "/C".
        for (String prefix : this.taskPackages) {
            if (clsName.startsWith(prefix + PACKAGE_SEPARATOR)) {
                foundPrefix = prefix;
                break; // we found a matching prefix
            }
        }
        // make sure we found a matching prefix
        if (StringUtils.isEmpty(foundPrefix)) {
            throw new IllegalArgumentException("cls package does not belong to a task package");
        }
        // The remaining name keeps its leading dot, which becomes the slash between the base and
        // the class path: "com.app" plus "com.app.x.Y" under "/tasks" gives "/tasks/x/Y".
        String url = clsName.substring(foundPrefix.length());
        
        url = this.taskUrlBase + url.replace('.', '/');
        // remove redundant slashes
        return url.replaceAll("/{2,}", "/");
    }
    
    /**
     * Get the URL for a method in a class in the task URL space.
     * 
     * @param cls Class to get URL for
     * @param methodName method name
     * @return the URL, or <code>null</code> if the method or class is not
     *   available for use
     */
    protected String classMethodUrl(Class<? extends ControllerServletNGTasks> cls, String methodName) {
        return this.classMethodUrl(cls, methodName, true);
    }
    
    /**
     * Get the URL for a method in a class in the task URL space.
     * 
     * @param cls Class to get URL for
     * @param methodName method name
     * @param logErrors whether to log errors or not
     * @return the URL, or <code>null</code> if the method or class is not
     *   available for use
     */
    protected String classMethodUrl(Class<? extends ControllerServletNGTasks> cls, 
                                    String methodName,
                                    boolean logErrors) {
        String result = this.classUrl(cls) + "/" + methodName;
        // remove redundant slashes
        result = result.replaceAll("/{2,}", "/");

        // check the available-ness of the method call
        try {
            Method method =
                cls.getMethod(methodName, REQUIRED_PARAM_TYPES);

            if (cls.isAnnotationPresent(Deprecated.class)
                    || method.isAnnotationPresent(Deprecated.class)) {
                log.warn("Creating deprecated url " + result);
            }
            
            // Mirrors the checks made when dispatching in service, so a URL is only produced for a
            // method that service would actually invoke.
            if (!DynamicResponse.class.isAssignableFrom(method.getReturnType())
                    || !Modifier.isPublic(method.getModifiers())) {
                result = null;
            }
        }
        catch (SecurityException e) {
            result = null;
            if (logErrors) {
                log.warn("Can not create url " + e);
                log.trace("Can not create url " + e, e);
            }
        }
        catch (NoSuchMethodException e) {
            result = null;
            if (logErrors) {
                log.warn("Can not create url " + e);
                log.trace("Can not create url " + e, e);
            }
        }
        
        return result;
    }
    
    /**
     * Get the JSP base URL for a class based on the taskUrlBase and jspUrlBase
     * 
     * @param cls Class to get URL for
     * @return the base URL, with leading slash, for a class
     */
    protected String classJspUrl(Class<? extends ControllerServletNGTasks> cls) {
        if (cls == null) {
            throw new NullPointerException("cls is null");
        }
        String url = classUrl(cls);
        // Only a leading taskUrlBase is swapped for jspUrlBase; both are quoted so regex or
        // replacement characters in the configured values are taken literally.
        return url.replaceFirst(
            "^" + Pattern.quote(this.taskUrlBase), 
            Matcher.quoteReplacement(this.jspUrlBase));
    }
    
    /**
     * Get the URL of the named JSP under the JSP base URL for a class.
     * 
     * @param cls Class to get URL for
     * @param jsp JSP name without the .jsp extension
     * @return the JSP URL
     */
    protected String classJspUrl(Class<? extends ControllerServletNGTasks> cls, String jsp) {
        return this.classJspUrl(cls) + SLASH + jsp + JSP;
    }
    
    /**
     * Determines if the given <code>url</code> is for the given <code>cls</code>'s method.
     * In order to optimize the process of queries like this, the class in which we are to operate
     * must be given.
     *  
     * @param cls Class to get URL for
     * @param url the URL to test
     * @return true if the given <code>url</code> is for the given <code>cls</code>'s method
     */
    protected boolean isUrlClassMethod(Class<? extends ControllerServletNGTasks> cls, String url) {
        boolean result = false;
        
        int idx = url.lastIndexOf("/");
        String methodName = url.substring(idx + 1);
        String classMethodUrl = this.classMethodUrl(cls, methodName, false);
        
        // endsWith lets a full URL carrying context and servlet paths still match the
        // class-relative URL.
        if (classMethodUrl != null && url.endsWith(classMethodUrl)) {
            result = true;
        }
        
        return result;
    }

}
