package com.ibm.uclab.csrepl.moveable;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;

import java.io.File;
import java.io.IOException;

/**
 * MoveableFileInputStream is a seekable InputStream that can be safely moved
 * on both POSIX and non-POSIX systems.  The semantics of this stream are as follows:
 * 
 * <ul>
 * <li>Reads can occur at any time and will be safe.</li>
 * <li>Reads will block during a move.</li>
 * <li>Calling {@link #preMove()} will close the file.</li>
 * <li>Calling {@link #postMove(File)} will re-open the file at its
 *     original position, if it was not closed.</li>
 * </ul>
 */
public abstract class MoveableFileInputStream extends SeekableInputStream {
    /**
     * Call to prepare the file to be moved.  This method must be called BEFORE
     * a move is attempted, i.e., before
     * {@link File#renameTo(File) renameTo(...)} is called.
     * 
     * @throws IOException If an IO error occurs while the file is being closed.
     */
    public abstract void preMove() throws IOException;
    
    /**
     * Call to cleanup after a file is moved.  This method must be called
     * AFTER a move is attempted.
     * 
     * @param newFile The new file after the move.  If
     *     <code>newFile</code> is null, this indicates that the move
     *     failed.  The file will NOT be reopened.
     */
    public abstract void postMove(File newFile);

    /**
     * Only for unit tests.
     */
    SeekableInputStream getIn() {
        // must be overridden for tests
        return null;
    }
}
