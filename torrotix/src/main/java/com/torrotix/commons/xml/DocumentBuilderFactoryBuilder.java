package com.torrotix.commons.xml;

import java.io.Serializable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

/**
 * This class creates DocumentBuilderFactory instances.
 *
 */
public class DocumentBuilderFactoryBuilder implements Cloneable, Serializable {

    // Constants ************************************************************************************

    /** Serialization version marker */
    protected static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(DocumentBuilderFactoryBuilder.class);

    // Static ***************************************************************************************

    public static DocumentBuilderFactoryBuilder newBuilder() {
        return new DocumentBuilderFactoryBuilder();
    }

    /**
     * Applies the default settings to the caller's factory in place.
     */
    public static void hardenFactory(final DocumentBuilderFactory factory) {
        DocumentBuilderFactoryBuilder builder = newBuilder();
        builder.applyTo(factory);
    }

    // Members **************************************************************************************

    boolean disableExternalResources = true;
    /**
     * Defaults: external resources are blocked, DOCTYPE declarations are allowed, and schema
     * validation is off. hardenFactory and loadDocument use exactly these.
     */
    boolean disallowDocTypeDecl = false;
    boolean enableSchemaValidation = false;

    // Constructors *********************************************************************************

    /**
     * Create a new instance.
     */
    protected DocumentBuilderFactoryBuilder() {
        // This space intentionally blank.
    }

    // Helper Methods *******************************************************************************

    public DocumentBuilderFactoryBuilder extenalResources(final boolean allow) {
        // Setters take "allow" and store its inverse. Each returns this so calls can be chained.
        disableExternalResources = !allow;
        return this;
    }

    public DocumentBuilderFactoryBuilder docTypeDecl(final boolean allow) {
        disallowDocTypeDecl = !allow;
        return this;
    }

    public DocumentBuilderFactoryBuilder schemaValidation(final boolean enable) {
        enableSchemaValidation = enable;
        return this;
    }

    public DocumentBuilderFactory newDocumentBuilderFactory() {
        // Each call makes a new factory, using the builder's settings at call time.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        applyTo(factory);

        return factory;
    }

    public void applyTo(DocumentBuilderFactory factory) {
        // XInclude is always off. Validation is on only with schema validation (which needs it to
        // report errors); a document's DOCTYPE is then validated as well.
        factory.setXIncludeAware(false);
        factory.setValidating(enableSchemaValidation);

        if (enableSchemaValidation) {
            silentSetFeature(factory, "http://apache.org/xml/features/validation/schema", true);
            silentSetFeature(factory, "http://apache.org/xml/features/validation/schema-full-checking", true);
        }

        // External entities and external DTD loading are off. An internal DTD subset is still
        // parsed unless disallowDocTypeDecl is set.
        if (disableExternalResources) {
            // Disable external stuff...
            silentSetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
            silentSetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            silentSetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            silentSetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }

        if (disallowDocTypeDecl) {
            // Any DOCTYPE then makes parsing fail.
            silentSetFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        }

        // Secure processing is always enabled, regardless of the flags above.
        silentSetFeature(factory, "http://javax.xml.XMLConstants/feature/secure-processing", true);
    }

    /**
     * Sets a feature on the given parser factory, delegating to {@link XercesUtils}.
     *
     * @param factory Factory (not <code>null</code>)
     * @param feature Feature URI
     * @param value   Value to set
     */
    private void silentSetFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        XercesUtils.silentSetFeature(factory, feature, value);
    }

}
