/*
 * Checks the Content-Disposition value ContentDispositionBuilder builds for a file name, with and
 * without forced download.
 */
package com.torrotix.commons.web.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContentDispositionBuilderTest {

    @Test
    public void namesAreGivenEncodedAndAsAsciiFallback() {
        // Non-ASCII characters are percent-encoded as UTF-8 in filename*, while the quoted
        // fallback maps ü to u and ß and 日 to underscores.
        assertEquals("attachment; filename*=UTF-8''Gr%C3%BC%C3%9Fe%20%C3%BCber%20%E6%97%A5.txt; "
            + "filename=\"Gru_e uber _.txt\"", new ContentDispositionBuilder("Grüße über 日.txt").build());
        ContentDispositionBuilder inline = new ContentDispositionBuilder("say \"hi\"");
        inline.setForceDownload(false);
        // Without forced download the attachment prefix is left out, and the quotes become %22 in
        // filename* but are backslash-escaped in the fallback.
        assertEquals("filename*=UTF-8''say%20%22hi%22; filename=\"say \\\"hi\\\"\"", inline.build());
        inline.setFileName(null);
        // With no file name the whole value is empty.
        assertEquals("", inline.build());
    }
}
