/*
 * Talks to the registry's v1 endpoints: a ping against /v1/_ping, and a tag listing for one
 * repository that yields tag-to-id pairs. Each step appends to the inherited history so that a
 * failed lookup can be explained.
 */
package com.ibm.rational.plugin.source.docker.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DockerRegistryVersionV1 extends DockerRegistryVersion {
	
	@Override
	public boolean ping(DockerRegistryClient client){
		String uri = client.url + "/v1/_ping";
		
		history.append("trying v1:" + uri + "\n");
		
		HttpGet method = new HttpGet(uri);

		try {
			// The ping counts as good whenever the request and the body read finish without an
			// IOException. The body is not inspected beyond logging its first 70 characters.
			HttpResponse response = client.invokeMethod(method);
			String body = client.getBody(response);
			history.append("good ping: " + body.substring(0,  Math.min(70, body.length())) + "\n");
			return true;
		} catch (IOException e) {
			// The cause is logged first, since it may name the underlying error more plainly than
			// the wrapper.
			Throwable t = e.getCause();
			if (t != null) {
				history.append(t.getMessage() + "\n");
			}
			history.append("failed.  exception message:\n");
			history.append(e.getMessage() + "\n");
			return false;
		}
	}

	// the uri as well as the image ids might come from a shared setting.  that way they can be changed without changing source
	@Override
	public ImageTagsStatus getRegistryImageTagStatus(DockerRegistryClient client, String repository) throws IOException, JSONException {
		Map<String, String> result = new HashMap<String, String> ();
		String uri = client.url + "/v1/repositories/" + repository + "/tags";
        HttpGet method = new HttpGet(uri);

        HttpResponse response;
        try {
        	response = client.invokeMethod(method);
        } catch (IOException e) {
			history.append(uri + " access failed\n");
			history.append(e.getMessage());
			return new ImageTagsStatus(null, history.toString(), false);
		}
		// An IOException while reading the body is not caught here and goes to the caller.
		String body = client.getBody(response);
		// Two response shapes are accepted. An array such as [{"name":"latest","layer":"abc"}]
		// becomes {latest=abc}, while an object such as {"latest":"abc"} is copied key by key.
		if (body.startsWith("[")) {
			JSONArray array = new JSONArray(body);
			for (int i=0; i < array.length(); ++i) {
				JSONObject obj = (JSONObject) array.get(i);
				String tag = obj.getString("name");
				String id  = obj.getString("layer");
				result.put(tag, id);
			}
		} else {
			JSONObject obj = new JSONObject(body);
			for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
				String currTag = iter.next();
				result.put(currTag,  obj.getString(currTag));
			}
		}
		return new ImageTagsStatus(result, null, true);
	}

}
