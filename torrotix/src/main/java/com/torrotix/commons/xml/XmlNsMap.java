package com.torrotix.commons.xml;

import com.torrotix.commons.util.logging.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A NamespaceContext backed by a map of namespace prefix to namespace,
 * so the XML namespace can be looked up by its prefix.
 */
class XmlNsMap implements NamespaceContext {
    // == Class Data ==========================================================

    private static final Logger log =
            Logger.getLogger(XmlNsMap.class);

    // == Class Methods =======================================================

    public static XmlNsMap build(final String... prefixNamespacePairs) {
        // Builds a context from flat pairs such as ("a", "urn:x", "b", "urn:y"), giving a→urn:x
        // and b→urn:y; a later pair with the same prefix replaces an earlier one.
        final Map<String, String> prefix2namespace;

        if ((prefixNamespacePairs == null)
                || (prefixNamespacePairs.length == 0)) {
            prefix2namespace = new HashMap<String, String>();
        }
        else {
            // An odd count would leave the last prefix without a namespace, so it is rejected
            // before anything is stored.
            if ((prefixNamespacePairs.length % 2) != 0) {
                throw new IllegalArgumentException();
            }

            prefix2namespace = new HashMap<String, String>();
            // The loop starts at 1 and steps by 2, so i always indexes a namespace and i - 1 its
            // prefix.
            for (int i = 1; i < prefixNamespacePairs.length; i += 2) {
                final String prefix = prefixNamespacePairs[i - 1];
                final String namespace = prefixNamespacePairs[i];

                if ((prefix == null) || (namespace == null)) {
                    throw new NullPointerException();
                }

                prefix2namespace.put(prefix, namespace);
            }
        }

        return new XmlNsMap(prefix2namespace);
    }

    /**
     * Collects the bindings visible at scope by walking from scope up to the nearest document or
     * fragment root. The nearest binding of a prefix wins, because outer ones are only added when
     * the prefix is still unseen.
     */
    static XmlNsMap build(final Element scope) {
        if (scope == null) {
            throw new NullPointerException("scope");
        }

        final Map<String, String> prefix2namespace;
        Element node = scope;
        String prefix;
        String namespace;

        prefix2namespace = new HashMap<String, String>();
        while (true) {
            prefix = node.getPrefix();
            namespace = node.getNamespaceURI();
            // A null prefix or URI is stored as "", since the constructor rejects null keys and
            // values.
            if (prefix == null) {
                prefix = "";
            }
            if (namespace == null) {
                namespace = "";
            }

            // An inner element's binding was recorded first and must not be overwritten by an
            // outer one.
            if (!prefix2namespace.containsKey(prefix)) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding namespace "
                            + "{" + prefix + "}=" + "{" + namespace + "}");
                }

