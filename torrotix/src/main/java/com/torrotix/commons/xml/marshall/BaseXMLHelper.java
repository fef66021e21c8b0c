package com.torrotix.commons.xml.marshall;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class BaseXMLHelper<T> 
implements XMLHelper<T> {
    /**
     * The name of the XML Element that a T is represented by when marshalled to XML
     * @return the name of the xml element for a T
     */
    public abstract String getObjectElementName();
    
    /**
     * The name of the XML Element that a array of T are represented by when marshalled to XML
     * @return the name of the xml element for a collection of Ts
     */
    public abstract String getObjectCollectionElementName();
    
    /**
     * Instantiate an object from an XML document.
     *
     * @param doc the xml doc.
     */
    public T toObject(Document doc) {
        // The root element name must match exactly, so a namespace prefix on the root causes a
        // rejection.
        Element element = doc.getDocumentElement();
        if (!element.getNodeName().equals(getObjectElementName())) {
            throw new IllegalArgumentException("XML Document to unmarshal a object from document, must have a root "
                    + "element of " + getObjectElementName() + " and not " + element.getNodeName());
        }

        return toObject(element);
    }
    
    /**
     * Instantiate a list of objects from an XML element.
     * @param element the element containing a set of object elements
     * @return a list of objects
     */
    public List<T> toObjectList(Element element) {
        if (!element.getNodeName().equals(getObjectCollectionElementName())) {
            throw new IllegalArgumentException("XML Document to unmarshal object array from "
                    + "element, must have a root element of "
                    + getObjectCollectionElementName() + " and not " + element.getNodeName());
        }

        List<T> list = new ArrayList<T>();

        // Only direct children named getObjectElementName() are converted. Objects that toObject
        // returns as null are dropped, so the list can be shorter than the element count.
        for (Element childElement 
                : DOMUtils.getChildElementArray(element, getObjectElementName())) {
            T child = toObject(childElement);
            if (child != null) {
                list.add(child);
            }
        }

        return list;
    }
    
    /**
     * Instantiate a list of objects from an XML document.
     *
     * @param doc the xml doc
     */
    public List<T> toObjectList(Document doc) {
        Element docElement = doc.getDocumentElement();
        if (!docElement.getNodeName().equals(getObjectCollectionElementName())) {
            throw new IllegalArgumentException("XML Document to unmarshal object array from "
                    + "document, must have a root element of " + getObjectCollectionElementName() + " and not "
                    + docElement.getNodeName());
        }

        List<T> list = new ArrayList<T>();

        // Same filtering as toObjectList(Element): matching child names only, with null results
        // skipped.
        Element[] elementArray = DOMUtils.getChildElementArray(docElement, getObjectElementName());
        for (Element element : elementArray) {
            T object = toObject(element);
            if (object != null) {
                list.add(object);
            }
        }

        return list;
    }

    /**
     * Create an XML representation for an object
     *
     * @param object object to convert to XML
     */
    public Document toXML(T object) 
    throws ParserConfigurationException {
        // Each call builds a fresh factory and builder, and the new document holds only the
        // element made by toXML(object, doc).
        DocumentBuilderFactoryBuilder dbfb = DocumentBuilderFactoryBuilder.newBuilder();
        DocumentBuilderFactory factory = dbfb.newDocumentBuilderFactory();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element docElement = toXML(object, doc);

        doc.appendChild(docElement);
        return doc;
    }


    /**
     * Create an XML representation for an array of objects
     *
     * @param array objects to convert to XML
     */
    public Document toXML(T[] array) 
    throws ParserConfigurationException {
        DocumentBuilderFactoryBuilder dbfb = DocumentBuilderFactoryBuilder.newBuilder();
        DocumentBuilderFactory factory = dbfb.newDocumentBuilderFactory();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element docElement = toXML(array, doc);

        doc.appendChild(docElement);
        return doc;
    }

    /**
     * Create a dom Element representation for an array of objects.
     *
     * @return org.w3c.dom.Element containing an element for each object
     */
    public Element toXML(T[] array, Document doc) {
        Element element =  doc.createElement(getObjectCollectionElementName());
        // A null array throws NullPointerException, and an empty array yields an empty collection
        // element.
        for (T object : array) {
            Element childElement = toXML(object, doc);
            element.appendChild(childElement);
        }
        return element;
    }

    /**
     * Create a dom Element representation from a name and value pair.
     *
     * @param doc theXML document to create the element for.
     * @param name the name
     * @param value text value of the element.
     *
     * @return org.w3c.dom.Element set to a tagName name and its text content.
     */
    protected Element createTextElement(Document doc, String name, String value) {
        // A null value gives an element with no children. An empty value gives an empty text node.
        Element element =  doc.createElement(name);
        
        /**
         * Check to see if the value contains special symbols that must
         * be escaped.  If so, output value as CDATA.
         */
        if (value != null) {
            char[] chars = value.toCharArray();
            boolean escape = false;
            // scan for reserved characters.
            for (int i = 0; i < chars.length && !escape; ++i) {
                char c = chars[i];
                escape = (c == '<' || c == '>' || c == '\'' || c == '"' || c == '&');
            }
    
            if (escape) {
                // A value containing "]]>" cannot be held by a single CDATA section.
                element.appendChild(doc.createCDATASection(value));
            } else {
                element.appendChild(doc.createTextNode(value));
            }
        }

        return element;
    }
}
