package com.torrotix.persistence.hibernate;

import org.hibernate.Session;

/**
 * Finds the Hibernate session of the current unit of work: the current session of
 * {@link HibernateUtil}'s factory, as its hibernate.current_session_context_class binds it.
 */
public class SessionLookup {

    /**
     * The factory is asked on each call, so the session follows the current context binding.
     */
    public Session getSession() {
        return HibernateUtil.getSessionFactory().getCurrentSession();
    }
}
