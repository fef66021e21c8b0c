/*
 * Answers namespace lookups from a prefix-to-URI map, as set up by
 * XPathUtils.setNamespacePrefixMap. The map is held rather than copied, so later changes to it are
 * seen. Forward lookup is a plain get that returns null for an unknown prefix. Reverse lookups
 * scan every entry: when one URI has several prefixes, getPrefix returns the first in the map's
 * iteration order, while getPrefixes returns them all.
 */
package com.torrotix.commons.xml;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;

class NamespaceContextMapper implements NamespaceContext {

    // fields
    final Map<String,String> prefixMapping;

    // constructor
    public NamespaceContextMapper(Map<String,String> prefixMapping) {
        this.prefixMapping = prefixMapping;
    }

    // methods
    public String getNamespaceURI(String prefix) {
        return this.prefixMapping.get(prefix);
    }

    public String getPrefix(String namespaceURI) {
        for (Map.Entry<String, String> entry : this.prefixMapping.entrySet()) {
            if (namespaceURI.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public Iterator<String> getPrefixes(String namespaceURI) {
        Set<String> result = new LinkedHashSet<String>();

        for (Map.Entry<String, String> entry : this.prefixMapping.entrySet()) {
            if (namespaceURI.equals(entry.getValue())) {
                result.add(entry.getKey());
            }
        }

        return result.iterator();
    }
}
