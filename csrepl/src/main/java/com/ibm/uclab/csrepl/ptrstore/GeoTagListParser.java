package com.ibm.uclab.csrepl.ptrstore;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GeoTagListParser {
    private static final String DIGITS = "0123456789abcdef";
    
    /**
     * Escapes a geo tag.  The tag is encoded as UTF-8 and every byte
     * outside <code>0x20-0x7e</code>, as well as "%" and ",", is written
     * as a percent escape.  Leading and trailing spaces are escaped as
     * well; spaces inside the tag are kept as they are.
     * 
     * Other characters are not escaped by {@link #escapeTag(String)};
     * those with a special meaning in an ID mapping must additionally be
     * escaped via {@link IDMappingParser#escapePropVal(String)}.
     *
     * @param s A string which may contain ASCII and Unicode characters.
     * @return A string containing only the following characters:
     *   <code>0x20-0x7e</code>.
     */
    public static String escapeTag(String s) {
        byte[] b = s.getBytes(IO.utf8());
        StringBuilder sb = new StringBuilder();
        
        int end = 0;
        int c;
        
        // Leading spaces must always be escaped
        while (end < b.length && (c = (b[end] & 0xff)) == ' ') {
            sb.append("%20");
            end++;
        }
        
        // Intermediate spaces don't have to be escaped.  Spaces are only
        // written once a following non-space shows they are not trailing.
        int start = end;
        while (end < b.length) {
            c = b[end] & 0xff;
            // A run of spaces is held back, from start to end, until the next byte shows whether
            // it is inside the tag or trailing.
            if (c == ' ') {
                end++;
                continue;
            }
            
            // Write the preceding spaces
            for (int i = start; i < end; i++) {
                sb.append(" ");
            }
            
            if (c < 0x20 || c >= 0x7f || c == '%' || c == ',') {
                // byte must be escaped
                sb.append('%');
                // Lowercase hex of the unsigned byte; for example ',' (0x2c) becomes "%2c".
                sb.append(DIGITS.charAt(c >>> 4));
                sb.append(DIGITS.charAt(c & 0xf));
            }
            else {
                sb.append((char)c);
            }
            end++;
            start = end;
        }
        
        // Trailing spaces must always be escaped
        for (int i = start; i < end; i++) {
            sb.append("%20");
        }
        
        return sb.toString();
    }

    /**
     * This is never advanced, so ParseException always reports position 0 of the original list.
     */
    private int pos;
    private String original;
    private String value;
    private Set<String> geoTags;

    public GeoTagListParser(String value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.value = value;
        this.original = value;
    }
    
    /**
     * @return The geo tags in the list.
     * @throws ParseException If the list is not valid.
     */
    public Set<String> getGeoTags() {
        parse();
        return Collections.unmodifiableSet(geoTags);
    }

    void parse() {
        if (geoTags != null) {
            return;
        }
        
        Set<String> tags = new LinkedHashSet<String>();
        
        // Empty input and input of only spaces both give an empty set; no ParseException is
        // thrown.
        if (value.length() == 0) {
            geoTags = tags;
            return;
        }
        
        String[] array = split(value);
        if (array.length == 0) {
            geoTags = tags;
            return;
        }
        
        // A single blank segment means the list is empty. Blank segments among several, as in
        // "a,,b" or a trailing ",", are rejected.
        if (array.length == 1 && array[0].trim().length() == 0) {
            geoTags = tags;
            return;
        }
        
        for (String s : array) {
            s = s.trim();
            if (s.length() == 0) {
                throw new ParseException(pos, "Invalid geo tag list", original);
            }
            // Duplicate tags collapse in the LinkedHashSet, and first-seen order is kept.
            tags.add(unescape(s));
        }
        geoTags = tags;
    }
    
    /**
     * Unescapes a segment.
     * 
     * @param s The escaped tag.
     * @return The unescaped tag.
     * @throws ParseException If the tag is not valid.
     */
    String unescape(String s) {
        ByteArrayOutputStream out = null;
        int start = 0;
        int end = 0;
        while (end < s.length()) {
            char c = s.charAt(end);
            if (c == '%') {
                // Fewer than two characters after '%', as in "ab%2", is an error.
                if (s.length() - end < 3) {
                    throw new ParseException("Invalid hex escape");
                }
                int h1 = parseHex(s.charAt(end + 1));
                int h2 = parseHex(s.charAt(end + 2));
                if (h1 == -1 || h2 == -1) {
                    throw new ParseException("Invalid hex escape");
                }
                // The value is always 0-255, so write() stores exactly this byte.
                c = (char)(h1 * 16 + h2);
                if (out == null) {
                    out = new ByteArrayOutputStream();
                }
                for (int i = start; i < end; i++) {
                    // The unescaped characters here are printable ASCII, so each is written as one
                    // byte equal to its char code.
                    out.write(s.charAt(i));
                }
                out.write(c);
                end += 3;
                start = end;
            }
            else if (c < 0x20 || c >= 0x7f) {
                throw new ParseException("Unescaped character");
            }
            else {
                end++;
            }
        }
        
        if (out == null) {
            return s; // no escapes were used
        }
        
        for (int i = start; i < end; i++) {
            out.write(s.charAt(i));
        }
        
        ByteBuffer buf = ByteBuffer.wrap(out.toByteArray());
        CharsetDecoder dec = IO.utf8().newDecoder();
        try {
            // A fresh decoder reports malformed or unmappable input instead of replacing it, so
            // invalid escaped UTF-8 throws.
            return dec.decode(buf).toString();
        }
        catch (CharacterCodingException e) {
            throw new ParseException("Invalid UTF-8 sequence");
        }
    }

    private String[] split(String s) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        
        // A trailing comma produces an empty last segment, so "a," splits into "a" and "".
        while (start < s.length()) {
            int i = s.indexOf(',', start);
            if (i == -1) {
                break;
            }
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        
        return parts.toArray(new String[parts.size()]);
    }

    private int parseHex(char c) {
        // Both uppercase and lowercase hex are accepted, although escapeTag only writes lowercase.
        if (c >= 'A' && c <= 'F') {
            return 10 + c - 'A';
        }
        if (c >= 'a' && c <= 'f') {
            return 10 + c - 'a';
        }
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        return -1;
    }
}
