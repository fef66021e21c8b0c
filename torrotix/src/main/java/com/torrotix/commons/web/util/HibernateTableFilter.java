package com.torrotix.commons.web.util;

import com.google.common.collect.Lists;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.WebConfiguration;
import com.torrotix.persistence.hibernate.SessionLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.CollectionType;
import org.hibernate.type.Type;

/**
 * Filters and sorts a table of data in a Hibernate database.
 */
public class HibernateTableFilter<T> extends TableFilter {
    
    public static class AliasDef {
        public String propertyPath;
        public String alias;
        
        public AliasDef(String propertyPath, String alias) {
            this.propertyPath = propertyPath;
            this.alias = alias;
        }
    }

    private Class<?> clazz = null;

    // ----------------------------------------------------------------------
    //
    // Constructors.
    //
    // ----------------------------------------------------------------------

    /**
     *
     * @param request the servlet request (where parameters are)
     * @param clazz the class on which the filter will be used
     */
    public HibernateTableFilter(HttpServletRequest request, Class<?> clazz) {
        super(request);
        this.clazz = clazz;
    }
    
    /**
     * Construct using JAX-RS UriInfo
     * @param uriInfo
     * @param request
     * @param clazz
     */
    public HibernateTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        super(uriInfo, request);
        String nameQueryParam = uriInfo.getQueryParameters().getFirst("name");
        if (!StringUtil.isEmpty(nameQueryParam)) {
            this.addFilter("name", QueryFilter.FilterType.LIKE, nameQueryParam);
        }

