/*
 * Adapts a BufferedReader to IDMappingReader, turning each text line into one IDMapping until end
 * of stream.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.BufferedReader;
import java.io.IOException;

class IDMappingReaderBufferedReader implements IDMappingReader {
	private final BufferedReader reader;
	private boolean closed;
	IDMappingReaderBufferedReader(BufferedReader reader) {
		this.reader = reader;
	}
	@Override
	public IDMapping read() throws IOException {
		// Once closed, reads fail instead of returning null.
		if (closed) {
			throw new IOException("Reader closed");
		}
		// A null reader acts as an empty source.
		if (reader == null) {
			return null;
		}
		final String line = reader.readLine();
		if (line == null) {
			return null;
		}
		return new IDMapping(line);
	}
	@Override
	public void close() throws IOException {
		closed = true;
		if (reader != null) {
			reader.close();
		}
	}
}
