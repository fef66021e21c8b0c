package com.ibm.uclab.csrepl.http.range;

import com.torrotix.commons.util.Check;

/**
 * Represents a single HTTP byte range.
 *
 * <ul>
 *  <li>trivial range: <tt>{@link #isSatisfiable(long) isSatisfiable(n)} && getLeft() == getRight()</tt></li>
 * </ul>
 */
public class ByteRange {
    /**
     * The unit is shared by both parsers, and the comparison with it is case-sensitive.
     */
    public static final String UNIT = "bytes";
    /**
     * The value -1 marks a suffix ("last") range, which has no left position.
     */
    private final long left;
    /**
     * The value -1 marks an open-ended range, which runs to the end of the entity.
     */
    private final long right;

    // --------------------------------------------------------------------------------------------
    // Factories
    // --------------------------------------------------------------------------------------------

    /**
     * Constructs a new instance with explicitly specified range. Both arguments must be
     * non-negative.
     * <code>
     *  <table border=1 cellpadding=3 cellspacing=0 width='80%'>
     *      <tr bgcolor='#CCCCFF' align=center>
     *          <th width='8%'>Left</th><th width='8%'>Right</th><th>Description</th>
     *      </tr>
     *      <tr valign=top>
     *          <td align=center>100</td><td align=center>199</td><td>selects bytes 100 to 199, inclusive</td>
     *      </tr>
     *      <tr valign=top>
     *          <td align=center>100</td><td align=center>100</td><td>selects byte 100</td>
     *      </tr>
     *      <tr valign=top>
     *          <td align=center>100</td><td align=center>1023</td><td>selects bytes 100 to 1023, inclusive</td>
     *      </tr>
     *      <tr valign=top>
     *          <td align=center>0</td><td align=center>1023</td><td>selects bytes 0 to 1023, inclusive</td>
     *      </tr>
     *  </table>
     * </code>
     *
     * @param left
     *      start position.
     * @param right
     *      end position.
     * @return
     *      the new instance.
     */
    public static ByteRange fromTo(long left, long right) {
        Check.nonNegative(left);
        Check.nonNegative(right);
        return new ByteRange(left, right);
    }

    /**
     * Constructs a new instance with open-ended range. The argument must be non-negative.
     * <code>
     *  <table border=1 cellpadding=3 cellspacing=0 width='80%'>
     *      <tr bgcolor='#CCCCFF' align=center>
     *          <th width='8%'>Left</th><th width='8%'>Right</th><th>Description</th>
     *      </tr>
     *      <tr valign=top>
     *          <td align=center>100</td><td align=center>-1</td><td>selects bytes from 100 to end-of-entity</td>
     *      </tr>
     *  </table>
     * </code>
     *
     * @param left
     *      start position.
     * @return
     *      the new instance.
     */
    public static ByteRange fromToEnd(long left) {
        Check.nonNegative(left);
        return new ByteRange(left, -1);
    }

    /**
     * Constructs a new instance with a suffix-length range. The argument must be non-negative. See
     * {@link #getAbsoluteOffset(long)} for a description of how suffix-length ranges are
     * calculated based on entity length.
     *
     * <code>
     *  <table border=1 cellpadding=3 cellspacing=0 width='80%'>
     *      <tr bgcolor='#CCCCFF' align=center> <th width='8%'>Left</th>
     *          <th width='8%'>Right</th><th>Description</th>
     *      </tr>
     *      <tr valign=top normal>
     *          <td align=center>-1</td><td align=center>250</td><td>selects the last 250 bytes from the end of the entity</td>
     *      </tr>
     *  </table>
     * </code>
     *
     * @param right
     *      the suffix-length of the range.
     * @return
     *      the new instance.
     */
    public static ByteRange last(long right) {
        Check.nonNegative(right);
        return new ByteRange(-1, right);
    }

    private ByteRange(long left, long right) {
        // Allows exactly one -1 marker and never both. Explicit ends must be in order, and an
        // explicit left excludes Long.MAX_VALUE at either end.
        if (left < -1
        ||  right < -1
        ||  (left == -1 && right == -1)
        ||  (left != -1 && right != -1 && right < left)
        ||  (left == Long.MAX_VALUE)
        ||  (left != -1 && right == Long.MAX_VALUE))
        {
            throw new IllegalArgumentException(String.format("invalid range: left=%d right=%d", left, right));
        }

        this.left = left;
        this.right = right;
    }

    public long getLeft() {
        // Reading left of a suffix range would return the -1 marker as if it were a position, so
        // it throws instead.
        if (isLastRange()) {
            throw new UnsupportedOperationException("'last' range has no left: range=" + this);
        }

        return left;
    }

    public long getRight() {
        if (isFromToEndRange()) {
            throw new UnsupportedOperationException("'fromToEnd' range has no right: range=" + this);
        }

        return right;
    }

