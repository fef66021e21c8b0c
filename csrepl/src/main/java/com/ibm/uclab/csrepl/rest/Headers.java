/*
 * Header names shared by the REST classes: standard range and length headers, custom X-Codestation
 * headers for digest algorithm, blob ID and artifact-set ID, and the nosniff pair that Errors adds
 * to every error response.
 */
package com.ibm.uclab.csrepl.rest;

class Headers {
  static final String CONTENT_LENGTH_HEADER = "Content-Length";
  static final String CONTENT_RANGE_HEADER = "Content-Range";
  static final String RANGE_HEADER = "Range";
  static final String ACCEPT_RANGES_HEADER = "Accept-Ranges";
  
  static final String DIGEST_HEADER = "X-Codestation-Digest-Algorithm";
  static final String BID_HEADER = "X-Codestation-Blob-ID";
  static final String ASID_HEADER = "X-Codestation-Artifact-Set-ID";
  
  static final String CONTENT_TYPE_OPTIONS_HEADER = "X-Content-Type-Options";
  static final String CONTENT_TYPE_OPTIONS_NOSNIFF = "nosniff";
}
