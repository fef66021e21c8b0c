package com.torrotix.commons.util.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a table query asks for: a page of rows (1-based page number, rows per page), the field to
 * order by and the direction, and filters on fields.
 */
public class QueryFilter {

    /** The rows per page when none is asked for: every row on one page. */
    public static final int DEFAULT_PAGE_SIZE = Integer.MAX_VALUE;

    public enum FilterType {
        EQUALS,
        NOT_EQUALS,
        LIKE,
        GREATER_THAN,
        GREATER_OR_EQUAL,
        LESS_THAN,
        LESS_OR_EQUAL,
        IN,
        NULL,
        NOT_NULL,
        RANGE
    }

    /** A condition on one field: its type and values (none for NULL and NOT_NULL, two for RANGE). */
    public static class Filter {
        private final String fieldName;
        private final FilterType filterType;
        private final List<Object> values;

        public Filter(String fieldName, FilterType filterType, List<Object> values) {
            this.fieldName = fieldName;
            this.filterType = filterType;
            // Copied, so later changes to the caller's list do not reach the filter; a null list
            // throws.
            this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
        }

        public String getFieldName() {
            return fieldName;
        }

        public FilterType getFilterType() {
            return filterType;
        }

        public List<Object> getValues() {
            return values;
        }
    }

    /**
     * Page numbers are 1-based, so page 1 starts at row 0.
     */
    protected int pageNumber = 1;
    protected int rowsPerPage = DEFAULT_PAGE_SIZE;
    protected String orderField = null;
    protected boolean descending = false;
    protected final List<Filter> filters = new ArrayList<Filter>();

    public QueryFilter() {
    }

    public QueryFilter(QueryFilter other) {
        this.pageNumber = other.pageNumber;
        this.rowsPerPage = other.rowsPerPage;
        this.orderField = other.orderField;
        this.descending = other.descending;
        // The copy gets its own filter list. The Filter objects are shared, and none of them can
        // be changed.
        this.filters.addAll(other.filters);
    }

    public void addFilter(String fieldName, FilterType filterType, Object... values) {
        // No values gives an empty list, as NULL and NOT_NULL expect. The number of values is not
        // checked against the type here.
        filters.add(new Filter(fieldName, filterType, Arrays.asList(values)));
    }

    public List<Filter> getFilters() {
        // A read-only view that reflects filters added later.
        return Collections.unmodifiableList(filters);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getRowsPerPage() {
        return rowsPerPage;
    }

    /** The 0-based index of the page's first row. */
    public int getStartRecord() {
        // Computed as a long and capped, since the product can pass int range. Page 3 of 20 rows
        // starts at 40; page 3 at DEFAULT_PAGE_SIZE would be 2 × 2147483647, capped to 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, (long) (pageNumber - 1) * rowsPerPage);
    }

    /** The property path to order by, or null for no order. */
    public String getOrderField() {
        return orderField;
    }

    public boolean isDescending() {
        return descending;
    }
}
