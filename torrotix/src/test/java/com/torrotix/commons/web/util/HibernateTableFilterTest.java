package com.torrotix.commons.web.util;

import static org.junit.Assert.assertEquals;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.persistence.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang.ArrayUtils;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.context.internal.ManagedSessionContext;
import org.junit.Test;

public class HibernateTableFilterTest {

    public enum Kind { A, B }

    /** A table row of this test, mapped in the test hibernate.cfg.xml. */
    @Entity(name = "TableRow")
    @Table(name = "table_row")
    public static class Row {
        @Id
        Long id;
        String name;
        Long weight;
        @Enumerated(EnumType.STRING)
        Kind kind;
        @OneToMany(mappedBy = "row")
        List<Tag> tags;
    }

    /** A tag of a row, mapped in the test hibernate.cfg.xml. */
    @Entity(name = "RowTag")
    @Table(name = "row_tag")
    public static class Tag {
        @Id
        Long id;
        String label;
        @ManyToOne
        Row row;
    }

    /**
     * Names of the rows the filter of the request with these parameters gives, then the total;
     * with joins, through getResultWithJoins, each name followed by whether its tags were fetched.
     */
    private static List<Object> query(List<HibernateTableFilter.AliasDef> joins, String... parameters) {
        Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        for (int i = 0; i < parameters.length; i += 2) {
            // ArrayUtils.add on a missing entry starts a new array, so a repeated name collects
            // its values in order.
            map.put(parameters[i], (String[]) ArrayUtils.add(map.get(parameters[i]), parameters[i + 1]));
        }
        HibernateTableFilter<Row> filter = new HibernateTableFilter<Row>(
            Requests.request(null, "getParameterMap", map), Row.class);
        QueryResult<Row> result = joins == null ? filter.getResult()
            : filter.getResultWithJoins(filter.createCriteria(), null, joins);
        List<Object> names = new ArrayList<Object>();
        for (Row row : result.getResults()) {
            names.add(row.name);
            if (joins != null) {
                names.add(Hibernate.isInitialized(row.tags));
            }
        }
        names.add(result.getTotalRecords());
        return names;
    }

    @Test
    public void aRequestGivesItsFilteredPageInOrderWithTheTotal() {
        SessionFactory factory = HibernateUtil.getSessionFactory();
        Session session = factory.openSession();
        // Bound to the thread's context so the filter's queries run in this session and see its
        // rows.
        ManagedSessionContext.bind(session);
        try {
            session.beginTransaction();
            session.createNativeQuery("create table table_row (id bigint primary key, name varchar(20), "
                + "weight bigint, kind varchar(5))").executeUpdate();
            String[] names = {"alpha", "Beta", "gamma", "delta", "epsilon", "zeta"};
            for (int i = 0; i < names.length; i++) {
                Row row = new Row();
                // id and weight both run from 1 to 6. Kind A goes to i 0 and 5 (alpha, zeta); all
                // others are B.
                row.id = row.weight = i + 1L;
                row.name = names[i];
                row.kind = (i % 5 == 0) ? Kind.A : Kind.B;
                session.persist(row);
            }
            // Flushed so the rows reach the database before the filter queries it.
            session.flush();

            String[] filters = {"filter_name", "*a", "filterType_name", "LIKE", "filter_kind", "B",
                "filter_weight", "2", "filterType_weight", "GREATER_OR_EQUAL", "filterClass_weight", "Long"};
            // name with an "a", kind B, weight 2 or more: all on one page, then page 2 descending;
            // last a range with its bounds in reverse order
            assertEquals(List.of("Beta", "delta", "gamma", 3L), query(null, (String[]) ArrayUtils.addAll(filters,
                new String[] {"orderField", "name"})));
            String[] page = {"orderField", "name", "orderDir", "desc", "page", "2", "rowsPerPage", "2"};
            // Descending gives gamma, delta, Beta; page 2 of two rows holds Beta alone. The total
            // still counts all 3.
            assertEquals(List.of("Beta", 3L), query(null, (String[]) ArrayUtils.addAll(filters, page)));
            // Bounds 5 and 3 keep weights 3 to 5. Descending gives epsilon, delta, gamma, and page
            // 2 of one row is delta.
            assertEquals(List.of("delta", 3L),
                query(null, "filter_weight", "5", "filter_weight", "3", "filterType_weight", "RANGE", "filterClass_weight", "Long",
                    "orderField", "weight", "orderDir", "desc", "page", "2", "rowsPerPage", "1"));

            // through joins: alpha tagged a and z, Beta m. Filtered on tags, the extra join still
            // fetches them; ordered by tag, alpha comes twice and counts once.
            session.createNativeQuery("create table row_tag (id bigint primary key, label varchar(5), "
                + "row_id bigint)").executeUpdate();
            session.createNativeQuery("insert into row_tag values (1, 'a', 1), (2, 'm', 2), (3, 'z', 1)")
                .executeUpdate();
            // Cleared so rows are loaded afresh and pick up the tags inserted by SQL rather than
            // coming back as the cached instances.
            session.clear();
            List<HibernateTableFilter.AliasDef> joins = List.of(new HibernateTableFilter.AliasDef("tags", "tags"));
            // "*" matches any label, so only the tagged rows alpha and Beta pass. The total counts
            // 2 rows, not 3 tags.
            assertEquals(List.of("Beta", true, "alpha", true, 2L), query(joins, "filter_tags.label", "*",
                "filterType_tags.label", "LIKE", "orderField", "name"));
            // Each row adds a name and a flag, so index 12 is the total only when six rows come
            // back.
            assertEquals(6L, query(joins, "orderField", "tags.label").get(12));
        }
        finally {
            // Unbound before the session is closed, and always, so no closed session stays bound
            // to the thread.
            ManagedSessionContext.unbind(factory);
            session.close();
        }
    }
}
