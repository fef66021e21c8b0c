/*
 * Holds a repository id and its own list of path entries, lets callers drop entries, and
 * serializes what remains to JSON.
 */
package com.torrotix.vfs.common;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ClientChangeSetDelta implements ClientObject
{

    private final String repositoryId;
    private final List<ClientPathEntry> clientPathEntries;

    public ClientChangeSetDelta(String repositoryId, List<ClientPathEntry> entries)
    {
        this.repositoryId = repositoryId;
        // Copied so that later changes to the caller's list do not reach this delta, and
        // removeEntry does not change the caller's list.
        this.clientPathEntries = new ArrayList<ClientPathEntry>();
        this.clientPathEntries.addAll(entries);
    }

    public void removeEntry(ClientPathEntry entry) {
        // List.remove drops only the first entry equal to the argument and does nothing if none
        // matches.
        clientPathEntries.remove(entry);
    }

    public ClientPathEntry[] getEntries() {
        // A new array on each call, so changes to it leave the delta unchanged.
        return clientPathEntries.toArray(new ClientPathEntry[0]);
    }

    public String getRepositoryId()
    {
        return repositoryId;
    }

    /**
     * Returns a JSONObject representing the delta.
     * Format: {"repoId":"...","entries":[...]}
     * @return a JSONObject representing the delta
     * @throws JSONException if there are problems during conversion
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("repoId", getRepositoryId());

        JSONArray entryArray = new JSONArray();
        // Entries are written to the JSON array in list order.
        for (ClientPathEntry entry : getEntries()) {
            JSONObject jsonEntry = entry.toJSON();
            entryArray.put(jsonEntry);
        }
        json.put("entries", entryArray);

        return json;
    }
}
