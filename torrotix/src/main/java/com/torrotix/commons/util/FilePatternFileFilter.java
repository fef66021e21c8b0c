/*
 * File filter that turns each file into a '/'-separated path relative to the base and tests it
 * against include and exclude patterns compiled once, in the constructor, by FileFilterToRegex.
 */
package com.torrotix.commons.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Accepts the files whose path relative to base, with '/' separators, matches one of the
 * includes (or any path when there are none) and none of the excludes. The patterns follow
 * {@link FileFilterToRegex}.
 */
public class FilePatternFileFilter implements FileFilter {

    private final String basePath;
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    public FilePatternFileFilter(File base, Set<String> includes, Set<String> excludes) {
        this.basePath = base.getPath();
        this.includes = compile(includes);
        this.excludes = compile(excludes);
    }

    @Override
    public boolean accept(File file) {
        String path = file.getPath();
        // The prefix test is plain text, not per directory. With base "/a/b", the file
        // "/a/b/x/y.txt" becomes "/x/y.txt" and then "x/y.txt" once the leading '/' is dropped,
        // while "/a/bc/z" becomes "c/z". A path outside the base is matched whole.
        if (path.startsWith(basePath)) {
            path = path.substring(basePath.length());
        }
        path = path.replace(File.separatorChar, '/');
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Exclusion wins: a path that matches both an include and an exclude is rejected.
        return (includes.isEmpty() || matches(includes, path)) && !matches(excludes, path);
    }

    private static boolean matches(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> compile(Set<String> globs) {
        List<Pattern> result = new ArrayList<Pattern>();
        // A null set compiles to an empty list, so null includes accept every path and null
        // excludes reject none.
        if (globs != null) {
            for (String glob : globs) {
                result.add(FileFilterToRegex.convert(glob));
            }
        }
        return result;
    }
}
