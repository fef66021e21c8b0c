/*
 * Downloads a single artifact set into a directory. It gathers the options, opens the set through
 * the client with a filter built from the includes, the excludes and the source path offset, and
 * passes the reader to an ArtifactSetWriter. Subclasses can override the protected hooks for the
 * set id, the filter and the skip decision to change which entries are fetched. The reader is
 * closed whether or not the writer succeeds.
 */
package com.ibm.uclab.csrepl.client.ops;

import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.Filter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Download extends DownloadBase {
    private static final Logger log = Logger.getLogger(Download.class);

    protected boolean setExecuteBits;
    protected boolean verifyFiles;
    protected Charset outputCharset;

    public Download(CodestationClient client,
            File destination,
            UUID artifactSetId) {
        this(client, destination, Collections.singletonList(artifactSetId));
    }

    protected Download(CodestationClient client,
            File destination,
            List<UUID> artifactSetIds) {
        // DownloadBase rejects a null client, a null destination or an empty id list.
        super(client, destination, artifactSetIds);
    }

    public void setSetExecuteBits(boolean setExecuteBits) {
        this.setExecuteBits = setExecuteBits;
    }

    public void setVerifyFiles(boolean verifyFiles) {
        this.verifyFiles = verifyFiles;
    }

    public void setOutputCharset(Charset outputCharset) {
        this.outputCharset = outputCharset;
    }

    @Override
    public void run() throws IOException {
        downloadFiles();
    }

    protected void downloadFiles() throws IOException {
        // Only the first id is used; the public constructor supplies a one-element list.
        UUID id = getFileDownloadArtifactSetId();
        Filter filter = getFileDownloadFilter();

        if (skipFileDownload(filter)) {
            log.info("File download not required.");
            return;
        }

        ArtifactSetReader reader = client.openArtifactSet(id, filter);
        try {
            ArtifactSetWriter writer =
                new ArtifactSetWriter(destination, reader);
            writer.setSetExecuteBits(setExecuteBits);
            writer.setVerifyFiles(verifyFiles); 
            writer.setOutputCharset(outputCharset);
            // The offset used as the filter prefix is also stripped from each path; if it
            // sanitizes to "a", entry "a/b.txt" is written to destination/b.txt.
            writer.setStrippedPrefix(sourcePathOffset);
            writer.run();
        }
        finally {
            reader.close();
        }
    }

    protected UUID getFileDownloadArtifactSetId() {
        return artifactSetIds.get(0);
    }

    protected Filter getFileDownloadFilter() {
        return Filter.compile(includes, excludes).withPrefix(sourcePathOffset);
    }

    protected boolean skipFileDownload(Filter filter) {
        // The base class always downloads; subclasses decide when there is nothing to fetch.
        return false;
    }
}
