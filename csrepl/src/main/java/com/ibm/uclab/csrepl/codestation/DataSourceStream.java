/*
 * Wraps a caller-supplied non-null stream; getStream returns that same instance on every call, so
 * later readers continue where earlier ones stopped.
 */
package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.util.Check;

import java.io.IOException;
import java.io.InputStream;

class DataSourceStream 
extends DataSource {

    private final InputStream stream;
    
    DataSourceStream(InputStream stream) {
        Check.nonNull(stream);
        this.stream = stream;
    }
    
    @Override 
    InputStream getStream() 
    throws IOException {
        return stream;
    }
}
