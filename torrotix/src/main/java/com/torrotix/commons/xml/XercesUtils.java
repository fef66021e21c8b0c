package com.torrotix.commons.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XercesUtils {
    private static final Logger log = Logger.getLogger(XercesUtils.class);
    
    public static final String EXTERNAL_GENERAL_ENTITIES_FEATURE = "http://xml.org/sax/features/external-general-entities";
    public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
    public static final String DISALLOW_DOCTYPE_DECL_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
    public static final String LOAD_EXTERNAL_DTD_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
    public static final String LOAD_DTD_GRAMMAR_FEATURE = "http://apache.org/xml/features/nonvalidating/load-dtd-grammar";
    public static final String XINCLUDE_FEATURE = "http://apache.org/xml/features/xinclude";
    
    public static final String VALIDATING_FEATURE = "http://xml.org/sax/features/validation";
    public static final String NAMESPACE_FEATURE = "http://xml.org/sax/features/namespaces";
    public static final String NAMESPACE_PREFIX_FEATURE = "http://xml.org/sax/features/namespace-prefixes";
    public static final String SCHEMA_VALIDATION_FEATURE = "http://apache.org/xml/features/validation/schema";
    public static final String SCHEMA_FULL_VALIDATION_FEATURE = "http://apache.org/xml/features/validation/schema-full-checking";
    
    public static final String SECURITY_MANAGER_PARSER_PROPERTY = "http://apache.org/xml/properties/security-manager";
    
    /**
     * Sets a feature, ignoring if the DocumentBuilderFactory or underlying parser fails to support it.
     */
    public static void silentSetFeature(DocumentBuilderFactory dbfactory, String feature, boolean enabled) {
        // A failed feature is only logged at debug level, so the caller cannot tell whether the
        // setting took effect.
        try {
            dbfactory.setFeature(feature, enabled);
        }
        catch (ParserConfigurationException e) {
            log.debug("Ignoring unsupported feature " + feature);
        }
    }
    
    
    /**
     * Returns an EntityResolver instance that blocks network access by default, but allows access to specific system URLs
     * <p>
     * From EntityResolver documentation:
     *     If you return null from this method,
     *     the XML parser will continue with a normal resolution of the system identifier.
     *     In other words, returning <code>null</code> won't prevent access to the network.
     */
    public static EntityResolver whitelistSafeResolver(String...allowedSystemIds) {
        // An empty argument list allows no system IDs; only null and "urn:" IDs still resolve.
        return new WhitelistSafeEntityResolver(Arrays.asList(allowedSystemIds));
    }
    
    
    /**
     * EntityResolver instance that selectively allows network access to URLs
     * <p>
     * If there is no entity ID or we detect <code>urn:</code> protocol, resolve normally.
     * Similarly, allow resolving of system IDs in the whitelist as-is.
     * Fail for all other URLs to disallow network access or throw an exception.
     */
    public static class WhitelistSafeEntityResolver implements EntityResolver, Serializable {
        private static final long serialVersionUID = 1L;
        Set<String> allowedSystemIds;
        boolean strict = true;
        
        WhitelistSafeEntityResolver(Collection<String> allowedSystemIds) {
            // The IDs are copied into a set, so later changes to the caller's array or list have
            // no effect.
            this.allowedSystemIds = new HashSet<String>(allowedSystemIds);
        }
        
        /**
         * Turns on/off throwing exceptions for bad URLs. If not strict, it returns an empty document.
         */
        public void setStrict(boolean strict) {
            this.strict = strict;
        }
        
        /**
         * If resolving to null lets it default to the system ID
         */
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // A null system ID, any "urn:" ID (any letter case) and exact whitelist entries return
            // null, so the parser resolves them normally. Matching is exact and case-sensitive, so
            // a whitelisted URL written differently is blocked.
            if (systemId == null || startsWithIgnoreCase(systemId, "urn:") || allowedSystemIds.contains(systemId)) {
                return null;
            }
            else if (strict) {
                // Strict mode is the default. The exception is unchecked, so it reaches the caller
                // of the parse, not the parser's error handler.
                throw new IllegalArgumentException("Attempt to load restricted system entity [" + publicId + ", " + systemId + "]");
            }
            else {
                // In lenient mode a blocked entity is read as an empty stub instead, so the parse
                // goes on without fetching the URL.
                return dummySource(systemId);
            }
        }
        
        /**
         * The length check comes first, so a prefix longer than the string returns false before
         * regionMatches runs.
         */
        boolean startsWithIgnoreCase(String thisString, String prefix) {
            return thisString.length() >= prefix.length()
                    && thisString.regionMatches(true, 0, prefix, 0, prefix.length());
        }
        
        boolean endsWithIgnoreCase(String thisString, String suffix) {
            return thisString.length() >= suffix.length()
                    && thisString.regionMatches(true, thisString.length() - suffix.length(),
                                                suffix, 0, suffix.length());
        }
        
        /**
         * Tries to build a semi-reasonable xml input stub according to the system id (hint) given.
         */
        InputSource dummySource(String systemId) throws UnsupportedEncodingException {
            String stubContent = "<?xml version='1.0' encoding='UTF-8'?>";
            // A ".xsd" ID gets an empty schema root so a schema loader receives well-formed schema
            // content. Every other ID gets only the XML declaration.
            if (endsWithIgnoreCase(systemId, ".xsd")) {
                stubContent += "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'></xs:schema>";
            }
            
            return new InputSource(new ByteArrayInputStream(stubContent.getBytes("UTF-8")));
        }
    }
    
    /**
     * Static helpers only; never instantiated.
     */
    private XercesUtils() {
    }
}
