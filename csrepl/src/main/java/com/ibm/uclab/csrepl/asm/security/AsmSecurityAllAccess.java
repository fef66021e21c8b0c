package com.ibm.uclab.csrepl.asm.security;

/**
 * Exchange security  that grants full access.
 *
 *
 */
public class AsmSecurityAllAccess implements AsmSecurity {
    public AsmSecurityAllAccess() {
        super();
    }
    @Override
    public boolean canGetMappings() {
        return true;
    }
    @Override
    public void assertCanGetMappings() {
        // do nothing
    }
    /**
     * Holds no state, so the lifecycle hooks are empty.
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
