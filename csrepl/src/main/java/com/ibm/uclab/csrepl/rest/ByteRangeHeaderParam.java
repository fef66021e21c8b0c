/*
 * Carries the raw Range header text for the bm download routes and parses it into ByteRange values
 * on request, turning parse failures into Bad Request.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.http.range.ByteRange;
import com.ibm.uclab.csrepl.http.range.ByteRangeParser;
import com.ibm.uclab.csrepl.http.range.RangeFormatException;

import java.util.Collections;
import java.util.List;

public class ByteRangeHeaderParam {
    
    private final String text;
    
    private final ByteRangeParser parser;
    
    
    /**
     * Leaves both fields null, so getRanges returns an empty list and toString returns null.
     */
    public ByteRangeHeaderParam() {
        this.text = null;
        this.parser = null;
    }
    
    /**
     * JAX-RS can build a header parameter from a type with a single String constructor; null text
     * means no parser and therefore no ranges.
     */
    public ByteRangeHeaderParam(String text) {
        this.text = text;
        
        if (text != null) {
            this.parser = new ByteRangeParser(text);
        } else {
            this.parser = null;
        }
    }
    
    
    @Override
    public String toString() {
        return getText();
    }
    
    
    public String getText() {
        return text;
    }
    
    
    public List<ByteRange> getRanges() {
        if (parser == null) {
            return Collections.emptyList();
        }
        
        try {
            return parser.getRanges();
        } catch (RangeFormatException e) {
            // Turn a range format error into a Bad Request response.
            throw Errors.badRequest("Invalid Range request: " + e.getMessage(), e);
        }
    }
    
}
