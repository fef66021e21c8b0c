package com.torrotix.persistence.hibernate;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The application's Hibernate session factory, built once from the hibernate.cfg.xml on the
 * classpath.
 */
public class HibernateUtil {

    private static SessionFactory sessionFactory;

    /**
     * Synchronized so concurrent first calls build only one factory; every later call returns that
     * same instance.
     */
    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            sessionFactory = new Configuration().configure().buildSessionFactory();
        }
        return sessionFactory;
    }
}
