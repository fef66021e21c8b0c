/*
 * Holds, in final fields, the method name, URL, request object and response of one HTTP call, so
 * error formatting and stream handling can reach them together.
 */
package com.ibm.uclab.csrepl.client;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

class CallResult {
    final String method;
    final String reqUrl;
    final HttpRequestBase req;
    final HttpResponse res;
    
    
    CallResult(String method, String reqUrl, HttpRequestBase req,
        HttpResponse res) {
        
        this.method = method;
        this.reqUrl = reqUrl;
        this.req = req;
        this.res = res;
    }

}
