package com.ibm.uclab.csrepl.codestation;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateReader;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads the entries of a stored artifact set from its aggregate. The set's table is read when the
 * reader is built, so an unknown set fails with FileNotFoundException before any entry is read.
 */
class ArtifactSetReaderImpl
implements ArtifactSetReader {

    private final AggregateReader reader;

    ArtifactSetReaderImpl(
        ArtifactSetManager asm, BlobManager bm, UUID id, Filter filter)
    throws IOException {
        // No directory or temp file is needed, because the aggregate is only read. The table and
        // the data both come from the set's blobs.
        Aggregate aggr = new Aggregate(
            null, null, new StreamFactoryArtifactSet(asm, bm, id));
        // A null filter reads every entry.
        reader = aggr.openReader(
            filter == null ? null : filter.toPathFilter());
    }

    @Override
    public CodestationInputStream read()
    throws IOException {
        AggregateInputStream in = reader.read();
        if (in == null) { return null; }
        // Metadata is built from the stored item. An unknown type code or a malformed stored hash
        // therefore makes read() throw a RuntimeException.
        return new CodestationInputStream(in, new FileMetadata(in.getItem()));
    }

    @Override
    public void close()
    throws IOException {
        reader.close();
    }
}
