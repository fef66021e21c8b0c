package com.torrotix.commons.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static DOM helpers. Child lookups examine direct children only, never deeper descendants.
 */
public class DOMUtils {

    /**
     * Class logger.
     */
    private static final Logger log = Logger.getLogger(DOMUtils.class);

    /**
     * Utility method to get child element values.
     *
     * @param element Parent element
     * @return Non-<code>null</code> list of child element values
     */
    public static List<String> getChildElementValues(Element element) {
        List<String> result = new ArrayList<String>();

        // One value per direct child element, in document order. An element without child elements
        // gives an empty list.
        List<Element> childElements = getChildElementList(element);

        for (Element child : childElements) {
            result.add(getChildText(child));
        }

        return result;
    }

    public static List<String> getChildElementValues(Element element, String childname) {
        List<String> result = new ArrayList<String>();

        // Only children whose unprefixed name equals childname are used, so both "ns:item" and
        // "item" match "item".
        List<Element> childElements = getChildElementList(element, childname);

        for (Element child : childElements) {
            result.add(getChildText(child));
        }

        return result;
    }

    public static List<Element> getChildElementList(Element element) {
        List<Element> result = new ArrayList<Element>();

        NodeList childList = element.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
            if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) childList.item(i));
            }
        }

        return result;
    }

    public static List<Element> getChildElementList(final Element element,
            final String name) {
        List<Element> result = new ArrayList<Element>();

        NodeList childList = element.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
            // Names are compared without prefix. Non-element nodes have names such as "#text", so
            // they do not match ordinary element names.
            if (getUnPrefixedNodeName(childList.item(i)).equals(name)) {
                result.add((Element) childList.item(i));
            }
        }

        return result;
    }

    public static Element[] getChildElementArray(final Element element, final String name) {
        List<Element> resultList = getChildElementList(element, name);
        return resultList.toArray(new Element[0]);
    }

    public static String getChildText(final Element element) throws DOMException {
        StringBuilder result = new StringBuilder();

        // Only direct text and CDATA children are joined. For example,
        // <a>x<![CDATA[y]]><b>z</b></a> gives "xy", and an element with neither gives "".
        NodeList childNodeList = element.getChildNodes();
        for (int i = 0; i < childNodeList.getLength(); i++) {
            Node node = childNodeList.item(i);

            short type = node.getNodeType();
            if ((type == Node.TEXT_NODE) || (type == Node.CDATA_SECTION_NODE)) {
                result.append(node.getNodeValue());
            }
        }

        return result.toString();
    }

    /**
     * Method to parse the body of an element as a boolean.
     *
     * @param element Element to consider
     * @return Boolean value of the element body
     */
    public static boolean getChildTextAsBoolean(final Element element) throws DOMException {
        // The text is not trimmed. Only text equal to "true", ignoring case, gives true, so "
        // true" and "" give false.
        return Boolean.parseBoolean(getChildText(element));
    }

    public static Boolean tryGetChildTextAsBoolean(final Element element) throws DOMException {
        Boolean result = null;

        // The text is trimmed. Blank text gives null, and any text other than "true" gives false.
        String text = getChildText(element).trim();
        if (text.length() > 0) {
            result = Boolean.valueOf(text);
        }

        return result;
    }

    public static int getChildTextAsInteger(final Element element) throws DOMException {
        // The text is not trimmed. Surrounding whitespace or blank text throws
        // NumberFormatException.
        return Integer.parseInt(getChildText(element));
    }

    public static Integer tryGetChildTextAsInteger(final Element element) throws DOMException {
        Integer result = null;

        String text = getChildText(element).trim();
        if (text.length() > 0) {
            // Non-numeric or out-of-range text gives null instead of an exception.
            try {
                result = Integer.valueOf(text);
            }
            catch (NumberFormatException swallow) {
                // Swallow it and return null.
            }
        }

        return result;
    }

    @SuppressWarnings("boxing")
    public static long getChildTextAsLong(final Element element) throws DOMException {
        return Long.parseLong(getChildText(element));
    }

    public static Long tryGetChildTextAsLong(final Element element) throws DOMException {
        Long result = null;

        String text = getChildText(element).trim();
        if (text.length() > 0) {
            // Unlike the Integer variant, non-numeric text here throws NumberFormatException.
            result = Long.valueOf(text);
        }

        return result;
    }

    public static Element getFirstChild(Element element, final String name) {
        Element result = null;

        List<Element> childList = getChildElementList(element, name);
        // Null when no direct child matches. Otherwise the first match in document order.
        if (childList.size() >= 1) {
            result = childList.get(0);
        }

        return result;
    }

    public static String getFirstChildText(Element element, final String name) {
        String text = null;

        // Null when no such child exists, and "" when the child holds no text.
        List<Element> childList = getChildElementList(element, name);
        if (childList.size() >= 1) {
            Element child = childList.get(0);
            if (child != null) {
                text = getChildText(child);
            }
        }

        return text;
    }

    public static boolean getFirstChildTextAsBoolean(Element element, final String name) {
        // A missing child counts as false.
        return Boolean.parseBoolean(getFirstChildText(element, name));
    }

    public static Boolean tryGetFirstChildTextAsBoolean(Element element, final String name) {
        Boolean result = null;

        String text = getFirstChildText(element, name);
        if (text != null) {
            // The text is not trimmed here, unlike the numeric variants.
            result = Boolean.valueOf(text);
        }

        return result;
    }


    @SuppressWarnings("boxing")
    public static long getFirstChildTextAsLong(Element element, final String name) {
        // A missing child gives null text, which parseLong rejects with NumberFormatException. The
        // Integer form behaves the same.
        return Long.parseLong(getFirstChildText(element, name));
    }

    public static Long tryGetFirstChildTextAsLong(Element element, final String name) {
        Long result = null;

        String text = getFirstChildText(element, name);
        if ((text != null) && (text.trim().length() > 0)) {
            // Non-numeric text gives null.
            try {
                result = Long.valueOf(text.trim());
            }
            catch (NumberFormatException swallow) {
                // Swallow it and return null.
            }
        }

        return result;
    }

    public static int getFirstChildTextAsInteger(Element element, final String name) {
        return Integer.parseInt(getFirstChildText(element, name));
    }

    public static Integer tryGetFirstChildTextAsInteger(Element element, final String name) {
        Integer result = null;

        String text = getFirstChildText(element, name);
        if ((text != null) && (text.trim().length() > 0)) {
            // Non-numeric text throws NumberFormatException here, unlike the Long variant.
            result = Integer.valueOf(text.trim());
        }

        return result;
    }

    public static Element getFirstChildElement(Element element) {
        Element result = null;

        NodeList childList = element.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
            if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result = (Element) childList.item(i);
                break;
            }
        }

        return result;
    }

    public static String getAttribute(final Element element, final String attrib) {
        String value = null;

        // Null means the attribute is absent, which Element.getAttribute would report as "".
        Node attribNode = element.getAttributes().getNamedItem(attrib);
        if (attribNode != null) {
            value = attribNode.getNodeValue();
        }

        return value;
    }

    public static Document loadDocument(final InputStream in,
            final CharsetDecoder dec)
            throws ParserConfigurationException, SAXException, IOException {
        // The stream is always closed, even on argument errors or parse failures. A failure while
        // closing is only logged.
        try {
            if (in == null) {
                throw new IllegalArgumentException("The parameter in must be non-null.");
            }
            if (dec == null) {
                throw new IllegalArgumentException("The parameter dec must be non-null.");
            }

            // Every call builds a fresh factory with DocumentBuilderFactoryBuilder defaults
            // applied.
            DocumentBuilderFactoryBuilder dbfb = DocumentBuilderFactoryBuilder.newBuilder();
            DocumentBuilderFactory factory = dbfb.newDocumentBuilderFactory();

            DocumentBuilder builder = factory.newDocumentBuilder();
            // With a character stream, the decoder decides the charset, and the document's
            // encoding declaration does not select it.
            return builder.parse(new InputSource(new InputStreamReader(in, dec)));
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn(e.toString(), e);
                    }
                }
            }
        }
    }

    public static void hardenFactory(final DocumentBuilderFactory factory) {
        DocumentBuilderFactoryBuilder.hardenFactory(factory);
    }

    public static Document loadDocument(final InputStream in,
            final Charset cs)
            throws ParserConfigurationException, IOException, SAXException {
        CharsetDecoder decoder = cs.newDecoder();
        // Malformed or unmappable bytes become "?" instead of failing the parse. A new decoder is
        // made per call because decoders hold state.
        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        decoder.replaceWith("?");

        return loadDocument(in, decoder);
    }

    public static Document loadDocument(final InputStream in)
            throws ParserConfigurationException, SAXException, IOException {
        return loadDocument(in, Charset.forName("UTF-8"));
    }

    public static Document loadDocument(final URL url)
            throws ParserConfigurationException, SAXException, IOException {
        // The stream opened here is closed by loadDocument.
        InputStream in = url.openStream();
        return loadDocument(in);
    }

    public static Document loadDocument(final String xml)
            throws ParserConfigurationException, SAXException, IOException {
        // The string is encoded and decoded as UTF-8, so its characters reach the parser
        // unchanged.
        ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")));

        return loadDocument(in);
    }

    public static Document loadDocument(Reader reader) throws SAXException, ParserConfigurationException, IOException {
        StringBuilder s = new StringBuilder();
        // The buffer counts characters and the whole input is held in memory. The reader is not
        // closed here.
        char[] cbuf = new char[4096];
        int bytesRead = 0;
        while ((bytesRead = reader.read(cbuf)) != -1) {
            s.append(new String(cbuf, 0, bytesRead));
        }
        return loadDocument(s.toString());
    }

    public static InputStream documentToStream(final Document doc) {
        if (doc == null) {
            throw new NullPointerException("Can not transform a null document to a stream.");
        }

        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult stream = new StreamResult(writer);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(domSource, stream);

            // Line endings are normalized to "\n", e.g. "a\r\nb\rc" becomes "a\nb\nc".
            byte[] bytes = writer.toString().replaceAll("\r\n|\r","\n").getBytes("UTF-8");

            return new ByteArrayInputStream(bytes);
        }
        catch (TransformerException e) {
            throw new RuntimeException("Error converting XML document to stream: " + e, e);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Error converting XML document to UTF-8: " + e, e);
        }
    }

    public static String documentToString(Document doc) {
        return documentToString(doc, false);
    }

    public static String documentToString(Document doc, boolean prettyPrint) {
        if (doc == null) {
            throw new NullPointerException("Can not transform a null document to a string.");
        }

        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
            if (prettyPrint) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // Pretty printing indents by two spaces.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
    
            // The transformer does not carry the DOCTYPE over from the DOM, so its identifiers are
            // copied into output properties.
            DocumentType documentType = doc.getDoctype();
            if (documentType != null) {
                if (documentType.getSystemId() != null)
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, documentType
                            .getSystemId());
                if (documentType.getPublicId() != null)
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, documentType
                            .getPublicId());
            }
    
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return result.getWriter().toString();
        }
        catch (TransformerException e) {
            throw new RuntimeException("Error converting XML document to string: " + e, e);
        }
    }

    public static String getUnPrefixedNodeName(final Node node) {
        String name = null;

        if (node != null) {
            // The local name is null for nodes created without namespace support, so the full,
            // possibly prefixed, node name is used. A null node gives null.
            name = ((node.getLocalName() == null) ? node.getNodeName() : node.getLocalName());
        }
        return name;
    }

    private DOMUtils() {
        // Intentionally block instantiation (utility class).
        throw new UnsupportedOperationException();
    }

}
