/*
 * Streams every ID mapping from an ArtifactSetManager as a UTF-8 text body, one mapping's toString
 * per CRLF-terminated line, reading until the reader returns null.
 */
package com.ibm.uclab.csrepl.rest;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.ibm.uclab.csrepl.ptrstore.IDMapping;
import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

class IDMappingEntity implements StreamingOutput {
  // --- Members ---
  private final ArtifactSetManager asm;

  // --- Constructors ---
  IDMappingEntity(ArtifactSetManager asm) {
    super();
    
    this.asm = asm;
  }

  // --- Interface Implementation ---
  @Override
  public void write(OutputStream out) throws IOException, WebApplicationException {
    try {
      IDMappingReader rd = asm.getMappingReader();
      try {
        OutputStreamWriter wr = IO.writer(out, IO.utf8());
        try {
          // An empty mapping store produces an empty body, not an error.
          for (IDMapping m; (m = rd.read()) != null;) {
            wr.append(m.toString());
            wr.append("\r\n");
          }
        }
        finally {
          // The writer is closed before the reader. Closing the OutputStreamWriter flushes the
          // buffered text and also closes the response stream.
          wr.close();
        }
      }
      finally {
        rd.close();
      }
    }
    catch (CodestationSecurityException e) {
      // A security failure while opening or reading the mappings becomes a 403.
      throw Errors.forbidden(e.getMessage(), e);
    }
  }
}
