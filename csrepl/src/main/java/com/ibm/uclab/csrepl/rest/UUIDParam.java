package com.ibm.uclab.csrepl.rest;

import java.util.UUID;

/**
 * Parses the UUID lazily. Null or blank text means no UUID, and only a successful parse is cached.
 */
public class UUIDParam {
  // --- Members ---
  private final String text;
  private UUID uuid;

  // --- Constructors ---
  public UUIDParam(String text) {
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
   * Get the text from which the UUID is parsed.
   * @return the text from which the UUID is parsed. May be <code>null</code>.
   */
  public String getText() {
    return text;
  }

  // --- Operations ---
  /**
   * Get the parsed UUID.
   * @return the parsed UUID. May be <code>null</code>.
   * @throws WebApplicationException if the UUID is invalid.
   */
  public UUID getUUID() {
    if (uuid != null) return uuid;
    if (text == null) return null;
    String text = this.text.trim();
    if (text.length() == 0) return null;
    
    try {
      // Invalid text is rejected with 400, and the trimmed text is echoed in the message.
      uuid = UUID.fromString(text);
      return uuid;
    }
    catch (IllegalArgumentException e) {
      throw Errors.badRequest("Invalid UUID: " + text, e);
    }
  }
}
