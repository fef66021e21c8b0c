/*
 * Implements the pointer store with no backing storage. Every lookup, compare-and-set and
 * compare-and-remove returns null and records nothing, and start and stop do nothing.
 */
package com.ibm.uclab.csrepl.ptrstore;

import java.io.IOException;
import java.util.UUID;

public class PtrStoreNull implements PtrStore {
	@Override
	public UUID getBlobId(UUID artifactSetId) 
			throws IOException {
		return null;
	}
	
	@Override
	public UUID compareAndSetBlobId(UUID artifactSetId, UUID expected, UUID update) 
			throws IOException {
		return null;
	}
	
	@Override
	public UUID compareAndRemoveBlobId(UUID artifactSetId, UUID expected)
			throws IOException {
		return null;
	}
	
	@Override
	public IDMapping getMapping(UUID artifactSetId) 
			throws IOException {
		return null;
	}
	
	@Override
	public IDMapping compareAndSetMapping(IDMapping expected, IDMapping update) 
			throws IOException {
		return null;
	}
	
	@Override
	public IDMapping compareAndRemoveMapping(IDMapping expected) 
			throws IOException {
		return null;
	}
	
	@Override
	public IDMappingReader getMappingReader() 
			throws IOException {
		// Each call builds a fresh reader whose read reports no mappings by returning null until
		// close is called. After that, read throws IOException.
		return new IDMappingReader() {
			// Per-reader flag, false until close sets it.
			boolean closed;
			
			@Override
			public IDMapping read() 
					throws IOException {
				if (closed) {
					throw new IOException("Reader closed");
				}
				
				return null;
			}
			
			@Override
			public void close() 
					throws IOException {
				closed = true;
			}
		};
	}
	
	@Override
	public void start() {
	}
	
	@Override
	public void stop() {
	}
	
}
