package com.torrotix.ds.client;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One command of the server's definition, read from
 * {"name", "description", "method", "path", "options": [{"name", "shortName", "envName",
 * "default", "required", "description"}, ...], "template": {...}}.
 * An option named in the path as {name} fills that place; the others go in the query.
 */
public class ClientCommand {
    private final ClientConfiguration config;
    private final String name;
    private final String description;
    private final String method;
    private final String path;
    private final List<ClientCommandOption> options = new ArrayList<ClientCommandOption>();
    private final JSONObject template;

    /**
     * "name", "method" and "path" are required, and getString throws JSONException when one is
     * missing. "options" and "template" may be absent.
     */
    ClientCommand(ClientConfiguration config, JSONObject definition) throws JSONException {
        this.config = config;
        this.name = definition.getString("name");
        this.description = definition.optString("description", "");
        this.method = definition.getString("method");
        this.path = definition.getString("path");
        JSONArray jsonOptions = definition.optJSONArray("options");
        for (int i = 0; jsonOptions != null && i < jsonOptions.length(); i++) {
            JSONObject o = jsonOptions.getJSONObject(i);
            options.add(new ClientCommandOption(o.getString("name"), o.optString("shortName", null),
                    o.optString("envName", null), o.optString("default", null),
                    o.optBoolean("required", false), o.optString("description", "")));
        }
        this.template = definition.optJSONObject("template");
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<ClientCommandOption> getOptions() {
        return options;
    }

    public ClientConfiguration getConfig() {
        return config;
    }

    /**
     * @return the JSON input the command takes, or null
     */
    public JSONObject getTemplate() {
        return template;
    }

    /**
     * Sends the command to the server and writes the response body to out.
     *
     * @param parsedCommandLine the command line, with the credentials set
     * @param out receives the response body
     * @param err receives the status line of a failed request
     * @param body the request body, or null
     * @return the HTTP status
     * @throws MissingRequiredParameterException if a required option has no value
     */
    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            InputStream body) throws Exception {
        String url = parsedCommandLine.getOptionValue(config.getWebUrlOption()).replaceAll("/+$", "") + path;
        StringBuilder query = new StringBuilder();
        for (ClientCommandOption option : options) {
            Set<String> values = parsedCommandLine.getOptionValues(option);
            String place = "{" + option.getName() + "}";
            // Options without values add nothing. Their {name} placeholder, if any, stays in the
            // URL as written.
            if (values == null) {
                continue;
            }
            else if (url.contains(place)) {
                // Only the first value fills a placeholder. URLEncoder writes a space as "+" and a
                // literal "+" as "%2B", so replacing "+" only affects spaces. For example "a b+c"
                // becomes "a+b%2Bc" and then "a%20b%2Bc".
                url = url.replace(place, encode(values.iterator().next()).replace("+", "%20"));
            }
            else {
                for (String value : values) {
                    // Each value becomes its own name=value pair. The first pair of the whole
                    // query starts with '?' and every later one with '&'.
                    query.append(query.length() == 0 ? '?' : '&');
                    query.append(encode(option.getName())).append('=').append(encode(value));
                }
            }
        }

        RequestBuilder request = RequestBuilder.create(method).setUri(url + query);
        if (body != null) {
            request.setEntity(new InputStreamEntity(body, ContentType.APPLICATION_JSON));
        }
        // A new client is built for every call and is closed in the finally block.
        CloseableHttpClient client = HttpClientBuilderFactory.newBuilder(parsedCommandLine, config).buildClient();
        try {
            HttpResponse response = client.execute(request.build());
            if (response.getEntity() != null) {
                // The body is written for every status, so error bodies also go to out and not to
                // err.
                response.getEntity().writeTo(out);
            }
            out.flush();
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                err.println(name + " failed: " + response.getStatusLine());
            }
            return status;
        }
        finally {
            client.close();
        }
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
