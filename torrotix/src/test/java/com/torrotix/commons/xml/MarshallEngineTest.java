/*
 * Tests dispatch in MarshallEngine. The order marshaller pushes a list on the shared Context and
 * asks the engine to unmarshall its children, and each line marshaller adds its text to the list
 * on top of the stack, so one document leaves exactly one list behind. An element with no
 * registered marshaller must end in a MarshallingRuntimeException whose cause names that element.
 */
package com.torrotix.commons.xml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

public class MarshallEngineTest {

    @Test
    @SuppressWarnings("unchecked")
    public void dispatchesEachElementToItsMarshaller() {
        final MarshallEngine engine = new MarshallEngine() {
        };
        engine.registerMarshaller(new XmlMarshaller("order") {
            @Override
            public void unmarshall(Element element, Context context) {
                context.push(new ArrayList<String>());
                engine.unmarshallChildElements(element, context);
            }
        });
        engine.registerMarshaller(new XmlMarshaller("line") {
            @Override
            public void unmarshall(Element element, Context context) {
                ((List<String>) context.get()).add(DOMUtils.getChildText(element));
            }
        });

        Context context = new Context();
        // The bare text between the two lines is not dispatched; only the line elements add to the
        // list.
        engine.unmarshall(new ByteArrayInputStream("<order><line>a</line>text<line>b</line></order>".getBytes(UTF_8)), context);
        assertEquals(1, context.getSize());
        assertEquals(Arrays.asList("a", "b"), context.pop());

        try {
            engine.unmarshall(new ByteArrayInputStream("<order><other/></order>".getBytes(UTF_8)), new Context());
            fail("unregistered element");
        }
        catch (MarshallingRuntimeException e) {
            // The cause's message must name the unregistered element other.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("other"));
        }
    }
}
