/*
 * Parses XML and dispatches each element to the marshaller registered under its tag name. A stream
 * is loaded through DOMUtils and its root element is unmarshalled. unmarshallChildElements applies
 * the same dispatch to each element child in document order, passing the same Context along. Every
 * marshaller must be registered before unmarshalling, because an unregistered tag throws
 * IllegalStateException.
 */
package com.torrotix.commons.xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MarshallEngine {

    /**
     * Maps a tag name to an XmlMarshaller; registering another marshaller under an existing name
     * replaces the earlier one.
     */
    private Map name2marshaller;

    protected MarshallEngine() {
        super();

        name2marshaller = new HashMap();
    }

    public void registerMarshaller(XmlMarshaller marshaller) {
        name2marshaller.put(marshaller.getName(), marshaller);
    }

    public void unmarshall(InputStream inStream, Context context) throws MarshallingRuntimeException {
        if (inStream != null) {
            try {
                Document doc = DOMUtils.loadDocument(inStream);
                Element rootElement = doc.getDocumentElement();

                this.unmarshall(rootElement, context);
            } catch (Exception e) {
                throw new MarshallingRuntimeException(e);
            }
        }
    }

    public void unmarshall(Element element, Context context) throws MarshallingRuntimeException {
        XmlMarshaller marshaller = getMarshaller(element);

        if (marshaller == null) {
            throw new IllegalStateException("Marshaller not registered for element: " + element.getTagName());
        }

        marshaller.unmarshall(element, context);
    }

    public void unmarshallChildElements(Element element, Context context) throws MarshallingRuntimeException {
        NodeList childNodeList = element.getChildNodes();
        Node childNode = null;

        for (int i = 0; i < childNodeList.getLength(); i++) {
            childNode = childNodeList.item(i);

            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                this.unmarshall((Element) childNode, context);
            }
        }
    }

    public XmlMarshaller getMarshaller(Element element) {
        return (XmlMarshaller)this.name2marshaller.get(element.getTagName());
    }
}
