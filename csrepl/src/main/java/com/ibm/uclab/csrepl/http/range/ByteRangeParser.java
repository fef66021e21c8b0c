package com.ibm.uclab.csrepl.http.range;

import com.torrotix.commons.util.Check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parses the string value of HTTP "Range" headers into {@link ByteRange byte ranges}.
 *
 * <p>Multiple comma-separated range-specs are preserved in order when
 * {@link #getRanges() retrieved}; empty range-specs are skipped. A malformed range-spec, or
 * the absence of any range-spec, results in a {@link RangeFormatException}.</p>
 *
 * <p><b>Warning</b></p>
 *
 * This class does not attempt to interpret whether or not overlaps between ranges are valid
 * since not enough information is known at the time of parsing to make such a determination
 * (entity length).
 */
public class ByteRangeParser {
    // ASCII-table look-up for certain valid characters
    static final boolean[] validChars = new boolean[0x3a];
    static {
        // Only spaces, tabs, '-', ',' and digits may follow "bytes=". The table stops at '9'
        // (0x39), so its size is 0x3a.
        validChars[' ']  = true;
        validChars['-']  = true;
        validChars['\t'] = true;
        validChars[',']  = true;
        for (int i = 0; i < 10; i++) {
            validChars['0' + i] = true;
        }
    }

    private final String rangeHeader;
    private List<ByteRange> ranges;

    public ByteRangeParser(String rangeHeader) {
        Check.nonNull(rangeHeader);
        this.rangeHeader = rangeHeader;
    }

    public synchronized List<ByteRange> getRanges()
            throws RangeFormatException
    {
        if (ranges == null) {
            parse();
        }

        return ranges;
    }

    @Override
    public String toString() {
        return "ByteRangeParser {" + rangeHeader + "}";
    }

    // --------------------------------------------------------------------------------------------
    // Internal Methods
    // --------------------------------------------------------------------------------------------

    private void parse() throws RangeFormatException {
        // Locate the first equals-to sign:
        int eq = rangeHeader.indexOf('=');
        if (eq == -1) {
            throw createError();
        }

        // Validate the unit ("bytes"):
        String unit = rangeHeader.substring(0, eq);
        if (!ByteRange.UNIT.equals(unit)) {
            throw createError();
        }

        String ranges = rangeHeader.substring(eq + 1);
        for (int i = 0; i < ranges.length(); i++) {
            char c = ranges.charAt(i);
            // The length test comes first so that characters above '9' are rejected without
            // indexing past the table.
            if (c >= validChars.length || !validChars[c]) {
                throw createError();
            }
        }

        ArrayList<ByteRange> rangeList = new ArrayList<ByteRange>();
        // String.split drops trailing empty strings, and empty strings between commas become null
        // below, so "1-2,,3-4" yields two ranges.
        for (String range : ranges.split(",")) {
            ByteRange r = parseRange(range);
            if (r != null)
                rangeList.add(r);
        }

        if (rangeList.isEmpty()) {
            throw createError();
        }
        else if (rangeList.size() == 1) {
            // A single range is wrapped as a singleton list. Either way the caller receives an
            // unmodifiable list.
            this.ranges = Collections.singletonList(rangeList.get(0));
        }
        else {
            rangeList.trimToSize();
            this.ranges = Collections.unmodifiableList(rangeList);
        }
    }

    private ByteRange parseRange(String rangeFragment)
            throws RangeFormatException
    {
        // Whitespace around a range-spec is allowed, but padding around the dash is rejected
        // below.
        rangeFragment = rangeFragment.trim();
        if (rangeFragment.length() == 0) {
            return null;
        }

        int sep = rangeFragment.indexOf('-');
        if (sep == -1) {
            throw createError();
        }

        String left = rangeFragment.substring(0, sep);
        String right = rangeFragment.substring(sep + 1);

        // With space separators, the fragments should not be padded:
        if (!left.equals(left.trim())) {
            throw createError();
        }
        if (!right.equals(right.trim())) {
            throw createError();
        }

        // A lone "-" gives neither a position nor a suffix length.
        if (left.length() == 0 && right.length() == 0) {
            throw createError();
        }

        // The value -1 stands for an absent side, which is safe because parseLong never returns a
        // negative number.
        long leftNumeric = -1;
        if (left.length() != 0) {
            leftNumeric = parseLong(left);
        }

        long rightNumeric = -1;
        if (right.length() != 0) {
            rightNumeric = parseLong(right);
        }

        if (leftNumeric != -1 && rightNumeric != -1) {
            if (rightNumeric < leftNumeric) {
                throw createError();
            }
        }

        // Long.MAX_VALUE is rejected as a position:
        if (leftNumeric == Long.MAX_VALUE || rightNumeric == Long.MAX_VALUE) {
            throw createError();
        }

        if (leftNumeric != -1 && rightNumeric != -1) {
            return ByteRange.fromTo(leftNumeric, rightNumeric);
        }
        else if (leftNumeric != -1) {
            return ByteRange.fromToEnd(leftNumeric);
        }
        else { // rightNumeric != -1
            // Both sides cannot be empty at this point, because that case was rejected above.
            return ByteRange.last(rightNumeric);
        }
    }

    private long parseLong(String s)
            throws RangeFormatException
    {
        try {
            // Reject signs, e.g. the right part of "--5" would otherwise parse as a negative number.
            if (s.indexOf('-') != -1) {
                throw createError();
            }

            return Long.parseLong(s);
        }
        catch (NumberFormatException e) {
            throw createError();
        }
    }

    private RangeFormatException createError() {
        return new RangeFormatException("bad byte range: " + rangeHeader);
    }
}
