/*
 * Implements AsmSecurity by denying the mapping-list operation: the query always returns false,
 * and the assert always throws CodestationSecurityException. Start and stop hold no state and do
 * nothing.
 */
package com.ibm.uclab.csrepl.asm.security;

import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;

/**
 * Exchange security implementation that denies access.
 *
 *
 */
public class AsmSecurityNoAccess implements AsmSecurity {
    public AsmSecurityNoAccess() {
        super();
    }
    @Override
    public boolean canGetMappings() {
        return false;
    }
    @Override
    public void assertCanGetMappings() {
       throw new CodestationSecurityException("Access denied: getMappings");
    }
    @Override
    public void start() {
        /* do nothing */
    }
    @Override
    public void stop() {
        /* do nothing */
    }
}
