package com.torrotix.transaction;

import com.torrotix.persistence.hibernate.HibernateUtil;

import org.apache.log4j.Logger;
import org.hibernate.Transaction;

/**
 * The transaction of the current Hibernate session.
 */
public class TransactionUtil {
    private static final Logger log = Logger.getLogger(TransactionUtil.class);

    /**
     * Looked up on every call and never cached, so one shared instance always reaches the current
     * session's transaction.
     */
    private Transaction transaction() {
        return HibernateUtil.getSessionFactory().getCurrentSession().getTransaction();
    }

    public boolean isActive() {
        return transaction().isActive();
    }

    /**
     * Rolls the transaction back.
     *
     * @param cause the failure the transaction is rolled back for
     */
    public void rollback(Exception cause) {
        // The cause is logged through its toString before the rollback runs.
        log.warn("Rolling back the transaction after " + cause);
        transaction().rollback();
    }
}
