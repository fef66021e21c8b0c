/*
 * Unchecked exception for marshalling failures; MarshallEngine wraps parse and dispatch errors in
 * it, so callers need no throws clause.
 */
package com.torrotix.commons.xml;

public class MarshallingRuntimeException extends RuntimeException {

    // static fields
    private static final long serialVersionUID = 911163388306431791L;

    // constructors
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
