/*
 * Tests the marshall package in two parts. Marshallers registered on a MarshallingEngine recurse
 * through context.getEngine() and keep a running sum on the context stack: sum pushes 0 and
 * unmarshalls its children, and each n pops the total and pushes it plus its own value, so 2 and
 * 40 leave 42. NameHelper, a BaseXMLHelper, writes strings as <name> elements inside <names> and
 * reads them back, and the helper test checks that round trip.
 */
package com.torrotix.commons.xml.marshall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.torrotix.commons.xml.DOMUtils;

public class MarshallingEngineTest {

    /** Names as &lt;name&gt; elements in a &lt;names&gt; collection; an empty name reads as null. */
    private static class NameHelper extends BaseXMLHelper<String> {
        @Override
        public String getObjectElementName() {
            return "name";
        }

        @Override
        public String getObjectCollectionElementName() {
            return "names";
        }

        public Element toXML(String object, Document doc) {
            return createTextElement(doc, getObjectElementName(), object);
        }

        public String toObject(Element element) {
            String text = DOMUtils.getChildText(element);
            // An empty element reads as null, which toObjectList leaves out, so an empty name
            // written out does not come back in the list.
            return text.length() == 0 ? null : text;
        }
    }

    @Test
    public void marshallersRecurseThroughTheContextEngine() {
        MarshallingEngine engine = new MarshallingEngine() {
        };
        engine.registerMarshaller(new XmlMarshallerBase("sum") {
            @Override
            public void unmarshall(Element node, MarshallingContext context) {
                context.push(0);
                context.getEngine().unmarshallChildElements(node, context);
            }
        });
        engine.registerMarshaller(new XmlMarshallerBase("n") {
            @Override
            public void unmarshall(Element node, MarshallingContext context) {
                context.push((Integer) context.pop() + DOMUtils.getChildTextAsInteger(node));
            }
        });

        MarshallingContext context = new MarshallingContext();
        // The space between the n elements is text, not an element, so only the two n marshallers
        // change the sum.
        engine.unmarshall(new ByteArrayInputStream("<sum><n>2</n> <n>40</n></sum>".getBytes(UTF_8)), context);
        assertEquals(42, context.pop());

        try {
            engine.unmarshall(new ByteArrayInputStream("<product/>".getBytes(UTF_8)), new MarshallingContext());
            fail("unregistered element");
        }
        catch (MarshallingRuntimeException e) {
            // The engine wraps its failure to find a marshaller for product as an
            // IllegalStateException inside a MarshallingRuntimeException.
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }

    @Test
    public void helperRoundTripsObjectsThroughXml() throws Exception {
        NameHelper helper = new NameHelper();
        String xml = DOMUtils.documentToString(helper.toXML(new String[] { "a<b", "c", "" }));
        // A name containing markup is written as CDATA, and the empty name as an empty element.
        assertTrue(xml, xml.endsWith("<names><name><![CDATA[a<b]]></name><name>c</name><name/></names>"));

        List<String> names = helper.toObjectList(DOMUtils.loadDocument(xml));
        assertEquals(Arrays.asList("a<b", "c"), names);
        // toObjectList gives the same list from the document or from its root element.
        assertEquals(names, helper.toObjectList(DOMUtils.loadDocument(xml).getDocumentElement()));
        // A single name written as its own document and read back keeps its ampersand.
        assertEquals("x & y", helper.toObject(DOMUtils.loadDocument(DOMUtils.documentToString(helper.toXML("x & y")))));
        try {
            // toObject refuses a document whose root is the names collection rather than a single
            // name.
            helper.toObject(DOMUtils.loadDocument(xml));
            fail("collection read as one object");
        }
        catch (IllegalArgumentException expected) {
        }
    }
}
