package com.ibm.uclab.csrepl.blobstore;

import java.io.File;

/**
 * Estimates the bytes a file takes on disk: its length rounded up to whole 4 KiB blocks, the
 * usual file-system block size. A missing file takes 0.
 */
class DiskUsageEstimator {
    private static final long BLOCK_SIZE = 4096;

    long estimateFromFile(File file) {
        long length = file.length();
        // Example: 0 bytes gives 0, 1 byte gives 4096, and 4097 bytes give 8192.
        return (length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
    }
}
