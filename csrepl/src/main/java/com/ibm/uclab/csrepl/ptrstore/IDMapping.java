package com.ibm.uclab.csrepl.ptrstore;

import com.torrotix.commons.util.Check;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Mapping IDs with a set of extra properties.
 */
public class IDMapping {
    private final UUID artifactSetId;
    private final UUID blobId;
    private final Set<String> geoTags;
    private final Map<String, String> extraProperties;
    
    public IDMapping(UUID artifactSetId, UUID blobId) {
        Check.nonNull(artifactSetId, "artifactSetId");
        Check.nonNull(blobId, "blobId");
        this.artifactSetId = artifactSetId;
        this.blobId = blobId;
        // Null stands for "no tags" or "no properties". The getters, equals and hashCode all treat
        // null the same as an empty collection.
        this.geoTags = null;
        this.extraProperties = null;
    }
    
    public IDMapping(String mapping) {
        IDMappingParser parser = new IDMappingParser(mapping);
        Set<String> tags = parser.getGeoTags();
        Map<String, String> props = parser.getExtraProperties();
        // Empty results are normalized to null, matching what the UUID-only constructor produces.
        if (tags.isEmpty()) {
            tags = null;
        }
        if (props.isEmpty()) {
            props = null;
        }
        this.artifactSetId = parser.getArtifactSetId();
        this.blobId = parser.getBlobId();
        this.geoTags = tags;
        this.extraProperties = props;
    }
    
    /**
     * The collections passed in are stored as they are, never copied, so callers must hand over
     * new collections that are not shared with anything else. Every with/without method creates
     * its own.
     */
    private IDMapping(UUID artifactSetId, UUID blobId, Set<String> geoTags, Map<String, String> extraProperties) {
        this.artifactSetId = artifactSetId;
        this.blobId = blobId;
        this.geoTags = geoTags;
        this.extraProperties = extraProperties;
    }
    
    public UUID getArtifactSetId() {
        return artifactSetId;
    }
    
    public IDMapping withArtifactSetId(UUID artifactSetId) {
        Check.nonNull(artifactSetId, "artifactSetId");
        return new IDMapping(artifactSetId, blobId, geoTags, extraProperties);
    }
    
    public UUID getBlobId() {
        return blobId;
    }
    
    public IDMapping withBlobId(UUID blobId) {
        Check.nonNull(blobId, "blobId");
        return new IDMapping(artifactSetId, blobId, geoTags, extraProperties);
    }
    
