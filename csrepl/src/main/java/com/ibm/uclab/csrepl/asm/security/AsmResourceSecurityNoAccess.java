/*
 * Implements AsmResourceSecurity by refusing every operation, keeping no state. Each can-method
 * returns false regardless of argument. Each assert-method throws CodestationSecurityException
 * with a message naming the operation and, for per-mapping operations, the given id. Because start
 * and stop do nothing, an instance can be used without calling them.
 */
package com.ibm.uclab.csrepl.asm.security;

import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;

import java.util.UUID;

/**
 * Exchange Resource Security implementation that denies all access.
 *
 */
public class AsmResourceSecurityNoAccess implements AsmResourceSecurity {
    public AsmResourceSecurityNoAccess() {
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
    public boolean canReadMapping(UUID artifactSetId) {
        return false;
    }
    @Override
    public void assertCanReadMapping(UUID artifactSetId) {
        // The id is joined by string concatenation, so a null id still yields a message, ending in
        // "null", rather than a second exception.
        throw new CodestationSecurityException("Access denied: readMapping: " + artifactSetId);
    }
    @Override
    public boolean canUpdateMapping(UUID artifactSetId) {
        return false;
    }
    @Override
    public void assertCanUpdateMapping(UUID artifactSetId) {
        throw new CodestationSecurityException("Access denied: updateMapping: " + artifactSetId);
    }
    @Override
    public boolean canCreateMapping(UUID artifactSetId) {
        return false;
    }
    @Override
    public void assertCanCreateMapping(UUID artifactSetId) {
        throw new CodestationSecurityException("Access denied: createMapping: " + artifactSetId);
    }
    @Override
    public boolean canDeleteMapping(UUID artifactSetId) {
        return false;
    }
    @Override
    public void assertCanDeleteMapping(UUID artifactSetId) {
        throw new CodestationSecurityException("Access denied: deleteMapping: " + artifactSetId);
    }
    /**
     * There is nothing to set up or release, so the lifecycle calls need no particular order.
     */
    @Override
    public void start() {
        /* do nothing */
    }
    @Override
    public void stop() {
        /* do nothing */
    }
}
