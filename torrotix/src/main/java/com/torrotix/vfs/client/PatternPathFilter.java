package com.torrotix.vfs.client;

import com.torrotix.commons.util.FileFilterToRegex;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A filter for file paths, patterns and regular expressions.
 */
public class PatternPathFilter {
    private final List<Pattern> includePatterns = new ArrayList<Pattern>();
    private final List<Pattern> excludePatterns = new ArrayList<Pattern>();
    
    /**
     * Construct a filter with the include and exclude patterns.
     */
    public PatternPathFilter(String[] includePatterns, String[] excludePatterns) {
        if (includePatterns != null) {
            for (String includePattern : includePatterns) {
                // normalize the pattern so symbols will match NFD normal string
                // representations
                includePattern = Normalizer.normalize(includePattern,
                        Normalizer.Form.NFD);

                Pattern pattern = FileFilterToRegex.convert(includePattern,
                        Pattern.CANON_EQ);
                this.includePatterns.add(pattern);
            }
        }
        
        if (excludePatterns != null) {
            for (String excludePattern : excludePatterns) {
                // normalize the pattern so symbols will match NFD normal string
                // representations
                excludePattern = Normalizer.normalize(excludePattern,
                        Normalizer.Form.NFD);
                
                Pattern pattern = FileFilterToRegex.convert(excludePattern,
                        Pattern.CANON_EQ);
                this.excludePatterns.add(pattern);
            }
        }
    }
    
    /**
     * Construct a filter with the include and exclude patterns.
     */
    public PatternPathFilter(List<String> includePatterns, List<String> excludePatterns) {
        // Neither list may be null here, unlike the array constructor.
        this(includePatterns.toArray(new String[includePatterns.size()]), 
                excludePatterns.toArray(new String[excludePatterns.size()]));
    }
    
    /**
     * Check if a path is accepted by the filter.
     */
    public boolean includes(String path) {
        // With no include patterns every path starts as included. Otherwise a path must match at
        // least one include pattern.
        boolean result = includePatterns.isEmpty();
        
        // normalize the string representation of the filename to NFD (decomposed)
        path = Normalizer.normalize(path, Normalizer.Form.NFD);
        
        if (!includePatterns.isEmpty()) {
            for (Pattern includePattern : includePatterns) {
                if (includePattern.matcher(path).matches()) {
                    result = true;
                    break;
                }
            }
        }
            
        // Exclude patterns win over include patterns. They are only checked for paths that are
        // still included.
        if (result && !excludePatterns.isEmpty()) {
            for (Pattern excludePattern : excludePatterns) {
                if (excludePattern.matcher(path).matches()) {
                    result = false;
                    break;
                }
            }
        }
        
        return result;
    }
}
