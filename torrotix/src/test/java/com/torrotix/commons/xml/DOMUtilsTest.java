/*
 * Exercises DOMUtils: loading documents from bytes, strings, readers and URLs, with or without an
 * explicit charset, writing them back as plain or indented text, and reading child elements, their
 * text as strings, numbers or booleans, and attributes. The temporary folder gives the URL case a
 * real file, and text reads the first <n> child of the root so each load is compared by one value.
 */
package com.torrotix.commons.xml;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DOMUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String text(Document doc) {
        return DOMUtils.getFirstChildText(doc.getDocumentElement(), "n");
    }

    @Test
    public void loadsFromStreamStringReaderAndUrl() throws Exception {
        // The e with acute and the euro sign take more than one byte in UTF-8, so each load must
        // decode the bytes as UTF-8 to match.
        String xml = "<r><n>caf\u00e9 \u20ac</n></r>";
        String value = "caf\u00e9 \u20ac";
        assertEquals(value, text(DOMUtils.loadDocument(new ByteArrayInputStream(xml.getBytes(UTF_8)))));
        assertEquals(value, text(DOMUtils.loadDocument(xml)));
        assertEquals(value, text(DOMUtils.loadDocument(new StringReader(xml))));
        File file = tmp.newFile("doc.xml");
        Files.write(file.toPath(), xml.getBytes(UTF_8));
        assertEquals(value, text(DOMUtils.loadDocument(file.toURI().toURL())));

        // the given charset decides, whatever the prolog says; bytes that do not decode become '?'
        byte[] latin = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><n>caf\u00e9</n></r>".getBytes(ISO_8859_1);
        // Encoded as ISO-8859-1, é is a single byte; with that charset given it decodes back even
        // though the prolog says UTF-8.
        assertEquals("caf\u00e9", text(DOMUtils.loadDocument(new ByteArrayInputStream(latin), ISO_8859_1)));
        // Without a charset the same byte is read as UTF-8, where it is not a valid sequence, so
        // it comes back as '?'.
        assertEquals("caf?", text(DOMUtils.loadDocument(new ByteArrayInputStream(latin))));
    }

    @Test
    public void documentToStringPlainAndPretty() throws Exception {
        Document doc = DOMUtils.loadDocument("<!DOCTYPE r SYSTEM \"r.dtd\"><r><n>x &amp; y</n></r>");
        String plain = DOMUtils.documentToString(doc);
        // The plain output starts with a prolog that declares UTF-8 and standalone="no".
        assertTrue(plain, plain.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"));
        // The doctype survives loading and is written back with its system id.
        assertTrue(plain, plain.contains("<!DOCTYPE r SYSTEM \"r.dtd\">"));
        // Text is escaped again on output, so & comes back as &amp;.
        assertTrue(plain, plain.endsWith("<r><n>x &amp; y</n></r>"));

        String pretty = DOMUtils.documentToString(DOMUtils.loadDocument("<r><n><m>1</m></n></r>"), true);
        // Pretty output indents two spaces per level and breaks lines with \n.
        assertTrue(pretty, pretty.contains("<r>\n  <n>\n    <m>1</m>\n  </n>\n</r>"));
    }

    @Test
    public void elementTextAndAttributeHelpers() throws Exception {
        Element r = DOMUtils.loadDocument("<r id=\"7\"><a> 1 </a><!-- c --><b>true</b><a>x<![CDATA[<y>]]></a><c/></r>")
                .getDocumentElement();
        // Comments are skipped, CDATA joins the text next to it, surrounding spaces are kept, and
        // an empty element gives an empty string.
        assertEquals(Arrays.asList(" 1 ", "true", "x<y>", ""), DOMUtils.getChildElementValues(r));
        assertEquals(Arrays.asList(" 1 ", "x<y>"), DOMUtils.getChildElementValues(r, "a"));
        assertEquals("a", DOMUtils.getFirstChildElement(r).getTagName());
        assertEquals("b", DOMUtils.getFirstChild(r, "b").getTagName());
        assertNull(DOMUtils.getFirstChild(r, "z"));
        assertNull(DOMUtils.getFirstChildText(r, "z"));
        assertTrue(DOMUtils.getFirstChildTextAsBoolean(r, "b"));
        // The first <a> holds " 1 ", so the Long is read after its spaces are trimmed.
        assertEquals(Long.valueOf(1), DOMUtils.tryGetFirstChildTextAsLong(r, "a"));
        assertEquals(Integer.valueOf(1), DOMUtils.tryGetChildTextAsInteger(DOMUtils.getChildElementArray(r, "a")[0]));
        // The second <a> holds x<y>, not a number, so the try variant answers null.
        assertNull(DOMUtils.tryGetChildTextAsInteger(DOMUtils.getChildElementArray(r, "a")[1]));
        // The empty <c/> gives null from the boolean try variant.
        assertNull(DOMUtils.tryGetChildTextAsBoolean(DOMUtils.getFirstChild(r, "c")));
        assertEquals(7, DOMUtils.getChildTextAsInteger(DOMUtils.loadDocument("<i>7</i>").getDocumentElement()));
        assertEquals("7", DOMUtils.getAttribute(r, "id"));
        // A missing attribute gives null, not the empty string Element.getAttribute returns.
        assertNull(DOMUtils.getAttribute(r, "missing"));
    }
}