    /**
     * The range is satisfiable given the size of an object only if the left position is less than
     * the size. If the object is empty (<tt>entityLength == 0</tt>), return {@code false} since
     * ranges cannot overlap. A suffix-length range of 0 bytes is never satisfiable.
     *
     * @param entityLength
     *      length of the entity.
     * @return
     *      {@code true} if the range lives within the entity.
     */
    public boolean isSatisfiable(long entityLength) {
        // No range is satisfiable for a 0-length entity.
        if (entityLength == 0) {
            return false;
        }

        // A suffix of zero bytes selects nothing from any entity.
        if (left == -1 && right == 0) {
            return false;
        }

        // For a suffix range left is -1, so this test always passes and any positive length
        // satisfies it.
        if (left >= entityLength) {
            return false;
        }

        return true;
    }

    /**
     * Returns an equivalent <b>absolute</b> byte range for entity length {@code entityLength}. If
     * the range is unsatisfiable (see {@link #isSatisfiable(long)}), an exception is thrown.
     *
     * <table border=1 cellpadding=3 cellspacing=0 width='80%'>
     *  <tr bgcolor='#CCCCFF' align=center> <th width='8%'>Left</th><th width='8%'>Right</th><th width='8%'>Length</th><th>Result</th> </tr>
     *  <tr valign=top>        <td align=center>-1</td><td align=center>250</td><td align=center>1024</td><td align='#cc0000'>= 774 to 1023</td> </tr>
     *  <tr valign=top>        <td align=center>-1</td><td align=center>250</td><td align=center>500 </td><td align='#cc0000'>= 250-499</td></tr>
     *
     *  <tr valign=top>        <td align=center>2500</td><td align=center>9999</td><td align=center>5000 </td><td align='#cc0000'>= 2500-4999</td></tr>
     *  <tr valign=top>        <td align=center>2500</td><td align=center>9999</td><td align=center>2750 </td><td align='#cc0000'>= 2500-2749</td></tr>
     *  <tr valign=top>        <td align=center>2500</td><td align=center>9999</td><td align=center>2000 </td><td></td></tr>
     *
     *  <tr valign=top>        <td align=center>0</td><td align=center>1023</td><td align=center>5000 </td><td align='#cc0000'>= 0-1023</td></tr>
     *  <tr valign=top>        <td align=center>0</td><td align=center>1023</td><td align=center>2000 </td><td align='#cc0000'>= 0-1023</td></tr>
     *  <tr valign=top>        <td align=center>0</td><td align=center>1023</td><td align=center>1024 </td><td align='#cc0000'>= 0-1023</td></tr>
     *  <tr valign=top>        <td align=center>0</td><td align=center>1023</td><td align=center>500 </td><td align='#cc0000'>= 0-499</td></tr>
     * </table>
     *
     * @param entityLength
     *      the length of the entity.
     * @return
     *      the equivalent absolute byte range for an entity of {@code entityLength}.
     */
    public ByteRange asSatisfiedRange(long entityLength) {
        Check.nonNegative(entityLength);
        if (!isSatisfiable(entityLength)) {
            throw new IllegalArgumentException(String.format("range does not overlap entity: range=%s entity-length=%d", this, entityLength));
        }

        long absLeft = getAbsoluteOffset(entityLength);
        long absLength = getAbsoluteLength(entityLength);
        // Clips to the last byte of the entity. For 2500-9999 on a length of 2750: min(2750,
        // 2500+250)-1 = 2749.
        long absRight = Math.min(entityLength, (absLeft + absLength)) - 1;

        // Returns this instance when it is already absolute and inside the entity, so no new
        // object is allocated.
        return (absLeft == left && absRight == right)
                ? this
                : fromTo(absLeft, absRight);
    }

    /**
     * Return the index of the first byte of the range in an object of size {@code entityLength}.
     *
     * <p><b>Suffix Range Calculation</b></p>
     * A suffix-length range (<tt>left == -1</tt>) indicates the last {@code right} bytes of the
     * entity. The calculation is as follows:
     *
     * <pre>
     * abs-offset-left = max(0, entityLength - right);
     * </pre>
     *
     * Otherwise the left position is returned, or 0 if it lies outside of the entity.
     *
     * <table border=1 cellpadding=3 cellspacing=0 width='80%'>
     *  <tr bgcolor='#CCCCFF' align=center> <th width='8%'>Left</th><th width='8%'>Right</th><th width='8%'>Length</th><th>Result</th> </tr>
     *  <tr valign=top>        <td align=center>-1</td><td align=center>250</td><td align=center>1024</td><td align='#cc0000'>=  774</td> </tr>
     *  <tr valign=top>        <td align=center>-1</td><td align=center>250</td><td align=center>500 </td><td align='#cc0000'>=  250</td> </tr>
     *  <tr valign=top>        <td align=center>2500</td><td align=center>9999</td><td align=center>5000 </td><td align='#cc0000'>=  2500</td> </tr>
     *  <tr valign=top>        <td align=center>2500</td><td align=center>9999</td><td align=center>2000 </td><td align='#cc0000'>=  0</td> </tr>
     * </table>
     *
     * @param entityLength
     *      the length of the entity this range is being applied to.
     * @return
     *      absolute byte position of the beginning of the range.
     */
    public long getAbsoluteOffset(long entityLength) {
        Check.nonNegative(entityLength);
        if (isLastRange()) {
            // The result is clamped at 0, so a suffix of 250 on a 200-byte entity starts at 0.
            return Math.max(0, entityLength - getRight());
        }

        long left = getLeft();

        // A left position outside of the entity yields offset 0, matching the zero length
        // returned by getAbsoluteLength() for that case.

        return (left >= entityLength) ? 0 : left;
    }

