package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Pairs an optional file filter with an optional set of metadata keys. Null keys mean all JSON
 * metadata keys, while an empty set means no keys.
 */
class MetaFilter {
  // --- Static ---
  static MetaFilter fromJSON(String json) throws JSONException {
    Filter fileFilter = Filter.fromJSON(json);
    JSONObject jo = new JSONObject(json);
    
    Set<String> keys = null;
    if (jo.has("keys")) {
      keys = new HashSet<>();
      JSONArray ks = jo.getJSONArray("keys");
      for (int i = 0; i < ks.length(); i++) {
        if (!ks.isNull(i)) {
          String k = ks.getString(i).trim();
          if (k.length() > 0) {
            keys.add(k);
          }
        }
      }
    }
    return new MetaFilter(fileFilter, keys);
  }
  
  static MetaFilter fromKeysParam(KeysParam param) {
    if (param == null) return getDefaultFilter();
    return new MetaFilter(null, param.getKeys());
  }

  /**
   * Copies the keys into an unmodifiable set so later changes to the caller's set cannot affect
   * this filter.
   */
  static MetaFilter fromFilterAndKeys(Filter filter, Set<String> keys) {
    // hand off to default filter
    if (filter == null && keys == null) return getDefaultFilter();
    
    if (keys != null) {
      keys = Collections.unmodifiableSet(new HashSet<>(keys));
    }
    
    return new MetaFilter(filter, keys);
  }
  
  static MetaFilter getDefaultFilter() {
    return new MetaFilter(null, null);
  }
  
  // --- Members ---
  private final Filter fileFilter;
  private final Set<String> keys;

  // --- Constructors ---
  private MetaFilter(Filter fileFilter, Set<String> keys) {
    super();

    this.fileFilter = fileFilter;
    this.keys = keys;
  }
  
  // --- Accessors ---
  /**
   * Get the filter for filtering files.
   * @return the filter for filtering files. May be <code>null</code>.
   */
  public Filter getFileFilter() {
    return fileFilter;
  }
  
  /**
   * Get the set of metadata keys to return.
   * @return the set of metadata keys to return. All JSON metadata keys if no keys were specified.
   */
  public Set<String> getKeys() {
    if (keys == null) return FileMetadata.getAllJSONKeys();
    return keys;
  }

  // --- Operations ---
  public JSONObject toJSON() {
    try {
      JSONObject jo;
      if (fileFilter != null) {
        jo = fileFilter.toJSON();
      }
      else {
        jo = new JSONObject();
      }
      // Keys are written only when they were given explicitly, so a round trip keeps the
      // difference between "all keys" and a chosen set.
      if (keys != null) {
        jo.put("keys", new JSONArray(keys));
      }
      return jo;
    }
    catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
