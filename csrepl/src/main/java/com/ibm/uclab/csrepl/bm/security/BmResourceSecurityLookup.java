/*
 * Process-wide holder for the active BmResourceSecurity; get returns null until set is called, and
 * both methods synchronize on the class.
 */
package com.ibm.uclab.csrepl.bm.security;

public class BmResourceSecurityLookup {

	private static BmResourceSecurity security;


	static synchronized public BmResourceSecurity get() {
		return security;
	}


	static synchronized public void set(BmResourceSecurity s) {
		security = s;
	}


	private BmResourceSecurityLookup()  { throw new UnsupportedOperationException(); }
}
