/*
 * Creates an item table through HibernateUtil, runs ExceptionHandlingFilter in a FilterServer in
 * front of ExceptionTasks, and checks the status and the exception name the error view receives
 * for each kind of failure. It then checks that the transaction left open by the stale failure was
 * rolled back.
 */
package com.torrotix.commons.web.filter;

import static org.junit.Assert.assertEquals;

import com.torrotix.persistence.hibernate.HibernateUtil;

import java.util.Arrays;

import org.hibernate.Session;
import org.junit.Test;

public class ExceptionHandlingFilterTest {

    /**
     * Each statement runs in its own session and committed transaction, separate from any session
     * the server binds.
     */
    private static void update(String sql) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            session.beginTransaction();
            session.createNativeQuery(sql).executeUpdate();
            session.getTransaction().commit();
        }
    }

    @Test
    public void failuresReachTheExceptionViewWithTheirStatus() throws Exception {
        update("create table item (id int primary key)");
        try (FilterServer s = new FilterServer(ExceptionHandlingFilter.class)) {
            String fail = "/tasks/ExceptionTasks/fail?kind=";
            // A SecurityException maps to 403, an unknown task to 404 and an IllegalStateException
            // to 503. In each case the error view names the exception, and no redirect is sent.
            assertEquals(Arrays.asList("403", null, "error SecurityException"), Arrays.asList(s.get(fail + "security")));
            assertEquals(Arrays.asList("404", null, "error NoSuchDestinationException"),
                Arrays.asList(s.get("/tasks/ExceptionTasks/none")));
            assertEquals(Arrays.asList("503", null, "error IllegalStateException"), Arrays.asList(s.get(fail + "other")));
            // For the stale case only the body is checked, not the status.
            assertEquals("error StaleObjectStateException", s.get(fail + "stale")[2]);
        }
        // the stale transaction was rolled back, so its row is free to insert
        update("insert into item values (1)");
    }
}
