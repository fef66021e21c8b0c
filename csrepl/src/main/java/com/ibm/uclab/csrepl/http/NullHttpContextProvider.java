/*
 * The provider HttpClientWrapper uses when given null, so execute always receives a null context.
 */
package com.ibm.uclab.csrepl.http;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

class NullHttpContextProvider implements HttpContextProvider
{
	@Override
	public HttpClientContext get(HttpUriRequest req)
	{
		return null ;
	}
}
