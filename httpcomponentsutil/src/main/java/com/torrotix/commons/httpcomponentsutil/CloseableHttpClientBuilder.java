package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Builder to facilitate easier creation of HTTPClient instances.
 */
public class CloseableHttpClientBuilder {

    private boolean trustAllCerts = false;              /* do we trust all certs? */
    private int timeoutMillis = -1;                     /* < 0 timeout means default timeout */
    private String username = null;                     /* username to authenticate with */
    private String password = null;                     /* password to authenticate with */
    private String proxyHost = null;                    /* host for proxy server */
    private int proxyPort = -1;                         /* port for proxy server */
    private String proxyUsername = null;                /* proxy username */
    private String proxyPassword = null;                /* proxy password */
    private boolean preemptiveAuthentication = false;   /* If setting the auth, this determines if we send it preemptively on every request */
    private int maxConnsPerRoute = -1;                  /* The max connections per route allowed in the pool */
    private int maxConns = -1;                          /* The max connections allowed in the pool */
    private long idleConnectionTimeout = 30_000L;       /* Idle time after which a pooled connection is closed */
    private KeyManager keyManagers[];                   /* Key manager for custom certs */
    private X509HostnameVerifier hostnameVerifier;      /* Hostname verifier */
    private boolean useSharedIdleConnectionCleaner = true; /* If true, use a shared cleaner thread */

    /** The connection manager to use */
    HttpClientConnectionManager connectionManager = null;

    /**
     * Set the Username to authenticate with.
     * @param username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Set the Password to authenticate with.
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Set the amount of time after which a request times out.
     * @param timeoutMillis
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Set whether we trust all certificates.
     * By default, we do not trust all certificates.
     * @param trustAllCerts
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Set the key managers used for SSL Auth
     * @param keyManagers SSL key managers to be used for connecting to HTTPS servers
     */
    public void setKeyManagers(KeyManager... keyManagers) {
        // The array is copied, so later changes to the caller's array do not reach the SSL
        // context.
        if (keyManagers != null) {
            keyManagers = keyManagers.clone();
        }
        this.keyManagers = keyManagers;
    }

    /**
     * Set the hostname of the proxy server used to make the requests
     * @param proxyHost Hostname of the proxy server
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Set the port number of the proxy server used to make the requests
     * @param proxyPort Port number of the proxy server
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Set the Username to authenticate on a proxy.
     * @param proxyUsername
     */
    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    /**
     * Set the Password to authenticate on a proxy.
     * @param proxyPassword
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Set an existing client connection manager to use.
     * @param connectionManager HTTP connection pool to use
     */
    public void setConnectionManager(HttpClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        // The pool limits apply only to a pool built here, so they are reset. setMaxConns and
        // setMaxConnsPerRoute clear the manager in turn, so the last of these calls wins.
        if (connectionManager != null) {
            this.maxConnsPerRoute = -1;
            this.maxConns = -1;
        }
    }

    /**
     * Set the max number of connections allowed in the pool per route
     * @param maxConnsPerRoute Maximum number of pool connections allowed per route
     */
    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        this.connectionManager = null;
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * Set the max number of connections allowed in the pool across all routes
     * @param maxConns Maximum number of pool connections allowed
     */
    public void setMaxConns(int maxConns) {
        this.connectionManager = null;
        this.maxConns = maxConns;
    }

    /**
     * Set the preemptiveAuthentication
     * @param preemptiveAuthentication flag
     */
    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    /**
     * How long a connection may stay idle before it is closed by the cleaner.
     * Default is 30 seconds (30_000L)
     *
     * @param idleConnectionTimeout Idle time in milliseconds after which connections are closed
     */
    public void setIdleConnectionTimeout(long idleConnectionTimeout) {
        this.idleConnectionTimeout = idleConnectionTimeout;
    }

    /**
     * Flag to determine whether idle connections of the HttpClients created using this
     * builder are cleaned by a single shared thread. If false, a separate cleaner thread
     * is started for each client built.
     *
     * @param useSharedIdleConnectionCleaner If true, {@link SharedConnectionCleaner}
     * will be used.
     */
    public void setUseSharedIdleConnectionCleaner(boolean useSharedIdleConnectionCleaner) {
        this.useSharedIdleConnectionCleaner = useSharedIdleConnectionCleaner;
    }

