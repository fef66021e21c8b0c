package com.torrotix.commons.xml.marshall;

import org.w3c.dom.Element;

/**
 * Base class for xml unmarshallers.
 */
public abstract class XmlMarshallerBase {
    // == Attributes ============================================================

    private String name;
    
    // == Construction ==========================================================

    protected XmlMarshallerBase(String name) {
        // The name is the tag that MarshallingEngine uses to pick this marshaller.
        this.name = name;
    }

    // == Accessors =============================================================

    public String getName() {
        return this.name;
    }

    // == Methods ===============================================================

    /**
     * Process an element of the input.
     * @param node the node to process
     * @param context the marshalling context
     */
    abstract public void unmarshall(Element node, MarshallingContext context)
    throws MarshallingRuntimeException;
}
