/*
 * Every stream call, including seek, position and length, goes to one seekable adapter over a
 * RandomAccessFile opened read-only, so the read offset lives in that single descriptor.
 */
package com.ibm.uclab.csrepl.moveable;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A moveable input stream for posix systems.  An open file stays readable
 * when it is renamed, so there is nothing to do before or after a move.
 */
class MoveableFileInputStreamPosix extends MoveableFileInputStream {
    private final SeekableInputStream in;
    
    /**
     * The file is opened here, so a missing or unreadable file fails at construction with
     * FileNotFoundException rather than at the first read.
     */
    MoveableFileInputStreamPosix(File file) throws FileNotFoundException {
        in = SeekableInputStreams.adapt(new RandomAccessFile(file, "r"));
    }
    
    @Override
    public int read() throws IOException {
        return in.read();
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }
    
    @Override
    public void close() throws IOException {
        in.close();
    }
    
    @Override
    public long skip(long n) throws IOException {
        // Moves the same offset that position() reports and seek() sets.
        return in.skip(n);
    }
    
    @Override
    public void seek(long position) throws IOException {
        in.seek(position);
    }
    
    @Override
    public long position() throws IOException {
        return in.position();
    }
    
    @Override
    public int available() throws IOException {
        return in.available();
    }
    
    @Override
    public long length() throws IOException {
        return in.length();
    }
    
    @Override
    public void preMove() throws IOException {
    }
    
    /**
     * Ignores newFile, since reads continue through the descriptor opened in the constructor and
     * keep their offset.
     */
    @Override
    public void postMove(File newFile) {
    }
}
