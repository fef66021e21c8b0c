package com.torrotix.commons.web.controller;

/**
 * The task URL rules of the running {@link ControllerServletNG}, for code outside the servlet
 * such as the web filters. The controller servlet must be loaded on startup so that it is
 * running before the first request reaches a filter.
 */
public class ControllerServlet {

    /**
     * Fails until some ControllerServletNG has completed init, which is why the servlet must load
     * on startup.
     */
    private static ControllerServletNG servlet() {
        ControllerServletNG result = ControllerServletNG.running;
        if (result == null) {
            throw new IllegalStateException("No ControllerServletNG is running");
        }
        return result;
    }

    /** The method name of a task path info, e.g. "list" for "/admin/Users/list". */
    public static String extractMethodName(String pathInfo) {
        // Pure string parsing; this works even before any servlet is running.
        return ControllerServletNG.extractMethodName(pathInfo);
    }

    /**
     * The fully qualified task class of a task path info, or <code>null</code> if no task
     * package holds it.
     */
    public static String extractClassName(String pathInfo) {
        // pathInfo must contain a slash after its first character, or extracting the class name
        // throws.
        Class<?> cls = servlet().findTaskClass(ControllerServletNG.extractRelativeClassName(pathInfo));
        return cls == null ? null : cls.getName();
    }

    /**
     * The context-relative URL of a task method, or <code>null</code> if it is no task method.
     */
    public static String classMethodUrl(Class<?> cls, String methodName) {
        // A class that is no task class gives null; a task class outside every task package still
        // throws IllegalArgumentException from classUrl.
        if (!ControllerServletNGTasks.class.isAssignableFrom(cls)) {
            return null;
        }
        return servlet().classMethodUrl(cls.asSubclass(ControllerServletNGTasks.class), methodName);
    }
}
