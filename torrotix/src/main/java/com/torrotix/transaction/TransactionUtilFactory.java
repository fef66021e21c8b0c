package com.torrotix.transaction;

/**
 * Gives the {@link TransactionUtil} of the current Hibernate session.
 */
public class TransactionUtilFactory {

    /**
     * One shared instance serves everyone; it holds no state of its own.
     */
    private static final TransactionUtil instance = new TransactionUtil();

    public static TransactionUtil getInstance() {
        return instance;
    }
}
