package com.torrotix.commons.xml.marshall;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface for a helper that can be used for marshalling/ unmarshalling XML.
 */
public interface XMLHelper<T> {
    
    /**
     * Get an XML document representation of an array of objects.
     *
     * @param array the objects to represent
     * @return xml document containing the objects
     * @exception ParserConfigurationException if a parser cannot be created.
     */
    public Document toXML(T[] array)
    throws ParserConfigurationException;
    
    /**
     * Get an XML element representation of an array of objects.
     *
     * @param array the objects to represent
     * @param doc the document to create the element for
     * @return element containing the objects
     */
    public Element toXML(T[] array, Document doc);

    /**
     * Get an XML representation of an object
     *
     * @return xml document for the object
     * @exception ParserConfigurationException if a parser cannot be created.
     */
    public Document toXML(T object)
    throws ParserConfigurationException;
    
    /**
     * Get an XML representation of an object
     *
     * @return xml element for the object
     */
    public Element toXML(T object, Document doc);

    /**
     * Instance the corresponding object from an XML representation of it.
     *
     * @param element element representation the object
     * @return object corresponding to the xml represenation
     */
    public T toObject(Element element);

    /**
     * Instance the corresponding object from an XML representation of it.
     *
     * @param doc The xml document containing an xml representation of the element.
     * @return object corresponding to the xml represenation
     */
    public T toObject(Document doc);
    
    /**
     * Instantiate a list of objects from an XML element.
     *
     * @return a list of objects
     */
    public List<T> toObjectList(Element element);
    
    /**
     * Instantiate a list of objects from an XML document.
     * @param doc the root document containing a set of object elements
     * @return a list of objects
     */
    public List<T> toObjectList(Document doc);
}
