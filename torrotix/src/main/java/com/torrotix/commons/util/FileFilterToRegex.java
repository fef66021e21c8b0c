package com.torrotix.commons.util;

import java.util.regex.Pattern;

/**
 * Turns an Ant-style glob into a regular expression matched against a whole '/'-separated path:
 * '*' matches within one path segment, '?' one character other than '/', "**&#47;" any number of
 * directories (none included, so "dir/**&#47;*" also matches "dir/file"), and a trailing "/**"
 * the directory and everything below it.
 */
public final class FileFilterToRegex {

    public static Pattern convert(String glob) {
        return convert(glob, 0);
    }

    public static Pattern convert(String glob, int flags) {
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < glob.length()) {
            char c = glob.charAt(i);
            if (glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 3;
            }
            else if (glob.startsWith("/**", i) && i + 3 == glob.length()) {
                regex.append("(?:/.*)?");
                i += 3;
            }
            else if (glob.startsWith("**", i)) {
                // A bare "**" crosses slashes, so "a**" matches "a/b/c".
                regex.append(".*");
                i += 2;
            }
            else if (c == '*') {
                regex.append("[^/]*");
                i++;
            }
            else if (c == '?') {
                regex.append("[^/]");
                i++;
            }
            else {
                int end = i;
                while (end < glob.length() && "*?".indexOf(glob.charAt(end)) < 0
                        && !(glob.startsWith("/**", end) && end + 3 == glob.length())) {
                    end++;
                }
                // Each symbol is escaped on its own: Pattern.CANON_EQ does not match combining
                // marks inside a \Q...\E quote.
                regex.append(glob.substring(i, end).replaceAll("[^\\p{L}\\p{M}\\p{N}]", "\\\\$0"));
                i = end;
            }
        }
        return Pattern.compile(regex.toString(), flags);
    }

    private FileFilterToRegex() {
    }
}
