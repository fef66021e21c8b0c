/*
 * Talks to the registry's v2 endpoints: a ping of /v2/, then the repository's tag list, then one
 * manifest request per tag to find an id for it. The tag listing returns a failed status only when
 * its own request throws. Malformed JSON or any failing manifest request throws instead. Every
 * step writes to the inherited history.
 */
package com.ibm.rational.plugin.source.docker.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DockerRegistryVersionV2 extends DockerRegistryVersion {
	@Override
	public boolean ping(DockerRegistryClient client){
		String uri = client.url + "/v2/";
		
		history.append("trying v2:" + uri + "\n");
		
		HttpGet method = new HttpGet(uri);
		
		try {
			// As with v1, success means only that the GET and the body read finished without an
			// IOException.
			HttpResponse response = client.invokeMethod(method);
			String body = client.getBody(response);
			history.append("good ping: " + body.substring(0,  Math.min(20, body.length())) + "\n");
			return true;
		} catch (IOException e) {
			Throwable t = e.getCause();
			if (t != null) {
				history.append(t.getMessage() + "\n"); // Perhaps the root cause is more basic object
			}
			history.append("failed.  exception message:\n");
			history.append(e.getMessage() + "\n");
			return false;
		}
	}

	@Override
	public ImageTagsStatus getRegistryImageTagStatus(DockerRegistryClient client, String repository) throws IOException, JSONException {
		String uri = client.url + "/v2/" + repository + "/tags/list";
        HttpGet method = new HttpGet(uri);

        HttpResponse response;
        try {
        	response = client.invokeMethod(method);
        } catch (IOException e) {
        	history.append(e.getMessage() + "\n");
			return new ImageTagsStatus(null, history.toString(), false);
		}
		String body = client.getBody(response);
		JSONObject obj = new JSONObject(body);
		JSONArray tags;
		try {
			// getJSONArray throws when "tags" is missing or is not an array, and the error is
			// logged before it is rethrown.
			tags = obj.getJSONArray("tags");
		} catch (JSONException e) {
			history.append(uri + " not returning a valid json tags array\n");
			history.append(e.getMessage() + "\n");
			throw e;
		}
			
		Map<String, String> result = new HashMap<String, String> ();
		// Each tag costs one more HTTP request, so n tags make n+1 calls after the ping. An empty
		// tags array yields an empty map and success.
		for (int i=0; i < tags.length(); ++i) {
			String tag = tags.getString(i);
			String immutableId = getImmutableId(client, repository, tag);
			result.put(tag, immutableId);
		}
		return new ImageTagsStatus(result, null, true);
	}
	
	private String getImmutableId(DockerRegistryClient client, String repository, String tag) throws IOException, JSONException {
		return getImmutableIdFromManifest(client, repository, tag);
	}
	
	/**
	 * The id is found by parsing the manifest, taking the first history entry, and parsing its
	 * v1Compatibility field, which holds JSON as a string, to read its id.
	 */
	private String getImmutableIdFromManifest(DockerRegistryClient client, String repository, String tag) throws IOException, JSONException {
		String uri = client.url + "/v2/" + repository + "/manifests/" + tag;
        HttpGet method = new HttpGet(uri);
        
		history.append("access: " + uri + "\n");

        HttpResponse response;
        try {
        	response = client.invokeMethod(method);
        } catch (IOException e) {
        	history.append(e.getMessage() + "\n");
			throw e;
		}
		String body = client.getBody(response);
		JSONObject obj = new JSONObject(body);
		JSONArray historyArray;
		try {
			historyArray = obj.getJSONArray("history");
		} catch (JSONException e) {
			history.append(uri + " not returning a valid json tags array\n");
			history.append(e.getMessage() + "\n");
			throw e;
		}
		// Only entry 0 is read, and an empty history array makes getJSONObject throw a
		// JSONException.
		JSONObject v1Compatible = historyArray.getJSONObject(0);
		String v1Embedded = v1Compatible.getString("v1Compatibility");
		
		JSONObject v1 = new JSONObject(v1Embedded);
		
		return v1.getString("id");
	}
}
