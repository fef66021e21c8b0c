/*
 * Reads one text line of the form `<artifact set UUID> = <blob UUID>`, followed by optional
 * `;name:value` properties, and splits it into the two IDs, a set of geo tags and the remaining
 * properties. Parsing is lazy: the first accessor call runs parse(). parse() walks the string with
 * small helpers that each skip spaces, take one token off the front of mapping and advance pos by
 * the same amount. As a result, pos is the count of characters consumed and points into original
 * for error messages. A successful parse sets mapping to null, which later calls take as done.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Parser for {@link IDMapping} objects.
 */
class IDMappingParser {
    // instance ----

    private int pos;
    /**
     * Full input, kept only so error messages can show it; cleared once parsing succeeds.
     */
    private String original;
    /**
     * Unconsumed remainder of the input; null once parse() has completed.
     */
    private String mapping;

    /**
     * Results are assigned together only after the whole line has parsed, so a failed parse leaves
     * them null.
     */
    private UUID artifactSetId;
    private UUID blobId;
    private Set<String> geoTags;
    private Map<String, String> extraProperties;

    // static ----

    /** Escape property value. */
    public static String escapePropVal(String value) {
        // Leading and trailing spaces are rejected because parsePropValue trims the value it
        // reads, so they could not survive a round trip.
        if (value.startsWith(" ") || value.endsWith(" ")) {
            throw new IllegalArgumentException("Invalid value: " + value);
        }

        // The builder is created only when an escape is needed; a value with no backslash,
        // semicolon or colon is returned as is.
        StringBuilder sb = null;
        int start = 0, end = 0;
        while (end < value.length()) {
            char c = value.charAt(end);
            // This is the same printable ASCII range that isValueChar accepts, so every accepted
            // character can be parsed back.
            if (c < ' ' || c >= 127) {
                throw new IllegalArgumentException("Invalid value: " + value);
            }

            // These are the three characters parsePropValue accepts after a backslash. Example:
            // for "a;b", the ';' at index 1 copies "a", appends "\;" and moves start to 2, and the
            // final append adds "b", giving a\;b.
            if (c == '\\' || c == ';' || c == ':') {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(value, start, end);
                sb.append("\\");
                sb.append(c);
                start = ++end;
            }
            else {
                ++end;
            }
        }

        if (sb == null) {
            return value;
        }

        sb.append(value, start, end);
        return sb.toString();
    }

    /**
     * Names must start with an ASCII letter, underscore or hyphen; digits are allowed only after
     * the first character (see isNameChar).
     */
    static boolean isNameStartChar(char c) {
        if ('A' <= c && c <= 'Z') {
            return true;
        }

        if ('a' <= c && c <= 'z') {
            return true;
        }

        switch (c) {
        case '_':
        case '-':
            return true;

        default:
            return false;
        }
    }

    static boolean isNameChar(char c) {
        if (isNameStartChar(c)) {
            return true;
        }

        if ('0' <= c && c <= '9') {
            return true;
        }

        return false;
    }

    /**
     * Accepts printable ASCII from space through '~'; control characters and anything non-ASCII
     * fail.
     */
    static boolean isValueChar(char c) {
        if (' ' <= c && c < 127) {
            return true;
        }
        return false;
    }

    // --- IDMappingParser --------------------------------------------------

    /** Constructor */
    IDMappingParser(String mapping) {
        if (mapping == null) {
            throw new NullPointerException("mapping");
        }

        this.mapping = mapping;
        original = mapping;
    }

    // Accessors

    UUID getArtifactSetId() {
        // Each accessor triggers the lazy parse, so a malformed line surfaces as a ParseException
        // from whichever accessor is called first.
        parse();
        return artifactSetId;
    }

    UUID getBlobId() {
        parse();
        return blobId;
    }

    Set<String> getGeoTags() {
        parse();
        return geoTags;
    }

    Map<String, String> getExtraProperties() {
        parse();
        return extraProperties;
    }

    // Helpers

