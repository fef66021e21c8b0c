package com.torrotix.commons.xml;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A Filter Reader that validates and removes characters that are not allowed by the specification for the XML 1.0 format.
 * <br>
 * Instances of this class default to removing non-conforming characters; when {@code replace} is set they are
 * replaced with {@code replaceWith} instead.
 */
public class Xml1_0FilterReader extends FilterReader {
    // fields
    boolean replace = false;
    char replaceWith = '?';

    // constructors
    /**
     * Default {@code Xml1_0FilterReader} that defaults to no replacement.
     *
     * @param in The actual stream to filter.
     */
    public Xml1_0FilterReader(Reader in) {
        super(in);
    }

    // methods
    @Override
    public int read() throws IOException {
        // Goes through the filtering read, reading on while a char is removed.
        final char[] one = new char[1];
        int read;
        while ((read = read(one, 0, 1)) == 0) {
        }

        return (read < 0) ? -1 : one[0];
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Reads into a scratch buffer of the same length, then compacts valid chars into cbuf.
        // When chars are removed, read counts only those written, and it can be 0 when nothing
        // passed the filter.
        final char[] tmp = new char[len];
        int read = super.read(tmp, 0, len);

        if (read > 0) {
            for (int limit = read, i = 0; i < limit; i++) {
                char t = tmp[i];
                if (isValid_1_0(t)) {
                    cbuf[off++] = t;
                }
                else if (this.replace) {
                    cbuf[off++] = this.replaceWith;
                }
                else {
                    // The count drops without writing, so off does not advance and the next valid
                    // char closes the gap.
                    read--;
                }
            }
        }

        return read;
    }

    /**
     * Checks a character against the XML 1.0 character definition:<br>
     * {@code Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]} <br>
     *
     * @param character
     *            is the character to evaluate.
     * @return true if the character is valid, false otherwise.
     */
    private boolean isValid_1_0(char character) {
        final int ch = character;
        // NUL would be rejected by the range checks anyway; this is an early exit.
        if (ch == 0x0) {
            return false;
        }
        if (ch == 0x9 || ch == 0xa || ch == 0xd) {
            return true;
        }
        if (ch >= 0x20 && ch <= 0xd7ff || ch >= 0xe000 && ch <= 0xfffd) {
            return true;
        }
        // Supplementary characters [#x10000-#x10FFFF] arrive as surrogate halves, which are kept.
        if (Character.isSurrogate(character)) {
            return true;
        }

        return false;
    }
}
