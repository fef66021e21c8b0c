/*
 * Unchecked exception for marshalling failures; the engine throws it when parsing or unmarshalling
 * a stream fails, with the original exception kept as the cause.
 */
package com.torrotix.commons.xml.marshall;

public class MarshallingRuntimeException 
    extends RuntimeException {

    // == Class Data =====================================================

    private static final long serialVersionUID = 911163388306431791L;

    // == Construction ===================================================

    public MarshallingRuntimeException() {
        super();
    }

    public MarshallingRuntimeException(String message) {
        super(message);
    }

    public MarshallingRuntimeException(Throwable cause) {
        super(cause);
    }

    public MarshallingRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
