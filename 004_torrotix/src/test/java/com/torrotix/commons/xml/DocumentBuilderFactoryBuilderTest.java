package com.torrotix.commons.xml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocumentBuilderFactoryBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void externalEntityIsNotRead() throws Exception {
        File secret = tmp.newFile("secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(UTF_8));
        String xml = "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toURI() + "\">]><r>[&x;]</r>";

        // the defaults (as DOMUtils parses): the entity is left unread
        assertEquals("[]", DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent());
        assertEquals("[]", DOMUtils.loadDocument(xml).getDocumentElement().getTextContent());

        // with DOCTYPE declarations disallowed the document is refused
        try {
            DocumentBuilderFactoryBuilder.newBuilder().docTypeDecl(false).newDocumentBuilderFactory().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            fail("DOCTYPE accepted");
        }
        catch (SAXException expected) {
        }
    }
}
