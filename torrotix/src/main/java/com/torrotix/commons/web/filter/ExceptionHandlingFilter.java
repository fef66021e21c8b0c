/*
 * Wraps the rest of the servlet filter chain and, when the chain throws, reduces the failure to a
 * root cause, picks a response status and forwards the request to the exception view from
 * WebConfig, with the cause stored in the "exception" request attribute. init turns three optional
 * init parameters into lists and a map that doFilter consults on each failure: exact classes to
 * rethrow instead of forwarding, classes whose logged exception gets a fixed message, and an
 * ErrorNotifier subclass to instantiate and call. Client disconnects are logged and dropped before
 * any of that. A Hibernate stale-object failure also rolls back an active transaction and clears
 * and closes the current session. init must run before doFilter, since the configuration fields
 * are filled only there.
 */
package com.torrotix.commons.web.filter;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.controller.NoSuchDestinationException;
import com.torrotix.persistence.hibernate.HibernateUtil;
import com.torrotix.transaction.TransactionUtil;
import com.torrotix.transaction.TransactionUtilFactory;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExceptionHandlingFilter implements Filter {

    private static final Logger logger = Logger.getLogger(ExceptionHandlingFilter.class);

    /**
     * Returns the underlying cause if passed exception is ServletException with non-null
     * root cause, else returns passed exception.
     *
     * @return unwrapped exception
     */
    private static Throwable unwrapException(Throwable e) {
        // Starts from the passed exception, so a non-servlet exception, or a ServletException with
        // no root cause, comes back unchanged.
        Throwable unwrappedException = e;
        // Compares the exact class rather than using instanceof, so a subclass of ServletException
        // is returned without being unwrapped.
        if (unwrappedException.getClass().equals(ServletException.class)) {
            final ServletException se = (ServletException) e;
            if (se.getRootCause() != null) {
                unwrappedException = se.getRootCause();
            }
        }
        // recurse if it is still wrapped
        if (unwrappedException.getClass().equals(ServletException.class) && !unwrappedException.equals(e)) {
            unwrappedException = unwrapException(unwrappedException);
        }

        return unwrappedException;
    }

    /**
     * Filled by init. doFilter matches the root cause's exact class against these lists, so
     * subclasses of a listed class are not matched.
     */
    private List<Class<IOException>> ignoredIoExceptions = new ArrayList<Class<IOException>>();
    private List<Class<ServletException>> ignoredServletExceptions = new ArrayList<Class<ServletException>>();
    /**
     * Maps an exact exception class to the text after the first colon of its configuration line.
     */
    private Map<Class<Exception>, String> forcedExceptionMessages = new HashMap<Class<Exception>, String>();
    /**
     * Stays null unless errorNotifierClass is configured. When set, doFilter calls it for every
     * failure that is not a client disconnect.
     */
    private ErrorNotifier errorNotifier = null;

    /**
     * Reads the filter's init parameters and throws errors if
     * incorrect values are found.
     */
    @SuppressWarnings("unchecked")
    public void init(FilterConfig filterConfig) {
        // Each line holds one fully qualified class name. The whole value is trimmed first, so
        // leading and trailing newlines add no extra entries.
        String ignoredClassesString = filterConfig.getInitParameter("ignoredExceptionClasses");
        if (ignoredClassesString != null) {
            ignoredClassesString = ignoredClassesString.trim();
            String[] classNames = ignoredClassesString.split("\n");
            for (String className : classNames) {
                className = className.trim();
                try {
                    Class<?> exceptionClass = Class.forName(className);
                    // The class is instantiated only to test its type, so it needs an accessible
                    // no-argument constructor. Without one, init fails.
                    Object exception = exceptionClass.newInstance();
                    // Any type other than a ServletException or IOException subclass aborts
                    // initialization.
                    if (!(exception instanceof ServletException)
                            && !(exception instanceof IOException)) {
                        throw new ExceptionInInitializerError(className + "is not a subclass of "
                                + "ServletException or IOException");
                    }
                    else if (exception instanceof ServletException) {
                        Class<ServletException> servletExceptionClass =
                            (Class<ServletException>) exceptionClass;
                        ignoredServletExceptions.add(servletExceptionClass);
                    }
                    else if (exception instanceof IOException) {
                        Class<IOException> ioExceptionClass =
                            (Class<IOException>) exceptionClass;
                        ignoredIoExceptions.add(ioExceptionClass);
                    }
                }
                catch (ClassNotFoundException e) {
                    // Every lookup or instantiation failure here aborts filter initialization with
                    // an Error rather than a ServletException.
                    throw new ExceptionInInitializerError(e);
                }
                catch (InstantiationException e) {
                    throw new ExceptionInInitializerError(e);
                }
                catch (IllegalAccessException e) {
                    throw new ExceptionInInitializerError(e);
                }
            }
        }

        String forcedMessagesString = filterConfig.getInitParameter("forcedExceptionMessages");
        if (forcedMessagesString != null) {
            forcedMessagesString = forcedMessagesString.trim();
            String[] exceptionsWithMessages = forcedMessagesString.split("\n");
            for (String exceptionWithMessage : exceptionsWithMessages) {
                exceptionWithMessage = exceptionWithMessage.trim();
                // The limit of 2 splits only at the first colon, so the message may contain
                // colons: "java.io.IOException:Upload failed: retry" maps IOException to "Upload
                // failed: retry". Text after the colon is not trimmed, so a space after it stays
                // in the message.
                String[] split = exceptionWithMessage.split(":", 2);
                if (split.length < 2) {
                    throw new ExceptionInInitializerError(
                            "Incorrect forced exception message format: " + exceptionWithMessage);
                }
                String exceptionClassName = split[0];
                String message = split[1];
                try {
                    // Nothing is instantiated here. Constructors for these classes are looked up
                    // only when such an exception actually occurs in doFilter.
                    Class<Exception> exceptionClass = (Class<Exception>)Class.forName(exceptionClassName);
                    forcedExceptionMessages.put(exceptionClass, message);
                }
                catch (ClassNotFoundException e) {
                    throw new ExceptionInInitializerError(e);
                }
            }
        }

        String errorNotifierClassName = filterConfig.getInitParameter("errorNotifierClass");
        if (errorNotifierClassName != null) {
            try {
                // The named class must extend ErrorNotifier and have an accessible no-argument
                // constructor, because newInstance creates it.
                Class<ErrorNotifier> errorNotifierClass =
                    (Class<ErrorNotifier>)Class.forName(errorNotifierClassName);
                errorNotifier = errorNotifierClass.newInstance();
            }
            catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
            catch (InstantiationException e) {
                throw new ExceptionInInitializerError(e);
            }
            catch (IllegalAccessException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        logger.info("Filter initialized");
        logger.info("    ignored ServletExceptions: " + ignoredServletExceptions);
        logger.info("    ignored IOExceptions: " + ignoredIoExceptions);
        logger.info("    forced messages for: " + forcedExceptionMessages.keySet());
        logger.info("    error notifier: " + errorNotifierClassName);
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        // Unchecked casts: a non-HTTP request or response fails here with ClassCastException.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // Only Exception is caught, so Errors thrown further down the chain propagate unchanged.
        try {
            // execute the rest of the filter chain
            chain.doFilter(request, response);
        }
        catch (Exception e) {

            // handle broken pipe exception as a special case
            boolean isBrokenPipe = false;
            // root is computed once and reused for the status, the rethrow checks and logging. The
            // loop below walks getCause starting from it.
            Throwable root = unwrapException(e);
            // Any throwable in the cause chain counts as a client disconnect if its class name
            // contains ClientAbortException or its message contains "Broken pipe".
            for (Throwable brokenPipeCheck = root; brokenPipeCheck != null; brokenPipeCheck = brokenPipeCheck.getCause()) {
                if (brokenPipeCheck.getClass().getName().contains("ClientAbortException")
                    || (brokenPipeCheck.getMessage() != null && brokenPipeCheck.getMessage().contains("Broken pipe"))) {
                    isBrokenPipe = true;
                    break;
                }
            }

            if (isBrokenPipe) {
                // we only log this at a warning level
                logger.warn("A client cancelled a request before the response was sent: " + request.getRequestURI());
                // The full stack trace is logged only at debug level. No status is set and nothing
                // is forwarded, since the client can no longer receive a response.
                logger.debug(root.toString(), root);
                // nothing more to do, as connection has been closed
                return;
            }

            if (errorNotifier != null) {
                // Called before the ignored and forced checks, so the notifier receives the
                // unwrapped root, including exceptions that are later rethrown unchanged.
                errorNotifier.sendErrorNotifications(root);
            }

            // Security failures give 403 and missing destinations give 404. Anything else gives
            // 500, unless WebConfig supplies a replacement code for 500.
            if (root instanceof com.torrotix.security.SecurityException) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            }
            else if (root instanceof NoSuchDestinationException) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
            else {
                Integer forcedCode = WebConfig.getInstance().getForcedErrorCode(
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // A null from getForcedErrorCode means no override, so plain 500 is used.
                if (forcedCode == null) { 
                    forcedCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                }
                response.setStatus(forcedCode);
            }

            // The status has already been set even for rethrown exceptions. Rethrowing skips the
            // error log, the Hibernate cleanup and the forward, and leaves the exception to the
            // container.
            if (ignoredIoExceptions.contains(root.getClass())) {
                logger.debug("Ignoring IOException: " + root.getClass().getCanonicalName());
                // The cast holds because init adds only IOException subclasses to this list and
                // the match is on the exact class.
                throw (IOException)root;
            }
            else if (ignoredServletExceptions.contains(root.getClass())) {
                logger.debug("Ignoring ServletException: " + root.getClass().getCanonicalName());
                throw (ServletException)root;
            }
            else if (forcedExceptionMessages.containsKey(root.getClass())) {
                // Builds a replacement of the same class that carries the configured message and
                // keeps the original as its cause. It tries a (String, Throwable) constructor,
                // then (String, Serializable), then falls back to a plain Exception.
                Class<Exception> exceptionClass = (Class<Exception>)root.getClass();
                String message = forcedExceptionMessages.get(root.getClass());
                // After this block, root is the replacement. Both the error log and the
                // "exception" attribute then carry the forced message, with the original exception
                // as its cause.
                Throwable forcedException = null;

                try {
                    Constructor<?> constructor =
                        exceptionClass.getConstructor(new Class<?>[] {String.class, Throwable.class});
                    forcedException =
                        (Throwable)constructor.newInstance(new Object[] {message, root});
                }
                catch (Exception anyException) {
                    try {
                        Constructor<?> constructor =
                            exceptionClass.getConstructor(new Class<?>[] {String.class, Serializable.class});
                        forcedException =
                            (Throwable)constructor.newInstance(new Object[] {message, root});
                    }
                    catch (Exception anyOtherException) {
                        // Also reached when a matching constructor exists but throws, so a forced
                        // message is logged for any configured class.
                        forcedException = new Exception(message, root);
                    }
                }

                //replace the exception we are going to log with the forced one.
                root = forcedException;
            }

            logger.error(root.toString(), root);

            try {
                // Loading the class by name keeps Hibernate optional. A ClassNotFoundException
                // simply skips this cleanup.
                Class<? extends Exception> staleObjectStateExceptionClass = 
                        (Class<? extends Exception>) Class.forName("org.hibernate.StaleObjectStateException");
                // Unwraps e again instead of using root, so a forced-message replacement does not
                // hide a stale-object failure.
                if (staleObjectStateExceptionClass.isInstance(unwrapException(e))) {
                    TransactionUtil tx = TransactionUtilFactory.getInstance();
                    try {
                        if (tx != null) {
                            if (tx.isActive()) {
                                // Only an active transaction is rolled back. The finally block
                                // clears and closes the current session even if the rollback
                                // throws.
                                tx.rollback(e);
                            }
                        }
                    }
                    finally {
                        // make sure to close the session and clear the session's data
                        HibernateUtil.getSessionFactory().getCurrentSession().clear();
                        // Clearing first evicts the entities the session still holds before it is
                        // closed.
                        HibernateUtil.getSessionFactory().getCurrentSession().close();
                    }
                }
            }
            catch (ClassNotFoundException ignoreException) {
                // only need to do this if Hibernate is on the classpath
            }

            // The exception view reads the failure from this attribute. forward throws
            // IllegalStateException if the chain had already committed the response.
            request.setAttribute("exception", root);
            request.getRequestDispatcher(WebConfig.getInstance().getExceptionView())
                    .forward(req, res);
        }
    }

    public void destroy() {
        logger.info("Filter destroyed");
    }

    /**
     * Extension point instantiated from the errorNotifierClass init parameter. Subclasses
     * implement sendErrorNotifications and can use formatError to render the failure as text.
     */
    public static abstract class ErrorNotifier {

        protected abstract void sendErrorNotifications(Throwable error);

        /**
         * Renders the class name, message and one "at" line per stack frame, then recurses into
         * the cause under a "Caused by: " prefix. For example, an IOException caused by a
         * SocketException yields two such blocks.
         */
        protected String formatError(Throwable error) {
            String result = error.getClass().getCanonicalName() + ":" + error.getMessage() + "\n";
            final StackTraceElement[] stackTraceElements = error.getStackTrace();
            for (StackTraceElement element : stackTraceElements) {
                result += "\t"
                       + "at "
                       + element.getClassName() + "."
                       + element.getMethodName() + "("
                       + element.getFileName() + ":"
                       + element.getLineNumber() + ")"
                       + "\n";
            }
            if (error.getCause() != null) {
                result += "Caused by: " + formatError(error.getCause());
            }
            return result;
        }
    }
}
