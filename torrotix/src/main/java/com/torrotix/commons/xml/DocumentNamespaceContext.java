/*
 * Resolves XPath namespace prefixes from the declarations of a wrapped DOM document. A
 * configurable default prefix and the empty prefix both resolve to the document's default
 * namespace. Any other prefix, and the reverse lookup, go straight to the document, and listing
 * prefixes is unsupported.
 */
package com.torrotix.commons.xml;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;

public class DocumentNamespaceContext implements NamespaceContext {

    // fields
    private final Document document;
    private String defaultNSPrefix;

    // constructors
    public DocumentNamespaceContext(Document document) {
        this.document = document;
    }

    public void setDefaultNSPrefix(String defaultNSPrefix) {
        this.defaultNSPrefix = defaultNSPrefix;
    }

    // methods
    public String getNamespaceURI(String prefix) {
        // The prefix must be non-null, because equals is called on it.
        if (prefix.equals(defaultNSPrefix)) {
            return document.lookupNamespaceURI(null);
        }
        if (prefix.equals(XMLConstants.DEFAULT_NS_PREFIX)) {
            return document.lookupNamespaceURI(null);
        }
        return document.lookupNamespaceURI(prefix);
    }

    public String getPrefix(String namespaceURI) {
        return document.lookupPrefix(namespaceURI);
    }

    public Iterator<String> getPrefixes(String namespaceURI) {
        throw new UnsupportedOperationException();
    }
}
