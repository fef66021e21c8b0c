package com.ibm.uclab.csrepl.relay.rest;

import com.ibm.uclab.csrepl.rest.ArtifactsResource;

import javax.ws.rs.Path;

/**
 * Serves the inherited artifact REST endpoints unchanged under the relay's artifacts path.
 */
@Path("artifacts")
public class RelayArtifactsResource extends ArtifactsResource {
}
