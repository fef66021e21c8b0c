/*
 * Base for element handlers: the name given at construction is the tag name MarshallEngine matches
 * to call this unmarshall.
 */
package com.torrotix.commons.xml;

import org.w3c.dom.Element;

public abstract class XmlMarshaller {

    private String name = null;

    protected XmlMarshaller(String name) {
        super();

        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public abstract void unmarshall(Element element, Context context) throws MarshallingRuntimeException;
}