    /**
     * Return the number of bytes in this range given an entity size of {@code entityLength}
     * (non-negative).
     *
     * <p><b>Suffix Range Calculation</b></p>
     * A suffix-length range (<tt>left == -1</tt>) indicates the last {@code right} bytes of the
     * entity. The calculation is as follows:
     *
     * <pre>
     * abs-length = min(right, entityLength)
     * </pre>
     *
     * Otherwise the range is clipped to the end of the entity, and is 0 if the left position
     * lies outside of the entity.
     *
     * <table border=1 cellpadding=3 cellspacing=0 width='80%'>
     *  <tr bgcolor='#CCCCFF' align=center><th width='8%'>Left</th><th width='8%'>Right</th><th width='8%'>Length</th><th>Result</th> </tr>
     *  <tr valign=top>        <td align=center>-1</td><td align=center>250</td><td align=center>1024</td><td align='#cc0000'>= 250</td> </tr>
     *  <tr valign=top>        <td align=center>-1</td><td align=center>250</td><td align=center>200 </td><td align='#cc0000'>= 200</td> </tr>
     *
     *  <tr valign=top>        <td align=center>0</td><td align=center>1023</td><td align=center>5000 </td><td align='#cc0000'>= 1024</td> </tr>
     *  <tr valign=top>        <td align=center>0</td><td align=center>1023</td><td align=center>2000 </td><td align='#cc0000'>= 1024</td> </tr>
     *  <tr valign=top>        <td align=center>0</td><td align=center>1023</td><td align=center>500  </td><td align='#cc0000'>= 500</td> </tr>
     *
     *  <tr valign=top>        <td align=center>2500</td><td align=center>9999</td><td align=center>5000 </td><td align='#cc0000'>= 2500</td> </tr>
     *  <tr valign=top>        <td align=center>2500</td><td align=center>9999</td><td align=center>2750 </td><td align='#cc0000'>= 250</td> </tr>
     *  <tr valign=top>        <td align=center>2500</td><td align=center>9999</td><td align=center>2000 </td><td align='#cc0000'>= 0</td> </tr>
     * </table>
     *
     * @param entityLength
     *      the length of the object.
     * @return
     *      the number of bytes in this range.
     */
    public long getAbsoluteLength(long entityLength) {
        Check.nonNegative(entityLength);
        if (isLastRange()) {
            // A suffix longer than the entity is clipped to the whole entity.
            return Math.min(getRight(), entityLength);
        }

        long left = getLeft();
        if (left >= entityLength) {
            return 0;
        }

        if (isFromToEndRange()) {
            // For an open-ended range from 100 on a 1024-byte entity this gives 924 bytes.
            return entityLength - left;
        }

        long right = getRight();
        if (right >= entityLength) {
            // The right end lies past the entity, so the range is clipped: 0-1023 on a length of
            // 500 gives 500.
            return entityLength - left;
        }

        return (right - left + 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ByteRange) {
            ByteRange rhs = (ByteRange) obj;

            return this.left == rhs.left
                    && this.right == rhs.right;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int h = 13;
        h = 31 * h + (int) (left ^ (left >>> 32));
        h = 31 * h + (int) (right ^ (right >>> 32));

        return h;
    }

    @Override
    public String toString() {
        if (isLastRange()) {
            return "bytes=-" + getRight();
        }

        if (isFromToEndRange()) {
            return "bytes=" + getLeft() + "-";
        }

        return "bytes=" + getLeft() + "-" + getRight();
    }

    /**
     * Returns {@code true} if the range has both an explicit left and right position, and so
     * can be expressed in a 'Content-Range' header.
     */
    boolean isContentRangeCompatible() {
        // Suffix and open-ended ranges need the entity length before they can be expressed
        // absolutely.
        return !isLastRange() && !isFromToEndRange();
    }

    private boolean isLastRange() {
        return left == -1;
    }

    private boolean isFromToEndRange() {
        return right == -1;
    }
}
