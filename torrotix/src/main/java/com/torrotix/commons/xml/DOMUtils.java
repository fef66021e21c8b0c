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

public class DOMUtils {
    // static fields
    /**
     * Log4j Logger for this class.
     */
    private static final Logger log = Logger.getLogger(DOMUtils.class);
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * One builder per thread, because a DocumentBuilder is not safe to share between threads. The
     * factory comes from DocumentBuilderFactoryBuilder rather than a plain newInstance call.
     */
    private static final ThreadLocal<DocumentBuilder> builder = new ThreadLocal<DocumentBuilder>() {
        @Override
        protected DocumentBuilder initialValue() {
            try {
                DocumentBuilderFactoryBuilder dbfb = DocumentBuilderFactoryBuilder.newBuilder();

                DocumentBuilderFactory dbf = dbfb.newDocumentBuilderFactory();

                return dbf.newDocumentBuilder();
            }
            catch (ParserConfigurationException e) {
                // A configuration failure surfaces as an unchecked exception from the first get()
                // on each thread.
                throw new RuntimeException(e);
            }
        }
    };

    // methods
    private static byte[] getDefaultCharsetBytes(String s) {
        try {
            // UTF-8 is always supported by the JVM, so the catch below cannot be reached in
            // practice.
            return s.getBytes(DEFAULT_CHARSET.name());
        }
        catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gets the children element values.
     * @param element the element
     *
     * @return List<String> a list with the text values of the child Elements.
     */
    public static List<String> getChildElementValues(Element element) {
        List<String> result = new ArrayList<String>();

        // Text is concatenated per child, so mixed or split text nodes come back as one string.
        List<Element> childElements = DOMUtils.getChildElementList(element);

        for (Element child : childElements) {
            result.add(DOMUtils.getChildText(child));
        }
        return result;
    }

    /**
     * Gets the child element values.
     * @param element the element
     * @param childname the childname
     *
     * @return List<String> a list with the text values of the child Elements.
     */
    public static List<String> getChildElementValues(Element element, String childname) {
        List<String> result = new ArrayList<String>();

        List<Element> childElements = DOMUtils.getChildElementList(element, childname);

        for (Element child : childElements) {
            result.add(DOMUtils.getChildText(child));
        }
        return result;
    }

    /**
     * @param element element with parent nodes.
     * @return List<Element> Returns all child elements for the element specified.
     */
    public static List<Element> getChildElementList(Element element) {
        List<Element> result = new ArrayList<Element>();
        NodeList childList = element.getChildNodes();

        // Text, comment and processing-instruction nodes are skipped; only elements are kept, in
        // document order.
        for (int i = 0; i < childList.getLength(); i++) {
            if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) childList.item(i));
            }
        }

        return result;
    }

    /**
     * @param element element with parent nodes.
     * @return List<Element> Returns all child elements with the given name for the element specified.
     */
    public static List<Element> getChildElementList(Element element, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList childList = element.getChildNodes();

        for (int i = 0; i < childList.getLength(); i++) {
            // Matching uses the local name when there is one, so "ns:item" and "item" both match
            // "item". A non-element child whose name equals the argument would fail the cast
            // below.
            if (DOMUtils.getUnPrefixedNodeName(childList.item(i)).equals(name)) {
                result.add((Element) childList.item(i));
            }
        }

        return result;
    }

    /**
     * @param element element with parent nodes.
     * @return Element[] Returns all child elements with the given name for the element specified.
     */
    public static Element[] getChildElementArray(Element element, String name) {
        List<Element> resultList = DOMUtils.getChildElementList(element, name);

        return resultList.toArray(new Element[0]);
    }

    /**
     * @param element element with text child.
     * @return String Returns the text in the child of the element specified.
     */
    public static String getChildText(Element element) throws DOMException {
        // Only direct text and CDATA children are joined; text inside nested elements is ignored.
        // No trimming is done, so surrounding whitespace is kept.
        StringBuilder result = new StringBuilder();
        NodeList childNodeList = element.getChildNodes();

        for (int i = 0; i < childNodeList.getLength(); i++) {
            final Node node = childNodeList.item(i);
            final short type = node.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                result.append(node.getNodeValue());
            }
        }

        return result.toString();
    }

    public static boolean getChildTextAsBoolean(Element element) throws DOMException {
        // Any text other than a case-insensitive "true", including the empty string, gives false.
        return Boolean.parseBoolean(DOMUtils.getChildText(element));
    }

    public static Boolean tryGetChildTextAsBoolean(Element element) throws DOMException {
        Boolean result = null;
        // Trimmed whitespace-only text gives null, which tells "absent" apart from false.
        String text = DOMUtils.getChildText(element).trim();

        if (text.length() > 0) {
            result = Boolean.valueOf(text);
        }

        return result;
    }

    public static int getChildTextAsInteger(Element element) throws DOMException {
        // No trim is done here, so surrounding whitespace throws NumberFormatException.
        return Integer.parseInt(DOMUtils.getChildText(element));
    }

    public static Integer tryGetChildTextAsInteger(Element element) throws DOMException {
        Integer result = null;
        String text = DOMUtils.getChildText(element).trim();

        if (text.length() > 0) {
            try {
                // Unparseable text yields null here, unlike the Long variant, which lets
                // NumberFormatException propagate.
                result = Integer.valueOf(text);
            }
            catch (NumberFormatException swallow) {
                // ignore
            }
        }

        return result;
    }

    public static long getChildTextAsLong(Element element) throws DOMException {
        return Long.parseLong(DOMUtils.getChildText(element));
    }

    public static Long tryGetChildTextAsLong(Element element) throws DOMException {
        Long result = null;
        String text = DOMUtils.getChildText(element).trim();

        if (text.length() > 0) {
            // A value that does not parse, for example "1.5", throws NumberFormatException and is
            // not turned into null.
            result = Long.valueOf(text);
        }

        return result;
    }

    /**
     * @param element
     *            element with text/CDATA child.
     * @param name
     *            the name of the child.
     * @return Element Returns the child of the parent.
     */
    public static Element getFirstChild(Element element, String name) {
        Element result = null;

        List<Element> childList = DOMUtils.getChildElementList(element, name);

        if (childList.size() >= 1) {
            result = childList.get(0);
        }

        return result;
    }

    /**
     * @param element
     *            element with text/CDATA child.
     * @param name
     *            the name of the child.
     * @return String Returns the text/CDATA in the child of the element specified.
     */
    public static String getFirstChildText(Element element, String name) {
        String text = null;

        List<Element> childList = DOMUtils.getChildElementList(element, name);

        // The first matching child wins; later duplicates are ignored. Null is returned when no
        // child matches.
        if (childList.size() >= 1) {
            Element child = childList.get(0);

            if (child != null) {
                text = DOMUtils.getChildText(child);
            }
        }

        return text;
    }

    public static boolean getFirstChildTextAsBoolean(Element element, String name) {
        // A missing child gives null text, which parseBoolean treats as false.
        return Boolean.parseBoolean(DOMUtils.getFirstChildText(element, name));
    }

    public static Boolean tryGetFirstChildTextAsBoolean(Element element, String name) {
        Boolean result = null;
        String text = DOMUtils.getFirstChildText(element, name);

        if (text != null) {
            // Not trimmed: " true " gives false, while a present but empty child gives false
            // rather than null.
            result = Boolean.valueOf(text);
        }

        return result;
    }

    public static long getFirstChildTextAsLong(Element element, String name) {
        // A missing child passes null, and parseLong throws NumberFormatException for null.
        return Long.parseLong(DOMUtils.getFirstChildText(element, name));
    }

    public static Long tryGetFirstChildTextAsLong(Element element, String name) {
        Long result = null;
        String text = DOMUtils.getFirstChildText(element, name);

        if (text != null && text.trim().length() > 0) {
            try {
                result = Long.valueOf(text.trim());
            }
            catch (NumberFormatException swallow) {
                // ignore
            }
        }

        return result;
    }

    public static int getFirstChildTextAsInteger(Element element, String name) {
        return Integer.parseInt(DOMUtils.getFirstChildText(element, name));
    }

    public static Integer tryGetFirstChildTextAsInteger(Element element, String name) {
        Integer result = null;
        String text = DOMUtils.getFirstChildText(element, name);

        if (text != null && text.trim().length() > 0) {
            // Text that is present but non-numeric throws NumberFormatException.
            result = Integer.valueOf(text.trim());
        }

        return result;
    }

    /**
     * @param element element with element child.
     * @return Element Returns the first child Element of the element specified.
     */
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

    /**
     * @param element
     *            element with attributes.
     * @param attrib
     *            name of the attribute to return.
     * @return String Returns the value of the attribute specified.
     */
    public static String getAttribute(Element element, String attrib) {
        String value = null;

        // The lookup is by qualified name; a missing attribute gives null, whereas
        // Element.getAttribute would give "".
        Node attribNode = element.getAttributes().getNamedItem(attrib);
        if (attribNode != null) {
            value = attribNode.getNodeValue();
        }

        return value;
    }

    public static Document loadDocument(InputStream in, final CharsetDecoder dec) throws ParserConfigurationException, SAXException,
            IOException {
        // The stream is closed in every case, even when an argument check throws, so the caller
        // gives up ownership of it.
        try {
            if (in == null) {
                throw new IllegalArgumentException("The parameter in must be non-null.");
            }
            if (dec == null) {
                throw new IllegalArgumentException("The parameter dec must be non-null.");
            }
            DocumentBuilder builder = DOMUtils.getBuilder();
            // Wrapping the stream in a Reader makes the decoder decide the characters, so any
            // encoding declared in the XML prolog is not used for decoding.
            return builder.parse(new InputSource(new InputStreamReader(in, dec)));
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // A failure to close is only logged, so it never hides the parse result or the
                    // parse exception.
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn(e.toString(), e);
                    }
                }
            }
        }
    }

    /**
     * Hardens the given factory.
     *
     * @param factory
     *            The {@link DocumentBuilderFactory} to harden.
     */
    public static void hardenFactory(DocumentBuilderFactory factory) {
        DocumentBuilderFactoryBuilder.hardenFactory(factory);
    }

    public static Document loadDocument(InputStream in, final Charset cs) throws ParserConfigurationException, IOException, SAXException {
        // A fresh decoder per call, because CharsetDecoder holds state and is not thread safe.
        final CharsetDecoder dec = cs.newDecoder();
        // replace malformed or unmappable input with '?'
        dec.onMalformedInput(CodingErrorAction.REPLACE);
        dec.onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Bad byte sequences become "?" instead of failing the parse.
        dec.replaceWith("?");

        return DOMUtils.loadDocument(in, dec);
    }

    public static Document loadDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return DOMUtils.loadDocument(in, DOMUtils.DEFAULT_CHARSET);
    }

    /** Convenience method for loading a document from a URL using the default INPUT encoding. */
    public static Document loadDocument(URL url) throws ParserConfigurationException, SAXException, IOException {
        InputStream in = url.openStream();
        return DOMUtils.loadDocument(in, DOMUtils.DEFAULT_CHARSET);
    }

    /** Convenience method for loading a document from a string using the default INPUT encoding. */
    public static Document loadDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        // The string is encoded to UTF-8 and then decoded as UTF-8, so the round trip keeps every
        // character.
        ByteArrayInputStream in = new ByteArrayInputStream(DOMUtils.getDefaultCharsetBytes(xml));
        return DOMUtils.loadDocument(in, DOMUtils.DEFAULT_CHARSET);
    }

    public static Document loadDocument(Reader reader) throws SAXException, ParserConfigurationException, IOException {
        StringBuilder s = new StringBuilder();
        char[] cbuf = new char[4096];
        int bytesRead = 0;

        while ((bytesRead = reader.read(cbuf)) != -1) {
            // The whole reader is buffered in memory, 4096 chars at a time, and is not closed
            // here.
            s.append(new String(cbuf, 0, bytesRead));
        }

        return DOMUtils.loadDocument(s.toString());
    }

    //
    // XML document convenience methods
    //

    /**
     * Convert the XML document into an InputStream. This internally is just a string and uses the default output (UTF-8) encoding.
     */
    public static InputStream documentToStream(Document doc) {

        if (doc == null) {
            throw new NullPointerException("Can not transform a null document to a stream.");
        }

        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult stream = new StreamResult(writer);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            // This method always indents and uses the transformer's default encoding declaration,
            // unlike documentToString.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(domSource, stream);

            // CRLF and lone CR become LF, so the output bytes do not depend on the platform's line
            // separator.
            final byte[] bytes = DOMUtils.getDefaultCharsetBytes(writer.toString().replaceAll("\r\n|\r", "\n"));
            return new ByteArrayInputStream(bytes);
        }
        catch (TransformerException e) {
            throw new RuntimeException("Error converting XML document to stream: " + e, e);
        }
    }

    /**
     * Convert the XML document into a non-pretty printed string using the default (UTF-8) OUTPUT encoding.
     */
    public static String documentToString(Document doc) {
        return DOMUtils.documentToString(doc, false);
    }

    /**
     * Convert the XML document into a string using the default(UTF-8) OUTPUT encoding.
     */
    public static String documentToString(Document doc, boolean prettyPrint) {

        if (doc == null) {
            throw new NullPointerException("Can not transform a null document to a string.");
        }

        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            transformer.setOutputProperty(OutputKeys.ENCODING, DOMUtils.DEFAULT_CHARSET.name());
            transformer.setOutputProperty(OutputKeys.STANDALONE, "no");

            if (prettyPrint) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // This is an implementation-specific property key; transformers that do not know
                // it may ignore it.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }

            // The doctype is copied by hand because the identity transform does not emit it from
            // the DOM source by itself.
            DocumentType documentType = doc.getDoctype();
            if (documentType != null) {
                if (documentType.getSystemId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, documentType.getSystemId());
                }
                if (documentType.getPublicId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, documentType.getPublicId());
                }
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

    /**
     * Returns null for a null node. Nodes built without namespace support have no local name, so
     * their full node name, prefix included, is used instead.
     */
    public static String getUnPrefixedNodeName(Node node) {
        String name = null;

        if (node != null) {
            name = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
        }

        return name;
    }

    /**
     * Gets a thread local {@link DocumentBuilder}, calling {@link DocumentBuilder#reset()} before it is returned.
     *
     * @return the thread's local {@link DocumentBuilder}
     */
    private static DocumentBuilder getBuilder() {
        final DocumentBuilder result = DOMUtils.builder.get();
        // A reset clears any state left on this thread's builder by an earlier parse.
        result.reset();
        return result;
    }

    /**
     * <p>
     * This class is not for normal creation.
     * </p>
     */
    private DOMUtils() {
        // Throwing here also blocks reflective construction.
        throw new UnsupportedOperationException();
    }
}
