package com.ibm.uclab.csrepl.rest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds a comma-separated key list from a request parameter and parses it on demand without
 * caching.
 */
public class KeysParam {
  // --- Members ---
  private final String text;

  // --- Constructors ---
  public KeysParam(String text) {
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
   * Get the text from which the keys are extracted.
   * @return the text from which the keys are extracted. May be <code>null</code>.
   */
  public String getText() {
    return text;
  }

  // --- Operations ---
  /**
   * Get the keys extracted from the text.
   * @return the keys extracted from the text. Empty if no text is defined or no keys are defined.
   */
  public Set<String> getKeys() {
    // Splits on commas, trims each piece and drops empty ones. Duplicates collapse into one. For
    // example, " a, ,b,a, " gives {a, b}.
    if (text == null) return Collections.emptySet();
    String text = this.text.trim();
    if (text.length() == 0) return Collections.emptySet();
    
    Set<String> keys = new HashSet<>();
    int start = 0;
    for (int i; (i = text.indexOf(',', start)) != -1; start = i + 1) {
      String key = text.substring(start, i).trim();
      if (key.length() > 0) {
        keys.add(key);
      }
    }
    // This picks up the key after the last comma, or the whole text when there is no comma.
    String key = text.substring(start).trim();
    if (key.length() > 0) {
      keys.add(key);
    }
    return keys;
  }
}
