/*
 * Wraps a DefaultHttpClient with a start/stop lifecycle, timeouts read from system properties, and
 * diagnostics for connection-pool exhaustion. setTimeout and addCredentials throw
 * IllegalStateException once the lifecycle is started or active respectively, and execute works
 * only while it is active. stop closes the client. Each request gets its HttpContext from a
 * provider. When the pool times out, execute rethrows with the lease timeout and pool stats added
 * to the message, and with debug logging on it also dumps every thread's stack, at most once a
 * minute.
 */
package com.ibm.uclab.csrepl.http;

import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class HttpClientWrapper
{
	private static final Logger log = Logger.getLogger(HttpClientWrapper.class) ;

	/**
	 * Read once in the constructor, and a missing or non-integer property falls back to the
	 * default.
	 */
	private static final String CONN_TIMEOUT_KEY = "com.ibm.uclab.csrepl.http.HttpClientWrapper.connectionTimeout" ;
	/**
	 * Milliseconds, as HttpConnectionParams takes them: 5 s to connect and 30 s of socket
	 * inactivity.
	 */
	private static final int CONN_TIMEOUT_DEFAULT = 5000 ;

	private static final String SO_TIMEOUT_KEY = "com.ibm.uclab.csrepl.http.HttpClientWrapper.socketTimout" ;
	private static final int SO_TIMEOUT_DEFAULT = 30000 ;

	private final Lifecycle lifecycle ;
	private final DefaultHttpClient client ;
	private final HttpContextProvider contextProvider ;
	/**
	 * A lock of its own, separate from the instance lock, so the rate-limit check never waits on
	 * execute or the setters.
	 */
	private final Object poolExhaustionDiagnosticLock ;
	/**
	 * Time in epoch millis of the last diagnostic dump; it starts at 0, so the first pool timeout
	 * always logs.
	 */
	private long poolExhaustionDiagnosticLastLogged ;

	public HttpClientWrapper(final DefaultHttpClient client)
	{
		this(client, null) ;
	}

	public HttpClientWrapper(final DefaultHttpClient client, HttpContextProvider contextProvider)
	{
		// The listener forwards onStart and onStop to start0 and stop0 on this instance.
		this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
			public void onStart() { start0() ; }
			public void onStop() { stop0() ; }
		}) ;

		this.client = client ;
		// A null provider is replaced, so execute can call contextProvider.get without a null
		// check.
		if(contextProvider == null)
			contextProvider = new NullHttpContextProvider() ;
		this.contextProvider = contextProvider ;
		this.poolExhaustionDiagnosticLock = new Object() ;

		int connTimeout = Integer.getInteger(CONN_TIMEOUT_KEY, CONN_TIMEOUT_DEFAULT) ;
		int soTimeout = Integer.getInteger(SO_TIMEOUT_KEY, SO_TIMEOUT_DEFAULT) ;
		// A negative property such as -1 is reset to the default instead of throwing, unlike
		// setTimeout.
		if(connTimeout < 0) connTimeout = CONN_TIMEOUT_DEFAULT ;
		if(soTimeout < 0) soTimeout = SO_TIMEOUT_DEFAULT ;
		setTimeout0(connTimeout, soTimeout) ;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() ;
	}

	public DefaultHttpClient getClient()
	{
		return client ;
	}

	public HttpResponse execute(HttpUriRequest req) throws IOException, ClientProtocolException
	{
		if(req == null) throw new NullPointerException("req") ;
		final DefaultHttpClient client ;
		synchronized(this)
		{
			if(!lifecycle.isActive())
				throw new IllegalStateException() ;
			else
				client = getClient() ;
		}
		/*
		 * The lock only covers the state check and getClient, because
		 * client.execute may block on the pool and must not hold the lock.
		 */
		try
		{
			// The provider may return null, as the default one does, and that value goes to
			// execute as is.
			HttpContext context = contextProvider.get(req) ;
			return client.execute(req, context) ;
		}
		catch(ConnectionPoolTimeoutException e)
		{
			// Only pool timeouts are handled here: they are always rethrown with stats, and the
			// thread dump is built only at debug level. Other IOExceptions pass through untouched.
			if(log.isDebugEnabled())
				logPoolExhaustionDiagnostic(e) ;
			throw enhanceMessageWithPoolStats(e) ;
		}
	}

	/**
	 * Zero passes the check and, for HttpConnectionParams, means no timeout; negatives throw
	 * IllegalArgumentException.
	 */
	public synchronized void setTimeout(int connectionTimeout, int socketTimeout)
	{
		if(lifecycle.isStarted())
			throw new IllegalStateException() ;
		if(connectionTimeout < 0)
			throw new IllegalArgumentException("Invalid connection timeout: " + connectionTimeout) ;
		if(socketTimeout < 0)
			throw new IllegalArgumentException("Invalid socket timeout: " + socketTimeout) ;
		setTimeout0(connectionTimeout, socketTimeout) ;
	}

	public synchronized void addCredentials(AuthScope scope, Credentials credentials)
	{
		if(lifecycle.isActive())
			throw new IllegalStateException() ;
		client.getCredentialsProvider().setCredentials(scope, credentials) ;
	}

	public void start()
	{
		lifecycle.start() ;
	}

	public void stop()
	{
		lifecycle.stop() ;
	}

	/**
	 * Writes into the client's HttpParams with no range check, so callers validate first.
	 */
	private void setTimeout0(final int connectionTimeout, final int socketTimeout)
	{
		HttpParams params = client.getParams() ;
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout) ;
		HttpConnectionParams.setSoTimeout(params, socketTimeout) ;
	}

	private void start0()
	{
		if(log.isDebugEnabled())
			log.debug(this + ": started") ;
	}

	private void stop0()
	{
		// closeQuietly closes the client and swallows any IOException, so stop does not fail on
		// it.
		if(client != null)
			HttpClientUtils.closeQuietly(client) ;
		if(log.isDebugEnabled())
			log.debug(this + ": stopped") ;
	}

	/**
	 * Builds a new exception whose message appends the connect timeout and any available total and
	 * per-route stats, with the original kept as its cause. A message M becomes "M: timeout=5000;
	 * totalStats=…; routeStats[host]=…"; a null M gives "null: timeout=…".
	 */
	private ConnectionPoolTimeoutException enhanceMessageWithPoolStats(ConnectionPoolTimeoutException e)
	{
		String msg = e.getMessage() ;
		msg += ": timeout=" + getConnectionLeaseTimeout() ;

		HttpHost host = e.getHost() ;
		PoolStats totalStats = getTotalPoolStats() ;
		PoolStats routeStats = getRoutePoolStats(host) ;

		if(totalStats != null)
			msg += "; totalStats=" + totalStats ;
		if(routeStats != null)
			msg += "; routeStats[" + host + "]=" + routeStats ;

		ConnectionPoolTimeoutException ex = new ConnectionPoolTimeoutException(msg) ;
		// initCause is allowed because the one-argument constructor leaves the cause unset.
		ex.initCause(e) ;
		return ex ;
	}

	private void logPoolExhaustionDiagnostic(ConnectionPoolTimeoutException cause)
	{
		/*
		 * Rate-limiting.
		 */
		int frequencySecs = 60 ;
		synchronized(poolExhaustionDiagnosticLock)
		{
			final long now = System.currentTimeMillis() ;
			// The check and the update share the lock, so when many threads hit the timeout at
			// once only one dumps. With the last dump at 10 000 ms, a timeout at 55 000 ms is
			// skipped (45 000 < 60 000) and one at 70 000 ms logs.
			if(now - poolExhaustionDiagnosticLastLogged < frequencySecs * 1000)
				return ;
			this.poolExhaustionDiagnosticLastLogged = now ;
		}

		// A snapshot of every live thread's stack, sorted by name to give a stable order.
		Map<Thread,StackTraceElement[]> all = Thread.getAllStackTraces() ;
		List<Thread> threads = new ArrayList<Thread>(all.keySet()) ;
		Collections.sort(threads, new Comparator<Thread>() {
			@Override
			public int compare(Thread o1, Thread o2)
			{
				return o1.getName().compareTo(o2.getName()) ;
			}
		}) ;

		HttpHost host = null ;
		if(cause != null)
			host = cause.getHost() ;

		PoolStats totalStats = getTotalPoolStats() ;
		PoolStats routeStats = getRoutePoolStats(host) ;

		String NL = System.getProperty("line.separator") ;
		StringBuilder sb = new StringBuilder() ;
		sb.append("HTTP POOL DIAGNOSTIC: Logging diagnostic info. This is logged at most once every ") ;
		sb.append(frequencySecs).append(" seconds.").append(NL) ;
		sb.append("\tConnection lease timeout: ").append(getConnectionLeaseTimeout()).append(NL) ;
		if(totalStats != null)
			sb.append("\tTotal pool stats: ").append(totalStats).append(NL) ;
		if(routeStats != null)
			sb.append("\tRoute pool stats [").append(host).append("]: ").append(routeStats).append(NL) ;

		// Every line ends with NL and the header line always exists, so the trim below removes
		// exactly one separator.
		if(!threads.isEmpty())
		{
			sb.append("\tActive threads:").append(NL) ;
			for(Thread t : threads)
			{
				sb.append("\t").append(t.getName()).append(": ").append(t.getState()).append(NL) ;
				for(StackTraceElement el : all.get(t))
					sb.append("\t\tat ").append(el).append(NL) ;
			}
		}

		if(cause != null)
		{
			List<String> lines = readExceptionTrace(cause) ;
			sb.append("\tLog event caused by:").append(NL) ;
			for(String line : lines)
				sb.append("\t").append(line).append(NL) ;
		}

		/*
		 * Trim any trailing new-line:
		 */
		sb.setLength(sb.length() - NL.length()) ;

		log.debug(sb.toString()) ;
	}

	/**
	 * Returns null unless the manager is a PoolingClientConnectionManager, so stats are optional
	 * in both the message and the dump.
	 */
	private PoolStats getTotalPoolStats()
	{
		ClientConnectionManager cm = client.getConnectionManager() ;
		if(cm instanceof PoolingClientConnectionManager)
		{
			PoolingClientConnectionManager pcm = (PoolingClientConnectionManager) cm ;
			return pcm.getTotalStats() ;
		}
		else
			return null ;
	}

	private PoolStats getRoutePoolStats(HttpHost host)
	{
		if(host == null)
			return null ;
		ClientConnectionManager cm = client.getConnectionManager() ;
		if(cm instanceof PoolingClientConnectionManager)
		{
			PoolingClientConnectionManager pcm = (PoolingClientConnectionManager) cm ;
			// A route built from the host alone is a direct route with no proxy.
			return pcm.getStats(new HttpRoute(host)) ;
		}
		else
			return null ;
	}

	/**
	 * Returns the connect timeout from the client's params, or 0 when there are no params.
	 */
	private int getConnectionLeaseTimeout()
	{
		HttpParams params = client.getParams() ;
		if(params == null) return 0 ;
		return HttpConnectionParams.getConnectionTimeout(params) ;
	}

	/**
	 * Splits t's printed stack trace, causes included, into lines. Reading from an in-memory
	 * string raises no I/O error in practice, and the catch only returns an empty list to meet the
	 * checked signature.
	 */
	private List<String> readExceptionTrace(Throwable t)
	{
		try
		{
			List<String> lines = new ArrayList<String>() ;
			StringWriter writer = new StringWriter() ;
			PrintWriter printWriter = new PrintWriter(writer) ;

			t.printStackTrace(printWriter) ;
			printWriter.flush() ;
			BufferedReader reader = new BufferedReader(new StringReader(writer.toString())) ;

			String line ;
			while((line = reader.readLine()) != null)
				lines.add(line) ;
			return Collections.unmodifiableList(lines) ;
		}
		catch(IOException swallow)
		{
			return Collections.emptyList() ;
		}
	}
}