                prefix2namespace.put(prefix, namespace);
            }

            final NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                final Attr a = (Attr) attributes.item(i);

                namespace = a.getNamespaceURI();
                if (LogUtil.isTraceEnabled(log)) {
                    final String nl =
                            System.getProperty("line.separator");
                    final StringBuilder desc = new StringBuilder();

                    desc.append("Attribute:").append(nl);
                    desc.append("  NS: ").append(a.getNamespaceURI())
                            .append(nl);
                    desc.append("  NN: ").append(a.getNodeName()).append(nl);
                    desc.append("  N: ").append(a.getName()).append(nl);
                    desc.append("  P: ").append(a.getPrefix()).append(nl);
                    desc.append("  LN: ").append(a.getLocalName())
                            .append(nl);
                    desc.append("  C: ").append(a.getValue());
                    LogUtil.logTrace(log, desc);
                }
                // An xmlns declaration gives its bound URI in the value, not in the attribute's
                // own namespace. A bare xmlns declares the default namespace, so it maps to "".
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespace)) {
                    // Check namespace attribute (xmlns).
                    prefix = a.getLocalName();
                    if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
                        prefix = "";
                    }
                    namespace = a.getValue();
                }
                else {
                    // Check regular attribute. An unprefixed one is in no namespace and binds
                    // nothing, so it must not stand for the default namespace.
                    prefix = a.getPrefix();
                    if (prefix == null) {
                        continue;
                    }
                }
                if (prefix == null) {
                    prefix = "";
                }
                if (namespace == null) {
                    namespace = "";
                }

                if (!prefix2namespace.containsKey(prefix)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Adding namespace "
                                + "{" + prefix + "}=" + "{" + namespace + "}");
                    }

                    prefix2namespace.put(prefix, namespace);
                }
            }

            final Node parent = node.getParentNode();
            if (parent == null) {
                break;
            }

            // Walking stops at the document or fragment, because the cast below only holds for
            // element parents.
            final short type = parent.getNodeType();
            if ((type == Node.DOCUMENT_NODE)
                    || (type == Node.DOCUMENT_FRAGMENT_NODE)) {
                break;
            }

            node = (Element) parent;
        }

        return new XmlNsMap(prefix2namespace);
    }

    // == Attributes ==========================================================

    private final Map<String, String> prefix2namespace;

    /**
     * The reverse index, built once in the constructor, so getPrefix and getPrefixes do not scan
     * the forward map.
     */
    private final Map<String, Set<String>> namespace2prefixes;

    // == Constructor =========================================================

    private XmlNsMap(final Map<String, String> prefix2namespace) {
        if (prefix2namespace == null) {
            throw new NullPointerException("prefix2namespace");
        }
        
        this.prefix2namespace = prefix2namespace;
        if (this.prefix2namespace.containsKey(null)) {
            throw new IllegalArgumentException();
        }
        if (this.prefix2namespace.containsValue(null)) {
            throw new IllegalArgumentException();
        }
        // User bindings for xml and xmlns are dropped so that the fixed bindings below always win.
        this.prefix2namespace.remove(XMLConstants.XML_NS_PREFIX);
        this.prefix2namespace.remove(XMLConstants.XMLNS_ATTRIBUTE);
        if (this.prefix2namespace.containsValue(
                XMLConstants.XML_NS_URI)) {
            throw new IllegalArgumentException();
        }
        if (this.prefix2namespace.containsValue(
                XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
            throw new IllegalArgumentException();
        }
        this.prefix2namespace.put(
                XMLConstants.XML_NS_PREFIX,
                XMLConstants.XML_NS_URI);
        this.prefix2namespace.put(
                XMLConstants.XMLNS_ATTRIBUTE, 
                XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
        final String defaultNamespace = this.prefix2namespace.get("");
        if (defaultNamespace == null) {
            this.prefix2namespace.put("", "");
        }

        this.namespace2prefixes = new HashMap<String, Set<String>>();
        // Several prefixes may share one namespace, so each namespace maps to a set of prefixes.
        for (final Map.Entry<String, String> e
                : prefix2namespace.entrySet()) {
            final String prefix = e.getKey();
            final String namespace = e.getValue();

            Set<String> prefixes = this.namespace2prefixes.get(namespace);
            if (prefixes == null) {
                prefixes = new HashSet<String>();
                this.namespace2prefixes.put(namespace, prefixes);
            }

            prefixes.add(prefix);
        }
    }

    // == NamespaceContext ====================================================

    /**
     * Gets the namespace URI that is bound
     * to the specified prefix in the current scope.
     * The prefix parameter is the prefix to lookup
     * the namespace URI for.
     * Use the empty string "" to lookup the default namespace.
     * Return the namespace URI bound to the prefix
     * in the current scope or
     * empty string "" when the prefix is not bound to a namespace.
     * throws IllegalArgumentException if the prefix is null
     */
    @Override
	public String getNamespaceURI(final String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException();
        }
        // An unbound prefix yields "", not null, as the NamespaceContext contract requires.
        String result = this.prefix2namespace.get(prefix);
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Get prefix bound to Namespace URI in the current scope.
     * To get all prefixes bound to a Namespace URI in the current scope,
     * use getPrefixes(String).
     * Return a prefix bound to the specified Namespace URI in the current scope
     * or null if unbound.
     * throws IllegalArgumentException when namespaceURI is null
     */
    @Override
    public String getPrefix(final String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException();
        }
        final Set<String> prefixes = this.namespace2prefixes.get(
                namespaceURI);
        final String result;
        if (prefixes == null) {
            result = null;
        }
        else {
            // The set is never empty once created, but with several prefixes, which one a HashSet
            // returns first is unspecified.
            result = prefixes.iterator().next();
        }
        return result;
    }

    /**
     * Get all prefixes bound to a Namespace URI in the current scope.
     *
     * Returns an unmodifiable Iterator over prefix Strings,
     * empty if no prefix is bound.
     * The empty String "" refers to the default namespace in scope.
     * The prefix "xml" which is bound to the XML namespace,
     * is included in the Iterator.
     * throws IllegalArgumentException when namespaceURI is null
     */
    @Override
	public Iterator getPrefixes(final String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException();
        }
        final Set<String> prefixes = this.namespace2prefixes.get(
                namespaceURI);
        final Iterator result;
        if (prefixes == null) {
            result = Collections.emptyList().iterator();
        }
        else {
            result = Collections.unmodifiableSet(prefixes).iterator();
        }
        return result;
    }

    // == Object ==============================================================

    @Override
    public String toString() {
        return this.prefix2namespace.toString();
    }
}
