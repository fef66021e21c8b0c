/*
 * Checked exception that ByteContentRangeParser raises whenever a Content-Range header value is
 * malformed or inconsistent.
 */
package com.ibm.uclab.csrepl.http.range;

public class ContentRangeFormatException extends Exception {
    private static final long serialVersionUID = 1;

    public ContentRangeFormatException() {
        super();
    }

    public ContentRangeFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * ByteContentRangeParser.newError uses this form, putting the whole raw header into the
     * message.
     */
    public ContentRangeFormatException(String message) {
        super(message);
    }

    public ContentRangeFormatException(Throwable cause) {
        super(cause);
    }
}
