/*
 * Package-confined base for anything that supplies its data as a stream.
 */
package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.io.InputStream;

public abstract class DataSource {

    DataSource() {}
    
    abstract InputStream getStream()
    throws IOException;
}