    /**
     * The hostnameverifier to use checking SSL connections.
     * Generally the choices you have are:
     *
     * ALLOW_ALL_HOSTNAME_VERIFIER      (don't verify)
     * STRICT_HOSTNAME_VERIFIER         (verify with handling wildcards)
     * BROWSER_COMPATIBLE               (verify with handling wildcards in a less strict fashion)
     *
     * @param hostnameVerifier
     */
    public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Create an httpClientBuilder with the current settings
     *
     * @return A new HttpClientBuilder
     */
    public org.apache.http.impl.client.HttpClientBuilder buildClientBuilder() {

        // create the client builder
        org.apache.http.impl.client.HttpClientBuilder clientBuilder = org.apache.http.impl.client.HttpClientBuilder.create();

        // create the pooling connection manager or set the mgr if one was provided
        if (this.connectionManager == null) {
            // Local copies, so the fields keep -1 and the defaults are applied again on every
            // build.
            int maxConnsPerRoute = this.maxConnsPerRoute;
            int maxConns = this.maxConns;

            // create pooling connection manager with defaults
            if (maxConnsPerRoute < 0) {
                maxConnsPerRoute = 50;
            }

            if (maxConns < 0) {
                maxConns = 100;
            }

            // The total is never below the per-route limit. For example, per route 50 and total 20
            // becomes a total of 50.
            if (maxConns < maxConnsPerRoute) {
                maxConns = maxConnsPerRoute;
            }

            clientBuilder.setMaxConnPerRoute(maxConnsPerRoute);
            clientBuilder.setMaxConnTotal(maxConns);

            // set the socket factory
            clientBuilder.setSSLSocketFactory(buildSocketFactory());
        }
        else {
            clientBuilder.setConnectionManager(this.connectionManager);
        }

        // default redirect strategy will redirect for HEAD, GET, POST, etc.
        clientBuilder.setRedirectStrategy(new DefaultRedirectStrategy());

        CredentialsProvider credsProvider = new BasicCredentialsProvider();

        if (this.proxyHost != null && this.proxyHost.length() > 0) {
            // set the proxy
            HttpHost proxy = new HttpHost(this.proxyHost, this.proxyPort);
            clientBuilder.setProxy(proxy);

            // set the proxy admin
            if (StringUtils.isNotEmpty(proxyUsername)) {
                ProxyAuthenticationStrategy strat = new ProxyAuthenticationStrategy();
                clientBuilder.setProxyAuthenticationStrategy(strat);

                Credentials proxyCredentials =
                        new UsernamePasswordCredentials(this.proxyUsername, this.proxyPassword);

                // The proxy credentials are scoped to the proxy host and port. That scope is more
                // specific than AuthScope.ANY, so the proxy entry is preferred for the proxy.
                credsProvider.setCredentials(new AuthScope(this.proxyHost, this.proxyPort), proxyCredentials);
            }
        }

        // Both must be non-null, but empty strings are accepted, unlike the proxy username, which
        // must be non-empty.
        if (this.username != null && this.password != null) {
            // set the auth on requests and optionally preemptively auth on host
            Credentials clientCredentials = new UsernamePasswordCredentials(this.username, this.password);
            credsProvider.setCredentials(AuthScope.ANY, clientCredentials);
        }

        // A provider is always set, even when it holds no credentials.
        clientBuilder.setDefaultCredentialsProvider(credsProvider);

        // set the timeout
        int timeout = new TimeoutHelper().getTimeout(timeoutMillis);
        // One timeout value covers the socket read, the connect and leasing a connection from the
        // pool.
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setStaleConnectionCheckEnabled(true)
                .build();
        clientBuilder.setDefaultRequestConfig(defaultRequestConfig);

        // set socket config options
        SocketConfig.Builder socketConfig = SocketConfig.custom()
                .setSoReuseAddress(true)
                .setSoKeepAlive(true)
                .setTcpNoDelay(true);
        // Only a positive timeout is set on the socket config; otherwise the socket default stays.
        if (timeout > 0) {
            socketConfig.setSoTimeout(timeout);
        }

        clientBuilder.setDefaultSocketConfig(socketConfig.build());

        // if we want to preemptively set the auth, set an interceptor that does this on every request
        if (preemptiveAuthentication) {
            // Added first, so it runs before the other request interceptors.
            clientBuilder.addInterceptorFirst(new PreemptiveAuthInterceptor());
        }

        // if this is a custom connection manager,
        // use an interceptor to apply the correct SSL socket factory since the connection manager will be using
        // the default settings which don't allow anonymous or non-default certs
        if (this.connectionManager != null) {
            // A supplied connection manager would not use the socket factory built here. The
            // interceptor puts it into each request context instead.
            clientBuilder.addInterceptorFirst(new ApplySSLSocketFactory(buildSocketFactory()));
        }

        return clientBuilder;
    }