        this.clazz = clazz;
    }

    public HibernateTableFilter(TableFilter filter, Class<?> clazz) {
        super(filter);
        this.clazz = clazz;
    }

    // ----------------------------------------------------------------------
    //
    // Criteria creation.
    //
    // ----------------------------------------------------------------------

    protected Class<?> getFilterClass() {
        return clazz;
    }

    public Criteria createCriteria() {
        SessionLookup sessionLookup = WebConfiguration.getInstance().getSessionLookup();
        if (sessionLookup == null) {
            throw new RuntimeException("WebConfiguration has not been set with a "
                + "SessionLookup instance");
        }
        return sessionLookup.getSession().createCriteria(getFilterClass());
    }

    // ----------------------------------------------------------------------
    //
    // Access.
    //
    // ----------------------------------------------------------------------
    
    @SuppressWarnings("unchecked")
    public QueryResult<T> getResult() {
        return getResult(createCriteria());
    }

    
    public String processFilterString(String filterString) {
        // Turns "\*" into "*" and then every "*" into the SQL wildcard "%", and ensures a leading
        // and trailing "%". For example, "ab*c" becomes "%ab%c%" and "x" becomes "%x%". An
        // existing "%" or "_" passes through as a wildcard.
        String result = filterString.replace("\\*", "*");
        result = result.replace('*', '%');
        if (!result.endsWith("%")) {
            result = result + "%";
        }
        if (!result.startsWith("%")) {
            result = "%" + result;
        }
        return result;
    }
    
    /**
     * This method is used to guarantee high performance at the cost of heavy memory consumption.
     * It should be used when joining for filtering is desired but could cause a massive number
     * of duplicate rows to be returned. If not used with care, this method could cause java heap
     * exhaustion during execution, so use with caution. 
     *
     * @pre filters must be the only predicates in criteria-- no restrictions, projections, or
     *          orders already added.
     * @param criteria The criteria to operate on, including already-added joins.
     * @param defaultAliases Aliases already applied to criteria. May be null.
     * @param extraJoins Joins to apply after id retrieval.
     * @return The query result holding the requested page and the total record count.
     */
    public QueryResult<T> getResultWithJoins(Criteria criteria, List<String> defaultAliases,
            List<AliasDef> extraJoins) {
        // The query runs in two phases. The first collects distinct ids for the requested page,
        // and the second loads the full entities with the extra joins for just those ids. This
        // keeps joins that multiply rows from skewing paging and counts.
        QueryResult<T> result = new QueryResult<T>(this);
        
        List<String> aliases = new ArrayList<String>();
        if (defaultAliases != null) {
            aliases.addAll(defaultAliases);
        }
        // This is the same object as the caller's criteria, not a copy, so filters, order and
        // projection are added to the caller's instance.
        Criteria idsCriteria = criteria;

        addFilters(aliases, idsCriteria);
        addOrder(aliases, idsCriteria);
        
        List<Object> ids;
        
        int start = this.getStartRecord();
        int size = this.getRowsPerPage();
        // For example, start 20 and size 10 give endPlusOne 30, and ids in positions 20 through 29
        // are kept.
        int endPlusOne = start + size;
        // check for overflow
        if (endPlusOne < size) {
            endPlusOne = Integer.MAX_VALUE;
        }
        if (getOrderField() == null) {
            idsCriteria.setProjection(Projections.distinct(Projections.id()));
            ids = idsCriteria.list();
            result.setTotalRecords(ids.size());
            // Both bounds are clamped to the list size, so a start past the end gives an empty
            // page instead of an exception.
            ids = ids.subList(Math.min(start, ids.size()), Math.min(ids.size(), endPlusOne));
        }
        else {
            // Secondary ordering by id keeps the rows of one order value in a stable order. An id
            // with several order values can still come back apart, so the duplicate check below
            // remembers every id already counted.
            idsCriteria.addOrder(Order.asc("id"));
            
            // project the order field along with the id so distinct can be combined
            // with ordering on that field
            idsCriteria.setProjection(Projections.distinct(Projections.projectionList()
                    .add(Projections.id())
                    .add(Projections.property(this.getOrderField()))));
            // Distinct applies to the (id, order value) pair, so one id can still appear on
            // several rows when a join gives it several order values.
            List<Object[]> results = idsCriteria.list();
           
            ids = new ArrayList<Object>(Math.min(size, results.size()));
            
            Iterator<Object[]> it = results.iterator();
            
            Set<Object> previousIds = new HashSet<Object>();
            int count = 0;
            int i = 0;
            while (it.hasNext()) {
                Object[] row = it.next();
                // Position 0 of each row is the id, matching the first projection added above.
                Object currentId = row[0];
                
                // check for duplicates
                /* Each row returned by the criteria holds the id and the value that we
                   sort on. Therefore, we have to check every row that comes in to see if
                   it's a duplicate, and the counter increments here to stay in line with
                   how the paginating algorithm works */
                if (i == 0) {
                    // first row; count
                    if (count >= start && count < endPlusOne) {
                        ids.add(currentId);
                    }
                    count++;
                }
                else {
                    // Only an id not seen before counts as a new record. A repeated id is skipped,
                    // so count is the number of distinct ids and pages are cut on distinct ids.
                    if (!previousIds.contains(currentId)) {
                        // not a subsequent duplicate
                        if (count >= start && count < endPlusOne) {
                            ids.add(currentId);
                        }
                        count++;
                    }
                }

                previousIds.add(currentId);
                i++;
            }
            // The total is the distinct-id count, not the raw row count.
            result.setTotalRecords(count);
        }
        if (result.getTotalRecords() == 0) {
            result.setResults(Collections.emptyList());
        }
        else {
            // query the ids in pages of at most 1000 values per IN predicate
            if (ids.size() <= 1000) {
                result.setResults(executeMainQuery(extraJoins, aliases, ids));
            }
            else {
                List<List<Object>> idPages = Lists.partition(ids, 1000);
                List<T> resultAccum = new ArrayList<T>(ids.size());
                for (List<Object> idPage : idPages) {
                    resultAccum.addAll(executeMainQuery(extraJoins, aliases, idPage));
                }
                result.setResults(resultAccum);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected List executeMainQuery(List<AliasDef> extraJoins, List<String> aliases,
            List<Object> ids) {
        // A fresh criteria is used, so the filters from the id phase are not repeated here; the id
        // restriction replaces them.
        Criteria mainCriteria = createCriteria();
        // DISTINCT_ROOT_ENTITY collapses the duplicate root rows caused by collection joins.
        mainCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        
        // The fresh criteria has none of the id phase's aliases, so it gets its own list, which
        // the extra joins and then addOrder share.
        aliases = new ArrayList<String>();
        for (AliasDef join : extraJoins) {
            makeAlias(aliases, join, mainCriteria);
        }
        
        addOrder(aliases, mainCriteria);

        mainCriteria.add(Restrictions.in("id", ids));

        return mainCriteria.list();
    }
    
    /**
     * Converts the propertyPath into an alias, if necessary, and does other joins if necessary.
     * @param aliases A set of alias names that are already in use for this criteria. 
     * This method will add any new alias that it creates to the list.
     * @param path propertyPath name to be parsed and potentially aliased. Relative to "this".
     * @param criteria The criteria to operate on.
     * @param joinType the join type used for any alias this method creates.
     * @return method either leaves the path as is, or makes an alias from the middle
     *          portion of the path. 
     */
    protected String makeAlias(List<String> aliases, String path, Criteria criteria, 
            int joinType) {
        // Only the middle segments become aliases. For example, "a.b.c" creates alias "a" and
        // alias "ab" for path "a.b", and returns "ab.c". A path with no dot is returned unchanged.
        String[] segments = path.split("\\.");

        if (segments.length <= 1) {
            return path;
        }
        
        String cur = null;
        cur = segments[0];
        
        // build up aliases
        if (!aliases.contains(cur)) {
            criteria.createAlias(cur, cur, joinType);
            aliases.add(cur);
        }
        
        for (int i = 1; i < segments.length - 1; i++) {
            String shortPath = cur + '.'  + segments[i];
            // An alias name is the concatenation of segments with no separator, so different paths
            // can produce the same name and be treated as already joined.
            String alias = cur + segments[i];
            
            if (!aliases.contains(alias)) {
                criteria.createAlias(shortPath, alias, joinType);
                aliases.add(alias);
            }
            cur = alias;
        }
        
        // tack on final property to path
        return cur + '.' + segments[segments.length - 1];
    }
    
    /**
     * @see {@link #makeAlias(List, String, Criteria, int) makeAlias}
     * @param aliases
     * @param aliasDef
     * @param criteria
     */
    protected void makeAlias(List<String> aliases, AliasDef aliasDef, 
            Criteria criteria) {
        // Deduplication uses the alias name only, so a second AliasDef with the same alias but a
        // different path is ignored.
        if (!aliases.contains(aliasDef.alias)) {
            criteria.createAlias(aliasDef.propertyPath, aliasDef.alias, Criteria.LEFT_JOIN);
            aliases.add(aliasDef.alias);
        }
    }
    
    /**
     * @see {@link #makeAlias(List, String, Criteria, int) makeAlias}
     * @param aliases
     * @param criteria
     */
    protected void addFilters(List<String> aliases, Criteria criteria) {
        addFilters(aliases, criteria, Criteria.LEFT_JOIN);
    }
    
    /**
     * Translates QueryFilters into restrictions and aliases. Alters aliases and criteria.
     *
     * Forms restrictions and adds them to the given criteria, aliasing as necessary.
     *
     * @param aliases A set of alias names that are already in use for this criteria. 
     * This method will add any new alias that it creates to the list.
     * @param criteria Only uncommitted joins and no other criteria components should already
     * be present in the criteria.
     * @param joinType the join type used for any alias this method creates.
     */
    protected void addFilters(List<String> aliases, Criteria criteria, int joinType) {
        for (QueryFilter.Filter filter : this.getFilters()) {
            String aliasedName = makeAlias(aliases, filter.getFieldName(), criteria, joinType);
            criteria.add(makeRestriction(filter, aliasedName));
        }
    }

    /**
     * Generates a restriction to implement a filter on a database table.
     * @param filter The filter to be implemented.
     * @param aliasedName The name by which the relevant attribute is known to Hibernate in
     * the query context.
     * @return a {@link Criterion criterion} implementing the filter.
     */
    protected Criterion makeRestriction(QueryFilter.Filter filter, String aliasedName) {
        String filterName = filter.getFieldName();
        QueryFilter.FilterType filterType = filter.getFilterType();
        if (filterType == QueryFilter.FilterType.EQUALS) {
            // Only the first converted value is used. An empty value list throws
            // IndexOutOfBoundsException.
            return Restrictions.eq(aliasedName, 
                    getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.NOT_EQUALS) {
            return Restrictions.ne(aliasedName, 
                    getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.LIKE) {
            // The raw, unconverted value is used here, and matching is case-insensitive after the
            // wildcard processing.
            Object rawFilterString = filter.getValues().get(0);               
            
            if (rawFilterString instanceof String) {
                String filterString = processFilterString((String)rawFilterString);
                return Restrictions.like(aliasedName, filterString).ignoreCase();
            }
            else {
                throw new IllegalArgumentException("A non-string value was given to a "
                        + "like filter.");
            }
        }
        else if (filterType == QueryFilter.FilterType.GREATER_THAN) {
            return Restrictions.gt(aliasedName, 
                    getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.GREATER_OR_EQUAL) {
            return Restrictions.ge(aliasedName, 
                    getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.LESS_THAN) {
            return Restrictions.lt(aliasedName, 
                    getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.LESS_OR_EQUAL) {
            return Restrictions.le(aliasedName, 
                    getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.IN) {
            return Restrictions.in(aliasedName, getConvertedFilterValues(filterName));
        }
        else if (filterType == QueryFilter.FilterType.NULL) {
            return Restrictions.isNull(aliasedName);
        }
        else if (filterType == QueryFilter.FilterType.NOT_NULL) {
            return Restrictions.isNotNull(aliasedName);
        }
        else if (filterType == QueryFilter.FilterType.RANGE) {
            List<Object> values = getConvertedFilterValues(filterName);
            String filterClass = getFilterClass(filterName);
            // Bounds given in reverse order are swapped, so a range such as (10, 5) still matches
            // 5 through 10. Both values must be present, or get(1) throws.
            if ("String".equals(filterClass)) {
                String lo = (String)values.get(0);
                String hi = (String)values.get(1);
                
                if (lo.compareTo(hi) > 0) {
                    String temp = hi;
                    hi = lo;
                    lo = temp;
                }
                
                return Restrictions.between(aliasedName, lo, hi);
            }
            else if ("Long".equals(filterClass)) {
                Long lo = (Long)values.get(0);
                Long hi = (Long)values.get(1);
                
                if (hi < lo) {
                    Long temp = hi;
                    hi = lo;
                    lo = temp;
                }
                
                return Restrictions.between(aliasedName, lo, hi);
            }
            else if (filterClass == null) {
                // no filter class, resolve numerics from String
                Long lo = Long.valueOf((String)values.get(0));
                Long hi = Long.valueOf((String)values.get(1));
                if (hi < lo) {
                    Long temp = hi;
                    hi = lo;
                    lo = temp;
                }
                
                return Restrictions.between(aliasedName, lo, hi);
            }
            else {
                throw new IllegalArgumentException("Range filter not supported for data of "
                        + "class: " + filterClass);
            }
        }
        else {
            throw new IllegalArgumentException("Unrecognized filter type");
        }
    }

    /**
     * Adds orderBy clause to queries, as necessary. 
     * 
     * This is to be used in conjunction with {@link #addFilters(List, Criteria) addFilters}.
     * 
     * @param aliases A set of alias names that are already in use for this criteria. 
     * This method will add any new alias that it creates to the list.
     * @param criteria Only uncommitted joins and no other criteria components should already
     * be present in the criteria.
     */
    protected void addOrder(List<String> aliases, Criteria criteria) {
        addOrder(aliases, criteria, Criteria.LEFT_JOIN, false);
    }
    
    /**
     * Adds orderBy clause for the traditional sort field to queries, as necessary. 
     * 
     * This is to be used in conjunction with {@link #addFilters(List, Criteria) addFilters}
     * 
     * @param aliases A set of alias names that are already in use for this criteria. 
     * This method will add any new alias that it creates to the list.
     * @param criteria Only uncommitted joins and no other criteria components should already
     * be present in the criteria.
     * @param joinType the join type used for any alias this method creates.
     * @param ignoreCase true to cause string compares to be case-insensitive.
     */
    protected void addOrder(List<String> aliases, Criteria criteria, int joinType, 
            boolean ignoreCase) {
        if (getOrderField() != null) {
            String aliasedName = makeAlias(aliases, getOrderField(), criteria, joinType);
            Order order = null;
            
            if (isDescending()) {
                order = Order.desc(aliasedName);
            }
            else {
                order = Order.asc(aliasedName);
            }
    
            if (ignoreCase) {
                order.ignoreCase();
            }
            criteria.addOrder(order);
        }
    }

    /**
     * @return the filtered and ordered results of the given criteria, with the total record count.
     */ 
    @SuppressWarnings("unchecked")
    public QueryResult<T> getResult(Criteria criteria) {
        QueryResult<T> result = new QueryResult<T>(this);
        int rowsPerPage = getRowsPerPage();
        List<String> aliases = new ArrayList<String>();

        // restrictions
        addFilters(aliases, criteria, Criteria.INNER_JOIN);

        // total rows
        criteria.setProjection(Projections.rowCount());
        long rowCount = ((Long)criteria.uniqueResult()).longValue();
        result.setTotalRecords(rowCount);
        
        // order by
        addOrder(aliases, criteria, Criteria.INNER_JOIN, true);
        
        // execute query
        criteria.setProjection(null);
        criteria.setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
        // Paging is applied only when the page size differs from the default, so the default size
        // returns every row.
        if (rowsPerPage != QueryFilter.DEFAULT_PAGE_SIZE) {
            // Page numbers are 1-based. For example, page 3 with 25 rows per page starts at row
            // 50.
            criteria.setFirstResult((getPageNumber() - 1) * rowsPerPage);
            criteria.setMaxResults(rowsPerPage);
        }
        result.setResults(criteria.list());

        return result;
    }

    /**
     * Strings are converted further when the mapped property is an enum or a UUID. An unknown enum
     * constant leaves the string unchanged, but a bad UUID string throws IllegalArgumentException.
     */
    @Override
    public Object resolveValue(String fieldName, String value) {
        Object result = super.resolveValue(fieldName, value);
        if (result != null && result instanceof String) {
            Class<?> fieldClass = this.lookupPropertyClass(fieldName);
            if (fieldClass.isEnum()) {
                try {
                    result = resolveEnumValue(fieldClass, value);
                }
                catch (ClassCastException e) {
                    // could not convert string to enum, do nothing
                }
                catch (IllegalArgumentException e) {
                    // could not convert string value, do nothing
                }
                catch (NullPointerException e) {
                    // argument is somehow null, do nothing
                }
            }
            else if (fieldClass.equals(UUID.class)) {
                result = UUID.fromString(value);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected Object resolveEnumValue(Class propertyClass, String value) {
        return Enum.valueOf(propertyClass, value);
    }
    
    /**
     * Walks a dotted path through the Hibernate metadata. For a collection it steps into the
     * element type, so "tags.name" resolves against the element class. This requires a configured
     * SessionLookup.
     */
    protected Class<?> lookupPropertyClass(String propertyName) {
        SessionFactory factory = WebConfiguration.getInstance().getSessionLookup()
                .getSession().getSessionFactory();
        String[] propPath = propertyName.split("\\.");
        ClassMetadata prevMeta = factory.getClassMetadata(clazz);
        Type propertyType = null;
        Class<?> propertyClass = null;
        for (String pathSegment : propPath) {
            propertyType = prevMeta.getPropertyType(pathSegment);
            propertyClass = propertyType.getReturnedClass();
            // Only association types move to the next entity's metadata. Having a non-association
            // segment before the last one makes the next lookup use the same metadata.
            if (propertyType.isAssociationType()) {
                if (propertyType.isCollectionType()) {
                    propertyType = factory.getCollectionMetadata(
                            ((CollectionType)propertyType).getRole()).getElementType();
                    propertyClass = propertyType.getReturnedClass();
                }
                prevMeta = factory.getClassMetadata(propertyClass);
            }
        }
        return propertyClass;
    }
}
