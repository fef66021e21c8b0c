package com.torrotix.vfs.common;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The client sends this class up to the server when we create a repository.
 * The server returns it after it has filled in the reponse fields.
 */
public class ClientRepository
        implements ClientObject {
    
    
    //**********************************************************************************************
    // Class Methods
    //**********************************************************************************************
    
    /**
     * Returns a repository representing the JSON.
     * @param json the JSON
     * @return the repository
     */
    public static ClientRepository fromJSON(JSONObject json)
        throws JSONException {
        
        // "repoId" is required and a missing key throws; "latestChangeSet" is optional.
        String repositoryId = json.getString("repoId");
        
        // Stays null for a repository that has no change set yet.
        String latestChangeSet = null;
        if (json.has("latestChangeSet")) {
            latestChangeSet = json.getString("latestChangeSet");
        }
        
        return new ClientRepository(repositoryId, latestChangeSet);
    }
    
    
    //**********************************************************************************************
    // Instance Data
    //**********************************************************************************************
    
    protected final String repositoryId;
    protected final String latestChangeSet;
    

    //**********************************************************************************************
    // Constructor
    //**********************************************************************************************

    /**
     * Constructor.
     */
    protected ClientRepository(String repositoryId, String latestChangeSet) {
        super();
        
        this.repositoryId = repositoryId;
        this.latestChangeSet = latestChangeSet;
    }

    
    //**********************************************************************************************
    // Instance Methods
    //**********************************************************************************************
    
    public String getRepositoryId() {
        return repositoryId;
    }
    
    public String getLatestChangeSet() {
        return latestChangeSet;
    }
    
    /**
     * Returns a JSONObject representing the Repository.
     * Format: {"repoId" : "xyz", "latestChangeSet" : "abc"}
     * @return a JSONObject representing the Repository
     * @throws JSONException if there are problems during conversion
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("repoId", getRepositoryId());
        String latestChangeSet = getLatestChangeSet();
        // The key is left out rather than written as null, matching how fromJSON treats it as
        // optional.
        if (latestChangeSet != null) {
            json.put("latestChangeSet", latestChangeSet);
        }
        return json;
    }
}
