/*
 * Opens the streams of one artifact set's aggregate from blob storage. The aggregate's file table
 * name resolves to the set's table blob, and any other name is read as a data blob's UUID. Both
 * branches wrap the blob as a seekable stream and report a missing blob as FileNotFoundException.
 */
package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStreams;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

class StreamFactoryArtifactSet implements StreamFactory {
    StreamFactoryArtifactSet(ArtifactSetManager asm, BlobManager bm, UUID asid) {
        this.asm = asm;
        this.bm = bm;
        this.asid = asid;
    }

    @Override
    public SeekableInputStream openInput(String name) throws IOException {
        // The table blob is found indirectly: the artifact set manager maps the set ID to the
        // table's blob ID, which the blob manager then opens.
        if (name.equals(Aggregate.FILE_TABLE_NAME)) {
            UUID tableId = asm.getBlobId(asid);
            if (tableId == null)
                throw new FileNotFoundException("No files for artifact set: " + asid);

            InputStream table = bm.openBlob(tableId);
            if (table == null) {
                throw new FileNotFoundException(String.format("No table for artifact set: artifactSetId=%s tableId=%s", asid, tableId));
            }

            return SeekableInputStreams.adapt(table);
        }
        else {
            UUID dataId;
            try {
                // A name that is not a UUID string is reported as IOException instead of the
                // unchecked IllegalArgumentException.
                dataId = UUID.fromString(name);
            }
            catch (IllegalArgumentException e) {
                throw new IOException("Invalid blob ID: " + name);
            }

            InputStream in = bm.openBlob(dataId);
            if (in == null) {
                throw new FileNotFoundException(String.format("No data blob for artifact set: artifactSetId=%s, dataId=%s", asid, dataId));
            }

            return SeekableInputStreams.adapt(in);
        }
    }

    private final ArtifactSetManager asm;
    private final BlobManager bm;
    private final UUID asid;
}
