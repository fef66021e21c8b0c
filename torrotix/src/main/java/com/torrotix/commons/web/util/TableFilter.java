package com.torrotix.commons.web.util;

import com.torrotix.commons.util.query.QueryFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

/**
 * A {@link QueryFilter} read from the parameters of a request for a table page:
 * <pre>
 *   page                 1-based page number (default 1)
 *   rowsPerPage          rows on a page (default: all rows on one page)
 *   orderField           property path to order by (default: no order)
 *   orderDir             "desc" orders descending, anything else ascending
 *   filter_&lt;field&gt;       a value of the filter on the property path &lt;field&gt;; repeat it for
 *                        several values (IN, RANGE)
 *   filterType_&lt;field&gt;   the filter's {@link QueryFilter.FilterType} name (default EQUALS)
 *   filterClass_&lt;field&gt;  what the values convert to: Long, Integer or Boolean (default: the
 *                        text as it is; String says so too)
 * </pre>
 * For example <code>?page=2&amp;rowsPerPage=25&amp;orderField=name&amp;filter_size=10&amp;
 * filterType_size=GREATER_THAN&amp;filterClass_size=Long</code>.
 */
public class TableFilter extends QueryFilter {

    private static final String FILTER = "filter_";
    private static final String FILTER_TYPE = "filterType_";
    private static final String FILTER_CLASS = "filterClass_";

    /** The filterClass_ value of each filtered field that has one. */
    private final Map<String, String> filterClasses = new HashMap<String, String>();

    /**
     * Turns the servlet map into the name-to-values shape the other constructor reads. Insertion
     * order is kept, and filter order follows it.
     */
    public TableFilter(HttpServletRequest request) {
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            parameters.put(entry.getKey(), Arrays.asList(entry.getValue()));
        }
        read(parameters);
    }

    /**
     * Reads the query parameters of <code>uriInfo</code>; <code>request</code> is not read.
     */
    public TableFilter(UriInfo uriInfo, HttpServletRequest request) {
        // The query parameters come already decoded, and form fields in a request body are not
        // read here, unlike the servlet constructor.
        read(uriInfo.getQueryParameters());
    }

    public TableFilter(TableFilter filter) {
        super(filter);
        // The copy gets its own map, so later changes to either filter's classes don't reach the
        // other.
        this.filterClasses.putAll(filter.filterClasses);
    }

    private void read(Map<String, List<String>> parameters) {
        String page = first(parameters, "page");
        if (page != null) {
            // An absent parameter leaves the inherited default. Text that is not an integer throws
            // NumberFormatException.
            pageNumber = Integer.parseInt(page);
        }
        String rows = first(parameters, "rowsPerPage");
        if (rows != null) {
            rowsPerPage = Integer.parseInt(rows);
        }
        // Only the first value of a repeated parameter counts; an absent orderField becomes null.
        orderField = first(parameters, "orderField");
        // Absent or any other text means ascending; "DESC" also counts as descending.
        descending = "desc".equalsIgnoreCase(first(parameters, "orderDir"));

        // A field needs filter_ or filterType_; filterClass_ alone adds no filter. The set keeps
        // first-seen order and lists a field named by both prefixes once.
        Set<String> fields = new LinkedHashSet<String>();
        for (String name : parameters.keySet()) {
            if (name.startsWith(FILTER)) {
                // "filterType_" and "filterClass_" don't start with "filter_", so the prefixes
                // never overlap.
                fields.add(name.substring(FILTER.length()));
            }
            else if (name.startsWith(FILTER_TYPE)) {
                fields.add(name.substring(FILTER_TYPE.length()));
            }
        }
        for (String field : fields) {
            String type = first(parameters, FILTER_TYPE + field);
            List<String> values = parameters.get(FILTER + field);
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name. A
            // type with no values gets an empty array; values stay text until resolveValue.
            addFilter(field, type == null ? FilterType.EQUALS : FilterType.valueOf(type),
                values == null ? new Object[0] : values.toArray());
            String filterClass = first(parameters, FILTER_CLASS + field);
            if (filterClass != null) {
                filterClasses.put(field, filterClass);
            }
        }
    }

    private static String first(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters.get(name);
        // An empty value list counts as absent.
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    /** The filterClass_ value given for the field, or null. */
    public String getFilterClass(String fieldName) {
        return filterClasses.get(fieldName);
    }

    /**
     * The values of the first filter on the field, text values converted by
     * {@link #resolveValue(String, String)}; empty when the field has no filter.
     */
    public List<Object> getConvertedFilterValues(String fieldName) {
        // Only the first filter on the field is read; later ones on it are ignored.
        for (Filter filter : getFilters()) {
            if (filter.getFieldName().equals(fieldName)) {
                List<Object> result = new ArrayList<Object>();
                for (Object value : filter.getValues()) {
                    // Values that are not text pass through unchanged.
                    result.add(value instanceof String ? resolveValue(fieldName, (String) value) : value);
                }
                return result;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Converts a text value of a filter on the field to the field's filterClass_: Long, Integer or
     * Boolean; any other class, or none, leaves the text.
     */
    public Object resolveValue(String fieldName, String value) {
        // Class names are matched case-sensitively, so "long" leaves the text. Long and Integer
        // throw NumberFormatException on non-numeric text; Boolean gives false for anything but
        // "true", ignoring case.
        String filterClass = getFilterClass(fieldName);
        if ("Long".equals(filterClass)) {
            return Long.valueOf(value);
        }
        else if ("Integer".equals(filterClass)) {
            return Integer.valueOf(value);
        }
        else if ("Boolean".equals(filterClass)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
