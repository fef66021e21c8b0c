/*
 * Holds the result of a tag lookup: a tag-to-id map on success or an error text on failure, with
 * toString returning whichever one the flag selects.
 */
package com.ibm.rational.plugin.source.docker.rest;

import java.util.Map;

public class ImageTagsStatus {
	public Map<String,String> dockerRegistryTags;
	public String errorMessage;
	public boolean success;

	public ImageTagsStatus (Map<String,String> dockerRegistryTags, String errorMessage, boolean success) {
		this.dockerRegistryTags = dockerRegistryTags;
		this.errorMessage = errorMessage;
		this.success = success;	
	}

	@Override
	public String toString() {
		if (success) {
			return dockerRegistryTags.toString();
		} else {
			return errorMessage;
		}
	}
}
