package com.torrotix.commons.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class XMLUtilsTest {

    @Test
    public void escapesMarkupAndNonAsciiAndDropsForbiddenCharacters() {
        assertEquals("a&lt;b&gt;&amp;&quot;&#x27;&#x9;&#xe9;&#x85;&#x1f600;z",
                XMLUtils.escapeString("a<b>&\"'\t\u00e9\u0085\uD83D\uDE00\u0001\u007f\u0090\uFFFE\uD800z"));
        assertEquals("(null)", XMLUtils.escapeStringAndNull(null));
        assertArrayEquals("&lt;b".toCharArray(), XMLUtils.escapeChars("a<bc".toCharArray(), 1, 2));
    }

    @Test
    public void filterReaderRemovesCharactersXml10Forbids() throws Exception {
        String in = "<r>a\u0000b\u0001\tc\r\n\uFFFE\uFFFF\u00e9\uD83D\uDE00d</r>";
        assertEquals("<r>ab\tc\r\n\u00e9\uD83D\uDE00d</r>", IOUtils.toString(new Xml1_0FilterReader(new StringReader(in))));
        Xml1_0FilterReader oneByOne = new Xml1_0FilterReader(new StringReader("\u0000a\u0001"));
        assertEquals('a', oneByOne.read());
        assertEquals(-1, oneByOne.read());
        assertEquals("x", DOMUtils.loadDocument(new Xml1_0FilterReader(new StringReader("<r>\u0002x\u0003</r>")))
                .getDocumentElement().getTextContent());
    }
}
