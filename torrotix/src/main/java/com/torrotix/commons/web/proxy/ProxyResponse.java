/*
 * Holds one proxied HTTP response: its status, its headers and its body stream, along with an
 * optional lock grant that is kept while a cached copy is being read. Content type, charset and
 * last-modified date are worked out from the header list on each call, not stored. close()
 * releases the stream and then the grant, and after that getEntity refuses access. A response read
 * from the cache carries the key's shared grant, so the caller must close it or writers for that
 * key keep waiting.
 */
package com.torrotix.commons.web.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.internet.ContentType;

class ProxyResponse {
    /**
     * A new formatter is built per call because SimpleDateFormat keeps mutable parse state; the US
     * locale keeps day and month names in English, and the zone is fixed to GMT as HTTP dates
     * require.
     */
    public static DateFormat newHeaderDateFormat() {
        DateFormat result = new SimpleDateFormat("EEE, dd MMM yyyyy HH:mm:ss z", Locale.US);
        result.setTimeZone(TimeZone.getTimeZone("GMT"));
        return result;
    }

    public static final String LAST_MODIFIED_HEADER = "Last-Modified";

    public static final String MODIFIED_SINCE_HEADER = "If-Modified-Since";


    public ProxyResponse() {
    }

    
    boolean closed = false;
    
    int statusCode;
    String statusReason;
    List<ProxyResponseHeader> headers;

    InputStream entity;
    
    
    /**
     * Shared grant for this entry's cache key, attached by the cache when the response is read
     * from a cache file and released in close.
     */
    KeyedLockManager.LockGrant lockGrant;

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusReason() {
        return this.statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }
    
    /**
     * Returns null when the header is absent, but a value the formatter cannot parse is rethrown
     * unchecked, not turned into null.
     */
    public Date getLastModified() {
        Date result = null;
        ProxyResponseHeader header = getFirstHeader(LAST_MODIFIED_HEADER);
        if (header != null) {
            DateFormat headerDateFormat = newHeaderDateFormat();
            String headerValue = header.getValue();
            try {
                result = headerDateFormat.parse(headerValue);
            }
            catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * The name match ignores case, so a header stored as "content-type" still matches
     * "Content-Type"; when a name repeats, the earliest in list order wins.
     */
    protected ProxyResponseHeader getFirstHeader(String headerName) {
        for (ProxyResponseHeader h : getHeaders()) {
            if (h.getName().equalsIgnoreCase(headerName)) {
                return h;
            }
        }
        return null;
    }

    /**
     * A malformed header value gives null, the same as a missing header, so callers cannot tell
     * the two apart.
     */
    protected ContentType getContentType()  {
        ProxyResponseHeader h = getFirstHeader("Content-Type");
        if (h == null) {
            return null;
        }
        try {
            return new ContentType(h.getValue());
        }
        catch (javax.mail.internet.ParseException e) {
            return null;
        }
    }

    /**
     * The base type drops parameters, so "text/html; charset=UTF-8" yields "text/html".
     */
    public String getMimeType() {
        ContentType contentType = getContentType();
        String baseType = null;
        if (contentType != null) {
            baseType = contentType.getBaseType();
        }
        return baseType;
    }
    
    public Charset getCharset() {
        ContentType contentType = getContentType();
        if (contentType == null) {
            return null;
        }
        String charsetName = contentType.getParameter("charset");
        Charset charset = null;
        if (charsetName != null) {
            // Charset.forName throws unchecked for an illegal or unsupported name, so a bad
            // charset parameter raises an exception rather than returning null.
            charset = Charset.forName(charsetName);
        }
        return charset;
    }
    
    public List<ProxyResponseHeader> getHeaders() {
        return Collections.unmodifiableList(this.headers);
    }

    public void setHeaders(List<ProxyResponseHeader> headers) {
        // Copies the caller's list, so later changes to it do not show through the stored headers.
        this.headers = Collections.unmodifiableList(new ArrayList<ProxyResponseHeader>(headers));
    }

    public InputStream getEntity() throws IOException {
        if (closed) {
            throw new IOException("ProxyResponse is closed");
        }
        return this.entity;
    }

    public void setEntity(InputStream entity) {
        this.entity = entity;
    }
    
    /**
     * The body is closed before the grant is released, so the key stays locked against writers
     * until reading ends; afterwards getEntity throws.
     */
    public void close() throws IOException {
        if (entity != null) {
            entity.close();
        }
        if (lockGrant != null) {
            lockGrant.release();
        }
        closed = true;
    }
}
