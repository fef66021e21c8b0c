package com.ibm.rational.plugin.source.docker.rest;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Base of the REST clients: the server URL and an httpclient that answers Basic challenges with
 * the client's credentials when authentication is asked for.
 */
public class BaseRestClient {

	protected URI url;

	private final CloseableHttpClient httpClient;

	public BaseRestClient(URI url, String clientUser, String clientPassword, boolean isAuth) {
		this.url = url;
		HttpClientBuilder builder = HttpClientBuilder.create();
		if (isAuth) {
			BasicCredentialsProvider credentials = new BasicCredentialsProvider();
			// url.getPort() is -1 when the URI names no port, and AuthScope takes -1 as any port,
			// so the credentials then match every port on that host.
			credentials.setCredentials(new AuthScope(url.getHost(), url.getPort()),
					new UsernamePasswordCredentials(clientUser, clientPassword));
			builder.setDefaultCredentialsProvider(credentials);
		}
		httpClient = builder.build();
	}

	/**
	 * Runs the request; a status outside 2xx is an IOException naming the URI and the status.
	 */
	public HttpResponse invokeMethod(HttpGet method) throws IOException {
		// A 2xx response is returned with its entity unread; the caller must read it, as getBody
		// does, to free the connection.
		HttpResponse response = httpClient.execute(method);
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status > 299) {
			// The unread body is consumed before throwing so the connection is released; callers
			// never see this response to do it themselves.
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException(method.getURI() + " answered " + response.getStatusLine());
		}
		return response;
	}

	/**
	 * The response body as UTF-8 text, empty when there is none.
	 */
	public String getBody(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		return entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
	}
}
