package com.torrotix.commons.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper for evaluating XPath expressions against DOM elements, with an optional namespace context.
 */
public class XPathUtils {

    // private fields
    private NamespaceContext namespaceContext;

    // constructors
    /** Default constructor. */
    public XPathUtils() {
        super();
    }

    /**
     * Set up by a map of prefix keys and namespace values.
     */
    public void setNamespacePrefixMap(Map<String, String> namespaceMap) {
        this.setNamespaceContext(new NamespaceContextMapper(namespaceMap));
    }

    /**
     * Set up by a {@code NamespaceContext} object.
     */
    public void setNamespaceContext(NamespaceContext namespaceContext) {
        this.namespaceContext = namespaceContext;
    }

    /**
     * @return the namespaceContext
     */
    public NamespaceContext getNamespaceContext() {
        return this.namespaceContext;
    }

    // public methods
    /**
     * Returns the String value of an element (or <code>null</code>) obtained using the supplied XPath, relative to the given base element.
     *
     * @param base
     *            the element that is the base of the XPAth: the context.
     * @param xpath
     *            the XPath string.
     * @return (possibly null) String value of the found element or attribute. Values of zero length are coerced to null.
     */
    public String getXPathText(Element base, String xpath) throws XPathExpressionException {
        XPath xpathInstance = this.buildXPath();
        XPathExpression compiledXPath = xpathInstance.compile(xpath);
        String result = (String)compiledXPath.evaluate(base, XPathConstants.STRING);

        // XPath string evaluation gives "" both for no match and for empty text, so both are
        // returned as null.
        if ((result != null) && (result.length() == 0)) {
            result = null;
        }

        return result;
    }

    /**
     * Returns a list of text Nodes (attributes, text or CDATA) found using the supplied XPath.
     *
     * @param xpath
     *            the XPath string.
     * @return list of matched nodes. Could be empty.
     */
    public List<String> getXPathTextList(Element base, String xpath) throws XPathExpressionException {
        XPath xpathInstance = this.buildXPath();
        XPathExpression compiledXPath = xpathInstance.compile(xpath);
        NodeList nodes = (NodeList)compiledXPath.evaluate(base, XPathConstants.NODESET);
        List<String> result = new ArrayList<String>();

        for (int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);
            int nodeType = node.getNodeType();
            // Element and other node types in the result are skipped silently rather than
            // rejected.
            if ((nodeType == Node.TEXT_NODE) || (nodeType == Node.CDATA_SECTION_NODE) || (nodeType == Node.ATTRIBUTE_NODE)) {
                String value = node.getTextContent();
                result.add(value);
            }
        }

        return result;
    }

    /**
     * Returns the Element (or <code>null</code>) obtained using the supplied XPath.
     *
     * @param base
     *            the element that is the base of the XPAth: the context.
     * @param xpath
     *            the XPath string.
     * @return (possibly null) (usually child) Element.
     */
    public Element getXPathElement(Element base, String xpath) throws XPathExpressionException {
        XPath xpathInstance = this.buildXPath();
        XPathExpression compiledXPath = xpathInstance.compile(xpath);
        // The first matching node in document order is returned; a match that is not an element
        // throws ClassCastException.
        return (Element)compiledXPath.evaluate(base, XPathConstants.NODE);
    }

    /**
     * Returns a list of Element nodes found using the supplied XPath.
     *
     * @param base
     *            the element that is the base of the XPAth: the context.
     * @param xpath
     *            the XPath string.
     * @return list of matched nodes. Could be empty.
     * @see javax.xml.xpath.XPath
     */
    public List<Element> getXPathElements(Element base, String xpath) throws XPathExpressionException {
        XPath xpathInstance = this.buildXPath();
        XPathExpression compiledXPath = xpathInstance.compile(xpath);
        NodeList nodes = (NodeList)compiledXPath.evaluate(base, XPathConstants.NODESET);

        List<Element> result = new ArrayList<Element>();

        for (int i = 0; i < nodes.getLength(); i++) {
            // Every matched node must be an element, or the cast fails.
            result.add((Element)nodes.item(i));
        }

        return result;
    }

    /**
     * Quote the text so that it can be put in a XPath in single or double quotes.
     */
    public String quotedXPathString(String text) {
        // XPath 1.0 string literals have no escapes, so the quote kind missing from the text is
        // chosen.
        if (text.indexOf('\'') == -1) {
            return "'" + text + "'";
        }
        if (text.indexOf('\"') == -1) {
            return '"' + text + '"';
        }
        // A text with both quote kinds is joined from parts, for example a'b"c becomes
        // concat('a', "'", 'b"c').
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }

    private XPath buildXPath() {
        // A new factory and XPath per call, since XPath objects are not thread safe.
        XPathFactory factory = XPathFactory.newInstance();

        XPath xpath = factory.newXPath();

        if (this.namespaceContext != null) {
            xpath.setNamespaceContext(this.namespaceContext);
        }

        return xpath;
    }
}
