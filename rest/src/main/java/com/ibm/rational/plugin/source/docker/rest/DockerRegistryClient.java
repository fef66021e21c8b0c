/*
 * Finds which registry API answers a ping and asks it for a repository's tag-to-id map. V1 is
 * probed before V2, and the first one whose ping succeeds handles the tag request. Each probe's
 * attempts are kept in that version's history, which is what failures report.
 */
package com.ibm.rational.plugin.source.docker.rest;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;

/**
 * A REST call to a Docker Registry,
 * either from registry.hub.docker.com
 * or from a private docker registry
 */
public class DockerRegistryClient extends BaseRestClient {
	
	public DockerRegistryClient(URI url, String clientUser,
			String clientPassword, boolean isAuth) {
		super(url, clientUser, clientPassword, isAuth);
	}

	
	/**
	 * Order matters here because V1 is pinged first. These objects live as long as the client, so
	 * their history keeps growing across calls.
	 */
	private DockerRegistryVersion[] versions = new DockerRegistryVersion[] {
			new DockerRegistryVersionV1(),
			new DockerRegistryVersionV2()
	};
	
	public ImageTagsStatus getRegistryImageTagsStatus(String repository) throws IOException, JSONException {
		DockerRegistryVersion resultVersion = null;
		for (DockerRegistryVersion version : versions) {
			if (version.ping(this)) {
				resultVersion = version;
				break;
			}
		}
		if (resultVersion == null) {
			return new ImageTagsStatus(null, allHistory() + "\nPing of registry failed.  Check the spelling of this URL: " + this.url + " and check credentials\n", false);
		}
		
		return resultVersion.getRegistryImageTagStatus(this, repository);
	}
	
	public Map<String,String> getRegistryImageTags(String repository) throws IOException, JSONException {
		ImageTagsStatus imageTagStatus = this.getRegistryImageTagsStatus(repository);
		if (imageTagStatus.success) {
			return imageTagStatus.dockerRegistryTags;
		} else {
			// Throws with the combined history of both versions, not the status's own error
			// message.
			throw new IOException(allHistory());
		}
	}
	
	private String allHistory() {
		StringBuffer ret = new StringBuffer();
		for (DockerRegistryVersion version : versions) {
			ret.append(version.history);
		}
		return ret.toString();
	}
}
