package com.ibm.rational.plugin.source.docker.rest;

import java.io.IOException;

import org.codehaus.jettison.json.JSONException;

/**
 * One registry API version; an instance records every attempt in history, which callers read for
 * error reports.
 */
public abstract class DockerRegistryVersion {
	
	// As you try to talk to the repository, you can append on your attempts here
	public StringBuilder history = new StringBuilder();
	
	// ping, returning true if successful
	// Take as input the client, because the ping method uses the client's HTTP API
	public abstract boolean ping(DockerRegistryClient client);
	
	// Basic method to get tags associate with this latest Docker Registry
	public abstract ImageTagsStatus getRegistryImageTagStatus(DockerRegistryClient client, String repository) throws IOException, JSONException;
	
}
