/*
 * Copies bytes from an input stream to an output stream on a separate daemon thread, 128 bytes at
 * a time with a 50 ms pause between reads. When the output is null, the input is only drained.
 * Once the read loop ends, it makes one last non-blocking read, then flushes the output and, if
 * asked, closes it.
 */
package com.torrotix.commons.io;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class AsynchronousStreamPumper extends Thread {
    private static final Logger log = Logger.getLogger(AsynchronousStreamPumper.class);

	private static final int SIZE = 128;
    private static final int SLEEP_TIME = 50;

	private InputStream is = null;
	private OutputStream os = null;
    private boolean closeOutputStream = false;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    
	public AsynchronousStreamPumper(InputStream is, OutputStream os) {
		// As a daemon thread, the pump does not keep the JVM running after all other non-daemon
		// threads have finished.
		this.setDaemon(true);
        this.is = is;
		this.os = os;
	}
    
    public AsynchronousStreamPumper(InputStream is, OutputStream os, boolean closeOutputStream) {
        this.setDaemon(true);
        this.is = is;
        this.os = os;
        this.closeOutputStream = closeOutputStream;
    }
    
    //**********************************************************************************************
    // THREAD METHODS
    //**********************************************************************************************
    public void run() {
        // With a null output, every read still happens, so the input is fully consumed but its
        // bytes are thrown away.
        boolean shouldWrite = (os != null);
        byte[] buf = new byte[SIZE];
        int length = 0;
        try {
            // The loop ends as soon as a read returns zero or less, not only at end of stream
            // (-1).
            while ((length = is.read(buf)) > 0) {
                if (shouldWrite) {
                    os.write(buf, 0, length);
                }
                try {
                    // An interrupt during this pause leaves the loop early. The final read, the
                    // flush and the close below still happen.
                    sleep(SLEEP_TIME);
                } catch (InterruptedException ie) {
                    break;
                }
            }
            // Read once more after the loop ends and write anything that is still available,
            // without waiting for more.
            if (shouldWrite) {
                if (is.available() > 0 && (length = is.read(buf)) > 0) {
                    os.write(buf, 0, length);
                }
            }
            
            if (shouldWrite) {
                os.flush();
            }
            if (closeOutputStream) {
                os.close();
            }
        }
        catch (IOException ioe) {
            log.error(ioe, ioe);
            // The output is closed after a failure too, so its readers still see the end.
            if (closeOutputStream) {
                IO.closeNoThrow(os);
            }
        }
    }
}