    /**
     * Gets the geo tags as an unmodifiable set.  The set is empty if there
     * are no geo tags.
     */
    public Set<String> getGeoTags() {
        if (geoTags == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(geoTags);
    }
    
    /**
     * Sets the set of geo tags for the mapping.  If
     * {@link #toString()} is called on the result, then the geo tags can
     * be parsed from that string by calling {@link #IDMapping(String)}
     * and those geo tags will be equal to <code>geoTags</code> by
     * {@link Set#equals(Object)}.
     * 
     * @param geoTags The set of geo tags.  Must not be null, but may be the
     *   empty set.
     */
    public IDMapping withGeoTags(Collection<String> geoTags) {
        // The input is copied, so later changes by the caller don't affect this mapping. An empty
        // collection is stored as an empty set rather than null, which equals and hashCode still
        // treat as no tags.
        Set<String> tags = new LinkedHashSet<String>(geoTags);
        for (String t : tags) {
            // Only null and empty tags are rejected; any other characters are escaped when the
            // mapping is written out.
            validateTag(t);
        }
        return new IDMapping(artifactSetId, blobId, tags, extraProperties);
    }
    
    public IDMapping withGeoTag(String tag) {
        validateTag(tag);
        Set<String> tags = new LinkedHashSet<String>();
        if (geoTags != null) {
            tags.addAll(geoTags);
        }
        // Adding a tag that is already present leaves the order unchanged.
        tags.add(tag);
        return new IDMapping(artifactSetId, blobId, tags, extraProperties);
    }
    
    public IDMapping withoutGeoTag(String tag) {
        if (geoTags == null || geoTags.contains(tag) == false) {
            // Returning this is possible because instances are never modified after construction.
            return this;
        }
        if (geoTags.size() == 1) {
            // Dropping the last tag goes back to null, the same form the parsing constructor uses.
            return new IDMapping(artifactSetId, blobId, null, extraProperties);
        }
        else {
            Set<String> tags = new LinkedHashSet<String>(geoTags);
            tags.remove(tag);
            return new IDMapping(artifactSetId, blobId, tags, extraProperties);
        }
    }
    
    /**
     * Gets the extra properties as an unmodifiable map.  The map is empty
     * if there are no extra properties.
     */
    public Map<String, String> getExtraProperties() {
        if (extraProperties == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(extraProperties);
    }
    
    /**
     * Sets an extra property.  If the property name is "geo", then
     * this method treats the value as a
     * {@link GeoTagListParser geo tag list} and sets the
     * geo tags instead.
     */
    public IDMapping withExtraProperty(String name, String value) {
        validatePropName(name);
        validatePropValue(value);
        
        // The value is checked against the property-value rules before it is parsed as a geo list.
        // The new tags replace any existing tags instead of merging with them.
        if ("geo".equals(name)) {
            try {
                Set<String> tags = new GeoTagListParser(value).getGeoTags();
                return new IDMapping(artifactSetId, blobId, tags, extraProperties);
            }
            catch (ParseException e) {
                throw new IllegalArgumentException("Invalid geo tag list: " + value, e);
            }
        }
        
        Map<String, String> props = new LinkedHashMap<String, String>();
        if (extraProperties != null) {
            props.putAll(extraProperties);
        }
        // Setting an existing name overwrites its value but keeps its original position in the
        // output.
        props.put(name, value);
        
        return new IDMapping(artifactSetId, blobId, geoTags, props);
    }
    
    public IDMapping withoutExtraProperty(String name) {
        if (extraProperties == null || extraProperties.containsKey(name) == false) {
            return this;
        }
        if (extraProperties.size() == 1) {
            return new IDMapping(artifactSetId, blobId, geoTags, null);
        }
        else {
            Map<String, String> props = new LinkedHashMap<String, String>(extraProperties);
            props.remove(name);
            return new IDMapping(artifactSetId, blobId, geoTags, props);
        }
    }
    
    /**
     * Checks for structural equality.  This method returns <code>true</code>
     * when <code>obj</code> is also an <code>IDMapping</code> and each of the
     * members are equal via {@link Object#equals(Object)}.
     * 
     * <blockquote><code>obj instanceof IDMapping<br>
     *    && getArtifactSetId().equals(other.getArtifactSetId())<br>
     *    && getBlobId().equals(other.getBlobId())<br>
     *    && getGeoTags().equals(other.getGeoTags())<br>
     *    && getExtraProperties().equals(other.getExtraProperties())
     * </code></blockquote>
     * 
     * Note that missing geo tags or extra properties are treated as
     * equal to empty ones.
     * 
     * @return <code>true</code> when the two <code>IDMapping</code> objects
     *     have the same parsed properties.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IDMapping) {
            IDMapping rhs = (IDMapping)obj;
            // The eq helpers treat null and empty as equal, so a parsed mapping and a built one
            // with no tags compare equal.
            return artifactSetId.equals(rhs.artifactSetId)
                && blobId.equals(rhs.blobId)
                && eq(geoTags, rhs.geoTags)
                && eq(extraProperties, rhs.extraProperties);
        }
        return false;
    }
    
    /**
     * @return The hash code for the parsed properties.
     */
    @Override
    public int hashCode() {
        int h = 31;
        h = 13 * h + artifactSetId.hashCode();
        h = 13 * h + blobId.hashCode();
        // An empty collection hashes to 0, the same as null, so hashCode agrees with equals.
        h = 13 * h + hash(geoTags);
        // For example, with no tags and no properties, h = 13*(13*(13*(13*31 + a) + b) + 0) + 0,
        // where a and b are the two UUID hashes.
        h = 13 * h + hash(extraProperties);
        return h;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getArtifactSetId());
        sb.append("=");
        sb.append(getBlobId());
        appendGeoTags(sb);
        appendExtraProperties(sb);
        return sb.toString();
    }
    
    private void appendGeoTags(StringBuilder sb) {
        Iterator<String> i = getGeoTags().iterator();
        if (i.hasNext()) {
            sb.append(";geo:");
            // Tags are escaped twice: escapeTag removes commas and non-ASCII bytes, and
            // escapePropVal handles characters that have meaning in the mapping syntax.
            sb.append(IDMappingParser.escapePropVal(GeoTagListParser.escapeTag(i.next())));
        }
        while (i.hasNext()) {
            sb.append(",");
            sb.append(IDMappingParser.escapePropVal(GeoTagListParser.escapeTag(i.next())));
        }
    }
    
    private void appendExtraProperties(StringBuilder sb) {
        for (Map.Entry<String, String> e : getExtraProperties().entrySet()) {
            sb.append(";");
            // Names are not escaped because validatePropName only lets in name characters.
            sb.append(e.getKey());
            sb.append(":");
            sb.append(IDMappingParser.escapePropVal(e.getValue()));
        }
    }
    
    private void validateTag(String tag) {
        Check.nonNull(tag);
        if (tag.length() == 0) {
            throw new IllegalArgumentException("Invalid tag: " + tag);
        }
    }
    
    private void validatePropName(String name) {
        Check.nonNull(name);
        if (name.length() == 0) {
            throw new IllegalArgumentException("Invalid name: " + name);
        }
        if (IDMappingParser.isNameStartChar(name.charAt(0)) == false) {
            throw new IllegalArgumentException("Invalid name: " + name);
        }
        for (int i = 1; i < name.length(); i++) {
            if (IDMappingParser.isNameChar(name.charAt(i)) == false) {
                throw new IllegalArgumentException("Invalid name: " + name);
            }
        }
    }
    
    private void validatePropValue(String value) {
        Check.nonNull(value);
        if (value.length() == 0) {
            return;
        }
        // Leading or trailing spaces are rejected.
        if (value.startsWith(" ") || value.endsWith(" ")) {
            throw new IllegalArgumentException("Invalid value: " + value);
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (IDMappingParser.isValueChar(c) == false) {
                throw new IllegalArgumentException("Invalid value: " + value);
            }
        }
    }
    
    private int hash(Object o) {
        if (o == null) {
            return 0;
        }
        else {
            return o.hashCode();
        }
    }
    
    private boolean eq(Map<String, String> a, Map<String, String> b) {
        if (a == b) {
            return true;
        }
        if (a == null) {
            return b.isEmpty();
        }
        if (b == null) {
            return a.isEmpty();
        }
        return a.equals(b);
    }
    
    private boolean eq(Set<String> a, Set<String> b) {
        if (a == b) {
            return true;
        }
        if (a == null) {
            return b.isEmpty();
        }
        if (b == null) {
            return a.isEmpty();
        }
        return a.equals(b);
    }
}
