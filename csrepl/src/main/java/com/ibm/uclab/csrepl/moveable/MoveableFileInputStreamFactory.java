package com.ibm.uclab.csrepl.moveable;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Implementations choose the stream variant based on what the platform allows when a file is
 * renamed while it is open.
 */
public interface MoveableFileInputStreamFactory {
    /**
     * Creates a moveable file.
     * 
     * @param file The file to open.
     * @return The input stream.
     * @throws FileNotFoundException If the file does not exist.
     */
    public MoveableFileInputStream open(File file) throws FileNotFoundException;
}
