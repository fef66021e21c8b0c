/*
 * Declares authorization checks for mapping resources, each operation paired as a boolean
 * can-query and an assert form. A caller can branch on the query or call the assert and let it
 * fail; start and stop bracket the checker's lifetime.
 */
package com.ibm.uclab.csrepl.asm.security;

import java.util.UUID;

/**
 * Authorization for access to eXchange resources.
 */
public interface AsmResourceSecurity {
    public boolean canGetMappings();
    public void assertCanGetMappings();
    public boolean canReadMapping(UUID mappingId);
    public void assertCanReadMapping(UUID mappingId);
    public boolean canUpdateMapping(UUID mappingId);
    public void assertCanUpdateMapping(UUID mappingId);
    public boolean canCreateMapping(UUID mappingId);
    public void assertCanCreateMapping(UUID mappingId);
    public boolean canDeleteMapping(UUID mappingId);
    public void assertCanDeleteMapping(UUID mappingId);



    public void start();
    public void stop();
}
