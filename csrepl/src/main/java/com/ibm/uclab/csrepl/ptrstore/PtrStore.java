package com.ibm.uclab.csrepl.ptrstore;

import java.io.IOException;
import java.util.UUID;

/**
 * A pointer store for managing artifact set ID to blob ID references.
 * <p>
 * Methods, with a "compareAndSet" or "compareAndRemove", compare to the
 * expected value and update or remove if they match - within a read-modify-write
 * transaction.
 */
public interface PtrStore {
    // API ----

    /** Get blob ID. */
    public UUID getBlobId(UUID artifactSetId) throws IOException;

    /**
     * Compare and set blob ID.
     * <p>
     * This method uses a read-modify-write transaction to update a mapping,
     * only if the current value matches the expected value.
     *
     * @param artifactSetId artifact set ID to lookup.
     * @param expected expected blob ID
     * @param update new blob ID value
     * @return current mapping value (null iff compare-and-set successful).
     */
    public UUID compareAndSetBlobId(UUID artifactSetId, UUID expected, UUID update)
            throws IOException;

    /**
     * Compare and remove blob ID.
     * <p>
     * This method uses a read-modify-write transaction to remove a mapping,
     * only if the current value matches the expected value.
     *
     * @param artifactSetId artifact set ID to lookup.
     * @param expected expected blob ID
     * @return current mapping value (null iff compare-and-remove successful).
     */
    public UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expected)
            throws IOException;

    /** Get mapping. */
    public IDMapping getMapping(UUID artifactSetId) throws IOException;

    /**
     * Compare and set mapping.
     * <p>
     * This method uses a read-modify-write transaction to update a mapping,
     * only if the current value matches the expected value.
     *
     * @param expected expected mapping (null iff adding a new record).
     * @param update new mapping value
     * @return current mapping value (null iff compare-and-set successful).
     */
    public IDMapping compareAndSetMapping(IDMapping expected, IDMapping update)
            throws IOException;

    /**
     * Compare and remove mapping.
     * <p>
     * This method uses a read-modify-write transaction to remove a mapping,
     * only if the current value matches the expected value.
     *
     * @param expected expected mapping
     * @return current mapping value (null iff compare-and-remove successful).
     */
    public IDMapping compareAndRemoveMapping(IDMapping expected)
            throws IOException;

    /**
     * Get mapping reader.
     *
     * @return new mapping reader.
     */
    public IDMappingReader getMappingReader() throws IOException;

    /** Start. */
    public void start();

    /** Stop. */
    public void stop();
}
