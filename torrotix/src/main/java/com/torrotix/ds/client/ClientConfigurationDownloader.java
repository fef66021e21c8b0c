package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Downloads the command definitions from the deploy server, GET {weburl}/cli/commands, and builds
 * the client configuration from them.
 */
public class ClientConfigurationDownloader {
    static final String PATH = "/cli/commands";

    /**
     * @param client the client, which sends the credentials
     * @param baseUrl the server's web URL
     * @return the configuration
     * @throws SecurityException if the server refuses the credentials (401 or 403)
     * @throws IOException on any other error status or a failed request
     * @throws JSONException if the definitions cannot be read
     */
    public ClientConfiguration download(HttpClient client, String baseUrl)
            throws IOException, JSONException {
        HttpGet method = new HttpGet(baseUrl.replaceAll("/+$", "") + PATH);
        try {
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            // Refused credentials are checked before the body is read, so they surface as
            // SecurityException carrying only the status line. DeployCLI.execute catches that type
            // to delete the stored session token.
            if (code == 401 || code == 403) {
                throw new SecurityException("Authentication failed: " + response.getStatusLine());
            }
            // The body is read for every other status so that server error text ends up in the
            // IOException message.
            String body = EntityUtils.toString(response.getEntity(), IO.utf8());
            if (code < 200 || code >= 300) {
                throw new IOException("Request error: " + code + ": " + body);
            }
            return new ClientConfiguration(new JSONObject(body));
        }
        finally {
            // Runs on every path, including thrown exceptions, so the connection goes back to the
            // client.
            method.releaseConnection();
        }
    }
}
