package com.torrotix.vfs.common;

import java.util.HashMap;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The client sends this class up to the server when we create a change set.
 * The server returns it after it has a hash calculated and fixed.
 */
public class ClientChangeSet
        implements ClientObject {
    
    
    //**********************************************************************************************
    // Instance Data
    //**********************************************************************************************
    
    protected final String repositoryId;
    /**
     * The hash, parent and created date stay null until the server returns the change set.
     */
    protected final String creator;
    protected final String comment;
    protected final ClientPathEntry[] entries;
    
    protected final Hash hash;
    protected final Hash parent;
    protected final Long createdDate;
    
    
    //**********************************************************************************************
    // Class Methods
    //**********************************************************************************************
    
    /**
     * Returns a new change set containing entries.
     * @param repoId required non-null non-empty repository id
     * @param creator required non-null optional creator
     * @param comment required non-null optional comment
     * @param entries required non-null optional non-empty entries
     * @return a new change set
     */
    public static ClientChangeSet newChangeSet(String repoId, String creator, String comment, ClientPathEntry[] entries) {
        // A new change set has no hash, parent or created date; those are filled in from the
        // server's reply.
        return new ClientChangeSet(repoId, creator, comment, entries, null, null, null);
    }
    
    /**
     * Returns a change set representing the JSON
     * @param json the JSON
     * @return the change set
     */
    public static ClientChangeSet fromJSON(JSONObject json)
        throws JSONException {
        
        String repositoryId = json.getString("repoId");
        String creator = json.getString("creator");
        String comment = json.getString("comment");
        
        // Entries stay null when the JSON has no "entries" key, and getEntries, addEntries,
        // removeEntries and toJSON then fail on iteration.
        ClientPathEntry[] entries = null;
        if (json.has("entries")) {
            JSONArray jsonEntries = json.getJSONArray("entries");
            entries = new ClientPathEntry[jsonEntries.length()];
            for (int i = 0; i < jsonEntries.length(); i++) {
                JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                entries[i] = ClientPathEntry.fromJSON(jsonEntry);
            }
        }
        
        Hash hash = null;
        Hash parent = null;
        Long createdDate = null;
        // The parent and created date are only read when a hash is present; a hash without
        // "createdDate" makes getLong throw.
        if (json.has("hash")) {
            hash = Hash.hashForString(json.getString("hash"));
            
            if (json.has("parent")) {
                parent = Hash.hashForString(json.getString("parent"));
            }
            
            createdDate = json.getLong("createdDate");
        }
        
        return new ClientChangeSet(repositoryId, creator, comment, entries, hash, parent, createdDate);
    }
    
    
    //**********************************************************************************************
    // Constructor
    //**********************************************************************************************

    /**
     * Constructor.
     */
    protected ClientChangeSet(String repositoryId, String creator, String comment, ClientPathEntry[] entries, Hash hash, Hash parent, Long createdDate) {
        super();
        
        this.repositoryId = repositoryId;
        this.creator = creator;
        this.comment = comment;
        this.entries = entries;
        
        this.hash = hash;
        this.parent = parent;
        this.createdDate = createdDate;
    }

    
    //**********************************************************************************************
    // Instance Methods
    //**********************************************************************************************
    
    public String getRepositoryId() {
        return repositoryId;
    }
    
    public String getCreator() {
        return creator;
    }
    
    public String getComment() {
        return comment;
    }
    
    public ClientPathEntry[] getEntries() {
        return entries;
    }
    
    public Hash getHash() {
        return hash;
    }
    
    public Hash getParentHash() {
        return parent;
    }
    
    public Long getCreatedDate() {
        return createdDate;
    }
    
    /**
     * Returns a new change set with repoId, creator, comment and the merged entries valued.
     * Hash, parent and created date are null.
     * @param overwrite whether the given entries replace existing entries with the same path
     * @param entries optional entries to merge with the current entries
     * @return the new change set
     */
    public ClientChangeSet addEntries(String creator, String comment, boolean overwrite, ClientPathEntry... entries) {
        HashMap<String, ClientPathEntry> mergeMap = new HashMap<String, ClientPathEntry>();
        // With overwrite, the given entries go in last and win on duplicate paths; without it, the
        // existing entries go in last and win.
        if (overwrite) {
            for (ClientPathEntry entry : this.getEntries()) {
                mergeMap.put(entry.getPath(), entry);
            }
            if (entries != null) {
                for (ClientPathEntry entry : entries) {
                    mergeMap.put(entry.getPath(), entry);
                }
            }
        }
        else {
            if (entries != null) {
                for (ClientPathEntry entry : entries) {
                    mergeMap.put(entry.getPath(), entry);
                }
            }
            for (ClientPathEntry entry : this.getEntries()) {
                mergeMap.put(entry.getPath(), entry);
            }
        }
        // A HashMap does not keep order, so the merged entries come out in no fixed order and
        // duplicate paths collapse to one.
        ClientPathEntry[] newEntries = mergeMap.values().toArray(new ClientPathEntry[0]);
        
        // The merged set is new and unsaved, so hash, parent and created date are cleared.
        return new ClientChangeSet(getRepositoryId(), creator, comment, newEntries, null, null, null);
    }
    
     /**
     * Returns a new change set with repoId, entries valued and all others empty.
     * @param paths paths of the entries to remove
     * @return the new change set
     */
    public ClientChangeSet removeEntries(String... paths) {
        HashMap<String, ClientPathEntry> mergeMap = new HashMap<String, ClientPathEntry>();

        for (ClientPathEntry entry : this.getEntries()) {
            mergeMap.put(entry.getPath(), entry);
        }
        if (paths != null) {
            for (String path : paths) {
                // Paths with no matching entry are ignored.
                mergeMap.remove(path);
            }
        }
        ClientPathEntry[] newEntries = mergeMap.values().toArray(new ClientPathEntry[0]);

        // Creator and comment are dropped along with the server fields.
        return new ClientChangeSet(getRepositoryId(), null, null, newEntries, null, null, null);
    }
    
    /**
     * Returns a JSONObject representing the change set.
     * Format: {"repoId":"...","parent":"...","creator":"...","createdDate":...,"comment":"...","entries":[...]}
     * @return a JSONObject representing the change set
     * @throws JSONException if there are problems during conversion
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("repoId", getRepositoryId());
        // The hash itself is never written; only the parent and created date are optional in the
        // output.
        if (parent != null) {
            json.put("parent", parent.toString());
        }
        json.put("creator", getCreator());
        if (createdDate != null) {
            json.put("createdDate", createdDate);
        }
        json.put("comment", getComment());
        
        JSONArray entryArray = new JSONArray();
        // Entries must be non-null here, or this loop throws.
        for (ClientPathEntry entry : getEntries()) {
            JSONObject jsonEntry = entry.toJSON();
            entryArray.put(jsonEntry);
        }
        json.put("entries", entryArray);
        
        return json;
    }
}
