/*
 * Builds a configured HttpClientBuilder from command-line options, with environment variables as
 * the fallback. The two newBuilder overloads differ only in how they look up the values: one takes
 * option descriptors from a ClientConfiguration, the other uses the fixed option and environment
 * names declared here. Both pass the raw strings to setup. setup turns those strings into
 * certificate trust, preemptive basic auth and proxy settings.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.StringUtil;

/**
 * A factory utility class to help build a http client builder consistently
 * across this client rather than duplicating this code everywhere.
 */
public class HttpClientBuilderFactory {

    /**
     * These are the plain option and flag names used on the command line, and they are used as map
     * keys by ParsedCommandLine.
     */
    public static final String FLAG_HELP = "help";

    public static final String FLAG_VERBOSE = "verbose";

    public static final String OPTION_PROXY_HOST = "proxyHost";
    public static final String OPTION_PROXY_PORT = "proxyPort";
    public static final String OPTION_PROXY_USER = "proxyUser";
    public static final String OPTION_PROXY_PASS = "proxyPassword";

    public static final String OPTION_WEB_URL = "weburl";
    public static final String OPTION_AUTH_TOKEN = "authtoken";
    public static final String OPTION_USERNAME = "username";
    public static final String OPTION_PASSWORD = "password";
    public static final String OPTION_VERIFY_IDENTITY = "verifyServerIdentity";

    /**
     * The proxy environment variable names are the same strings as the proxy option names.
     */
    public static final String ENV_PROXY_HOST = "proxyHost";
    public static final String ENV_PROXY_PORT = "proxyPort";
    public static final String ENV_PROXY_USER = "proxyUser";
    public static final String ENV_PROXY_PASS = "proxyPassword";

    public static final String ENV_WEB_URL = "DS_WEB_URL";
    public static final String ENV_AUTH_TOKEN = "DS_AUTH_TOKEN";
    public static final String ENV_USERNAME = "DS_USERNAME";
    public static final String ENV_PASSWORD  = "DS_PASSWORD";
    /**
     * The switch for certificate verification uses its own prefix, unlike the other settings read
     * from the environment.
     */
    public static final String ENV_VERIFY_IDENTITY = "UC_TLS_VERIFY_CERTS";

    /*
     * Create a new HttpClientBuilder with some common proxy setup options. The
     * options are extracted from the ParsedCommandLine that is passed in or from
     * the environment variables.
     *
     * By default setProxyHost, setProxyPort, setProxyUsername, and
     * setProxyPassword are called if proxyHost is set.
     */
    public static HttpClientBuilder newBuilder(
            ParsedCommandLine parsedCommandLine,
            ClientConfiguration config) throws MissingRequiredParameterException {

        // Each lookup goes through getOptionValue(ClientCommandOption), so the descriptor's own
        // short name, environment name, default and required setting apply.
        String username = parsedCommandLine.getOptionValue(config.getUsernameOption());
        String password = parsedCommandLine.getOptionValue(config.getPasswordOption());
        String proxyHost = parsedCommandLine.getOptionValue(config.getProxyHostOption());
        String proxyPortString = parsedCommandLine.getOptionValue(config.getProxyPortOption());
        String proxyUser = parsedCommandLine.getOptionValue(config.getProxyUserOption());
        // The proxy password is always read with the fixed names, whatever the configuration
        // supplies, and it is never required.
        String proxyPassword = parsedCommandLine.getOptionValue(OPTION_PROXY_PASS, null, ENV_PROXY_PASS, null, false);
        String checkServerCert = parsedCommandLine.getOptionValue(config.getVerifyServerIdentityOption());

        // The verbose check uses the ClientConfiguration flag descriptor, so both its long and its
        // short name match.
        boolean verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

        return setup(username, password, proxyHost, proxyPortString,
                proxyUser, proxyPassword, checkServerCert, verbose);
    }

    /*
     * Create a new HttpClientBuilder with some common proxy setup options. The
     * options are extracted from the ParsedCommandLine that is passed in or from
     * the environment variables.
     *
     * By default setProxyHost, setProxyPort, setProxyUsername, and
     * setProxyPassword are called if proxyHost is set.
     */
    public static HttpClientBuilder newBuilder(ParsedCommandLine parsedCommandLine)
            throws MissingRequiredParameterException {
        // The username and password are required here. If either is missing from both the options
        // and any fallback, MissingRequiredParameterException is thrown before a builder is made.
        String username = parsedCommandLine.getOptionValue(OPTION_USERNAME, true);
        String password = parsedCommandLine.getOptionValue(OPTION_PASSWORD, true);
        // The proxy and verification settings are optional and have no default, so each one may be
        // null.
        String proxyHost = parsedCommandLine.getOptionValue(OPTION_PROXY_HOST, null, ENV_PROXY_HOST, null, false);
        String proxyPortString = parsedCommandLine.getOptionValue(OPTION_PROXY_PORT, null, ENV_PROXY_PORT, null, false);
        String proxyUser = parsedCommandLine.getOptionValue(OPTION_PROXY_USER, null, ENV_PROXY_USER, null, false);
        String proxyPassword = parsedCommandLine.getOptionValue(OPTION_PROXY_PASS, null, ENV_PROXY_PASS, null, false);
        String checkServerCert = parsedCommandLine.getOptionValue(OPTION_VERIFY_IDENTITY, null, ENV_VERIFY_IDENTITY, null, false);

        boolean verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

        return setup(username, password, proxyHost, proxyPortString,
                proxyUser, proxyPassword, checkServerCert, verbose);
    }

    private static HttpClientBuilder setup(String username, String password, String proxyHost,
            String proxyPortString, String proxyUsername, String proxyPassword,
            String checkServerCert, boolean verbose) {
        HttpClientBuilder builder = new HttpClientBuilder();

        // Verification is turned off only by the word false, ignoring case and surrounding spaces.
        // For example, null or "true" verifies, " FALSE " trusts all certificates, and "no" still
        // verifies.
        Boolean verifyServerIdentity = checkServerCert == null
                || !"false".equalsIgnoreCase(checkServerCert.trim());
        builder.setTrustAllCerts(!verifyServerIdentity);

        // Credentials are applied only when both are non-null. Preemptive authentication sends
        // them on the first request instead of waiting for a challenge.
        if (username != null && password != null) {
            builder.setUsername(username);
            builder.setPassword(password);
            builder.setPreemptiveAuthentication(true);
        }

        if (!StringUtil.isEmpty(proxyHost)) {
            // Port 80 is used when no port is given or the value is not a valid integer.
            int proxyPort = 80;
            if (!StringUtil.isEmpty(proxyPortString)) {
                try {
                    // For example, "8080" gives 8080, while "80a" throws NumberFormatException and
                    // the port stays at 80.
                    proxyPort = Integer.valueOf(proxyPortString);
                }
                catch (NumberFormatException e) {
                    // passing an invalid port will default to port 80
                }
            }
            if (verbose) {
                // Only the port is printed in verbose mode; the proxy host is not.
                System.out.println("Using " + proxyPort + " for proxy port.");
            }
            builder.setProxyHost(proxyHost);
            builder.setProxyPort(proxyPort);
            // Proxy credentials are set only when both are non-empty. Unlike the user credentials,
            // which are checked only for null, an empty string counts as absent here.
            if (!StringUtil.isEmpty(proxyUsername) && !StringUtil.isEmpty(proxyPassword)) {
                if (verbose) {
                    System.out.println("Setting proxy username and password.");
                }
                builder.setProxyUsername(proxyUsername);
                builder.setProxyPassword(proxyPassword);
            }
        }

        return builder;
    }

}
