/*
 * Decides whether a path passes include and exclude rules. compile sorts the plain paths,
 * normalized, into literal lists searched by binary search. Expressions that contain * or ? become
 * regex patterns through FileFilterToRegex. accept admits a path if no include rule exists or one
 * matches, and any exclude literal or pattern then rejects it. A null list means that kind of rule
 * is absent.
 */
package com.torrotix.codestation2.common.aggregate;

import com.torrotix.commons.util.FileFilterToRegex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class PathFilter {

    private List<String> includeLiterals;
    private List<String> excludeLiterals;
    private List<Pattern> includes;
    private List<Pattern> excludes;
    private boolean stripLeadingSlashInAccept;

    public static PathFilter compile(String[] includes, String[] excludes, boolean stripLeadingSlashInAccept) {
        PathFilter result = new PathFilter(stripLeadingSlashInAccept);
        boolean includesAll = false;
        if (includes != null) {
            for (String inc : includes) {
                if (inc.equals("**/*")) {
                    includesAll = true;
                    break;
                }
            }
        }
        if (includes != null && (includes.length == 0 || includesAll))
            includes = null;
        if (excludes != null && excludes.length == 0)
            excludes = null;

        if (includes != null) {
            ArrayList<String> includeLiterals = new ArrayList<String>();
            ArrayList<Pattern> includePatterns = new ArrayList<Pattern>();
            for (String inc : includes) {
                if (!containsWildCards(inc))
                    includeLiterals.add(normalizePath(inc, stripLeadingSlashInAccept));
                else
                    includePatterns.add(FileFilterToRegex.convert(inc));
            }
            if (!includeLiterals.isEmpty()) {
                // Literals are sorted because accept looks them up with Collections.binarySearch,
                // which needs a sorted list.
                Collections.sort(includeLiterals);
                includeLiterals.trimToSize();
                result.includeLiterals = includeLiterals;
            }
            if (!includePatterns.isEmpty()) {
                includePatterns.trimToSize();
                result.includes = includePatterns;
            }
        }

        if (excludes != null) {
            ArrayList<String> excludeLiterals = new ArrayList<String>();
            ArrayList<Pattern> excludePatterns = new ArrayList<Pattern>();
            for (String exc : excludes) {
                if (!containsWildCards(exc))
                    excludeLiterals.add(normalizePath(exc, stripLeadingSlashInAccept));
                else
                    excludePatterns.add(FileFilterToRegex.convert(exc));
            }
            if (!excludeLiterals.isEmpty()) {
                Collections.sort(excludeLiterals);
                excludeLiterals.trimToSize();
                result.excludeLiterals = excludeLiterals;
            }
            if (!excludePatterns.isEmpty()) {
                excludePatterns.trimToSize();
                result.excludes = excludePatterns;
            }
        }

        return result;
    }

    static boolean containsWildCards(String expression) {
        return expression.contains("*") || expression.contains("?");
    }

    /**
     * Backslashes become slashes, runs of slashes collapse to one and a trailing slash is removed.
     * The leading slash is removed only when requested. Example: "\a\\b/" becomes "/a//b/", then
     * "/a/b/", then "/a/b", and with stripping "a/b".
     */
    private static String normalizePath(String path, boolean stripLeadingSlashInAccept) {
        if (path != null) {
            path = path.replace('\\', '/');
            path = path.replaceAll("/+", "/");
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            if (stripLeadingSlashInAccept && path.startsWith("/"))
                path = path.substring(1);
        }
        return path;
    }

    /**
     * Null and empty arrays both become null, so no patterns means that rule kind is absent.
     */
    private static <T> List<T> asList(T[] array) {
        return (array == null || array.length == 0 ? null : Arrays.asList(array));
    }

    protected PathFilter(boolean stripLeadingSlashInAccept) {
        this.stripLeadingSlashInAccept = stripLeadingSlashInAccept;
    }

    /**
     * Patterns given here are used as they are. No literals are built, and an empty include array
     * accepts everything that isn't excluded.
     */
    public PathFilter(Pattern[] includes, Pattern[] excludes, boolean stripLeadingSlashInAccept) {
        this(stripLeadingSlashInAccept);
        this.includes = asList(includes);
        this.excludes = asList(excludes);
    }

    public boolean isAcceptAll() {
        return (this.includes == null && this.excludes == null
                && this.includeLiterals == null && this.excludeLiterals == null);
    }

    public boolean accept(String path) {
        if (stripLeadingSlashInAccept && path.startsWith("/"))
            path = path.substring(1);
        // The path is normalized only when literal rules exist, because the literals were
        // normalized the same way. Patterns therefore see the raw path, minus the optional leading
        // slash. Example: "/a//b" with stripping becomes "a//b" and then "a/b", which matches a
        // literal "a/b/".
        if (this.includeLiterals != null || this.excludeLiterals != null)
            path = normalizePath(path, stripLeadingSlashInAccept);
        // With no include rules at all, the path starts out accepted and only the exclude rules
        // can reject it.
        boolean accept = (this.includeLiterals == null && this.includes == null);
        if (!accept && this.includeLiterals != null)
            accept = (Collections.binarySearch(this.includeLiterals, path) >= 0);
        if (!accept && this.includes != null) {
            for (Pattern inc : this.includes) {
                if (inc.matcher(path).matches()) {
                    accept = true;
                    break;
                }
            }
        }
        if (accept && this.excludeLiterals != null)
            accept = (Collections.binarySearch(this.excludeLiterals, path) < 0);
        if (accept && this.excludes != null) {
            for (Pattern exc : this.excludes) {
                if (exc.matcher(path).matches()) {
                    accept = false;
                    break;
                }
            }
        }
        return accept;
    }

}