    /**
     * This creates the HTTPClient with settings as defined by the builder.
     *
     * @return httpClient with set of configured settings
     */
    public CloseableHttpClient buildClient() {

        // get the clientBuilder
        CloseableHttpClient client = buildClientBuilder().build();

        // check for idle connections
        if (idleConnectionTimeout > 0) {
            if (useSharedIdleConnectionCleaner) {
                // use only a single thread to clean up connections
                // Note: clients added are weak-ref held and tolerate cleared refs
                SharedConnectionCleaner.track(client, this.idleConnectionTimeout);
            }
            else {
                ConnectionCleaner connectionCleaner = new ConnectionCleaner(client, this.idleConnectionTimeout);
                connectionCleaner.start();
            }
        }

        return client;
    }

    /**
     * See if we need to trust all SSL certificates. If we do, use a special socket factory.
     * @return The SSL socket factory to use for HTTPS connections
     */
    private SSLConnectionSocketFactory buildSocketFactory() {
        SSLContext sslContext;

        try {
            sslContext = SSLContext.getInstance(SSLContextProtocolDetector.detectSslContextProtocol());

            // Check if we need to trust all SSL certificates
            KeyManager km[] = this.keyManagers;
            // A null trust manager array makes the context use the default trust managers.
            TrustManager tm[] = null;
            if (this.trustAllCerts) {
                tm = new TrustManager[] {new OpenX509TrustManager()};
            }

            // A null SecureRandom makes the context use the default source.
            sslContext.init(km, tm, null);
        }
        catch (KeyManagementException e) {
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        SSLSocketFactory factory = sslContext.getSocketFactory();
        // The protocols the context supports are handed to the socket factory together with it.
        String supportedProtocols[] = sslContext.createSSLEngine().getSupportedProtocols();
        FlexibleSSLSocketFactory flexibleSSLSocketFactory =
            new FlexibleSSLSocketFactory(factory, supportedProtocols);

        // use custom hostname verifier if specified, or allow all hosts if we're trusting all certs
        // trusting all certs implies an open thing, so we should save ourselves a pain of doing hostname verification
        X509HostnameVerifier hostNameVerifier = this.hostnameVerifier;
        // An explicitly set verifier is used even when all certificates are trusted.
        if (hostNameVerifier == null && this.trustAllCerts) {
            hostNameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        }
        return new SSLConnectionSocketFactory(flexibleSSLSocketFactory, hostNameVerifier);
    }

    /**
     * Interceptor that sends basic auth preemptively when credentials for the target host are known,
     * to the host of the request itself: a host it is redirected to gets them only when it asks.
     */
    static class PreemptiveAuthInterceptor implements HttpRequestInterceptor {
        public PreemptiveAuthInterceptor() {
        }

        public void process(final HttpRequest request, final HttpContext oldContext)
                throws HttpException, IOException {
            HttpClientContext context = HttpClientContext.adapt(oldContext);
            AuthState state = context.getTargetAuthState();

            // if no auth scheme avail ... try preemptive, unless redirected (a redirect to another
            // host resets the auth state)
            List<URI> redirects = context.getRedirectLocations();
            // Runs only when no scheme is set yet and the request was not redirected, so
            // credentials go only to the host of the original request.
            if (state.getAuthScheme() == null && (redirects == null || redirects.isEmpty())) {
                CredentialsProvider credsProvider = context.getCredentialsProvider();
                HttpHost targetHost = context.getTargetHost();
                // Credentials are looked up for the target's host and port.
                Credentials creds = credsProvider.getCredentials(
                        new AuthScope(targetHost.getHostName(), targetHost.getPort()));

                // If found, generate BasicAuth preemptively
                if (creds != null) {
                    // Marking the state as challenged makes the client send Basic auth on this
                    // request without waiting for a 401.
                    state.setState(AuthProtocolState.CHALLENGED);
                    state.update(new BasicScheme(), creds);
                }
            }
        }
    }

    /**
     * Interceptor that puts this builder's socket factory registry into the request context
     * when none is set there yet.
     */
    static class ApplySSLSocketFactory implements HttpRequestInterceptor {

        /** The current registry of socket factories this interceptor would like to enforce */
        Registry<ConnectionSocketFactory> registry;

        public ApplySSLSocketFactory(SSLConnectionSocketFactory sslSocketFactory) {
            // maintain the HTTP socket factory
            registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslSocketFactory)
                    .build();
        }

        /**
         * {@inheritDoc}
         */
        public void process(final HttpRequest request, final HttpContext oldContext)
                throws HttpException, IOException {

            HttpClientContext context = HttpClientContext.adapt(oldContext);

            // if we don't have a socket factory registry set, set this one
            if (context.getAttribute("http.socket-factory-registry") == null) {
                context.setAttribute("http.socket-factory-registry", registry);
            }
        }
    }


}
