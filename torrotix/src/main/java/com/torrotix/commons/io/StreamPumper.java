package com.torrotix.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamPumper {

    private static final int SIZE = 4096;

    /**
     * Reads from the input stream and writes to the output stream. Does not
     * insert returns.
     * @param is
     * @param os
     * @throws IOException
     */
    public static void pump(InputStream is, OutputStream os) throws IOException {
        boolean shouldWrite = (os != null);
        byte[] buf = new byte[SIZE];
        int length = 0;

        // Pumping stops at end of stream, and also at a read of zero bytes. Data passed through is
        // not closed, only flushed.
        while ((length = is.read(buf)) > 0) {
            if (shouldWrite) {
                os.write(buf, 0, length);
            }
        }

        if (shouldWrite) {
            os.flush();
        }
    }

    /**
     * Method for overriding the default buffer size
     * @param is
     * @param os
     * @param bufSize
     * @throws IOException
     */
    public static void pumpWithBufferSize(InputStream is, OutputStream os, int bufSize)
        throws IOException {
        boolean shouldWrite = (os != null);
        byte[] buf = new byte[bufSize];
        int length = 0;

        while ((length = is.read(buf)) > 0) {
            if (shouldWrite) {
                os.write(buf, 0, length);
            }
        }

        // Read once more after the loop ends and write anything that is still available.
        if (shouldWrite && (length = is.read(buf)) > 0) {
            os.write(buf, 0, length);
        }

        if (shouldWrite) {
            os.flush();
        }
    }

    /**
     * Reads from the input stream and writes to the output stream but stops
     * when bytesToRead bytes have been read.
     * @param is
     * @param os
     * @param bytesToRead
     * @throws IOException
     */
    public static void pump(InputStream is, OutputStream os, long bytesToRead) throws IOException {
        boolean shouldWrite = (os != null);
        byte[] buf = new byte[SIZE];
        int length = 0;
        long bytesRead = 0;

        while (bytesRead < bytesToRead) {
            // Reads at most the remaining count, so no byte beyond bytesToRead is consumed from
            // the input.
            if (bytesToRead - bytesRead > SIZE) {
                length = is.read(buf);
                bytesRead += length;
            }
            else {
                length = is.read(buf, 0, (int) (bytesToRead - bytesRead));
                // A -1 from end of stream is added before the loop breaks, so bytesRead may end up
                // one below the true count.
                bytesRead += length;
            }

            if (length <= 0) {
                break;
            }

            if (shouldWrite) {
                os.write(buf, 0, length);
            }
        }

        // Read once more after the loop ends if fewer bytes than requested were read.
        if (bytesRead < bytesToRead) {
            if (bytesToRead - bytesRead > SIZE) {
                length = is.read(buf);
                bytesRead += length;
            }
            else {
                length = is.read(buf, 0, (int) (bytesToRead - bytesRead));
                bytesRead += length;
            }

            if (length > 0 && shouldWrite) {
                os.write(buf, 0, length);
            }
        }

        if (shouldWrite) {
            os.flush();
        }
    }

    private StreamPumper() {
        // disabled constructor
    }
}