    /** Parse contents of mapping. */
    void parse() {
        if (mapping == null) {
            // Already parsed
            return;
        }

        Set<String> tags = new LinkedHashSet<String>();
        Map<String, String> props = new LinkedHashMap<String, String>();

        // The order is fixed: artifact set ID, '=', blob ID; only plain spaces may separate them.
        UUID asid = parseUUID();

        parseChar('=');

        UUID bid = parseUUID();

        // Each ';' introduces one name:value pair, and parseEndOfLine then allows only spaces
        // after the last one. Example: "<a> = <b>; x:1 ;y:2" gives x=1 (the space before ';' is
        // trimmed) and y=2.
        while (parseCharOpt(';')) {
            // Passing the names parsed so far makes a repeated name fail instead of overwriting
            // the earlier value.
            String name = parsePropName(props.keySet());
            parseChar(':');
            String value = parsePropValue();
            props.put(name, value);
        }

        parseEndOfLine();

        // The geo property is moved out of the generic properties and expanded into tags; without
        // it the tag set stays empty.
        String tagsValue = props.remove("geo");
        if (tagsValue != null) {
            tags = new GeoTagListParser(tagsValue).getGeoTags();
        }

        // Close
        mapping = null;
        original = null;

        // Set the results
        artifactSetId = asid;
        blobId = bid;
        geoTags = tags;
        extraProperties = props;
    }

    /** Parse a UUID. */
    private UUID parseUUID() {
        try {
            discardWhitespace();

            // Exactly 36 characters, the hyphenated UUID length, are taken; anything after them is
            // left for the next step.
            if (mapping.length() < 36) {
                throw new ParseException(pos, "Line too short", original);
            }

            UUID u = UUID.fromString(mapping.substring(0, 36));
            mapping = mapping.substring(36);
            pos += 36;
            return u;
        }
        catch (IllegalArgumentException e) {
            // UUID.fromString rejects a malformed substring with IllegalArgumentException, which
            // is reported here at the UUID's start position.
            throw new ParseException(pos, "Invalid UUID", original);
        }
    }

    private void parseChar(char c) {
        discardWhitespace();
        if (mapping.length() != 0 && mapping.charAt(0) == c) {
            mapping = mapping.substring(1);
            pos++;
            return;
        }
        throw new ParseException(pos, "Expected '" + c + "'", original);
    }

    private boolean parseCharOpt(char c) {
        discardWhitespace();
        if (mapping.length() != 0 && mapping.charAt(0) == c) {
            mapping = mapping.substring(1);
            pos++;
            return true;
        }
        return false;
    }

    private String parsePropName(Set<String> existingProps) {
        discardWhitespace();

        int end = 0;
        if (mapping.length() == 0 || !isNameStartChar(mapping.charAt(end))) {
            throw new ParseException(pos, "Expected property start", original);
        }

        end++;
        while (end < mapping.length()) {
            if (!isNameChar(mapping.charAt(end))) {
                break;
            }
            end++;
        }

        String name = mapping.substring(0, end);
        if (existingProps.contains(name)) {
            throw new ParseException(pos, "Duplicate property", original);
        }

        mapping = mapping.substring(end);
        pos += end;
        return name;
    }

    private String parsePropValue() {
        discardWhitespace();

        final StringBuilder sb = new StringBuilder();
        int end = 0;
        while (end < mapping.length()) {
            char c = mapping.charAt(end);
            // An unescaped ';' ends the value and is left in place for parseCharOpt to consume as
            // the next separator.
            if (c == ';') {
                // Done (no escaping needed)
                break;
            }

            // A bare ':' is rejected; only an escaped colon may appear in a value.
            if (c == ':') {
                throw new ParseException(pos + end, "Invalid character", original);
            }

            // The backslash itself is not appended, only the character after it, which must be one
            // of the three that escapePropVal escapes. An escaped ';' therefore does not end the
            // value.
            if (c == '\\') {
                // Escaped character
                end++;

                if (end >= mapping.length()) {
                    throw new ParseException(pos + end, "Expected escaped character", original);
                }
                c = mapping.charAt(end);
                if (c != '\\' && c != ';' && c != ':') {
                    // The reported position pos + end - 1 points at the backslash, not at the
                    // character after it.
                    throw new ParseException(pos + end - 1, "Invalid escape sequence", original);
                }
            }

            if (!isValueChar(c)) {
                throw new ParseException(pos + end, "Invalid value character", original);
            }

            sb.append(c);

            // Next
            end++;
        }

        mapping = mapping.substring(end);
        pos += end;

        // Trimming drops spaces between the value and the next ';' or the line end; a value may be
        // empty, e.g. "k:;" gives k="".
        return sb.toString().trim();
    }

    private void parseEndOfLine() {
        discardWhitespace();
        if (mapping.length() != 0) {
            throw new ParseException(pos, "Expected end-of-line", original);
        }
    }

    /**
     * Only the space character is skipped; a tab is left in place and then fails whichever token
     * is expected next.
     */
    private void discardWhitespace() {
        int end = 0;
        while (end < mapping.length()) {
            if (mapping.charAt(end) != ' ') {
                break;
            }
            end++;
        }

        mapping = mapping.substring(end);
        pos += end;
    }
}
