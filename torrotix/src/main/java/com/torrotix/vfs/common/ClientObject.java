package com.torrotix.vfs.common;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An object the client and the server exchange as JSON.
 */
public interface ClientObject {

    /**
     * @return the JSON representation of this object
     * @throws JSONException upon serialization failure
     */
    JSONObject toJSON() throws JSONException;
}
