/*
 * The package-private constructor limits subclasses to this package.
 */
package com.ibm.uclab.csrepl.codestation;

public abstract class DataHandle {
    
    DataHandle() {}
}
