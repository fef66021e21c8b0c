package com.torrotix.commons.httpcomponentsutil;

import com.torrotix.commons.util.ssl.OpenX509TrustManager;
import com.torrotix.commons.util.ssl.SSLContextProtocolDetector;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Builder to facilitate easier creation of HTTPClient instances.
 */
public class HttpClientBuilder {

    private boolean trustAllCerts = false;              /* do we trust all certs? */
    private int timeoutMillis = -1;                     /* < 0 timeout means default timeout */
    private String username = null;                     /* username to authenticate with */
    private String password = null;                     /* password to authenticate with */
    private String proxyHost = null;                    /* host for proxy server */
    private int proxyPort = -1;                         /* port for proxy server */
    private String proxyUsername = null;                /* proxy username */
    private String proxyPassword = null;                /* proxy password */
    private boolean preemptiveAuthentication = false;   /* If setting the auth, this determines if we send it preemptively on every request */
    /**
     * Below 0 means 20 at build time.
     */
    private int maxConnsPerRoute = -1;                  /* The max connections per route allowed in the pool */
    /**
     * Below 0 means 100 at build time, then raised to at least the per-route limit.
     */
    private int maxConns = -1;                          /* The max connections allowed in the pool */
    /**
     * 0 or less starts no cleaner at all.
     */
    private long idleConnectionTimeout = 30_000L;       /* Idle time after which a pooled connection is closed */
    private boolean useSharedIdleConnectionCleaner = true; /* If true, use a shared cleaner thread */

    private KeyManager keyManagers[];                   /* Key manager for custom certs */
    private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();   /* The redirect strategy */
    private X509HostnameVerifier hostnameVerifier;      /* Hostname verifier */

    /** The connection manager to use */
    ClientConnectionManager connectionManager = null;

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
     * No-op
     * @param timeoutRetry
     * @deprecated no longer used
     */
    @Deprecated
    public void setTimeoutRetry(int timeoutRetry) {
        // no-op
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
        // Copied so later changes to the caller's array do not affect clients built afterwards;
        // null stays null.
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
    public void setConnectionManager(ClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        // Pool sizes only apply to a pool built here, so they are reset when a manager is
        // supplied.
        if (connectionManager != null) {
            this.maxConnsPerRoute = -1;
            this.maxConns = -1;
        }
    }

    /**
     * Set the max number of connections allowed in the pool per route.
     * @param maxConnsPerRoute Maximum number of pool connections allowed per route
     */
    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        // Setting a size discards any supplied manager so that the size takes effect.
        this.connectionManager = null;
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * Set the max number of connections allowed in the pool across all routes
     * @param maxConns Maximum number of connections allowed in the pool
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
     * @param useSharedIdleConnectionCleaner
     */
    public void setUseSharedIdleConnectionCleaner(boolean useSharedIdleConnectionCleaner) {
        this.useSharedIdleConnectionCleaner = useSharedIdleConnectionCleaner;
    }
    /**
     * Use the lax redirect strategy by commons.
     */
    public void useLaxRedirectStrategy() {
        setRedirectStrategy(new LaxRedirectStrategy());
    }

    /**
     * Specify a strategy to use for redirection
     * @param strategy The redirection strategy
     */
    public void setRedirectStrategy(RedirectStrategy strategy) {
        this.redirectStrategy = strategy;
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
     * This creates the HTTPClient with settings as defined by the builder.
     *
     * @return httpClient with set of configured settings
     */
    public DefaultHttpClient buildClient() {
        ClientConnectionManager ccm;

        // create the pooling connection manager or set the mgr if one was provided
        if (this.connectionManager == null) {
            // Local copies keep the defaults out of the fields, so the builder can be reused
            // without freezing them.
            int maxConnsPerRoute = this.maxConnsPerRoute;
            int maxConns = this.maxConns;

            // create pooling connection manager with defaults
            if (maxConnsPerRoute < 0) {
                maxConnsPerRoute = 20;
            }

            if (maxConns < 0) {
                maxConns = 100;
            }

            // Total is raised to at least the per-route limit. Example: per route 150 with total
            // unset gives 150, not 100.
            if (maxConns < maxConnsPerRoute) {
                maxConns = maxConnsPerRoute;
            }

            // Create and initialize scheme registry
            SchemeRegistry schemeRegistry = SchemeRegistryFactory.createDefault();

            // The scheme registry is created for each build, so pools from separate builds never
            // share one.
            PoolingClientConnectionManager pool = new PoolingClientConnectionManager(schemeRegistry);
            pool.setDefaultMaxPerRoute(maxConnsPerRoute);
            pool.setMaxTotal(maxConns);

            ccm = pool;
        }
        else {
            ccm = this.connectionManager;
        }

        Scheme openTlsScheme = buildTLSScheme();

        // Registered on a supplied manager as well. It takes the "https" name, so it replaces any
        // https scheme already there, including for other clients sharing that manager.
        ccm.getSchemeRegistry().register(openTlsScheme) ;

        PreemptiveAuthHttpClient client = new PreemptiveAuthHttpClient(ccm);

        // create the parameter stack
        HttpParams params = client.getParams();

        params.removeParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE);

        params.setParameter(CoreConnectionPNames.SO_KEEPALIVE, true);

        // Only a positive value is set, so 0 or a negative value leaves httpclient's parameters
        // untouched. Example: 500 gives 500 ms for the connect and for each socket read.
        int timeout = new TimeoutHelper().getTimeout(timeoutMillis);
        if (timeout > 0) {
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        }

        params.setBooleanParameter(CoreConnectionPNames.SO_REUSEADDR, true);
        params.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);

        CredentialsProvider credentialProvider = client.getCredentialsProvider();

        // A null or empty host means no proxy. The port is used as given, so -1 leaves it
        // unspecified.
        if (this.proxyHost != null && this.proxyHost.length() > 0) {
            // Set the proxy server
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

            // set the proxy admin
            if (StringUtils.isNotEmpty(this.proxyUsername)) {
                UsernamePasswordCredentials proxyCredentials =
                    new UsernamePasswordCredentials(proxyUsername, proxyPassword);
                // Proxy credentials are scoped to the proxy's host and port only.
                AuthScope proxyScope = new AuthScope(this.proxyHost, this.proxyPort);

                credentialProvider.setCredentials(proxyScope, proxyCredentials);
            }
        }

        // Both values must be non-null. Credentials go to AuthScope.ANY, so any host that
        // challenges receives them. The preemptive flag is applied only here, so without
        // credentials it has no effect.
        if (this.username != null && this.password != null) {
            // set the auth on requests and optionally preemptively auth on host
            UsernamePasswordCredentials clientCredentials = new UsernamePasswordCredentials(this.username, this.password);
            credentialProvider.setCredentials(
                    AuthScope.ANY,
                    clientCredentials);
            client.setPreemptiveAuthentication(preemptiveAuthentication);
        }

        client.setRedirectStrategy(redirectStrategy);

        // periodically close idle connections of this client
        if (idleConnectionTimeout > 0) {
            if (useSharedIdleConnectionCleaner) {
                // use only a single thread to clean up connections
                SharedConnectionCleaner.track(client, this.idleConnectionTimeout);
            }
            else {
                // create a new thread for cleaning up connections
                ConnectionCleaner connectionCleaner = new ConnectionCleaner(client, this.idleConnectionTimeout);
                connectionCleaner.start();
            }
        }

        return client;
    }

