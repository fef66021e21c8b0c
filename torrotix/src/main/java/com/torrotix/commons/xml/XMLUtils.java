package com.torrotix.commons.xml;

public class XMLUtils {
    private static final char[] quote = "&quot;".toCharArray();
    private static final char[] amp = "&amp;".toCharArray();
    private static final char[] lt = "&lt;".toCharArray();
    private static final char[] gt = "&gt;".toCharArray();
    /**
     * Returned for characters that are dropped from the output.
     */
    private static final char[] empty = new char[0];

    /**
     * Escapes a string, replacing null with the string "(null)".
     * @param raw the raw input.
     * @return the escaped string.
     */
    public static String escapeStringAndNull(String raw) {
        if (raw != null) {
            return escapeString(raw);
        }
        else {
            return "(null)";
        }
    }

    /**
     * Escapes a string, replacing special characters with their proper escape strings.
     * @param raw the raw input.
     * @return the escaped string.
     */
    public static String escapeString(String raw) {
        return new String(escapeChars(raw.toCharArray()));
    }

    /**
     * Escapes all {@code char}s in the input.
     * @param cbuf the raw input.
     * @return the escaped string.
     */
    public static char[] escapeChars(char[] cbuf) {
        return escapeChars(cbuf, 0, cbuf.length);
    }

    /**
     * Escapes all {@code char}s in the input.
     * @param cbuf the raw input.
     * @param off The offset from which to start reading characters.
     * @param len The number of characters to be read.
     * @return the escaped string.
     */
    public static char[] escapeChars(char[] cbuf, int off, int len) {
        // The start capacity uses the whole array length, not len; the loop also stops at the
        // array end, so an overlong len is cut short.
        StringBuffer result = new StringBuffer(cbuf.length);
        for (int i = off; i < cbuf.length && i < off + len; i++) {
            // A surrogate pair is escaped as the one character it encodes.
            final int c = Character.codePointAt(cbuf, i, Math.min(cbuf.length, off + len));
            result.append(escapeChar(c));
            i += Character.charCount(c) - 1;
        }
        return result.toString().toCharArray();
    }

    private static char[] escapeChar(final int c) {
        // The four markup characters '<', '>', '&' and '"' become named entities.
        if (c == 60) {
            return lt;
        }
        else if (c == 62) {
            return gt;
        }
        else if (c == 38) {
            return amp;
        }
        else if (c == 34) {
            return quote;
        }
        else if ((c >= 0x20) && (c < 0x7f) && (c != 0x27)) {
            return new char[] { (char) c };
        }
        else {
            // The XML spec says
            // char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
            // but specials include [ #x7F-#x84 | #x86-#x9F ]
            // and [#xFDD0-#xFDDF]
            // and every 0x10000 since 0x1FFFE and 0x1FFFF
            // and we figure those are in the full plane range.
            if ((c != 0x9 && c != 0xA && c != 0xD
                    && !(c >= 0x20 && c <= 0xD7FF)
                    && !(c >= 0xE000 && c <= 0xFFFD)
                    && !(c >= 0x10000 && c <= 0x10FFFF))
                || (c >= 0x7F && c <= 0x84)
                || (c >= 0x86 && c <= 0x9F)
                || (c >= 0xFDD0 && c <= 0xFDDF)
                || (c >= 0x1FFFE && c <= 0x1FFFF)
                || (c >= 0x2FFFE && c <= 0x2FFFF)
                || (c >= 0x3FFFE && c <= 0x3FFFF)
                || (c >= 0x4FFFE && c <= 0x4FFFF)
                || (c >= 0x5FFFE && c <= 0x5FFFF)
                || (c >= 0x6FFFE && c <= 0x6FFFF)
                || (c >= 0x7FFFE && c <= 0x7FFFF)
                || (c >= 0x8FFFE && c <= 0x8FFFF)
                || (c >= 0x9FFFE && c <= 0x9FFFF)
                || (c >= 0xAFFFE && c <= 0xAFFFF)
                || (c >= 0xBFFFE && c <= 0xBFFFF)
                || (c >= 0xCFFFE && c <= 0xCFFFF)
                || (c >= 0xDFFFE && c <= 0xDFFFF)
                || (c >= 0xEFFFE && c <= 0xEFFFF)
                || (c >= 0xFFFFE && c <= 0xFFFFF)
                || (c >= 0x10FFFE && c <= 0x10FFFF)) {
                return empty;
            }
            else {
                // Hex numeric reference, for example tab (9) becomes "&#x9;" and 0xE9 becomes
                // "&#xe9;". The buffer is hex length + 4 ("&#x" plus ";").
                String cStr = Integer.toHexString(c);
                char[] result = new char[cStr.length() + 4];
                result[0] = '&';
                result[1] = '#';
                result[2] = 'x';

                cStr.getChars(0, cStr.length(), result, 3);

                result[result.length - 1] = ';';

                return result;
            }
        }
    }

    private XMLUtils() {
        super();
    }
}
