package com.ibm.uclab.csrepl.asm;

/**
 * Statically associates an artifact set manager with the JVM.
 */
public final class ArtifactSetManagerLookup {

    /**
     * Guarded by the class lock through the synchronized accessors.
     */
    private static ArtifactSetManager instance;

    public static synchronized ArtifactSetManager get() {
        return instance;
    }

    public static synchronized void set(ArtifactSetManager asm) {
        instance = asm;
    }

    /**
     * Not instantiable; only the static methods are used.
     */
    private ArtifactSetManagerLookup() {
        throw new UnsupportedOperationException();
    }

}