    /**
     * See if we need to trust all SSL certificates. If we do, use a special socket factory.
     * @return requested scheme
     */
    private Scheme buildTLSScheme() {

        SSLContext sslContext;

        try {

            // Check if we need to trust all SSL certificates
            KeyManager km[] = this.keyManagers;
            // Null lets the SSLContext fall back to its default trust managers.
            TrustManager tm[] = null;
            if (this.trustAllCerts)
                tm = new TrustManager[]{new OpenX509TrustManager()};

            sslContext = SSLContext.getInstance(SSLContextProtocolDetector.detectSslContextProtocol());
            sslContext.init(km, tm, null);
        }
        catch (KeyManagementException e) {
            // Checked exceptions are wrapped so that buildClient does not declare them.
            throw new RuntimeException(e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        SSLSocketFactory factory = sslContext.getSocketFactory();
        // Every protocol the context supports is enabled, not just its default set.
        String supportedProtocols[] = sslContext.createSSLEngine().getSupportedProtocols();
        FlexibleSSLSocketFactory flexibleSSLSocketFactory = new FlexibleSSLSocketFactory(factory, supportedProtocols);

        // use custom hostname verifier if specified, or allow all hosts if we're trusting all certs
        // trusting all certs implies an open thing, so we should save ourselves a pain of doing hostname verification
        X509HostnameVerifier hostNameVerifier = this.hostnameVerifier;
        // An explicitly set verifier always wins, even when all certificates are trusted.
        if (hostNameVerifier == null && this.trustAllCerts) {
            hostNameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        }
        SchemeSocketFactory schemeSocketFactory =
                new org.apache.http.conn.ssl.SSLSocketFactory(flexibleSSLSocketFactory, hostNameVerifier);

        // 443 is the port used for https URLs that give none.
        return new Scheme("https", 443, schemeSocketFactory);
    }
}
