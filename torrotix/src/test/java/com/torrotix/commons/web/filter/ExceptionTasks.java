/*
 * Fails on purpose in the way its kind parameter selects, so that ExceptionHandlingFilterTest can
 * see how each exception is turned into a response. The stale kind also leaves an open transaction
 * with an uncommitted insert behind.
 */
package com.torrotix.commons.web.filter;

import com.torrotix.commons.web.controller.ControllerServletNGTasks;
import com.torrotix.commons.web.controller.DynamicResponse;
import com.torrotix.persistence.hibernate.HibernateUtil;
import com.torrotix.security.SecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.context.internal.ManagedSessionContext;

/**
 * Failing tasks behind ExceptionHandlingFilter, at /tasks/ExceptionTasks/fail?kind=...
 */
public class ExceptionTasks extends ControllerServletNGTasks {

    public DynamicResponse fail(HttpServletRequest request, HttpServletResponse response) {
        String kind = request.getParameter("kind");
        // Becomes 403 in the test.
        if ("security".equals(kind)) {
            throw new SecurityException("not yours", null);
        }
        if ("stale".equals(kind)) {
            // The session is bound to ManagedSessionContext with an open transaction and an
            // uncommitted insert of row 1. The test later inserts row 1 again, which succeeds only
            // if this transaction was rolled back.
            Session session = HibernateUtil.getSessionFactory().openSession();
            ManagedSessionContext.bind(session);
            session.beginTransaction();
            session.createNativeQuery("insert into item values (1)").executeUpdate();
            throw new StaleObjectStateException("Item", 1);
        }
        // Every other kind, including a missing one, ends here, and the test expects 503.
        throw new IllegalStateException(kind);
    }
}
