package com.ibm.uclab.csrepl.rest;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads a text/plain request body as a UUIDParam, as AsmResource.set takes the new blob ID.
 */
@Provider
@Consumes(MediaType.TEXT_PLAIN)
public class UUIDParamReader implements MessageBodyReader<UUIDParam> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Only the exact UUIDParam class matches, so subclasses and other types are left to other
        // readers.
        return type == UUIDParam.class;
    }

    /**
     * A UUID is ASCII, which reads the same in any charset a text body is sent in.
     */
    @Override
    public UUIDParam readFrom(Class<UUIDParam> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
            throws IOException {
        // Any charset parameter in mediaType is ignored, and the body is always decoded as UTF-8.
        return new UUIDParam(IO.readText(entityStream, IO.utf8()));
    }
}
