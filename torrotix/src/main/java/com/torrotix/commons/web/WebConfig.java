package com.torrotix.commons.web;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The web application's settings, read once from the resource "web-config.properties" on the
 * classpath:
 * <pre>
 *   loginFormTaskMethod, loginTaskMethod, logoutTaskMethod, passwordRecoveryTaskMethod
 *                             context-relative task URLs, e.g. /tasks/LoginTasks/loginForm
 *   publicAreaPatterns        regular expressions of the task URLs open without sign-in,
 *   secureAreaPatterns        and of those always served over HTTPS; separated by white space
 *   forcedErrorCode.&lt;code&gt;   the status code to answer instead of &lt;code&gt;
 *   exceptionView             the path the exception handling filter forwards to
 * </pre>
 */
public class WebConfig {

    private static final String RESOURCE = "web-config.properties";

    private static WebConfig instance;

    private final Properties properties = new Properties();

    /**
     * Loaded lazily under the class lock. A failed load throws and leaves instance null, so the
     * next call tries again.
     */
    public static synchronized WebConfig getInstance() {
        if (instance == null) {
            instance = new WebConfig();
        }
        return instance;
    }

    private WebConfig() {
        // Looked up through this class's own loader, so the file must be visible to it.
        InputStream in = WebConfig.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException(RESOURCE + " is not on the classpath");
        }
        try {
            properties.load(in);
        }
        catch (IOException e) {
            throw new IllegalStateException("Unable to read " + RESOURCE, e);
        }
        finally {
            // The stream is closed whether or not the load succeeded.
            IO.closeNoThrow(in);
        }
    }

    public String getLoginFormTaskMethod() {
        return properties.getProperty("loginFormTaskMethod");
    }

    public String getLoginTaskMethod() {
        return properties.getProperty("loginTaskMethod");
    }

    public String getLogoutTaskMethod() {
        return properties.getProperty("logoutTaskMethod");
    }

    public String getPasswordRecoveryTaskMethod() {
        return properties.getProperty("passwordRecoveryTaskMethod");
    }

    public List<String> getPublicAreaPatterns() {
        return getPatterns("publicAreaPatterns");
    }

    public List<String> getSecureAreaPatterns() {
        return getPatterns("secureAreaPatterns");
    }

    /** The status code to answer instead of <code>code</code>, or null to answer <code>code</code>. */
    public Integer getForcedErrorCode(int code) {
        String forced = properties.getProperty("forcedErrorCode." + code);
        // Surrounding spaces are trimmed. A value that is not an integer throws
        // NumberFormatException on every call.
        return forced == null ? null : Integer.valueOf(forced.trim());
    }

    public String getExceptionView() {
        return properties.getProperty("exceptionView");
    }

    private List<String> getPatterns(String key) {
        // A missing or blank key gives an empty list rather than the [""] that split would return.
        // Any run of white space separates patterns.
        String patterns = properties.getProperty(key, "").trim();
        return patterns.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(patterns.split("\\s+"));
    }
}
