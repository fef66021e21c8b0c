/*
 * Holds a media type identifier constant; the class cannot be instantiated.
 */
package com.torrotix.vfs.common;

public final class VfsMediaType {
	
    public static final String V1 = "application/x-torrotix.vfs.v1";

    private VfsMediaType() {
    	throw new UnsupportedOperationException();
    }
}
