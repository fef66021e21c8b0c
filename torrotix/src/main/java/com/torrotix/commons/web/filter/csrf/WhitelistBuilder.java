package com.torrotix.commons.web.filter.csrf;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds a {@link Whitelist} from text holding one regular expression of request URIs a line,
 * e.g. for the CSRF filter's "whitelist" init parameter:
 * <pre>
 *   # comment: lines starting with '#' and blank lines are skipped
 *   /app/rest/.*
 *   !/app/rest/admin/.*      a line starting with '!' is an exclude pattern
 * </pre>
 * Leading and trailing white space of each line is dropped.
 */
class WhitelistBuilder {

    private static final String COMMENT = "#";
    private static final String EXCLUDE = "!";

    Whitelist build(BufferedReader reader) throws IOException {
        List<Pattern> includes = new ArrayList<Pattern>();
        List<Pattern> excludes = new ArrayList<Pattern>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // This is tested before the blank and comment checks, so "!#x" excludes the expression
            // "#x". A lone "!" compiles an empty pattern.
            if (line.startsWith(EXCLUDE)) {
                // An invalid expression throws PatternSyntaxException out of build.
                excludes.add(Pattern.compile(line.substring(EXCLUDE.length()).trim()));
            }
            else if (!line.isEmpty() && !line.startsWith(COMMENT)) {
                // Patterns keep their order of appearance in the text.
                includes.add(Pattern.compile(line));
            }
        }
        return new Whitelist(includes, excludes);
    }
}
