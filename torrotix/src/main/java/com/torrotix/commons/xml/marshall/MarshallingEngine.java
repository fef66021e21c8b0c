/*
 * Parses XML and hands each element to the marshaller registered under its tag name, with the
 * name-to-marshaller map as its only state. Marshallers must be registered first; a stream is
 * parsed and its root element dispatched, and marshallers can pass an element to
 * unmarshallChildElements to dispatch its element children with the same context.
 */
package com.torrotix.commons.xml.marshall;

import com.torrotix.commons.xml.DOMUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MarshallingEngine {
    // == Attributes ==========================================================

    private Map name2marshaller;

    // == Construction =========================================================

    protected MarshallingEngine() {
        this.name2marshaller = new HashMap();
    }

    // == Methods ===============================================================

    /**
     * Register a marshaller.
     * @param marshaller
     */
    public void registerMarshaller(XmlMarshallerBase marshaller) {
        // A later marshaller with the same name replaces the earlier one; the name must equal the
        // tag name, including any prefix.
        this.name2marshaller.put(marshaller.getName(), marshaller);
    }

    /**
     * Unmarshall the data from an input stream into the objects associated with
     * the context.
     * @param inStream
     * @param context
     */
    public void unmarshall(
            InputStream inStream,
            MarshallingContext context)
    throws MarshallingRuntimeException {

        // A null stream is ignored: nothing is parsed and the context is left untouched.
        if (inStream != null) {
            try {
                Document doc = DOMUtils.loadDocument(inStream);
                Element rootElement = doc.getDocumentElement();
                
                unmarshall(rootElement, context);
            }
            catch (Exception e) {
                // Every exception is wrapped here, including parse errors, the
                // IllegalStateException for an unregistered tag and exceptions thrown by the
                // marshaller.
                throw new MarshallingRuntimeException(e);
            }
        }
    }

    public void unmarshall(Element element, MarshallingContext context)
    throws MarshallingRuntimeException {
        
        XmlMarshallerBase marshaller;
        marshaller = getMarshaller(element);
        if (marshaller == null) {
            throw new IllegalStateException("Marshaller not registered for element: "
                + element.getTagName());
        }
        
        // The engine is stored on the context so the marshaller can reach it for nested elements.
        context.setEngine(this);
        marshaller.unmarshall(element, context);
    }
    
    public void unmarshallChildElements(Element element, MarshallingContext context)
    throws MarshallingRuntimeException {
        NodeList childNodeList = element.getChildNodes();
        Node childNode = null;
        
        for (int i = 0; i < childNodeList.getLength(); i++) {
            childNode = childNodeList.item(i);
            
            // Text, comment and other non-element children are skipped; element children go in
            // document order.
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                unmarshall((Element) childNode, context);
            }
        }
    }

    public XmlMarshallerBase getMarshaller(Element element) {
        // Null when no marshaller is registered for the tag.
        return (XmlMarshallerBase) this.name2marshaller.get(
            element.getTagName());
    }
}
