/*
 * Checks XPathUtils queries on DOM trees: text, text lists, single elements and element lists
 * resolved through a prefix map that need not match the document's prefixes; XPath literals built
 * for strings that hold quotes; and XmlNsMap's view of the namespaces in scope at an element.
 */
package com.torrotix.commons.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XPathUtilsTest {

    @Test
    public void textListAndElementQueriesWithPrefixMap() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<c:catalog xmlns:c=\"urn:cat\"><c:item id=\"1\">one</c:item><c:item id=\"2\"><![CDATA[two]]></c:item>"
                + "<c:empty/></c:catalog>"))).getDocumentElement();
        XPathUtils xpath = new XPathUtils();
        // The document binds urn:cat to c but the queries use k; names match by namespace URI, so
        // the prefix map only has to agree on the URI.
        xpath.setNamespacePrefixMap(Collections.singletonMap("k", "urn:cat"));

        assertEquals("one", xpath.getXPathText(root, "k:item[@id='1']"));
        // An element with no text gives null, the same as an element that does not exist.
        assertNull(xpath.getXPathText(root, "k:empty"));
        assertNull(xpath.getXPathText(root, "k:missing"));
        // Attribute and text nodes come back in document order, each id before its item's text,
        // and the CDATA section reads as plain text.
        assertEquals(Arrays.asList("1", "one", "2", "two"), xpath.getXPathTextList(root, "k:item/text() | k:item/@id"));
        // Selecting elements yields no entries, so the list holds only text and attribute values.
        assertEquals(Collections.emptyList(), xpath.getXPathTextList(root, "k:item"));
        assertEquals("2", xpath.getXPathElement(root, "k:item[2]").getAttribute("id"));
        assertNull(xpath.getXPathElement(root, "k:none"));
        // * matches the root's three child elements: two items and empty.
        assertEquals(3, xpath.getXPathElements(root, "*").size());
    }

    @Test
    public void quotedXPathStringMatchesTheText() throws Exception {
        Element root = DOMUtils.loadDocument("<r><v>it's</v><v>say \"hi\"</v><v>it's \"both\"</v></r>").getDocumentElement();
        XPathUtils xpath = new XPathUtils();
        for (String text : new String[] { "it's", "say \"hi\"", "it's \"both\"" }) {
            // The last text holds both quote kinds, which no single XPath 1.0 literal can hold;
            // each query must still find its own text.
            assertEquals(text, xpath.getXPathText(root, "v[. = " + xpath.quotedXPathString(text) + "]"));
        }
    }

    @Test
    public void namespacesInScopeOfAnElement() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<r xmlns=\"urn:d\"><p:e xmlns:p=\"urn:p\" a=\"1\"/></r>"))).getDocumentElement();
        XmlNsMap map = XmlNsMap.build((Element) root.getFirstChild());
        assertEquals("urn:p", map.getNamespaceURI("p"));
        // The parent's default namespace is in scope at the child under the empty prefix.
        assertEquals("urn:d", map.getNamespaceURI(""));
    }
}
