/*
 * Wraps the digest-algorithm header value and turns it into a MessageDigest, rejecting unknown
 * names with Bad Request.
 */
package com.ibm.uclab.csrepl.rest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestParam {
    
    /**
     * Null-safe shortcut: a missing parameter gives null instead of throwing.
     */
    static MessageDigest toDigest(DigestParam param) {
        if (param == null) {
            return null;
        }
        
        return param.getDigest();
    }
    
    
    private final String text;
    
    
    public DigestParam(String text) {
        this.text = text;
    }
    
    
    @Override
    public String toString() {
        return getText();
    }
    
    
    public String getText() {
        return text;
    }
    
    
    /**
     * Each call returns a new MessageDigest from getInstance. Surrounding spaces are trimmed, so "
     * SHA-256 " becomes "SHA-256", and a null or blank value gives null, which callers treat as no
     * digest.
     */
    public MessageDigest getDigest() {
        if (this.text == null) {
            return null;
        }
        
        String text = this.text.trim();
        if (text.length() == 0) {
            return null;
        }
        
        try {
            return MessageDigest.getInstance(text);
        } catch (NoSuchAlgorithmException e) {
            throw Errors.badRequest("Unsupported digest algorithm: " + text, e);
        }
    }
    
}
