package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

/**
 * Parser of {@link FileMetadata} objects in HTTP requests. Rejects requests that don't supply
 * parsable metadata.
 */
class MetaParser {
  // --- Members ---
  private InputStream in;
  private MediaType type;
  private List<FileMetadata> meta;

  // --- Constructors ---
  MetaParser(InputStream in, MediaType type) {
    super();
    
    this.in = in;
    this.type = type;
  }
  
  // --- Operations ---
  List<FileMetadata> getMeta() throws IOException {
    // cached metadata
    if (meta != null) return meta;
    
    // no body -> null metadata
    if (in == null) return null;
    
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
    
    // parse metadata list
    try {
      meta = getMeta(json);
      return meta;
    }
    catch (JSONException e) {
      // JSON exception is bad request
      throw Errors.badRequest("Invalid filter JSON: " + e.getMessage(), e);
    }
  }
  
  /**
   * The body must be a JSON array of objects. Any element that is not an object raises
   * JSONException, which the caller maps to 400.
   */
  private List<FileMetadata> getMeta(String json) throws JSONException {
    JSONArray array = new JSONArray(json);
    List<FileMetadata> meta = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      meta.add(FileMetadata.fromJSON(array.getJSONObject(i)));
    }
    
    return meta;
  }
}
