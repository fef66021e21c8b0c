/*
 * Reads a request body as JSON and builds a MetaFilter from it, after checking the media type and
 * charset; a missing or empty body gives the default filter.
 */
package com.ibm.uclab.csrepl.rest;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONException;

class MetaFilterParser {
  // --- Members ---
  private InputStream in;
  private MediaType type;
  /**
   * Caches the result. The input stream is read to the end once, so later calls must return this
   * value rather than read again.
   */
  private MetaFilter filter;

  // --- Constructors ---
  MetaFilterParser(InputStream in, MediaType type) {
    super();
    
    this.in = in;
    this.type = type;
  }
  
  // --- Operations ---
  MetaFilter getFilter() throws IOException {
    if (filter != null) return filter;
    
    // no body -> default filter
    if (in == null) {
      filter = MetaFilter.getDefaultFilter();
      return filter;
    }
    
    // A request without a Content-Type is treated as application/json.
    if (type == null) {
      type = MediaType.APPLICATION_JSON_TYPE;
    }
    
    // require json
    if (!type.getType().equals(MediaType.APPLICATION_JSON_TYPE.getType())) {
      throw Errors.badRequest("Invalid media type: " + type);
    }
    if (!type.getSubtype().equals(MediaType.APPLICATION_JSON_TYPE.getSubtype())) {
      throw Errors.badRequest("Invalid media type: " + type);
    }

    // get the charset parameter
    String charset = type.getParameters().get("charset");
    if (charset == null) {
      charset = "UTF-8";
    }
    
    // parse the charset
    Charset cs;
    try {
      cs = Charset.forName(charset);
    }
    catch (Exception e) {
      throw Errors.badRequest("Invalid charset: " + charset);
    }
    
    // read body into memory
    String json = IO.readText(in, cs);
    
    // empty json -> default filter
    if (json.length() == 0) {
      filter = MetaFilter.getDefaultFilter();
      return filter;
    }
    
    // parse filter
    try {
      filter = MetaFilter.fromJSON(json);
      return filter;
    }
    catch (JSONException e) {
      // JSON exception is bad request
      throw Errors.badRequest("Invalid filter JSON: " + e.getMessage(), e);
    }
  }
}
