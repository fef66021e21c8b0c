package com.torrotix.commons.util.query;

import java.util.List;

/**
 * The rows of one page of a query and the number of rows that match it on all pages.
 */
public class QueryResult<T> {

    private final QueryFilter filter;
    /**
     * Counts matching rows on all pages, so it can exceed the size of results. It stays 0, and
     * results stays null, until set.
     */
    private long totalRecords;
    private List<T> results;

    public QueryResult(QueryFilter filter) {
        this.filter = filter;
    }

    /** The filter this is the result of. */
    public QueryFilter getFilter() {
        return filter;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }
}
