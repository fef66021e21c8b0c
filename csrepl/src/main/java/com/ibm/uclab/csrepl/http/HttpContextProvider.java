/*
 * Supplies the per-request context that HttpClientWrapper passes to the client's execute call.
 */
package com.ibm.uclab.csrepl.http;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

public interface HttpContextProvider
{
	public HttpClientContext get(HttpUriRequest req) ;
}
