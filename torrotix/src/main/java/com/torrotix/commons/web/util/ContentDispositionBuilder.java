/*
 * Builds a Content-Disposition header value from two settings, the download flag and the file
 * name, when build() is called. The name appears twice: percent-encoded in filename* and, as an
 * ASCII fallback from the lazily loaded Java6Initializer, in a quoted filename. Java6Initializer
 * looks up java.text.Normalizer by reflection once, on first use.
 */
package com.torrotix.commons.web.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the value for the HTTP Content-Disposition header.
 */
public class ContentDispositionBuilder {

    public static String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

    /** This holder class delays reflection until needed. */
    private static class Java6Initializer {       
        /**
         * Both stay null when the Normalizer classes cannot be loaded, and toASCII then skips
         * decomposition.
         */
        private static Method normalize;
        private static Object NFD;
        static {
            try {
                Class<?> Normalizer = Class.forName("java.text.Normalizer");
                Class<?> Form = Class.forName("java.text.Normalizer$Form");
                normalize = Normalizer.getMethod("normalize",
                        new Class<?>[] { CharSequence.class, Form });
                NFD = Form.getField("NFD").get(null);
            }
            catch (Exception e) {
                NFD = null;
                normalize = null;
            }
        }
        
        public static String toASCII(String value) {
            String result = value;
            if (normalize != null) {
                try {
                    // NFD splits an accented letter into a base letter plus a combining mark, for
                    // example é into e and U+0301; the regex then drops the mark, so é becomes e.
                    String decomposedValue = (String)normalize.invoke(null, new Object[] {value, NFD});
                    result = decomposedValue.replaceAll(
                            "[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]", ""); 
                }
                catch (IllegalArgumentException e) {}
                catch (IllegalAccessException e) {}
                catch (InvocationTargetException e) {}
            }
            // Anything still outside ASCII, such as a CJK letter, becomes an underscore.
            return result.replaceAll("[^\\p{ASCII}]", "_");
        }
    }
    
    /** If true, this header will usually result in a download-as dialog. */
    private boolean forceDownload = true;
    /** The name of the file. */
    private String fileName = null;
    
    public ContentDispositionBuilder() {
    }
    
    public ContentDispositionBuilder(String fileName) {
        setFileName(fileName);
    }
    
    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }
    
    public boolean isForceDownload() {
        return forceDownload;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public String build() {
        StringBuilder result = new StringBuilder();
        // first decides whether a "; " separator goes before the next parameter.
        boolean first = true;

        if (forceDownload) {
            result.append("attachment");
            first = false;
        }
        if (StringUtils.isNotEmpty(fileName)) {
            try {
                PercentCodec codec = new PercentCodec();
                if (!first) { result.append("; "); }
                
                result.append("filename*=UTF-8''" + codec.encode(fileName));
                first = false;
            }
            catch (EncoderException e) {
                throw new RuntimeException(e);
            }
            
            // first is already false here, since the filename* part was just added, so the
            // separator is always written.
            if (!first) { result.append("; "); }
            // plain ASCII fallback for clients that ignore filename*
            String asciiFilename = Java6Initializer.toASCII(fileName);
                     
            // Embedded backslashes and quotes are escaped so the quoted-string value cannot end
            // early.
            result.append("filename=\"" + asciiFilename.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            first = false;
        }
        
        // An empty or null name with forceDownload false yields an empty string; a true flag and
        // no name yields just attachment.
        return result.toString();
    }
    
}
