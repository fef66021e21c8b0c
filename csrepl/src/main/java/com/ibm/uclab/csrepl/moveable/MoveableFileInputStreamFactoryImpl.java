/*
 * Chooses once, at construction, which moveable stream kind open returns, by probing a test
 * directory for whether a file held open for writing can be renamed and still be written and read
 * under its new name. The answer is kept in a final field, so every stream from one factory is of
 * the same kind.
 */
package com.ibm.uclab.csrepl.moveable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.UUID;

public class MoveableFileInputStreamFactoryImpl implements MoveableFileInputStreamFactory {
    private final boolean hasPosixSemantics;
    
    public MoveableFileInputStreamFactoryImpl(File testDir) {
        hasPosixSemantics = isPosix(testDir);
    }
    
    boolean isHasPosixSemantics() {
        return hasPosixSemantics;
    }
    
    @Override
    public MoveableFileInputStream open(File file) throws FileNotFoundException {
        if (hasPosixSemantics) {
            return new MoveableFileInputStreamPosix(file);
        }
        else {
            return new MoveableFileInputStreamNonPosix(file);
        }
    }

    /**
     * Checks whether a file that is open for writing can be renamed and
     * still be written to and read from under its new name.
     * 
     * @param testDir Some directory to try the test in.
     */
    private boolean isPosix(File testDir) {
        testDir = testDir.getAbsoluteFile();
        // Random UUID names keep the probe from touching existing files in the directory.
        File src = new File(testDir, UUID.randomUUID().toString());
        File dst = new File(testDir, UUID.randomUUID().toString());
        try {
            testDir.mkdirs();
            
            FileOutputStream out = new FileOutputStream(src);
            try {
                out.write('x');
                // The writer still holds src open here, so a refused rename is treated as
                // non-POSIX behaviour.
                if (src.renameTo(dst) == false) {
                    return false;
                }
                FileInputStream in = new FileInputStream(dst);
                try {
                    // The byte written before the rename must be readable through the new name.
                    if (in.read() != 'x') {
                        return false;
                    }
                    // Writing through the old handle after the rename must reach the same file,
                    // seen as 'y' by the reader opened on dst.
                    out.write('y');
                    if (in.read() != 'y') {
                        return false;
                    }
                    return true;
                }
                finally {
                    in.close();
                }
            }
            finally {
                out.close();
            }
        }
        catch (Exception e) {
            // Any failure, such as a directory that cannot be created or written, counts as
            // non-POSIX.
            return false;
        }
        finally {
            // ALWAYS delete the files when done
            src.delete();
            // After the probe only one of the two names exists, depending on whether the rename
            // worked; deleting the other just returns false.
            dst.delete();
        }
    }
}
