package com.ibm.uclab.csrepl.http.range;

import com.torrotix.commons.util.Check;

/**
 * Parses the value of an HTTP "Content-Range" header into a {@link ByteContentRange}.
 *
 * <p>The range and the entity length may each be "*", but not both. Any malformed value
 * results in a {@link ContentRangeFormatException}.</p>
 */
public class ByteContentRangeParser {
    private final String contentRangeHeader;
    /**
     * This stays null until the first successful parse. A failed parse leaves it null, so the next
     * call parses again and throws again.
     */
    private ByteContentRange contentRange;

    public ByteContentRangeParser(String rangeHeader) {
        Check.nonNull(rangeHeader);
        this.contentRangeHeader = rangeHeader;
    }

    /**
     * Synchronized so that concurrent callers share one lazily parsed result.
     */
    public synchronized ByteContentRange getContentRange()
            throws ContentRangeFormatException {

        if (contentRange == null) {
            parse();
        }

        return contentRange;
    }

    @Override
    public String toString() {
        return "ByteContentRangeParser {" + contentRangeHeader + "}";
    }

    private void parse()
            throws ContentRangeFormatException
    {
        /*
         * Expected form: "bytes <left>-<right>/<entity-length>", where the range or the
         * entity length may be "*".
         */

        // Locate the first space and the following slash to split into the three (unit, range, length).
        int sp = contentRangeHeader.indexOf(' ');
        if (sp == -1) {
            throw newError();
        }

        // The search starts after the first space, so a slash in the unit part is not taken as the
        // separator.
        int slash = contentRangeHeader.indexOf('/', sp + 1);
        if (slash == -1) {
            throw newError();
        }

        // Check for "bytes" ...
        String unit = contentRangeHeader.substring(0, sp);
        if (!ByteRange.UNIT.equals(unit)) {
            throw newError();
        }

        // Parse the middle part, the byte range (null for "*"):
        ByteRange range = parseRange(contentRangeHeader.substring(sp + 1, slash));

        // Parse the last part, the total length of the entity:
        Long entityLength = parseEntityLength(contentRangeHeader.substring(slash + 1));

        // Ensure the range lies within the entity, otherwise it's an error.
        if (range != null && entityLength != null) {
            // Positions are zero-based, so a length of 500 allows a right position of at most 499.
            if (range.getRight() > (entityLength - 1)) {
                throw newError();
            }
        }

        // An unsatisfied range requires a positive entity length, otherwise it's an error.
        if (range == null && entityLength != null) {
            // Zero is rejected here, matching the Check.positive precondition in
            // forUnsatisfiedRange.
            if (entityLength <= 0) {
                throw newError();
            }
        }

        // They supplied neither a range nor a length.
        if (range == null && entityLength == null) {
            throw newError();
        }

        if (entityLength == null) {
            contentRange = ByteContentRange.forUnknownLengthEntity(range);
        }
        else {
            if (range == null) {
                contentRange = ByteContentRange.forUnsatisfiedRange(entityLength);
            }
            else {
                contentRange = ByteContentRange.forKnownLengthEntity(range, entityLength);
            }
        }
    }

    private ByteRange parseRange(String s)
            throws ContentRangeFormatException
    {
        // An empty range part, as in "bytes /500", is malformed and is not treated as "*".
        if (s.length() == 0) {
            throw newError();
        }

        if (s.equals("*")) {
            return null;
        }

        int sep = s.indexOf('-');
        if (sep == -1) {
            throw newError();
        }

        long left = parseLong(s.substring(0, sep));
        long right = parseLong(s.substring(sep + 1));
        // Long.MAX_VALUE is rejected because the ByteRange constructor does not accept it as a
        // position.
        if (right < left || left == Long.MAX_VALUE || right == Long.MAX_VALUE) {
            throw newError();
        }

        return ByteRange.fromTo(left, right);
    }

    private long parseLong(String s)
            throws ContentRangeFormatException
    {
        try {
            long v = Long.parseLong(s);
            // Long.parseLong accepts a leading sign, so "-5" parses and has to be rejected here.
            if (v < 0) {
                throw newError();
            }
            return v;
        }
        catch (NumberFormatException e) {
            throw newError();
        }
    }

    private Long parseEntityLength(String s)
            throws ContentRangeFormatException
    {
        if (s.length() == 0) {
            throw newError();
        }

        if (s.equals("*")) {
            return null;
        }

        // A length of 0 gets through here and is rejected later by the checks in parse().
        return parseLong(s);
    }

    private ContentRangeFormatException newError() {
        return new ContentRangeFormatException("bad byte content range: " + contentRangeHeader);
    }
}
