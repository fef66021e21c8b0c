package com.ibm.uclab.csrepl.rest;

import javax.ws.rs.core.MediaType;

/**
 * Parses the media type lazily on first use. A null, empty or blank parameter means no type at
 * all.
 */
public class MediaTypeParam {
  // --- Static ---
  public static MediaType toType(MediaTypeParam param) {
    if (param == null) return null;
    return param.getType();
  }
  
  // --- Members ---
  private final String text;
  private MediaType type;
  
  // --- Constructors ---
  public MediaTypeParam() {
    super();
    
    this.text = null;
  }
  
  public MediaTypeParam(String text) {
    super();
    
    this.text = text;
  }

  // --- Object Methods ---
  @Override
  public String toString() {
    return getText();
  }

  // --- Accessors ---
  /**
   * Get the text from which the media type is parsed.
   * @return the text from which the media type is parsed. May be <code>null</code>.
   */
  public String getText() {
    return text;
  }
  
  // --- Operations ---
  /**
   * Get the parsed media type.
   * @return the parsed media type. May be <code>null</code>.
   * @throws WebApplicationException if the type is invalid.
   */
  public MediaType getType() {
    if (type != null) return type;
    if (text == null) return null;
    String text = this.text.trim();
    if (text.length() == 0) return null;
    
    try {
      // Only a successful parse is cached. Invalid text throws 400 on every call.
      type = MediaType.valueOf(text);
      return type;
    }
    catch (IllegalArgumentException e) {
      throw Errors.badRequest("Invalid media type: " + text, e);
    }
  }
}
