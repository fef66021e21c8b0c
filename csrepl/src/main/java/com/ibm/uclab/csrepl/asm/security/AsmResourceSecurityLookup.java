package com.ibm.uclab.csrepl.asm.security;

/**
 * Holds one process-wide AsmResourceSecurity; get() returns null until set() has been called.
 */
public class AsmResourceSecurityLookup {
    private static AsmResourceSecurity security = null;
    /**
     * Get the singleton security object
     * @return the AsmResourceSecurity object
     */
    public static synchronized AsmResourceSecurity get() {
        return security;
    }
    /**
     * Set the global security object.
     * @param s the security object
     */
    public static synchronized void set(AsmResourceSecurity s) {
        security = s;
    }
    /**
     * Not instantiable; the throw also stops reflective construction.
     */
    private AsmResourceSecurityLookup() {
        super();
        throw new UnsupportedOperationException();
    }
}
