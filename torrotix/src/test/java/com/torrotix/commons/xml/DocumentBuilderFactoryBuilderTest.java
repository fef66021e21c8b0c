/*
 * Checks parser settings from DocumentBuilderFactoryBuilder. By default an external entity
 * pointing at a local file is left unread, both by a factory from the builder and by
 * DOMUtils.loadDocument, and turning DOCTYPE declarations off makes that document fail to parse.
 * With schema validation on, an inline XSD given through JAXP attributes accepts a valid document,
 * and an error handler that rethrows turns an invalid one into an exception.
 */
package com.torrotix.commons.xml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentBuilderFactoryBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void externalEntityIsNotRead() throws Exception {
        File secret = tmp.newFile("secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(UTF_8));
        // The entity's system id is the file's URI, so if it were resolved the file's text would
        // appear between the brackets.
        String xml = "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toURI() + "\">]><r>[&x;]</r>";

        // the defaults (as DOMUtils parses): the entity is left unread
        assertEquals("[]", DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent());
        assertEquals("[]", DOMUtils.loadDocument(xml).getDocumentElement().getTextContent());

        // with DOCTYPE declarations disallowed the document is refused
        try {
            // With docTypeDecl(false) the DOCTYPE alone makes the parse throw SAXException,
            // whatever the entity holds.
            DocumentBuilderFactoryBuilder.newBuilder().docTypeDecl(false).newDocumentBuilderFactory().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            fail("DOCTYPE accepted");
        }
        catch (SAXException expected) {
        }
    }

    @Test
    public void schemaValidationReportsInvalidDocument() throws Exception {
        DocumentBuilderFactory factory =
            DocumentBuilderFactoryBuilder.newBuilder().schemaValidation(true).newDocumentBuilderFactory();
        factory.setNamespaceAware(true);
        String xsd = "<xs:schema xmlns:xs='" + XMLConstants.W3C_XML_SCHEMA_NS_URI + "'>"
            + "<xs:element name='r' type='xs:int'/></xs:schema>";
        // Schema language and schema source are the standard JAXP attribute names for validating
        // against an XSD.
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", new InputSource(new StringReader(xsd)));
        DocumentBuilder builder = factory.newDocumentBuilder();
        // DefaultHandler.error does nothing, so this override rethrows to make a validation error
        // end the parse.
        builder.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        assertEquals("42", builder.parse(new InputSource(new StringReader("<r>42</r>"))).getDocumentElement()
                .getTextContent());
        try {
            // abc is not an xs:int, so parsing must fail.
            builder.parse(new InputSource(new StringReader("<r>abc</r>")));
            fail("invalid document accepted");
        }
        catch (SAXParseException expected) {
        }
    }
}
