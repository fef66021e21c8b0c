package com.ibm.uclab.csrepl.asm.security;

/**
 * Authorization for getting the list of mappings.
 *
 *
 */
public interface AsmSecurity {
    /**
     * Check if access is allowed for getting the list of mappings
     * @return true if access allowed
     */
    public boolean canGetMappings();
    /**
     * Throws on refusal, mirroring canGetMappings returning false.
     */
    public void assertCanGetMappings();

    public void start();
    public void stop();
}
