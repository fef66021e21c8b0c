package com.ibm.uclab.csrepl.http.range;

import com.torrotix.commons.util.Check;

/**
 * Represents an acceptable byte range response.
 */
public class ByteContentRange {
    /**
     * Null marks an unsatisfied range; toString then prints "*" in place of the range.
     */
    private final ByteRange range;
    /**
     * A value of -1 marks an unknown entity length; isKnownEntityLength() tests for non-negative
     * values.
     */
    private final long entityLength;

    // --------------------------------------------------------------------------------------------
    // Factories
    // --------------------------------------------------------------------------------------------

    /**
     * Constructs an instance for satisfiable {@code range} on a known-length entity.
     *
     * @param range
     *      a satisfiable range.
     * @param entityLength
     *      a positive entity length.
     * @return
     *      a byte content range.
     */
    public static ByteContentRange forKnownLengthEntity(ByteRange range, long entityLength) {
        // Pre-condition checks:
        Check.positive(entityLength);
        // Only a range with both ends explicit can be printed as "left-right" in a Content-Range
        // value.
        if (!range.isContentRangeCompatible()) {
            throw new IllegalArgumentException();
        }
        // The range must begin inside the entity, so a range starting at or past entityLength is
        // rejected.
        if (!range.isSatisfiable(entityLength)) {
            throw new IllegalArgumentException();
        }

        return new ByteContentRange(range, entityLength);
    }

    /**
     * Constructs an instance for an acceptable {@code range} for an unknown-length entity.
     *
     * @param range
     *      an acceptable range.
     * @return
     *      a byte content range.
     */
    public static ByteContentRange forUnknownLengthEntity(ByteRange range) {
        // Pre-condition checks:
        if (!range.isContentRangeCompatible()) {
            throw new IllegalArgumentException();
        }

        // The value -1 is the marker for unknown length, so getEntityLength() throws for instances
        // built here.
        return new ByteContentRange(range, -1);
    }

    /**
     * Constructs an instance for an unsatisfiable Range for a known-length entity.
     *
     * @param entityLength
     *      a positive entity length.
     * @return
     *      a byte content range.
     */
    public static ByteContentRange forUnsatisfiedRange(long entityLength) {
        // Pre-condition checks:
        Check.positive(entityLength);

        return new ByteContentRange(null, entityLength);
    }

    // --------------------------------------------------------------------------------------------
    // ByteContentRange
    // --------------------------------------------------------------------------------------------

    private ByteContentRange(ByteRange range, long entityLength) {
        this.range = range;
        this.entityLength = entityLength;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ByteContentRange) {
            ByteContentRange rhs = (ByteContentRange) obj;
            // The range is compared with the null-aware eq(), because unsatisfied instances hold a
            // null range.
            return eq(range, rhs.range) &&
                    entityLength == rhs.entityLength;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 13;

        hash = 31 * hash + hash(range);
        // Folds the long into an int the same way Long.hashCode does, so -1 and other lengths hash
        // consistently.
        hash = 31 * hash + (int) (entityLength ^ (entityLength >>> 32));

        return hash;
    }

    @Override
    public String toString() {
        // The unsatisfied form is checked first because getLeft() and getRight() throw when the
        // range is null.
        if (!isSatisfied()) {
            return "bytes */" + getEntityLength();
        }

        if (isKnownEntityLength()) {
            return "bytes " + getLeft() + "-" + getRight() + "/" + getEntityLength();
        }

        return "bytes " + getLeft() + "-" + getRight() + "/*";
    }

    /**
     * Returns the starting byte offset of the content range of this instance.
     *
     * <p>If {@code !isSatisfied()}, an exception is thrown.</p>
     *
     * @return
     *      the <b>left</b> byte position.
     * @throws UnsupportedOperationException
     *      if {@code !isSatisfied()}.
     */
    public long getLeft()
    {
        if (!isSatisfied()) {
            throw new UnsupportedOperationException();
        }

        return range.getLeft();
    }

    /**
     * Returns the ending byte offset of the content range of this instance.
     *
     * <p>If {@code !isSatisfied()}, an exception is thrown.</p>
     *
     * @return
     *      the <b>right</b> byte position.
     * @throws UnsupportedOperationException
     *      if {@code !isSatisfied()}.
     */
    public long getRight()
    {
        if (!isSatisfied()) {
            throw new UnsupportedOperationException();
        }

        return range.getRight();
    }

    /**
     * If the length of entity is known, returns the actual length otherwise an exception is
     * thrown. Always check {@link #isKnownEntityLength()} before calling!
     *
     * <p>If {@code !isKnownEntityLength()}, an exception is thrown.</p>
     *
     * @return
     *      the length of the entity in bytes.
     * @throws UnsupportedOperationException
     *      if the assertion <tt>{@code isKnownEntityLength()} == {@code true}</tt> fails.
     */
    public long getEntityLength() {
        if (!isKnownEntityLength()) {
            throw new UnsupportedOperationException();
        }

        return entityLength;
    }

    /**
     * Returns whether or not the Range was satisfiable, and thus a specific byte range.
     */
    public boolean isSatisfied() {
        return range != null;
    }

    /**
     * Returns whether or not the length of the entity is known.
     */
    public boolean isKnownEntityLength() {
        // Zero counts as known here, although the factories that take a length require it to be
        // positive.
        return entityLength >= 0;
    }

    // --------------------------------------------------------------------------------------------
    // Internal Methods
    // --------------------------------------------------------------------------------------------

    private boolean eq(Object x, Object y) {
        // Two nulls are equal, and a null never equals a non-null value.
        if (x != null && y != null) {
            return x.equals(y);
        } else if (x == null && y == null) {
            return true;
        }

        return false;
    }

    private int hash(Object o) {
        if (o == null) {
            return 0;
        }

        return o.hashCode();
    }
}
