/*
 * Opens named files under a fixed directory for reading, each as a read-only RandomAccessFile
 * adapted to a SeekableInputStream. A missing file surfaces as an IOException from the
 * RandomAccessFile constructor.
 */
package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class StreamFactoryFS
implements StreamFactory {

    private final File dir;

    StreamFactoryFS(File dir) {
        this.dir = dir;
    }

    @Override
    public SeekableInputStream openInput(String name)
    throws IOException {
        File file = new File(dir, name);
        return SeekableInputStreams.adapt(new RandomAccessFile(file, "r"));
    }

}
