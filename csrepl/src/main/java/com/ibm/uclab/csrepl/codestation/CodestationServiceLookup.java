/*
 * Process-wide holder for one CodestationService; get() returns null until set() is called, and
 * both methods are synchronized on the class.
 */
package com.ibm.uclab.csrepl.codestation;

public class CodestationServiceLookup {

    private static CodestationService service;
    
    public static synchronized CodestationService get() {
        return service;
    }
    
    public static synchronized void set(CodestationService s) {
        service = s;
    }
    
    private CodestationServiceLookup() {
        throw new UnsupportedOperationException();
    }
}
